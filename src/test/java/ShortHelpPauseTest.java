import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** On a screen where the help text fits, the box shrinks to it and the match can be resumed. */
public class ShortHelpPauseTest {

    @Test
    public void pauseShowsJustTheWrappedLinesAndResumes() throws Exception {
        // A screen this large lets the whole help text fit.
        GameHarness.startAtTitle("pt", 480, 640);
        GameHarness.matchInPlay();
        GameHarness.pressUntil(-6, () -> tennis.GAME.paused);
        GameHarness.waitFor("the help lines", 2000, () -> tennis.GAME.helpLines != null);
        // The box holds exactly the wrapped lines, no more.
        assertEquals(tennis.GAME.helpLines.length, tennis.GAME.helpVisibleLines);
        GameHarness.pressUntil(-6, () -> !tennis.GAME.paused);
        assertEquals("Pausa", tennis.GAME.pauseLabel);
    }
}
