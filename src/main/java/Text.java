/*
 * Stores the loaded language's strings as one byte buffer of glyph indices, and measures, wraps
 * and draws them with sprite fonts. init loads font format 0 and picks a default locale from the
 * locale table. loadText then reads one locale's offsets, forced line breaks, hyphen points and
 * text into static arrays that the other methods read. Only setStringFormat fills the per-string
 * width, and for wrappable strings the wrap slot, that getTextWidth, getTextHeight and _drawText
 * read. The convert, copy, insert and delete helpers build dynamic byte texts in place, grow them
 * through assertTextSize and leave the end position in appendPos.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Routines for handling text strings.
 * 
 * Strings of the loaded language are kept in one byte buffer, each char being an index
 * into the char map of the font it is drawn with. A string id holds the string index in
 * its lower 16 bits and flags, such as WRAPPABLE, above them.
 */
final class Text
{
	// Short id flags
	private static final int FLAG_MASK    = 0xFFFF << 16;
	/**
	 * The lower 16 bits of an id index stringOffsets, stringWidths and stringFormats. The bits
	 * above are flags.
	 */
	private static final int INDEX_MASK   = 0xFFFF;
	private static final int NORMAL       = 0;
	/**
	 * Marks strings that setStringFormat wraps into a wrap slot instead of measuring as one line.
	 * For example, STR_RESET_APP_SURE is 0x1000E, whose index is 14.
	 */
	private static final int WRAPPABLE    = 1 << 16;
	private static final int HAS_VARIABLES= 2 << 16;

	static final int STR_THIS_LANGUAGE              = 0 ;
	static final int STR_SUSPENDED                  = 1 ;
	static final int STR_PLEASEWAIT                 = 2 ;
	static final int STR_EXIT                       = 3 ;
	static final int STR_OPTIONS                    = 4 ;
	static final int STR_SOUND                      = 5 ;
	static final int STR_VOLUME                     = 6 ;
	static final int STR_VIBRATION                  = 7 ;
	static final int STR_LANGUAGE                   = 8 ;
	static final int STR_RESET_APP                  = 9 ;
	static final int STR_ON                         = 10;
	static final int STR_OFF                        = 11;
	static final int STR_MAIN_MENU                  = 12;
	static final int STR_CONTINUE                   = 13;
	
	static final int STR_RESET_APP_SURE             = WRAPPABLE | 14;
	static final int STR_MAIN_MENU_SURE				= WRAPPABLE | 15;
	static final int STR_EXIT_SURE                  = 16;
	static final int STR_ENABLE_SOUND               = 17;
	static final int STR_YES                        = 18;
	static final int STR_NO                         = 19;
	static final int STR_HELP                       = 20;
	static final int STR_HELP_TXT                   = WRAPPABLE | 21;
	static final int STR_ABOUT                      = 22;
	static final int STR_TITLE                      = WRAPPABLE | 23;
	static final int STR_VERSION                    = 24;
	static final int STR_ABOUT_TXT                  = WRAPPABLE | 25;
	static final int STR_HURRY_UP                   = 26;
	static final int STR_TIME_OUT                   = WRAPPABLE | 27;
	
	static final int STR_LEVEL_COMPLETE             = WRAPPABLE | 28;
	static final int STR_PLAY                       = 29;
	static final int STR_NEWGAME                    = 30;
	static final int STR_CONTINUEGAME               = 31;	
	static final int STR_NEWGAME_SURE               = WRAPPABLE | 32;
	static final int STR_WORLD                      = 33;
	static final int STR_LEVEL                      = 34;
	static final int STR_GAME_OVER                  = WRAPPABLE | 35;
	static final int STR_GAME_COMPLETE              = WRAPPABLE | 36;
	
	static final int STR_EASY                       = 37;
	static final int STR_NORMAL                     = 38;
	static final int STR_HARD                       = 39;
	static final int STR_HIGHSCORE                  = 40;
	static final int STR_SELECT_HIGHSCORE           = 41;
	static final int STR_NEW_HIGHSCORE              = 42;
	static final int STR_INPUT_LETTERS              = 43;
	static final int STR_INPUT_DELETE               = 44;
	static final int STR_DONE                       = 45;

	//Marketing section language strings
	static final int STR_MG_TITLE                   = 46;	
	static final int STR_MG_EXIT_SURE               = WRAPPABLE | 47;	
	static final int STR_MG_BUY_NOW                 = 48;	
	
	static final int STR_MG_STATIC_TEXT             = WRAPPABLE | 49;
	
	static final int STR_MG_PRODUCT1_TITLE                   = 50;
	static final int STR_MG_PRODUCT1_TEXT                    = WRAPPABLE | 51;
	static final int STR_MG_PRODUCT1_CATEGORY                = 52;
	
	static final int STR_MG_PRODUCT2_TITLE                       = 53;
	static final int STR_MG_PRODUCT2_TEXT                    = WRAPPABLE | 54;
	static final int STR_MG_PRODUCT2_CATEGORY                = 55;
	
	static final int STR_MG_PRODUCT3_TITLE                   = 56;
	static final int STR_MG_PRODUCT3_TEXT                    = WRAPPABLE | 57;
	static final int STR_MG_PRODUCT3_CATEGORY                = 58;

	static final int STR_ACHIEVEMENTS               = 59;
	static final int STR_ACHIEVEMENT_TEXT           = WRAPPABLE | 60;
	static final int STR_ACHIEVEMENT_UNLOCKED       = 61;
	
	static final int STR_BUILD                      = 62;
	static final int STR_SOLID_ROWS                 = 63;
	static final int STR_THROW                      = 64;
	static final int STR_BOMBS                      = 65;
	static final int STR_PLACE                      = 66;
	static final int STR_BRICKS                     = 67;
	static final int STR_DESTROY                    = 68;
	static final int STR_A_ROBOT                    = 69;
	static final int STR_ROBOTS                     = 70;
	
	static final int STR_COMPLETE_WORLD            = 71;
	static final int STR_COMPLETE_GAME             = 72;
	static final int STR_ON_EASY                    = 73;
	static final int STR_ON_NORMAL                  = 74;
	static final int STR_ON_HARD                    = 75;
	static final int STR_TUTORIAL                  = 76;

	static final int STR_TUTORIAL_WELCOME                = WRAPPABLE | 77;
	static final int STR_TUTORIAL_CONTINUE               = 78;
	static final int STR_TUTORIAL_SKIP                   = 79;
	
	static final int STR_TUTORIAL_MOVE_AROUND            = WRAPPABLE | 80;
	static final int STR_TUTORIAL_CATCH_CRATE            = WRAPPABLE | 81;
	static final int STR_TUTORIAL_PLACE_BRICK            = WRAPPABLE | 82;
	static final int STR_TUTORIAL_TOGGLE_BRICK           = WRAPPABLE | 83;
	static final int STR_TUTORIAL_THROW_BRICK            = WRAPPABLE | 84;
	static final int STR_TUTORIAL_STABILITY              = WRAPPABLE | 85;
	static final int STR_TUTORIAL_BUILD_ROW              = WRAPPABLE | 86;
	static final int STR_TUTORIAL_BUILD_ROW_COMPLETE     = 87;
	
	static final int STR_TUTORIAL_BOOTS                  = WRAPPABLE | 88;
	static final int STR_TUTORIAL_TROWEL                 = WRAPPABLE | 89;
	static final int STR_TUTORIAL_BOMB                   = WRAPPABLE | 90;
				
	static final int STR_TUTORIAL_FINISH                 = WRAPPABLE | 91;
	static final int STR_TUTORIAL_GOODJOB                = 92;
	

	/**
	 * Size of the wrap slot arrays. setStringFormat throws when more wrappable strings than this
	 * are formatted between two loadText calls.
	 */
	static final int STRING_WRAPPABLE_COUNT             = 28;		// number of wrappable strings

	// Negative string identifiers for non-adjustable strings.
	static final int NA_STR_NULL            = -1;
	/**
	 * Negative ids name no stored string. drawText, getTextLength, getTextWidth, getTextHeight and
	 * setStringFormat treat any negative id as empty.
	 */
	static final int NA_STR_SHORTCUT        = -2;
	static final int NA_STR_DOWN            = -10;
	static final int NA_STR_UP              = -11;		
	static final int NA_STR_RIGHT           = -12;		
	static final int NA_STR_LEFT            = -13;		
	static final int NA_STR_BUTTON_ACCEPT   = -24;		
	static final int NA_STR_BUTTON_BACK     = -23;		
	static final int NA_STR_BUTTON_CANCEL   = -22;		
	static final int NA_STR_BUTTON_PAUSE    = -21;		

	static final int NA_STR_NUMBER_OPTION   = -100;
	static final int NA_STR_LANGUAGE_OPTION = -101;		// language option
	static final int NA_STR_KEY_OPTION      = -102;		// key grid option
	

	// available formats of text.
	static final int TEXT_NORMAL         = 0;
	/**
	 * ENHANCED and TITLE share format 0 with NORMAL, so only two fonts are held, indexed 0 and 1.
	 */
	static final int TEXT_ENHANCED       = 0;
	static final int TEXT_TITLE          = 0;
	static final int TEXT_SCORE          = 1;

	static final int TEXT_FORMAT_COUNT   = 2;

	/**
	 * Per-format line height in pixels, filled by initFormat from the font's reference point.
	 */
	static int lineHeight[] = null;


	private static final int SPRITE_FONT_NORMAL_ID		= 0;

	/**
	 * Glyph indices of punctuation in the char maps. The wrap, hyphen, number and unicode code
	 * writes or tests these values directly.
	 */
	static final int DASH_INDEX						    = 17;
	static final int POUND_INDEX                        = 18;
	static final int DOT_INDEX                          = 19;
	static final int STAR_INDEX                         = 20;
	static final int QUESTION_INDEX                     = 21;
	static final int SLASH_INDEX                        = 22;
	static final int QUOTE_INDEX                        = 23;
	static final int COLON_INDEX                        = 24;
	static final int EXCLAMATION_INDEX                  = 25;

	/**
	 * spriteFonts and charMaps are indexed by format. A text byte is both a position in
	 * charMaps[format] and a frame painted from spriteFonts[format].
	 */
	static Sprite2Data spriteFonts[] = null;
	static String charMaps[] = null;

	private static Font[] fonts = null;
	private static int[] textColors = null;
	private static int[] textShadows = null;
	
	static int languageCount = 0;
	/**
	 * localeStrings holds, for each locale, the raw glyph bytes of its own name as read by
	 * readLocale. localeLoaded is the id last passed to loadText.
	 */
	static Object[] localeStrings = null;
	static int localeLoaded = -1;
	
   
	
	private static final int WRAP_SIZE_INCREMENT = 20;
	
	// ________ Text buffer memory ____________________________
	private static Object text = null;
	/**
	 * Length of the loaded text. The text buffer may be longer than textSize after a smaller
	 * locale is loaded, because it is only replaced when it must grow.
	 */
	private static int textSize = 0;

	/**
	 * Holds one entry more than the string count, the last being textSize, so string i spans
	 * stringOffsets[i] to stringOffsets[i+1].
	 */
	private static short[] stringOffsets = null;  	// character offsets normally used
	/**
	 * Slot 0 is stored as -1 and slot 3 as -4. Zero or above is a plain width, or means no slot
	 * yet.
	 */
	private static short[] stringWidths = null;		// pixel widths, or -(wrap index + 1) for wrapped strings
	private static byte[] stringFormats = null;
	
	private static short[] stringLineBreaks = null;	// character offsets where the string must linebreak
	private static int stringLineBreakCount = 0;
	private static int [] stringVariables = null;
	private static int variablesCount = 0;

	/**
	 * mustAddHyphen and wrapText walk this list forward and stop at the first entry not below the
	 * offset they look for, so it has to be in ascending order, like stringLineBreaks.
	 */
	private static short[] hyphens = null;			// offsets where a word may be hyphenated
	private static int hyphenCount = 0;
	
	// _______ Values of Text buffer _________________________
	private static short[] wrapLineCounts = null;
	/**
	 * Per wrap slot: the line count, the pixel width of each line, and the text offset where each
	 * line after the first starts. A slot is free while its width array is null.
	 */
	private static short[][] wrapLineWidths = null;
	private static short[][] wrapLineBreaks = null;	
	
	
	Object[] variables = null;
	
	/**
	 * Each convert, copy and insert method sets it to the offset just past what it wrote, so the
	 * next piece can be written at appendPos.
	 */
	static int appendPos = 0;			// Used when adding onto a string, so that Text piecewise creates new strings.
	// _________________________________________________________

	static void loadText (final int textId, final int maxBytes) throws IOException
	{
		// Every wrap slot is released, and every string width and format is reset to zero, so
		// wrappable strings lose their slot reference (a negative width). setStringFormat has to
		// run again for each string once the new text is in.
		localeLoaded = textId;
		// Wrap arrays are allocated on the first load only and reused afterwards.
		if (Text.wrapLineWidths == null)
		{
			Text.wrapLineWidths = new short[Text.STRING_WRAPPABLE_COUNT][];
			Text.wrapLineBreaks = new short[Text.STRING_WRAPPABLE_COUNT][];
			Text.wrapLineCounts = new short[Text.STRING_WRAPPABLE_COUNT];
		}

		// Free the wrap data of all strings
		for ( short iWrap = 0; iWrap < Text.STRING_WRAPPABLE_COUNT; iWrap++ )
		{
			Text.wrapLineWidths[iWrap] = null;
			Text.wrapLineBreaks[iWrap] = null;
			Text.wrapLineCounts[iWrap] = 0;
		}
		if (Text.stringWidths != null)
		{
			for (int i = 0; i < Text.stringWidths.length; i++)
			{
				Text.stringWidths[i] = 0;
				Text.stringFormats[i] = 0;
			}
		}

		// Requests collection of the released wrap arrays before the new text arrays are
		// allocated.
		System.gc();
		InputStream is = Storage.getPackageFileStream ("/txt", textId, true);
		readText (is, maxBytes);
		is.close ();
		is = null;
	}
	
	static int getLoadedText ()					{ return Text.localeLoaded;						}



	/**
	 * Two unsigned bytes, low byte first: bytes 0x41, 0x00 give 0x0041.
	 */
	static char readChar(final InputStream is) throws IOException
	{
		// Little-endian 16-bit char
		final int first = Storage.readUnsignedByte (is);
		final int second = Storage.readUnsignedByte (is);
		return (char)(first + (second << 8));
	}

	static String readLanguageCode(final InputStream is) throws IOException
	{
		// The code always takes five chars, ten bytes. readLocale and readText rely on this to
		// reach the counts that follow it.
		final StringBuffer buf = new StringBuffer (5);
		for (int i = 0; i < 5; i++)
		{
			buf.append (readChar(is));
		}
		
		return buf.toString ();
	}

	/*
	 * Reads the language code and the first string (the language's own name) of a locale
	 * into existing language/text arrays.
	 */
	static void readLocale(final InputStream is, final int localeIndex, final String[] lang, final Object[] localeNames) throws IOException
	{
		lang[localeIndex] = readLanguageCode(is).toLowerCase();

		// After the code come seven unsigned shorts: string count, line break count, hyphen count,
		// variable count, text length, and the start and end of the first string.
		final int stringCount = Storage.readUnsignedShort (is);
		final int lineBreaksLength = Storage.readUnsignedShort (is);
		final int hyphensLength = Storage.readUnsignedShort (is);
		final int variablesLength = Storage.readUnsignedShort (is);
		final int textLength = Storage.readUnsignedShort (is);
		final int firstStringStart = Storage.readUnsignedShort (is);
		final int firstStringEnd = Storage.readUnsignedShort (is);
		
		// Skip the remaining offsets, the line breaks, the hyphens and the variables
		Storage.skip (is, (((stringCount - 2) +
							lineBreaksLength + hyphensLength + (variablesLength << 1)) << 1));
		
		// The skip above covers the stringCount-2 offsets not yet read, one short per line break
		// and hyphen, and two shorts per variable, doubled into bytes; 93 strings, 10 breaks, 5
		// hyphens and 2 variables give (91+10+5+4)*2 = 220. Then firstStringEnd-firstStringStart
		// bytes are read from the text start, and the rest of the text is skipped, so the stream
		// ends at the next locale.
		final byte[] string = new byte[firstStringEnd - firstStringStart];
		Storage.readArray (is, string, 0, string.length, 0);							
		Storage.skip (is, textLength - string.length);
		localeNames[localeIndex] = string;
	}
	
	static void readText(final InputStream is, final int maxBytes) throws IOException
	{
		// Same layout that readLocale parses. The language code is discarded here.
		Text.readLanguageCode(is);
		
		// The previous size decides below whether the text buffer has to be replaced.
		final int oldTextSize = Text.textSize;
		final int newStringCount = Storage.readUnsignedShort(is);
		Text.stringLineBreakCount = Storage.readUnsignedShort(is);
		Text.hyphenCount = Storage.readUnsignedShort(is);
		Text.variablesCount = Storage.readUnsignedShort(is);
		Text.textSize = Storage.readUnsignedShort(is);
		
		// Each array is dropped only when it is too small for the new counts, so loading a locale
		// with less data keeps the larger arrays and leaves their tail unused.
		if (Text.stringLineBreaks != null && Text.stringLineBreaks.length < Text.stringLineBreakCount)
			Text.stringLineBreaks = null;
		if (Text.hyphens != null && Text.hyphens.length < Text.hyphenCount)
			Text.hyphens = null;
		if (Text.stringVariables != null && Text.stringVariables.length < Text.variablesCount)
			Text.stringVariables = null;
		if (Text.text != null && oldTextSize < Text.textSize)
			Text.text = null;
		
		System.gc();
		
		// Offsets, widths and formats are sized from the first file read and kept afterwards, so
		// each locale read later is assumed to hold no more strings than that.
		if (Text.stringOffsets == null)
		{
			Text.stringOffsets = new short[newStringCount+1];
			Text.stringWidths = new short[newStringCount];
			Text.stringFormats = new byte[newStringCount];
		}
		if (Text.stringLineBreaks == null)
		{
			Text.stringLineBreaks = new short[Text.stringLineBreakCount];
		}
		if (Text.hyphens == null)
		{
			Text.hyphens = new short[Text.hyphenCount];
		}
		if (Text.stringVariables == null)
		{
			Text.stringVariables = new int[Text.variablesCount];
		}
		if (Text.text == null)
		{
			Text.text = new byte[Text.textSize];
		}
		

		// End sentinel, so the last string's length comes from stringOffsets[index+1] like any
		// other string's.
		Text.stringOffsets[newStringCount] = (short) Text.textSize;
		for (int i = 0; i < newStringCount; i++)
		{
			Text.stringOffsets[i] = (short) Storage.readUnsignedShort(is);
		}		
		
		for (int i = 0; i < Text.stringLineBreakCount; i++)
		{
			Text.stringLineBreaks[i] = (short) Storage.readUnsignedShort(is);
		}
		
		for (int i = 0; i < Text.hyphenCount; i++)
		{
			Text.hyphens[i] = (short) Storage.readUnsignedShort(is);
		}
		
		for (int i = 0; i < Text.variablesCount; i++)
		{
			Text.stringVariables[i] = Storage.readInteger(is);
		}
		
		Storage.readArray (is, (byte[])Text.text, 0, Text.textSize, maxBytes);
	}
	
	static String _debugToString(final Object textObject, final int format)
	{
		// Returns a readable String for logging. An int[] holder is looked up by its id's index
		// and decoded with that string's format; a byte text is decoded whole with the given
		// format.
		if (textObject == null)
		{
			return null;
		}
		
		if (textObject instanceof int[])
		{
			final int index = (((int[])textObject)[0] & INDEX_MASK);
			return _debugToString(Text.text, Text.stringOffsets[index], Text.stringOffsets[index+1] - Text.stringOffsets[index], Text.stringFormats[index]);
		}
		else
		{
			return _debugToString(textObject, 0, ((byte[])textObject).length, format);
		}

	}
	
	static String _debugToString(final Object textObject, final int start, final int length, final int format)
	{
		if (textObject == null)
		{
			return null;
		}
		
		final StringBuffer strBuf = new StringBuffer(length);
		final int end = start + length;
		for ( int i = start; i < end; i++ )
		{
			// Each byte is a position in charMaps[format], so this inverts the lookup that
			// convertString does.
			strBuf.append(Text.charMaps[format].charAt(((byte[])textObject)[i]));
		}

		return strBuf.toString();
	}
	
	static void initFormat(final int format, final Storage storage, final int package_ID) throws IOException
	{
		// Loading the sprite data is expected to leave that font's char map in
		// Sprite2Data.loadedCharMap. Without it, loading stops with an IOException.
		Text.spriteFonts[format] = storage.getSpriteData(package_ID);

		if (Sprite2Data.loadedCharMap == null)
		{
			throw new IOException("No char map");
		}
		Text.charMaps[format] = Sprite2Data.loadedCharMap;

		// Line height is read from the font just stored, so this must come after the spriteFonts
		// assignment.
		Text.lineHeight[format] = Text.getFontHeight(format);
	}
	
	static void init(final int maxBytes) throws IOException
	{
		// Only format 0 is loaded here. Entries of the other format stay null, or zero in
		// lineHeight, until initFormat runs for it.
		Text.spriteFonts = new Sprite2Data[Text.TEXT_FORMAT_COUNT];
		Text.charMaps = new String[Text.TEXT_FORMAT_COUNT];
		Text.lineHeight = new int[Text.TEXT_FORMAT_COUNT];

		// sizeFont is the loading budget passed with the font package. sizeEnglish, half minus
		// sizeFont, is the progress budget spread over the locale entries below.
		final int half = (maxBytes >> 1);
		int sizeFont = half;
		int sizeEnglish = half - sizeFont;

		// Load the normal font
		Text.initFormat(Text.TEXT_NORMAL,
				Storage.loadPackage ("/font", null, false, sizeFont),
				Text.SPRITE_FONT_NORMAL_ID);

		// If this application property is "menu", no language is preset. If it is missing or
		// starts with "auto", the device locale is used, and failing that any code after the
		// five-char prefix ("auto-fr" gives "fr"). Any other value is used as the code itself.
		String forcedLangCode = Screen.theMidlet.getAppProperty( "Force-Locale" );

		if (forcedLangCode != null && forcedLangCode.equals ("menu"))
			forcedLangCode = null;
		else if (forcedLangCode == null || forcedLangCode.startsWith("auto"))
		{
			final String systemLangCode = System.getProperty("microedition.locale");
			if (systemLangCode != null)
			{
				forcedLangCode = systemLangCode.toLowerCase ();
			}
			else if (forcedLangCode != null)
			{
				//allow a custom automatic locale following the "auto" prefix
				if (forcedLangCode.length () >= 7)
					forcedLangCode = forcedLangCode.substring(5);
				else
					forcedLangCode = null;
			}
		}
		
		final InputStream is = "/txt".getClass().getResourceAsStream ("/txt");
		
		// Leading table entries of the game-text type are counted as locales. The first entry of
		// another type ends the count.
		byte[] toc = Storage.readPackageToc (is);
		int i = 0;
		// Count the locale entries
		while (i < toc.length && toc[i + Storage.TOC_TYPE_OFFSET] == Storage.TYPE_GAME_TEXT)
		{
			i += Storage.TOC_ENTRY_SIZE;	// 6-byte TOC entry
			languageCount++;
		}
		
		// With a single locale nothing is matched here and the option is fixed to 0 below.
		if (languageCount > 1)
		{
			int iDefaultLanguage = -1;
			int iPartialMatch = -1;

			final String[] lang = new String[languageCount];
			Text.localeStrings = new Object[languageCount];
			
			int j = 0;
			for (i = 0; i < languageCount; i++)
			{
				// Locales are read in table order, so index i in lang and localeStrings follows
				// table entry i.
				final int size = Storage.parseInt(toc, j + Storage.TOC_SIZE_OFFSET);
				if (toc[j + Storage.TOC_TYPE_OFFSET] == Storage.TYPE_GAME_TEXT)
				{
					Text.readLocale(is, i, lang, Text.localeStrings);
					
					if (forcedLangCode != null)
					{
						// A locale whose code starts with the wanted code wins, the last one if
						// several do. Otherwise the first locale whose code starts with the wanted
						// code's first two letters is kept, so a wanted "en-us" can fall back to a
						// locale coded "en-gb".
						if (lang[i].startsWith(forcedLangCode))
							iDefaultLanguage = i;
						else if (iDefaultLanguage < 0 && iPartialMatch < 0 &&
								 forcedLangCode.length () > 2 && lang[i].indexOf (forcedLangCode.substring (0, 2)) == 0)
							iPartialMatch = i;
					}
				}
				else
				{
					Storage.skip(is, size);
				}
				// Each entry gets the remaining budget divided by the entries left, so 300 with 3
				// left gives 100. What advanceProgress reports is then taken off the remainder.
				final int sizeAdvance = sizeEnglish / (languageCount - i);
				sizeEnglish -= Screen.advanceProgress(sizeAdvance);
				
				j += Storage.TOC_ENTRY_SIZE;
			}
			
			// With neither a full nor a partial match, the default stays -1.
			if (iDefaultLanguage < 0)
				iDefaultLanguage = iPartialMatch;
			
			//clean up temporary arrays
			toc = null;
			
			// Creates default settings,
			Storage.optionDefaults[Storage.OPTION_LANGUAGE] = iDefaultLanguage;
			// A saved selection of 0 or above is kept. Only an unset, negative one takes the
			// default.
			if (Storage.optionSelections[Storage.OPTION_LANGUAGE] < 0)
				Storage.optionSelections[Storage.OPTION_LANGUAGE] = iDefaultLanguage;	// initially copied to current setting if language has never before been set
			Storage.optionEnabled[Storage.OPTION_LANGUAGE] = languageCount > 1 ? (byte)1 : (byte)0;
		}
		is.close ();
		
		// A single locale is always selected, whatever choice was saved.
		if (languageCount == 1)
		{
			Storage.optionDefaults[Storage.OPTION_LANGUAGE] = 0;
			Storage.optionSelections[Storage.OPTION_LANGUAGE] = 0;
		}
	}

	/**
	 * initFormat reads this field after loading a font, so a map set here is what it finds if the
	 * font load leaves it unchanged.
	 */
	static void setLoadedCharMap(final String charMap)
	{
		Sprite2Data.loadedCharMap = charMap;
	}
	
	// Set the format and for words which are wrapped, specify the width.
	static void setStringFormat(final int stringID, final int format, int width)
	{
		// For a wrappable id, width is the maximum line width handed to wrapText. For any other
		// id, width is ignored and the string's width is measured with trailing spaces trimmed.
		if (stringID < 0)
			return;
			
		final int index = stringID & INDEX_MASK;
			
		Text.stringFormats[index] = (byte) format;
		
		if ((stringID & WRAPPABLE) != 0)
		{
			// Check if a wrap index has already been set
			int iWrap = -1;
			
			// A width of zero or above means the string has no slot yet, so the first slot with a
			// null width array is claimed. A negative width is decoded back to its slot, so
			// formatting the same string again reuses that slot.
			if (Text.stringWidths[index] >= 0)		// No wrap entry yet - look until we find a free entry
			{
				for (int i = 0; i < Text.wrapLineWidths.length; i++)
				{
					if (Text.wrapLineWidths[i] == null)
					{
						iWrap = i; 
						break;
					}
				}
			}
			else
				iWrap = - (Text.stringWidths[index] + 1);
			
			// Every one of the STRING_WRAPPABLE_COUNT slots has been claimed since the last
			// loadText.
			if (iWrap == -1)
				throw new IllegalStateException("No wrap index");
	
			// set or change the width ref
			Text.stringWidths[index] = (short) (-(iWrap+1));		// -(x+1) gives 0 a negative denomination

			Text.wrapText(stringID, format, width, iWrap);
		}
		else
		{
			Text.stringWidths[index] = (short)Text.getSubStringWidth(text, format, Text.stringOffsets[index], Text.stringOffsets[index+1], false, true);
		}
	}
	
	/**
	 * Writes a 16-bit length and then the bytes. read() turns a zero length back into null, which
	 * the length and draw methods treat as empty text.
	 */
	static void write(final OutputStream os, final Object text, final int offset, final int length) throws IOException
	{
		Storage.writeShort(os, length);
		
		if (length == 0)
			return;
			
		final byte[] string = (byte[])text;
		os.write( string, offset, length );
	}
	
	// Reads a string as it was written by write()
	static Object read(final InputStream is) throws IOException
	{
		final int length = Storage.readUnsignedShort(is);
			
		if ( length == 0 )
			return null;
		
		final byte[] text = new byte[length];
		Storage.readArray(is, text, 0, length, 0);
		return text;
	}

	// Returns the lengths of the format in storage, ie. not indicating that a wrappable has line breaks.
	static int getTextLength(final int stringID)
	{
		if (stringID < 0)
			return 0;
		final int index = stringID & INDEX_MASK;
		return Text.stringOffsets[index+1] - Text.stringOffsets[index];
	}
	
	static int getTextLength(final Object text)
	{
		if (text == null)
			return 0;
			
		if (text instanceof int[])
		{
			final int index = (((int[])text)[0] & INDEX_MASK);
			return Text.stringOffsets[index+1] - Text.stringOffsets[index];
		}
		else
		{
			// Byte texts are zero-padded by assertTextSize, and 0 is the space glyph, so trailing
			// zeros are trimmed: bytes 5, 7, 0, 0 give 2.
			int i = ((byte[])text).length;
			while (i > 0 && ((byte[])text)[i-1] == 0)
				i--;
			return i;
		}
	}

	// Used for things that should adapt to how large the string will be on screen
	static int getTextWidth(final int stringID)
	{
		if (stringID >= 0)
		{
			final int index = stringID & INDEX_MASK;
			// A non-wrappable id returns the width stored by setStringFormat. A wrappable id
			// returns its widest wrapped line, or 0 while it has no wrap slot.
			if ((stringID & WRAPPABLE) == 0)
			{
				return Text.stringWidths[index];
			}
			else if (Text.stringWidths[index] < 0)		// wrapped, width refers to a wrap entry
			{
				final int iWrap = - (Text.stringWidths[index] + 1);
				short w = 0;
				short[] widths = wrapLineWidths[iWrap];
				
				for (int j = 0; j < widths.length; j++)
				{
					if (widths[j] > w)
						w = widths[j];
				}
				return w;
			}
		}
		return 0;
	}

	static int getTextWidth(Object text, int lenFormatted)
	{	
		if (text instanceof int[])
		{
			return getTextWidth( ((int[])text)[0] );
		}
		else
		{
			// Byte texts are measured with format 0 and without trimming. A negative length falls
			// back to the trimmed length.
			if (lenFormatted < 0)
				lenFormatted = getTextLength(text);
			return getSubStringWidth(text, 0, 0, lenFormatted, false, false);
		}
	}
	
	static int getTextHeight(final Object text)
	{
		if (text instanceof int[])
		{
			return getTextHeight( ((int[])text)[0] );
		}
		else
		{
			// A byte text is taken as one line of format 0.
			return Text.lineHeight[0];
		}
	}
	
	/**
	 * Unlike getSubStringWidth, a space (id 0) counts here as the full box width, and no glyph
	 * spacing is added.
	 */
	static int getCharWidth(final int id, final int format)
	{
		// For spaces, some width must be used
		return ((id == 0) ? Text.spriteFonts[format].box[2] : Text.spriteFonts[format].getImageBoundingRect(id)[2]);
	}
	


	
	/**
	 * True only when an entry of the ascending hyphens list equals end exactly and the glyph
	 * before end is not already a dash. With hyphens {4, 9}, end 9 gives true and end 8 gives
	 * false.
	 */
	private static boolean mustAddHyphen(final Object text, final int end)
	{
		boolean doHyphen = ((byte[])text)[end-1] != DASH_INDEX;		// Dont hyphenate if already is -
		int i = 0;
		
		if (doHyphen)
		{
			while (i < Text.hyphenCount && Text.hyphens[i] < end)
				i++;
			// wasnt allowed to be hyphenated
			doHyphen = (Text.hyphenCount > 0 && i < Text.hyphenCount && Text.hyphens[i] == end);
		}
		return doHyphen;
	}
	
	/**
	 * Each glyph adds its image width plus the font's horizontal spacing (refPoints[0][0] as a
	 * signed byte), and each space adds half the box width. The last spacing is then taken off, or
	 * the dash width added when a hyphen is due. With glyphs 5 and 6 wide and spacing 1: 6 + 7 =
	 * 13, minus 1 gives 12.
	 */
	static int getSubStringWidth(final Object text, final int format, int start, int end, final boolean handleHyphen, final boolean trimSpaces)
	{
		// Trailing space bytes are dropped first, so a line that ends in spaces measures as its
		// visible text.
		if (trimSpaces)
		{
			while (end > start && ((byte[])text)[end-1] == 0)
				end--;
		}
		
		// An empty or all-space range is 0 wide, with no spacing removed.
		if (start == end)
			return 0;

		int w = 0;

		for (int i = start; i < end; i++)
		{
			w += (((byte[])text)[i] == 0) ?
					// Add in mid place for space width
					(Text.spriteFonts[format].box[2] >> 1) :
					
					// Must account for hspacing!
					(Text.spriteFonts[format].getImageBoundingRect(((byte[])text)[i])[2] + ((byte)Text.spriteFonts[format].refPoints[0][0]));
		}

		boolean doHyphen = handleHyphen;
		if (doHyphen)
			doHyphen = mustAddHyphen(text, end);

		return doHyphen ? w + Text.spriteFonts[format].getImageBoundingRect(DASH_INDEX)[2] : w - (byte)Text.spriteFonts[format].refPoints[0][0];
	}


	static int getTextHeight(final int stringID)
	{
		if (stringID < 0)
			return 0;
			
		final int index = stringID & INDEX_MASK;
		
		// A wrapped string is lineCount lines of its format's height. Anything else is one line,
		// including a wrappable string that has no slot yet.
		if ((stringID & WRAPPABLE) != 0 && Text.stringWidths[index] < 0)		// wrapped, width refers to a wrap entry
		{
			final int iWrap = - (Text.stringWidths[index] + 1);
			return Text.wrapLineCounts[iWrap] * Text.lineHeight[Text.stringFormats[index]];
		}
		else
			return Text.lineHeight[Text.stringFormats[index]];
	}

	/**
	 * The y of the font's first reference point, read as a signed byte, is the line height.
	 */
	static int getFontHeight(final int format)
	{
		return (byte)Text.spriteFonts[format].refPoints[0][1];
	}
	
	/**
	 * Grows in whole multiples of sizeIncrement and keeps the old values: length 20 needing 23
	 * with increment 20 becomes 20 + (3/20 + 1) * 20 = 40. A null array is created at the larger
	 * of dstLength and sizeIncrement. Callers must store the returned array, which may be a new
	 * one.
	 */
	static short[] assertArraySize(final short[] src, final int dstLength, final int sizeIncrement)
	{
		if (dstLength > 0 && src == null)
		{
			final short[] dst = new short[sizeIncrement > dstLength ? sizeIncrement : dstLength];
			return dst;
		}
		else if (src.length < dstLength)
		{
			// The amount this array should increase by will define how much more than needed.
			final int increment = ((dstLength - src.length) / sizeIncrement + 1) * sizeIncrement;
			final short[] dst =
				new short[src.length + increment];

			System.arraycopy (src, 0, dst, 0, src.length);
			return dst;
		}
		else
			return src;
	}

	/**
	 * Returns src unchanged when it already has at least dstSize bytes. Otherwise it returns a new
	 * array of exactly dstSize, with the old bytes copied and the rest zero (space). Every builder
	 * returns its text because the caller has to keep this returned object.
	 */
	static Object assertTextSize(final Object src, final int dstSize)
	{
		byte[] dst = null;
		int startClear = 0;
		if (src == null)
			dst = new byte[dstSize];
		else
		{
			int length = ((byte[])src).length;
			
			if (dstSize > length)
			{
				dst = new byte[dstSize];
				// Make sure that the new portion is filled with nulls.
				startClear = length;
				System.arraycopy (src, 0, dst, 0, length);
			}
		}
		if (dst != null)
		{
			for (int i = startClear; i < dst.length; i++)
				dst[i] = 0;
				
			return dst;
		}

		return src;
	}




	/**
	 * A line may end after one of these when the next glyph is not one. So "a-b" can break after
	 * the dash, but "a--b" only after the second dash.
	 */
	private static boolean isWrapChar(final int c)
	{
		// 0: space
		// 17: DASH_INDEX
		// 19: DOT_INDEX
		// 20: STAR_INDEX
		// 21: QUESTION_INDEX
		// 22: SLASH_INDEX
		// 24: COLON_INDEX
		// 25: EXCLAMATION_INDEX
		return (c == 0 || c == DASH_INDEX || c == DOT_INDEX || c == STAR_INDEX ||
				c == QUESTION_INDEX || c == SLASH_INDEX || c == EXCLAMATION_INDEX ||
				c == COLON_INDEX);
	}
	
	/**
	 * Greedy wrap. cur steps to the next candidate end (a forced break, a hyphen point, or a
	 * boundary after a wrap char), and the text from start to cur is measured; the line keeps
	 * extending while it fits. When a candidate overflows maxWidth, the line is cut at lastEnd,
	 * the last candidate that fit, and scanning resumes there. Cut offsets go into
	 * wrapLineBreaks[iWrap], and a second pass measures each line.
	 */
	private static void wrapText(final int stringID, final int format, final int maxWidth, final int iWrap)
	{
		final int index = stringID & INDEX_MASK;
		int lines = 0;
		Text.wrapLineCounts[iWrap] = 1;

		int start = Text.stringOffsets[index];
		final short end = Text.stringOffsets[index+1];
		int lastEnd = start, cur = start;

		int iLineBreak,iHyphen;	
		// Both lists cover the whole text buffer, so entries before this string are skipped.
		for (iLineBreak = 0; iLineBreak < Text.stringLineBreakCount && Text.stringLineBreaks[iLineBreak] < start; iLineBreak++)
		{}
		final int firstLineBreak = iLineBreak;
		for (iHyphen = 0; iHyphen < Text.hyphenCount && Text.hyphens[iHyphen] < start; iHyphen++)
		{}
		
		// Iterate through the strings text, finding the char index where a new line should go.
		int breakKind = -1;
		while (start < end)
		{
			// breakKind 2 is a forced break, 1 a hyphen point, 0 a word boundary, and -1 means the
			// string end was reached.
			breakKind = -1;
			while (true)
			{
				cur++;
				if (cur < end)
				{
					// Forced line break
					if (iLineBreak < Text.stringLineBreakCount && cur == Text.stringLineBreaks[iLineBreak])
					{
						breakKind = 2;
						break;
					}
					
					if (iHyphen < Text.hyphenCount && cur == Text.hyphens[iHyphen])
					{
						breakKind = 1;
						break;
					}
					
					else if (isWrapChar(((byte[])Text.text)[cur-1]) && !isWrapChar(((byte[])Text.text)[cur]))
					{
						breakKind = 0;
						break;
					}
				}
				else
				{
					break;
				}
			}
			
			// Hyphen handling is on, so a candidate ending at a hyphen point counts the dash it
			// would show.
			final int newWidth = getSubStringWidth(Text.text, format, start, cur, true, true);
			
			if (newWidth > maxWidth)
			{
				// lastEnd equals start at a line's first candidate and right after a cut, so any
				// single piece wider than maxWidth ends here.
				if (lastEnd == start)
				{
					throw new IllegalStateException("Word too long in string "+index+" at offset "+(start - Text.stringOffsets[index]));
				}
				
				// Insert new link to break the string at a certain length
				Text.wrapLineBreaks[iWrap] = assertArraySize (Text.wrapLineBreaks[iWrap], lines+1, WRAP_SIZE_INCREMENT);
				// With maxWidth 50 and candidates ending at offsets 3 and 6 that measure 30 and 55
				// pixels from start, the line is cut at 3, and the next line is measured from 3.
				Text.wrapLineBreaks[iWrap][lines] = (short)lastEnd;
				lines++;
				// The break or hyphen index was not advanced for the overflowing candidate, so it
				// is found again when scanning resumes from lastEnd.
				cur = start = lastEnd;
			}
			else if (breakKind == -1)
			{
				// The string end was reached within the width, so the remainder is the last line.
				break;
			}
			else if (breakKind == 2)
			{
				// Several forced breaks at one offset each add a line, which gives empty lines
				// between them.
				start = cur;

				// Add all links to here
				while (iLineBreak < Text.stringLineBreakCount && Text.stringLineBreaks[iLineBreak] == cur)
				{
					Text.wrapLineBreaks[iWrap] = assertArraySize (Text.wrapLineBreaks[iWrap], lines+1, WRAP_SIZE_INCREMENT);
					Text.wrapLineBreaks[iWrap][lines] = (short)start;
					lines++;
					iLineBreak++;
				}
				
			}
			else if (breakKind == 1)
			{
				// The hyphen point fits. Stepping past it lets the scan go on to later candidates.
				iHyphen++;
			}

			// cur fits, so it becomes the fallback cut for the next overflow.
			lastEnd = cur;
		}

		// lines counts cuts, so the last segment adds one more line.
		Text.wrapLineCounts[iWrap] = (short)(lines+1);

		// Now that number of lines is established, calculate their widths
		Text.wrapLineWidths[iWrap] = assertArraySize (Text.wrapLineWidths[iWrap], Text.wrapLineCounts[iWrap], 1);
		// Widths use the string's stored format. setStringFormat stores it before calling here, so
		// it equals format.
		start = Text.stringOffsets[index];
		final short strEnd = Text.stringOffsets[index+1];
		
		int i;
		for (i = 0; i < lines; i++)
		{
			// Each cut line is measured with a dash if it ends at a hyphen point. The last line is
			// measured without one.
			Text.wrapLineWidths[iWrap][i] = (short) getSubStringWidth(Text.text, Text.stringFormats[index], start,
					 Text.wrapLineBreaks[iWrap][i], true, true);
			start = Text.wrapLineBreaks[iWrap][i];
		}
		
		// Auto finish by rest of line
		Text.wrapLineWidths[iWrap][i] = (short)getSubStringWidth(Text.text, Text.stringFormats[index], start, strEnd, false, true);
	}
	
	static void drawText(final Graphics g, final Object text, final int length, final int format, int x, int y, final boolean xReference, final int visibleWidth)
	{
		// Null draws nothing. An int[] holder draws its string id with that string's own format,
		// ignoring length and format. A byte text draws length bytes, or its trimmed length when
		// length is negative.
		if (text == null)
		{}
		else if (text instanceof int[])
		{
			drawText( g, ((int[])text)[0], x, y, xReference, visibleWidth );
		}
		else
		{
			// The format applies to byte texts only.
			int start = 0;
			int end = length < 0 ? getTextLength(text) : length;
			// xReference centres the text on x. A visibleWidth above 0 and below the text width
			// clips the text and scrolls it as a marquee.
			final int width = Text.getSubStringWidth (text, format, start, end, false, false);
			Text.drawSubString (g, text, format, start, end, x, y, width, false, xReference, visibleWidth);
		}
	}

	static void drawText(final Graphics g, final int stringID, int x, int y, final boolean xReference, final int visibleWidth)
	{
		if (stringID < 0)
		{
			return;
		}
		
		_drawText (g, stringID, x, y, xReference, visibleWidth);
	}
	
	private static void _drawText(final Graphics g, final int stringID, int x, int y, final boolean xReference, final int visibleWidth)
	{
		final int index = stringID & INDEX_MASK;

		int start = Text.stringOffsets[index];
		int end = Text.stringOffsets[index+1];
		
		// Wrapped lines go down by one line height each. Only lines whose band touches the clip
		// between clipTop and clipBottom are drawn, and drawing stops once y passes clipBottom.
		final int h = Text.lineHeight[Text.stringFormats[index]];
		int linkPos;
		short w = Text.stringWidths[index];
		
		// A negative width is a wrap slot reference. A plain string goes straight to the single
		// draw below with its stored width.
		if (w < 0)
		{
			final int iWrap = - (w + 1);
			final int lineCount = Text.wrapLineCounts[iWrap]-1;
			linkPos = 0;
			w = Text.wrapLineWidths[iWrap][linkPos];
			
			for (linkPos = 0; linkPos < lineCount; linkPos++)
			{
				if (y > Screen.clipBottom)
					return;
					
				// start < break skips the empty lines left by repeated forced breaks. Each line is
				// drawn with hyphen handling, so a cut at a hyphen point shows a dash.
				if (y + h > Screen.clipTop && start < Text.wrapLineBreaks[iWrap][linkPos])
					Text.drawSubString(g, Text.text, Text.stringFormats[index], start, Text.wrapLineBreaks[iWrap][linkPos], x, y, w, true, xReference, visibleWidth);
				
				start = Text.wrapLineBreaks[iWrap][linkPos];
				y += h;
				// Width of the next line. The last one stays in w for the final draw below.
				w = Text.wrapLineWidths[iWrap][linkPos+1];
			}
		}
		
		if (y < Screen.clipBottom && y + h > Screen.clipTop)
		{
			// The last, or only, line runs to the string end.
			Text.drawSubString(g, Text.text, Text.stringFormats[index], start, end, x, y, w, false, xReference, visibleWidth);
		}
	}




	// The width parameter specifies how much is to be expected to be painting out so the alignment can be performed
	// before painting.
	private static void drawSubString(final Graphics g, final Object text, final int format, int start, int end, int x, int y, final int width, boolean addHyphen, final boolean xReference, final int visibleWidth)
	{
		// The clip edges are saved because a marquee narrows the clip, and it has to be restored
		// afterwards.
		final int clipRestoreX = Screen.clipLeft, clipRestoreW = Screen.clipWidth;
		// w is the width actually shown: visibleWidth, unless it is 0 or less or larger than
		// width, in which case the full width is used.
		final int w = (visibleWidth <= 0 || visibleWidth > width) ? width : visibleWidth;
		
		if (addHyphen)
			addHyphen = mustAddHyphen(text, end);
		
		// Glyphs are placed by the y of the font's second reference point, read as a signed byte.
		y += (byte)Text.spriteFonts[format].refPoints[1][1];
		final short space = Text.spriteFonts[format].box[2];
		final byte[] chars = (byte[])text;
		
		int i;
		// x becomes the centre: with w 40, the text starts 20 pixels left of x.
		if (xReference)
			x -= (w >> 1);

		// Dont paint this string!
		if (x + w < Screen.clipLeft || x >= Screen.clipRight)
		{
			return;
		}
		
		// If the string is larger than the allowed width, it will be painted with a marquee motion.
		if (w < width)
		{
			// The clip is narrowed to the visible band, and x is shifted by the marquee offset,
			// which lies between w - width and 0.
			Screen.clipRect (g, x, Screen.clipTop, w, Screen.clipHeight);
			x += Text.getMarqueePosition(width, w);
		}

		for (i = start; i < end; i++)
		{
			// Once the text is past the clip this can stop. clipping isnt done fully on individual chars.
			if (x > Screen.clipRight)
			{
				// Stopping here also drops the trailing dash, which would lie past the clip.
				addHyphen = false;
				break;
			}
			
			// Spaces dont paint anything, they only advance by half the box width.
			if (chars[i] == 0)
			{
				x += (space >> 1);
			}
			else
			{
				final short cW = Text.spriteFonts[format].getImageBoundingRect(chars[i])[2];
				// Doesnt draw those before the clip start
				if (x + cW > Screen.clipLeft)
				{
					// Glyphs left of the clip still advance x but are not painted.
					Text.spriteFonts[format].paint(g, x, y, chars[i], 0);
				}
				// Advances by glyph width plus the signed horizontal spacing, the same amount
				// getSubStringWidth counts.
				x += cW + ((byte)Text.spriteFonts[format].refPoints[0][0]);
			}
		}
		
		if (addHyphen)
		{
			final short cW = Text.spriteFonts[format].getImageBoundingRect(DASH_INDEX)[2];
			if (x < Screen.clipRight && x + cW > Screen.clipLeft)
				Text.spriteFonts[format].paint(g, x, y, DASH_INDEX, 0);
		}
		
		// Restores only the horizontal clip saved above, since top and height were not changed.
		if (w < width)
			Screen.setClip(g, clipRestoreX, Screen.clipTop, clipRestoreW, Screen.clipHeight);
		
	}
	
	static void drawChar(final Graphics g, final int cid, final int format, final int x, int y)
	{
		// A space (0) draws nothing. The vertical offset is the same as in drawSubString, so
		// single glyphs line up with strings.
		if (cid != 0)
		{
			// Apply the font's vertical reference offset
			y += (byte)Text.spriteFonts[format].refPoints[1][1];
			
			Text.spriteFonts[format].paint(g, x, y, cid, 0);
		}
	}
	
	// Horizontal offset of a marquee text wider than its visible width; it never scrolls past the end of the text.
	static int getMarqueePosition(final int widthFull, final int widthCut)
	{
		// The result always lies between -left and 0, and the middle band from -20 to 20 maps to 0
		// as a pause. With widthFull 100, widthCut 60 and marquee 30: left 40, range 80, (30 - 60)
		// % 160 = -30, plus 80 gives 50; that is over 20, so 20 - 50 = -30.
		final int left = widthFull - widthCut;
		final int range = left + 40;
    	int xOffset = (Screen.marquee - range + 20) % (range << 1) + range;
    	if (xOffset > 20)
    	{
    		xOffset = 20 - xOffset;
    	}
    	else if (xOffset < -20)
    	{
    		xOffset += 20;
    	}
    	else
    	{
    		// Pause at the start
    		xOffset = 0;
    	}
    	if (xOffset < -left)
    	{
    		xOffset = -left;
    	}
    	return xOffset;
	}
	

	/*
	 * Appends text onto another text, converting the number into text. Negative value includes '-' sign.
	 */
	static Object convertNumber(int value, final int minLength, final Object text, final int index)
	{
		// length counts the digits of value, sign excluded, and portion ends one power of ten
		// above the top digit. For -42 with minLength 3, length is 3 and portion 1000. The method
		// writes a dash and then glyphs 1, 5, 3 for the digits 0, 4, 2, and sets appendPos to
		// index + 4.
		int length = 1;
		int portion = 10;
		while (value / portion != 0)
		{
			portion *= 10;
			length++;
		}

		// minLength pads the number with leading zero digits.
		while (minLength > length)
		{
			portion *= 10;
			length++;
		}

		appendPos = index + (value < 0 ? length + 1 : length);
		
		Object newText = Text.assertTextSize(text, appendPos);

		int bOffset = index;
		if (value < 0)
		{
			((byte[])newText)[bOffset++] = DASH_INDEX;
			value = -value;
		}
		
		while (length > 0)
		{
			portion /= 10;
			final int chunk = value / portion;
			((byte[])newText)[bOffset++] = (byte)(chunk+1);	// skip space
			value -= chunk * portion;
			length--;
		}
		return newText;	
	}

	static int getChar(final char c, final int format)
	{
		// A space maps to 0 directly. A char missing from the map gives -1.
		return ((c == ' ') ? 0 : Text.charMaps[format].indexOf(c));
	}

	static int getCharAt(final int stringID, final int i)
	{
		// i is relative to the string's start in the shared text buffer.
		final int charOffset = i + Text.stringOffsets[stringID];
		return getCharAt(Text.text, charOffset);
	}
	
	static int getCharAt(final Object t, final int i)
	{
		// A short[] holder carries a string index in its first element.
		if (t instanceof short[])
		{
			final short index = ((short[])t)[0];
			final int charOffset = i + Text.stringOffsets[index];
			return getCharAt(Text.text, charOffset);
		}
		else
			return ((byte[])t)[i];
	}
	
	static Object convertChar(final char c, final Object text, final int index, final int format)
	{
		// A char outside the map takes five bytes: the pound glyph, then its four hex nibbles,
		// high first. U+00E9 becomes pound, 0, 0, 14, 9.
		final int i = Text.charMaps[format].indexOf(c);
		appendPos = index;

		if (i >= 0)
			appendPos++;
		else
			// 5-byte sequence
			appendPos += 5;				
		
		final Object newText = Text.assertTextSize(text, appendPos);
		
		int bOffset = index;
		if (i >= 0)
		{
			((byte[])newText)[bOffset] = (byte)i;
		}
		else
		{ 
			// Store unicode char
			((byte[])newText)[bOffset++] = POUND_INDEX;
			((byte[])newText)[bOffset++] = (byte)((c >>> 12) & 0xF);
			((byte[])newText)[bOffset++] = (byte)((c >>> 8) & 0xF);
			((byte[])newText)[bOffset++] = (byte)((c >>> 4) & 0xF);
			((byte[])newText)[bOffset++] = (byte)(c & 0xF);
		}
		return newText;
	}

	static Object convertString(final String str, Object text, final int index, final int format)
	{
		final int length = str.length();
		
		// One byte is written per char. Chars absent from charMaps[format] become the question
		// glyph.
		appendPos = index + length;
		
		text = Text.assertTextSize(text, appendPos);
		
		for (int i = 0, bOffset = index; i < length; i++, bOffset++)
		{
			final char c = str.charAt(i);

			final int j = Text.charMaps[format].indexOf(c);

			if (j >= 0)
			{
				((byte[])text)[bOffset] = (byte)j;
			}
			else
			{
				((byte[])text)[bOffset] = QUESTION_INDEX;
			}
		}
		return text;
	}
	
	
	// Copies a string to the end of this string. Uses byte-version of string.
	static Object copy(final Object text, Object newText, final int index)
	{
		// Only the trimmed length is copied, so trailing spaces of the source are not appended. An
		// empty source leaves newText and appendPos untouched.
		final int length = getTextLength(text);
		
		if (length > 0)
		{
			appendPos = index + length;
			newText = Text.assertTextSize(newText, appendPos);
			System.arraycopy(text, 0, newText, index, length);
		}
		return newText;
	}

	// Copies a regular string to the end of this string.
	static Object copy(final int stringID, Object text, final int index)
	{
		// A negative id appends nothing but still sets appendPos, so a following append starts at
		// index.
		if (stringID < 0)
		{
			appendPos = index;
			return text;
		}
			
		final short stringStart = Text.stringOffsets[stringID];
		final short stringEnd = Text.stringOffsets[stringID+1];
		final int length = stringEnd - stringStart;
		
		appendPos = index + length;
		text = Text.assertTextSize(text, appendPos);
		
		System.arraycopy(Text.text, stringStart, text, index, length);
		return text;
	}

	static Object copyChar(final int c, Object text, final int index)
	{
		// Overwrites the byte at index, growing text if needed. Nothing is shifted.
		appendPos = index + 1;
		
		text = Text.assertTextSize(text, appendPos);
		((byte[])text)[index] = (byte)c;
		return text;
	}

	// Same as copyChar with no offset in text, but will resize array to be able to insert the char.
	static Object insertChar(final int c, final Object str, final int index)
	{
		// Text 1, 2, 3 with 7 inserted at 1 becomes 1, 7, 2, 3, and appendPos is 2. The array
		// grows to the trimmed length + 1 only if it is shorter, and index must not exceed the
		// trimmed length.
		appendPos = index + 1;
		
		final int length = Text.getTextLength(str);
		Object newText = Text.assertTextSize(str, length+1);
		// Shift chars up
		System.arraycopy(newText, index, newText, appendPos, length - index);
		((byte[])newText)[index] = (byte)c;
		return newText;
	}

	static void delete(Object text, final int from, final int length)
	{
		// Shifts the bytes after from+length down by length and zero-fills the freed tail, keeping
		// the array length. Bytes 1, 2, 3, 4 with from 1 and length 2 become 1, 4, 0, 0.
		if (text != null)
		{
			int end = from + length;
			int i = from;
			
			while (end < ((byte[])text).length)
				((byte[])text)[i++] = ((byte[])text)[end++];

			while (i < ((byte[])text).length)
				((byte[])text)[i++] = 0;
		}
	}
	
	static void clear(Object text, final int startFrom, final int length)
	{
		if (text != null)
		{
			// A length of -1 clears from startFrom to the end of the array.
			int end = (length == -1) ? ((byte[])text).length : startFrom + length;
			for (int i = startFrom; i < end; i++)
			{
				((byte[])text)[i] = 0;
			}
		}
	}



}
