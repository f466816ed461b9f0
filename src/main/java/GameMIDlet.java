import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: fills GameState and shows the game canvas.
 */
public final class GameMIDlet extends MIDlet {

	/** Object whose class loads the videos (VideoPlayerCanvas). */
	public Object host;

	private GameCanvas canvas;

	protected void startApp() {
		if (canvas != null) {
			// Resumed after pauseApp.
			Display.getDisplay(this).setCurrent(canvas);
			Engine.shown();
			return;
		}
		GameState.midlet = this;
		host = this;
		GameState.textResources = new TextResources();
		GameState.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		GameState.menu = new MenuPanel();
		GameState.highscores = new HighscoreTable();
		GameState.musicLoader = new MusicLoader();
		GameState.music = GameState.musicLoader;
		GameState.resourceSet = new ResourceSet();
		canvas = new GameCanvas();
		KeyMap.initKeyCodes(canvas);
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp() {
		Engine.pause();
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
		// Leaves a running game, which saves it.
		Engine.pause();
		GameState.music.release();
	}

	/** The menu's Exit. */
	void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
