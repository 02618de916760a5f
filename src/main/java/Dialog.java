import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class Dialog extends Entity
{

	static final int SCROLLBAR_WIDTH	= 8;
	static final int TITLE_UNDERLINE	= 2;

	static final int FRAME_COLOR	= 0x00ffffff;
	static final int FADE_COLOR		= 0x00000000;

	static final int CONTENTS_MARGIN		 = 6;
	static final int CONTENTS_MARGIN_X2	 = ( CONTENTS_MARGIN << 1 );

	// box
	static final int BOX_MARGIN		 = 6;		// distance between the box and the contents
	static final int BOX_MARGIN_X2	 = ( BOX_MARGIN << 1 );
	static final int FRAME_THICKNESS	 = 2;		// thickness of the frame in pixels
	static final int FRAME_THICKNESS_X2 = ( FRAME_THICKNESS << 1 );

	// animation states
	private static final int TRANSITION_START = 288;

	private static final boolean GUI_PARTICLES = true;

	
	private static final int MAX_NAME_LENGTH = 16;

	//-----------------------------------------------------------------------------
	//
	//		INSTANCE DATA
	//
	//-----------------------------------------------------------------------------
	// transition positions
	static final int DESTINATION			= 0;
	/**
	 * These are indices into the *Anim arrays. DESTINATION and ORIGIN are working slots rewritten
	 * by moveBox and scrolling; ON_SCREEN and COLLAPSED hold the fixed end states.
	 */
	static final int ORIGIN					= 1;
	static final int ON_SCREEN			= 2;
	static final int COLLAPSED			= 3;
	static final int POSITION_COUNT		= 4;
	static final int CONTENT_POSITION_COUNT	= 2;

	// current dialog box position
	int boxPosition						= ON_SCREEN;
	int initScreenModeChangeCount			= 0;


	int boxX;
	int boxY;
	int boxWidth;
	int boxHeight;
	int frameColor;
	int boxColor;
	int contentPos;

	int[] boxHeightAnim;
	int[] frameColorAnim;
	int[] backColorAnim;
	int[] contentPosAnim;

	// animation
	private int transitionFactor			= 0;

	private int contentTransitionFactor	= 0;

	private int itemSpacing				= 0;
	private int contentsWidth				= 0;
	private int contentsHeight			= 0;
	private int scrollVolume				= 0;

	private int selectedIndex;
	private int page						= 0;

	DialogItem[] items					= null;
	private DialogItem title				= null;

	private int leftCmd					= -1;
	private int rightCmd					= -1;

	private DialogItem resultItem			= null;
	private int result					= -1;

	Entity background					= null;


	//-----------------------------------------------------------------------------
	//
	//		STATIC STUFF
	//
	//-----------------------------------------------------------------------------

	private static int bgVelX = 500;
	private static int bgVelY = 200;

	private static final int SPRITE_BACK_TILES			= 0;
	private static final int SPRITE_BRICKS1			= 1;
	private static final int SPRITE_BRICKS2			= 2;
	private static final int SPRITE_BRICKS3			= 3;
	private static final int SPRITE_BRICKS4			= 4;
	private static final int SPRITE_LOGO				= 5;
	private static final int SPRITE_COUNT				= 6;

	private static final int SPRITE_BRICK_COUNT		= 4;

	private static Sprite2Data[] sprites		= null;

	//-----------------------------------------------------------------------------
	//
	//		DIALOG BOX AND TEXT COLORS
	//
	//-----------------------------------------------------------------------------

	private static final int ID_GAMEOVER_SPRITE		= 0;
	private static final int ID_GAMEOVER_MUSIC		= 1;

	/**
	 * Indexed by Game.levelWorld, like the scrollbar tables. There are four entries, so levelWorld
	 * must stay within 0..3.
	 */
	public static final int[] COLOR_BOX_BACKGROUND =
            {
                    0x114570, 0x3a5117, 0x801b15, 0x5e4c24
            };

	static final int SCROLLBAR_BACK_COLOR[] =
            {
                    0x00182A, 0x183100, 0x4A0800, 0x291808
            };

	static final int SCROLLBAR_COLOR1[] =
            {
                    0x0D6BA6, 0x527B29, 0xB51810, 0x7B6342
            };

	static final int SCROLLBAR_COLOR2[] =
            {
                    0x1081C8, 0x629432, 0xD71813, 0x947850
            };

	//-----------------------------------------------------------------------------
	//
	//		DIALOG MENUS
	//
	//-----------------------------------------------------------------------------

	static final int MORE_GAMES_MAIN_MENU_INDEX = 6;

	/**
	 * Entries are text indices that also serve as item ids; -1 leaves an empty slot.
	 */
	static final int MAIN_MENU[] =
			{
					Text.STR_PLAY,
					Text.STR_HELP,
					Text.STR_OPTIONS,
					Text.STR_HIGHSCORE,
					Text.STR_ACHIEVEMENTS,
					Text.STR_ABOUT,

					//more games
					-1,

					Text.STR_EXIT
			};

	private static final int PAUSE_MENU[] =
			{
					Text.STR_CONTINUE,
					Text.STR_HELP,
					Text.STR_OPTIONS,
					Text.STR_MAIN_MENU
			};

	private static final int PAUSE_MENU_TUTORIAL[] =
			{
					Text.STR_CONTINUE,
					Text.STR_TUTORIAL_SKIP,
					Text.STR_HELP,
					Text.STR_OPTIONS,
					Text.STR_MAIN_MENU
			};

	private static final int PAUSE_MENU_SIMPLE[] =
			{
					Text.STR_CONTINUE,
					Text.STR_HELP,
					Text.STR_MAIN_MENU
			};

	private static final int PAUSE_MENU_TUTORIAL_SIMPLE[] =
			{
					Text.STR_CONTINUE,
					Text.STR_TUTORIAL_SKIP,
					Text.STR_HELP,
					Text.STR_MAIN_MENU
			};

	private static final int DIFFICULTY_MENU[] =
			{
					Text.STR_EASY,
					Text.STR_NORMAL,
					Text.STR_HARD
			};

	private static final int RESUME_SAVED_GAME_MENU[] =
			{
					Text.STR_CONTINUE,
					Text.STR_NEWGAME
			};

	static final int YES_NO[] =
			{
					Text.STR_YES,
					Text.STR_NO
			};

	static final int NO_YES[] =
			{
					Text.STR_NO,
					Text.STR_YES
			};

	// last main menu selection
	private static int mainMenuSelection = 0;

	private static final int BACKGROUND_POS_SHIFT 	 = 4;
	private static final int BACKGROUND_VEL_RANGE	 = 3;

	private static int[] backgroundMap					 ;
	private static int backgroundTileMapWidth			 ;
	private static int backgroundTileMapHeight		 ;

	private static int backgroundPosX					 ;
	private static int backgroundPosY					 ;
	private static int backgroundUnitWidth			 ;
	private static int backgroundUnitHeight			 ;
	private static int backgroundVelX					 ;
	private static int backgroundVelY					 ;
	private static int backgroundVelXTarget			 ;
	private static int backgroundVelYTarget			 ;
	private static int backgroundTimer				 ;

	private static SceneParticles[] brickParticles		;

	private static int[] camRect = new int[ 6 ];

	//-----------------------------------------------------------------------------
	//
	//		LIFE CYCLE
	//
	//-----------------------------------------------------------------------------
	Dialog()
	{
		// The box arrays need all four positions, but contentPosAnim only uses DESTINATION and
		// ORIGIN.
		boxHeightAnim	= new int[ COLLAPSED + 1 ];
		frameColorAnim	= new int[ COLLAPSED + 1 ];
		backColorAnim	= new int[ COLLAPSED + 1 ];
		contentPosAnim	= new int[ CONTENT_POSITION_COUNT ];
	}

	//-----------------------------------------------------------------------------
	//
	//		STATIC METHODS
	//
	//-----------------------------------------------------------------------------

	static boolean isResourceLoaded()
	{
		// sprites serves as the load marker, and unloadResources clears it.
		return ( sprites != null );
	}


	static void loadResources( int progress )
			throws IOException
	{
		// load resources
		Storage s = Storage.loadPackage( "/menu", null, false, progress );

		sprites = new Sprite2Data[ SPRITE_COUNT ];
		s.getFiles( Storage.TYPE_SPRITE2, 0, sprites );

		Sound.loadSound( Game.MUSIC_MENU, s, 20 );
		Sound.loadSound( 16, s, 20 );

		initBackground();
	}


	static void initBackground()
	{
		// init background tile map
		if ( sprites == null )
		{
			return;
		}

		if ( sprites[ SPRITE_BACK_TILES ] != null )
		{
			// tile map
			backgroundUnitWidth		= ( ( sprites[ SPRITE_BACK_TILES ].box[ 2 ] << 4 ) );
			// Tile size and scroll position are in sixteenths of a pixel: << 4 here, >> 4 in
			// paintBackground.
			backgroundUnitHeight	= ( ( sprites[ SPRITE_BACK_TILES ].box[ 3 ] << 4 ) );
			// Two extra columns and rows cover partial tiles on both edges while scrolling. For
			// example, a 240 pixel screen with 32 pixel tiles gives 2 + 7 = 9 columns.
			backgroundTileMapWidth	= 2 + ( ( Screen.width ) / sprites[ SPRITE_BACK_TILES ].box[ 2 ] );
			backgroundTileMapHeight	= 2 + ( ( Screen.height ) / sprites[ SPRITE_BACK_TILES ].box[ 3 ] );

			int mapSize = ( backgroundTileMapWidth * backgroundTileMapHeight );
			// The map is reallocated only when its size changes, but it is always refilled with
			// Game.levelWorld.
			if ( backgroundMap == null
					|| backgroundMap.length != mapSize )
				backgroundMap = new int[ mapSize ];

			for ( int i = 0; i < backgroundMap.length; i++ )
			{
				backgroundMap[ i ] = Game.levelWorld;
			}
			backgroundVelX = 0;
			backgroundVelY = 0;
			backgroundTimer = 0;
		}

		if ( sprites[ SPRITE_BRICKS1 ] != null )
		{
			// particles
			if ( GUI_PARTICLES )
			{
				// Particle systems are created once and kept; later calls only recompute the
				// camera rect.
				if ( brickParticles == null )
				{
					brickParticles = new SceneParticles[ SPRITE_BRICK_COUNT ];

					for ( int i = 0; i < brickParticles.length; i++ )
					{
						brickParticles[i] = new SceneParticles();
						brickParticles[i].setType(SceneParticles.TYPE_MENU_BRICKS);
						brickParticles[i].create(16);
						brickParticles[i].setSprite(sprites[SPRITE_BRICKS1 + i], 0, false);
						brickParticles[i].drag = 245;
						brickParticles[i].animSpeed = 2;
						brickParticles[i].gravity = 3;
						brickParticles[i].setProperties(SceneParticles.FLAG_GRAVITY | SceneParticles.FLAG_TIMEOUT | SceneParticles.FLAG_DRAG | SceneParticles.FLAG_PLAY_FRAMES);
						brickParticles[i].setPosition(0, 0, true);
						brickParticles[i].enabled = true;
					}
				}

				// camera rect covering the entire screen
				camRect[ 2 ] = ( Screen.width << 8 ) / 48;
				// Entries 2 and 3 scale the screen size by 256 / 48; a 240 pixel width gives 1280.
				// Entries 4 and 5 are half of those.
				camRect[ 3 ] = ( Screen.height << 8 ) / 48;

				camRect[ 4 ] = camRect[ 2 ] >> 1;
				camRect[ 5 ] = camRect[ 3 ] >> 1;
			}
		}
	}


	static void unloadResources()
	{
		// unload resources
		sprites = null;

		Sound.unloadSound( 15, true );
		Sound.unloadSound( 16, true );

		// set for the unused sprites to be removed when running the GC
		backgroundMap	= null;
		// Cleared so the next initBackground builds particle systems from the newly loaded
		// sprites.
		brickParticles	= null;
	}


	//-----------------------------------------------------------------------------
	//	Initializes the dialog box by setting its properties. Also, initializes the position
	//  dependent variables to allow for several initializeDialogBox() calls while the game is running.
	//-----------------------------------------------------------------------------

	void initDialog( DialogItem[] items, DialogItem title,
					 int leftCmd, int rightCmd,
					 int attr, int spacing )
	{
		// Order matters. reset() runs first, then the new attributes are applied, and
		// initDimensions runs last because it needs the items and title.
		reset();

		// set the dialog properties
		set( attr, true );
		this.items = items;
		this.title = title;
		this.leftCmd = leftCmd;
		this.rightCmd = rightCmd;
		itemSpacing = spacing;

		// set the positions
		selectedIndex	= -1;
		// Dialogs with NO_ANIMATION or NO_BOX start fully shown. Others start collapsed, so
		// showDialog animates them in.
		boxPosition		= isAnyOf( NO_ANIMATION | NO_BOX ) ? ON_SCREEN : COLLAPSED;

		// compute remaining values
		initDimensions();
	}


	void initCaptionDialog( int textIdx, int leftCmd, int rightCmd, int attr )
	{
		DialogItem caption = new DialogItem();
		caption.initStringItem( 0, textIdx, ALIGN_CENTER );

		initDialog( new DialogItem[]{ caption }, null, leftCmd, rightCmd, attr, 0 );
	}


	static DialogItem createTitleItem( int textIdx )
	{
		DialogItem title = new DialogItem();
		title.initStringItem( 0, textIdx, ALIGN_CENTER );

		return title;
	}


	static int fullWrapWidth()
	{
		// Leaves the box margin and both contents margins on each side. For example, a 240 pixel
		// screen gives 240 - 2 * (6 + 12) = 204.
		return ( Screen.width ) - ( ( BOX_MARGIN + CONTENTS_MARGIN_X2 ) << 1 );
	}

	
	/**
	 * Height of the title band, including margins and underline; 0 without a title.
	 */
	int getTitlePixelHeight()
	{
		if (title != null)
			return title.getPixelHeight() + CONTENTS_MARGIN_X2 + TITLE_UNDERLINE;
		else
			return 0;
	}

	
	int getTitlePixelWidth()
	{
		if (title != null)
			return title.getPixelWidth() + CONTENTS_MARGIN_X2;
		else
			return 0;
	}


	//-----------------------------------------------------------------------------
	//	Sets the text box dimensions.
	//-----------------------------------------------------------------------------

	void initDimensions()
	{
		// Records the screen mode this layout was built for. update and showDialog redo the layout
		// when Screen.screenModeChangeCounter differs.
		initScreenModeChangeCount = Screen.screenModeChangeCounter;

		// check if any item must be wrapped and update the line wrapping width (in case the screen size
		// changed)
		int wrapWidth = fullWrapWidth();

		if ( title != null )
		{
			title.initDimensions(wrapWidth);
		}

		Screen.computeSoftSpace();

		final int titleHeight = getTitlePixelHeight() ;
		final int titleWidth = getTitlePixelWidth() ;
		// The logo test below must match the one in paint, which draws the logo only when it is at
		// most a quarter of the screen height.
		int contentY = Screen.top + Screen.softSpaceTop;

		// leave room for the logo
		if ( is( SHOW_LOGO )
				&& sprites[ SPRITE_LOGO ].box[ 3 ] <= ( Screen.height >> 2 ) )
		{
			contentY += sprites[ SPRITE_LOGO ].box[ 3 ] + BOX_MARGIN + FRAME_THICKNESS_X2;
		}

		// Without a soft key bar at the top or bottom, a plain margin is kept from that screen
		// edge instead.
		if (Screen.softSpaceTop == 0)
			contentY += CONTENTS_MARGIN;

		int displayHeight = Screen.bottom - Screen.softSpaceBottom;

		if (Screen.softSpaceBottom == 0)
			displayHeight -= CONTENTS_MARGIN;

		// display width / height
		displayHeight -= contentY;

		// variable initialization
		int stringHeight = displayHeight - FRAME_THICKNESS_X2 - titleHeight;
		int stringWidth = wrapWidth + CONTENTS_MARGIN_X2 ;
		int halfDisplayWidth = ( Screen.width >> 1 );

		// compute the dimensions of each item
		for ( int i = 0; i < items.length; i++ )
			if ( items[ i ] != null )
				items[ i ].initDimensions( wrapWidth );

		// compute contents width and height (items + borders)
		contentsHeight	= getContentsHeight( false );
		// getContentsHeight(false) sums item heights with spacing, while getContentsWidth(false)
		// takes the widest item.
		contentsHeight	+= CONTENTS_MARGIN_X2;
		contentsWidth	 = getContentsWidth( false ) ;
		contentsWidth	+= CONTENTS_MARGIN_X2;

		if (contentsWidth  < titleWidth)
			contentsWidth = titleWidth;

		// Unless MAXIMIZED is set, the box shrinks to fit its content but never below half the
		// screen width. With MAXIMIZED set it keeps the full available area.
		if (!is(MAXIMIZED)) {
			if (contentsWidth < stringWidth) {
				stringWidth = contentsWidth;
			}
			if (contentsHeight < stringHeight) {
				stringHeight = contentsHeight;
			}
			if (stringWidth < halfDisplayWidth) {
				stringWidth = halfDisplayWidth;
			}
		}

		// set dimensions
		frameColor	= FRAME_COLOR;
		boxColor	= COLOR_BOX_BACKGROUND[ Game.levelWorld ];
		boxHeight	= stringHeight + FRAME_THICKNESS_X2 + titleHeight;
		boxWidth	= stringWidth  + FRAME_THICKNESS_X2;

		// check if a scrollbar is necessary
		scrollVolume = contentsHeight - stringHeight;
		// scrollVolume is how far the content overhangs the inner area, and the scrollbar column is
		// added only in that case. With NO_SCROLLING set it is forced to 0, so there is no
		// scrolling and no bar.
		if ( scrollVolume > 0 && !is( NO_SCROLLING ) )
			boxWidth += SCROLLBAR_WIDTH;
		else
			scrollVolume = 0;

		// boxX is the left edge and boxY is the vertical centre of the display area; paintOverlay
		// relies on that.
		boxX = Screen.hMiddle - ( boxWidth >> 1 );
		boxY = contentY + ( displayHeight >> 1 );

		// center the content position
		contentPos = 0;

		// initialize animation data
		boxHeightAnim[ ON_SCREEN ] = boxHeightAnim[ DESTINATION ] = boxHeight;
		// COLLAPSED means zero height with both colours faded. ON_SCREEN and DESTINATION take the
		// computed values, so a later moveBox( ON_SCREEN ) grows toward them.
		boxHeightAnim[ COLLAPSED ] = 0;

		frameColorAnim[ ON_SCREEN ] = frameColorAnim[ DESTINATION ] = frameColor;
		frameColorAnim[ COLLAPSED ] = FADE_COLOR;

		backColorAnim[ ON_SCREEN ] = backColorAnim[ DESTINATION ] = boxColor;
		backColorAnim[ COLLAPSED ] = FADE_COLOR;

		contentPosAnim[ DESTINATION ] = contentPos;

		// Any running transition is dropped, and setBoxPos then snaps to the current boxPosition.
		transitionFactor		= 0;
		contentTransitionFactor	= 0;

		// update the page dimensions
		page = stringHeight - CONTENTS_MARGIN_X2 - Text.lineHeight[ 0 ];

		// Set the box starting location.
		setBoxPos( boxPosition );
		// page, set just above, is the view height less both margins and one text line. For
		// example, stringHeight 120, margins 12 and line height 16 give 92. The selection is then
		// scrolled again against the new sizes.
		scrollToItem( selectedIndex, false );

		set( DIMENSIONS_INITIALIZED, true );
	}


	//-----------------------------------------------------------------------------
	//	Sets the dialog box position, setting all position dependent variables to the right values.
	//-----------------------------------------------------------------------------

	void setBoxPos( int boxPos )
	{
		// Jumps to a position without animating and cancels any running transition.
		boxHeight	= boxHeightAnim[ boxPos ];
		frameColor	= frameColorAnim[ boxPos ];
		boxColor	= backColorAnim[ boxPos ];

		transitionFactor = 0;

		// set the new position
		boxPosition = boxPos;
	}


	//-----------------------------------------------------------------------------
	// Animates the dialog box to a destination position.
	//-----------------------------------------------------------------------------
	void moveBox( int boxPos )
	{
		// set up origin position
		boxHeightAnim[ ORIGIN ]		= boxHeight;
		// The current values, possibly mid-transition, become ORIGIN, so a reversal continues from
		// wherever the box is.
		frameColorAnim[ ORIGIN ]	= frameColor;
		backColorAnim[ ORIGIN ]		= boxColor;

		// set up destination position
		boxHeightAnim[ DESTINATION ]	= boxHeightAnim[ boxPos ];
		frameColorAnim [ DESTINATION ]	= frameColorAnim[ boxPos ];
		backColorAnim[ DESTINATION ]	= backColorAnim[ boxPos ];

		// start the transition
		transitionFactor = TRANSITION_START;

		// set new final position
		boxPosition = boxPos;
	}


	void destroy()
	{
		// INVISIBLE is set only once. The call then spins with Thread.yield and does not return
		// until INACTIVE is set; if INVISIBLE was already set, it returns at once.
		if ( !is( INVISIBLE ) )
		{
			set( INVISIBLE, true );

			while ( !is( INACTIVE ) )
				Thread.yield();
		}
	}


	//-----------------------------------------------------------------------------
	//	Finishes the dialog box.
	//-----------------------------------------------------------------------------

	void finishDialog( boolean remove )
	{
		// With LEAVE_UNUSED_COMMANDS set, a softkey is cleared only when the dialog has a command
		// for it.
		boolean leaveUnusedCommands = is( LEAVE_UNUSED_COMMANDS );

		// remove the softkeys
		if ( !leaveUnusedCommands || leftCmd != -1 )
			Screen.setSoftkeyLabel( 0, -1 );

		if ( !leaveUnusedCommands || rightCmd != -1 )
			Screen.setSoftkeyLabel( 1, -1 );

		// The mask includes END_DIALOG, so a second call does not restart the collapse.
		if ( !isAnyOf( END_DIALOG | NO_ANIMATION ) )
		{
			// move out of the screen
			moveBox( COLLAPSED );
			set( END_DIALOG, true );

			if ( remove )
				Screen.show( this, 40, 1, 0 );
		}

		if ( remove
				&& result != -1 )
			Screen.resetKeyClickedState();
	}


	int showDialog( boolean show, int delay )
	{
		// result is cleared so a value from an earlier showing is not returned. The return value
		// is whatever endDialog stored by the time Screen.show returns.
		result = -1;

		if ( initScreenModeChangeCount != Screen.screenModeChangeCounter )
		{
			initDimensions();
			initBackground();
		}

		// initialize the camera intervals, if necessary
		if ( background == null
				&& !is( NO_BACKGROUND ) )
		{
			// Maps the camera rect to the entire screen.
			Game.currentCameraRect = camRect;
			Game.currentCameraX = 0;
			Game.currentCameraY = 0;
		}

		// add the dialog box to the draw list
		set( END_DIALOG, false );

		// Always animates toward ON_SCREEN, starting from COLLAPSED or from wherever a previous
		// finishDialog left the box.
		moveBox( ON_SCREEN );

		if ( show )
		{
			Screen.resetKeyClickedState();
			Screen.show( this, 40, 1, delay );
		}

		return result;
	}


	//-----------------------------------------------------------------------------
	//	Finishes the dialog and sets a result for other objects to see.
	//-----------------------------------------------------------------------------
	void endDialog( DialogItem resultItem, int result )
	{
		// set the result members and signal the dialog to be finished
		this.resultItem	= resultItem;
		this.result		= result;

		// initiate the soft exit
		set( INVISIBLE, true );
	}


	int getResult()
	{
		return result;
	}


	DialogItem getResultItem()
	{
		return resultItem;
	}


	DialogItem getSelectedItem()
	{
		return ( selectedIndex >= 0 ? items[ selectedIndex ] : null );
	}


	int getSelectedIndex()
	{
		return selectedIndex;
	}


	/**
	 * Deselects the current item first. A negative index or a null item clears the selection; only
	 * items with SELECTABLE become selected.
	 */
	void setSelectedIndex( int index, boolean animate )
	{
		// unselect the current item
		if ( selectedIndex >= 0 )
			items[ selectedIndex ].select( false );

		// set the parameter index as the new selected item
		if ( index >= 0
				&& items[ index ] != null )
		{
			// only selectable items can be selected
			if ( items[ index ].is( SELECTABLE ) )
			{
				// select the new item
				items[ index ].select( true );
				selectedIndex = index;

				// scroll to the new selected item
				scrollToItem( index, animate );
			}
		}
		else
		{
			selectedIndex = -1;	// no item is selected
		}
	}


	/**
	 * Sums the widths or heights of non-null items before maxIndex. Spacing is added only once
	 * offset is non-zero. For example, heights 20 and 30 with spacing 4 give 54 for maxIndex 2.
	 */
	private int getItemOffset( int maxIndex, boolean horizontal )
	{
		int offset = 0;

		for ( int i = 0; i < maxIndex; i++ )
		{
			if ( items[ i ] != null )
			{
				// add the spacing between items
				if ( offset != 0 )
					offset += itemSpacing;

				// add the dimension of the current item
				offset += ( horizontal ? items[ i ].getPixelWidth() : items[ i ].getPixelHeight() );
			}
		}

		return offset;
	}


	/**
	 * Returns how far contentPos must move for the item to be in view; a negative value moves the
	 * content up. It uses the ON_SCREEN height, so an ongoing collapse does not change the result.
	 * A null item gives 0.
	 */
	private int getScrollDistance( int index )
	{
		int distance = 0;

		if ( items[ index ] != null )
		{
			// get the size of the scrollable area (box size minus margins and title)
			int boxInnerHeight = ( boxHeightAnim[ ON_SCREEN ] ) - getTitlePixelHeight() - CONTENTS_MARGIN_X2 - FRAME_THICKNESS_X2;

			// get the dimensions and offset of the newly selected item
			int itemHeight = items[ index ].getPixelHeight();
			// itemY is measured from the scroll target, not the animated contentPos, so a scroll
			// started mid-animation is relative to where the content is heading.
			int itemY = contentPosAnim[ DESTINATION ] + getItemOffset( index, false );

			// With CENTER_SELECTED, which initMenu adds, the item is always centred. For
			// example, inner height 100, item height 20, spacing 0 and itemY 70 give
			// (100 - 20) / 2 - 70 = -30.
			if ( is( CENTER_SELECTED ) )
			{
				// if it's the first selection, just center it, otherwise, center the scroll point
				distance =	( ( ( boxInnerHeight - itemHeight ) >> 1 )
						- ( index == 0 ? 0 : itemSpacing ) )
						- itemY;
			}
			else
			{
				// box (view) boundaries
				final int boxTop = 0;
				final int boxBottom = boxInnerHeight;

				// Otherwise the content scrolls only as much as needed. An item above the view, or
				// taller than it, is aligned to the top. An item ending below the view is aligned
				// to the bottom. A fully visible item gives 0.
				if ( itemY < boxTop
						|| itemHeight > boxBottom )
				{
					// the box is above the area or larger than the box, scroll it to the top
					distance = -itemY;	// item top to box top
				}
				else
				{
					if ( itemY + itemHeight > boxBottom )
					{
						// scroll the item to the bottom of the box
						distance = ( boxBottom - itemHeight ) - itemY;	// item bottom to box bottom
					}
				}
			}
		}

		return distance;
	}


	void scrollToItem( int index, boolean animate )
	{
		if ( index >= 0 )
		{
			// ge the scroll distance the item needs to be shown and apply it to the content offset
			int scrollDistance = getScrollDistance( index );
			// The absolute target is clamped to the range -scrollVolume to 0, so the content never
			// scrolls past either end; with scrollVolume 40, a target of -60 becomes -40. A
			// negative index does nothing.
			scrollDistance += contentPosAnim[ DESTINATION ];

			// limit the value to the scrollable area
			if ( scrollDistance < -scrollVolume )
				scrollDistance = -scrollVolume;
			else if ( scrollDistance > 0 )
				scrollDistance = 0;

			if ( animate )
			{
				// animate the scroll to get to the scroll point
				contentPosAnim[ ORIGIN ]		= contentPos;
				contentPosAnim[ DESTINATION ]	= scrollDistance;

				contentTransitionFactor			= TRANSITION_START;
			}
			else
			{
				contentPos = scrollDistance;
			}
		}
	}


	/**
	 * Moves the scroll target by one page, clamped like scrollToItem. "up" subtracts the page,
	 * which moves the content up to reveal what lies below. It does nothing when there is no
	 * scroll volume.
	 */
	void scrollPage( boolean up )
	{
		if ( scrollVolume > 0 )
		{
			// Starting from the previous target rather than contentPos lets repeated presses add
			// up while an animation is still running.
			int scrollTarget = contentPosAnim[ DESTINATION ];

			// get the scroll value
			if ( up )
			{
				scrollTarget -= page;
				if ( scrollTarget < -scrollVolume )
					scrollTarget = -scrollVolume;
			}
			else
			{
				scrollTarget += page;
				if ( scrollTarget > 0 )
					scrollTarget = 0;
			}

			// set up the target and start the transition
			contentPosAnim[ ORIGIN ]		= contentPos;
			contentPosAnim[ DESTINATION ]	= scrollTarget;
			contentTransitionFactor			= TRANSITION_START;
		}
	}


	/**
	 * Moves to the next or previous item that is non-null and has SELECTABLE. At either end it
	 * wraps only with WRAP_SELECTION, which initMenu and choice always add; otherwise the selection
	 * stays.
	 */
	void menuSelect( boolean forward )
	{
		if ( forward )
		{
			// get the next item
			int last = selectedIndex + 1;
			while ( last < items.length
					&& ( items[ last ] == null
					|| !items[ last ].is( SELECTABLE ) ) )
				last++;

			// scroll or rotate the menu
			if ( last < items.length
					&& items[ last ] != null )
			{
				setSelectedIndex( last, true );
				return;
			}
			if ( is( WRAP_SELECTION ) )
			{
				// select the first item
				last = 0;
				while ( last < items.length
						&& ( items[ last ] == null
						|| !items[ last ].is( SELECTABLE ) ) )
					last++;

				if ( last < items.length
						&& items[ last ] != null )
				{
					setSelectedIndex( last, true );
					return;
				}
			}
		}
		else
		{
			int last = selectedIndex - 1;
			while ( last >= 0
					&& ( items[ last ] == null
					|| !items[ last ].is( SELECTABLE ) ) )
				last--;

			if ( last >= 0
					&& items[ last ] != null )
			{
				setSelectedIndex( last, true );
				return;
			}
			if ( is( WRAP_SELECTION ) )
			{
				// select the last item
				last = items.length - 1;
				while ( last >= 0
						&& ( items[ last ] == null
						|| !items[ last ].is( SELECTABLE ) ) )
					last--;

				if ( last >= 0
						&& items[ last ] != null )
				{
					setSelectedIndex( last, true );
					return;
				}
			}
		}
	}


	/**
	 * Works like menuSelect, with one difference: if the next selectable item is at least a page
	 * away and the dialog lacks ALWAYS_SELECT, it scrolls a page instead. When no further item
	 * exists, the remaining content is scrolled before any wrap.
	 */
	void scrollSelect( boolean forward )
	{
		if ( forward )
		{
			int last = selectedIndex + 1;
			while ( last < items.length
					&& ( items[ last ] == null
					|| !items[ last ].is( SELECTABLE ) ) )
				last++;

			if ( last < items.length
					&& items[ last ] != null )
			{
				// check if scrolling is necessary, scroll the content if its an item
				int distance = getScrollDistance( last );
				if ( !is( ALWAYS_SELECT )
						&& Math.abs( distance ) >= page )
				{
					scrollPage( forward );
					return;
				}

				// select the next item
				setSelectedIndex( last, true );
				return;
			}

			// The content has not yet reached the bottom.
			if ( contentPosAnim[ DESTINATION ] > -scrollVolume )
			{
				// scroll the content of the non-selectable items
				scrollPage( forward );
				return;
			}

			if ( is( WRAP_SELECTION ) )
			{
				// select the first item
				last = 0;
				while ( last < items.length
						&& ( items[ last ] == null
						|| !items[ last ].is( SELECTABLE ) ) )
					last++;

				if ( last < items.length
						&& items[ last ] != null )
				{
					setSelectedIndex( last, true );
					return;
				}
			}
		}
		else
		{
			int last = selectedIndex - 1;
			while ( last >= 0
					&& ( items[ last ] == null
					|| !items[ last ].is( SELECTABLE ) ) )
				last--;

			if ( last >= 0
					&& items[ last ] != null )
			{
				// check if scrolling is necessary
				int distance = getScrollDistance( last );
				if ( !is( ALWAYS_SELECT )
						&& Math.abs( distance ) >= page )
				{
					scrollPage( forward );
					return;
				}

				setSelectedIndex( last, true );
				return;
			}

			// The content has not yet reached the top.
			if ( contentPosAnim[ DESTINATION ] < 0 )
			{
				// scroll the content
				scrollPage( forward );
				return;
			}

			if ( is( WRAP_SELECTION ) )
			{
				// select the last item
				last = items.length - 1;
				while ( last >= 0
						&& ( items[ last ] == null
						|| !items[ last ].is( SELECTABLE ) ) )
					last--;

				if ( last >= 0
						&& items[ last ] != null )
				{
					setSelectedIndex( last, true );
					return;
				}
			}
		}
	}


	/**
	 * With total set, widths are summed with spacing; otherwise the widest item is taken. Null
	 * items are ignored, and an empty array gives 0.
	 */
	private int getContentsWidth( boolean total )
	{
		int width = 0;
		int itemWidth = 0;

		for ( int i = 0; i < items.length; i++ )
		{
			if ( items[ i ] != null )
			{
				itemWidth = items[ i ].getPixelWidth();

				if ( total )
				{
					// add spacing between items
					if ( width != 0 )
						width += itemSpacing;

					// add the item width
					width  += itemWidth;
				}
				else
				{
					// store the widest item
					if ( itemWidth > width )
						width = itemWidth;
				}
			}
		}

		return width;
	}


	/**
	 * The flag works the other way round from getContentsWidth: false sums heights with spacing,
	 * and true takes the tallest item.
	 */
	private int getContentsHeight( boolean total )
	{
		int height = 0;
		int itemHeight = 0;

		for ( int i = 0; i < items.length; i++ )
		{
			if ( items[ i ] != null )
			{
				// get the item height
				itemHeight = items[ i ].getPixelHeight();

				if ( total )
				{
					// store the tallest item
					if ( itemHeight > height )
						height = itemHeight;
				}
				else
				{
					// add spacing between items
					if ( height != 0 )
						height += itemSpacing;

					// add the item height
					height += itemHeight;
				}
			}
		}

		return height;
	}


	void update()
	{
		// check if the screen mode has changed to update the dialog box dimensions
		if ( initScreenModeChangeCount != Screen.screenModeChangeCounter )
		{
			initDimensions();
			initBackground();
		}

		// update the background animation
		updateBackground();

		// animate the main dialog box
		if ( transitionFactor > 0 )
		{
			// increment the transition factor (the decrement is intentional)
			transitionFactor -= 32;
			// Each frame takes 32 off the factor. TRANSITION_START is 288, so the first step lands
			// exactly on 256, which counts as fully at ORIGIN. The factor then reaches 0 after
			// nine steps: 288, 256, ..., 32, 0.
			if ( transitionFactor < 0 )
				transitionFactor = 0;

			// compute the intermediate values
			final int middlePoint = transitionFactor == 256 ? 256 : Entity.getRestitutedValue2( transitionFactor );

			// The transition also ends as soon as the eased value reaches 0, even if the factor
			// itself is not yet 0.
			if ( middlePoint == 0 )
				transitionFactor = 0;

			if ( !is( NO_BOX ) )
			{
				// middlePoint is the ORIGIN weight out of 256: 256 gives the origin and 0 the
				// destination. For example, origin 100, destination 0 and middlePoint 64 give
				// (6400 + 0) >> 8 = 25. A value that already equals its destination is left
				// untouched.
				if ( boxHeight != boxHeightAnim[ DESTINATION ] )
					boxHeight	= ( ( boxHeightAnim[ ORIGIN ] * middlePoint ) + ( boxHeightAnim[ DESTINATION ] * ( 256 - middlePoint ) ) ) >> 8;

				if ( frameColor != frameColorAnim[ DESTINATION ] )
					frameColor	= Entity.blendColors( frameColorAnim[ ORIGIN ], frameColorAnim[ DESTINATION ], middlePoint );

				if ( boxColor != backColorAnim[ DESTINATION ] )
					boxColor	= Entity.blendColors( backColorAnim[ ORIGIN ], backColorAnim[ DESTINATION ], middlePoint );
			}
		}

		// animate the content offset value
		if ( contentTransitionFactor > 0 )
		{
			// increment the transition factor (the decrement is intentional)
			contentTransitionFactor -= 32;
			if ( contentTransitionFactor < 0 )
				contentTransitionFactor = 0;

			// compute the intermediate point
			if ( contentPos != contentPosAnim[ DESTINATION ] )
			{
				// This is the same easing as the box, with 256 on the first step after a start, so
				// the content begins exactly at ORIGIN.
				final int middlePoint = contentTransitionFactor == 256 ? 256 : Entity.getRestitutedValue2( contentTransitionFactor );

				// contentPos moves from ORIGIN toward DESTINATION. For example, ORIGIN 0,
				// DESTINATION -40 and middlePoint 128 give -20.
				contentPos = ( ( contentPosAnim[ ORIGIN ] * middlePoint ) + ( contentPosAnim[ DESTINATION ] * ( 256 - middlePoint ) ) ) >> 8;
			}
		}

		// Items and keys are handled only while END_DIALOG is clear; finishDialog sets it and
		// showDialog clears it. While it is set, INVISIBLE is set once the collapse transition
		// reaches 0.
		if ( !is( END_DIALOG ) )
		{
			// update all dialog items
			for ( int i = 0; i < items.length; i++ )
				if ( items[ i ] != null )
					items[ i ].update( this );

			// dialog box controls
			boolean rootDialog = ( this == Screen.rootEntity );

			if ( rootDialog )
			{
				// update the dialog box in the instance of the root dialog
				int commands = Screen.getKeysClicked();
				if ( commands != 0 )
				{
					// Only the first matching key group is acted on per frame, in this order: left
					// command, right command, forward, backward, then the -12 and -13 results.
					// Those last two also need HAS_NEXT and HAS_PREVIOUS.
					if ( ( commands & Screen.KEY_MENU_LEFTSOFT_BIT ) != 0 )
					{
						if ( this.leftCmd != -1 )
							endDialog( selectedIndex < 0 ? null : items[ selectedIndex ], this.leftCmd );
					}
					else if ( ( commands & Screen.KEY_MENU_RIGHTSOFT_BIT ) != 0 )
					{
						if ( this.rightCmd != -1 )
							endDialog( selectedIndex < 0 ? null : items[ selectedIndex ], this.rightCmd );
					}
					else if ( ( commands & Screen.KEY_MENU_DOWN_BIT ) != 0 )
					{
						scrollSelect( true );
					}
					else if ( ( commands & Screen.KEY_MENU_UP_BIT ) != 0 )
					{
						scrollSelect( false );
					}
					else if ( ( commands & Screen.KEY_MENU_RIGHT_BIT ) != 0
							&& is( HAS_NEXT ) )
					{
						endDialog( selectedIndex < 0 ? null : items[ selectedIndex ], -12 );
					}
					else if ( ( commands & Screen.KEY_MENU_LEFT_BIT ) != 0
							&& is( HAS_PREVIOUS ) )
					{
						endDialog( selectedIndex < 0 ? null : items[ selectedIndex ], -13 );
					}
				}

				// check if the command index is set by an item
				int command = 0;

				boolean leaveUnusedCommands = is( LEAVE_UNUSED_COMMANDS );

				int leftCmd;
				// When the selected item's own command is not -1, it overrides the dialog's
				// command for the softkey label and the back check below. The keys above always
				// use the dialog's own commands.
				if ( selectedIndex >= 0 && items[ selectedIndex ].getLeftCmd() != -1 )
					leftCmd = items[ selectedIndex ].getLeftCmd();
				else
					leftCmd = this.leftCmd;

				if ( !leaveUnusedCommands || leftCmd != -1 )
					Screen.setSoftkeyLabel( 0, leftCmd );

				// command becomes non-zero when either effective softkey is -23, and
				// KEY_BACK_BIT then ends the dialog with -23.
				command |= ( leftCmd == -23 ? 1 : 0 );

				int rightCmd;
				if ( selectedIndex >= 0 && items[ selectedIndex ].getRightCmd() != -1 )
					rightCmd = items[ selectedIndex ].getRightCmd();
				else
					rightCmd = this.rightCmd;

				if ( !leaveUnusedCommands || rightCmd != -1 )
					Screen.setSoftkeyLabel( 1, rightCmd );

				command |= ( rightCmd == -23 ? 1 : 0 );

				// check if the back command was selected
				if ( command != 0
						&& ( commands & Screen.KEY_BACK_BIT ) != 0 )
					endDialog( selectedIndex < 0 ? null : items[ selectedIndex ], -23 );
			}
		}
		else
		{
			// remove dialog from delayed display list
			if ( transitionFactor == 0 )
			{
				set( INVISIBLE, true );
			}
		}
	}


	void paint( Graphics g )
	{
		if ( background != null )
		{
			background.paint( g );
			background.paintOverlay( g );
		}
		else
		{
			if ( !is( NO_BACKGROUND ) )
				paintBackground( g );
			else
				Screen.clear( g, getBackColor() );

			if ( !is( NO_FALLING_BRICKS ) )
				paintParticles( g, 0 );

			// paint the logo, but no taller than 1/4 of the screen height
			if ( is( SHOW_LOGO ) &&
					( sprites[ SPRITE_LOGO ].box[ 3 ] <= ( Screen.height ) >> 2 ) )
			{
				// This uses the same quarter-height limit as initDimensions, so the space reserved
				// there matches what is drawn. The logo band gets a frame line above and below.
				final int logoHeight = sprites[ SPRITE_LOGO ].box[ 3 ];
				int logoY = Screen.top + ( Screen.softSpaceTop == 0 ? CONTENTS_MARGIN : Screen.softSpaceTop );

				g.setColor( FRAME_COLOR );
				g.fillRect( Screen.left, logoY, Screen.width, FRAME_THICKNESS );

				logoY += FRAME_THICKNESS;
				g.fillRect( Screen.left, logoY + logoHeight, Screen.width, FRAME_THICKNESS );
				g.setColor( COLOR_BOX_BACKGROUND[ Game.levelWorld ] );
				g.fillRect( Screen.left, logoY, Screen.width, logoHeight );

				sprites[ SPRITE_LOGO ].paint( g, Screen.hMiddle - ( sprites[ SPRITE_LOGO ].box[ 2 ] >> 1 ), logoY, 1, 0 );
			}

			if ( !is( NO_FALLING_BRICKS ) )
				paintParticles( g, 1 );
		}
	}


	void paintOverlay( Graphics g )
	{
		final int frameColor = getColor();

		// get the color to use base on the fade factor
		final int fadeColor = getShadowColor();

		// adjust the box's corner
		int boxX = this.boxX;
		// boxY holds the vertical centre. The top edge comes from the current animated height, so
		// the box collapses toward its middle.
		int boxY = this.boxY - ( this.boxHeight >> 1 );
		int boxWidth = this.boxWidth;
		int boxHeight = this.boxHeight;

		// draw the box outline
		if ( !is( NO_BOX ) )
			Screen.drawFramedBox( g, boxX, boxY, boxWidth, boxHeight, FRAME_THICKNESS, boxColor, frameColor );

		// adjust the position and dimensions
		boxX += FRAME_THICKNESS;
		boxY += FRAME_THICKNESS;

		boxWidth -= FRAME_THICKNESS_X2;
		boxHeight -= FRAME_THICKNESS_X2;

		int centerX = ( boxX + ( boxWidth >> 1 ) );
		int textX1 = boxX + CONTENTS_MARGIN;
		int textX2;
		int textY = 0;
		// Content is placed from the ON_SCREEN height, not the animated one, so it stays still
		// while the box grows or shrinks and is only revealed by the clip.
		int contentY = this.boxY - ( boxHeightAnim[ ON_SCREEN ] >> 1 ) + FRAME_THICKNESS;

		Screen.pushClip( g, boxX, boxY, boxWidth, boxHeight );

		// paint the title before the scrollable items
		if ( title != null )
		{
			// get the dimensions of the current title
			final int titleHeight = getTitlePixelHeight();

			// draw the title line
			g.setColor( frameColor );
			g.fillRect( boxX, contentY + titleHeight - TITLE_UNDERLINE, boxWidth , TITLE_UNDERLINE );
			
			// calculate the center of the title's text
			textX2 = ( title.is( ALIGN_CENTER ) ? centerX : textX1 );
			textY		 = contentY + CONTENTS_MARGIN;

			// paint the title itself
			final int titleX = ( title.is( ALIGN_CENTER )
									? centerX
									: textX1 );

			title.paint( g, titleX, textY, frameColor, fadeColor );

			// update the position members
			contentY	+= titleHeight;
			boxHeight	-= titleHeight;
			boxY		+= titleHeight;
		}

		if ( scrollVolume > 0 )
		{
			// leave room for the scrollbar
			boxWidth -= SCROLLBAR_WIDTH;

			// get the scroll bar dimension for the scroll thumb
			final int rawThumbHeight = ( ( boxHeight * boxHeight ) / contentsHeight ) - TITLE_UNDERLINE;
			// Thumb height is the inner height scaled by visible over total content, less 2, and
			// at least 1. For example, inner height 100 and contentsHeight 200 give 100 * 100 /
			// 200 - 2 = 48.
			int scrollThumbHeight = ( rawThumbHeight <= 0 ? 1 : rawThumbHeight );

			// compute the scroll thumb's position
			int ty =  -( contentPos * ( boxHeight - scrollThumbHeight - TITLE_UNDERLINE ) );
			// contentPos runs from 0 down to -scrollVolume, so ty runs from 0 to the free track
			// length. scrollVolume is above 0 here, so the division is defined. For example,
			// contentPos -20, scrollVolume 40 and track 100 - 48 - 2 = 50 give ty 25.
			ty /= scrollVolume;

			// draw the scrollbar
			g.setColor( SCROLLBAR_BACK_COLOR[Game.levelWorld] );
			int sx = boxX + boxWidth;

			g.fillRect(sx, boxY, SCROLLBAR_WIDTH, boxHeight);

			g.setColor(Screen.anim == 0 ? SCROLLBAR_COLOR1[Game.levelWorld]
					: SCROLLBAR_COLOR2[Game.levelWorld]);
			g.fillRect(sx + 1,
					boxY + ty + 1, SCROLLBAR_WIDTH - 2, scrollThumbHeight);
		}

		// paint the scrollable items
		Screen.clipRect( g, boxX, boxY, boxWidth, boxHeight );
		// From here on the clip excludes the title band and the scrollbar column.
		contentY += contentPos + CONTENTS_MARGIN;

		// draw all the menu items
		g.setColor( frameColor );
		for ( int i = 0; i < items.length; i++ )
		{
			if ( items[ i ] != null )
			{
				// get the item dimensions
				final int itemHeight 	= items[ i ].getPixelHeight();

				// paint by clipping incomplete items
				if ( ( contentY + itemHeight ) > Screen.clipTop )
				{
					// Items fully above the clip are skipped but still advance contentY. The first
					// item starting at or below the clip bottom ends the loop, because later items
					// lie lower still.
					if ( contentY >= Screen.clipBottom )
						break;

					// calculate the center of the item's text
					textX2 = ( items[ i ].is( ALIGN_CENTER ) ? centerX : textX1 );
					items[i].paint( g, ( textX2 ), contentY, frameColor, fadeColor );
				}

				// update the y screen coordinates of the item
				contentY += itemHeight + itemSpacing;
			}
		}

		Screen.popClip( g, true );
	}


	boolean mustScroll()
	{
		return scrollVolume != 0;
	}

	
	/**
	 * The size comes only from the background entity; without one it is 0.
	 */
	int getWidth()
	{
		return background != null ? background.getWidth() : 0 ;
	}

	
	int getHeight()
	{
		return background != null ? background.getHeight() : 0 ;
	}


	int getColor()
	{
		return frameColor;
	}


	/**
	 * A relayout is needed if the dialog or any item lacks DIMENSIONS_INITIALIZED, which
	 * initDimensions sets when it finishes. Items get progress 0, and the progress bar advances
	 * only once here.
	 */
	void optionChanged( int id, int optionIndex, int progress )
	{
		// must redo the screen size
		boolean redoSize = !is( DIMENSIONS_INITIALIZED );

		// change the items of the menu
		for ( int i = 0; i < items.length; i++ )
		{
			if ( items[ i ] != null )
			{
				items[ i ].optionChanged( id, optionIndex, 0 );
				redoSize |= !items[ i ].is( DIMENSIONS_INITIALIZED );
			}
		}

		// OPTION_ROTATE_SCREEN rebuilds the background tile map, OPTION_LANGUAGE forces a
		// relayout, and OPTION_VIBRATION vibrates for 500.
		if ( id == Storage.OPTION_ROTATE_SCREEN )
		{
			redoSize = true;
			initBackground();
		}
		else if ( id == Storage.OPTION_LANGUAGE )
		{
			redoSize = true;
		}
		else if ( id == Storage.OPTION_VIBRATION )
		{
			Screen.vibrate( 500 );
		}

		// notify the background
		if ( background != null )
			background.optionChanged( id, optionIndex, 0 );

		// update all the dimensions
		if ( redoSize )
			initDimensions();

		Screen.advanceProgress( progress );
	}


	//-----------------------------------------------------------------------------
	//	Plays the dialog beep sound.
	//-----------------------------------------------------------------------------
	void beep()
	{
		// Sound 16 plays only when OPTION_SOUND is on and either sound 15 is not loaded or IN_GAME
		// is set.
		if ( Storage.isOptionOn( Storage.OPTION_SOUND )
				&& ( !Sound.isLoaded( 15 )
				|| is( IN_GAME ) ) )
			Sound.play( 16, true, 0 );
	}


	//-----------------------------------------------------------------------------
	//	Initializes a menu dialog.
	//-----------------------------------------------------------------------------
	void initMenu( final int[] itemsIdx, DialogItem title, int cmd, int dialogAttr )
	{
		// create the items
		DialogItem items[] = new DialogItem[ itemsIdx.length ];
		// A negative entry leaves a null slot, so item indices keep matching positions in itemsIdx.
		// Entry Text.STR_MG_TITLE is also left out when Screen.mgSetup is 0. MAIN_MENU holds -1 at
		// MORE_GAMES_MAIN_MENU_INDEX, so that slot is always null here.
		for ( int i = 0; i < itemsIdx.length; i++ )
		{
			// create the item
			if ( itemsIdx[ i ] >= 0
				 && !( itemsIdx[ i ] == Text.STR_MG_TITLE
					  && Screen.mgSetup == 0 ) )
			{
				items[ i ] = new DialogItem();
				items[ i ].initStringItem( itemsIdx[ i ], itemsIdx[ i ], SELECTABLE | ALIGN_CENTER );
				items[ i ].setCommands( -24, -1 );
			}
			else
				items[ i ] = null;
		}

		// ALWAYS_SELECT, WRAP_SELECTION and CENTER_SELECTED are always added. Together they give
		// direct selection without paging, wrap-around, and centred scrolling.
		initDialog( items, title,
				-1, cmd,
				dialogAttr | ALWAYS_SELECT | WRAP_SELECTION | CENTER_SELECTED,
				0 );

		// Starts at index 0. If slot 0 is null or not selectable, nothing is selected.
		setSelectedIndex( 0, false );
	}


	//-----------------------------------------------------------------------------
	//	Shows the main menu.
	//-----------------------------------------------------------------------------
	static int showMainMenu()
			throws IOException
	{
		// main menu dialog attributes
		int dialogAttr = SHOW_LOGO;

		if ( !isResourceLoaded() )
		{
			loadResources( Screen.initProgress() );
			Screen.endProgress( true );
		}

		// The tile map is rebuilt each time the menu opens, so it matches the current
		// Game.levelWorld.
		initBackground();

		// reset the view track
		Screen.viewTrack = null;

		// create and initialize the dialog
		Dialog menu			= new Dialog();

		playMenuMusic();

		boolean initDialog		= true;
		int resultSelection;
		int dialogResult;

		do
		{
			// Any result other than -24 leaves resultSelection at Text.STR_EXIT and leads to the
			// quit confirmation.
			resultSelection		= Text.STR_EXIT;

			if ( initDialog )
			{
				menu.initMenu( MAIN_MENU, null, -22, dialogAttr );

				initDialog = false;
			}

			// mainMenuSelection is static, so the menu reopens on the last chosen item, even
			// across calls.
			menu.setSelectedIndex( mainMenuSelection, false );
			dialogResult = menu.showDialog( true, 0 );
			menu.finishDialog( true );
			mainMenuSelection = menu.getSelectedIndex();

			if ( dialogResult == -24 )
			{
				resultSelection = menu.getSelectedItem().id;

				if ( resultSelection == Text.STR_PLAY )
				{
					int gameResult = Text.STR_NEWGAME;

					Game.loadGame();

					// Game.currentLevel above 0 after loading brings up RESUME_SAVED_GAME_MENU.
					// Choosing STR_NEWGAME asks for confirmation, and answering STR_NO shows that
					// menu again.
					if ( Game.currentLevel > 0 )
					{
						Dialog resumeDialog = new Dialog();

						resumeDialog.initMenu( RESUME_SAVED_GAME_MENU, null, -23, dialogAttr );

						do
						{
							gameResult = resumeDialog.showDialog( true, 0 );
							resumeDialog.finishDialog( true );

							if ( gameResult == -24 )
							{
								gameResult = resumeDialog.getSelectedItem().id;

								// If the new game is selected, prompt for confirmation
								if ( gameResult == Text.STR_NEWGAME
										&& choice( Text.STR_NEWGAME_SURE, NO_YES, resumeDialog, dialogAttr ) == Text.STR_NO )
									gameResult = Text.STR_NO;
							}
						} while ( gameResult == Text.STR_NO );
					}

					// choose a difficulty for the new game
					if ( gameResult == Text.STR_NEWGAME )
					{
						Dialog difficultyDialog = new Dialog();

						difficultyDialog.initMenu( DIFFICULTY_MENU,
								createTitleItem( Text.STR_NEWGAME ),
								-23, dialogAttr );

						difficultyDialog.setSelectedIndex( Game.levelDifficulty, false );
						gameResult = difficultyDialog.showDialog( true, 0 );
						difficultyDialog.finishDialog( true );

						// The difficulty passed on is the item's position in DIFFICULTY_MENU.
						if ( gameResult == -24 )
						{
							Game.resetGame( difficultyDialog.getSelectedIndex(), true );
						}
					}

					// leave the menu unless the selection was cancelled
					if ( gameResult != -23 )
					{
						// Any result other than -23 leaves the loop with resultSelection STR_PLAY;
						// -23 stays in the main menu.
						dialogResult = -1;
					}
				}
				else if ( resultSelection == Text.STR_EXIT )
				{
					// The exit item is treated like the quit softkey.
					dialogResult = -22;
				}
				else
				{
					showScreen( resultSelection, null, dialogAttr );

					// create a new menu if the language changed
					if ( resultSelection == Text.STR_OPTIONS )
						initDialog = true;
				}
			}

			// check the quit option
			if ( dialogResult == -22 )
			{
				stopMenuMusic();

				// The menu quits only on answer STR_YES. Anything else returns to it with the music
				// restarted.
				if ( choice( Text.STR_EXIT_SURE, NO_YES, null, dialogAttr ) != Text.STR_YES )
				{
					dialogResult = -24;
					playMenuMusic();
				}
			}
		} while ( dialogResult == -24 );

		stopMenuMusic();
		return resultSelection;
	}

	static boolean showMoreGames()
	{
		Screen.fadeOut(false, COLOR_BOX_BACKGROUND[Game.levelWorld], 0);
		Entity background = null;

		Screen.fadeIn(0, Game.WORLD_BACK_COLOR[Game.levelWorld]);

		DialogItem[] productItems = new DialogItem[3];
		productItems[1] = new DialogItem(0, 0, 2, 2);

		int attrs = 0;
		// The arrow items, and so the -12 and -13 results, exist only with more than one product.
		if (Screen.mgProducts.length > 1) {
			productItems[0] = new DialogItem()
					.initArrowItem(15, 2, 3, VALIGN_CENTER);
			productItems[2] = new DialogItem()
					.initArrowItem(15, 0, 3, VALIGN_CENTER);
		} else {
			productItems[0] = null;
			productItems[2] = null;
			if (Screen.mgProducts.length > 1)
				attrs |= 0x44000;
		}

		DialogItem productGroup = new DialogItem()
				.initCompositeItem(0, productItems, COMPOSITE_INLINE | ALIGN_CENTER);

		DialogItem dialogTitleItem = new DialogItem();
		DialogItem[] dialogItems = new DialogItem[4];
		dialogItems[2] = new DialogItem();
		dialogItems[3] = new DialogItem();
		for (int i = 0; i < dialogItems.length; i++) {
			dialogItems[i] = new DialogItem();
		}

		Dialog dialog = new Dialog();
		dialog.initDialog(dialogItems,
				createTitleItem(Text.STR_MG_TITLE),
				-24, -23,
				ALWAYS_SELECT | HAS_NEXT | HAS_PREVIOUS, 0);

		int index = 0 ;
		// index is the product shown, and a negative index ends the loop.
		int selection = 2;

		do
		{
			int j = 0;

			dialogTitleItem.initStringItem(0, Screen.getMoreGamesString(index, Text.STR_MG_PRODUCT1_TITLE), ALIGN_CENTER);
			dialogTitleItem.setFormat(0, 0,0, 0);
			dialogItems[j++] = dialogTitleItem;

			productItems[1].initStringItem(0, Screen.getMoreGamesString(index, Text.STR_MG_PRODUCT1_TEXT), attrs | VALIGN_CENTER);
			productGroup.setFormat(4, 4, 0, 0);
			dialogItems[j++] = productGroup;

			// Product Buy button
			if (Screen.mgBuyURI != null && Screen.mgBuyURI[index] != null)
			{
				dialogItems[j].initStringItem(1, Text.STR_MG_BUY_NOW, SELECTABLE | ALIGN_CENTER);
			}
			else
			{
				dialogItems[j].initSpacerItem(0);
				// The spacer is not selectable, so the selection moves to the item after it.
				selection = j + 1;
			}
			j++;

			// Support Button
			if (Screen.mgSetup == 1 && (Screen.mgCatURI == null || Screen.mgCatURI[index] == null))
			{
				dialogItems[j].initSpacerItem(0);
				// Without a category link, the selection moves back to the buy item.
				selection = j - 1;
			}
			else
			{
				dialogItems[j].initStringItem(2, Screen.getMoreGamesString(index, Text.STR_MG_PRODUCT1_CATEGORY), SELECTABLE | ALIGN_CENTER);
			}
			j++;

			dialog.initDimensions();
			dialog.setSelectedIndex(selection, false);

			int result = dialog.showDialog(true, 0);

			selection = dialog.getSelectedIndex();
			if (result == -24)
			{
				dialog.finishDialog(true);

				int dialogItemID = dialog.getSelectedItem().id;

				String uri;

				if (Screen.mgBuyURI != null)
				{
					uri = dialogItemID == 1 ? Screen.mgBuyURI[index] : Screen.mgCatURI[index];
				}
				else
				{
					uri = null;
				}

				// only try to launch an URI if there is one
				if (uri != null)
				{
					stopMenuMusic(); // more games

					// Returns true only if the player answers STR_YES and the link launches;
					// otherwise the music resumes and the loop continues.
					if (choice(Text.STR_MG_EXIT_SURE, NO_YES, null, 0) == Text.STR_YES && Screen.launchUrl(uri))
					{
						return true;
					}
					
					playMenuMusic(); // more games
				}

				if (uri == null)
				{
					popup(Text.STR_MG_STATIC_TEXT, 0, 0, null);
				}
			}
			else if (result == -23)//softkey cancel pressed
			{
				index = -1;
			}
			else if (result == -13)
			{
				//go to prev
				if (--index < 0)
				{
					// Previous and next both wrap around the product list.
					index = Screen.mgProducts.length - 1;
				}
			}
			else if (result == -12)
			{
				//go to next
				index ++ ;

				if (index >= Screen.mgProducts.length)
				{
					index = 0;
				}
			}
		} while (index >= 0);

		dialog.finishDialog(true);
		
		Screen.fadeOut(false, Game.WORLD_BACK_COLOR[Game.levelWorld], 0);
		Screen.fadeIn(0, COLOR_BOX_BACKGROUND[Game.levelWorld]);
		return false;
	}	
	
	//-----------------------------------------------------------------------------
	//
	//		Screens
	//
	//-----------------------------------------------------------------------------
	static void showScreen( int screen, Entity background, int attr )
	{
		if ( screen == Text.STR_OPTIONS )
		{
			showOptions( background, attr );
		}
		else if ( screen == Text.STR_HELP )
		{
			showHelp( background , attr );
		}
		else if ( screen == Text.STR_ACHIEVEMENTS )
		{
			showAchievements( background, attr, false, Game.achievementsUnlocked);
		}
		else if ( screen == Text.STR_HIGHSCORE )
		{
			showHighscores( background , attr );
		}
		else if ( screen == Text.STR_ABOUT )
		{
			showAbout( background , attr );
		}
	}


	//-----------------------------------------------------------------------------
	//
	//		ACHIEVEMENTS
	//
	//-----------------------------------------------------------------------------
	static void showAchievements(Entity background, int attr, boolean showHighlights, int bitmask)
	{
		// count the unlocked achievements
		int unlockedCount = 0;
		// The unsigned shift lets a mask with bit 31 set reach 0; a signed shift would keep the
		// sign bit and never end.
		for (int mask = bitmask; mask != 0; mask >>>= 1)
		{
			if ((mask & 1) != 0)
			{
				unlockedCount ++;
			}
		}

		// Each achievement takes two items, a name and a value. The full list reserves
		// ACHIEVEMENT_ENABLED_COUNT + 3 pairs and starts at slot 3, leaving slots 0 to 2 for the
		// header. Trailing slots that stay null are skipped.
		int menuCount = showHighlights ? unlockedCount : Game.ACHIEVEMENT_ENABLED_COUNT + 3;
		int itemIndex = showHighlights ? 0 : 3;

		DialogItem[] dialogItems = new DialogItem[menuCount << 1];

		// list the unlocked achievements
		int mask = bitmask;
		int id = 0;
		// Bit n of the mask is achievement id n, and unlocked ones are listed first.
		while (mask != 0)
		{
			if ((mask & 1) != 0)
			{
				Object name = Game.getAchievementText(id);
				dialogItems[itemIndex] = new DialogItem(itemIndex == 0 ? 0 : 2, 0, 0, 0).
						initStringItem(0, name, -1, ALIGN_CENTER);
				itemIndex ++;

				dialogItems[itemIndex] = new DialogItem()
						.initEntityItem(0, Game.getAchievementValueEntity(id, Screen.achievements, 2), ALIGN_CENTER);
				itemIndex ++;
			}

			mask >>>= 1;
			id++;
		}

		int title;
		int leftCmd;
		int rightCmd;

		if (!showHighlights)
		{
			int lockedPoints = 0;
			int unlockedPoints = 0;
			mask = bitmask;
			for (id = 0; id < Game.ACHIEVEMENT_COUNT; id++)
			{
				// Game.ACHIEVEMENTS holds seven values per achievement. Only entries whose seventh
				// value is 0 are listed or counted, and the third value supplies the points.
				if (Game.ACHIEVEMENTS[id * 7 + 6] == 0) // count only ACHIEVEMENT_ENABLED_COUNT
				{
					int points = Game.ACHIEVEMENTS[id * 7 + 2];

					if ((mask & 1) == 0) // this achievement is locked
					{
						Object name = Game.getAchievementText(id);
						dialogItems[itemIndex] = new DialogItem(itemIndex == 0 ? 0 : 4, 0, 0, 0).
								initStringItem(0, name, -1, ALIGN_CENTER);
						itemIndex ++;

						dialogItems[itemIndex] = new DialogItem()
								.initEntityItem(0, Game.getAchievementValueEntity(id, Screen.achievements, 1), ALIGN_CENTER);
						itemIndex ++;

						lockedPoints += points;
					}
					else
					{
						unlockedPoints += points;
					}
				}

				mask >>>= 1;
			}

			DialogItem[] amountLabelItems = new DialogItem[2];
			Sprite2 sprite = new Sprite2(Screen.achievements);
			sprite.frame = 2;
			amountLabelItems[0] = new DialogItem().initEntityItem(0, sprite, VALIGN_CENTER);

			int colonChar = Text.getChar(':', 0);

			// ": unlocked/total" points label
			Object pointsLabel = Text.convertNumber(lockedPoints + unlockedPoints, 1,
					Text.copyChar(Text.getChar('/', 0), Text.convertNumber(unlockedPoints,  1,
							Text.copyChar(colonChar, Text.assertTextSize(null, 7), 0), Text.appendPos + 1), Text.appendPos), Text.appendPos);

			amountLabelItems[1] = new DialogItem(0, 0, 0, 2).initStringItem(0, pointsLabel, -1, VALIGN_CENTER);

			// Slots 0 to 2 hold the header: STR_ACHIEVEMENT_TEXT, the points label and
			// STR_ACHIEVEMENTS.
			dialogItems[0] = new DialogItem().initStringItem(0, Text.STR_ACHIEVEMENT_TEXT, 0);
			dialogItems[1] = new DialogItem(2, 2, 0, 0)
					.initCompositeItem(0, amountLabelItems, COMPOSITE_INLINE | ALIGN_CENTER);
			dialogItems[2] = new DialogItem().initStringItem(0, Text.STR_ACHIEVEMENTS, 0);

			title = Text.STR_ACHIEVEMENTS;
			leftCmd = -1;
			rightCmd = -23;
		}
		else
		{
			title = Text.STR_ACHIEVEMENT_UNLOCKED;
			leftCmd = -24;
			rightCmd = -1;
		}

		Dialog dialog = new Dialog();
		dialog.background = background;
		dialog.initDialog(dialogItems, createTitleItem(title),
				leftCmd,
				rightCmd,
				attr,
				0);

		dialog.showDialog(true, 0);
		dialog.finishDialog(true);
	}
	
	//-----------------------------------------------------------------------------
	//
	//		HIGHSCORES
	//
	//-----------------------------------------------------------------------------
	static void showHighscores( Entity background, int attr )
	{
		int difficulty;

		// difficulty selector
		Dialog difficultyDialog = new Dialog();
		difficultyDialog.background = background;

		difficultyDialog.initMenu( DIFFICULTY_MENU, createTitleItem( Text.STR_SELECT_HIGHSCORE ), -23, attr );

		int lastSelection = -1;
		Dialog scoresMenu = null;
		DialogItem[] scores = null;
		int result;

		// Loops until the difficulty menu returns -23.
		for ( ; ; )
		{
			result = difficultyDialog.showDialog( true, 0 );

			difficultyDialog.finishDialog( true );

			if ( result == -23 )
			{
				break;
			}

			difficulty = difficultyDialog.getSelectedIndex();

			// load the highscores for the selected difficulty
			if ( scoresMenu == null )
			{
				// create the scores dialog
				scoresMenu = new Dialog();
				scoresMenu.background = background;

				// alternate names and score values
				scores = new DialogItem[ Game.highscoreValues.length << 1 ];
				// Built once with a name item and a score item per entry, then reused for every
				// difficulty.
				for ( int i = 0; i < scores.length; )
				{
					scores[ i ] = new DialogItem( i == 0
													  ? 0
													  : 4, 0, 0, 0 );
					i++;

					scores[ i++ ] = new DialogItem();
				}
			}

			// Scores are reloaded only when the difficulty differs from the one last shown.
			if ( difficulty != lastSelection )
			{
				Game.loadHighScores( difficulty, 0 );

				for ( int i = 0, s = 0; i < Game.highscoreValues.length; i++ )
				{
					scores[ s++ ].initStringItem( 0, Game.highscoreNames[ i ], -1, ALIGN_CENTER );
					scores[ s++ ].initStringItem( 0, Text.convertNumber( Game.highscoreValues[ i ], 1, null, 0 ), -1, ALIGN_CENTER );
				}

				lastSelection = difficulty;
			}

			scoresMenu.initDialog( scores, createTitleItem( Text.STR_HIGHSCORE ),
					-1, -23,
					attr, 0 );

			scoresMenu.showDialog( true, 0 );
			scoresMenu.finishDialog( true );
		}
	}


	static Object showEnterHighscores( Entity background, int attr, Object playerName )
			throws IOException
	{
		// load the graphic for the chars
		if ( !isResourceLoaded() )
		{
			loadResources( Screen.initProgress() );
			Screen.endProgress( true );
		}

		// create the keyboard input
		final int charCount = Text.getTextLength( Text.STR_INPUT_LETTERS );
		int charSpacing;

		// dialog items
		int positionIndex;
		DialogItem[] items = new DialogItem[ charCount + 1];

		charSpacing = -Screen.arrows.box[2] >> 1 ;

		// create one character item per char in the menu string
		for ( positionIndex = 0; positionIndex < charCount; positionIndex++ )
		{
			items[ positionIndex ] = new DialogItem( 0, 0,
					charSpacing, charSpacing );

			items[ positionIndex ].initCharItem( 0, Text.getCharAt( Text.STR_INPUT_LETTERS, positionIndex ), SELECTABLE );
		}

		items[ positionIndex ] = new DialogItem();
		items[ positionIndex ].initStringItem( Text.STR_INPUT_DELETE, Text.STR_INPUT_DELETE, SELECTABLE );
		items[ positionIndex ].setShortcut( Screen.KEY_C_BIT );

		// create the composite keyboard item
		DialogItem keys[] = new DialogItem[ 3 ];
		keys[ 0 ] = new DialogItem();
		keys[ 0 ].initCompositeItem( 0, items, 1647616 );

		// create the name display with the correct size
		int nameLength = Text.getTextLength( playerName );
		keys[ 1 ] = new DialogItem();
		keys[ 1 ].initStringItem( 0, playerName, nameLength, QUOTED | ALIGN_CENTER );

		// the item to select when the player is finished naming himself
		keys[ 2 ] = new DialogItem();
		keys[ 2 ].initStringItem( Text.STR_DONE, Text.STR_DONE, SELECTABLE | ALIGN_CENTER );

		// create and initialize the menu
		Dialog dialog = new Dialog();
		dialog.initDialog( keys, createTitleItem( Text.STR_NEW_HIGHSCORE ),
				-24, -1,
				attr | ALWAYS_SELECT | WRAP_SELECTION, 2 );
		dialog.background = background;

		int result;

		// select the first item
		dialog.setSelectedIndex( 0, false );

		// wait for player input
		do
		{
			// show the dialog
			int nameChar = -1;
			result = dialog.showDialog( true, 0 );

			// get the selected item and its char value
			if ( result == -24 )
			{
				// Item STR_DONE ends the entry. Otherwise the key at keys[0].selection is used, and
				// key STR_INPUT_DELETE deletes the last character.
				if ( dialog.getSelectedItem().id == Text.STR_DONE )
				{
					result = Text.STR_DONE;
				}
				else
				{
					// get the selected key
					DialogItem key = items[ keys[ 0 ].selection ];

					if ( key.id == Text.STR_INPUT_DELETE )
						result = Text.STR_INPUT_DELETE;
					else
						nameChar = key.getChar();
				}
			}
			else if ( result == -2 )
			{
				// Result -2 takes the result item's id, so STR_INPUT_DELETE or STR_DONE can also
				// arrive this way.
				result = dialog.getResultItem().id;
			}

			boolean nameChanged = false;

			// Deleting from an empty name does nothing.
			if ( result == Text.STR_INPUT_DELETE )
			{
				if ( nameLength > 0 )
				{
					nameLength--;
					Text.delete( playerName, nameLength, 1 );

					nameChanged = true;
				}
			}
			// don't allow names starting with an empty char
			else if ( nameChar >= 0
					&& nameLength < MAX_NAME_LENGTH
					&& ( nameChar != 0 || nameLength != 0 ) )
			{
				// A character is appended only below MAX_NAME_LENGTH, and char 0 is refused as the
				// first character. playerName takes copyChar's return value, which is what this
				// method returns.
				playerName = Text.copyChar( nameChar, playerName, nameLength );
				nameLength++;

				nameChanged = true;
			}

			// The name item is rebuilt with the new length and measured again against the full
			// wrap width.
			if ( nameChanged )
			{
				// update the player name display item
				keys[ 1 ].initStringItem( 0, playerName, nameLength, QUOTED | ALIGN_CENTER );
				keys[ 1 ].initDimensions( Dialog.fullWrapWidth() );
			}

		} while ( result != Text.STR_DONE );


		// finish the dialog
		dialog.finishDialog( true );

		return playerName;
	}


	/**
	 * IN_GAME picks options with Storage.ENABLE_GAME in Storage.optionEnabled; otherwise
	 * Storage.ENABLE_MENU is used.
	 * Both passes use the same test, so count matches the items created.
	 */
	static void showOptions( Entity logoBack, int attr )
	{
		// create the default default menu
		int type = ( attr & IN_GAME ) != 0
				? Storage.ENABLE_GAME	// compact menu
				: Storage.ENABLE_MENU;	// default menu

		// count the selected options
		int count = 0;
		for ( int i = 0; i < Storage.optionEnabled.length; i++ )
		{
			if ( ( Storage.optionEnabled[ i ] & type ) != 0 )
				count++;
		}

		// create the dialog items
		int index = 0;
		DialogItem[] items = new DialogItem[ count ];

		for ( int i = 0; i < Storage.optionValues.length; i++ )
		{
			if ( ( Storage.optionEnabled[ i ] & type ) != 0 )
			{
				items[ index ] = new DialogItem();

				// Options with no values, or whose first value is Text.NA_STR_LANGUAGE_OPTION,
				// become command items ending with -24.
				if ( Storage.optionValues[ i ] == null
						|| Storage.optionValues[ i ][ 0 ] == Text.NA_STR_LANGUAGE_OPTION )
				{
					// command item
					items[ index ].initStringItem( i, Storage.optionStrings[ i ], SELECTABLE | ALIGN_CENTER );
					items[ index ].setCommands( -24, -1 );
				}
				else
				{
					// option value item
					items[ index ].initOptionItem( i, SELECTABLE | ALIGN_CENTER );
				}

				index++;
			}
		}

		int result = -1;
		int lastSel = 0;
		Dialog optionsMenu = new Dialog();
		optionsMenu.initDialog( items, createTitleItem( Text.STR_OPTIONS ), -1, -23, attr | ALWAYS_SELECT | WRAP_SELECTION | CENTER_SELECTED, 4 );
		optionsMenu.background = logoBack;

		// The menu is shown again until a result other than -24 arrives, because each handled -24
		// is turned back into -1. lastSel keeps the highlight between showings.
		while ( result == -1 )
		{
			optionsMenu.setSelectedIndex( lastSel, false );
			result = optionsMenu.showDialog( true, 0 );
			lastSel = optionsMenu.getSelectedIndex();

			if ( result == -24 )
			{
				optionsMenu.finishDialog( true );

				DialogItem item = optionsMenu.getResultItem();

				// reset the options if the reset command was selected
				if ( item.id == Storage.OPTION_RESET )
				{
					if ( choice( Text.STR_RESET_APP_SURE, NO_YES, optionsMenu, attr ) == Text.STR_YES )
					{
						Screen.fadeOut( false, COLOR_BOX_BACKGROUND[ Game.levelWorld ], 0 );

						Storage.masterReset( Screen.initProgress() );

						optionsMenu.initDimensions();
						Screen.endProgress( true );

						Screen.fadeIn( 0, COLOR_BOX_BACKGROUND[ Game.levelWorld ] );
					}
				}
				else if ( item.id == Storage.OPTION_LANGUAGE )
				{
					int newLanguageIndex = showLanguageSelection( null, SHOW_LOGO );

					// select a language
					if ( newLanguageIndex >= 0 )
					{
						Screen.fadeOut( false, COLOR_BOX_BACKGROUND[ Game.levelWorld ], 0 );

						try
						{
							Text.loadText( newLanguageIndex, Screen.initProgress() );
						}
						catch ( IOException ioe )
						{
							ioe.printStackTrace();
							// The failure is rethrown unchecked because this method declares no
							// IOException.
							throw new RuntimeException( ioe.getMessage() );
						}
						Storage.setOptionValue( Storage.OPTION_LANGUAGE, newLanguageIndex, 0, true, true );

						// reload the menu items
						optionsMenu.initDimensions();

						Screen.endProgress( true );
						Screen.fadeIn( 0, COLOR_BOX_BACKGROUND[ Game.levelWorld ] );
					}
				}

				result = -1;
			}
		}

		optionsMenu.finishDialog( true );
	}


	static void showAbout( Entity background, int attr )
	{
		// create the dialog items
		DialogItem[] items = new DialogItem[ 4 ];
		int index = 0;

		// application name
		items[ index ] = new DialogItem();

		// The MIDlet-Name property replaces STR_TITLE when present. MIDlet-Version adds a line
		// only when present.
		String name = Screen.theMidlet.getAppProperty( "MIDlet-Name" );
		if ( name == null )
		{
			items[ index ].initStringItem( 0, Text.STR_TITLE, MAXIMIZED_WIDTH );
		}
		else
		{
			Object jadName = Text.convertString( name, null, 0, 0 );

			items[ index ].initStringItem( 0, jadName, -1, MAXIMIZED_WIDTH );
		}

		index++;

		// application version
		String version = Screen.theMidlet.getAppProperty( "MIDlet-Version" );
		if ( version != null )
		{
			// The buffer holds STR_VERSION, one extra position and the version. The version starts
			// one past Text.appendPos, which is what that extra position is for.
			Object versionText = Text.convertString( version, Text.copy( Text.STR_VERSION, Text.assertTextSize( null, Text.getTextLength( Text.STR_VERSION ) + version.length() + 1 ), 0 ), Text.appendPos + 1, 0 );

			items[ index ] = new DialogItem();

			items[ index ].initStringItem( 0, versionText, -1, MAXIMIZED_WIDTH );
		}
		else
			items[ index ] = null;

		// items has four slots, but only three are filled; null slots are skipped.
		index++;

		// application vendor
		items[ index ] = new DialogItem();

		items[ index ].initStringItem( 0, Text.STR_ABOUT_TXT, MAXIMIZED_WIDTH );

		// create and initialize the dialog with the items
		Dialog aboutDialog = new Dialog();
		aboutDialog.background = background;
		aboutDialog.initDialog( items, createTitleItem( Text.STR_ABOUT ), -1, -23, attr, 2 );

		// show and finish
		aboutDialog.showDialog( true, 0 );
		aboutDialog.finishDialog( true );
	}


	/**
	 * The music stops while paused and restarts only when the menu closes with -23.
	 */
	static void showPauseMenu()
	{
		// stop the music and show the menu
		Sound.setMusic( -1, Sound.MUSIC_REPLACE_CURRENT );
		Dialog pauseMenu = new Dialog();
		pauseMenu.background = Entity.game;

		int selection = 0;
		int result;

		boolean initDialog = true;
		do
		{
			// The menu is rebuilt after options, because a language change alters the item texts.
			if ( initDialog )
			{
				pauseMenu.initMenu( Game.tutorialMode ? PAUSE_MENU_TUTORIAL : PAUSE_MENU, null, -23, IN_GAME );

				initDialog = false;
			}

			pauseMenu.setSelectedIndex( selection, false );
			result = pauseMenu.showDialog( true, 0 );
			pauseMenu.finishDialog( true );
			selection = pauseMenu.getSelectedIndex();

			// check the pause menu option
			if ( result == -24 )
			{
				// check the option
				final int itemID = pauseMenu.getSelectedItem().id;

				// exit normally
				if ( itemID == Text.STR_CONTINUE )
				{
					result = -23;
				}

				else if ( itemID == Text.STR_TUTORIAL_SKIP )
				{
					Game.tutorialMode = false;
					result = -23;
				}
				// end the game if the player exits confirms its exit
				else if ( itemID == Text.STR_MAIN_MENU )
				{
					if ( choice( Text.STR_MAIN_MENU_SURE, NO_YES, Entity.game, IN_GAME ) == Text.STR_YES )
					{
						// no item to show, and a result gets set
						result = -1;

						// exit the game
						if ( Screen.rootEntity instanceof Dialog )
						{
							// A confirmed exit first closes the root dialog, if the root is one,
							// with result -1. The loop then ends without restarting the music.
							Dialog gameDialog = (Dialog)Screen.rootEntity;
							gameDialog.set( END_DIALOG, true );
							gameDialog.endDialog( null, -1 );
						}

						Game.exit();
					}
				}
				// display the game options
				else if ( itemID == Text.STR_OPTIONS )
				{
					Sound.setMusic( Game.MUSIC_GAME, Sound.MUSIC_REPLACE_CURRENT );

					showOptions( Entity.game, IN_GAME );

					// create a new menu if the language changed
					initDialog = true;
				}
				else
				{
					// display an option's help screen
					showScreen( itemID, Entity.game, IN_GAME );
				}
			}

			if ( result == -23 )
			{
				pauseMenu.finishDialog( true );

				Sound.setMusic( Game.MUSIC_GAME, Sound.MUSIC_REPLACE_CURRENT );
			}
		} while ( result == -24 );
	}


	static void showLevelDialog( int level, int world )
	{
		// create the dialog labels
		DialogItem[] levelItems = new DialogItem[ 2 ];

		// add the world label
		int index = 0;
		// The world number is one-based, and the buffer leaves two positions after the label.
		Object worldText = Text.convertNumber( world + 1, 0, Text.copy( Text.STR_WORLD, Text.assertTextSize( null, Text.getTextLength( Text.STR_WORLD ) + 2 ), 0 ), Text.appendPos + 1 );
		levelItems[ index++ ] = new DialogItem().initStringItem( 0, worldText, -1, ALIGN_CENTER );

		// add the level label
		Object levelLabel = Text.copy( Text.STR_LEVEL, Text.assertTextSize( null, Text.getTextLength( Text.STR_LEVEL ) + 3 ), 0 );
		// The level within its world, one-based, is level + 1 - LEVELS_PER_WORLD * world. With 10
		// levels per world, level 12 in world 1 shows as 3.
		Object levelText = Text.convertNumber( level + 1 - ( Game.LEVELS_PER_WORLD * world ), 0, levelLabel, Text.appendPos + 1 );
		levelItems[ index ] = new DialogItem().initStringItem( 0, levelText, -1, ALIGN_CENTER );

		// create and initialize the dialog
		Dialog dialog = new Dialog();
		dialog.background = Entity.game;
		dialog.initDialog( levelItems, null, -1, -1, 0, 0 );
		// The dialog has no soft commands and is shown with delay 2000.
		dialog.showDialog( true, 2000 );
		dialog.finishDialog( true );
	}


	static void showHelp( Entity logoBack, int attr )
	{
		// displays a dialog with the game's information
		// create the dialog items
		int index = 0;
		DialogItem[] helpItems = new DialogItem[ 1 ];

		helpItems[ index ] = new DialogItem();

		helpItems[ index ].initStringItem( 0, Text.STR_HELP_TXT, MAXIMIZED_WIDTH );

		// create and initialize the dialog with the items
		Dialog helpDialog = new Dialog();
		helpDialog.background = logoBack;

		helpDialog.initDialog( helpItems, createTitleItem( Text.STR_HELP ), -1, -23, attr, 2 );

		// show and finish
		helpDialog.showDialog( true, 0 );
		helpDialog.finishDialog( true );
	}


	/**
	 * Returns the id of the selected answer, which is its text index from choiceValues, whatever
	 * ended the dialog. Slot 0 is the question, so answers start at 1 and the first one is
	 * preselected.
	 */
	static int choice( int choiceTitle, final int[] choiceValues, Entity logoBack, int dialogAttr )
	{
		// create a static array for the dialog items in case the array length changes
		DialogItem[] items = new DialogItem[ choiceValues.length + 1 ];

		// add the question
		items[ 0 ] = new DialogItem( 0, 4, 0, 0 );
		items[ 0 ].initStringItem( 0, choiceTitle, ALIGN_CENTER );

		// add the possible answers
		for ( int i = 0; i < choiceValues.length; i++ )
		{
			items[ i + 1 ] = new DialogItem();
			items[ i + 1 ].initStringItem( choiceValues[ i ], choiceValues[ i ], SELECTABLE | ALIGN_CENTER );
		}

		// create and initialize the dialog
		Dialog dialog = new Dialog();
		dialog.background = logoBack;
		dialog.initDialog( items, null,
				-24,
				-1,
				dialogAttr | ALWAYS_SELECT | WRAP_SELECTION, 0 );

		// select the first answer
		dialog.setSelectedIndex( 1, false );
		dialog.showDialog( true, 0 );
		dialog.finishDialog( true );

		return dialog.getSelectedItem().id;
	}


	static boolean popup( int popupText, int time, int attr, Entity background )
	{
		// create and initialize the caption dialog
		Dialog dialog = new Dialog();
		dialog.background = background;
		// The -24 softkey is offered when time is 0 or DISMISSABLE is set; otherwise the popup
		// has no command. Returns true only if it closed with -24.
		dialog.initCaptionDialog( popupText,	time == 0 || ( attr & DISMISSABLE ) != 0
											? -24
											: -1,
									  -1, attr );

		// show the dialog and finish
		int command = dialog.showDialog( true, time );
		dialog.finishDialog( true );

		return ( command == -24 );
	}


	//-----------------------------------------------------------------------------
	//	Shows the language selection menu.
	//-----------------------------------------------------------------------------
	static int showLanguageSelection( Entity background, int dialogAttr )
	{
		int currentLanguage = Text.getLoadedText();
		int selectLanguage = Storage.getOption( Storage.OPTION_LANGUAGE );

		// A negative stored language falls back to 0.
		if ( selectLanguage < 0 )
			selectLanguage = 0;

		// create one dialog item per localization in the game
		DialogItem items[] = new DialogItem[ Text.languageCount ];

		for ( int i = 0; i < Text.languageCount; i++ )
		{
			items[ i ] = new DialogItem();
			items[ i ].initStringItem( i, Text.localeStrings[ i ], -1, SELECTABLE | ALIGN_CENTER );
		}

		// create and initialize the dialog
		Dialog dialog = new Dialog();

		// Cancel is offered only when the stored language is the loaded one, so a mismatch must be
		// settled by choosing.
		dialog.initDialog( items, null, -24, selectLanguage != currentLanguage ? -1 : -23,
						   dialogAttr | ALWAYS_SELECT | WRAP_SELECTION | CENTER_SELECTED, 2 );
		dialog.background = background;

		// show and finish
		dialog.setSelectedIndex( selectLanguage, false );

		if ( dialog.showDialog( true, 0 )
				== -24 )
			selectLanguage = dialog.getSelectedIndex();

		dialog.finishDialog( true );

		// -1 means no change.
		return ( selectLanguage != currentLanguage ? selectLanguage : -1 );
	}

	//-----------------------------------------------------------------------------
	//
	//		GAME OVER DIALOG
	//
	//-----------------------------------------------------------------------------

	static boolean showGameOverRetry( boolean gameOverWon )
	{		
		Entity menuBack = null;

		try 
		{
			// If loading fails, menuBack stays null and the dialogs are shown without it.
			Storage storage = Storage.loadPackage(gameOverWon ? "/win" : "/lose", 
					null, 
					false, 
					Screen.initProgress() );
			Screen.endProgress( true );
			
			Sound.loadSound(Game.MUSIC_GAME_OVER, storage, 20);
			Sound.setMusic(Game.MUSIC_GAME_OVER, Sound.MUSIC_REPLACE_CURRENT);
			
			// create the menu back
			menuBack = new Sprite2(storage.getSpriteData(ID_GAMEOVER_SPRITE));
			menuBack.set(CLR_BACK, true);

			Screen.initScene(menuBack, 3);

			//display the back
			Screen.show(menuBack, 40, 1, 1500);			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		boolean retry;
		if (gameOverWon)
		{
			popup(Text.STR_GAME_COMPLETE, 0, NO_FALLING_BRICKS | NO_BACKGROUND | CLR_BACK, menuBack);
			retry = false;
		}
		else
		{
			// YES_NO puts STR_YES first, so it is preselected; a retry happens only if STR_YES is
			// chosen.
			retry = choice( Text.STR_GAME_OVER, 
							YES_NO, 
							menuBack, 
							NO_FALLING_BRICKS | NO_BACKGROUND | CLR_BACK ) == Text.STR_YES;
		}

		Sound.unloadSound(14, false);
		
		return retry;
	}

	//-----------------------------------------------------------------------------
	//
	//		BACKGROUND
	//
	//-----------------------------------------------------------------------------


	private void updateBackground()
	{		

		// With a background entity, only that entity is updated; the tile map and particles are
		// left as they are.
		if (background != null)
		{
			background.update();
			
			// With SCROLLING_BACKGROUND the view drifts. An axis whose position did not change is
			// treated as blocked, and its velocity is reversed.
			if (is(SCROLLING_BACKGROUND))
			{
                final int currentPosX = Screen.viewLeft;
                final int currentPosY = Screen.viewTop;
                Screen.moveView(bgVelX, bgVelY, true);

                // bounce the view at the edges
                if (currentPosX == Screen.viewLeft)
                {
                    bgVelX *= -1;
                }

                if (currentPosY == Screen.viewTop)
                {
                    bgVelY *= -1;
                }
			}

			return ;
		}

		if (!is(NO_BACKGROUND))
		{
			// update the velocity and position of the background tiles
			if (--backgroundTimer < 0)
			{
				// A new target velocity is picked every 101 frames, because the counter restarts
				// at 100 after reaching -1.
				backgroundTimer = 100;
				// (r & 0x1ff) - 256 lies in -256..255; scaled by 48 / 256 it gives -48..47
				// sixteenths of a pixel per frame, under 3 pixels.
				backgroundVelXTarget = ((  Entity.random.nextInt() & 0x000001ff ) - 256 ) * 48 >> 8;
				backgroundVelYTarget = ((  Entity.random.nextInt() & 0x000001ff ) - 256 ) * 48 >> 8;
			}

			// Velocity approaches its target by 1 per frame on each axis.
			if (backgroundVelX > backgroundVelXTarget)
				backgroundVelX--;
			if (backgroundVelX < backgroundVelXTarget)
				backgroundVelX++;
			if (backgroundVelY > backgroundVelYTarget)
				backgroundVelY--;
			if (backgroundVelY < backgroundVelYTarget)
				backgroundVelY++;

			backgroundPosX += backgroundVelX;
			backgroundPosY += backgroundVelY;

			// Past a whole tile, the offset wraps back and the map shifts one column right, with a
			// new tile at the start of each row.
			if (backgroundPosX >= backgroundUnitWidth)
			{
				backgroundPosX -= backgroundUnitWidth;

				int mapIdx = 0;

				for (int i = 0; i < backgroundTileMapHeight; i++ )
				{
					// Copies run right to left so no tile is overwritten before it moves.
					for (int j = backgroundTileMapWidth - 2; j >= 0 ; j--)
					{
						//displace each item in the entire map row
						backgroundMap[ mapIdx + j + 1] = backgroundMap[ mapIdx + j ];
					}
					//fill the empty spot of the row with a new item
					final int val = ( random.nextInt() & 0x0000001f );
					// val lies in 0..31. Below 4, one time in eight, it gives a world 0..3;
					// otherwise the current world. The frame drawn is this value + 1.
					final int world = ( val < 4 ? val & 3 : Game.levelWorld ) ;

					backgroundMap[ mapIdx ] = world;
					mapIdx += backgroundTileMapWidth;
				}
			}
			else if (backgroundPosX < 0)
			{
				// This is the mirror case: the map shifts left, and new tiles fill the last
				// column.
				backgroundPosX += backgroundUnitWidth;
				int mapIdx = 0;

				for (int i = 0; i < backgroundTileMapHeight; i++)
				{
                    for (int j = 0; j < backgroundTileMapWidth - 1; j++)
                    {
                        //displace each item in the entire map row
                        backgroundMap[mapIdx + j] = backgroundMap[mapIdx + j + 1];
                    }
                    //fill the empty spot of the row with a new item
                    final int val = (random.nextInt() & 0x0000001f);
                    final int world = (val < 4 ? val & 3 : Game.levelWorld);

                    backgroundMap[mapIdx + backgroundTileMapWidth - 1] = world;

                    mapIdx += backgroundTileMapWidth;
				}
			}

			if (backgroundPosY >= backgroundUnitHeight)
			{
				backgroundPosY -= backgroundUnitHeight;

				int mapIdx = ( backgroundTileMapHeight - 1 ) * backgroundTileMapWidth ;

				// Rows are processed bottom to top, so each row copies the one above before that
				// row is overwritten. The top row gets new tiles.
				for (int i = backgroundTileMapHeight - 1; i >= 0; i--)
				{
					for (int j = 0; j < backgroundTileMapWidth; j++)
					{
						if (i == 0)
						{ //first row
							final int val = ( random.nextInt() & 0x0000001f );
							final int world = ( val < 4 ? val & 3 : Game.levelWorld ) ;

							backgroundMap[ mapIdx + j ] = world;
						}
						else
						{
							backgroundMap[ mapIdx + j ] = backgroundMap[ mapIdx + j - backgroundTileMapWidth ];
						}
					}

					mapIdx -= backgroundTileMapWidth;
				}
			}
			else if (backgroundPosY < 0)
			{
                backgroundPosY += backgroundUnitHeight;

                int mapIdx = 0;

                for (int i = 0; i < backgroundTileMapHeight; i++)
                {
                    for (int j = 0; j < backgroundTileMapWidth; j++)
                    {
                        // This is the mirror case: rows move up, and the last row gets new tiles.
                        if (i == backgroundTileMapHeight - 1) //last row
                        {
                            final int val = (random.nextInt() & 0x0000001f);
                            final int world = (val < 4 ? val & 3 : Game.levelWorld);

                            backgroundMap[mapIdx + j] = world;
                        }
                        else
                        {
                            backgroundMap[mapIdx + j] = backgroundMap[mapIdx + j + backgroundTileMapWidth];
                        }
                    }

                    mapIdx += backgroundTileMapWidth;
                }
			}
		}

			// Particles update even with NO_BACKGROUND set; only NO_FALLING_BRICKS skips them.
			if ( !is( NO_FALLING_BRICKS ) )
			{

				// update the particles
				if ( brickParticles != null )
				{
					for ( int i = 0; i < brickParticles.length; i++ )
					{
						brickParticles[ i ].update();
						brickParticles[ i ].updateToScreen();
						brickParticles[ i ].postUpdate();
					}
				}

				// spawn particles
				if ( ( ( Screen.tick ) & 0x00000003 ) == 0 )
				{
					// emit only one type of brick per frame
					int spriteIdx = ( ( Entity.random.nextInt() & 0x7ffffff ) % brickParticles.length );

					// Spawning happens on every fourth Screen.tick, one particle of a random brick
					// type, starting above the top at y -64. The sign bit is masked before the
					// modulo, so the index is never negative.
					int px = ( ( ( Entity.random.nextInt() & 0x000000ff ) * ( Screen.width ) ) / 48 );
					int py = -64;
					// The horizontal speed uses the same -48..47 range as the tile drift.
					int vx = ( ( ( Entity.random.nextInt() & 0x000001ff ) - 256 ) * 48 ) >> 8;

					brickParticles[ spriteIdx ].emitParticleAbs( px, py, vx, 0, 110, 0 );
				}

			}

	}


	private void paintBackground( Graphics g )
	{
		// paint the background
		int mapIdx = 0;
		// Drawing starts one tile above and left of the screen, so the offset, which is between 0
		// and one tile, never leaves a gap.
		int y = Screen.top - sprites[ SPRITE_BACK_TILES ].box[ 3 ];
		int x;
		int xOffset = backgroundPosX >> 4;
		int yOffset = backgroundPosY >> 4;

		for ( int i = 0; i < backgroundTileMapHeight; i++ )
		{
			x = Screen.left - sprites[ SPRITE_BACK_TILES ].box[ 2 ];

			for ( int j = 0; j < backgroundTileMapWidth; j++ )
			{
				sprites[ SPRITE_BACK_TILES ].paint( g, x + xOffset, y + yOffset, backgroundMap[ mapIdx++ ] + 1 , 0 );

				x += sprites[ SPRITE_BACK_TILES ].box[ 2 ];
			}

			y += sprites[ SPRITE_BACK_TILES ].box[ 3 ];
		}
	}


	private void paintParticles( Graphics g, int priority )
	{
		int i;

		// paint the particles, two brick types per layer
		if ( GUI_PARTICLES )
		{
			if ( brickParticles != null )
			{
				// Priority 0 draws brick types 0 and 1 before the logo, and priority 1 draws types
				// 2 and 3 after it.
				for ( i = 2 * priority; i < ( 2 * ( priority + 1 ) ); i++ )
				{
					brickParticles[ i ].paint( g, true );
				}
			}
		}
	}


	static void playMenuMusic()
	{
		Sound.setMusic( Game.MUSIC_MENU, Sound.MUSIC_REPLACE_CURRENT );
	}


	static void stopMenuMusic()
	{
		Sound.setMusic( -1, Sound.MUSIC_REPLACE_CURRENT );
	}


}//end class Dialog
