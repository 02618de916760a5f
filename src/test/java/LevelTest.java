/*
 * Drives one running MIDlet through three level scenarios: the pause menu's effect on the tutorial
 * and the level timer, touch taps on the pad and the soft-key corner, and the cheat codes. The
 * MIDlet starts once for the class with sound off. Each test opens a new game itself and the
 * after-each hook returns to the main menu, so the tests do not depend on each other's order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * In a level: the pause menu, touch control and the cheat codes. Every test starts a new game
 * from the main menu and goes back to the main menu at its end.
 */
class LevelTest {
	@BeforeAll
	static void startGame() throws Exception {
		MidpEnv.start(MidpEnv.jad("MIDlet-Version: 1.0.0"));
		MidpEnv.toMainMenu(false);
	}

	@AfterEach
	void backToTheMainMenu() throws Exception {
		Playing.backToMainMenu();
	}

	@Test
	void pauseMenuSkipsTheTutorialContinuesTheTimerAndLeavesToTheMainMenu() throws Exception {
		// Easy with the tutorial kept (78), so the pause menu also offers Skip tutorial (79) after
		// Continue (13).
		MidpEnv.newGame(37, 78);
		Playing.pause();
		assertEquals(Arrays.asList(13, 79, 20, 4, 12), MidpEnv.items(), "the pause menu in the tutorial");
		MidpEnv.choose(79);
		MidpEnv.waitFor("the level", 5000, () -> MidpEnv.root() == Entity.game);
		assertFalse(Game.tutorialMode, "Skip tutorial ends the tutorial");

		int before = Game.levelTimer;
		// The timer counts down, so a drop of more than 10 proves that the level runs again after
		// the skip.
		MidpEnv.waitFor("the level timer to run", 5000, () -> Game.levelTimer < before - 10);
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.waitForItem(13);
		assertEquals(Arrays.asList(13, 20, 4, 12), MidpEnv.items(), "the pause menu after the tutorial");
		int paused = Game.levelTimer;
		// No change over 600 ms shows that the timer stands while the pause menu is up.
		Thread.sleep(600);
		assertEquals(paused, Game.levelTimer, "the timer stands while paused");
		MidpEnv.choose(13);
		MidpEnv.waitFor("the level timer to run again", 5000, () -> MidpEnv.root() == Entity.game && Game.levelTimer < paused);
		// The timer is checked from both sides: a value below paused proves it runs, and a value
		// within 100 of it proves that Continue neither reset the timer nor lost time.
		assertTrue(Game.levelTimer > paused - 100, "Continue goes on where the timer was: " + Game.levelTimer + " after " + paused);
		assertEquals(0, Game.currentLevel);

		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.choose(12);
		// Leaving asks for confirmation with text 65551, and 18 accepts it.
		MidpEnv.waitForText(65551);
		MidpEnv.choose(18);
		MidpEnv.waitForItem(29);
		assertEquals(Arrays.asList(29, 20, 4, 40, 59, 22, 3), MidpEnv.items(), "back in the main menu");
	}

	@Test
	void tapsOnThePadWalkAndJumpAndTheSoftKeyCornerPauses() throws Exception {
		MidpEnv.newGame(37, 79);
		int x = Game.player.posX, y = Game.player.posY;
		// RIGHT: the pad's right quarter below the 360x440 game area
		MidpEnv.tap(315, 540, 800);
		// Positions count 256 to a tile, so a gain of more than 256 means at least one tile was
		// walked during the 800 ms hold.
		assertTrue(Game.player.posX > x + 256, "walked right a tile or more: " + x + " -> " + Game.player.posX);
		MidpEnv.waitFor("the player to stand", 3000, () -> Game.player.isOnGround);

		// UP: the top band of the pad's middle half
		int[] top = { Game.player.posY };
		// The top of the jump lasts only a moment, so a thread samples posY every 10 ms for about
		// a second and keeps the minimum; smaller values are higher up.
		Thread watch = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				top[0] = Math.min(top[0], Game.player.posY);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		watch.start();
		MidpEnv.tap(180, 465, 300);
		watch.join();
		// 128 units is half a tile above the starting y.
		assertTrue(top[0] < y - 128, "jumped half a tile or more: " + y + " -> " + top[0]);

		// the right soft-key corner of the game area
		MidpEnv.tap(360 - Touch.skW / 2, 440 - Touch.skH / 2, 200);
		Dialog pause = MidpEnv.waitForItem(13);
		assertEquals(Arrays.asList(13, 20, 4, 12), MidpEnv.items(), "the pause menu");
		assertSame(Entity.game, pause.background, "over the level");
		MidpEnv.choose(12);
		// 12 leaves the level and 18 confirms, as in the first test.
		MidpEnv.choose(18);
		MidpEnv.waitForItem(29);
	}

	@Test
	void cheatsSetTheScoreTheTimerFillRowsCompleteAndJumpLevels() throws Exception {
		MidpEnv.newGame(37, 79);
		// Score cheat with 4321; the wait checks for that exact value.
		Playing.cheat(72673, 4321);
		MidpEnv.waitFor("the score cheat", 3000, () -> Game.gameScore == 4321);

		Playing.cheat(8463, 700);
		// The timer keeps counting down after the cheat sets it to 700, so the check is a window:
		// at most 700 and above 600.
		MidpEnv.waitFor("the timer cheat", 3000, () -> Game.levelTimer <= 700);
		assertTrue(Game.levelTimer > 600, "timer set to 700: " + Game.levelTimer);

		SceneBrickContainer pit = Game.brickContainer;
		Playing.cheat(3411, 2);
		// The pit's last cell becomes non-zero once the row cheat has run.
		MidpEnv.waitFor("the row cheat", 3000, () -> pit.bricks[pit.bricks.length - 1] != 0);
		// The last 2 * cols cells, the two bottom rows, must all hold the filler value: 0x80000,
		// the colour index BRICK_COLORS.length shifted left by 4, and 1. With five colours that is
		// 0x80051.
		for (int i = 1; i <= 2 * pit.cols; i++)
			assertEquals(0x80000 | (Game.BRICK_COLORS.length << 4) | 1, pit.bricks[pit.bricks.length - i], "filler brick " + i + " from the end");
		assertEquals(0, pit.bricks[pit.bricks.length - 2 * pit.cols - 1], "only two rows filled");

		// The level jump first shows text 65564, and FIRE then goes on to level index 2.
		Playing.cheat(181, 3);
		MidpEnv.waitForText(65564);
		MidpEnv.key(MidpEnv.FIRE);
		Playing.waitForLevel(2);
		// Fewer than 200 ticks used shows that the level started with its own full time, not the
		// 700 set earlier.
		assertTrue(Game.levelTimeTotal - Game.levelTimer < 200, "the third level starts with its own full time: " + Game.levelTimer);
		assertEquals(4321, Game.gameScore, "the jump adds no points");

		// Typing the code once stops the level between key presses; the 300 ms sleep lets that
		// take effect before tick is read.
		Playing.type("#7837#");
		Thread.sleep(300);
		int tick = Game.tick;
		Thread.sleep(600);
		assertEquals(tick, Game.tick, "single-step mode: the level stands while no key is pressed");
		// Typing the code again switches the mode back, and tick must then advance by more than
		// 10.
		Playing.type("#7837#");
		MidpEnv.waitFor("the level to run on", 3000, () -> Game.tick > tick + 10);

		// This typed code also ends the level through text 65564, which leads to level index 3.
		Playing.type("#6398#");
		MidpEnv.waitForText(65564);
		MidpEnv.key(MidpEnv.FIRE);
		Playing.waitForLevel(3);
		Playing.leaveLevel();
	}
}
