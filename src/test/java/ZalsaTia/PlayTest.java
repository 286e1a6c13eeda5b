package ZalsaTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Play, the pause and abilities screens, levels, lives, the ending and hiding the program
 * during play; each test starts and ends at the main menu.
 */
public class PlayTest {
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;

    static Actor first(int type) {
        for (int i = 0; i < GameScreen.actorSlots.length; i++) {
            if (GameScreen.actorSlots[i].type == type && GameScreen.actorSlots[i].state != 101) {
                return GameScreen.actorSlots[i];
            }
        }
        return null;
    }

    static void hold(int action, int frames) {
        Host.hold(Host.code(action), frames);
    }

    // Paints until the player's energy falls, at most the given number of frames.
    static void untilHit(int maxFrames) {
        int energy = PlayerState.energy;
        for (int i = 0; i < maxFrames && PlayerState.energy == energy; i++) {
            Host.paint();
        }
    }

    // In play: the abilities screen, the box in the direction given, select.
    static void ability(int direction) {
        Host.press(Host.RSK);
        Host.press(Host.code(direction));
        Host.fire();
        Host.paint();
    }

    @Test
    public void playLevelZero() throws Exception {
        Host.playLevel(0);
        assertEquals(32, PlayerState.posX);
        hold(LEFT, 6);
        assertEquals(16, PlayerState.posX);
        // Right along the top row: the power-up, then a caption trigger.
        hold(RIGHT, 28);
        assertEquals(128, PlayerState.posX);
        assertEquals(1, PlayerState.weaponIcon);
        assertEquals(100, GameScreen.score);
        assertEquals(GameScreen.cuiStrings[60], Host.get("caption"));
        assertEquals(0, TileMap.layerData[2 * TileMap.width + 8]);
        assertEquals(TileMap.getScrollX(), PlayerState.posX + 8 - 88);
        // The enemy sees the player, walks up and shoots; the bar drops and flashes.
        Actor enemy = first(4);
        untilHit(90);
        assertEquals(36, PlayerState.energy);
        assertEquals(4, GameScreen.damageTaken);
        assertEquals(0xc82828, Host.pixel(127, 21));
        assertTrue(enemy.x < 192);
        // Two powered-up shots kill it.
        hold(RIGHT, 1);
        Host.hold(Host.code(Canvas.FIRE), 20);
        assertEquals(101, enemy.state);
        assertEquals(200, GameScreen.score);
        // The energy cell below the start.
        hold(LEFT, 20);
        hold(DOWN, 8);
        assertTrue(PlayerState.energy > 36);
        // The power-up runs out 15 s of game time after it was taken.
        Host.frames(300);
        assertEquals(0, PlayerState.weaponIcon);
        // The view follows to the map's edge.
        hold(DOWN, 60);
        assertEquals(TileMap.height * 16 - 208, TileMap.getScrollY());
        Host.quitToMenu();
    }

    @Test
    public void bossShowsItsHealthBar() {
        Host.playLevel(5);
        PlayerState.posX = 11 * 16;
        PlayerState.posY = 9 * 16;
        hold(UP, 1);
        Host.hold(Host.code(Canvas.FIRE), 12);
        assertEquals(20, Actor.targetMaxHealth);
        assertTrue(Actor.targetHealth < 20);
        int barX = Actor.targetX - TileMap.getScrollX();
        int barY = Actor.targetY - TileMap.getScrollY();
        assertEquals(0xffff44, Host.pixel(barX + 1, barY - 9));
        Host.quitToMenu();
    }

    @Test
    public void abilitiesHelperRadarAndItem() throws Exception {
        Host.playLevel(0);
        ability(LEFT);
        assertEquals(5, Host.screen.state);
        assertTrue(PlayerState.helperDeployed);
        Actor helper = first(7);
        assertEquals(32, helper.x);
        // Too far to recall: refused with its label.
        hold(RIGHT, 16);
        ability(LEFT);
        assertEquals(29, Host.screen.state);
        assertEquals(GameScreen.cuiStrings[90], ((String[]) Host.get("menuLines"))[1]);
        ability(UP);
        assertEquals(5, Host.screen.state);
        hold(LEFT, 16);
        ability(LEFT);
        assertFalse(PlayerState.helperDeployed);
        assertEquals(101, helper.state);
        // The radar: the map's walls around the player at the centre.
        ability(RIGHT);
        assertEquals(5, PlayerState.mode);
        Host.paint();
        assertEquals(0x3c5c2d, Host.pixel(81, 97));
        assertEquals(0x002b00, Host.pixel(85, 101));
        Host.press(Host.RSK);
        assertEquals(2, PlayerState.mode);
        // The item, refused until it is picked up.
        ability(DOWN);
        assertEquals(29, Host.screen.state);
        ability(UP);
        hold(RIGHT, 1);
        hold(DOWN, 16);
        assertEquals(22, PlayerState.upgradeLevel);
        ability(DOWN);
        assertEquals(5, Host.screen.state);
        assertTrue(PlayerState.altMode);
        Host.quitToMenu();
        // No radar on level 2.
        Host.playLevel(2);
        ability(RIGHT);
        assertEquals(29, Host.screen.state);
        assertEquals(2, PlayerState.mode);
        ability(UP);
        Host.quitToMenu();
    }

    @Test
    public void pauseMenuResumesSwitchesSoundAndQuits() throws Exception {
        Host.playLevel(0);
        Host.press(Host.LSK);
        assertEquals(18, Host.screen.state);
        Host.choose(0);
        assertEquals(5, Host.screen.state);
        Host.press(Host.LSK);
        Host.choose(2);
        assertEquals(1, GameScreen.sfxOn);
        Host.choose(0);
        assertEquals(0, GameScreen.sfxOn);
        Host.press(Host.code(UP), 2);
        Host.choose(0);
        assertEquals(5, Host.screen.state);
        // Hidden in play, the program comes back to the pause menu.
        Host.midlet.pauseApp();
        Host.midlet.startApp();
        Host.quiet();
        Host.paint();
        assertEquals(18, Host.screen.state);
        Host.choose(1);
        assertEquals(35, Host.screen.state);
        Host.choose(0);
        assertEquals(18, Host.screen.state);
        Host.choose(1);
        Host.choose(1);
        assertTrue(Host.until(4, 5));
    }

    @Test
    public void levelCompleteShowsStatsThenTheNextLevel() {
        Host.playLevel(0);
        hold(DOWN, 64);
        for (int i = 0; i < 80 && PlayerState.mode != 6; i++) {
            hold(RIGHT, 1);
        }
        assertEquals(6, PlayerState.mode);
        assertTrue(Host.until(30, 40));
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(1, GameScreen.slotLevels[GameScreen.currentSlot]);
        Host.fire();
        Host.paint();
        assertEquals(13, Host.screen.state);
        Host.fire();
        Host.paint();
        assertTrue(Host.until(5, 40));
        assertEquals(26, TileMap.width);
        Host.quitToMenu();
    }

    // Stands in the enemy's sight until the player dies and the game moves on.
    static void die() {
        PlayerState.energy = 4;
        hold(RIGHT, 24);
        untilHit(90);
        assertEquals(3, PlayerState.mode);
        Host.frames(22);
    }

    @Test
    public void lastLifeEndsTheGame() {
        Host.playLevel(0);
        assertEquals(3, PlayerState.lives);
        die();
        assertTrue(Host.until(5, 40));
        assertEquals(2, PlayerState.lives);
        assertEquals(40, PlayerState.energy);
        PlayerState.lives = 1;
        die();
        assertTrue(Host.until(28, 5));
        Host.fire();
        Host.paint();
        assertEquals(4, Host.screen.state);
        // A score that ranks goes to the table under the slot's name.
        Host.playLevel(0);
        assertEquals(3, PlayerState.lives);
        PlayerState.lives = 1;
        GameScreen.score = 9000;
        die();
        assertTrue(Host.until(16, 5));
        assertEquals(GameScreen.slotNames[GameScreen.currentSlot], GameScreen.highNames[0]);
        assertTrue(GameScreen.highScores[0] >= 9000);
        Host.press(Host.RSK);
        Host.press(Host.RSK);
        assertEquals(4, Host.screen.state);
    }

    @Test
    public void afterLevelFiveTheEnding() {
        Host.playLevel(5);
        PlayerState.lives = 1;
        hold(RIGHT, 76);
        for (int i = 0; i < 60 && PlayerState.mode == 2; i++) {
            hold(DOWN, 1);
        }
        assertEquals(6, PlayerState.mode);
        assertTrue(Host.until(32, 40));
        assertEquals(0, GameScreen.currentLevel);
        Host.frames(30);
        Host.press(Host.RSK);
        assertEquals(4, Host.screen.state);
        // The run is over: the next game starts with three lives again.
        Host.playLevel(0);
        assertEquals(3, PlayerState.lives);
        Host.quitToMenu();
    }
}
