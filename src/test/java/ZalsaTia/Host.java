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

    // Moves the cursor down to the item and picks it; a content screen acts on the next frame.
    static void choose(int item) {
        press(code(Canvas.DOWN), item);
        fire();
        paint();
    }

    // Types on the name keyboard: letters, ' ' for space and '<' for delete.
    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            int target = c == ' ' ? 59 : c == '<' ? 60 : c - 'A' + 33;
            for (int n = 0, row = (Integer) get("keyRow"); row != target && n < 12; n++, row = (Integer) get("keyRow")) {
                press(code(target - row >= 8 ? Canvas.DOWN : row - target >= 8 ? Canvas.UP
                        : target > row ? Canvas.RIGHT : Canvas.LEFT));
            }
            fire();
        }
    }

    // From the main menu, continues slot 0 at the level and plays until the level has loaded.
    static void playLevel(int level) {
        GameScreen.slotsUsed = Math.max(1, GameScreen.slotsUsed);
        GameScreen.slotLevels[0] = level;
        choose(0);
        choose(0);
        fire();
        paint();
        fire();
        paint();
        until(5, 40);
    }

    // From play: the pause menu, quit, yes.
    static void quitToMenu() {
        press(LSK);
        choose(1);
        choose(1);
        until(4, 5);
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
