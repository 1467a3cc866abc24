import org.junit.Test;

/** A phone that reports no two-letter locale gets the language menu, as any other locale does. */
public class ShortLocaleTest {

    @Test
    public void emptyLocaleShowsTheLanguageMenu() throws Exception {
        // Without two letters, the locale matches neither pt nor es.
        GameHarness.start("");
        GameHarness.waitFor("the language menu", 10000, () -> GameHarness.state()[0] == 109);
    }
}
