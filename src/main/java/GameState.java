/**
 * The MIDlet's one loop. Phase 0 repaints the menu canvas, phase 1 drives the race a frame at a
 * time, and phase 3 (the result screen) has nothing to drive.
 */
final class GameState implements Runnable {

   TaxiRace midlet;
   int phase;
   boolean running = true;

    GameState(final TaxiRace midlet) {
        this.midlet = midlet;
    }

    public void run() {
        while (this.running) {
            if (this.phase == 0) {
                this.midlet.menuCanvas.refresh();
            }
            else if (this.phase == 1) {
                this.midlet.game.tick();
            }
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {}
        }
    }
}
