/*
 * Checks that the menu music plays in the main menu and is replaced by the game music once a level
 * starts, reading Sound's private fields by reflection. The single test polls until the expected
 * track is both current and audible.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Music with sound on (job 20): the menu music in the main menu, the game music in a level. */
class MusicTest {
	@BeforeAll
	static void startGame() throws Exception {
		MidpEnv.start(MidpEnv.jad("MIDlet-Version: 1.0.0"));
		// Unlike the other test classes, this passes true to reach the main menu.
		MidpEnv.toMainMenu(true);
	}

	@Test
	void aLevelPlaysTheGameMusic() throws Exception {
		Object[] sounds = (Object[]) MidpEnv.field(Sound.class, "sounds");
		// Only the low 16 bits of the music constant index the loaded sounds array.
		Object menuMusic = sounds[Game.MUSIC_MENU & 0xFFFF];
		assertNotNull(menuMusic, "the menu music is loaded");
		waitForMusic(menuMusic);

		MidpEnv.newGame(37, 79);
		Object gameMusic = sounds[Game.MUSIC_GAME & 0xFFFF];
		assertNotNull(gameMusic, "the game music is loaded");
		// The level must have switched Sound.music to the game track, not merely loaded it.
		assertSame(gameMusic, Sound.music);
		waitForMusic(gameMusic);
		assertEquals(Player.STARTED, ((Player) MidpEnv.field(gameMusic, "player")).getState());
	}

	private static void waitForMusic(Object music) throws InterruptedException {
		// Polls for up to 10000 ms, because playback starts asynchronously after the track is
		// selected.
		MidpEnv.waitFor("the music to play", 10000, () -> MidpEnv.field(Sound.class, "current") == music && Sound.isAnySoundPlaying());
	}
}
