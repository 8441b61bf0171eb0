import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J14 options, J0 the next start reading them back, J15 about, J16 exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	/**
	 * Shared by all three tests, which run in name order, so each one starts where the one before
	 * left the game.
	 */
	static GameCanvas game;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		game = Emulator.toMainMenu();
	}

	@Test
	public void a_optionsAreSavedAtOnceAndReadAtTheNextStart() throws Exception {
		// Read before the language changes, so the texts can be compared afterwards.
		String english = game.getText(3);
		choose(4);
		assertTrue(Emulator.until(160, 100));
		// The 40 ticks let the rows slide in; keys pressed earlier would not count.
		Emulator.ticks(40);
		Emulator.press(Emulator.RIGHT); // difficulty 1 -> 2
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT); // match length 5 -> 7
		Emulator.press(Emulator.DOWN);
		// With the tune stopped by hand, the STARTED state checked below can only come from the
		// music that sound on starts again.
		game.currentMusic.stop(); // what hideNotify does to the tune
		Emulator.press(Emulator.RIGHT); // sound off
		assertFalse(game.soundEnabled);
		assertNull("the menu music stopped", game.currentMusic);
		Emulator.press(Emulator.RIGHT); // sound on
		assertNotNull(game.currentMusic);
		assertEquals(Player.STARTED, game.currentMusic.player.getState());
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // language list
		assertTrue(Emulator.until(164, 100));
		Emulator.ticks(40);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // Deutsch
		assertTrue(Emulator.until(160, 100));
		assertEquals(2, game.language);
		assertFalse("the texts of the new language", english.equals(game.getText(3)));
		Emulator.ticks(40);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT); // effects off
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT); // commentary off
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // help
		assertTrue(Emulator.until(166, 100));
		Emulator.ticks(40);
		Emulator.press(Emulator.RSK);
		assertTrue(Emulator.until(160, 100));
		Emulator.ticks(40);
		Emulator.press(Emulator.RSK);
		assertTrue(Emulator.until(7, 100));

		// Nothing here saves on purpose, so the next start proves each change was written as it
		// was made.
		GameCanvas next = secondStart();
		// State 5 is reached without passing the language list (4), because a language is already
		// saved.
		assertEquals("the language list is skipped", 5, next.state);
		assertEquals(2, next.language);
		// The values chosen above read back: 2 and 7 after the RIGHT presses, and 0 for effects
		// and commentary switched off.
		assertEquals(2, next.getFlag(3));
		assertEquals(7, next.getFlag(4));
		assertEquals(0, next.getFlag(5));
		assertEquals(0, next.getFlag(6));
	}

	@Test
	public void b_aboutShowsTheVersion() throws Exception {
		Emulator.ticks(40);
		choose(5);
		assertTrue(Emulator.until(170, 100));
		String about = Emulator.shownText();
		assertTrue(about, about.indexOf("1.0.0") > 0);
		assertFalse(about, about.indexOf("<VER>") >= 0);
		Emulator.ticks(40);
		Emulator.press(Emulator.RSK);
		assertTrue(Emulator.until(7, 100));
	}

	@Test
	public void c_exitAsksAndYesEndsTheMidlet() throws Exception {
		Emulator.ticks(40);
		choose(6);
		Emulator.ticks(40);
		assertEquals(180, game.state);
		Emulator.press(Emulator.RSK); // no
		assertTrue(Emulator.until(7, 100));
		Emulator.ticks(40);
		choose(6);
		Emulator.ticks(40);
		// Once the MIDlet is destroyed the display runs no more ticks: the game's own loop takes the key.
		game.keyPressed(Emulator.LSK); // yes
		// Polls for up to 200 × 20 ms = 4 s until the bridge no longer holds this MIDlet.
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == Emulator.midlet; i++)
			Thread.sleep(20);
		// Released so the key is not left held.
		game.keyReleased(Emulator.LSK);
		assertTrue("notifyDestroyed", MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
	}

	/** Main menu row (from the top), selected. */
	static void choose(int row) throws InterruptedException {
		// Eight UP presses reach the top row from wherever a test left the cursor, so rows count
		// from 0: 0 is quick match, 1 is my team.
		for (int i = 0; i < 8; i++)
			Emulator.press(Emulator.UP);
		for (int i = 0; i < row; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
	}

	/** The next start: a new canvas loads from the saved record store and runs to the sound prompt or the language list. */
	static GameCanvas secondStart() throws InterruptedException {
		final GameCanvas next = new GameCanvas();
		next.loadResources(Emulator.midlet);
		// At most 500 updates. Each one runs on the event thread, so it cannot interleave with key
		// handling; the loop stops at the language list or the sound prompt.
		for (int i = 0; i < 500 && next.state != 4 && next.state != 5; i++)
			Emulator.onEventThread(new Runnable() {
				public void run() {
					next.onUpdate();
				}
			});
		return next;
	}
}
