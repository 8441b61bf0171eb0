import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J13 my team: a custom team (name of at least three letters, flag, kit), then a national team, trophies. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyTeamTest {

	/**
	 * Shared by both tests in name order: the second one relies on the profile the first one
	 * saved.
	 */
	static GameCanvas game;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		game = Emulator.toMainMenu();
	}

	@Test
	public void a_customTeamIsSavedAndReadBackAtTheNextStart() throws Exception {
		MenusTest.choose(1); // my team: no profile yet, so 128 asks whether to take a national team
		Emulator.ticks(40);
		assertEquals(128, game.state);
		Emulator.press(Emulator.RSK); // no: build a custom team
		assertTrue(Emulator.until(120, 100));
		Emulator.ticks(40);
		assertEquals(121, Emulator.menu().subState);

		// A new letter position starts empty, so one UP gives A. The third position below needs
		// three UP presses to reach C.
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.UP); // "AA"
		Emulator.press(Emulator.LSK);
		assertEquals("a two-letter name is refused", 121, Emulator.menu().subState);
		assertEquals(10, game.getFlag(11));
		Emulator.press(Emulator.UP); // "AB"
		Emulator.press(Emulator.RIGHT);
		for (int i = 0; i < 3; i++)
			Emulator.press(Emulator.UP); // "ABC"
		Emulator.press(Emulator.LSK);
		assertEquals(123, Emulator.menu().subState);

		Emulator.press(Emulator.RIGHT); // the second custom flag
		Emulator.press(Emulator.LSK);
		assertEquals(124, Emulator.menu().subState);
		Emulator.press(Emulator.RIGHT); // the second kit
		Emulator.press(Emulator.LSK);
		Emulator.ticks(40);
		assertEquals(120, game.state);
		// Still -1 on the last creation screen; it only becomes 1 once the profile is confirmed
		// below.
		assertEquals(-1, game.getFlag(7));

		Emulator.press(Emulator.RIGHT); // formation 1
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.LEFT); // tactic 6
		Emulator.press(Emulator.LSK); // confirm the profile
		assertTrue(Emulator.until(7, 100));
		assertEquals(1, game.getFlag(7));

		GameCanvas next = MenusTest.secondStart();
		assertEquals("the language list is skipped", 5, next.state);
		assertEquals(65, next.playerTeam);
		assertEquals(1, next.savedFormation);
		assertEquals(6, next.savedTactic);
		// The stored name is padded, so only its trimmed form is compared.
		assertEquals("ABC", next.playerName.trim());
		// The custom team code read back at the next start is the one held in flag 31 before it.
		assertEquals(game.getFlag(31), next.customTeamCode);
		assertEquals(1, next.customTeamCode & 0xff);
	}

	@Test
	public void b_nationalTeamStartsWithAnEmptyTrophyCabinet() throws Exception {
		Emulator.ticks(40);
		MenusTest.choose(1); // a profile exists: asks whether to start a new one
		Emulator.ticks(40);
		Emulator.press(Emulator.LSK); // yes
		Emulator.ticks(40);
		assertEquals(128, game.state);
		Emulator.press(Emulator.LSK); // yes: a national team
		Emulator.ticks(40);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // the second team (the grid runs down its columns)
		assertTrue(Emulator.until(120, 100));
		assertEquals(1, game.getFlag(8));
		// A national team has no custom code in flag 31. Flags 28 to 30 must each hold a letter.
		assertEquals(-1, game.getFlag(31));
		assertEquals(0, game.getFlag(32));
		for (int i = 28; i <= 30; i++)
			assertTrue(Character.isLetter((char) game.getFlag(i)));
		Emulator.ticks(40);
		Emulator.press(Emulator.LSK); // confirm
		assertTrue(Emulator.until(7, 100));

		Emulator.ticks(40);
		MenusTest.choose(1);
		Emulator.ticks(40);
		Emulator.press(Emulator.RSK); // no new profile: the profile view
		assertTrue(Emulator.until(120, 100));
		Emulator.ticks(40);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // trophies
		assertEquals(120, game.state);
		// With no trophies the cabinet shows text 205. Spaces are dropped from both sides, so only
		// the words have to match.
		assertEquals(game.getText(205).replaceAll(" ", ""), Emulator.shownText().replaceAll(" ", ""));
	}
}
