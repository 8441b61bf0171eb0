import java.io.File;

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
		String jad = new File("target/classes/META-INF/MANIFEST.MF").getAbsolutePath();
		Headless.main(new String[] {"--appclassloader", "system", "start", "--propertiesjad", jad});
		MIDlet m = null;
		for (int i = 0; i < 400 && (m = MIDletBridge.getCurrentMIDlet()) == null; i++)
			Thread.sleep(25);
		midlet = (start) m;
		game = midlet.game;
		return game;
	}

	/** Runs n game ticks on the event thread and waits for them. */
	static void ticks(final int n) throws InterruptedException {
		final Object done = new Object();
		final boolean[] finished = {false};
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				for (int i = 0; i < n; i++)
					game.onUpdate();
				synchronized (done) {
					finished[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!finished[0])
				done.wait();
		}
	}

	/** Runs ticks until the game is in the state, at most max ticks; returns whether it got there. */
	static boolean until(int state, int max) throws InterruptedException {
		for (int i = 0; i < max && game.state != state; i++)
			ticks(1);
		return game.state == state;
	}

	static void press(int key) throws InterruptedException {
		game.keyPressed(key);
		ticks(2);
		game.keyReleased(key);
		ticks(2);
	}
}
