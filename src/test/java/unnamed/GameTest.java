package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as its users do, in MicroEmulator without a window, with the records kept in files
 * under a home of its own, and presses its keys. Each test class runs in a JVM of its own.
 */
public abstract class GameTest
{
	static final int up = -1;
	static final int down = -2;
	static final int left = -3;
	static final int right = -4;
	static final int fire = -5;
	static final int softLeft = -6;
	static final int softRight = -7;
	private static File home;
	private static boolean withJad;

	/** Starts the MIDlet; with the game's JAD its properties name the extra service's link. */
	static void start(final boolean jad) throws Exception {
		if (home == null) {
			home = Files.createTempDirectory("game-home").toFile();
			System.setProperty("user.home", home.getPath());
		}
		withJad = jad;
		final GameCanvas before = GameCanvas.instance;
		Headless.main(jad ? new String[] { "--appclassloader", "system", "--rms", "file", "unnamed.GameMIDlet", "--propertiesjad", "game.jad" }
				: new String[] { "--appclassloader", "system", "--rms", "file", "unnamed.GameMIDlet" });
		waitFor("the canvas", () -> GameCanvas.instance != before && GameCanvas.instance != null);
	}

	/** Quits through the game's own quit and starts it again on the same records. */
	static void restart() throws Exception {
		GameCanvas.instance.quit();
		start(withJad);
	}

	@AfterClass
	public static void deleteHome() {
		deleteAll(home);
		home = null;
	}

	private static void deleteAll(final File file) {
		final File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; ++i) {
			deleteAll(files[i]);
		}
		file.delete();
	}

	static GameCanvas canvas() {
		return GameCanvas.instance;
	}

	static Screen screen() {
		return (Screen)get(canvas(), "screen");
	}

	static MenuScreen menu() {
		return (MenuScreen)screen();
	}

	static Object get(final Object object, final String name) {
		try {
			final Field field = ((object instanceof Class) ? (Class<?>)object : object.getClass()).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		}
		catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(final Object object, final String name, final Object value) {
		try {
			final Field field = ((object instanceof Class) ? (Class<?>)object : object.getClass()).getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, value);
		}
		catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int num(final Object object, final String name) {
		return ((Number)get(object, name)).intValue();
	}

	static int state() {
		return num(menu(), "state");
	}

	static int popup() {
		return num(menu(), "popupType");
	}

	static short[] list(final String name) {
		return (short[])get(menu(), name);
	}

	static void waitFor(final String what, final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Waits until the menu is in the state and takes keys, with no popup open. */
	static void waitState(final int state) throws InterruptedException {
		waitFor("state " + state, () -> screen() instanceof MenuScreen && state() == state && num(menu(), "phase") == 1
				&& num(menu(), "popupPhase") == -1 && GameCanvas.isBoxReady());
	}

	/** Waits until popup type is open and takes keys. */
	static void waitPopup(final int type) throws InterruptedException {
		waitFor("popup " + type, () -> screen() instanceof MenuScreen && popup() == type && num(menu(), "popupPhase") == 1);
	}

	/** Enters the menu the way the game does when a level ends, and waits for the state it leads to. */
	static void enter(final int mode, final int state) throws InterruptedException {
		canvas().enterMenu(mode);
		waitState(state);
	}

	/** Presses a key on the phone and waits until the game has taken it. */
	static void press(final int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(100);
		waitFor("the key to be taken", () -> num(GameCanvas.class, "queuedKeys") == 0);
	}

	/** Moves down a menu to the item and selects it. */
	static void choose(final String list, final int item) throws InterruptedException {
		for (int i = 0; GameCanvas.getSelectedItem(list(list)) != item; ++i) {
			assertTrue("item " + item + " in " + list, i < 10);
			press(down);
		}
		press(fire);
	}

	/** Types digits on the number keys. */
	static void type(final String digits) throws InterruptedException {
		for (int i = 0; i < digits.length(); ++i) {
			press(digits.charAt(i));
		}
	}
}
