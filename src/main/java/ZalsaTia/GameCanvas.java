/*
 * Runs the game and all of its screens as one state machine driven by a single thread. run calls
 * tick, tick asks for a repaint about every 70 ms, and paint hands off to render, which switches
 * on the inherited state field. Start-up and level loading are split into numbered steps
 * (loadResource and loadLevelStep), one per frame, so the loading screens redraw between steps and
 * a failure can restart from step 0. Menu screens take their title, soft keys and items from the
 * MENU_TABLE row chosen by setState, and handleMenuInput turns the inherited keyState and
 * keyPressed into cursor moves, flags and doAction calls. Score, save slots, high scores and the
 * actor pools are static, so other game classes and SaveManager share them.
 */
package ZalsaTia;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends BaseCanvas implements Runnable,
		GameData {
	/**
	 * tick sleeps an extra 50 ms whenever more than 10 seconds of wall time have passed since this
	 * moment, then moves it to the current time.
	 */
	public static long lastYieldTime;

	/**
	 * Frame counter set to 1 when music is switched on in the music menu. The menu branch of
	 * render shows the notice text while it climbs, and at 3 it starts the music, clears itself
	 * and goes to state 7.
	 */
	public static byte pendingStep;

	/**
	 * Set by hideNotify when the canvas is hidden in states 21 to 23. processGameKeys then opens
	 * the pause menu on the first in-game frame and clears it.
	 */
	public static boolean pauseRequested;

	/**
	 * Scratch buffer for the map and enemy chunks read by loadLevelData. readChunk fills it
	 * without growing it, so each of those chunks must fit in 6000 bytes.
	 */
	public static byte[] saveBuffer = new byte[6000];

	/**
	 * Holds the 4-byte tag and then the 4-byte chunk length while readChunk parses a file.
	 */
	private static final byte[] intBuffer = new byte[4];

	/**
	 * Length in bytes of the last chunk readChunk read, taken from its little-endian header.
	 */
	public static int resourceSize;

	/**
	 * 0 when idle, and set to 1 when a new game's first level is started. The menu branch of
	 * render counts it up once per frame and saves at 3; loadLevelStep step 3 saves and clears it
	 * if it gets there first.
	 */
	private static int saveStage;

	/**
	 * Becomes true once one fixed player name is entered. From then on left and right in menus
	 * change cheatLevel, and that level is used as the start level.
	 */
	private static boolean cheatUnlocked = false;

	/**
	 * Start level chosen while cheatUnlocked. Left and right keep it within 0 to 5 and step over
	 * 3, so pressing right at 2 gives 4.
	 */
	private static int cheatLevel = 0;

	/**
	 * Set when hideNotify fires during the splash, loading, language or sound screens. When the
	 * splash then finishes, render waits in state 36 for a key instead of opening the main menu.
	 */
	private static boolean returnToMenu;

	/**
	 * These four counters are per-run tallies shown by the statistics text of content 13, and
	 * resetStats zeroes them.
	 */
	public static short damageTaken;

	public static short energyCollected;

	public static short shotsFired;

	public static short shotsHit;

	/**
	 * Game-clock time set by setTimedEvent: now plus 1000 when its flag is true, otherwise now
	 * plus 500.
	 */
	public static long timedEventEnd;

	/**
	 * Number of characters of the current line that drawTypewriter reveals. It grows by one every
	 * second frame, and setState resets it.
	 */
	private static int typeTick;

	/**
	 * Index of the line drawTypewriter is revealing. Earlier lines are drawn whole and later ones
	 * not at all.
	 */
	private static int typeIndex;

	/**
	 * Fixed pools of 30 sprites each; this class only allocates the arrays.
	 */
	public static Sprite[] bullets = new Sprite[30];

	public static Sprite[] enemyBullets = new Sprite[30];

	public static Sprite[] smokeParticles = new Sprite[30];

	public static TileMap tileMap;

	/**
	 * Pool of 40 effects. initGame fills every slot, findFreeActor hands out its indices, and
	 * updateActors and deactivateActors walk all of it, so it must be filled before a game frame
	 * runs.
	 */
	public static final Effect[] actors = new Effect[40];

	/**
	 * 80 enemy objects, each built with its own index as a byte. drawMap reads all 80 of them.
	 */
	public static final Actor[] enemies = new Actor[80];

	public static PlayerState player;

	/**
	 * Game time in ms that only advances in drawGame, by 70 per in-game frame. Ticker, alert,
	 * health-bar and power-up deadlines compared with it therefore freeze while menus or pauses
	 * are shown.
	 */
	private static long gameClock;

	/**
	 * Level index from 0 to 5; the progression in render skips 3. It selects LEVEL_BG_COLORS, the
	 * briefing text texts[50 + level] and the chunk offsets used by loadLevelData.
	 */
	public static int selectedLevel;

	/**
	 * Drawn on the HUD as five digits, so values above 99999 lose their leading digits there.
	 */
	public static int score;

	public static int frameCount;

	private static Random random = new Random();

	/**
	 * render checks these three requests, in this order, before an in-game frame is drawn. The
	 * first two are cleared when they are handled; restartRequested is cleared once the reload
	 * finishes.
	 */
	public static boolean gameOverRequested;

	public static boolean nextLevelRequested;

	public static boolean restartRequested;

	public static Image imgMainMenu;

	public static Image imgSoundOn;

	public static Image imgSoundOff;

	public static Image imgAnims;

	public static Image[] imgSprites;

	/**
	 * 96 blank 16 by 16 images, created 32 at a time by loadResource steps 14 to 16 and dropped by
	 * clearGameObjects and destroy.
	 */
	public static Image[] glyphImages = new Image[96];

	public static Image imgTileset;

	public static Image imgTilesetB;

	public static Image imgTilesetC;

	public static Image imgLogo;

	public static Image imgMission;

	public static Image imgAbilities;

	public static Image imgFiring;

	public static Image imgSkull;

	public static Image imgLangBg;

	public static Image imgFlags;

	/**
	 * True only on level 2, as set by loadLevelData. It swaps the HUD indicator, relabels the map
	 * option and blocks switching to map mode.
	 */
	public static boolean hardMode;

	/**
	 * Rank from 0 to 4 at which checkHighScore last inserted a score, or -1 when it inserted none.
	 */
	private static int newScoreIndex;

	/**
	 * Labels rebuilt every frame for the content screens. drawMenuLabels draws the first n and
	 * marks the one at listCursor.
	 */
	private static String[] menuLabels = new String[5];

	/**
	 * True after a new save slot was created, so starting the briefing's level also schedules a
	 * save through saveStage.
	 */
	private static boolean isNewGame = false;

	/**
	 * Wall-clock time before which playSound ignores new requests; stopSound sets it back to 0.
	 */
	private static long nextSoundTime;

	/**
	 * Message shown by drawTicker, written as '|'-terminated lines in the format drawTextBlock
	 * reads.
	 */
	private static String ticker;

	/**
	 * Game-clock deadline of the ticker, 3500 ms after showTicker. Setting it to the current clock
	 * hides the ticker at once.
	 */
	private static long tickerEndTime;

	/**
	 * Game-clock deadline of the blinking alert icon on the HUD.
	 */
	public static long alertEndTime;

	/**
	 * Row of the portrait strip in sprite sheet 5 that drawTicker shows.
	 */
	private static byte tickerPortrait;

	/**
	 * Heights of the nine animated bars beside the ticker portrait, kept between 1 and 13.
	 */
	private static byte[] tickerBars = new byte[9];

	/**
	 * 116 localized strings loaded by loadTexts, indexed by the numbers in MENU_TABLE and
	 * throughout render.
	 */
	public static String[] texts;

	/**
	 * Whether music should be running; resumeFromPause restarts it from this flag.
	 */
	private static boolean musicPlaying;

	/**
	 * Help page from 0 to 8, used as an offset from texts[22].
	 */
	private int helpPage;

	/**
	 * Wall time at which the splash sequence began. Each splash screen lasts splashDuration ms
	 * from here.
	 */
	private static long splashStartTime;

	private static long splashDuration = 1000L;

	/**
	 * State to return to after a pause or hide, or -1 when none is pending. hideNotify records a
	 * state only while it is -1, so a second hide keeps the first state. Being volatile, a write
	 * from another thread is seen by the game thread.
	 */
	private volatile int resumeState;

	/**
	 * Kept equal to 80 + 17 * menuSelection by updateCursorY, the y of the highlighted table item.
	 */
	private static int cursorY;

	private static String tempText;

	public static boolean saveMissing;

	/**
	 * 8000-byte buffer that exists only while loadTexts decodes a language file, so the whole file
	 * must fit in it.
	 */
	public static byte[] textBuffer;

	/**
	 * Wall time at which the credits scroll began; 0 makes the next frame start a new 10-second
	 * pass.
	 */
	private long scrollStartTime;

	/**
	 * Code of the highlighted keyboard key. keyCursor values 33 to 58 are letters (code + 32 is
	 * the ASCII letter, so 33 gives 'A'), and positions 59 and 60 map to codes 63 and 62, the
	 * space and delete keys.
	 */
	private static int selectedKey;

	/**
	 * Keyboard position from 33 to 60. Left and right move it by 1; up and down move it by 8, one
	 * keyboard row.
	 */
	private static int keyCursor;

	/**
	 * Row of MENU_TABLE for the current state, as found by findMenu.
	 */
	private static byte menuIndex;

	/**
	 * Highlighted item in table-driven lists. For states 10 and 11 it starts at the current effect
	 * or music setting, 0 or 1, which the -1 and -2 actions then store.
	 */
	private static byte menuSelection;

	private static int textColor;

	/**
	 * Up to 8 characters typed on the keyboard screen; it becomes the save slot name.
	 */
	public static String playerName;

	/**
	 * The three bitmap fonts are created in loadResource step 4. fontBig draws titles and list
	 * items, fontSmall body text and soft keys, and fontChip the ticker and the unselected ability
	 * labels.
	 */
	private SpriteFont fontBig;

	/**
	 * The four splash images load in steps 6 and 7, are shown once by state 3, and are then
	 * dropped.
	 */
	private static SpriteFont splashFirst;

	private static SpriteFont splashSecond;

	private static SpriteFont splashFourth;

	private static SpriteFont splashThird;

	private SpriteFont fontSmall;

	private SpriteFont fontChip;

	/**
	 * The label arrays are indexed by language, 0 to 4, in the order of the language screen and of
	 * the text file codes.
	 */
	private static final String[] LANGUAGE_NAMES = { "English", "Français", "Italiano",
			"Deutsch", "Español" };

	private static final String[] SELECT_LABELS = { "SELECT", "SÉLECT.", "SEL.", "AUSW.",
			"SELEC." };

	private static final String[] EXIT_LABELS = { "EXIT", "QUITTER", "ESCI", "BEENDEN",
			"SALIR" };

	private static final String[] LOADING_LABELS = { "LOADING", "CHARGEMENT",
			"CARICAMENTO IN CORSO", "LADEVORGANG", "CARGANDO" };

	/**
	 * Language from 0 to 4, chosen on the language screen. It picks the label arrays and the text
	 * file.
	 */
	public static byte language;

	/**
	 * Next step of loadResource (0 to 17) or of loadLevelStep (0 to 8), and also the progress
	 * value the loading screens draw. startTransition and startLevelLoad reset it.
	 */
	private static int loadStep = 0;

	/**
	 * Cursor for screens whose content code handles its own list. handleMenuInput only moves it,
	 * and each content case wraps or clamps it before use.
	 */
	private static int listCursor;

	/**
	 * Set by handleMenuInput when select is pressed on a content screen. render calls drawMenu
	 * before handleMenuInput, so drawMenuContent acts on the flag in the following frame, and
	 * handleMenuInput clears it again right after.
	 */
	private static boolean selectPressed;

	private static SaveManager saveData;

	/**
	 * Defaults that resetHighScores copies back when no save exists. It copies only the first five
	 * entries, the ones shown and ranked.
	 */
	public static String[] DEFAULT_HI_SCORE_NAME = { "ACE", "BOLT", "CRUX", "DUKE", "ECHO",
			"FLINT" };

	public static int[] DEFAULT_HI_SCORE_VALUE = { 8000, 7500, 7000, 5000, 3000, 500 };

	public static String[] HI_SCORE_NAME = { "ACE", "BOLT", "CRUX", "DUKE",
			"ECHO", "FLINT" };

	public static int[] HI_SCORE_VALUE = { 8000, 7500, 7000, 5000, 3000, 500 };

	/**
	 * Names of the save slots; saveCount caps the used slots at 3.
	 */
	public static String[] SAVE_NAME = { "", "", "", "", "", "" };

	/**
	 * Level reached in each slot. It is stored on every level change and read back by
	 * loadSlotLevel.
	 */
	public static int[] SAVE_LEVEL = { 0, 0, 0, 0, 0, 0 };

	/**
	 * 1 when sound effects are on, 0 when off; playSfx plays only at 1.
	 */
	public static int sfxEnabled;

	/**
	 * 1 when music is on. It is set on the sound screen and in the music menu.
	 */
	public static int musicEnabled;

	/**
	 * Number of used slots, from 0 to 3. Once 3 are used, the -7 action goes to state 19 instead
	 * of a new slot.
	 */
	public static int saveCount = 0;

	public static int currentSlot = 0; // selected save slot

	/**
	 * State that the transition state 23 switches to on its frame.
	 */
	private static int nextState;

	private static ZalsaTia_2 midlet;

	/**
	 * Set to the running thread at the start of run. The loop keeps going while it equals the
	 * inherited runner.
	 */
	private static Thread gameThread;

	/**
	 * True while the game thread should run. hideNotify clears it, and resume starts a new thread
	 * when it is false.
	 */
	public static boolean running;

	/**
	 * Set by the right soft key on screens that draw the exit label or offer to quit. run calls
	 * midlet.exit after the tick that set it.
	 */
	private static boolean quitFlag = false;

	/**
	 * Set by failed loads and by hideNotify and resume. render restarts start-up or level loading
	 * from step 0 when it sees it.
	 */
	public static boolean loadError = false;

	/**
	 * paint draws nothing until init has built the game objects and the UI.
	 */
	private static boolean ready = false;

	/**
	 * Stays false until a letter is typed; if it is still false, starting a game names the player
	 * "PLR".
	 */
	private static boolean nameTyped;

	/**
	 * tick fills these three with the wall time around repaint to work out how long to sleep.
	 */
	private static long frameEndTime;

	private static long frameStartTime;

	private static long frameDuration;

	/**
	 * Logical game size, fixed at 176 by 208 by the constructor. displayWidth and displayHeight
	 * keep the real canvas size.
	 */
	private static int gameWidth;

	private static int gameHeight;

	public static int displayWidth;

	public static int displayHeight;

	// each row: state id, title text, left soft key text, left soft key action,
	// right soft key text, right soft key action, content type, item count,
	// layout, then text/action pairs per item
	public static final short[][] MENU_TABLE = {
			{ 4, 93, 5, 0, 0, 0, 0, 5, 0, 19, -10, 11, 7, 21, 14, 12, 15, 4, 37 },
			{ 6, 19, 5, 0, 3, -6, 0, 2, 0, 37, 17, 10, -7 },
			{ 12, 94, 19, -5, 3, -6, 2, 0, 2 },
			{ 7, 11, 5, 0, 3, -6, 0, 3, 0, 14, 10, 20, 16, 16, 8 },
			{ 10, 14, 5, 0, 3, 7, 0, 2, 0, 17, -1, 18, -1 },
			{ 11, 15, 5, 0, 3, 7, 0, 2, 0, 17, -2, 18, -2 },
			{ 8, 0, 0, 0, 3, 7, 1, 0, 0 }, { 13, 0, 37, 0, 0, 0, 14, 0, 2 },
			{ 14, 21, 0, 0, 3, -6, 3, 0, 2 }, { 15, 12, 0, 0, 3, -6, 4, 0, 2 },
			{ 16, 20, 0, 0, 3, 7, 5, 0, 2 }, { 17, 91, 5, 0, 3, 6, 6, 0, 2 },
			{ 18, 0, 5, 0, 0, 0, 9, 0, 2 }, { 19, 0, 5, 0, 3, 4, 7, 0, 2 },
			{ 20, 0, 0, 0, 3, -6, 8, 0, 2 }, { 24, 0, 5, 0, 0, 0, 10, 0, 2 },
			{ 25, 19, 5, 0, 3, -6, 0, 1, 0, 10, -7 },
			{ 26, 35, 5, 0, 0, 0, 17, 0, 2 }, { 28, 0, 37, 0, 0, 0, 11, 0, 2 },
			{ 29, 0, 5, 0, 0, 0, 12, 0, 2 }, { 30, 0, 37, 0, 0, 0, 13, 0, 2 },
			{ 35, 92, 5, 0, 0, 0, 19, 0, 2 }, { 37, 4, 5, 0, 0, 0, 18, 0, 2 } };

	/**
	 * Four sounds built by initSounds from the byte tables below; playSoundNow maps ids 1 to 4
	 * onto them.
	 */
	private static Sound[] sounds;

	/**
	 * Each table feeds one of sounds[0] to sounds[3] in initSounds, in A to D order.
	 */
	private static final byte[] soundDataA = { 2, 74, 58, 64, 4, 0, 11, 28,
			-94, 52, 65, -86, 0, 0 };

	private static final byte[] soundDataB = { 2, 74, 58, 64, 4, 0, 17, 28,
			-126, -76, 51, 68, -107, -95, -102, 26, -96, 0 };

	private static final byte[] soundDataC = { 2, 74, 58, 64, 4, 0, 13, 28, 86,
			-118, 43, 68, 28, -96, 0 };

	private static final byte[] soundDataD = { 2, 74, 58, 64, 4, 0, 15, 28,
			-125, 84, 73, -86, 32, -43, 0, 0 };

	/**
	 * Records the real canvas size in displayWidth and displayHeight, then fixes the logical size
	 * at 176 by 208 and copies it into the inherited viewWidth and viewHeight that game drawing
	 * clips to. No thread is started here, and resumeState -1 means there is nothing to resume.
	 */
	public GameCanvas(ZalsaTia_2 midlet) {
		collectGarbage();
		GameCanvas.midlet = midlet;

		gameWidth = getWidth();
		gameHeight = getCanvasHeight();

		displayWidth = gameWidth;
		displayHeight = gameHeight;

		gameWidth = 176;
		gameHeight = 208;

		viewWidth = gameWidth;
		viewHeight = gameHeight;

		gameThread = null;
		quitFlag = false;
		ready = false;
		running = false;

		resumeState = -1;
	}

	/**
	 * Drops the old objects, then allocates fresh pools. Effect.resetPool runs after the effects
	 * exist, and the player is created last.
	 */
	private static void initGame() {
		clearGameObjects();
		frameCount = 0;
		gameClock = 0L;
		selectedLevel = 0;
		newScoreIndex = -1;
		int i = 0;
		while (i < actors.length) {
			actors[i] = new Effect();
			i++;
		}
		Effect.resetPool();
		i = 0;
		while (i < enemies.length) {
			enemies[i] = new Actor((byte) i);
			i++;
		}
		player = new PlayerState();
		GameCanvas.pauseRequested = false;
		returnToMenu = false;
	}

	/**
	 * Nulls the glyph images, both pools and the player so the garbage collector can reclaim them.
	 * initGame must run again before a game frame.
	 */
	private static void clearGameObjects() {
		int i = 0;
		while (i < 96) {
			glyphImages[i] = null;
			i++;
		}
		int count = 0;
		if (actors != null) {
			count = actors.length;
			i = 0;
			while (i < count) {
				actors[i] = null;
				i++;
			}
		}
		if (enemies != null) {
			count = enemies.length;
			i = 0;
			while (i < count) {
				enemies[i] = null;
				i++;
			}
		}
		player = null;
	}

	/**
	 * Advances by 70, the same frame length tick aims for, so game time tracks wall time only
	 * while frames keep pace.
	 */
	private static void advanceClock() {
		gameClock += 70L;
	}

	public static long getGameClock() {
		return gameClock;
	}

	private static void updateActors() {
		int i = 0;
		while (i < actors.length) {
			actors[i].update();
			i++;
		}
	}

	private static void deactivateActors() {
		int i = 0;
		while (i < actors.length) {
			actors[i].active = false;
			i++;
		}
	}

	public static void setTimedEvent(boolean flag) {
		int delay = 1000;
		if (!flag) {
			delay = 500;
		}
		// For example, at clock 14000 a true flag gives 15000.
		timedEventEnd = getGameClock() + delay;
	}

	private static void resetStats() {
		score = 0;
		tickerEndTime = 0L;
		alertEndTime = 0L;
		timedEventEnd = 0L;
		damageTaken = 0;
		energyCollected = 0;
		shotsFired = 0;
		shotsHit = 0;
		// A single empty line in the '|' format, so drawTextBlock draws nothing visible.
		ticker = " |";
	}

	private static void loadMenuImages() {
		imgMainMenu = loadImage("main_menu");
		imgMission = loadImage("mission");
		imgAbilities = loadImage("abilities_menu");
	}

	private static void createTileMap() {
		// Collects garbage before building the map to free room for it.
		System.gc();
		tileMap = new TileMap((byte) selectedLevel);
	}

	/**
	 * Drops every image and font so start-up can reload them; the splash fonts go too.
	 */
	private void releaseImages() {
		if (imgSprites != null) {
			for (int i = 0; i < spriteImageNames.length; i++) {
				imgSprites[i] = null;
			}
		}
		imgSprites = null;
		imgMainMenu = null;
		imgSoundOn = null;
		imgSoundOff = null;
		imgAnims = null;
		imgTileset = null;
		imgTilesetB = null;
		imgTilesetC = null;
		imgMission = null;
		imgAbilities = null;
		imgFiring = null;
		imgLangBg = null;
		imgFlags = null;

		fontBig = null;
		splashFirst = null;
		splashSecond = null;
		splashFourth = null;
		splashThird = null;
		fontSmall = null;
		fontChip = null;
	}

	// message box with a portrait and animated voice bars
	private void drawTicker(Graphics g) {
		// Each frame one random bar is raised to a random height from 4 to 13 if it is lower, then
		// every bar drops by 1 down to a floor of 1. A bar at 3 given 9 shows 8 after the decay.
		if (getGameClock() < tickerEndTime) {
			int bar = randomInt(9);
			int level = randomInt(10) + 4;
			if (tickerBars[bar] < level) {
				tickerBars[bar] = (byte) level;
			}
			int ii = 0;
			while (ii < tickerBars.length) {
				if (tickerBars[ii] > 1) {
					tickerBars[ii] = (byte) (tickerBars[ii] - 1);
				} else {
					tickerBars[ii] = 1;
				}
				ii++;
			}
			if (ticker != null) {
				g.setClip(0, 0, displayWidth, displayHeight);

				g.setColor(16777215);
				g.fillRect(58, 168, 99, 39);

				g.setColor(0);
				g.drawRect(58, 168, 99, 39);

				g.setClip(0, 168, 66, 37);
				// The portrait strip holds one 37 px row per tickerPortrait value.
				g.drawImage(imgSprites[5], 0, 168 - 37 * tickerPortrait, 20);

				g.setClip(0, 0, displayWidth, displayHeight);

				g.setColor(13386820);
				int x = 0;
				while (x < tickerBars.length) {
					// Bars are 2 px wide, 3 px apart from x 37, and grow upward from y 188.
					g.fillRect(37 + x * 3, 188 - tickerBars[x], 2, tickerBars[x]);
					x++;
				}

				// The message is drawn inside the white box with the chip font.
				drawTextBlock(g, 0, 67, 170, displayHeight, 7, ticker, false, true);
			}
		}
	}

	public static void showTicker(String s, byte b) {
		ticker = s;

		// 3500 game ms is 50 in-game frames at 70 ms each.
		tickerEndTime = getGameClock() + 3500L;
		tickerPortrait = b;
	}

	public static void addScore(int value) {
		score += value;
	}

	private void drawGame(Graphics g) {
		// The player, map and effects update first and the camera follows. Enemies then update
		// with the new scroll, so everything is drawn from one consistent camera position.
		advanceClock();

		player.update();
		TileMap.update(false);
		updateActors();
		player.updateCamera();
		Actor.updateAll(TileMap.getScrollX(), TileMap.getScrollY());

		g.setClip(0, 0, viewWidth, viewHeight);
		try {
			// Mode 5 is the overview map, which replaces the tile and sprite layers; the player's
			// front layer, ticker and HUD still draw over both modes.
			if (PlayerState.mode == 5) {
				g.setColor(0, 43, 0);
				g.fillRect(0, 0, viewWidth, viewHeight);
				drawMap(g);
			} else {
				g.setColor(LEVEL_BG_COLORS[selectedLevel]);
				g.fillRect(0, 0, viewWidth, viewHeight);
				tileMap.draw(g);

				PlayerState.drawBack(g);
				Actor.drawAll(g);
				Effect.drawAll(g);
				drawBossBar(g);
			}
			PlayerState.drawFront(g);

			drawTicker(g);
			drawHud(g);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("error drawing");
		}
	}

	private void drawBossBar(Graphics g) {
		if (getGameClock() < Actor.healthBarUntil) {
			g.setClip(0, 0, viewWidth, viewHeight);
			int x = Actor.targetX - TileMap.getScrollX();
			int y = Actor.targetY - TileMap.getScrollY();
			// Health over max health gives a 24.8 fraction, and multiplying by 8192 (32.0) and
			// shifting out the fraction gives pixels out of 32. Health 5 of 20: 1280 / 5120 gives
			// 64 (0.25), times 8192 gives 2048, and 2048 >> 8 is 8 px.
			int w = fixedMul(fixedDiv(Actor.targetHealth << 8, Actor.targetMaxHealth << 8), 8192) >> 8;
			if (w < 2) {
				w = 2;
			}
			g.setColor(0);
			g.fillRect(x, y - 10, 32, 3);
			g.setColor(16777028);
			g.fillRect(x, y - 10, w, 3);
			g.setColor(16777215);
			g.drawRect(x, y - 10, 32, 3);
		}
	}

	private void drawMap(Graphics g) {
		int row = 52;
		// Covers 44 by 52 tiles of 16 px, each drawn as a 4 px cell. It starts 22 tiles left of
		// and 26 below the player and works upward, so the player's own tile lands at cell (22,
		// 26), pixel (88, 104), the centre of a 176 by 208 view.
		int tx = PlayerState.posX / 16 - 22;
		int ty = PlayerState.posY / 16 + 26;

		g.setColor(60, 92, 45);

		for (; row > 0; row--) {
			int tx2 = tx;
			for (int x = 0; x < 44; x++) {
				if (tx2 > -1 && tx2 < TileMap.width && ty > -1 && ty < TileMap.height
						&& !TileMap.isWalkable(TileMap.getTile(tx2, ty))) {
					g.fillRect(x << 2, row << 2, 4, 4);
				}
				tx2++;
			}
			ty--;
		}
		int i = 0;
		int xd;
		int yd;
		// Enemies in state 101 are skipped. The others are placed at a quarter of their pixel
		// offset from the player around the view centre, matching the 4 px per 16 px scale of the
		// walls; types without a colour are not drawn.
		while (i < 80) {
			Actor e = enemies[i];
			if (e.state != 101) {
				xd = e.x - PlayerState.posX >> 2;
				yd = e.y - PlayerState.posY >> 2;

				int col = 0;
				switch (e.type) {
				case 1:
					col = 16777215;
					break;
				case 4:
				case 5:
				case 8:
				case 25:
				case 27:
				case 28:
				case 31:
					col = 16711680;
					break;
				case 6:
				case 12:
					col = 15785764;
					break;
				case 7:
					if (PlayerState.helperDeployed) {
						col = 11184810;
					}
					break;
				default:
					break;
				}

				if (col != 0) {
					int x = xd + (viewWidth >> 1);
					int y = yd + (viewHeight >> 1);

					g.setColor(col);
					g.fillRect(x, y, 4, 4);
				}
			}
			i++;
		}
	}

	private void drawHud(Graphics g) {
		g.setClip(0, 0, viewWidth, viewHeight);
		g.setClip(0, 0, viewWidth, viewHeight);
		if (!hardMode) {
			g.setColor(4508740);
			g.fillRect(115, 6, 9, 9);
			g.setColor(6750054);
			// The scanline sweeps up the box over 8 frames, from offset 11 down to 4.
			int yy = 11 - (frameCount & 0x7);
			g.drawLine(115, 3 + yy, 123, 3 + yy);
		} else {
			g.setColor(13369344);
			g.fillRect(115, 6, 9, 9);
		}
		int sl = 0;
		g.setClip(113, 3, 59, 26);
		g.drawImage(imgSprites[9], 69, -6, 20);
		if (PlayerState.hurtTimer > 0) {
			g.setColor(200, 40, 40);
		} else {
			g.setColor(207, 199, 60);
		}
		int h = PlayerState.energy;
		// The energy bar is capped at 40 px wide.
		if (h > 40) {
			h = 40;
		}
		g.fillRect(126, 19, h, 6);
		boolean f = true;
		// In the last 5000 game ms of a power-up the icon is hidden for 4 frames out of every 8.
		if (getGameClock() > PlayerState.powerUpEnd - 5000L) {
			if ((frameCount >> 2 & 1) == 0) {
				f = false;
			}
		}
		if (PlayerState.weaponIcon != 4 && f) {
			sl = 0;
			if (PlayerState.weaponIcon != 0) {
				sl += 18;
			}
			g.setClip(125, 5, 18, 11);
			g.drawImage(imgSprites[9], 125 - sl, -4, 20);
		}
		if (getGameClock() < alertEndTime && (frameCount >> 1 & 1) == 0) {
			g.setClip(158, 188, 17, 17);
			g.drawImage(imgSprites[1], 38, 108, 20);
		}
		g.setClip(4, 3, 45, 15);
		g.drawImage(imgSprites[9], 4, -17, 20);
		// Draws five digits from the most significant, each by clipping a 6 px window and shifting
		// the digit strip by 6 times the digit. Score 1234 gives 0, 1, 2, 3, 4.
		int divisor = 10000;
		int i = 0;
		while (i < 5) {
			int n = score / divisor % 10;
			int digitX = i * 6 + 11;
			g.setClip(digitX, 6, 6, 9);
			g.drawImage(imgSprites[9], digitX - 6 * n, 6, 0);
			divisor /= 10;
			i++;
		}
		divisor = 10;
		i = 0;
		// Lives are drawn the same way with two digits.
		while (i < 2) {
			int n = PlayerState.lives / divisor % 10;
			int digitX = i * 6 + 155;
			g.setClip(digitX, 6, 6, 9);
			g.drawImage(imgSprites[9], digitX - 6 * n, 6, 0);
			divisor /= 10;
			i++;
		}
	}

	/**
	 * Returns the first inactive effect slot.
	 */
	public static int findFreeActor() {
		int i = 0;
		while (i < actors.length) {
			if (!actors[i].active) {
				return i;
			}
			i++;
		}
		// With no inactive actor, the first one with mode 1 is reused. -1 means every slot is
		// busy with something of another mode.
		i = 0;
		while (i < actors.length) {
			if (actors[i].mode == 1) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * ready is set only after initGame and createUI have finished, so paint never renders
	 * half-built state.
	 */
	public final void init() {
		initGame();
		createUI();
		ready = true;
		running = true;
	}

	/**
	 * Loads the images for the loading and language screens and builds the sounds, then starts at
	 * the language picker, state 27. Wall-clock timing of the splash also starts here.
	 */
	private void createUI() {
		System.out.println("createUI");

		setMode(0);
		imgSoundOff = null;
		imgSoundOff = loadImage("soundoff");
		imgSoundOn = null;
		imgSoundOn = loadImage("soundon");

		imgLogo = null;
		imgLogo = loadImage("logo");

		imgSkull = null;
		imgSkull = loadImage("loading_skull");

		imgLangBg = null;
		imgLangBg = loadImage("language_backg");

		imgFlags = null;
		imgFlags = loadImage("language_flags");

		language = 0;
		initSounds();

		loadStep = 0;
		setState(27);

		splashStartTime = System.currentTimeMillis();
		setTextColor(16777215, 0);
		gameOverRequested = false;
		deactivateActors();
	}

	private void drawMenuBackground(Graphics g) {
		g.setClip(0, 0, displayWidth, displayHeight);
		g.setColor(1192754);
		g.fillRect(0, 0, displayWidth, displayHeight);
		// States 8, 18, 24, 29 and 35 get only the flat colour, 13, 21 and 30 the mission image,
		// and all others the main menu image.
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
			g.drawImage(imgMission, 0, 0, 0);
			break;
		default:
			g.drawImage(imgMainMenu, 0, 0, 0);
			break;
		}
		g.setClip(0, 0, displayWidth, displayHeight);
	}

	/**
	 * Creates a fresh SaveManager and clears the save and music counters and the name entry before
	 * any save is loaded.
	 */
	private void initSaveData() {
		selectedKey = 0;
		saveData = null;

		saveData = new SaveManager();

		saveStage = 0;
		pendingStep = 0;

		frameEndTime = System.currentTimeMillis();
		frameDuration = frameEndTime;
		frameStartTime = frameEndTime;
		resetNameEntry();
	}

	private void resetNameEntry() {
		selectedKey = 0;
		// keyCursor 33 puts the keyboard highlight on 'A'.
		scrollStartTime = 0L;
		selectedKey = 0;
		keyCursor = 33;
		helpPage = 0;
		playerName = "";
		nameTyped = false;
	}

	// linear interpolation from 'from' to 'to' over 'duration' ms
	private static int interpolate(long now, long start, int duration, int from, int to) {
		// The elapsed fraction is scaled by 256 before dividing. At 5000 of 10000 ms from 208 to
		// -350: (5000 << 8) / 10000 is 128, 128 * 558 >> 8 is 279, so the result is 208 - 279 =
		// -71.
		now -= start;
		now <<= 8;
		now /= duration;
		return from - (int) (now * (from - to) >> 8);
	}

	/**
	 * Adds extra to the inherited line metrics, so repeated calls accumulate. It also resets the
	 * menu row and selection.
	 */
	private final void setTextColor(int color, int extra) {
		textColor = color;
		menuSelection = 0;
		menuIndex = 0;
		lineHeight += extra;
		lineOffset += extra;
		lineGap += extra;
		updateCursorY();
	}

	private static int softKeyMarginX() {
		return 0;
	}

	private static int softKeyMarginY() {
		return 0;
	}

	/**
	 * Each arrow is four vertical lines that shrink by one pixel per step outward. The left arrow
	 * shows only when index > 0, the right only when index < max.
	 */
	private static void drawArrows(Graphics g, int leftX, int rightX, int y, int color, int index,
			int max) {
		g.setColor(color);
		int x3 = 0;
		while (x3 < 4) {
			if (index > 0) {
				g.drawLine(leftX - x3, y + x3, leftX - x3, y + 6 - x3);
			}
			if (index < max) {
				g.drawLine(rightX + x3, y + x3, rightX + x3, y + 6 - x3);
			}
			x3++;
		}
	}

	private void drawLoadingScreen(Graphics g, int value, int c) {
		if (value > c) {
			value = c;
		}
		g.setClip(0, 0, displayWidth, displayHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, displayWidth, displayHeight);
		tempText = LOADING_LABELS[language];
		drawCentered(g, tempText, 181, 8171164);
		g.setColor(124, 174, 156);
		if (value > c - 2) {
			g.fillRect(61, 100, 54, 78);
		} else {
			int loadingX = 61;
			// The fill grows upward from y 178 in steps of 78 / c px. With c 17 the step is 4 px,
			// so at step 10 it starts at y 138 and is 40 px tall; in the last two steps the whole
			// 78 px is filled.
			int loadingY = 178 - 78 / c * value;
			int loadingValue = 78 / c;
			g.fillRect(loadingX, loadingY, 54, loadingValue * value);
		}
		g.drawImage(imgLogo, 36, 5, 0);
		g.drawImage(imgSkull, 61, 100, 0);
	}

	private void drawProgressBar(Graphics g, int value, int c) {
		int half = displayWidth / 2;
		if (value > c) {
			value = c;
		}
		g.setClip(0, 0, displayWidth, displayHeight);
		drawSmallText(g, 0, 192, texts[42], true);
		g.setColor(12373137);
		// Each step adds half the width divided by c. On a 176 px display with c 8 that is 11 px
		// per step.
		g.fillRect(displayWidth / 2 - half / 2, 148, half / c * value, 4);
		g.setColor(8947848);
		g.drawRect(displayWidth / 2 - half / 2, 148, half / c * c, 4);
	}

	private void drawExitLabel(Graphics g) {
		byte[] outlineX = { -1, 0, 1, 0 };
		byte[] outlineY = { 0, -1, 0, 1 };
		resetGraphics(g);
		int h = lineHeight;
		g.setClip(0, 0, displayWidth, displayHeight);
		int ypos = displayHeight - h - softKeyMarginY();
		g.setColor(116, 186, 204);
		int i = 0;
		// Drawing the label four times in black, offset one pixel in each direction, and then once
		// in grey on top gives it an outline.
		while (i < 4) {
			drawText(g, EXIT_LABELS[language], outlineX[i] + displayWidth
					- g.getFont().stringWidth(EXIT_LABELS[language]) - softKeyMarginX(),
					outlineY[i] + ypos, 0);
			i++;
		}
		drawText(g, EXIT_LABELS[language], displayWidth
				- g.getFont().stringWidth(EXIT_LABELS[language]) - softKeyMarginX(), ypos,
				11184810);
		// Screens that show this label also let the right soft key quit.
		checkQuitKey();
	}

	private static void checkQuitKey() {
		// Bit 0x200 is the right soft key, which the label sits over.
		if ((keyState & 0x200) == 512) {
			quitFlag = true;
		}
	}

	private final void render(Graphics g) {
		int current = state;
		beginPaint(g);
		frameCount += 1;
		// In game, the pending requests are handled before the frame is drawn, and each one leaves
		// without drawing.
		if (current == 5) {
			if (gameOverRequested) {
				gameOverRequested = false;
				// On game over the reached level is stored. checkHighScore saves by itself when it
				// records a score; otherwise the save happens here. State 16 then shows the new
				// score, state 28 the other screen.
				SAVE_LEVEL[currentSlot] = selectedLevel;
				if (checkHighScore()) {
					nextState = 16;
				} else {
					SaveManager.save();
					nextState = 28;
				}
				startTransition();
				resetStats();
				return;
			}
			if (nextLevelRequested) {
				nextLevelRequested = false;
				selectedLevel += 1;
				// Level 3 is always skipped. After level 5 the run wraps to 0 and goes to state
				// 20. checkHighScore saves by itself when it records a score, so SaveManager.save
				// is only called here when it did not.
				if (selectedLevel == 3) {
					// Level 3 is skipped here.
					selectedLevel += 1;
				}
				if (selectedLevel > 5) {
					selectedLevel = 0;
					SAVE_LEVEL[currentSlot] = selectedLevel;
					if (!checkHighScore()) {
						SaveManager.save();
					}
					nextState = 20;
					startTransition();
					return;
				}
				SAVE_LEVEL[currentSlot] = selectedLevel;
				SaveManager.save();

				nextState = 30;
				startTransition();
				return;
			}
			if (restartRequested) {
				startLevelLoad();
				return;
			}
			resumeState = -1;
			resetGraphics(g);
			drawGame(g);
			handleGameKeys();
			return;
		}
		switch (current) {
		// State 33 restarts loading and falls through into state 2 in the same frame.
		case 33:
			setState(2);
			splashStartTime = System.currentTimeMillis();
			loadStep = 0;
			imgSoundOn = null;
			imgSoundOff = null;
		case 2:
			imgSoundOn = null;
			imgSoundOff = null;
			// One resource is loaded per frame, so the progress screen repaints between steps. On
			// an error loadStep goes back to 0 and everything reloads.
			drawLoadingScreen(g, loadStep, 17);
			drawExitLabel(g);
			if (loadError) {
				loadStep = 0;
				loadError = false;
				return;
			}
			if (loadStep < 17) {
				loadResource(loadStep);
				if (!loadError) {
					loadStep += 1;
				} else {
					loadStep = 0;
					loadError = false;
				}
			} else if ((loadStep >= 17) && (!loadError)) {
				collectGarbage();

				splashStartTime = System.currentTimeMillis();
				setState(3);
				return;
			}
			break;
		case 3:
			imgLogo = null;
			imgSkull = null;
			imgLangBg = null;
			imgFlags = null;
			g.setClip(0, 0, displayWidth, displayHeight);
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, displayWidth, displayHeight);
			// Four splash screens of splashDuration ms each, then the menu background with the
			// prompt text.
			if (System.currentTimeMillis() < splashStartTime + splashDuration) {
				g.setColor(16777215);
				g.fillRect(0, 0, displayWidth, displayHeight);

				splashFirst.draw(g, 26, 75);
			} else if (System.currentTimeMillis() < splashStartTime + splashDuration * 2L) {
				g.setColor(51, 117, 201);
				g.fillRect(0, 0, displayWidth, displayHeight);

				splashSecond.draw(g, 48, 54);
			} else if (System.currentTimeMillis() < splashStartTime + splashDuration * 3L) {
				g.setColor(0);
				g.fillRect(0, 0, displayWidth, displayHeight);

				splashThird.draw(g, 26, 75);
			} else if (System.currentTimeMillis() < splashStartTime + splashDuration * 4L) {
				g.setColor(16777215);
				g.fillRect(0, 0, displayWidth, displayHeight);

				splashFourth.draw(g, 26, 75);
			} else {
				drawMenuBackground(g);

				resetGraphics(g);

				drawSmallText(g, 2, displayHeight - 7, texts[37], false);
				splashFirst = null;
				splashSecond = null;
				splashThird = null;
				splashFourth = null;
				if (returnToMenu) {
					setState(36);
					return;
				}
				// Action -6 opens the main menu and music starts if enabled.
				doAction(-6);
				running = true;
				musicPlaying = false;
				if (musicEnabled == 1) {
					musicPlaying = true;
					playSound(0, 1000000);
				}
			}
			drawExitLabel(g);
			break;
		case 4:
			// State 4 clears newScoreIndex and falls through to the shared menu handling.
			newScoreIndex = -1;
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
		case 35:
		case 37:
			drawMenuBackground(g);
			drawMenu(g);
			handleMenuInput();

			// The save notice is drawn on the frames where saveStage is 1 and 2, and the save runs
			// on the frame it reaches 3.
			if (saveStage > 0) {
				g.setClip(0, 0, displayWidth, displayHeight);
				drawSmallText(g, 0, 192, texts[42], true);
				saveStage += 1;
				if (saveStage == 3) {
					SaveManager.save();
					loadError = false;
					saveStage = 0;
				}
			}
			// Until pendingStep reaches 3 the frame returns after drawing the notice.
			if (pendingStep > 0) {
				g.setClip(0, 0, displayWidth, displayHeight);
				drawSmallText(g, 0, 192, texts[42], true);
				pendingStep += 1;
				if (pendingStep == 3) {
					collectGarbage();
					if (musicEnabled == 1) {
						musicPlaying = true;
						playSound(0, 1000000);
					}
					pendingStep = 0;
					setState(7);
				} else {
					return;
				}
			}

			break;
		case 21:
			drawMenuBackground(g);
			// Level loading shows the level briefing and an 8-step bar. Only steps 0 to 3 of
			// loadLevelStep do work; the rest only advance the bar.
			drawTextBlock(g, 0, 25, 65, displayHeight, 7, texts[50 + selectedLevel], false, false);
			drawProgressBar(g, loadStep, 8);
			if (loadError) {
				loadStep = 0;
				loadError = false;
				return;
			}
			if (loadStep < 8) {
				loadLevelStep(loadStep);
				loadStep += 1;
			} else if ((loadStep >= 8) && (!loadError)) {

				collectGarbage();
				setState(5);
				restartRequested = false;
			}
			break;
		case 23:
			collectGarbage();
			// Transition state: moves to nextState and starts music if it is enabled.
			setState(nextState);
			if (musicEnabled == 1) {

				collectGarbage();
				musicPlaying = true;
				playSound(0, 1000000);
			}
			drawExitLabel(g);
			break;
		case 27:
			int h = lineHeight;
			g.setColor(0);
			g.fillRect(0, 0, displayWidth, displayHeight);
			g.drawImage(imgLangBg, 0, 40, 0);
			g.drawImage(imgLogo, 36, 5, 0);
			resetGraphics(g);
			int xxx = 0;
			// Draws the five language rows 4 px apart with their flags, highlighting the chosen
			// one.
			while (xxx < 5) {
				g.setClip(0, 0, displayWidth, displayHeight);
				if (language == xxx) {
					g.getFont().stringWidth(LANGUAGE_NAMES[xxx]);
					g.setColor(116, 186, 204);
					g.fillRect(22, 82 + xxx * (h + 4) - 3, 132, h + 4);
					g.setColor(45, 94, 102);
					g.drawRect(22, 82 + xxx * (h + 4) - 3, 132, h + 4);
					drawText(g, LANGUAGE_NAMES[xxx], 75, 82 + xxx * (h + 4), 0);
				} else {
					drawText(g, LANGUAGE_NAMES[xxx], 75, 82 + xxx * (h + 4), 8947848);
				}
				int yy = 84 + xxx * (h + 4) - 3;
				g.setClip(28, yy, 18, 14);
				g.drawImage(imgFlags, 28 - xxx * 18, yy, 0);
				xxx++;
			}
			g.setClip(0, 0, displayWidth, displayHeight);
			int ii = displayHeight - h - softKeyMarginY();
			g.setColor(116, 186, 204);
			drawText(g, SELECT_LABELS[language], softKeyMarginX(), ii, 11184810);
			drawText(g, EXIT_LABELS[language], displayWidth
					- g.getFont().stringWidth(EXIT_LABELS[language]) - softKeyMarginX(), ii,
					11184810);
			// Up and down (bits 1 and 2) move within 0 to 4 without wrapping.
			if (keyPressed == 1) {
				if ((keyState & 0x1) == 1) {
					keyPressed = 0;
					if (language > 0) {
						language = (byte) (language - 1);
					}
				} else if ((keyState & 0x2) == 2) {
					keyPressed = 0;
					if (language < 4) {
						language = (byte) (language + 1);
					}
				}
			}
			// The select key (0x10) or the left soft key (0x100) confirms and goes to the sound
			// choice, state 34; the right soft key quits.
			if (((keyState & 0x10) != 16) && ((keyState & 0x100) != 256)) {
				if ((keyState & 0x200) == 512) {
					quitFlag = true;
				}
			} else {
				state = 34;
				keyPressed = 0;
				loadError = false;
			}
			break;
		case 34:
			g.setClip(0, 0, displayWidth, displayHeight);
			g.setColor(0);
			g.fillRect(0, 0, displayWidth, displayHeight);

			g.drawImage(imgLogo, 36, 5, 0);

			g.drawImage(imgSoundOff, 4, viewHeight - 25, 0);
			g.drawImage(imgSoundOn, viewWidth - 23, viewHeight - 25, 0);
			if (keyPressed == 1) {
				// The left soft key turns all sound off and the right one turns it on; both then
				// start loading in state 2.
				if ((keyState & 0x100) == 256) {
					musicEnabled = 0;
					sfxEnabled = 0;
					keyPressed = 0;
					state = 2;
					return;
				}
				if ((keyState & 0x200) == 512) {
					musicEnabled = 1;
					musicPlaying = true;
					sfxEnabled = 1;
					keyPressed = 0;
					keyState = 0;
					state = 2;
				}
			}
			break;
		case 36:
			drawMenuBackground(g);
			resetGraphics(g);
			drawSmallText(g, 2, displayHeight - 7, texts[37], false);
			// Reached when the game was hidden during start-up; the left soft key opens the main
			// menu.
			if (keyPressed == 1) {
				if ((keyState & 0x100) == 256) {
					doAction(-6);
					running = true;
					musicPlaying = false;
					if (musicEnabled == 1) {
						musicPlaying = true;
						playSound(0, 1000000);
					}
				}
				keyPressed = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each step does one part of start-up. Exceptions inside a step set loadError or reset
	 * loadStep to 0, and render then restarts from step 0.
	 */
	private final void loadResource(int step) {
		try {
			switch (step) {
			case 0:
				collectGarbage();

				initSaveData();
				return;
			case 1:
				texts = null;
				textBuffer = null;
				releaseImages();
				collectGarbage();
				return;
			case 2:
				collectGarbage();
				// One tileset image is loaded and shared by all three tileset fields.
				imgTileset = loadImage("world0_tileset");
				imgTilesetB = imgTileset;
				imgTilesetC = imgTileset;
				return;
			case 3:
				// When no save exists, the high scores go back to their defaults.
				GameScreen.saveMissing = false;
				SaveManager.load();
				if (GameScreen.saveMissing) {
					resetHighScores();
					return;
				}
				break;
			case 4:
				try {
					fontBig = new SpriteFont("fnt_b.png");
					fontBig.setCharMap(bigFontChars, 15);
				} catch (Exception e) {
					loadError = true;
				}
				try {
					fontSmall = new SpriteFont("fnt_s.png");
					fontSmall.setCharMap(smallFontChars, 7);

					fontChip = new SpriteFont("fnt_chip.png");
					fontChip.setCharMap(chipFontChars, 7);
				} catch (Exception e) {
					loadError = true;
				}
				return;
			case 5:
				try {
					// Strings are decoded with an 8000-byte buffer that is dropped right after.
					texts = new String[116];
					textBuffer = new byte[8000];
					loadTexts(texts, language);
					textBuffer = null;
					collectGarbage();
				} catch (Exception e) {
					loadError = true;
				}
				return;
			case 6:
				try {
					splashFirst = new SpriteFont("playerone1.png");
					splashFirst.setGrid(1, 1);
					splashSecond = new SpriteFont("rgl.png");
					splashSecond.setGrid(1, 1);
				} catch (Exception e) {
					loadError = true;
				}
				return;
			case 7:
				try {
					splashThird = new SpriteFont("rebellion.png");
					splashThird.setGrid(1, 1);
					splashFourth = new SpriteFont("sogames.png");
					splashFourth.setGrid(1, 1);
				} catch (Exception e) {
					loadError = true;
				}
				return;
			case 8:
				imgAnims = null;
				imgAnims = loadImage("rt_anims");
				return;
			case 9:
				imgFiring = null;
				imgFiring = loadImage("rt_firing");
				return;
			case 10:
				loadMenuImages();
				return;
			case 11:
				imgSprites = new Image[spriteImageNames.length];
				int i = 0;
				while (i < spriteImageNames.length) {
					imgSprites[i] = loadImage(spriteImageNames[i]);
					i++;
				}
				break;
			case 12:
				collectGarbage();
				return;
			case 13:
				return;
			case 17:
				break;
			default:
				// Steps 14 to 16 each create 32 blank images and then busy-wait until 2500 ms
				// after the step began, polling the quit key so exit still works.
				long time = System.currentTimeMillis() + 2500L;
				try {
					// Step 14 fills slots 0 to 31, step 15 fills 32 to 63 and step 16 fills 64 to
					// 95.
					int slot = 32 * (step - 14);
					int k = 0;
					while (k < 32) {
						glyphImages[slot] = Image.createImage(16, 16);
						slot++;
						k++;

						checkQuitKey();
					}
				} catch (Exception e) {
				}

				while (System.currentTimeMillis() < time) {
					checkQuitKey();
				}
				break;
			}
		} catch (Exception e) {
			loadStep = 0;
		}
	}

	/**
	 * When no row has this id, menuIndex keeps its old value, so states without a row use the
	 * previous row.
	 */
	private static boolean findMenu(byte id) {
		boolean found = false;
		int length = MENU_TABLE.length;
		for (int i = 0; i < length; i++) {
			if (MENU_TABLE[i][0] == id) {
				menuIndex = (byte) i;
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Values of 0 or more are state ids. Negative values are named actions that check slots, names
	 * or settings before choosing a state.
	 */
	private final void doAction(int a) {
		if (a >= 0) {
			menuSelection = 0;
			setState(a);
		} else {
			switch (a) {
			case -10:
				// With no saves, "continue" goes to state 25 instead of the load list, state 6.
				if (saveCount == 0) {
					setState(25);
				} else {
					setState(6);
				}
				break;
			case -9:
				nextState = 4;
				startTransition();
				break;
			case -8:
				resumeFromPause();
				break;
			case -7:
				// With three slots used it goes to state 19; otherwise the next free slot is
				// chosen and the name keyboard, state 12, opens.
				if (saveCount >= 3) {
					setState(19);
				} else {
					currentSlot = saveCount;
					setState(12);
				}
				break;
			case -6:
				resetNameEntry();
				setState(4);
				break;
			case -5:
				// Creates the new save: default name, the optional cheat start level, a unique
				// name, then the slot is recorded and the briefing, state 13, opens.
				selectedLevel = 0;
				if (!nameTyped) {
					playerName = "PLR";
				}
				if (playerName.equals("MARSHALL")) {
					cheatUnlocked = true;
				}
				if (cheatUnlocked)
					selectedLevel = cheatLevel;
				// A name equal to one of the three slot names gets the slot number appended, cut
				// to 7 characters first so the result stays at 8 or fewer. "ACE" in slot 1 (index
				// 1) becomes "ACE2".
				int i = 0;
				while (i < 3) {
					if (playerName.equals(SAVE_NAME[i])) {
						String base;
						if (playerName.length() < 8) {
							base = playerName;
						} else {
							tempText = playerName.substring(0, 7);
							base = tempText;
						}
						playerName = base + (currentSlot + 1);
					}
					i++;
				}
				SAVE_NAME[currentSlot] = playerName;
				SAVE_LEVEL[currentSlot] = 0;
				if (saveCount < 3)
					saveCount++;
				resetStats();
				isNewGame = true;
				setState(13);
				break;
			case -2:
				// Turning music off stops it at once; turning it on waits for pendingStep so the
				// notice is drawn first.
				if (musicEnabled != menuSelection) {
					musicEnabled = menuSelection;
					if (musicEnabled == 0) {
						stopSound();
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
			case -1:
				if (sfxEnabled != menuSelection) {
					sfxEnabled = menuSelection;
				}
				setState(7);
				break;
			default:
				break;
			}
		}
	}

	private static void drawCentered(Graphics g, String str, int y, int color) {
		Font font = g.getFont();

		g.setColor(color);

		// Centres with the platform font's width, not a sprite font.
		g.drawString(str, (displayWidth - font.stringWidth(str)) / 2, y, 0);
	}

	/**
	 * When flag is true the text is centred and x is ignored.
	 */
	private final void drawSmallText(Graphics g, int x, int y, String str, boolean flag) {
		if (flag) {
			int w = fontSmall.stringWidth(str);
			fontSmall.drawString(g, str, displayWidth / 2 - w / 2, y);
		} else {
			fontSmall.drawString(g, str, x, y);
		}
	}

	// draws '|'-separated lines, revealing the current line one character at a time
	private final boolean drawTypewriter(Graphics g, int n, int x, int y, int h, int jump, String str) {
		boolean flag = true;
		int i = 0;
		int j = 0;
		// Only as many lines as fit in h at jump px each are drawn, after the first n lines are
		// skipped by hopping past each '|'.
		int ii = h / jump;
		int yy = y;
		if ((frameCount & 0x1) == 0) {
			typeTick += 1;
		}
		try {
			while (i < n) {
				j += str.indexOf('|', j) - j + 1;
				i++;
			}
			i = n;
			while (i < n + ii) {
				if (j >= str.length()) {
					return false;
				}
				tempText = str.substring(j, str.indexOf('|', j));
				int z2 = str.indexOf('|', j) - j;
				if (z2 > 0) {
					// A line before typeIndex is drawn whole, the line at typeIndex shows its
					// first typeTick characters, and any later line ends the drawing. "GO" shows
					// "G" at tick 1 and "GO" at tick 2, then the next line starts.
					if (i >= typeIndex) {
						if (i != typeIndex)
							return true;
						String shown = tempText.substring(0, typeTick);
						fontSmall.drawString(g, shown, x, yy);
						if (z2 == typeTick) {
							typeTick = 0;
							typeIndex++;
						}
						// On odd frames a small cursor bar blinks after the shown text.
						if ((frameCount & 0x1) != 0) {
							g.setColor(165, 248, 244);
							g.setClip(0, 0, displayWidth, displayHeight);
							g.fillRect(x + fontSmall.stringWidth(shown), yy + 6, 8, 2);
						}
						return true;
					}
					fontSmall.drawString(g, tempText, x, yy);
				}
				yy += jump;
				j += z2 + 1;
				i++;
			}
		} catch (Exception e) {
		}
		return flag;
	}

	// draws '|'-separated lines starting at line n
	private final boolean drawTextBlock(Graphics g, int n, int x, int y, int h, int hop, String str, boolean flag, boolean flagB) {
		boolean flag_2 = true;
		int i = 0;
		int j = 0;
		int ii = h / hop;
		int yy = y;
		try {
			while (i < n) {
				j += str.indexOf('|', j) - j + 1;
				i++;
			}
			i = n;
			while (i < n + ii) {
				if (j >= str.length()) {
					return false;
				}
				tempText = str.substring(j, str.indexOf('|', j));
				int z2 = str.indexOf('|', j) - j;
				if (z2 > 0) {
					SpriteFont fnt = flagB ? fontChip : fontSmall;
					if (flag) {
						int w = fnt.stringWidth(tempText);
						if (yy < displayHeight - 7) {
							fnt.drawString(g, tempText, displayWidth / 2 - w / 2, yy);
						}
					} else if (yy < displayHeight - 7) {
						fnt.drawString(g, tempText, x, yy);
					}
				}
				yy += hop;
				j += z2 + 1;
				i++;
			}
		} catch (Exception e) {

		}
		return flag_2;
	}

	/**
	 * Switching state resets every per-screen cursor and the typewriter. States 10 and 11 start
	 * with the current setting highlighted.
	 */
	private final void setState(int step) {
		state = step;
		findMenu((byte) step);
		menuSelection = 0;
		typeTick = 0;
		typeIndex = 0;
		listCursor = 0;
		selectPressed = false;
		if (step == 11) {
			menuSelection = (byte) musicEnabled;
		}
		if (step == 10) {
			menuSelection = (byte) sfxEnabled;
		}
		updateCursorY();
	}

	/**
	 * Returns null on failure and sets loadError, which render uses to restart loading.
	 */
	private static final Image loadImage(String fileName) {
		try {
			return Image.createImage("/res/" + fileName + ".png");
		} catch (Exception e) {
			loadError = true;
		}
		return null;
	}

	private final void drawMenu(Graphics g) {
		short[] row = MENU_TABLE[menuIndex];
		drawPanel(g);

		// The platform font is set for the soft-key helpers; the menu text itself uses the sprite
		// fonts.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		if (row[1] != 0) {
			tempText = texts[row[1]];
			int w = fontBig.stringWidth(tempText);
			fontBig.drawString(g, tempText, displayWidth / 2 - w / 2, 50);
		}
		resetGraphics(g);
		int i;
		int w;
		// Table items sit 17 px apart from y 80, with their text ids in the odd fields from index
		// 9.
		if (row[7] != 0) {
			switch (row[8]) {

			case 0:
				i = 0;
				while (i < row[7]) {
					tempText = texts[row[(9 + 2 * i)]];
					w = fontBig.stringWidth(texts[row[(9 + 2 * i)]]);
					fontBig.drawString(g, tempText, displayWidth / 2 - w / 2, 80 + 17 * i);
					if (menuSelection == i) {
						drawSelection(g, i, tempText, -1);
					}
					i++;
				}
				break;
			default:
				break;
			}
		}
		short content;
		if ((content = row[6]) != 0) {
			drawMenuContent(g, content);
		}
		g.setClip(0, 0, displayWidth, displayHeight);
		// Left soft key text from field 2, right soft key text from field 4, right-aligned with a
		// 2 px margin.
		if (row[2] != 0) {
			drawSmallText(g, 2, -1 + displayHeight - 7, texts[row[2]], false);
		}
		if (row[4] != 0) {
			tempText = texts[row[4]];
			i = fontSmall.stringWidth(tempText);
			i += 2;
			drawSmallText(g, displayWidth - i, -1 + displayHeight - 7, tempText, false);
		}
	}

	private final void drawMenuContent(Graphics g, int b) {
		drawPanel(g);
		resetGraphics(g);
		g.setClip(0, 0, displayWidth, displayHeight);
		int i;
		int w;
		switch (b) {
		case 1:
			try {
				int bh = displayHeight;
				// The first frame only records the start time. The text then scrolls from the
				// bottom to -350 over 10 seconds and starts again.
				if (scrollStartTime == 0L) {
					scrollStartTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() < scrollStartTime + 10000L) {
					drawTextBlock(g, 0, 0, interpolate(System.currentTimeMillis(), scrollStartTime, 10000, bh, -350), 800, 11,
							texts[32], true, false);
				} else {
					scrollStartTime = 0L;
				}
			} catch (Exception e) {
			}
			// This bar keeps the scrolling text out of the soft key row.
			g.setColor(1192754);
			g.fillRect(0, displayHeight - 16, displayWidth, 16);
			break;
		case 2:
			// on-screen keyboard for entering the player name
			int keyY = 80;
			int keyX = 20;
			selectedKey = keyCursor;
			if (keyCursor == 59) {
				selectedKey = 63;
			}
			if (keyCursor == 60) {
				selectedKey = 62;
			}
			// Letters are laid out 18 px apart and wrap once x passes viewWidth - 20, which gives
			// rows of 8 on a 176 px view, matching the up/down step of 8.
			for (int code = 33; code < 59; code++) {
				String label = "" + (char) (code + 32);
				w = fontBig.stringWidth(label);
				if (selectedKey == code) {
					int charW = fontBig.charWidth(code);
					g.setColor(12373137);
					g.drawRect(keyX - 3 - (w >> 1), keyY - 1, charW + 6, 17);
				}
				fontBig.drawString(g, label, keyX - (w >> 1), keyY);
				keyX += 18;
				if (keyX > viewWidth - 20) {
					keyY += 17;
					keyX = 20;
				}
			}
			// Space (63) and then delete (62) follow 'Z' on the last row, at positions 59 and 60.
			for (int code = 63; code >= 62; code--) {
				String label = "" + (char) (code + 32);
				w = fontBig.stringWidth(label);
				if (selectedKey == code) {
					int charW = fontBig.charWidth(code);
					g.setColor(12373137);
					g.drawRect(keyX - 3 - (w >> 1), keyY - 1, charW + 6, 17);
				}
				fontBig.drawString(g, label, keyX - (w >> 1), keyY);
				keyX += 18;
			}
			int nameY = viewHeight - 50;
			w = fontBig.stringWidth(playerName);
			fontBig.drawString(g, playerName, viewWidth / 2 - w / 2, nameY + 5);
			break;
		case 3:
			tempText = "ROGUE TROOPER|PUBLISHED BY EXAMPLE GAMES LTD.|VERSION 2.0.2|"
					+ texts[33];
			drawTextBlock(g, 0, 0, 80, displayHeight, 8, tempText, true, false);
			break;
		case 4:
			// Help page text starts at texts[22], with arrows blinking every second pair of
			// frames.
			drawTextBlock(g, 0, 0, 80, displayHeight, 8, texts[22 + helpPage], true, false);
			if ((frameCount >> 1 & 0x1) != 0) {
				drawArrows(g, displayWidth / 2 - 8, displayWidth / 2 + 8, displayHeight - 10, 16777215, helpPage, 8);
			}
			break;
		case 5:
			i = 0;
			// Only the top five scores are shown.
			while (i < 5) {
				fontBig.drawString(g, HI_SCORE_NAME[i], 8, 80 + 17 * i + 1);
				fontBig.drawString(g, "" + HI_SCORE_VALUE[i],
						130, 80 + 17 * i + 1);
				i++;
			}
			break;
		case 6:
		case 7:
			// The cursor wraps over the used slots. With no slots it jumps to the name keyboard
			// instead.
			if (listCursor < 0) {
				listCursor = saveCount - 1;
			}
			if (listCursor > saveCount - 1) {
				listCursor = 0;
			}
			if (saveCount == 0) {
				setState(12);
				break;
			}
			i = 0;
			while (i < saveCount) {
				tempText = SAVE_NAME[i];
				w = fontBig.stringWidth(tempText);
				fontBig.drawString(g, tempText, displayWidth / 2 - w / 2, 80 + 17 * i);
				if (i == listCursor) {
					drawSelection(g, i, tempText, -1);
				}
				i++;
			}
			i = 0;
			while (i < 3) {
				tempText = "" + (i + 1) + ".";
				w = 22;
				fontBig.drawString(g, tempText, w, 80 + 17 * i);
				i++;
			}
			if (b == 7) {
				tempText = texts[35];
				w = fontBig.stringWidth(tempText);
				fontBig.drawString(g, tempText, displayWidth / 2 - w / 2, 148);
			}
			// Content 6 loads the chosen slot's level and opens its briefing; content 7 picks the
			// slot and opens state 26.
			if (selectPressed) {
				if (b == 6) {
					resetStats();
					currentSlot = listCursor;
					loadSlotLevel();
					isNewGame = false;
					setState(13);
				} else {
					currentSlot = listCursor;
					setState(26);
				}
			}
			break;
		case 8:
			drawTextBlock(g, 0, 0, 80, displayHeight, 8, texts[36], true, false);
			break;

		case 9:
			clampCursor(3);
			menuLabels[0] = texts[8];
			menuLabels[1] = texts[34];
			menuLabels[2] = texts[14] + " ";
			if (sfxEnabled == 0) {
				menuLabels[2] = menuLabels[2] + texts[17];
			} else {
				menuLabels[2] = menuLabels[2] + texts[18];
			}
			drawMenuLabels(g, 3);
			// Item 0 resumes play, item 1 opens state 35 and item 2 toggles sound effects,
			// stopping any sound when they are turned off.
			if (selectPressed) {
				if (listCursor == 0) {
					setState(5);
				} else if (listCursor == 1) {
					setState(35);
				} else {
					if (sfxEnabled == 0) {
						sfxEnabled = 1;
					} else {
						sfxEnabled = 0;
						stopSound();
					}
				}
			}
			break;
		case 10:
			if (listCursor < 0) {
				listCursor = 0;
			}
			if (listCursor == 1) {
				listCursor = 0;
			}
			menuLabels[0] = texts[8];
			drawMenuLabels(g, 1);
			if (selectPressed) {
				resumeFromPause();
			}
			break;
		case 11:
			clampCursor(1);
			menuLabels[0] = texts[40];
			drawMenuLabels(g, 1);
			if (selectPressed) {
				// After game over, a new high score opens state 16, otherwise the main menu.
				if (checkHighScore()) {
					setState(16);
				} else {
					setState(4);
				}
			}
			break;
		case 12:
			alertEndTime = 0L;
			g.setColor(0);
			g.fillRect(0, 0, viewWidth, viewHeight);
			// Each direction picks one of the four boxes directly: up 0, down 3, left 1, right 2.
			if (keyPressed == 1) {
				if ((keyState & 0x1) == 1) {
					keyPressed = 0;
					listCursor = 0;
				} else if ((keyState & 0x2) == 2) {
					keyPressed = 0;
					listCursor = 3;
				} else if ((keyState & 0x4) == 4) {
					keyPressed = 0;
					listCursor = 1;
				} else if ((keyState & 0x8) == 8) {
					keyPressed = 0;
					listCursor = 2;
				}
			}
			// The helper label depends on whether the helper is out and whether recallHelper(true)
			// allows recalling it.
			if (PlayerState.helperDeployed) {
				if (!Actor.recallHelper(true)) {
					menuLabels[1] = texts[90];
				} else {
					menuLabels[1] = texts[46];
				}
			} else {
				menuLabels[1] = texts[45];
			}
			if (PlayerState.upgradeLevel == 22) {
				menuLabels[3] = texts[47];
			} else {
				menuLabels[3] = texts[48];
			}
			if (hardMode) {
				menuLabels[2] = texts[68];
			} else if (PlayerState.mode != 5) {
				menuLabels[2] = texts[49];
			} else {
				menuLabels[2] = texts[65];
			}
			menuLabels[0] = texts[8] + "|";
			g.setColor(165, 248, 244);
			g.fillRect(9 + abilityBoxX[listCursor], 25 + abilityBoxY[listCursor], abilityBoxW[listCursor], abilityBoxH[listCursor]);
			g.drawImage(imgAbilities, 9, 25, 0);
			i = 0;
			while (i < 4) {
				tempText = menuLabels[i] + "|";
				boolean useChipFont = true;
				if (listCursor == i) {
					useChipFont = false;
				}
				drawTextBlock(g, 0, abilityLabelX[i], 25 + abilityLabelY[i],
						displayHeight, 7, tempText, false, useChipFont);
				i++;
			}
			if (selectPressed) {
				switch (listCursor) {
				case 1:
					// The helper option deploys it, or recalls it when recall is allowed; either
					// way play resumes.
					if ((!PlayerState.helperDeployed) || (Actor.recallHelper(true))) {
						if (PlayerState.helperDeployed) {
							Actor.recallHelper(false);
							setState(5);
						} else {
							Actor.deployHelper();
							setState(5);
						}
					}
					break;
				case 2:
					if (!hardMode) {
						// Map mode (5) goes back to mode 2, mode 6 is left alone, and any other
						// mode switches to the map. Each change refreshes the enemies and hides
						// the ticker.
						if ((PlayerState.mode == 5) || (PlayerState.mode == 6)) {
							if (PlayerState.mode != 6) {
								PlayerState.mode = 2;
								Actor.refreshAll();
								setState(5);
							}
						} else {
							PlayerState.altMode = false;
							PlayerState.mode = 5;
							Actor.refreshAll();
							tickerEndTime = getGameClock();
							setState(5);
						}
					}
					break;
				case 3:
					// The alternate mode needs upgradeLevel 22 and not mode 6; it also leaves map
					// mode.
					if ((PlayerState.upgradeLevel == 22) && (PlayerState.mode != 6)) {
						PlayerState.altMode = true;
						if (PlayerState.mode == 5) {
							PlayerState.mode = 2;
						}
						Actor.refreshAll();
						tickerEndTime = getGameClock();
						setState(5);
					}
					break;
				default:
					setState(5);
					break;
				}

			}
			break;
		case 13:
			tempText = texts[57] + "||";
			tempText = tempText + texts[97] + " " + damageTaken + "|";
			tempText = tempText + texts[96] + " " + energyCollected + "|";
			tempText = tempText + texts[95] + " " + shotsFired + "|";
			tempText = tempText + texts[98] + " " + shotsHit + "|";
			drawTextBlock(g, 0, 25, 65, displayHeight, 7, tempText, false, false);
			if (selectPressed) {
				setState(13);
			}
			break;
		case 14:
			if (cheatUnlocked) {
				selectedLevel = cheatLevel;
			}
			if (cheatUnlocked) {
				drawTextBlock(g, 0, 25, 65, displayHeight, 7, texts[50 + selectedLevel], false, false);
			} else {
				// Without the cheat the briefing types itself out; with the cheat it is shown at
				// once.
				drawTypewriter(g, 0, 25, 65, viewHeight, 7, texts[50 + selectedLevel]);
			}
			if (selectPressed) {
				startLevelLoad();
				// A new game also schedules its first save.
				if (isNewGame) {
					saveStage = 1;
				}
			}
			break;
		case 17:
			clampCursor(2);
			menuLabels[0] = texts[2];
			menuLabels[1] = texts[1];
			drawMenuLabels(g, 2);
			if (selectPressed) {
				if (listCursor == 0) {
					setState(4);
				}
				if (listCursor == 1) {
					setState(12);
				}
			}
			break;
		case 18:
			clampCursor(2);
			menuLabels[0] = texts[2];
			menuLabels[1] = texts[1];
			drawMenuLabels(g, 2);
			if (selectPressed) {
				if (listCursor == 0) {
					setState(4);
				}
				if (listCursor == 1) {
					quitFlag = true;
				}
			}
			break;
		case 19:
			// Confirm screens share two labels; here item 0 goes to state 18 and item 1 returns to
			// the main menu through a transition.
			clampCursor(2);
			menuLabels[0] = texts[2];
			menuLabels[1] = texts[1];
			drawMenuLabels(g, 2);
			if (selectPressed) {
				if (listCursor == 0) {
					setState(18);
				}
				if (listCursor == 1) {
					resumeState = -1;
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

	/**
	 * Returns 0 after filling res completely, -1 when the resource is missing, -3 when the read
	 * fails, and -4 on other errors. readFully needs the file to hold at least res.length bytes.
	 */
	private final int readResource(byte[] res, String fileName) {
		try {
			InputStream is = getClass()
					.getResourceAsStream("/res/" + fileName);
			if (null == is) {
				return -1;
			}
			DataInputStream dis = new DataInputStream(is);
			if (null == dis) {
				return -2;
			}
			try {
				dis.readFully(res);
				dis.close();
				return 0;
			} catch (Exception e) {
				dis.close();
				return -3;
			}
		} catch (Exception e) {
		}
		return -4;
	}

	private final void drawMenuLabels(Graphics g, int menuItemCount) {
		for (int i = 0; i < menuItemCount; i++) {
			int w = fontBig.stringWidth(menuLabels[i]);
			fontBig.drawString(g, menuLabels[i], displayWidth / 2 - w / 2, 80 + 17 * i);
		}
		// Marks the item at listCursor, so the caller must keep listCursor below menuItemCount.
		drawSelection(g, listCursor, menuLabels[listCursor], -1);
	}

	// texts are stored as 16-bit little endian length followed by the bytes
	private final void loadTexts(String[] strings, int lang) {
		String[] langCodes = { "en", "fr", "it", "de", "es", "nl", "pt" };
		int offset = 0;

		// Language index 0 to 4 is used; the file must hold all 116 entries, or the remaining
		// strings stay null.
		readResource(textBuffer, "cUItext_" + langCodes[lang] + ".bin");
		try {
			for (int i = 0; i < 116; i++) {
				// Each entry is a 2-byte length and then its bytes. A header of 5, 0 followed by
				// five bytes gives a 5-byte string and moves offset by 7.
				short j = readShort(textBuffer, offset);
				offset += 2;
				strings[i] = new String(textBuffer, offset, j);
				offset += j;
			}
		} catch (Exception e) {
		}
	}

	private static short readShort(byte[] b, int i) {
		int low = b[i] & 0xFF;
		int high = b[(i + 1)] & 0xFF;
		// Low byte first: bytes 0x34, 0x12 give 0x1234, 4660.
		return (short) (low | high << 8);
	}

	public static int getGameHeight() {
		return gameHeight;
	}

	public static int getGameWidth() {
		return gameWidth;
	}

	public final void hideNotify() {
		// Setting loadError makes any loading sequence restart from step 0 once the game resumes.
		loadError = true;
		if (running) {
			stopSound();
			System.gc();
			System.gc();
			keyPressed = 0;

			deactivateActors();
			// Start-up screens only mark that the menu must wait for a key. In-game hides open
			// state 18 and remember state 5, loading and transitions request a pause, and other
			// menus open state 24.
			switch (state) {
			case 2:
			case 3:
			case 18:
			case 27:
			case 33:
			case 34:
				returnToMenu = true;
				break;
			case 5:
				if (resumeState == -1) {
					resumeState = state;
					setState(18);
				}
				break;

			case 21:
			case 22:
			case 23:
				pauseRequested = true;
				break;
			default:
				if (resumeState == -1) {
					resumeState = state;
					setState(24);
				}
				break;
			}

			running = false;
			stopThread();
		}
	}

	/**
	 * Stops effects and sound and opens the pause menu unless a return state is already pending.
	 */
	private final void openPauseMenu() {
		if (resumeState == -1) {

			deactivateActors();
			stopSound();
			setState(18);
		}
	}

	private final void openAbilities() {
		if (resumeState == -1) {
			deactivateActors();
			stopSound();
			setState(29);
		}
	}

	/**
	 * Restarts music if it was playing, returns to resumeState and clears it. Calling this with
	 * resumeState -1 sets state -1.
	 */
	private final void resumeFromPause() {
		collectGarbage();
		if (musicPlaying) {
			playSound(0, 1000000);
		}
		setState(resumeState);
		running = true;
		resumeState = -1;
	}

	public final void resume() {
		// Setting loadError makes any interrupted loading restart, and a new game thread is
		// started if none is running.
		loadError = true;
		if (!running) {
			running = true;
			startThread();
		}
	}

	public final void destroy() {
		// Stops sound and the thread first, then drops every image, font, text, object pool and
		// sound so the memory can be reclaimed.
		stopSound();

		ready = false;
		running = false;
		collectGarbage();
		stopThread();
		splashFirst = null;
		imgLogo = null;
		imgMission = null;
		imgAbilities = null;

		splashSecond = null;
		splashThird = null;
		splashFourth = null;
		imgMainMenu = null;

		fontSmall = null;
		fontChip = null;
		int i = 0;

		while (i < 96) {
			glyphImages[i] = null;
			i++;
		}

		clearGameObjects();

		fontBig = null;
		texts = null;
		releaseImages();
		imgSprites = null;
		imgAnims = null;
		imgFiring = null;

		releaseSounds();
	}

	private void handleGameKeys() {
		processGameKeys();
	}

	private synchronized void processGameKeys() {
		if (state == 5) {
			if (pauseRequested) {
				pauseRequested = false;
				openPauseMenu();
				return;
			}
			// Compares the whole keyState, so the key acts only when pressed alone. The left soft
			// key pauses; the right soft key leaves the map or opens the abilities screen.
			if (((keyState == 256) || (keyState == 256)) && (keyPressed == 1)) {
				openPauseMenu();
				keyPressed = 0;
				return;
			}

			if (((keyState == 512) || (keyState == 512)) && (keyPressed == 1)) {
				keyPressed = 0;
				if (PlayerState.mode == 5) {
					PlayerState.mode = 2;
					Actor.refreshAll();
					setState(5);
				} else {
					// Modes 6 and 3 cannot open the abilities screen; mode 4 is first put back to
					// mode 2.
					if ((PlayerState.mode != 6) && (PlayerState.mode != 3)) {
						if (PlayerState.mode == 4) {
							Actor.refreshAll();
							PlayerState.mode = 2;
						}
						openAbilities();
					}
				}
			}
		}
	}

	private static void collectGarbage() {
		try {
			System.gc();
			System.gc();
			// The 500 ms sleep blocks the calling thread, which during loading is the painting
			// thread.
			Thread.sleep(500L);
		} catch (Exception e) {
		}
	}

	public final void run() {
		// Once quitFlag is set the midlet exits right after the current tick.
		gameThread = Thread.currentThread();

		// Runs while this thread is still the one recorded in runner; once that changes, the
		// loop ends after the current tick.
		while (gameThread == runner) {
			tick();
			if (quitFlag) {
				midlet.exit();
				break;
			}
		}
	}

	private void tick() {
		frameStartTime = System.currentTimeMillis();
		if (System.currentTimeMillis() - lastYieldTime > 10000L) {
			try {
				Thread.sleep(50L);
			} catch (Exception exception) {
			}
			lastYieldTime = System.currentTimeMillis();
		}
		repaint(0, 0, displayWidth, displayHeight);
		frameEndTime = System.currentTimeMillis();
		frameDuration = frameEndTime - frameStartTime;
		try {
			// A 30 ms paint sleeps 40 ms, which gives frames of about 70 ms. Slower frames only
			// yield.
			if (frameDuration < 70L)
				Thread.sleep(70L - frameDuration);
			else
				Thread.yield();
		} catch (Exception exception1) {
		}
	}

	public final void paint(Graphics g) {
		// Nothing is drawn until init has finished.
		if (ready) {
			render(g);
		}
	}

	private final void handleMenuInput() {
		short[] entry = MENU_TABLE[menuIndex];
		short content = entry[6];
		// Cleared on each call, so a select is acted on by the next drawMenu only.
		selectPressed = false;

		if (keyPressed == 1) {
			// Bit 1 moves up, 2 down, 4 left, 8 right, 0x10 is select, and 0x100 and 0x200 are the
			// left and right soft keys. Table selection wraps over the row's item count.
			if ((keyState & 1) == 1) {
				switch (content) {
				case 2:
					// On the keyboard, up and down move one 8-key row and stay within 33 to 60.
					if (keyCursor - 8 >= 33) {
						keyCursor -= 8;
					}
					break;
				default:
					break;
				}
				listCursor--;
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = (byte) (MENU_TABLE[menuIndex][7] - 1);
				}
			} else if ((keyState & 2) == 2) {
				switch (content) {
				case 2:
					if (keyCursor + 8 <= 60) {
						keyCursor += 8;
					}
					break;
				default:
					listCursor++;
					break;
				}
				menuSelection++;
				if (menuSelection > MENU_TABLE[menuIndex][7] - 1) {
					menuSelection = 0;
				}
			} else if ((keyState & 4) == 4) {
				// With the cheat on, left and right also change cheatLevel on any menu.
				if (cheatUnlocked) {
					if (cheatLevel > 0)
						cheatLevel -= 1;
					if (cheatLevel == 3)
						cheatLevel -= 1;
				}
				switch (content) {
				case 2:
					if (keyCursor > 33)
						keyCursor -= 1;
					break;
				case 4:
					if (helpPage > 0)
						helpPage -= 1;
					break;
				default:
					break;
				}
			} else if ((keyState & 8) == 8) {
				if ((cheatUnlocked) && (cheatLevel < 5)) {
					cheatLevel += 1;
					if (cheatLevel == 3) {
						cheatLevel += 1;
					}
				}
				switch (content) {
				case 2:
					if (keyCursor + 1 <= 60)
						keyCursor += 1;
					break;
				case 4:
					if (helpPage < 8)
						helpPage += 1;
					break;
				default:
					break;
				}
			} else if ((keyState & 0x10) == 16) {
				switch (content) {
				case 1:
					break;
				case 2:
					// Space is appended only while the name is under 8 characters; delete drops
					// the last character and does nothing on an empty name.
					if (selectedKey == 63) {
						if (playerName.length() < 8) {
							playerName = playerName + " ";
						}
						break;
					}
					if (selectedKey == 62) {
						String trimmed = "";
						for (int i = 0; i < playerName.length() - 1; i++) {
							trimmed = trimmed + playerName.charAt(i);
						}
						playerName = trimmed;
						break;
					}
					if (playerName.length() < 8) {
						playerName = playerName + (char) (selectedKey + 32);
						nameTyped = true;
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
				case 17:
				case 18:
				case 19:
					selectPressed = true;
					break;
				default:
					// Other screens run the left soft key action when there is one. Otherwise the
					// highlighted item's action runs: in the main menu row, item 1 has action 7,
					// so select there opens state 7.
					if (entry[3] != 0) {
						doAction(entry[3]);
						break;
					}
					short action;
					if (entry[8] == 0 && (action = entry[10 + menuSelection * 2]) != 0) {
						doAction(action);
					}
					break;
				}
			} else if ((keyState & 0x100) == 256) {
				// The left soft key also sets selectPressed on every screen except the keyboard.
				if (2 != content) {
					selectPressed = true;
				}
				if (entry[2] != 0) {
					if (entry[3] == 0) {
						short action;
						if (entry[8] == 0 && (action = entry[10 + menuSelection * 2]) != 0) {
							doAction(action);
						}
					} else {
						doAction(entry[3]);
					}
				}
			} else if ((keyState & 0x200) == 512 && entry[4] != 0 && entry[5] != 0) {
				// The right soft key runs its action only when the row has both its text and its
				// action.
				doAction(entry[5]);
			}
		}

		keyPressed = 0;
	}

	private static void loadSlotLevel() {
		// Restores the level reached in the current slot.
		selectedLevel = SAVE_LEVEL[currentSlot];
	}

	/**
	 * State 23 switches to nextState on the next frame.
	 */
	private void startTransition() {
		loadStep = 0;
		setState(23);
		stopSound();
	}

	/**
	 * Music stops during level loading and restarts when state 5 is reached from a menu.
	 */
	private void startLevelLoad() {
		loadStep = 0;
		stopSound();
		musicPlaying = false;
		setState(21);
	}

	private final void loadLevelStep(int step) {
		try {
			switch (step) {
			case 0:
				// The old map is dropped before the new one is built, so both are never held at
				// once.
				tileMap = null;
				createTileMap();
				return;
			case 1:
				collectGarbage();
				return;
			case 2:
				try {
					// All three tileset fields hold the same image, so every level draws with it.
					switch (selectedLevel) {
					case 0:
					case 1:
						TileMap.setTileset(imgTileset);
						break;
					case 2:
					case 5:
						TileMap.setTileset(imgTilesetB);
						break;
					default:
						TileMap.setTileset(imgTilesetC);
						break;
					}
				} catch (Exception e) {
				}
				loadLevelData();
				return;
			case 3:
				// If the new game's save is still pending, it happens here; on failure the step
				// counter returns to 0.
				if (saveStage > 0) {
					try {
						SaveManager.save();
						saveStage = 0;
						return;
					} catch (Exception e) {
						System.out.println("Error saving");
						saveStage = 1;
						loadStep = 0;
						break;
					}
				}
				return;
			default:
				break;
			}
		} catch (Exception e) {
			loadError = true;
		}
	}

	private static void resetHighScores() {
		// Restores only the five ranked entries.
		for (int m = 0; m < 5; m++) {
			HI_SCORE_NAME[m] = DEFAULT_HI_SCORE_NAME[m];
			HI_SCORE_VALUE[m] = DEFAULT_HI_SCORE_VALUE[m];
		}
	}

	private static boolean checkHighScore() {
		newScoreIndex = -1;
		// Scores must beat an entry strictly. With 8000, 7500, 7000, 5000, 3000 and a score of
		// 7200, rank 2 is found and the list becomes 8000, 7500, 7200, 7000, 5000 under the
		// current slot's name.
		if (score > HI_SCORE_VALUE[4]) {
			for (int m = 0; m < 5; m++) {
				if (score > HI_SCORE_VALUE[m]) {
					for (int dd = 4; dd > m; dd--) {
						HI_SCORE_VALUE[dd] = HI_SCORE_VALUE[(dd - 1)];
						HI_SCORE_NAME[dd] = HI_SCORE_NAME[(dd - 1)];
					}
					HI_SCORE_VALUE[m] = score;
					HI_SCORE_NAME[m] = SAVE_NAME[currentSlot];
					newScoreIndex = m;
					SaveManager.save();
					return true;
				}
			}
		}
		return false;
	}

	private static void updateCursorY() {
		// Matches the 17 px spacing from y 80 used by every list.
		cursorY = (80 + 17 * menuSelection);
	}

	private static void clampCursor(int count) {
		// Wraps out-of-range cursors: -1 goes to the last item and count goes to 0.
		if (listCursor < 0) {
			listCursor = count - 1;
		}
		if (listCursor >= count) {
			listCursor = 0;
		}
	}

	private void drawSelection(Graphics g, int n, String str, int x) {
		if (x == -1) {
			x = displayWidth / 2;
		}
		g.setColor(16777215);
		int w = fontBig.stringWidth(str);
		// Two 8 by 7 arrow pieces from sprite sheet 1 sit 10 px left and 2 px right of the text,
		// and a 2 px underline is drawn below.
		int x2 = x - w / 2 - 10;
		int y = 6 + (80 + 17 * n);
		g.setClip(x2, y, 8, 7);
		g.drawImage(imgSprites[1], x2 - 0, y - 32, 20);

		x2 = x + w / 2 + 2;
		g.setClip(x2, y, 8, 7);
		g.drawImage(imgSprites[1], x2 - 8, y - 32, 20);

		g.setClip(0, 0, viewWidth, viewHeight);

		g.setColor(12373137);
		g.fillRect(x - w / 2, 15 + (80 + 17 * n), w, 2);
	}

	public static void playSfx(byte b) {
		// Effects lock out further sounds for 250 ms.
		if (sfxEnabled == 1)
			playSound(b, 250);
	}

	private final void loadLevelData() {
		// saveBuffer is shared by the map and enemy chunks, so TileMap.loadMap must be done with
		// it before the enemy chunk overwrites it.
		readChunk(saveBuffer, false, mapOffsets[selectedLevel], 0, "M_NE");
		// The map must be read from saveBuffer before the enemy chunk overwrites it.
		TileMap.loadMap(saveBuffer);
		// Layer data is read straight into the map's own array, so it must already be large
		// enough.
		readChunk(TileMap.layerData, false, layerOffsets[selectedLevel], 0, "M_NE");
		readChunk(saveBuffer, false, actorOffsets[selectedLevel], 0, "M_NE");
		// loadActors gets the enemy chunk's length from resourceSize.
		Actor.loadActors(saveBuffer, resourceSize);
		player.reset();
		deactivateActors();
		gameOverRequested = false;
		restartRequested = false;
		alertEndTime = 0L;
		// Level 2 is the only hard-mode level.
		hardMode = selectedLevel == 2;
	}

	private static int readInt(byte[] b, int i) {
		// Little-endian: bytes 1, 0, 0, 0 give 1 and bytes 0, 1, 0, 0 give 256.
		return (b[i] & 0xFF | (b[(i + 1)] & 0xFF) << 8
				| (b[(i + 2)] & 0xFF) << 16 | (b[(i + 3)] & 0xFF) << 24);
	}

	// reads a length-prefixed chunk at the given offset of an "SPNG" resource
	private final byte[] readChunk(byte[] bao, boolean flag, int size, int index,
			String string) {
		try {
			InputStream is = getClass().getResourceAsStream(
					"/res/" + string + ".spg");
			if (null == is) {
				loadError = true;
				return null;
			}
			DataInputStream dis = new DataInputStream(is);
			if (null == dis) {
				loadError = true;
				return null;
			}
			dis.read(intBuffer, 0, 4);
			String id = new String(intBuffer, 0, 4);
			if (!id.equals("SPNG")) {
				loadError = true;
				return null;
			}
			// size is a byte offset from the start of the file: after the 4-byte tag, skipping
			// size - 4 lands on it. Offset 100 reads the length from bytes 100 to 103 and the data
			// from 104.
			dis.skip(size - 4);
			dis.read(intBuffer, 0, 4);
			// resourceSize stays set for callers, and Actor.loadActors reads it after the enemy
			// chunk. With flag false, bao must hold index + resourceSize bytes.
			resourceSize = readInt(intBuffer, 0);

			// With flag true a new array of the chunk's size is used; otherwise data is written
			// into bao starting at index.
			if (flag) {
				bao = new byte[resourceSize];
			}
			dis.readFully(bao, index, resourceSize);
			dis.close();
			return bao;
		} catch (Exception e) {
			loadError = true;
		}
		return null;
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Edges that only touch count as overlapping: a box at x 0 of width 10 and one at x 10
		// intersect.
		if(x2 > x1 + w1)
			return false;
		if(x2 + w2 < x1)
			return false;
		if(y2 > y1 + h1)
			return false;
		return y2 + h2 >= y1;
	}

	public static int randomInt(int i)
	{
		// Scales an unsigned 32-bit random number into 0 to i - 1 by taking the top 32 bits of the
		// product. Half of the range with i 10 gives 5.
		return (int)((random.nextInt() & 0xffffffffL) * (long)i >> 32);
	}

	public static int sqrt(int x)
	{
		// Returns the integer square root rounded down, 0 for 0, and throws for negatives.
		int q = x;
		if(x < 0)
			throw new IllegalArgumentException("Negative argument to squareRoot");
		if(x != 0)
		{
			int y;
			// Newton iteration on integers. For x = 10 the guesses go 10, 5, 3, and the loop stops
			// when the next guess no longer drops, returning the last guess that did, 3. The q > 0
			// test ends the loop if the sum wraps negative.
			do {
				y = q;
			} while((q = q + x / y >> 1) < y && q > 0);
			return y;
		}
		return q;
	}

	// 24.8 fixed point multiply
	private static int fixedMul(int x1, int x2)
	{
		int negative = 0;
		int shift = 8;
		int mask = 255;
		// When one factor has no fraction bits, the integer part is multiplied in directly and
		// exactly.
		if((x1 & 0xff) == 0)
			return (x1 >> 8) * x2;
		if((x2 & 0xff) == 0)
			return x1 * (x2 >> 8);
		if(x1 < 0 && x2 > 0 || x1 > 0 && x2 < 0)
			negative = 1;
		if(x1 < 0)
			x1 = -x1;
		if(x2 < 0)
			x2 = -x2;
		// Large operands are shifted down together until their parts fit in 31 bits, which drops
		// low bits.
		while(max(x1, x2) >= 1 << 31 - shift)
		{
			x1 >>= 1;
			x2 >>= 1;
			shift--;
			mask >>= 1;
		}
		// The product is summed from the whole-part and fraction-part cross products. 1.5 * 2.5
		// (384 and 640) gives 512 + 64 + 128 + 256 = 960, which is 3.75.
		int result = ((x1 >> shift) * (x2 >> shift) << shift)
				+ ((x1 & mask) * (x2 & mask) >> shift)
				+ ((x1 & ~mask) * (x2 & mask) >> shift)
				+ ((x1 & mask) * (x2 & ~mask) >> shift) << 8 - shift;
		if(result < 0)
			throw new ArithmeticException("Overflow");
		if(negative != 0)
			return -result;
		else
			return result;
	}

	// 24.8 fixed point divide
	private static int fixedDiv(int x, int d)
	{
		int flag = 0;
		int shift = 8;
		// Dividing by 1.0 returns x unchanged, and a whole-number divisor divides exactly.
		if(d == 256)
			return x;
		if((d & 0xff) == 0)
			return x / (d >> 8);
		if(x < 0 && d > 0 || x > 0 && d < 0)
			flag = 1;
		if(x < 0)
			x = -x;
		if(d < 0)
			d = -d;
		while(max(x, d) >= 1 << 31 - shift)
		{
			x >>= 1;
			d >>= 1;
			shift--;
		}
		// 1.0 / 0.5: (256 << 8) / 128 is 512, which is 2.0.
		int l = (x << shift) / d << 8 - shift;
		if(flag != 0)
			return -l;
		else
			return l;
	}

	private static int max(int x, int d)
	{
		if(x >= d)
			return x;
		else
			return d;
	}

	public static int distanceSquared(int x, int y, int i, int j)
	{
		// Returns the squared distance without a square root, so results compare with squared
		// radii.
		int k = x - i;
		int l = y - j;
		if(k < 0)
			k = -k;
		if(l < 0)
			l = -l;
		return k * k + l * l;
	}

	private static void stopSound() {
		stopAllSounds();
		nextSoundTime = 0L;
	}

	private static void playSound(int id, int j) {
		// j is a lockout in ms: later calls are ignored until it passes, and stopSound clears it.
		// Only ids 1 to 4 start a sound; any other id, such as the music's 0 in this version
		// with no music, just stops whatever is playing and sets no lockout.
		if (System.currentTimeMillis() > nextSoundTime) {
			// playSoundNow stops all sounds first, so only one sound plays at a time.
			playSoundNow(id);

			if (id != 0)
				nextSoundTime = System.currentTimeMillis() + j;
		}
	}

	private static void initSounds() {
		sounds = new Sound[4];
		try {
			// Each sound is built and initialised with the same table at gain 64. A failure leaves
			// the later slots null, which the play and stop helpers check.
			sounds[0] = new Sound(soundDataA, 1);
			sounds[0].init(soundDataA, 1);
			sounds[0].setGain(64);

			sounds[1] = new Sound(soundDataB, 1);
			sounds[1].init(soundDataB, 1);
			sounds[1].setGain(64);

			sounds[2] = new Sound(soundDataC, 1);
			sounds[2].init(soundDataC, 1);
			sounds[2].setGain(64);

			sounds[3] = new Sound(soundDataD, 1);
			sounds[3].init(soundDataD, 1);
			sounds[3].setGain(64);
		} catch (Exception e) {
		}
	}

	private static void releaseSounds() {
		// Stops everything before dropping the sounds.
		stopAllSounds();
		for (int m = 0; m < 4; m++)
			sounds[m] = null;
	}

	private static void stopAllSounds() {
		for (int m = 0; m < 4; m++)
			if (sounds[m] != null)
				sounds[m].stop();
	}

	private static void playSoundNow(int id) {
		stopAllSounds();
		// Ids map unevenly: 1 plays sounds[0], 2 plays sounds[3], 3 plays sounds[1] and 4 plays
		// sounds[2].
		switch (id) {
		case 1:
			if (sounds[0] != null)
				sounds[0].play(1);
			break;
		case 2:
			if (sounds[3] != null)
				sounds[3].play(1);
			break;
		case 3:
			if (sounds[1] != null)
				sounds[1].play(1);
			break;
		case 4:
			if (sounds[2] != null)
				sounds[2].play(1);
			break;
		default:
			break;
		}
	}

}
