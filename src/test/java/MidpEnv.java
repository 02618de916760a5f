import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: brings MicroEmulator up in the test JVM (360x640 touch device, memory record
 * stores) and runs the real MIDlet in the test's class loader, so the game's statics are shared
 * with the test. Surefire runs every test class in a JVM of its own.
 */
public final class MidpEnv {
	static final class TestCommon extends org.microemu.app.Common {
		TestCommon(EmulatorContext c) {
			super(c);
		}

		void appProperty(String k, String v) {
			jad.getMainAttributes().put(new java.util.jar.Attributes.Name(k), v);
		}
	}

	private static TestCommon common;
	private static DisplayAccess display;

	public static synchronized void init() {
		if (common != null)
			return;
		EmulatorContext ctx = new EmulatorContext() {
			final DisplayComponent dc = new NoUiDisplayComponent();
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return dc;
			}

			public InputMethod getDeviceInputMethod() {
				return im;
			}

			public DeviceDisplay getDeviceDisplay() {
				return dd;
			}

			public FontManager getDeviceFontManager() {
				return fm;
			}

			public InputStream getResourceAsStream(String n) {
				return MidpEnv.class.getResourceAsStream(n);
			}

			public boolean platformRequest(String u) {
				return false;
			}
		};
		common = new TestCommon(ctx);
		common.initParams(new ArrayList<Object>(Arrays.asList("--resizableDevice", "360", "640", "--rms", "memory", "--quiet")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
	}

	/** A JAD with the game's name and vendor plus the given "Key: value" lines. */
	public static String jad(String... lines) throws IOException {
		File f = File.createTempFile("game", ".jad");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write("MIDlet-Name: Brick Pit\nMIDlet-Vendor: Brick Pit developers\nMIDlet-1: Brick Pit,,Main\n");
			String all = String.join("\n", lines);
			// the test JVM has no microedition.locale: English unless the test says otherwise
			w.write(all.contains("Force-Locale") ? all : all + "\nForce-Locale: en-us");
			w.write("\n");
		}
		return f.getPath();
	}

	/** Starts Main with the given JAD and waits until its canvas is current. */
	public static MIDlet start(String jad) throws Exception {
		init();
		List<Object> p = new ArrayList<Object>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "360", "640", "--quiet", "Main",
				"--propertiesjad", jad));
		common.initParams(p, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		display = null;
		waitFor("the canvas", 10000, () -> {
			MIDletAccess ma = MIDletBridge.getMIDletAccess();
			display = ma == null ? null : ma.getDisplayAccess();
			return display != null && display.getCurrent() != null;
		});
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Changes a property that MIDlet.getAppProperty returns from now on. */
	public static void appProperty(String key, String value) {
		common.appProperty(key, value);
	}

	/** A fresh, empty record store manager. */
	public static void resetRms() {
		init();
		common.setRecordStoreManager(new MemoryRecordStoreManager());
	}

	public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key, leaving the game time to latch it. */
	public static void key(int code) throws InterruptedException {
		display.keyPressed(code);
		Thread.sleep(120);
		display.keyReleased(code);
		Thread.sleep(120);
	}

	/** Holds a key down for the given time. */
	public static void hold(int code, long millis) throws InterruptedException {
		display.keyPressed(code);
		Thread.sleep(millis);
		display.keyReleased(code);
		Thread.sleep(120);
	}

	/** Presses a key and keeps it down until release(code). */
	public static void press(int code) {
		display.keyPressed(code);
	}

	/** Releases a key pressed with press(code). */
	public static void release(int code) {
		display.keyReleased(code);
	}

	/** Waits until a dialog that shows this text id (a caption, question or title) is up and no fade runs. */
	public static Dialog waitForText(int textId) throws InterruptedException {
		waitFor("a dialog showing text " + textId + " (now " + items() + " on " + root() + ")", 20000, () -> {
			if (!(root() instanceof Dialog) || Screen.isFading())
				return false;
			Dialog d = (Dialog) root();
			Object title = field(d, "title");
			if (title != null && (Integer) field(title, "typeInt") == textId)
				return true;
			if (d.items != null)
				for (DialogItem i : d.items)
					if (i != null && field(i, "typeObject") == null && (Integer) field(i, "typeInt") == textId)
						return true;
			return false;
		});
		Thread.sleep(300);
		return (Dialog) Screen.rootEntity;
	}

	/** Taps the canvas at (x, y), holding it for the given time. */
	public static void tap(int x, int y, long millis) throws InterruptedException {
		display.pointerPressed(x, y);
		Thread.sleep(millis);
		display.pointerReleased(x, y);
		Thread.sleep(120);
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The entity the game shows now. */
	public static Entity root() {
		return Screen.rootEntity;
	}

	/** The ids of the current dialog's items (text ids for menus), or none when no dialog is up. */
	public static List<Integer> items() {
		List<Integer> ids = new ArrayList<Integer>();
		Entity e = Screen.rootEntity;
		if (e instanceof Dialog && ((Dialog) e).items != null)
			for (DialogItem i : ((Dialog) e).items)
				if (i != null)
					ids.add(i.id);
		return ids;
	}

	/** Waits until a dialog with this item is up and no fade runs. */
	public static Dialog waitForItem(int id) throws InterruptedException {
		waitFor("a dialog with item " + id + " (now " + items() + " on " + root() + ")", 20000, () -> items().contains(id) && !Screen.isFading());
		Thread.sleep(300);
		return (Dialog) Screen.rootEntity;
	}

	/** Waits until a dialog with this title (a text id) is up and no fade runs. */
	public static Dialog waitForTitle(int textId) throws InterruptedException {
		waitFor("a dialog titled " + textId + " (now " + items() + " on " + root() + ")", 20000, () -> {
			Object title = root() instanceof Dialog ? field(root(), "title") : null;
			return title != null && (Integer) field(title, "typeInt") == textId && !Screen.isFading();
		});
		Thread.sleep(300);
		return (Dialog) Screen.rootEntity;
	}

	/** The text a dialog item shows (a text id or a text object) as a Java string. */
	public static String text(DialogItem item) {
		Object text = field(item, "typeObject");
		return Text._debugToString(text != null ? text : new int[] { (Integer) field(item, "typeInt") }, 0).trim();
	}

	/** A field the game keeps private; owner is the object, or its class for a static field. */
	public static Object field(Object owner, String name) {
		try {
			Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The first record of a record store, or null when the store does not exist. */
	public static byte[] record(String store) throws Exception {
		String[] stores = RecordStore.listRecordStores();
		if (stores == null || !Arrays.asList(stores).contains(store))
			return null;
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.enumerateRecords(null, null, false).nextRecord();
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Stores data as the only record of a record store, the way the game keeps its stores. */
	public static void setRecord(String store, byte[] data) throws Exception {
		init();
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Moves the selection of the dialog that holds item id onto it. */
	public static Dialog select(int id) throws InterruptedException {
		Dialog d = waitForItem(id);
		for (int n = 0; n < 20 && d.getSelectedItem().id != id; n++)
			key(DOWN);
		if (d.getSelectedItem().id != id)
			throw new AssertionError("cannot select item " + id + " in " + items());
		return d;
	}

	/** Moves the selection of the dialog that holds item id onto it and selects it with fire. */
	public static void choose(int id) throws InterruptedException {
		select(id);
		key(FIRE);
	}

	/** From the start of the MIDlet to the main menu: skips intro and title, answers the sound question. */
	public static void toMainMenu(boolean sound) throws InterruptedException {
		skipIntro();
		fromSoundQuestion(sound);
	}

	public static void skipIntro() throws InterruptedException {
		waitFor("the intro", 20000, () -> root() instanceof Intro && !Screen.isFading());
		key(FIRE);
	}

	/** From the "enable sound?" question to the main menu. */
	public static void fromSoundQuestion(boolean sound) throws InterruptedException {
		choose(sound ? 18 : 19);
		waitFor("the title", 20000, () -> root() instanceof DialogItem && !Screen.isFading());
		key(FIRE);
		waitForItem(29);
	}

	/**
	 * From the main menu: Play, New game (confirmed) when a game is saved, the difficulty (37
	 * Easy, 38 Normal, 39 Hard), then in level 1 the tutorial question (78 continue, 79 skip);
	 * returns when the level runs.
	 */
	public static void newGame(int difficulty, int tutorialAnswer) throws InterruptedException {
		choose(29);
		waitFor("the difficulty or saved game menu", 20000, () -> items().contains(37) || items().contains(30));
		if (items().contains(30)) {
			choose(30);
			choose(18);
		}
		choose(difficulty);
		choose(tutorialAnswer);
		waitFor("the level to run", 20000, () -> root() == Entity.game && Game.levelState == Game.LEVEL_STATE_GAME_RUNNING);
	}

	/** The LCD as it is now (360x640). */
	public static BufferedImage screen() {
		display.serviceRepaints();
		return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
	}
}
