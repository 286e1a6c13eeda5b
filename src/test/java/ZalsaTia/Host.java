package ZalsaTia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in the host headless, once for all tests, and drives its screen: frames are
 * painted into an off-screen image, keys go through the screen's own key handlers.
 */
final class Host {
    static final int LSK = -6;
    static final int RSK = -7;
    static ZalsaTia_2 midlet;
    static GameScreen screen;
    static Image frame;
    static Graphics g;

    private Host() {
    }

    static synchronized GameScreen start() throws InterruptedException {
        if (screen == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ZalsaTia.ZalsaTia_2"});
            // The host calls startApp on a thread of its own.
            for (int i = 0; i < 100 && screen == null; i++) {
                Thread.sleep(50);
                midlet = (ZalsaTia_2) MIDletBridge.getCurrentMIDlet();
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            }
            frame = Image.createImage(screen.getWidth(), screen.getHeight());
            g = frame.getGraphics();
            quiet();
        }
        return screen;
    }

    // Stops the screen's own frame thread, so that only the test paints frames.
    static void quiet() throws InterruptedException {
        screen.stopThread();
        Thread.sleep(150);
    }

    static void paint() {
        screen.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            paint();
        }
    }

    // Paints until the screen reaches the state, at most the given number of frames.
    static boolean until(int state, int maxFrames) {
        for (int i = 0; i < maxFrames && screen.state != state; i++) {
            paint();
        }
        return screen.state == state;
    }

    static int code(int gameAction) {
        return screen.getKeyCode(gameAction);
    }

    // One press: the key goes down, one frame is painted, the key comes up.
    static void press(int code) {
        screen.keyPressed(code);
        paint();
        screen.keyReleased(code);
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
            paint();
        }
    }

    static void fire() {
        press(code(Canvas.FIRE));
    }

    static void hold(int code, int frameCount) {
        screen.keyPressed(code);
        frames(frameCount);
        screen.keyReleased(code);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    static Object call(String name, Class<?> type, Object arg) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(screen, arg);
    }
}
