import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J1 quick match, J12 the tutorial prompt before the first match, J2 live match, J3 pause menu,
 * J4 goal replay. The tests share one started MIDlet and run in name order, each from the main
 * menu back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

	static GameCanvas game;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		game = Emulator.toMainMenu();
	}

	@Test
	public void a_quickMatchSkipsTheTutorialScoresAndPlaysToFullTime() throws Exception {
		Emulator.ticks(40);
		Emulator.press(Emulator.FIRE); // "Quick match"
		assertEquals(190, game.state);
		// Frames, not ticks: the panel opens only as it is painted.
		Emulator.frames(40); // the team panel opens as it is painted
		Emulator.press(Emulator.FIRE); // your team: the first one
		Emulator.frames(5);
		assertEquals(0, game.homeFlag);
		Emulator.press(Emulator.LEFT); // back onto the same team
		// The opponent must differ from the player's team, so this press does nothing.
		Emulator.press(Emulator.FIRE); // refused
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE); // the opponent
		Emulator.frames(30);
		// Read before RIGHT; the 10 formations wrap.
		int formation = (game.formation + 1) % 10;
		Emulator.press(Emulator.RIGHT); // 191: the next formation
		Emulator.press(Emulator.DOWN);
		for (int i = 0; i < 3; i++)
			Emulator.press(Emulator.RIGHT); // tactic 3
		Emulator.press(Emulator.FIRE);
		Emulator.frames(10);
		assertEquals("the first match goes through the tutorial", 223, game.state);
		Emulator.press(Emulator.RSK); // skip it
		assertEquals(200, game.state);
		// Flag 740 stays set, so later tests in this class go straight to the match.
		assertTrue("skipping marks the tutorial seen", game.getFlag(740) != 0);
		assertEquals(0, game.homeFlag);
		assertTrue("the opponent is another team", game.awayFlag > 0);

		kickOff();
		assertLinedUp(formation, 3);
		// A pass target whose marker is off screen: its spotlight is clipped, and after it the clip
		// is the whole screen again.
		final BoardView live = board();
		// Drawn into an off-screen image at x 10000, so the marker is off screen.
		final Graphics g = Image.createImage(game.width, game.height).getGraphics();
		Emulator.onEventThread(new Runnable() {
			public void run() {
				Actor target = live.passTarget;
				live.passTarget = live.humanTeam[5];
				live.humanTeam[5].draw(g, 10000, 0, false);
				// Restored, so the match goes on with its own pass target.
				live.passTarget = target;
			}
		});
		assertEquals(game.width, g.getClipWidth());
		long kickedOff = System.currentTimeMillis();
		assertTrue("a goal", playUntil(227, 1500));
		int seconds = ((Integer) Emulator.get(game, "clockMinutes")).intValue() * 60
				+ ((Integer) Emulator.get(game, "clockSeconds")).intValue();
		assertEquals("5-minute matches", 5, game.getFlag(4));
		assertTrue("the clock runs, one game second per 55 ms at most",
				seconds > 0 && seconds <= (System.currentTimeMillis() - kickedOff) / 55 + 1);
		int event = ((Integer) Emulator.get(game, "commentId")).intValue();
		assertTrue("the goal is commented", event == 20 || event == 21);
		BoardView board = board();
		assertTrue("the replay runs", board.replaying);
		assertEquals(1, game.homeGoals + game.awayGoals);
		// The home side's stat 5 matches the home goals.
		assertEquals(game.homeGoals, board.getStat(5, true));
		assertEquals(game.homeGoals + ":" + game.awayGoals, Emulator.get(game, "scoreText"));
		assertTrue("possession is counted", board.getStat(2, true) + board.getStat(2, false) > 0);
		// A replay that starts just as the history has wrapped (write index 0) runs the ring once
		// and ends by itself.
		Emulator.onEventThread(new Runnable() {
			public void run() {
				// Set on the event thread, so no game tick runs between the three writes.
				board.historyWrapped = true;
				board.historyWriteIndex = 0;
				board.setReplaying(true);
			}
		});
		// One pass of the ring takes at most historyLength ticks.
		assertTrue("the replay ends by itself", Emulator.until(200, board.historyLength));
		assertTrue(!board.replaying);
		assertTrue("another goal", playUntil(227, 3000));
		Emulator.press(Emulator.RSK); // skip the replay
		assertEquals(200, game.state);
		assertTrue(!board.replaying);

		// A half lasts 2700 game seconds of 55 ms each (the default 5-minute length; 33 ms at the
		// shortest), so the clock is put just before the whistle.
		Emulator.field(game, "clockMinutes").setInt(game, 44);
		Emulator.field(game, "clockSeconds").setInt(game, 58);
		boolean halfTime = playUntilPhase(216, 1500);
		assertTrue("half time " + dump(), halfTime);
		assertEquals("45:00", Emulator.get(game, "clockText"));
		for (int i = 0; i < 20 && game.matchPhase == 216; i++) { // the statistics, then the second half
			Emulator.frames(10);
			Emulator.press(Emulator.FIRE);
		}
		assertEquals(200, game.matchPhase);
		// periodFlags is 1 once the first half is over.
		assertEquals(1, Emulator.get(game, "periodFlags"));
		Emulator.frames(20);
		Emulator.press(Emulator.FIRE); // second-half kick-off
		assertLinedUp(formation, 3);

		Emulator.field(game, "clockMinutes").setInt(game, 89);
		Emulator.field(game, "clockSeconds").setInt(game, 58);
		boolean fullTime = playUntilPhase(214, 1500);
		assertTrue("full time " + dump(), fullTime);
		assertEquals("90:00", Emulator.get(game, "clockText"));
		endMatch(); // the result, the statistics, then out
		assertEquals("back to the main menu", 7, game.state);
	}

	@Test
	public void b_leftMovesTheHolderAndThePauseMenuSetsTacticsAndQuits() throws Exception {
		Emulator.ticks(40);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(40);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(5);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(30);
		Emulator.press(Emulator.FIRE);
		assertEquals("the tutorial was seen, so straight to the match", 200, game.state);
		kickOff();

		// LEFT steers the player's ball holder (+x, -y on the pitch) and is not taken for the
		// shot key.
		BoardView board = board();
		assertTrue("the player's side has the ball", playUntilHolding(2000));
		int x = board.ballHolder.posX, y = board.ballHolder.posY;
		game.keyPressed(Emulator.LEFT);
		Emulator.ticks(8);
		game.keyReleased(Emulator.LEFT);
		// The holder must have moved more than 5 << 8 = 1280 position units in 8 ticks.
		assertTrue(board.ballHolder.posX - x > 5 << 8);
		assertTrue(y - board.ballHolder.posY > 5 << 8);

		Emulator.press(Emulator.RSK);
		assertEquals(202, game.state);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("replay viewer", 204, game.state);
		assertTrue(board.replaying);
		Emulator.press(Emulator.RSK);
		assertEquals(202, game.state);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("options", 205, game.state);
		Emulator.press(Emulator.DOWN); // effects
		int effects = game.getFlag(5);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1 - effects, game.getFlag(5));
		Emulator.press(Emulator.RSK);
		assertEquals(202, game.state);
		Emulator.press(Emulator.DOWN); // tactic
		int tactic = ((Integer) Emulator.get(game, "tactic")).intValue();
		Emulator.press(Emulator.RIGHT);
		// Tactics wrap at 7 and are saved in flag 10; the formation is saved in flag 9.
		assertEquals((tactic + 1) % 7, game.getFlag(10));
		Emulator.press(Emulator.DOWN); // formation
		int formation = (((Integer) Emulator.get(game, "formation")).intValue() + 1) % 10;
		Emulator.press(Emulator.RIGHT);
		assertEquals(formation, game.getFlag(9));
		Emulator.press(Emulator.RSK); // resume
		assertEquals(200, game.state);
		assertLinedUp(formation, (tactic + 1) % 7); // the changed ones are played

		Emulator.press(Emulator.RSK);
		for (int i = 0; i < 5; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("statistics", 208, game.state);
		Emulator.press(Emulator.RSK);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("quit to the menu?", 209, game.state);
		Emulator.press(Emulator.RSK);
		assertEquals(202, game.state);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("exit the game?", 210, game.state);
		Emulator.press(Emulator.RSK);
		assertEquals(202, game.state);
		// UP back to the exit row, FIRE, then LSK answers Yes.
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.LSK);
		assertEquals(7, game.state);
	}

	@Test
	public void c_aDrawInACupRoundGoesToExtraTimeAndPenalties() throws Exception {
		Emulator.ticks(40);
		// This class makes its own profile, so the cup can be entered.
		Emulator.press(Emulator.DOWN); // my team: a stock team as the profile
		Emulator.press(Emulator.FIRE);
		Emulator.frames(40);
		Emulator.press(Emulator.LSK);
		Emulator.frames(40);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(40);
		Emulator.press(Emulator.LSK);
		assertEquals(7, game.state);
		assertEquals(1, game.getFlag(7));
		Emulator.ticks(40);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("competitions", 140, game.state);
		Emulator.ticks(40);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("cup", 142, game.state);
		assertEquals("round of 16", 4, game.getFlag(35));
		Emulator.frames(40);
		Emulator.press(Emulator.FIRE); // the fixture
		Emulator.frames(40);
		Emulator.press(Emulator.FIRE); // setup
		Emulator.frames(40);
		Emulator.press(Emulator.FIRE);
		assertEquals(200, game.state);
		kickOff();

		Emulator.field(game, "clockMinutes").setInt(game, 89);
		// 89:59, one game second before full time.
		Emulator.field(game, "clockSeconds").setInt(game, 59);
		boolean extraTime = playUntilPhase(221, 500);
		assertTrue("full time " + dump(), extraTime);
		assertEquals("level after 90 minutes", game.homeGoals, game.awayGoals);
		// FIRE counts only once comment 221 is shown.
		assertTrue(playUntilComment(221, 500));
		Emulator.frames(20);
		Emulator.press(Emulator.FIRE); // extra time
		assertEquals(200, game.matchPhase);
		Emulator.field(game, "clockMinutes").setInt(game, 119);
		Emulator.field(game, "clockSeconds").setInt(game, 59);
		boolean penalties = playUntilPhase(219, 1000);
		assertTrue("still level after 120 minutes: penalties " + dump(), penalties);
		Emulator.frames(40);
		Emulator.press(Emulator.FIRE);
		assertEquals(220, game.matchPhase);
		boolean decided = playUntilPhase(214, 3000);
		assertTrue("the shoot-out is decided " + dump(), decided);
		assertTrue(game.homeGoals != game.awayGoals);
		endMatch();
		assertEquals(142, game.state);
		// Flag 35: 5 is the next round, 100 knocked out.
		assertEquals("the cup goes on with the winner", game.homeGoals > game.awayGoals ? 5 : 100, game.getFlag(35));
	}

	/** The player's side plays the formation and tactic chosen before the match. */
	private static void assertLinedUp(int formation, int tactic) throws Exception {
		BoardView board = board();
		// The player's side may be home or away.
		boolean home = board.humanTeam == board.homePlayers;
		assertEquals("formation", formation, home ? board.homeFormation : board.awayFormation);
		assertEquals("tactic", tactic, home ? board.homeTactic : board.awayTactic);
	}

	/** Presses FIRE, as a player would, until the finished match is left (banners ignore it). */
	private static void endMatch() throws Exception {
		// At most 40 presses; the loop ends as soon as the match is left.
		for (int i = 0; i < 40 && game.state == 200; i++) {
			Emulator.frames(10);
			Emulator.press(Emulator.FIRE);
		}
	}

	/** Closes the line-up banner and takes the kick-off. */
	private static void kickOff() throws Exception {
		Emulator.frames(20);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(20);
		Emulator.press(Emulator.FIRE);
	}

	/** Plays on, taking the kick-offs, until the game is in the state. */
	private static boolean playUntil(int state, int max) throws Exception {
		for (int i = 0; i < max && game.state != state; i++)
			playTicks(i);
		return game.state == state;
	}

	private static boolean playUntilPhase(int phase, int max) throws Exception {
		for (int i = 0; i < max && game.matchPhase != phase; i++) {
			// State 227 is the goal replay; RSK skips it so play goes on.
			if (game.state == 227)
				Emulator.press(Emulator.RSK);
			playTicks(i);
		}
		return game.matchPhase == phase;
	}

	private static boolean playUntilComment(int comment, int max) throws Exception {
		for (int i = 0; i < max && ((Integer) Emulator.get(game, "commentId")).intValue() != comment; i++)
			playTicks(i);
		return ((Integer) Emulator.get(game, "commentId")).intValue() == comment;
	}

	private static boolean playUntilHolding(int max) throws Exception {
		BoardView board = board();
		for (int i = 0; i < max; i++) {
			Actor holder = board.ballHolder;
			// Board state 0 with the ball on the ground: the holder can be steered.
			if (game.state == 200 && board.state == 0 && holder != null && holder.team == board.humanTeam
					&& board.ballHeight == 0)
				return true;
			if (game.state == 227)
				Emulator.press(Emulator.RSK);
			playTicks(i);
		}
		return false;
	}

	private static void playTicks(int i) throws Exception {
		BoardView board = board();
		Actor holder = board.ballHolder;
		// Every kick-off waits for FIRE, whichever side takes it; so does the player's penalty.
		if ((board.state == 1 || board.state == 2 || (board.state == 31 || board.state == 32) && holder != null
				&& holder.team == board.humanTeam) && i % 20 == 0)
			Emulator.press(Emulator.FIRE);
		Emulator.ticks(2);
	}

	private static String dump() throws Exception {
		BoardView b = board();
		return "state=" + game.state + " phase=" + game.matchPhase + " clock=" + Emulator.get(game, "clockText") + " paused="
				+ Emulator.get(game, "clockPaused") + " comment=" + Emulator.get(game, "commentId") + " banner=" + Emulator.get(game, "bannerActive")
				+ " board=" + b.state + " holder=" + (b.ballHolder == null ? "-" : b.ballHolder.team == b.humanTeam ? "H" : "C")
				+ " hold=" + Emulator.get(game, "clockHold") + " stop=" + Emulator.get(game, "stoppageText")+" ticks="+Emulator.get(game,"ticks");
	}

	private static BoardView board() throws Exception {
		return (BoardView) Emulator.get(game, "board");
	}
}
