import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J6 World Cup, J5 save and resume, J7 knock-out cup. One emulator for the class: a profile is
 * made through the menus once, then each test starts at the main menu and plays its matches
 * through the real match engine, with the clock's wall-time gate opened each tick so one tick is
 * one game second.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompetitionTest {

	static GameCanvas game;

	@BeforeClass
	public static void makeProfile() throws Exception {
		game = Emulator.toMainMenu();
		// menuRow presses DOWN until the highlighted row's value is 120.
		menuRow(120); // main menu → my team → new profile → first stock team → confirm
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(40);
		Emulator.press(Emulator.LSK);
		Emulator.ticks(40);
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(40);
		Emulator.press(Emulator.LSK);
		Emulator.ticks(40);
		// Flag 7 is 1 once a profile exists, as MatchTest checks too.
		assertEquals(7, game.state);
		assertEquals(1, game.getFlag(7));
	}

	/** J6: the draw, the player's first group match played, the other 15 simulated, the tables. */
	@Test(timeout = 600000)
	public void a_worldCupTablesTheFirstMatchday() throws Exception {
		enterCompetition(141);
		assertEquals(300, sub());
		kickOff();
		playToFullTime();
		assertEquals(141, game.state);
		assertEquals("results of matchday 1", 303, sub());
		assertEquals("next: matchday 2", 2, game.getFlag(34));

		// the saved table: 32 different teams, the player's first; each played once
		boolean[] seen = new boolean[128];
		int goalsFor = 0, goalsAgainst = 0;
		for (int i = 0; i < 32; i++) {
			// Three ints a team from flag 60. Word 0 packs id, won, drawn and lost, a byte each,
			// low first. Word 1 holds goals for in the low 16 bits and against in the high 16.
			// Word 2 holds the points.
			int w0 = game.getFlag(60 + 3 * i), w1 = game.getFlag(61 + 3 * i), points = game.getFlag(62 + 3 * i);
			int team = w0 & 0xFF, won = w0 >> 8 & 0xFF, drawn = w0 >> 16 & 0xFF, lost = w0 >> 24 & 0xFF;
			assertTrue("team drawn twice", !seen[team]);
			seen[team] = true;
			assertEquals(1, won + drawn + lost);
			assertEquals(3 * won + drawn, points);
			goalsFor += w1 & 0xFFFF;
			goalsAgainst += w1 >> 16;
			if (i == 0) {
				assertEquals(game.getFlag(8), team);
				assertEquals("the player's score", game.homeGoals, w1 & 0xFFFF);
				assertEquals(game.awayGoals, w1 >> 16);
			}
		}
		// Every goal scored is conceded by another team in the table, so the totals over all 32
		// are equal.
		assertEquals(goalsFor, goalsAgainst);
		// group tables (saved at 408, four ids a group) are ordered by points
		for (int g = 0; g < 8; g++) {
			// Four team ids a word, the first in the low byte.
			int word = game.getFlag(408 + g);
			for (int k = 0; k < 3; k++)
				assertTrue(points(word >> 8 * k & 0xFF) >= points(word >> 8 * (k + 1) & 0xFF));
		}
		Emulator.press(Emulator.FIRE); // results → tables
		assertEquals(300, sub());
	}

	/** J5: a World Cup match paused to the main menu is saved and resumes with teams, score and clock. */
	@Test(timeout = 600000)
	public void b_pausedCompetitionMatchResumes() throws Exception {
		Emulator.press(Emulator.FIRE); // tables → fixtures
		Emulator.press(Emulator.FIRE); // fixtures → setup 191
		Emulator.press(Emulator.FIRE); // → match
		assertTrue(Emulator.until(200, 400));
		// FIRE every 200 ticks takes the kick-offs. The loop stops in play (state 200) at 20
		// minutes or later, or after 8000 ticks.
		for (int t = 0; t < 8000 && (game.state != 200 || minutes() < 20); t += 20) {
			if (t % 200 == 0)
				Emulator.press(Emulator.FIRE);
			fastTicks(20);
		}
		// Read before pausing, so the resumed match can be compared with it.
		String clock = (String) Emulator.get(game, "clockText");
		int home = game.homeGoals, away = game.awayGoals, opponent = game.awayFlag;

		Emulator.press(Emulator.RSK); // pause, then down to 209 "main menu"
		for (int i = 0; i < 6; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(209, game.state);
		Emulator.press(Emulator.LSK);
		Emulator.ticks(40);
		assertEquals(7, game.state);
		// The saved match: flag 684 marks it, 685 holds the opponent, 687 holds home and away
		// goals in its two low bytes, and 39 the state to return to.
		assertEquals(1, game.getFlag(684));
		assertEquals(opponent, game.getFlag(685));
		assertEquals(home | away << 8, game.getFlag(687) & 0xFFFF);
		assertEquals(200, game.getFlag(39));

		// Cleared so that the later checks prove the values came back from the save.
		game.homeGoals = game.awayGoals = -1;
		game.awayFlag = -1;
		menuRow(140);
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(40);
		menuRow(141);
		Emulator.press(Emulator.FIRE); // World Cup: "start a new one?" → No continues
		Emulator.press(Emulator.RSK);
		assertTrue(Emulator.until(200, 400));
		// Two ticks for the restored clock text to be set.
		Emulator.ticks(2);
		assertEquals(opponent, game.awayFlag);
		assertEquals(home, game.homeGoals);
		assertEquals(away, game.awayGoals);
		assertEquals(clock, Emulator.get(game, "clockText"));
		leaveMatch();
	}

	/** J7: 16 teams in a bracket; the player's first knock-out match decides whether the cup goes on. */
	@Test(timeout = 600000)
	public void c_cupPlaysTheFirstRound() throws Exception {
		enterCompetition(142);
		assertEquals("bracket", 301, sub());
		assertEquals(4, game.getFlag(35));
		kickOff();
		playToFullTime();
		assertEquals(142, game.state);
		assertEquals(303, sub());
		assertTrue("a knock-out match has a winner", game.homeGoals != game.awayGoals);
		boolean won = game.homeGoals > game.awayGoals;
		// Flag 35: 4 is the round of 16, 5 the next round, 100 knocked out.
		assertEquals(won ? 5 : 100, game.getFlag(35));

		// saved bracket (528: 8 words of groups, then the slots): 16 different entrants, and
		// each of the 8 quarter-finalists won its pair of the first round
		int[] slot = new int[30];
		for (int i = 0; i < 30; i++)
			slot[i] = game.getFlag(536 + i / 4) >> 8 * (i % 4) & 0xFF;
		boolean[] seen = new boolean[128];
		for (int i = 0; i < 16; i++) {
			assertTrue(!seen[slot[i]]);
			seen[slot[i]] = true;
		}
		for (int i = 0; i < 8; i++)
			assertTrue(slot[16 + i] == slot[2 * i] || slot[16 + i] == slot[2 * i + 1]);
		boolean through = false;
		for (int i = 16; i < 24; i++)
			through |= slot[i] == game.getFlag(8);
		assertEquals(won, through);

		// the cup over with the player's team in the winner's slot (the draw put it there):
		// trophy bit 1 and +750
		int points = game.getFlag(741);
		game.setFlag(35, 8);
		Emulator.press(Emulator.FIRE); // results → bracket
		assertEquals(301, sub());
		Emulator.press(Emulator.FIRE);
		assertEquals(304, sub());
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(40);
		assertEquals(140, game.state);
		// Bit 1 of flag 32 is the cup trophy, flag 741 the points, and flag 43 is cleared to -1.
		assertEquals(2, game.getFlag(32) & 2);
		assertEquals(points + 750, game.getFlag(741));
		assertEquals(-1, game.getFlag(43));
	}

	// ---- helpers ------------------------------------------------------------------------------

	static int points(int team) {
		for (int i = 0; i < 32; i++)
			if ((game.getFlag(60 + 3 * i) & 0xFF) == team)
				return game.getFlag(62 + 3 * i);
		throw new AssertionError("team " + team + " not in the table");
	}

	/** From the main menu: 140, then the competition's row. */
	static void enterCompetition(int mode) throws Exception {
		assertEquals(7, game.state);
		menuRow(140);
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(40);
		assertEquals(140, game.state);
		menuRow(mode);
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(40);
		assertEquals(mode, game.state);
	}

	/** From the competition's table or bracket: fixtures, setup 191, the match (tutorial skipped). */
	static void kickOff() throws Exception {
		Emulator.press(Emulator.FIRE);
		assertEquals(302, sub());
		Emulator.press(Emulator.FIRE);
		assertEquals(191, Emulator.get(Emulator.menu(), "mode"));
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(10);
		if (game.state == 223) { // the first match ever shows the tutorial: skip it
			Emulator.ticks(40);
			Emulator.press(Emulator.RSK);
		}
		assertTrue(Emulator.until(200, 400));
	}

	/** Plays the running match to its end; FIRE now and then takes the kick-offs and closes banners. */
	static void playToFullTime() throws Exception {
		// t counts ticks, 22 a round (2 while FIRE is held, then 20). States 200, 227 and 2 still
		// count as in the match; the loop gives up after 60000 ticks.
		for (int t = 0; t < 60000 && (game.state == 200 || game.state == 227 || game.state == 2); t += 22) {
			if (t % 220 == 0) {
				game.keyPressed(Emulator.FIRE);
				fastTicks(2);
				game.keyReleased(Emulator.FIRE);
			}
			fastTicks(20);
		}
		Emulator.ticks(40);
	}

	/** Pause → 209 → Yes: back to the main menu. */
	static void leaveMatch() throws Exception {
		Emulator.press(Emulator.RSK);
		for (int i = 0; i < 6; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.LSK);
		Emulator.ticks(40);
		assertEquals(7, game.state);
	}

	static void menuRow(int value) throws Exception {
		// At most 10 DOWN presses. If the value is not found, the menu stays where it is and the
		// caller's asserts fail.
		for (int i = 0; i < 10 && ((int[]) Emulator.get(Emulator.menu(), "columnPositions"))[((Integer) Emulator.get(Emulator.menu(), "activeMenu")).intValue()] != value; i++)
			Emulator.press(Emulator.DOWN);
	}

	static int sub() throws Exception {
		return ((Integer) Emulator.get(Emulator.menu(), "subState")).intValue();
	}

	static int minutes() throws Exception {
		return ((Integer) Emulator.get(game, "clockMinutes")).intValue();
	}

	/** n ticks on the event thread, each with the match clock's last-second stamp cleared. */
	static void fastTicks(final int n) throws Exception {
		// Looked up once, outside the event-thread loop.
		final Field stamp = Emulator.field(game, "lastTickTime");
		Emulator.onEventThread(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < n; i++) {
						stamp.setLong(game, 0L);
						game.onUpdate();
					}
				} catch (IllegalAccessException e) {
					// run() cannot throw checked exceptions, so the error is wrapped.
					throw new RuntimeException(e);
				}
			}
		});
	}
}
