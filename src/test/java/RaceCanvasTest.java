/*
 * Plays races through the real MIDlet. Each test walks the menus to a level, waits for the intro
 * pan to end, and then steers the taxi by following the game's own computed rival route, pressing
 * heading keys as a player would. The field along records how far the taxi has got on that route,
 * and it is reset at every intro because each level builds a new route. Tests check the win or
 * loss flag, the clock, the score, who is aboard and the state the menu canvas ends in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The race, played through the MIDlet in MicroEmulator.
 */
public class RaceCanvasTest extends Phone {

    /**
     * Indexed like RaceCanvas.DX and DY, so HEADING_KEYS[h] is the key that asks for heading h.
     */
    static final int[] HEADING_KEYS = { UP, LEFT, RIGHT, DOWN };

    /** The taxi's index on the game's route. */
    int along;

    /** Main menu, Start Game, the rules, the mode, the briefing, then the race after its intro. */
    void startRace(int mode) throws Exception {
        openMenuItem(0);
        press(FIRE);
        if (mode == 1) {
            press(DOWN);
        }
        press(FIRE, FIRE);
        waitForIntro();
    }

    /** The race takes the display on a repaint and plays its intro pan. */
    void waitForIntro() throws Exception {
        along = 0;
        // Phase 1 means the loop ticks the race, and introShown is set once the pan has visited
        // every place.
        waitUntil("the intro", 20000, () -> midlet.gameState.phase == 1 && midlet.game.introShown);
    }

    /** The heading from the route's tile i to the next. */
    int heading(int i) {
        // Consecutive route tiles differ by -W, -1, +1 or +W. For example, a step of -29 matches
        // heading 0, since 0 + (-1) * 29 = -29, so the loop always finds a heading for a route
        // step.
        int step = midlet.game.route[i + 1] - midlet.game.route[i];
        for (int heading = 0; ; ++heading) {
            if (RaceCanvas.DX[heading] + RaceCanvas.DY[heading] * RaceCanvas.W == step) {
                return heading;
            }
        }
    }

    /**
     * Drives the taxi as a player would along the game's route to route index target, give or
     * take a tile, and stops it there with 5, or, with stop false, lets the level end there. A
     * turn is pressed within two tiles before its crossing.
     */
    void driveTo(int target, boolean stop) throws Exception {
        RaceCanvas game = midlet.game;
        int pressedFor = -1;
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            // The taxi only moves along the route, so its tile is found at or after the last index
            // reached.
            while (game.route[along] != game.taxi) {
                ++along;
            }
            // Being one tile short of target is enough, because the taxi still moves while the
            // stop key waits for a tick. With stop true the loop waits for the taxi to stand; with
            // stop false it waits for the race to leave phase 1.
            if (along >= target - 1) {
                if (stop) {
                    press(FIRE);
                }
                while (midlet.gameState.phase == 1 && (game.heading >= 0 || !stop)) {
                    assertTrue(System.currentTimeMillis() < end);
                    Thread.sleep(5);
                }
                return;
            }
            // A standing taxi with no key queued is given the heading of its next route step.
            if (game.heading < 0 && game.key < 0) {
                press(HEADING_KEYS[heading(along)]);
                continue;
            }
            int turn = along + 1;
            // Finds the next index where the heading changes, which is the next crossing to turn
            // at.
            while (turn < target && heading(turn) == heading(turn - 1)) {
                ++turn;
            }
            // The game keeps a heading key until that side is open, so pressing up to two tiles
            // early still turns at the crossing. pressedFor keeps each poll from pressing again
            // for the same crossing.
            if (turn < target && turn - along <= 2 && pressedFor != turn) {
                press(HEADING_KEYS[heading(turn)]);
                pressedFor = turn;
            }
        }
    }

    @Test
    public void practiseDrivenToTheDestinationShowsTheTimeAndAScore() throws Exception {
        startRace(0);
        // Practise has no passengers, so reaching the destination ends the level without a stop.
        driveTo(midlet.game.routeLength - 1, false);
        waitForState(33);
        assertFalse(midlet.game.lostFare);
        assertTrue(midlet.game.minutes * 600 + midlet.game.seconds * 10 + midlet.game.tenths > 0);
        assertTrue(midlet.game.score > 0);
        press(FIRE);
        assertEquals(29, midlet.menuCanvas.state);
    }

    @Test
    public void rivalArrivingFirstLosesTheFareAndLeadsToTheSubmitPrompt() throws Exception {
        startRace(1);
        // Nobody drives here, so the rival alone reaches the route's end and the fare is lost with
        // the score still 0.
        waitForState(33);
        assertTrue(midlet.game.lostFare);
        assertEquals(0, midlet.game.score);
        press(FIRE);
        assertEquals(29, midlet.menuCanvas.state);
    }

    @Test
    public void wonRaceLevelLeadsToTheNextWhereOnlyStoppingInFrontOfThePassengerPicksThemUp() throws Exception {
        startRace(1);
        driveTo(midlet.game.routeLength - 1, false);
        waitForState(33);
        assertFalse(midlet.game.lostFare);
        int firstScore = midlet.game.score;
        press(FIRE);
        assertEquals(32, midlet.menuCanvas.state);
        assertEquals(1, midlet.menuCanvas.gameLevel);
        press(FIRE);
        waitForIntro();
        // LEVELS[2] is Race level 1. Its first passenger's tile, level[4] + level[5] * W, is
        // looked up on the route to find where the taxi meets them.
        int[] level = RaceCanvas.LEVELS[2];
        int passenger = 0;
        while (midlet.game.route[passenger] != level[4] + level[5] * RaceCanvas.W) {
            ++passenger;
        }
        // Stopping three route tiles short is not next to the passenger, so nobody boards.
        driveTo(passenger - 3, true);
        assertEquals(0, midlet.game.aboard);
        driveTo(passenger, true);
        assertEquals(1, midlet.game.aboard);
        driveTo(midlet.game.routeLength - 1, true);
        waitForState(33);
        assertFalse(midlet.game.lostFare);
        assertTrue(midlet.game.score > firstScore);
        // Level 3 is the last.
        midlet.menuCanvas.gameLevel = 3;
        press(FIRE);
        assertEquals(29, midlet.menuCanvas.state);
    }

    @Test
    public void pauseThenContinueKeepsTheRaceAndNewGameStartsOver() throws Exception {
        startRace(1);
        // The taxi is stopped six tiles in, so its tile and the rival's step are fixed before the
        // pause.
        driveTo(6, true);
        int taxi = midlet.game.taxi;
        int rivalStep = midlet.game.rivalStep;
        press(LEFT_SOFT);
        assertEquals(3, midlet.menuCanvas.state);
        // elapsed must still match after 300 ms in the menu and the resume, so time spent paused
        // is not counted.
        long elapsed = midlet.game.elapsed;
        Thread.sleep(300);
        press(FIRE);
        waitUntil("the race", 10000, () -> midlet.gameState.phase == 1);
        waitForEvents();
        assertSame(midlet.game, midlet.display.getCurrent());
        assertEquals(taxi, midlet.game.taxi);
        assertEquals(rivalStep, midlet.game.rivalStep);
        assertEquals(elapsed, midlet.game.elapsed);
        // From the race, this reaches state 10, and passing the rules, mode and briefing lays out
        // the level again. The taxi is then back on the route's first tile, with the clock and the
        // rival at zero.
        press(RIGHT_SOFT, DOWN, FIRE);
        waitForState(10);
        press(FIRE, FIRE, FIRE);
        waitForIntro();
        assertEquals(midlet.game.route[0], midlet.game.taxi);
        assertEquals(0, midlet.game.elapsed);
        assertEquals(0, midlet.game.rivalStep);
    }
}
