import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J9 league, J8 challenges, J10 custom competition, in that order on one emulator (the ten
 * challenges unlock the custom competition). Helpers and the profile come from CompetitionTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeagueChallengeTest {

	static GameCanvas game;

	@BeforeClass
	public static void makeProfile() throws Exception {
		// The shared helpers read CompetitionTest.game, so its own makeProfile sets it.
		CompetitionTest.makeProfile();
		game = CompetitionTest.game;
	}

	/** J9: three divisions of 8; one round played in the first; a lost top division is replayed. */
	@Test(timeout = 600000)
	public void a_leaguePlaysARoundAndTablesIt() throws Exception {
		CompetitionTest.enterCompetition(143);
		assertEquals(300, CompetitionTest.sub());
		CompetitionTest.kickOff();
		CompetitionTest.playToFullTime();
		assertEquals(143, game.state);
		assertEquals(303, CompetitionTest.sub());
		assertEquals("first division still", 3, game.getFlag(36));
		assertEquals("next round", 1, game.getFlag(42));
		// saved table (156, three ints a team): the first division's 8 played once, the others not
		for (int i = 0; i < 24; i++) {
			// The same three-int layout as the World Cup table, starting at flag 156.
			int w0 = game.getFlag(156 + 3 * i), w1 = game.getFlag(157 + 3 * i);
			int played = (w0 >> 8 & 0xFF) + (w0 >> 16 & 0xFF) + (w0 >> 24 & 0xFF);
			assertEquals(i < 8 ? 1 : 0, played);
			if (i == 0) {
				assertEquals(game.getFlag(8), w0 & 0xFF);
				// Goals for in the low 16 bits, against in the high 16.
				assertEquals(game.homeGoals | game.awayGoals << 16, w1);
			}
		}

		// the last round of the top division done without the player on top: it is played again
		game.setFlag(36, 1);
		game.setFlag(42, 7);
		game.setFlag(41, 300);
		Emulator.press(Emulator.FIRE); // results → table
		Emulator.press(Emulator.RSK); // → 140
		Emulator.ticks(40);
		CompetitionTest.menuRow(143);
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(20);
		Emulator.press(Emulator.RSK); // "new league?" No: continue
		Emulator.ticks(40);
		assertEquals(300, CompetitionTest.sub());
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(10);
		assertEquals(143, game.state);
		assertEquals(1, game.getFlag(36));
		// The round counter is back at 0: the division starts again.
		assertEquals(0, game.getFlag(42));
		Emulator.press(Emulator.RSK);
		Emulator.ticks(10);
		Emulator.press(Emulator.RSK);
		Emulator.ticks(40);
	}

	/** J8: challenge 1's text, shown again from the match (228), judged at full time; ten done. */
	@Test(timeout = 600000)
	public void b_challengeIsJudgedAndTenUnlockTheCustomCompetition() throws Exception {
		game.setFlag(6, 0); // commentary off: the challenge text still shows
		CompetitionTest.enterCompetition(144);
		// Up to three FIRE presses until the setup menu (mode 191), getting past the screens shown
		// before it.
		for (int i = 0; i < 3 && ((Integer) Emulator.get(Emulator.menu(), "mode")).intValue() != 191; i++) {
			Emulator.ticks(20);
			Emulator.press(Emulator.FIRE);
		}
		assertEquals(191, Emulator.get(Emulator.menu(), "mode"));
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.until(200, 400));
		Object board = Emulator.get(game, "board");
		// LSK opens the challenge text (state 228) from the match; fastTicks lets the clock run
		// between presses.
		for (int i = 0; i < 40 && game.state != 228; i++) {
			Emulator.press(Emulator.LSK);
			CompetitionTest.fastTicks(20);
		}
		assertEquals(228, game.state);
		String[] lines = (String[]) Emulator.get(game, "commentLines");
		// The banner wraps the text, so its first line is a prefix of text 217.
		assertTrue(game.getText(217).startsWith(lines[0].trim()));
		// Single frames, so the banner is painted and its line length set.
		Emulator.frames(10);
		assertTrue("the banner is drawn", ((Integer) Emulator.get(game, "bannerLineLength")).intValue() > 0);
		// Commentary back on, in both the flag and the field.
		game.setFlag(6, game.commentaryOn = 1);
		Emulator.press(Emulator.LSK);
		assertEquals(200, game.state);

		CompetitionTest.playToFullTime();
		assertEquals(144, game.state);
		// board was read at kick-off. Stat 4 of the player's side counts shots.
		boolean met = ((BoardView) board).getStat(4, true) >= 3; // challenge 0: three shots
		assertEquals(met ? 1 : 0, game.getFlag(37));
		assertEquals(303, game.getFlag(44));

		// the tenth done: trophy bit 3, +750 and the custom competition unlocked
		int points = game.getFlag(741);
		// Ten challenges marked done directly.
		game.setFlag(37, 10);
		for (int i = 0; i < 3 && game.state != 140; i++) { // message, results → back to 140
			Emulator.ticks(20);
			if (game.state != 140)
				Emulator.press(Emulator.RSK);
		}
		Emulator.ticks(40);
		assertEquals(140, game.state);
		CompetitionTest.menuRow(144);
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(20);
		Emulator.press(Emulator.RSK); // "restart the challenges?" No
		Emulator.ticks(40);
		assertEquals(304, CompetitionTest.sub());
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(40);
		assertEquals(140, game.state);
		assertEquals(8, game.getFlag(32) & 8);
		assertEquals(1, game.getFlag(38));
		assertEquals(points + 750, game.getFlag(741));
	}

	/** J10: format cup, name "BB", 4 teams; the semi-final played. */
	@Test(timeout = 600000)
	public void c_customCompetitionOfChosenFormatNameAndSize() throws Exception {
		CompetitionTest.menuRow(145);
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(40);
		assertEquals(1451, game.state);
		CompetitionTest.menuRow(142);
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(40);
		assertEquals(1452, game.state);
		// UP steps a cell's letter, RIGHT moves to the next cell.
		Emulator.press(Emulator.UP); // A → B, next cell, blank → A → B
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.LEFT); // 8 → 4 teams
		Emulator.press(Emulator.FIRE);
		Emulator.ticks(40);
		assertEquals(145, game.state);
		assertEquals(142, game.getFlag(38));
		assertEquals(4, game.getFlag(55));
		StringBuffer name = new StringBuffer();
		for (int i = 45; i < 55; i++)
			name.append((char) game.getFlag(i));
		// Flags 45 to 54 hold the name's 10 chars, padded with spaces.
		assertEquals("BB        ", name.toString());
		assertEquals(301, CompetitionTest.sub());
		assertEquals(4, game.getFlag(57));

		CompetitionTest.kickOff();
		CompetitionTest.playToFullTime();
		assertEquals(145, game.state);
		assertTrue(game.homeGoals != game.awayGoals);
		assertEquals("final and third place next", 7, game.getFlag(57));
		// saved at 592: 2 words of groups, then the slots; 24..27 the semi-finalists, 28/29 the winners
		int[] slot = new int[30];
		for (int i = 0; i < 30; i++)
			slot[i] = game.getFlag(594 + i / 4) >> 8 * (i % 4) & 0xFF;
		boolean[] seen = new boolean[128];
		for (int i = 24; i < 28; i++) {
			assertTrue(!seen[slot[i]]);
			seen[slot[i]] = true;
		}
		int me = game.getFlag(8);
		assertTrue(seen[me]);
		// The player reaches slot 28 or 29 only by winning the semi-final.
		assertEquals(game.homeGoals > game.awayGoals, slot[28] == me || slot[29] == me);
		Emulator.press(Emulator.FIRE); // results → the bracket, as in the cup it follows
		assertEquals(301, CompetitionTest.sub());
	}
}
