import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

	private static Random random = new Random();
	private static int screenWidth;
	private static int screenHeight;
	private static byte levelType;
	private static int playerSide;
	private static byte[] upgradeLevels = new byte[4];
	private static short[] cellStrengths;
	private static byte[] cellFlags;
	private static byte[] terrainTypes;
	private static byte[] terrainFlagsB;
	private static Image backgroundImage;
	private static Image[] tileImages;
	private static Image panelImage;
	private static int scrollX = 0;
	private static int scrollY = 0;
	private static short panelX;
	private static short panelY;
	private static int battleState;
	private static short selectedCell;
	private static short cellWidth;
	private static short cellHeight;
	private static short gridX;
	private static short gridY;
	private static short alpha = 0;
	private static byte blinkDir = 1;
	private static short[] cloudWidths;
	private static short[] cloudHeights;
	private static int[] cloudX;
	private static int[] cloudY;
	private static byte[] cloudTypes;
	private static int[] cloudSpeeds;
	private static short cloudCount;
	private static byte gridColumns;
	private static byte gridRows;
	private static byte maxTileLevel;
	private static short battleType;
	private static short waveSize;
	private static int baseX;
	private static int baseY;
	private static int[] dirOffsetX;
	private static int[] dirOffsetY;
	private static byte aimDirection;
	private static short defenseLevel;
	private static int targetIndex;
	private static byte cursorState;
	private static short attackLevel;
	private static short attackPoints;
	private static short defensePoints;
	private static short[] lanePositions;
	private static short[] laneStates;
	private static short[] laneTypes;
	private static short attackerCount;
	private static short defenderCount;
	private static short laneCount;
	private static short centerY;
	private static short currentDefense;
	private static short stepSize;
	private static short attackDamage;
	private static int[] shotX;
	private static int[] shotY;
	private static int[] shotTargetX;
	private static int[] shotTargetY;
	private static short[] shotStates;
	private static short[] shotTimers;
	private static short[] shotTypes;
	private static int[] blastX;
	private static int[] blastY;
	private static short[] blastFrames;
	private static short[] blastTimers;
	private static short hitCount;
	private static short missCount;
	private static byte canFire;
	private static byte canMove;
	private static byte isFiring;
	private static byte isMoving;
	private static short waveIndex;
	private static int selectedLane;
	private static int battleMusic;
	private static short roundNumber;
	private static short spawnDelay;
	private static int pointerX;
	private static int pointerY;
	private static int dragStartX;
	private static int dragStartY;
	private static int dragEndX;
	private static int dragEndY;
	private static short enemyBonus;
	private static short battleScore;
	private static short enemiesDestroyed;
	private static short unitsLost;
	private static short waveBonus;
	private static short resultDelay;
	private static Image digitsImage;
	private static byte battleResult;
	private static short maxAttackPoints;
	private static short maxDefensePoints;
	private static byte messageState = 0;
	private static int reward;
	private static byte rewardShown;
	private static short waveNumber;
	private static Image markerImage;
	private static short attackMode;
	private static short customAttackLevel;
	private static byte helpEnabled = 1;
	private static String helpText;
	private static int shownHelpFlags;
	private static int pendingHelpFlag;
	private static byte showHelp;

	private static void pulseAlpha() {
		if (blinkDir == 1) {
			// Alpha moves 30 per call between 0 and 255, clamping and reversing at each end.
			alpha += 30;
			if (alpha > 255) {
				alpha = 255;
				blinkDir = 0;
			}
		} else {
			alpha -= 30;
			if (alpha < 0) {
				alpha = 0;
				blinkDir = 1;
			}
		}
	}

	private static void drawGrid(Graphics graphics) {
		int clipW = 0, clipH = 0, clipX = 0, clipY = 0;

		Gfx.setColor(graphics, 0);
		Gfx.fillRect(graphics, 0, 0, screenWidth, screenHeight);

		graphics.drawImage(
				backgroundImage,
				(screenWidth - backgroundImage.getWidth()) / 2,
				(screenHeight - backgroundImage.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT
		);

		int clipX2 = graphics.getClipX();
		int clipY2 = graphics.getClipY();
		int clipW2 = graphics.getClipWidth();
		int clipH2 = graphics.getClipHeight();

		for (int cell = 0; cell < gridColumns * gridRows; cell++) {
			int dstX = gridX + (cell % gridColumns) * cellWidth;
			int dstY = gridY + (cell / gridColumns) * cellHeight;

			// Source rectangle of the terrain sprite; type 6 is an empty cell
			switch (terrainTypes[cell]) {
				case 0 -> { clipW = 32; clipH = 20; clipX = 0; clipY = 25; }
				case 1 -> { clipW = 33; clipH = 22; clipX = 71; clipY = 0; }
				case 2 -> { clipW = 30; clipH = 24; clipX = 40; clipY = 0; }
				case 3 -> { clipW = 30; clipH = 19; clipX = 32; clipY = 25; }
				case 4 -> { clipW = 31; clipH = 20; clipX = 62; clipY = 26; }
				case 5 -> { clipW = 40; clipH = 25; clipX = 0; clipY = 0; }
				case 6 -> { continue; }
				default -> { }
			}

			// Bit 1 centres the sprite horizontally and bit 2 right-aligns it; bit 1 wins if both
			// are set. Bits 4 and 8 do the same vertically.
			if ((terrainFlagsB[cell] & 1) != 0) dstX += (cellWidth - clipW) / 2;
			else if ((terrainFlagsB[cell] & 2) != 0) dstX += cellWidth - clipW;

			if ((terrainFlagsB[cell] & 4) != 0) dstY += (cellHeight - clipH) / 2;
			else if ((terrainFlagsB[cell] & 8) != 0) dstY += cellHeight - clipH;

			// Image index is the highest set bit of the upper flag bits
			int typeIndex;
			// The upper bits from 8 upward hold the level, and the image is picked by its highest
			// set bit. For example, level 5 (binary 101) ends with shift 3 and gives typeIndex 2.
			// Level 0 uses image maxTileLevel + 1.
			byte level = (byte) (cellFlags[cell] / 8);
			if (level != 0) {
				int shift = 1;
				while (level >> shift > 0) shift++;
				typeIndex = shift - 1;
			} else {
				typeIndex = maxTileLevel + 1;
			}

			// clipRect only narrows the clip, so the saved clip is restored for every cell first;
			// otherwise each cell would be clipped to the intersection of all earlier cells.
			graphics.setClip(clipX2, clipY2, clipW2, clipH2);
			graphics.clipRect(dstX, dstY, clipW, clipH);
			graphics.drawImage(tileImages[typeIndex], dstX - clipX, dstY - clipY, 20);

			if (terrainTypes[cell] == 5) {
				graphics.clipRect(dstX + 11, dstY + 4, 17, 17);
				graphics.drawImage(markerImage, dstX + 11 - 74, dstY + 4 - 58, 20);
			}
		}
	}

	private static void drawNumber(Graphics g, short x, short y, int value) {
		int div = 1;
		int digits = 0;

		// Counts decimal digits. For 305, div ends at 1000 with digits 3, so the loop below draws
		// 3, 0 and 5. A value of 0 has no digits, so div is forced to 10 and a single 0 is drawn.
		while (value / div != 0) { div *= 10; digits++; }

		if (digits < 1) div = 10;

		while ((div /= 10) >= 1) {
			g.setClip(x, y, 8, 11);
			// The digit strip holds 8-pixel-wide glyphs in order, so digit d sits at source x 8*d.
			g.drawImage(digitsImage, x - 8 * (value / div % 10), y, 0);
			x += 8;
		}
	}

	private static void drawPanel(Graphics g, byte index) {
		// Panels sit 4 to a row, each 60 by 32. Index 5 lands at (panelX + 60, panelY + 32).
		short x = (short) (panelX + (index % 4) * 60);
		short y = (short) (panelY + (index / 4) * 32);

		g.setClip(x, y, 60, 32);
		g.drawImage(panelImage, x - 60, y - 64, 20);
	}

	private static void resetState() {
		loadAssets();

		lanePositions = new short[5];
		laneStates = new short[5];
		laneTypes = new short[5];
		shotX = new int[6];
		shotY = new int[6];
		shotTargetX = new int[6];
		shotTargetY = new int[6];
		shotStates = new short[6];
		shotTimers = new short[6];
		shotTypes = new short[6];
		// Eight directions, with 0 pointing right and 2 pointing up. Diagonals use 4 instead of 6,
		// so aimDirection 7 moves by (4, 4).
		dirOffsetX = new int[]{6, 4, 0, -4, -6, -4, 0, 4};
		dirOffsetY = new int[]{0, -4, -6, -4, 0, 4, 6, 4};
		blastX = new int[6];
		blastY = new int[6];
		blastFrames = new short[6];
		blastTimers = new short[6];

		isMoving = 0;
		isFiring = 0;
		canFire = 1;
		canMove = 1;
		battleResult = 0;
		battleScore = 0;
		enemiesDestroyed = 0;
		unitsLost = 0;
		cursorState = 0;
		roundNumber = 1;
		waveIndex = 0;
		selectedLane = -1;
		hitCount = 0;
		missCount = 0;
		targetIndex = -1;
		scrollY = 0;
		scrollX = 0;
		defenseLevel = 1;
		stepSize = 2;
		messageState = 0;
		pointerX = -1;
		pointerY = -1;
		dragStartX = -1;
		dragStartY = -1;
		dragEndX = -1;
		dragEndY = -1;
		resultDelay = 0;
		aimDirection = 7;
		// Division happens before the shift, so this is two thirds of the width: 240 gives 80 << 1
		// = 160.
		baseX = (short) (screenWidth / 3 << 1);
		baseY = 42;
		centerY = (short) (screenHeight / 2);
		reward = 0;
		rewardShown = 0;

		if (levelType == 1) {
			attackLevel = 5;
			attackPoints = (short) (attackLevel * 2 * 25);
			maxAttackPoints = attackPoints;
			defenseLevel = battleType <= 1 ? (short) 10 : (short) 1;
			defensePoints = (short) (25 * defenseLevel);
			maxDefensePoints = defensePoints;
			attackDamage = (short) (2 * attackLevel);
		} else {
			if (attackMode == 2) {
				attackLevel = customAttackLevel;
			}
			// Outside levelType 1 the attack level keeps its earlier value unless attackMode is 2.
			// Each defense level is worth 25 points; for example, strength 4 gives 100.
			defenseLevel = cellStrengths[selectedCell];
			attackPoints = (short) (50 * attackLevel);
			attackDamage = (short) (attackLevel * 2);
			defensePoints = (short) (25 * defenseLevel);
			maxAttackPoints = attackPoints;
			maxDefensePoints = defensePoints;
		}

		currentDefense = defenseLevel;

		for (short slot = 0; slot < 6; slot++) {
			// -1 marks a free shot or blast slot.
			shotX[slot] = -1;
			shotY[slot] = -1;
			blastX[slot] = -1;
			blastY[slot] = -1;
		}
	}

	private static void startBattle() {
		resetState();

		if (levelType == 0) {
			// Odd battle types use the defender tables, and 0 and 2 use the aggressor tables.
			// playerSide 2 always yields an even type.
			battleType = (cellFlags[selectedCell] & 2) != 0
					? playerSide == 2 ? (short) 0 : (short) 1
					: playerSide == 2 ? (short) 2 : (short) 3;
		}

		short[] waveSizes;
		short[] spawnDelays;
		short[] bonuses;
		short[] attackers;
		short[] defenders;

		if (battleType != 0 && battleType != 2) {
			if (levelType == 0 && helpEnabled == 1 && (shownHelpFlags & 0x2000) == 0) {
				showHelp = 1;
				helpText = Text.get("defender_help");
				pendingHelpFlag = 8192;
			}
			waveSizes = new short[]{15, 20, 20, 25};
			spawnDelays = new short[]{17, 15, 12, 8};
			bonuses = new short[]{0, 5, 10, 15};
			attackers = new short[]{2, 2, 1, 0};
			defenders = new short[]{1, 1, 1, 0};
		} else {
			if (levelType == 0 && helpEnabled == 1 && (shownHelpFlags & 0x1000) == 0) {
				showHelp = 1;
				helpText = Text.get("aggressor_help");
				pendingHelpFlag = 4096;
			}
			waveSizes = new short[]{10, 10, 15, 15};
			spawnDelays = new short[]{20, 20, 17, 14};
			bonuses = new short[]{0, 5, 10, 15};
			attackers = new short[]{0, 1, 2, 2};
			defenders = new short[]{0, 1, 1, 1};
		}

		if (levelType == 0) {
			// upgradeLevels[0] must be 0 to 3 to index these four-entry tables.
			waveSize = waveSizes[upgradeLevels[0]];
			attackerCount = attackers[upgradeLevels[0]];
			defenderCount = defenders[upgradeLevels[0]];
			spawnDelay = spawnDelays[upgradeLevels[0]];
			enemyBonus = bonuses[upgradeLevels[0]];
		} else if (levelType == 1 && waveNumber == 0) {
			waveSize = waveSizes[0];
			attackerCount = attackers[0];
			defenderCount = defenders[0];
			spawnDelay = spawnDelays[0];
			enemyBonus = bonuses[0];
			waveBonus = 0;
		} else if (levelType == 1) {
			advanceWave();
		}

		if (levelType == 0 && terrainTypes[selectedCell] == 5) {
			attackerCount = 2;
			defenderCount = 1;
		}

		// laneCount must stay at or below 5, the size of the lane arrays. The tables give at most
		// 3.
		laneCount = (short) (attackerCount + defenderCount);
		if (laneCount > 0) {
			// Lanes split the width right of x = 86 into columns and the height into bands, and
			// each unit is placed in the upper half of its band. For example, width 240 with 3
			// lanes gives columns 51 wide.
			short laneWidth = (short) ((screenWidth - 86) / laneCount);
			short laneHeight = (short) (screenHeight / laneCount);

			for (short lane = 0; lane < laneCount; lane++) {
				// The first lanes hold defenders
				if (lane < defenderCount) {
					laneTypes[lane] = 3;
				} else {
					laneTypes[lane] = 0;
				}

				// Retry until the unit has been placed
				byte placed = 0;
				// Loops until placeRandom returns nonzero; there is no retry limit.
				while (placed == 0) {
					placed = placeRandom(
							lane,
							(short) (lane * laneHeight),
							(short) (lane * laneHeight + laneHeight / 2),
							(short) (86 + lane * laneWidth),
							(short) (86 + (lane + 1) * laneWidth),
							(byte) 1
					);
				}
			}
		}

		cloudX = new int[4];
		cloudY = new int[4];
		cloudTypes = new byte[4];
		cloudSpeeds = new int[4];

		cloudCount = 0;
		for (int slot = 0; slot < 4; slot++) {
			if (random.nextInt() % 2 == 0) {
				cloudCount++;

				cloudTypes[slot] = (byte) (Math.abs(random.nextInt()) % 3);

				cloudSpeeds[slot] = (Math.abs(random.nextInt()) % 3) + 1;

				if (random.nextInt() % 2 == 0) {
					cloudSpeeds[slot] *= -1;
				}

				// Picks x so at least one column of the cloud is on screen. With screenWidth 240
				// and width 40, x ranges from -39 to 239.
				cloudX[slot] =
						Math.abs(random.nextInt()) % (screenWidth + cloudWidths[cloudTypes[slot]] - 1)
								- (cloudWidths[cloudTypes[slot]] - 1);

				cloudY[slot] =
						Math.abs(random.nextInt()) % (screenHeight + cloudHeights[cloudTypes[slot]] - 1)
								- (cloudHeights[cloudTypes[slot]] - 1);
			} else {
				// type 3 marks a free slot
				cloudTypes[slot] = 3;
			}
		}

		Sound.play(battleMusic, 0);
		Keys.pressedKeys = 0;
	}

	private static void advanceWave() {
		waveSize++;

		// The spawn delay shrinks by one per wave but never drops below 1.
		if (spawnDelay > 1) spawnDelay--;

		// Every 5 waves the lane setup gets harder
		if (waveNumber % 5 == 0) {
			short[] attackers;
			short[] defenders;

			if (battleType != 0 && battleType != 2) {
				attackers = new short[]{2, 2, 1, 0};
				defenders = new short[]{1, 1, 1, 0};
			} else {
				attackers = new short[]{0, 1, 2, 2};
				defenders = new short[]{0, 1, 1, 1};
			}

			// The setup index steps up at waves 5, 10 and 15 and then stays at 3, the last table
			// entry.
			int idx = waveNumber / 5;
			if (idx > 3) idx = 3;

			attackerCount = attackers[idx];
			defenderCount = defenders[idx];
			enemyBonus++;
			waveBonus++;
		}
	}

	private static void computeBonus() {
		// The net kill count only scales the reward when it is not negative. For example, wave 2
		// with 12 destroyed, 4 lost and waveBonus 1 gives 5 + 3*8 + 10 = 39.
		reward = (enemiesDestroyed - unitsLost >= 0
				? 5 + (waveNumber + 1) * (enemiesDestroyed - unitsLost)
				: 5) + waveBonus * 10;

		resultDelay = 14;
	}

	private static void updateEnemies() {
		if (cloudCount > 0) {
			for (int slot = 0; slot < 4; slot++) {
				if (cloudTypes[slot] != 3) {
					cloudX[slot] += cloudSpeeds[slot];

					// Free the slot once the cloud has left the screen
					if (cloudX[slot] <= -cloudWidths[cloudTypes[slot]]
							|| cloudX[slot] >= screenWidth) {
						cloudCount--;
						cloudTypes[slot] = 3;
					}
				}
			}
		}

		if (cloudCount < 4 && random.nextInt() % 3 == 0) {
			cloudCount++;

			int slot;
			// Relies on cloudCount matching the number of slots whose type is not 3; cloudCount <
			// 4 then guarantees a free slot before index 4.
			for (slot = 0; cloudTypes[slot] != 3; slot++) {
			}

			cloudTypes[slot] = (byte) (Math.abs(random.nextInt()) % 3);

			cloudSpeeds[slot] = (Math.abs(random.nextInt()) % 3) + 1;
			// The speed is always negative here, so new clouds always enter at the right edge and
			// drift left.
			cloudSpeeds[slot] *= -1;
			// Start off-screen on the side the cloud moves from
			cloudX[slot] = cloudSpeeds[slot] < 0
					? screenWidth
					: -cloudWidths[cloudTypes[slot]];

			cloudY[slot] = Math.abs(random.nextInt()) % (screenHeight + cloudHeights[cloudTypes[slot]] - 1) - (cloudHeights[cloudTypes[slot]] - 1);
		}
	}
}
