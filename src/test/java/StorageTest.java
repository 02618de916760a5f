/*
 * Checks that options stored through the record store load back unchanged, and that a changed
 * MIDlet-Version wipes them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The options' round trip through the record store, as the game stores and loads them. */
class StorageTest {
	@BeforeAll
	static void startGame() throws Exception {
		MidpEnv.start(MidpEnv.jad("MIDlet-Version: 1.0.0"));
		MidpEnv.toMainMenu(false);
	}

	@Test
	void optionsAreStoredAndANewVersionWipesThem() throws Exception {
		Storage.setOptionValue(Storage.OPTION_SOUND, 0, 0, false, true);
		Storage.setOptionValue(Storage.OPTION_VIBRATION, 1, 0, false, true);
		// The selections are changed so the loaded values must come from the stored record.
		Storage.optionSelections[Storage.OPTION_SOUND] = 1;
		Storage.optionSelections[Storage.OPTION_VIBRATION] = 0;

		Storage.loadOptions(0);
		assertEquals(0, Storage.getOption(Storage.OPTION_SOUND));
		assertEquals(1, Storage.getOption(Storage.OPTION_VIBRATION));

		// Re-initialising at the same version keeps the record.
		Storage.init(0);
		Storage.optionSelections[Storage.OPTION_VIBRATION] = 0;
		Storage.loadOptions(0);
		assertEquals(1, Storage.getOption(Storage.OPTION_VIBRATION), "same version keeps the options");

		// After a new version and init, loading gives 0 for both options, the defaults this test
		// expects.
		MidpEnv.appProperty("MIDlet-Version", "1.0.1");
		Storage.init(0);
		Storage.loadOptions(0);
		assertEquals(0, Storage.getOption(Storage.OPTION_VIBRATION), "a new version restores the defaults");
		assertEquals(0, Storage.getOption(Storage.OPTION_SOUND));
	}
}
