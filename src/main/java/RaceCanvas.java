import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The taxi race that GameCanvas hands the display to.
 */
final class RaceCanvas extends Canvas {

   TaxiRace midlet;
   boolean hasSavedGame;
   int score;
   boolean lostFare;
   int minutes;
   int seconds;
   int tenths;
   boolean pendingLoad;
   boolean introShown;

    RaceCanvas(final TaxiRace midlet) {
        this.midlet = midlet;
    }

    void reset() {
    }

    void start() {
    }

    void tick() {
        this.repaint();
    }

    protected void paint(final Graphics graphics) {
    }
}
