import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, as the phone does, and presses its keys.
 */
public abstract class Phone {

    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
            FIRE = Canvas.KEY_NUM5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    TaxiRace midlet;

    /** Starts the MIDlet as the phone does and waits for the splash to end on the intro (state 1). */
    @Before
    public void startMidlet() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "TaxiRace" });
        midlet = (TaxiRace)MIDletBridge.getCurrentMIDlet();
        waitForState(1);
    }

    /** Presses a key on the phone and waits until the MIDlet has handled it. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            waitForEvents();
        }
    }

    /** Twice, so that a display change queued by a handled event is done too. */
    void waitForEvents() throws Exception {
        for (int round = 0; round < 2; ++round) {
            final CountDownLatch handled = new CountDownLatch(1);
            midlet.display.callSerially(handled::countDown);
            assertTrue(handled.await(10, TimeUnit.SECONDS));
        }
    }

    /** States that act on a repaint wait for the loop. */
    void waitForState(int state) throws Exception {
        waitUntil("state " + state, 30000, () -> midlet.menuCanvas.state == state);
    }

    /** Polls until done holds, failing after the given milliseconds. */
    static void waitUntil(String what, long millis, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
        }
    }

    void openMenuItem(int index) throws Exception {
        press(FIRE);
        assertEquals(2, midlet.menuCanvas.state);
        for (int i = 0; i < index; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }
}
