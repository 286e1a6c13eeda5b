/*
 * Drives the whole game from one canvas: a thread in run calls waitFrame about every 50 ms, which
 * repaints, and paint hands each frame to updateAndPaint, which dispatches on the inherited state
 * number. The states cover staged asset loading (2, through loadStage), timed splash screens (3),
 * data-driven menus built from menuTable rows (drawMenuLayout, drawScreen, handleInput), level
 * loading (21, through runLoadTask) and gameplay (5, through renderFrame and pollInput). Nearly
 * everything is static and shared with PlayerState, Actor, TileMap, Effect and SaveManager, so
 * those classes read and write the score, timers, slots and flags held here. State changes go
 * through setState, which also selects the menuTable row and resets the cursors. Five MIDI players
 * are created by loadMusic and must be released before they are reloaded.
 */
package ZalsaTia;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Fields such as state, keyState, keyPressed, viewWidth, viewHeight, lineHeight and runner are
 * inherited rather than declared here; GameData supplies the image names, font maps, level offsets
 * and cutscene scripts.
 */
public final class GameScreen
  extends BaseCanvas
  implements Runnable, GameData {
    /**
     * Milliseconds of cutscene time for content screens 15 and 16; it grows by 50 each frame and
     * setState zeroes it.
     */
    public long animTimer;

    /**
     * Counts 1, 2, 3 across frames once music is switched on; at 3 the players are rebuilt and
     * state 7 is entered.
     */
    public static byte pendingStep;
    /**
     * Set by hideNotify during load or transition states, and consumed by pollInput on the next
     * gameplay frame to open the pause menu.
     */
    public static boolean pauseRequested;
    /**
     * Indexed like soundFiles; null after releaseMusic until loadMusic runs again.
     */
    private static Player[] musicPlayers;
    /**
     * Shared scratch buffer for the map and actor chunks; loadSpriteData reads dataLength bytes
     * into it without resizing, so each chunk must fit in 6000 bytes.
     */
    public static byte[] spriteBuffer = new byte[6000];
    /**
     * Four-byte scratch for the pack's magic tag and each chunk's length prefix.
     */
    private static final byte[] intBuffer = new byte[4];
    /**
     * Length of the chunk most recently read by loadSpriteData; Actor.loadActors receives it to
     * know how much of spriteBuffer is valid.
     */
    public static int dataLength;
    private static int saveStage;
    /**
     * Once set by the name check in handleMenuAction it stays set, and the left and right bits in
     * handleInput then move cheatLevel within 0 to 5.
     */
    private static boolean cheatMarshall = false;
    private static int cheatLevel = 0;
    /**
     * Set when the app is hidden during loading or splash states, so the splash ends on the wait
     * screen 36 rather than going straight to the main menu.
     */
    private static boolean returnToTitle;
    /**
     * These four counters feed the statistics text of content screen 13 and are zeroed by
     * resetState.
     */
    public static short damageTaken;
    public static short energyCollected;
    public static short shotsFired;
    public static short shotsHit;
    /**
     * Game-time deadline set by setTimerDelay; compared against gameTime, not the wall clock.
     */
    public static long timerUntil;
    /**
     * typeTick is the number of characters shown on the line being typed, typeIndex the line being
     * typed; setState zeroes both.
     */
    private static int typeTick;
    private static int typeIndex;
    public static Sprite[] enemies = new Sprite[30];
    public static Sprite[] bullets = new Sprite[30];
    public static Sprite[] effects = new Sprite[30];
    public static TileMap tileMap;

    /**
     * resetGame fills every slot, clearArrays nulls them again; updateObjects, clearFlags and
     * findFreeSlot index every slot without null checks, so they need resetGame first.
     */
    public static final Effect[] effectSlots = new Effect[40];
    /**
     * Each Actor is built with its own slot index; drawRadar walks all 80 and skips those in state
     * 101.
     */
    public static final Actor[] actorSlots = new Actor[80];

    public static PlayerState playerState;

    /**
     * Advances by exactly 50 per gameplay frame in advanceTimer, so captions, bonus and power-up
     * timers pause whenever gameplay frames stop.
     */
    private static long gameTime;

    /**
     * Ranges 0 to 5; it indexes the per-level offset tables and intro strings 50 to 55.
     */
    public static int currentLevel;

    public static int score;
    public static int frameCounter;

    private static Random rng = new Random();

    public static boolean gameOverRequested;
    public static boolean nextLevelRequested;
    public static boolean restartRequested;
    public static Image mainMenuImg;
    public static Image soundOnImg;
    public static Image soundOffImg;
    public static Image animsImg;
    public static Image[] spriteImgs;
    public static Image[] cutsceneImgs;
    /**
     * The 256 entries are filled 32 at a time by load stages 14 to 21.
     */
    public static Image[] tileImgs = new Image[256];
    public static Image worldTileset;
    public static Image world2Tileset;
    public static Image world3Tileset;
    public static Image logoImg;
    public static Image missionImg;
    public static Image abilitiesImg;
    public static Image firingImg;
    public static Image loadingSkullImg;
    public static Image languageBgImg;
    public static Image languageFlagsImg;

    /**
     * loadLevelAssets sets this true only for level 2; it changes the HUD indicator and disables
     * the radar choice in the abilities screen.
     */
    public static boolean isMarshallMode;
    /**
     * Rank 0 to 4 written by checkHighScore, -1 when the score did not place.
     */
    private static int newHighRank;
    /**
     * Option labels for drawOptions and the abilities screen; only the first count entries are
     * drawn.
     */
    private static String[] menuLines = new String[5];
    private static boolean isNewGame = false;
    private static long soundStopTime;
    private static String caption;
    private static long captionUntil;
    public static long bonusUntil;
    private static byte captionPortrait;
    /**
     * Heights of the nine animated bars beside the caption portrait, kept at 1 or more by
     * drawCaption.
     */
    private static byte[] captionBars = new byte[9];
    public static String[] cuiStrings;
    private static boolean musicPlaying;
    private int helpPage;
    private static long stateStart;
    /**
     * Length of each of the four splash segments in state 3, so the whole splash lasts 4000 ms.
     */
    private static long stateDuration = 1000L;
    /**
     * State to return to after a pause, -1 when none; volatile because hideNotify writes it from
     * the system's thread while the game thread reads it.
     */
    private volatile int pausedState;
    private static int cursorY;
    private static String tmpString;
    public static boolean saveMissing;
    public static byte[] rawData;
    /**
     * Wall-clock start of the scrolling text on content screen 1; 0 means the scroll restarts on
     * the next frame.
     */
    private long scrollStartTime;
    /**
     * keyRow is a keyboard position from 33 to 60 in drawing order; keyCursor is the key code
     * drawn there, with positions 59 and 60 mapped to codes 63 and 62.
     */
    private static int keyCursor;
    private static int keyRow;
    /**
     * Row of menuTable chosen by findMenu; drawMenuLayout and handleInput read the layout and
     * actions from that row.
     */
    private static byte menuIndex;
    /**
     * Highlighted item of a menuTable list; it wraps using the row's item count and is preset to
     * musicOn or sfxOn for states 11 and 10.
     */
    private static byte itemCursor;
    private static int textColor;
    public static String playerName;
    private SpriteFont fontBig;
    private static SpriteFont firstSplash;
    private static SpriteFont secondSplash;
    private static SpriteFont fourthSplash;
    private static SpriteFont thirdSplash;
    private SpriteFont fontSmall;
    private SpriteFont fontChip;

    /**
     * Indexed by languageIndex 0 to 4, as are the select, exit and loading label arrays below.
     */
    private static final String[] languageNames = {
        "English",
        "Fran\u00e7ais",
        "Italiano",
        "Deutsch",
        "Espa\u00f1ol"
    };
    private static final String[] selectLabels = {
        "SELECT",
        "S\u00c9LECT.",
        "SEL.",
        "AUSW.",
        "SELEC."
    };
    private static final String[] exitLabels = {
        "EXIT",
        "QUITTER",
        "ESCI",
        "BEENDEN",
        "SALIR"
    };
    private static final String[] loadingLabels = {
        "LOADING",
        "CHARGEMENT",
        "CARICAMENTO IN CORSO",
        "LADEVORGANG",
        "CARGANDO"
    };

    /**
     * Chosen on the language screen and passed to loadStrings; kept within 0 to 4 by the up and
     * down bits there.
     */
    public static byte languageIndex;
    /**
     * Step counter shared by the 22-stage start-up load in state 2 and the 8-step level load in
     * state 21; each frame runs one step.
     */
    private static int loadStep = 0;
    /**
     * menuCursor is the cursor for screens drawn by drawScreen; menuSelect is set by handleInput
     * and acted on by drawScreen in the following frame, since the screen is drawn before input is
     * read.
     */
    private static int menuCursor;
    private static boolean menuSelect;
    private static SaveManager saveManager;
    /**
     * The default and live tables hold six entries, but only the first five are drawn, reset or
     * ranked.
     */
    public static String[] defaultNames = {"RAVEN", "HAWK", "VIPER", "STORM", "BLADE", "TITAN"};
    public static int[] defaultScores = {8000, 7500, 7000, 5000, 3000, 500};
    public static String[] highNames = {"RAVEN", "HAWK", "VIPER", "STORM", "BLADE", "TITAN"};
    public static int[] highScores = {8000, 7500, 7000, 5000, 3000, 500};
    /**
     * Names of the save slots; handleMenuAction and drawScreen use at most three of the six
     * entries.
     */
    public static String[] slotNames = {"", "", "", "", "", ""};
    /**
     * A slot holds the level index it has reached.
     */
    public static int[] slotLevels = {0, 0, 0, 0, 0, 0};
    /**
     * 0 or 1; the sound menus copy itemCursor straight into these.
     */
    public static int sfxOn;
    public static int musicOn;
    /**
     * slotsUsed counts filled slots up to 3; a new game takes slot index slotsUsed.
     */
    public static int slotsUsed = 0;
    public static int currentSlot = 0;
    /**
     * Target state entered by the one-frame transition state 23.
     */
    private static int nextState;
    private static ZalsaTia_2 midlet;
    private static Thread gameThread;
    /**
     * Cleared by hideNotify and destroy; resume restarts the thread only when this is false.
     */
    public static boolean active;
    private static boolean quitRequested = false;
    public static boolean loadAborted = false;
    /**
     * paint does nothing until initialize sets this.
     */
    private static boolean running = false;
    private static boolean nameEdited;
    private static long frameEnd;
    private static long frameStart;
    private static long frameTime;
    /**
     * Logical game size, fixed at 176 by 208 in the constructor; screenWidth and screenHeight
     * start as the real canvas size.
     */
    private static int gameWidth;
    private static int gameHeight;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Index 0 is the looping music track; indices 1 to 4 are one-shot effects started through
     * playSfx.
     */
    public static final String[] soundFiles = {"music_title", "shoot", "baddyhitlives", "bonus2", "playerhit"};
    // Menu screens: id, title, left key label, left key action, right key label, right key action,
    // screen content, item count, item layout, then (text, action) pairs per item
    public static final short[][] menuTable = {{4, 93, 5, 0, 0, 0, 0, 5, 0, 19, -10, 11, 7, 21, 14, 12, 15, 4, 37},
            {6, 19, 5, 0, 3, -6, 0, 2, 0, 37, 17, 10, -7}, {12, 94, 19, -5, 3, -6, 2, 0, 2},
            {7, 11, 5, 0, 3, -6, 0, 4, 0, 14, 10, 15, 11, 20, 16, 16, 8}, {10, 14, 5, 0, 3, 7, 0, 2, 0, 17, -1, 18, -1},
            {11, 15, 5, 0, 3, 7, 0, 2, 0, 17, -2, 18, -2}, {8, 0, 0, 0, 3, 7, 1, 0, 0}, {13, 0, 37, 0, 0, 0, 14, 0, 2},
            {14, 21, 0, 0, 3, -6, 3, 0, 2}, {15, 12, 0, 0, 3, -6, 4, 0, 2}, {16, 20, 0, 0, 3, 7, 5, 0, 2},
            {17, 91, 5, 0, 3, 6, 6, 0, 2}, {18, 0, 5, 0, 0, 0, 9, 0, 2}, {19, 0, 5, 0, 3, 4, 7, 0, 2},
            {20, 0, 0, 0, 3, -6, 8, 0, 2}, {24, 0, 5, 0, 0, 0, 10, 0, 2}, {25, 19, 5, 0, 3, -6, 0, 1, 0, 10, -7},
            {26, 35, 5, 0, 0, 0, 17, 0, 2}, {28, 0, 37, 0, 0, 0, 11, 0, 2}, {29, 0, 5, 0, 0, 0, 12, 0, 2},
            {30, 0, 37, 0, 0, 0, 13, 0, 2}, {31, 0, 37, 0, 3, 4, 15, 0, 2}, {32, 0, 0, 0, 3, -6, 16, 0, 2},
            {35, 92, 5, 0, 0, 0, 19, 0, 2}, {37, 4, 5, 0, 0, 0, 18, 0, 2}};

    /**
     * collectGarbage sleeps 500 ms, so construction takes at least that long. The real canvas size
     * is copied into screenWidth and screenHeight before gameWidth and gameHeight are overwritten
     * with 176 by 208, so getScreenWidth and getScreenHeight report the fixed size, not the device
     * size.
     */
    public GameScreen(ZalsaTia_2 app) {
        collectGarbage();
        midlet = app;
        gameWidth = getWidth();
        gameHeight = getCanvasHeight();
        screenWidth = gameWidth;
        screenHeight = gameHeight;
        gameWidth = 176;
        gameHeight = 208;
        viewWidth = gameWidth;
        viewHeight = gameHeight;
        gameThread = null;
        quitRequested = false;
        running = false;
        active = false;
        pausedState = -1;
    }

    /**
     * clearArrays runs first so that old slots and the old PlayerState are dropped before fresh
     * objects are built; Effect.resetPool is called once all 40 effects exist.
     */
    private static void resetGame() {
        clearArrays();
        frameCounter = 0;
        gameTime = 0L;
        currentLevel = 0;
        newHighRank = -1;
        for (byte b = 0; b < effectSlots.length; b++) {
            effectSlots[b] = new Effect();
        }
        Effect.resetPool();
        for (byte b = 0; b < actorSlots.length; b++) {
            actorSlots[b] = new Actor(b);
        }
        playerState = new PlayerState();
        pauseRequested = false;
        returnToTitle = false;
    }

    /**
     * Only the references are dropped; tileImgs is emptied too, so tile images must be built again
     * by the load stages.
     */
    private static void clearArrays() {
        for (int i = 0; i < 256; i++) {
            tileImgs[i] = null;
        }
        if (effectSlots != null) {
            for (byte b = 0; b < effectSlots.length; b++) {
                effectSlots[b] = null;
            }
        }
        if (actorSlots != null) {
            for (byte b = 0; b < actorSlots.length; b++) {
                actorSlots[b] = null;
            }
        }
        playerState = null;
    }

    /**
     * 50 ms per gameplay frame matches the minimum frame time that waitFrame aims for.
     */
    private static void advanceTimer() {
        gameTime += 50L;
    }

    public static long getGameTime() {
        return gameTime;
    }

    private static void updateObjects() {
        for (byte b = 0; b < effectSlots.length; b++) {
            effectSlots[b].update();
        }
    }

    /**
     * Every effect becomes inactive, so findFreeSlot can hand out any slot afterwards.
     */
    private static void clearFlags() {
        for (byte b = 0; b < effectSlots.length; b++) {
            effectSlots[b].active = false;
        }
    }

    /**
     * true gives a 1000 ms deadline, false 500 ms; with gameTime at 2000, setTimerDelay(false)
     * makes timerUntil 2500.
     */
    public static void setTimerDelay(boolean clearAll) {
        int delay = 1000;
        if (!clearAll) {
            delay = 500;
        }
        timerUntil = getGameTime() + delay;
    }

    private static void resetState() {
        score = 0;
        captionUntil = 0L;
        bonusUntil = 0L;
        timerUntil = 0L;
        damageTaken = 0;
        energyCollected = 0;
        shotsFired = 0;
        shotsHit = 0;
        // The caption keeps a trailing '|' because drawTextBlock splits lines at that character.
        caption = " |";
    }

    private static void loadMenuImages() {
        mainMenuImg = loadImage("main_menu");
        missionImg = loadImage("mission");
        abilitiesImg = loadImage("abilities_menu");
    }

    /**
     * One image per name in GameData.cutsceneImageNames; content screens 15 and 16 index this
     * array with the script's image field.
     */
    private static void loadAnimImages() {
        cutsceneImgs = new Image[GameData.cutsceneImageNames.length];
        for (int i = 0; i < GameData.cutsceneImageNames.length; i++) {
            cutsceneImgs[i] = loadImage(GameData.cutsceneImageNames[i]);
        }
    }

    private static void unloadAnimImages() {
        if (cutsceneImgs != null) {
            for (int i = 0; i < GameData.cutsceneImageNames.length; i++) {
                cutsceneImgs[i] = null;
            }
        }
        cutsceneImgs = null;
    }

    /**
     * The collection runs before the new TileMap is built, so the previous map released in
     * runLoadTask step 0 can be reclaimed first.
     */
    private static void reloadMap() {
        System.gc();
        tileMap = new TileMap((byte)currentLevel);
    }

    /**
     * logoImg and loadingSkullImg are left in place because drawLoading keeps drawing them during
     * the rest of the start-up load; state 3 drops them later.
     */
    private void releaseImages() {
        unloadAnimImages();
        if (spriteImgs != null) {
            for (int i = 0; i < GameData.spriteImageNames.length; i++) {
                spriteImgs[i] = null;
            }
        }
        spriteImgs = null;
        mainMenuImg = null;
        soundOnImg = null;
        soundOffImg = null;
        animsImg = null;
        worldTileset = null;
        world2Tileset = null;
        world3Tileset = null;
        missionImg = null;
        abilitiesImg = null;
        firingImg = null;
        languageBgImg = null;
        languageFlagsImg = null;
        fontBig = null;
        firstSplash = null;
        secondSplash = null;
        fourthSplash = null;
        thirdSplash = null;
        fontSmall = null;
        fontChip = null;
    }

    /**
     * Runs only while gameTime is below captionUntil. Each frame one random bar may be raised,
     * then every bar drops by one with a floor of 1; a bar raised to 10 shows 9 that frame and
     * shrinks by one per frame after.
     */
    private void drawCaption(Graphics g) {
        if (getGameTime() < captionUntil) {
            // randomInt(9) yields 0 to 8, one per bar, and the new length is 4 to 13.
            int line = randomInt(9);
            int length = randomInt(10) + 4;
            if (captionBars[line] < length) {
                captionBars[line] = (byte)length;
            }
            for (byte b = 0; b < captionBars.length; b++) {
                if (captionBars[b] > 1) {
                    captionBars[b] = (byte)(captionBars[b] - 1);
                } else {
                    captionBars[b] = 1;
                }
            }

            // A null caption keeps the bars ticking but draws nothing.
            if (caption != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                // The white panel holds the text; the clip that follows limits the portrait to a
                // 66 by 37 area at the panel's left.
                g.fillRect(58, 168, 99, 39);
                g.setColor(0);
                g.drawRect(58, 168, 99, 39);
                g.setClip(0, 168, 66, 37);
                // Portrait frames are 37 pixels high and stacked vertically. captionPortrait picks
                // one by shifting the image up 37 × captionPortrait under the clip.
                g.drawImage(spriteImgs[5], 0, 168 - 37*captionPortrait, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Each bar is 2 px wide at x = 37 + 3b and grows upward from y 188.
                g.setColor(13386820);
                for (byte b = 0; b < captionBars.length; b++) {
                    g.fillRect(37 + b * 3, 188 - captionBars[b], 2, captionBars[b]);
                }
                // Caption text is drawn with the chip font starting at x 67, y 170.
                drawTextBlock(g, 0, 67, 170, screenHeight, 7, caption, false, true);
            }
        }
    }

    /**
     * The caption lasts 3500 ms of game time; type picks the portrait frame drawn by drawCaption.
     */
    public static void showCaption(String text, byte type) {
        caption = text;
        captionUntil = getGameTime() + 3500L;
        captionPortrait = type;
    }

    public static void addScore(int points) {
        score += points;
    }

    /**
     * Updates run in a fixed order: game clock, player, map, effects, camera, actors with the new
     * scroll, then TileMap.finishFrame. Drawing follows. Mode 5 swaps the world view for the
     * radar. Exceptions while drawing are caught and printed so the frame still ends, but the
     * update calls sit outside the try.
     */
    private void renderFrame(Graphics g) {
        advanceTimer();
        playerState.update();
        TileMap.update(false);
        updateObjects();
        playerState.updateCamera();
        Actor.updateAll(TileMap.getScrollX(), TileMap.getScrollY());
        TileMap.finishFrame();
        g.setClip(0, 0, viewWidth, viewHeight);
        try {
            // In mode 5 the map, actors, effects and health bar are not drawn; the front layer,
            // caption and HUD still are.
            if (PlayerState.mode == 5) {
                g.setColor(0, 43, 0);
                g.fillRect(0, 0, viewWidth, viewHeight);
                drawRadar(g);
            } else {
                tileMap.draw(g);
                PlayerState.drawBack(g);
                Actor.drawAll(g);
                Effect.drawAll(g);
                drawEnemyHealth(g);
            }
            PlayerState.drawFront(g);
            drawCaption(g);
            drawHud(g);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error drawing");
        }
    }

    /**
     * Both arguments to fixedDiv are whole numbers in 8.8, so it takes its integer path: health 5
     * of 10 gives ratio 1280/10 = 128 (0.5). fixedMul by 8192 (32.0) also takes an integer path,
     * 128 × 32 = 4096, and shifting right by 8 gives a 16 px fill of the 32 px bar.
     */
    private void drawEnemyHealth(Graphics g) {
        if (getGameTime() < Actor.healthBarUntil) {
            g.setClip(0, 0, viewWidth, viewHeight);
            int barX = Actor.targetX - TileMap.getScrollX();
            int barY = Actor.targetY - TileMap.getScrollY();
            int ratio = fixedDiv(Actor.targetHealth << 8, Actor.targetMaxHealth << 8);
            int fill = fixedMul(ratio, 8192);
            int barWidth = fill >> 8;
            // A 2 px minimum keeps a nearly dead target's bar visible.
            if (barWidth < 2) {
                barWidth = 2;
            }
            g.setColor(0);
            g.fillRect(barX, barY - 10, 32, 3);
            g.setColor(16777028);
            g.fillRect(barX, barY - 10, barWidth, 3);
            g.setColor(16777215);
            g.drawRect(barX, barY - 10, 32, 3);
        }
    }

    /**
     * Draws a 44 by 52 grid of 4 px cells, one per map tile, centred on the player's tile: column
     * 22 and row 26 land at x 88 and y 104, the centre of the 176 by 208 view.
     */
    private void drawRadar(Graphics g) {
        int row = 52;
        int startX = PlayerState.posX / 16 - 22;
        int y = PlayerState.posY / 16 + 26;
        g.setColor(60, 92, 45);
        // Rows count down from 52 while the map row y counts down too, so row 52 shows the tile
        // row 26 below the player and row 1 the row 25 above.
        for (; row > 0; row--) {
            int x = startX;
            for (int col = 0; col < 44; col++) {
                // Cells outside the map are skipped, and only non-walkable tiles are filled.
                if (x > -1 && x < TileMap.width && y > -1 && y < TileMap.height) {
                    byte tile = TileMap.getTile(x, y);
                    if (!TileMap.isWalkable(tile)) {
                        g.fillRect(col << 2, row << 2, 4, 4);
                    }
                }
                x++;
            }
            y--;
        }
        for (int i = 0; i < actorSlots.length; i++) {
            Actor enemy = actorSlots[i];
            if (enemy.state != 101) {
                // Subtraction binds before the shift, so a world offset is divided by 4; that
                // matches 16 px tiles drawn as 4 px cells.
                int dx = enemy.x - PlayerState.posX >> 2;
                int dy = enemy.y - PlayerState.posY >> 2;
                int markerCol = 0;
                switch (enemy.type) {
                    case 1:
                        markerCol = 16777215;
                        break;
                    case 6:
                    case 12:
                        markerCol = 15785764;
                        break;
                    case 25:
                    case 27:
                    case 28:
                        markerCol = 16711680;
                        break;
                    case 31:
                    case 4:
                    case 5:
                    case 8:
                        markerCol = 16711680;
                        break;
                    case 7:
                        if (PlayerState.helperDeployed) {
                            markerCol = 11184810;
                        }
                        break;
                }
                // A colour of 0 means no marker, so unlisted types, and type 7 while the helper is
                // not deployed, are left off the radar.
                if (markerCol != 0) {
                    int markerX = dx + (viewWidth >> 1);
                    int markerY = dy + (viewHeight >> 1);
                    g.setColor(markerCol);
                    g.fillRect(markerX, markerY, 4, 4);
                }
            }
        }
    }

    /**
     * Draws the indicator, energy bar, weapon icon, bonus icon, five-digit score and two-digit
     * lives, each by clipping a small rectangle and shifting a sprite sheet under it.
     */
    private void drawHud(Graphics g) {
        int xPos;
        int yPos;
        g.setClip(0, 0, viewWidth, viewHeight);
        if (!isMarshallMode) {
            g.setColor(4508740);
            g.fillRect(115, 6, 9, 9);
            g.setColor(6750054);
            // The line sweeps upward from y 14 to 7 over eight frames and then repeats.
            int sweepY = 11 - (frameCounter & 7);
            g.drawLine(115, 3 + sweepY, 123, 3 + sweepY);
        } else {
            g.setColor(13369344);
            g.fillRect(115, 6, 9, 9);
        }
        g.setClip(113, 3, 59, 26);
        g.drawImage(spriteImgs[9], 69, -6, Graphics.TOP | Graphics.LEFT);
        if (PlayerState.hurtTimer > 0) {
            g.setColor(200, 40, 40);
        } else {
            g.setColor(207, 199, 60);
        }
        // Energy above 40 is drawn as a full 40 px bar.
        short energyWidth = PlayerState.energy;
        if (energyWidth > 40) {
            energyWidth = 40;
        }
        g.fillRect(126, 19, energyWidth, 6);
        boolean showWeaponIcon = true;
        // During the last 5000 ms of a power-up the icon is hidden on 4 frames out of every 8,
        // where bit 2 of frameCounter is 0.
        if (getGameTime() > PlayerState.powerUpEnd - 5000L &&
                (frameCounter >> 2 & 0x1) == 0) {
            showWeaponIcon = false;
        }
        // weaponIcon 4 shows no icon; 0 uses the first 18 px frame and any other value the second.
        if (PlayerState.weaponIcon != 4 && showWeaponIcon) {
            int iconSrcX = 0;
            if (PlayerState.weaponIcon != 0) {
                iconSrcX += 18;
            }
            g.setClip(125, 5, 18, 11);
            g.drawImage(spriteImgs[9], 125 - iconSrcX, -4, Graphics.TOP | Graphics.LEFT);
        }
        // While the bonus timer runs, the icon shows on 2 frames out of every 4.
        if (getGameTime() < bonusUntil) {
            if ((frameCounter >> 1 & 0x1) == 0) {
                xPos = 158;
                yPos = 188;
                g.setClip(xPos, yPos, 17, 17);
                g.drawImage(spriteImgs[1], 38, 108, Graphics.TOP | Graphics.LEFT);
            }
        }
        xPos = 4;
        yPos = 3;
        g.setClip(xPos, yPos, 45, 15);
        g.drawImage(spriteImgs[9], 4, -17, Graphics.TOP | Graphics.LEFT);
        // Digits are taken from 10000 down to 1: score 1234 draws 0, 1, 2, 3, 4. Scores of 100000
        // or more show only the last five digits, since each digit is taken modulo 10.
        int digitDivisor = 10000;
        for (int i = 0; i < 5; i++) {
            int digit = score / digitDivisor % 10;
            xPos = i * 6 + 11;
            yPos = 6;
            g.setClip(xPos, yPos, 6, 9);
            // Each digit glyph is 6 px wide, so shifting the sheet left by 6 × digit under a 6 by
            // 9 clip shows the matching glyph.
            g.drawImage(spriteImgs[9], xPos - 6 * digit, yPos, 0);
            digitDivisor /= 10;
        }
        // Lives are drawn as two digits, so 7 shows as 07 and 123 as 23.
        int livesDivisor = 10;
        for (int j = 0; j < 2; j++) {
            int digit = PlayerState.lives / livesDivisor % 10;
            xPos = j * 6 + 155;
            yPos = 6;
            g.setClip(xPos, yPos, 6, 9);
            g.drawImage(spriteImgs[9], xPos - 6 * digit, yPos, 0);
            livesDivisor /= 10;
        }
    }

    /**
     * Prefers an inactive effect slot; failing that it takes the first slot whose mode is 1. It
     * returns -1 when neither exists, so callers must check.
     */
    public static int findFreeSlot() {
        for (byte b = 0; b < effectSlots.length; b++) {
            if (!effectSlots[b].active) {
                return b;
            }
        }
        for (byte b = 0; b < effectSlots.length; b++) {
            if (effectSlots[b].mode == 1) {
                return b;
            }
        }
        return -1;
    }

    /**
     * resetGame must run before loadTitleImages, whose clearFlags call touches every effect slot;
     * paint stays idle until running is set.
     */
    public final void initialize() {
        resetGame();
        loadTitleImages();
        running = true;
        active = true;
    }

    /**
     * setMode is inherited. The language and sound screens need the six images loaded here. State
     * 27, the language picker, is entered with languageIndex and loadStep at 0.
     */
    private void loadTitleImages() {
        System.out.println("createUI");
        setMode(0);
        soundOffImg = loadImage("soundoff");
        soundOnImg = loadImage("soundon");
        logoImg = loadImage("logo");
        loadingSkullImg = loadImage("loading_skull");
        languageBgImg = loadImage("language_backg");
        languageFlagsImg = loadImage("language_flags");
        languageIndex = 0;
        loadStep = 0;
        setState(27);
        stateStart = System.currentTimeMillis();
        setTextColor(16777215, 0);
        gameOverRequested = false;
        clearFlags();
    }

    /**
     * Every state gets the same fill first; some then add the mission image, some black out the
     * screen, and states without a case draw the main menu image.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(1192754);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (state) {
            case 8:
            case 18:
            case 24:
            case 29:
            case 35:
                break;
            case 13:
            case 21:
            case 30:
                g.drawImage(missionImg, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 31:
            case 32:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            default:
                g.drawImage(mainMenuImg, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * A fresh SaveManager is built here; the frame timing fields start from the current time and
     * the name-entry fields are reset.
     */
    private void newSession() {
        keyCursor = 0;
        saveManager = null;
        saveManager = new SaveManager();
        saveStage = 0;
        pendingStep = 0;
        frameEnd = System.currentTimeMillis();
        frameTime = frameEnd;
        frameStart = frameEnd;
        resetInput();
    }

    private void resetInput() {
        keyCursor = 0;
        scrollStartTime = 0L;
        // Position 33 is the first letter key on the on-screen keyboard.
        keyRow = 33;
        helpPage = 0;
        playerName = "";
        nameEdited = false;
    }

    // Linear interpolation from startValue towards endValue in 8.8 fixed point.
    private static int interpolate(long currentTime, long startTime, int duration, int startValue, int endValue) {
        // The elapsed fraction is kept in 8.8: halfway through a 10000 ms scroll from 208 to -350,
        // (5000 << 8) / 10000 = 128, (558 × 128) >> 8 = 279, and the result is 208 - 279 = -71.
        return startValue - (int)((startValue - endValue) * ((currentTime - startTime << 8) / duration) >> 8);
    }

    /**
     * The inherited line metrics are shifted by extraOffset, so a call with 0 leaves them as they
     * are; the item and menu indexes restart at 0 either way.
     */
    private final void setTextColor(int color, int extraOffset) {
        textColor = color;
        itemCursor = 0;
        menuIndex = 0;
        lineHeight += extraOffset;
        lineOffset += extraOffset;
        lineGap += extraOffset;
        updateCursorY();
    }

    /**
     * Both soft-key margins are 0, so labels sit flush with the screen edges.
     */
    private static int softKeyMarginX() {
        return 0;
    }

    private static int softKeyMarginY() {
        return 0;
    }

    /**
     * Each side is four vertical lines shrinking from 7 px to 1 px, forming an arrow. The left
     * arrow shows only when offset is above 0 and the right one only while offset is below
     * selected, so page 0 has no left arrow and page 8 of 8 has no right arrow.
     */
    private static void drawBrackets(Graphics g, int x1, int x2, int y, int color, int offset, int selected) {
        g.setColor(color);
        for (byte b = 0; b < 4; b++) {
            if (offset > 0) {
                g.drawLine(x1 - b, y + b, x1 - b, y + 6 - b);
            }
            if (offset < selected) {
                g.drawLine(x2 + b, y + b, x2 + b, y + 6 - b);
            }
        }
    }

    /**
     * The bar grows by 78 / total px per step, an integer: with 22 stages that is 3 px, so step 10
     * fills 30 px up from y 178. At the last two steps the full 78 px is drawn, which closes the
     * gap left by the rounding (3 × 22 = 66).
     */
    private void drawLoading(Graphics g, int current, int total) {
        if (current > total) {
            current = total;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        tmpString = loadingLabels[languageIndex];
        drawCentered(g, tmpString, 181, 8171164);
        g.setColor(124, 174, 156);
        if (current > total - 2) {
            g.fillRect(61, 100, 54, 78);
        } else {
            g.fillRect(61, 178 - 78 / total * current, 54, 78 / total * current);
        }
        g.drawImage(logoImg, 36, 5, Graphics.TOP | Graphics.LEFT);
        g.drawImage(loadingSkullImg, 61, 100, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The bar is half the screen wide and grows by barWidth / total px per step; with the 176 px
     * screen and 8 steps that is 11 px per step, while the outline always spans barWidth / total ×
     * total.
     */
    private void drawProgress(Graphics g, int current, int total) {
        int barWidth = screenWidth / 2;
        if (current > total) {
            current = total;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawTextAt(g, 0, 192, cuiStrings[42], true);
        g.setColor(12373137);
        g.fillRect(screenWidth / 2 - barWidth / 2, 148, barWidth / total * current, 4);
        g.setColor(8947848);
        g.drawRect(screenWidth / 2 - barWidth / 2, 148, barWidth / total * total, 4);
    }

    /**
     * The label is drawn four times, each shifted 1 px left, up, right or down, and then once at
     * its true place, which gives an outlined look. The quit key is checked here, so every screen
     * that shows this label can also end the app.
     */
    private void drawExitLabel(Graphics g) {
        byte[] outlineX = { -1, 0, 1, 0 };
        byte[] outlineY = { 0, -1, 0, 1 };
        resetGraphics(g);
        int defaultHeight = lineHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        int drawY = screenHeight - defaultHeight - softKeyMarginY();
        g.setColor(116, 186, 204);
        int i;
        for (i = 0; i < 4; i++) {
            drawText(g, exitLabels[languageIndex], outlineX[i] + screenWidth - g.getFont().stringWidth(exitLabels[languageIndex]) - softKeyMarginX(), outlineY[i] + drawY, 0);
        }
        drawText(g, exitLabels[languageIndex], screenWidth - g.getFont().stringWidth(exitLabels[languageIndex]) - softKeyMarginX(), drawY, 11184810);
        checkQuitKey();
    }

    // The right soft key requests leaving the application.
    private static void checkQuitKey() {
        if ((keyState & 0x200) == 512)
            quitRequested = true;
    }

    /**
     * Gameplay is handled first, in priority order: game over, then next level, then restart, then
     * an ordinary frame. Each of the first three returns without drawing the world.
     */
    private final void updateAndPaint(Graphics g) {
        int prevState = state;
        beginPaint(g);
        frameCounter++;
        if (prevState == 5) {
            if (gameOverRequested) {
                gameOverRequested = false;
                // The slot keeps the level reached. checkHighScore saves by itself when the score
                // places, so only the other branch saves here. resetState must come after
                // checkHighScore, because it zeroes the score being ranked.
                slotLevels[currentSlot] = currentLevel;
                if (checkHighScore()) {
                    nextState = 16;
                } else {
                    SaveManager.save();
                    nextState = 28;
                }
                startTransition();
                resetState();
                return;
            }
            if (nextLevelRequested) {
                nextLevelRequested = false;
                currentLevel++;
                // Going past level 5 wraps the slot back to level 0 and leads to state 32; any
                // other level is saved and leads to state 30 through the transition.
                if (currentLevel > 5) {
                    currentLevel = 0;
                    slotLevels[currentSlot] = currentLevel;
                    if (!checkHighScore())
                        SaveManager.save();
                    nextState = 32;
                    startTransition();
                } else {
                    slotLevels[currentSlot] = currentLevel;
                    SaveManager.save();
                    nextState = 30;
                    startTransition();
                }
                return;
            }
            // restartRequested reloads the current level through the load state 21.
            if (restartRequested) {
                startLevelLoad();
                return;
            }
            // Each normal gameplay frame clears pausedState, so a later hide can record state 5
            // again.
            pausedState = -1;
            resetGraphics(g);
            renderFrame(g);
            pollState();
            return;
        }
        switch (prevState) {
            // Case 33 has no break on purpose: it resets the timer and step and falls into case 2
            // within the same frame.
            case 33:
                setState(2);
                stateStart = System.currentTimeMillis();
                loadStep = 0;
            case 2:
                soundOnImg = null;
                soundOffImg = null;
                // One stage runs per frame, so the loading bar is redrawn between stages. When
                // loadAborted is set by a failed image load, hideNotify or resume, the stage
                // counter returns to 0 and loading starts again.
                drawLoading(g, loadStep, 22);
                drawExitLabel(g);
                if (loadAborted) {
                    loadStep = 0;
                    loadAborted = false;
                } else if (loadStep < 22) {
                    loadStage(loadStep);
                    if (loadAborted) {
                        loadStep = 0;
                        loadAborted = false;
                    } else {
                        loadStep++;
                    }
                } else if (loadStep >= 22 && !loadAborted) {
                    collectGarbage();
                    stateStart = System.currentTimeMillis();
                    setState(3);
                }
                return;
            // The four splash images are shown 1000 ms each from stateStart. After that the title
            // is drawn once and the state moves on: to the wait screen 36 when returnToTitle is
            // set, otherwise to the main menu through action -6, starting the music when musicOn
            // is 1.
            case 3:
                logoImg = null;
                loadingSkullImg = null;
                languageBgImg = null;
                languageFlagsImg = null;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (System.currentTimeMillis() < stateStart + stateDuration) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    firstSplash.draw(g, 0, 74);
                } else if (System.currentTimeMillis() < stateStart + stateDuration * 2L) {
                    g.setColor(51, 117, 201);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    secondSplash.draw(g, 0, 0);
                } else if (System.currentTimeMillis() < stateStart + stateDuration * 3L) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    thirdSplash.draw(g, 0, 0);
                } else if (System.currentTimeMillis() < stateStart + stateDuration * 4L) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    fourthSplash.draw(g, 8, 89);
                } else {
                    drawBackground(g);
                    resetGraphics(g);
                    drawTextAt(g, 2, screenHeight - 7, cuiStrings[37], false);
                    firstSplash = null;
                    secondSplash = null;
                    thirdSplash = null;
                    fourthSplash = null;
                    if (returnToTitle) {
                        setState(36);
                        return;
                    }
                    handleMenuAction(-6);
                    active = true;
                    musicPlaying = false;
                    if (musicOn == 1) {
                        musicPlaying = true;
                        playTrack(0, 1000000);
                    }
                }
                drawExitLabel(g);
                return;
            // Entering the main menu forgets the last high-score rank, then falls through to the
            // shared menu drawing.
            case 4:
                newHighRank = -1;
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 35:
            case 37:
                // The menu and its content screen are drawn before handleInput, so a selection
                // made this frame is acted on by the next frame's drawScreen.
                drawBackground(g);
                drawMenuLayout(g);
                handleInput();
                // saveStage and pendingStep count 1, 2, 3 across frames. The wait message is
                // painted at least once before the blocking save or music reload runs.
                if (saveStage > 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawTextAt(g, 0, 192, cuiStrings[42], true);
                    saveStage++;
                    if (saveStage == 3) {
                        SaveManager.save();
                        loadAborted = false;
                        saveStage = 0;
                    }
                }
                if (pendingStep > 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawTextAt(g, 0, 192, cuiStrings[42], true);
                    pendingStep++;
                    if (pendingStep == 3) {
                        releaseMusic();
                        collectGarbage();
                        loadMusic();
                        if (musicOn == 1) {
                            musicPlaying = true;
                            playTrack(0, 1000000);
                        }
                        pendingStep = 0;
                        setState(7);
                    }
                }
                return;
            // Level loading draws the level's intro text and an 8-step progress bar, running one
            // runLoadTask step per frame; when done it enters gameplay and clears
            // restartRequested.
            case 21:
                drawBackground(g);
                drawTextBlock(g, 0, 25, 65, screenHeight, 7, cuiStrings[50 + currentLevel], false, false);
                drawProgress(g, loadStep, 8);
                if (loadAborted) {
                    loadStep = 0;
                    loadAborted = false;
                    return;
                }
                if (loadStep < 8) {
                    runLoadTask(loadStep);
                    loadStep++;
                    return;
                }
                if (loadStep >= 8 && !loadAborted) {
                    collectGarbage();
                    setState(5);
                    restartRequested = false;
                }
                return;
            // Lasts one frame: it enters nextState, and when music is on it rebuilds the players
            // and restarts the track that startTransition stopped.
            case 23:
                collectGarbage();
                setState(nextState);
                if (musicOn == 1) {
                    releaseMusic();
                    collectGarbage();
                    loadMusic();
                    musicPlaying = true;
                    playTrack(0, 1000000);
                }
                drawExitLabel(g);
                return;
            // Each language row is rowHeight + 4 px tall from y 82, and the selected row is boxed.
            // Flags are 18 px frames laid side by side, so shifting the image left by 18 × lang
            // under an 18 by 14 clip shows each flag.
            case 27: {
                int rowHeight = lineHeight;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(languageBgImg, 0, 40, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImg, 36, 5, Graphics.TOP | Graphics.LEFT);
                resetGraphics(g);
                for (int lang = 0; lang < 5; lang++) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (languageIndex == lang) {
                        g.setColor(116, 186, 204);
                        g.fillRect(22, 82 + lang * (rowHeight + 4) - 3, 132, rowHeight + 4);
                        g.setColor(45, 94, 102);
                        g.drawRect(22, 82 + lang * (rowHeight + 4) - 3, 132, rowHeight + 4);
                        drawText(g, languageNames[lang], 75, 82 + lang * (rowHeight + 4), 0);
                    } else {
                        drawText(g, languageNames[lang], 75, 82 + lang * (rowHeight + 4), 8947848);
                    }
                    int flagSpriteY = 84 + lang * (rowHeight + 4) - 3;
                    g.setClip(28, flagSpriteY, 18, 14);
                    g.drawImage(languageFlagsImg, 28 - lang * 18, flagSpriteY, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                int softKeyY = screenHeight - rowHeight - softKeyMarginY();
                g.setColor(116, 186, 204);
                drawText(g, selectLabels[languageIndex], softKeyMarginX(), softKeyY, 11184810);
                drawText(g, exitLabels[languageIndex], screenWidth - g.getFont().stringWidth(exitLabels[languageIndex]) - softKeyMarginX(), softKeyY, 11184810);
                // Bits 0x1 and 0x2 step the choice down and up within 0 to 4 and clear keyPressed
                // so a held key moves it once.
                if (keyPressed == 1) {
                    if ((keyState & 0x1) == 1) {
                        keyPressed = 0;
                        if (languageIndex > 0)
                            languageIndex = (byte)(languageIndex - 1);
                    } else if ((keyState & 0x2) == 2) {
                        keyPressed = 0;
                        if (languageIndex < 4)
                            languageIndex = (byte)(languageIndex + 1);
                    }
                }
                if ((keyState & 0x10) == 16 || (keyState & 0x100) == 256) {
                    // state is set directly, so no menuTable row is looked up for state 34.
                    state = 34;
                    keyPressed = 0;
                    loadAborted = false;
                } else if ((keyState & 0x200) == 512) {
                    quitRequested = true;
                    return;
                }
                return;
            }
            // Sound choice screen: bit 0x100 turns music and effects off, bit 0x200 turns both on;
            // either one starts the loading state 2 with loadStep still 0 from loadTitleImages.
            case 34:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImg, 36, 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(soundOffImg, 4, viewHeight - 25, Graphics.TOP | Graphics.LEFT);
                g.drawImage(soundOnImg, viewWidth - 23, viewHeight - 25, Graphics.TOP | Graphics.LEFT);
                if (keyPressed == 1) {
                    if ((keyState & 0x100) == 256) {
                        // sfxOn and musicOn are switched together from this screen.
                        musicOn = 0;
                        sfxOn = 0;
                        keyPressed = 0;
                        state = 2;
                    } else if ((keyState & 0x200) == 512) {
                        musicOn = 1;
                        musicPlaying = true;
                        sfxOn = 1;
                        keyPressed = 0;
                        // Clearing keyState stops drawExitLabel on the loading screen from reading
                        // this same right-key press as a request to exit.
                        keyState = 0;
                        state = 2;
                    }
                }
                return;
            // Reached after a hide during loading or the splash; it waits for bit 0x100 and then
            // opens the main menu as the splash would have. Any other key is dropped.
            case 36:
                drawBackground(g);
                resetGraphics(g);
                drawTextAt(g, 2, screenHeight - 7, cuiStrings[37], false);
                if (keyPressed == 1) {
                    if ((keyState & 0x100) == 256) {
                        handleMenuAction(-6);
                        active = true;
                        musicPlaying = false;
                        if (musicOn == 1) {
                            musicPlaying = true;
                            playTrack(0, 1000000);
                        }
                    }
                    keyPressed = 0;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Start-up loading in stages 0 to 21, one per frame from case 2 of updateAndPaint. Stage 1
     * frees music, strings and images so a restarted load begins clean. Asset loads set
     * loadAborted on failure, which sends the caller back to stage 0.
     */
    private final void loadStage(int stage) {
        try {
            switch (stage) {
                case 0:
                    collectGarbage();
                    newSession();
                    break;
                case 1:
                    releaseMusic();
                    musicPlayers = null;
                    cuiStrings = null;
                    rawData = null;
                    releaseImages();
                    collectGarbage();
                    break;
                case 2:
                    collectGarbage();
                    worldTileset = loadImage("world0_tileset");
                    world2Tileset = loadImage("world2_tileset");
                    world3Tileset = loadImage("world3_tileset");
                    break;

                case 3:
                    saveMissing = false;
                    // saveMissing is cleared first, so a true value afterwards means
                    // SaveManager.load reported no save data, and the high-score tables go back to
                    // their defaults.
                    SaveManager.load();
                    if (saveMissing) {
                        resetHighScores();
                        break;
                    }
                    return;

                case 4:
                    try {
                        fontBig = new SpriteFont("fnt_b.png");
                        // Each font gets its own character map from GameData; a failure in any
                        // font only sets loadAborted, and the next frame restarts loading.
                        fontBig.setCharMap(GameData.bigFontChars, 15);
                    } catch (Exception e) {
                        loadAborted = true;
                    }
                    try {
                        fontSmall = new SpriteFont("fnt_s.png");
                        fontSmall.setCharMap(GameData.smallFontChars, 7);
                        fontChip = new SpriteFont("fnt_chip.png");
                        fontChip.setCharMap(GameData.chipFontChars, 7);
                    } catch (Exception e) {
                        loadAborted = true;
                    }
                    loadAnimImages();
                    break;

                case 5:
                    try {
                        // rawData holds the whole language file only while the 116 strings are
                        // decoded, and is dropped straight after.
                        cuiStrings = new String[116];
                        rawData = new byte[8000];
                        loadStrings(cuiStrings, languageIndex);
                        rawData = null;
                        collectGarbage();
                    } catch (Exception e) {
                        loadAborted = true;
                    }
                    break;

                case 6:
                    try {
                        firstSplash = new SpriteFont("playerone1.png");
                        firstSplash.setGrid(1, 1);
                        secondSplash = new SpriteFont("rgl.png");
                        secondSplash.setGrid(1, 1);
                    } catch (Exception e) {
                        loadAborted = true;
                    }
                    break;

                case 7:
                    try {
                        thirdSplash = new SpriteFont("rebellion.png");
                        thirdSplash.setGrid(1, 1);
                        fourthSplash = new SpriteFont("sogames.png");
                        fourthSplash.setGrid(1, 1);
                    } catch (Exception e) {
                        loadAborted = true;
                    }
                    break;

                case 8:
                    animsImg = loadImage("rt_anims");
                    break;

                case 9:
                    firingImg = loadImage("rt_firing");
                    break;

                case 10:
                    loadMenuImages();
                    break;

                case 11:
                    // spriteImgs follows GameData.spriteImageNames; the HUD, caption and menu
                    // markers later use entries 1, 5 and 9.
                    spriteImgs = new Image[GameData.spriteImageNames.length];
                    for (int i = 0; i < GameData.spriteImageNames.length; i++) {
                        spriteImgs[i] = loadImage(GameData.spriteImageNames[i]);
                    }
                    break;

                case 12:
                    collectGarbage();
                    break;

                case 13:
                    loadMusic();
                    break;

                case 22:
                    break;

                default: {
                    // Stages 14 to 21 each last at least 2500 ms, counted from the start of the
                    // stage.
                    long waitUntil = System.currentTimeMillis() + 2500L;
                    try {
                        // Stage 14 fills slots 0 to 31 and stage 21 slots 224 to 255, so the eight
                        // stages fill all 256 tile images with blank 16 by 16 images.
                        int slot = 32 * (stage - 14);
                        for (int j = 0; j < 32; j++) {
                            tileImgs[slot] = Image.createImage(16, 16);
                            slot++;
                            checkQuitKey();
                        }
                    } catch (Exception e) {}
                    // keep the loading screen up while still watching the exit key
                    while (System.currentTimeMillis() < waitUntil) {
                        checkQuitKey();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // loadStep is reset here and the caller then adds one, so loading resumes at stage 1.
            loadStep = 0;
        }
    }

    /**
     * Linear search on column 0 of menuTable; on a match menuIndex points at that row, otherwise
     * it is left as it was.
     */
    private static boolean findMenu(byte id) {
        for (int i = 0; i < menuTable.length; i++) {
            if (menuTable[i][0] == id) {
                menuIndex = (byte) i;
                return true;
            }
        }
        return false;
    }

    /**
     * A value of 0 or more is a state to enter; negative values are commands. -1 and -2 store the
     * chosen sound setting, -5 starts a new game, -6 opens the main menu, -7 picks a slot for a
     * new game, -8 resumes after a pause, -9 goes back to the main menu through the transition,
     * and -10 opens the load list.
     */
    private final void handleMenuAction(int e) {
        if (e >= 0) {
            itemCursor = 0;
            setState(e);
        } else {
            switch (e) {
                case -1:
                    if (sfxOn != itemCursor) {
                        sfxOn = itemCursor;
                    }
                    setState(7);
                    break;
                case -2:
                    if (musicOn != itemCursor) {
                        musicOn = itemCursor;
                        // Turning music off takes effect at once. Turning it on only sets
                        // pendingStep, so the player rebuild runs two frames later while the wait
                        // text is shown, and that path enters state 7.
                        if (musicOn == 0) {
                            stopMusic();
                            musicPlaying = false;
                            setState(7);
                        } else {
                            musicPlaying = true;
                            pendingStep = 1;
                        }
                    } else {
                        setState(7);
                    }
                    break;
                case -5:
                    currentLevel = 0;
                    // A name never typed defaults to PLR. After the name comparison sets
                    // cheatMarshall, every new game starts at cheatLevel.
                    if (!nameEdited) {
                        playerName = "PLR";
                    }
                    if (playerName.equals("MARSHALL")) {
                        cheatMarshall = true;
                    }
                    if (cheatMarshall) {
                        currentLevel = cheatLevel;
                    }
                    // A name equal to any of the three slot names gets the slot number added: HAWK
                    // in slot index 1 becomes HAWK2. Names of 8 or more characters are first cut
                    // to 7.
                    for (byte b = 0; b < 3; b++) {
                        if (playerName.equals(slotNames[b])) {
                            if (playerName.length() >= 8) {
                                playerName = playerName.substring(0, 7);
                            }
                            playerName += (currentSlot + 1);
                        }
                    }
                    slotNames[currentSlot] = playerName;
                    slotLevels[currentSlot] = 0;
                    // slotsUsed tops out at 3, matching the three slots that the menus handle.
                    if (slotsUsed < 3) {
                        slotsUsed++;
                    }
                    resetState();
                    isNewGame = true;
                    setState(31);
                    break;
                case -6:
                    resetInput();
                    setState(4);
                    break;
                case -7:
                    // With all three slots in use, state 19 is shown; otherwise the next empty
                    // slot is taken and name entry (state 12) opens.
                    if (slotsUsed >= 3) {
                        setState(19);
                        break;
                    }
                    currentSlot = slotsUsed;
                    setState(12);
                    break;
                case -8:
                    resumeFromPause();
                    break;
                case -9:
                    nextState = 4;
                    startTransition();
                    break;
                case -10:
                    // With no saved slots, state 25 is shown instead of the load list (state 6).
                    if (slotsUsed == 0) {
                        setState(25);
                        break;
                    }
                    setState(6);
                    break;
            }
        }
    }

    /**
     * Centres on the full screen width using the Graphics object's current platform Font, not the
     * sprite fonts.
     */
    private static void drawCentered(Graphics g, String text, int y, int color) {
        Font f = g.getFont();
        g.setColor(color);
        g.drawString(text, (screenWidth - f.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawTextAt(Graphics g, int x, int y, String text, boolean centered) {
        if (centered) {
            int width = fontSmall.stringWidth(text);
            fontSmall.drawString(g, text, screenWidth / 2 - width / 2, y);
        } else {
            fontSmall.drawString(g, text, x, y);
        }
    }

    // Draws '|' separated lines, revealing the current line one character every other frame.
    private final boolean typeText(Graphics g, int startLine, int x, int y, int maxHeight, int lineSpacing, String currentString) {
        int charIdx = 0;
        int lineCounter = 0;
        int linesVisible = maxHeight / lineSpacing;
        int c = y;
        if ((frameCounter & 0x1) == 0)
            typeTick++;
        try {
            // Each pass skips one line and its '|', placing charIdx at the start of line
            // startLine.
            for (; lineCounter < startLine; lineCounter++)
                charIdx += currentString.indexOf('|', charIdx) - charIdx + 1;
            for (int k = startLine; k < startLine + linesVisible; k++) {
                if (charIdx >= currentString.length())
                    return false;
                tmpString = currentString.substring(charIdx, currentString.indexOf('|', charIdx));
                int charWidth = currentString.indexOf('|', charIdx) - charIdx;
                if (charWidth > 0) {
                    if (k >= typeIndex) {

                        if (k == typeIndex) {
                            String temp = tmpString.substring(0, typeTick);
                            fontSmall.drawString(g, temp, x, c);
                            // When the shown count reaches the line length, typing moves on to the
                            // next line and typeTick starts again at 0.
                            if (charWidth == typeTick) {
                                typeTick = 0;
                                typeIndex++;
                            }
                            if ((frameCounter & 0x1) != 0) {
                                g.setColor(165, 248, 244);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.fillRect(x + fontSmall.stringWidth(temp), c + 6, 8, 2);
                            }
                            return true;
                        }
                        return true;
                    }
                    fontSmall.drawString(g, tmpString, x, c);
                }
                c += lineSpacing;
                charIdx += charWidth + 1;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Draws '|'-ended lines one lineSpacing apart, with fontChip when isSmall and fontSmall
     * otherwise. Lines at or below screenHeight - 7 are skipped to keep the soft-key row clear. It
     * returns false when the string runs out before maxHeight / lineSpacing lines; "A|B|" draws
     * two lines and then returns false.
     */
    private final boolean drawTextBlock(Graphics g, int startLine, int x, int y, int maxHeight, int lineSpacing, String currentString, boolean centered, boolean isSmall) {
        int charIdx = 0;
        int lineCounter = 0;
        int linesVisible = maxHeight / lineSpacing;
        int c = y;
        try {
            for (; lineCounter < startLine; lineCounter++)
                charIdx += currentString.indexOf('|', charIdx) - charIdx + 1;
            for (int k = startLine; k < startLine + linesVisible; k++) {
                if (charIdx >= currentString.length())
                    return false;
                tmpString = currentString.substring(charIdx, currentString.indexOf('|', charIdx));
                int charWidth = currentString.indexOf('|', charIdx) - charIdx;
                if (charWidth > 0) {
                    SpriteFont f = isSmall ? fontChip : fontSmall;
                    if (centered) {
                        int offset = f.stringWidth(tmpString);
                        if (c < screenHeight - 7)
                            f.drawString(g, tmpString, screenWidth / 2 - offset / 2, c);
                    } else if (c < screenHeight - 7) {
                        f.drawString(g, tmpString, x, c);
                    }
                }
                c += lineSpacing;
                charIdx += charWidth + 1;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Changing state always goes through here so that the matching menuTable row is selected and
     * the cursors, typing progress, selection flag and cutscene timer start fresh.
     */
    private final void setState(int newState) {
        state = newState;
        // If no menuTable row has this id, menuIndex keeps the previous row, and its layout and
        // key actions stay in effect.
        findMenu((byte)newState);
        itemCursor = 0;
        typeTick = 0;
        typeIndex = 0;
        menuCursor = 0;
        menuSelect = false;
        // The sound menus open with the current setting highlighted: item 0 for off, item 1 for
        // on.
        if (newState == 11) {
            itemCursor = (byte) musicOn;
        }
        if (newState == 10) {
            itemCursor = (byte) sfxOn;
        }
        updateCursorY();
        animTimer = 0L;
    }

    /**
     * Images are loaded from /res/<name>.png. A failure returns null and sets loadAborted, which
     * makes the loading loops restart from step 0.
     */
    private static final Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (Exception e) {
            loadAborted = true;
            return null;
        }
    }

    /**
     * Reads the current menuTable row: [1] is the title string, [7] and [8] are the item count and
     * layout, [6] the content screen, and [2] and [4] the left and right labels. A 0 in any of
     * these fields means that part is not drawn.
     */
    private final void drawMenuLayout(Graphics g) {
        short[] ptr = menuTable[menuIndex];
        drawPanel(g);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (ptr[1] != 0) {
            tmpString = cuiStrings[ptr[1]];
            int strWidth = fontBig.stringWidth(tmpString);
            fontBig.drawString(g, tmpString, screenWidth / 2 - strWidth / 2, 50);
        }
        resetGraphics(g);
        if (ptr[7] != 0) {
            switch (ptr[8]) {
                case 0:
                    // Layout 0 stacks the items 17 px apart from y 80. The item string ids sit at
                    // odd positions from 9, each followed by its action, which handleInput reads
                    // at 10 + 2 × itemCursor.
                    for (byte b = 0; b < ptr[7]; b++) {
                        tmpString = cuiStrings[ptr[9 + 2 * b]];
                        int strWidth = fontBig.stringWidth(cuiStrings[ptr[9 + 2 * b]]);
                        fontBig.drawString(g, tmpString, screenWidth / 2 - strWidth / 2, 80 + 17 * b);
                        if (itemCursor == b)
                            drawMenuItem(g, b, tmpString, -1);
                    }
                    break;
            }
        }
        short tmp = ptr[6];
        if (tmp != 0)
            drawScreen(g, tmp);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (ptr[2] != 0)
            drawTextAt(g, 2, -1 + screenHeight - 7, cuiStrings[ptr[2]], false);
        if (ptr[4] != 0) {
            tmpString = cuiStrings[ptr[4]];
            int strWidth = fontSmall.stringWidth(tmpString);
            // The right label is right-aligned with a 2 px margin from the screen edge.
            strWidth += 2;
            drawTextAt(g, screenWidth - strWidth, -1 + screenHeight - 7, tmpString, false);
        }
    }

    /**
     * Draws the content screen given by column 6 of the menuTable row and acts on menuSelect,
     * which handleInput set in the previous frame; several cases change state from here.
     */
    private final void drawScreen(Graphics g, int screenID) {
        drawPanel(g);
        resetGraphics(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (screenID) {
            case 1:
                try {
                    // The first frame only records the start time. The text then scrolls from the
                    // bottom of the screen to y -350 over 10 s, and once that time has passed the
                    // start resets so the scroll repeats.
                    if (scrollStartTime == 0L) {
                        scrollStartTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() < scrollStartTime + 10000L) {
                        drawTextBlock(g, 0, 0, interpolate(System.currentTimeMillis(), scrollStartTime, 10000, screenHeight, -350), 800, 11, cuiStrings[32], true, false);
                    } else {
                        scrollStartTime = 0L;
                    }
                } catch (Exception e) {}
                // The bottom 16 px are repainted after the text so scrolling lines never cover the
                // soft-key labels.
                g.setColor(1192754);
                g.fillRect(0, screenHeight - 16, screenWidth, 16);
                break;
            case 2: {
                // on-screen keyboard for entering the player name
                int rowY = 80;
                int colX = 20;
                // Positions 33 to 58 hold the letters, whose codes are key + 32; positions 59 and
                // 60 show codes 63 and 62, which handleInput treats as space and delete.
                keyCursor = keyRow;
                if (keyRow == 59) {
                    keyCursor = 63;
                }
                if (keyRow == 60) {
                    keyCursor = 62;
                }
                for (int key = 33; key < 59; key++) {
                    String letter = "" + (char)(key + 32);
                    int strWidth = fontBig.stringWidth(letter);
                    if (keyCursor == key) {
                        int boxWidth = fontBig.charWidth(key);
                        g.setColor(12373137);
                        g.drawRect(colX - 3 - (strWidth >> 1), rowY - 1, boxWidth + 6, 17);
                    }
                    fontBig.drawString(g, letter, colX - (strWidth >> 1), rowY);
                    // Keys are 18 px apart from x 20 and wrap once x passes viewWidth - 20, which
                    // gives 8 per row; that is why handleInput moves keyRow by 8 for up and down.
                    colX += 18;
                    if (colX > viewWidth - 20) {
                        rowY += 17;
                        colX = 20;
                    }
                }
                // The two edit keys follow the letters on the last row, code 63 first, matching
                // keyRow positions 59 and 60.
                for (int key = 63; key >= 62; key--) {
                    String letter = "" + (char)(key + 32);
                    int strWidth = fontBig.stringWidth(letter);
                    if (keyCursor == key) {
                        int boxWidth = fontBig.charWidth(key);
                        g.setColor(12373137);
                        g.drawRect(colX - 3 - (strWidth >> 1), rowY - 1, boxWidth + 6, 17);
                    }
                    fontBig.drawString(g, letter, colX - (strWidth >> 1), rowY);
                    colX += 18;
                }
                int nameY = viewHeight - 50;
                int nameWidth = fontBig.stringWidth(playerName);
                fontBig.drawString(g, playerName, viewWidth / 2 - nameWidth / 2, nameY + 5);
                break;
            }
            case 3:
                tmpString = "ROGUE TROOPER|PUBLISHED BY EXAMPLE PUBLISHING|VERSION 2.0.2|" + cuiStrings[33];
                drawTextBlock(g, 0, 0, 80, screenHeight, 8, tmpString, true, false);
                break;
            case 4:
                // Help pages 0 to 8 map to strings 22 to 30; the page arrows blink on a two-frame
                // cycle.
                drawTextBlock(g, 0, 0, 80, screenHeight, 8, cuiStrings[22 + helpPage], true, false);
                if ((frameCounter >> 1 & 0x1) != 0)
                    drawBrackets(g, screenWidth / 2 - 8, screenWidth / 2 + 8, screenHeight - 10, 16777215, helpPage, 8);
                break;
            case 5:
                // Only the top five entries of the high-score table are listed.
                for (byte b = 0; b < 5; b++) {
                    fontBig.drawString(g, highNames[b], 8, 80 + 17 * b + 1);
                    fontBig.drawString(g, "" + highScores[b], 130, 80 + 17 * b + 1);
                }
                break;
            case 6:
            case 7:
                // menuCursor wraps within the used slots; with no slots at all the screen switches
                // to name entry instead.
                if (menuCursor < 0)
                    menuCursor = slotsUsed - 1;
                if (menuCursor > slotsUsed - 1)
                    menuCursor = 0;
                if (slotsUsed == 0) {
                    setState(12);
                    break;
                }
                for (byte b = 0; b < slotsUsed; b++) {
                    tmpString = slotNames[b];
                    int strWidth = fontBig.stringWidth(tmpString);
                    fontBig.drawString(g, tmpString, screenWidth / 2 - strWidth / 2, 80 + 17 * b);
                    if (b == menuCursor)
                        drawMenuItem(g, b, tmpString, -1);
                }
                // The numbers 1. to 3. are always drawn, even beside empty slots.
                for (byte b = 0; b < 3; b++) {
                    tmpString = "" + (b + 1) + ".";
                    fontBig.drawString(g, tmpString, 22, 80 + 17 * b);
                }
                if (screenID == 7) {
                    tmpString = cuiStrings[35];
                    int strWidth = fontBig.stringWidth(tmpString);
                    fontBig.drawString(g, tmpString, screenWidth / 2 - strWidth / 2, 148);
                }
                // Screen 6 loads the chosen slot: resetState clears the score, the slot's level
                // becomes currentLevel and the level intro (state 13) opens. Screen 7 only records
                // the slot and opens state 26.
                if (menuSelect)
                    if (screenID == 6) {
                        resetState();
                        currentSlot = menuCursor;
                        loadSlotLevel();
                        isNewGame = false;
                        setState(13);
                    } else {
                        currentSlot = menuCursor;
                        setState(26);
                    }
                break;
            case 8:
                drawTextBlock(g, 0, 0, 80, screenHeight, 8, cuiStrings[36], true, false);
                break;
            case 9:
                clampMenuCursor(3);
                menuLines[0] = cuiStrings[8];
                menuLines[1] = cuiStrings[34];
                menuLines[2] = cuiStrings[14] + " ";
                if (sfxOn == 0) {
                    menuLines[2] = menuLines[2] + cuiStrings[17];
                } else {
                    menuLines[2] = menuLines[2] + cuiStrings[18];
                }
                drawOptions(g, 3);
                // Item 0 returns to gameplay and item 1 opens state 35; item 2 toggles sfxOn, and
                // turning it off also stops any playing track.
                if (menuSelect)
                    if (menuCursor == 0) {
                        setState(5);
                    } else if (menuCursor == 1) {
                        setState(35);
                    } else if (sfxOn == 0) {
                        sfxOn = 1;
                    } else {
                        sfxOn = 0;
                        stopMusic();
                    }
                break;
            case 10:
                // Only one item exists here, so menuCursor is held at 0.
                if (menuCursor < 0)
                    menuCursor = 0;
                if (menuCursor == 1)
                    menuCursor = 0;
                menuLines[0] = cuiStrings[8];
                drawOptions(g, 1);
                if (menuSelect)
                    resumeFromPause();
                break;
            case 11:
                clampMenuCursor(1);
                menuLines[0] = cuiStrings[40];
                drawOptions(g, 1);
                if (menuSelect)
                    if (checkHighScore()) {
                        setState(16);
                    } else {
                        setState(4);
                    }
                break;
            case 12:
                bonusUntil = 0L;
                g.setColor(0);
                g.fillRect(0, 0, viewWidth, viewHeight);
                // This screen reads the direction bits itself, each mapped to one fixed box, and
                // clears keyPressed, so handleInput later in the frame does not also step
                // menuCursor.
                if (keyPressed == 1)
                    if ((keyState & 0x1) == 1) {
                        keyPressed = 0;
                        menuCursor = 0;
                    } else if ((keyState & 0x2) == 2) {
                        keyPressed = 0;
                        menuCursor = 3;
                    } else if ((keyState & 0x4) == 4) {
                        keyPressed = 0;
                        menuCursor = 1;
                    } else if ((keyState & 0x8) == 8) {
                        keyPressed = 0;
                        menuCursor = 2;
                    }
                // Actor.recallHelper(true) is used here as a check: when it returns false while
                // the helper is deployed, the label becomes string 90 and choosing item 1 does
                // nothing.
                if (PlayerState.helperDeployed) {
                    if (!Actor.recallHelper(true)) {
                        menuLines[1] = cuiStrings[90];
                    } else {
                        menuLines[1] = cuiStrings[46];
                    }
                } else {
                    menuLines[1] = cuiStrings[45];
                }
                // Item 3 only works when upgradeLevel is exactly 22; its label changes to match.
                if (PlayerState.upgradeLevel == 22) {
                    menuLines[3] = cuiStrings[47];
                } else {
                    menuLines[3] = cuiStrings[48];
                }
                if (isMarshallMode) {
                    menuLines[2] = cuiStrings[68];
                } else if (PlayerState.mode != 5) {
                    menuLines[2] = cuiStrings[49];
                } else {
                    menuLines[2] = cuiStrings[65];
                }
                menuLines[0] = cuiStrings[8] + "|";
                g.setColor(165, 248, 244);
                // The highlight box is drawn before abilitiesImg, so the image is laid over it;
                // the box positions come from the GameData ability tables.
                g.fillRect(9 + GameData.abilityBoxX[menuCursor], 25 + GameData.abilityBoxY[menuCursor], GameData.abilityBoxW[menuCursor], GameData.abilityBoxH[menuCursor]);
                g.drawImage(abilitiesImg, 9, 25, Graphics.TOP | Graphics.LEFT);
                for (byte b = 0; b < 4; b++) {
                    tmpString = menuLines[b] + "|";
                    boolean useChipFont = true;
                    // The highlighted item is drawn in fontSmall and the rest in the chip font.
                    if (menuCursor == b)
                        useChipFont = false;
                    drawTextBlock(g, 0, GameData.abilityLabelX[b], 25 + GameData.abilityLabelY[b], screenHeight, 7, tmpString, false, useChipFont);
                }
                if (menuSelect)
                    switch (menuCursor) {
                        case 1:
                            if (PlayerState.helperDeployed && !Actor.recallHelper(true))
                                break;
                            if (PlayerState.helperDeployed) {
                                Actor.recallHelper(false);
                                setState(5);
                                break;
                            }
                            Actor.deployHelper();
                            setState(5);
                            break;
                        case 2:
                            if (isMarshallMode)
                                break;
                            // From any mode other than 5 or 6, item 2 switches to mode 5, which
                            // renderFrame draws as the radar; from mode 5 it goes back to mode 2.
                            // Mode 6 blocks both. Setting captionUntil to the current game time
                            // hides any caption straight away.
                            if (PlayerState.mode != 5 && PlayerState.mode != 6) {
                                PlayerState.altMode = false;
                                PlayerState.mode = 5;
                                Actor.refreshAll();
                                captionUntil = getGameTime();
                                setState(5);
                                break;
                            }
                            if (PlayerState.mode != 6) {
                                PlayerState.mode = 2;
                                Actor.refreshAll();
                                setState(5);
                            }
                            break;
                        case 3:
                            // Item 3 needs upgradeLevel 22 and a mode other than 6; it sets
                            // altMode and leaves radar mode if that was active.
                            if (PlayerState.upgradeLevel != 22)
                                break;
                            if (PlayerState.mode == 6)
                                break;
                            PlayerState.altMode = true;
                            if (PlayerState.mode == 5)
                                PlayerState.mode = 2;
                            Actor.refreshAll();
                            captionUntil = getGameTime();
                            setState(5);
                            break;
                        default:
                            setState(5);
                            break;
                    }
                break;
            case 13:
                tmpString = cuiStrings[57] + "||";
                tmpString += cuiStrings[97] + " " + damageTaken + "|";
                tmpString += cuiStrings[96] + " " + energyCollected + "|";
                tmpString += cuiStrings[95] + " " + shotsFired + "|";
                tmpString += cuiStrings[98] + " " + shotsHit + "|";
                drawTextBlock(g, 0, 25, 65, screenHeight, 7, tmpString, false, false);
                if (menuSelect)
                    setState(13);
                break;
            case 14:
                // With cheatMarshall set, the intro text appears in one piece instead of being
                // typed out, and cheatLevel overrides currentLevel every frame.
                if (cheatMarshall)
                    currentLevel = cheatLevel;
                if (cheatMarshall) {
                    drawTextBlock(g, 0, 25, 65, screenHeight, 7, cuiStrings[50 + currentLevel], false, false);
                } else {
                    typeText(g, 0, 25, 65, viewHeight, 7, cuiStrings[50 + currentLevel]);
                }
                if (menuSelect) {
                    startLevelLoad();
                    // A new game sets saveStage so its slot is saved during load step 3.
                    if (isNewGame)
                        saveStage = 1;
                }
                break;
            case 15:
            case 16: {
                int finished = 0;
                long skipTo = 0L;
                animTimer += 50L;
                // Script entries are kind, x, y, start, end, width, height, plus a string id when
                // kind is 99. Times are in 500 ms units, and the list ends at -1.
                short[] intro = (screenID == 15) ? GameData.introScript : GameData.endingScript;
                int j = 0;
                // entries: kind, x, y, start, end (-1 = open ended), width, height[, text id]
                while (intro[j] != -1) {
                    long startTime = intro[j + 3] * 500;
                    long endTick = intro[j + 4];
                    long now = animTimer;
                    long endTime;
                    // An open-ended entry stays visible for 2000 ms past the current time, and
                    // once it has started the script counts as finished.
                    if (endTick == -1L) {
                        endTime = animTimer + 2000L;
                        if (now > startTime)
                            finished = 1;
                    } else {
                        endTime = endTick * 500L;
                    }
                    short boxX = intro[j + 1];
                    short boxY = intro[j + 2];
                    if (intro[j] == 99) {
                        if (now > startTime && now < endTime) {
                            skipTo = endTime;
                            // Brightness ramps up over the first 765 ms and down over the last 765
                            // ms; dividing by 3 maps that to 0 to 255, so 300 ms after the start
                            // gives grey 100.
                            long fade = now < startTime + 765 ? now - startTime : now > endTime - 765 ? endTime - now : 765;
                            int fadeColor = (int)(fade / 3L) & 0xFF;
                            g.setColor(fadeColor, fadeColor, fadeColor);
                            g.fillRect(boxX, boxY, intro[j + 5], intro[j + 6]);
                            g.setColor(0);
                            g.drawRect(boxX, boxY, intro[j + 5], intro[j + 6]);
                            drawTextBlock(g, 0, boxX + 2, boxY + 2, screenHeight, 7, cuiStrings[intro[j + 7]], false, true);
                        }
                        j += 8;
                        continue;
                    }
                    short imageIndex = intro[j];
                    if (now > startTime && now < endTime) {
                        long fade = now < startTime + 765 ? now - startTime : now > endTime - 765 ? endTime - now : 765;
                        int fadeColor = (int)(fade / 3L) & 0xFF;
                        try {
                            g.setColor(fadeColor, fadeColor, fadeColor);
                            g.fillRect(boxX, boxY, intro[j + 5], intro[j + 6]);
                            g.drawImage(cutsceneImgs[imageIndex], boxX, boxY, 0);
                        } catch (Exception exception) {}
                    }
                    j += 7;
                }
                // Selecting before the end jumps the timer to the end of the text box showing now.
                // Once finished, screen 15 moves on to state 13 while screen 16 stays where it is.
                if (menuSelect) {
                    menuSelect = false;
                    if (finished == 1) {
                        if (screenID == 15)
                            setState(13);
                        break;
                    }
                    animTimer = skipTo;
                }
                break;
            }
            case 17:
                clampMenuCursor(2);
                menuLines[0] = cuiStrings[2];
                menuLines[1] = cuiStrings[1];
                drawOptions(g, 2);
                // Item 0 opens the main menu and item 1 opens state 12.
                if (menuSelect) {
                    if (menuCursor == 0)
                        setState(4);
                    if (menuCursor == 1)
                        setState(12);
                }
                break;
            case 18:
                clampMenuCursor(2);
                menuLines[0] = cuiStrings[2];
                menuLines[1] = cuiStrings[1];
                drawOptions(g, 2);
                if (menuSelect) {
                    if (menuCursor == 0)
                        setState(4);
                    if (menuCursor == 1)
                        quitRequested = true;
                }
                break;
            case 19:
                clampMenuCursor(2);
                menuLines[0] = cuiStrings[2];
                menuLines[1] = cuiStrings[1];
                drawOptions(g, 2);
                if (menuSelect) {
                    if (menuCursor == 0)
                        setState(18);
                    // Item 1 returns to the main menu through the transition and clears any paused
                    // state.
                    if (menuCursor == 1) {
                        pausedState = -1;
                        nextState = 4;
                        startTransition();
                    }
                }
                break;
            default:
                break;
        }
        endPaint(g);
    }

    private final int loadResource(byte[] buffer, String filename) {
        try {
            InputStream is =
                getClass().getResourceAsStream("/res/" + filename);
            // Returns 0 on success and -1 when the resource is missing. A failed read returns -3,
            // including a file shorter than the buffer, since readFully then throws; the stream is
            // closed either way. Anything else returns -4.
            if (null == is)
                return -1;
            DataInputStream dis = new DataInputStream(is);
            try {
                dis.readFully(buffer);
                dis.close();
                return 0;
            } catch (Exception e) {
                dis.close();
                return -3;
            }
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Items are centred 17 px apart from y 80 and the markers follow menuCursor, which the callers
     * keep within 0 to count - 1.
     */
    private final void drawOptions(Graphics g, int count) {
        for (byte b = 0; b < count; b++) {
            int strWidth = fontBig.stringWidth(menuLines[b]);
            fontBig.drawString(g, menuLines[b], screenWidth / 2 - strWidth / 2, 80 + 17 * b);
        }
        drawMenuItem(g, menuCursor, menuLines[menuCursor], -1);
    }

    /**
     * The language code picks cUItext_<code>.bin. The file holds 116 entries, each a little-endian
     * 16-bit length followed by that many bytes, decoded with the platform's default encoding. A
     * read error stops decoding, leaving the remaining entries null.
     */
    private final void loadStrings(String[] dest, int language) {
        String[] langCodes = { "en", "fr", "it", "de", "es", "nl", "pt" };
        int i = 0;
        loadResource(rawData, "cUItext_" + langCodes[language] + ".bin");
        try {
            // each entry is a little-endian length followed by that many bytes
            for (byte b = 0; b < 116; b++) {
                short strLen = readShortLE(rawData, i);
                i += 2;
                dest[b] = new String(rawData, i, strLen);
                i += strLen;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Little-endian: bytes 0x05, 0x01 give 5 + (1 << 8) = 261.
     */
    private static short readShortLE(byte[] buffer, int offset) {
        int b1 = buffer[offset] & 0xFF;
        int b2 = buffer[offset + 1] & 0xFF;
        return (short)(b1 + (b2 << 8));
    }

    public static int getScreenHeight() {
        return gameHeight;
    }

    public static int getScreenWidth() {
        return gameWidth;
    }

    /**
     * Called when the canvas is hidden. Setting loadAborted makes any running load start over, and
     * the players are stopped and closed. Nothing further happens unless the game is active; in
     * that case the thread is also stopped at the end.
     */
    public final void hideNotify() {
        loadAborted = true;
        if (active) {
            stopMusic();
            releaseMusic();
            System.gc();
            System.gc();
            keyPressed = 0;
            clearFlags();
            // Loading and splash states return to the title later. Gameplay pauses to 18.
            // Level-load and transition states set pauseRequested, so the next gameplay frame opens
            // the pause menu. Other menus pause to 24. pausedState is written only when empty, so
            // a second hide keeps the first state.
            switch (state) {
                case 2:
                case 3:
                case 18:
                case 27:
                case 33:
                case 34:
                    returnToTitle = true;
                    break;
                case 5:
                    if (pausedState == -1) {
                        pausedState = state;
                        setState(18);
                    }
                    break;
                case 21:
                case 22:
                case 23:
                    pauseRequested = true;
                    break;
                default:
                    if (pausedState == -1) {
                        pausedState = state;
                        setState(24);
                    }
                    break;
            }
            active = false;
            stopThread();
        }
    }

    /**
     * Does nothing while a pause is already recorded; otherwise effects are cleared, the track
     * stopped and the pause menu (state 18) opened.
     */
    private final void openPauseMenu() {
        if (pausedState != -1)
            return;
        clearFlags();
        stopMusic();
        setState(18);
    }

    /**
     * Same guard as openPauseMenu, but opens the abilities screen (state 29).
     */
    private final void openAbilities() {
        if (pausedState != -1)
            return;
        clearFlags();
        stopMusic();
        setState(29);
    }

    /**
     * The players are rebuilt because hideNotify closed them; the track restarts only if
     * musicPlaying is set. The paused state is restored before pausedState is cleared.
     */
    private final void resumeFromPause() {
        releaseMusic();
        collectGarbage();
        loadMusic();
        if (musicPlaying)
            playTrack(0, 1000000);
        setState(pausedState);
        active = true;
        pausedState = -1;
    }

    /**
     * loadAborted is always set, so a load in progress restarts; music and the thread are brought
     * back only if the game was inactive.
     */
    public final void resume() {
        loadAborted = true;
        if (!active) {
            active = true;
            loadMusic();
            startThread();
        }
    }

    /**
     * Stops the music, halts the loop and drops all images, fonts, strings and tiles so their
     * memory can be reclaimed.
     */
    public final void destroy() {
        stopMusic();
        running = false;
        active = false;
        collectGarbage();
        stopThread();
        firstSplash = null;
        logoImg = null;
        missionImg = null;
        abilitiesImg = null;
        secondSplash = null;
        thirdSplash = null;
        fourthSplash = null;
        mainMenuImg = null;
        fontSmall = null;
        fontChip = null;
        for (int i = 0; i < 256; i++) {
            tileImgs[i] = null;
        }
        clearArrays();
        fontBig = null;
        cuiStrings = null;
        releaseImages();
        spriteImgs = null;
        animsImg = null;
        firingImg = null;
        releaseMusic();
    }

    private void pollState() {
        pollInput();
    }

    /**
     * Runs only in gameplay. A pending pause request wins. keyState is compared for equality, so
     * these actions fire only when exactly that one bit is set. Bit 0x200 leaves radar mode 5 for
     * mode 2, or opens the abilities screen unless the mode is 6 or 3, first switching mode 4 back
     * to 2.
     */
    private synchronized void pollInput() {
        if (state == 5) {
            if (pauseRequested) {
                pauseRequested = false;
                openPauseMenu();
                return;
            }
            if (keyState == 256 && keyPressed == 1) {
                openPauseMenu();
                keyPressed = 0;
                return;
            }
            if (keyState == 512 && keyPressed == 1) {
                keyPressed = 0;
                if (PlayerState.mode == 5) {
                    PlayerState.mode = 2;
                    Actor.refreshAll();
                    setState(5);
                    return;
                }
                if (PlayerState.mode != 6 && PlayerState.mode != 3) {
                    if (PlayerState.mode == 4) {
                        Actor.refreshAll();
                        PlayerState.mode = 2;
                    }
                    openAbilities();
                }
                return;
            }
        }
    }

    /**
     * Two collection requests and a 500 ms sleep; every load stage that calls this takes at least
     * that long.
     */
    private static void collectGarbage() {
        try {
            System.gc();
            System.gc();
            Thread.sleep(500L);
        } catch (Exception exception) {
        }
    }

    /**
     * Loops for as long as the inherited runner field refers to this thread; a quit request calls
     * midlet.exit and ends the loop.
     */
    public final void run() {
        gameThread = Thread.currentThread();
        while (gameThread == runner) {
            waitFrame();
            if (quitRequested) {
                midlet.exit();
                break;
            }
        }
    }

    // Repaints and sleeps so that a frame takes at least 50 ms.
    private void waitFrame() {
        frameStart = System.currentTimeMillis();
        // repaint only queues the paint, so frameTime measures the request, not the paint itself.
        // A 20 ms request leads to a 30 ms sleep, while 50 ms or more only yields.
        repaint(0, 0, screenWidth, screenHeight);
        frameEnd = System.currentTimeMillis();
        frameTime = frameEnd - frameStart;
        try {
            if (frameTime < 50L) {
                Thread.sleep(50L - frameTime);
            } else {
                Thread.yield();
            }
        } catch (Exception exception) {}
    }

    public final void paint(Graphics g) {
        if (running)
            updateAndPaint(g);
    }

    /**
     * Handles one key press per frame for menuTable screens, then clears keyPressed so a held key
     * does not repeat. The row's content id in column 6 picks per-screen behaviour; otherwise
     * cursor moves apply to both menuCursor and itemCursor.
     */
    private final void handleInput() {
        short[] ptr = menuTable[menuIndex];
        short tmp = ptr[6];
        menuSelect = false;
        if (keyPressed == 1) {
            if ((keyState & 0x1) == 1) {
                switch (tmp) {
                    case 2:
                        // On the keyboard, up and down move a whole row of 8 only if the result
                        // stays within positions 33 to 60.
                        if (keyRow - 8 >= 33)
                            keyRow -= 8;
                        break;
                    default:
                        break;
                }
                menuCursor--;
                itemCursor--;
                // itemCursor wraps using the item count stored in the current menuTable row.
                if (itemCursor < 0)
                    itemCursor = (byte)(menuTable[menuIndex][7] - 1);
            } else if ((keyState & 0x2) == 2) {
                switch (tmp) {
                    case 2:
                        if (keyRow + 8 <= 60)
                            keyRow += 8;
                        break;
                    default:
                        menuCursor++;
                        break;
                }
                itemCursor++;
                if (itemCursor > menuTable[menuIndex][7] - 1)
                    itemCursor = 0;
            } else if ((keyState & 0x4) == 4) {
                // Left and right also move cheatLevel within 0 to 5 when cheatMarshall is set, on
                // any menu screen.
                if (cheatMarshall && cheatLevel > 0)
                    cheatLevel--;
                switch (tmp) {
                    case 2:
                        if (keyRow > 33)
                            keyRow--;
                        break;
                    case 4:
                        if (helpPage > 0)
                            helpPage--;
                        break;
                }
            } else if ((keyState & 0x8) == 8) {
                if (cheatMarshall && cheatLevel < 5)
                    cheatLevel++;
                switch (tmp) {
                    case 2:
                        if (keyRow + 1 <= 60)
                            keyRow++;
                        break;
                    case 4:
                        if (helpPage < 8)
                            helpPage++;
                        break;
                }
            } else if ((keyState & 0x10) == 16) {
                switch (tmp) {
                    case 1:
                        break;
                    case 2:
                        // Code 63 adds a space and code 62 deletes the last character; letters are
                        // appended while the name is under 8 characters and mark it as edited.
                        if (keyCursor == 63) {
                            if (playerName.length() < 8)
                                playerName += " ";
                            break;
                        }
                        if (keyCursor == 62) {
                            String name = "";
                            for (int i = 0; i < playerName.length() - 1; i++)
                                name = name + playerName.charAt(i);
                            playerName = name;
                            break;
                        }
                        if (playerName.length() < 8) {
                            playerName += (char)(keyCursor + 32);
                            nameEdited = true;
                        }
                        break;
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        // List screens only raise menuSelect; drawScreen carries out the choice on
                        // the next frame.
                        menuSelect = true;
                        break;
                    default:
                        // Other screens run the row's left action in column 3, or for layout 0 the
                        // action paired with the highlighted item. In main menu row 0, item 0
                        // gives action -10, read at index 10.
                        if (ptr[3] != 0)
                            handleMenuAction(ptr[3]);
                        else if (ptr[8] == 0) {
                            short val = ptr[10 + itemCursor * 2];
                            if (val != 0)
                                handleMenuAction(val);
                        }
                        break;
                }
            } else if ((keyState & 0x100) == 256) {
                // Bit 0x100 raises menuSelect on every screen except the keyboard, and runs an
                // action only when the row has a left label in column 2.
                if (2 != tmp)
                    menuSelect = true;
                if (ptr[2] != 0) {
                    if (ptr[3] == 0) {
                        if (ptr[8] == 0) {
                            short val = ptr[10 + itemCursor * 2];
                            if (val != 0)
                                handleMenuAction(val);
                        }
                    } else {
                        handleMenuAction(ptr[3]);
                    }
                }
            } else if ((keyState & 0x200) == 512 &&
                ptr[4] != 0) {
                // Bit 0x200 runs the right action in column 5 only when the row has a right label
                // in column 4.
                if (ptr[5] != 0)
                    handleMenuAction(ptr[5]);
            }
        }
        keyPressed = 0;
    }

    private static void loadSlotLevel() {
        currentLevel = slotLevels[currentSlot];
    }

    /**
     * loadStep goes back to 0 and the track stops; state 23 then enters nextState on the next
     * frame.
     */
    private void startTransition() {
        loadStep = 0;
        setState(23);
        stopMusic();
    }

    /**
     * Level loading starts from step 0 with the music off; case 21 of updateAndPaint runs the
     * steps.
     */
    private void startLevelLoad() {
        loadStep = 0;
        stopMusic();
        musicPlaying = false;
        setState(21);
    }

    /**
     * Steps 0 to 3 do the work; steps 4 to 7 do nothing, and the progress bar still fills for
     * them.
     */
    private final void runLoadTask(int step) {
        try {
            switch (step) {
                case 0:
                    tileMap = null;
                    reloadMap();
                    break;

                case 1:
                    collectGarbage();
                    break;

                case 2:
                    try {
                        // Levels 0 and 1 use the first tileset, levels 2 and 5 the second, and
                        // levels 3 and 4 the third.
                        switch (currentLevel) {
                            case 0:
                            case 1:
                                TileMap.setTileset(worldTileset);
                                break;
                            case 2:
                            case 5:
                                TileMap.setTileset(world2Tileset);
                                break;
                            default:
                                TileMap.setTileset(world3Tileset);
                                break;
                        }
                    } catch (Exception exception) {}

                    loadLevelAssets();
                    break;

                case 3:
                    // Only a new game sets saveStage, and its slot is saved here. A failed save
                    // sets saveStage back to 1 and resets the step counter.
                    if (saveStage > 0)
                        try {
                            SaveManager.save();
                            saveStage = 0;
                        } catch (Exception e2) {
                            System.out.println("Error saving");
                            saveStage = 1;
                            loadStep = 0;
                        }
                    break;
            }
        } catch (Exception exception) {
            loadAborted = true;
        }
    }

    /**
     * Only the top five entries are reset, from the default tables.
     */
    private static void resetHighScores() {
        for (byte b = 0; b < 5; b++) {
            highNames[b] = defaultNames[b];
            highScores[b] = defaultScores[b];
        }
    }

    /**
     * The score must beat the fifth entry; ties do not count. With scores 8000, 7500, 7000, 5000,
     * 3000, a score of 6000 first beats index 3: 5000 moves to index 4, 3000 drops out, and 6000
     * goes in at 3 under the current slot's name. The table is saved at once.
     */
    private static boolean checkHighScore() {
        newHighRank = -1;
        if (score > highScores[4]) {
            for (byte b = 0; b < 5; b++) {
                if (score > highScores[b]) {
                    for (byte b1 = 4; b1 > b; b1--) {
                        highScores[b1] = highScores[b1 - 1];
                        highNames[b1] = highNames[b1 - 1];
                    }
                    highScores[b] = score;
                    highNames[b] = slotNames[currentSlot];
                    newHighRank = b;
                    SaveManager.save();
                    return true;
                }
            }
        }
        return false;
    }

    private static void updateCursorY() {
        // The cursor row sits 17 px apart from y 80, the same spacing the menus use for items.
        cursorY = 80 + 17 * itemCursor;
    }

    /**
     * Wraps menuCursor: -1 becomes count - 1, and count or more becomes 0.
     */
    private static void clampMenuCursor(int i) {
        if (menuCursor < 0)
            menuCursor = i - 1;
        if (menuCursor >= i)
            menuCursor = 0;
    }

    /**
     * Draws two 8 by 7 markers cut from spriteImgs[1] on both sides of the text, plus a 2 px
     * underline 15 px below the item's top; x of -1 means centred on the screen.
     */
    private void drawMenuItem(Graphics g, int itemIndex, String text, int x) {
        if (x == -1)
            x = screenWidth / 2;
        g.setColor(16777215);
        int strWidth = fontBig.stringWidth(text);
        int drawX = x - strWidth / 2;
        drawX -= 10;
        int drawY = 6 + (80 + 17 * itemIndex);
        g.setClip(drawX, drawY, 8, 7);
        g.drawImage(spriteImgs[1], drawX, drawY - 32, Graphics.TOP | Graphics.LEFT);
        drawX = x + strWidth / 2;
        drawX += 2;
        drawY = 6 + (80 + 17 * itemIndex);
        g.setClip(drawX, drawY, 8, 7);
        g.drawImage(spriteImgs[1], drawX - 8, drawY - 32, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(12373137);
        g.fillRect(x - strWidth / 2, 15 + (80 + 17 * itemIndex), strWidth, 2);
    }

    public static void playSfx(byte value) {
        // Effects are gated by sfxOn, while the looping track 0 is started only when musicOn is 1.
        if (sfxOn == 1)
            playTrack(value, 250);
    }

    /**
     * The three chunks come from the M_NE pack at this level's offsets. The map is read into
     * spriteBuffer and handed to TileMap.loadMap before the actor chunk overwrites the same
     * buffer, while the layer data goes straight into TileMap.layerData. The player is then reset,
     * effects cleared and pending game-over and restart flags dropped.
     */
    private final void loadLevelAssets() {
        loadSpriteData(spriteBuffer, false, GameData.mapOffsets[currentLevel], 0, "M_NE");
        TileMap.loadMap(spriteBuffer);
        loadSpriteData(TileMap.layerData, false, GameData.layerOffsets[currentLevel], 0, "M_NE");
        loadSpriteData(spriteBuffer, false, GameData.actorOffsets[currentLevel], 0, "M_NE");
        Actor.loadActors(spriteBuffer, dataLength);
        playerState.reset();
        clearFlags();
        gameOverRequested = false;
        restartRequested = false;
        bonusUntil = 0L;
        isMarshallMode = (currentLevel == 2);
    }

    /**
     * Little-endian: bytes 0x10, 0x27, 0, 0 give 16 + (39 << 8) = 10000.
     */
    private static int readIntLE(byte[] buffer, int offset) {
        int b1 = buffer[offset] & 0xFF;
        int b2 = buffer[offset + 1] & 0xFF;
        int b3 = buffer[offset + 2] & 0xFF;
        int b4 = buffer[offset + 3] & 0xFF;
        return b1 + (b2 << 8) + (b3 << 16) + (b4 << 24);
    }

    // Reads one chunk of an "SPNG" pack: skips to the given file offset, then reads a length-prefixed block.
    private final byte[] loadSpriteData(byte[] buffer, boolean useFileHeader, int fileOffset, int fileIndex, String name) {
        try {
            InputStream is = getClass().getResourceAsStream("/res/" + name + ".spg");
            if (null == is) {
                loadAborted = true;
                return null;
            }
            DataInputStream dis = new DataInputStream(is);
            dis.read(intBuffer, 0, 4);
            String id = new String(intBuffer, 0, 4);
            if (!id.equals("SPNG")) {
                loadAborted = true;
                return null;
            }
            dis.skip(fileOffset - 4);
            dis.read(intBuffer, 0, 4);
            dataLength = readIntLE(intBuffer, 0);
            if (useFileHeader)
                buffer = new byte[dataLength];
            dis.readFully(buffer, fileIndex, dataLength);
            dis.close();
            return buffer;
        } catch (Exception e) {
            loadAborted = true;
            return null;
        }
    }

    /**
     * Touching edges count as overlap: a 10-wide box at x 0 and a box starting at x 10 overlap,
     * because only a strictly greater coordinate rejects.
     */
    public static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x2 > x1 + w1)
            return false;
        if (x2 + w2 < x1)
            return false;
        if (y2 > y1 + h1)
            return false;
        if (y2 + h2 < y1)
            return false;
        return true;
    }

    /**
     * The random int is treated as unsigned and the high 32 bits of its product with max are kept,
     * giving 0 to max - 1: the value 2^31 with max 9 yields 4.
     */
    public static int randomInt(int max) {
        int i = rng.nextInt();
        long unsigned = 4294967295L & i;
        return (int)(unsigned * max >> 32L);
    }

    /**
     * Integer Newton iteration that stops once the guess no longer shrinks. For 10 the guesses go
     * 10, 5, 3, 3, returning 3, the floor of the root. 0 returns 0, and a negative argument
     * throws.
     */
    public static int sqrtInt(int n) {
        int guess = n;
        if (n < 0)
            throw new IllegalArgumentException("Negative argument to squareRoot");
        if (n != 0) {
            int previous;
            do {
                previous = guess;
            } while ((guess = guess + n / previous >> 1) < previous && guess > 0);
            return guess;
        }
        return guess;
    }

    // 8.8 fixed-point multiply, dropping precision while the operands are too large.
    private static int fixedMul(int a, int b) {
        boolean negative = false;
        short shift = 8;
        short mask = 255;
        if ((a & 255) == 0)
            return (a >> 8) * b;
        if ((b & 255) == 0)
            return a * (b >> 8);
        if ((a < 0 && b > 0) || (a > 0 && b < 0))
            negative = true;
        if (a < 0)
            a = -a;
        if (b < 0)
            b = -b;
        while (maxInt(a, b) >= 1 << 31 - shift) {
            a >>= 1;
            b >>= 1;
            mask >>= 1;
            shift--;
        }
        int result = ((a >> shift) * (b >> shift) << shift) + ((a & mask) * (b & mask) >> shift) + ((a & ~mask) * (b & mask) >> shift) + ((a & mask) * (b & ~mask) >> shift);
        result <<= 8 - shift;
        if (result < 0)
            throw new ArithmeticException("Overflow");
        return negative ? -result : result;
    }

    // 8.8 fixed-point divide.
    private static int fixedDiv(int a, int b) {
        boolean negative = false;
        byte shift = 8;
        if (b == 256)
            return a;
        if ((b & 255) == 0)
            return a / (b >> 8);
        if ((a < 0 && b > 0) || (a > 0 && b < 0))
            negative = true;
        if (a < 0)
            a = -a;
        if (b < 0)
            b = -b;
        while (maxInt(a, b) >= 1 << 31 - shift) {
            a >>= 1;
            b >>= 1;
            shift--;
        }
        int result = (a << shift) / b;
        result <<= 8 - shift;
        return negative ? -result : result;
    }

    private static int maxInt(int a, int b) {
        if (a >= b)
            return a;
        return b;
    }

    /**
     * Squared distance, which avoids a root; (0, 0) to (3, 4) gives 25. Offsets above about 46340
     * overflow int.
     */
    public static int distSq(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        return dx * dx + dy * dy;
    }

    /**
     * Each player reads a MIDI resource from the JAR through the platform media Manager.
     */
    private Player createPlayer(String path) throws Exception {
        InputStream is = getClass().getResourceAsStream(path);
        return Manager.createPlayer(is, "audio/midi");
    }

    /**
     * Stops every player and clears soundStopTime so the next playTrack call proceeds at once.
     * When musicPlayers is null, the exception from the loop is caught and soundStopTime is left
     * as it is.
     */
    private static void stopMusic() {
        try {
            for (byte b = 0; b < musicPlayers.length; b++) {
                if (musicPlayers[b] != null)
                    try {
                        musicPlayers[b].stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            soundStopTime = 0L;
        } catch (Exception exception) {}
    }

    /**
     * Closes and drops all five players; the array is null afterwards until loadMusic runs again.
     */
    private static void releaseMusic() {
        try {
            if (musicPlayers != null)
                for (byte b = 0; b < 5; b++) {
                    if (musicPlayers[b] != null)
                        musicPlayers[b].close();
                    musicPlayers[b] = null;
                }
            musicPlayers = null;
        } catch (Exception exception) {}
    }

    /**
     * Each player is realized and prefetched so that it starts without delay. Track 0 loops
     * forever and the others play once. An exception stops the loop, leaving the remaining entries
     * null.
     */
    private void loadMusic() {
        try {
            musicPlayers = new Player[5];
            for (byte i = 0; i < 5; i++) {
                tmpString = "/res/" + soundFiles[i] + ".mid";
                musicPlayers[i] = createPlayer(tmpString);
                musicPlayers[i].realize();
                musicPlayers[i].prefetch();
                if (i == 0) {
                    musicPlayers[i].setLoopCount(-1);
                } else {
                    musicPlayers[i].setLoopCount(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Cannot load sounds for some reason!");
        }
    }

    /**
     * A request is ignored until the previous sound's window has passed. Music starts with a
     * window of 1000000 ms, so effects stay silent while it plays, until stopMusic clears the
     * window. Otherwise all players are stopped and the chosen one started, and a new window of
     * count ms begins.
     */
    private static void playTrack(int index, int count) {
        if (System.currentTimeMillis() > soundStopTime) {
            stopMusic();
            try {
                musicPlayers[index].start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            soundStopTime = System.currentTimeMillis() + count;
        }
    }
}
