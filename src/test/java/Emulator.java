import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the real MIDlet `start` in MicroEmulator's headless device (record store in
 * memory, the MIDlet descriptor as its JAD), presses keys on its canvas with the codes the
 * emulator's keys send, and runs game ticks on the display's event thread, where the game's own
 * loop runs them too.
 */
final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	static start midlet;
	static GameCanvas game;

	static GameCanvas launch() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// The built manifest serves as the JAD, so target/classes must be built before the tests.
		String jad = new File("target/classes/META-INF/MANIFEST.MF").getAbsolutePath();
		Headless.main(new String[] {"--appclassloader", "system", "start", "--propertiesjad", jad});
		MIDlet m = null;
		// Waits up to 400 × 25 ms = 10 s for the MIDlet to start.
		for (int i = 0; i < 400 && (m = MIDletBridge.getCurrentMIDlet()) == null; i++)
			Thread.sleep(25);
		midlet = (start) m;
		game = midlet.game;
		return game;
	}

	/** A first run as a user goes through it: the first language, sound on, the main menu. */
	static GameCanvas toMainMenu() throws Exception {
		launch();
		assertTrue("the language list", until(4, 2000));
		ticks(40); // the rows slide in before input counts
		press(FIRE);
		press(LSK);
		assertTrue("the main menu", until(7, 500));
		ticks(40);
		return game;
	}

	/** Runs the code on the event thread and waits for it. */
	static void onEventThread(final Runnable code) throws InterruptedException {
		// An array so the inner class can set it; it is also the monitor for the wait.
		final boolean[] finished = {false};
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					code.run();
				} finally {
					// In finally, so the waiting test is released even when the code throws. The
					// exception stays on the event thread.
					synchronized (finished) {
						finished[0] = true;
						finished.notifyAll();
					}
				}
			}
		});
		synchronized (finished) {
			// Looped so that a spurious wakeup does not return early, and a run that has already
			// finished does not make it wait.
			while (!finished[0])
				finished.wait();
		}
	}

	/** Runs n game ticks on the event thread and waits for them. */
	static void ticks(final int n) throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				for (int i = 0; i < n; i++)
					game.onUpdate();
			}
		});
	}

	/** Single ticks, so that the display paints between them (panels open as they are painted). */
	static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++)
			ticks(1);
	}

	/** Runs ticks until the game is in the state, at most max ticks; returns whether it got there. */
	static boolean until(int state, int max) throws InterruptedException {
		for (int i = 0; i < max && game.state != state; i++)
			ticks(1);
		return game.state == state;
	}

	static void press(int key) throws InterruptedException {
		game.keyPressed(key);
		// Two ticks after the press and after the release, so the game sees the key both held and
		// let go.
		ticks(2);
		game.keyReleased(key);
		ticks(2);
	}

	/** A field the game keeps private, looked up in the object's class and its superclasses. */
	static Field field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// Stops after the topmost class has been searched and rethrows the last lookup's
				// error.
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static SubScreen menu() throws Exception {
		return (SubScreen) get(game, "menuScreen");
	}

	/** The text the menu screen shows, its wrapped lines joined. */
	static String shownText() throws Exception {
		StringBuffer text = new StringBuffer();
		for (String line : (String[]) get(menu(), "lines"))
			text.append(line).append(' ');
		return text.toString().trim();
	}
}
