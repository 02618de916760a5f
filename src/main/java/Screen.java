/*
 * Drives a single full-screen game canvas. init creates it, makes it current, picks a fixed draw
 * area from the device orientation and resets the view, key and fade state. show() runs a blocking
 * loop for one root entity: latch the keys, update (fade, entity update, shake countdown, camera
 * follow, resize check), then requestRepaint, which sleeps and then spins until paint() clears the
 * painting flag. All state is static and shared. Key and pointer callbacks write raw key bitmasks
 * under the canvas lock, and each update reads a latched copy. The view rectangle is kept in fixed
 * point with 8 fraction bits, and clip rectangles are saved on an int stack. loadResources must
 * run before anything draws button or arrow sprites.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Only one instance exists, created by init and kept in screen. Nearly every member is static, so
 * other classes use Screen without holding a reference.
 */
final class Screen extends GameCanvas implements CommandListener {
	static boolean screenInitInRun = false;
	static int softkeyW = 40;
	static int softkeyH = 40;
	final static boolean OPTION_SAVE_SOUND = true;
	final static boolean NEED_RESET_FULL_SCREEN = false;

	/**
	 * Tri-state setting values. auto is -1, the off values are 0 and the on values are 1, so no
	 * and disable are interchangeable, as are yes and enable.
	 */
	final static int auto = -1;
	final static int no = 0;
	final static int disable = 0;
	final static int yes = 1;
	final static int enable = 1;

	private final static String SRC = "Nokia_5800_EFIGSC";

	final static boolean DEBUG = false;
	final static boolean DEBUG_QUICK_START = false;
	final static boolean DEBUG_PROGRESS = false;
	final static boolean DEBUG_HIGHSCORE = false;
	final static boolean DEBUG_LOADING = false;
	final static boolean DEBUG_TEXT = false;
	final static boolean ENABLE_CHEATS = true;
	final static boolean ENABLE_SPLASH_SKIP = true;
	final static boolean ENABLE_KILOO_OPTIONS_IN_JAD = false;
	final static String DEMO_CODE = null;
	final static int DEMO_END_LEVEL = 3;

	final static boolean USE_NUMBER_FONT = true;
	final static boolean USE_MENU_BACKGROUND = true;
	final static boolean USE_OUTRO = true;
	final static boolean USE_TUTORIAL = true;
	final static boolean USE_ACHIEVEMENTS = true;
	final static boolean USE_PARTICLES = true;
	final static boolean USE_ROBOTS = true;
	final static boolean USE_BACKGROUND = true;
	final static boolean USE_MOREGAMES = false;
	final static boolean USE_MOREGAMES_IMAGES = false;
	final static boolean USE_TITLE_SPLASH = true;
	final static boolean USE_REDUCED_TILESET = false;
	final static int WORLD_COUNT = 4;

	final static boolean USE_FULLSCREEN = true;
	final static int WATCHDOG_TIME = 0;
	final static boolean SUSPEND_ON_INTERRUPTION = true;
	final static boolean SPRITE_CAN_TRANSFORM = true;
	final static boolean SPRITE_CAN_PRETRANSFORM = false;
	final static int SPRITE_UNPACK_FRAMES = 1;
	final static boolean NO_SOFTKEY_RELEASE_EVENT = false;
	final static boolean WAIT_FOR_SCREEN = true;

	final static boolean SOUND_ENABLE = true;
	final static boolean SOUND_STATIC_DATA = false;
	final static boolean SOUND_MUSIC_ENABLE = true;
	final static boolean SOUND_MUSIC_INGAME = true;
	final static boolean SOUND_SFX_INGAME = false;
	final static boolean SOUND_VOLUME_ENABLE = true;
	final static int SOUND_VOLUME_STEPS = 1;
	final static int SOUND_VOLUME_MIN_AMR = 30;
	final static int SOUND_VOLUME_MAX_AMR = 100;
	final static int SOUND_VOLUME_MIN_MIDI = 10;
	final static int SOUND_VOLUME_MAX_MIDI = 100;
	final static int SOUND_VOLUME_MIN_WAV = 10;
	final static int SOUND_VOLUME_MAX_WAV = 100;
	final static int SOUND_VOLUME_MIN_TONE = 10;
	final static int SOUND_VOLUME_MAX_TONE = 100;
	final static int SOUND_FADE_STEP = 5;
	final static int SOUND_MINIMIUM_INTERVAL = 100;
	final static int SOUND_MUSIC_PAUSE = 0;
	final static int SOUND_MAX_REALIZE_COUNT = 0;
	final static boolean SOUND_STOP_BEFORE_SUSPEND = true;
	final static boolean SOUND_BUG_SETMEDIATIME = true;
	final static boolean SOUND_BUG_GETPLAYERSTATE = false;
	final static boolean SOUND_BUG_NOKIA_INIT = false;
	final static boolean SOUND_ALWAYS_REALLOCATE = false;
	final static boolean SOUND_NEVER_REALLOCATE = false;
	final static boolean SOUND_DONT_INTERRUPT = false;
	final static boolean SOUND_DEALLOCATE_PLAYER_ON_STOP = true;
	final static boolean SOUND_BUG_PLAYER_INVALID_WHEN_DONE = false;
	final static boolean SOUND_WAIT_FOR_STOP = true;
	final static boolean SOUND_SET_VOLUME_BEFORE_START = false;
	final static int SOUND_COUNT = 18;
	final static int SOUND_ID_OFFSET = 20;

	private final static int VIBRATION = 1;
	final static boolean VIBRATION_STOPS_SOUND = false;

	final static boolean CAN_CONNECT = true;
	final static boolean CONNECT_MUST_EXIT_APP = true;
	final static int CONNECT_SLEEP_BEFORE_EXIT = 0;

	final static boolean RMS_IS_SLOW = false;
	final static boolean RMS_COMBINE_DATA = true;

	final static boolean TEXT_CUSTOM_FONT = true;
	final static boolean TEXT_MIXED_CASE = true;
	final static boolean TEXT_LONG_WORD_EXCEPTION = true;
	final static boolean TEXT_ENABLE_SHADOWS = true;
	final static int TEXT_Y_OFFSET = 0;
	final static int TEXT_HEIGHT_ADJUST = 0;
	final static int PIXEL_SHIFT = 8;

	final static boolean DYNAMIC_SCREEN_SIZE = true;
	final static int FORCE_SCREEN_WIDTH = 0;
	final static int FORCE_SCREEN_HEIGHT = 0;

	final static int DIALOG_ITEM_SPACING = 2;
	final static int DIALOG_FRAME_THICKNESS = 2;
	final static int DIALOG_SCROLLBAR_WIDTH = 8;
	final static int DIALOG_MARGIN = 6;
	final static int DIALOG_LARGE_ARROW_SIZE = 15;
	final static int DIALOG_LARGE_ARROW_ANIMATION = 3;
	final static boolean DIALOG_DISABLE_LOGO = false;

	final static int GAME_CRATE_BORDER = 4;
	final static int GAME_ORIGINAL_TILE_SIZE = 32;
	final static int GAME_TILE_SIZE = 48;
	final static int GAME_BRICK_TILE_WIDTH = 12;
	final static int GAME_BRICK_TILE_HEIGHT = 17;
	final static int GAME_BRICK_TILE_STACKED_HEIGHT = 13;
	final static boolean GAME_OVER_SHOW_TEXT = true;
	final static int GAME_MAP_Y_OFFSET = 0;

	final static int LOADING_SPEED_NUMERATOR = 1;
	final static int LOADING_SPEED_DENOMINATOR = 1;

	final static boolean SPLASH_ANIMATE = true;

	final static int GUI_SPEED = 32;
	final static boolean GUI_ANIMATE = true;
	final static int GUI_MARQUEE_SCROLL_PAUSE = 40;
	final static int GUI_MARQUEE_SCROLL_SPEED = 2;

	final static boolean FADE_ENABLE = true;
	private final static int FADE_SPEED = 20;
	private final static int FADE_BAR_COUNT = 20;
	private final static int FADE_DELTA = 5;

	final static int GAMELOOP_UPDATES = 1;
	final static int GAMELOOP_MIN_TIME = 40;
	private final static int GAMELOOP_MIN_SLEEP_TIME = 10;
	final static int GAMELOOP_TICKS_PER_SECOND = 10;

	private final static boolean SCREEN_ROTATION_ENABLE = false;
	private final static boolean SCREEN_USE_FLUSHGRAPHICS = false;

	final static int MEMORY_UNLOADING = 0;

	final static boolean LOCALE_ENABLE_OPTION = true;
	final static boolean LOCALE_ONLY_ONE = false;

	final static int GAME_BACKGROUND_ITEM_COUNT = 16;
	final static int GAME_FREE_ITEM_COUNT = 16;
	final static boolean GAME_USE_TILE_BUFFER = false;

	final static int DEFAULT_GRAVITY = 10;
	final static int PLAYER_GRAVITY = 10;
	final static int PLAYER_DRAGV = 208;
	final static int PLAYER_DRAGH = 160;
	final static int PLAYER_AIRSPEED = 14;
	final static int PLAYER_WALKSPEED = 14;
	final static int PLAYER_JUMPVELOCITY = 128;

	final static int GUI_PARTICLE_COUNT_BRICKS = 16;
	final static int GAME_PARTICLE_COUNT_STARS = 32;
	final static int GAME_PARTICLE_COUNT_SMOKE = 32;
	final static int GAME_PARTICLE_COUNT_SPARKS = 32;
	final static int GAME_PARTICLE_COUNT_FILLER = 32;
	final static int GAME_PARTICLE_COUNT_SMASH = 16;
	final static int GAME_PARTICLE_COUNT_SMOKE2 = 16;
	final static int GAME_PARTICLE_COUNT_JUMPEX = 16;
	final static int GAME_PARTICLE_COUNT_ELECTRICITY = 16;
	final static int GAME_PARTICLE_COUNT_LEAVES = 32;
	final static int GAME_PARTICLE_SYSTEM_COUNT = 9;

	final static boolean KEYS_SWAP_SOFTKEYS = false;
	final static boolean KEYS_FORCE_DEFAULT = false;
	final static boolean KEYS_SOFTKEY_COMMANDS = false;

	/**
	 * Raw key codes as passed to keyPressed. The arrows, fire and the two softkeys use negative
	 * codes, while the zero entries stand for keys given no code here.
	 */
	final static int KEY_UP_ARROW = -1;
	final static int KEY_DOWN_ARROW = -2;
	final static int KEY_LEFT_ARROW = -3;
	final static int KEY_RIGHT_ARROW = -4;
	final static int KEY_FIRE = -5;
	final static int KEY_BACK = 111;
	final static int KEY_C = 0;
	final static int KEY_MENU = 0;
	final static int KEY_ANSWER = 0;
	final static int KEY_HANGUP = 0;

	final static int _SOFTKEY_LEFT = -6;
	final static int _SOFTKEY_RIGHT = -7;

	final static int SOFTKEY_TOP_LEFT = 0;
	final static int SOFTKEY_TOP_RIGHT = 0;
	final static int SOFTKEY_LEFT = -6;
	final static int SOFTKEY_RIGHT = -7;

	private final static int GAMEACTION_UP = 0;
	private final static int GAMEACTION_DOWN = 0;
	private final static int GAMEACTION_LEFT = 0;
	private final static int GAMEACTION_RIGHT = 0;
	private final static int GAMEACTION_FIRE = 0;
	private final static int GAMEACTION_A = 0;
	private final static int GAMEACTION_B = 0;
	private final static int GAMEACTION_C = 0;
	private final static int GAMEACTION_D = 0;

	private final static boolean USE_GAMEACTIONS = false;

	/**
	 * Pairs of (device key code, Canvas game action) in the same order as GAMEACTION_NAMES. Every
	 * device code in this table is 0.
	 */
	private final static int GAMEACTION_MAP[] = { GAMEACTION_UP, Canvas.UP, GAMEACTION_DOWN,

	Canvas.DOWN, GAMEACTION_LEFT, Canvas.LEFT, GAMEACTION_RIGHT,

	Canvas.RIGHT, GAMEACTION_FIRE, Canvas.FIRE, GAMEACTION_A, Canvas.GAME_A, GAMEACTION_B, Canvas.GAME_B,

	GAMEACTION_C, Canvas.GAME_C, GAMEACTION_D, Canvas.GAME_D

	};

	private final static String[] GAMEACTION_NAMES = { " UP", " DOWN", " LEFT", " RIGHT", " FIRE", " GAME_A",

	" GAME_B", " GAME_C", " GAME_D" };

	final static int TITLE_SCREEN_DURATION = 1000;
	final static int SPLASH_TIME = 2000;
	final static int SPLASH_TITLE_TIME = 5000;
	final static int SPLASH_OUTTRO_TIME = 3000;
	final static int LEVEL_POPUP_DURATION = 2000;

	final static boolean DIALOGITEM_ENABLE_SPACER = true;
	final static boolean DIALOGITEM_ENABLE_OPTION = true;
	final static boolean DIALOGITEM_ENABLE_STRING_OBJ = true;
	final static boolean DIALOGITEM_ENABLE_STRING = true;
	final static boolean DIALOGITEM_ENABLE_ENTITY = true;
	final static boolean DIALOGITEM_ENABLE_COMPOSITE = true;
	final static boolean DIALOGITEM_ENABLE_KEY_OPTION = true;
	final static boolean DIALOGITEM_ENABLE_CHAR = true;
	final static boolean DIALOGITEM_ENABLE_ARROW = true;
	final static boolean DIALOGITEM_ENABLE_IMAGE = true;

	private final static int CLIP_STACK_INITIAL_SIZE = 20;
	private final static int CLIP_STACK_SIZE_INCREMENT = 4;

	public final static int COLOR_LOADING_SCREEN = 0;
	public final static int COLOR_PROGRESS_FILL = 0x515151;
	public final static int COLOR_PROGRESS_FRAME = 0xC0C0C0;

	public final static int COLOR_INTRO_SCREEN = 0xFFFFFF;
	public final static int COLOR_TITLE_SPLASH = 0x0000FF;

	final static short[] NULL_RECT = { 0, 0, 0, 0 };
	/**
	 * Fixed-point shift used throughout: a coordinate shifted right by 8 is a pixel, as in
	 * toScreenPixelX.
	 */
	final static int FP_BITS = 8;
	final static int ONE_PIXEL = Entity.scaleFromPixel(1);
	final static int SQRT_ITERATIONS = 5;

	/**
	 * One distinct power-of-two bit per key, produced by getKeyBit and OR-ed into the keysPressed,
	 * keysReleased and keysClicked masks.
	 */
	final static int KEY_UP_BIT = 2;
	final static int KEY_LEFT_BIT = 4;
	final static int KEY_RIGHT_BIT = 32;
	final static int KEY_DOWN_BIT = 64;
	final static int KEY_FIRE_BIT = 256;
	final static int KEY_LEFT_SOFT_BIT = 512;
	final static int KEY_RIGHT_SOFT_BIT = 1024;
	final static int KEY_MENU_BIT = 4096;
	final static int KEY_ANSWER_BIT = 8192;
	final static int KEY_HANGUP_BIT = 16384;
	final static int KEY_POUND_BIT = 65536;
	final static int KEY_STAR_BIT = 131072;
	final static int KEY_BACK_BIT = 262144;
	final static int KEY_C_BIT = 524288;
	final static int KEY_NUM0_BIT = 1048576;
	final static int KEY_NUM1_BIT = 2097152;
	final static int KEY_NUM2_BIT = 4194304;
	final static int KEY_NUM3_BIT = 8388608;
	final static int KEY_NUM4_BIT = 16777216;
	final static int KEY_NUM5_BIT = 33554432;
	final static int KEY_NUM6_BIT = 67108864;
	final static int KEY_NUM7_BIT = 134217728;
	final static int KEY_NUM8_BIT = 268435456;
	final static int KEY_NUM9_BIT = 536870912;

	/**
	 * Combined masks that let one test accept several keys. For example, KEY_MENU_LEFT_BIT
	 * 16777220 is NUM4 (16777216) plus LEFT (4), and KEY_MENU_LEFTSOFT_BIT 33555200 is NUM5 plus
	 * FIRE plus LEFT_SOFT (33554432 + 256 + 512).
	 */
	final static int KEY_MENU_LEFT_BIT = 16777220;
	final static int KEY_MENU_RIGHT_BIT = 67108896;
	final static int KEY_MENU_UP_BIT = 4194306;
	final static int KEY_MENU_DOWN_BIT = 268435520;
	final static int KEY_MENU_LEFTSOFT_BIT = 33555200;
	final static int KEY_MENU_RIGHTSOFT_BIT = 1024;
	final static int KEY_MENU_ANY_SOFT_BIT = 1792;
	final static int KEY_PAUSE_BIT = 1024;
	/**
	 * KEY_GAME_LEFT_BIT 18874372 is NUM4 + NUM1 + LEFT, and KEY_GAME_UP_BIT 14680066 is NUM1 +
	 * NUM2 + NUM3 + UP. The throw masks combine NUM7, NUM9 and C in the same way.
	 */
	final static int KEY_GAME_LEFT_BIT = 18874372;
	final static int KEY_GAME_RIGHT_BIT = 75497504;
	final static int KEY_GAME_UP_BIT = 14680066;
	final static int KEY_GAME_DOWN_BIT = 268435520;
	final static int KEY_GAME_FIRE_BIT = 33554688;
	final static int KEY_GAME_THROW_LEFT_BITS = 134217728;
	final static int KEY_GAME_THROW_RIGHT_BITS = 537395200;
	final static int KEY_GAME_THROW_BITS = 671612928;

	private final static int[] ROTATIONS = { 0, 5, 3, 6 };

	static Screen screen = null;
	static MIDlet theMidlet;

	/**
	 * Game-area edges and centre in draw-area pixels. setScreenMode makes the game area fill the
	 * draw area, so left and top end up as 0.
	 */
	static int hMiddle;
	static int vMiddle;
	static int left;
	static int top;
	static int right;
	static int bottom;

	private static int clipStackTop;
	private static int[] clipStack;
	static int clipLeft;
	static int clipTop;
	static int clipRight;
	static int clipBottom;
	static int clipWidth;
	static int clipHeight;

	static int width;
	static int height;
	static int drawAreaWidth = 0;
	static int drawAreaHeight = 0;
	final static int FORCE_DRAW_AREA_WIDTH = 360;
	final static int FORCE_DRAW_AREA_HEIGHT = 440;
	final static int FORCE_LANDSCAPE_DRAW_AREA_WIDTH = 440;
	final static int FORCE_LANDSCAPE_DRAW_AREA_HEIGHT = 360;
	static int actualDeviceWidth;
	static int actualDeviceHeight;

	/**
	 * The view is the visible part of the scene, held in fixed-point scene units. Its pixel copies
	 * are recomputed whenever the fixed values change, so toScreenPixelX/Y can subtract them
	 * directly.
	 */
	static int sceneAlignFlags;
	static int viewLeft;
	static int viewTop;
	static int viewWidth;
	static int viewHeight;
	static int viewRight;
	static int viewBottom;
	static int viewMiddleX;
	static int viewMiddleY;
	static int viewPixelLeft;
	static int viewPixelTop;
	static int viewPixelRight;
	static int viewPixelBottom;
	static Entity viewTrack;
	static boolean viewTrackRestrictToScene;
	static boolean viewInPlace;
	/**
	 * Camera follow rate used by update(): each tick the view moves (distance / 255) *
	 * viewSluggishness toward viewTrack.
	 */
	static int viewSluggishness;

	static int sceneLeft;
	static int sceneTop;
	static int sceneRight;
	static int sceneBottom;
	static int sceneWidth;
	static int sceneHeight;

	/**
	 * progress is -1 while no loading bar is shown, and otherwise a pixel length from 0 up to
	 * progressSize.
	 */
	private static int progress;
	private static int progressBrick;
	private static int progressSize;

	static Entity rootEntity;

	final static int INPUT_NORMAL = 0;
	final static int INPUT_GETKEY = 1;

	/**
	 * Raw masks are written by the key callbacks between updates, and latchKeyState copies them
	 * into the latched masks that the game reads. Both sides hold the canvas lock, so a latch
	 * never sees half an event.
	 */
	private static int keysPressed;
	private static int keysReleased;
	private static int keysClicked;
	private static int latchedKeysPressed;
	private static int latchedKeysClicked;
	private static int lastKeysPressed;
	private static long lastKeyLatchTime;
	private static int inputMode;
	static int getKey;
	private static Command rightSoft;
	private static Command leftSoft;
	private static int gameKeyState = 0;
	private static char[] inputBuffer;
	private static int inputCursor;
	static String input;
	static int lastKeyPressed;
	static Exception lastIgnoredException = null;

	/**
	 * Handshake between requestRepaint, which sets it and waits, and paint, which clears it on
	 * every exit path.
	 */
	private static boolean painting;
	/**
	 * Remaining shake ticks. -1 means no shake is running.
	 */
	private static int shakingTick;
	private static boolean suspended;
	private static boolean hidden;
	static boolean needsClearBorder;
	/**
	 * Colour to fill the game area with on the next paint, or -1 for none. reset() sets it to 0,
	 * so the first paint after a reset clears to black.
	 */
	static int scheduleClearColor;
	static long time;
	static int tick;
	private static boolean fadingOut;

	private static Image backBuffer;
	private static Graphics backBufferGraphics;
	private static Graphics graphics;
	private static byte screenRot;
	static int screenModeChangeCounter;

	final static int ID_BUTTONS = 0;
	final static int ID_ARROWS = 1;
	final static int ID_ACHIEVEMENTS = 2;
	static Sprite2Data buttons = null;
	static Sprite2Data arrows = null;
	static Sprite2Data achievements = null;

	final static int ARROW_LEFT = 1;
	final static int ARROW_UP = 2;
	final static int ARROW_RIGHT = 3;
	final static int ARROW_DOWN = 4;
	final static int ACHIEVEMENT_LOCKED_FRAME = 1;
	final static int ACHIEVEMENT_UNLOCKED_FRAME = 2;

	static int marquee;
	static int anim;
	static int animTick;
	static boolean showDebugInfo;
	static boolean enableDebug;
	static boolean enableSuspend;
	static long watchdog = 0L;

	final static boolean TOUCH_PAD_SUPPORT = true;

	/**
	 * Converts a fixed-point scene X to a screen pixel. For example, fixedX 5120 is 20 px; with
	 * viewPixelLeft 8 and left 0 the result is 12.
	 */
	static int toScreenPixelX(int fixedX) {
		return (fixedX >> 8) - viewPixelLeft + left;
	}

	static int toScreenPixelY(int fixedY) {
		return (fixedY >> 8) - viewPixelTop + top;
	}

	/**
	 * GameCanvas(false) keeps key events flowing to keyPressed/keyReleased instead of suppressing
	 * them. The constructor is private, so only init creates the instance.
	 */
	private Screen() {
		super(false);

	}

	/**
	 * The first call builds the canvas and resets all shared state. Later calls, including each
	 * showNotify, only clear input, stop the current sound and make the canvas current again when
	 * a MIDlet is passed.
	 */
	static void init(MIDlet midlet) {
		if (screen == null) {
			theMidlet = midlet;

			Screen.width = 0;

			Screen.height = 0;

			screen = new Screen();

			if (ENABLE_CHEATS) {
				showDebugInfo = DEBUG;
				enableDebug = false;
			}

			buttons = null;
			viewTrack = null;
			viewTrackRestrictToScene = true;
			viewInPlace = true;
			viewSluggishness = 42;
			Screen.progress = -1;
			Screen.progressSize = 0;
			rootEntity = null;
			sceneAlignFlags = 0;

			inputBuffer = null;
			inputCursor = 0;
			input = null;

			lastKeyPressed = 0;
			inputMode = INPUT_NORMAL;
			getKey = 0;

			painting = false;
			shakingTick = -1;
			suspended = false;
			hidden = false;

			Screen.enableSuspend = false;

			needsClearBorder = true;
			scheduleClearColor = 0;

			fadingOut = false;
			fadeStep = -1;
			fadeFromColor = 0;
			fadeToColor = 0;
			fadeColor = 0;
			fadeBarX = new int[FADE_BAR_COUNT];

			marquee = 0;
			anim = 0;
			animTick = 0;

			backBuffer = null;
			graphics = null;
			screenRot = -1;

			Screen.screenModeChangeCounter = 0;

			clipStackTop = 0;
			clipStack = new int[CLIP_STACK_INITIAL_SIZE];

			final Display theDisplay = Display.getDisplay(theMidlet);

			// Full-screen mode is set before the canvas becomes current.
			Screen.screen.setFullScreenMode(USE_FULLSCREEN);

			theDisplay.setCurrent(screen);

			updateMoreGamesSettings();

			// Waits until the display reports this canvas as current before setScreenMode reads
			// its width and height.
			while (theDisplay.getCurrent() != Screen.screen) {

				Thread.yield();

			}

			Storage.optionEnabled[Storage.OPTION_ROTATE_SCREEN] = 0;

			setScreenMode(SCREEN_ROTATION_ENABLE ? yes : no);

			Storage.optionEnabled[Storage.OPTION_VOLUME] = 0;

			// setScreenMode already calls reset; this second call runs after the option entries
			// above are cleared.
			reset();

			// Starts with no scene, so the scene rectangle is zero and the view sits at the
			// origin.
			initScene(null, Entity.HCENTER | Entity.TOP);

		} else {
			// Clears held keys so nothing pressed before the canvas was hidden carries over.
			resetKeyState();
			needsClearBorder = true;
			Sound.stopCurrent();

			Display theDisplay = Display.getDisplay(theMidlet);

			// A null midlet, as passed from showNotify, skips setting the display.
			if (midlet != null && theDisplay.getCurrent() != Screen.screen) {
				theDisplay.setCurrent(Screen.screen);
			}
		}
	}

	/**
	 * Reads the "/all" package and keeps three sprite sets by id, passing loadProgress through to
	 * the loader. The buttons set feeds the softkey frames and computeSoftSpace, and the arrows
	 * set feeds drawSelectedArrows.
	 */
	static void loadResources(final int loadProgress) throws IOException {

		Storage file = Storage.loadPackage("/all", null, false, loadProgress);
		buttons = file.getSpriteData(ID_BUTTONS);
		arrows = file.getSpriteData(ID_ARROWS);
		achievements = file.getSpriteData(ID_ACHIEVEMENTS);
	}

	/**
	 * Left empty: update() notices size changes by comparing getWidth/getHeight with
	 * actualDeviceWidth/Height and then calls setScreenMode.
	 */
	public void sizeChanged(int w, int h) {

	}

	/**
	 * Chooses a fixed draw area of 360x440 when the device is taller than wide and 440x360
	 * otherwise, then rebuilds everything that depends on size. For a portrait device, left and
	 * top are 0, right is 360, bottom is 440, hMiddle is 180 and vMiddle is 220. Touch is set up
	 * last, after the size, and paint waits until Touch.OK_BUTTON exists.
	 */
	static void setScreenMode(int rotationChange) {

		screenRot = 0;

		actualDeviceWidth = screen.getWidth();

		actualDeviceHeight = screen.getHeight();

		if (actualDeviceWidth < actualDeviceHeight) {
			drawAreaWidth = FORCE_DRAW_AREA_WIDTH;
			drawAreaHeight = FORCE_DRAW_AREA_HEIGHT;
		} else {
			drawAreaWidth = FORCE_LANDSCAPE_DRAW_AREA_WIDTH;
			drawAreaHeight = FORCE_LANDSCAPE_DRAW_AREA_HEIGHT;
		}

		// Rotate draw area

		if (screenRot == 1 || screenRot == 3) {

			final int swap = drawAreaWidth;

			drawAreaWidth = drawAreaHeight;

			drawAreaHeight = swap;

		}

		width = drawAreaWidth;

		height = drawAreaHeight;

		// Centres the game area inside the draw area. With width equal to drawAreaWidth this
		// offset is 0.
		left = (drawAreaWidth - width) >> 1;

		top = (drawAreaHeight - height) >> 1;

		right = left + width;

		bottom = top + height;

		hMiddle = (left + right) >> 1;

		vMiddle = (top + bottom) >> 1;

		// Dropping the cached Graphics forces it to be fetched again for the new size.
		graphics = null;

		reset();

		// initFade recomputes the fade bar height from the new height.
		initFade();

		// Softkey labels are repositioned for the new corners.
		resetSoftkeyLabelPositions();

		alignSceneToScreen(sceneAlignFlags);

		Game.initCameras();

		// Counts completed mode changes.
		Screen.screenModeChangeCounter++;

		Touch.setSkWH(softkeyW, softkeyH);
		// A portrait device gets initTouch, while a landscape one gets reInitTouch with the same
		// arguments.
		if (actualDeviceWidth < actualDeviceHeight) {
			Touch.initTouch(actualDeviceWidth, actualDeviceHeight, drawAreaWidth, drawAreaHeight);
		} else {
			Touch.reInitTouch(actualDeviceWidth, actualDeviceHeight, drawAreaWidth, drawAreaHeight);
		}
	}

	/**
	 * Resets the view to cover the whole game area in fixed-point units, schedules a border
	 * repaint and a clear to black, and drops all key state.
	 */
	static void reset() {

		needsClearBorder = true;

		scheduleClearColor = 0;

		Screen.setViewRect(Entity.scaleFromPixel(left), Entity.scaleFromPixel(top), Entity.scaleFromPixel(width),
				Entity.scaleFromPixel(height));

		resetKeyState();

	}

	/**
	 * Stores the view rectangle and derives right, bottom, middle and the pixel edges from it.
	 * moveView later keeps these fields consistent by shifting them together.
	 */
	static void setViewRect(int viewLeft, int viewTop, int viewWidth, int viewHeight) {
		Screen.viewLeft = viewLeft;
		Screen.viewTop = viewTop;
		Screen.viewWidth = viewWidth;
		Screen.viewHeight = viewHeight;
		Screen.viewRight = Screen.viewLeft + Screen.viewWidth;
		Screen.viewBottom = Screen.viewTop + Screen.viewHeight;
		Screen.viewMiddleX = Screen.viewLeft + (viewWidth / 2);
		Screen.viewMiddleY = Screen.viewTop + (viewHeight / 2);
		Screen.viewPixelLeft = Entity.scaleToPixel(Screen.viewLeft);
		Screen.viewPixelTop = Entity.scaleToPixel(Screen.viewTop);
		Screen.viewPixelRight = Entity.scaleToPixel(Screen.viewRight);
		Screen.viewPixelBottom = Entity.scaleToPixel(Screen.viewBottom);
	}

	/**
	 * When restrictToScene is set, the move is clamped so the view stays inside the scene. An axis
	 * on which the scene is no larger than the view does not move at all. For example, with
	 * sceneLeft 0, viewLeft 2560 (10 px) and dx -5120, dx becomes -2560 and the view stops at the
	 * scene edge.
	 */
	static void moveView(int dx, int dy, boolean restrictToScene) {
		if (restrictToScene) {
			if (Screen.sceneWidth <= Screen.viewWidth) {
				dx = 0;
			} else if (dx < Screen.sceneLeft - Screen.viewLeft) {
				dx = Screen.sceneLeft - Screen.viewLeft;
			} else if (dx > Screen.sceneRight - Screen.viewRight) {
				dx = Screen.sceneRight - Screen.viewRight;
			}

			if (Screen.sceneHeight <= Screen.viewHeight) {
				dy = 0;
			} else if (dy < Screen.sceneTop - Screen.viewTop) {
				dy = Screen.sceneTop - Screen.viewTop;
			} else if (dy > Screen.sceneBottom - Screen.viewBottom) {
				dy = Screen.sceneBottom - Screen.viewBottom;
			}
		}

		// The middle is shifted by the same delta, while the pixel edges are recomputed from the
		// fixed values so that rounding stays consistent.
		if (dx != 0) {
			Screen.viewLeft += dx;
			Screen.viewRight += dx;
			Screen.viewMiddleX += dx;
			Screen.viewPixelLeft = Entity.scaleToPixel(Screen.viewLeft);
			Screen.viewPixelRight = Entity.scaleToPixel(Screen.viewRight);
		}

		if (dy != 0) {
			Screen.viewTop += dy;
			Screen.viewBottom += dy;
			Screen.viewMiddleY += dy;
			Screen.viewPixelTop = Entity.scaleToPixel(Screen.viewTop);
			Screen.viewPixelBottom = Entity.scaleToPixel(Screen.viewBottom);
		}
	}

	/**
	 * Does nothing unless enableSuspend is set. Otherwise it pauses sound, suspends the root
	 * entity, asks the game to enter pause if it is not already paused, and shows the suspended
	 * text. The softkey ids are negative, so they are drawn as button frames: -23 gives frame
	 * offset 1.
	 */
	static void suspend() {

		if (Screen.enableSuspend) {

			Sound.onPaused();

			if (rootEntity != null) {

				rootEntity.suspend();

			}

			if (Entity.game != null && !Entity.game.is(Entity.PAUSE)) {

				Entity.game.set(Entity.ENTER_PAUSE, true);

			}

			// While suspended, update() only waits for the right softkey click, and paint() shows
			// the suspended screen.
			suspended = true;
			setSoftkeyLabel(0, -1);
			setSoftkeyLabel(1, -23);
			Text.setStringFormat(Text.STR_SUSPENDED, 0, 0);

		}

	}

	/**
	 * Clears key state first, so the click that resumed is not also seen by the game.
	 */
	static void resume() {

		resetKeyState();
		suspended = false;

		if (rootEntity != null) {

			rootEntity.resume();

		}

	}

	/**
	 * Marks the canvas hidden, which makes update() skip all work, and then tries to suspend.
	 */
	protected void hideNotify() {

		hidden = true;

		suspend();

	}

	protected void showNotify() {

		// Hidden is cleared, but a suspension stays until the right softkey is clicked.
		hidden = false;

		// Screen already exists here, so init only takes its re-entry branch. The null midlet
		// tells it that this canvas is being shown, so it is not set current a second time.
		Screen.init(null);

	}

	/**
	 * With a scene, copies its bounds and aligns the view to it by flags, remembering the flags so
	 * setScreenMode can realign after a resize. With null, the scene becomes an empty rectangle at
	 * 0,0 and the view moves to the origin while keeping its size.
	 */
	static void initScene(Entity scene, int flags) {

		if (scene != null) {

			Screen.sceneLeft = scene.getLeft();
			Screen.sceneTop = scene.getTop();
			Screen.sceneWidth = scene.getWidth();
			Screen.sceneHeight = scene.getHeight();
			Screen.sceneRight = Screen.sceneLeft + Screen.sceneWidth;
			Screen.sceneBottom = Screen.sceneTop + Screen.sceneHeight;
			Screen.sceneAlignFlags = flags;

			alignSceneToScreen(flags);

		} else {
			Screen.sceneLeft = 0;
			Screen.sceneTop = 0;
			Screen.sceneWidth = 0;
			Screen.sceneHeight = 0;
			Screen.sceneRight = 0;
			Screen.sceneBottom = 0;
			setViewRect(0, 0, Screen.viewWidth, Screen.viewHeight);
		}
	}

	/**
	 * Places the view relative to the scene by the alignment flags, then, if an entity is tracked,
	 * moves the view to centre on it, clamped by viewTrackRestrictToScene. For example, a 100 px
	 * scene (25600) centred in a 360 px view (92160) gives newLeft = 12800 - 46080 = -33280, so
	 * the scene sits in the middle of the view.
	 */
	static void alignSceneToScreen(int flags) {

		int newLeft = Screen.sceneLeft;

		// bit 1: center horizontally, bit 8: align right
		if ((flags & Entity.HCENTER) != 0) {

			newLeft = Screen.sceneLeft + (Screen.sceneWidth >> 1) - (Screen.viewWidth >> 1);

		} else if ((flags & Entity.RIGHT) != 0) {

			newLeft = Screen.sceneLeft + Screen.sceneWidth - Screen.viewWidth;

		}

		int newTop = Screen.sceneTop;

		// bit 2: center vertically, bit 0x20: align bottom
		if ((flags & Entity.VCENTER) != 0) {

			newTop = Screen.sceneTop + (Screen.sceneHeight >> 1) - (Screen.viewHeight >> 1);

		} else if ((flags & Entity.BOTTOM) != 0) {

			newTop = Screen.sceneTop + Screen.sceneHeight - Screen.viewHeight;

		}

		setViewRect(newLeft, newTop, Screen.viewWidth, Screen.viewHeight);

		if (Screen.viewTrack != null) {

			moveView(Screen.viewTrack.getCenterX() - Screen.viewMiddleX, Screen.viewTrack.getCenterY()
					- Screen.viewMiddleY, Screen.viewTrackRestrictToScene);
		}

	}

	/**
	 * Runs a blocking update/paint loop for e until e sets INVISIBLE or the timeout passes, then
	 * restores the previous root. Nested calls therefore stack and unwind in order. An
	 * updatesTimeout of zero or less means no timeout, and a maxUpdates of 0 paints without
	 * updating.
	 */
	static void show(Entity e, int frameRateHint, int maxUpdates, int updatesTimeout) {
		// WATCHDOG_TIME is 0 here.
		Screen.watchdog = WATCHDOG_TIME;

		Entity old = Screen.rootEntity;
		// A non-positive timeout is left as is, so the timeout test below never fires.
		long timeoutTime = updatesTimeout;

		if (timeoutTime > 0L) {

			timeoutTime += System.currentTimeMillis();

		}

		Screen.rootEntity = e;
		// Clears INVISIBLE and INACTIVE on entry; INVISIBLE is the exit condition checked by the
		// loop below.
		e.set(Entity.INVISIBLE | Entity.INACTIVE, false);

		while ((e.is(Entity.INVISIBLE) == false)) {

			Screen.time = System.currentTimeMillis();

			if (timeoutTime > 0L && Screen.time > timeoutTime) {
				break;
			}

			// The canvas lock is the one held by the synchronized keyPressed/keyReleased, so a
			// latch cannot interleave with a key event.
			for (int i = 0; i < maxUpdates; i++) {

				synchronized (Screen.screen) { Screen.latchKeyState(); }
				Screen.update();

			}

			// Passes the rest of the frame budget as the sleep time. With a hint of 40 and 15 ms
			// spent on updates, it sleeps 25 ms; a negative remainder is raised to the 10 ms
			// minimum by requestRepaint.
			Screen.requestRepaint(true, frameRateHint - (System.currentTimeMillis() - Screen.time));

		} // while

		// Marking the entity INACTIVE makes paint() stop drawing it even if it stays referenced.
		e.set(Entity.INACTIVE, true);
		Screen.rootEntity = old;
		Screen.watchdog = 0;
	}

	/**
	 * Adds a non-negative step to the loading bar, capped at progressSize, and blocks until the
	 * bar has been repainted. A step of 0 changes nothing and does not repaint. The step is
	 * returned unchanged even when it was capped.
	 */
	static int advanceProgress(int step) {

		if (step < 0) {
			throw new IllegalArgumentException("progress bogus");
		} else if (step != 0) {
			Screen.progress += step;

			if (Screen.progress > Screen.progressSize) {
				Screen.progress = Screen.progressSize;
			}

			Screen.requestRepaint(true, 0);
		}

		return step;
	}

	/**
	 * Needs Game.bricks to be loaded. It picks a brick frame from Entity.random(1, frameCount - 1)
	 * and sizes the bar to two thirds of the width, rounded to the nearest whole number of bricks.
	 * For width 360 and brick width 28: 240 % 28 = 16, 240 - 16 = 224, and since 16 > 14 the
	 * result is 252.
	 */
	static int initProgress() {

		Screen.progress = 0;
		Screen.progressBrick = Entity.random(1, Game.bricks.frameCount - 1);

		Screen.progressSize = width * 2 / 3;

		short rect[] = Game.bricks.getImageBoundingRect(Screen.progressBrick);

		// round the bar length to a whole number of bricks
		int diff = progressSize % rect[2];
		progressSize -= diff;

		if (diff > (rect[2] >> 1)) {
			progressSize += rect[2];
		}

		return Screen.progressSize;

	}

	/**
	 * When waiting and a bar is shown, it fills the bar to its end and holds it for 100 ms so the
	 * full bar is seen. It always hides the bar afterwards.
	 */
	static void endProgress(boolean waiting) {

		if (waiting && Screen.progress >= 0) {
			advanceProgress(Screen.progressSize - Screen.progress);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		Screen.progress = -1;
	}

	/**
	 * Intersects the current clip with the given rectangle instead of replacing it. An empty
	 * intersection sets everything to 0 and applies a zero-size clip. For example, clip 0..360 by
	 * 0..440 intersected with x 300, width 100 gives left 300, right 360, width 60.
	 */
	static void clipRect(Graphics graphics, int x, int y, int width, int height) {
		int right = x + width;
		int bottom = y + height;

		if (x > Screen.clipLeft) {
			Screen.clipLeft = x;
		}

		if (right < Screen.clipRight) {
			Screen.clipRight = right;
		}

		Screen.clipWidth = Screen.clipRight - Screen.clipLeft;

		if (y > Screen.clipTop) {
			Screen.clipTop = y;
		}

		if (bottom < Screen.clipBottom) {
			Screen.clipBottom = bottom;
		}

		Screen.clipHeight = Screen.clipBottom - Screen.clipTop;

		if (Screen.clipWidth <= 0 || Screen.clipHeight <= 0) {
			Screen.clipLeft = 0;
			Screen.clipTop = 0;
			Screen.clipRight = 0;
			Screen.clipBottom = 0;
			Screen.clipWidth = 0;
			Screen.clipHeight = 0;
		}

		graphics.setClip(Screen.clipLeft, Screen.clipTop, Screen.clipWidth, Screen.clipHeight);
	}

	/**
	 * Replaces the clip outright and keeps the cached edges in step with it.
	 */
	static void setClip(Graphics graphics, int x, int y, int width, int height) {
		Screen.clipLeft = x;
		Screen.clipTop = y;
		Screen.clipWidth = width;
		Screen.clipHeight = height;
		Screen.clipRight = Screen.clipLeft + Screen.clipWidth;
		Screen.clipBottom = Screen.clipTop + Screen.clipHeight;
		graphics.setClip(Screen.clipLeft, Screen.clipTop, Screen.clipWidth, Screen.clipHeight);
	}

	/**
	 * Saves the current clip and narrows it. Pair it with popClip(graphics, true) to restore the
	 * saved clip.
	 */
	static void pushClip(Graphics graphics, int x, int y, int width, int height) {
		pushClip();
		clipRect(graphics, x, y, width, height);
	}

	/**
	 * Each entry takes four ints. The array starts at 20, which holds five entries, and grows by
	 * exactly one entry when full, so its length stays a multiple of four.
	 */
	static void pushClip() {
		if (clipStackTop == clipStack.length) {
			int[] newStack = new int[clipStack.length + CLIP_STACK_SIZE_INCREMENT];
			System.arraycopy(clipStack, 0, newStack, 0, clipStack.length);
			clipStack = newStack;
		}

		clipStack[clipStackTop++] = Screen.clipLeft;
		clipStack[clipStackTop++] = Screen.clipTop;
		clipStack[clipStackTop++] = Screen.clipWidth;
		clipStack[clipStackTop++] = Screen.clipHeight;
	}

	/**
	 * Restores the top entry when graphics is non-null and removes it only when pop is true. A
	 * call with pop false re-applies the saved clip without removing it, and a call with null
	 * graphics only discards it.
	 */
	static void popClip(Graphics graphics, boolean pop) {
		if (graphics != null) {
			int height = clipStack[clipStackTop - 1];
			int width = clipStack[clipStackTop - 2];
			int top = clipStack[clipStackTop - 3];
			int left = clipStack[clipStackTop - 4];
			setClip(graphics, left, top, width, height);
		}

		if (pop) {
			clipStackTop -= 4;
		}
	}

	/**
	 * Only records the release. The bit stays in keysPressed until the next latch, so a press and
	 * release within one frame is still seen by one update.
	 */
	protected synchronized void keyReleased(int key) {

		int bit = getKeyBit(key);
		Screen.keysReleased |= bit;

	}

	/**
	 * In get-key mode, the raw code goes to getKey and the mode ends without setting any bits.
	 * Otherwise the code can be typed into the input buffer and then sets pressed and clicked. The
	 * release bit is cleared so a re-press in the same frame counts as held.
	 */
	protected synchronized void keyPressed(int key) {

		if (inputMode == Screen.INPUT_GETKEY) {
			getKey = key;
			inputMode = Screen.INPUT_NORMAL;
		} else {
			if (inputBuffer != null) {
				updateInputBuffer(key);
			}

			int bit = getKeyBit(key);
			Screen.keysPressed |= bit;
			Screen.keysReleased &= ~bit;
			Screen.keysClicked |= bit;
		}

		Screen.lastKeyPressed = key;
	}

	/**
	 * Left empty: softkeys arrive through keyPressed as key codes rather than as Commands.
	 */
	public void commandAction(final Command cmd, final Displayable displayable) {

	}

	protected final void pointerDragged(int x, int y) {

	}

	/**
	 * A single touch can yield both a pad key and a softkey, and each one is fed through
	 * keyPressed as if it were a real key.
	 */
	protected final void pointerPressed(int x, int y) {

		int key = Touch.processPointerEvent(x, y, 0);
		if (key != 0) {
			keyPressed(key);
		}

		int softKey = Touch.processTouchSoftKey(x, y, 0);
		if (softKey != 0) {
			keyPressed(softKey);
		}

	}

	protected final void pointerReleased(int x, int y) {

		int key = Touch.processPointerEvent(x, y, 1);
		if (key != 0) {
			keyReleased(key);
		}
		int softKey = Touch.processTouchSoftKey(x, y, 1);
		if (softKey != 0) {
			keyReleased(softKey);
		}

		// After the releases are delivered, all key state, raw and latched, and the touch key
		// state are cleared.
		resetKeyState();
		Touch.resetTouchKeyState(false);

	}

	/**
	 * Maps a raw key code to its single bit. Unmapped codes return 0, so OR-ing them into a mask
	 * changes nothing.
	 */
	static int getKeyBit(int key) {
		int bit = 0;

		switch (key) {

			case KEY_LEFT_ARROW:
				bit = KEY_LEFT_BIT;
				break;

			case KEY_RIGHT_ARROW:
				bit = KEY_RIGHT_BIT;
				break;

			case KEY_UP_ARROW:
				bit = KEY_UP_BIT;
				break;

			case KEY_DOWN_ARROW:
				bit = KEY_DOWN_BIT;
				break;

			case KEY_FIRE:
				bit = KEY_FIRE_BIT;
				break;

			case _SOFTKEY_LEFT:
				bit = KEY_LEFT_SOFT_BIT;
				break;

			case _SOFTKEY_RIGHT:
				bit = KEY_RIGHT_SOFT_BIT;
				break;

			case KEY_BACK:
				bit = KEY_BACK_BIT;
				break;

			case Canvas.KEY_POUND:
				bit = KEY_POUND_BIT;
				break;

			case Canvas.KEY_STAR:
				bit = KEY_STAR_BIT;
				break;

			case Canvas.KEY_NUM0:
				bit = KEY_NUM0_BIT;
				break;

			case Canvas.KEY_NUM1:
				bit = KEY_NUM1_BIT;
				break;

			case Canvas.KEY_NUM2:
				bit = KEY_NUM2_BIT;
				break;

			case Canvas.KEY_NUM3:
				bit = KEY_NUM3_BIT;
				break;

			case Canvas.KEY_NUM4:
				bit = KEY_NUM4_BIT;
				break;

			case Canvas.KEY_NUM5:
				bit = KEY_NUM5_BIT;
				break;

			case Canvas.KEY_NUM6:
				bit = KEY_NUM6_BIT;
				break;

			case Canvas.KEY_NUM7:
				bit = KEY_NUM7_BIT;
				break;

			case Canvas.KEY_NUM8:
				bit = KEY_NUM8_BIT;
				break;

			case Canvas.KEY_NUM9:
				bit = KEY_NUM9_BIT;
				break;

			default:
				break;

		}
		return bit;
	}

	/**
	 * Starts text entry with a 12-char buffer if none is active. The debug overlay follows
	 * enableDebug, and while it shows, getKeysPressed and getKeysClicked return 0.
	 */
	static void activateInputMode() {

		if (inputBuffer == null) {
			showDebugInfo = enableDebug;
			inputCursor = 0;
			input = null;
			inputBuffer = new char[12];
		}

	}

	/**
	 * The next keyPressed stores its raw code in getKey and switches back to normal mode. Until
	 * then getKey stays 0.
	 */
	static void activateGetKeyMode() {
		getKey = 0;
		inputMode = INPUT_GETKEY;
	}

	/**
	 * Only positive key codes, which are character keys, are typed. '#' ends entry, moves the
	 * typed text into input and drops the buffer, and characters past 12 are ignored.
	 */
	private static void updateInputBuffer(int key) {

		if (key > 0) {
			if (key == KEY_POUND) {
				showDebugInfo = false;
				input = new String(inputBuffer, 0, inputCursor);
				inputBuffer = null;
			} else if (inputCursor < inputBuffer.length) {
				inputBuffer[inputCursor] = (char) key;
				inputCursor++;
			}
		}

	}

	/**
	 * All three getters return 0 while the debug overlay is showing, so keys used there do not
	 * reach the game.
	 */
	static int getKeysPressed() {
		return showDebugInfo ? 0 : latchedKeysPressed;
	}

	static int getKeysClicked() {
		return showDebugInfo ? 0 : latchedKeysClicked;
	}

	static int getLastKeysPressed() {
		return showDebugInfo ? 0 : lastKeysPressed;
	}

	static void resetKeyState() {
		Screen.keysPressed = 0;
		Screen.keysReleased = 0;
		Screen.keysClicked = 0;
		Screen.latchedKeysPressed = 0;
		Screen.latchedKeysClicked = 0;
		Screen.lastKeysPressed = 0;
	}

	/**
	 * Drops pending clicks but keeps held keys.
	 */
	static void resetKeyClickedState() {
		Screen.keysClicked = 0;
		Screen.latchedKeysClicked = 0;
	}

	/**
	 * Publishes the raw masks for this update: the previous latched pressed value moves to
	 * lastKeysPressed for edge tests. Released keys then leave the raw pressed mask, and clicks
	 * start afresh. For example, a key pressed and released within one frame is latched as pressed
	 * and clicked once, then disappears from the raw masks.
	 */
	private static void latchKeyState() {

		Screen.lastKeysPressed = Screen.latchedKeysPressed;
		Screen.latchedKeysPressed = Screen.keysPressed;
		Screen.latchedKeysClicked = Screen.keysClicked;

		Screen.keysPressed &= ~Screen.keysReleased;
		Screen.keysReleased = 0;
		Screen.keysClicked = 0;

		// drop keys that seem stuck when updates were paused for a while
		if (Screen.keysPressed != 0 && Screen.time - Screen.lastKeyLatchTime > 500) {
			// If more than 500 ms passed since the last latch while keys are still held,
			// everything is cleared, including this update's latched values.
			Screen.resetKeyState();
		}

		// Screen.time is set by the show loop before each batch of updates.
		Screen.lastKeyLatchTime = Screen.time;
	}

	private static void update() {

		// suspend/resume

		if (hidden) {

			// While hidden, nothing runs, including the resize check below.
			return;

		}

		updateSoftkeyLabels();

		if (suspended) {

			// While suspended, the fade is cancelled and only the right softkey is checked.
			fadeStep = -1;

			if ((latchedKeysClicked & KEY_RIGHT_SOFT_BIT) != 0) {
				resume();
			}

		} else {

			// update game

			tick++;

			Sound.updateSound();

			if (rootEntity != null) {

				// During a fade the root entity still updates, but its latched keys are cleared so
				// input is ignored until the fade ends.
				if (isFading()) {

					updateFade();

					latchedKeysPressed = 0;
					latchedKeysClicked = 0;

				} else {

					fadeStep = -1;

				}

				// After this update, the root is made INVISIBLE when isOnOff(DISMISSABLE,
				// INVISIBLE) holds and any key in KEY_MENU_LEFTSOFT_BIT (left soft, fire or 5) was
				// clicked.
				rootEntity.update();

				// Setting INVISIBLE ends the show() loop running this root.
				if (rootEntity.isOnOff(Entity.DISMISSABLE, Entity.INVISIBLE) && (latchedKeysClicked & KEY_MENU_LEFTSOFT_BIT) != 0) {

					rootEntity.set(Entity.INVISIBLE, true);

				}

			}

			if (shakingTick >= 0) {

				shakingTick--;

				if (shakingTick < 0) {

					// The shake has just run out, so vibration is switched off.
					Display.getDisplay(theMidlet).vibrate(0);

				}
			}

			if (viewTrack != null) {
				int oldMX = viewMiddleX;
				int oldMY = viewMiddleY;

				int dx = (viewTrack.getCenterX()) - viewMiddleX;

				if (dx > 1 || dx < -1) {

					// Integer division makes the step 0 for distances of 2 to 254 units (under one
					// pixel), so the camera settles near the target. For example, dx 2550 (about
					// 10 px) moves 10 * 42 = 420 units.
					dx = (dx / 255) * viewSluggishness;

				}

				int dy = (viewTrack.getCenterY()) - viewMiddleY;

				if (dy > 1 || dy < -1) {

					dy = (dy / 255) * viewSluggishness;

				}

				moveView(dx, dy, viewTrackRestrictToScene);
				// viewInPlace is true only if neither axis actually moved, clamping included.
				viewInPlace = (oldMX == viewMiddleX && oldMY == viewMiddleY);
			} else {

				viewInPlace = true;

			}

		}

		if (screen.getWidth() != actualDeviceWidth || screen.getHeight() != actualDeviceHeight) {

			// The device size changed, for example on rotation, so the draw area is rebuilt.
			setScreenMode(screenRot);

		}

		// Star toggles the debug overlay only when enableDebug is set, and otherwise forces it
		// off.
		if ((latchedKeysClicked & KEY_STAR_BIT) != 0) {

			showDebugInfo = enableDebug ? !showDebugInfo : false;

		}

	}

	/**
	 * Sets painting, asks for a repaint, sleeps at least 10 ms, then yields until paint() clears
	 * the flag. The caller therefore returns only after a frame has been drawn.
	 */
	private static void requestRepaint(boolean waiting, long time) {

		painting = waiting;

		screen.repaint();

		time = Math.max(GAMELOOP_MIN_SLEEP_TIME, time);

		try {

			Thread.sleep(time);

		} catch (InterruptedException e) {
		}

		while (painting) { // wait until paint() has finished
			Thread.yield();
		}

	}

	static boolean isPainting() {
		return painting;
	}

	/**
	 * Routes flushGraphics through repaint and serviceRepaints, so drawing always goes through
	 * paint() rather than the GameCanvas off-screen buffer.
	 */
	public void flushGraphics() {

		repaint();
		serviceRepaints();

	}

	/**
	 * Draws one frame in layers: border, scheduled clear, then either the suspended screen or the
	 * root entity with overlay and softkeys, then the progress bar, the debug panel, the fade bars
	 * and the touch pad. An exception is printed and shown as an error alert. painting is cleared
	 * at the end in every case.
	 */
	public void paint(final Graphics g) {

		try {

			final Graphics g2d = g;

			// setScreenMode sets the size before the touch pad, so a paint in between must wait too.
			if ((width) == 0 || (height) == 0 || g2d == null || Touch.OK_BUTTON == null) {

				// Clearing painting on this early return keeps requestRepaint from waiting
				// forever.
				painting = false;

				return;

			}

			// marquee falls by 2 per paint. anim alternates between 0 and -1 every four paints:
			// animTick 0 to 3 gives 0 and 4 to 7 gives -1.
			marquee -= GUI_MARQUEE_SCROLL_SPEED;
			anim = -((animTick++ >> 2) & 1);

			// The border fill runs only when the game area is smaller than the draw area.
			// setScreenMode makes them equal, so both deltas are 0.
			int deltaY = (drawAreaHeight - height) / 2;
			int deltaX = (drawAreaWidth - width) / 2;

			if (needsClearBorder) {
				if (deltaY > 0 || deltaX > 0) {
					g2d.setColor(rootEntity == null ? 0 : rootEntity.getBackColor());

					setClip(g2d, 0, 0, drawAreaWidth, drawAreaHeight);
					g2d.fillRect(0, 0, drawAreaWidth, drawAreaHeight);
					needsClearBorder = false;

				}
			}

			setClip(g2d, left, top, width, height);
			if (scheduleClearColor != -1) {

				g2d.setColor(scheduleClearColor);

				g2d.fillRect(left, top, width, height);
				scheduleClearColor = -1;

			}

			// During fadeOut only the fade bars and touch pad are drawn over whatever is already
			// on screen.
			if (!fadingOut) {

				if (suspended) {
					g2d.setColor(0);

					g2d.fillRect(left, top, width, height);

					Text.drawText(g2d, Text.STR_SUSPENDED, Screen.hMiddle, Screen.vMiddle, true, 0);

					if (progress >= 0) {

						// While suspended, the bar is drawn halfway between the centre and the
						// bottom so it does not cover the text.
						drawProgress(g2d, vMiddle + bottom >> 1, progress);

					} else {

						// draw soft key in pause

						drawSoftkeyLabels(g2d);

					}
				} else {
					// The root is drawn only for repaints requested by requestRepaint. A paint
					// arriving while painting is false skips it.
					if (isPainting() && rootEntity != null && !rootEntity.isAnyOf(Entity.INVISIBLE | Entity.INACTIVE)) {

						if (rootEntity.is(Entity.CLR_BACK)) {

							g2d.setColor(rootEntity.getBackColor());

							g2d.fillRect(Screen.left, Screen.top, width, height);

						}

						paintView(g2d, left, top, false);

						rootEntity.paintOverlay(g2d);

						drawSoftkeyLabels(g2d);

						g2d.setColor(rootEntity.getColor());

					}

					if (progress >= 0) {
						drawProgress(g2d, vMiddle, progress);
					}
				}

				// The panel is five text lines tall, plus two more when an ignored exception
				// exists and key 0 is held, and it is centred vertically.
				if (showDebugInfo) {
					boolean drawExceptionName =

					(lastIgnoredException != null) && (keysPressed & KEY_NUM0_BIT) != 0;

					int y = 0;
					int lineHeight = g2d.getFont().getHeight();

					int h = (5 + (drawExceptionName ? 2 : 0)) * lineHeight;
					y += vMiddle - (h >> 1);

					g2d.setColor(0);

					g2d.fillRect(left, y, width, h);
					g2d.setColor(0xffffff);
					g2d.drawString(Screen.SRC, 0, y, Graphics.LEFT | Graphics.TOP);
					y += lineHeight;

					String msg = "Key: " + Screen.lastKeyPressed;

					try {

						String keyName = (getKeyName(Screen.lastKeyPressed));

						msg = msg + " \"" + keyName + "\"";

					} catch (Exception e) {

					}

					g2d.drawString(msg, 0, y, Graphics.LEFT | Graphics.TOP);
					y += lineHeight;

					// Collects garbage first so the used and free numbers below reflect live data.
					System.gc();

					long freeMem = Runtime.getRuntime().freeMemory();
					long usedMem = Runtime.getRuntime().totalMemory() - freeMem;

					g2d.drawString("Used: " + usedMem, 0, y, Graphics.LEFT | Graphics.TOP);
					y += lineHeight;
					g2d.drawString("Free: " + freeMem, 0, y, Graphics.LEFT | Graphics.TOP);

					if (inputBuffer != null && inputCursor > 0) {
						y += lineHeight;
						g2d.drawChars(inputBuffer, 0, inputCursor, 0, y, Graphics.LEFT | Graphics.TOP);
					}
					if (drawExceptionName) {
						y += lineHeight;
						g2d.drawString(lastIgnoredException.getClass().getName(), 0, y, Graphics.LEFT | Graphics.TOP);
						y += lineHeight;
						g2d.drawString(lastIgnoredException.getMessage(), 0, y, Graphics.LEFT | Graphics.TOP);
					}

				}
			}

			// Fade bars are not drawn while a loading bar is shown.
			if (Screen.fadeStep >= 0 && Screen.progress < 0) {

				drawFade(g2d);

			}

			Touch.drawTouchPad(g2d);
		} catch (final Exception e) {

			e.printStackTrace();

			// showError blocks this thread for 10 seconds.
			showError(e.toString());
		}

		painting = false;
	}

	/**
	 * Draws the root entity into a clip the size of the view in pixels at x,y, optionally cleared
	 * to its back colour, and then restores the caller's clip. Nothing is drawn unless the repaint
	 * came from requestRepaint.
	 */
	static void paintView(Graphics graphics, int x, int y, boolean clearBackground) {
		if (rootEntity != null && isPainting()) {
			int oldClipLeft = Screen.clipLeft;
			int oldClipTop = Screen.clipTop;
			int oldClipWidth = Screen.clipWidth;
			int oldClipHeight = Screen.clipHeight;

			int viewPixelWidth = viewPixelRight - viewPixelLeft;
			int viewPixelHeight = viewPixelBottom - viewPixelTop;

			clipRect(graphics, x, y, viewPixelWidth, viewPixelHeight);

			if (clearBackground) {
				graphics.setColor(rootEntity.getBackColor());
				graphics.fillRect(x, y, viewPixelWidth, viewPixelHeight);
			}

			if (shakingTick > 0) {
				// jitter the screen origin while shaking
				int oldLeft = Screen.left;
				int oldTop = Screen.top;

				// Entities place themselves relative to Screen.left and top through
				// toScreenPixelX/Y, so moving these shifts the whole scene by up to shakingTick
				// pixels for this frame.
				Screen.left += Entity.random(-shakingTick, shakingTick);
				Screen.top += Entity.random(-shakingTick, shakingTick);

				rootEntity.paint(graphics);

				Screen.left = oldLeft;
				Screen.top = oldTop;
			} else {
				rootEntity.paint(graphics);
			}

			setClip(graphics, oldClipLeft, oldClipTop, oldClipWidth, oldClipHeight);
		}
	}

	/**
	 * Fills only the current clip rectangle, not the whole screen.
	 */
	static void clear(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(clipLeft, clipTop, clipWidth, clipHeight);
	}

	/**
	 * Draws a box whose frame edges leave out the corner squares. A negative colour skips the fill
	 * or the frame. When both sides exceed 2 * frame + 2, squares inset by one pixel give rounded
	 * corners. For example, w 20, h 10 and frame 2 fill 16x6 at (2,2). A box narrower or shorter
	 * than 2 * frame is filled solid with the frame colour.
	 */
	static void drawFramedBox(Graphics graphics, int x, int y, int w, int h, int frame, int fillColor,
			int frameColor) {
		int frame2 = frame << 1;

		if (w >= frame2 && h >= frame2) {
			if (fillColor >= 0) {
				graphics.setColor(fillColor);
				graphics.fillRect(x + frame, y + frame, w - frame2, h - frame2);
			}

			if (frameColor >= 0) {
				graphics.setColor(frameColor);
				graphics.fillRect(x + frame, y, w - frame2, frame);
				graphics.fillRect(x, y + frame, frame, h - frame2);
				graphics.fillRect(x + frame, y + h - frame, w - frame2, frame);
				graphics.fillRect(x + w - frame, y + frame, frame, h - frame2);

				// rounded corners
				if (w > frame2 + 2 && h > frame2 + 2) {
					graphics.fillRect(x + 1, y + 1, frame, frame);
					graphics.fillRect(x + w - frame - 1, y + 1, frame, frame);
					graphics.fillRect(x + 1, y + h - frame - 1, frame, frame);
					graphics.fillRect(x + w - frame - 1, y + h - frame - 1, frame, frame);
				}
			}
		} else if (frameColor >= 0) {
			graphics.setColor(frameColor);
			graphics.fillRect(x, y, w, h);
		}
	}

	/**
	 * value is in pixels of the inner width and is capped to it. For example, w 100, frame 2 and
	 * margin 1 leave an inner width of 94, so a value of 120 draws 94.
	 */
	static void drawBar(Graphics graphics, int x, int y, int w, int h, int frame, int margin, int value,
			int frameColor, int backColor, int barColor) {
		if (frame > 0) {
			drawFramedBox(graphics, x, y, w, h, frame, backColor, frameColor);
			x += frame;
			y += frame;
			w -= frame << 1;
			h -= frame << 1;
		}

		if (margin > 0) {
			x += margin;
			y += margin;
			w -= margin << 1;
			h -= margin << 1;
		}

		if (value > w) {
			value = w;
		}

		if (value > 0) {
			drawFramedBox(graphics, x, y, value, h, 1, barColor, barColor);
		}
	}

	/**
	 * Clears the current clip to the loading colour, draws a frame 4 px wider than progressSize,
	 * and tiles the chosen brick across value pixels under a pushed clip. rect[2] and rect[3] are
	 * the brick's bounding width and height.
	 */
	static void drawProgress(Graphics graphics, int y, int value) {
		clear(graphics, COLOR_LOADING_SCREEN);

		int frameWidth = progressSize + 4;
		int x = hMiddle - (frameWidth >> 1);

		short[] rect = Game.bricks.getImageBoundingRect(progressBrick);

		graphics.setColor(COLOR_PROGRESS_FRAME);
		graphics.fillRect(x, y + 2, frameWidth, rect[3]);
		graphics.setColor(COLOR_PROGRESS_FILL);
		graphics.fillRect(x + 1, y + 3, frameWidth - 2, rect[3] - 2);

		x += 2;

		// the filled part is a row of bricks clipped to the progress value
		pushClip(graphics, x, y, value, rect[3]);

		// The loop tiles whole bricks up to value, and the pushed clip cuts the last one at the
		// exact length.
		int end = x + value;

		for (; x < end; x += rect[2]) {
			Game.bricks.paint(graphics, x, y, progressBrick, 0);
		}

		popClip(graphics, true);
	}

	/**
	 * Screen corners. Values below NE are the two bottom corners, which computeSoftPos and
	 * computeSoftSpace rely on.
	 */
	final static int SW = 0;
	final static int SE = 1;
	final static int NE = 2;
	final static int NW = 3;

	final static int SOFTPOS_KEY0 = 0;
	final static int SOFTPOS_KEY1 = 1;
	final static int SOFTPOS_HUD0 = 2;
	final static int SOFTPOS_HUD1 = 3;

	/**
	 * Logical softkey and HUD slots mapped to corners. The portrait and landscape tables hold the
	 * same corners.
	 */
	final static int SOFTPOS_PORTRAIT_KEY0 = SW;
	final static int SOFTPOS_PORTRAIT_KEY1 = SE;
	final static int SOFTPOS_PORTRAIT_HUD0 = NW;
	final static int SOFTPOS_PORTRAIT_HUD1 = NE;

	final static int SOFTPOS_LANDSCAPE_KEY0 = SOFTPOS_PORTRAIT_KEY0;
	final static int SOFTPOS_LANDSCAPE_KEY1 = SOFTPOS_PORTRAIT_KEY1;
	final static int SOFTPOS_LANDSCAPE_HUD0 = NW;
	final static int SOFTPOS_LANDSCAPE_HUD1 = NE;

	/**
	 * Outputs of computeSoftPos: the label's on-screen position and the Y where it is fully
	 * off-screen.
	 */
	static int softX;
	static int softY;
	static int softHiddenY;
	static int softSpaceTop;
	static int softSpaceBottom;

	/**
	 * Per-softkey state, index 0 for left and 1 for right. An id of 0 or more is a text id. A
	 * negative id is drawn as button frame id + 24, and nothing is drawn if that frame does not
	 * exist.
	 */
	static int[] cmd = new int[] { -1, -1 };
	private static int[] cmdPrevious = new int[] { -1, -1 };
	private static int[] cmdTransition = new int[] { 0, 0 };
	private static int[] cmdOrigin = new int[] { 0, 0 };
	private static int[] cmdHidden = new int[] { 0, 0 };
	private static int[] cmdDestination = new int[] { 0, 0 };

	private static int[] cmdPosition = new int[] { 0, 0 };

	private static int[] cmdX = new int[] { 0, 0 };
	private static int[] cmdPreviousX = new int[] { 0, 0 };

	/**
	 * Resolves a logical slot to a corner for the current orientation and places a box of the
	 * given size there. Bottom corners hide just below bottom and top corners just above top. For
	 * example, a 60x20 label in SE on a 360x440 area lands at x 300, y 420, hidden at 440.
	 */
	static void computeSoftPos(int softPos, int width, int height, int softkeyXOffset,
			int softkeyYOffset) {

		boolean landscape = actualDeviceWidth > actualDeviceHeight;

		switch (softPos) {

		case SOFTPOS_KEY0:
			softPos = landscape ? SOFTPOS_LANDSCAPE_KEY0 : SOFTPOS_PORTRAIT_KEY0;
			break;

		case SOFTPOS_KEY1:
			softPos = landscape ? SOFTPOS_LANDSCAPE_KEY1 : SOFTPOS_PORTRAIT_KEY1;
			break;

		case SOFTPOS_HUD0:
			softPos = landscape ? SOFTPOS_LANDSCAPE_HUD0 : SOFTPOS_PORTRAIT_HUD0;
			break;

		default:
			softPos = landscape ? SOFTPOS_LANDSCAPE_HUD1 : SOFTPOS_PORTRAIT_HUD1;
			break;

		}

		if (softPos < NE) {

			softX = (softPos == SW) ? left + softkeyXOffset : right - softkeyXOffset - width;
			softY = bottom - softkeyYOffset - height;
			softHiddenY = bottom;

		} else {

			softX = (softPos == NW) ? left + softkeyXOffset : right - softkeyXOffset - width;
			softY = top + softkeyYOffset;
			softHiddenY = top - height;

		}

	}

	/**
	 * Space to reserve at the top and bottom edges: the button height for an edge that holds a
	 * softkey, otherwise 0. Needs buttons to be loaded.
	 */
	static void computeSoftSpace() {
		int leftKeyPos, rightKeyPos;
		boolean landscape = actualDeviceWidth > actualDeviceHeight;

		if (landscape) {

			leftKeyPos = SOFTPOS_LANDSCAPE_KEY0;
			rightKeyPos = SOFTPOS_LANDSCAPE_KEY1;

		} else {

			leftKeyPos = SOFTPOS_PORTRAIT_KEY0;
			rightKeyPos = SOFTPOS_PORTRAIT_KEY1;

		}

		softSpaceTop = (leftKeyPos < NE && rightKeyPos < NE) ? 0 : buttons.box[3];
		softSpaceBottom = (leftKeyPos >= NE && rightKeyPos >= NE) ? 0 : buttons.box[3];

	}

	/**
	 * Recomputes label positions after a size change by setting each id to -1 and setting it
	 * again. A slot that held -1 is left untouched, because setSoftkeyLabel sees no change.
	 */
	static void resetSoftkeyLabelPositions() {
		for (int i = 0; i < 2; i++) {

			int newBtn = cmd[i];

			cmd[i] = -1;

			cmdPosition[i] = 0;

			cmdX[i] = 0;

			setSoftkeyLabel(i, newBtn);
		}

	}

	/**
	 * Does nothing if the id is unchanged, so calling it every frame is cheap. The transition
	 * counter starts at 288 when the slot was empty (slide in only) and at 544 when an old label
	 * must slide out first. At 32 per update these take 9 and 17 updates.
	 */
	static void setSoftkeyLabel(final int index, final int newBtn) {
		if (cmd[index] != newBtn) {
			cmdPrevious[index] = cmd[index];

			cmdPreviousX[index] = cmdX[index];

			cmd[index] = newBtn;

			final int softPos = index == 0 ? SOFTPOS_KEY0 : SOFTPOS_KEY1;

			if (cmd[index] >= 0) {
				computeSoftPos(softPos, Text.getTextWidth(cmd[index]),
						Text.getTextHeight(cmd[index]), 0, 0);
			} else {
				// Button ids are sized by the buttons sprite box and text ids by Text.
				computeSoftPos(softPos, buttons.box[2], buttons.box[3], 0, 0);
			}

			cmdX[index] = softX;

			cmdDestination[index] = softY;

			cmdHidden[index] = softHiddenY;

			if (cmdPrevious[index] == -1) {

				cmdPosition[index] = softHiddenY;

				cmdOrigin[index] = softHiddenY;

				cmdTransition[index] = 256 + 32;

			} else {

				// slide the old label out first, then the new one in
				cmdOrigin[index] = cmdPosition[index];

				// The old label leaves from wherever it currently is, even if it was still
				// sliding.
				cmdTransition[index] = 256 + 256 + 32;

			}

		}
	}

	static boolean isSoftkeyAnimationDone() {

		for (int i = 0; i < cmd.length; i++) {

			if (cmdTransition[i] > 0) {

				return false;

			}

		}

		return true;

	}

	/**
	 * Counts each transition down by GUI_SPEED. Above 256, the previous label moves from cmdOrigin
	 * toward cmdHidden; at or below 256, the new label moves from hidden toward cmdDestination.
	 * Both phases use Entity.getRestitutedValue2 except at exactly 256. For example, origin 420,
	 * hidden 440 and progress 128 give (420*128 + 440*128) >> 8 = 430.
	 */
	static void updateSoftkeyLabels() {

		for (int i = 0; i < cmd.length; i++) {

			if (cmdTransition[i] > 0) {

				cmdTransition[i] -= GUI_SPEED;

				if (cmdTransition[i] < 0) {

					cmdTransition[i] = 0;

				}

				if (cmdTransition[i] > 256) {

					int progress = cmdTransition[i] - 256;
					progress = progress == 256 ? 256 : Entity.getRestitutedValue2(progress);

					if (progress == 0) {

						cmdPosition[i] = cmdHidden[i];

						// Pins the counter at the phase boundary so the next update starts the
						// slide-in.
						cmdTransition[i] = 256;

					} else {

						cmdPosition[i] = (cmdOrigin[i] * progress + cmdHidden[i] * (256 - progress)) >> 8;

					}

				} else {

					int progress = cmdTransition[i];
					progress = progress == 256 ? 256 : Entity.getRestitutedValue2(progress);

					cmdPosition[i] = (cmdHidden[i] * progress + cmdDestination[i] * (256 - progress)) >> 8;

				}

			}

		}

	}

	/**
	 * Clears the ids only. Transitions and positions keep their values.
	 */
	static void clearSoftKeyLabels() {

		for (int i = 0; i < cmd.length; i++)

		{
			cmd[i] = cmdPrevious[i] = -1;

		}

	}

	/**
	 * While a swap is in its slide-out phase (counter above 256), the previous label is drawn at
	 * its old X. Text labels get half the game width as the last argument to Text.drawText.
	 */
	static void drawSoftkeyLabels(final Graphics graphics) {

		for (int i = 0; i < cmd.length; i++) {

			final int cmdBtn;

			final int labelX;

			if (cmdTransition[i] > 256) {

				cmdBtn = cmdPrevious[i];

				labelX = cmdPreviousX[i];

			} else {

				cmdBtn = cmd[i];

				labelX = cmdX[i];

			}

			if (cmdBtn >= 0) {

				// Draw text

				Text.drawText(graphics, cmdBtn, labelX, cmdPosition[i], false, width >> 1);

			} else {

				// negative ids from -24 upwards select a button sprite frame
				final int softkeyFrame = cmdBtn + 24;

				// The sprite frame index is offset by one, so id -24 paints frame 1.
				if (softkeyFrame >= 0 && softkeyFrame < Screen.buttons.frameCount) {

					Screen.buttons.paint(graphics,

					labelX, cmdPosition[i],

					softkeyFrame + 1, 0);

				}

			}

		}

	}

	/**
	 * Tests a box given as offset and size (rect x, y, w, h) from left,top against the current
	 * clip in pixels.
	 */
	static boolean isOnScreenPixel(int left, int top, short[] rect) {

		left += rect[0];

		top += rect[1];

		return Entity.isIntersecting(left, top, left + rect[2], top + rect[3], Screen.clipLeft, Screen.clipTop, Screen.clipRight, Screen.clipBottom);

	}

	static boolean isOnScreenPixel(int left, int top, int right, int bottom) {

		return Entity.isIntersecting(Screen.clipLeft, Screen.clipTop, Screen.clipRight, Screen.clipBottom, left, top, right, bottom);

	}

	/**
	 * Same test in fixed-point units against the view rectangle instead of the clip.
	 */
	static boolean isOnScreen(int left, int top, int right, int bottom) {

		return Entity.isIntersecting(Screen.viewLeft, Screen.viewTop, Screen.viewRight, Screen.viewBottom, left, top, right, bottom);

	}

	static boolean isInScene(int left, int top, int right, int bottom) {

		return Entity.isIntersecting(Screen.sceneLeft, Screen.sceneTop, Screen.sceneRight, Screen.sceneBottom, left, top, right, bottom);

	}

	static boolean isInScene(Entity entity) {

		return Entity.isIntersecting(Screen.sceneLeft, Screen.sceneTop, Screen.sceneRight, Screen.sceneBottom,

		entity.getLeft(), entity.getTop(), entity.getRight(), entity.getBottom());

	}

	// Draws a filled triangle out of 1 pixel wide lines
	static void drawArrow(Graphics graphics, int direction, int x, int y, int size) {
		int last = size - 1;

		if (direction == 0 || direction == 1) {
			// pointing right
			int centerY = y + last;

			// The tallest column is at x and columns narrow to the right, so the tip points right.
			while (size > 0) {
				graphics.fillRect(x, centerY - size + 1, 1, (size << 1) - 1);
				size--;
				x++;
			}
		} else if (direction == 3 || direction == 2) {
			// pointing left
			int lineX = x + last;
			// Starts with the tallest column at the right end and moves left, so the tip points
			// left.
			int centerY = y + last;

			while (size >= 0) {
				graphics.fillRect(lineX, centerY - size + 1, 1, (size << 1) - 1);
				size--;
				lineX--;
			}
		} else if (direction == 5 || direction == 4) {
			// pointing up
			int centerX = x + last;
			// Starts with the widest row at the bottom and moves up, so the tip points up.
			int lineY = y + last;

			while (size > 0) {
				graphics.fillRect(centerX - size + 1, lineY, (size << 1) - 1, 1);
				size--;
				lineY--;
			}
		} else if (direction == 6 || direction == 7) {
			// pointing down
			int centerX = x + last;

			// Starts with the widest row at y and moves down, so the tip points down.
			while (size > 0) {
				graphics.fillRect(centerX - size + 1, y, (size << 1) - 1, 1);
				size--;
				y++;
			}
		}
	}

	/**
	 * Draws a pair of arrow sprites on either side of an item, above and below when vertical,
	 * otherwise left and right. centered treats x or y as the item's middle. swap flips which
	 * arrow frame goes on each side. anim moves both arrows one pixel toward the item every other
	 * four-paint phase.
	 */
	static void drawSelectedArrows(Graphics graphics, int x, int y, int w, int h, boolean swap, boolean centered,
			boolean vertical) {
		if (vertical) {
			if (centered) {
				y -= h >> 1;
			}

			int arrowX = x + (w - arrows.box[2] >> 1);

			arrows.paint(graphics, arrowX, y - anim - arrows.box[3], swap ? ARROW_DOWN : ARROW_UP, 0);
			arrows.paint(graphics, arrowX, y + anim + h, swap ? ARROW_UP : ARROW_DOWN, 0);
		} else {
			if (centered) {
				x -= w >> 1;
			}

			int arrowY = y + (h - arrows.box[3] >> 1);

			arrows.paint(graphics, x - anim - arrows.box[2], arrowY, swap ? ARROW_RIGHT : ARROW_LEFT, 0);
			arrows.paint(graphics, x + anim + w, arrowY, swap ? ARROW_LEFT : ARROW_RIGHT, 0);
		}
	}

	/**
	 * Shows a modal error alert and then blocks the calling thread for 10 seconds; when called
	 * from paint, that is the paint thread.
	 */
	static void showError(String message) {
		Alert alert = new Alert(null, message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(theMidlet).setCurrent(alert);

		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Only lengthens a shake already running, never shortens it. Vibration lasts 200 ms per tick
	 * and happens only when Storage.OPTION_VIBRATION is on.
	 */
	static void shake(int ticks) {
		if (ticks > Screen.shakingTick) {
			Screen.shakingTick = ticks;
			vibrate(ticks * 200);
		}
	}

	/**
	 * Vibrates only when the vibration option is on. A duration of 0, as sent by update() when a
	 * shake ends, stops the vibration.
	 */
	static void vibrate(int duration) {
		if (Storage.isOptionOn(Storage.OPTION_VIBRATION)) {
			Display.getDisplay(theMidlet).vibrate(duration);
		}
	}

	/**
	 * Returns true unconditionally. The option check lives in vibrate.
	 */
	static boolean ifVibrationEnable() {
		return true;
	}

	/**
	 * Forwards option changes to the current root entity and restarts the marquee offset at 0.
	 */
	static void optionChanged(int option, int oldState, int newState) {
		if (rootEntity != null) {
			rootEntity.optionChanged(option, oldState, newState);
		}

		marquee = 0;
	}

	/**
	 * fadeStep is -1 when idle, counts down from 356 during a fade and stays at 0 once finished,
	 * which still draws the bars until it is reset. Each fadeBarX entry is a signed bar width:
	 * negative bars are anchored left and positive ones right.
	 */
	private static int fadeStep;
	private static int fadeBarsHeight;
	private static int fadeFromColor;
	private static int fadeToColor;
	private static int fadeColor;
	private static int[] fadeBarX;

	static void initFade() {
		// The +1 makes the bars cover the full height despite integer division: 440 / 20 + 1 = 23,
		// and 20 bars give 460 px.
		fadeBarsHeight = height / FADE_BAR_COUNT + 1;
	}

	static boolean isFading() {
		return fadeStep > 0;
	}

	/**
	 * Blocking: it runs its own update and repaint loop at 40 ms a frame until the bars finish
	 * and, when fadeSound is set, until all sound has stopped. A start of 256 + 20 * 5 = 356,
	 * falling 20 per frame, takes 18 frames. It leaves with no fade active and the softkey ids
	 * cleared.
	 */
	static void fadeOut(boolean fadeSound, int fromColor, int toColor) {
		watchdog = 0;
		fadingOut = true;
		fadeStep = 256 + fadeBarX.length * FADE_DELTA;
		fadeFromColor = fromColor;
		fadeToColor = toColor;

		if (fadeSound) {
			Sound.fade(-SOUND_FADE_STEP);
			Sound.setMusic(-1, Sound.MUSIC_REPLACE_CURRENT);
		}

		while (isFading() || fadeSound && Sound.isAnySoundPlaying()) {
			if (fadeSound) {
				Sound.updateSound();
			}

			updateFade();
			requestRepaint(true, GAMELOOP_MIN_TIME);
		}

		fadeStep = -1;
		fadingOut = false;
		clearSoftKeyLabels();
	}

	/**
	 * Non-blocking: it only arms the fade, and later update() calls advance it while discarding
	 * input. Storage.synchronizeData runs first.
	 */
	static void fadeIn(int fromColor, int toColor) {
		Storage.synchronizeData();
		fadingOut = false;
		fadeStep = 256 + fadeBarX.length * FADE_DELTA;
		fadeFromColor = fromColor;
		fadeToColor = toColor;
	}

	/**
	 * Each bar i runs FADE_DELTA steps behind bar 0, clamped to 0..256, which gives a staggered
	 * wipe. Bar 0 also sets the fade colour. For fade-out the step is inverted so bars grow toward
	 * full width. Bar width is width * Entity.getRestitutedValue(step) >> 8.
	 */
	private static void updateFade() {
		if (fadeStep > 0) {
			fadeStep -= FADE_SPEED;

			if (fadeStep < 0) {
				fadeStep = 0;
			}

			// each bar lags FADE_DELTA steps behind the previous one
			for (int i = 0; i < fadeBarX.length; i++) {
				// For example, with fadeStep 200, bar 3 uses 185 and bar 19 uses 105.
				int step = fadeStep - i * FADE_DELTA;

				if (step > 256) {
					step = 256;
				}

				if (step < 0) {
					step = 0;
				}

				if (i == 0) {
					fadeColor = Entity.blendColors(fadeFromColor, fadeToColor, step);
				}

				if (fadingOut) {
					step = 256 - step;
				}

				int offset = Entity.getRestitutedValue(step) * width >> 8;

				// even bars slide in from the left, odd bars from the right
				if ((i & 1) == 0) {
					// Even bars slide in from the left and odd bars from the right; the sign tells
					// drawFade which edge to anchor to.
					fadeBarX[i] = -offset;
				} else {
					fadeBarX[i] = offset;
				}
			}
		}
	}

	static void drawFade(Graphics graphics) {
		// Draws the bars top to bottom from Screen.top, each fadeBarsHeight tall, in the current
		// fade colour.
		if (fadeStep >= 0 || fadingOut) {
			int y = Screen.top;

			graphics.setColor(fadeColor);

			for (int i = 0; i < fadeBarX.length; i++) {
				if (fadeBarX[i] < 0) {
					graphics.fillRect(left, y, -fadeBarX[i], fadeBarsHeight);
				} else {
					graphics.fillRect(left + width - fadeBarX[i], y, fadeBarX[i], fadeBarsHeight);
				}

				y += fadeBarsHeight;
			}
		}
	}

	private final static String MG_BUYURI_KEY_PREFIX = "MG_BUYURI_";
	private final static String MG_CATURI_KEY_PREFIX = "MG_CATURI_";
	private final static String MG_PRODUCTS_KEY = "MG_PRODUCTS";
	private final static String[] MG_PRODUCTS_ENUM = null;
	private final static String MG_SETUP_KEY = "MG_Impl";
	/**
	 * MG_SETUP values below are indexes into this array, in the same order.
	 */
	private final static String[] MG_SETUP_ENUM = { "off", "wap", "static", "wapstatic" };

	final static int MG_SETUP_OFF = 0;
	final static int MG_SETUP_WAP = 1;
	final static int MG_SETUP_STATIC = 2;
	final static int MG_SETUP_WAPSTATIC = 3;

	final static int MG_STRING_COUNT = 3;

	static int[] mgProducts = null;
	static String[] mgBuyURI = null;
	static String[] mgCatURI = null;
	static int mgSetup = MG_SETUP_OFF;

	static void updateMoreGamesSettings() {
	}

	/**
	 * Text id for one field of a product: product id * 3 + field. For example, product 2 and field
	 * 1 give 7.
	 */
	static int getMoreGamesString(int index, int field) {
		return mgProducts[index] * MG_STRING_COUNT + field;
	}

	/**
	 * For a non-null url it asks the platform to open it and then ends the MIDlet and returns
	 * true. A failure from platformRequest is printed, not thrown. A null url returns false and
	 * changes nothing.
	 */
	static boolean launchUrl(final String url) {
		if (url != null) {

			boolean launch = true;
			try {
				launch |= theMidlet.platformRequest(url);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			if (launch) {
				theMidlet.notifyDestroyed();
				return true;
			}

		}

		return false;
	}
}
