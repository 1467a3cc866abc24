/*
 * Tests scoring and match flow by writing into the canvas's private arrays, which the class setup
 * fetches once by reflection. Each case pauses the loop, sets the score bytes, places the ball
 * with a chosen position and velocity, unpauses, and waits for stateVars[3] to reach the phase the
 * rule leads to. The cases rely on these references being the arrays the game loop reads and
 * writes. Each case starts from whatever the previous one left and calls matchInPlay to get a live
 * point again.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the match. Each case pauses the game, puts the ball where the rule applies and
 * lets the game's own loop compute the outcome.
 */
public class MatchRulesTest {

    private static int[] state;
    private static int[] ball;
    private static int[] velocity;
    private static int[] player;
    private static byte[] score;
    /**
     * The first byte holds the current opponent, 0 to 2, as matchPoint sets it.
     */
    private static byte[] level;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startAtTitle("pt");
        state = GameHarness.state();
        ball = (int[]) GameHarness.field("ballPos");
        velocity = (int[]) GameHarness.field("velocity");
        player = (int[]) GameHarness.field("playerVars");
        score = (byte[]) GameHarness.field("scoreCounts");
        level = (byte[]) GameHarness.field("shotData");
    }

    /** From wherever the last case left the game, a match at its first point with the ball in play. */
    private static void matchInPlay() throws Exception {
        GameHarness.matchInPlay();
        pause();
    }

    /**
     * Editing the arrays during a tick could let that tick overwrite the edits, so the wait comes
     * first.
     */
    private static void pause() throws Exception {
        tennis.GAME.paused = true;
        Thread.sleep(200); // the tick under way ends
    }

    /** Sends the ball in flight towards one end, at depth and x, falling at the given speed. */
    private static void fly(int x, int depth, int depthSpeed, int fall) {
        // Clears player values left from earlier play before the new flight starts.
        player[2] = player[3] = player[5] = player[6] = 0;
        ball[4] = x;
        ball[6] = depth;
        // velocity[0] and [2] hold the position with 8 fractional bits. For example, depth 30
        // becomes 30 << 8 = 7680.
        velocity[0] = x << 8;
        velocity[2] = depth << 8;
        velocity[1] = -100;
        velocity[3] = 0;
        velocity[4] = fall;
        velocity[5] = depthSpeed;
    }

    /** Plays one point from the given score: the ball leaves the court past the loser's end. */
    private static void point(int playerPoints, int opponentPoints, boolean playerWins) throws Exception {
        score[0] = (byte) playerPoints;
        score[1] = (byte) opponentPoints;
        if (playerWins) {
            // From depth -20 moving at -1024 the ball passes the opponent's end, so the player
            // takes the point. From 100 at +1024 it passes the player's end.
            fly(0, -20, -1024, -2000);
        } else {
            fly(0, 100, 1024, -2000);
        }
        tennis.GAME.paused = false;
        // Phase 9 marks the end of the point.
        GameHarness.waitFor("the point's end", 5000, () -> state[3] == 9);
    }

    /** The match point against the given opponent (0 to 2): one game won, 40-0 in the next. */
    private static void matchPoint(int opponent, boolean playerWins) throws Exception {
        matchInPlay();
        level[0] = (byte) opponent;
        // The would-be winner gets one game (score[2] for the player, score[3] for the opponent)
        // before the point at 40-0, which is 3 points.
        score[playerWins ? 2 : 3] = 1;
        point(playerWins ? 3 : 0, playerWins ? 0 : 3, playerWins);
    }

    @Test
    public void outsideFirstBounceShowsOutAndLosesThePoint() throws Exception {
        matchInPlay();
        score[0] = score[1] = 0;
        fly(40, 30, -512, 300); // the player's shot bounces wide on the opponent's side
        tennis.GAME.paused = false;
        // Phase 5 is the out banner, shown before the point ends.
        GameHarness.waitFor("the out banner", 3000, () -> state[3] == 5);
        GameHarness.waitFor("the point's end", 10000, () -> state[3] == 9);
        assertEquals("a ball past the opponent's end after an out goes to the opponent", 1, score[1]);
        assertEquals(0, score[0]);
    }

    @Test
    public void deuceAdvantageAndBackToDeuce() throws Exception {
        matchInPlay();
        // Winning from 3-3 gives 4-3, which is advantage, not a game.
        point(3, 3, true);
        assertEquals("advantage", 4, score[0]);
        assertEquals("no game at 4-3", 0, score[4]);
        // After each point the case waits for phase 0 and pauses again before editing.
        GameHarness.waitFor("the next point", 10000, () -> state[3] == 0);
        pause();
        point(4, 3, false);
        assertEquals("back to deuce", 3, score[0]);
        assertEquals(3, score[1]);
        GameHarness.waitFor("the next point", 10000, () -> state[3] == 0);
        pause();
        point(4, 3, true);
        assertEquals("game after advantage", 1, score[4]);
    }

    @Test
    public void gameAtFourPointsChangesTheServer() throws Exception {
        matchInPlay();
        // Zeroing the games makes the total exactly 1 after this game, an odd number.
        score[2] = score[3] = 0;
        point(3, 2, true);
        assertEquals(1, score[4]);
        GameHarness.waitFor("the next game", 10000, () -> state[3] == 0);
        assertEquals(1, score[2]);
        assertEquals("points start again", 0, score[0] + score[1]);
        assertEquals("the opponent serves on an odd total of games", 10, player[2]);
    }

    @Test
    public void wonMatchesLeadToTheNextOpponentAndVictory() throws Exception {
        // Starting from 0 means the whole prize is measured.
        TennisCanvas.money = 0;
        matchPoint(0, true);
        GameHarness.waitFor("the win screen", 5000, () -> state[3] == 3);
        GameHarness.waitFor("the next opponent's banner", 5000, () -> state[3] == 8);
        assertEquals(1, level[0]);
        assertEquals("games start again", 0, score[2] + score[3]);

        // Opponent 2 is the last one, so winning this match leads to the victory phase (2) and
        // then to the title.
        matchPoint(2, true);
        GameHarness.waitFor("the victory screen", 5000, () -> state[3] == 2);
        GameHarness.waitFor("the title", 5000, () -> state[0] == 1);
        assertEquals("three opponents beaten pay 15", 15, TennisCanvas.money);
    }

    @Test
    public void lostMatchReturnsToTheTitleWithThePrizeSaved() throws Exception {
        TennisCanvas.money = 100;
        matchPoint(1, false);
        GameHarness.waitFor("the lose screen", 5000, () -> state[3] == 3);
        GameHarness.waitFor("the title", 5000, () -> state[0] == 1);
        assertEquals("one opponent beaten pays 1", 101, TennisCanvas.money);
        assertEquals(101, savedMoney());

        // 65533 sits close enough to the cap that the prize hits the 65535 limit.
        TennisCanvas.money = 65533;
        matchPoint(2, false);
        GameHarness.waitFor("the title", 10000, () -> state[0] == 1);
        assertEquals("the prize saturates", 65535, TennisCanvas.money);
    }

    /**
     * Record 1 of TennisData4 is a flag byte followed by the money as a big-endian int. read()
     * skips the flag.
     */
    private static int savedMoney() throws Exception {
        RecordStore store = RecordStore.openRecordStore("TennisData4", false);
        byte[] record = store.getRecord(1);
        // getRecord returns its own copy of the bytes, so the store can be closed before they are
        // parsed.
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.read();
        return in.readInt();
    }
}
