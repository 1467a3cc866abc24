import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/**
 * Starts the MIDlet in-process in the headless emulator (one per JVM) and drives it as a player
 * would: by key presses, reading the canvas's own state.
 */
final class GameHarness {

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start(String locale) throws Exception {
        start(locale, "tennis.jad", 240, 320);
    }

    static void start(String locale, String jad, int width, int height) throws Exception {
        // Set before the emulator starts, so the game reads this locale at startup.
        System.setProperty("microedition.locale", locale);
        // The system class loader lets the test see the game's own statics, such as tennis.GAME
        // and TennisCanvas.
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "" + width, "" + height,
                "--appclassloader", "system", "tennis", "--propertiesjad", jad});
        waitFor("the canvas", 10000, () -> tennis.GAME != null);
        // The game's clock (timers[2]) moves once the shown canvas is painted.
        waitFor("the first ticks", 10000, () -> ((long[]) field("timers"))[2] > 2);
    }

    /** Starts the game and waits for the title screen. */
    static void startAtTitle(String locale) throws Exception {
        startAtTitle(locale, 240, 320);
    }

    static void startAtTitle(String locale, int width, int height) throws Exception {
        start(locale, "tennis.jad", width, height);
        // The title alone isn't enough: loading goes on until loadPercent reaches 100.
        waitFor("the title", 30000, () -> state()[0] == 1 && TennisCanvas.loadPercent == 100);
    }

    /** Presses 5 on the title until the match starts. */
    static void startMatch() throws Exception {
        pressUntil(53, () -> state()[0] == 2);
    }

    /** Starts a match and waits past the level banner. */
    static void matchInPlay() throws Exception {
        startMatch();
        waitFor("the ball in play", 10000, () -> state()[0] == 2 && state()[3] == 0);
    }

    /** Presses the key until it takes effect: after some screens the game waits 400 ms. */
    static void pressUntil(int keyCode, Condition done) throws Exception {
        // Ten presses take about 3 s, which covers the game's 400 ms waits with room to spare.
        for (int i = 0; !done.holds() && i < 10; i++) {
            press(keyCode);
        }
        assertTrue("the key took no effect", done.holds());
    }

    /** Whether the MIDlet still runs: notifyDestroyed hands the emulator back to its launcher. */
    static boolean running() {
        // Compares identity. Once notifyDestroyed runs, the current MIDlet is the launcher.
        return org.microemu.MIDletBridge.getCurrentMIDlet() == tennis.GAME.midlet;
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // Fails with the message once time runs out. The condition is always checked at least
            // once first.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Holds the key long enough for the game's 80 ms tick to see it. */
    static void press(int keyCode) throws Exception {
        tennis.GAME.keyPressed(keyCode);
        // 200 ms spans more than two 80 ms ticks.
        Thread.sleep(200);
        tennis.GAME.keyReleased(keyCode);
        // The gap lets the release be seen before any next press.
        Thread.sleep(100);
    }

    static int[] state() throws Exception {
        return (int[]) field("stateVars");
    }

    static Object field(String name) throws Exception {
        Field f = TennisCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(tennis.GAME);
    }
}
