import java.util.Random;

public final class BoardScreen {

	private static Random random = new Random();
	private static int screenWidth;
	private static int screenHeight;
	private static byte gameMode;
	private static short bonusCount2;
	private static int scrollOffset = 0;
	private static int counter;
	private static int stepCounter;
	private static short cloudWidths[];
	private static short cloudHeights[];
	private static int[] enemyX;
	private static int[] enemyY;
	private static byte[] enemyType; // 3 marks a free slot
	private static int enemyVelocity[]; // +-1..3
	private static short enemyCount;
	private static byte battleRound;
	private static int cursorX;
	private static int cursorY;
	private static int dirDeltaX[];
	private static int dirDeltaY[];
	private static byte direction;
	private static short bonusTime;
	private static short altRow;
	private static short altTarget;
	private static short buildTargetY;
	private static short buildTargetZ;
	private static short bonusCount;
	private static short aiDelay;
	private static byte roundOver;
	private static byte rowStride;
	private static short[] cellValues;
	private static byte rowWidths[];
	private static short[] cellFlags;
	private static short cellCount;
	private static short sceneHeight;
	private static byte hintMode;
	private static short lastCellIndex;
	private static short visibleColumns;
	private static short chunksY;
	private static int baseX;
	private static int sceneLimit;
	private static short baseIndex;
	private static short currentColumn;
	private static int leftX;
	private static int endX;
	private static short[] markerX;
	private static short[] markerY;
	private static int markerStart;
	private static int markerEnd;
	private static short linkCount;
	private static byte effectCount;
	private static short[] blockXs;
	private static short[] blockYs;
	private static byte flagC;
	private static byte actionFlag;
	private static int pendingBonus;
	private static int score = 0;
	private static byte bonusPhase;
	private static short level;
	private static byte messageShown = 0;
	private static short[] enemySpeedY;

	private static void onPlayerHit(int keyCode) {
		if (handleMenuKey( keyCode )) {
			return;
		}
		// Any key not taken by the menu sets flagC, which starts cursor movement and scrolling.
		flagC = 1;
		// Fire during round end adds the whole remaining bonus at once instead of draining it.
		if (roundOver == 1 && KeyMap.isFire( keyCode )) {
			if (gameMode == 1) {
				score += pendingBonus;
				if (score > 999999999) {
					score = 999999999;
				}
				if (actionFlag == 1) {
					releaseArrays();
					generateLevel();
					return;
				}
				runPhase();
				return;
			}
			runPhase();
		}
	}

	// Counts the cells flagged 4 but not 0x100 up to the current row into the
	// pending bonus.
	private static void awardTileBonus() {
		// Counts cells with bit 2 set and bit 8 clear in rows 0..baseIndex.
		for (int i = 0; i < (baseIndex + 1) * rowStride - 1; i++) {
			if (( cellFlags[i] & ( 1 << 2 | 1 << 8 ) ) == 1 << 2) {
				pendingBonus++;
			}
		}
		if (actionFlag == 1) {
			pendingBonus += 25;
		}
		// Integer scaling: 30 cells at level 3 give 45.
		pendingBonus = pendingBonus * level / 2;
		aiDelay = 14;
	}

	// Advances the scene by one frame: scrolls the background, moves and
	// respawns the enemies, tallies the bonus, scrolls the level and moves the
	// cursor, checking it for collisions.
	private static void updateScene() {
		if (battleRound == 0) {
			return;
		}

		// scrollOffset stays in -85..0. Each frame it adds 12 and wraps by 85 once positive.
		scrollOffset += 12;
		if (scrollOffset > 0) {
			scrollOffset -= 85;
		}
		// chunksY counts the 85-pixel background tiles needed to reach the screen bottom. With
		// height 320 and offset -40 it is 3+1, plus 1 for the remainder 20, giving 5.
		chunksY = (short)( ( screenHeight - ( 85 + scrollOffset ) ) / 85 + 1 );
		if (( screenHeight - ( 85 + scrollOffset ) ) % 85 > 0) {
			chunksY++;
		}
		if (enemyCount > 0) {
			for (int i = 0; i < 7; i++) {
				if (enemyType[i] == 3) {
					continue;
				}
				enemyX[i] += enemyVelocity[i];
				// Clouds move sideways when not flying, when the round is over or on the final
				// row. Otherwise they fall with the scene and leave at the bottom.
				if (flagC == 0 || roundOver == 1 || ( baseIndex == cellCount - 1 && sceneLimit + sceneHeight > 0 )) {
					if (enemyX[i] > -cloudWidths[enemyType[i]] && enemyX[i] < screenWidth) {
						continue;
					}
				} else {
					enemyY[i] += enemySpeedY[i];
					if (enemyY[i] < screenHeight) {
						continue;
					}
				}
				enemyCount--;
				enemyType[i] = 3;
			}
		}
		// enemyCount equals the number of the 7 slots not marked 3. This guarantees the search
		// below finds a free slot.
		if (enemyCount < 7 && random.nextInt() % 3 == 0) {
			enemyCount++;
			int i = 0;
			while (enemyType[i] != 3) {
				i++;
			}
			enemyType[i] = (byte) ( Math.abs( random.nextInt() ) % 3 );
			enemyVelocity[i] = Math.abs( random.nextInt() ) % 3 + 1;
			// A falling cloud moves at sceneHeight, plus 0..(3-|velocity|) more while over
			// visibleColumns+2 rows remain.
			enemySpeedY[i] = (short)( baseIndex + visibleColumns + 2 < cellCount ? Math.abs( random.nextInt() ) % ( 3 - Math.abs( enemyVelocity[i] ) + 1 ) + sceneHeight : sceneHeight );
			if (random.nextInt() % 2 == 0) {
				enemyVelocity[i] *= -1;
			}
			if (flagC == 0 || roundOver == 1 || ( baseIndex == cellCount - 1 && sceneLimit + sceneHeight > 0 )) {
				enemyX[i] = enemyVelocity[i] < 0 ? screenWidth : -cloudWidths[enemyType[i]];
				// The spawn y runs from -(height-1) to screenHeight-1, so at least one pixel is
				// visible.
				enemyY[i] = Math.abs( random.nextInt() ) % ( screenHeight + cloudHeights[enemyType[i]] - 1 ) - ( cloudHeights[enemyType[i]] - 1 );
			} else if (random.nextInt() % 2 == 0) {
				enemyX[i] = Math.abs( random.nextInt() ) % ( screenWidth + cloudWidths[enemyType[i]] - 1 ) - ( cloudWidths[enemyType[i]] - 1 );
				enemyY[i] = -cloudHeights[enemyType[i]] + enemySpeedY[i];
			} else {
				enemyX[i] = enemyVelocity[i] < 0 ? screenWidth : -cloudWidths[enemyType[i]];
				enemyY[i] = Math.abs( random.nextInt() ) % ( screenHeight + cloudHeights[enemyType[i]] - 1 ) - ( cloudHeights[enemyType[i]] - 1 );
			}
		}
		if (gameMode == 1 && roundOver == 1) {
			if (bonusPhase == 1) {
				if (pendingBonus > 0) {
					// The bonus drains into score, first the remainder mod 50 and then 50 per
					// frame. For example, 173 gives 23, then 50, 50, 50.
					if (pendingBonus % 50 != 0) {
						score += pendingBonus % 50;
						pendingBonus -= pendingBonus % 50;
					} else {
						pendingBonus -= 50;
						score += 50;
					}
					if (score > 999999999) {
						score = 999999999;
					}
				} else if (-- aiDelay <= 0) {
					if (actionFlag == 1) {
						releaseArrays();
						generateLevel();
					} else {
						runPhase();
					}
				}
			} else {
				if (-- aiDelay <= 0) {
					bonusPhase = 1;
					aiDelay = 50;
				}
			}
		}
		if (flagC == 0 || roundOver == 1 || messageShown == 1) {
			return;
		}

		if (actionFlag == 1) {
			// In the exit state the cursor keeps moving until it is 63 pixels above the top edge.
			if (cursorY + 63 > 0) {
				cursorX += dirDeltaX[direction];
				cursorY += dirDeltaY[direction];
			} else {
				// the cursor has left the top edge of the screen
				roundOver = 1;
				if (gameMode == 0) {
					runPhase();
					return;
				}
				awardTileBonus();
			}
		}

		boolean ends = false;

		// sceneLimit is the vertical offset of the current row. Once it passes 0, a new row enters
		// and 63 is taken off, keeping it within -63..0.
		sceneLimit += sceneHeight;

		// On the last row sceneLimit is held at 0, so the scene stops scrolling.
		if (baseIndex == cellCount - 1 && sceneLimit > 0) {
			// the last row has been reached
			ends = true;
			sceneLimit = 0;
		} else {
			cursorY += sceneHeight;
			if (linkCount > 0) {
				// The markers form a ring buffer from markerStart to markerEnd inclusive, wrapping
				// at the array end. Markers that pass the screen bottom are dropped from the
				// start, so the oldest must be the lowest.
				for (int i = markerStart;; i = 0){
					for (;; i++){
						markerY[i] += sceneHeight;
						if (markerY[i] >= screenHeight) {
							linkCount--;
							markerStart++;
							if (markerStart >= markerY.length) {
								markerStart = 0;
							}
						}
						if (i == markerEnd) {
							break;
						}
						if (i >= markerY.length - 1) {
							break;
						}
					}
					if (i == markerEnd) {
						break;
					}
				}
			}
		}

		boolean num = false;
		int columnShift = 0;
		if (sceneLimit > 0 && baseIndex < cellCount - 1) {
			sceneLimit -= 63;
			baseIndex++;

			// Each new row may add a left and a right marker, each with a one-in-two chance, while
			// fewer than 4 markers are live.
			if ((linkCount < 4) && (random.nextInt() % 2 == 0)) {
				linkCount++;
				markerEnd++;
				if (markerEnd >= markerY.length) {
					markerEnd = 0;
				}
				markerY[markerEnd] = (short) sceneLimit;
				int markerPos = baseX + (cellValues[baseIndex] - cellValues[currentColumn]) * 63 - 62;
				int margin = 0;
				if ((cellFlags[baseIndex * rowStride] & 3) == 3) { // Left Bar
					margin += 58;
					markerPos += 58;
				}
				// margin is half the free width beside the row, minus 62. With screenWidth 240 and
				// rowWidths 2 it is (240-189)/2 - 62 = -37, so the 94-pixel spread is used
				// instead.
				margin = margin + (screenWidth - (rowWidths[baseIndex] + 1) * 63) / 2;
				margin -= 62;
				if (margin > 0) {
					markerX[markerEnd] = (short) ( markerPos - Math.abs( random.nextInt() ) % ( margin + 94 ) );
				} else {
					markerX[markerEnd] = (short)( markerPos - Math.abs( random.nextInt() ) % 94 );
				}
			}
			if (( linkCount < 4 ) && ( random.nextInt() % 2 == 0 )) {
				linkCount++;
				markerEnd++;
				if (markerEnd >= markerY.length) {
					markerEnd = 0;
				}
				markerY[markerEnd] = (short) sceneLimit;
				int markerPos = baseX + ( cellValues[baseIndex] - cellValues[currentColumn] + rowWidths[baseIndex] + 1 ) * 63;
				int margin = 0;
				if ((cellFlags[baseIndex * rowStride + rowWidths[baseIndex]] & 3) == 3) { // Right Bar
					margin += 58;
					markerPos -= 58;
				}
				margin = margin + (screenWidth - (rowWidths[baseIndex] + 1) * 63) / 2;
				margin -= 62;
				if (margin > 0) {
					markerX[markerEnd] = (short) ( markerPos + Math.abs( random.nextInt() ) % ( margin + 94 ) );
				} else {
					markerX[markerEnd] = (short) ( markerPos + Math.abs( random.nextInt() ) % 94 );
				}
			}

			currentColumn++;
			// A row spans (rowWidths+1)*63 pixels and leftX centres it. With width 240 and
			// rowWidths 2, leftX is 25.
			leftX = ( screenWidth - ( rowWidths[currentColumn] + 1 ) * 63 ) / 2;
			// columnShift cancels the jump in row origin caused by incrementing currentColumn, so
			// deltaX stays continuous across rows.
			columnShift = leftX - ( baseX + ( cellValues[currentColumn] - cellValues[currentColumn - 1] ) * 63 );
			num = true;
			// When the next row is offset in cellValues, the target x moves 63 pixels per unit of
			// difference.
			endX = cellValues[currentColumn] == cellValues[currentColumn + 1]
					? ( screenWidth - ( rowWidths[currentColumn + 1] + 1 ) * 63 ) / 2
					: ( screenWidth - ( rowWidths[currentColumn + 1] + 1 ) * 63 ) / 2 + (cellValues[currentColumn] - cellValues[currentColumn + 1]) * 63;
		}
		int deltaX;
		if (num == true) {
			// Moves the row from leftX toward endX as sceneLimit goes from -63 to 0. With leftX
			// 20, endX 83 and sceneLimit -21, step is 42*63/63 = 42.
			int step = (63 + sceneLimit) * (endX - leftX) / 63;
			baseX = leftX + step;
			deltaX = step + columnShift;
		} else {
			deltaX = leftX + (63 + sceneLimit) * (endX - leftX) / 63 - baseX;
			baseX += deltaX;
		}

		// the cursor follows the horizontal shift of the level
		cursorX += deltaX;

		if (linkCount > 0) {
			for (int i = markerStart;; i = 0) {
				for (;; i++) {
					markerX[i] += deltaX;
					if (i == markerEnd)
						break;
					if (i >= markerY.length - 1) {
						break;
					}
				}
				if (i == markerEnd)
					break;
			}
		}

		for (int i = 0; i < 7; i++) {
			if (enemyType[i] == 3) {
				continue;
			}
			// Drift is deltaX plus sign(deltaX*speedY)*sign(speedY)*(|speedY|-sceneHeight)/2, so
			// clouds falling faster than the scene shift further. With deltaX 4, speedY 5 and
			// sceneHeight 3, the shift is 4 + 1 = 5. Every live slot needs a nonzero enemySpeedY
			// here.
			enemyX[i] += deltaX + deltaX * enemySpeedY[i] / Math.max(1, Math.abs(deltaX*enemySpeedY[i]) )
					 * ( enemySpeedY[i] / Math.abs( enemySpeedY[i] ) * ( Math.abs( enemySpeedY[i] ) - sceneHeight ) / 2 );
		}

		visibleColumns = (short)( sceneLimit == 0 ? screenHeight / 63 : ( screenHeight - ( 63 + sceneLimit ) ) / 63 + 1 );
		if (( screenHeight - ( 63 + sceneLimit ) ) % 63 > 0) {
			visibleColumns++;
		}
		cursorX += dirDeltaX[direction];
		cursorY += dirDeltaY[direction];

		boolean clamped = false;
		// Leaving the top on the last row sets the exit state. The return skips clearing
		// battleRound.
		if (cursorY < 0) {
			if (ends) {
				hintMode = 0;
				actionFlag = 1;
				return;
			}
			cursorY = 0;
			clamped = true;
		} else if (cursorY + 42 > screenHeight) {
			cursorY = screenHeight - 42;
			clamped = true;
		}
		if (cursorX < 0) {
			cursorX = 0;
			clamped = true;
		} else if (cursorX + 42 > screenWidth) {
			cursorX = screenWidth - 42;
			clamped = true;
		}

		boolean isNextRow = false;
		short hitWidth = 0, hitHeight = 0;
		int hitTopX = 0, hitTopY = 0;
		int xOffset;
		int yOffset = 0;
		short row = 0;
		int xOffsetOQ;
		int yOffsetOQ;
		if (( hintMode & 1 << 2 ) != 0) {
			isNextRow = true;
			switch (direction) {
			case 0:
			case 4:
				// Hit box inside the 42x42 cursor.
				hitWidth = 27; // Horizontal
				hitHeight = 13;
				hitTopX = cursorX + 8;
				hitTopY = cursorY + 20;
				break;
			case 2:
			case 6:
				hitWidth = 13; // Vertical
				hitHeight = 27;
				hitTopX = cursorX + 15;
				hitTopY = cursorY + 9;
				break;
			default: // Diagonal
				hitWidth = hitHeight = 42;
				hitTopX = cursorX;
				hitTopY = cursorY;
				break;
			}
			short hintRow = (short)( lastCellIndex / rowStride );
			short hintColumn = (short)( lastCellIndex % rowStride );
			yOffset = hitTopY - sceneLimit;
			row = (short)( yOffset / 63 );
			xOffset = hitTopX - ( baseX + ( cellValues[hintRow] - cellValues[currentColumn] ) * 63 );
			short num7 = (short)( xOffset / 63 );
			if (direction % 2 == 1) {
				xOffsetOQ = cursorX - ( baseX + ( cellValues[hintRow] - cellValues[currentColumn] ) * 63 ) - num7 * 63;
				yOffsetOQ = cursorY - sceneLimit;
			} else {
				xOffsetOQ = xOffset - num7 * 63;
				yOffsetOQ = yOffset;
			}

			int num8 = resolveHitDirection( lastCellIndex, xOffsetOQ - ( hintColumn - num7 ) * 63, yOffsetOQ - row * 63 - ( baseIndex - hintRow - row ) * 63, hitWidth, hitHeight );
			if (num8 == 8) {
				hintMode = 0;
			} else if (ends == true && clamped) {
				hintMode = (byte)( hintMode | 1 << 3 );
			}
		}
		// When bit 2 of hintMode is set and bit 3 is clear, altRow rotates through 0..7 instead of
		// responding to the keys.
		if (( hintMode & 0xc ) == 4) {
			if (( hintMode & 1 << 1 ) != 0) {
				altRow = altRow == 7 ? (short)0 : (short)( altRow + 1 );
			} else {
				altRow = altRow == 0 ? (short)7 : (short)( altRow - 1 );
			}
		} else if (( KeyMap.pressedKeys & 1 << 2 ) != 0) {
			// direction runs 0..7 and wraps. Even values are axis-aligned and odd values are
			// diagonal.
			direction = direction == 7 ? (byte)0 : (byte)( direction + 1 );
			isNextRow = false;
		} else if (( KeyMap.pressedKeys & 1 << 3 ) != 0) {
			direction = direction == 0 ? (byte)7 : (byte)( direction - 1 );
			isNextRow = false;
		}
		if (isNextRow == false) {
			switch (direction) {
			case 0:
			case 4:
				hitWidth = 27; // Horizontal
				hitHeight = 13;
				hitTopX = cursorX + 8;
				hitTopY = cursorY + 20;
				break;
			case 2:
			case 6:
				hitWidth = 13; // Vertical
				hitHeight = 27;
				hitTopX = cursorX + 15;
				hitTopY = cursorY + 9;
				break;
			default: // Diagonal
				hitWidth = hitHeight = 42;
				hitTopX = cursorX;
				hitTopY = cursorY;
				break;
			}
			yOffset = hitTopY - sceneLimit;
			row = (short)( yOffset / 63 );
		}

		// Column index within the row under the hit box, after shifting by the cellValues
		// difference from the current column.
		xOffset = hitTopX - ( baseX + ( cellValues[baseIndex - row] - cellValues[currentColumn] ) * 63 );
		short size2 = (short)( xOffset / 63 );
		int cellX;
		int cellY;
		if (direction % 2 == 1) {
			// diagonal
			cellX = cursorX - ( baseX + ( cellValues[baseIndex - row] - cellValues[currentColumn] ) * 63 ) - size2 * 63;
			cellY = cursorY - sceneLimit;
		} else {
			cellX = xOffset - size2 * 63;
			cellY = yOffset;
		}
		cellY -= row * 63;
		boolean hintActive = ( hintMode & 1 << 2 ) != 0;
		effectCount = 0;
		short justClicked = 0;
		// The hit box can overlap the cell to the right and the row below. Those cells are tried
		// only while the previous test returns true.
		if (adjustForCollision( row, size2, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight, clamped ) == true) {
			if (cellX + hitWidth >= 63) {
				size2++;
				cellX -= 63;
				if (adjustForCollision( row, size2, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight, clamped ) == true) {
					cellX += 63;
					size2--;
				} else {
					justClicked = 1;
				}
			}
			if (justClicked != 1 && cellY + hitHeight >= 63) {
				short nextRow = (short)( row + 1 );
				cellY -= 63;
				if (cellX < 0) {
					// Below a row that starts further left, a negative cellX maps to column 0 of
					// that row.
					if (cellValues[baseIndex - ( nextRow - 1 )] > cellValues[baseIndex - nextRow]) {
						size2 = 0;
						cellX += 63;
					}
				} else {
					size2 += cellValues[baseIndex - ( nextRow - 1 )] - cellValues[baseIndex - nextRow];
				}
				if (adjustForCollision( nextRow, size2, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight, clamped ) && cellX + hitWidth >= 63) {
					short nextColumn = (short)( size2 + 1 );
					cellX -= 63;
					adjustForCollision( nextRow, nextColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight, clamped );
				}
			}
		}
		switch (direction) {
		case 0:
		case 4:
			hitTopX = cursorX + 8; // Horizontal
			hitTopY = cursorY + 20;
			break;
		case 2:
		case 6:
			hitTopX = cursorX + 15; // Vertical
			hitTopY = cursorY + 9;
			break;
		default: // Diagonal
			hitTopX = cursorX;
			hitTopY = cursorY;
			break;
		}
		yOffset = hitTopY - sceneLimit;

		short mCurrentCelln = (short)( yOffset / 63 );
		xOffset = hitTopX - ( baseX + ( cellValues[baseIndex - mCurrentCelln] - cellValues[currentColumn] ) * 63 );
		short addColumn = (short)( xOffset / 63 );
		if (direction % 2 == 1) {
			// diagonal
			cellX = cursorX - ( baseX + ( cellValues[baseIndex - mCurrentCelln] - cellValues[currentColumn] ) * 63 ) - addColumn * 63;
			cellY = cursorY - sceneLimit;
		} else {
			cellX = xOffset - addColumn * 63;
			cellY = yOffset;
		}
		cellY -= mCurrentCelln * 63;
		// Applies effects to up to four cells touched by the hit box.
		applyCellEffect( mCurrentCelln, addColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight );
		if (cellX + hitWidth >= 63) {
			addColumn++;
			cellX -= 63;
			applyCellEffect( mCurrentCelln, addColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight );
			cellX += 63;
			addColumn--;
		}
		if (cellY + hitHeight >= 63) {
			mCurrentCelln += 1;
			cellY -= 63;
			if (cellX < 0) {
				if (cellValues[baseIndex - ( mCurrentCelln - 1 )] > cellValues[baseIndex - mCurrentCelln]) {
					addColumn = 0;
					cellX += 63;
				}
			} else {
				addColumn += cellValues[baseIndex - ( mCurrentCelln - 1 )] - cellValues[baseIndex - mCurrentCelln];
			}
			applyCellEffect( mCurrentCelln, addColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight );
			if (cellX + hitWidth >= 63) {
				addColumn++;
				cellX -= 63;
				applyCellEffect( mCurrentCelln, addColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight );
			}
		}
		if (hintActive == true && effectCount > 0) {
			hintMode = (byte)( hintMode | 1 << 3 );
		}
		if (( hintMode & 1 << 2 ) != 0 || effectCount > 0) {
			Vibrator.vibrate(200);
		}

		// The cursor fully off screen or bonusTime exhausted ends the round. Mode 0 goes straight
		// to runPhase.
		if (cursorX + 42 < 0 || cursorX > screenWidth || cursorY + 42 < 0 || cursorY > screenHeight || bonusTime <= 0) {
			// the cursor has left the screen or the time is up
			if (gameMode == 0) {
				runPhase();
			} else {
				roundOver = 1;
				awardTileBonus();
			}
		}

		// Later frames do nothing until battleRound is set again.
		battleRound = 0;
		return;
	}

	private static void spawnEffect(byte targ1, int x, int y, short a, short b) {
		// Diagonal directions replace the box with a 30x30 one.
		switch (direction) {
		case 1:
		case 5:
			x = cursorX + 7;
			y = cursorY + 9;
			a = b = 30;
			break;
		case 3:
		case 7:
			x = cursorX + 6;
			y = cursorY + 10;
			a = b = 30;
			break;
		}

		// targ1 0, 1 and 7 place the effect to the right, 3, 4 and 5 to the left, and others
		// centred. random.nextInt()%2 adds -1..1 jitter.
		switch (targ1) {
		case 0:
		case 1:
		case 7:
			blockXs[effectCount] = (short)( x + a - 27 + random.nextInt() % 2 + 13 );
			break;
		case 3:
		case 4:
		case 5:
			blockXs[effectCount] = (short)( x + random.nextInt() % 2 - 13 );
			break;
		default:
			blockXs[effectCount] = (short)( x + ( a - 27 ) / 2 + random.nextInt() % 2 );
		}

		switch (targ1) {
		case 1:
		case 2:
		case 3:
			blockYs[effectCount] = (short)( y + random.nextInt() % 2 - 12 );
			break;
		case 5:
		case 6:
		case 7:
			blockYs[effectCount] = (short)( y + b - 25 + random.nextInt() % 2 + 12 );
			break;
		default:
			blockYs[effectCount] = (short)( y + ( b - 25 ) / 2 + random.nextInt() % 2 );
		}

		// effectCount is reset each frame, so blockXs and blockYs must hold every effect of one
		// frame. Each effect uses one bonusTime.
		effectCount++;
		bonusTime--;
	}

}
