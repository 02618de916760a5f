import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game class supporting all game mechanics.
 */
final class Game extends Entity {

    private static final int STATUS_TIME = 2000;

    // general and menu stuff
    private static int activeCheat = 0;
    static final boolean SFX = false;
    static final boolean MUSIC = true;
    static final boolean USE_BACKGROUND = true;

    /**
     * Counts the updates that ran game logic; loadResources resets it to 0. tutorialUpdate runs
     * only once it passes 30, and updateGame emits a leaf particle when its two low bits are zero,
     * on one update in four.
     */
    static int tick = 0;

    /**
     * Fallback names, paired index for index with DEFAULT_HIGHSCORE; loadHighScores copies them in
     * when no table is stored for a difficulty.
     */
    static final String[] DEFAULT_HIGHSCORE_NAMES = new String[] {
        "ANTON","BENNO","CYRUS","DORIAN","EMIL","FABIAN","GUNNAR","HUGO"
    };
    /**
     * Fallback scores, highest first. handleHighScore depends on that order because it compares a
     * new score only with the last entry and then shifts lower entries down.
     */
    static final int[] DEFAULT_HIGHSCORE = new int[] {
        10000,8000,7000,6000,5000,4000,3000,2000
    };

    /**
     * Difficulty whose table is now held in highscoreValues and highscoreNames. The starting value
     * of -1 matches none of the difficulties 0 to 2, so the first loadHighScores call reads
     * storage.
     */
    static int loadedHighscore = -1;
    /**
     * Set by handleHighScore when it inserts an entry. saveHighScores writes only while this is
     * set, and loadHighScores clears it when it switches to another table.
     */
    static boolean highscoreIsDirty = false;
    /**
     * True while the arrays hold the built-in defaults. loadHighScores then skips copying the
     * defaults again, and a stored table or a save clears it.
     */
    static boolean highscoreIsDefault = false;
    static int[] highscoreValues = new int[DEFAULT_HIGHSCORE.length];
    /**
     * Each name is an opaque Text object. handleHighScore reuses the object of the entry that
     * drops off the table to hold the newly entered name.
     */
    static Object[] highscoreNames = new Object[DEFAULT_HIGHSCORE.length];
    /**
     * Last name entered on the high-score screen. It is passed back to Dialog.showEnterHighscores
     * as the starting text for the next entry.
     */
    static Object highscoreName = null;

    /**
     * Set for every new game by resetGame. loadGame clears it for a restored game, the skip choice
     * clears it, and tutorialUpdate clears it when the rules run out. While it is set, updateGame
     * adds no timed spawns and updateState holds the level timer.
     */
    static boolean tutorialMode;
    static boolean tutorialGameSuspended;

    /**
     * Frame counter of paintOverlay, reset by loadLevel and by each tutorial state change. A HUD
     * part is drawn while flashTick AND its flash bit is zero, so a bit of 0 keeps that part
     * steady.
     */
    private static int flashTick;
    /**
     * Power of two that makes the timer blink: 2 during hurry-up and 4 when a tutorial rule
     * flashes the timer. With 2 the timer shows while flashTick mod 4 is 0 or 1 and hides for 2
     * and 3.
     */
    private static int flashTimerBit;
    /**
     * Blink bit for the stability meter. tutorialUpdate sets it to 4, which shows the meter for
     * four frames and hides it for the next four, and sets it to 0 for steady display.
     */
    private static int flashStabilityBit;

    /**
     * Wind velocity handed to each leaf particle. updateGame negates the vertical part when it
     * emits, so -3 here becomes +3 there.
     */
    static int windVelX = 2;
    static int windVelY = -3;

    /**
     * One tile is 48 screen pixels and 256 game units. Code converts with (pixels << 8) / 48 and
     * (units * 48) >> 8, so 96 pixels equal 512 units, which is two tiles.
     */
    static final int TILE_PIXEL_WIDTH = 48;
    static final int TILE_PIXEL_HEIGHT = 48;
    static final int TILE_WIDTH = 256;
    static final int TILE_HEIGHT = 256;

    // background color per world
    static final int[] WORLD_BACK_COLOR =
    {
        0xADB5EF, 0xEFFF4A, 0xFF736B, 0xF7EFBD
    };
    /**
     * Depth passed to brickContainer.projectPosition when updateGame tests where the held brick
     * set would land under the player.
     */
    private static final int PROJECTION_DEPTH = 5;
    
    /**
     * Countdown lengths in ticks that updateState and updateGame load into levelTimer when the
     * level state changes.
     */
    static final int GAME_OVER_TIMER = 200;
    static final int GAME_OVER_SHOW_BOX = 170;
    static final int LEVEL_COMPLETE_TIMER = 150;
    /**
     * During level completion levelTimer counts down from 150. The player runs right while it is
     * above 140 or at most 95 and stands between those values. Once it reaches 95 it is pinned
     * there, so the run to the exit continues until the state changes.
     */
    static final int LEVEL_COMPLETE_WAIT_TIMER = 140;
    static final int LEVEL_COMPLETE_RUN_TO_EXIT_TIMER = 95;
    static final int LEVEL_COMPLETE_SHOW_BOX = 130;
    /**
     * 300 ticks, which shows as 00:15 on the clock.
     */
    static final int HURRY_UP_TIME = 20 * 15;
    
    // achievements and related defines
    static final int ACHIEVEMENT_SOLID_ROWS = 0;
    static final int ACHIEVEMENT_BRICKS_PLACED = 1;
    static final int ACHIEVEMENT_BOMBS_THROWN = 2;
    static final int ACHIEVEMENT_ROBOTS_DESTROYED = 3;
    static final int ACHIEVEMENT_LEVEL_COMPLETED = 4;
    
    // level state defines
    static final int LEVEL_STATE_GAME_RUNNING           = 0;
    static final int LEVEL_STATE_LEVEL_COMPLETE         = 1;
    static final int LEVEL_STATE_GAME_OVER              = 2;
    static final int LEVEL_STATE_GAME_COMPLETE          = 3;
    static final int LEVEL_STATE_STARTING               = 4;
    static final int LEVEL_STATE_LEVEL_COMPLETE_SHOWING_BOX = 5;
    static final int LEVEL_STATE_GAME_OVER_SHOWING_BOX  = 6;
    /**
     * Current phase of the level; updateGame and updateState switch on it. STARTING lasts one
     * update, because updateState moves it straight to RUNNING and shows the level dialog.
     */
    static int levelState;
    /**
     * Zero-based row in a LEVEL_SETTINGS difficulty block, 0 to 15. saveGame stores it as one
     * byte.
     */
    static int currentLevel = 0;
    /**
     * Index of the LEVEL_SETTINGS block, in the table's easy, normal, hard order. It also offsets
     * the per-difficulty completed-level statistic and the Storage slot of the high-score table.
     */
    static int levelDifficulty = 1;
    
    /**
     * Base delay between timed spawns. updateGame reloads addSomethingTimer with this value plus
     * 15, so 40 gives a spawn every 56 ticks.
     */
    private static int levelAddItemTimeBase;
    /**
     * Bit set taken from the extra-items column. Bit 1 allows filler crates, 2 shoes crates, 4
     * bombs, 8 and 16 the two robots, and 32 robot respawn. For example 23 is 16+4+2+1: filler,
     * shoes, bombs and the second robot.
     */
    private static int levelItemsAllowed;
    /**
     * A timed spawn becomes a bomb when a random byte from 0 to 255 is at least this value, so 248
     * gives 8 chances in 256 and 224 gives 32.
     */
    private static int levelBombRandomThresh;
    /**
     * Number of rows fixMapDepth shifts the three-tile start block by, and the extra rows it adds
     * to the container's position.
     */
    private static int levelDepth;
    /**
     * Selects the level package that loadLevel opens, as "/l" followed by this number.
     */
    private static int levelWidth;
    static int levelWorld = 0;
    /**
     * Number of leading BRICK_BINDINGS pairs that random brick crates may pick from, 5 to 14 in
     * the table.
     */
    private static int levelNumBrickBindings;
    /**
     * Number of ticks a disabled robot must wait before updateGame respawns it.
     */
    private static int levelRespawnTimer;
    static int levelCollapseCount;

    /**
     * Column offsets within one eight-value row of LEVEL_SETTINGS. Row n of a difficulty starts at
     * index n * LEVEL_SETTINGS_STRIDE.
     */
    private static final int LEVEL_ADD_TIME = 0;
    private static final int LEVEL_EXTRA_ITEMS = 1;
    private static final int LEVEL_BOMB_RANDOM = 2;
    private static final int LEVEL_DEPTH = 3;
    private static final int LEVEL_WIDTH = 4;
    /**
     * The level time column is in seconds. loadLevel multiplies it by 20 ticks, so 165 becomes
     * 3300 ticks and the clock shows 02:45.
     */
    private static final int LEVEL_TIME = 5;
    private static final int LEVEL_NUM_VALID_TILES = 6;
    private static final int LEVEL_RESPAWN_TIMER = 7;
    private static final int LEVEL_SETTINGS_STRIDE = 8;

    /**
     * One flat array per difficulty, each with 16 rows of 8 values in the column order of the
     * offsets above. Rows map to levels in order, and loadLevel derives the world as currentLevel
     * * 4 / 16, so levels 0 to 3 are world 0, 4 to 7 are world 1, and so on.
     */
    private static final int[][] LEVEL_SETTINGS = {
        // easy level settings
        { // time, extra items, bomb random, depth, width, level time, #tiles, respawn timer
             40,  0, 248, 0, 0, 165,  5, 900,
             40,  1, 248, 0, 0, 150,  5, 900,
             40,  5, 248, 1, 0, 240,  6, 900,
             40,  5, 248, 1, 0, 240,  8, 900,
             35,  5, 244, 1, 0, 255,  9, 900,
             35,  7, 244, 2, 0, 300,  9, 900,
             35,  7, 244, 1, 1, 285,  9, 900,
             35, 23, 244, 2, 1, 405,  9, 900,
             30,  7, 240, 1, 0, 180, 11, 900,
             30, 21, 240, 2, 0, 300, 11, 900,
             30, 23, 240, 1, 1, 225, 13, 900,
             30, 15, 240, 2, 1, 570, 13, 900,
             25, 21, 236, 1, 0, 180, 13, 900,
             25, 31, 236, 2, 1, 645, 14, 900,
             25, 31, 236, 2, 0, 450, 14, 900,
             25, 29, 236, 2, 1, 600, 14, 900
        },

        // normal level settings
        { // time, extra items, bomb random, depth, width, level time, #tiles, respawn timer
             37,  0, 240, 0, 0, 110,  5, 450,
             37,  1, 240, 0, 0,  90,  5, 450,
             37,  5, 240, 1, 0, 160,  6, 450,
             37,  5, 240, 1, 0, 160,  8, 450,
             32,  5, 236, 1, 0, 170,  9, 450,
             32, 15, 236, 2, 0, 200,  9, 450,
             32, 23, 236, 1, 1, 190,  9, 450,
             32, 31, 236, 2, 1, 270,  9, 450,
             27, 15, 232, 1, 0, 120, 11, 450,
             27, 29, 232, 2, 0, 200, 11, 450,
             27, 31, 232, 1, 1, 150, 13, 450,
             27, 63, 232, 2, 1, 380, 13, 450,
             22, 53, 228, 1, 0, 120, 13, 450,
             22, 31, 228, 2, 1, 380, 14, 450,
             22, 61, 228, 2, 1, 380, 14, 450,
             22, 60, 228, 2, 1, 420, 14, 450
        },

        // hard settings
        { // time, extra items, bomb random, depth, width, level time, #tiles, respawn timer
             35,  0, 236, 0, 0,  82,  5, 300,
             35,  1, 236, 0, 0,  67,  5, 300,
             35,  5, 236, 1, 0, 120,  6, 300,
             35,  5, 236, 1, 0, 120,  8, 300,
             30,  5, 232, 1, 0, 180,  9, 300,
             30,  7, 232, 2, 0, 180,  9, 300,
             30,  7, 232, 1, 1, 180,  9, 300,
             30, 23, 232, 2, 1, 270,  9, 300,
             25,  7, 228, 1, 0, 135, 11, 300,
             25, 21, 228, 2, 0, 225, 11, 300,
             25, 23, 228, 1, 1, 180, 13, 300,
             25, 15, 228, 2, 1, 285, 13, 300,
             20, 53, 224, 1, 0,  90, 13, 300,
             20, 31, 224, 2, 1, 322, 14, 300,
             20, 61, 224, 2, 1, 300, 14, 300,
             20, 60, 224, 2, 1, 330, 14, 450
        }
    };
    /**
     * Taken from the easy block: 128 values divided by a stride of 8 gives 16 levels. The normal
     * and hard blocks are indexed with the same count, so they need at least as many rows.
     */
    static final int LEVEL_COUNT = (LEVEL_SETTINGS[0].length / LEVEL_SETTINGS_STRIDE);
    /**
     * 16 levels split over 4 worlds gives 4 levels per world.
     */
    static final int LEVELS_PER_WORLD = LEVEL_COUNT >> 2;

    // gameplay statistics
    static final int STAT_SOLID_ROWS_COUNT = 0;
    static final int STAT_BRICKS_PLACED_COUNT = 1;
    static final int STAT_BOMBS_THROW_COUNT = 2;
    static final int STAT_ROBOTS_DESTROYED_COUNT = 3;
    /**
     * The easy, normal and hard completed-level statistics are consecutive, so updateState can
     * address the right one as STAT_EASY_LEVELS_COMPLETED + levelDifficulty.
     */
    static final int STAT_EASY_LEVELS_COMPLETED = 4;
    static final int STAT_NORMAL_LEVELS_COMPLETED = 5;
    static final int STAT_HARD_LEVELS_COMPLETED = 6;
    /**
     * Length of gameStats. saveStats writes 4 bytes per statistic, 28 bytes in all, and loadStats
     * reads them back in the same order.
     */
    static final int STAT_COUNT = 7;
    /**
     * Set whenever setStat raises a value. saveStats and loadStats clear it, so a save writes only
     * after a change.
     */
    static boolean gameStatsDirty = false;
    static int[] gameStats = new int[STAT_COUNT];

    // gameplay achievements
    static final int ACHIEVEMENT_STAT = 0;
    /**
     * Offsets into one seven-int ACHIEVEMENTS record: the statistic it watches, the goal, how many
     * value sprites getAchievementValueEntity draws, the first text id, a number to append or -1
     * for none, the second text id, and a disabled flag.
     */
    static final int ACHIEVEMENT_GOAL = 1;
    static final int ACHIEVEMENT_VALUE = 2; // value displayed pr. achievement
    static final int ACHIEVEMENT_TEXT1 = 3;
    static final int ACHIEVEMENT_APPEND = 4;
    static final int ACHIEVEMENT_TEXT2 = 5;
    static final int ACHIEVEMENT_DISABLED = 6;
    static final int ACHIEVEMENT_FIELD_COUNT = 7;
    
    /**
     * 16 levels divided by 4 gives 4 levels per world, the step between the world goals in
     * ACHIEVEMENTS.
     */
    static final int WORLD_LEVEL_COUNT = LEVEL_COUNT >> 2;
    /**
     * Bit i set means record i of ACHIEVEMENTS is unlocked. The 27 records fit in one int. The
     * mask is not stored; loadStats rebuilds it by replaying the stored statistics through
     * setStat.
     */
    static int achievementsUnlocked = 0;
    /**
     * setStat scans the records in order and gives record i the bit 1 << i, so reordering records
     * changes which bit, and which mask passed to Dialog.showAchievements, names each achievement.
     * The world goals read the completed-level statistic, which updateState sets to currentLevel
     * after incrementing it: finishing level index 3 sets it to 4 and unlocks the first world goal
     * of that difficulty.
     */
    static final int[] ACHIEVEMENTS =
    {
        // easy levels completed
        STAT_EASY_LEVELS_COMPLETED, WORLD_LEVEL_COUNT, 1, Text.STR_COMPLETE_WORLD, 1, Text.STR_ON_EASY, 0,
        STAT_EASY_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*2, 1, Text.STR_COMPLETE_WORLD, 2, Text.STR_ON_EASY, 0,
        STAT_EASY_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*3, 1, Text.STR_COMPLETE_WORLD, 3, Text.STR_ON_EASY, 0,
        STAT_EASY_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 1, Text.STR_COMPLETE_WORLD, 4, Text.STR_ON_EASY, 0,
        STAT_EASY_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 1, Text.STR_COMPLETE_GAME, -1, Text.STR_ON_EASY, 0,

        // normal levels completed
        STAT_NORMAL_LEVELS_COMPLETED, WORLD_LEVEL_COUNT, 2, Text.STR_COMPLETE_WORLD, 1, Text.STR_ON_NORMAL, 0,
        STAT_NORMAL_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*2, 2, Text.STR_COMPLETE_WORLD, 2, Text.STR_ON_NORMAL, 0,
        STAT_NORMAL_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*3, 2, Text.STR_COMPLETE_WORLD, 3, Text.STR_ON_NORMAL, 0,
        STAT_NORMAL_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 2, Text.STR_COMPLETE_WORLD, 4, Text.STR_ON_NORMAL, 0,
        STAT_NORMAL_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 2, Text.STR_COMPLETE_GAME, -1, Text.STR_ON_NORMAL, 0,

        // hard levels completed
        STAT_HARD_LEVELS_COMPLETED, WORLD_LEVEL_COUNT, 3, Text.STR_COMPLETE_WORLD, 1, Text.STR_ON_HARD, 0,
        STAT_HARD_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*2, 3, Text.STR_COMPLETE_WORLD, 2, Text.STR_ON_HARD, 0,
        STAT_HARD_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*3, 3, Text.STR_COMPLETE_WORLD, 3, Text.STR_ON_HARD, 0,
        STAT_HARD_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 3, Text.STR_COMPLETE_WORLD, 4, Text.STR_ON_HARD, 0,
        STAT_HARD_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 3, Text.STR_COMPLETE_GAME, -1, Text.STR_ON_HARD, 0,

        // STAT_SOLID_ROWS_COUNT
        STAT_SOLID_ROWS_COUNT, 100, 1, Text.STR_BUILD, 100, Text.STR_SOLID_ROWS, 0,
        STAT_SOLID_ROWS_COUNT, 500, 2, Text.STR_BUILD, 500, Text.STR_SOLID_ROWS, 0,
        STAT_SOLID_ROWS_COUNT, 1000, 3, Text.STR_BUILD, 1000, Text.STR_SOLID_ROWS, 0,

        // STAT_BOMBS_THROW_COUNT
        STAT_BOMBS_THROW_COUNT, 50, 1, Text.STR_THROW, 50, Text.STR_BOMBS, 0,
        STAT_BOMBS_THROW_COUNT, 100, 2, Text.STR_THROW, 100, Text.STR_BOMBS, 0,
        STAT_BOMBS_THROW_COUNT, 500, 3, Text.STR_THROW, 500, Text.STR_BOMBS, 0,

        // STAT_BRICKS_PLACED_COUNT
        STAT_BRICKS_PLACED_COUNT, 1000, 1, Text.STR_PLACE, 1000, Text.STR_BRICKS, 0,
        STAT_BRICKS_PLACED_COUNT, 5000, 2, Text.STR_PLACE, 5000, Text.STR_BRICKS, 0,
        STAT_BRICKS_PLACED_COUNT, 10000, 3, Text.STR_PLACE, 10000, Text.STR_BRICKS, 0,

        // STAT_ROBOTS_DESTROYED_COUNT
        STAT_ROBOTS_DESTROYED_COUNT, 1, 1, Text.STR_DESTROY, -1, Text.STR_A_ROBOT, 0,
        STAT_ROBOTS_DESTROYED_COUNT, 10, 2, Text.STR_DESTROY, 10, Text.STR_ROBOTS, 0,
        STAT_ROBOTS_DESTROYED_COUNT, 100, 3, Text.STR_DESTROY, 100, Text.STR_ROBOTS, 0
    };

    /**
     * Counted once at class load by stepping through the disabled field of every record. With
     * every flag 0, as in the table, it equals ACHIEVEMENT_COUNT.
     */
    static final int ACHIEVEMENT_ENABLED_COUNT;
    static{
        int count=0;
        // Starts at the disabled field of record 0, index 6, and moves one record of 7 ints at a
        // time.
        for(int i = ACHIEVEMENT_DISABLED; i < ACHIEVEMENTS.length; i+= ACHIEVEMENT_FIELD_COUNT)
        {
            if (ACHIEVEMENTS[i] == 0)
            {
                count++;
            }
        }
        ACHIEVEMENT_ENABLED_COUNT = count;
    }
    /**
     * 189 ints divided by 7 fields gives 27 records.
     */
    static final int ACHIEVEMENT_COUNT = (ACHIEVEMENTS.length / ACHIEVEMENT_FIELD_COUNT);

    /**
     * file names for level files
     */
    private static final String[] LEVEL_FILES =
    {
        "level01.lvl",
        "level02.lvl"
    };

    static final int BRICK_TILE_WIDTH_GAMESPACE = 64;
    static final int BRICK_TILE_STACKED_HEIGHT_GAMESPACE = 69;
    private static final int NUM_SOLVER_ITERATIONS = 4;

    /**
     * Launch velocities in game units per tick, passed to throwItem; negative Y points up. A bomb
     * leaves at -256 and a crate at -256 + 192 = -64, a much flatter arc.
     */
    private static final int PLAYER_THROW_BOMB_VELX = 128;
    private static final int PLAYER_THROW_BOMB_VELY = -256;
    private static final int PLAYER_THROW_CRATE_VELX = 128;
    private static final int PLAYER_THROW_CRATE_VELY = -256 + 192;
    
    /**
     * updateGame cuts a thrown bomb's fuse to at most this many ticks; a shorter remaining fuse is
     * kept.
     */
    private static final int BOMB_THROW_FUSE = 20;
    
    /**
     * Set by loadItems when it reads the player record and cleared by unloadLevel. updateGame and
     * loadLevel dereference it without a null test in several places, so a level must contain a
     * player.
     */
    static SceneActor player;
    static SceneBrickContainer brickContainer;
    /**
     * Node the camera follows. loadLevel points it at the player, and updateState switches it to
     * the door when time runs out.
     */
    static SceneNode camTrackNode;

    /**
     * Indices in items of the nine particle emitters. loadItems sets them right after the 16
     * pooled slots; the leaves emitter is the last one.
     */
    static int itemOffsetParticlesStars;
    static int itemOffsetParticlesSmoke;
    static int itemOffsetParticlesSparks;
    static int itemOffsetParticlesFiller;
    static int itemOffsetParticlesSmash;
    static int itemOffsetParticlesSmoke2;
    static int itemOffsetParticlesJumpEx;
    static int itemOffsetParticlesElectricity;
    static int itemOffsetParticlesLeaves;

    /**
     * Indices in items of the two robots, or 0 when that robot was not loaded. updateGame handles
     * respawn only for a nonzero offset.
     */
    private static int itemOffsetRobot01;
    private static int itemOffsetRobot02;
    /**
     * Count of ticks each robot has spent disabled. Respawn resets the count to 0.
     */
    private static int robot01RespawnTimer;
    private static int robot02RespawnTimer;
    
    /**
     * Index of the first of 16 pooled SceneItems. insertCrate and insertBombInLevel take the first
     * disabled slot from firstItemOffset to firstItemOffset + 15.
     */
    static int firstItemOffset;
    /**
     * Derived in loadResources from frame 1 of the crate sprite as (size - 4) / 3, so a 52-pixel
     * frame gives 16.
     */
    static int crateBrickWidth;
    static int crateBrickHeight;
    
    /**
     * True while a brick set for the held crate has been chosen. Throwing, placing, loading a
     * level and passing the container clear it, and updateGame recomputes curBrickConfig only
     * while it is set.
     */
    static boolean brickSetPicked;
    /**
     * Index of a BRICK_BINDINGS pair; curBrickSetSubSet picks a row within that pair's run of
     * BRICK_CONFIGS rows.
     */
    static int curBrickSet;
    static int curBrickSetSubSet;
    /**
     * BRICK_CONFIGS row in use: the pair's first row plus the subset. Set 6 with subset 1 gives 3
     * + 1 = 4.
     */
    static int curBrickConfig;
    static int numBrickTests;
    
    /**
     * Ticks until the next timed spawn; loadLevel starts it at 20. The third crate mode of the
     * tutorial reuses it with a reload of 64.
     */
    static int addSomethingTimer;

    /**
     * Countdown in ticks with several uses: play time left while running, then the completion or
     * game-over countdown. updateGame decrements it on every game update.
     */
    static int levelTimer;
    static int levelTimeTotal;

    /**
     * Which FOCUS_* screen has control. updateState compares it with the level state so the
     * level-complete and game-over transitions run once.
     */
    static int focus;
    static int focusPausedReturn;

    static final int FOCUS_TRANSITION_SPEED = 32;
    
    static boolean leaveGame;
    
    /**
     * Each tick shake velocity keeps 224/256 of its size, a loss of one eighth.
     */
    private static final int CAM_SHAKE_DRAG = 224;
    private static int camVelX;
    private static int camVelY;
    /**
     * The shake is a damped spring. setCameraShake and setCameraRandomShake add to the
     * acceleration, updateCamera adds the acceleration to the velocity, and then takes a quarter
     * of the velocity back off the acceleration.
     */
    private static int camShakeVelX;
    private static int camShakeVelY;
    private static int camShakeAccX;
    private static int camShakeAccY;

    /**
     * Camera top-left in game units, 256 per tile, clamped to the map by updateCamera.
     */
    static int camX; // * 256
    static int camY; // * 256
    /**
     * Camera offset in screen pixels plus Screen.left and Screen.top. paintMap reads it, and
     * setCurrentCamera hands it to items.
     */
    static int camPositionX;
    static int camPositionY;
    /**
     * Six ints: x, y, width and height in game units, then half the width and half the height.
     * initCameras fills indices 2 to 5 and updateCamera fills 0 and 1.
     */
    static int[] camRect = new int[] {
        0,0,0,0, 0,0
    };

    /**
     * Background camera at half the main camera's position, which gives the clouds and backdrop
     * their parallax. Its rect uses the same layout as camRect.
     */
    static int camBackgroundX; // * 256
    static int camBackgroundY; // * 256
    static int camBackgroundPositionX;
    static int camBackgroundPositionY;
    static int[] camBackgroundRect = new int[] {
        0,0,0,0, 0,0
    };

    /**
     * Camera that setCurrentCamera selects before a batch of updates: the background camera for
     * backgroundItems, then the main camera for items.
     */
    static int[] currentCameraRect = null;
    static int currentCameraX;
    static int currentCameraY;

    // items
    static SceneNode[] items;

    // background items, like clouds and such
    static SceneNode[] backgroundItems;

    // game hud
    static int hudHeight;
    /**
     * Real score. gameScoreCnt trails it so the HUD figure rolls up instead of jumping.
     */
    static int gameScore;
    private static int gameScoreWidth;
    private static int gameScorePos;
    /**
     * Score shown on the HUD, stepped toward gameScore each update.
     */
    private static int gameScoreCnt;
    private static Object gameScoreText;
    private static int timerWidth;
    /**
     * Minutes and seconds last written into gameTimerText, so the digits and width are rebuilt
     * only when they change.
     */
    private static int timerMinutes;
    private static int timerSeconds;
    private static Object gameTimerText;
    
    // stability indicator
    static int indicatorTargetPos;
    /**
     * Fill of the stability meter, 0 to 256. updateGame drives it with a damped spring toward
     * indicatorTargetPos, and paintOverlay turns it into a clip height.
     */
    static int indicatorPos;
    static int indicatorVel;
    
    // focus
    static final int FOCUS_GAME = 0;
    static final int FOCUS_PAUSE = 1;
    static final int FOCUS_GAME_OVER = 2;
    static final int FOCUS_LEVEL_COMPLETE = 3;

    // brick handling stuff
    static boolean canInsertBrick;
    /**
     * Pairs of (first BRICK_CONFIGS row, row count) forming a brick set. A crate carries a pair
     * index, and the fire key cycles curBrickSetSubSet through that many consecutive rows; pair 6
     * is (3, 2), meaning rows 3 and 4. There are 14 pairs, matching the largest tile count in
     * LEVEL_SETTINGS.
     */
    static final int BRICK_BINDINGS[] =
    {
        0, 1,  1, 1,  2, 1,
        21, 1, 22, 1, 23, 1,
        3, 2,  5, 2, 19, 2,
        7, 3, 10, 3, 13, 2,
         15,2, 17, 2
    };
    /**
     * Offsets into a BRICK_CONFIGS row: brick count, width, height and colour index. From offset 4
     * follow the per-brick records, each BRICK_CONFIG_BRICK_RECORD_SIZE ints long, holding a size
     * and a placement.
     */
    static final int BRICK_CONFIG_COUNT = 0;
    static final int BRICK_CONFIG_WIDTH = 1;
    static final int BRICK_CONFIG_HEIGHT = 2;
    static final int BRICK_CONFIG_COLOR = 3;
    static final int BRICK_CONFIG_BRICK_RECORD_OFFSET = 4;

    static final int BRICK_CONFIG_BRICK_SIZE = 0;
    static final int BRICK_CONFIG_BRICK_PLACEMENT = 1;
    static final int BRICK_CONFIG_BRICK_RECORD_SIZE = 2;
    /**
     * Indexed by the colour field of a config. BRICK_SHADOW_COLORS holds the matching shadow
     * colour at the same index.
     */
    static final int BRICK_COLORS[] =
    {
        0x0D58FF, 0xFF2600, 0xFFFF04, 0x5BEB00, 0x666666
    };
    static final int BRICK_SHADOW_COLORS[] =
    {
        0x003EE4, 0xAE1900, 0x9A7F00, 0x2E7B00, 0x000000
    };

    /**
     * Each row has 4 + 2 * count ints. Row 3, {2,2,2,3,1,0,2,0}, has count 2, width 2, height 2,
     * colour 3, and two records, (1,0) and (2,0).
     */
    static final int BRICK_CONFIGS[][] =
    {
        {1, 1, 1,     0,     1, 0                                            },
        {1, 2, 1,    1,   2, 0                                          },
        {1, 3, 1,   2, 3, 0                                        },
        {2, 2, 2,   3, 1, 0,     2, 0                                },
        {2, 2, 2,   3, 1, 1,     2, 0                                },
        {2, 2, 2,   3, 2, 0,     1, 0                                },
        {2, 2, 2,   3, 2, 0,     1, 1                                },
        {2, 3, 2,  2, 1, 0,    3, 0                      },
        {2, 3, 2,  2, 1, 1,    3, 0                      },
        {2, 3, 2,  2, 1, 2,    3, 0                      },
        {2, 3, 2,  2, 3, 0,    1, 0                      },
        {2, 3, 2,  2, 3, 0,    1, 1                      },
        {2, 3, 2,  2, 3, 0,    1, 2                      },
        {2, 3, 2,  4, 2, 0,  3, 0                        },
        {2, 3, 2,  4, 2, 1,  3, 0                        },
        {2, 3, 2,  4, 3, 0,   2, 0                       },
        {2, 3, 2,  4, 3, 0,   2, 1                       },
        {3, 3, 3, 0, 1, 0, 3, 0, 1, 2            },
        {3, 3, 3, 0, 1, 2, 3, 0, 1, 0            },
        {2, 3, 2,  1, 2,   0,    2, 1              },
        {2, 3, 2,  1, 2,   1,    2, 0                      },
        {2, 2, 2,   0, 2, 0,     2, 0                                },
        {2, 1, 2,    1, 1, 0,       1, 0                             },
        {3, 1, 3,     2, 1, 0,  1, 0,     1, 0               },
    };

    // map stuff
    static int mapCols;
    /**
     * Map size in tiles, read by loadMap. mapWidth and mapHeight give the same size in game units,
     * tiles << 8, and the pixel fields give it in pixels.
     */
    static int mapRows;
    static int mapWidth;  // map width (columns * 256)
    static int mapHeight; // map height (rows * 256)
    static int mapPixelWidth;
    static int mapPixelHeight;
    /**
     * Tile ids stored row by row at index row * mapCols + col. paintMap draws only ids above 0;
     * negative byte values are skipped too.
     */
    static byte[] mapData;
    /**
     * Bit n is set when tile id n is collidable; loadLevel builds it from the world's collidable
     * frame sequence. Java uses only the low five bits of an int shift count, so ids 0 to 31 each
     * get their own bit.
     */
    static int tileCollisionFlags = 0;

    // sprites and particle stuff
    static final int SPRITE_AI = 0;
    static final int SPRITE_PLAYER = 1;
    static final int SPRITE_CRATE = 2;
    static final int SPRITE_TIMER = 3;
    static final int SPRITE_ITEM_BOMB = 4;
    static final int SPRITE_STABILITYINDICATOR = 5;
    static final int SPRITE_PARTICLE01STARS = 6;
    static final int SPRITE_PARTICLE02SMOKE= 7;
    static final int SPRITE_PARTICLE03SPARK= 8;
    static final int SPRITE_PARTICLE04FILLER= 9;
    static final int SPRITE_PARTICLE05SMASH= 10;
    static final int SPRITE_PARTICLE06SMOKE02= 11;
    static final int SPRITE_PARTICLE07JUMPEX= 12;
    static final int SPRITE_ITEM_DOOR= 13;
    static final int GAME_SPRITE_COUNT = 14;

    static Sprite2Data []sprites = null;
    static final int SPRITE_NUMBERS = 14;
    static Sprite2Data bricks = null;

    // world stuff
    static final int WORLD_BGCLOUDS = 0;
    static final int WORLD_PARTICLESLEAF = 1;
    static final int WORLD_TILES = 2;
    static final int WORLD_BG = 3;
    /**
     * World whose sprites are in worldSprites, -1 before the first load. loadLevel reloads world
     * sprites only when levelWorld differs from it.
     */
    static int loadedWorld = -1;
    static Sprite2Data worldSprites[] = new Sprite2Data[4];

    static final int WORLD_TILES_COLLIDABLE_SEQUENCE = 0;
    static final int WORLD_TILES_BOTTOM_TILE_SEQUENCE = 1;

    // sound stuff
    static final int SFX_COLLAPSE = 0x50000;
    static final int SFX_EXPLOSION = 0x60001;
    static final int SFX_INSERT_BRICK = 0x40002;
    static final int SFX_GRENADE_BOUNCE = 0x20003;
    static final int SFX_FILLER = 0x40004;
    static final int SFX_PICKUP = 0x30005;
    static final int SFX_ELECTRIC_SHOCK= 0x40006;
    static final int SFX_CRASH = 0x70007;
    static final int SFX_EXPLOSION_AI = 0x90008;
    static final int SFX_INSERT_BRICK_COMPLETE = 0x90009;

    static final int JINGLE_ACHIEVEMENT = 0xa000a;
    static final int JINGLE_LEVEL_COMPLETE = 0xa000b;
    static final int JINGLE_GAME_OVER = 0xa000c;

    static final int MUSIC_GAME = 0x1000d;
    static final int MUSIC_GAME_OVER = 0x0000e;
    static final int MUSIC_MENU = 0x0000f;
    static final int SFX_MENU_BEEP = 0x00010;
    private static int soundToPlay;


    static Image tileBuffer = null;
    static int tileBufferWidth;
    static int tileBufferHeight;
    static Graphics tileBufGraphics;
    static int tileBufRows;
    static int tileBufCols;
    static boolean tileBufValid;
    static int tileBufPreviousFirstCol;
    static int tileBufPreviousFirstRow;
    static int tileBufFirstCol;
    static int tileBufFirstRow;
    
    // tutorial stuff
    static final int TUTORIAL_ACTION_ANY = 0;
    static final int TUTORIAL_ACTION_PICKUP_CRATE = 1;
    static final int TUTORIAL_ACTION_PICKUP_BOMB = 2;
    static final int TUTORIAL_ACTION_PICKUP_SHOES = 3;
    static final int TUTORIAL_ACTION_PLACE_BRICK = 4;
    static final int TUTORIAL_ACTION_THROW_BOMB = 5;
    static final int TUTORIAL_ACTION_THROW_CRATE = 6;
    static final int TUTORIAL_ACTION_BUILD_ROW = 7;
    static final int TUTORIAL_ACTION_CHANGE_BRICK_CONFIG = 8;
    static final int TUTORIAL_ACTION_PICKUP_OTHER_CRATE = 9;
    static final int TUTORIAL_ACTION_USE_FILLER = 10;
    static final int TUTORIAL_ACTION_BOMB_EXPLODE = 11;
    static final int TUTORIAL_ACTION_NEW_LEVEL = 12;
    
    /**
     * Values of the action column of tutorialStateRules. tutorialUpdate reads them to supply items
     * or to make HUD parts blink while a rule is active.
     */
    static final int TUTORIAL_MODE_DO_NOTHING = 0;
    static final int TUTORIAL_MODE_THROW_CRATES_1 = 1;
    static final int TUTORIAL_MODE_THROW_CRATES_2 = 2;
    static final int TUTORIAL_MODE_THROW_BOMB = 3;
    static final int TUTORIAL_MODE_THROW_FILLER = 4;
    static final int TUTORIAL_MODE_THROW_SHOES = 5;
    static final int TUTORIAL_MODE_FLASH_SHAKYMETER = 6;
    static final int TUTORIAL_MODE_FLASH_TIMER = 7;
    static final int TUTORIAL_MODE_THROW_CRATES_3 = 8;
    static final int TUTORIAL_MODE_EXIT = 9;
    
    /**
     * Index of the rule whose dialog has been shown, -1 before the first. tutorialNextState is the
     * rule to move to, and tutorialUpdate opens a new rule whenever the two differ.
     */
    private static int tutorialCurrentState;
    private static int tutorialNextState;
    
    private static final int TUTORIAL_STATE_DIALOG_TEXT = 0;
    private static final int TUTORIAL_STATE_DIALOG_TIME = 1;
    private static final int TUTORIAL_STATE_OBJECTIVE = 2;
    private static final int TUTORIAL_STATE_JUMP_IF_FALSE = 3;
    private static final int TUTORIAL_STATE_CONTINUE_ON_TIMEOUT = 4;
    private static final int TUTORIAL_STATE_ACTION = 5;
    private static final int TUTORIAL_STATE_ALLOWED = 6;
    private static final int TUTORIAL_STATE_SUSPEND_GAME = 7;
    /**
     * Rules of eight ints each, run in order from index 0; there are 22, so offsets run to 175.
     * For example rule 3 (place brick) has objective 4 and jump 2, so any other reported action
     * sends tutorialNextState back to rule 2 to catch a crate again.
     */
    private static final int tutorialStateRules[] =
    { // dialog text, dialog time, objective, jump if false, continue on timeout, action, allowed, suspend game
            Text.STR_TUTORIAL_WELCOME, 0, -1, -1, 1, 0, -1, 0,
            Text.STR_TUTORIAL_MOVE_AROUND, 5000, -1, -1, 1, 0, -1, 0,
            Text.STR_TUTORIAL_CATCH_CRATE, 5000, 1, -1, 0, 1, -1, 0,
            Text.STR_TUTORIAL_PLACE_BRICK, 7500, 4, 2, 0, 0, -1, 0,

            Text.STR_TUTORIAL_GOODJOB, 2000, -1, -1, 1, 0, -1, 0,
            Text.STR_TUTORIAL_CATCH_CRATE, 5000, 1, -1, 0, 2, -1, 0,
            Text.STR_TUTORIAL_TOGGLE_BRICK, 7500, 8, 5, 0, 0, -1, 0,

            Text.STR_TUTORIAL_PLACE_BRICK, 5000, 4, 5, 0, 0, 8, 0,
            Text.STR_TUTORIAL_GOODJOB, 2000, -1, -1, 1, 0, -1, 0,
            Text.STR_TUTORIAL_CATCH_CRATE, 5000, 1, -1, 0, 2, -1, 0,
            Text.STR_TUTORIAL_THROW_BRICK, 5000, 6, 9, 0, 0, 8, 0,

            Text.STR_TUTORIAL_GOODJOB, 2000, -1, -1, 1, 0, -1, 0,
            Text.STR_TUTORIAL_STABILITY, 10000, -1, -1, 1, 6, -1, 1,
            Text.STR_TUTORIAL_BUILD_ROW, 5000, 7, -1, 0, 8, -1, 0,
            Text.STR_TUTORIAL_BUILD_ROW_COMPLETE, 2000, -1, -1, 1, 0, -1, 0,
            Text.STR_TUTORIAL_BOOTS, 7500, 3, -1, 0, 5, 0, 1,

            Text.STR_TUTORIAL_GOODJOB, 2000, -1, -1, 1, 0, -1, 0,
            Text.STR_TUTORIAL_TROWEL, 7500, 10, -1, 0, 4, -1, 0,
            Text.STR_TUTORIAL_GOODJOB, 2000, -1, -1, 1, 0, -1, 0,
            Text.STR_TUTORIAL_BOMB, 7500, 5, -1, 0, 3, -1, 1,

            Text.STR_TUTORIAL_GOODJOB, 2000, -1, -1, 1, 0, -1, 0,
            Text.STR_TUTORIAL_FINISH, 10000, -1, -1, 1, 7, -1, 1
    };
    private static final int TUTORIAL_NUM_VARS_PER_RULE = 8;
    private static final int[] TUTORIAL_CHOICE = new int[] { Text.STR_TUTORIAL_CONTINUE, Text.STR_TUTORIAL_SKIP };

    /**
     * Private; the only instance is created by loadResources and published through Entity.game.
     */
    private Game()
    {
    }

    /**
     * Clears flag 64 and raises INVISIBLE. If the entity was visible, it then spins with
     * Thread.yield until INACTIVE appears, a flag this method never sets itself, so another thread
     * has to set it. Only after that is Entity.game dropped.
     */
    void destroy()
    {
        set( 64, false );
        
        if ( !is( INVISIBLE ) )
        {
            set( INVISIBLE, true );
            
            // make sure we are fully removed from root entity processing first
            while ( !is( INACTIVE ) )
            {
                Thread.yield();
            }
        }

        // Cleared last, after root processing has let go of the entity, so that processing does
        // not meet a null game partway through.
        Entity.game = null;
    }

    static void exit()
    {
        // Only raises INVISIBLE on the current game entity; with no game loaded this throws
        // NullPointerException.
        Entity.game.set( INVISIBLE, true );
    }
    
    /**
     * Two-stage numeric entry. With no text pending, the pound key opens the input mode; on a
     * later update Screen.input holds the typed number. Four codes arm activeCheat and reopen
     * input, so the next number becomes their argument, while other codes act at once. Any handled
     * code sets CHEATING on the game entity.
     */
    private static void handleCheats()
    {
        if(Screen.input == null)
        {
            if((Screen.getKeysClicked() & Screen.KEY_POUND_BIT) != 0)
            {
                Screen.activateInputMode();
            }
        }
        else
        {
            int cheatValue = -1;
            try
            {
                // Text that is not a number leaves -1, and the check below then ignores the entry.
                cheatValue = Integer.parseInt(Screen.input);
            } catch (NumberFormatException e) {
            } // deliberately ignore
            
            // Cleared right away so the same text is not parsed again on the next update.
            Screen.input = null;
            if(cheatValue >= 0)
            {
                int handled = 1;

                // A code is already armed, so this number is its argument. The armed code is
                // cleared first, and a second number is needed to arm another.
                if (activeCheat != 0)
                {
                    int pendingCheat = Game.activeCheat;

                    Game.activeCheat = 0;
                    if(pendingCheat ==  181)
                    {
                        if(Game.levelState == Game.LEVEL_STATE_GAME_RUNNING)
                        {
                            // Stores the argument minus 2 because the level-complete path in
                            // updateState increments currentLevel once before loading. Entering n
                            // therefore loads index n - 1, which is level n counted from one.
                            Game.currentLevel = cheatValue - 2;
                            Game.levelTimer = Game.LEVEL_COMPLETE_TIMER;
                            Game.levelState = Game.LEVEL_STATE_LEVEL_COMPLETE;
                        }
                    }
                    else if(pendingCheat ==  72673)
                    {
                        Game.gameScore = cheatValue;
                    }
                    else if(pendingCheat ==  3411)
                    {
                        // clear vertical range rows
                        if(Game.brickContainer != null && Game.brickContainer.bricks != null && cheatValue < Game.brickContainer.rows)
                        {
                            // The check against rows keeps the loop inside the array. It
                            // overwrites the last cheatValue * cols cells of bricks with one fixed
                            // value and then moves the player to y 0.
                            int remaining = cheatValue * Game.brickContainer.cols;
                            for(int i = Game.brickContainer.bricks.length - 1; remaining > 0; remaining--, i--)
                            {
                                Game.brickContainer.bricks[i] = (0x80000) | (BRICK_COLORS.length << 4) | (1);
                            }
                            Game.player.setPosition(Game.player.posX,0);
                        }
                    }
                    else if(pendingCheat ==  8463)
                    {
                        Game.levelTimer = cheatValue;
                    }
                    else
                    {
                        handled = 0;
                    }
                }
                else
                {
                    if(cheatValue ==  181 || cheatValue ==  72673 || cheatValue ==  3411 ||
                        cheatValue ==  8463)
                    {
                        Game.activeCheat = cheatValue;
                    }
                    else if(cheatValue ==  6398)
                    {
                        if(Game.levelState == Game.LEVEL_STATE_GAME_RUNNING)
                        {
                            Game.levelTimer = Game.LEVEL_COMPLETE_TIMER;
                            Game.levelState = Game.LEVEL_STATE_LEVEL_COMPLETE;
                        }
                    }
                    else if(cheatValue ==  7837)
                    {
                        // toggle single step mode
                        Entity.game.toggle(STEP_FRAME);
                    }
                    else if(cheatValue ==  324)
                    {
                        Screen.enableDebug = !Screen.enableDebug;
                    }
                    else
                    {
                        handled = 0;
                    }
                }
                // Reopens input when this pass armed a cheat, so the argument can be typed at
                // once.
                if(activeCheat != 0)
                {
                    Screen.activateInputMode();
                }
                if(handled != 0)
                {
                    Entity.game.set( CHEATING, true );
                }
            }
        }
    }

    /**
     * Centralized update method. This method is called by the internal engine and should not be called from external code.
     */
    void update()
    {
        // Cheat entry runs before the pause test, so it still works while PAUSE is set.
        handleCheats();

        // no updates while paused
        if(!is( PAUSE ))
        {
            // single step mode: only advance on key clicks
            if(is( STEP_FRAME ) && Screen.getKeysClicked() == 0)
            {
                // In single-step mode a tick runs only on an update with at least one key click.
                return;
            }
            
            // A pause request from ENTER_PAUSE, or from the pause key while IGNORE_KEYS is clear,
            // opens the pause menu instead of running this tick.
            if(focus == FOCUS_GAME && (is( ENTER_PAUSE ) || ( !is( IGNORE_KEYS ) && (Screen.getKeysClicked() & Screen.KEY_PAUSE_BIT) != 0 )))
            {
                // PAUSE is set before Dialog.showPauseMenu and cleared when it returns, so no game
                // tick runs while the menu is shown.
                onOff( PAUSE, ENTER_PAUSE );

                Dialog.showPauseMenu();
                
                set( PAUSE, false );
            }
            else
            {
                Screen.setSoftkeyLabel(1, Text.NA_STR_BUTTON_PAUSE);

                // tick is incremented before the tutorial test, and the tutorial starts only after
                // the first 30 game ticks of a level.
                tick++;
                if (tick > 30 && tutorialMode)
                {
                    tutorialUpdate();
                }

                // updateGame runs before updateState, so state changes made by input or by the
                // timer are acted on in the same update. soundToPlay is reset afterwards.
                updateGame( );
                updateState(  );
                soundToPlay = -1;
            }
        }
    }

    /**
     * Draws the HUD over the scene: the score at HUD1, the timer icon with mm:ss at HUD0 and,
     * while the level runs, the stability meter at the left middle. Blinking comes from flashTick
     * and the two flash bits.
     */
    void paintOverlay(Graphics graphics)
    { 
        // Centres the digits vertically in the HUD band; a band of 24 pixels with a 16-pixel line
        // gives 4.
        int py = (hudHeight - Text.lineHeight[Text.TEXT_SCORE]) >> 1;

        Screen.computeSoftPos(Screen.SOFTPOS_HUD1, gameScoreWidth, hudHeight, 6, 6);

        Text.drawText(graphics, gameScoreText, -1, Text.TEXT_SCORE, Screen.softX, Screen.softY + py, false, Screen.width);

        // flash timer font
        flashTick++;
        // With flashTimerBit 0 this test passes on every frame, so the timer stays steady.
        if ((flashTick & flashTimerBit) == 0)
        {
            int iconY = ( hudHeight - sprites[SPRITE_TIMER].box[3]) >> 1;
            Screen.computeSoftPos(Screen.SOFTPOS_HUD0, timerWidth, hudHeight, 6, 6);

            sprites[SPRITE_TIMER].paint(graphics, Screen.softX, Screen.softY + iconY, 1, 0);

            Text.drawText(graphics, gameTimerText, -1, Text.TEXT_SCORE, Screen.softX + sprites[SPRITE_TIMER].box[2] + 6, Screen.softY + py, false, 0);
        }

        if ( levelState == LEVEL_STATE_GAME_RUNNING && (( flashTick & flashStabilityBit) == 0) )
        {
            // Frame 1 is drawn whole as the frame of the meter. Frame 2 is clipped to its bottom h
            // pixels, where h = indicatorPos * height / 256, so a 100-pixel frame with
            // indicatorPos 128 shows the bottom 50 pixels of the fill.
            short[] frame = sprites[SPRITE_STABILITYINDICATOR].getImageBoundingRect(1);

            int baseStabilityRootY = Screen.vMiddle - ( frame[3] >> 1 );

            int h = (indicatorPos * frame[3]) >> 8;

            int x = Screen.left + 6;
            int y = baseStabilityRootY;
            if (brickContainer != null)
            {
                // While the container shakes, its random value nudges the meter by 0 or 1 pixel:
                // bit 0 moves it in x, bit 1 in y.
                if (brickContainer.instabilityShaking)
                {
                    x += brickContainer.instabilityRandomValue & 1;
                    y += (brickContainer.instabilityRandomValue >> 1) & 1;
                }
            }
            
            sprites[(SPRITE_STABILITYINDICATOR)].paint(graphics, x, y, 1, 0);

            Screen.pushClip(graphics, Screen.clipLeft, y + (frame[3] - h), Screen.clipWidth, h);
            
            sprites[(SPRITE_STABILITYINDICATOR)].paint(graphics, x, y, 2, 0);

            Screen.popClip(graphics, true);
        }
    }
    

    static void playSound(int soundId )
    {
    }

    static void playSoundNow(int soundId)
    {
    }

    /**
     * Creates the game entity and loads the shared /game package only when sprites is null, then
     * sets up the cameras and HUD and loads currentLevel. The progress budget gives five sevenths
     * to the package when it loads and the rest to loadLevel, so 700 splits as 500 and 200.
     */
    static void loadResources(int progress) throws IOException
    {
        // create game object
        Entity.game = new Game();

        tutorialGameSuspended = false;
        if (sprites == null)
        {
            int count = (progress * 5) / 7;
            progress -= count;
            
            Storage storage = Storage.loadPackage("/game", null, false, count);
            
            sprites = new Sprite2Data[GAME_SPRITE_COUNT];
            storage.getFiles(5, 0, sprites);

            // adjust coordinates to match tile/crate size
            for (int offset = 0; offset < sprites.length; offset++)
            {
                if (sprites[offset] != null)
                {
                    // Each loaded sprite is rescaled with the tile's width in game units and in
                    // pixels, so its coordinates match the units used by items and the map.
                    sprites[offset].scaleCoordinates(TILE_WIDTH, TILE_PIXEL_WIDTH);
                }
            }
            
            // load sound
            Sound.loadSound(MUSIC_GAME, storage, 20);
            
            // init text
            Text.initFormat(Text.TEXT_SCORE, storage, SPRITE_NUMBERS);

            // Frame 1 of the crate sprite sets the size of one brick cell drawn inside a crate: a
            // 4-pixel border is removed, then the rest is divided by 3.
            short[] imageBoundingRect = sprites[SPRITE_CRATE].getImageBoundingRect(1);
            crateBrickWidth = (imageBoundingRect[2] - 4) / 3;
            crateBrickHeight = (imageBoundingRect[3] - 4) / 3;
        }

        initCameras();

        tick = 0;
        gameScoreCnt = 0;
        // The HUD band is as tall as the larger of the score font line and the timer icon.
        hudHeight = Math.max(Text.lineHeight[Text.TEXT_SCORE], sprites[SPRITE_TIMER].box[3]);
        updateGameScoreText(  );

        loadLevel(progress);
    }
    
    /**
     * Sets both cameras to the screen size in game units and their half sizes. A 240x320 screen
     * gives 1280 by 1706 units, with centre offsets 640 and 853. The height is also divided by
     * TILE_PIXEL_WIDTH, which equals the tile height.
     */
    static void initCameras()
    {
        // init camera
        camBackgroundRect[2] = camRect[2] = (Screen.width << 8 ) / TILE_PIXEL_WIDTH;
        camBackgroundRect[3] = camRect[3] = (Screen.height << 8 ) / TILE_PIXEL_WIDTH;

        // center cameras
        camBackgroundRect[4] = camRect[4] = (camRect[2] >> 1);
        camBackgroundRect[5] = camRect[5] = (camRect[3] >> 1);
    }

    /**
     * Switches to level currentLevel. It marks the game INACTIVE, unloads the old level, saves
     * progress once past the first level, copies the settings row, reloads world sprites if the
     * world changed, loads the level package, then fixes the map depth, builds the background and
     * centres the camera before clearing INACTIVE. player and brickContainer must exist by the
     * time fixMapDepth and camTrackNode = player run.
     */
    private static void loadLevel(int progress) throws IOException
    {   
        Entity.game.onOff( INACTIVE, ENTER_PAUSE );

        unloadLevel(  );
        
        System.gc();
 
        focus = FOCUS_GAME;
        focusPausedReturn = 0;

        itemOffsetRobot02 = 0;
        itemOffsetRobot01 = 0;
        levelCollapseCount = 0;
        
        // Progress is split into eighths: one for the save step, five for a world package when one
        // is loaded, and the rest for the level package.
        int stepProgress = progress / 8;
        
        if (currentLevel > 0)
        {
            // The saved record is written as each level loads, except the first, so a restored
            // game starts at the level that was being played.
            saveGame(  );
        }
        
        progress -= Screen.advanceProgress(stepProgress);
        
        int i = currentLevel * LEVEL_SETTINGS_STRIDE;
        levelAddItemTimeBase = LEVEL_SETTINGS[levelDifficulty][i+LEVEL_ADD_TIME];
        levelItemsAllowed = LEVEL_SETTINGS[levelDifficulty][i+LEVEL_EXTRA_ITEMS];
        levelBombRandomThresh = LEVEL_SETTINGS[levelDifficulty][i+LEVEL_BOMB_RANDOM];
        levelDepth = LEVEL_SETTINGS[levelDifficulty][i+LEVEL_DEPTH];
        levelWidth = LEVEL_SETTINGS[levelDifficulty][i+LEVEL_WIDTH];
        levelTimeTotal = LEVEL_SETTINGS[levelDifficulty][i+LEVEL_TIME]*20;
        levelNumBrickBindings = LEVEL_SETTINGS[levelDifficulty][i+LEVEL_NUM_VALID_TILES];
        levelRespawnTimer = LEVEL_SETTINGS[levelDifficulty][i+LEVEL_RESPAWN_TIMER];
        // Four worlds over 16 levels: level 9 gives 36 / 16 = 2.
        levelWorld = (currentLevel * 4) / LEVEL_COUNT;
        levelTimer = levelTimeTotal;

        if (loadedWorld != Game.levelWorld)
        {
            if (loadedWorld >= 0)
            {
                // unload world sprites
                for (int w = 0; w < worldSprites.length; w++)
                {
                    worldSprites[w] = null;
                }
            }
            
            int worldProgress = stepProgress * 5;
            Storage storage = Storage.loadPackage("/w" + levelWorld, null, false, worldProgress);
            progress -= worldProgress;
            
            storage.getFiles(5, 0, worldSprites);
            if(worldSprites[WORLD_BG] != null)
            {
                // Replaces this world's entry in the static colour table with the pixel at (0, 0)
                // of frame 1 of the backdrop, which keeps the screen clear colour matching the
                // art.
                WORLD_BACK_COLOR[levelWorld] = worldSprites[WORLD_BG].getPixel(1, 0, 0);
            }

            // update tile collision flags based on new tiles put in the map
            tileCollisionFlags = 0;
            if (worldSprites != null)
            {
                byte[] tileIds = worldSprites[WORLD_TILES].frameSequences[WORLD_TILES_COLLIDABLE_SEQUENCE];
                for (int j = 0; j < tileIds.length; j++)
                {
                    tileCollisionFlags = tileCollisionFlags | (1 << tileIds[j]);
                }
            }
            
            loadedWorld = Game.levelWorld;
        }
        
        // change level state
        addSomethingTimer = 20;
        levelState = LEVEL_STATE_STARTING;
        brickSetPicked = false;
        
        Storage.loadPackage("/l" + levelWidth, null, false, progress);
        Screen.endProgress(true);
        fixMapDepth();
        setupBackgroundItems(  );
        camTrackNode = player;

        // Starts the camera at half of the player's position minus the view size; the updateCamera
        // call below then eases and clamps it.
        camX = ((camTrackNode.posX - camRect[2]) >> 1);
        camY = ((camTrackNode.posY - camRect[3]) >> 1);
        updateCamera();
        
        timerMinutes = 0;
        timerSeconds = 0;

        soundToPlay = -1;

        activeCheat = 0;

        flashTick = 0;
        
        flashTimerBit = 0;
        flashStabilityBit = 0;

        gameScoreCnt = 0;
        updateGameScoreText(  );
        
        // start music
        Sound.setMusic(MUSIC_GAME, Sound.MUSIC_REPLACE_CURRENT);
       
        Entity.game.set( INACTIVE, false );
        
        tutorialCheckState(TUTORIAL_ACTION_NEW_LEVEL);
    }
    
    /**
     * Drops the player and container references and destroys every item and background item, then
     * leaves items null. backgroundItems keeps an array of nulls until setupBackgroundItems
     * replaces it.
     */
    private static void unloadLevel()
    {
        // clear changing references
        player = null;
        brickContainer = null;

        // unhook arrays
        if(items != null)
        {
            for(int i = 0; i < items.length; i++)
            {
                if(items[i] != null)
                {
                    items[i].destroy();
                    items[i] = null;
                }
            }
        }
        if(backgroundItems != null)
        {
            for(int i = 0; i < backgroundItems.length; i++)
            {
                if(backgroundItems[i] != null)
                {
                    backgroundItems[i].destroy();
                    backgroundItems[i] = null;
                }
            }
        }
        items = null;
    }

    static void unloadResources()
    {
        sprites = null;
        
        Sound.unloadSound(MUSIC_GAME, true);

        tileBuffer = null;

        unloadLevel();
    }

    /**
     * One game tick. It handles input for the held item, checks whether the player passed the
     * container, moves the camera, respawns robots and adds timed spawns, then tests brick
     * placement and updates background and scene items. Enabled items are paired for collisions
     * before the meter, leaves, timer and score display are advanced.
     */
    static void updateGame()
    {
        int keysPressed = Screen.getKeysPressed();
        int keysClicked = Screen.getKeysClicked();

        switch (Game.levelState)
        {
            case Game.LEVEL_STATE_STARTING:
            case Game.LEVEL_STATE_GAME_RUNNING:
                {
                    // Movement and item keys are read only while the level is starting or running;
                    // in other states the player is driven by the completion logic.
                    if ((keysPressed & Screen.KEY_GAME_LEFT_BIT) != 0)
                    {
                        player.pressedLeft();
                    }
                    
                    if ((keysPressed & Screen.KEY_GAME_RIGHT_BIT) != 0)
                    {
                        player.pressedRight();
                    }
                    
                    if ((keysPressed & Screen.KEY_GAME_UP_BIT) != 0)
                    {
                        player.pressedUp();
                    }
                    if (player.childNode != null && player.childNode.classType == SceneNode.CLASS_TYPE_ITEM)
                    {
                        SceneNode curItem = ( SceneItem )player.childNode;
                        
                        // crate (type 2) or filler crate (type 3)
                        if (curItem.type == SceneItem.TYPE_CRATE_BRICKCONFIG || curItem.type == SceneItem.TYPE_CRATE_FILLER)
                        {
                            // throw crate
                            if (( keysClicked & Screen.KEY_GAME_THROW_BITS ) != 0)
                            {
                                int velX = PLAYER_THROW_CRATE_VELX;

                                // Throws left when a left throw key is clicked, or when no right
                                // throw key is clicked and the player is mirrored. A generic throw
                                // key therefore follows the way the player faces.
                                if ((keysClicked & Screen.KEY_GAME_THROW_LEFT_BITS ) != 0 ||(( keysClicked & Screen.KEY_GAME_THROW_RIGHT_BITS ) == 0 && player.isMirrored))
                                {
                                    velX = -velX;
                                }
                                
                                Game.throwItem(curItem, velX, PLAYER_THROW_CRATE_VELY);
                                curItem.properties = SceneItem.FLAG_GRAVITY | SceneItem.FLAG_DRAG | SceneItem.FLAG_DISABLE_WHEN_NOT_VISIBLE;

                                brickSetPicked = false;
                                
                                tutorialCheckState(TUTORIAL_ACTION_THROW_CRATE);
                            }
                            else if (curItem.type == SceneItem.TYPE_CRATE_BRICKCONFIG)
                            {
                                if (( keysClicked & Screen.KEY_GAME_FIRE_BIT) != 0 && brickSetPicked)
                                {
                                    // Fire cycles the subset inside the current set and wraps to 0
                                    // after the last, so a set of three rows goes 0, 1, 2, 0. The
                                    // tutorial is told about a change only when the subset did not
                                    // wrap.
                                    curBrickSetSubSet++;
                                    if (curBrickSetSubSet >= BRICK_BINDINGS[1 + (curBrickSet << 1)])
                                    {
                                        curBrickSetSubSet = 0;
                                    }
                                    else if (tutorialMode)
                                    {
                                        tutorialCheckState(TUTORIAL_ACTION_CHANGE_BRICK_CONFIG);
                                    }
                                }
                                // canInsertBrick is recomputed further down in this method, so
                                // here it holds the result of the previous tick's projection.
                                if (( keysClicked & Screen.KEY_GAME_DOWN_BIT ) != 0 && canInsertBrick && brickContainer != null)
                                {
                                    // The insert's return value is used as the count of solid rows
                                    // it completed: 0 means a plain placement, and a larger value
                                    // adds to STAT_SOLID_ROWS_COUNT.
                                    int brickCount;

                                    // insert brick
                                    brickCount = brickContainer.insertBrickConfiguration();
                                    // The crate is detached and disabled, which returns its slot
                                    // to the pool, and the player hops with an upward push of 256.
                                    player.detachChild().enabled = false;
                                    player.jump(256);
                                    player.setState(SceneActor.STATE_PLAYER_INSERT_BRICK);

                                    // give points & tick
                                    if (brickCount == 0)
                                    {
                                        tutorialCheckState(TUTORIAL_ACTION_PLACE_BRICK);

                                        playSound(SFX_INSERT_BRICK);
                                        gameScore += 10;
                                    }
                                    else
                                    {
                                        // Completed rows pay 100 * (2n - 1): 100 for one row, 300
                                        // for two and 500 for three.
                                        playSound(SFX_INSERT_BRICK_COMPLETE);
                                        // extra points
                                        gameScore += 100 * (brickCount + (brickCount - 1));

                                        // update achievements
                                        setStat(STAT_SOLID_ROWS_COUNT, gameStats[STAT_SOLID_ROWS_COUNT] + brickCount, true);

                                        tutorialCheckState(TUTORIAL_ACTION_BUILD_ROW);
                                    }

                                    // forget current brick set
                                    brickSetPicked = false;

                                    // A downward camera kick of 48 marks the placement.
                                    setCameraShake(0, 48);
                                }
                            }
                            else
                            {
                                // filler crate
                                if (( keysClicked & (Screen.KEY_GAME_DOWN_BIT | Screen.KEY_GAME_FIRE_BIT) ) != 0
                                    && brickContainer.insertFillers(player))
                                {
                                    // Reached only when insertFillers accepted the filler at the
                                    // player's position; otherwise the filler crate stays held.
                                    tutorialCheckState(TUTORIAL_ACTION_USE_FILLER);

                                    player.jump(128);
                                    
                                    player.detachChild().enabled = false;
                                }
                            }
                        }
                        // bomb
                        else if (curItem.type == SceneItem.TYPE_BOMB )
                        {
                            if (( keysClicked & (Screen.KEY_GAME_THROW_BITS | Screen.KEY_GAME_FIRE_BIT) ) != 0)
                            {
                                int velX = PLAYER_THROW_BOMB_VELX;
                                // Fire tosses the bomb straight up with no horizontal speed; throw
                                // keys send it sideways like a crate.
                                if (( keysClicked & Screen.KEY_GAME_FIRE_BIT ) != 0)
                                {
                                    velX = 0;
                                }
                                else if (( keysClicked & Screen.KEY_GAME_THROW_LEFT_BITS ) != 0 || (( keysClicked & Screen.KEY_GAME_THROW_RIGHT_BITS ) == 0 && player.isMirrored))
                                {
                                    velX = -velX;
                                }

                                Game.throwItem(curItem, velX, PLAYER_THROW_BOMB_VELY);
                                // A thrown bomb is also marked to die on collision, on top of the
                                // flags it already has.
                                curItem.properties |= SceneItem.FLAG_DIE_ON_COLLISION;
                                if (curItem.timer > BOMB_THROW_FUSE)
                                {
                                    curItem.timer = BOMB_THROW_FUSE;
                                }

                                setStat(STAT_BOMBS_THROW_COUNT, gameStats[STAT_BOMBS_THROW_COUNT] + 1, true);

                                tutorialCheckState(TUTORIAL_ACTION_THROW_BOMB);
                            }
                        }
                    }
                    break;
                }
                
            case Game.LEVEL_STATE_LEVEL_COMPLETE:
                {
                    // run to the right until gone
                    if(player != null)
                    {
                        // Past the right edge of the map the player is detached and disabled, so
                        // it stops drawing and updating.
                        if(player.posX > Game.mapWidth)
                        {
                            player.detachFromParent();
                            player.enabled = false;
                        }
                        // levelTimer counts down from LEVEL_COMPLETE_TIMER here; see the timer
                        // constants for the run, pause and run-again phases.
                        if(levelTimer > LEVEL_COMPLETE_WAIT_TIMER || levelTimer <= LEVEL_COMPLETE_RUN_TO_EXIT_TIMER)
                        {
                            player.pressedRight();

                            if(levelTimer < LEVEL_COMPLETE_RUN_TO_EXIT_TIMER)
                            {
                                levelTimer = LEVEL_COMPLETE_RUN_TO_EXIT_TIMER;
                            }
                        }
                    }
                    break;
                }
            default:
                {
                    break;
                }
        }

        // check if player has passed the brick container
        if (player.posX > brickContainer.posX + brickContainer.cullingRect[4])
        {
            // Passing the container's x plus cullingRect[4] ends a running level with 1500 points.
            // In any state a held item is then thrown back to the left and the brick set is
            // forgotten.
            if ( Game.levelState==LEVEL_STATE_GAME_RUNNING )
            {
                // complete level
                levelTimer = LEVEL_COMPLETE_TIMER;
                levelState = LEVEL_STATE_LEVEL_COMPLETE;
                gameScore += 1500; // score for completing level
            }
            if (player.childNode != null && player.childNode.classType == SceneNode.CLASS_TYPE_ITEM)
            {
                SceneNode curItem = ( SceneItem )player.childNode;
                
                Game.throwItem(curItem, -Game.PLAYER_THROW_CRATE_VELX, Game.PLAYER_THROW_CRATE_VELY);
                curItem.properties = SceneItem.FLAG_GRAVITY | SceneItem.FLAG_DRAG | SceneItem.FLAG_DISABLE_WHEN_NOT_VISIBLE;
                brickSetPicked = false;
            }
        }
        
        // update camera
        updateCamera();
        
        // handle respawn of the enemies
        if ((levelItemsAllowed & 32) != 0)
        {
            // Respawn needs bit 32 of levelItemsAllowed and a loaded robot. A disabled robot's
            // counter grows each tick, and respawn fires once it passes levelRespawnTimer, after
            // 451 ticks from zero with a setting of 450; the counter then restarts at zero.
            if (itemOffsetRobot01 != 0)
            {
                SceneActor robot = (SceneActor)items[itemOffsetRobot01];
                if (!robot.enabled)
                {
                    robot01RespawnTimer++;
                    if (robot01RespawnTimer > levelRespawnTimer)
                    {
                        robot01RespawnTimer = 0;
                        robot.respawn();
                    }
                }
            }
            if (itemOffsetRobot02 != 0)
            {
                SceneActor robot = (SceneActor)items[itemOffsetRobot02];
                if (!robot.enabled)
                {
                    robot02RespawnTimer++;
                    if (robot02RespawnTimer > levelRespawnTimer)
                    {
                        robot02RespawnTimer = 0;
                        robot.respawn();
                    }
                }
            }
        }
        
        // update add something timer
        if (!tutorialMode)
        {
            // Timed spawns are skipped in the tutorial, which supplies its own items through
            // tutorialUpdate.
            addSomethingTimer--;
            if (addSomethingTimer < 0)
            {
                // check for bomb insert
                boolean inserted = false;
                // Bombs need bit 4 and a random byte at or above the level threshold. Otherwise,
                // or when no pool slot was tried, a random crate is added instead.
                if ((levelItemsAllowed & 4) != 0 && ((Entity.random.nextInt() & 255) >= levelBombRandomThresh))
                {
                    insertBombInLevel();
                    inserted = true;
                }
                
                if (!inserted)
                {
                    insertRandomCrate(false);
                }

                // The timer restarts only after it dropped below zero, so spawns come every
                // levelAddItemTimeBase + 16 ticks.
                addSomethingTimer = levelAddItemTimeBase + 15;
            }
            else
            {
                // make sure there is always a crate available
                if(getActiveCrate(  ) == null)
                {
                    // Between timed spawns, a crate is dropped on screen at once whenever none of
                    // the three crate types is active.
                    insertRandomCrate(true);
                }
            }
        }

        // update brick setter
        canInsertBrick = false;
        // The config is recomputed every tick from set and subset, so cycling the subset takes
        // effect on the same tick.
        if (brickSetPicked)
        {
            curBrickConfig = BRICK_BINDINGS[curBrickSet << 1] + curBrickSetSubSet;
        }
        if (brickContainer != null && player != null && brickSetPicked)
        {
            if (brickContainer.projectPosition(player, PROJECTION_DEPTH))
            {
                // From the projected cell, up to four rows are tried upward by decreasing
                // projectionY, stopping at the first row where the config fits; projectionY is
                // left at that row. A negative row ends the search.
                for (int i = 0; i < 4 && brickContainer.projectionY >= 0; i++)
                {
                    if (brickContainer.canBrickBePlaced(curBrickConfig, brickContainer.projectionX, brickContainer.projectionY))
                    {
                        canInsertBrick = true; 
                        break;
                    }
                    brickContainer.projectionY--;
                }
            }
        }
        
        // update background items
        if (backgroundItems != null)
        {
            // Background items are updated against the background camera, and the main camera is
            // selected again for the scene items below.
            setCurrentCamera(camBackgroundPositionX, camBackgroundPositionY, camBackgroundRect);

            for(int i = 0; i < backgroundItems.length; i++)
            {
                if (backgroundItems[i] != null)
                {
                    backgroundItems[i].update();
                    backgroundItems[i].updateToScreen();
                    backgroundItems[i].postUpdate();
                }
            }
        }


        setCurrentCamera(camPositionX, camPositionY, camRect);
        
        for(int i = 0; i < items.length; i++)
        {
            if(items[i] != null)
            {
                items[i].update();
            }
        }

        // match collidables with each other
        for(int i = 0; i < items.length; i++)
        {
            // Each enabled item flagged checkCollision is tested against every later enabled item.
            // A pair must share a bit in both segmentX and segmentY before the exact intersecting
            // test runs, and two pickup-capable items record each other as pickupCandidate. The
            // flag is cleared afterwards, so an item is tested again only after something sets it.
            if(items[i] != null && items[i].enabled && items[i].checkCollision)
            {
                // 1) item 1 vs. item 2 / 2) item 1 vs. item 3 ... n
                for(int j = i + 1; j < items.length; j++)
                {
                    if(items[j] != null && items[j].enabled && items[j].checkCollision
                        // level 1 culling: if not same segments, then no collision
                        && (items[i].segmentX & items[j].segmentX) != 0
                        && (items[i].segmentY & items[j].segmentY) != 0
                        && items[i].intersecting(items[j]))
                    {
                        if (!( items[i].isIntersecting( items[j]) | items[j].isIntersecting( items[i] ))
                            && (items[i].collisionType & SceneNode.COLLIDE_GROUP_MASK & (items[j].collisionType & SceneNode.COLLIDE_GROUP_MASK)) != 0)
                        {
                        }
                        
                        // pickup items
                        if ((items[i].collisionType & SceneNode.COLLIDE_PICKUP & (items[j].collisionType & SceneNode.COLLIDE_PICKUP)) != 0)
                        {
                            items[i].pickupCandidate = items[j];
                            items[j].pickupCandidate = items[i];
                        }
                    }
                }

                // mark as checked
                items[i].checkCollision = false;
            }
        }

        // Screen positions and post-update work run only after all collisions are marked, so
        // pickups seen this tick are visible to postUpdate.
        for(int i = 0; i < items.length; i++)
        {
            if(items[i] != null && items[i].enabled)
            {
                items[i].updateToScreen();
                items[i].postUpdate();
            }
        }
        
        // find stability indicator target
        if (brickContainer != null)
        {
            // An instability factor of 7 or more fills the meter; a factor of 3 gives 768 / 7 =
            // 109.
            indicatorTargetPos = (brickContainer.instabilityFactor << 8) / 7;
            if (indicatorTargetPos > 256)
            {
                indicatorTargetPos = 256;
            }
        }
        else
        {
            indicatorTargetPos = 0;
        }
        // Spring step: velocity keeps 240/256 of itself and gains 48/256 of the gap. Rising from 0
        // toward 256, the first step adds 48. Hitting either end stops the velocity.
        indicatorVel = (indicatorVel * 240) >> 8;
        indicatorVel += ((indicatorTargetPos - indicatorPos) * 48) >> 8;
        indicatorPos += indicatorVel;
        if (indicatorPos > 256)
        {
            indicatorPos = 256;
            indicatorVel = 0;
        }
        if (indicatorPos < 0)
        {
            indicatorPos = 0;
            indicatorVel = 0;
        }

        // insert leaves
        if ((tick & 3) == 0)
        {
            // Bit 8 of a random value chooses the edge. A clear bit spawns a leaf 192 units above
            // the view at a random x; otherwise it spawns 192 units left of the view at a random
            // y.
            if ((Entity.random.nextInt() & 256) == 0)
            {
                ((SceneParticles)items[itemOffsetParticlesLeaves]).emitParticleAbs(
                    camX + (((Entity.random.nextInt() & 255) * camRect[2]) >> 8),
                    camY - (64 * 3),
                    Game.windVelX, -Game.windVelY,
                    0x10000 | (32512 + (Entity.random.nextInt() & 511)),
                    0);
            }
            else
            {
                ((SceneParticles)items[itemOffsetParticlesLeaves]).emitParticleAbs(
                    camX - (64 * 3),
                    camY + (((Entity.random.nextInt() & 255) * camRect[3]) >> 8),
                    Game.windVelX, -Game.windVelY,
                    0x10000 | (32512 + (Entity.random.nextInt() & 511)),
                    0);
            }
        }
        // update timer
        levelTimer--;
        // levelTimer is decremented above in every state, which also drives the completion and
        // game-over countdowns.
        if (levelState == LEVEL_STATE_GAME_RUNNING)
        {
            // update hurry up timer
            if (levelTimer <= HURRY_UP_TIME)
            {
                // At 300 ticks or fewer the timer blinks with bit 2, and the hurry-up popup opens
                // once, on the tick the timer equals 300 exactly.
                flashTimerBit = 1 << 1;
                if (levelTimer == HURRY_UP_TIME)
                {
                    Dialog.popup(Text.STR_HURRY_UP, 1500, 0, Entity.game);
                }
            }
            // gameplay timer text
            if (gameTimerText == null)
            {
                // The clock text is built lazily as 00:00. The minute and second fields are zeroed
                // with it, so the comparisons below rewrite both digit pairs.
                Game.timerMinutes = 0;
                Game.timerSeconds = 0;
                gameTimerText = Text.convertString("00:00", gameTimerText, 0, Text.TEXT_SCORE);
            }
            if (levelTimer >= 0)
            {
                boolean resetWidth = false;
                // levelTimer counts ticks, 20 a second, and the clock shows levelTimer / 20. For
                // example, 3300 ticks show as 165, which is 02:45. Over 99 minutes it shows 99:99.
                int newTimerSeconds = levelTimer / 20;
                int timerMinutes = newTimerSeconds / 60;
                int timerSeconds = newTimerSeconds - timerMinutes * 60;
                // Beyond 99 minutes both fields are pinned to 99, so the clock reads 99:99.
                if (timerMinutes > 99)
                {
                    timerMinutes = 99;
                    timerSeconds = 99;
                }
                if (Game.timerMinutes != timerMinutes)
                {
                    // Minutes are written at character 0 and seconds at character 3, around the
                    // colon of the 00:00 template.
                    gameTimerText = Text.convertNumber(timerMinutes, 2, gameTimerText, 0);
                    Game.timerMinutes = timerMinutes;
                    resetWidth = true;
                }
                if (Game.timerSeconds != timerSeconds)
                {
                    gameTimerText = Text.convertNumber(timerSeconds, 2, gameTimerText, 3);
                    Game.timerSeconds = timerSeconds;
                    resetWidth = true;
                }
                if (resetWidth)
                {
                    // Width covers the five clock characters plus the icon and a 6-pixel gap,
                    // which paintOverlay uses to place the block.
                    timerWidth = Text.getSubStringWidth(gameTimerText, Text.TEXT_SCORE, 0, 5, false, true);
                    timerWidth += sprites[SPRITE_TIMER].box[2] + 6;
                }
            }
        }
        else
        {
            flashTimerBit = 0;
        }

        // update gameplay score
        if ((gameScore != gameScoreCnt) || gameScoreText == null)
        {
            // The shown score climbs by the largest step below the gap: a gap of 250 steps by 100,
            // 100, then 10 four times, then 1 ten times. A gap above 100000 or at or below zero
            // jumps straight to the real score.
            int scoreGap = gameScore - gameScoreCnt;
            if (scoreGap > 100000 || scoreGap <= 0)
            {
                gameScoreCnt = gameScore;
            }
            else
            {
                if (scoreGap > 10000)
                {
                    gameScoreCnt = gameScoreCnt + 10000;
                }
                else if (scoreGap > 1000)
                {
                    gameScoreCnt = gameScoreCnt + 1000;
                }
                else if (scoreGap > 100)
                {
                    gameScoreCnt = gameScoreCnt + 100;
                }
                else if (scoreGap > 10)
                {
                    gameScoreCnt = gameScoreCnt + 10;
                }
                else
                {
                    gameScoreCnt = gameScoreCnt + 1;
                }
            }
            updateGameScoreText(  );
        }
    }
    
    /**
     * Rebuilds the score text from gameScoreCnt and caches its pixel width, which paintOverlay
     * uses to place it at the HUD position.
     */
    private static void updateGameScoreText()
    {
        Text.clear(gameScoreText, 0, -1);
        gameScoreText = Text.convertNumber(gameScoreCnt, 5, gameScoreText, 0);
        gameScoreWidth = Text.getSubStringWidth(gameScoreText, Text.TEXT_SCORE, 0, Text.appendPos, false, true);
    }
    
    /**
     * Acts on levelState after updateGame. It ends a running level when time runs out, opens the
     * completion or game-over flow once focus shows it has not yet run, and promotes STARTING to
     * RUNNING.
     */
    private static void updateState()
    {
        Screen.getKeysClicked();

        switch (Game.levelState)
        {
            case Game.LEVEL_STATE_GAME_RUNNING:
                {
                    // check times up
                    if (levelTimer > 0)
                    {
                        // Timer at or below zero falls through to game over. In the tutorial, the
                        // increment cancels the decrement in updateGame, so the clock holds still.
                        if(tutorialMode)
                        {
                            levelTimer++; // timer does not run in tutorial
                        }
                        break;
                    }
                    // track the door
                    SceneItem target = (SceneItem) getActiveItem(SceneNode.CLASS_TYPE_ITEM, SceneItem.TYPE_DOOR);
                    // When time runs out the door gains gravity and the camera follows it.
                    if (target != null)
                    {
                        target.properties |= SceneItem.FLAG_GRAVITY;
                        camTrackNode = target;
                    }
                    // game over
                    levelState = LEVEL_STATE_GAME_OVER;
                    levelTimer = GAME_OVER_TIMER;
                    break;
                }
            case Game.LEVEL_STATE_LEVEL_COMPLETE:
                {
                    // Runs once per completion. If another entity such as a dialog is on top, it
                    // is made invisible and the check repeats on later updates until the game is
                    // root again.
                    if (focus != FOCUS_LEVEL_COMPLETE )
                    {
                        if(Screen.rootEntity != Entity.game)
                        {
                            Screen.rootEntity.set( INVISIBLE, true );
                        }
                        else
                        {
                            focus = FOCUS_LEVEL_COMPLETE;
                        
                            // currentLevel is incremented before the statistic is set, so the
                            // completed-level count equals the number of levels cleared.
                            currentLevel++;
                            if (currentLevel < Game.LEVEL_COUNT)
                            {
                                // load next level
                                playSoundNow(Game.JINGLE_LEVEL_COMPLETE);
                                Dialog.popup(Text.STR_LEVEL_COMPLETE, 0, IN_GAME | DISMISSABLE, Entity.game);
                                setStat(STAT_EASY_LEVELS_COMPLETED + levelDifficulty, Game.currentLevel, true);
                                Screen.fadeOut(false, Game.WORLD_BACK_COLOR[Game.levelWorld], 0);

                                try{
                                    // loadLevel can throw IOException, which is wrapped unchecked
                                    // because updateState declares none.
                                    loadLevel(Screen.initProgress());
                                } catch(IOException e)
                                {
                                    throw new RuntimeException( e.toString() );
                                }

                                Screen.endProgress(true);
                                Screen.fadeIn(0, Game.WORLD_BACK_COLOR[Game.levelWorld]);

                                focus = Game.FOCUS_GAME;
                            }
                            else
                            {
                                // After the last level the statistic is still raised, and the game
                                // ends through exit with LEVEL_STATE_GAME_COMPLETE.
                                setStat(STAT_EASY_LEVELS_COMPLETED + levelDifficulty, Game.currentLevel, true);
                                levelState = LEVEL_STATE_GAME_COMPLETE;
                                exit();
                            }
                        }
                    }
                    break;
                }
            case Game.LEVEL_STATE_GAME_OVER:
                {
                    if (focus != FOCUS_GAME_OVER)
                    {
                        if(Screen.rootEntity != Entity.game)
                        {
                            Screen.rootEntity.set( INVISIBLE, true );
                        }
                        else
                        {
                            focus = FOCUS_GAME_OVER;
                            
                            playSoundNow(JINGLE_GAME_OVER);
                            Dialog.popup(Text.STR_TIME_OUT, 3000, IN_GAME | DISMISSABLE, Entity.game);

                            // The time-out popup is shown first, then the game entity is hidden.
                            exit();
                        }
                    }
                    
                    break;
                }
            // Lasts one update after loading: play starts, and a level dialog is shown outside the
            // tutorial.
            case Game.LEVEL_STATE_STARTING:
                // go to game mode
                levelState = LEVEL_STATE_GAME_RUNNING;
                if (!tutorialMode)
                {
                    Dialog.showLevelDialog(currentLevel, levelWorld);
                }
                break;
            default:
                break;
        }
    }
    
    static void _showGameDialog(int dialogId, boolean setFont, int backTime, boolean enableBackKey)
    {
    }

    /**
     * Clears the screen to the world colour, paints the background items, then paints tile rows
     * from the top. With camY 512, row 0 sits at y -96 and is skipped, row 1 at -48 is painted,
     * and so on. The index still advances by mapCols for skipped rows, and a row stops once x
     * reaches Screen.right.
     */
    static void paintMap(Graphics graphics)
    {
        Screen.clear(graphics, WORLD_BACK_COLOR[levelWorld]);

        // paint background
        if (backgroundItems != null)
        {
            for (int i = 0; i < backgroundItems.length; i++)
            {
                if (backgroundItems[i] != null)
                    backgroundItems[i].paint(graphics, true);
            }
        }

        // paint map on background
        int y = Screen.top - camPositionY;

        int index = 0;
        for (int row = 0; row < mapRows && y <= Screen.bottom; y += TILE_PIXEL_HEIGHT, row++)
        {
            // row is visible?
            if (y + TILE_PIXEL_HEIGHT >= 0)
            {
                int x = Screen.left - camPositionX;
                for (int col = 0; col < mapCols; col++)
                {
                    int tileIndex = index + col;
                    // need to paint rest of map?
                    if (x >= Screen.right)
                    {
                        break;
                    }
                    // tile is visible?
                    if (x + TILE_PIXEL_WIDTH >= 0 && mapData[tileIndex] > 0)
                    {
                        if (x + TILE_PIXEL_WIDTH >= 0)
                        {
                            worldSprites[WORLD_TILES].paint(graphics, x, y, mapData[tileIndex], 0);
                        }
                    }
                    x += TILE_PIXEL_WIDTH;
                }
            }
            index += mapCols;
        }
    }

    /**
     * A set BOMB_BLAST replaces one whole frame with white and clears itself, so the flash lasts a
     * single paint. Otherwise the map comes first, then every item, then a second pass over items
     * flagged for post paint.
     */
    void paint(Graphics graphics)
    {
        // BOMB_BLAST paints one white frame and is then cleared.
        if(is( BOMB_BLAST ))
        {
            Screen.clear(graphics, 0xFFFFFF);
            set( BOMB_BLAST, false );
            return;
        }
        
        paintMap(  graphics );
        
        for (int i = 0; i < items.length; i++)
        {
            if(items[i] != null)
            {
                items[i].paint(graphics, true);
            }
        }
        
        // post paint items
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                if (items[i] != null && (items[i].properties & SceneNode.FLAG_POST_PAINT) != 0)
                {
                    items[i].postPaint(graphics);
                }
            }
        }
    }

    /**
     * Stream layout: unsigned short rows, unsigned short columns, then rows * columns tile bytes
     * read with a share of the progress budget.
     */
    static void loadMap(InputStream in, int progress) throws IOException
    {
        // load map dimensions
        mapRows = Storage.readUnsignedShort(in);
        mapCols = Storage.readUnsignedShort(in);
        mapWidth = (mapCols << 8);
        mapHeight = (mapRows << 8);
        mapPixelWidth = TILE_PIXEL_WIDTH * mapCols;
        mapPixelHeight = TILE_PIXEL_HEIGHT * mapRows;

        // allocate and load map
        mapData = new byte[mapCols * mapRows];
        Storage.readArray(in, mapData, 0, mapData.length, progress);
    }
    
    /**
     * Finds the first cell holding the first id of the world's bottom-tile sequence and treats it
     * as the left of a three-tile block. Each of levelDepth steps copies three cells from the row
     * above into row start + j, and from two rows above into the row above. The container is then
     * placed levelDepth rows below the found row.
     */
    private static void fixMapDepth()
    {
        // find top left startup brick position
        byte vertTileId = worldSprites[WORLD_TILES].frameSequences[WORLD_TILES_BOTTOM_TILE_SEQUENCE][0];

        int startPos = -1;
        int maxPos =  (mapCols * mapRows);
        for (int i = 0; i < maxPos; i++)
        {
            if (mapData[i] == vertTileId)
            {
                startPos = i;
                break;
            }
        }

        // found?
        if(startPos != -1)
        {
            // move map up
            for (int j = 0; j < levelDepth; j++)
            {
                // With depth 2 and the block in row 10: step 0 writes row 10 from row 9 and row 9
                // from row 8, and step 1 writes row 11 from row 10 and row 10 from row 9. The
                // found cell must be in row 2 or lower with two more cells to its right.
                int i = ( ( j * mapCols + startPos ) );
                mapData[i + 0] = mapData[(i + 0) - mapCols];
                mapData[i + 1] = mapData[(i + 1) - mapCols];
                mapData[i + 2] = mapData[(i + 2) - mapCols];
                mapData[(i + 0) - mapCols] = mapData[(i + 0) - (mapCols * 2)];
                mapData[(i + 1) - mapCols] = mapData[(i + 1) - (mapCols * 2)];
                mapData[(i + 2) - mapCols] = mapData[(i + 2) - (mapCols * 2)];
            }
            // map brick container to this position
            int brickContainerY = (startPos / mapCols) + levelDepth;
            // Only y changes; the container keeps its x from its record, and the row is converted
            // to game units with << 8.
            brickContainer.setPosition(brickContainer.posX, (brickContainerY << 8 ), true);
        }
    }
    
    /**
     * Reads a count, then one record per item: class byte, type byte, x and y shorts at 32 units
     * per tile, sprite id, and container width and height bytes. The array gets count + 16 pooled
     * slots + 9 emitters. A record that creates nothing still uses a slot, which stays null.
     */
    static void loadItems(InputStream in, int progress) throws IOException
    {
        // load no of items
        int itemCount = Storage.readUnsignedShort(in);

        // level items + 16 free slots + 9 particle emitters
        items = new SceneNode[itemCount + 9 + 16];
        
        // Level items fill from index 0; itemPos advances for every record, created or not.
        int itemPos = 0;
        for (int itemsLoaded = 0; itemsLoaded < itemCount; itemsLoaded++)
        {
            boolean enabled = true;
            // Each record advances an equal share of the progress left: progress / records
            // remaining.
            progress -= Screen.advanceProgress(progress / (itemCount - itemPos));
            
            // read shared values
            short classType = Storage.readUnsignedByte(in);
            short type = Storage.readUnsignedByte(in);
            // Coordinates are read unsigned and then cast to short, so values above 32767 become
            // negative.
            short rawX = (short)Storage.readUnsignedShort(in);
            short rawY = (short)Storage.readUnsignedShort(in);
            // Record units of 32 per tile become pixels here and game units at setPosition: 64
            // becomes 96 pixels and then 512 units, two tiles.
            int x = (rawX * TILE_PIXEL_WIDTH) / 32;
            int y = (rawY * TILE_PIXEL_WIDTH) / 32;

            short spriteId = Storage.readUnsignedByte(in);
            short containerWidth = Storage.readUnsignedByte(in);
            short containerHeight = Storage.readUnsignedByte(in);

            switch (classType)
            {
                // Class 0 type 0 is the brick container. It gets the bricks sprite data and a grid
                // of the record's width and height, and becomes brickContainer.
                case 0:
                    switch (type)
                    {
                        // container
                        case 0:
                            items[itemPos] = new SceneBrickContainer();
                            items[itemPos].ID = spriteId;
                            items[itemPos].setType(type);
                            items[itemPos].setSprite(bricks, 0, false);
                            ((SceneBrickContainer)items[itemPos]).createContainer( containerWidth, containerHeight );
                            brickContainer = (SceneBrickContainer)items[itemPos];
                            break;
                        default:
                            break;
                    }
                    break;
                    
                case 1:
                    switch (type)
                    {
                        case 0:
                            // create player object
                            items[itemPos] = new SceneActor();
                            items[itemPos].setSprite(sprites[(SPRITE_PLAYER)], 0, true);

                            // mark as player
                            player = (SceneActor)items[itemPos];
                            
                            // activate gravity
                            player.setGravity(10);
                            break;
                            
                        case 1:
                            // Each robot is created only when its bit is set; its slot is kept in
                            // the offset field for respawn handling.
                            if ((levelItemsAllowed & 8) != 0)
                            {
                                itemOffsetRobot01 = itemPos;
                                items[itemPos] = new SceneActor();
                                items[itemPos].setSprite(sprites[SPRITE_AI], 0, true);
                                ((SceneActor) items[itemPos]).curFrameSequence = 0;
                            }
                            break;
                            
                        case 2:
                            if ((levelItemsAllowed & 16) != 0)
                            {
                                itemOffsetRobot02 = itemPos;
                                items[itemPos] = new SceneActor();
                                items[itemPos].setSprite(sprites[SPRITE_AI], 0, true);
                                ((SceneActor)items[itemPos]).curFrameSequence = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    // Type and id are set only for actors that were created, since a robot left
                    // out by its bit leaves the slot null.
                    if (items[itemPos] != null)
                    {
                        items[itemPos].ID = spriteId;
                        items[itemPos].setType(type);
                    }
                    break;
                    
                // Class 2 always creates a SceneItem, but only type 0 becomes a door with a
                // sprite; other types keep defaults.
                case 2:
                    items[itemPos] = new SceneItem();
                    items[itemPos].ID = spriteId;
                    
                    // create item
                    switch (type)
                    {
                        case 0:
                            // door
                            items[itemPos].setType(SceneItem.TYPE_DOOR);

                            items[itemPos].setSprite(sprites[SPRITE_ITEM_DOOR], 0, true);
                            // A door is lifted one tile above its recorded position.
                            y -= TILE_PIXEL_HEIGHT;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            if (items[itemPos] != null)
            {
                // Every created item starts enabled, then gets its position in game units and its
                // collision segment sizes.
                items[itemPos].enabled = enabled;

                // set position and calculate segment sizes
                items[itemPos].setPosition(((x << 8) / TILE_PIXEL_WIDTH), ((y << 8 ) / TILE_PIXEL_WIDTH), true);
                items[itemPos].calcSegmentSize();
            }
            itemPos++;
        }

        // The pool starts right after the level items; spawn code searches the 16 slots from here.
        firstItemOffset = itemPos;

        // create empty container
        for (int i = 0; i < 16; i++)
        {
            // Pool slots start disabled, and a disabled slot is what insertCrate and
            // insertBombInLevel look for.
            items[itemPos] = new SceneItem();
            items[itemPos].enabled = false;
            itemPos++;
        }

        // create & hook up particle emitters
        itemOffsetParticlesStars = itemPos;
        // Particle emitters follow the pool. Each gets a type, a capacity of 32 or 16 particles, a
        // sprite, drag out of 256, animation speed, property bits and optional gravity.
        items[itemPos] = new SceneParticles();
        items[itemPos].setType(1);
        ((SceneParticles)items[itemPos]).create(32);
        items[itemPos].setSprite(sprites[SPRITE_PARTICLE01STARS], 0, true);
        ((SceneParticles)items[itemPos]).drag = 224;
        ((SceneParticles)items[itemPos]).animSpeed = 2;
        ((SceneParticles)items[itemPos]).setProperties(25);
        items[itemPos++].enabled = true;
        itemOffsetParticlesSmoke = itemPos;
        items[itemPos] = new SceneParticles();
        items[itemPos].setType(2);
        ((SceneParticles)items[itemPos]).create(32);
        items[itemPos].setSprite(sprites[SPRITE_PARTICLE02SMOKE], 0, true);
        ((SceneParticles)items[itemPos]).drag = 160;
        ((SceneParticles)items[itemPos]).animSpeed = 1;
        ((SceneParticles)items[itemPos]).setProperties(25);
        items[itemPos].setGravity(-4);
        items[itemPos++].enabled = true;
        itemOffsetParticlesSparks = itemPos;
        items[itemPos] = new SceneParticles();
        items[itemPos].setType(3);
        ((SceneParticles)items[itemPos]).create(32);
        items[itemPos].setSprite(sprites[SPRITE_PARTICLE03SPARK], 0, true);
        ((SceneParticles)items[itemPos]).drag = 240;
        ((SceneParticles)items[itemPos]).setProperties(139);
        items[itemPos].setGravity(6);
        items[itemPos++].enabled = true;
        
        itemOffsetParticlesFiller = itemPos;
        items[itemPos] = new SceneParticles();
        items[itemPos].setType(4);
        ((SceneParticles)items[itemPos]).create(32);
        items[itemPos].setSprite(sprites[SPRITE_PARTICLE04FILLER], 0, true);
        ((SceneParticles)items[itemPos]).drag = 192;
        ((SceneParticles)items[itemPos]).animSpeed = 2;
        ((SceneParticles)items[itemPos]).setProperties(25);
        items[itemPos].setGravity(6);
        items[itemPos++].enabled = true;
        itemOffsetParticlesSmash = itemPos;
        items[itemPos] = new SceneParticles();
        items[itemPos].setType(5);
        ((SceneParticles)items[itemPos]).create(16);
        items[itemPos].setSprite(sprites[SPRITE_PARTICLE05SMASH], 0, true);
        ((SceneParticles)items[itemPos]).animSpeed = 1;
        ((SceneParticles)items[itemPos]).setProperties(16);
        items[itemPos++].enabled = true;
        itemOffsetParticlesSmoke2 = itemPos;
        items[itemPos] = new SceneParticles();
        items[itemPos].setType(6);
        ((SceneParticles)items[itemPos]).create(16);
        items[itemPos].setSprite(sprites[SPRITE_PARTICLE06SMOKE02], 0, true);
        ((SceneParticles)items[itemPos]).drag = 160;
        ((SceneParticles)items[itemPos]).animSpeed = 1;
        ((SceneParticles)items[itemPos]).setProperties(24);
        items[itemPos++].enabled = true;
        itemOffsetParticlesJumpEx = itemPos;
        items[itemPos] = new SceneParticles();
        items[itemPos].setType(7);
        ((SceneParticles)items[itemPos]).create(16);
        items[itemPos].setSprite(sprites[SPRITE_PARTICLE07JUMPEX], 0, true);
        ((SceneParticles)items[itemPos]).drag = 144;
        ((SceneParticles)items[itemPos]).animSpeed = 1;
        ((SceneParticles)items[itemPos]).setProperties(24);
        items[itemPos++].enabled = true;
        // create electric thing (colour pulsing lines)
        itemOffsetParticlesElectricity = itemPos;
        items[itemPos] = new SceneParticles();
        items[itemPos].setType(8);
        ((SceneParticles)items[itemPos]).subType = SceneParticles.SUB_TYPE_ELECTRICITY;
        ((SceneParticles)items[itemPos]).create(16);
        ((SceneParticles)items[itemPos]).setProperties(2);
        ((SceneParticles)items[itemPos]).boltColor = 13678847;
        ((SceneParticles)items[itemPos]).boltEdgeColor = 7360687;
        items[itemPos++].enabled = true;

        // The leaves emitter is the only one whose sprite comes from the world package, so it
        // changes with the world.
        itemOffsetParticlesLeaves = itemPos;
        items[itemPos] = new SceneParticles();

        items[itemPos].setType(6);
        ((SceneParticles)items[itemPos]).subType = SceneParticles.SUB_TYPE_LEAVES;
        // worldSprites must already be loaded, which loadLevel does before it opens the level
        // package.
        items[itemPos].setSprite(worldSprites[WORLD_PARTICLESLEAF], 0, true);
        ((SceneParticles)items[itemPos]).create(32);
        ((SceneParticles)items[itemPos]).setProperties(9);
        items[itemPos].gravity = 6;
        ((SceneParticles)items[itemPos]).drag = 224;
        items[itemPos++].enabled = true;
    }
    
    // map stuff
    
    static boolean collidingMap( int x, int y )
    {
        // valid coordinate?
        if ((x < 0) || (x >= mapCols) || (y < 0) || (y >= mapRows))
        {
            // out of bounds
            return false;
        }

        // calculate tile index
        int index = ( (y * mapCols) + x );

        // x and y are tile coordinates; outside the map counts as not colliding. The tile id
        // selects a bit in tileCollisionFlags, so id 3 tests mask 8.
        int mask = ( 1 << (mapData[index]) );

        // return state
        return ((tileCollisionFlags & mask) != 0);
    }

    /**
     * Stores the camera that item update and paint code reads through currentCameraX,
     * currentCameraY and currentCameraRect.
     */
    static void setCurrentCamera(int currentCameraX, int currentCameraY, int[] currentCameraRect)
    {
        Game.currentCameraX = currentCameraX;
        Game.currentCameraY = currentCameraY;
        Game.currentCameraRect = currentCameraRect;
    }

    static void setCameraRandomShake(int xscale, int yscale)
    {
        // A random value from -256 to 255 is scaled by scale / 256, so a scale of 64 adds between
        // -64 and 63.
        camShakeAccX += (((( Entity.random.nextInt() & 511) - 256) * xscale) >> 8);
        camShakeAccY += (((( Entity.random.nextInt() & 511) - 256) * yscale) >> 8);
    }

    /**
     * Adds a fixed kick to the shake acceleration. updateCamera turns it into a decaying wobble; a
     * y of 48 pushes the view down first.
     */
    static void setCameraShake(int x, int y)
    {
        camShakeAccX += x;
        camShakeAccY += y;
    }

    /**
     * Moves the camera 48/256 of the way to its target each call. In x the target is the tracked
     * node minus half the view width; in y it is the node minus 1.5 times half the view height, so
     * the node rests three quarters of the way down the view. Shake velocity is added before
     * clamping.
     */
    static void updateCamera()
    {
        // move camera to player
        camVelX = ((camTrackNode.posX - camRect[4] - camX) * 48) >> 8;
        // The Y easing multiplies by TILE_PIXEL_WIDTH, which is 48, the same factor the X line
        // uses.
        camVelY = ((camTrackNode.posY - (camRect[5] * 3 >> 1)  - camY) * (TILE_PIXEL_WIDTH)) >> 8;

        camX += (camVelX + camShakeVelX);
        camY += (camVelY + camShakeVelY);
        
        if (camX < 0)
        {
            camX = 0;
        }
        if (camY < 0)
        {
            camY = 0;
        }
        // The far edges are checked after the zero checks, so a map narrower or shorter than the
        // view leaves a negative camera coordinate.
        if (camX + camRect[2] > (mapCols << 8 ))
        {
            camX = (mapCols << 8 ) - camRect[2];
        }
        if (camY + camRect[3] > (mapRows << 8 ))
        {
            camY = (mapRows << 8 ) - camRect[3];
        }

        // background moves at half speed
        camBackgroundX = camX >> 1;
        // Half-speed background coordinates give the parallax used by the background camera.
        camBackgroundY = camY >> 1;

        
        camVelX = ( ( camVelX * 208 ) >> 8 );
        camVelY = ((camVelY * 208) >> 8);
        
        camRect[0] = camX;
        camRect[1] = camY;

        camBackgroundRect[0] = camBackgroundX;
        camBackgroundRect[1] = camBackgroundY;

        // shake camera
        camShakeVelX += camShakeAccX;
        // The shake spring step: velocity takes the acceleration, then the acceleration loses a
        // quarter of the new velocity.
        camShakeVelY += camShakeAccY;
        camShakeAccX -= (camShakeVelX * 64 >> 8);
        camShakeAccY -= (camShakeVelY * 64 >> 8);

        // apply drag to negative vectors as well
        if (camShakeVelX < 0)
        {
            // Drag is applied to the magnitude, because an arithmetic shift of a negative number
            // rounds down. -1 * 224 >> 8 stays -1 and would never decay, while the magnitude form
            // reaches 0.
            camShakeVelX = -(( -camShakeVelX * CAM_SHAKE_DRAG ) >> 8);
        }
        else
        {
            camShakeVelX = ((camShakeVelX * CAM_SHAKE_DRAG) >> 8);
        }
        if (camShakeVelY < 0)
        {
            camShakeVelY = -((-camShakeVelY * CAM_SHAKE_DRAG) >> 8);
        }
        else
        {
            camShakeVelY = ((camShakeVelY * CAM_SHAKE_DRAG) >> 8);
        }
        
        // Pixel offsets are Screen.left and Screen.top plus the camera converted from game units;
        // camX 512 gives 96 pixels.
        camPositionX = Screen.left + ((camX * TILE_PIXEL_WIDTH) >> 8 );
        camPositionY = Screen.top + ((camY * TILE_PIXEL_WIDTH ) >> 8 );

        camBackgroundPositionX = Screen.left + ((camBackgroundX * TILE_PIXEL_WIDTH) >> 8 );
        camBackgroundPositionY = Screen.top + ((camBackgroundY * TILE_PIXEL_WIDTH ) >> 8 );
    }
    
    /**
     * Builds 16 background items: the backdrop strip first when the world has one, then clouds in
     * every remaining slot. The backdrop is placed so its bottom meets maxY, and clouds are
     * scattered at random positions up to maxX and maxY.
     */
    static void setupBackgroundItems()
    {
        // set random starting points, depending on resolution
        int maxY = (((mapRows << 8 ) - camBackgroundRect[3]) >> 1) + camBackgroundRect[3];
        // The background camera moves half as far as the main one, so its range is half of map
        // minus view, plus one view. With 5120 units of map and a 1706-unit view, maxY is 1707 +
        // 1706 = 3413.
        int maxX = (((mapCols << 8 ) - camBackgroundRect[2]) >> 1) + camBackgroundRect[2];

        backgroundItems = new SceneNode[16];

        int offsetBackgroundItems = 0;

        // create background element first
        if ( worldSprites[ WORLD_BG ] != null )
        {
            // calculate background height
            int h = (worldSprites[(WORLD_BG)].box[3] << 8  ) / TILE_PIXEL_HEIGHT;

            // move y position up to fit new height
            maxY -= h;

            // create background item
            backgroundItems[offsetBackgroundItems] = new SceneItem();
            // The backdrop repeats sideways, gets a rect of very large width and the sprite's
            // height in game units, and sits at maxY after that height is removed.
            backgroundItems[offsetBackgroundItems].setType(SceneItem.TYPE_STATIC_REPEATER);
            backgroundItems[offsetBackgroundItems].setPosition(0, maxY, true);
            backgroundItems[offsetBackgroundItems].setSprite(worldSprites[WORLD_BG], 0, false);
            // Width 0x7fffffff is the largest int, so the repeater's rect is never narrower than
            // the level.
            backgroundItems[offsetBackgroundItems].setRects(0, 0, 0x7fffffff, h, false);
            backgroundItems[offsetBackgroundItems].enabled = true;
            offsetBackgroundItems++;
        }

        // create clouds
        if ( worldSprites[ WORLD_BGCLOUDS ] != null )
        {
            // Clouds fill 15 slots when a backdrop took slot 0, or 16 otherwise.
            for (int i = offsetBackgroundItems; i < backgroundItems.length; i++)
            {
                // pick random frame and starting point
                int frameNumber = (Entity.random.nextInt() & 511) % worldSprites[(WORLD_BGCLOUDS)].frameCount;
                short[] rect = worldSprites[(WORLD_BGCLOUDS)].getImageBoundingRect(frameNumber);
                int cloudWidth = (rect[2] << 8) / TILE_PIXEL_HEIGHT;
                int cloudHeight = (rect[3] << 8) / TILE_PIXEL_HEIGHT;
                
                // Each cloud is centred on a random point inside the background range, so part of
                // a cloud can hang past the top or left edge.
                int x = (((Entity.random.nextInt() & 255) * maxX) >> 8) - (cloudWidth >> 1);
                int y = (((Entity.random.nextInt() & 255) * maxY) >> 8) - (cloudHeight >> 1);
                
                // add new element
                backgroundItems[i] = new SceneItem();
                backgroundItems[i].setType(SceneItem.TYPE_STATIC_OBJECT);
                backgroundItems[i].setPosition(x, y, true);
                backgroundItems[i].setSprite(worldSprites[WORLD_BGCLOUDS], frameNumber, false);
                backgroundItems[i].enabled = true;
            }
        }
    }

    /**
     * Turns the first disabled pool slot into a hidden bomb, dropped from y 0 at a random x within
     * cullingRect[4] of the container. It returns null when all 16 slots are busy.
     */
    static SceneItem insertBombInLevel()
    {
        // get vacant item slot
        int end = (firstItemOffset + 16) ;
        // Search runs from firstItemOffset across the 16 pooled slots; the first disabled one is
        // reused.
        for(int i = firstItemOffset; i < end; i++)
        {
            if(items[i] != null)
            {
                if(!items[i].enabled)
                {
                    items[i].setType(SceneItem.TYPE_BOMB);
                    items[i].setSprite(sprites[(SPRITE_ITEM_BOMB)], 0, true);

                    // A random value from -256 to 255 times cullingRect[4] / 256 spreads the drop
                    // around the container's x.
                    items[i].setPosition(brickContainer.posX + (((Entity.random.nextInt() & 511) - 256) * brickContainer.cullingRect[4] >> 8), 0, true);

                    // set fuse timer
                    if (tutorialMode)
                    {
                        items[i].timer = 200;
                    }
                    else
                    {
                        items[i].timer = 100;
                    }
                    items[i].enabled = true;
                    items[i].visible = false;

                    // add bomb vector
                    items[i].velX = ((( Entity.random.nextInt() & 511) - 256) * 320) >> 8;
                    // The fuse is 100 ticks, or 200 in the tutorial, and the sideways speed lies
                    // between -320 and 318 units per tick.
                    items[i].velY = 0;

                    items[i].calcSegmentSize();

                    return (SceneItem )items[i];
                }
            }
        }
        return null;
    }
    
    /**
     * A random byte decides the crate type. Below 12 gives a shoes crate when allowed, when the
     * player lacks jump boost and none is active. Values 12 to 32 give a filler crate when
     * allowed. Anything else, including a blocked first choice, gives a brick crate.
     */
    static SceneItem insertRandomCrate(boolean spawnOnScreen)
    {
        // Shoes come up 12 times in 256 and filler 21 times, both only when their conditions hold.
        int crateType = (Entity.random.nextInt() & 255);
        // shoes crate (type 4)
        if (crateType < 12 && !player.jumpBoost && (levelItemsAllowed & 2) != 0 && getActiveItem( SceneNode.CLASS_TYPE_ITEM, SceneItem.TYPE_CRATE_SHOES ) == null)
        {
            return insertCrate(SceneItem.TYPE_CRATE_SHOES, 0, 0, spawnOnScreen);
        }
        // filler crate (type 3)
        else if(crateType >= 12 && crateType <= 32 && (levelItemsAllowed & 1) != 0)
        {
            return insertCrate(SceneItem.TYPE_CRATE_FILLER, 0, 0, spawnOnScreen);
        }
        else
        {
            // insert random crate definition
            int random = Entity.random.nextInt();
            // The binding comes from the low 16 bits scaled to levelNumBrickBindings, and the
            // subset from the high 16 bits scaled to that binding's row count. Low bits of 32768
            // with 9 bindings give 4.
            int brickBinding = (((random & 65535) * Game.levelNumBrickBindings) >> 16);
            return insertCrate(SceneItem.TYPE_CRATE_BRICKCONFIG,
                brickBinding,
                ((((random >>> 16) & 65535) * Game.BRICK_BINDINGS[( brickBinding << 1) + 1]) >> 16),
                spawnOnScreen);
        }
    }
    
    /**
     * Turns the first disabled pool slot into a hidden crate of the given type, carrying the brick
     * set and subset in miscVar. It returns null when all 16 slots are busy.
     */
    static SceneItem insertCrate(int type, int brickNumber, int brickType, boolean spawnOnScreen)
    {
        int item;

        // get an unused slot
        int end = (firstItemOffset + 16);

        // Searches the same 16 pooled slots as insertBombInLevel, so crates and bombs share one
        // pool.
        for (int i = firstItemOffset; i < end; i++)
        {
            item = i;
            if (items[item] != null)
            {
                if (!items[item].enabled)
                {
                    items[item].setType(type);
                    items[item].setSprite(sprites[(SPRITE_CRATE)], 0, true);

                    // Crate timer of 180 ticks, nine seconds at 20 ticks a second.
                    items[item].timer = 20 * 9;

                    // set flags
                    items[item].enabled = true;
                    items[item].visible = false;

                    items[item].velX = 0;
                    // The crate starts falling slowly at 12 units per tick, with no sideways
                    // speed.
                    items[item].velY = 12;

                    int posY;
                    int timer;

                    int posX = brickContainer.posX + (((Entity.random.nextInt() & 511) - 256 ) * brickContainer.cullingRect[4] >> 8 );

                    // An on-screen crate appears at the camera's top with 20 in the
                    // MV_TYPE_CRATE_PARSUITE_COUNT slot. Otherwise it starts at y 0 with a value
                    // of 100 plus a random offset of -20 to 19, which is 80 to 119.
                    if (spawnOnScreen)
                    {
                        posY = camY;
                        timer = 20;
                    }
                    else
                    {
                        posY = 0;
                        timer = 100 + ((((Entity.random.nextInt() & 511) - 256) * 20) >> 8);
                    }

                    items[item].setPosition(posX, posY, true);
                    ((SceneItem)items[item]).miscVar[SceneItem.MV_TYPE_CRATE_PARSUITE_COUNT] = timer;
                    ((SceneItem)items[item]).miscVar[SceneItem.MV_TYPE_CRATE_FRAME] = 0;
                    ((SceneItem)items[item]).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SET] = brickNumber;
                    ((SceneItem)items[item]).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SUBSET] = brickType;

                    items[item].calcSegmentSize();

                    return (SceneItem )items[item];
                }
            }
        }
        return null;
    }
    
    /**
     * Clears the pickup collision bit first, so the collision pass in updateGame no longer pairs
     * the item as a pickup. It then detaches the item and gives it the launch velocity.
     */
    static void throwItem( SceneNode item, int x, int y )
    {
        // item can no longer be picked up
        item.collisionType &=  ~SceneNode.COLLIDE_PICKUP;
        
        // After detaching, the item is no longer the player's child, so the held-item checks in
        // updateGame stop seeing it.
        item.detachFromParent();
        item.setVelocity(x, y);
    }
    
    /**
     * Linear scan that returns the first enabled item with the given class and type, or null.
     */
    static SceneNode getActiveItem( int classType, int type )
    {
        SceneNode t;

        for(int i = 0; i < items.length; i++)
        {
            t = items[i];

            if(t != null && t.enabled)
            {
                if(t.classType == classType && t.type == type)
                {
                    return t;
                }
            }
        }
        return null;
    }
    
    /**
     * Linear scan that returns the first enabled brick, filler or shoes crate, or null when no
     * crate is active.
     */
    static SceneItem getActiveCrate(  )
    {
        SceneNode t;

        for(int i = 0; i < items.length; i++)
        {
            t = items[i];

            if(t != null && t.enabled)
            {
                if( t.classType == SceneNode.CLASS_TYPE_ITEM && ( t.type == SceneItem.TYPE_CRATE_BRICKCONFIG || t.type == SceneItem.TYPE_CRATE_FILLER || t.type == SceneItem.TYPE_CRATE_SHOES ) )
                {
                    return (SceneItem) t;
                }
            }
        }
        return null;
    }

    
    /**
     * Builds an achievement title from the first text, an optional number and the second text.
     * Record 15, for example, gives the build text, 100 and the solid-rows text.
     */
    static Object getAchievementText(int achievementId)
    {
        Object titleStr;
        int offset = (achievementId * ACHIEVEMENT_FIELD_COUNT);

        int text1 = ACHIEVEMENTS[offset + ACHIEVEMENT_TEXT1];
        int appendValue = ACHIEVEMENTS[offset + ACHIEVEMENT_APPEND];
        int text2 = ACHIEVEMENTS[offset + ACHIEVEMENT_TEXT2];

        // Buffer size is chosen from the summed text lengths plus the appended value.
        titleStr = Text.assertTextSize(null, ( (Text.getTextLength(text1) + Text.getTextLength(text2) + appendValue ) >= 0 ) ? 5 : 1);

        // The number is written one past Text.appendPos after the first text, and the second text
        // one past the end after that.
        titleStr = Text.copy(text1, titleStr, 0);
        if(appendValue >= 0)
        {
            // append value to achievement text
            titleStr = Text.convertNumber(appendValue, 1, titleStr, Text.appendPos + 1);
        }
        titleStr = Text.copy(text2, titleStr, Text.appendPos + 1);
        return titleStr;
    }
    
    /**
     * Returns a sprite grid of as many copies of frameNumber as the record's value field, so a
     * value of 3 draws the frame three times.
     */
    static Entity getAchievementValueEntity(int achievementId, Sprite2Data achievementSprite, int frameNumber)
    {
        // add goal element
        byte[] data = new byte[ACHIEVEMENTS[achievementId * ACHIEVEMENT_FIELD_COUNT + ACHIEVEMENT_VALUE ]];
        for (int j = 0; j < (data.length ); j++)
        {
            data[j] = (byte)frameNumber;
        }

        Sprite2 sprite = new Sprite2(achievementSprite);
        sprite.setGrid(data, data.length);

        return sprite;
    }

    /**
     * Raises a statistic, and ignores values at or below the current one. For each enabled,
     * still-locked record watching this statistic, the goal is unlocked when old < goal <= new, so
     * solid rows going from 90 to 110 unlock only the 100-row record. With showPopups the new
     * unlocks are shown and the statistics saved.
     */
    static void setStat(int statId, int statValue, boolean showPopups)
    {
        if(statValue > gameStats[statId])
        {
            int oldValue = gameStats[statId];
            gameStats[statId] = statValue;
            gameStatsDirty = true;

            // find new unlocks
            int mask = 1;
            int unlockedStats = 0;
            int offset = 0;
            while(offset < ACHIEVEMENTS.length)
            {
                // mask tracks the bit of the record at offset, and both advance together, one
                // record per step.
                if(((mask & achievementsUnlocked) == 0) && (statId ==  ACHIEVEMENTS[offset + ACHIEVEMENT_STAT]) && (ACHIEVEMENTS[offset + ACHIEVEMENT_DISABLED] == 0))
                {
                    int statGoal = ACHIEVEMENTS[offset + ACHIEVEMENT_GOAL];
                    if(oldValue < statGoal && statValue >= statGoal)
                    {
                        unlockedStats |= mask;
                    }
                }
                offset += Game.ACHIEVEMENT_FIELD_COUNT;
                mask <<= 1;
            }

            if(unlockedStats != 0)
            {
                achievementsUnlocked |= unlockedStats;

                if (showPopups)
                {
                    // show achievements
                    playSoundNow(JINGLE_ACHIEVEMENT);

                    // PAUSE is held around the achievements dialog, so game ticks stop while it
                    // shows.
                    Entity.game.set( PAUSE, true );
                    
                    Dialog.showAchievements(Entity.game, IN_GAME, true, unlockedStats);

                    Entity.game.set( PAUSE, false );
                }
            }
            
            
            // Saving happens only with popups; loadStats passes false, so restoring values neither
            // saves nor shows dialogs.
            if(showPopups)
            {
                saveStats();
            }
        }
    }

    /**
     * Reads slot 1 as one 4-byte int per statistic. achievementsUnlocked is rebuilt by feeding
     * each value through setStat, which unlocks only goals crossed from the in-memory value, so
     * the rebuild is complete when gameStats start at zero. Without stored data every statistic
     * and unlock is zeroed.
     */
    static void loadStats()
    {
        byte[] data;

        data = Storage.loadData(1);

        if(data != null)
        {
            achievementsUnlocked = 0;
            for (int i = 0, offset = 0; i < gameStats.length; i++, offset += 4)
            {
                setStat(i, Storage.parseInt(data, offset), false);
            }
        }
        else
        {
            for (int i = 0; i < gameStats.length; i++)
            {
                gameStats[i] = 0;
            }
            achievementsUnlocked = 0;
        }
        gameStatsDirty = false;
    }

    /**
     * Writes every statistic as 4 bytes to slot 1, and only when something changed since the last
     * save or load.
     */
    static void saveStats()
    {
        if(gameStatsDirty)
        {
            byte[] data = new byte[gameStats.length * 4];
            for (int i = 0, offset = 0; i < gameStats.length; i++, offset += 4)
            {
                Storage.getIntBytes(gameStats[i], data, offset);
            }
            Storage.saveData(1, data, 0, data.length );
            gameStatsDirty = false;
        }
    }

    /**
     * Ignores the action when it equals the current rule's allowed value, if that is not -1, or
     * when allowed is 0 and the action is not the objective. A counted action that matches the
     * next rule's objective advances tutorialNextState; otherwise that rule's jump target, when
     * set, replaces it. Rule 7 ignores toggling the brick, and rule 15 counts only picking up
     * shoes.
     */
    static void tutorialCheckState(int action)
    {
        if(tutorialMode && tutorialCurrentState >= 0)
        {
            int stateOffset = (tutorialCurrentState * TUTORIAL_NUM_VARS_PER_RULE);
            // ignore actions that are not allowed in the current state
            if((tutorialStateRules[stateOffset + TUTORIAL_STATE_ALLOWED] != -1 && tutorialStateRules[stateOffset + TUTORIAL_STATE_ALLOWED] == action) ||
                (tutorialStateRules[stateOffset + TUTORIAL_STATE_ALLOWED] == 0 && tutorialStateRules[stateOffset + TUTORIAL_STATE_OBJECTIVE] != action))
            {
                return;
            }

            // correct action performed?
            if(tutorialNextState >= 0)
            {
                // tutorialNextState may be a rule past the end, so the tutorialMode check above is
                // what stops lookups once the rules run out.
                int nextStateOffset = (tutorialNextState * TUTORIAL_NUM_VARS_PER_RULE);
                if(action ==  tutorialStateRules[nextStateOffset + TUTORIAL_STATE_OBJECTIVE])
                {
                    tutorialNextState++;
                }
                else if(tutorialStateRules[nextStateOffset + TUTORIAL_STATE_JUMP_IF_FALSE] != -1)
                {
                    // no, set tutorialNextState for jump
                    tutorialNextState = tutorialStateRules[nextStateOffset + TUTORIAL_STATE_JUMP_IF_FALSE];
                }
            }
        }
    }
    
    
    /**
     * When the next rule differs and the game is root, it adopts the rule: it ends the tutorial
     * past the last rule, skips a crate pickup rule if a set is already picked, sets the blink
     * bits and shows the rule's dialog, pausing for rules flagged suspend. If a dialog is on top
     * instead, that dialog is ended. When the rules match, timeout rules advance and action modes
     * keep items supplied.
     */
    private static void tutorialUpdate()
    {
        if(levelState == LEVEL_STATE_GAME_RUNNING)
        {
            // A pending rule change waits until the game is root; an open tutorial dialog is
            // closed so the change can show on a later update.
            if(tutorialCurrentState != tutorialNextState)
            {
                // change state
                if(Screen.rootEntity == Entity.game)
                {
                    tutorialCurrentState = tutorialNextState;

                    int stateOffset = (tutorialCurrentState * TUTORIAL_NUM_VARS_PER_RULE);
                    
                    // The table holds 22 rules, so offset 176 or more ends the tutorial and clears
                    // both blink bits.
                    if(stateOffset >=  tutorialStateRules.length)
                    {
                        // normal run after this
                        tutorialMode = false;
                        
                        flashTimerBit = 0;
                        flashStabilityBit = 0;
                        return;
                    }
                    // Reaching rule 5 while a brick set is already picked moves straight to rule 6
                    // on the next update.
                    if(tutorialStateRules[stateOffset + TUTORIAL_STATE_OBJECTIVE] ==  TUTORIAL_ACTION_PICKUP_CRATE && brickSetPicked)
                    {
                        tutorialNextState++;
                        return;
                    }

                    int actionCheck = tutorialStateRules[stateOffset + TUTORIAL_STATE_ACTION];
                    // Resets the blink phase so a newly flashing HUD part starts hidden-free on
                    // frame 0.
                    flashTick = 0;
                    
                    // flash hud elements
                    flashStabilityBit = actionCheck == TUTORIAL_MODE_FLASH_SHAKYMETER ? 1 << 2 : 0;
                    if(actionCheck ==  TUTORIAL_MODE_FLASH_TIMER)
                    {
                        flashTimerBit = 1 << 2;
                    }
                    else
                    {
                        flashTimerBit = 0;
                    }
                    // tutorial message text
                    if(stateOffset == 0)
                    {
                        // new game. Use special dialog
                        Entity.game.onOff( PAUSE, ENTER_PAUSE );
                        // Rule 0 shows a continue or skip choice under PAUSE instead of a timed
                        // dialog. Skipping ends the tutorial, and play then runs as a normal
                        // level.
                        if ( Dialog.choice( Text.STR_TUTORIAL_WELCOME, TUTORIAL_CHOICE, Entity.game, 0 ) ==  Text.STR_TUTORIAL_CONTINUE )
                        {
                           tutorialNextState++;
                        }
                        else
                        {
                           tutorialMode = false;
                        }

                        Entity.game.set( PAUSE, false );
                        return;
                    }

                    DialogItem[] items = new DialogItem[]
                    {
                        new DialogItem()
                    };

                    items[0].initStringItem(0, tutorialStateRules[stateOffset + TUTORIAL_STATE_DIALOG_TEXT], 0);

                    // Suspending rules pause the game while their dialog is up; other rules keep
                    // play running underneath and leave unused commands in place.
                    boolean suspendGame = tutorialStateRules[stateOffset + TUTORIAL_STATE_SUSPEND_GAME] != 0;

                    int dialogTime = tutorialStateRules[stateOffset + TUTORIAL_STATE_DIALOG_TIME];

                    Dialog dialog = new Dialog();

                    // create dialog
                    dialog.background = Entity.game;
                    dialog.initDialog(items, null, Text.NA_STR_BUTTON_ACCEPT, Text.NA_STR_NULL, suspendGame ? 0 : LEAVE_UNUSED_COMMANDS, 0 );

                    if(suspendGame)
                    {
                        Entity.game.onOff( PAUSE, ENTER_PAUSE );
                    }
                    // The dialog stays up for the rule's time in milliseconds unless dismissed
                    // earlier.
                    dialog.showDialog(true, dialogTime);

                    dialog.finishDialog( true );
                    
                    if (suspendGame)
                    {
                        Entity.game.set( PAUSE, false );
                    }
                }
                else if(Screen.rootEntity instanceof Dialog && !Screen.rootEntity.is( END_DIALOG ))
                {
                    // close the current tutorial dialog
                    ((Dialog)Screen.rootEntity).endDialog(null, -1);
                }
            }
            else
            {
                // Before rule 0 has been shown tutorialCurrentState is -1, and nothing happens
                // here.
                if(tutorialCurrentState >=  0)
                {
                    int stateOffset = (tutorialCurrentState * TUTORIAL_NUM_VARS_PER_RULE);
                    
                    // check timer
                    if(tutorialStateRules[stateOffset + TUTORIAL_STATE_CONTINUE_ON_TIMEOUT] > 0 && Screen.rootEntity ==  Entity.game)
                    {
                        // A rule flagged to continue on timeout advances as soon as the game is
                        // root again after its dialog.
                        tutorialNextState++;
                    }
                    // check if we need to do any extra work on state check
                    int actionCheck = tutorialStateRules[stateOffset + TUTORIAL_STATE_ACTION];
                    if(actionCheck ==  TUTORIAL_MODE_THROW_CRATES_1)
                    {
                        // give crate if none exists
                        if(getActiveCrate(  ) ==  null)
                        {
                            // Supplies a crate of binding 0 with subset 0, a single-row set that
                            // gives config row 0.
                            insertCrate(SceneItem.TYPE_CRATE_BRICKCONFIG, 0, 0, true);
                        }
                    }
                    else if(actionCheck ==  TUTORIAL_MODE_THROW_CRATES_2)
                    {
                        // give crate if none exists
                        if(getActiveCrate(  ) ==  null)
                        {
                            // Binding 6 covers rows 3 and 4, so the supplied crate has a second
                            // config to toggle to.
                            insertCrate(SceneItem.TYPE_CRATE_BRICKCONFIG, 6, 0, true);
                        }
                    }
                    else if(actionCheck ==  TUTORIAL_MODE_THROW_CRATES_3)
                    {
                        // countdown to spawn of new crate randomly
                        addSomethingTimer--;
                        if(addSomethingTimer < 0)
                        {
                            addSomethingTimer = 16*4;
                            // Every 65 ticks a crate drops from the top with one of the first four
                            // bindings, chosen by the two low random bits.
                            insertCrate(SceneItem.TYPE_CRATE_BRICKCONFIG, Entity.random.nextInt()&3, 0, false);
                        }
                    }
                    else if(actionCheck ==  TUTORIAL_MODE_THROW_SHOES)
                    {
                        // give shoes crate if none exists
                        if(getActiveCrate(  ) == null && getActiveItem( SceneNode.CLASS_TYPE_ITEM, SceneItem.TYPE_CRATE_SHOES ) == null)
                        {
                            insertCrate(SceneItem.TYPE_CRATE_SHOES, 0, 0, true);
                        }
                    }
                    else if(actionCheck ==  TUTORIAL_MODE_THROW_FILLER)
                    {
                        // give filler crate if none exists
                        if(getActiveCrate(  ) ==  null)
                        {
                            insertCrate(SceneItem.TYPE_CRATE_FILLER, 0, 0, true);
                        }
                    }
                    else if((actionCheck ==  TUTORIAL_MODE_THROW_BOMB) && getActiveItem( SceneNode.CLASS_TYPE_ITEM, SceneItem.TYPE_BOMB ) == null)
                    {
                        insertBombInLevel();
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh game in tutorial mode at level 0 with zero score. With current rule -1 and
     * next rule 0, the first tutorial update shows rule 0. Slot 0 is deleted on request.
     */
    static void resetGame(int _levelDifficulty, boolean deleteSavedGame)
    {
        tutorialMode = true;
        // default values
        currentLevel = 0;
        levelWorld = 0;
        levelDifficulty = _levelDifficulty;
        gameScore = 0;

        // The blink bits are cleared so no HUD part stays flashing from an earlier game.
        tutorialCurrentState = -1;
        tutorialNextState = 0;
        flashStabilityBit = 0;
        flashTimerBit = 0;
        
        if(deleteSavedGame)
        {
            // delete saved games
            Storage.deleteData(0);
        }
    }


    /**
     * Resets to a new game at the current difficulty, then restores a saved record if slot 0 holds
     * exactly 6 bytes. A record of any other length is ignored and the fresh state stays.
     */
    static void loadGame()
    {
        // Without a saved game the difficulty stays the last one played (Normal at first), so a
        // retry of level 1 keeps it.
        resetGame(levelDifficulty, false);

        byte[] data = Storage.loadData(0);
        
        // recover game, if it exists
        if((data != null) && (data.length == 6))
        {
            // Record layout: byte 0 level, byte 1 difficulty, bytes 2 to 5 the score.
            currentLevel = Storage.convertByte(data[0]);
            levelDifficulty = Storage.convertByte(data[1]);
            gameScore = Storage.parseInt(data, 2);
            tutorialMode = false; // a saved game is never in tutorial mode
            levelWorld = (currentLevel * 4) / LEVEL_COUNT;
        }
    }

    /**
     * Writes the 6-byte record that loadGame reads: level, difficulty, then a 4-byte score. Level
     * and difficulty are cast to bytes, which holds their ranges of 0 to 15 and 0 to 2.
     */
    static void saveGame()
    {
        byte[] data = new byte[6];

        data[0] = (byte)currentLevel;
        data[1] = (byte)levelDifficulty;
        Storage.getIntBytes(gameScore, data, 2);
        Storage.saveData(0, data, 0, data.length);
    }

    // return true to ask for highscore enter screen
    static boolean handleHighScore() throws IOException
    {
        // Loads the table for the current difficulty; a score above the last entry is inserted by
        // shifting lower entries down. With the default table, 6500 shifts 6000, 5000, 4000 and
        // 3000 down, drops 2000 and lands at index 3. A tie goes below the equal score.
        loadHighScores(levelDifficulty, 0);

        int highScoreIndex = highscoreValues.length - 1;
        if(gameScore > highscoreValues[highScoreIndex])
        {
            int x;
            // name object of the entry that drops out, reused for the new entry
            Object oldName = Game.highscoreNames[highScoreIndex];
            // The loop stops at index 0 or at the first higher-or-equal entry above;
            // highScoreIndex is left at the insertion point.
            for(x = highScoreIndex - 1; highScoreIndex > 0 && highscoreValues[x] < gameScore; highScoreIndex--, x--)
            {
                highscoreValues[highScoreIndex] = highscoreValues[x];
                highscoreNames[highScoreIndex] = highscoreNames[x];
            }

            // show enter highscores screen
            Dialog.playMenuMusic();

            // Menu music plays and the name entry screen opens, starting from the last entered
            // name.
            highscoreName = Dialog.showEnterHighscores(null, SHOW_LOGO, highscoreName);

            // The dropped entry's name object is cleared and refilled with the new name, so the
            // table keeps eight name objects.
            highscoreValues[highScoreIndex] = gameScore;
            Text.clear(oldName, 0, -1);
            highscoreNames[highScoreIndex] = Text.copy(highscoreName, oldName, 0);

            // set dirty flag
            highscoreIsDirty = true;
            highscoreIsDefault = false;

            return true;
        }

        return false;
    }

    /**
     * Reads slot 2 + difficulty as eight records of an int score and a text name, unless that
     * difficulty is already loaded. A failed read leaves that entry as it was and goes on to the
     * next. Without stored data the defaults are copied unless they are already there, and
     * progress is advanced either way.
     */
    static void loadHighScores(int levelDifficulty, int saveProgress)
    {
        // Switching difficulty drops any unsaved change to the old table, because highscoreIsDirty
        // is cleared before the new data is read.
        if(levelDifficulty != loadedHighscore)
        {
            highscoreIsDirty = false;

            byte[] data = Storage.loadData(2+levelDifficulty);
            if(data != null)
            {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                for (int i = 0; i < highscoreValues.length; i++)
                {
                    try
                    {
                        highscoreValues[i] = Storage.readInteger(in);
                        highscoreNames[i] = Text.read(in);
                    }
                    catch (IOException e)
                    {
                        continue;
                    }
                }

                highscoreIsDefault = false;
            }
            else if(!highscoreIsDefault)
            {
                // Names are rebuilt into the existing Text objects, so each entry keeps its object
                // from one load to the next.
                for (int i = 0; i < highscoreValues.length; i++)
                {
                    highscoreValues[i] = DEFAULT_HIGHSCORE[i];
                    Text.clear(highscoreNames[i], 0, -1);

                    highscoreNames[i] = Text.convertString(DEFAULT_HIGHSCORE_NAMES[i], highscoreNames[i], 0, 0);
                }
                highscoreIsDefault = true;
            }
            loadedHighscore = levelDifficulty;
        }
        // Progress is advanced even when the table was already loaded, so the caller's progress
        // bar moves by the same amount.
        Screen.advanceProgress(saveProgress);
    }

    /**
     * Writes the loaded table to slot 2 + loadedHighscore, in the same int-then-text layout that
     * loadHighScores reads, only when an entry changed. An entry whose write fails is skipped, and
     * the rest are still saved.
     */
    static void saveHighScores(int saveProgress)
    {
        if(highscoreIsDirty)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(16*16);

            for (int i = 0; i < highscoreValues.length; i++)
            {
                try
                {
                    Storage.writeInteger(out, highscoreValues[i]);
                    Text.write(out, highscoreNames[i], 0, Text.getTextLength(highscoreNames[i]));
                } catch (IOException e)
                {
                }
            }

            byte[] data = out.toByteArray();
            // Saves under loadedHighscore rather than levelDifficulty, so the table goes back to
            // the slot it was read from.
            Storage.saveData(2 + loadedHighscore, data, 0, data.length);
            highscoreIsDirty = false;
            highscoreIsDefault = false;
        }
        Screen.advanceProgress(saveProgress);
    }
}
