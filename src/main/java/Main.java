import javax.microedition.midlet.MIDlet;

/**
 * <i>Main</i> is the central MIDlet class that controls the
 * entire program flow. The application starts by showing an intro screen,
 * followed by the main menu. From within there the player can start a new
 * game.
 */
public final class Main extends MIDlet implements Runnable
{
	private Thread thread = null;

	protected void destroyApp( boolean unconditional )
	{
		Sound.stopCurrent();
		notifyDestroyed();
	}


	protected void pauseApp()
	{
		Screen.suspend();
		notifyPaused();
	}


	protected void startApp()
	{
		// Exactly one of startApp and run performs the first Screen.init, chosen by
		// screenInitInRun. After a pause, startApp's call takes init's re-entry branch, which
		// shows the canvas again.
		if ( !Screen.screenInitInRun )
			Screen.init( this );

		// startApp is called again after a pause, and this guard keeps a second game thread from
		// being started.
		if ( thread == null ) {
			try {
				thread = new Thread( this );
				thread.start();
			} catch ( Exception e ) {
				e.printStackTrace();
				Screen.showError( e.toString() );
				notifyDestroyed();
			}
		}
	} // startApp()

	public void run()
	{
		try {
			if ( Screen.screenInitInRun )
				Screen.init( this );

			// load the bricks sprite data
			Game.bricks = Sprite2Data.load( "/bricks.s2", null, 0 );
			// Loading progress is split into thirds for resources, storage and intro; for example,
			// a range of 300 gives 100 to each.
			int progressPart = Screen.initProgress() / 3;
			Screen.loadResources( progressPart );

			// initialize the storage system
			Storage.init( progressPart );

			// load stats
			Game.loadStats();
			Game.loadGame();

			// assume sound off
			Storage.optionSelections[Storage.OPTION_SOUND] = 1;

			/*
			 * Intro.
			 */
			Screen.fadeIn( 0, Screen.COLOR_INTRO_SCREEN );
			Intro intro = new Intro();
			intro.reset();
			intro.loadResources( progressPart );
			Screen.endProgress( true );
			Screen.show( intro, 40, 1, 0 );
			// The intro reference is dropped before System.gc() so its resources can be reclaimed.
			intro = null;
			System.gc();
			Screen.fadeOut( false, Screen.COLOR_INTRO_SCREEN, 0 );

			/*
			 * Prepare texts and language selection.
			 */
			progressPart = Screen.initProgress();
			// One third goes to Text.init and a second third to loadText when a language is
			// already known. The rest goes to the dialog, so a range of 300 gives 100/100/100, or
			// 100/200 without loadText.
			int textProgress = progressPart / 3;
			Text.init( textProgress );
			progressPart -= textProgress;

			// if the user has selected a language, search in RMS and load the selected language
			int saveLanguage = Storage.getOption( Storage.OPTION_LANGUAGE );
			if ( saveLanguage >= 0 || Text.languageCount == 1 ) {
				Text.loadText( saveLanguage, textProgress );
				progressPart -= textProgress;
			}

			Dialog.loadResources( progressPart );

			// inform the Screen class that the Dialog has been loaded
			Screen.endProgress( true );
			final int dialogX = 0;
			final int dialogY = 0;

			// the user has not selected a language yet, therefore show the language selection
			if ( saveLanguage < 0 && Text.languageCount > 1 ) {
				Screen.fadeIn( 0, Dialog.COLOR_BOX_BACKGROUND[ Game.levelWorld ] );

				// The dialog position is packed as x in the upper 16 bits and y in the lower 16
				// bits.
				saveLanguage = Dialog.showLanguageSelection( null, ( dialogX << 16 ) | dialogY );
				Screen.fadeOut( false, Dialog.COLOR_BOX_BACKGROUND[ Game.levelWorld ], 0 );

				// save the selected language and load texts
				Storage.setOptionValue( Storage.OPTION_LANGUAGE, saveLanguage, 0, true, true );

				Text.loadText( saveLanguage, Screen.initProgress() );
				Screen.endProgress( true );
			} // endif (language selection)
			Screen.enableSuspend = true;

			/*
			 * Load sound setting.
			 */
			Screen.fadeIn( 0, Dialog.COLOR_BOX_BACKGROUND[ Game.levelWorld ] );

			// ask whether sound should be enabled
			if ( Dialog.choice( Text.STR_ENABLE_SOUND, Dialog.YES_NO, null, ( dialogX << 16 ) | dialogY ) == Text.STR_YES )
				// user wants to hear music and stuff
			{
				// enable sound
				Storage.optionSelections[ Storage.OPTION_SOUND ] = 0;
			}	// endif (sound)

			Screen.fadeOut( false, Dialog.COLOR_BOX_BACKGROUND[ Game.levelWorld ], 0 );

			/*
			 * Title screen.
			 */
			Sprite2Data titleSprite = Sprite2Data.load( "/title.s2", null, progressPart );
			DialogItem titleItem = new DialogItem();

			titleItem.initImageItem( 0, titleSprite, 1, 0 );
			titleItem.initDimensions( Screen.width );

			Screen.endProgress( true );

			// start menu music
			Dialog.playMenuMusic();

			titleItem.set( Entity.DISMISSABLE | Entity.CLR_BACK, true );

			Screen.setSoftkeyLabel( 0, -24 );
			
			int alignFlags;
			alignFlags = Entity.HCENTER | Entity.BOTTOM;
			// The alignment depends on whether the title sprite's box[3] is smaller than the
			// screen height.
			if ( titleSprite.box[ 3 ] < Screen.height )
				alignFlags = Entity.HCENTER | Entity.VCENTER;

			Screen.initScene( titleItem, alignFlags );
			Screen.fadeIn( 0, Screen.COLOR_TITLE_SPLASH );
			Screen.show( titleItem, 40, 1, Screen.SPLASH_TITLE_TIME );
			Screen.fadeOut( false, Screen.COLOR_TITLE_SPLASH, 0 );

			// discard title image and item
			titleItem = null;
			titleSprite = null;

			int menuResult = -1;

			// garbage collect before the main menu
			System.gc();

			/*
			 * Main loop: Menu screen and game.
			 */
			Screen.fadeIn( 0, Dialog.COLOR_BOX_BACKGROUND[ Game.levelWorld ] );

			// set when the player chose to retry the previous game
			boolean retryGamePlay = false;

			// The loop keeps going only while menuResult is Text.STR_PLAY, whether it came from the
			// menu or a retry.
			while ( true ) {
				if ( retryGamePlay ) {
					// skip the main menu if the result was a 'game retry' choice
					menuResult = Text.STR_PLAY;
				} // endif (game retry)
				else {
					menuResult = Dialog.showMainMenu();
				} // endif (game retry)

				// any choice other than playing leaves the main loop
				if ( menuResult != Text.STR_PLAY )
					break;

				retryGamePlay = false;
				Screen.fadeOut( true, Dialog.COLOR_BOX_BACKGROUND[ Game.levelWorld ], 0 );
				Game.loadResources( Screen.initProgress() );
				Screen.endProgress( true );

				Screen.fadeIn( 0, Game.WORLD_BACK_COLOR[ Game.levelWorld ] );
				Screen.show( Entity.game, 40, 1, 0 );
				Screen.setSoftkeyLabel( 0, -1 );
				Screen.setSoftkeyLabel( 1, -1 );
				Screen.fadeOut( true, Game.WORLD_BACK_COLOR[ Game.levelWorld ], 0 );

				// A completed game and game over both lead to the retry dialog, which is told whether
				// the game was won. Any other state returns to the menu.
				boolean gameWon = Game.levelState == Game.LEVEL_STATE_GAME_COMPLETE;
				if ( gameWon || Game.levelState == Game.LEVEL_STATE_GAME_OVER ) {
					Screen.fadeIn( 0, Game.WORLD_BACK_COLOR[ Game.levelWorld ] );
					retryGamePlay = Dialog.showGameOverRetry( gameWon );

					if ( !retryGamePlay ) {
						Screen.fadeOut( false, Game.WORLD_BACK_COLOR[ Game.levelWorld ], 0 );

						Dialog.initBackground();
						Screen.fadeIn( 0, Dialog.COLOR_BOX_BACKGROUND[ Game.levelWorld ] );

						// handles the setting and saving of new high scores
						if ( Game.handleHighScore() ) {
							Screen.fadeOut( false, Game.WORLD_BACK_COLOR[ Game.levelWorld ], 0 );

							// save high scores
							Game.saveHighScores( 0 );
							Screen.fadeIn( 0, Dialog.COLOR_BOX_BACKGROUND[ Game.levelWorld ] );
						}
					} // endif (retry)
					System.gc();

					// Saved game data is reloaded after every finished game, whether retried or
					// not.
					Game.loadGame();
				}	// endif (game over or passed)
				else {
					Screen.fadeIn( 0, Dialog.COLOR_BOX_BACKGROUND[ Game.levelWorld ] );
				}

			} // endwhile(!main menu exit)

			// fade out before exit
			Screen.fadeOut( false, Game.WORLD_BACK_COLOR[ Game.levelWorld ], 0 );

			// perhaps there are some unsaved data
			Storage.synchronizeData();

		} catch ( Exception e ) {
			e.printStackTrace();
			Screen.showError( e.toString() );
		}
		// This is reached both on normal exit and after an error was shown.
		notifyDestroyed();
	} // run()

} // Main
