import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The taxi race that GameCanvas hands the display to: a city of streets and blocks, the taxi, the
 * waiting passengers, the destination and, in Race mode, the rival taxi. GameState calls tick()
 * once a frame while the race shows.
 */
final class RaceCanvas extends Canvas {

    /** The city, a tile a character: '.' is street, '#' is a block. */
    static final String[] MAP = {
        ".............................",
        ".###.###.###.###.###.###.###.",
        ".###.###.###.###.###.###.###.",
        ".###.###.###.###.###.###.###.",
        ".............................",
        ".###.#######.###.###.###.###.",
        ".###.#######.###.###.###.###.",
        ".###.#######.###.###.###.###.",
        ".............................",
        ".###.###.###.###.#######.###.",
        ".###.###.###.###.#######.###.",
        ".###.###.###.###.#######.###.",
        ".............................",
        ".###.###.###.###.###.###.###.",
        ".###.###.###.###.###.###.###.",
        ".###.###.###.###.###.###.###.",
        ".........###.................",
        ".###.###.###.###.###.###.###.",
        ".###.###.###.###.###.###.###.",
        ".###.###.###.###.###.###.###.",
        ".............................",
        ".#######.###.###.###.#######.",
        ".#######.###.###.###.#######.",
        ".#######.###.###.###.#######.",
        ".............................",
        ".###.###.###.###.###.###.###.",
        ".###.###.###.###.###.###.###.",
        ".###.###.###.###.###.###.###.",
        "............................." };
    static final int W = 29;
    static final int H = 29;
    /** A tile's side in pixels. */
    static final int T = 12;
    /**
     * One row a level, as x, y tile pairs: the start, the destination, then each passenger. Row 0
     * is Practise, row n + 1 Race level n.
     */
    static final int[][] LEVELS = {
        { 12, 12, 24, 18 },
        { 4, 4, 20, 26 },
        { 0, 12, 26, 16, 10, 4 },
        { 28, 0, 0, 26, 14, 8, 6, 20 },
        { 12, 28, 22, 20, 4, 18, 10, 4, 24, 10 } };
    /** Up, left, right, down: the taxi's headings and the keys 2, 4, 6, 8, then 5 (stop). */
    static final int[] DX = { 0, -1, 1, 0 };
    static final int[] DY = { -1, 0, 0, 1 };
    static final int[] ACTIONS = { UP, LEFT, RIGHT, DOWN, FIRE };
    static final int[] KEYS = { KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8, KEY_NUM5 };
    /** Frames a tile: the taxi's pace, and the rival's, which a taxi on the shortest route beats. */
    static final int TAXI_PACE = 3;
    static final int RIVAL_PACE = 4;

   TaxiRace midlet;
   boolean hasSavedGame;
   int score;
   boolean lostFare;
   int minutes;
   int seconds;
   int tenths;
   boolean pendingLoad;
   boolean introShown;
   int[] level;
   /** Tiles as y * W + x. */
   int taxi;
   /** The way the taxi drives, or -1 when it stands. */
   int heading;
   /** The pressed key that waits for a tick: a heading, taken at the first street that way, or 4 (stop). */
   int key;
   /** Bit i is set once passenger i is aboard. */
   int aboard;
   /** The rival's shortest route from the start through the passengers to the destination. */
   int[] route;
   int routeLength;
   int rivalStep;
   int frame;
   long elapsed;
   long clockBase;
   int panIndex;
   int panHold;
   int viewX;
   int viewY;

    RaceCanvas(final TaxiRace midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    /** Clears what must not carry over a pause: a pressed key, the clock's base and the pan. */
    void reset() {
        this.key = -1;
        this.clockBase = 0;
        this.panIndex = 0;
        this.panHold = 0;
    }

    /** Lays out the level that the menus chose, with the clock at zero. */
    void start() {
        this.level = LEVELS[(this.midlet.menuCanvas.modeIndex == 0) ? 0 : (this.midlet.menuCanvas.gameLevel + 1)];
        this.taxi = this.place(0);
        this.heading = -1;
        this.aboard = 0;
        this.elapsed = 0;
        this.minutes = 0;
        this.seconds = 0;
        this.tenths = 0;
        this.lostFare = false;
        this.introShown = false;
        this.frame = 0;
        this.rivalStep = 0;
        this.route = new int[4 * W * H];
        this.route[0] = this.taxi;
        this.routeLength = 1;
        for (int i = 2; i < this.level.length / 2; ++i) {
            this.addRoute(this.route[this.routeLength - 1], this.place(i));
        }
        this.addRoute(this.route[this.routeLength - 1], this.place(1));
        this.look(this.taxi, W * T);
    }

    /** The tile of the level's i-th pair: 0 the start, 1 the destination, 2 on the passengers. */
    private int place(final int i) {
        return this.level[2 * i] + this.level[2 * i + 1] * W;
    }

    private int passengers() {
        return this.level.length / 2 - 2;
    }

    private static boolean open(final int tile, final int heading) {
        final int x = tile % W + DX[heading];
        final int y = tile / W + DY[heading];
        return x >= 0 && x < W && y >= 0 && y < H && MAP[y].charAt(x) == '.';
    }

    /** Whether the taxi stands on the tile or next to it. */
    private boolean near(final int tile) {
        return Math.abs(tile % W - this.taxi % W) + Math.abs(tile / W - this.taxi / W) <= 1;
    }

    /** Adds the shortest street route from one tile to another, found breadth first, to route. */
    private void addRoute(final int from, final int to) {
        final int[] previous = new int[W * H];
        final int[] queue = new int[W * H];
        for (int i = 0; i < previous.length; ++i) {
            previous[i] = -1;
        }
        previous[from] = from;
        queue[0] = from;
        for (int head = 0, tail = 1; previous[to] < 0; ++head) {
            for (int heading = 0; heading < 4; ++heading) {
                final int next = queue[head] + DX[heading] + DY[heading] * W;
                if (open(queue[head], heading) && previous[next] < 0) {
                    previous[next] = queue[head];
                    queue[tail++] = next;
                }
            }
        }
        int length = 0;
        for (int tile = to; tile != from; tile = previous[tile]) {
            ++length;
        }
        for (int i = this.routeLength + length - 1, tile = to; i >= this.routeLength; --i, tile = previous[tile]) {
            this.route[i] = tile;
        }
        this.routeLength += length;
    }

    /** Moves the view at most step pixels towards the tile; true once the tile is in the middle. */
    private boolean look(final int tile, final int step) {
        final int x = Math.max(0, Math.min(W * T - this.getWidth(), tile % W * T + T / 2 - this.getWidth() / 2));
        final int y = Math.max(0, Math.min(H * T - this.getHeight(), tile / W * T + T / 2 - this.getHeight() / 2));
        this.viewX += Math.max(-step, Math.min(step, x - this.viewX));
        this.viewY += Math.max(-step, Math.min(step, y - this.viewY));
        return this.viewX == x && this.viewY == y;
    }

    /** The intro: the view visits each waiting passenger, the destination, then the taxi. */
    private void pan() {
        final int count = this.passengers();
        if (this.panIndex < count && (this.aboard & (1 << this.panIndex)) != 0) {
            ++this.panIndex;
            return;
        }
        final int target = (this.panIndex < count) ? this.place(this.panIndex + 2) : ((this.panIndex == count) ? this.place(1) : this.taxi);
        if (this.look(target, 16) && ++this.panHold > 10) {
            this.panHold = 0;
            if (++this.panIndex > count + 1) {
                this.introShown = true;
            }
        }
    }

    /** Advances the race a frame and repaints it. */
    void tick() {
        if (!this.introShown) {
            this.pan();
            this.repaint();
            return;
        }
        final long now = System.currentTimeMillis();
        if (this.clockBase != 0) {
            this.elapsed += now - this.clockBase;
        }
        this.clockBase = now;
        this.minutes = (int)(this.elapsed / 60000);
        this.seconds = (int)(this.elapsed / 1000 % 60);
        this.tenths = (int)(this.elapsed / 100 % 10);
        final int all = (1 << this.passengers()) - 1;
        if (this.key == 4) {
            // Stopping in front of a waiting passenger takes them aboard; stopping at the
            // destination with everyone aboard drops them there.
            this.key = -1;
            this.heading = -1;
            for (int i = 0; i < this.passengers(); ++i) {
                if (this.near(this.place(i + 2))) {
                    this.aboard |= 1 << i;
                }
            }
            if (all != 0 && this.aboard == all && this.near(this.place(1))) {
                this.end(false);
                return;
            }
        }
        else if (this.key >= 0 && open(this.taxi, this.key)) {
            this.heading = this.key;
            this.key = -1;
        }
        if (++this.frame % TAXI_PACE == 0 && this.heading >= 0 && open(this.taxi, this.heading)) {
            this.taxi += DX[this.heading] + DY[this.heading] * W;
            // With no passengers to drop, reaching the destination is enough.
            if (all == 0 && this.near(this.place(1))) {
                this.end(false);
                return;
            }
        }
        if (this.midlet.menuCanvas.modeIndex != 0 && this.frame % RIVAL_PACE == 0 && ++this.rivalStep == this.routeLength - 1) {
            this.end(true);
            return;
        }
        this.look(this.taxi, W * T);
        this.repaint();
    }

    /** Ends the level: a won one scores more the faster it was; then the result screen shows. */
    private void end(final boolean lost) {
        this.lostFare = lost;
        if (!lost) {
            this.score = Math.min(99999, this.score + Math.max(100, 10000 - (int)(this.elapsed / 100)));
        }
        this.show(33);
    }

    private void show(final int state) {
        this.midlet.menuCanvas.loadImages();
        this.midlet.menuCanvas.state = state;
        this.midlet.gameState.phase = 0;
        this.midlet.display.setCurrent(this.midlet.menuCanvas);
    }

    public void keyPressed(final int keyCode) {
        // A soft key, '*' or '#' pauses into the game menu.
        if (keyCode == -6 || keyCode == -7 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            this.hasSavedGame = true;
            this.show(3);
            return;
        }
        final int action = this.getGameAction(keyCode);
        for (int i = 0; i < 5; ++i) {
            if (action == ACTIONS[i] || keyCode == KEYS[i]) {
                this.key = i;
            }
        }
    }

    protected void paint(final Graphics graphics) {
        graphics.setColor(0x608060);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0x383838);
        for (int y = this.viewY / T; y <= (this.viewY + this.getHeight()) / T && y < H; ++y) {
            for (int x = this.viewX / T; x <= (this.viewX + this.getWidth()) / T && x < W; ++x) {
                if (MAP[y].charAt(x) == '.') {
                    graphics.fillRect(x * T - this.viewX, y * T - this.viewY, T, T);
                }
            }
        }
        this.mark(graphics, this.place(1), 0x00D000);
        for (int i = 0; i < this.passengers(); ++i) {
            if ((this.aboard & (1 << i)) == 0) {
                this.mark(graphics, this.place(i + 2), 0x40A0FF);
            }
        }
        if (this.midlet.menuCanvas.modeIndex != 0) {
            this.mark(graphics, this.route[this.rivalStep], 0xFF2020);
        }
        this.mark(graphics, this.taxi, 0xFFD000);
        TextRenderer.draw(graphics, this.minutes + ":" + ((this.seconds < 10) ? "0" : "") + this.seconds + "." + this.tenths, this.getWidth() / 2, 2, 20, TextRenderer.STYLE_NORMAL);
    }

    private void mark(final Graphics graphics, final int tile, final int colour) {
        graphics.setColor(colour);
        graphics.fillRect(tile % W * T - this.viewX + 2, tile / W * T - this.viewY + 2, T - 4, T - 4);
    }
}
