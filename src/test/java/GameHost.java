import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host as the README starts it, through the splash,
 * and reads the game's state from the MIDlet's own class loader.
 */
public class GameHost {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public final MIDlet midlet;

	private final ClassLoader loader;

	private GameHost(MIDlet midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	public static GameHost start() throws Exception {
		Headless.main(new String[] { "--appclasspath", "target/classes", "--resizableDevice",
				"128", "160", "CMIDlet" });
		return new GameHost(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the game and waits for the main menu. */
	public static GameHost startToMenu() throws Exception {
		GameHost game = start();
		game.waitFor("state", 2, 10000);
		return game;
	}

	/**
	 * Starts a new game and waits until scene 0 plays and the lamp's animation-end script has set
	 * flag 3: a script leaving state 4 clears the held key.
	 */
	public static GameHost startNewGame() throws Exception {
		GameHost game = startToMenu();
		game.press(FIRE);
		game.waitFor("state", 4, 20000);
		while (game.flag(3) == 0 || game.getInt("state") != 4)
			Thread.sleep(10);
		return game;
	}

	public Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	/** A static field of GameCanvas, or of another class as "Class.field". */
	public Object get(String name) throws Exception {
		int dot = name.indexOf('.');
		Class<?> type = type(dot < 0 ? "GameCanvas" : name.substring(0, dot));
		Field field = type.getDeclaredField(name.substring(dot + 1));
		field.setAccessible(true);
		return field.get(null);
	}

	public int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	public void set(String name, Object value) throws Exception {
		Field field = type("GameCanvas").getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Calls a static method of GameCanvas, or of another class as "Class.method", by name. */
	public Object call(String name, Object... args) throws Exception {
		int dot = name.indexOf('.');
		Class<?> type = type(dot < 0 ? "GameCanvas" : name.substring(0, dot));
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name.substring(dot + 1))
					&& method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A field of an object made by the game, such as an actor's attrs. */
	public static Object field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public short[] heroAttrs() throws Exception {
		return attrs(get("hero"));
	}

	public static short[] attrs(Object actor) throws Exception {
		return (short[]) field(actor, "attrs");
	}

	/** sceneRoles[index] */
	public Object role(int index) throws Exception {
		return ((Object[]) get("sceneRoles"))[index];
	}

	/** GameCanvas.flags18 */
	public short[] flags() throws Exception {
		return (short[]) get("flags18");
	}

	public short flag(int index) throws Exception {
		return flags()[index];
	}

	/** Stops the game's ticks, so a test can call into it alone. */
	public void pause() throws Exception {
		set("paused", Boolean.TRUE);
		frames(2);
	}

	public void keyDown(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
	}

	public void keyUp(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
	}

	/** A short press: down for three frames, then up. */
	public void press(int keyCode) throws Exception {
		keyDown(keyCode);
		frames(3);
		keyUp(keyCode);
		frames(1);
	}

	/** Holds a key for about the given number of frames. */
	public void hold(int keyCode, int frames) throws Exception {
		keyDown(keyCode);
		frames(frames);
		keyUp(keyCode);
		frames(1);
	}

	/**
	 * Waits out game frames, counted by the canvas's frameCount; while the game is paused or
	 * stopped, about as long as they would take.
	 */
	public void frames(int count) throws Exception {
		int last = getInt("frameCount");
		long now = System.currentTimeMillis(), idle = now + count * 70L + 20,
				end = now + count * 2000L;
		while (count > 0 && (now = System.currentTimeMillis()) < end) {
			Thread.sleep(2);
			int frame = getInt("frameCount");
			if (frame != last) {
				last = frame;
				count--;
			} else if (now > idle && (((Boolean) get("paused")).booleanValue()
					|| !((Boolean) get("running")).booleanValue()))
				return;
		}
	}

	public void waitFor(String name, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (getInt(name) != value) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(name + " stayed " + get(name) + ", not " + value);
			Thread.sleep(10);
		}
	}

	/** Stops the game loop so the next test's game runs alone. */
	public void stop() throws Exception {
		set("running", Boolean.FALSE);
	}
}
