/*
 * Checks the pieces beneath the menus directly: the save round trip and an emptied record store,
 * how the sprite font sizes and draws a character it has no glyph for, the effect pool when it is
 * full, and how an enemy reacts to the player's alternate mode and to the helper. Tests that need
 * a level start one with Host.playLevel and leave with Host.quitToMenu, so the screen is back in
 * state 4 for the next class. The first test takes no menu steps and works on static fields and
 * the store.
 */
package ZalsaTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on: the store, the fonts, shots and the enemies' sight.
 */
public class RulesTest {
    @Test
    public void savedSlotsAndScoresComeBackAndAnEmptyStoreGivesTheDefaults() throws Exception {
        GameScreen.slotsUsed = 2;
        GameScreen.slotNames[1] = "KEPT";
        GameScreen.slotLevels[1] = 3;
        GameScreen.highScores[4] = 4242;
        SaveManager.save();
        // Zeroing the fields after the save means the asserts below can pass only with values read
        // back from the store.
        GameScreen.slotsUsed = 0;
        GameScreen.slotNames[1] = "";
        GameScreen.slotLevels[1] = 0;
        GameScreen.highScores[4] = 0;
        SaveManager.load();
        assertEquals(2, GameScreen.slotsUsed);
        assertEquals("KEPT", GameScreen.slotNames[1]);
        assertEquals(3, GameScreen.slotLevels[1]);
        assertEquals(4242, GameScreen.highScores[4]);
        // The host runs with an in-memory record store, so deleting it touches nothing on disk.
        // loadStage, called through reflection, then finds no save and falls back to the default
        // table, checked on its first five names and its fifth score.
        RecordStore.deleteRecordStore("ZalsaTia");
        Host.call("loadStage", int.class, 3);
        assertTrue(GameScreen.saveMissing);
        assertEquals(Arrays.asList(GameScreen.defaultNames).subList(0, 5), Arrays.asList(GameScreen.highNames).subList(0, 5));
        assertEquals(3000, GameScreen.highScores[4]);
    }

    @Test
    public void aCharacterOutsideTheFontTakesASpaceAndDrawsNothing() throws Exception {
        SpriteFont font = new SpriteFont("fnt_b.png");
        font.setCharMap(GameData.bigFontChars, 15);
        // Worked from the widths: "A B" measures 23, so A is 9 wide and a space is 5. é, which is
        // not in the map, takes the same 5 as a space.
        assertEquals(5, font.stringWidth("\u00e9"));
        assertEquals(9 + 5 + 9, font.stringWidth("A B"));
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        // The clip is set before drawing, so the last assert can show that drawString leaves the
        // caller's clip width of 30 in place.
        g.setClip(2, 0, 30, 20);
        font.drawString(g, "\u00e9", 2, 0);
        // A mutable image starts white, so white at (4, 4) means é drew nothing. A then covers
        // that pixel.
        assertEquals(0xffffff, pixel(image, 4, 4));
        font.drawString(g, "A", 2, 0);
        assertEquals(0xe0e0e0, pixel(image, 4, 4));
        // The caller's clip stands again afterwards.
        assertEquals(30, g.getClipWidth());
    }

    /**
     * Masks off alpha, so colours compare as plain RGB.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void shotsStopAtWallsAndABusyPoolTakesOverAPuff() {
        Host.playLevel(0);
        // The test holds slot 0 before spawning and relies on the next spawn filling it.
        Effect shot = GameScreen.effectSlots[0];
        Effect.spawn(2, 20, 36, -8, 0, 1);
        shot.update();
        assertEquals(1, shot.mode);
        for (int i = 0; i < 4; i++) {
            shot.update();
        }
        assertFalse(shot.active);
        // One type 3 spawn per slot fills the pool, so findFreeSlot returns -1. With no free slot,
        // a type 2 spawn still takes slot 7 once that slot's mode is 1, and leaves it in mode 2.
        for (int i = 0; i < GameScreen.effectSlots.length; i++) {
            Effect.spawn(3, 100, 100, 0, 0, 1);
        }
        assertEquals(-1, GameScreen.findFreeSlot());
        GameScreen.effectSlots[7].mode = 1;
        Effect.spawn(2, 40, 40, 0, 0, 1);
        assertEquals(2, GameScreen.effectSlots[7].mode);
        Host.quitToMenu();
    }

    @Test
    public void theItemHidesThePlayerUntilItFiresAndTheHelperShootsForIt() {
        Host.playLevel(0);
        // Placed at x 144, y 64 in the alternate mode, the player goes 40 frames unnoticed, and
        // the enemy stays in state 0 at x 192. One press of fire clears the mode, and the next
        // frame moves the enemy to state 1.
        PlayerState.posX = 144;
        PlayerState.posY = 64;
        PlayerState.altMode = true;
        Actor enemy = PlayTest.first(4);
        Host.frames(40);
        assertEquals(0, enemy.state);
        assertEquals(192, enemy.x);
        Host.press(Host.code(Canvas.FIRE));
        assertFalse(PlayerState.altMode);
        Host.paint();
        assertEquals(1, enemy.state);
        // The helper, deployed here, shoots the enemy in range until it falls.
        PlayTest.ability(Canvas.LEFT);
        // Up to 80 frames are allowed for the helper, deployed at the player's spot, to bring the
        // enemy to state 101.
        for (int i = 0; i < 80 && enemy.state != 101; i++) {
            Host.paint();
        }
        assertEquals(101, enemy.state);
        Host.quitToMenu();
    }
}
