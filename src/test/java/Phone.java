import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs GameMIDlet in MicroEmulator without a window and plays it as the phone does: keys go in
 * through the canvas' keyPressed/keyReleased, and the screens' own state is read back.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

	final GameMIDlet midlet;
	GameCanvas canvas;

	Phone() {
		// Each phone starts as a fresh VM would: the shared counters are back at their defaults.
		GameCanvas.progress = 0;
		GameCanvas.screenWidth = 0;
		GameCanvas.screenHeight = 0;
		// The system class loader lets the tests reach the same GameCanvas statics the MIDlet
		// uses. The device is 240x320, and records are kept in memory.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory", "GameMIDlet" });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor("the first screen", () -> current() != null);
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Answers the sound question and waits for the GameCanvas to take the display. */
	GameCanvas answerSound(boolean yes) {
		// The key goes straight to the Settings canvas on the test thread; the left soft key means
		// yes.
		waitFor("the sound question", () -> current() instanceof Settings);
		((Settings) current()).keyPressed(yes ? SOFT_LEFT : SOFT_RIGHT);
		waitFor("the game canvas", () -> current() instanceof GameCanvas);
		canvas = (GameCanvas) current();
		return canvas;
	}

	/** Starts with sound off, skips the intro and leaves the cover page: the main menu is up. */
	StoryScreen toMenu() {
		answerSound(false);
		waitFor("the intro text", () -> canvas.screenId == 1 && state(screen()) >= 1);
		press(SOFT_LEFT);
		waitFor("the cover page", () -> canvas.screenId == 2 && state(screen()) == 10);
		press(FIRE);
		StoryScreen story = (StoryScreen) screen();
		waitFor("the menu", () -> state(story) == 1);
		return story;
	}

	/** Scrolls the menu right until the given item is on the cart. */
	void menuTo(StoryScreen story, int item) {
		// At most 8 steps, so a menuChoice that never matches cannot loop forever. Each step waits
		// for the scroll to stop first.
		for (int i = 0; i < 8 && (Byte) get(story, "menuChoice") != item; i++) {
			press(RIGHT);
			waitFor("the menu to stop", () -> ((int[]) get(story, "scrollState"))[0] == 0);
		}
	}

	/** From the menu, opens hero selection and starts the minigame with the given screen id. */
	Screen openHero(StoryScreen story, int screenId) {
		menuTo(story, 1);
		press(FIRE);
		waitFor("hero selection", () -> state(story) == 3);
		return pickHero(story, screenId);
	}

	/** In hero selection, steps right to the hero with the given screen id and starts it. */
	Screen pickHero(StoryScreen story, int screenId) {
		// RIGHT cycles the heroes until the wanted screen id is current.
		while ((Byte) get(story, "currentRole") != screenId)
			press(RIGHT);
		press(FIRE);
		waitFor("the minigame", () -> canvas.screenId == screenId && state(screen()) > 0);
		return screen();
	}

	/**
	 * Runs a timed minigame's clock (entry 1 of the named array) out, waits for its summary to
	 * finish revealing (the named step above 14), and fires on to the results (state 7).
	 */
	void endOnClock(Screen game, String clock, String revealStep) {
		((int[]) get(game, clock))[1] = 1;
		// Entry 1 is set to 1 so the clock runs out on its next tick. Fire is pressed only after
		// the summary has finished revealing.
		waitFor("the clock to end play", () -> state(game) == 5 && (Integer) get(game, revealStep) > 14);
		press(FIRE);
		waitFor("the results", () -> state(game) == 7);
	}

	/** The screen the canvas currently drives. */
	Screen screen() {
		switch (canvas.screenId) {
		case 1: return (Screen) get(canvas, "introScreen");
		case 2: return (Screen) get(canvas, "storyScreen");
		case 3: return (Screen) get(canvas, "guanYuScreen");
		case 4: return (Screen) get(canvas, "huangZhongScreen");
		case 5: return (Screen) get(canvas, "maChaoScreen");
		case 6: return (Screen) get(canvas, "zhangFeiScreen");
		case 7: return (Screen) get(canvas, "zhaoYunScreen");
		}
		// Any other id is driven by the canvas itself, whose own state is read.
		return canvas;
	}

	static byte state(Object screen) {
		// A screen not yet made reads as state -1, so waits keep polling.
		return screen == null ? -1 : (Byte) get(screen, "state");
	}

	/** Presses a key, waits for a frame to take it, and releases it a frame later. */
	void press(int key) {
		hold(key, 60);
	}

	/** Presses a key and keeps it down for the given time after a frame has taken it. */
	void hold(int key, long ms) {
		// keyRepeat at 0 means the previous key has been taken, so presses never overlap.
		waitFor("the canvas to take keys", () -> canvas.ready && (Byte) get(canvas, "keyRepeat") == 0);
		canvas.keyPressed(key);
		waitFor("a frame to take the key", () -> (Byte) get(canvas, "keyRepeat") == 0);
		sleep(ms);
		canvas.keyReleased(key);
	}

	/** Stops the game thread and ends the MIDlet, so the next phone starts clean. */
	void close() {
		GameCanvas running = (GameCanvas) get(midlet, "gameCanvas");
		if (running != null)
			running.stopGame();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Every wait gives up after 20 seconds. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so lambdas and waits can call sleep directly.
			throw new RuntimeException(e);
		}
	}

	/** Reads a field of an object, or a static field when the target is a class. */
	static Object get(Object target, String name) {
		try {
			return target instanceof Class ? field((Class<?>) target, name).get(null) : field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			// Sets instance fields only; a static field cannot be reached by passing a Class here.
			field(target.getClass(), name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		// Walks up through the superclasses because a field may be declared in Screen. The nearest
		// declaration wins.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// The name is declared nowhere in the hierarchy.
		throw new IllegalArgumentException(name);
	}
}
