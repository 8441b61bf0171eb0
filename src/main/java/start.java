/*
 * Builds the game canvas and loads its resources once, starts its loop on startApp, stops it on
 * destroyApp.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {

	public GameCanvas game;

	public start() {
		this.game = new GameCanvas();
		game.loadResources(this);
	}

	public void startApp() {
		game.startLoop();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		game.stop();
	}
}
