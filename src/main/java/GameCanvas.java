/*
 * Runs the game's front end on one canvas. A numbered state decides what paint draws and what each
 * key does: the loading bar, the intro, the menus, the help pages, the mode and level briefings,
 * the end-of-level result, score submission, the country picker and the global score list.
 * keyPressed moves cursors and scroll offsets and passes the select key to selectAction, which
 * changes the state. Some states (15, 20 to 23, 35, 36) draw nothing and only act on the next
 * paint, and 35 and 36 hand the display to the midlet's game object. The global scorecard is
 * fetched over HTTP on a thread of its own, and parseScores turns the reply into the list that
 * state 28 shows.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fields are package-visible and shared with the fetch thread started from keyPressed. That
 * thread writes state, scoreEntries and scoreCount while the UI thread may be painting.
 */
public final class GameCanvas extends Canvas {

   /**
    * Gives access to the display and to the game, settings, score store and result screen objects
    * that this canvas reads and drives.
    */
   TaxiRace midlet;
   /**
    * Screen number read by paint, keyPressed and selectAction: 0 loading bar, 1 intro, 2 main
    * menu, 3 in-game menu, 10 to 15 the main-menu entries in order, 20 to 23 the in-game menu
    * entries in order, 28 global list, 29 submit prompt, 31 mode menu, 32 briefing, 33
    * end-of-level time and score, 35 and 36 start play, 60 country picker.
    */
   int state;
   /**
    * Width in pixels of the black loading bar. paint adds 5 per frame and moves on at 70, the full
    * width of the red bar, so the bar fills after 14 paints starting from 0.
    */
   int loadProgress;
   Image introImage;
   Image menuImage;
   /**
    * Cursor shared by the main menu and the in-game menu. selectAction turns it into a state by
    * adding 10 or 20, so the item order in both arrays must match those state numbers.
    */
   int menuIndex; 
   Image logoImage;
   String[] mainMenuItems;
   String[] gameMenuItems;
   /**
    * Index of the first global entry shown in state 28. The key handler keeps it between 0 and 5.
    */
   int scoreScroll;
   /**
    * Rows of the global list, sized by the count the server sends after '{'. Slots the reply does
    * not fill stay null, and paint skips them.
    */
   String[] scoreEntries;
   int scoreCount;
   String[] submitText;
   String[] instructionsText;
   String[] rulesText;
   String[] aboutText;
   /**
    * The layout is fixed for a 128-pixel-wide screen, and centreX, its half, is the x given for
    * most text and images.
    */
   int screenWidth;
   int centreX;
   /**
    * Race level from 0 to 3. selectAction sets it to 0 on leaving the mode menu and raises it
    * after each race level won, stopping at 3.
    */
   int gameLevel;
   /**
    * Selected row of modeItems: 0 is Practise, 1 is Race. The briefing, the result text and level
    * progression all test it against 0.
    */
   int modeIndex;
   String[] modeItems;
   /**
    * Row of countries and index of the highlighted letter in alphabet, wrapping over 0 to 25.
    */
   int countryRow;
   /**
    * Selected entry within countries[countryRow]. It is reset to 0 whenever the row changes, so it
    * never points past the end of a shorter row.
    */
   int countryItem;
   int instructionsScroll;
   int rulesScroll;
   /**
    * Glyph images indexed by digit value 0 to 9, used to draw the result time and score.
    */
   Image[] digitImages;
   Image dotImage;
   Image scoreLabelImage;
   Image timeLabelImage;
   Image arrowImage;
   /**
    * Same order and length as the rows of countries, so alphabet[countryRow] is the letter shown
    * as selected.
    */
   String[] alphabet;
   String[][] countries;
   String[] globalScoreText;
   /**
    * Raw reply text from the score server. fetchScores fills it, and parseScores consumes it entry
    * by entry.
    */
   private String responseBuffer;

    /**
     * Fills the text tables, fixes the layout for a 128-pixel screen and loads the images. A
     * missing logo or intro image is ignored and leaves that field null.
     */
    public GameCanvas(TaxiRace midlet) {
        this.digitImages = new Image[10];
        this.mainMenuItems = new String[] { "Start Game", "Instructions", "Top Score", "Global Scorecard", "About Pufferly", "Exit" };
        this.gameMenuItems = new String[] { "Continue Game", "New Game", "Main menu", "Exit" };
        this.submitText = new String[] { "Submit your score to", "compete with gamers", "all round the globe.", "(This feature will", "depend on carrier ", "networks and handset", "compatibility.)" };
        this.instructionsText = new String[] { "Initially the screen", "pans to where the", "passenger is waiting", "and to his final", "destination. Use", "your mobile keypad", "(2,4,6,8) to control", "your taxi. Press 5", "to stop to pick up", "passengers. Pick up", "and drop passengers", "before the rival", "taxi company does." };
        this.rulesText = new String[] { "Drive your taxi", "across the city", "picking up passengers", "and dropping them", "off in the shortest", "time following the", "shortest route.", "Remember you have", "competition, a rival", "taxi company is", "trying to grab your", "customers promising", "a faster service.", "You need to step", "on the pedal and", "race across town,", "each time you hear", "Yo! Taxi" };
        this.aboutText = new String[] { "Did you know that", "Fugu is a fatal", "delicacy? Now", "experience the", "same heart pounding", "but yet deliciously", "prepared menu of", "games @", "www.pufferly.example.", "What r u waiting for?", "Get Hooked!" };
        this.modeItems = new String[] { "Practise", "Race" };
        this.alphabet = new String[] { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };
        // One row per letter of alphabet in the same order, so row 0 is 'a' and row 25 is 'z'.
        // Every row ends with "other", and the rows for 'w' and 'x' hold nothing else. Row length
        // sets both the cursor wrap and how many lines the picker draws.
        this.countries = new String[][] { 
            { "Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other" }, 
            { "Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other" }, 
            { "Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other" }, 
            { "Denmark", "other" }, 
            { "Ecuador", "Egypt", "Estonia", "Ethiopia", "other" }, 
            { "Finland", "France", "other" }, 
            { "Germany", "Ghana", "Greece", "other" }, 
            { "Hong Kong", "Hungary", "other" }, 
            { "India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other" }, 
            { "Jamaica", "Japan", "Jordan", "other" }, 
            { "Kazakhstan", "Kenya", "Kuwait", "other" }, 
            { "Latvia", "Lebanon", "Libya", "Lithuania", "other" }, 
            { "Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other" }, 
            { "Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other" }, 
            { "Oman", "other" }, 
            { "Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other" }, 
            { "Qatar", "other" }, 
            { "Romania", "Russia", "other" }, 
            { "Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other" }, 
            { "Taiwan", "Tanzania", "Thailand", "Turkey", "other" }, 
            { "Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other" }, 
            { "Venezuela", "Vietnam", "other" }, 
            { "other" }, 
            { "other" }, 
            { "Yemen", "other" }, 
            { "Zambia", "Zimbabwe", "other" } };
        this.globalScoreText = new String[] { "Retrieval of Global", "Scorecard will", "depend on carrier", "networks and", "handset compatibility" };
            this.midlet = midlet;
        // Nothing in this class reads the real canvas size; every position is computed from these
        // two numbers.
        this.screenWidth = 128;
        this.centreX = 64;
        try {
            // The logo and intro are loaded only here, so once releaseImages clears them, the
            // loading and intro screens have no images to draw.
            this.logoImage = Image.createImage("/fuguLogo.png");
            this.introImage = Image.createImage("/intro.png");
        }
        catch (Exception ex) {}
        this.loadImages();
    }
    
    /**
     * Loads the menu background, the arrow and the result-screen glyphs, which is everything
     * releaseImages clears except the logo and intro. A single try covers all the loads, so one
     * failure leaves that image and every later one in the list null.
     */
    final void loadImages() {
        try {
            this.menuImage = Image.createImage("/menu.png");
            this.arrowImage = Image.createImage("/pess.png");
            for (int i = 0; i < 10; ++i) {
                // Digit files are named by their value, from /scorecard/0.png to /scorecard/9.png.
                this.digitImages[i] = Image.createImage("/scorecard/" + i + ".png");
            }
            this.dotImage = Image.createImage("/scorecard/dot.png");
            this.scoreLabelImage = Image.createImage("/scorecard/score.png");
            this.timeLabelImage = Image.createImage("/scorecard/time.png");
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drops every image reference before play starts in states 35 and 36, so the images can be
     * collected if nothing else holds them. paint draws these fields in the menu states, so
     * loadImages has to run before any of those states is painted again.
     */
    private void releaseImages() {
        this.logoImage = null;
        this.introImage = null;
        this.menuImage = null;
        this.arrowImage = null;
        for (int i = 0; i < 10; ++i) {
            this.digitImages[i] = null;
        }
        this.dotImage = null;
        this.scoreLabelImage = null;
        this.timeLabelImage = null;
    }
    
    /**
     * Draws each string lineHeight pixels below the one before, starting at y, all at the same x.
     */
    private void drawLines(final Graphics graphics, final String[] lines, final int x, final int y, final int lineHeight) {
        for (int i = 0; i < lines.length; ++i) {
            TextRenderer.draw(graphics, lines[i], x, y + i * lineHeight, 20, TextRenderer.STYLE_NORMAL);
        }
    }
    
    /**
     * Rows sit 15 pixels apart from y. The selected row is drawn highlighted and underlined by a
     * yellow bar 108 by 2 pixels, 10 pixels below its top and spanning x 10 to 118. A selected
     * value outside the list highlights no row.
     */
    private void drawMenu(final Graphics graphics, final String[] items, final int selected, final int y) {
        for (int i = 0; i < items.length; ++i) {
            if (i == selected) {
                TextRenderer.draw(graphics, items[i], this.centreX, y + i * 15, 20, TextRenderer.STYLE_HIGHLIGHT);
                graphics.setColor(255, 245, 0);
                graphics.fillRect(10, y + i * 15 + 10, 108, 2);
            }
            else {
                TextRenderer.draw(graphics, items[i], this.centreX, y + i * 15, 20, TextRenderer.STYLE_NORMAL);
            }
        }
    }
    
    /**
     * Draws the screen for the current state. Some states only change state or switch displays
     * here, so a transition that selectAction sets takes effect on the next paint, and a further
     * repaint is needed before the new screen appears.
     */
    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.screenWidth, 160);
                // The bar advances once per paint, so its speed follows the repaint rate.
                this.loadProgress += 5;
                // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the point (64, 74).
                graphics.drawImage(this.logoImage, this.centreX, 74, 3);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(28, 130, 70, 8);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(28, 130, this.loadProgress, 8);
                // An exact match is enough because the count starts at 0, grows in steps of 5 and
                // is reset here, so it lands on 70.
                if (this.loadProgress == 70) {
                    this.state = 1;
                    this.loadProgress = 0;
                    break;
                }
                break;
            }
            case 1: {
                // The intro stays until the select key, which selectAction maps from state 1 to
                // the main menu.
                graphics.drawImage(this.introImage, 0, 0, 20);
                break;
            }
            case 2: {
                graphics.drawImage(this.menuImage, 0, 0, 20);
                this.drawMenu(graphics, this.mainMenuItems, this.menuIndex, 50);
                break;
            }
            case 3: {
                graphics.drawImage(this.menuImage, 0, 0, 20);
                this.drawMenu(graphics, this.gameMenuItems, this.menuIndex, 50);
                break;
            }
            case 10: {
                // With a saved game, Start Game skips the rules and goes straight to state 36 on
                // the next paint.
                if (this.midlet.game.hasSavedGame) {
                    this.state = 36;
                    break;
                }
                graphics.drawImage(this.menuImage, 0, 0, 20);
                for (int i = 0; i < 8; ++i) {
                    TextRenderer.draw(graphics, this.rulesText[i + this.rulesScroll], this.centreX, 52 + i * 12, 20, TextRenderer.STYLE_NORMAL);
                }
                // '}' is drawn while lines are hidden above and '{' while lines remain below, each
                // only when scrolling that way is possible.
                if (this.rulesScroll > 0) {
                    TextRenderer.draw(graphics, "}", this.centreX, 152, 20, TextRenderer.STYLE_NORMAL);
                }
                if (this.rulesScroll < 10) {
                    TextRenderer.draw(graphics, "{", this.centreX, 146, 20, TextRenderer.STYLE_NORMAL);
                    break;
                }
                break;
            }
            case 11: {
                graphics.drawImage(this.menuImage, 0, 0, 20);
                for (int i = 0; i < 8; ++i) {
                    TextRenderer.draw(graphics, this.instructionsText[i + this.instructionsScroll], this.centreX, 52 + i * 12, 20, TextRenderer.STYLE_NORMAL);
                }
                if (this.instructionsScroll > 0) {
                    TextRenderer.draw(graphics, "}", this.centreX, 152, 20, TextRenderer.STYLE_NORMAL);
                }
                if (this.instructionsScroll < 5) {
                    TextRenderer.draw(graphics, "{", this.centreX, 146, 20, TextRenderer.STYLE_NORMAL);
                    break;
                }
                break;
            }
            case 12: {
                graphics.drawImage(this.menuImage, 0, 0, 20);
                // A header row and then the five stored scores, in the order of
                // scoreStore.scores[0] to [4].
                final String[] labels = { "Top5", "1", "2", "3", "4", "5" };
                final String[] values = { "Score", "" + this.midlet.scoreStore.scores[0], "" + this.midlet.scoreStore.scores[1], "" + this.midlet.scoreStore.scores[2], "" + this.midlet.scoreStore.scores[3], "" + this.midlet.scoreStore.scores[4] };
                for (int i = 0; i < labels.length; ++i) {
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    graphics.setColor(255, 255, 255);
                    // Anchor 17 is TOP|HCENTER, so labels centre on x 42 and values on x 82. Rows
                    // are 15 pixels apart, each with a red rule 12 pixels below its top.
                    graphics.drawString(labels[i], 42, 50 + i * 15, 17);
                    graphics.drawString(values[i], 82, 50 + i * 15, 17);
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(14, 62 + i * 15, 108, 62 + i * 15);
                }
                break;
            }
            case 13: {
                graphics.drawImage(this.menuImage, 0, 0, 20);
                // A notice only. In keyPressed the star or left soft key starts the fetch, and the
                // pound or right soft key returns to the main menu.
                this.drawLines(graphics, this.globalScoreText, this.centreX, 60, 12);
                TextRenderer.draw(graphics, "(#)Back", 95, 140, 20, TextRenderer.STYLE_NORMAL);
                TextRenderer.draw(graphics, "Continue(*)", 40, 140, 20, TextRenderer.STYLE_NORMAL);
                break;
            }
            case 14: {
                graphics.drawImage(this.menuImage, 0, 0, 20);
                this.drawLines(graphics, this.aboutText, this.centreX, 50, 10);
                break;
            }
            case 15: {
                // The usual MIDlet exit order: clean up in destroyApp, then tell the platform the
                // application has ended.
                this.midlet.destroyApp(false);
                this.midlet.notifyDestroyed();
                break;
            }
            case 20: {
                // Continue Game from the in-game menu goes to state 10, whose paint sends a saved
                // game straight on to state 36.
                this.state = 10;
                break;
            }
            case 21: {
                // New Game drops the saved game, so state 10 shows the rules and leads to a fresh
                // start through the mode menu.
                this.midlet.game.hasSavedGame = false;
                this.state = 10;
                this.menuIndex = 0;
                break;
            }
            case 22: {
                // Main menu from the in-game menu, with the cursor back on the first item.
                this.menuIndex = 0;
                this.state = 2;
                break;
            }
            case 23: {
                // Exit from the in-game menu goes through state 15 on the next paint.
                this.state = 15;
                break;
            }
            case 28: {
                // Five rows 15 pixels apart from y 60, each with a red rule at y 72 + 15i.
                graphics.drawImage(this.menuImage, 0, 0, 20);
                for (int i = 0; i < 5; ++i) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(12, 72 + i * 15, 104, 72 + i * 15);
                    // Five entries are visible and scoreScroll can reach 5; a place the server
                    // sent no entry for stays blank.
                    if (i + this.scoreScroll < this.scoreEntries.length && this.scoreEntries[i + this.scoreScroll] != null) {
                        TextRenderer.draw(graphics, this.scoreEntries[i + this.scoreScroll], this.centreX, 60 + i * 15, 20, TextRenderer.STYLE_NORMAL);
                    }
                }
                if (this.scoreScroll > 0) {
                    TextRenderer.draw(graphics, "}", this.centreX, 141, 20, TextRenderer.STYLE_NORMAL);
                }
                // The scroll limit of 5 is fixed and does not depend on scoreCount.
                if (this.scoreScroll < 5) {
                    TextRenderer.draw(graphics, "{", this.centreX, 135, 20, TextRenderer.STYLE_NORMAL);
                    break;
                }
                break;
            }
            case 29: {
                graphics.drawImage(this.menuImage, 0, 0, 20);
                // In keyPressed the star or left soft key answers Yes and the pound or right soft
                // key answers No.
                this.drawLines(graphics, this.submitText, this.centreX, 50, 12);
                TextRenderer.draw(graphics, "(#)No", 100, 140, 20, TextRenderer.STYLE_NORMAL);
                TextRenderer.draw(graphics, "Yes(*)", 30, 140, 20, TextRenderer.STYLE_NORMAL);
                break;
            }
            case 31: {
                graphics.drawImage(this.menuImage, 0, 0, 20);
                // The mode menu rows start lower than the main menu, at y 65.
                this.drawMenu(graphics, this.modeItems, this.modeIndex, 65);
                break;
            }
            case 32: {
                graphics.drawImage(this.menuImage, 0, 0, 20);
                // Practise shows one text whatever the level. Race shows the text for gameLevel 0
                // to 3, and any other level draws only the background.
                if (this.modeIndex == 0) {
                    TextRenderer.draw(graphics, "Get your feel for", this.centreX, 60, 20, TextRenderer.STYLE_NORMAL);
                    TextRenderer.draw(graphics, "the city and the", this.centreX, 72, 20, TextRenderer.STYLE_NORMAL);
                    TextRenderer.draw(graphics, "streets, drive to", this.centreX, 84, 20, TextRenderer.STYLE_NORMAL);
                    TextRenderer.draw(graphics, "the destination", this.centreX, 96, 20, TextRenderer.STYLE_NORMAL);
                    TextRenderer.draw(graphics, "point as quickly", this.centreX, 108, 20, TextRenderer.STYLE_NORMAL);
                    TextRenderer.draw(graphics, "as you can", this.centreX, 120, 20, TextRenderer.STYLE_NORMAL);
                    break;
                }
                switch (this.gameLevel) {
                    case 0: {
                        TextRenderer.draw(graphics, "Reach the destination", this.centreX, 72, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "point before your", this.centreX, 84, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "rival does", this.centreX, 96, 20, TextRenderer.STYLE_NORMAL);
                        break;
                    }
                    case 1: {
                        TextRenderer.draw(graphics, "Pick up 1 passenger", this.centreX, 60, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "and reach the", this.centreX, 72, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "destination point", this.centreX, 84, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "before your rival", this.centreX, 96, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "does (press 5 to", this.centreX, 108, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "stop in front of", this.centreX, 120, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "the passenger)", this.centreX, 132, 20, TextRenderer.STYLE_NORMAL);
                        break;
                    }
                    case 2: {
                        TextRenderer.draw(graphics, "Pick up 2 passenger", this.centreX, 60, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "and reach the", this.centreX, 72, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "destination point", this.centreX, 84, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "before your rival", this.centreX, 96, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "does (press 5 to", this.centreX, 108, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "stop in front of", this.centreX, 120, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "the passenger)", this.centreX, 132, 20, TextRenderer.STYLE_NORMAL);
                        break;
                    }
                    case 3: {
                        TextRenderer.draw(graphics, "Pick up 3 passenger", this.centreX, 60, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "and reach the", this.centreX, 72, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "destination point", this.centreX, 84, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "before your rival", this.centreX, 96, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "does (press 5 to", this.centreX, 108, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "stop in front of", this.centreX, 120, 20, TextRenderer.STYLE_NORMAL);
                        TextRenderer.draw(graphics, "the passenger)", this.centreX, 132, 20, TextRenderer.STYLE_NORMAL);
                        break;
                    }
                }
                break;
            }
            case 33: {
                graphics.drawImage(this.menuImage, 0, 0, 20);
                // The message depends first on a lost fare and then on the mode. The time and
                // score below are drawn in every case.
                if (this.midlet.game.lostFare) {
                    TextRenderer.draw(graphics, "You lost the fare!", this.centreX, 50, 20, TextRenderer.STYLE_HIGHLIGHT);
                    TextRenderer.draw(graphics, "I don't pay for", this.centreX, 60, 20, TextRenderer.STYLE_HIGHLIGHT);
                    TextRenderer.draw(graphics, "free rides around", this.centreX, 70, 20, TextRenderer.STYLE_HIGHLIGHT);
                    TextRenderer.draw(graphics, "the city. Its game", this.centreX, 80, 20, TextRenderer.STYLE_HIGHLIGHT);
                    TextRenderer.draw(graphics, "over for you.", this.centreX, 90, 20, TextRenderer.STYLE_HIGHLIGHT);
                }
                else if (this.modeIndex == 0) {
                    TextRenderer.draw(graphics, "Well done! I think you", this.centreX, 60, 20, TextRenderer.STYLE_HIGHLIGHT);
                    TextRenderer.draw(graphics, "have what it takes to", this.centreX, 70, 20, TextRenderer.STYLE_HIGHLIGHT);
                    TextRenderer.draw(graphics, "be a taxi driver", this.centreX, 80, 20, TextRenderer.STYLE_HIGHLIGHT);
                }
                else {
                    TextRenderer.draw(graphics, "You are our ace", this.centreX, 50, 20, TextRenderer.STYLE_HIGHLIGHT);
                    TextRenderer.draw(graphics, "driver. Keep this", this.centreX, 60, 20, TextRenderer.STYLE_HIGHLIGHT);
                    TextRenderer.draw(graphics, "up and one day you", this.centreX, 70, 20, TextRenderer.STYLE_HIGHLIGHT);
                    TextRenderer.draw(graphics, "may run your own", this.centreX, 80, 20, TextRenderer.STYLE_HIGHLIGHT);
                    TextRenderer.draw(graphics, "Taxi service", this.centreX, 90, 20, TextRenderer.STYLE_HIGHLIGHT);
                }
                // Time is drawn as three two-digit groups: minutes at x 22 and 35, seconds at 54
                // and 67, tenths at 86 and 99, with dots at 45 and 77. A value under 10 gets a
                // leading zero glyph; otherwise its decimal string supplies the two glyphs, so 37
                // seconds draws 3 then 7.
                graphics.drawImage(this.timeLabelImage, this.centreX, 100, 17);
                if (this.midlet.game.minutes < 10) {
                    graphics.drawImage(this.digitImages[0], 22, 110, 20);
                    graphics.drawImage(this.digitImages[this.midlet.game.minutes], 35, 110, 20);
                }
                else {
                    final String digits = "" + this.midlet.game.minutes;
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(0, 1))], 22, 110, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(1))], 35, 110, 20);
                }
                graphics.drawImage(this.dotImage, 45, 110, 20);
                if (this.midlet.game.seconds < 10) {
                    graphics.drawImage(this.digitImages[0], 54, 110, 20);
                    graphics.drawImage(this.digitImages[this.midlet.game.seconds], 67, 110, 20);
                }
                else {
                    final String digits = "" + this.midlet.game.seconds;
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(0, 1))], 54, 110, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(1))], 67, 110, 20);
                }
                graphics.drawImage(this.dotImage, 77, 110, 20);
                if (this.midlet.game.tenths < 10) {
                    graphics.drawImage(this.digitImages[0], 86, 110, 20);
                    graphics.drawImage(this.digitImages[this.midlet.game.tenths], 99, 110, 20);
                }
                else {
                    final String digits = "" + this.midlet.game.tenths;
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(0, 1))], 86, 110, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(1))], 99, 110, 20);
                }
                // The score fills five glyph slots 13 pixels apart from x 34 to 86 and is
                // zero-padded on the left by range. For example, 347 falls in 100 to 999 and draws
                // 0, 0, 3, 4, 7. A score of 100000 or more matches no range and draws no digits.
                graphics.drawImage(this.scoreLabelImage, this.centreX, 130, 17);
                if (this.midlet.game.score < 10) {
                    graphics.drawImage(this.digitImages[0], 34, 140, 20);
                    graphics.drawImage(this.digitImages[0], 47, 140, 20);
                    graphics.drawImage(this.digitImages[0], 60, 140, 20);
                    graphics.drawImage(this.digitImages[0], 73, 140, 20);
                    graphics.drawImage(this.digitImages[this.midlet.game.score], 86, 140, 20);
                    break;
                }
                if (this.midlet.game.score >= 10 && this.midlet.game.score < 100) {
                    final String digits = "" + this.midlet.game.score;
                    graphics.drawImage(this.digitImages[0], 34, 140, 20);
                    graphics.drawImage(this.digitImages[0], 47, 140, 20);
                    graphics.drawImage(this.digitImages[0], 60, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(0, 1))], 73, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(1))], 86, 140, 20);
                    break;
                }
                if (this.midlet.game.score >= 100 && this.midlet.game.score < 1000) {
                    final String digits = "" + this.midlet.game.score;
                    graphics.drawImage(this.digitImages[0], 34, 140, 20);
                    graphics.drawImage(this.digitImages[0], 47, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(0, 1))], 60, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(1, 2))], 73, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(2))], 86, 140, 20);
                    break;
                }
                if (this.midlet.game.score >= 1000 && this.midlet.game.score < 10000) {
                    final String digits = "" + this.midlet.game.score;
                    graphics.drawImage(this.digitImages[0], 34, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(0, 1))], 47, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(1, 2))], 60, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(2, 3))], 73, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(3))], 86, 140, 20);
                    break;
                }
                if (this.midlet.game.score >= 10000 && this.midlet.game.score < 100000) {
                    final String digits = "" + this.midlet.game.score;
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(0, 1))], 34, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(1, 2))], 47, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(2, 3))], 60, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(3, 4))], 73, 140, 20);
                    graphics.drawImage(this.digitImages[Integer.parseInt(digits.substring(4))], 86, 140, 20);
                    break;
                }
                break;
            }
            case 35: {
                // New game from the briefing. The images are released first, then the game is
                // reset and started, its phase is set to 1 and its saved-game flags are cleared.
                // Finally it becomes the current displayable, so this canvas stops being shown.
                this.releaseImages();
                this.midlet.game.reset();
                this.midlet.game.start();
                this.midlet.gameState.phase = 1;
                this.midlet.game.pendingLoad = false;
                this.midlet.game.hasSavedGame = false;
                this.midlet.display.setCurrent(this.midlet.game);
                break;
            }
            case 36: {
                // Saved-game path from state 10. It is the same as state 35 but does not call
                // start() or touch pendingLoad, and it clears introShown.
                this.releaseImages();
                this.midlet.game.reset();
                this.midlet.game.hasSavedGame = false;
                this.midlet.game.introShown = false;
                this.midlet.gameState.phase = 1;
                this.midlet.display.setCurrent(this.midlet.game);
                break;
            }
            case 60: {
                // This grey fill covers 240 by 320, larger than the 128-pixel layout used by the
                // other states.
                graphics.setColor(233, 233, 233);
                graphics.fillRect(0, 0, 240, 320);
                TextRenderer.draw(graphics, "select your country", 88, 10, 20, 0, TextRenderer.STYLE_PLAIN);
                TextRenderer.draw(graphics, "{", 10, 30, 20, 0, TextRenderer.STYLE_PLAIN);
                TextRenderer.draw(graphics, "}", 167, 30, 20, 0, TextRenderer.STYLE_PLAIN);
                // The letter strip shows 15 letters 10 pixels apart. For rows 0 to 14 it shows 'a'
                // to 'o' with the row's letter marked. From row 15 on it slides so the selected
                // letter is always the last: row 20 shows alphabet[6] to alphabet[20], 'g' to 'u',
                // with 'u' marked.
                for (int i = 0; i < 15; ++i) {
                    if (this.countryRow < 15) {
                        if (i == this.countryRow) {
                            TextRenderer.draw(graphics, this.alphabet[i], 18 + i * 10, 30, 20, 0, TextRenderer.STYLE_SELECTED);
                        }
                        else {
                            TextRenderer.draw(graphics, this.alphabet[i], 18 + i * 10, 30, 20, 0, TextRenderer.STYLE_PLAIN);
                        }
                    }
                    else if (i == 14) {
                        TextRenderer.draw(graphics, this.alphabet[i + (this.countryRow - 14)], 18 + i * 10, 30, 20, 0, TextRenderer.STYLE_SELECTED);
                    }
                    else {
                        TextRenderer.draw(graphics, this.alphabet[i + (this.countryRow - 14)], 18 + i * 10, 30, 20, 0, TextRenderer.STYLE_PLAIN);
                    }
                }
                // Country names sit 10 pixels apart from y 50. The longest row, 's', has 12
                // entries, the last at y 160.
                for (int i = 0; i < this.countries[this.countryRow].length; ++i) {
                    if (i == this.countryItem) {
                        TextRenderer.draw(graphics, this.countries[this.countryRow][i], 88, 50 + i * 10, 20, 0, TextRenderer.STYLE_SELECTED);
                    }
                    else {
                        TextRenderer.draw(graphics, this.countries[this.countryRow][i], 88, 50 + i * 10, 20, 0, TextRenderer.STYLE_PLAIN);
                    }
                }
                // Anchor 17 is TOP|HCENTER, so the arrow image is centred on x 88.
                graphics.drawImage(this.arrowImage, 88, 190, 17);
                break;
            }
        }
        // Each pass through paint ends by filling a black band 176 wide and 50 tall from y 208,
        // whatever the state.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 208, 176, 50);
    }
    
    /**
     * Turns the key into a cursor or scroll change for the current state, or into a call to
     * selectAction. It does not repaint by itself. Any exception thrown while handling the key is
     * swallowed here.
     */
    public final void keyPressed(final int keyCode) {
        try {
            // A key with no game action (the number keys on some phones) is matched by its code.
            switch ((this.getGameAction(keyCode) != 0) ? this.getGameAction(keyCode) : keyCode) {
                case UP:
                case KEY_NUM2: {
                    if (this.state == 2) {
                        // Up wraps: from row 0 to the last row (row 5 in the main menu), otherwise
                        // one row up.
                        this.menuIndex = ((this.menuIndex <= 0) ? (this.menuIndex + (this.mainMenuItems.length - 1)) : this.menuIndex - 1);
                        break;
                    }
                    if (this.state == 3) {
                        this.menuIndex = ((this.menuIndex <= 0) ? (this.menuIndex + (this.gameMenuItems.length - 1)) : this.menuIndex - 1);
                        break;
                    }
                    if (this.state == 31) {
                        this.modeIndex = ((this.modeIndex <= 0) ? (this.modeIndex + (this.modeItems.length - 1)) : this.modeIndex - 1);
                        break;
                    }
                    if (this.state == 10) {
                        if (this.rulesScroll > 0) {
                            --this.rulesScroll;
                            break;
                        }
                        break;
                    }
                    else if (this.state == 11) {
                        if (this.instructionsScroll > 0) {
                            --this.instructionsScroll;
                            break;
                        }
                        break;
                    }
                    else if (this.state == 28) {
                        if (this.scoreScroll > 0) {
                            --this.scoreScroll;
                            break;
                        }
                        break;
                    }
                    else if (this.state == 60) {
                        this.countryItem = ((this.countryItem <= 0) ? (this.countryItem + (this.countries[this.countryRow].length - 1)) : this.countryItem - 1);
                        break;
                    }
                    break;
                }
                case LEFT:
                case KEY_NUM4: {
                    if (this.state == 60) {
                        // Left wraps from row 0 ('a') to row 25 ('z') and resets the country
                        // cursor to the first entry of the new row.
                        this.countryRow = ((this.countryRow <= 0) ? (this.countryRow + 25) : (this.countryRow - 1));
                        this.countryItem = 0;
                        break;
                    }
                    break;
                }
                case RIGHT:
                case KEY_NUM6: {
                    if (this.state == 60) {
                        // Right wraps from row 25 back to row 0, with the same cursor reset.
                        this.countryRow = ((this.countryRow >= 25) ? 0 : (this.countryRow + 1));
                        this.countryItem = 0;
                        break;
                    }
                    break;
                }
                case DOWN:
                case KEY_NUM8: {
                    if (this.state == 2) {
                        // Down wraps from the last row to row 0.
                        this.menuIndex = ((this.menuIndex >= this.mainMenuItems.length - 1) ? 0 : (this.menuIndex + 1));
                        break;
                    }
                    if (this.state == 3) {
                        this.menuIndex = ((this.menuIndex >= this.gameMenuItems.length - 1) ? 0 : (this.menuIndex + 1));
                        break;
                    }
                    if (this.state == 31) {
                        this.modeIndex = ((this.modeIndex >= this.modeItems.length - 1) ? 0 : (this.modeIndex + 1));
                        break;
                    }
                    if (this.state == 10) {
                        // These limits of 10, 5 and 5 match the windows that paint draws for the
                        // rules, instructions and global list.
                        if (this.rulesScroll < 10) {
                            ++this.rulesScroll;
                            break;
                        }
                        break;
                    }
                    else if (this.state == 11) {
                        if (this.instructionsScroll < 5) {
                            ++this.instructionsScroll;
                            break;
                        }
                        break;
                    }
                    else if (this.state == 28) {
                        if (this.scoreScroll < 5) {
                            ++this.scoreScroll;
                            break;
                        }
                        break;
                    }
                    else if (this.state == 60) {
                        this.countryItem = ((this.countryItem >= this.countries[this.countryRow].length - 1) ? 0 : (this.countryItem + 1));
                        break;
                    }
                    break;
                }
                case FIRE:
                case KEY_NUM5: {
                    // FIRE or key 5 means select in every state. States that selectAction does not
                    // list ignore it.
                    this.selectAction();
                    break;
                }
                default: {
                    // -6 / '*' is the left soft key, -7 / '#' the right one
                    if (keyCode == -6 && this.state == 13 || keyCode == KEY_STAR && this.state == 13) {
                        // The fetch runs on its own thread, so the key event returns at once.
                        new Thread() {
                            public void run() {
                                GameCanvas.this.fetchScores();
                            }
                        }.start();
                        break;
                    }
                    // No on the global scorecard notice: back to the main menu without fetching.
                    if (keyCode == -7 && this.state == 13 || keyCode == KEY_POUND && this.state == 13) {
                        this.state = 2;
                        break;
                    }
                    if (keyCode == -6 && this.state == 29 || keyCode == KEY_STAR && this.state == 29) {
                        // Yes on the submit prompt: the settings screen takes over, and the
                        // editing flag is read later by selectAction in state 60.
                        this.midlet.settings.editing = true;
                        this.midlet.display.setCurrent(this.midlet.settings);
                        break;
                    }
                    if (keyCode == -7 && this.state == 29 || keyCode == KEY_POUND && this.state == 29) {
                        // No on the submit prompt saves only when the score beats at least one of
                        // the five stored scores. For example, with stored scores 900, 700, 500,
                        // 300, 100 and a score of 100, every stored score is at least 100, so
                        // nothing is saved.
                        if (this.midlet.scoreStore.scores[0] >= this.midlet.game.score && this.midlet.scoreStore.scores[1] >= this.midlet.game.score && this.midlet.scoreStore.scores[2] >= this.midlet.game.score && this.midlet.scoreStore.scores[3] >= this.midlet.game.score && this.midlet.scoreStore.scores[4] >= this.midlet.game.score) {
                            this.state = 2;
                            break;
                        }
                        // The settings are checked before the score store writes.
                        this.midlet.settings.validate();
                        this.midlet.scoreStore.save();
                        this.state = 2;
                        break;
                    }
                    else {
                        // Outside states 13 and 29, the star or left soft key acts as select and
                        // every other unmatched key is ignored.
                        if (keyCode != -6 && keyCode != KEY_STAR) {
                            break;
                        }
                        this.selectAction();
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Runs on a thread of its own that keyPressed starts; one fetch at a time, as both share
     * responseBuffer. Any failure returns to the main menu.
     */
    private synchronized void fetchScores() {
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            // Cleared first so a reply from an earlier fetch is never parsed again.
            this.responseBuffer = "";
            // Name and email are percent-encoded into the query string.
            connection = (HttpConnection)Connector.open("http://www.pufferly.example/backend/globalhighscore1.asp?game=TaxiRace&name=" + encodeParam(this.midlet.settings.playerName) + "&email=" + encodeParam(this.midlet.settings.email));
            stream = connection.openInputStream();
            connection.getLength();
            connection.getResponseCode();
            int read;
            // Each byte becomes one char, so the reply is read as single-byte text; a multi-byte
            // UTF-8 sequence becomes several chars.
            while ((read = stream.read()) != -1) {
                this.responseBuffer = this.responseBuffer + (char)read;
            }
            // parseScores catches its own errors, so a malformed reply leaves the scorecard notice
            // on screen instead of returning to the menu.
            this.parseScores();
        }
        catch (Exception ex) {
            // Connection and read failures land here and send the player back to the main menu.
            this.state = 2;
            ex.printStackTrace();
        }
        finally {
            // Released whether the fetch worked or failed
            try {
                if (stream != null) {
                    stream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex) {}
        }
    }
    
    // Percent-encodes a value for use as a URL query parameter
    static String encodeParam(final String value) throws java.io.UnsupportedEncodingException {
        // String.valueOf turns a null value into the text "null", which is then encoded like any
        // other text. Encoding as UTF-8 turns each non-ASCII character into two or more %XX
        // groups.
        final byte[] bytes = String.valueOf(value).getBytes("UTF-8");
        final StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            // The mask is needed because Java bytes are signed. The byte 0xC3 reads as -61, so
            // without the mask c >> 4 would be negative and charAt would throw.
            final int c = bytes[i] & 0xFF;
            // These are the unreserved characters of RFC 3986, which stay unescaped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char)c);
            }
            else {
                // Two uppercase hex digits per byte. A space, 0x20, gives "%20", and 'é', the
                // UTF-8 bytes C3 A9, gives "%C3%A9".
                out.append('%');
                out.append("0123456789ABCDEF".charAt(c >> 4));
                out.append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return out.toString();
    }
    
    // Response holds "~~"-separated entries followed by '{' and the entry count
    private void parseScores() {
        try {
            // The count is the text after the first '{'. For "A~~B~~C~~{3" that is "3". With no
            // '{', indexOf gives -1, the whole reply is parsed as a number, the parse fails and
            // the state does not change.
            this.scoreCount = Integer.parseInt(this.responseBuffer.substring(this.responseBuffer.indexOf('{') + 1, this.responseBuffer.length()));
            // A count of 0 gives an empty array, so storing the first entry throws and is caught
            // below before any screen switch.
            this.scoreEntries = new String[this.scoreCount];
            int index = 0;
            // Each pass stores the text before the next "~~" and cuts it off, so the loop stops
            // once only "{count" is left.
            while (this.responseBuffer.indexOf("~~") != -1) {
                this.scoreEntries[index] = this.responseBuffer.substring(0, this.responseBuffer.indexOf("~~"));
                this.responseBuffer = this.responseBuffer.substring(this.responseBuffer.indexOf("~~") + 2);
                // index stops at scoreCount - 1, so extra entries overwrite the last slot. The
                // switch to the score screen happens when the second-last entry is stored: for
                // "A~~B~~C~~{3" that is after B, and C is still stored in the same call. With a
                // count of 1 it happens when the one entry is stored.
                if (index < this.scoreCount - 1 && ++index == this.scoreCount - 1 || this.scoreCount == 1) {
                    this.state = 28;
                    this.midlet.display.setCurrent(this.midlet.menuCanvas);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Handles the select key for the current state by moving between screens. States with no case
     * here, such as 13 and 29, ignore it.
     */
    private void selectAction() {
        switch (this.state) {
            case 1: {
                this.state = 2;
                break;
            }
            case 2: {
                // Main menu items 0 to 5 become states 10 to 15. Only state 10 resets the cursor;
                // the others keep it, so returning to the main menu leaves it on the item chosen.
                this.state = this.menuIndex + 10;
                if (this.state == 10) {
                    this.menuIndex = 0;
                    break;
                }
                break;
            }
            case 3: {
                // In-game menu items 0 to 3 become states 20 to 23, which paint acts on.
                this.state = this.menuIndex + 20;
                break;
            }
            case 10: {
                this.state = 31;
                break;
            }
            case 11: {
                this.state = 2;
                break;
            }
            case 12: {
                this.state = 2;
                break;
            }
            case 14: {
                this.state = 2;
                break;
            }
            case 28: {
                this.state = 2;
                break;
            }
            case 31: {
                // Race and practise both begin at level 0 with the game score at 0.
                this.gameLevel = 0;
                this.midlet.game.score = 0;
                this.state = 32;
                break;
            }
            case 32: {
                this.state = 35;
                break;
            }
            case 33: {
                // Race mode below level 3, with the fare not lost, goes on to the next level's
                // briefing. For example, winning race level 1 leads to the briefing for level 2.
                // Practise, a finished level 3 or a lost fare goes to the submit prompt.
                if (this.modeIndex != 0 && this.gameLevel != 3 && !this.midlet.game.lostFare) {
                    ++this.gameLevel;
                    this.state = 32;
                    break;
                }
                this.state = 29;
                break;
            }
            case 60: {
                // The picked country is stored, then the settings are checked before the score key
                // is built from them.
                this.midlet.settings.country = this.countries[this.countryRow][this.countryItem];
                this.midlet.settings.validate();
                // The key has the form name::email::country:: with a trailing separator.
                this.midlet.scoreStore.scoreKey = this.midlet.settings.playerName + "::" + this.midlet.settings.email + "::" + this.midlet.settings.country + "::";
                this.midlet.scoreStore.save();
                // Only the Yes answer on the submit prompt sets editing. When it is set, the result
                // screen shows instead of the main menu.
                if (this.midlet.settings.editing) {
                    this.midlet.gameState.phase = 3;
                    // The result screen shows at once and sends the score on a thread of its own,
                    // so the key event returns while the server answers.
                    this.midlet.display.setCurrent(this.midlet.resultScreen);
                    new Thread() {
                        public void run() {
                            GameCanvas.this.midlet.resultScreen.show(GameCanvas.this.midlet.settings.score, GameCanvas.this.midlet.settings.playerName);
                        }
                    }.start();
                    break;
                }
                this.state = 2;
                break;
            }
        }
    }
    
    /**
     * Public hook that requests a repaint; state changes made inside paint only show after a
     * further call.
     */
    public final void refresh() {
        this.repaint();
    }
}
