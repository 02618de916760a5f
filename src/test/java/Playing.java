import java.util.List;

/** What a player does in a level, for the tests that play through the real game. */
final class Playing {
	private Playing() {
	}

	/** Types keys as characters ('0'..'9', '#'), one press each. */
	static void type(String keys) throws InterruptedException {
		for (char c : keys.toCharArray())
			MidpEnv.key(c);
	}

	/** A cheat as Game.handleCheats reads it: '#', the code, '#', then the value and '#'. */
	static void cheat(int code, int value) throws InterruptedException {
		type("#" + code + "#" + value + "#");
	}

	/** Waits until level index `level` runs with the game on screen (no popup, no level dialog). */
	static void waitForLevel(int level) throws InterruptedException {
		MidpEnv.waitFor("level index " + level + " to run (now " + Game.currentLevel + ", state " + Game.levelState + ", " + MidpEnv.root() + ")", 30000,
				() -> Game.currentLevel == level && Game.levelState == Game.LEVEL_STATE_GAME_RUNNING && MidpEnv.root() == Entity.game && !Screen.isFading());
		Thread.sleep(200);
	}

	/**
	 * Holds right and up (walk and jump) until the level is no longer running. A popup that comes
	 * up meanwhile (an achievement unlocked by a bomb, say) is closed with fire as a player would.
	 */
	static void walkOut() throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		MidpEnv.press(MidpEnv.RIGHT);
		MidpEnv.press(MidpEnv.UP);
		try {
			while (Game.levelState == Game.LEVEL_STATE_GAME_RUNNING) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("the player did not leave the pit: at " + Game.player.posX + "," + Game.player.posY + ", pit right edge "
							+ (Game.brickContainer.posX + Game.brickContainer.cullingRect[4]) + ", on " + MidpEnv.root());
				if (MidpEnv.root() instanceof Dialog && !Screen.isFading()) {
					Thread.sleep(300);
					if (Game.levelState != Game.LEVEL_STATE_GAME_RUNNING)
						break;
					MidpEnv.key(MidpEnv.FIRE);
					MidpEnv.press(MidpEnv.RIGHT);
					MidpEnv.press(MidpEnv.UP);
				}
				Thread.sleep(50);
			}
		} finally {
			MidpEnv.release(MidpEnv.RIGHT);
			MidpEnv.release(MidpEnv.UP);
		}
	}

	/** Best effort after a failed test: back to the main menu from wherever the game is. */
	static void backToMainMenu() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			List<Integer> ids = MidpEnv.items();
			if (!Screen.isFading() && ids.contains(29) && ids.contains(59))
				return;
			if (Screen.isFading() || MidpEnv.root() == null)
				Thread.sleep(200);
			else if (MidpEnv.root() == Entity.game)
				MidpEnv.key(MidpEnv.SOFT_RIGHT);
			else if (ids.contains(12))
				MidpEnv.choose(12);
			else if (ids.contains(18) && ids.contains(19))
				// leave the level: yes; retry after game over: no
				MidpEnv.choose(((Dialog) MidpEnv.root()).items[0] != null
						&& Integer.valueOf(65551).equals(MidpEnv.field(((Dialog) MidpEnv.root()).items[0], "typeInt")) ? 18 : 19);
			else if (ids.contains(45))
				MidpEnv.choose(45);
			else if (ids.contains(30) || ids.contains(37))
				MidpEnv.key(MidpEnv.SOFT_RIGHT);
			else
				MidpEnv.key(MidpEnv.FIRE);
			Thread.sleep(300);
		}
	}

	/**
	 * Opens the pause menu with the right soft key, unless it is up already. Messages that the
	 * tutorial shows over the level meanwhile are closed with fire, as a player would.
	 */
	static void pause() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!MidpEnv.items().contains(13)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no pause menu (now " + MidpEnv.items() + " on " + MidpEnv.root() + ")");
			if (!Screen.isFading())
				MidpEnv.key(MidpEnv.root() == Entity.game ? MidpEnv.SOFT_RIGHT : MidpEnv.FIRE);
			Thread.sleep(300);
		}
		MidpEnv.waitForItem(13);
	}

	/** Pause menu > Main menu > yes, back to the main menu. */
	static void leaveLevel() throws InterruptedException {
		MidpEnv.key(MidpEnv.SOFT_RIGHT);
		MidpEnv.choose(12);
		MidpEnv.choose(18);
		MidpEnv.waitForItem(29);
	}
}
