/*
 * Runs the MIDlet's life from start to exit in two ordered tests. Both share the static midlet and
 * the main menu that the first test reaches: intro, sound question, main menu with music, then the
 * exit question, first declined and then accepted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Jobs 1 and 8: the way from the start of the MIDlet to the main menu, and out of it again. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {
	static MIDlet midlet;

	@Test
	@Order(1)
	void startUpLeadsThroughIntroAndSoundQuestionToTheMainMenu() throws Exception {
		midlet = MidpEnv.start(MidpEnv.jad("MIDlet-Version: 1.0.0"));
		assertTrue(midlet instanceof Main);
		MidpEnv.skipIntro();
		Dialog question = MidpEnv.waitForItem(18);
		// Item 0 is the question text; 18 is yes and 19 is no, which is how fromSoundQuestion
		// picks them.
		assertEquals(Arrays.asList(0, 18, 19), MidpEnv.items());
		assertEquals(Text.STR_ENABLE_SOUND, MidpEnv.field(question.items[0], "typeInt"));
		MidpEnv.fromSoundQuestion(true);
		assertEquals(Arrays.asList(29, 20, 4, 40, 59, 22, 3), MidpEnv.items());
		assertTrue(Storage.isOptionOn(Storage.OPTION_SOUND));
		MidpEnv.waitFor("the menu music", 5000, () -> Sound.isAnySoundPlaying());
	}

	@Test
	@Order(2)
	void exitAsksAndYesEndsTheMidlet() throws Exception {
		MidpEnv.waitForItem(29);
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		// SOFT_RIGHT opens the exit question. No must return to the menu and leave the MIDlet's
		// context in place.
		MidpEnv.choose(19);
		MidpEnv.waitForItem(29);
		assertNotNull(MIDletBridge.getMIDletContext(midlet), "No keeps the MIDlet running");
		// Item 3 leads to a question that 18 accepts; the context becomes null once the MIDlet has
		// ended.
		MidpEnv.choose(3);
		MidpEnv.choose(18);
		MidpEnv.waitFor("the MIDlet to end", 10000, () -> MIDletBridge.getMIDletContext(midlet) == null);
		// The game thread is read from the MIDlet's private field and must finish within 2 s.
		Thread game = (Thread) MidpEnv.field(midlet, "thread");
		game.join(2000);
		assertFalse(game.isAlive(), "the game thread ends");
	}
}
