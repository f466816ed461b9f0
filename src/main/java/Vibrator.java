import javax.microedition.lcdui.Display;

/**
 * Vibration through the MIDlet's display.
 */
public final class Vibrator {

	private Vibrator() {
	}

	public static void vibrate(int ms) {
		Display.getDisplay(GameState.midlet).vibrate(ms);
	}
}
