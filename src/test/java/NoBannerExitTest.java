import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Without banner=true in the descriptor, the right soft key on the language menu ends at once. */
public class NoBannerExitTest {

    @Test
    public void exitFromTheLanguageMenuEndsAtOnce() throws Exception {
        // This descriptor has no banner=true.
        GameHarness.start("en", "src/test/resources/nobanner.jad", 240, 320);
        GameHarness.waitFor("the language menu", 10000, () -> GameHarness.state()[0] == 109);
        // A single press: once the game ends, there is nothing to repeat against.
        tennis.GAME.keyPressed(-7);
        GameHarness.waitFor("the end of the game", 5000, () -> !GameHarness.running());
        // The banner property stays null when the descriptor lacks it.
        assertNull("the descriptor has no banner", BannerForm.bannerProperty);
    }
}
