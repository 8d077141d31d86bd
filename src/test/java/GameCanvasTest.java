/*
 * Each test starts the MIDlet afresh through Phone and drives it by key presses, or by setting
 * menu states and scores directly. It then checks the menu canvas's state and indices, the score
 * store and the current displayable. A separate Java process serving HTTP on a free local port is
 * launched once for the class, and the JVM's proxy properties route the game's HTTP requests to
 * it. One test points the proxy at a socket of its own and then at a closed port, and restores the
 * shared port in finally so that later tests still reach the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menus, the text screens and the scores, played through the MIDlet in MicroEmulator.
 */
public class GameCanvasTest extends Phone {

    static Process scoreServer;
    static int scoreServerPort;

    /** Starts the score server stand-in; the game reaches it as its HTTP proxy. */
    @BeforeClass
    public static void startScoreServer() throws Exception {
        // The server runs in its own JVM, with its output and errors written to a log under
        // target.
        scoreServerPort = freePort();
        scoreServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + scoreServerPort)
                .redirectOutput(new File("target/score-server.log")).redirectErrorStream(true).start();
        // Polls every 100 ms until a connection succeeds, failing the class only once 30 seconds
        // have passed. The probe socket is closed straight away by try-with-resources.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket("127.0.0.1", scoreServerPort)) {
                break;
            }
            catch (Exception ex) {
                assertTrue("score server stand-in did not start", System.currentTimeMillis() < end);
            }
        }
        // From here on, HTTP connections opened in this JVM go through this host and port as their
        // proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + scoreServerPort);
    }

    @AfterClass
    public static void stopScoreServer() {
        scoreServer.destroy();
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port, and the socket is closed on return so
        // the caller can use that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void startShowsTheSplashThenTheIntroThenTheMenu() throws Exception {
        // Phone's setup has already waited for state 1; one left soft key press then reaches state
        // 2.
        assertSame(midlet.menuCanvas, midlet.display.getCurrent());
        press(LEFT_SOFT);
        assertEquals(2, midlet.menuCanvas.state);
    }

    @Test
    public void mainMenuWrapsAtBothEnds() throws Exception {
        // FIRE reaches the menu at index 0. UP from there wraps to index 5 and DOWN from 5 wraps
        // back to 0, so the menu has six items.
        press(FIRE, UP);
        assertEquals(5, midlet.menuCanvas.menuIndex);
        press(DOWN);
        assertEquals(0, midlet.menuCanvas.menuIndex);
    }

    @Test
    public void instructionsScrollBetweenTheirEndsAndReturn() throws Exception {
        openMenuItem(1);
        assertEquals(11, midlet.menuCanvas.state);
        // UP at the top leaves the scroll at 0, and seven DOWNs stop at 5, so the scroll is held
        // between both ends.
        press(UP);
        assertEquals(0, midlet.menuCanvas.instructionsScroll);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, midlet.menuCanvas.instructionsScroll);
        press(FIRE);
        assertEquals(2, midlet.menuCanvas.state);
    }

    @Test
    public void aboutAndTopScoreReturnToTheMenu() throws Exception {
        openMenuItem(4);
        assertEquals(14, midlet.menuCanvas.state);
        // From state 14 this sequence lands in state 12, and one more FIRE goes back to the menu.
        press(FIRE, UP, UP, FIRE);
        assertEquals(12, midlet.menuCanvas.state);
        press(FIRE);
        assertEquals(2, midlet.menuCanvas.state);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        openMenuItem(5);
        // The emulator's current MIDlet changes once this one ends, and the loop's running flag
        // must have been cleared by then.
        waitUntil("the MIDlet to end", 10000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(midlet.gameState.running);
    }

    @Test
    public void startGameLeadsThroughTheRulesAndModesToTheBriefing() throws Exception {
        openMenuItem(0);
        assertEquals(10, midlet.menuCanvas.state);
        // FIRE passes the rules, DOWN picks mode index 1, and FIRE confirms it.
        press(FIRE, DOWN, FIRE);
        assertEquals(1, midlet.menuCanvas.modeIndex);
        assertEquals(32, midlet.menuCanvas.state);
    }

    /** Declining the submit keeps a score that beats one of the five, across a restart. */
    @Test
    public void declineKeepsOnlyABeatingScoreLocally() throws Exception {
        // FIRE moves off state 1 first; the five scores are then planted and state 29 is forced so
        // that RIGHT_SOFT answers it.
        press(FIRE);
        int[] scores = { 900, 700, 500, 300, 100 };
        System.arraycopy(scores, 0, midlet.scoreStore.scores, 0, 5);
        midlet.game.score = 50;
        midlet.menuCanvas.state = 29;
        press(RIGHT_SOFT);
        assertEquals(2, midlet.menuCanvas.state);
        // 50 beats none of the five, so the list is unchanged.
        assertEquals("[900, 700, 500, 300, 100]", Arrays.toString(midlet.scoreStore.scores));
        midlet.game.score = 600;
        midlet.menuCanvas.state = 29;
        press(RIGHT_SOFT);
        // 600 takes the third place and pushes 500 and 300 down, dropping 100. A fresh ScoreStore
        // reads the record back, so this checks what was written to storage, not only what is held
        // in memory.
        assertEquals("[900, 700, 600, 500, 300]", Arrays.toString(new ScoreStore(midlet).scores));
    }

    @Test
    public void submitTakesNameEmailAndCountryAndSendsTheScore() throws Exception {
        press(FIRE);
        midlet.game.score = 4321;
        midlet.menuCanvas.state = 29;
        press(LEFT_SOFT);
        assertSame(midlet.settings, midlet.display.getCurrent());
        midlet.settings.nameField.setString("Ann");
        midlet.settings.emailField.setString("ann@example.com");
        // The form's command is invoked directly rather than through a key press.
        midlet.settings.commandAction(null, midlet.settings);
        assertEquals(60, midlet.menuCanvas.state);
        // Left from row a wraps to z; down picks its second country.
        press(LEFT, DOWN, FIRE);
        // The key joins name, email and country, each followed by two colons.
        assertEquals("Ann::ann@example.com::Zimbabwe::", midlet.scoreStore.scoreKey);
        assertEquals(4321, midlet.scoreStore.scores[0]);
        assertSame(midlet.resultScreen, midlet.display.getCurrent());
        // A third item means the answer has been appended after the name and score items.
        waitUntil("the server's answer", 10000, () -> midlet.resultScreen.size() == 3);
        assertTrue(((StringItem)midlet.resultScreen.get(2)).getText().startsWith("You are ranked "));
        midlet.resultScreen.commandAction(null, midlet.resultScreen);
        // Waiting for events lets the queued display change back to the menu canvas finish.
        waitForEvents();
        assertEquals(2, midlet.menuCanvas.state);
        assertSame(midlet.menuCanvas, midlet.display.getCurrent());
    }

    @Test
    public void globalScorecardShowsTheServersPlacesOrFallsBackToTheMenu() throws Exception {
        openMenuItem(3);
        assertEquals(13, midlet.menuCanvas.state);
        press(LEFT_SOFT);
        // The board is fetched off the key press, so the test polls for state 28 rather than
        // reading it right after.
        waitForState(28);
        assertEquals(10, midlet.menuCanvas.scoreEntries.length);
        press(FIRE, FIRE);
        assertEquals(13, midlet.menuCanvas.state);
        // A server that holds the request: the key returns at once, and the two places it then
        // sends are drawn.
        try (ServerSocket server = new ServerSocket(0)) {
            // With the proxy pointed at this socket, the next request arrives here, and the test
            // controls when it is answered.
            System.setProperty("http.proxyPort", "" + server.getLocalPort());
            press(LEFT_SOFT);
            server.setSoTimeout(10000);
            try (Socket request = server.accept()) {
                assertEquals(13, midlet.menuCanvas.state);
                BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
                // Reads the request up to its blank line before replying, so the reply follows a
                // complete request.
                while (!in.readLine().isEmpty()) {
                }
                // An HTTP/1.0 reply with no length header ends when the socket closes, at the end
                // of this block; the body is sent exactly as it stands.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n1. Ann 10~~2. Bob 5~~{2".getBytes());
            }
            waitForState(28);
            // Painting onto a 176 by 208 off-screen image runs the drawing of the received entries
            // without the emulator's screen.
            midlet.menuCanvas.paint(Image.createImage(176, 208).getGraphics());
            press(FIRE, FIRE);
            // Nothing listens on a port from freePort, so this request fails and the screen falls
            // back to state 2.
            System.setProperty("http.proxyPort", "" + freePort());
            press(LEFT_SOFT);
            waitForState(2);
        }
        finally {
            // Restored in finally, so a failure above does not leave later tests pointed at a dead
            // port.
            System.setProperty("http.proxyPort", "" + scoreServerPort);
        }
    }
}
