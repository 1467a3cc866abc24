import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point.
 */
public class tennis extends MIDlet {

    public static TennisCanvas GAME;
    public static boolean resume = false;
    // Set once the canvas is asked to be current: the host makes it current only after its
    // showNotify, which calls startApp again.
    private boolean shown = false;

    public tennis() {
        // The canvas is made at construction, so pauseApp always has GAME to use.
        GAME = new TennisCanvas(this);
        GAME.midlet = this;
    }

    public void startApp() {
        if (GAME == null) {
            GAME = new TennisCanvas(this);
            GAME.midlet = this;
        }
        // Wait 2 sec before showing the game
        try {
            // This waits two seconds before showing the canvas.
            Thread.sleep(2000);

        } catch (Exception ignored) {
        }
        // The host posts hide and show notices on every setCurrent, and showNotify calls
        // startApp, so the canvas is set current only once.
        if (!shown) {
            shown = true;
            Display.getDisplay(this).setCurrent(GAME);
        }

        // resume is set by pauseApp, so saved state is loaded only after a pause, and after the
        // canvas is shown.
        if (resume) {
            resume = false;
            GAME.loadAndResume();
        }

    }// END METHOD START APP

    public void pauseApp() {
        GAME.saveAndPause();
        resume = true;
    }

    public void destroyApp(boolean unconditional) {
        GAME.midlet.notifyDestroyed();
    }

    public final void terminate() {

        try {
            // Whether the banner is shown or the application ends depends on the descriptor
            // properties.
            BannerForm.showBanner(this);
        } catch (Exception e) {
        }
    }
}
