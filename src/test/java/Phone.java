import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GMIDlet inside MicroEmulator without a window, stops its loop thread and drives the
 * canvas one tick at a time. The game's classes live in the MIDlet class loader, so they are
 * reached by name.
 */
class Phone {
	/**
	 * Key codes passed straight to keyPressed: keyBit matches the soft keys directly, and the rest
	 * go through getGameAction.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	final ClassLoader loader;
	final Canvas canvas;

	Phone() throws Exception {
		Headless.main(new String[] {"--resizableDevice", "240", "320", "GMIDlet"});
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		set("UiHelper", "running", Boolean.FALSE);
		Thread.sleep(300);
		canvas = (Canvas) get("UiHelper", "screen");
		if (getInt(canvas, "frameCount") != 0) {
			throw new IllegalStateException("the loop ticked before the test stopped it");
		}
	}

	private static Field field(Class c, String name) throws Exception {
		// Walks up the superclasses so that inherited fields are found.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	Class type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	Object get(String cls, String name) throws Exception {
		return field(type(cls), name).get(null);
	}

	void set(String cls, String name, Object value) throws Exception {
		field(type(cls), name).set(null, value);
	}

	Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	int getInt(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/** Calls the method of that name and argument count, on an object or, given a class name, a static one. */
	Object call(Object target, String name, Object... args) throws Exception {
		// Only the name and argument count are matched, so the first method with that count wins;
		// reflection unboxes the boxed arguments.
		Class c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof String ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	void tick(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Frames run on the test thread, in step with the test.
			call(canvas, "nextFrame");
		}
	}

	void press(int keyCode) throws Exception {
		call(canvas, "keyPressed", keyCode);
	}

	void release(int keyCode) throws Exception {
		call(canvas, "keyReleased", keyCode);
	}

	/** Presses and releases a key with one tick between. */
	void tap(int keyCode) throws Exception {
		press(keyCode);
		tick(1);
		release(keyCode);
	}

	Object player() throws Exception {
		return get(canvas, "player");
	}

	/** Enters scene 2 and pages through the help with the left soft key until the game starts. */
	void startGame() throws Exception {
		call(canvas, "setScene", 2);
		tick(1);
		while (player() == null) {
			tap(LEFT_SOFT);
		}
	}

	/** Starts the game and stops its story script, so that the fight takes the keys on an empty stage. */
	void startFight() throws Exception {
		startGame();
		call("ScriptEngine", "reset");
		call("UiHelper", "clearBox", 0);
		call(canvas, "clear");
		call(canvas, "hideAll");
		// An empty stage clears on the next tick, so tests that stay on stage 0 place a bystander.
		call("UiHelper", "stopTransition");
		set(player(), "posX", 100);
	}

	/** Places a fighter of that type with that hp through the script call setArea and returns it. */
	Object place(int id, int type, int x, int y, int hp) throws Exception {
		// setArea adds the lane and camera to x; posX is then overwritten, so x is absolute.
		call(canvas, "setArea", (short) id, (short) type, (short) 0, y, (short) hp);
		Object fighter = ((Object[]) get(canvas, "enemies"))[id - 1];
		set(fighter, "posX", x);
		return fighter;
	}

	int scriptState() throws Exception {
		return ((Integer) get("ScriptEngine", "state")).intValue();
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}
}
