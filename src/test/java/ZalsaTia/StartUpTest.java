package ZalsaTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The language list, the sound prompt, loading and the splash panels, and hiding the program
 * while it starts, in the order the program passes through them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {
    @Test
    public void a_startShowsTheLanguageList() throws Exception {
        GameScreen s = Host.start();
        assertEquals(27, s.state);
        Host.paint();
        // The first of the five rows is highlighted.
        assertEquals(0x74bacc, Host.pixel(24, 80));
        assertEquals(0x1c3a24, Host.pixel(24, 80 + s.lineHeight + 4));
    }

    @Test
    public void b_languageListMovesWithinFiveAndSelects() {
        int up = Host.code(Canvas.UP);
        Host.press(up);
        assertEquals(0, GameScreen.languageIndex);
        Host.press(Host.code(Canvas.DOWN), 6);
        assertEquals(4, GameScreen.languageIndex);
        Host.press(up, 3);
        assertEquals(1, GameScreen.languageIndex);
        Host.fire();
        assertEquals(34, Host.screen.state);
    }

    @Test
    public void c_soundPromptThenLoadingFills() throws Exception {
        Host.press(Host.LSK);
        assertEquals(2, Host.screen.state);
        assertEquals(0, GameScreen.musicOn);
        assertEquals(0, GameScreen.sfxOn);
        // Back to the prompt the way the language list leaves for it.
        Host.screen.state = 34;
        Host.press(Host.RSK);
        assertEquals(2, Host.screen.state);
        assertEquals(1, GameScreen.musicOn);
        assertEquals(1, GameScreen.sfxOn);
        Host.frames(8);
        // The fill rises from the bottom of the skull.
        assertNotEquals(Host.pixel(80, 102), Host.pixel(80, 176));
        // Hidden and shown again, loading starts over and drops the players that resume made.
        Host.midlet.pauseApp();
        Host.midlet.startApp();
        Host.quiet();
        Player[] players = ((Player[]) Host.get("musicPlayers")).clone();
        assertEquals(true, Host.until(3, 40));
        // French was picked: every text comes from its file.
        assertEquals("OUI", GameScreen.cuiStrings[1]);
        // Dropped players are closed.
        for (Player player : players)
            assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void d_fourSplashPanelsPass() throws Exception {
        int[] panels = {0x602080, 0x203060, 0x701818, 0x186068};
        long start = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            Thread.sleep(Math.max(0, start + 1000 * i + 300 - System.currentTimeMillis()));
            Host.paint();
            assertEquals(3, Host.screen.state);
            assertEquals(panels[i], Host.pixel(100, 100));
        }
        // The host hides the program during the last panel, then shows it again.
        Host.midlet.pauseApp();
        Host.midlet.startApp();
        Host.quiet();
    }

    @Test
    public void e_titleAfterAHideWaitsForTheLeftSoftKey() throws Exception {
        Thread.sleep(1000);
        assertEquals(true, Host.until(36, 5));
        Host.press(Host.RSK);
        assertEquals(36, Host.screen.state);
        Host.press(Host.LSK);
        assertEquals(4, Host.screen.state);
        // Sound was switched on at the prompt: the title music is asked for.
        assertEquals(true, Host.get("musicPlaying"));
    }
}
