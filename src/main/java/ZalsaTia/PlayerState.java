package ZalsaTia;

import javax.microedition.lcdui.Graphics;

/**
 * The player: position, energy, weapon, lives and what the player carries, moved and drawn once
 * a frame.
 */
public class PlayerState {
    public static final int SIZE = 16;
    private static final int SPEED = 4;
    private static final int SHOT_SPEED = 8;
    private static final int FIRE_DELAY = 4;
    private static final long POWER_UP_TIME = 15000L;
    // Facing: 0 up, 1 down, 2 left, 3 right, which is also the frame in rt_anims and rt_firing.
    private static final int[] STEP_X = {0, 0, -1, 1};
    private static final int[] STEP_Y = {-1, 1, 0, 0};

    public static int posX;
    public static int posY;
    /**
     * 2 play, 3 dying, 5 radar, 6 leaving by the exit.
     */
    public static int mode;
    /**
     * The item's effect: enemies lose sight of the player until the player fires.
     */
    public static boolean altMode;
    public static short energy;
    public static int hurtTimer;
    /**
     * 0 normal, 1 power-up, 4 none while dying.
     */
    public static int weaponIcon;
    public static long powerUpEnd;
    public static int lives = 3;
    public static boolean helperDeployed;
    /**
     * 22 once the item is picked up.
     */
    public static int upgradeLevel;
    private static int facing = 3;
    private static int fireWait;
    private static int flashTimer;
    // Set on death and at the exit of levels 0 to 4: the next level load keeps the lives and the
    // item. The last level's exit ends the run, so the next game starts afresh.
    private static boolean keepLives;

    // Called at each level load, after the actors have placed the player.
    public void reset() {
        if (!keepLives) {
            lives = 3;
            upgradeLevel = 0;
        }
        keepLives = false;
        mode = 2;
        altMode = false;
        energy = 40;
        hurtTimer = 0;
        weaponIcon = 0;
        powerUpEnd = Long.MAX_VALUE;
        helperDeployed = false;
        facing = 3;
        fireWait = 0;
        flashTimer = 0;
    }

    public void update() {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        long now = GameScreen.getGameTime();
        switch (mode) {
            case 2:
                move(BaseCanvas.keyState);
                if (fireWait > 0) {
                    fireWait--;
                } else if ((BaseCanvas.keyState & 0x10) != 0) {
                    fire();
                }
                if (weaponIcon == 1 && now >= powerUpEnd) {
                    weaponIcon = 0;
                    powerUpEnd = Long.MAX_VALUE;
                }
                break;
            case 3:
                if (now >= GameScreen.timerUntil) {
                    lives--;
                    if (lives > 0) {
                        keepLives = true;
                        GameScreen.restartRequested = true;
                    } else {
                        GameScreen.gameOverRequested = true;
                    }
                }
                break;
            case 6:
                if (now >= GameScreen.timerUntil) {
                    keepLives = GameScreen.currentLevel < 5;
                    GameScreen.nextLevelRequested = true;
                }
                break;
        }
    }

    private void move(int keys) {
        int dir = -1;
        if ((keys & 0x1) != 0) {
            dir = 0;
        } else if ((keys & 0x2) != 0) {
            dir = 1;
        } else if ((keys & 0x4) != 0) {
            dir = 2;
        } else if ((keys & 0x8) != 0) {
            dir = 3;
        }
        if (dir < 0) {
            return;
        }
        facing = dir;
        int x = posX + STEP_X[dir] * SPEED;
        int y = posY + STEP_Y[dir] * SPEED;
        if (TileMap.isFloorBox(x, y, SIZE)) {
            posX = x;
            posY = y;
        }
    }

    private void fire() {
        Effect.spawn(2, posX + SIZE / 2 - 2, posY + SIZE / 2 - 2, STEP_X[facing] * SHOT_SPEED,
                STEP_Y[facing] * SHOT_SPEED, weaponIcon == 1 ? 2 : 1);
        GameScreen.shotsFired++;
        GameScreen.playSfx((byte) 1);
        // Firing gives the player away.
        altMode = false;
        fireWait = FIRE_DELAY;
        flashTimer = 2;
    }

    // A hit costs energy, then the player is safe for a moment; at no energy the player dies.
    static void hit(int damage) {
        if (mode != 2 && mode != 5 || GameScreen.getGameTime() < GameScreen.timerUntil) {
            return;
        }
        energy -= damage;
        GameScreen.damageTaken += damage;
        GameScreen.playSfx((byte) 4);
        hurtTimer = 6;
        if (energy <= 0) {
            energy = 0;
            mode = 3;
            weaponIcon = 4;
            GameScreen.setTimerDelay(true);
        } else {
            GameScreen.setTimerDelay(false);
        }
    }

    public static void powerUp() {
        weaponIcon = 1;
        powerUpEnd = GameScreen.getGameTime() + POWER_UP_TIME;
    }

    // Centres the view on the player, kept inside the map.
    public void updateCamera() {
        TileMap.scrollX = clamp(posX + SIZE / 2 - GameScreen.getScreenWidth() / 2,
                TileMap.width * TileMap.TILE_SIZE - GameScreen.getScreenWidth());
        TileMap.scrollY = clamp(posY + SIZE / 2 - GameScreen.getScreenHeight() / 2,
                TileMap.height * TileMap.TILE_SIZE - GameScreen.getScreenHeight());
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    public static void drawBack(Graphics g) {
        int x = posX - TileMap.scrollX;
        int y = posY - TileMap.scrollY;
        g.setClip(x, y, SIZE, SIZE);
        g.drawImage(GameScreen.animsImg, x - facing * SIZE, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    // The muzzle flash while firing or, on the radar, the player's marker at the centre.
    public static void drawFront(Graphics g) {
        if (mode == 5) {
            g.setColor(0x40ff40);
            g.fillRect(GameScreen.getScreenWidth() / 2, GameScreen.getScreenHeight() / 2, 4, 4);
        } else if (flashTimer > 0) {
            int x = posX - TileMap.scrollX + SIZE / 2 - 4 + STEP_X[facing] * 12;
            int y = posY - TileMap.scrollY + SIZE / 2 - 4 + STEP_Y[facing] * 12;
            g.setClip(x, y, 8, 8);
            g.drawImage(GameScreen.firingImg, x - facing * 8, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        }
    }
}
