/*
 * Starts the game once from a descriptor at version 1.0.0 and takes it to the main menu, so every
 * test checks its rule against the same static game state. The tests cover loading package files
 * by id, wrapping text to a width, reading built texts, mirrored frames and reverse animation, and
 * checking and stepping option values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rules and error paths the menu jobs rest on: the package reader, text wrapping, option values. */
class RulesTest {
	@BeforeAll
	static void startGame() throws Exception {
		MidpEnv.start(MidpEnv.jad("MIDlet-Version: 1.0.0"));
		MidpEnv.toMainMenu(false);
	}

	@Test
	void packagesGiveTheirFilesByIdAndMissingOnesFail() throws Exception {
		// Both a missing package path and an id the package lacks throw IOException instead of
		// returning null.
		assertThrows(IOException.class, () -> Storage.loadPackage("/nothing", null, false, 0));
		assertThrows(IOException.class, () -> Storage.loadPackage("/menu", new byte[] { 99 }, false, 0), "an id the package lacks");

		// Only the asked-for id 35 is loaded, so file 0 stays null below.
		Storage music = Storage.loadPackage("/menu", new byte[] { 35 }, false, 0);
		// The first four bytes are the standard MIDI file header, which matches the MIDI type
		// reported for that id.
		assertEquals("MThd", new String(music.getData(35), 0, 4, "US-ASCII"));
		assertEquals(Storage.TYPE_MIDI_SOUND, music.getFileType(35));
		assertNull(music.getFile(0), "files not asked for are skipped");
		assertEquals(-1, music.getFileType(99));

		// A null id list loads every file, and each of the six slots must then hold sprite data.
		Object[] sprites = new Object[6];
		Storage.loadPackage("/menu", null, false, 0).getFiles(Storage.TYPE_SPRITE2, 0, sprites);
		for (Object sprite : sprites)
			assertTrue(sprite instanceof Sprite2Data);
	}

	@Test
	void textsWrapWithinTheWidthAndAWordWiderThanItFails() {
		int width = Dialog.fullWrapWidth();
		Text.setStringFormat(Text.STR_ABOUT_TXT, 0, width);
		// Text at full dialog width needs at least three lines of the first font's height.
		assertTrue(Text.getTextHeight(Text.STR_ABOUT_TXT) >= 3 * Text.lineHeight[0], "several lines");
		assertTrue(Text.getTextWidth(Text.STR_ABOUT_TXT) <= width, "each line fits");

		// A width of 20 leaves some word unable to fit on any line, so formatting throws.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> Text.setStringFormat(Text.STR_ABOUT_TXT, 0, 20));
		assertTrue(e.getMessage().startsWith("Word too long"), e.getMessage());
	}

	@Test
	void builtTextsMirroredFramesAndReverseLoopsReadTheirOwnData() {
		Object ab = Text.convertString("ab", null, 0, 0), ba = Text.convertString("ba", null, 0, 0);
		// The two built texts hold 'b' at different places, so the glyph must come from each built
		// text.
		assertEquals(Text.getChar('b', 0), Text.getCharAt(ab, 1), "a built text is read, not the language's");
		assertEquals(Text.getChar('b', 0), Text.getCharAt(ba, 0));

		short[] r = Game.bricks.getImageBoundingRect(1);
		// Frame -1 is read as frame 1 mirrored; with r as x, y, width, height, the sample lies at
		// the left edge of the bottom row.
		assertEquals(Game.bricks.getPixel(1, r[0], r[1] + r[3] - 1), Game.bricks.getPixel(-1, r[0], r[1] + r[3] - 1), "a mirrored frame has the same colours");

		Sprite2 sprite = new Sprite2(Game.bricks);
		sprite.reset();
		sprite.frameSequence = new byte[] { 1 };
		// A negative rate plays backwards; in a one-entry sequence the step must wrap back onto
		// frame 1.
		sprite.ticksPerFrame = -256;
		sprite.update();
		assertEquals(1, sprite.getRawFrame(), "a reverse loop stepping back a whole sequence stays in it");
	}

	@Test
	void optionValuesAreCheckedAndStepAroundTheirRange() throws Exception {
		int[] onOff = Storage.optionValues[Storage.OPTION_VIBRATION];
		// Vibration takes only 0 and 1, so stepping wraps between them.
		assertFalse(Storage.isOptionValueValid(onOff, 2));
		assertEquals(0, Storage.getOptionNextValue(onOff, 1, false), "right wraps to the first value");
		assertEquals(1, Storage.getOptionNextValue(onOff, 0, true), "left wraps to the last value");
		// languageCount lies one past the last language index.
		assertFalse(Storage.isOptionValueValid(Storage.optionValues[Storage.OPTION_LANGUAGE], Text.languageCount));

		int vibration = Storage.getOption(Storage.OPTION_VIBRATION);
		assertFalse(Storage.setOptionValue(Storage.OPTION_VIBRATION, 7, 0, false, true), "an invalid value is refused");
		assertEquals(vibration, Storage.getOption(Storage.OPTION_VIBRATION));

		// One 4-byte int per option; the invalid vibration value 7 makes the whole record
		// rejected, so even sound falls back to its default.
		byte[] broken = new byte[4 * Storage.OPTION_COUNT];
		Storage.getIntBytes(1, broken, 4 * Storage.OPTION_SOUND);
		Storage.getIntBytes(7, broken, 4 * Storage.OPTION_VIBRATION);
		MidpEnv.setRecord("o", broken);
		Storage.loadOptions(0);
		assertEquals(Storage.optionDefaults[Storage.OPTION_SOUND], Storage.getOption(Storage.OPTION_SOUND), "a broken record gives the defaults");
	}
}
