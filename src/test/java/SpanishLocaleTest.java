import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With locale es the language menu is skipped and the game speaks Spanish. */
public class SpanishLocaleTest {

    @Test
    public void spanishLocaleSkipsTheMenu() throws Exception {
        GameHarness.startAtTitle("es");
        // Language 1 is Spanish.
        assertEquals(1, TennisCanvas.language);
    }
}
