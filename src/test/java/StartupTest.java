/*
 * Launches the MIDlet on an empty record store and checks the first run from the language list to
 * the main menu: the defaults are saved, the loop stays at or below its frame rate, and the chosen
 * language and sound setting are stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J0: splash, loading, language (first run), sound prompt, title, main menu. */
public class StartupTest {

	@Test
	public void firstRunWritesDefaultsAndReachesTheMainMenu() throws Exception {
		GameCanvas game = Emulator.launch();
		assertTrue("language list on the first run", Emulator.until(4, 2000));
		assertEquals(1, game.getFlag(0));
		assertEquals(5, game.getFlag(4));
		String[] stores = RecordStore.listRecordStores();
		assertEquals(1, stores.length);
		// Record 1 holds the saved defaults, at least 4 * 758 bytes.
		int saved = RecordStore.openRecordStore(stores[0], false).getRecordSize(1);
		assertTrue(saved >= 4 * 758);
		int ticks = game.ticks;
		Thread.sleep(1000);
		// The rate comes from the private frameDelay; a 50 ms delay, for example, gives 20 ticks a
		// second and allows up to 22.
		int perSecond = game.ticks - ticks, rate = 1000 / ((Integer) Emulator.get(game, "frameDelay")).intValue();
		assertTrue("the loop keeps the frame rate: " + perSecond, perSecond <= rate + 2);

		Emulator.ticks(40); // the rows slide in before input counts
		// DOWN then FIRE picks the second row, so the language is stored as nonzero.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(5, game.state);
		assertEquals(game.getFlag(1), game.language);
		assertTrue(game.language != 0);
		Emulator.press(Emulator.LSK);
		assertEquals("sound on", 1, game.getFlag(2));
		assertTrue("title, then the main menu", Emulator.until(7, 500));
	}
}
