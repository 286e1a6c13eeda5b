package ZalsaTia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New games, the name keyboard's rules, continuing and overwriting a slot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    // From the main menu to the name keyboard, with the name cleared: the back key of the play
    // menu returns to the main menu through the action that clears it.
    static void newGame() {
        Host.choose(0);
        Host.press(Host.RSK);
        Host.choose(0);
        Host.choose(GameScreen.slotsUsed == 0 ? 0 : 1);
    }

    // Passes the intro: fire ends each text box, and once the scene has finished moves on.
    static void skipIntro() {
        Host.frames(12);
        for (int i = 0; i < 10 && Host.screen.state == 31; i++) {
            Host.fire();
            Host.frames(2);
        }
    }

    @Test
    public void a_newGameNamesASlotAndPlaysLevelZero() throws Exception {
        newGame();
        assertEquals(12, Host.screen.state);
        Host.type("AB<");
        assertEquals("A", GameScreen.playerName);
        Host.press(Host.LSK);
        assertEquals(31, Host.screen.state);
        Host.frames(12);
        // Fire ends the text box on show; the scene goes on.
        Host.fire();
        Host.frames(2);
        assertEquals(31, Host.screen.state);
        assertEquals(3050L, Host.screen.animTimer);
        skipIntro();
        assertEquals(13, Host.screen.state);
        Host.fire();
        Host.paint();
        assertEquals(true, Host.until(5, 40));
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(1, GameScreen.slotsUsed);
        // The new slot was saved.
        GameScreen.slotNames[0] = "";
        SaveManager.load();
        assertEquals("A", GameScreen.slotNames[0]);
        Host.quitToMenu();
    }

    @Test
    public void b_untouchedNameIsPlrAndATakenNameGetsTheSlotNumber() throws Exception {
        newGame();
        Host.press(Host.LSK);
        assertEquals("PLR", GameScreen.slotNames[1]);
        Host.press(Host.RSK);
        newGame();
        Host.type("PLR");
        Host.press(Host.LSK);
        assertEquals("PLR3", GameScreen.slotNames[2]);
        assertEquals(3, GameScreen.slotsUsed);
        Host.press(Host.RSK);
    }

    @Test
    public void c_continueOpensTheBriefingOfTheSlotsLevel() {
        GameScreen.slotLevels[1] = 4;
        Host.choose(0);
        Host.choose(0);
        assertEquals(17, Host.screen.state);
        Host.choose(1);
        assertEquals(13, Host.screen.state);
        assertEquals(1, GameScreen.currentSlot);
        assertEquals(4, GameScreen.currentLevel);
        Host.fire();
        Host.paint();
        assertEquals(true, Host.until(5, 40));
        assertEquals(24, TileMap.width);
        Host.quitToMenu();
    }

    @Test
    public void d_withThreeSlotsNewGameOverwritesOne() throws Exception {
        newGame();
        assertEquals(19, Host.screen.state);
        Host.choose(2);
        assertEquals(26, Host.screen.state);
        Host.choose(1);
        assertEquals(12, Host.screen.state);
        Host.type("C");
        Host.press(Host.LSK);
        assertEquals("C", GameScreen.slotNames[2]);
        assertEquals(3, GameScreen.slotsUsed);
        Host.press(Host.RSK);
    }

    @Test
    public void e_marshallLetsLeftAndRightChooseTheLevel() throws Exception {
        newGame();
        Host.choose(0);
        Host.choose(1);
        // Eight letters at most.
        Host.type("MARSHALLS");
        assertEquals("MARSHALL", GameScreen.playerName);
        Host.press(Host.LSK);
        Host.press(Host.code(Canvas.RIGHT), 3);
        skipIntro();
        assertEquals(3, GameScreen.currentLevel);
        Host.set("cheatMarshall", false);
        Host.set("cheatLevel", 0);
        Host.fire();
        Host.paint();
        assertEquals(true, Host.until(5, 40));
        Host.quitToMenu();
    }
}
