package ZalsaTia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game screen and passes the host's pause, resume and exit to it.
 */
public class ZalsaTia_2 extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            screen.initialize();
            Display.getDisplay(this).setCurrent(screen);
            screen.startThread();
        } else {
            screen.resume();
        }
    }

    protected void pauseApp() {
        // hideNotify sets active to false, so a screen the host already hid is left as it is.
        if (GameScreen.active) {
            screen.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.destroy();
        }
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
