import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Shared state of the framework and the game.
 */
public final class GameState {

	/** Record store of the saved campaign (one record). */
	static final String SAVE_STORE = "save";

	public static GameMIDlet midlet;
	/** 1 while the video canvas plays or after it went on to its scene; 0 when it was aborted. */
	public static int running;
	/** 1 turns music off. */
	public static int muted;
	/** Owner of the music player; release() stops it. */
	public static MusicLoader music;
	/** Small font for tooltips. */
	public static Font font;
	/** The high-score table. */
	public static HighscoreTable highscores;
	public static ResourceSet resourceSet;
	public static MusicLoader musicLoader;
	public static TextResources textResources;
	/** The text box all screens share. */
	public static MenuPanel menu;
	/** Set to 1 by BoardScreen.endScene; nothing reads it. */
	public static int nextAction;
	/** Repaint everything on the next frame. */
	public static boolean dirty;

	private static int volume = 100;

	private GameState() {
	}

	/** Plays a tune handle from MusicLoader.load; the second argument is always 0. */
	public static void playMusic(int handle, int unused) {
		if (muted == 1) {
			music.release();
			return;
		}
		musicLoader.play(handle, volume);
	}

	/** Volume 0..100 of the music. */
	public static void setVolume(int level) {
		volume = level;
		musicLoader.setVolume(level);
	}

	/** Saves the campaign into the record store, if a campaign is running or the webcode or upload spent the score. */
	public static void flushState() {
		if (!Engine.campaign && Engine.screen != Engine.WEBCODE && Engine.screen != Engine.UPLOAD) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			BoardScreen.writeState(out);
			out.flush();
			byte[] data = bytes.toByteArray();
			// Nothing written: no board to keep yet.
			if (data.length == 0) {
				return;
			}
			RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("save failed: " + e);
		}
	}

	/** Called after the webcode spent the score: saves it. */
	public static void reset() {
		flushState();
	}
}
