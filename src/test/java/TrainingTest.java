import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J12 the tutorial before the first match, finished; J11 training (main menu → 130): the tutorial
 * 223 with its lessons judged, free practice 132, set-piece drills 139 and the help 1390. The tests
 * share one started MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {

	/**
	 * One started MIDlet for all tests, run in name order; each test ends back in the menu the
	 * next one starts from.
	 */
	static GameCanvas game;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		game = Emulator.toMainMenu();
	}

	@Test
	public void a_theFirstMatchStartsAfterAllLessonsArePassed() throws Exception {
		Emulator.ticks(40);
		Emulator.press(Emulator.FIRE); // quick match
		Emulator.frames(40);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(5);
		Emulator.press(Emulator.FIRE);
		Emulator.frames(30);
		Emulator.press(Emulator.FIRE);
		assertEquals(223, game.state);
		// Flag 740 at 0 sends the first quick match through the tutorial (223).
		assertEquals(0, game.getFlag(740));

		lesson(50); // run through the four targets: each direction once
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.RIGHT);
		assertEquals("passed", 225, result());

		lesson(51); // again, each direction tapped twice in quick succession
		int[] directions = {Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT};
		for (int i = 0; i < directions.length; i++)
			doubleTap(directions[i]);
		assertEquals("passed", 225, result());

		lesson(52); // pass to the team-mate
		Emulator.press(Emulator.FIRE);
		assertEquals("passed", 225, result());

		lesson(53); // hold 5 to shoot, release, score
		// Held for 10 ticks before the release, so the shot is charged.
		game.keyPressed('5');
		Emulator.ticks(10);
		game.keyReleased('5');
		assertEquals("scored", 225, result());

		lesson(54); // pass and keep FIRE held for the return pass
		game.keyPressed(Emulator.FIRE);
		// Judged while FIRE is still held, since holding it is what triggers the return pass.
		int judged = result();
		game.keyReleased(Emulator.FIRE);
		assertEquals("one-two", 225, judged);

		lesson(55); // the special move
		Emulator.press('*');
		assertEquals("passed", 225, result());

		lesson(56); // slide tackle
		Emulator.press(Emulator.FIRE);
		assertEquals("passed", 225, result());

		Emulator.frames(20);
		Emulator.press(Emulator.LSK);
		assertEquals("the match the player chose starts", 200, game.state);
		// Flag 740 set to 2 skips the tutorial for later matches.
		assertEquals("and the tutorial is not offered again", 2, game.getFlag(740));

		Emulator.press(Emulator.RSK); // pause → main menu
		// Six DOWN presses reach the last pause row, which leaves for the main menu.
		for (int i = 0; i < 6; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.LSK);
		assertEquals(7, game.state);
	}

	@Test
	public void b_aTutorialLessonFailsAndIsLeft() throws Exception {
		Emulator.ticks(40);
		for (int i = 0; i < 3; i++) // quick match, my team, competitions, training
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(130, game.state);
		Emulator.ticks(40);
		Emulator.press(Emulator.FIRE); // tutorial
		assertEquals(223, game.state);
		lesson(50);
		// No key pressed, so the lesson runs out and is judged failed (226). A failed lesson is
		// then shown again with the same scene.
		assertEquals("nothing done: the lesson runs out", 226, result());
		lesson(50); // a failed lesson is repeated
		Emulator.press(Emulator.RSK); // leave
		assertEquals(130, game.state);
	}

	@Test
	public void c_freePracticeDrillsAndHelp() throws Exception {
		Emulator.ticks(40);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("free practice", 132, game.state);
		Emulator.ticks(20);
		Emulator.press(Emulator.FIRE); // kick-off
		Emulator.ticks(20);
		Emulator.press(Emulator.RSK);
		assertEquals(130, game.state);

		Emulator.ticks(40);
		Emulator.press(Emulator.DOWN); // the menu comes back on free practice
		Emulator.press(Emulator.FIRE);
		assertEquals("set pieces", 139, game.state);
		for (int i = 0; i < 4; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // penalty
		BoardView board = (BoardView) Emulator.get(game, "board");
		assertEquals(29, board.state);
		Emulator.ticks(30);
		Emulator.press(Emulator.FIRE); // shoot
		boolean kicked = false;
		// At most 300 × 5 ticks: waits until the board has left state 29 for the kick and come
		// back to it.
		for (int i = 0; i < 300 && !(kicked && board.state == 29); i++) {
			Emulator.ticks(5);
			kicked |= board.state != 29;
		}
		assertTrue("the kick is taken", kicked);
		assertEquals("and the drill starts again", 29, board.state);
		// Game events are sent on the event thread, as the board would send them: the goal starts,
		// then ends.
		Emulator.onEventThread(new Runnable() {
			public void run() {
				game.onEvent(20, true); // a goal from the drill
				game.onEvent(20, false);
			}
		});
		assertEquals("a goal keeps the drills", 139, game.state);
		Emulator.press(Emulator.LSK); // back to the drill list
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // the last row leaves
		assertEquals(130, game.state);

		Emulator.ticks(40);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("help", 1390, game.state);
		Emulator.ticks(10);
		Emulator.press(Emulator.RSK);
		assertEquals(130, game.state);
	}

	/** From the intro or a result: LSK shows the next lesson's text, LSK again starts it. */
	private static void lesson(int scene) throws Exception {
		Emulator.ticks(20);
		Emulator.press(Emulator.LSK);
		// Scene is set by the first LSK; the second LSK copies it into matchPhase, which starts
		// the lesson.
		assertEquals(scene, Emulator.get(game, "scene"));
		Emulator.ticks(5);
		Emulator.press(Emulator.LSK);
		assertEquals(scene, game.matchPhase);
	}

	/** Runs until the lesson is judged; returns the comment shown (225 passed, 226 failed). */
	private static int result() throws Exception {
		// Up to 400 ticks for matchPhase 303, where the lesson is judged and its comment chosen.
		for (int i = 0; i < 400 && game.matchPhase != 303; i++)
			Emulator.ticks(1);
		assertEquals("judged", 303, game.matchPhase);
		return ((Integer) Emulator.get(game, "commentId")).intValue();
	}

	/** Press, release, press again two ticks later and hold: all on the event thread, in one go. */
	private static void doubleTap(final int key) throws Exception {
		// All on the event thread, so no display tick can fall between the steps. The two updates
		// between the release and the second press make the taps two ticks apart.
		Emulator.onEventThread(new Runnable() {
			public void run() {
				game.keyPressed(key);
				game.onUpdate();
				game.keyReleased(key);
				game.onUpdate();
				game.keyPressed(key);
				for (int i = 0; i < 3; i++)
					game.onUpdate();
				game.keyReleased(key);
				game.onUpdate();
			}
		});
	}
}
