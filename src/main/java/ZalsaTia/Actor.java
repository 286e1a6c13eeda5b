/*
 * Actors live in the fixed pool GameScreen.actorSlots, where a slot in state GONE is free.
 * loadActors fills the pool from a level chunk, and updateAll then runs each frame. Each actor
 * near the view goes to the helper, enemy or pickup/exit logic. Enemies and the helper fire
 * through Effect.spawn, and Effect's shots come back through enemyAt and hit. The static target
 * fields keep only the most recently hit actor's position and health for a bar shown until
 * healthBarUntil. drawAll draws every active slot and restores the full clip that each draw
 * narrows.
 */
package ZalsaTia;

import javax.microedition.lcdui.Graphics;

/**
 * A thing placed on the level: the exit, an enemy, the boss, a pickup, the item or the helper,
 * held in GameScreen.actorSlots.
 */
public class Actor {
    /**
     * A slot in this state is free: loadActors clears to it, and deployHelper reuses any such
     * slot.
     */
    public static final int GONE = 101;
    /**
     * Distances are in pixels and compared squared; for example, an enemy sees the player while
     * distSq is below 96 * 96 = 9216.
     */
    private static final int SIGHT = 96;
    private static final int KEEP_AWAY = 40;
    private static final int SHOT_SPEED = 4;
    /**
     * Counted in updates, since reload drops by one each time update runs.
     */
    private static final int RELOAD = 30;
    private static final int HELPER_RANGE = 96;
    private static final int HELPER_RELOAD = 10;
    private static final int RECALL_RANGE = 48;
    /**
     * Margin added on every side of the view; actors outside the widened box are not updated and
     * stand still.
     */
    private static final int NEAR_VIEW = 32;

    /**
     * hit sets this to 2000 past the game time and fills the four target fields, so each hit
     * replaces the last one.
     */
    public static long healthBarUntil;
    public static int targetX;
    public static int targetY;
    public static int targetHealth;
    public static int targetMaxHealth;

    public final byte id;
    /**
     * Per the code: 1 exit, 6 energy, 7 helper, 12 power-up, 22 item, 31 boss, and the cases in
     * isEnemy are enemies.
     */
    public int type;
    /**
     * GONE when not on the level; for an enemy 1 while it sees the player, else 0.
     */
    public int state = GONE;
    public int x;
    public int y;
    /**
     * Only hit changes health; place gives the boss (31) 20 and every other type 3.
     */
    private int health;
    private int maxHealth;
    /**
     * Counts down once per update: an enemy reloads to RELOAD and the helper to HELPER_RELOAD.
     */
    private int reload;

    public Actor(byte id) {
        this.id = id;
    }

    private boolean isEnemy() {
        switch (type) {
            case 4:
            case 5:
            case 8:
            case 25:
            // Type 31, the boss, is included, so it walks and shoots like the others and dies
            // through hit.
            case 27:
            case 28:
            case 31:
                return true;
            default:
                return false;
        }
    }

    // The exit and the boss are 32 pixels square; everything else 16.
    private int size() {
        return type == 1 || type == 31 ? 32 : 16;
    }

    /**
     * Resets every field, so a slot reused from an earlier actor keeps nothing; state 0 makes it
     * active.
     */
    private void place(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
        state = 0;
        reload = RELOAD;
        maxHealth = type == 31 ? 20 : 3;
        health = maxHealth;
    }

    // Records of 3 bytes: type, tile x, tile y; type 0 is where the player starts.
    public static void loadActors(byte[] data, int length) {
        // Clears every slot first, so actors from a previous level do not remain when this level
        // has fewer records.
        for (int i = 0; i < GameScreen.actorSlots.length; i++) {
            GameScreen.actorSlots[i].state = GONE;
        }
        healthBarUntil = 0L;
        int slot = 0;
        // i + 2 < length stops at an incomplete trailing record; length 10 gives records at 0, 3
        // and 6, and the last byte is ignored.
        for (int i = 0; i + 2 < length; i += 3) {
            int type = data[i] & 0xFF;
            // The & 0xFF reads bytes 128 to 255 as positive; tile x 5 becomes pixel 80.
            int x = (data[i + 1] & 0xFF) * TileMap.TILE_SIZE;
            int y = (data[i + 2] & 0xFF) * TileMap.TILE_SIZE;
            // A type 0 record takes no slot, and records beyond the pool size are dropped.
            if (type == 0) {
                PlayerState.posX = x;
                PlayerState.posY = y;
            } else if (slot < GameScreen.actorSlots.length) {
                GameScreen.actorSlots[slot++].place(type, x, y);
            }
        }
    }

    private int centreX() {
        return x + size() / 2;
    }

    private int centreY() {
        return y + size() / 2;
    }

    private static int playerDistSq(int x, int y) {
        return GameScreen.distSq(x, y, PlayerState.posX + PlayerState.SIZE / 2, PlayerState.posY + PlayerState.SIZE / 2);
    }

    public static void updateAll(int scrollX, int scrollY) {
        int viewW = GameScreen.getScreenWidth();
        int viewH = GameScreen.getScreenHeight();
        for (int i = 0; i < GameScreen.actorSlots.length; i++) {
            Actor a = GameScreen.actorSlots[i];
            // With a 32-pixel margin, the test box is the view widened by 64 in each direction.
            if (a.state != GONE && GameScreen.rectOverlap(a.x, a.y, a.size(), a.size(), scrollX - NEAR_VIEW,
                    scrollY - NEAR_VIEW, viewW + 2 * NEAR_VIEW, viewH + 2 * NEAR_VIEW)) {
                a.update();
            }
        }
    }

    private void update() {
        if (type == 7) {
            helperUpdate();
            return;
        }
        if (isEnemy()) {
            enemyUpdate();
            return;
        }
        // Only the helper and enemies act outside play mode (2); the exit and pickups wait for the
        // player to overlap them.
        if (PlayerState.mode != 2 || !GameScreen.rectOverlap(x, y, size() - 1, size() - 1, PlayerState.posX,
                PlayerState.posY, PlayerState.SIZE - 1, PlayerState.SIZE - 1)) {
            return;
        }
        switch (type) {
            case 1:
                // PlayerState.update waits for the timer in mode 6 and then requests the next
                // level; the exit stays, but mode 6 stops it triggering again.
                PlayerState.mode = 6;
                GameScreen.setTimerDelay(true);
                return;
            case 6: {
                // Energy is capped at 40: at 35 the gain is 5, and at 40 the pickup is still taken
                // for no energy.
                int gained = Math.min(10, 40 - PlayerState.energy);
                PlayerState.energy += gained;
                GameScreen.energyCollected += gained;
                pickedUp(50, 73);
                return;
            }
            case 12:
                PlayerState.powerUp();
                pickedUp(100, 74);
                return;
            case 22:
                PlayerState.upgradeLevel = 22;
                pickedUp(200, 70);
                return;
        }
    }

    private void pickedUp(int points, int caption) {
        state = GONE;
        GameScreen.addScore(points);
        GameScreen.playSfx((byte) 3);
        GameScreen.bonusUntil = GameScreen.getGameTime() + 1000L;
        GameScreen.showCaption(GameScreen.cuiStrings[caption], (byte) 2);
    }

    // An enemy that sees the player walks up to it and shoots at it.
    private void enemyUpdate() {
        int distSq = playerDistSq(centreX(), centreY());
        // Sight is worked out again on every update and needs play mode, no item effect and
        // distance below SIGHT.
        state = !PlayerState.altMode && PlayerState.mode == 2 && distSq < SIGHT * SIGHT ? 1 : 0;
        if (state == 0) {
            return;
        }
        // Inside KEEP_AWAY the enemy stops walking but still shoots. Each axis moves one pixel and
        // is tested on its own, so an enemy blocked on one axis still slides along the other.
        if (distSq > KEEP_AWAY * KEEP_AWAY) {
            int stepX = sign(PlayerState.posX - x);
            int stepY = sign(PlayerState.posY - y);
            if (TileMap.isFloorBox(x + stepX, y, size())) {
                x += stepX;
            }
            if (TileMap.isFloorBox(x, y + stepY, size())) {
                y += stepY;
            }
        }
        // Counts only while the enemy sees the player, so the first shot comes RELOAD updates
        // after sight begins.
        if (--reload <= 0) {
            reload = RELOAD;
            shootAt(PlayerState.posX + PlayerState.SIZE / 2, PlayerState.posY + PlayerState.SIZE / 2, 3, SHOT_SPEED);
            GameScreen.playSfx((byte) 1);
        }
    }

    private static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    private void shootAt(int toX, int toY, int mode, int speed) {
        int dx = toX - centreX();
        int dy = toY - centreY();
        // The speed is scaled by the length with integer division: dx 30 and dy 40 give length 50,
        // so at speed 4 the velocity is (2, 3) after truncation. A zero length returns early to
        // avoid dividing by zero.
        int length = GameScreen.sqrtInt(dx * dx + dy * dy);
        if (length == 0) {
            return;
        }
        // The 2-pixel offset centres the 4-pixel effect. Power is always 1 here.
        Effect.spawn(mode, centreX() - 2, centreY() - 2, dx * speed / length, dy * speed / length, 1);
    }

    // The helper shoots the nearest enemy in range.
    private void helperUpdate() {
        // When no enemy is in range, reload stays at 0 or below, so the helper searches again on
        // every update until a target appears.
        if (--reload > 0) {
            return;
        }
        Actor nearest = null;
        int best = HELPER_RANGE * HELPER_RANGE;
        for (int i = 0; i < GameScreen.actorSlots.length; i++) {
            Actor a = GameScreen.actorSlots[i];
            if (a.state != GONE && a.isEnemy()) {
                int d = GameScreen.distSq(centreX(), centreY(), a.centreX(), a.centreY());
                // The strict less-than excludes an enemy exactly at HELPER_RANGE and, on a tie,
                // keeps the earlier slot.
                if (d < best) {
                    best = d;
                    nearest = a;
                }
            }
        }
        if (nearest != null) {
            reload = HELPER_RELOAD;
            shootAt(nearest.centreX(), nearest.centreY(), 2, 8);
        }
    }

    // The first enemy on the level that a box of the given size at (x, y) touches.
    static Actor enemyAt(int x, int y, int size) {
        for (int i = 0; i < GameScreen.actorSlots.length; i++) {
            Actor a = GameScreen.actorSlots[i];
            if (a.state != GONE && a.isEnemy() && GameScreen.rectOverlap(x, y, size, size, a.x, a.y, a.size(), a.size())) {
                return a;
            }
        }
        return null;
    }

    void hit(int damage) {
        health -= damage;
        if (health < 0) {
            health = 0;
        }
        // The bar is recorded even on the killing hit, showing health 0.
        healthBarUntil = GameScreen.getGameTime() + 2000L;
        targetX = x;
        targetY = y;
        targetHealth = health;
        targetMaxHealth = maxHealth;
        if (health == 0) {
            state = GONE;
            // A kill frees the slot, scores 1000 for the boss or 100 for others, and leaves a puff
            // (mode 1, power 0) at the centre.
            GameScreen.addScore(type == 31 ? 1000 : 100);
            GameScreen.playSfx((byte) 2);
            Effect.spawn(1, centreX() - 2, centreY() - 2, 0, 0, 0);
        }
    }

    private static Actor helper() {
        for (int i = 0; i < GameScreen.actorSlots.length; i++) {
            Actor a = GameScreen.actorSlots[i];
            if (a.state != GONE && a.type == 7) {
                return a;
            }
        }
        return null;
    }

    // Deploys the helper where the player stands.
    public static void deployHelper() {
        // Takes the first free slot; with none free, nothing happens and helperDeployed is
        // unchanged.
        for (int i = 0; i < GameScreen.actorSlots.length; i++) {
            Actor a = GameScreen.actorSlots[i];
            if (a.state == GONE) {
                a.place(7, PlayerState.posX, PlayerState.posY);
                PlayerState.helperDeployed = true;
                GameScreen.showCaption(GameScreen.cuiStrings[71], (byte) 1);
                return;
            }
        }
    }

    /**
     * With true, whether the player is near enough to recall the helper; with false, recalls it.
     */
    public static boolean recallHelper(boolean check) {
        Actor helper = helper();
        if (helper == null) {
            return false;
        }
        // The player's centre must be within 48 pixels. The result is returned in both modes, so a
        // caller recalling learns whether it happened.
        boolean near = playerDistSq(helper.centreX(), helper.centreY()) <= RECALL_RANGE * RECALL_RANGE;
        if (!check && near) {
            helper.state = GONE;
            PlayerState.helperDeployed = false;
            GameScreen.showCaption(GameScreen.cuiStrings[72], (byte) 1);
        }
        return near;
    }

    // The player's mode changed: every enemy loses sight of the player.
    public static void refreshAll() {
        for (int i = 0; i < GameScreen.actorSlots.length; i++) {
            Actor a = GameScreen.actorSlots[i];
            if (a.state != GONE && a.isEnemy()) {
                // Sight is recomputed on each enemy's next update.
                a.state = 0;
            }
        }
    }

    public static void drawAll(Graphics g) {
        for (int i = 0; i < GameScreen.actorSlots.length; i++) {
            Actor a = GameScreen.actorSlots[i];
            if (a.state != GONE) {
                a.draw(g);
            }
        }
        // Each draw leaves the clip on its own sprite box, so the full view is restored here.
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    private void draw(Graphics g) {
        int image;
        int cell = 0;
        switch (type) {
            case 1:
                image = 0;
                break;
            case 31:
                image = 6;
                break;
            case 6:
            case 12:
                image = 3;
                // The power-up is the second 16-pixel cell of the pickups sheet; draw shifts the
                // image left by cell * size under a clip of one cell.
                cell = type == 12 ? 1 : 0;
                break;
            case 7:
                image = 4;
                break;
            case 22:
                image = 7;
                break;
            default:
                image = 2;
                break;
        }
        int sx = x - TileMap.scrollX;
        int sy = y - TileMap.scrollY;
        g.setClip(sx, sy, size(), size());
        g.drawImage(GameScreen.spriteImgs[image], sx - cell * size(), sy, Graphics.TOP | Graphics.LEFT);
    }
}
