/*
 * Checks the language list that the first start shows and the Options route back to it: German is
 * picked, stored in record "o" and shown on the sound question and the main menu, then English is
 * picked through Options and the main menu comes back in English.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 2: the language list at the first start (Force-Locale: menu), and Options > Language. */
class LanguageTest {
	@Test
	void theChosenLanguageIsStoredAndUsedAndOptionsChangeIt() throws Exception {
		// Because this line already names Force-Locale, jad() adds no English default, so the
		// language list comes up before the sound question.
		MidpEnv.start(MidpEnv.jad("MIDlet-Version: 1.0.0", "Force-Locale: menu"));
		MidpEnv.skipIntro();
		Dialog list = MidpEnv.waitForItem(1);
		assertEquals("English", MidpEnv.text(list.items[0]));
		assertEquals("Deutsch", MidpEnv.text(list.items[1]));
		MidpEnv.choose(1);
		Dialog question = MidpEnv.waitForItem(18);
		assertEquals(1, Storage.getOption(Storage.OPTION_LANGUAGE));
		assertEquals(1, Storage.parseInt(MidpEnv.record("o"), 4 * Storage.OPTION_LANGUAGE), "the choice is stored");
		assertEquals("Ton einschalten?", MidpEnv.text(question.items[0]));
		MidpEnv.fromSoundQuestion(false);
		assertEquals("Spielen", MidpEnv.text(((Dialog) MidpEnv.root()).items[0]));

		MidpEnv.choose(4);
		MidpEnv.waitForTitle(4);
		MidpEnv.choose(3);
		// Waits for exactly items 0 and 1, because waitForItem(0) would also match the sound
		// question, which holds item 0.
		MidpEnv.waitFor("the language list", 20000, () -> MidpEnv.items().equals(Arrays.asList(0, 1)) && !Screen.isFading());
		MidpEnv.choose(0);
		MidpEnv.waitForTitle(4);
		assertEquals(0, Text.getLoadedText());
		assertEquals(0, Storage.parseInt(MidpEnv.record("o"), 4 * Storage.OPTION_LANGUAGE), "the new choice is stored");
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		assertEquals("Play", MidpEnv.text(MidpEnv.waitForItem(29).items[0]), "the menu is rebuilt in English");
	}
}
