import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With locale pt the language menu is skipped and the game speaks Portuguese. */
public class PortugueseLocaleTest {

    @Test
    public void portugueseLocaleSkipsTheMenu() throws Exception {
        GameHarness.startAtTitle("pt");
        // Language 0 is Portuguese.
        assertEquals(0, TennisCanvas.language);
    }
}
