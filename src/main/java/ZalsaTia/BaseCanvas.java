package ZalsaTia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas under the game screens: the keys held, the screen state, the game area,
 * the frame thread and the system font the menus draw with.
 */
public abstract class BaseCanvas extends Canvas {
    /**
     * Keys held: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire, 0x100 left soft key, 0x200
     * right soft key.
     */
    public static int keyState;
    /**
     * 1 after a press; the screens set it back to 0 once they have acted on it.
     */
    public int keyPressed;
    public int state;
    public int viewWidth;
    public int viewHeight;
    public Thread runner;
    public int lineHeight;
    public int lineOffset;
    public int lineGap;
    private Font font;
    private final int canvasHeight;

    protected BaseCanvas() {
        setFullScreenMode(true);
        canvasHeight = getHeight();
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public void startThread() {
        runner = new Thread((Runnable) this);
        runner.start();
    }

    // run() ends once runner no longer refers to its thread.
    public void stopThread() {
        runner = null;
    }

    protected void keyPressed(int code) {
        keyState |= keyBit(code);
        keyPressed = 1;
    }

    protected void keyReleased(int code) {
        keyState &= ~keyBit(code);
    }

    private int keyBit(int code) {
        // The soft keys have no game action; -6 and -7 are their codes on the host's devices.
        if (code == -6) {
            return 0x100;
        }
        if (code == -7) {
            return 0x200;
        }
        switch (getGameAction(code)) {
            case UP:
                return 0x1;
            case DOWN:
                return 0x2;
            case LEFT:
                return 0x4;
            case RIGHT:
                return 0x8;
            case FIRE:
                return 0x10;
            default:
                return 0;
        }
    }

    // Text mode 0, the only one the screens use, is the small bold system font.
    public void setMode(int mode) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        lineOffset = font.getBaselinePosition();
        lineGap = lineHeight - lineOffset;
    }

    public void resetGraphics(Graphics g) {
        g.setFont(font);
    }

    public void drawText(Graphics g, String s, int x, int y, int color) {
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void beginPaint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        resetGraphics(g);
    }

    public void drawPanel(Graphics g) {
        beginPaint(g);
    }

    public void endPaint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
    }
}
