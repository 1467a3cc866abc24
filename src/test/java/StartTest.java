/*
 * With locale en the game opens the language menu (state[0] 109). The test moves the selection
 * with down (-2) and up (-1), checking that both wrap between entries 0 and 1. It then selects
 * with -5 and waits for the fully loaded title, where entry 1 has become the language.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A locale other than pt or es shows the language menu; its choice leads to the title. */
public class StartTest {

    @Test
    public void languageMenuMovesWrapsAndSelects() throws Exception {
        GameHarness.start("en");
        GameHarness.waitFor("the language menu", 10000, () -> GameHarness.state()[0] == 109);
        assertEquals(0, TennisCanvas.menuSelection);
        GameHarness.press(-2);
        assertEquals(1, TennisCanvas.menuSelection);
        GameHarness.press(-2);
        assertEquals("down wraps to the first", 0, TennisCanvas.menuSelection);
        GameHarness.press(-1);
        assertEquals("up wraps to the last", 1, TennisCanvas.menuSelection);
        GameHarness.press(-5);
        GameHarness.waitFor("the title", 30000,
                () -> GameHarness.state()[0] == 1 && TennisCanvas.loadPercent == 100);
        assertEquals(1, TennisCanvas.language);
    }
}
