/*
 * Plays one MIDI resource from bytes loaded once at construction, building a fresh Player on every
 * play or replay. play first releases whatever host.currentMusic points to, which may be this
 * object, and then registers itself there. release clears that registration, while stop leaves it.
 * Media errors are swallowed, so a failed start just leaves no music.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

    private BaseCanvas		host;
    public	 Player			player;
    private	 ResourceReader	resource;
    
    private	 int 			loopCount;
    
    public MidiPlayer(BaseCanvas host, String filename) {
		this.host = host;
		resource = this.host.openData(filename);
    }


    public final void play(int looptimes) {
		try {
			loopCount = looptimes;
			if (host.currentMusic != null) host.currentMusic.release();
			player = Manager.createPlayer(new ByteArrayInputStream(resource.data, 0, resource.length), "audio/midi");
			player.realize();
			player.setLoopCount(loopCount);
			player.prefetch();
			player.start();
			host.currentMusic = this;
		} catch (Exception e) { }
    }
    
    /**
     * Reuses the last loop count and, unlike play, does not release the current music first.
     */
    public final void replay() {
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(resource.data, 0, resource.length), "audio/midi");
			player.realize();
			player.setLoopCount(loopCount);
			player.prefetch();
			player.start();
			host.currentMusic = this;
		} catch (Exception e) { }
    }
    
    public final void stop() {
		try {
			player.stop();
			player.close();
			player = null;
		} catch (MediaException e) { }
    }

    public final void release() {
		try {
			host.currentMusic = null;
			player.stop();
			player.close();
			player = null;
		} catch (Exception e) { }
    }
}
