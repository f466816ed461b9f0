import java.io.DataInputStream;
import java.util.Random;

public final class Game {
	private static Menu menu;
	private static Random random = new Random();

	private static int screenWidth;
	private static int screenHeight;

	private static byte gameMode;

	private static int phase;

	/**
	 * Sized for the largest playerCount of 3 plus slot 0, since loadState fills indexes
	 * 0..playerCount.
	 */
	private static byte[] actionCodes = new byte[4];
	private static int[] baseValues;
	private static short reserve;
	private static short[] bonuses;
	private static short[] levels;
	private static short[] indexes;

	private static byte[] cellFlags2;
	private static byte[] cellTypes;
	private static byte[] anchors;

	private static int[] amounts;
	private static short[] counters;
	private static byte[] byteTable;

	private static short[] costs;
	private static short[] groupCosts;

	private static byte[] alive;
	private static byte[] crewCounts;

	private static short[] barWidths;
	private static short[] barWidthsDefault;
	private static short[] delays;

	private static short baseDamage;
	private static short bottomRow;
	private static short costScale;
	private static short multiplier;
	private static short landYield;
	private static short limit;

	private static byte currentPlayer;

	private static int resultX = 0;
	private static int mapScrollX = 0;

	private static short panelX;
	private static short panelY;

	private static int bonusCount2;
	private static int counter;

	private static byte subMode;

	private static short currentCell;

	private static byte difficulty;

	private static int scrollX, scrollY;
	private static int cpuCount, islandCount;

	private static short cellWidth2, cellHeight2;
	private static short cellMargin;
	private static short cellWidth4, cellHeight4;
	private static short attackY, boardTop;

	private static int[] palette;

	private static short scrollOffset;
	private static short scrollLimit;

	private static String message;

	private static byte actionDialogState;

	private static short alertX;
	private static short alertY;

	private static byte aimState;

	private static short eventX2;

	private static byte fleetActionMode;

	private static byte levelIndex;

	private static short[] cloudWidths, cloudHeights;

	private static int[] cityCounts, cityValues;
	private static byte[] cityLevels;
	private static int[] cityOwners;

	private static short cloudCount;

	private static byte battle;
	private static byte mode2;

	private static int battleOutcome;
	private static int amount;

	private static byte battleFirst;

	private static int goldEarned;
	private static int resultRunDist;
	private static int animProgress;
	private static int battleCasualtiesB;
	private static int battleDamageA;
	private static int battleDamageB;
	private static int captureCount;
	private static int tradeCount;
	private static int extraCount;

	private static byte boardMode;

	private static byte gridCols, gridRows;
	private static byte playerCount;

	private static byte cacheValid = 0;

	private static short minValue;
	private static short baseCost;
	private static short baseCost2;
	private static short bonusTime;
	private static short costStep;
	private static short hitDamage;

	private static short cursorValue;
	private static short cursorLimit;

	private static byte actionType;

	private static short messageTimer;

	private static short areaWidth;
	private static short avail;

	private static byte activeSlot;

	private static short displayMaxCost;
	private static short displayCostStep;

	private static byte actionFlag;

	private static int score = 0;

	private static short[] counts;

	private static short percent;
	private static short actionType2;
	private static short moveType;

	private static byte autoFlag;

	private static short bonusValue;

	private static short[] defaults;

	private static int bonusStep;
	private static int balance;

	private static short endCode;

	private static byte helpEnabled = 1;

	private static byte mode = 0;

	private static byte helpPrevious;

	private static String helpText;

	private static int helpFlags;

	private static byte helpPending;

	private static byte[] cpuNames;

	private static String lineBreak = "\n";

	private static int highScore = 0;

	/**
	 * handleKey2 keeps this within 1..11.
	 */
	private static short hintLevel = 1;

	private static byte goldBarTarget;

	private static byte hintDirty = 1;

	private static byte cheatIndex;

	private static int bonusPoints;

	private static byte savedLevel;

	/**
	 * These in-memory copies hold 30 cells and 4 player slots. That covers the largest board of 4
	 * by 6 and 3 players plus slot 0.
	 */
	private static byte[] cellTypes2 = new byte[30], cellOwners = new byte[30], cellLevels = new byte[30];
	private static short[] cellValues2 = new short[30];
	private static short cheatX;
	private static short[] cheatYs = new short[4];
	private static byte[] cheatAs = new byte[4];
	private static byte[] cheatBs = new byte[4];
	private static int[] cheatCs = new int[4];
	private static byte[] cheatDs = new byte[4];
	private static short[] buildingPosX = new short[3];
	private static byte[] buildingTypes = new byte[3];
	private static int[] buildingTimers = new int[3];
	private static short[] cheatHs = new short[5];
	private static byte[] cheatIs = new byte[4];

	private static int cheatPosA, cheatPosB, cheatPosC;
	private static int cheatPosD, cheatPosE, cheatPosF, cheatPosG;
	private static int cheatPosH, cheatPosI;
	private static byte cheatModeA;

	/**
	 * Left and right step hintLevel within 1..11. Any key that is not a direction selects the menu
	 * item.
	 */
	public static void handleKey2(int key) {
		if (KeyMap.isUp(key)) {
			menu.moveSelection(-1);
		} else if (KeyMap.isDown(key)) {
			menu.moveSelection(1);
		} else if (KeyMap.isLeft(key)) {
			if (hintLevel > 1)
				hintLevel--;
			hintDirty = 1;
		} else if (KeyMap.isRight(key)) {
			if (hintLevel < 11)
				hintLevel++;
			hintDirty = 1;
		} else {
			menu.select();
			sleepBriefly();
			Engine.refresh();
			hintDirty = 1;
		}
	}

	/**
	 * Phases 1 to 4 settle an action and usually return to phase 0. Phases 90 to 93 and any other
	 * value release data and switch screens.
	 */
	private static void runPhase() {
		Engine.prepare();

		int ii, jj;

		switch (phase) {
			case 1: {
				animProgress++;
				clearAll();
				boolean succeeded = true;
				if (actionType == 6) {
					battleOutcome |= 0x1000;
					if (moveType != 7) {
						battleDamageB += 2;
						battleCasualtiesB += 2;
					} else {
						battleCasualtiesB += 1;
					}
					battle = 1;
				} else {
					// The base is baseDamage in slot 1 and bottomRow otherwise, but the steps
					// always use baseDamage. With the unscaled 350 and areaWidth 100: avail 90
					// gives 350 - 10 = 340, avail 40 gives 350 - 60 * max(1, 525/100/4) = 290, and
					// avail 20 gives 350 * 20 / 100 = 70.
					amount = (activeSlot == 1 ? baseDamage : bottomRow);
					// the cost shrinks with the remaining area
					amount =
							(avail > 3 * areaWidth / 4 ?
							 amount - (areaWidth - avail) *
							 Math.max(1, baseDamage / areaWidth / 4) : (avail >
									 areaWidth / 2 ? amount - (areaWidth -
											 avail) * Math.max(1,
											 baseDamage / areaWidth / 2) :
									 (avail > areaWidth / 4 ? amount -
											 (areaWidth -
													 avail) *
											 Math.max(1,
											 3 * baseDamage / areaWidth / 4
													 ) :
									 amount * avail / areaWidth)));
					// Gold is taken only when it covers the whole cost. Otherwise nothing is taken
					// and the attempt fails.
					if (baseValues[0] >= amount) {
						baseValues[0] -= amount;
						battleOutcome |= 0x2000;
						battleCasualtiesB++;
						if (moveType != 7)
							battleDamageB++;
						battle = 0;
					} else {
						battleDamageA++;
						succeeded = false;
						battleOutcome |= 0x4000;
						battle = 2;
					}
				}
				// Outside slot 1 a success goes to phase 5 through enterState(0) and skips the
				// turn reset below.
				if (succeeded) {
					if (activeSlot != 1) {
						cellFlags2[currentCell] |= 2;
						phase = 5;
						moveType = 11;
						enterState((short) 0);
						break;
					}
					cellFlags2[currentCell] |= 4;
					if (levels[currentCell] < minValue) {
						levels[currentCell] = minValue;
					}
				}
				phase = 0;
				resetTurn();
				loadMapImages();
				break;
			}
			case 2: {
				animProgress++;
				if (moveType != 7) {
					releaseAll();
				}
				// find the owning player from the cell's owner bit
				int ownerBits = cellFlags2[currentCell] / 8;
				int player;
				// Leaves player at the highest set bit of ownerBits, matching the 8 << player
				// owner flag: 8 << 2 gives ownerBits 4 and player 2. The cell must carry a bit of
				// player 1 or above, because amounts is indexed by player - 1.
				for (player = 1; ownerBits >> player > 0; player++) {
				}
				player--;
				if (amounts[player - 1] > 0)
					amounts[player - 1] = -3;
				if (actionFlag == 1) {
					captureCount++;
					battleCasualtiesB++;
					// The captured cell now holds only slot 0's owner bit, so the wipe below
					// leaves it alone.
					cellFlags2[currentCell] = 8;
					if (cellTypes[currentCell] == 5) {
						goldEarned += 200;

						// Gold is capped at 99999, here and in phase 4.
						baseValues[0] += 200;
						if (baseValues[0] > 99999) {
							baseValues[0] = 99999;
						}
						alive[player]--;
						alive[0]++;
						// The game ends in phase 9 only when every player 1..playerCount has no
						// type 5 cells left. Otherwise only the beaten player's cells are wiped.
						if (alive[player] <= 0) {
							for (jj = 1; jj <= playerCount &&
									alive[jj] <= 0; jj++) {
							}
							if (jj > playerCount) {
								phase = 9;
								setSceneRequest(1);
								// This return skips the gameMode restore at the end of runPhase.
								return;
							}
							for (jj = gridCols * gridRows - 1;
									jj >= 0; --jj) {
								if ((cellFlags2[jj] & 8 << player) !=
										0) {
									cellFlags2[jj] = 0;
									levels[jj] = 0;
								}
							}
						} else {
							// The highest-numbered type 5 cell the player still owns becomes its
							// new index cell. If none is found, the old index stays.
							if (indexes[player] == currentCell) {
								for (jj = gridCols * gridRows - 1;
										jj >= 0; --jj) {
									if (cellTypes[jj] == 5 &&
											(cellFlags2[jj] & 8 << player)
											!= 0) {
										indexes[player] = (short) jj;
										break;
									}
								}
							}
						}
					} else {
						crewCounts[player]--;
						crewCounts[0]++;
					}
					if (moveType == 7) {
						// The remainder r runs from 0 to 100 - percent, so the factor runs from
						// percent to 100 percent. With bonusValue 50 and percent 60 the gain is 30
						// to 50, and never below 1. A percent of 101 would divide by zero.
						reserve +=
								(short) Math.max(1, bonusValue *
										(100 - Math.abs(random.nextInt()) %
										(101 - percent)) / 100);
					} else {
						battleDamageB++;
						reserve +=
								Math.max(1, baseCost2 * bonusTime /
								displayMaxCost);
					}
					levels[currentCell] = minValue;
					battleOutcome = 1;
					phase = 5;
					counts = null;
					moveType = 11;
					enterState((short) 10);
					battle = 1;
					break;
				}
				battleDamageA++;
				// On a failed capture with moveType 7, the level keeps 100 - r percent with r from
				// 0 to percent. Level 40 with percent 25 leaves 30 to 40. It never drops below
				// minValue.
				levels[currentCell] =
						(short) Math.max(minValue, ((moveType == 7 ?
						levels[currentCell] *
								(100 -
								Math.abs(random.nextInt()) %
								(percent + 1)) / 100 :
						hitDamage * costStep /
								displayCostStep)));
				cellFlags2[currentCell] &= ~1;
				phase = 0;
				resetTurn();
				loadMapImages();
				battleOutcome = 2;
				battle = 2;
				break;
			}
			case 3:
				animProgress++;
				releaseAll();
				if (actionFlag == 1) {
					captureCount++;
					battleCasualtiesB++;
					battleOutcome = 4;
					if (moveType != 7) {
						battleDamageB++;
					}
					// This uses the same percent..100 factor as the reserve gain in phase 2, not
					// the 0..percent loss used when a capture fails.
					levels[currentCell] =
							(short) Math.max(minValue,
							(moveType == 7 ?
							 levels[currentCell] *
									 (100 -
											 Math.abs(random.nextInt()) %
											 (101 - percent)) / 100 :
									 hitDamage * costStep /
											 displayCostStep));
					battle = 1;
				} else {
					battleDamageA++;
					cellFlags2[currentCell] = 0;
					if (cellTypes[currentCell] == 5) {
						alive[0]--;
						// Losing slot 0's last type 5 cell ends the game with endCode 2 before any
						// turn reset.
						if (alive[0] <= 0) {
							endCode = 2;
							enterState((short) 14);
							return;
						}
						if (indexes[0] == currentCell) {
							for (jj = gridCols * gridRows - 1; jj >= 0;
									--jj) {
								if (cellTypes[jj] == 5 &&
										(cellFlags2[jj] & 8) != 0) {
									indexes[0] = (short) jj;
									break;
								}
							}
						}
					} else {
						crewCounts[0]--;
					}
					// The reward is multiplied, and then baseCost2 * multiplier is added again.
					// With baseCost2 10, multiplier 200 and actionType2 3, the total is 4000.
					baseValues[currentPlayer] +=
							(moveType == 7 ?
							 Math.max(1, baseCost2 *
									 (100 -
											 Math.abs(random.nextInt()) %
											 (percent + 1)) / 100) :
							 (actionType2 == 3 ? baseCost2 : Math.max(1,
							 baseCost2 * bonusTime / displayMaxCost))) *
							multiplier;
					baseValues[currentPlayer] += baseCost2 * multiplier;
					battleOutcome = 8;
					battle = 2;
				}
				phase = 0;
				resetTurn();
				aimState = 0;
				loadMapImages();
				break;
			case 4:
				animProgress++;
				releaseGameData();
				phase = 0;
				resetTurn();
				loadMapImages();
				amount = (moveType == 7 ? balance : bonusStep);
				if (actionFlag == 1) {
					battleCasualtiesB++;
					tradeCount++;
					if (moveType != 7) {
						battleDamageB++;
					}
					if (autoFlag == 0) {
						baseValues[0] += amount;
						if (baseValues[0] > 99999) {
							baseValues[0] = 99999;
						}
						goldEarned += amount;
						battleOutcome = 0x20;
					} else {
						baseValues[0] -= amount;
						battleOutcome = 0x80;
						// Each bonus raised above its default is weighted 1, 1, 3, 3 and 5.
						// Raising bonuses[2] by 2 and bonuses[4] by 1 adds 11.
						resultRunDist +=
								bonuses[0] - defaults[0] +
								(bonuses[1] - defaults[1]) +
										3 * (bonuses[2] - defaults[2] +
										(bonuses[3] - defaults[3])) +
										5 * (bonuses[4] - defaults[4]);
					}
					battle = 1;
				} else {
					battleDamageA++;
					// A failed trade puts all five bonuses back to their defaults.
					bonuses[0] = defaults[0];
					bonuses[1] = defaults[1];
					bonuses[2] = defaults[2];
					bonuses[3] = defaults[3];
					bonuses[4] = defaults[4];
					battleOutcome = (autoFlag == 0 ? 0x40 : 0x100);
					battle = 2;
				}
				actionType2 = -1;
				break;
			case 90:
				clearAll();
				Engine.showScreen(false, 0, cacheValid, 70, 0x4);
				break;
			case 91:
				releaseGameData();
				Engine.showScreen(false, 0, cacheValid, 70, 0x3);
				break;
			case 92:
				releaseAll();
				Engine.showScreen(false, 0, cacheValid, 70, 0x1);
				break;
			case 93:
				releaseAll();
				Engine.showScreen(false, 0, cacheValid, 70, 0x2);
				break;
			default:
				releaseResources();
				releaseData();
				releaseAll2();
				clearAll();
				releaseGameData();
				releaseAll();
				releaseExtras();
				Engine.showScreen(false, 0, cacheValid, 1, 0x2);
				break;
		}
		// The early returns above skip this restore.
		if (gameMode == 1) {
			mode = helpPrevious;
			if (cacheValid == 1) {
				loadState(null);
			}
			gameMode = 0;
		}
	}

	/**
	 * When cacheValid is 1, the board is rebuilt from the in-memory copies and dis is never read,
	 * so it may be null.
	 */
	public static final void loadState(DataInputStream dis) {
		try {
			int ii, jj;
			if (cacheValid == 1) {
				boardMode = cheatIndex;
			} else {
				highScore = dis.readInt();
				lineBreak = dis.readUTF();
				score = dis.readInt();
				helpEnabled = dis.readByte();
				boardMode = dis.readByte();
			}
			// Any other boardMode keeps the grid and playerCount from the previous load.
			switch (boardMode) {
				case 0:
					gridCols = 4;
					gridRows = 6;
					playerCount = 2;
					break;
				case 1:
					gridCols = 4;
					gridRows = 6;
					playerCount = 3;
					break;
				case 2:
					gridCols = 3;
					gridRows = 6;
					playerCount = 3;
					break;
				default:
					break;
			}
			// The nested maxima are constants. 198 by 118 gives a margin of 24, and a cell of 297
			// + 48 = 345 by 177 + 48 = 225.
			cellWidth2 = (short) Math.max(198, Math.max(194, Math.max(185, Math.max(159, Math.max(177, 166)))));
			cellHeight2 = (short) Math.max(118, Math.max(108, Math.max(104, Math.max(108, Math.max(96, 90)))));
			cellMargin = (short) (Math.max(cellWidth2, cellHeight2) / 8);
			cellWidth2 = (short) (cellWidth2 * 3 / 2 + 2 * cellMargin);
			cellHeight2 = (short) (cellHeight2 * 3 / 2 + 2 * cellMargin);
			cellWidth4 = (short) Math.max(40, Math.max(32, Math.max(33, Math.max(30, Math.max(31, 30)))));
			cellHeight4 = (short) Math.max(25, Math.max(20, Math.max(22, Math.max(24, Math.max(20, 19)))));
			// The size 40 by 25 grows to 53 by 37 unless the screen share is smaller. A 240-wide
			// screen over 4 columns allows 60, so 53 holds and the offset is (240 - 212) / 2 = 14.
			cellWidth4 = (short) Math.min(cellWidth4 * 4 / 3, screenWidth /
					gridCols);
			cellHeight4 = (short) Math.min(cellHeight4 * 3 / 2,
					screenHeight / gridRows);
			attackY = (short) ((screenWidth - gridCols * cellWidth4) / 2);
			boardTop =
					(short) ((screenHeight - gridRows * cellHeight4) / 2);
			minValue = 1;
			baseCost = 1;
			// Twenty costs in four groups of five. Each group total is multiplied by 3/2, giving
			// 36, 117, 202 and 435.
			costs =
					new short[] {12, 12, 0, 0, 0, 20, 28, 20, 10, 0, 40, 40, 20,
					30, 5, 80, 80, 50, 50, 30};
			groupCosts = new short[4];
			for (ii = 0; ii < groupCosts.length; ii++) {
				groupCosts[ii] = 0;
				for (jj = ii * 5; jj < (ii + 1) * 5; jj++) {
					groupCosts[ii] += costs[jj];
				}
				groupCosts[ii] = (short) (groupCosts[ii] * 3 / 2);
			}
			short cellCount = (short) (gridCols * gridRows);
			cellFlags2 = new byte[cellCount];
			cellTypes = new byte[cellCount];
			anchors = new byte[cellCount];
			levels = new short[cellCount];
			// Arrays of playerCount + 1 include slot 0. amounts has playerCount entries and
			// runPhase indexes it by player - 1.
			indexes = new short[playerCount + 1];
			alive = new byte[playerCount + 1];
			crewCounts = new byte[playerCount + 1];
			baseValues = new int[playerCount + 1];
			counters = new short[playerCount];
			byteTable = new byte[playerCount];
			amounts = new int[playerCount];
			bonuses = new short[5];
			palette =
					new int[] {0xCC0000, 0x81D608, 0xFFDE43, 0xAAAEEE};
			cpuNames = new byte[playerCount + 1];
			if (cacheValid == 1) {
				// restore from the in-memory copy instead of the stream
				helpFlags = bonusPoints;
				levelIndex = savedLevel;
				for (ii = 0; ii < cellCount; ii++) {
					cellFlags2[ii] = cellTypes2[ii];
					cellTypes[ii] = cellOwners[ii];
					anchors[ii] = cellLevels[ii];
					levels[ii] = cellValues2[ii];
				}
				reserve = cheatX;
				for (ii = 0; ii <= playerCount; ii++) {
					indexes[ii] = cheatYs[ii];
					alive[ii] = cheatAs[ii];
					crewCounts[ii] = cheatBs[ii];
					baseValues[ii] = cheatCs[ii];
					actionCodes[ii] = cheatDs[ii];
					cpuNames[ii] = cheatIs[ii];
				}
				for (ii = 0; ii < playerCount; ii++) {
					counters[ii] = buildingPosX[ii];
					byteTable[ii] = buildingTypes[ii];
					amounts[ii] = buildingTimers[ii];
				}
				for (ii = 0; ii < 5; ii++) {
					bonuses[ii] = cheatHs[ii];
				}
				goldEarned = cheatPosA;
				resultRunDist = cheatPosB;
				animProgress = cheatPosC;
				battleCasualtiesB = cheatPosD;
				battleDamageA = cheatPosE;
				battleDamageB = cheatPosF;
				captureCount = cheatPosG;
				tradeCount = cheatPosH;
				extraCount = cheatPosI;
				goldBarTarget = cheatModeA;
			} else {
				helpFlags = dis.readInt();
				levelIndex = dis.readByte();
				for (ii = 0; ii < cellCount; ii++) {
					cellFlags2[ii] = dis.readByte();
					cellTypes[ii] = dis.readByte();
					anchors[ii] = dis.readByte();
					levels[ii] = dis.readShort();
				}
				reserve = dis.readShort();
				for (ii = 0; ii <= playerCount; ii++) {
					indexes[ii] = dis.readShort();
					alive[ii] = dis.readByte();
					crewCounts[ii] = dis.readByte();
					baseValues[ii] = dis.readInt();
					actionCodes[ii] = dis.readByte();
					cpuNames[ii] = dis.readByte();
				}
				for (ii = 0; ii < playerCount; ii++) {
					counters[ii] = dis.readShort();
					byteTable[ii] = dis.readByte();
					amounts[ii] = dis.readInt();
				}
				for (ii = 0; ii < 5; ii++) {
					bonuses[ii] = dis.readShort();
				}
				goldEarned = dis.readInt();
				resultRunDist = dis.readInt();
				animProgress = dis.readInt();
				battleCasualtiesB = dis.readInt();
				battleDamageA = dis.readInt();
				battleDamageB = dis.readInt();
				captureCount = dis.readInt();
				tradeCount = dis.readInt();
				extraCount = dis.readInt();
				goldBarTarget = dis.readByte();
				saveState();
			}
			// These are reset before scaling, so repeated loads don't compound.
			barWidths =
					new short[] {30, 30, 40, 40,
					100};
			barWidthsDefault =
					new short[] {20, 20, 30, 30, 60};
			delays = new short[] {3, 3, 2, 2, 1};
			bottomRow = 350;
			baseDamage = 175;
			landYield = 25;
			limit = 100;
			costScale = 70;
			multiplier = 200;
			// Each level of actionCodes[0] scales again, truncating each time. Two levels turn
			// bottomRow 350 into 437 then 546, and multiplier 200 into 250 then 312.
			for (ii = 0; ii < actionCodes[0]; ii++) {
				for (jj = 0; jj < barWidths.length; jj++) {
					barWidths[jj] = (short) (barWidths[jj] * 5 / 3);
					barWidthsDefault[jj] =
							(short) (barWidthsDefault[jj] * 4 / 3);
					delays[jj] = (short) (delays[jj] * 3 / 2);
				}
				bottomRow = (short) (bottomRow * 5 / 4);
				baseDamage = (short) (baseDamage * 5 / 4);
				landYield = (short) (landYield * 3 / 2);
				limit = (short) (limit * 3 / 2);
				costScale = (short) (costScale * 5 / 4);
				multiplier = (short) (multiplier * 5 / 4);
			}
			resultX = 0;
			mapScrollX = 0;
			// Java's % keeps the sign of the dividend, so this is -1, 0 or 1.
			bonusCount2 = random.nextInt() % 2;
			subMode = 0;
			panelX = (short) ((screenWidth - 240) / 2);
			alertX = (short) ((screenWidth - 220) / 2);
			actionDialogState = 0;
			helpText = null;
			mode = 0;
			helpPending = 0;
			message = null;
			panelY = (short) (screenHeight);
			alertY = (short) screenHeight;
			alertY = (short) (screenHeight);
			mode2 = 10;
			fleetActionMode = 0;
			eventX2 = 1;
			currentCell = indexes[0];
			updateScroll();
			// These are copied only after updateScroll has run for the new current cell.
			scrollX = cpuCount;
			scrollY = islandCount;
			difficulty = 0;
			aimState = 1;
			// There are up to 90 clouds. Level 3 marks an empty slot, since only indexes 0..2 have
			// sizes.
			cityCounts = new int[90];
			cityValues = new int[90];
			cityLevels = new byte[90];
			cityOwners = new int[90];
			cloudWidths = new short[] {55, 27, 19};
			cloudHeights = new short[] {14, 8, 5};
			cloudCount = 0;
			for (ii = 0; ii < cityCounts.length; ii++) {
				if (random.nextInt() % 2 == 0) {
					cloudCount++;
					cityLevels[ii] =
							(byte) (Math.abs(random.nextInt()) %
							(cloudWidths.length));
					cityOwners[ii] =
							Math.abs(random.nextInt()) % 5 + 3;
					if (random.nextInt() % 2 == 0) {
						cityOwners[ii] *= -1;
					}
					// The start spans -(w - 1) to the board size - 1, so a cloud may begin partly
					// off the edge. Width 55 on 4 columns of 345 gives -54 to 1379.
					cityCounts[ii] =
							Math.abs(random.nextInt()) %
							(gridCols * cellWidth2 +
							 cloudWidths[cityLevels[ii]] - 1) -
							(cloudWidths[cityLevels[ii]] - 1);
					cityValues[ii] =
							Math.abs(random.nextInt()) %
							(gridRows * cellHeight2 +
							 cloudHeights[cityLevels[ii]] - 1) -
							(cloudHeights[cityLevels[ii]] - 1);
				} else {
					cityLevels[ii] = 3;
				}
			}
			// The size tables are needed only in the loop above.
			cloudWidths = null;
			cloudHeights = null;
			battle = 0;
			currentPlayer = 0;
			battleFirst = 0;
			phase = 0;
			Engine.needsRepaint = 1;
			if (gameMode == 0) {
				Engine.needsReset = 1;
			}
			// Set last, so a read that throws leaves cacheValid unchanged, with fields partly
			// filled and no report.
			cacheValid = 1;
		} catch (Exception e) {
		}
	}
}
