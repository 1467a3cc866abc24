/*
 * Starts the game once at the title and runs three cases against the shared canvas: pausing a
 * match with the left soft key (-6) and scrolling its help text, suspending by covering the canvas
 * with another screen and resuming, and toggling sound on the title. The cases reach their screens
 * with pressUntil because a key may need several presses to take effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pause with its help text, suspend and resume, and the sound switch on the title. */
public class PauseTest {

    private static int[] state;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startAtTitle("pt");
        state = GameHarness.state();
    }

    private static void matchInPlay() throws Exception {
        GameHarness.matchInPlay();
        // An earlier case can leave the match paused, so -6 is pressed until it runs.
        GameHarness.pressUntil(-6, () -> !tennis.GAME.paused);
    }

    @Test
    public void pauseShowsTheHelpTextWhichScrolls() throws Exception {
        matchInPlay();
        GameHarness.pressUntil(-6, () -> tennis.GAME.paused);
        // While paused, the label switches from "Pausa" to "Jogar".
        assertEquals("Jogar", tennis.GAME.pauseLabel);
        assertTrue(tennis.GAME.helpTexts[0].contains("Vers\u00e3o 1.0.0"));
        // The wrapped help lines appear a little after the pause, so the test waits for them.
        GameHarness.waitFor("the help lines", 2000, () -> tennis.GAME.helpLines != null);
        assertTrue("more lines than the box holds",
                tennis.GAME.helpLines.length > tennis.GAME.helpVisibleLines);
        assertEquals(0, tennis.GAME.helpScroll);
        // Key 8 (56) scrolls the help down and up (-1) scrolls it back.
        GameHarness.pressUntil(56, () -> tennis.GAME.helpScroll > 0);
        int scrolled = tennis.GAME.helpScroll;
        GameHarness.pressUntil(-1, () -> tennis.GAME.helpScroll < scrolled);

        GameHarness.pressUntil(-6, () -> !tennis.GAME.paused);
        assertEquals("Pausa", tennis.GAME.pauseLabel);
        // The right soft key leaves the paused match for the title (state[0] 1).
        GameHarness.pressUntil(-7, () -> state[0] == 1);
    }

    @Test
    public void suspendSavesAndPausesAndResumeReadsTheRecordBack() throws Exception {
        matchInPlay();
        Display display = Display.getDisplay(tennis.GAME.midlet);
        TennisCanvas.money = 42;
        // Showing another Form hides the canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        GameHarness.waitFor("the suspend", 5000, () -> !tennis.GAME.isShown() && tennis.GAME.paused);
        // Changing money after the save means that reading 42 back proves the record was reloaded
        // on resume.
        TennisCanvas.money = 7;
        display.setCurrent(tennis.GAME);
        GameHarness.waitFor("the record read back", 10000, () -> TennisCanvas.money == 42);
        assertTrue("the match stays paused", tennis.GAME.paused);
    }

    @Test
    public void leftSoftKeyOnTheTitleSwitchesTheSound() throws Exception {
        // If the title is already showing, the condition holds at once and nothing is pressed.
        GameHarness.pressUntil(-7, () -> state[0] == 1);
        boolean sound = TennisCanvas.soundEnabled;
        GameHarness.pressUntil(-6, () -> TennisCanvas.soundEnabled != sound);
    }
}
