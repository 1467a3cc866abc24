import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A sprite that can't be loaded spoils the frame, but the match goes on. */
public class MissingSpriteTest {

    @Test
    public void matchGoesOnWithoutTheCourtImage() throws Exception {
        GameHarness.startAtTitle("pt");
        GameHarness.matchInPlay();
        ((String[]) GameHarness.field("imageNames"))[36] = "missing.png";
        ((Image[]) GameHarness.field("sprites"))[36] = null;
        // With court sprite 36 gone, the clock must still gain over 10 ticks, so painting without
        // it doesn't stop the loop.
        long[] timers = (long[]) GameHarness.field("timers");
        long tick = timers[2];
        GameHarness.waitFor("the game's clock", 5000, () -> timers[2] > tick + 10);
    }
}
