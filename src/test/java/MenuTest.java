/*
 * Exercises the main-menu jobs against one MIDlet started with JAD version 1.2.3 and sound off:
 * help scrolling, the about page, options storage and reset, the default high-score table, the
 * locked achievements, suspend and resume, and pad and corner taps. Each test ends with the main
 * menu (item 29) up again, so the next test can start from it in whatever order JUnit runs them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs reached from the main menu (help, about, options, high scores, achievements) plus
 * suspend and touch there. Every test starts and ends in the main menu.
 */
class MenuTest {
	@BeforeAll
	static void startGame() throws Exception {
		// The version given here is what the about page and the "v" record show.
		MidpEnv.start(MidpEnv.jad("MIDlet-Version: 1.2.3"));
		MidpEnv.toMainMenu(false);
	}

	@Test
	void helpShowsTheWrappedTextScrollsAndGoesBack() throws Exception {
		MidpEnv.choose(20);
		Dialog help = MidpEnv.waitForTitle(20);
		assertEquals(Text.STR_HELP_TXT, MidpEnv.field(help.items[0], "typeInt"));
		// At least seven lines of the first line height, so the text cannot fit without scrolling.
		assertTrue(Text.getTextHeight(Text.STR_HELP_TXT) >= 7 * Text.lineHeight[0], "wrapped into lines");
		assertTrue(help.mustScroll());
		MidpEnv.key(MidpEnv.DOWN);
		// A negative destination means the content is moving up after DOWN.
		MidpEnv.waitFor("the text to scroll", 2000, () -> help.contentPosAnim[Dialog.DESTINATION] < 0);
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.waitForItem(29);
	}

	@Test
	void aboutShowsTheNameAndTheJadVersion() throws Exception {
		MidpEnv.choose(22);
		Dialog about = MidpEnv.waitForTitle(22);
		// The name comes from the MIDlet-Name line that jad() writes, and the version from the
		// MIDlet-Version passed in startGame.
		assertEquals("Brick Pit", MidpEnv.text(about.items[0]));
		assertEquals("Version 1.2.3", MidpEnv.text(about.items[1]));
		assertEquals(Text.STR_ABOUT_TXT, MidpEnv.field(about.items[2], "typeInt"));
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.waitForItem(29);
	}

	@Test
	void optionsAreStoredAndResetWipesTheSavedData() throws Exception {
		// stats and a saved game for Reset to wipe
		Game.setStat(Game.STAT_SOLID_ROWS_COUNT, 3, true);
		// A stat plus a saved game make record "d" exist before Reset, so its removal can be seen.
		Game.saveGame();
		Storage.synchronizeData();
		assertNotNull(MidpEnv.record("d"));
		MidpEnv.choose(4);
		MidpEnv.waitForTitle(4);
		MidpEnv.select(0);
		MidpEnv.key(MidpEnv.RIGHT);
		assertTrue(Storage.isOptionOn(Storage.OPTION_SOUND));
		// Options sit in record "o" at byte offset 4 times the option number. Sound was off from
		// toMainMenu(false), and once switched on it is stored as 0.
		assertEquals(0, Storage.parseInt(MidpEnv.record("o"), 4 * Storage.OPTION_SOUND), "sound on is stored");
		MidpEnv.waitFor("the menu music to start", 5000, () -> Sound.isAnySoundPlaying());
		MidpEnv.select(2);
		MidpEnv.key(MidpEnv.RIGHT);
		assertFalse(Storage.isOptionOn(Storage.OPTION_VIBRATION));
		// Vibration was on, and once switched off it is stored as 1.
		assertEquals(1, Storage.parseInt(MidpEnv.record("o"), 4 * Storage.OPTION_VIBRATION), "vibration off is stored");

		MidpEnv.choose(4); // Reset, confirmed
		MidpEnv.choose(18);
		MidpEnv.waitForTitle(4);
		assertNull(MidpEnv.record("d"), "saved game, stats and high scores are gone");
		assertEquals(0, Game.gameStats[Game.STAT_SOLID_ROWS_COUNT]);
		// The stored value is 0 again because Reset restores the defaults, while record "v" keeps
		// the JAD version.
		assertEquals(0, Storage.parseInt(MidpEnv.record("o"), 4 * Storage.OPTION_VIBRATION), "options are back to their defaults");
		assertEquals("1.2.3", new String(MidpEnv.record("v")));
		MidpEnv.select(0);
		MidpEnv.key(MidpEnv.RIGHT);
		// RIGHT on option 0 toggles sound; the wait passes only once no music plays.
		MidpEnv.waitFor("the music to stop when sound is switched off", 5000, () -> !Sound.isAnySoundPlaying());
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.waitForItem(29);
	}

	@Test
	void highScoresListTheEightDefaultEntries() throws Exception {
		MidpEnv.choose(40);
		MidpEnv.waitForTitle(41);
		// From the high-score menu (title 41), 38 opens a table titled 40.
		MidpEnv.choose(38);
		Dialog table = MidpEnv.waitForTitle(40);
		// 16 items: the 8 default entries, each a name item followed by its score item.
		assertEquals(16, table.items.length);
		for (int i = 0; i < 8; i++) {
			assertEquals(Game.DEFAULT_HIGHSCORE_NAMES[i], MidpEnv.text(table.items[2 * i]));
			assertEquals(String.valueOf(Game.DEFAULT_HIGHSCORE[i]), MidpEnv.text(table.items[2 * i + 1]));
		}
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.waitForTitle(41);
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.waitForItem(29);
	}

	@Test
	void achievementsAreAllLockedOnAFreshStore() throws Exception {
		MidpEnv.choose(59);
		Dialog list = MidpEnv.waitForTitle(59);
		int locked = 0, points = 0;
		// From item 3 on, every second item is an achievement, and its icon sprite is the item
		// after it. Counting stops at the first null or at the end; for example, items at 3, 5 and
		// 7 give 3.
		for (int i = 3; i < list.items.length && list.items[i] != null; i += 2, locked++)
			for (byte frame : ((Sprite2) MidpEnv.field(list.items[i + 1], "typeObject")).frameSequence)
				assertEquals(Screen.ACHIEVEMENT_LOCKED_FRAME, frame);
		assertEquals(Game.ACHIEVEMENT_ENABLED_COUNT, locked);
		// The total sums the value column of every achievement, enabled or not; rows are
		// ACHIEVEMENT_FIELD_COUNT entries apart.
		for (int id = 0; id < Game.ACHIEVEMENT_COUNT; id++)
			points += Game.ACHIEVEMENTS[id * Game.ACHIEVEMENT_FIELD_COUNT + Game.ACHIEVEMENT_VALUE];
		// Item 1 holds a pair of items, and the second shows unlocked points over total points.
		DialogItem[] label = (DialogItem[]) MidpEnv.field(list.items[1], "typeObject");
		assertEquals(": 0/" + points, MidpEnv.text(label[1]), "unlocked/total points");
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.waitForItem(29);
	}

	@Test
	void pauseAppSuspendsAndTheRightSoftKeyResumes() throws Exception {
		Dialog menu = MidpEnv.waitForItem(29);
		int selected = menu.getSelectedIndex();
		// Suspends through the emulator's MIDlet access. The private "suspended" flag is read by
		// reflection.
		MIDletBridge.getMIDletAccess().pauseApp();
		MidpEnv.waitFor("the game to suspend", 2000, () -> (Boolean) MidpEnv.field(Screen.class, "suspended"));
		int tick = Screen.tick;
		MidpEnv.key(MidpEnv.DOWN);
		// A DOWN press while suspended must not advance the tick.
		assertEquals(tick, Screen.tick, "nothing runs while suspended");
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		// The right soft key resumes, and the tick must move again.
		MidpEnv.waitFor("the game to resume", 2000, () -> !(Boolean) MidpEnv.field(Screen.class, "suspended") && Screen.tick > tick);
		assertSame(menu, MidpEnv.root());
		assertEquals(selected, menu.getSelectedIndex(), "resumes where it was");
	}

	@Test
	void tapsOnThePadAndTheSoftKeyCornersActAsKeys() throws Exception {
		Dialog menu = MidpEnv.waitForItem(29);
		List<Integer> ids = MidpEnv.items();
		// The id after the current selection, with wrap-around: with items 29, 20, 4, 40, 59, 22,
		// 3 and 3 selected, next is 29.
		int selected = menu.getSelectedItem().id, next = ids.get((ids.indexOf(selected) + 1) % ids.size());
		// Below the 440 px area, y 615 lies in the pad's lower band and 465 in its upper band,
		// both in the middle column.
		MidpEnv.tap(180, 615, 150);
		MidpEnv.waitFor("the pad's down to move the selection", 2000, () -> menu.getSelectedItem().id == next);
		MidpEnv.tap(180, 465, 150);
		MidpEnv.waitFor("the pad's up to move it back", 2000, () -> menu.getSelectedItem().id == selected);
		// The corner near the bottom right of the 440 px area opens a question holding item 18.
		MidpEnv.tap(340, 420, 150);
		MidpEnv.waitForItem(18);
		MidpEnv.tap(180, 540, 150);
		MidpEnv.waitForItem(29);
		assertSame(MidpEnv.root(), menu, "the pad's OK chose No");
	}
}
