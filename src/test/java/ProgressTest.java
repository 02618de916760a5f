/*
 * Plays new games through the menus and cheats to reach saved games, achievements, the win screen
 * and high scores. The tests then check both Game statics and the bytes stored in the record "d".
 * After each test, the game is driven back to the main menu so the next test starts there.
 * forgetCachedRecord clears Storage's cached copy, so the next load reads from the record store.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A game's progress beyond one level: continuing a saved game, achievements unlocked in play,
 * completing the game and entering a high score. Every test starts a new game from the main menu
 * and ends in the main menu.
 */
class ProgressTest {
	@BeforeAll
	static void startGame() throws Exception {
		MidpEnv.start(MidpEnv.jad("MIDlet-Version: 1.0.0"));
		MidpEnv.toMainMenu(false);
	}

	@AfterEach
	void backToTheMainMenu() throws Exception {
		// Runs even after a failed test, so one test's leftover dialogs cannot block the next
		// test's menu choices.
		Playing.backToMainMenu();
	}

	/** The slots of the game's data record ("d"): 5 x (s32 length, bytes). */
	static byte[] slot(int id) throws Exception {
		byte[] d = MidpEnv.record("d");
		// Each slot is preceded by its length, so slot id is found by skipping 4 + length bytes id
		// times; for id 2 the skip covers slots 0 and 1.
		int p = 0;
		for (int i = 0; i < id; i++)
			p += 4 + Storage.parseInt(d, p);
		return Arrays.copyOfRange(d, p + 4, p + 4 + Storage.parseInt(d, p));
	}

	/** As after a restart on the same record store: the game's cache of the record is dropped. */
	static void forgetCachedRecord() throws Exception {
		java.lang.reflect.Field cache = Storage.class.getDeclaredField("rmsData");
		// Setting the private static cache to null makes the next load read the record store
		// again.
		cache.setAccessible(true);
		cache.set(null, null);
	}

	@Test
	void aGameLeftAfterLevelOneContinuesAtLevelTwoWithItsScoreAndDifficulty() throws Exception {
		MidpEnv.newGame(39, 79);
		Playing.walkOut();
		MidpEnv.waitForText(65564);
		MidpEnv.key(MidpEnv.FIRE);
		Playing.waitForLevel(1);
		assertEquals(1500, Game.gameScore);
		Playing.leaveLevel();
		// The saved game slot holds 1, then 2, then 1500 as the four big-endian bytes 00 00 05 DC.
		assertArrayEquals(new byte[] { 1, 2, 0, 0, 0x05, (byte) 0xDC }, slot(0), "level 1 (index), Hard, 1500 stored");

		MidpEnv.choose(29);
		MidpEnv.waitForItem(13);
		assertEquals(Arrays.asList(13, 30), MidpEnv.items(), "Continue / New game");
		MidpEnv.choose(13);
		Playing.waitForLevel(1);
		assertEquals(1500, Game.gameScore);
		assertEquals(2, Game.levelDifficulty);
		assertFalse(Game.tutorialMode);
		Playing.leaveLevel();

		// as after a restart on the same record store: the statics are gone, the record is read
		forgetCachedRecord();
		// The statics are cleared so loadGame has to restore every value from the record.
		Game.currentLevel = 0;
		Game.gameScore = 0;
		Game.levelDifficulty = 0;
		Game.loadGame();
		assertEquals(1, Game.currentLevel);
		assertEquals(1500, Game.gameScore);
		assertEquals(2, Game.levelDifficulty);
	}

	@Test
	void completingTheFourthLevelUnlocksAnAchievementThatIsStoredAndListed() throws Exception {
		MidpEnv.newGame(37, 79);
		Playing.cheat(181, 4);
		MidpEnv.waitForText(65564);
		MidpEnv.key(MidpEnv.FIRE);
		Playing.waitForLevel(3);
		// Bit 0 of the unlock mask must still be clear before the fourth level is completed.
		assertEquals(0, Game.achievementsUnlocked & 1, "world 1 on Easy is not done yet");
		Playing.cheat(3411, 7);
		// The pause gives the cheat time to act before the player walks out.
		Thread.sleep(1500);
		Playing.walkOut();
		MidpEnv.waitForText(65564);
		MidpEnv.key(MidpEnv.FIRE);

		Dialog unlocked = MidpEnv.waitForTitle(61);
		assertSame(Entity.game, unlocked.background, "the popup shows in the level");
		assertEquals(Text._debugToString(Game.getAchievementText(0), 0).trim(), MidpEnv.text(unlocked.items[0]));
		assertEquals(1, Game.achievementsUnlocked & 1);
		assertEquals(4, Game.gameStats[Game.STAT_EASY_LEVELS_COMPLETED]);
		MidpEnv.key(MidpEnv.FIRE);
		Playing.waitForLevel(4);
		// Stats are stored as 4-byte integers, so stat i starts at offset 4 * i in slot 1.
		assertEquals(4, Storage.parseInt(slot(1), 4 * Game.STAT_EASY_LEVELS_COMPLETED), "the stats are stored");
		Playing.leaveLevel();

		// as after a restart: the unlock bits are rebuilt from the stored stats
		forgetCachedRecord();
		// With stats and unlock bits zeroed, loadStats must rebuild the bit from the stored count.
		Arrays.fill(Game.gameStats, 0);
		Game.achievementsUnlocked = 0;
		Game.loadStats();
		MidpEnv.choose(59);
		Dialog list = MidpEnv.waitForTitle(59);
		assertEquals(MidpEnv.text(unlocked.items[0]), MidpEnv.text(list.items[3]), "listed first");
		// Every frame of the achievement's icon sequence must be the unlocked frame.
		for (byte frame : ((Sprite2) MidpEnv.field(list.items[4], "typeObject")).frameSequence)
			assertEquals(Screen.ACHIEVEMENT_UNLOCKED_FRAME, frame, "marked unlocked");
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.waitForItem(29);
	}

	@Test
	void completingTheLastLevelShowsTheWinScreenAndThenTheHighScoreCheck() throws Exception {
		MidpEnv.newGame(38, 79);
		Playing.cheat(181, 16);
		MidpEnv.waitForText(65564);
		MidpEnv.key(MidpEnv.FIRE);
		MidpEnv.waitForTitle(61);
		MidpEnv.key(MidpEnv.FIRE);
		Playing.waitForLevel(15);
		Playing.cheat(72673, 9000);
		Playing.cheat(3411, 7);
		Thread.sleep(1500);
		Playing.walkOut();
		MidpEnv.waitForTitle(61);
		assertTrue((Game.achievementsUnlocked & (1 << 9)) != 0, "Complete the game on Normal");
		MidpEnv.key(MidpEnv.FIRE);

		Dialog won = MidpEnv.waitForText(65572);
		assertEquals(Game.LEVEL_STATE_GAME_COMPLETE, Game.levelState);
		assertEquals(0x30A040, ((Sprite2) won.background).spriteData.getPixel(1, 0, 0) & 0xFFFFFF, "the /win picture");
		MidpEnv.key(MidpEnv.FIRE);
		MidpEnv.waitForTitle(42);
		MidpEnv.choose(45);
		MidpEnv.waitForItem(29);
		assertEquals(1, Game.loadedHighscore);
		// The finished game's score, 10500, must become the first high score.
		assertEquals(10500, Game.highscoreValues[0]);
	}

	@Test
	void aHighScoreAtGameOverIsEnteredStoredAndListed() throws Exception {
		MidpEnv.newGame(37, 79);
		Playing.cheat(72673, 25000);
		Playing.cheat(8463, 30);
		MidpEnv.waitForText(65563);
		Dialog retry = MidpEnv.waitForText(65571);
		assertEquals(0x802020, ((Sprite2) retry.background).spriteData.getPixel(1, 0, 0) & 0xFFFFFF, "the /lose picture");
		MidpEnv.choose(19);

		MidpEnv.waitForTitle(42);
		// This key sequence is expected to enter the name "AB", which is checked below.
		MidpEnv.key(MidpEnv.FIRE);
		MidpEnv.key(MidpEnv.RIGHT);
		MidpEnv.key(MidpEnv.FIRE);
		MidpEnv.key(MidpEnv.FIRE);
		MidpEnv.key(MidpEnv.LEFT);
		MidpEnv.key(MidpEnv.LEFT);
		MidpEnv.key(MidpEnv.FIRE);
		MidpEnv.choose(45);
		MidpEnv.waitForItem(29);

		assertEquals(0, Game.loadedHighscore);
		assertEquals(25000, Game.highscoreValues[0]);
		assertEquals("AB", Text._debugToString(Game.highscoreNames[0], 0).trim());
		// The previous first entry, 10000, moves down to second place.
		assertEquals(10000, Game.highscoreValues[1], "the others move down");
		byte[] stored = slot(2);
		assertEquals(25000, Storage.parseInt(stored, 0), "stored in the Easy record");

		forgetCachedRecord();
		// With the cache dropped and loadedHighscore reset, the table opened below is read back
		// from the stored record.
		Game.loadedHighscore = -1;
		MidpEnv.choose(40);
		MidpEnv.waitForTitle(41);
		MidpEnv.choose(37);
		Dialog table = MidpEnv.waitForTitle(40);
		assertEquals("AB", MidpEnv.text(table.items[0]));
		assertEquals("25000", MidpEnv.text(table.items[1]));
		// The third item is the next row's name, which should still be the first default name.
		assertEquals(Game.DEFAULT_HIGHSCORE_NAMES[0], MidpEnv.text(table.items[2]));
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.waitForTitle(41);
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.waitForItem(29);
	}
}
