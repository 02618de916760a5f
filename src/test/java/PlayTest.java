/*
 * Shares one running game across all tests, which JUnit runs by their @Order values rather than by
 * source position, so the fixMapDepth test (7) runs before the brick-collision test (8). The first
 * four tests drive the game only through MidpEnv keys and menu choices, then wait on Game statics.
 * The later ones pause first and call game methods directly on fresh SceneNode or
 * SceneBrickContainer objects. Any Game static a test replaces is put back in a finally block. The
 * helpers below poll for the running state, build nodes with a known last move, and steer the
 * player towards falling crates.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One game played as a player plays it: a new game on Easy (job 9), the timer running out and a
 * retry (job 12), walking out of the pit and a crate of bricks placed on level 3 (job 10), then
 * the rules these rest on, checked on the game's own classes while the game is paused. The
 * tests run in order and each goes on from where the one before left the game.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest {
	/**
	 * One game is started for the whole class, because each ordered test continues from the state
	 * the previous one left.
	 */
	@BeforeAll
	static void startGame() throws Exception {
		MidpEnv.start(MidpEnv.jad("MIDlet-Version: 1.0.0"));
		MidpEnv.toMainMenu(false);
	}

	@Test
	@Order(1)
	void aNewGameStartsLevelOneWithTheTutorialQuestion() throws Exception {
		// Two menu choices start the game; the dialog then offers the choice with id 79.
		MidpEnv.choose(29);
		MidpEnv.choose(37);
		Dialog question = MidpEnv.waitForItem(79);
		assertEquals(Arrays.asList(0, 78, 79), MidpEnv.items());
		// The question's first item is identified by the low 16 bits of its private typeInt field.
		assertEquals(77, (Integer) MidpEnv.field(question.items[0], "typeInt") & 0xFFFF);
		assertSame(Entity.game, question.background, "asked in the level");
		assertEquals(0, Game.currentLevel);
		assertEquals(0, Game.levelDifficulty);
		assertTrue(Game.tutorialMode);

		MidpEnv.choose(79);
		waitUntilRunning();
		assertFalse(Game.tutorialMode);
		// The timer is sampled, then sampled again after 500 ms; a smaller value shows the level
		// clock counts down.
		int timer = Game.levelTimer;
		Thread.sleep(500);
		assertTrue(Game.levelTimer < timer, "the level clock runs");
	}

	@Test
	@Order(2)
	void whenTheTimeRunsOutTheGameIsOverAndYesReplaysTheLevel() throws Exception {
		waitUntilRunning();
		// Level and difficulty are saved before the game is lost, so the replay can be compared
		// against them.
		int level = Game.currentLevel;
		int difficulty = Game.levelDifficulty;
		// A cheat is typed; the waits below expect it to end in the game-over state within 5 s.
		Playing.cheat(8463, 20);
		MidpEnv.waitFor("game over", 5000, () -> Game.levelState == Game.LEVEL_STATE_GAME_OVER);
		MidpEnv.waitForText(65563);
		// The lose screen can take up to 20 s to replace the level as root.
		MidpEnv.waitFor("the lose screen", 20000, () -> MidpEnv.root() instanceof Sprite2);
		Dialog retry = MidpEnv.waitForText(65571);
		assertEquals(Arrays.asList(0, 18, 19), MidpEnv.items());
		assertTrue(retry.background instanceof Sprite2, "asked over the lose screen");

		// Choosing item 18 in the retry dialog must bring the same level back to the running
		// state.
		MidpEnv.choose(18);
		waitUntilRunning();
		if (Game.tutorialMode) {
			// the first level is played as a new game, which asks the tutorial question again
			MidpEnv.choose(79);
			waitUntilRunning();
		}
		assertEquals(level, Game.currentLevel);
		assertEquals(difficulty, Game.levelDifficulty, "the level is replayed on the difficulty it was played on");
	}

	@Test
	@Order(3)
	void walkingOutOfThePitCompletesTheLevelAndLoadsTheNext() throws Exception {
		waitUntilRunning();
		assertEquals(0, Game.currentLevel);
		int score = Game.gameScore;
		// The container's right edge is its posX plus 32 units per column; 12 columns, for
		// example, add 384.
		int edge = Game.brickContainer.posX + Game.brickContainer.cols * 32;
		MidpEnv.press(MidpEnv.RIGHT);
		// Right is held while up is tapped, at most 60 times, and only while the level still runs;
		// the finally block releases right even if an assertion throws.
		try {
			for (int n = 0; n < 60 && Game.levelState == Game.LEVEL_STATE_GAME_RUNNING; n++)
				MidpEnv.key(MidpEnv.UP);
		} finally {
			MidpEnv.release(MidpEnv.RIGHT);
		}
		assertEquals(Game.LEVEL_STATE_LEVEL_COMPLETE, Game.levelState);
		assertTrue(Game.player.posX > edge, "out past the container's right edge");
		// Leaving the pit must add exactly 1500 to the score.
		assertEquals(score + 1500, Game.gameScore);

		Dialog popup = MidpEnv.waitForText(65564);
		// After a second the popup is still root, so it does not close on a timer.
		Thread.sleep(1000);
		assertSame(popup, MidpEnv.root(), "the popup waits for a key");
		MidpEnv.key(MidpEnv.FIRE);
		waitUntilRunning();
		assertEquals(1, Game.currentLevel, "tutorial " + Game.tutorialMode + " score " + Game.gameScore);
	}

	@Test
	@Order(4)
	void onLevelThreeACaughtCrateFillsThePitAndAFullRowScores() throws Exception {
		waitUntilRunning();
		// A cheat skips ahead; the same completion popup and fire press then lead to level index
		// 2.
		Playing.cheat(181, 3);
		MidpEnv.waitForText(65564);
		MidpEnv.key(MidpEnv.FIRE);
		waitUntilRunning();
		assertEquals(2, Game.currentLevel);
		SceneBrickContainer pit = Game.brickContainer;
		assertEquals(7 * 256, pit.posY, "depth 1: the pit floor is one row lower");
		// No cell of the new pit may be occupied before the crate is caught.
		assertEquals(0, Arrays.stream(pit.bricks).filter(b -> b != 0).count());

		catchBrickCrate();
		MidpEnv.waitFor("the bricks shown in the pit", 5000, () -> Game.canInsertBrick);
		// The preview position and the config's shape are captured while canInsertBrick shows
		// where the crate will go.
		int config = Game.curBrickConfig;
		int x = pit.insertX;
		int y = pit.insertY;
		int[] c = Game.BRICK_CONFIGS[config];
		int floor = pit.rows - 1;
		assertEquals(floor, y + c[2] - 1, "in an empty pit the bricks go onto its floor");
		// the rest of the floor row is already built, so this crate completes it
		int from = x + c[5 + 2 * (c[2] - 1)];
		int to = from + c[4 + 2 * (c[2] - 1)];
		for (int col = 0; col < pit.cols; col++)
			if (col < from || col >= to)
				assertTrue(pit.insertBrick(col, floor, 1, 4));
		// Filling the rest of the floor must leave the crate's placement unchanged; otherwise the
		// checks below would look at the wrong cells.
		MidpEnv.waitFor("the same place shown again", 5000, () -> Game.canInsertBrick && pit.insertX == x && pit.insertY == y);

		int score = Game.gameScore;
		// Each DOWN press needs a shown place first; at most 10 presses are made, stopping once
		// the crate is no longer held.
		for (int n = 0; n < 10 && Game.brickSetPicked; n++) {
			MidpEnv.waitFor("a place for the bricks", 5000, () -> Game.canInsertBrick);
			MidpEnv.key(MidpEnv.DOWN);
		}
		assertFalse(Game.brickSetPicked, "the crate is used up");
		// Row r of the shape covers columns x + c[5 + 2r] up to, but not including, that plus c[4
		// + 2r], in pit row y + r.
		for (int row = 0; row < c[0]; row++)
			for (int k = 0; k < c[4 + 2 * row]; k++)
				assertNotEquals(0, pit.bricks[(y + row) * pit.cols + x + c[5 + 2 * row] + k], "brick cell of row " + row);
		for (int col = 0; col < pit.cols; col++)
			assertNotEquals(0, pit.bricks[floor * pit.cols + col], "floor row cell " + col);
		assertEquals(score + 100, Game.gameScore, "a full row scores 100");
	}

	@Test
	@Order(5)
	void bricksGoOnlyIntoFreeCellsAndAFullRowIsCounted() throws Exception {
		// The game is paused so its loop does not act while the test calls game classes directly.
		Playing.pause();
		// curBrickConfig is a shared Game static, so it is saved here and restored in the finally
		// block.
		int config = Game.curBrickConfig;
		try {
			SceneBrickContainer pit = new SceneBrickContainer();
			// The container is 12 columns by 20 rows; cell (col, row) is at index row * 12 + col,
			// so index 228 is (0, 19).
			pit.createContainer(12, 20);
			assertTrue(pit.insertBrick(0, 19, 3, 1));
			assertEquals(0x80000 | (1 << 4) | 3, pit.bricks[19 * 12]);
			assertEquals(0x8000F, pit.bricks[19 * 12 + 2]);
			assertFalse(pit.insertBrick(2, 19, 1, 0), "an occupied cell refuses a brick");
			// Placing config 1 at column 0 overlaps the occupied bottom row, but one row higher it
			// fits.
			assertFalse(pit.canBrickBePlaced(0, 1, 19), "an occupied cell refuses a crate's bricks");
			assertTrue(pit.canBrickBePlaced(0, 1, 18));

			// Columns 0 to 2 are already taken, so after filling columns 3 to 10 only column 11 of
			// row 19 is free.
			for (int col = 3; col < 11; col++)
				pit.insertBrick(col, 19, 1, 0);
			Game.curBrickConfig = 0; // one brick, 1x1
			pit.insertX = 11;
			pit.insertY = 19;
			// insertBrickConfiguration places the current config at insertX/insertY and returns
			// how many rows it completed.
			assertEquals(1, pit.insertBrickConfiguration(), "the last cell completes the row");
			assertEquals(0x80001, pit.bricks[19 * 12 + 11]);
			pit.insertX = 0;
			pit.insertY = 18;
			assertEquals(0, pit.insertBrickConfiguration(), "a brick on the full row completes none");
		} finally {
			Game.curBrickConfig = config;
		}
	}

	@Test
	@Order(6)
	void theMapCollidesInsideGroundTilesOnly() throws Exception {
		Playing.pause();
		// Positions are in 256 units per map cell, so shifting right by 8 gives the cell; for
		// example a posX of 2560 is column 10.
		int col = Game.brickContainer.posX >> 8;
		int floor = Game.brickContainer.posY >> 8;
		assertTrue(Game.collidingMap(0, 6), "ground");
		assertFalse(Game.collidingMap(0, 5), "air");
		assertTrue(Game.collidingMap(col, floor), "the pit floor");
		assertFalse(Game.collidingMap(col, floor - 1), "the pit");
		assertFalse(Game.collidingMap(-1, floor), "outside the map");

		SceneNode falling = new SceneNode();
		// setPosition records the start of the move; the posY written afterwards is the end, from
		// y 1480 in row 5 to 1576 in row 6.
		falling.setPosition(128, 5 * 256 + 200, false);
		falling.posY = 6 * 256 + 40;
		falling.velY = 40;
		assertTrue(falling.resolveLevelCollision(64), "moving into ground collides");
		// The node is put back to 1535, the last unit of row 5, just above the ground tile.
		assertEquals(6 * 256 - 1, falling.posY, "put back on top of the tile");
		assertTrue(falling.isOnGround);

		SceneNode flying = new SceneNode();
		flying.setPosition(128, 2 * 256 + 200, false);
		flying.posY = 3 * 256 + 40;
		assertFalse(flying.resolveLevelCollision(64), "moving through air does not");
		assertEquals(3 * 256 + 40, flying.posY);

		assertTrue(Game.collidingMap(0, 7));
		// Starts inside ground row 7 at y 1832 and moves up to 1736 in ground row 6.
		SceneNode rising = moved(128, 7 * 256 + 40, 128, 6 * 256 + 200);
		assertTrue(rising.resolveLevelCollision(64), "moving up into ground collides");
		assertEquals(7, rising.posY >> 8, "kept below the cell it hit");

		// up and left out of the pit past the top of its left wall
		int left = col;
		// Walks left from the pit's column until the next column at row 6 is solid, which is the
		// pit's left wall.
		while (!Game.collidingMap(left - 1, 6))
			left--;
		assertTrue(!Game.collidingMap(left - 1, 5) && !Game.collidingMap(left, 5) && !Game.collidingMap(left, 6));
		// The move goes 30 units left and 206 up. It reaches the wall's side x = left*256 after
		// 10/30 of the move, but the top y = 6*256 only after 200/206, so the side is hit first
		// and x is clamped to left*256 + 1.
		SceneNode wallFirst = moved(left * 256 + 10, 6 * 256 + 200, left * 256 - 20, 5 * 256 + 250);
		assertTrue(wallFirst.resolveLevelCollision(64), "the wall's side is crossed first");
		assertEquals(left * 256 + 1, wallFirst.posX);
		assertEquals(5 * 256 + 250, wallFirst.posY);
		// The move goes 210 left and 176 up. It reaches the top after 10/176 of the move and the
		// side only after 200/210, so the node is above the wall by the time it passes it.
		SceneNode topFirst = moved(left * 256 + 200, 6 * 256 + 10, left * 256 - 10, 5 * 256 + 90);
		assertFalse(topFirst.resolveLevelCollision(64), "the wall's top is crossed first, so the move passes over it");
		assertEquals(left * 256 - 10, topFirst.posX);
	}

	@Test
	@Order(8)
	void bricksStopANodeOnTheSideItCrossesFirstAndNodesMeetByTheirOwnAnchors() throws Exception {
		Playing.pause();
		SceneBrickContainer pit = new SceneBrickContainer();
		pit.createContainer(12, 20);
		pit.setPosition(pit.collisionRect[2], pit.collisionRect[3], true); // cell (c, r) from (64c, 69.3r)
		pit.insertBrick(1, 5, 1, 0);
		pit.insertBrick(6, 4, 1, 0);

		// Cells are about 64 wide and 69.3 high, so the brick at (1, 5) spans x 64 to 128 and y
		// about 347 to 416. The side x = 128 is crossed after 5/15 of the move and the top after
		// about 60/67, so the side wins and x becomes 129.
		SceneNode sideFirst = moved(133, 407, 118, 340);
		assertTrue(pit.checkCollision(sideFirst), "the brick beside is crossed first");
		assertEquals(129, sideFirst.posX);
		assertEquals(340, sideFirst.posY);
		// The top at about 347 is crossed after 5/62 of the move and the side after 5/10, so the
		// node is already above row 5 and is not stopped.
		SceneNode topFirst = moved(133, 352, 123, 290);
		assertFalse(pit.checkCollision(topFirst), "the row above is crossed first, so the move passes over the brick");
		assertEquals(123, topFirst.posX);
		SceneNode rising = moved(404, 360, 404, 340);
		assertTrue(pit.checkCollision(rising), "a brick stops a node from below");
		// The row is (posY * 48 >> 8) / 13. The start y of 360 gives 67 / 13 = 5 and the end y of
		// 340 gives 63 / 13 = 4, where the brick at column 6 (x 384 to 448) sits, so the node must
		// stay in row 5.
		assertEquals(5, ((rising.posY * 48) >> 8) / 13, "kept in the row below the brick");

		SceneNode low = new SceneNode(), high = new SceneNode();
		low.setRects(0, 0, 256, 256, true);
		high.setRects(0, 0, 256, 256, true);
		high.anchorY = 512;
		assertFalse(low.intersecting(high), "anchored 512 apart");
		assertFalse(high.intersecting(low));

		SceneNode carried = moved(0, 0, 300, 200);
		carried.attachTo(low);
		assertEquals(300, carried.posX, "attached where it stands");
		assertEquals(200, carried.posY);

		int[] at = new int[2];
		// The two diagonals of a 512 square meet at its centre, (256, 256).
		assertTrue(Entity.lineIntersection(0, 0, 512, 512, 0, 512, 512, 0, at));
		assertArrayEquals(new int[] { 256, 256 }, at);
	}

	/** A node that moved from one point to another in the last update. */
	private static SceneNode moved(int fromX, int fromY, int toX, int toY) {
		// setPosition records the start point; the fields written afterwards are where the last
		// update ended.
		SceneNode node = new SceneNode();
		node.setPosition(fromX, fromY, false);
		node.posX = toX;
		node.posY = toY;
		return node;
	}

	@Test
	@Order(7)
	void fixMapDepthDigsThePitAndPutsTheContainerOnItsFloor() throws Exception {
		Playing.pause();
		// The running game's map is kept so the finally block can put it back after the raw map is
		// loaded.
		byte[] mapData = Game.mapData;
		// the map as the build wrote it, before fixMapDepth: the package loader hands it to Game.loadMap
		Storage.loadPackage("/l" + MidpEnv.field(Game.class, "levelWidth"), new byte[] { 0 }, false, 0);
		byte[] map = Game.mapData;
		int cols = Game.mapCols;
		// The first frame of the bottom-tile sequence marks the cell where the pit floor begins;
		// the scan finds its first occurrence and splits it into row r and column c.
		int marker = Game.worldSprites[Game.WORLD_TILES].frameSequences[Game.WORLD_TILES_BOTTOM_TILE_SEQUENCE][0];
		int start = 0;
		while (map[start] != marker)
			start++;
		int r = start / cols;
		int c = start % cols;

		SceneBrickContainer container = Game.brickContainer;
		Object depth = MidpEnv.field(Game.class, "levelDepth");
		Method fixMapDepth = Game.class.getDeclaredMethod("fixMapDepth");
		fixMapDepth.setAccessible(true);
		try {
			for (int d = 0; d <= 2; d++) {
				// Every depth starts from a copy of the raw map, so map stays the undug reference
				// used to build the expected result.
				Game.mapData = map.clone();
				Game.brickContainer = new SceneBrickContainer();
				Game.brickContainer.createContainer(12, 20);
				Game.brickContainer.setPosition(container.posX, 0, true);
				setStatic("levelDepth", d);
				fixMapDepth.invoke(null);

				// At depth d the container's bottom is d rows below the marker; for example r = 6
				// and d = 2 give 8 * 256 = 2048.
				assertEquals((r + d) * 256, Game.brickContainer.posY, "container bottom at depth " + d);
				assertEquals(container.posX, Game.brickContainer.posX);
				byte[] dug = map.clone();
				// The expected map clears three columns starting at c in rows r to r + d - 1;
				// depth 0 clears nothing.
				for (int row = r; row < r + d; row++)
					for (int k = 0; k < 3; k++)
						dug[row * cols + c + k] = 0;
				assertArrayEquals(dug, Game.mapData, "map at depth " + d);
				for (int k = 0; k < 3; k++)
					assertTrue(Game.collidingMap(c + k, r + d), "pit floor at depth " + d);
			}
		} finally {
			// The real map, container and depth go back in place, so later tests still see the
			// running level.
			Game.mapData = mapData;
			Game.brickContainer = container;
			setStatic("levelDepth", depth);
		}
	}

	private static boolean isRunning() {
		// Running requires the game to be on screen, the level to be in its running state and no
		// fade to be in progress.
		return MidpEnv.root() == Entity.game && Game.levelState == Game.LEVEL_STATE_GAME_RUNNING && !Screen.isFading();
	}

	private static void waitUntilRunning() throws InterruptedException {
		MidpEnv.waitFor("the level to run (now " + MidpEnv.items() + " on " + MidpEnv.root() + ")", 30000, PlayTest::isRunning);
	}

	/** Walks under the lowest falling crate of bricks until the player holds one. */
	private static void catchBrickCrate() throws InterruptedException {
		// The player keeps chasing crates for up to 60 s, then the test fails.
		long end = System.currentTimeMillis() + 60000;
		int held = 0;
		try {
			// Succeeds only when the brick crate is both picked and held as the player's child
			// node.
			while (!(Game.brickSetPicked && Game.player.childNode != null)) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("no crate of bricks caught");
				SceneNode child = Game.player.childNode;
				if (child != null && child.type != SceneItem.TYPE_CRATE_BRICKCONFIG) {
					// a bomb or a trowel crate: throw it away
					held = steer(held, 0);
					MidpEnv.key('9');
					continue;
				}
				SceneItem crate = fallingBrickCrate();
				// With no crate falling, the player walks towards the container's x.
				held = steer(held, (crate != null ? crate.posX : Game.brickContainer.posX) - Game.player.posX);
				Thread.sleep(20);
			}
		} finally {
			// Always releases whatever direction key is still held, so later tests start with no
			// key down.
			steer(held, 0);
		}
	}

	private static SceneItem fallingBrickCrate() {
		// Picks the enabled, unheld brick crate that is above the player with the largest posY,
		// which is the one closest to landing.
		SceneItem lowest = null;
		for (SceneNode n : Game.items)
			if (n instanceof SceneItem && n.enabled && n.type == SceneItem.TYPE_CRATE_BRICKCONFIG && n.parentNode == null
					&& n.posY < Game.player.posY && (lowest == null || n.posY > lowest.posY))
				lowest = (SceneItem) n;
		return lowest;
	}

	/** Holds left or right towards a point dx units away, or neither when near; returns the key held. */
	private static int steer(int held, int dx) {
		// The dead zone is ±40 units: dx = 100 holds right, dx = 30 holds nothing.
		int want = dx > 40 ? MidpEnv.RIGHT : dx < -40 ? MidpEnv.LEFT : 0;
		// Keys change only when the wanted direction differs, so an unchanged direction is not
		// pressed again.
		if (want != held) {
			if (held != 0)
				MidpEnv.release(held);
			if (want != 0)
				MidpEnv.press(want);
		}
		return want;
	}

	private static void setStatic(String name, Object value) throws ReflectiveOperationException {
		// The field is private in Game, so it is opened by reflection before being set.
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
