/*
 * Reads resource packages from the application JAR and keeps user options and saved game data in
 * the device record store. A package is a 4-byte table-of-contents length, a 2-byte field that is
 * read and discarded, the table itself, and then the file bodies in table order. The package
 * readers walk one stream through that table, loading or skipping each body and handing out shares
 * of a progress amount through Screen.advanceProgress. Options are held in static arrays indexed
 * by the OPTION_ constants and saved as one record of big-endian ints. Save slots are cached in
 * rmsData, read on first access and written back only when synchronizeData runs with dirty data.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * An instance is one loaded package, whose toc and files arrays run in parallel, one files slot
 * per six-byte table entry.
 */
final class Storage {
	static final String FILE_ALL_PAK = "/all";

	static final String FILE_MENU_PAK = "/menu";
	static final String FILE_WIN_PAK = "/win";
	static final String FILE_LOSE_PAK = "/lose";
	static final String FILE_GAME_PAK = "/game";
	static final String FILE_TEXT_PAK = "/txt";
	static final String FILE_FONT_PAK = "/font";
	
	static final String FILE_SPLASH = "/splash.s2";
	static final String FILE_TITLE_SPLASH = "/title.s2";
	static final String FILE_MOREGAMES = "/mg.s2";
	
	static final String FILE_BRICKS = "/bricks.s2";
	static final String FILE_WORLD_PREFIX = "/w";
	static final String FILE_LEVEL_PREFIX = "/l";
	static final int RMS_DATA_SAVEGAME = 0;
	static final int RMS_DATA_GAME_STATS = 1;
	static final int RMS_DATA_HIGHSCORE = 2;
	static final int RMS_DATA_HIGHSCORE2 = 3;
	static final int RMS_DATA_HIGHSCORE3 = 4;
	static final int RMS_DATA_SLOT_COUNT = 5;
	/**
	 * Each table entry holds a big-endian size at offset 0, a type byte at 4 and an id byte at 5.
	 */
	static final int TOC_ENTRY_SIZE = 6;
	static final int TOC_SIZE_OFFSET = 0;
	static final int TOC_TYPE_OFFSET = 4;
	static final int TOC_ID_OFFSET = 5;

	/**
	 * files[i] stays null for skipped entries and for map and item entries, because Game consumes
	 * those from the stream.
	 */
	byte[] toc;
	Object[] files;

	private static final String OPTIONS_RMS = "o";
	private static final String RMS_DATA = "d";
	private static final String VERSION_RMS = "v";

	/**
	 * Set by getPackageFileStream to the size of the entry it found; it is shared state, so read
	 * it straight after that call.
	 */
	static int packageFileSize;

	/**
	 * Maps a signed byte to 0..255, for example -1 becomes 255.
	 */
	static final int convertByte(byte b) {
		return (b < 0) ? 256 + b : b;
	}

	/**
	 * Big-endian, for example 0x01020304 is written as 1, 2, 3, 4 starting at offset; returns the
	 * same array it was given.
	 */
	static final byte[] getIntBytes(int value, byte[] b, int offset) {
		b[offset++] = (byte) ((value >>> 24) & 0xFF);
		b[offset++] = (byte) ((value >>> 16) & 0xFF);
		b[offset++] = (byte) ((value >>> 8) & 0xFF);
		b[offset] = (byte) (value & 0xFF);
		return b;
	}

	/** Parse a 32 bit integer from a byte array. */
	static final int parseInt(byte[] buffer, int offset) {
		// Each byte goes through convertByte first, because a negative byte would otherwise
		// sign-extend and set the upper bits when the values are OR'ed together.
		return convertByte(buffer[offset++]) << 24 | convertByte(buffer[offset++]) << 16 | convertByte(buffer[offset++]) << 8 | convertByte(buffer[offset]);
	}

	/** Parse a 16 bit unsigned integer from a byte array. */
	static final int parseUnsignedShort(byte[] buffer, int offset) {
		return convertByte(buffer[offset++]) << 8 | convertByte(buffer[offset]);
	}

	/** Count the number of set bits in an integer. */
	static final int countBits(int value) {
		// The unsigned shift lets negative values end after at most 32 steps; for example 0b1011
		// gives 3.
		int c = 0;
		while (value != 0) {
			if ((value & 1) != 0) c++;
			value >>>= 1;
		}
		return c;
	}

	static final int readInteger(InputStream is) throws IOException {
		// The four reads run left to right, so the first byte in the stream becomes the most
		// significant.
		return is.read() << 24 | is.read() << 16 | is.read() << 8 | is.read();
	}

	static final int readUnsignedShort(InputStream is) throws IOException {
		return is.read() << 8 | is.read();
	}

	static final void writeShort(OutputStream os, int value) throws IOException {
		os.write((value >>> 8) & 0xFF);
		os.write(value & 0xFF);
	}

	static final void writeInteger(OutputStream os, int value) throws IOException {
		os.write((value >>> 24) & 0xFF);
		os.write((value >>> 16) & 0xFF);
		os.write((value >>> 8) & 0xFF);
		os.write(value & 0xFF);
	}

	static final short readUnsignedByte(InputStream is) throws IOException {
		// Returns the raw read() result, which is -1 at end of stream.
		return (short) is.read();
	}

	/**
	 * Reads up to length bytes in chunks of at most 1024 and stops early when read returns less
	 * than 1; the result is the count actually read. progress is paid out in proportion to each
	 * chunk, for example progress 10 over 4096 bytes gives 1024*10/4096 = 2 per chunk.
	 */
	static final int readArray(InputStream is, byte[] buffer, int offset, int length, int progress) throws IOException {
		final int TOTAL = progress;
		int p = progress;
		final int LENGTH = length;
		int count = 0;
		do {
			length = LENGTH - count;
			if (length > 1024) length = 1024;
			if ((length = is.read(buffer, offset, length)) < 1) break;
			count += length;
			offset += length;
			if (p > 0) p -= Screen.advanceProgress((length * TOTAL) / LENGTH);
		} while (count < LENGTH);
		// Pays out whatever the per-chunk calls left over from integer rounding, such as the 2
		// left in the example above.
		if (p > 0) Screen.advanceProgress(p);
		return count;
	}

	/**
	 * Loops because InputStream.skip may skip fewer bytes than asked; it stops if skip returns
	 * less than 1.
	 */
	static final void skip(InputStream is, int count) throws IOException {
		int i = 0;
		do {
			int j = (int) is.skip(count - i);
			if (j < 1) break;
			i += j;
		} while (i < count);
	}

	/**
	 * Leaves the stream positioned at the first file body; a short read of the table throws
	 * IOException.
	 */
	static byte[] readPackageToc(InputStream is) throws IOException {
		int fileSize = readInteger(is);
		readUnsignedShort(is);
		byte[] data = new byte[fileSize];
		if (readArray(is, data, 0, fileSize, 0) != fileSize) throw new IOException();
		return data;
	}

	/**
	 * Must be called with the stream right after the table. With requiredIds null every entry is
	 * loaded. Otherwise every id must exist, or an IOException is thrown, and only matching
	 * entries are loaded. ignoreTypes reads every entry as a raw byte array.
	 */
	static Object[] readPackageFiles(InputStream is, byte[] toc, byte[] requiredIds, boolean ignoreTypes, int progress) throws IOException {
		Screen.watchdog = 0;
		if (requiredIds != null) {
			for (int i = 0; i < requiredIds.length; i++) if (getFileIndex(toc, requiredIds[i]) < 0) throw new IOException("Invalid id " + requiredIds[i]);
		}
		byte[] data;
		int requiredCount = 0;
		int totalPackageSize = getTotalPackageSize(toc);
		Object[] files = new Object[toc.length / TOC_ENTRY_SIZE];
		for (int i = 0, p = 0; i < files.length; i++, p += TOC_ENTRY_SIZE) {
			// Once every required id has been counted, any later entries are neither read nor
			// skipped, and their slots stay null.
			if (requiredIds != null && requiredCount >= requiredIds.length) break;
			boolean skip = false;
			int size = parseInt(toc, p + TOC_SIZE_OFFSET);
			int fileType = (ignoreTypes ? 0 : toc[p + TOC_TYPE_OFFSET]);
			int fileId = toc[p + TOC_ID_OFFSET];
			//process load bar
			int loadProgress = (progress * size) / totalPackageSize;
			progress -= loadProgress;
			totalPackageSize -= size;
			//process required file
			if (requiredIds != null) {
				skip = true;
				for (int j = 0; j < requiredIds.length; j++) {
					if (fileId == requiredIds[j]) {
						skip = false;
						break;
					}
				}
			}
			//load files
			if (skip) {
				skip(is, size);
				files[i] = null;
				Screen.advanceProgress(loadProgress);
			} else {
				requiredCount++;
				// Sprite entries are decoded into Sprite2Data objects, while map and item entries
				// are passed to Game and leave their slot null even though they count as required.
				if (fileType == TYPE_SPRITE2) {
					files[i] = Sprite2Data.load(is, null, loadProgress);
					System.gc();
				} else if (fileType == TYPE_LVL_MAP) {
					Game.loadMap(is, loadProgress);
				} else if (fileType == TYPE_LVL_ITEMS) {
					Game.loadItems(is, loadProgress);
				} else {
					// The count returned by readArray is not checked here.
					data = new byte[size];
					readArray(is, data, 0, data.length, loadProgress);
					files[i] = data;
				}
			}
		}
		return files;
	}

	static int getFileIndex(byte[] toc, int id) {
		// The id is compared as a signed byte and the first match wins.
		for (int i = TOC_ID_OFFSET; i < toc.length; i += TOC_ENTRY_SIZE) if (toc[i] == id) return i / TOC_ENTRY_SIZE;
		return -1;
	}

	static int getFileType(byte[] toc, int index) {
		return toc[index * TOC_ENTRY_SIZE + TOC_TYPE_OFFSET];
	}

	static int getTotalPackageSize(byte[] toc) {
		int total = 0;

		for (int i = 0; i < toc.length; i += TOC_ENTRY_SIZE) total += parseInt(toc, i + TOC_SIZE_OFFSET);
		return total;
	}

	/**
	 * The resource is looked up through the String class, so the name must be an absolute path
	 * with a leading slash, like the FILE_ constants.
	 */
	static Storage loadPackage(String filename, byte[] requiredIds, boolean ignoreTypes, int progress) throws IOException {
		Screen.watchdog = 0;
		Storage pkg = new Storage();
		InputStream is = filename.getClass().getResourceAsStream(filename);
		if (is == null) throw new IOException(filename + " not found");
		pkg.toc = readPackageToc(is);
		pkg.files = readPackageFiles(is, pkg.toc, requiredIds, ignoreTypes, progress);
		is.close();
		is = null;
		return pkg;
	}

	/**
	 * Returns an open stream positioned at the body of the entry chosen by index (isIndex) or by
	 * id, and the caller must close it. If nothing matches, the stream is closed and null is
	 * returned.
	 */
	static InputStream getPackageFileStream(String filename, int value, boolean isIndex) throws IOException {
		Screen.watchdog = 0;
		InputStream is = filename.getClass().getResourceAsStream(filename);
		if (is == null) throw new IOException(filename + " not found");
		byte[] toc = readPackageToc(is);
		int p = 0, index = 0;
		while (p < toc.length) {
			int size = parseInt(toc, p + TOC_SIZE_OFFSET);
			int fileId = toc[p + TOC_ID_OFFSET];
			if ((isIndex && index == value) || (!isIndex && fileId == value)) {
				packageFileSize = size;
				return is;
			}
			skip(is, size);
			p += TOC_ENTRY_SIZE;
			index++;
		}
		is.close();
		is = null;
		return null;
	}

	/**
	 * Returns -1 when the id is not in the table.
	 */
	int getFileType(int id) {
		int i = getFileIndex(toc, id);
		return (i >= 0) ? getFileType(toc, i) : -1;
	}

	/**
	 * Returns null both for an unknown id and for an entry that was not kept in files.
	 */
	Object getFile(int id) {
		int i = getFileIndex(toc, id);
		return (i < 0 ? null : files[i]);
	}

	Sprite2Data getSpriteData(int id) {
		return (Sprite2Data) getFile(id);
	}

	void getFiles(int type, int offset, Object[] objects) {
		// Places each loaded file of the given type at objects[id + offset] and ignores indices
		// out of range; for example id 12 with offset -10 goes to objects[2].
		for (int i = 0, j = 0; j < toc.length; j += Storage.TOC_ENTRY_SIZE, i++) {
			if (files[i] != null && toc[j + Storage.TOC_TYPE_OFFSET] == type) {
				int index = toc[j + Storage.TOC_ID_OFFSET] + offset;
				if (index >= 0 && index < objects.length) objects[index] = files[i];
			}
		}
	}

	byte[] getData(int id) {
		return (byte[]) getFile(id);
	}

	/**
	 * Each store gets an equal share of the progress still left, for example 9 over 3 stores gives
	 * 3, then 6/2 = 3, then 3/1 = 3. An exception stops the deletion and is kept in
	 * Screen.lastIgnoredException.
	 */
	static void deleteAllRecordStores(int progress) {
		Screen.watchdog = 0;
		try {
			String[] stores = RecordStore.listRecordStores();

			if (stores != null) {
				for (int i = 0; i < stores.length; i++) {
					RecordStore.deleteRecordStore(stores[i]);
					progress -= Screen.advanceProgress(progress / (stores.length - i));
				}
			}
		} catch (Exception ex) {
			Screen.lastIgnoredException = ex;
		}
		// Drops the slot cache so the next access reads the stores again, which are now normally
		// empty.
		rmsData = null;
		Screen.advanceProgress(progress);
	}

	/**
	 * Compares the MIDlet-Version property with the record in the version store and does nothing
	 * when the property is missing or empty. If the versions match, options are loaded; otherwise
	 * every store is wiped and the version is written again. A third of progress covers the check,
	 * and the rest is split in half.
	 */
	static void init(int progress) {
		Screen.watchdog = 0;
		boolean sameVersion = false;
		String version = Screen.theMidlet.getAppProperty("MIDlet-Version");

		if (version != null && version.length() != 0) {
			try {
				RecordStore rs = RecordStore.openRecordStore(VERSION_RMS, false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);

				if (re.hasNextElement()) {
					byte[] data = re.nextRecord();

					rs.closeRecordStore();
					// new String uses the platform default encoding, as does version.getBytes()
					// when the record is written below.
					sameVersion = version.compareTo(new String(data)) == 0;
				}
			} catch (Exception ex) {
				Screen.lastIgnoredException = ex;
			}
			progress -= Screen.advanceProgress(progress / 3);
			if (!sameVersion) {
				int half = progress >> 1;
				int half2 = progress - half;

				deleteAllRecordStores(half);
				try {
					RecordStore rs = RecordStore.openRecordStore(VERSION_RMS, true);
					RecordEnumeration re = rs.enumerateRecords(null, null, false);
					byte[] data = version.getBytes();

					// Each store keeps a single record: the first one is overwritten if present,
					// otherwise one is added. saveOptions and synchronizeData use the same
					// pattern.
					if (re.hasNextElement()) rs.setRecord(re.nextRecordId(), data, 0, data.length);
					else rs.addRecord(data, 0, data.length);
					rs.closeRecordStore();
				} catch (Exception ex) {
					Screen.lastIgnoredException = ex;
				}
				Screen.advanceProgress(half2);
			} else loadOptions(progress);
		}
	}

	/**
	 * The order matters. Options are reset without saving, then every store is deleted so that
	 * init finds no version record and writes it again. After that, stats, the highscore marker
	 * and the dialog background are refreshed, and the loaded language is put back before saving.
	 */
	static void masterReset(int progress) {
		Screen.watchdog = 0;
		resetOptions(0, false);

		int half = progress / 2;

		deleteAllRecordStores(half);
		progress -= half;
		init(progress);
		Game.loadStats();
		Game.loadedHighscore = -1;
		Dialog.initBackground();
		Storage.setOptionValue(Storage.OPTION_LANGUAGE, Text.localeLoaded, 0, false, false);
		saveOptions();
	}

	/**
	 * optionValues[0] picks the kind. A number option accepts 0..count-1, and a language option
	 * accepts any value while Text.languageCount is 0. A key option is rejected only when the key
	 * maps to the right soft key. A list of string ids accepts any index into the array. A null
	 * array is always invalid.
	 */
	static boolean isOptionValueValid(int[] optionValues, int value) {
		if (optionValues == null) return false;
		if (optionValues[0] == Text.NA_STR_NUMBER_OPTION) {
			if (value < 0 || value >= optionValues[1]) return false; // integer range
		} else if (optionValues[0] == Text.NA_STR_LANGUAGE_OPTION) {
			if (Text.languageCount > 0 && (value < 0 || value >= Text.languageCount)) return false; // language
		} else if (optionValues[0] == Text.NA_STR_KEY_OPTION) return (Screen.getKeyBit(value) & Screen.KEY_RIGHT_SOFT_BIT) == 0; //keymapping
		else if (value < 0 || value >= optionValues.length) return false; // multiple values
		return true;
	}

	static int getOptionNextValue(int[] optionValues, int value, boolean prev) {
		// Computed as a byte, so the result is limited to -128..127.
		byte next = (byte) (value + (prev ? -1 : 1));
		// Steps and wraps. For a number option with count 4, 3 moves to 0 and 0 moves back to 3;
		// key options come back unchanged.
		if (optionValues[0] == Text.NA_STR_NUMBER_OPTION) {
			if (next < 0) next = (byte) (optionValues[1] - 1);
			else if (next >= (byte) optionValues[1]) next = 0;
		} else if (optionValues[0] == Text.NA_STR_LANGUAGE_OPTION) {
			if (next < 0) next = (byte) (Text.languageCount - 1);
			else if (next >= Text.languageCount) next = 0;
		} else if (optionValues[0] == Text.NA_STR_KEY_OPTION) return value;
		else if (next < 0) next = (byte) (optionValues.length - 1);
		else if (next >= optionValues.length) next = 0;
		return next;
	}

	/**
	 * An id outside the arrays only notifies and returns true. An unchanged value notifies only
	 * when forceRefresh is set and otherwise falls through to pay out progress. A valid new value
	 * is stored, its display value refreshed and optionally saved, and then notified. An invalid
	 * value pays out progress and returns false.
	 */
	static boolean setOptionValue(int optID, int optValue, int progress, boolean forceRefresh, boolean save) {
		if (optID < 0 || optID >= optionSelections.length) {
			optionChanged(optID, optValue, progress);
			return true;
		} else if (optValue == optionSelections[optID]) {
			if (forceRefresh) {
				optionChanged(optID, optValue, progress);
				return false;
			}
		} else if (isOptionValueValid(optionValues[optID], optValue)) {
			int alternateOptID = -1;
			// Swaps keys so that no two key options hold the same key: the other option takes this
			// option's old key and is notified afterwards with zero progress.
			if (optionValues[optID] != null && optionValues[optID][0] == Text.NA_STR_KEY_OPTION) {
				//reset other key mapping
				for (int i = 0; i < optionValues.length; i++) {
					if (i != optID && optionValues[i] != null && optionValues[i][0] == Text.NA_STR_KEY_OPTION && optionSelections[i] == optValue) {
						alternateOptID = i;
						//swap the keys so that the other option gets the key previously assigned to optID
						optionSelections[i] = optionSelections[optID];
						optionValueStrings[i] = optionValueStrings[optID];
						break;
					}
				}
			}
			optionSelections[optID] = optValue;
			optionValueStrings[optID] = getOptionValueString(optionValues[optID], optValue);
			if (save) saveOptions();
			optionChanged(optID, optValue, progress);
			if (alternateOptID >= 0) optionChanged(alternateOptID, optionSelections[alternateOptID], 0);
			return true;
		}
		Screen.advanceProgress(progress);
		return false;
	}

	/**
	 * Turning sound off fades it out, and rotation passes its value to Screen.setScreenMode; every
	 * change is then forwarded to Screen.optionChanged.
	 */
	static void optionChanged(int optID, int optValue, int progress) {
		//init values
		if (optID == OPTION_SOUND) {
			if (!isOptionOn(optID)) Sound.fade(-5);
		} else if (optID == OPTION_ROTATE_SCREEN) {
			Screen.setScreenMode((byte) optValue);
		}
		Screen.optionChanged(optID, optValue, progress);
	}

	static Object getOptionValueString(int optID) {
		// Built lazily and cached; setOptionValue replaces the cached value whenever the selection
		// changes.
		if (optionValueStrings[optID] == null) optionValueStrings[optID] = getOptionValueString(optionValues[optID], optionSelections[optID]);
		return optionValueStrings[optID];
	}

	/**
	 * The result depends on the kind: a converted number, the array {0} for language, a converted
	 * character for keys, or a one-element array holding the string id for lists.
	 */
	static Object getOptionValueString(int[] optionValues, int value) {
		if (optionValues == null) return null;
		else if (optionValues[0] == Text.NA_STR_NUMBER_OPTION) return Text.convertNumber(getOptionValueNumber(optionValues, value), 0, null, 0);
		else if (optionValues[0] == Text.NA_STR_LANGUAGE_OPTION) return new int[] { 0 };
		else if (optionValues[0] == Text.NA_STR_KEY_OPTION) return Text.convertChar((char) value, null, 0, 0);
		else {
			Text.setStringFormat(optionValues[value], 0, 0);
			return new int[] { optionValues[value] };
		}
	}

	static int getOption(int optID) {
		return optionSelections[optID];
	}

	static int getOptionValueNumber(int optID) {
		return getOptionValueNumber(optionValues[optID], optionSelections[optID]);
	}

	static int getOptionValueNumber(int[] optionValues, int value) {
		// Base plus value times step; for example the rotation option {NUMBER, 4, 0, 90} with
		// value 2 gives 0 + 2*90 = 180. Other kinds give 0.
		if (optionValues[0] == Text.NA_STR_NUMBER_OPTION) return optionValues[2] + (value * optionValues[3]);
		return 0;
	}

	/**
	 * Takes the first record of the options store only if it holds exactly 4 bytes per option and
	 * every value is valid for its option (or the option has no value array). Otherwise the
	 * defaults overwrite all selections, including any values already copied. Only
	 * optionSelections changes here.
	 */
	static void loadOptions(int progress) {
		Screen.watchdog = 0;
		boolean optionsLoaded = false;
		try {
			RecordStore rs = RecordStore.openRecordStore(OPTIONS_RMS, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if (re.hasNextElement()) {
				byte[] data = re.nextRecord();

				rs.closeRecordStore();
				if ((data.length >> 2) == optionSelections.length) {
					int value;

					optionsLoaded = true;
					for (int i = 0; i < optionSelections.length; i++) {
						value = parseInt(data, i << 2);
						if (optionValues[i] == null || isOptionValueValid(optionValues[i], value)) optionSelections[i] = value;
						//data size may be okay but the values may be broken
						else {
							optionsLoaded = false;
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			Screen.lastIgnoredException = ex;
		}
		if (!optionsLoaded) System.arraycopy(optionDefaults, 0, optionSelections, 0, optionSelections.length);
		Screen.advanceProgress(progress);
	}

	private static void saveOptions() {
		Screen.watchdog = 0;
		try {
			// Each option is stored as 4 big-endian bytes at index times 4, the same layout
			// loadOptions parses.
			byte[] data = new byte[optionSelections.length << 2];

			for (int i = 0; i < optionSelections.length; i++) getIntBytes(optionSelections[i], data, i << 2);
			RecordStore rs = RecordStore.openRecordStore(OPTIONS_RMS, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if (re.hasNextElement()) rs.setRecord(re.nextRecordId(), data, 0, data.length);
			else rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
			Screen.lastIgnoredException = ex;
		}
	}

	/**
	 * Applies each default through setOptionValue without saving, so listeners see every change.
	 * Each share is progress/(remaining+1), which keeps part back for the final payout; a missing
	 * options store is silently ignored when deleting.
	 */
	static void resetOptions(int progress, boolean deleteRecordStore) {
		Screen.watchdog = 0;
		for (int i = 0; i < optionSelections.length; i++) {
			int share = progress / (optionSelections.length - i + 1);

			progress -= share;
			
			setOptionValue(i, optionDefaults[i], share, false, false);
		}
		if (deleteRecordStore) {
			try {
				RecordStore.deleteRecordStore(Storage.OPTIONS_RMS);
			} catch (RecordStoreNotFoundException ex) {
			} catch (Exception ex) {
				Screen.lastIgnoredException = ex;
			}
		}
		Screen.advanceProgress(progress);
	}
	/**
	 * Indices into the parallel option arrays, which must keep this order.
	 */
	static final int OPTION_SOUND = 0;
	static final int OPTION_VOLUME = 1;
	static final int OPTION_VIBRATION = 2;
	static final int OPTION_LANGUAGE = 3;
	static final int OPTION_RESET = 4;
	static final int OPTION_ROTATE_SCREEN = 5;
	static final int OPTION_COUNT = 6;
	/**
	 * Bit flags stored in optionEnabled; isOptionOn treats any nonzero value as enabled.
	 */
	static final int ENABLE_MENU = (1 << 0);
	static final int ENABLE_GAME = (1 << 1);
	static final int TYPE_RAW = 0;
	static final int TYPE_MIDI_SOUND = 3;
	static final int TYPE_SPRITE2 = 5;
	static final int TYPE_AMR_SOUND = 6;
	static final int TYPE_TONE_SOUND = 7;
	static final int TYPE_WAV_SOUND = 8;
	static final int TYPE_GAME_TEXT = 9;
	static final int TYPE_MMF_SOUND = 10;
	static final int TYPE_LVL_MAP = 11;
	static final int TYPE_LVL_ITEMS = 12;

	
	static int[] optionSelections = null;
	static int[] optionDefaults = null;
	static int[] optionStrings = null;
	static int[][] optionValues = null;
	static byte[] optionEnabled = null;
	static Object[] optionValueStrings = null;

	static {
		optionStrings = new int[] { Text.STR_SOUND, Text.STR_VOLUME, Text.STR_VIBRATION, Text.STR_LANGUAGE, Text.STR_RESET_APP, Text.NA_STR_NULL };
		// The first element of each array picks the kind. The number form is {kind, count, base,
		// step}, and RESET has no value array.
		optionValues = new int[][] { { Text.STR_ON, Text.STR_OFF }, { Text.NA_STR_NUMBER_OPTION, 1, 1, 1 }, { Text.STR_ON, Text.STR_OFF }, { Text.NA_STR_LANGUAGE_OPTION }, null, { Text.NA_STR_NUMBER_OPTION, 4, 0, 90 } };
		// The language default of -1 fails isOptionValueValid whenever Text.languageCount is above
		// zero, so resetOptions leaves a language selection that differs from -1 as it is.
		optionDefaults = new int[] {
			0, //SOUND
			0, //VOLUME
			0, //VIBRATION
			-1, //LANGUAGE
			0, //RESET
			0, //ROTATE SCREEN = 0 AS DEFAULT
		};
		// Language and rotation are 0 here, so isOptionOn is false for them whatever is selected.
		optionEnabled = new byte[] {
			ENABLE_MENU | ENABLE_GAME, //SOUND
			ENABLE_MENU | ENABLE_GAME, //VOLUME
			ENABLE_MENU | ENABLE_GAME, //VIBRATION
			0, //LANGUAGE
			ENABLE_MENU, //RESET
			0, //ROTATE SCREEN
		};
		// All the option arrays are sized from optionDefaults and must keep the same length.
		optionSelections = new int[optionDefaults.length];
		optionValueStrings = new Object[optionDefaults.length];
		System.arraycopy(optionDefaults, 0, optionSelections, 0, optionSelections.length);
	}

	/**
	 * rmsData holds one array per slot, with null meaning empty. The dirty flag is set by saveData
	 * and deleteData and cleared when synchronizeData writes.
	 */
	private static boolean rmsDataDirty = false;
	private static byte[][] rmsData = null;

	static boolean isOptionOn(int optID) {
		// For an on/off list, selection 0 maps to STR_ON and so counts as on.
		return (optionEnabled[optID] != 0) && (optionValues[optID][optionSelections[optID]] != Text.STR_OFF);
	}

	static boolean hasData(int id) {
		Screen.watchdog = 0;
		if (rmsData == null) synchronizeData();
		return rmsData[id] != null;
	}

	static void deleteData(int id) {
		Screen.watchdog = 0;
		if (rmsData == null) synchronizeData();
		// Ids out of range are ignored here, but not in the other slot accessors.
		if (id >= 0 && id < rmsData.length) {
			rmsData[id] = null;
			rmsDataDirty = true;
		}
	}

	static void saveData(int id, byte[] data, int offset, int length) {
		Screen.watchdog = 0;
		if (rmsData == null) synchronizeData();
		// The data is copied, so the caller may reuse its buffer; the slot array is reused when
		// its length matches. Nothing reaches the store until synchronizeData runs.
		if (rmsData[id] == null || rmsData[id].length != length) rmsData[id] = new byte[length];
		System.arraycopy(data, offset, rmsData[id], 0, length);
		rmsDataDirty = true;
	}

	static byte[] loadData(int id) {
		Screen.watchdog = 0;
		if (rmsData == null) synchronizeData();
		// Returns the cached array itself, so editing it changes the cache without marking it
		// dirty.
		return rmsData[id];
	}

	/**
	 * On the first call it loads the cache, and on later calls it writes the cache back if dirty.
	 * The record is, for each slot, a 4-byte big-endian length followed by that many bytes, with 0
	 * meaning empty; slot lengths 3,0,0,0,0 give 4+3+16 = 23 bytes.
	 */
	static void synchronizeData() {
		Screen.watchdog = 0;
		if (rmsData == null) {
			rmsDataDirty = false;
			rmsData = new byte[RMS_DATA_SLOT_COUNT][];
			try {
				byte[] data = null;
				RecordStore rs = RecordStore.openRecordStore(RMS_DATA, false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);

				if (re.hasNextElement()) {
					data = re.nextRecord();
					rs.closeRecordStore();
				}
				// A truncated record throws inside the loop, and a missing store throws on open;
				// both land in the catch below.
				if (data != null) {
					int p = 0;

					for (int i = 0; i < RMS_DATA_SLOT_COUNT; i++) {
						int size = parseInt(data, p);

						p += 4;
						if (size > 0) {
							rmsData[i] = new byte[size];
							System.arraycopy(data, p, rmsData[i], 0, size);
							p += size;
						} else rmsData[i] = null;
					}
					// Returns early so that the clearing loop below runs only after a failure or
					// when there is no record.
					return;
				}
			} catch (Exception ex) {
				Screen.lastIgnoredException = ex;
			}
			// Clears any slots filled before a failure, so the cache is never left half-loaded.
			for (int i = 0; i < RMS_DATA_SLOT_COUNT; i++) rmsData[i] = null;
		} else if (rmsDataDirty) {
			// Cleared before writing, so after a failed write it is set again only by a later
			// saveData or deleteData.
			rmsDataDirty = false;

			int p = 0;
			// The first pass sizes the buffer, with 4 bytes per slot plus each stored length.
			for (int i = 0; i < RMS_DATA_SLOT_COUNT; i++)
			{
				p += 4;
				if (rmsData[i] != null) p += rmsData[i].length;
			}
			byte[] data = new byte[p];
			// The second pass fills the buffer in the same order the loading loop above reads it.
			for (int i = p = 0; i < RMS_DATA_SLOT_COUNT; i++) {
				getIntBytes((rmsData[i] == null ? 0 : rmsData[i].length), data, p);
				p += 4;
				if (rmsData[i] != null) {
					System.arraycopy(rmsData[i], 0, data, p, rmsData[i].length);
					p += rmsData[i].length;
				}
			}
			try {
				RecordStore rs = RecordStore.openRecordStore(RMS_DATA, true);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);

				if (re.hasNextElement()) rs.setRecord(re.nextRecordId(), data, 0, data.length);
				else rs.addRecord(data, 0, data.length);
				rs.closeRecordStore();
			} catch (Exception ex) {
				Screen.lastIgnoredException = ex;
			}
		}
	}
}
