/*
 * Plays a serve through key presses alone. It waits until player[2] reads 6, the player's serve,
 * presses 5 (53) to toss and up (-1) to strike, then watches the ball's depth fall as it heads to
 * the opponent. It then waits for the point to end with exactly one point scored. Finally it
 * paints a frame off-screen and counts pixels of the score dots' colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The match job, by keys: start from the title, serve, the ball flies, a point is scored. */
public class MatchTest {

    @Test
    public void serveFliesAndAPointIsScored() throws Exception {
        GameHarness.startAtTitle("pt");
        GameHarness.matchInPlay();
        int[] player = (int[]) GameHarness.field("playerVars");
        GameHarness.waitFor("the player's serve", 10000, () -> player[2] == 6);
        GameHarness.press(53);
        // A value of 7 or more in player[2] means the ball has been tossed. Below 6 means it has
        // been struck.
        GameHarness.waitFor("the toss", 2000, () -> player[2] >= 7);
        GameHarness.press(-1);
        GameHarness.waitFor("the serve", 3000, () -> player[2] < 6);
        byte[] score = (byte[]) GameHarness.field("scoreCounts");
        assertEquals(0, score[0] + score[1]);
        int[] ball = (int[]) GameHarness.field("ballPos");
        int depth = ball[6];
        // A depth 10 below where it started shows the ball moving toward the opponent's end.
        GameHarness.waitFor("the ball to fly to the opponent", 3000, () -> ball[6] < depth - 10);
        GameHarness.waitFor("the point's end", 60000, () -> GameHarness.state()[3] == 9);
        assertEquals(1, score[0] + score[1]);

        Image frame = Image.createImage(240, 320);
        // Painting into an Image's Graphics renders a frame without the display.
        tennis.GAME.paint(frame.getGraphics());
        int[] rgb = new int[240 * 320];
        frame.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int dots = 0;
        for (int pixel : rgb) {
            // The mask drops alpha, so only the RGB value is counted.
            if ((pixel & 0xffffff) == 0xfff200) {
                dots++;
            }
        }
        assertTrue("the score is drawn in dots", dots > 100);
    }
}
