import java.util.Random;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
	private static Random random = new Random();

	private static int screenWidth;

	private static int screenHeight;

	private static byte gameMode;

	private static byte[] options = new byte[4];

	private static int[] intTable;

	private static Image smallScrollImage;

	private static Image waterImage = null;

	private static int auxValue;

	private static short trayX;

	private static short trayY;

	private static short slideSpeed;

	private static byte battleRound;

	private static short[] itemX;

	private static short[] itemY;

	private static short itemCount;

	private static short itemLeft;

	private static short itemTop;

	private static short itemRight;

	private static short itemBottom;

	private static short itemOffsetX;

	private static short itemOffsetY;

	private static short itemStep;

	private static short itemTimer;

	private static byte actionType;

	private static byte[] boardCells;

	private static short boardCols;

	private static short boardRows;

	private static short boardMinX;

	private static short boardMaxX;

	private static short boardMinY;

	private static short boardMaxY;

	private static short boardX;

	private static short boardY;

	private static short totalTiles;

	private static short remainingTiles;

	private static short tileBudget;

	private static short pieceTileBudget;

	private static short tileCounter;

	private static byte[][] pieceGrid;

	private static short pieceOriginCol;

	private static short pieceOriginRow;

	private static short[] pieceX;

	private static short[] pieceY;

	private static short[] startX;

	private static short[] startY;

	private static short[] pieceWidth;

	private static short[] pieceHeight;

	private static short[] pieceMinCol;

	private static short[] pieceMinRow;

	private static short[] pieceTileCount;

	private static byte[] inPlace;

	private static short piecesPlaced;

	private static int[][] colorTable;

	private static byte redrawFlags;

	private static short targetCol;

	private static short targetRow;

	private static short cursorCol;

	private static short cursorRow;

	private static int rotationCount;

	private static short selectorX;

	private static short previousSelection;

	private static Image fortImage;

	private static byte blockType;

	private static Image bookImage;

	private static short panelX;

	private static short panelY;

	private static short previousTrayY;

	private static short trayTargetY;

	private static boolean scoreChanged;

	private static short timeLeft;

	private static short tickCounter;

	private static byte timerFlags;

	private static Image numbersImage;

	private static short timerWidth;

	private static short timerX;

	private static short timerY;

	private static byte roundState;

	private static byte menuAction;

	private static byte moveAction;

	private static Image trianglesImage;

	private static int initialTime;

	private static int pendingBonus;

	private static int score = 0;

	private static byte bonusPhase;

	private static short level;

	private static byte comboCount;

	private static byte noResetBonus;

	private static short fullTime;

	private static byte helpEnabled = 1;

	private static String helpText;

	private static int helpFlags;

	private static int helpFlag;

	private static byte helpPending;

	/**
	 * Picks a random 42x31 spot inside the bounds. It returns 1 unless the spot overlaps an item
	 * it is compared with, and the item at index-1 is never compared. Only one of minY and maxY is
	 * clamped per call.
	 */
	private static byte checkPositionValid(short index, short minY, short maxY,
                                           short minX, short maxX, byte mode) {
		if (minY < 42)
			minY = 42;
		else if (maxY > (screenHeight - 42 - 31)) {
			maxY = (short) (screenHeight - 42 - 31);
		}
		// Math.max(1, …) avoids a modulo by zero. abs of nextInt() % n stays in 0..n-1.
		itemX[index] = (short) (Math.abs(random.nextInt() % Math.max(1, Math
				.abs((maxX > 0 ? maxX : screenWidth) - 42 - minX))) + minX);
		itemY[index] = (short) (Math.abs(random.nextInt() % Math.max(1, Math
				.abs((maxY > 0 ? maxY : screenHeight) - 31 - minY))) + minY);
		short _count = (mode == 0 ? itemCount : index);
		for (short _i = 0; _i < _count; _i++) {
			if (_i == (index - 1))
				continue;
			if (shapesOverlap(itemX[index], itemY[index], (short) 42, (short) 31,
                    itemX[_i], itemY[_i], (short) 42, (short) 31) == 1) {
				return 0;
			}
		}
		return 1;
	}

	private static void clearAll() {
		clearPieceArrays();
		clearImages();
	}

	private static void clearPieceArrays() {
		boardCells = null;
		pieceGrid = null;
		pieceX = null;
		pieceY = null;
		startX = null;
		startY = null;
		pieceWidth = null;
		pieceHeight = null;
		pieceMinCol = null;
		pieceMinRow = null;
		pieceTileCount = null;
		inPlace = null;
		colorTable = null;
		sleepBriefly();
	}

	private static void clearImages() {
		bookImage = null;
		waterImage = null;
		smallScrollImage = null;
		trianglesImage = null;
		fortImage = null;
		numbersImage = null;
		sleepBriefly();
	}

	private static void loadImages2() {
		if (bookImage == null) {
			bookImage = GraphicsUtil.loadImage("/build_mini.png");
		}
		if (waterImage == null) {
			waterImage = GraphicsUtil.loadImage("/water.png");
		}
		if (fortImage == null && blockType == 0) {
			fortImage = GraphicsUtil.loadImage("/fort.png");
		}
		if (smallScrollImage == null) {
			smallScrollImage = GraphicsUtil.loadImage("/small_scroll.png");
		}
		if (numbersImage == null) {
			numbersImage = GraphicsUtil.loadImage("/numbers.png");
		}
		if (trianglesImage == null) {
			trianglesImage = GraphicsUtil.loadImage("/triangles.png");
		}
	}

	private static void startLevel() {
		if (gameMode == 1) {
			level++;
			// The board grows one cell per level up to 13 rows, then widens to at most 18 columns.
			// Level 10 gives 15x13, tileBudget 75 and pieceTileBudget 5.
			boardCols = (short) (level + 4);
			boardRows = boardCols;
			if (boardRows > 13) {
				boardCols = (short) Math.min(18, boardCols + boardRows - 13);
				boardRows = 13;
			}
			tileBudget = (short) Math.min(468, 25 + (5 * level));
			pieceTileBudget = (short) Math.min((boardCols * boardRows), 2 + (tileBudget / 20));
			// Level 3 gives 66*40/30 - 6 = 82 seconds.
			timeLeft = (short) ((level == 1) ? 75
					: ((level == 2) ? 80 : ((66 * tileBudget) / 30) - (2 * level)));
			blockType = (byte) (Math.abs(random.nextInt()) % 2);
		} else
			switch (options[0]) {
			case 0:
				timeLeft = 55;
				tileBudget = 30;
				pieceTileBudget = 3;
				boardCols = 5;
				boardRows = 5;
				break;
			case 1:
				timeLeft = 75;
				tileBudget = 40;
				pieceTileBudget = 4;
				boardCols = 7;
				boardRows = 6;
				break;
			case 2:
				timeLeft = 110;
				tileBudget = 60;
				pieceTileBudget = 5;
				boardCols = 12;
				boardRows = 11;
				break;
			case 3:
				timeLeft = 155;
				tileBudget = 85;
				pieceTileBudget = 6;
				boardCols = 18;
				boardRows = 13;
				break;
			}
		fullTime = timeLeft;
		loadImages2();
		// Each piece is a 3x3 grid grown from cell (1,1).
		pieceGrid = new byte[4][9];
		pieceX = new short[4];
		pieceY = new short[4];
		inPlace = new byte[4];
		pieceTileCount = new short[4];
		startX = new short[4];
		startY = new short[4];
		pieceWidth = new short[4];
		pieceHeight = new short[4];
		pieceOriginCol = 1;
		pieceOriginRow = 1;
		pieceMinRow = new short[4];
		pieceMinCol = new short[4];
		colorTable = new int[][] { { 0xFF00FF, 0xCCCCFF, 0x6600CC, 0x330066 }, // Purple
				{ 0xFFE252, 0xFAF3D0, 0xFFA511, 0xFF3300 }, // Yellow
				{ 0x00CC33, 0x99FF99, 0x336600, 0x003300 }, // Green
				{ 0x00BDFF, 0x17FFFF, 0x007FBC, 0x003065 }, // Blue
				{ 0xFF0000, 0xFFB51B, 0xAF2502, 0x5B1301 } // Red
		};
		panelX = (short) ((screenWidth - bookImage.getWidth()) / 2);
		panelY = 0;
		timerY = (short) (panelY + 4);
		// number of digits of the minutes shown by the timer
		int _i = timeLeft / 60;
		int _j = 0;
		for (int _divisor = 1; (_i / _divisor) != 0; _divisor = _divisor * 10)
			_j++;
		if (_j < 1)
			_j = 1;
		_j += 2;
		timerWidth = (short) (_j * 8 + (2 * 3));
		timerX = (short) ((screenWidth - timerWidth) / 2);
		trayX = (short) ((screenWidth - 220) / 2);
		trayTargetY = (short) Math.min(screenHeight - 50, panelY
				+ 238 + (screenHeight - panelY - 238 - 50) / 2);
		boardCells = new byte[boardCols * boardRows];
		for (int i = 0; i < boardCells.length; i++) {
			boardCells[i] = 0;
		}
		tileCounter = 0;
		// The start index is the centre cell for an odd cell count. For an even count it moves
		// down half a row: 7x6 gives 21 + 3 = 24, which is row 3, col 3. tileCounter is reset
		// first because it becomes totalTiles.
		connectTile((boardCells.length / 2)
                + (boardCols / 2)
                * ((boardCells.length % 2) ^ (1)), (byte) 8,
                (byte) 4, (byte) 0, boardCells, boardCols,
                boardRows);
		totalTiles = tileCounter;
		remainingTiles = tileCounter;
		computeBounds();
		// Centres the occupied cells, not the whole grid. Each cell is 10 px plus a 1 px border,
		// and the minX*10 shift cancels the empty columns on the left.
		boardX = (short) ((screenWidth - ((boardMaxX - boardMinX + 1)
				* 10 + 1)) / 2 - boardMinX * 10);
		// Centres the occupied rows vertically between the timer (timerY + 11) and the lower of
		// the panel bottom and the tray.
		boardY = (short) (timerY + 11 + (Math.min(panelY
				+ bookImage.getHeight(), trayTargetY) - (timerY + 11) - ((boardMaxY
				- boardMinY + 1)
				* 10 + 1)) / 2 - boardMinY * 10);
		normalizeCells(boardCells);
		actionType = 3;
		slideSpeed = 1;
		trayY = (short) screenHeight;
		initPieces();
		selectorX = 0;
		tickCounter = 0;
		scoreChanged = true;
		roundState = 0;
		if (gameMode == 1) {
			pendingBonus = 0;
			bonusPhase = 0;
			comboCount = 0;
			noResetBonus = 1;
		}
		KeyMap.pressedKeys = 0;
		menuAction = 0;
		moveAction = 0;
		battleRound = 0;
		GameState.setState(initialTime, 0);
	}

	/**
	 * 20 points if no reroll cleared noResetBonus this level. A finished board adds 15, plus 6
	 * with more than 10% of fullTime left or 3 with more than 5%: 9 of 80 s is 11%, giving +6.
	 */
	private static void addBonus() {
		tickCounter = 14;
		if (noResetBonus == 1)
			pendingBonus += 20;
		if (comboCount >= 3)
			pendingBonus += 0;
		if (actionType == 6) {
			pendingBonus += 15;
			if (((timeLeft * 100) / fullTime) > 10) {
				pendingBonus += 6;
			} else if (((timeLeft * 100) / fullTime) > 5) {
				pendingBonus += 3;
			}
		}
	}

	private static void updateFrame2() {
		if (battleRound == 0)
			return;
		if (roundState == 1)
			if (gameMode == 1) {
				if (bonusPhase == 1) {
					// The remainder below 50 is paid first, then 50 per frame. 137 pays 37, 50,
					// 50. The score is capped at nine digits.
					if (pendingBonus > 0) {
						if ((pendingBonus % 50) != 0) {
							score += (pendingBonus % 50);
							pendingBonus -= (pendingBonus % 50);
						} else {
							pendingBonus -= 50;
							score += 50;
						}
						if (score > 999999999)
							score = 999999999;
						scoreChanged = true;
					} else {
						// The countdown starts only once the bonus is fully paid. A finished board
						// starts the next level. A time-out goes to runPhase.
						tickCounter--;
						if (tickCounter <= 0)
							if (actionType == 6) {
								clearPieceArrays();
								startLevel();
							} else {
								runPhase();
							}
					}
				} else {
					tickCounter--;
					if (tickCounter <= 0) {
						bonusPhase = 1;
						tickCounter = 50;
						scoreChanged = true;
					}
				}
			} else {
				tickCounter--;
				if (tickCounter <= 0)
					runPhase();
			}
		switch (actionType) {
		case 1:
			switch (menuAction) {
			case 1:
				// With fewer than 3 placed, at least two pieces are free, so the skip loop always
				// ends on a different unplaced piece.
				if (piecesPlaced < 3) {
					previousSelection = selectorX;
					redrawFlags = 8;
					do {
						selectorX--;
						if (selectorX < 0)
							selectorX = 3;
					} while (inPlace[selectorX] != 0);
				}
				break;
			case 2:
				if (piecesPlaced < 3) {
					previousSelection = selectorX;
					redrawFlags = 8;
					do {
						selectorX++;
						if (selectorX >= 4)
							selectorX = 0;
					} while (inPlace[selectorX] != 0);
				}
				break;
			case 3:
				if (gameMode == 1) {
					noResetBonus = 0;
					if (comboCount >= 3)
						pendingBonus += 0;
					comboCount = 0;
				}
				initPieces();
				redrawFlags = 32;
				// Rerolling costs half a second per unplaced piece, using 10 ticks per second.
				// With 3 left, 1 s is taken and 5 ticks are added, and any carry past 10 ticks
				// costs one more second.
				short _i = (short) (4 - piecesPlaced);
				timeLeft -= (_i / 2);
				tickCounter += (5 * (_i % 2));
				if (tickCounter >= 10) {
					tickCounter -= 10;
					timeLeft--;
				}
				timerFlags = 3;
				break;
			case 4:
				cursorCol = (short) (boardMinX + ((boardMaxX - boardMinX) / 2));
				cursorRow = (short) (boardMinY + ((boardMaxY - boardMinY) / 2));
				// Grid cell (pieceOriginCol, pieceOriginRow) sits under the cursor. target is the
				// board cell of the piece's top-left occupied cell.
				targetCol = (short) (cursorCol - (pieceOriginCol - pieceMinCol[selectorX]));
				targetRow = (short) (cursorRow - (pieceOriginRow - pieceMinRow[selectorX]));
				pieceX[selectorX] = (short) (boardX + ((cursorCol - pieceOriginCol) * 10));
				pieceY[selectorX] = (short) (boardY + ((cursorRow - pieceOriginRow) * 10));
				redrawFlags = 5;
				rotationCount = 0;
				actionType = 2;
				break;
			}
			menuAction = 0;
			break;
		case 2:
			switch (moveAction) {
			case 1:
				updateBounds();
				// Moves wrap around the occupied bounds instead of stopping at the edge.
				if (cursorCol <= boardMinX) {
					pieceX[selectorX] += ((boardMaxX - cursorCol) * 10);
					cursorCol = boardMaxX;
				} else {
					pieceX[selectorX] -= 10;
					cursorCol--;
				}
				targetCol = (short) (cursorCol - (pieceOriginCol - pieceMinCol[selectorX]));
				redrawFlags = 3;
				break;
			case 2:
				updateBounds();
				if (cursorCol >= boardMaxX) {
					pieceX[selectorX] -= ((cursorCol - boardMinX) * 10);
					cursorCol = boardMinX;
				} else {
					pieceX[selectorX] += 10;
					cursorCol++;
				}
				targetCol = (short) (cursorCol - (pieceOriginCol - pieceMinCol[selectorX]));
				redrawFlags = 3;
				break;
			case 3:
				updateBounds();
				if (cursorRow <= boardMinY) {
					pieceY[selectorX] += ((boardMaxY - cursorRow) * 10);
					cursorRow = boardMaxY;
				} else {
					pieceY[selectorX] -= 10;
					cursorRow--;
				}
				targetRow = (short) (cursorRow - (pieceOriginRow - pieceMinRow[selectorX]));
				redrawFlags = 3;
				break;
			case 4:
				updateBounds();
				if (cursorRow >= boardMaxY) {
					pieceY[selectorX] -= ((cursorRow - boardMinY) * 10);
					cursorRow = boardMinY;
				} else {
					pieceY[selectorX] += 10;
					cursorRow++;
				}
				targetRow = (short) (cursorRow - (pieceOriginRow - pieceMinRow[selectorX]));
				redrawFlags = 3;
				break;
			case 5:
				updateBounds();
				rotatePiece((byte) 0);
				targetCol = (short) (cursorCol - (pieceOriginCol - pieceMinCol[selectorX]));
				targetRow = (short) (cursorRow - (pieceOriginRow - pieceMinRow[selectorX]));
				redrawFlags = 3;
				// rotationCount is kept within -3..3 so that cancelling can replay the inverse
				// rotations.
				rotationCount++;
				if ((rotationCount % 4) == 0)
					rotationCount = 0;
				break;
			case 6:
				updateBounds();
				rotatePiece((byte) 1);
				targetCol = (short) (cursorCol - (pieceOriginCol - pieceMinCol[selectorX]));
				targetRow = (short) (cursorRow - (pieceOriginRow - pieceMinRow[selectorX]));
				redrawFlags = 3;
				rotationCount--;
				if ((rotationCount % 4) == 0)
					rotationCount = 0;
				break;
			case 7:
				updateBounds();
				// undo the rotations made since the piece was picked up
				if (rotationCount > 0)
					for (int _k = 0; _k < rotationCount; _k++)
						rotatePiece((byte) 1);
				else if (rotationCount < 0)
					for (int _k = 0; _k < (-rotationCount); _k++)
						rotatePiece((byte) 0);
				rotationCount = 0;
				pieceX[selectorX] = startX[selectorX];
				pieceY[selectorX] = startY[selectorX];
				redrawFlags = 3;
				actionType = 1;
				break;
			case 8:
				if (tryPlacePiece()) {
					if (gameMode == 1) {
						// Every fifth placement in a row adds 5 more, and the streak restarts.
						pendingBonus += 2 * level;
						comboCount++;
						if (comboCount >= 5) {
							pendingBonus += 5;
							comboCount = 0;
						}
					}
					inPlace[selectorX] = 1;
					piecesPlaced++;
					updateBounds();
					redrawFlags = 2;
					remainingTiles -= pieceTileCount[selectorX];
					// All board tiles gone ends the level by sliding the tray out. Once all four
					// pieces are used, a new set is dealt.
					if (remainingTiles <= 0) {
						actionType = 6;
						slideSpeed = 1;
					} else if (piecesPlaced >= 4) {
						actionType = 1;
						initPieces();
						redrawFlags |= 32;
						selectorX = 0;
					} else {
						actionType = 1;
						do {
							selectorX++;
							if (selectorX >= 4)
								selectorX = 0;
						} while (inPlace[selectorX] != 0);
					}
				} else {
					redrawFlags = 17;
					Vibrator.vibrate(400);
				}
				break;
			}
			moveAction = 0;
			break;
		case 3:
			previousTrayY = trayY;
			// The tray speeds up by 2 px each frame. The overshoot past trayTargetY is added back
			// to the tray and the pieces alike, and the final positions become the return points
			// for cancelled moves.
			trayY -= slideSpeed;
			for (int _i = 0; _i < 4; _i++)
				pieceY[_i] -= slideSpeed;
			if (trayY <= trayTargetY) {
				int _i = trayTargetY - trayY;
				trayY += _i;
				for (int _k = 0; _k < 4; _k++) {
					pieceY[_k] += _i;
					startY[_k] = pieceY[_k];
				}
				actionType = 1;
				// The help is queued only in mode 0 while bit 14 of helpFlags is clear.
				if ((gameMode == 0) && (helpEnabled == 1)
                        && ((helpFlags & (1 << 14)) == 0)) {
					helpPending = 1;
					helpText = TextResources
							.getText("build_mini_help");
					helpFlag = 1 << 14;
				}
			} else {
				slideSpeed += 2;
			}
			redrawFlags = (1 << 6);
			break;
		case 6:
			if (trayY < screenHeight) {
				previousTrayY = trayY;
				trayY += slideSpeed;
				for (int _i = 0; _i < 4; _i++)
					pieceY[_i] += slideSpeed;
				if (trayY >= screenHeight) {
					roundState = 1;
					if (gameMode == 1)
						addBonus();
					else
						tickCounter = 40;
				} else {
					slideSpeed += 2;
				}
				redrawFlags = (1 << 6);
			}
			break;
		}
		// The clock stops during the slide-out (6) and after time-out (5).
		if ((actionType != 5)
                && (actionType != 6)) {
			if (tickCounter >= 10) {
				tickCounter = 0;
				timeLeft--;
				timerFlags |= 1;
			}
			if (timeLeft <= 0) {
				timeLeft = 0;
				// A carried piece is returned to the tray with its rotations undone before the
				// round ends.
				if (actionType == 2) {
					if ((redrawFlags & 2) == 0)
						updateBounds();
					if (rotationCount > 0)
						for (int _k = 0; _k < rotationCount; _k++)
							rotatePiece((byte) 1);
					else if (rotationCount < 0)
						for (int _k = 0; _k < (-rotationCount); _k++)
							rotatePiece((byte) 0);
					pieceX[selectorX] = startX[selectorX];
					pieceY[selectorX] = startY[selectorX];
					redrawFlags = 3;
				} else if ((actionType == 1)
						&& ((redrawFlags & 8) == 0)) {
					previousSelection = selectorX;
					redrawFlags |= 8;
				}
				roundState = 1;
				if (gameMode == 1)
					addBonus();
				else
					tickCounter = 40;
				Vibrator.vibrate(1000);
				actionType = 5;
			}
		}
		// Each call handles one pending round step, so battleRound must be set again for the next
		// one.
		battleRound = 0;
	}

	/**
	 * Deals four 3x3 pieces grown from the centre cell. tileBudget is overwritten with the
	 * per-piece budget here.
	 */
	private static void initPieces() {
		short _totalWidth = 0;
		tileBudget = pieceTileBudget;
		for (short _i = 0; _i < 4; _i++) {
			for (short _j = 0; _j < 9; _j++)
				pieceGrid[_i][_j] = 0;
			tileCounter = 0;
			connectTile(pieceOriginRow * 3 + pieceOriginCol,
					(byte) 8, (byte) 4, (byte) 1, pieceGrid[_i],
					(short) 3, (short) 3);
			pieceTileCount[_i] = tileCounter;
			normalizeCells(pieceGrid[_i]);
			// Height counts the rows holding any cell, and pieceMinRow is the first of them (3 if
			// the piece is empty). Width and pieceMinCol do the same for columns.
			pieceHeight[_i] = 0;
			pieceMinRow[_i] = 3;
			for (short _j = 0; _j < 3; _j++) {
				for (short _k = (short) (_j * 3); _k < ((_j + 1) * 3); _k++) {
					if (pieceGrid[_i][_k] != 0) {
						if (_j < pieceMinRow[_i]) {
							pieceMinRow[_i] = _j;
						}
						pieceHeight[_i]++;
						break;
					}
				}
			}
			pieceWidth[_i] = 0;
			pieceMinCol[_i] = 3;
			for (short _j = 0; _j < 3; _j++) {
				for (short _k = _j; _k < (pieceGrid[_i].length); _k += 3) {
					if (pieceGrid[_i][_k] != 0) {
						if (_j < pieceMinCol[_i]) {
							pieceMinCol[_i] = _j;
						}
						pieceWidth[_i]++;
						break;
					}
				}
			}
			_totalWidth += (short) (pieceWidth[_i] * 10 + 1);
			// Centres the occupied rows in the 50 px tray.
			startY[_i] = (short) (trayY + (50 - (pieceHeight[_i] * 10 + 1))
					/ 2 - pieceMinRow[_i] * 10);
			pieceY[_i] = startY[_i];
			inPlace[_i] = 0;
		}
		// The 206 px inner width minus the piece widths is split into four equal gaps. Widths of
		// 2,3,1,2 give 84 px, so each gap is 30 px.
		short _remainPixel = (short) ((200 + 6) - _totalWidth);
		_remainPixel /= 4;
		// Subtracting minCol*10 lines up the first occupied column, not the 3x3 box, with the
		// slot.
		startX[0] = (short) (((200 + 6 - _totalWidth - (4 * _remainPixel)) / 2) + trayX
				+ 7 + (_remainPixel / 2) - (pieceMinCol[0] * 10));
		pieceX[0] = startX[0];
		for (short _i = 1; _i < 4; _i++) {
			startX[_i] = (short) (startX[_i - 1]
					+ ((pieceWidth[_i - 1]) * 10 + 1) + _remainPixel + (pieceMinCol[_i - 1] - pieceMinCol[_i])
					* 10);
			pieceX[_i] = startX[_i];
		}
		piecesPlaced = 0;
	}

	/**
	 * On an empty board the bounds stay inverted: minX = boardCols, minY = cell count, and both
	 * max values 0.
	 */
	private static void computeBounds() {
		boardMinX = boardCols;
		boardMaxX = 0;
		boardMinY = (short) boardCells.length;
		boardMaxY = 0;
		for (int i = 0; i < boardCells.length; i++) {
			if (boardCells[i] != 0) {
				if ((i / boardCols) < boardMinY)
					boardMinY = (short) (i / boardCols);
				if ((i / boardCols) > boardMaxY)
					boardMaxY = (short) (i / boardCols);
				if ((i % boardCols) < boardMinX)
					boardMinX = (short) (i % boardCols);
				if ((i % boardCols) > boardMaxX)
					boardMaxX = (short) (i % boardCols);
			}
		}
	}

	/**
	 * Keeps only the low four bits and folds 12 into 3, so 3 is the one value that accepts either
	 * member of a pair in tryPlacePiece.
	 */
	private static void normalizeCells(byte[] cells)
    {
		for (int i = 0; i < cells.length; i++)
        {
			cells[i] &= 0xF;
			if ((cells[i] == 3) || (cells[i] == 12))
				cells[i] = 3;
		}
	}

	/**
	 * Tries the selected piece at (targetCol, targetRow). The board is checked in full before any
	 * cell is written, so a rejected placement leaves the board untouched. Rows and columns are
	 * checked against the occupied bounds, which also keeps every index inside boardCells.
	 */
	private static boolean tryPlacePiece() {
		if ((targetRow < boardMinY)
                || ((targetRow + pieceHeight[selectorX] - 1) > boardMaxY)
                || (targetCol < boardMinX)
                || ((targetCol + pieceWidth[selectorX] - 1) > boardMaxX)) {
			return false;
		}
		for (short _i = 0; _i < pieceHeight[selectorX]; _i++) {
			for (short _j = 0; _j < pieceWidth[selectorX]; _j++) {
				if (pieceGrid[selectorX][(pieceMinCol[selectorX] + _j)
						+ ((_i + pieceMinRow[selectorX]) * 3)] != 0) {
					// A piece cell fits only where the board holds the same value or 3.
					if ((boardCells[(targetCol + _j)
							+ ((_i + targetRow) * boardCols)] != pieceGrid[selectorX][(pieceMinCol[selectorX] + _j)
							+ ((_i + pieceMinRow[selectorX]) * 3)])
							&& (boardCells[(targetCol + _j)
									+ ((_i + targetRow) * boardCols)] != 3)) {
						return false;
					}
				}
			}
		}
		for (short _i = 0; _i < pieceHeight[selectorX]; _i++) {
			for (short _j = 0; _j < pieceWidth[selectorX]; _j++) {
				if (pieceGrid[selectorX][(pieceMinCol[selectorX] + _j)
						+ ((_i + pieceMinRow[selectorX]) * 3)] != 0) {
					// An equal value clears the cell. Otherwise the cell was 3 and becomes the
					// partner of the piece value (1 and 2, 4 and 8), so a 3 cell needs two
					// placements before it clears.
					if (boardCells[(targetCol + _j)
							+ ((_i + targetRow) * boardCols)] != pieceGrid[selectorX][(pieceMinCol[selectorX] + _j)
							+ ((_i + pieceMinRow[selectorX]) * 3)]) {
						switch (pieceGrid[selectorX][(pieceMinCol[selectorX] + _j)
								+ ((_i + pieceMinRow[selectorX]) * 3)]) {
						case 1:
							boardCells[(targetCol + _j)
									+ ((_i + targetRow) * boardCols)] = 2;
							break;
						case 2:
							boardCells[(targetCol + _j)
									+ ((_i + targetRow) * boardCols)] = 1;
							break;
						case 4:
							boardCells[(targetCol + _j)
									+ ((_i + targetRow) * boardCols)] = 8;
							break;
						case 8:
							boardCells[(targetCol + _j)
									+ ((_i + targetRow) * boardCols)] = 4;
							break;
						}
					} else {
						boardCells[(targetCol + _j)
								+ ((_i + targetRow) * boardCols)] = 0;
					}
				}
			}
		}
		// Clearing cells can shrink the occupied area, so the bounds are recomputed after every
		// placement.
		computeBounds();
		return true;
	}
}
