import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the game's parts once, shows the menu canvas and starts the loop.
 */
public final class TaxiRace extends MIDlet {

   Display display;
   /** The canvas of every menu, text and score screen; every part shows the menus through it. */
   GameCanvas menuCanvas;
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
        this.menuCanvas = new GameCanvas(this);
        this.menuCanvas.setFullScreenMode(true);
        this.display.setCurrent(this.menuCanvas);
        new Thread(this.gameState).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
        this.gameState.running = false;
    }
}
