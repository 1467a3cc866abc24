/*
 * Presses the right soft key (-7) on the title until the display shows a BannerForm, checks the
 * form's link and item count, then fires the form's exit command and waits for the MIDlet to stop
 * running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The right soft key on the title ends the game through the banner form of the descriptor. */
public class ExitTest {

    @Test
    public void bannerFormShowsTheLinkAndEndEndsTheGame() throws Exception {
        GameHarness.startAtTitle("pt");
        Display display = Display.getDisplay(tennis.GAME.midlet);
        // pressUntil presses up to ten times because after some screens the game ignores keys for
        // a while.
        GameHarness.pressUntil(-7, () -> display.getCurrent() instanceof BannerForm);
        BannerForm form = (BannerForm) display.getCurrent();
        assertEquals("http://www.games.example", form.linkItem.getText());
        assertEquals(form.linkItem, form.get(4));
        // One image item plus one item for each entry of BannerForm.lines.
        assertEquals("the banner image and one item a line", 1 + BannerForm.lines.length, form.size());
        // Confirms the game still runs before the command, so the later wait shows that the exit
        // command ended it.
        assertTrue(GameHarness.running());
        form.commandAction(form.exitCommand, form);
        GameHarness.waitFor("the end of the game", 5000, () -> !GameHarness.running());
    }
}
