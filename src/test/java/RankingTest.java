/*
 * Starts a local RankingServer and routes the game's HTTP traffic to it, then drives a freshly
 * launched MIDlet through the language list, the sound prompt and a new national-team profile
 * until the main menu's ranking row opens state 500. The two tests share that MIDlet and that
 * server and run in name order: the first sends a score and views the list, and the second picks
 * up from the screen the first one leaves. The second test stops the server so that a send and a
 * view fail, then brings it back before LSK retries.
 */
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ranking.RankingServer;

/** J17: main menu → 500, send the score (507 tag, 506 number) and view the ranking (503). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {

	static RankingServer server;
	static GameCanvas game;

	@BeforeClass
	public static void startGameAndServer() throws Exception {
		// The server is built from the manifest's attributes and listens on port 18081, the same
		// port given as the proxy port below.
		server = new RankingServer(descriptorOf());
		server.start(18081);
		// With the standard proxy properties set, HTTP requests made through the JDK's URL
		// connections go to the local server instead of their own host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "18081");
		game = Emulator.launch();
		// FIRE picks a language at the list (state 4), LSK answers the sound prompt, and then the
		// title leads to the main menu (state 7).
		Emulator.until(4, 2000);
		Emulator.ticks(40);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.LSK);
		Emulator.until(7, 500);
		// a profile from a national team, which shows the ranking row in the main menu
		keys(Emulator.DOWN, Emulator.FIRE, Emulator.LSK, Emulator.FIRE, Emulator.LSK, Emulator.DOWN, Emulator.FIRE);
		assertEquals(500, game.state);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The 40 ticks before each key let the menu rows slide in before input counts, and the final
	 * wait leaves the last key's screen settled.
	 */
	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			Emulator.ticks(40);
			Emulator.press(code);
		}
		Emulator.ticks(40);
	}

	static int mode() throws Exception {
		return Emulator.menu().mode;
	}


	/** Waits for HttpTask's reply on its own thread, as the game's loop does. */
	static void awaitReply() throws Exception {
		// Stops once the mode leaves 504, or after 100 rounds of 50 ms (about five seconds); each
		// single tick lets the game loop see the reply.
		for (int i = 0; i < 100 && mode() == 504; i++) {
			Thread.sleep(50);
			Emulator.ticks(1);
		}
	}

	@Test
	public void a_sendsTheScoreAndShowsItInTheRanking() throws Exception {
		keys(Emulator.FIRE, Emulator.UP, Emulator.LSK);
		assertEquals("tag entered, number entry next", 506, mode());
		// The eleven presses give the eleven-digit number that is checked against accountName
		// below.
		for (int i = 0; i < 11; i++) {
			Emulator.press('7');
			Emulator.ticks(12);
		}
		keys(Emulator.LSK, Emulator.LSK);
		awaitReply();
		// Text 140 followed by the rank 1, the only score on a new server.
		assertEquals(game.getText(140) + " 1", Emulator.shownText());
		assertEquals("77777777777", game.accountName);
		assertEquals('A', game.getFlag(742));

		keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.LSK);
		awaitReply();
		assertEquals(503, mode());
		// The first row belongs to this player, and its score equals the value kept in flag 741.
		assertEquals("the tag is the listed name", game.accountCode, game.rankingNames[0]);
		assertEquals(game.getFlag(741), game.rankingScores[0]);
	}

	@Test
	public void b_aFailedSendOrViewShowsText177AndYesRetriesIt() throws Exception {
		server.stop();
		keys(Emulator.RSK, Emulator.UP, Emulator.FIRE, Emulator.LSK);
		awaitReply();
		assertEquals(game.getText(177), Emulator.shownText());
		// A new server starts with no scores, so the retried send ranks first again.
		server = new RankingServer(descriptorOf());
		server.start(18081);
		keys(Emulator.LSK);
		awaitReply();
		assertEquals(game.getText(140) + " 1", Emulator.shownText());

		server.stop();
		keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.LSK);
		awaitReply();
		assertEquals(game.getText(177), Emulator.shownText());
		// Restarting the stopped instance keeps the score it received, so the list's first row is
		// this account.
		server.start(18081); // the same server, with the score sent above
		keys(Emulator.LSK);
		awaitReply();
		assertEquals("the retried view shows the list", 503, mode());
		assertEquals(game.accountCode, game.rankingNames[0]);
	}

	static Properties descriptorOf() throws Exception {
		Properties descriptor = new Properties();
		// Properties reads the manifest's "Key: Value" lines, because ':' is one of its
		// separators.
		descriptor.load(new FileInputStream("target/classes/META-INF/MANIFEST.MF"));
		return descriptor;
	}
}
