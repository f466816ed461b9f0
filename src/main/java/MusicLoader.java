import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI tunes by handle, and the one player that plays them.
 */
public final class MusicLoader {

	private final Vector names = new Vector();
	private Player player;

	/** Registers a tune; the handle is its index. */
	public int load(String name) {
		names.addElement(name);
		return names.size() - 1;
	}

	/** Stops the tune before and plays this one in a loop. */
	void play(int handle, int volume) {
		release();
		try {
			InputStream in = MusicLoader.class.getResourceAsStream((String) names.elementAt(handle));
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(-1);
			setVolume(volume);
			player.start();
		} catch (Exception e) {
			release();
		}
	}

	void setVolume(int level) {
		if (player == null) {
			return;
		}
		VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
		if (vc != null) {
			vc.setLevel(level);
		}
	}

	/** Stops and frees the player. */
	public void release() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}
}
