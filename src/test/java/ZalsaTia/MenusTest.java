/*
 * Drives the menus through Host, which paints a frame for each key press, and checks which state
 * the screen reaches after each step. The @Before check ties the tests together: every test must
 * finish back in state 4, or the setup of each later test in the class fails. Sound and music
 * values switched here are static GameScreen fields, so they stay as set for the later test
 * classes unless those classes set them again.
 */
package ZalsaTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus, and hiding the program in a menu; each test starts and ends at the main menu.
 */
public class MenusTest {
    @Before
    public void atMainMenu() {
        assertEquals(4, Host.screen.state);
    }

    @Test
    public void aboutOpensAndGoesBack() {
        Host.choose(2);
        assertEquals(14, Host.screen.state);
        Host.paint();
        Host.press(Host.RSK);
        assertEquals(4, Host.screen.state);
    }

    @Test
    public void helpTurnsItsNinePages() throws Exception {
        Host.choose(3);
        assertEquals(15, Host.screen.state);
        // Ten presses go past the end. The page index stops at 8, the last of nine pages counted
        // from 0, instead of wrapping, and LEFT then steps back by one.
        Host.press(Host.code(Canvas.RIGHT), 10);
        assertEquals(8, Host.get("helpPage"));
        Host.press(Host.code(Canvas.LEFT));
        assertEquals(7, Host.get("helpPage"));
        Host.press(Host.RSK);
        assertEquals(4, Host.screen.state);
    }

    @Test
    public void optionsSwitchSoundShowScoresAndCredits() throws Exception {
        Host.choose(1);
        assertEquals(7, Host.screen.state);
        // Sound effects: the list opens on the current value, on.
        Host.choose(0);
        assertEquals(10, Host.screen.state);
        Host.press(Host.code(Canvas.UP));
        Host.fire();
        assertEquals(7, Host.screen.state);
        assertEquals(0, GameScreen.sfxOn);
        // Music off.
        Host.choose(1);
        assertEquals(11, Host.screen.state);
        Host.press(Host.code(Canvas.UP));
        Host.fire();
        assertEquals(7, Host.screen.state);
        assertEquals(0, GameScreen.musicOn);
        Host.choose(2);
        assertEquals(16, Host.screen.state);
        Host.press(Host.RSK);
        Host.choose(3);
        assertEquals(8, Host.screen.state);
        // The credits scroll up.
        Host.frames(2);
        // Only one frame is painted between the two samples, after 600 ms of real time, so the
        // change is expected from the time that passed rather than from a count of frames.
        int[] before = column();
        Thread.sleep(600);
        Host.paint();
        assertFalse(Arrays.equals(before, column()));
        Host.press(Host.RSK);
        assertEquals(7, Host.screen.state);
        Host.press(Host.RSK);
    }

    /**
     * Reads rows 0 to 199 of column x 88 of the last painted frame, one value per row, with alpha
     * included.
     */
    static int[] column() {
        int[] rgb = new int[200];
        Host.frame.getRGB(rgb, 0, 1, 88, 0, 1, 200);
        return rgb;
    }

    @Test
    public void hiddenInAMenuComesBackThroughResume() throws Exception {
        Host.choose(1);
        // The array is copied before the pause, so the check still holds the old players whatever
        // the screen later stores in its own array.
        Player[] players = ((Player[]) Host.get("musicPlayers")).clone();
        Host.midlet.pauseApp();
        assertEquals(24, Host.screen.state);
        // The players are closed when released, not left for the new ones to pile up on.
        for (Player player : players)
            assertEquals(Player.CLOSED, player.getState());
        // With a screen already made, startApp takes the resume branch. quiet then stops the
        // screen's frame thread, so frames come only from the test again.
        Host.midlet.startApp();
        Host.quiet();
        Host.paint();
        assertEquals(24, Host.screen.state);
        // After one frame the screen is still in state 24. Fire and a frame lead back to state 7,
        // where the test was before hiding, and RSK then returns to state 4 for the next test's
        // check.
        Host.fire();
        Host.paint();
        assertEquals(7, Host.screen.state);
        Host.press(Host.RSK);
    }
}
