/*
 * Shots and puffs live in the fixed pool GameScreen.effectSlots, and spawn claims a slot from
 * GameScreen.findFreeSlot. Each update moves a shot and turns it into a puff when its centre
 * leaves floor. A player's or helper's shot also turns into a puff when it hits an enemy through
 * Actor.enemyAt and Actor.hit. An enemy's shot does so when it hits the player through
 * PlayerState.hit. A puff stays still for PUFF_FRAMES updates and then frees its slot. drawAll
 * picks each effect's sprite cell from its mode.
 */
package ZalsaTia;

import javax.microedition.lcdui.Graphics;

/**
 * A shot or a puff in the pool of GameScreen.effectSlots.
 */
public class Effect {
    private static final int SIZE = 4;
    private static final int PUFF_FRAMES = 4;
    /**
     * An enemy's shot always costs this much, whatever power it was spawned with.
     */
    private static final int ENEMY_SHOT_DAMAGE = 4;

    public boolean active;
    /**
     * 1 a puff, which a new effect may take over; 2 the player's or the helper's shot; 3 an
     * enemy's shot.
     */
    public int mode;
    public int x;
    public int y;
    private int speedX;
    private int speedY;
    private int power;
    private int life;

    public static void resetPool() {
        for (int i = 0; i < GameScreen.effectSlots.length; i++) {
            GameScreen.effectSlots[i].active = false;
            // Mode is also cleared, so no slot is left marked as a puff.
            GameScreen.effectSlots[i].mode = 0;
        }
    }

    // Starts an effect in a free slot; with every slot busy nothing starts.
    static void spawn(int mode, int x, int y, int speedX, int speedY, int power) {
        int slot = GameScreen.findFreeSlot();
        if (slot < 0) {
            return;
        }
        Effect e = GameScreen.effectSlots[slot];
        e.active = true;
        e.mode = mode;
        e.x = x;
        e.y = y;
        e.speedX = speedX;
        e.speedY = speedY;
        e.power = power;
        // life only counts down once the effect is a puff, so shots last until they hit something.
        e.life = PUFF_FRAMES;
    }

    /**
     * The slot stays active; mode 1 skips movement, so the puff stays where the shot stopped.
     */
    private void puff() {
        mode = 1;
        life = PUFF_FRAMES;
    }

    public void update() {
        if (!active) {
            return;
        }
        if (mode == 1) {
            life--;
            if (life <= 0) {
                active = false;
            }
            return;
        }
        x += speedX;
        y += speedY;
        // Testing the centre pixel also turns shots that leave the map into puffs, since isFloorAt
        // is false there.
        if (!TileMap.isFloorAt(x + SIZE / 2, y + SIZE / 2)) {
            puff();
            return;
        }
        if (mode == 2) {
            Actor enemy = Actor.enemyAt(x, y, SIZE);
            if (enemy != null) {
                GameScreen.shotsHit++;
                // power is 2 for the player's shots under a power-up and 1 otherwise.
                enemy.hit(power);
                puff();
            }
        } else if (mode == 3 && GameScreen.rectOverlap(x, y, SIZE, SIZE, PlayerState.posX, PlayerState.posY,
                PlayerState.SIZE, PlayerState.SIZE)) {
            PlayerState.hit(ENEMY_SHOT_DAMAGE);
            puff();
        }
    }

    // Cells of spr_shots: the puff, the player's shot, an enemy's shot.
    public static void drawAll(Graphics g) {
        for (int i = 0; i < GameScreen.effectSlots.length; i++) {
            Effect e = GameScreen.effectSlots[i];
            if (e.active) {
                int sx = e.x - TileMap.scrollX;
                int sy = e.y - TileMap.scrollY;
                g.setClip(sx, sy, SIZE, SIZE);
                // The cell offset is (mode - 1) * 4: the puff at 0, the player's shot at 4 and an
                // enemy's shot at 8.
                g.drawImage(GameScreen.spriteImgs[8], sx - (e.mode - 1) * SIZE, sy, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }
}
