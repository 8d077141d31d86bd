import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the game's parts once, shows the menu canvas and starts the loop.
 */
public final class TaxiRace extends MIDlet {

   Display display;
   /** The menu and score canvas; every part shows the menus through this field. */
   GameCanvas scoreScreen;
   RaceCanvas game;
   GameState gameState;
   ScoreStore scoreStore;
   Settings settings;
   ResultScreen resultScreen;

    public void startApp() {
        // startApp runs again after a pause, when the parts already stand.
        if (this.display != null) {
            return;
        }
        this.display = Display.getDisplay(this);
        this.scoreStore = new ScoreStore(this);
        this.settings = new Settings(this);
        this.resultScreen = new ResultScreen(this);
        this.game = new RaceCanvas(this);
        this.gameState = new GameState(this);
        this.scoreScreen = new GameCanvas(this);
        this.scoreScreen.setFullScreenMode(true);
        this.display.setCurrent(this.scoreScreen);
        new Thread(this.gameState).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
        this.gameState.running = false;
    }
}
