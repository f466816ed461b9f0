import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the loop thread: one Engine tick and one paint every
 * BoardScreen.frameDelay ms.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/** The canvas has its real size (not before showNotify or sizeChanged). */
	private volatile boolean sized;
	private volatile boolean hidden;
	private volatile boolean alive;

	void start() {
		alive = true;
		new Thread(this).start();
	}

	void stop() {
		alive = false;
	}

	protected void showNotify() {
		sized = true;
		if (hidden) {
			hidden = false;
			Engine.shown();
		}
	}

	protected void hideNotify() {
		hidden = true;
	}

	protected void sizeChanged(int w, int h) {
		sized = true;
	}

	public void run() {
		while (alive) {
			long t = System.currentTimeMillis();
			if (Engine.screen != Engine.START) {
				Engine.tick();
			} else if (sized) {
				Engine.start(getWidth(), getHeight());
			}
			repaint();
			serviceRepaints();
			long wait = BoardScreen.frameDelay - (System.currentTimeMillis() - t);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		Engine.paint(g);
	}

	protected void keyPressed(int k) {
		Engine.keyPressed(k);
	}

	protected void keyReleased(int k) {
		Engine.keyReleased(k);
	}
}
