import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The framework's screens: the menus, high scores, help, the bonus screens and the game itself.
 * GameCanvas calls start, tick, paint and the key methods; all of them hold the class lock.
 */
public final class Engine {

	/** Screen ids; MAIN and MINIGAMES are the ids the game passes to showScreen. */
	public static final int START = 0;
	public static final int MAIN = 1;
	public static final int NEW_GAME = 2;
	public static final int GAME = 3;
	public static final int SCORES = 4;
	public static final int HELP = 5;
	public static final int UPLOAD = 6;
	public static final int HANDY_ID = 7;
	public static final int ORDER = 8;
	public static final int WEBCODE = 9;
	public static final int MINIGAMES = 70;

	/** The current screen. */
	public static int screen = START;
	/** Set by BoardScreen.loadState: repaint everything. */
	public static int needsRepaint;
	/** Set by BoardScreen.loadState; nothing here needs it. */
	public static int needsReset;
	/** The board in memory is the campaign's, so GameState.flushState saves it. */
	static boolean campaign;

	// Menu items; ITEM_KEYS holds their text keys.
	private static final int CONTINUE = 0;
	private static final int NEW = 1;
	private static final int MINI = 2;
	private static final int HIGHSCORES = 3;
	private static final int HELP_ITEM = 4;
	private static final int UPLOAD_ITEM = 5;
	private static final int ID_ITEM = 6;
	private static final int ORDER_ITEM = 7;
	private static final int WEBCODE_ITEM = 8;
	private static final int EXIT = 9;
	private static final int BACK = 10;
	private static final int BOARD0 = 11;
	private static final int MINI_CONQUER = 14;
	private static final int MINI_DEFEND = 15;
	private static final int MINI_TRADE = 16;
	private static final int MINI_BUILD = 17;
	private static final String[] ITEM_KEYS = { "menu_continue", "menu_new_game", "menu_minigames",
			"menu_highscores", "menu_help", "title_menu_bonus_points_upload", "title_menu_handy_id",
			"title_menu_bonus_points_order", "title_menu_handy_webcode", "menu_exit", "menu_back", "menu_board0",
			"menu_board1", "menu_board2", "menu_mini_conquer", "menu_mini_defend", "menu_mini_trade",
			"menu_mini_build" };

	private static int width;
	private static int height;
	private static int[] items;
	private static int selected;
	/** Repaint everything on the next paint. */
	private static boolean full;
	/** The game was left by pauseApp and is entered again on the next show. */
	private static boolean paused;
	/** The canvas was shown again (after the video or a pause). */
	private static boolean shown;

	private Engine() {
	}

	/** Once the canvas has its real size: load the game, then the main menu. */
	static synchronized void start(int w, int h) {
		width = w;
		height = h;
		BoardScreen.setScreenSize(w, h);
		BoardScreen.loadResources();
		BoardScreen.initHighscores();
		// The record's header (score, Handy ID) belongs to the phone: read it now, as Continue does.
		byte[] data = readSave();
		if (data != null) {
			try {
				BoardScreen.loadState(new DataInputStream(new ByteArrayInputStream(data)));
			} catch (IllegalStateException e) {
				// A bad record: Continue reads it again and refuses it.
			}
		}
		showMain();
	}

	/**
	 * Called by the game when a game or a minigame ends: screen 70 is the minigame menu with item
	 * (1-based) selected, any other the main menu. The first three arguments are not needed.
	 */
	public static synchronized void showScreen(boolean unused, int unused2, byte unused3, int id, int item) {
		campaign = false;
		if (id == MINIGAMES) {
			showList(MINIGAMES, new int[] { MINI_CONQUER, MINI_DEFEND, MINI_TRADE, MINI_BUILD, BACK }, item - 1);
		} else {
			showMain();
		}
	}

	/** Called by the game before it ends an action: stops the music. */
	public static void stopMusic() {
		GameState.music.release();
	}

	/** Called when the help screen is left: back to the main menu. */
	public static synchronized void leaveHelp() {
		showMain();
	}

	/** The canvas is visible again. */
	static synchronized void shown() {
		shown = true;
	}

	/**
	 * pauseApp: leaves the game, which is entered again when shown. Over the intro video the game
	 * canvas is not on screen; the video's hideNotify marks it aborted, and tick leaves the game.
	 */
	static synchronized void pause() {
		if (screen == GAME && !paused && Display.getDisplay(GameState.midlet).getCurrent() instanceof GameCanvas) {
			BoardScreen.endScene();
			GameState.music.release();
			paused = true;
		}
	}

	/** One frame of the loop. */
	static synchronized void tick() {
		if (shown) {
			shown = false;
			full = true;
			if (screen == GAME) {
				if (paused) {
					paused = false;
					BoardScreen.updateHelpText();
				} else if (GameState.running == 0) {
					// The video was aborted.
					leaveGame();
					return;
				} else {
					// Back from the video: load the scene it led to.
					BoardScreen.updateHelpText();
				}
			}
		}
		if (screen == GAME && !paused) {
			BoardScreen.updateCurrentScene();
		}
	}

	static synchronized void paint(Graphics g) {
		boolean repaintAll = full || GameState.dirty || needsRepaint != 0;
		full = false;
		GameState.dirty = false;
		needsRepaint = 0;
		g.setClip(0, 0, width, height);
		switch (screen) {
		case GAME:
			if (!paused) {
				BoardScreen.drawScene(g, repaintAll);
			}
			break;
		case HELP:
			BoardScreen.drawHint(g, repaintAll);
			break;
		case UPLOAD:
			BoardScreen.paintUploadScreen(g, repaintAll);
			break;
		case HANDY_ID:
			BoardScreen.paintIdScreen(g, repaintAll);
			break;
		case ORDER:
			BoardScreen.paintBonusOrder(g, repaintAll);
			break;
		case WEBCODE:
			BoardScreen.paintHandyWebcode(g, repaintAll);
			break;
		case SCORES:
			paintScores(g);
			break;
		case MAIN:
		case NEW_GAME:
		case MINIGAMES:
			paintList(g);
			break;
		default:
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}
	}

	static synchronized void keyPressed(int k) {
		switch (screen) {
		case GAME:
			if (paused) {
				return;
			}
			KeyMap.pressKey(k);
			if (KeyMap.isSoftKeyLeft(k) || KeyMap.isSoftKeyRight(k)) {
				leaveGame();
			} else {
				BoardScreen.handleKey(k);
			}
			return;
		case HELP:
			BoardScreen.handleHelpKey(k);
			break;
		case UPLOAD:
			int r = BoardScreen.handleUploadKey(k);
			if (r == 85) {
				// The upload may have spent the score and made the Handy ID.
				GameState.flushState();
			}
			leaveIf85(r);
			break;
		case HANDY_ID:
			leaveIf85(BoardScreen.handleIdKey(k));
			break;
		case ORDER:
			leaveIf85(BoardScreen.handleBonusOrderKey(k));
			break;
		case WEBCODE:
			leaveIf85(BoardScreen.handleHandyWebcodeKey(k));
			break;
		case SCORES:
			showMain();
			break;
		case MAIN:
		case NEW_GAME:
		case MINIGAMES:
			listKey(k);
			break;
		default:
			return;
		}
		// The screens redraw their new state only on a full repaint.
		GameState.dirty = true;
	}

	static synchronized void keyReleased(int k) {
		KeyMap.releaseKey(k);
	}

	private static void leaveIf85(int r) {
		if (r == 85) {
			showMain();
		}
	}

	private static void leaveGame() {
		BoardScreen.endScene();
		GameState.music.release();
		showMain();
	}

	private static void enterGame() {
		screen = GAME;
		paused = false;
		full = true;
		GameState.dirty = false;
	}

	private static void showMain() {
		boolean save = readSave() != null;
		int[] main = { CONTINUE, NEW, MINI, HIGHSCORES, HELP_ITEM, UPLOAD_ITEM, ID_ITEM, ORDER_ITEM, WEBCODE_ITEM,
				EXIT };
		if (!save) {
			int[] rest = new int[main.length - 1];
			System.arraycopy(main, 1, rest, 0, rest.length);
			main = rest;
		}
		showList(MAIN, main, 0);
	}

	private static void showList(int id, int[] list, int sel) {
		screen = id;
		items = list;
		selected = sel < 0 || sel >= list.length ? 0 : sel;
		full = true;
		GraphicsUtil.setBold(true);
	}

	private static void listKey(int k) {
		if (KeyMap.isUp(k)) {
			selected = (selected + items.length - 1) % items.length;
		} else if (KeyMap.isDown(k)) {
			selected = (selected + 1) % items.length;
		} else if (KeyMap.isSoftKeyRight(k)) {
			if (screen != MAIN) {
				showMain();
			}
		} else if (KeyMap.isFire(k) || KeyMap.isSoftKeyLeft(k)) {
			choose(items[selected]);
		}
	}

	private static void choose(int item) {
		switch (item) {
		case CONTINUE:
			byte[] data = readSave();
			if (data == null) {
				return;
			}
			try {
				BoardScreen.loadState(new DataInputStream(new ByteArrayInputStream(data)));
			} catch (IllegalStateException e) {
				// A record that ends early or holds bad data starts no game.
				return;
			}
			BoardScreen.updateHelpText();
			campaign = true;
			enterGame();
			break;
		case NEW:
			showList(NEW_GAME, new int[] { BOARD0, BOARD0 + 1, BOARD0 + 2, BACK }, 0);
			break;
		case BOARD0:
		case BOARD0 + 1:
		case BOARD0 + 2:
			BoardScreen.updateGame(item - BOARD0);
			BoardScreen.updateHelpText();
			campaign = true;
			enterGame();
			break;
		case MINI:
			showList(MINIGAMES, new int[] { MINI_CONQUER, MINI_DEFEND, MINI_TRADE, MINI_BUILD, BACK }, 0);
			break;
		case MINI_CONQUER:
		case MINI_DEFEND:
		case MINI_TRADE:
		case MINI_BUILD:
			// Scenes 92 conquer, 93 defend, 91 trade route, 90 build.
			campaign = false;
			BoardScreen.startMinigame(item == MINI_CONQUER ? 92 : item == MINI_DEFEND ? 93 : item == MINI_TRADE ? 91 : 90);
			enterGame();
			break;
		case HIGHSCORES:
			screen = SCORES;
			break;
		case HELP_ITEM:
			screen = HELP;
			break;
		case UPLOAD_ITEM:
			BoardScreen.initHighscoreUpload();
			screen = UPLOAD;
			break;
		case ID_ITEM:
			BoardScreen.initHandyIdScreen();
			screen = HANDY_ID;
			break;
		case ORDER_ITEM:
			BoardScreen.initBonusOrder();
			screen = ORDER;
			break;
		case WEBCODE_ITEM:
			BoardScreen.initHandyWebcode();
			screen = WEBCODE;
			break;
		case EXIT:
			GameState.midlet.exit();
			break;
		case BACK:
			showMain();
			break;
		}
		full = true;
	}

	/** The saved campaign, or null. */
	private static byte[] readSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore(GameState.SAVE_STORE, false);
			byte[] data = null;
			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
			}
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/** Background, middle bar and title; returns the top of the bar. */
	private static int paintFrame(Graphics g, String titleKey) {
		g.setColor(0x433A2C);
		g.fillRect(0, 0, width, height);
		BoardScreen.drawMiddleBar(g, true);
		GraphicsUtil.setBold(true);
		int top = 84 + height / 30 - 1;
		g.setColor(0xFFFFFF);
		GraphicsUtil.drawString(g, TextResources.getString(titleKey), width / 2, top / 2, 3);
		return top;
	}

	private static void paintList(Graphics g) {
		int top = paintFrame(g, screen == MAIN ? "menu_title" : ITEM_KEYS[screen == NEW_GAME ? NEW : MINI]);
		// The bar is tiled every 30 px from top while the tile top is at most height-69-height/30.
		int bottom = top + (height - 69 - height / 30 - top) / 30 * 30 + 30;
		int lh = GraphicsUtil.lineHeight(null) + 4;
		int rows = Math.max(1, (bottom - top) / lh);
		int first = Math.max(0, Math.min(selected - rows / 2, items.length - rows));
		int shownRows = Math.min(rows, items.length);
		int y = top + (bottom - top - shownRows * lh) / 2 + lh / 2;
		for (int i = first; i < first + shownRows; i++) {
			g.setColor(i == selected ? 0xFFD040 : 0xFFFFFF);
			GraphicsUtil.drawString(g, TextResources.getString(ITEM_KEYS[items[i]]), width / 2, y, 3);
			y += lh;
		}
	}

	private static void paintScores(Graphics g) {
		int top = paintFrame(g, "menu_highscores");
		HighscoreTable t = GameState.highscores;
		GraphicsUtil.setBold(false);
		int lh = GraphicsUtil.lineHeight(null);
		int rows = Math.min(t.size(), (height - 8 - top) / lh);
		for (int i = 0; i < rows; i++) {
			int y = top + 4 + i * lh;
			String s = String.valueOf(t.getScore(i));
			GraphicsUtil.drawString(g, (i + 1) + ". " + t.getName(i), width / 8, y, 0);
			GraphicsUtil.drawString(g, s, width - width / 8 - GraphicsUtil.measureText(null, s), y, 0);
		}
		GraphicsUtil.setBold(true);
	}
}
