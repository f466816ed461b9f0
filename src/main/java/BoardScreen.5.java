import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All screen state lives in static fields; nothing is per instance.
 */
public final class BoardScreen {
	private static Random random = new Random();
	private static int screenWidth;
	private static int screenHeight;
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
	private static byte currentPlayer;
	private static Image[] islandImages;
	private static Image buildingsImage;
	private static Image panelImage;
	private static Image smallScrollImage;
	private static Image waterImage = null;
	private static int distanceTravelled = 0;
	private static int scrollOffset = 0;
	private static short panelX;
	private static short panelY;
	private static byte cursorIndex;
	private static int actionMask;
	private static int counter;
	private static int cellWidth3;
	private static int cellHeight3;
	private static int frameCount;
	private static byte mode;
	private static short currentCell;
	private static byte difficulty;
	private static int scrollX;
	private static int scrollY;
	private static byte edgeMask;
	private static short cellWidth2;
	private static short cellHeight2;
	private static short cellMargin;
	private static short cellWidth4;
	private static short cellHeight4;
	private static short attackY;
	private static short boardTop;
	private static int[] palette;
	private static byte actionType3;
	private static Image effectImage;
	private static byte effectStep = 0;
	private static short aimX;
	private static short aimY;
	private static byte busyFlag;
	private static String message;
	private static int messageX2;
	private static byte dialogState;
	private static short alertX;
	private static short alertY;
	private static short blinkLevel = 0;
	private static byte tooltipVisible;
	private static Image cloudsImage;
	private static short[] cloudWidths;
	private static short[] cloudHeights;
	private static short[] spriteOffsetX;
	private static short[] spriteOffsetY;
	private static int[] cityCounts;
	private static int[] cityValues;
	private static byte[] cityLevels;
	private static byte aiStep;
	private static Image charactersImage;
	private static byte mode2;
	private static byte battleRound;
	private static byte gridCols;
	private static byte gridRows;
	private static short auxValue;
	private static boolean needsRedraw;
	private static Image damageImage;
	private static byte animPhase = 0;
	private static Image submenuIconsImage;
	private static byte messageShown = 0;
	private static String helpText;
	private static byte helpPending;
	private static byte[] cpuNames;

	/**
	 * Draws one frame. When mode2 is 2, only the small board and the target indicator are painted,
	 * and the board itself only when debt or needsRedraw is set. Otherwise the scrolled island
	 * view, clouds, HUD, portrait and panel come first.
	 */
	private static void drawScreen(Graphics g, boolean debt) {
		int tileW = 0;
		int tileH = 0;
		short frameX = 0;
		int frameY = 0;

		battleRound = 1;
		if (mode2 == 2) {
			// Redraw the board only when forced or requested
			if (debt || needsRedraw) {
				needsRedraw = false;
				drawBoard(g);
				// Setting mode to 1 makes the target indicator recompute its position this frame.
				// cellHeight3 at 0 tells it there is nothing to erase, because the whole board was
				// just repainted.
				mode = 1;
				cellHeight3 = 0;
			}
		} else {
			// Tile the water background
			for (int ms5 = scrollOffset; ms5 < screenHeight; ms5 += 85) {
				for (int ms3 = distanceTravelled; ms3 < screenWidth; ms3 += 150) {
					g.drawImage(waterImage, ms3, ms5, 20);
				}
			}

			// Calculate which cells are visible on screen
			short firstCol;
			// Java division truncates toward zero, so a small negative scroll still yields column
			// 0, and the clamps keep the range inside the grid. With scrollX 100, a 200 px cell
			// and a 240 px screen, columns 0 to 1 are drawn.
			if ((firstCol = (short) (scrollX / cellWidth2)) < 0)
				firstCol = 0;

			short lastCol;
			if ((lastCol = (short) ((scrollX + screenWidth - 1) /
					cellWidth2)) >= gridCols)
				lastCol = (short) (gridCols - 1);

			short firstRow;
			if ((firstRow = (short) (scrollY / cellHeight2)) < 0)
				firstRow = 0;

			short lastRow;
			if ((lastRow = (short) ((scrollY + screenHeight -
					1) / cellHeight2)) >= gridRows)
				lastRow = (short) (gridRows - 1);

			short ms1 = 0;
			short ms2 = 0;
			int sideX = 0;
			int sideY = 0;
			int topX = 0;
			int topY = 0;

			// Advance the animation frame of animated cells
			animPhase++;

			// animPhase cycles 0 to 2 and selects the 42 px column of the type 6 frame.
			if (animPhase >= 3)
				animPhase = 0;

			for (int ms7 = firstRow; ms7 <= lastRow; ms7++) {
				for (int ms9 = firstCol; ms9 <= lastCol; ms9++) {
					int ms4 = ms7 * gridCols + ms9;
					int ms3 = ms9 * cellWidth2;
					int ms5 = ms7 * cellHeight2;
					switch (cellTypes[ms4]) {
					case 0:
						tileW = 194;
						tileH = 108;
						break;

					case 1:
						tileW = 185;
						tileH = 104;
						break;

					case 2:
						tileW = 159;
						tileH = 108;
						break;

					case 3:
						tileW = 166;
						tileH = 90;
						break;

					case 4:
						tileW = 177;
						tileH = 96;
						break;

					case 5:
						tileW = 198;
						tileH = 118;
						break;

					case 6:
						// Get animation to
						// correct frame
						if (cellFlags2[ms4] == 0) {
							tileW = 42;
							tileH = 31;
							frameX = (short) (0 + animPhase * 42);
							frameY = 0;
						} else {
							tileW = 46;
							tileH = 36;
							frameX = (short) (0);
							frameY = 31;
						}
						break;

					default:
						break;
					}

					// Anchor bit 1 centres horizontally, bit 2 right-aligns inside cellMargin, and
					// otherwise the tile sits at the left margin; bits 4 and 8 do the same
					// vertically. A 194 px tile centred in a 200 px cell moves by 3.
					if ((anchors[ms4] & 1) != 0) {
						ms3 += (cellWidth2 - tileW) /
								2;
					} else if ((anchors[ms4] & 2) != 0) {
						ms3 += cellWidth2 - tileW - cellMargin;
					} else {
						ms3 += cellMargin;
					}
					if ((anchors[ms4] & 4) != 0) {
						ms5 += (cellHeight2 - tileH) /
								2;
					} else if ((anchors[ms4] & 8) != 0) {
						ms5 += cellHeight2 - tileH - cellMargin;
					} else {
						ms5 += cellMargin;
					}
					ms3 -= scrollX;
					ms5 -= scrollY;

					// Shake the current cell
					if (ms4 == currentCell &&
							(mode2 == 5 || mode2 == 9)
							&& actionType3 == 8) {
						ms3 += random.nextInt() % 4;
						ms5 += random.nextInt() % 4;
					}
					g
							.setClip(
									ms3,
									ms5,
									tileW, tileH);

					if (cellTypes[ms4] == 6) {
						// Animation
						g.drawImage(damageImage, ms3 - frameX,
								ms5 - frameY, 20);
					} else {
						g.drawImage(
								islandImages[cellTypes[ms4]],
								ms3, ms5, 20);

						// Bits 3 and up of cellFlags2 are the owner set. Zero means unowned and
						// skips the flag and the buildings.
						byte bTemp = (byte) (
								cellFlags2[ms4] / 8);
						if (bTemp != 0) {
							// Index of the highest owner bit
							int bTemp3 = 1;
							for (; (bTemp >>
									bTemp3) > 0; bTemp3++) {
								;
							}
							bTemp3--;

							// Flag position, color and contents
							switch (cellTypes[ms4]) {
							case 0:
								ms1 = 151;
								ms2 = 18;
								break;

							case 1:
								ms1 = 150;
								ms2 = 22;
								break;

							case 2:
								ms1 = 125;
								ms2 = 18;
								break;

							case 3:
								ms1 = 94;
								ms2 = 45;
								break;

							case 4:
								ms1 = 23;
								ms2 = 48;
								break;

							case 5:
								ms1 = 57;
								ms2 = 9;
								break;

							default:
								break;
							}

							g.setClip(ms3 + ms1, ms5 + ms2, 20, 28);
							g.setColor(palette[cpuNames[bTemp3]]);
							GraphicsUtil.fillRect(g, ms3 + ms1 + 3, ms5 + ms2 + 4, 14, 20);
							// The sheet is shifted so its flag frame at (95,37) lands in the 20x28
							// clip, over the owner colour filled just before.
							g.drawImage(buildingsImage, ms3 + ms1 - 95, ms5 + ms2 - 37, 20);

							if (cellTypes[ms4] == 5) {
								// Picks the frame column and row in buildingsImage, using 43x37
								// cells wrapped at the sheet width and the owner's actionCodes
								// entry as the frame number. A code of 5 gives frame 215, which on
								// a 172 px wide sheet is x 43 in row 1 (y 37).
								short frame = (short) (0 + actionCodes[bTemp3]
										* 43);
								ms2 = (short) (0 + frame / buildingsImage
										.getWidth() * 37);
								ms1 = (short) (frame % buildingsImage
										.getWidth());
								g
										.setClip(
												ms3 + 96,
												ms5 + 38,
												43, 37);
								g
										.drawImage(
												buildingsImage,
												ms3 + 96 - ms1,
												ms5 + 38 - ms2,
												20);
							}
							// sideX, sideY, topX and topY outlive this cell. Effects 10 and 11
							// below position themselves from them, and a cell type with no case
							// keeps the previous values.
							if ((cellFlags2[ms4] & 2) != 0) {
								switch (cellTypes[ms4]) {
								case 0:
									sideX = 15;
									sideY = 7;
									break;

								case 1:
									sideX = 19;
									sideY = 0;
									break;

								case 2:
									sideX = 23;
									sideY = 23;
									break;

								case 3:
									sideX = 29;
									sideY = 18;
									break;

								case 4:
									sideX = 42;
									sideY = 0;
									break;

								case 5:
									sideX = 24;
									sideY = 18;
									break;

								default:
									break;
								}
								g.setClip(ms3 + sideX, ms5 + sideY, 12,
										37);
								g.drawImage(buildingsImage, ms3 + sideX - 43,
										ms5 + sideY - 37, 20);
							}

							if ((cellFlags2[ms4] & 4) != 0) {
								switch (cellTypes[ms4]) {
								case 0:
									topX = 110;
									topY = 37;
									break;

								case 1:
									topX = 90;
									topY = 21;
									break;

								case 2:
									topX = 94;
									topY = 40;
									break;

								case 3:
									topX = 108;
									topY = 0;
									break;

								case 4:
									topX = 83;
									topY = 23;
									break;

								default:
									break;
								}
								g.setClip(ms3 + topX, ms5 + topY, 40,
										37);
								g.drawImage(buildingsImage, ms3 + topX - 55,
										ms5 + topY - 37, 20);
							}

							// effectStep is one shared counter that each case wraps at its own
							// length, so a change of actionType3 can start partway through a
							// cycle.
							if (ms4 == currentCell) {
								// Draw animation
								if (mode2 == 5 ||
										mode2 == 9) {
									short frame;
									switch (actionType3) {
									case 0:
										if (++effectStep >= 3)
											effectStep = 0;
										frame = (short) (123 +
												effectStep * 38);
										ms2 = (short) (35 + frame /
												effectImage.getWidth() * 32);
										ms1 = (short) (frame % effectImage
												.getWidth());
										g.setClip(
												ms3 +
														(tileW - 38) / 2,
												ms5 + (tileH - 32) /
														2, 38, 32);
										g
												.drawImage(
														effectImage,
														ms3 +
																(tileW - 38) / 2 -
																ms1, ms5 + (tileH - 32) / 2 -
																ms2, 20);
										break;

									case 1:
										if (++effectStep >= 6)
											effectStep = 0;
										// step/3 holds each of the 2 frames for 3 ticks (steps 0-2
										// and 3-5).
										frame = (short) (96 +
												effectStep / 3 * 38);
										ms2 = (short) (72 + frame /
												effectImage.getWidth() * 49);
										ms1 = (short) (frame % effectImage
												.getWidth());
										g.setClip(
												ms3 +
														(tileW - 38) / 2,
												ms5 + (tileH - 49) / 2, 38, 49);
										g.drawImage(
												effectImage,
												ms3 + (tileW - 38) / 2 -
														ms1,
												ms5 + (tileH - 49) / 2 -
														ms2, 20);
										break;

									case 2:
										if (++effectStep >= 6)
											effectStep = 0;
										// step/2 holds each of the 3 frames for 2 ticks.
										frame = (short) (108 +
												effectStep / 2 * 44);
										ms2 = (short) (178 + frame /
												effectImage.getWidth() * 47);
										ms1 = (short) (frame % effectImage
												.getWidth());
										g.setClip(
												ms3 +
														(tileW - 44) / 2,
												ms5 + (tileH - 47) / 2,
												44, 47);
										g
												.drawImage(
														effectImage,
														ms3 +
																(tileW - 44) / 2 -
																ms1,
														ms5 + (tileH - 47) / 2 - ms2,
														20);
										break;

									case 3:
										// Blinks: drawn on steps 1 to 3, hidden on 4 to 6, and 6
										// resets the counter to 0.
										effectStep++;
										if (effectStep <= 3) {
											g
													.setClip(
															ms3 +
																	(tileW - 46) / 2,
															ms5 + (tileH - 54) / 2,
															46, 54);
											g
													.drawImage(
															effectImage,
															ms3 +
																	(tileW - 46) / 2 - 0,
															ms5 + (tileH - 54) / 2 - 124,
															20);
										} else if (effectStep >= 6)
											effectStep = 0;
										break;

									case 4:
										effectStep++;
										if (effectStep <= 3) {
											g
													.setClip(
															ms3 +
																	(tileW - 58) / 2,
															ms5 + (tileH - 54) / 2,
															58, 54);
											g
													.drawImage(
															effectImage,
															ms3 +
																	(tileW - 58) / 2 - 46,
															ms5 + (tileH - 54) / 2 - 124,
															20);
										} else if (effectStep >= 6)
											effectStep = 0;
										break;

									case 5:
										effectStep++;
										if (effectStep <= 3) {
											g
													.setClip(
															ms3 +
																	(tileW - 44) / 2,
															ms5 + (tileH - 47) / 2,
															44, 47);
											g
													.drawImage(
															effectImage,
															ms3 +
																	(tileW - 44) / 2 - 108,
															ms5 + (tileH - 47) / 2 - 178,
															20);
											g
													.setClip(
															ms3 +
																	(tileW - 35) / 2,
															ms5 + (tileH - 36) / 2,
															35, 36);
											g
													.drawImage(
															effectImage,
															ms3 +
																	(tileW - 35) / 2 -
																	189,
															ms5 + (tileH - 36) / 2 - 108,
															20);
										} else if (effectStep >= 6)
											effectStep = 0;
										break;

									case 6:
										if (++effectStep >= 5)
											effectStep = 0;
										frame = (short) (0
												+ effectStep * 60);
										ms2 = (short) (0 + frame
												/ effectImage
														.getWidth()
												* 35);
										ms1 = (short) (frame % effectImage
												.getWidth());
										g.setClip(ms3
												+ (tileW - 60)
												/ 2, ms5 + (tileH - 35)
												/ 2, 60, 35);
										g.drawImage(
												effectImage,
												ms3
														+ (tileW - 60)
														/ 2 - ms1,
												ms5
														+ (tileH - 35)
														/ 2 - ms2,
												20);
										break;

									case 7:
										if (++effectStep >= 3)
											effectStep = 0;
										frame = (short) (104 +
												effectStep * 28);
										ms2 = (short) (121 + frame /
												effectImage.getWidth() * 54);
										ms1 = (short) (frame % effectImage.getWidth());
										// Drawn at the aim point in board coordinates, not
										// relative to the tile.
										g.setClip(aimX - scrollX,
												aimY - scrollY, 28, 54);
										g.drawImage(effectImage, aimX - scrollX
												- ms1, aimY - scrollY - ms2, 20);
										break;

									case 9:
										if (++effectStep >= 3)
											effectStep = 0;
										frame = (short) (60 +
												effectStep * 21);
										ms2 = (short) (35 + frame /
												effectImage.getWidth() *
												37);
										ms1 = (short) (frame % effectImage.getWidth());
										g.setClip(
												ms3 + 61,
												ms5 + 24, 21, 37);
										g
												.drawImage(
														effectImage,
														ms3 + 61 - ms1,
														ms5 + 24 - ms2, 20);
										break;

									case 10:
										if (++effectStep >= 3)
											effectStep = 0;
										frame = (short) (0 +
												effectStep * 32);
										ms2 = (short) (72 +
												frame /
														effectImage.getWidth() *
														52);
										ms1 = (short) (frame % effectImage.getWidth());
										g.setClip(ms3 + sideX - 11,
												ms5 + sideY - 37, 32, 52);
										g.drawImage(
												effectImage,
												ms3 + sideX - 11 - ms1,
												ms5 + sideY - 37 - ms2,
												20);
										break;

									case 11:
										if (++effectStep >= 3)
											effectStep = 0;
										frame = (short) (0 +
												effectStep * 32);
										ms2 = (short) (72 +
												frame / effectImage.getWidth() * 52);
										ms1 = (short) (frame % effectImage.getWidth());
										g.setClip(ms3 + topX + 7,
												ms5 + topY - 41, 32, 52);
										g.drawImage(
												effectImage,
												ms3 + topX + 7 - ms1,
												ms5 + topY - 41 -
														ms2,
												20);
										break;

									case 12:
										if (++effectStep >= 2)
											effectStep = 0;
										frame = (short) (172 +
												effectStep * 34);
										ms2 = (short) (67 +
												frame / effectImage.getWidth() * 41);
										ms1 = (short) (frame % effectImage.getWidth());
										g.setClip(ms3 + topX + 0,
												ms5 + topY - 18, 34, 41);
										g.drawImage(
												effectImage,
												ms3 + topX + 0 - ms1,
												ms5 + topY - 18 -
														ms2,
												20);
										break;

									default:
										break;
									}
								} else if (difficulty == 0 &&
										mode2 == 7 &&
										(actionType3 ==
												4 || actionType3 ==
														3) && busyFlag == 0) {
									// Blinking marker on the current cell
									effectStep++;
									if (effectStep <= 2) {
										g
												.setClip(
														ms3 +
																(tileW - 34) / 2,
														ms5 + (tileH - 34) / 2,
														34, 34);
										g
												.drawImage(
														effectImage,
														ms3 +
																(tileW - 34) / 2 - 74,
														ms5 + (tileH - 34) / 2 - 178,
														20);
									} else if (effectStep >= 4) {
										effectStep = 0;
									}
								}
							}
						}
					}
				}
			}

			for (int ms7 = 0; ms7 < 90; ms7++) {
				// Draw clouds
				if (cityLevels[ms7] != 3
						&&
						cityValues[ms7] +
								cloudHeights[cityLevels[ms7]]
								>= scrollY
						&&
						cityValues[ms7] < scrollY +
								screenHeight
						&&
						cityCounts[ms7] +
								cloudWidths[cityLevels[ms7]]
								>= scrollX
						&&
						cityCounts[ms7] < scrollX +
								screenWidth) {
					int cloudX = cityCounts[ms7] -
							scrollX;
					int cloudY = cityValues[ms7] -
							scrollY;
					g.setClip(cloudX, cloudY,
							cloudWidths[cityLevels[ms7]],
							cloudHeights[cityLevels[ms7]]);
					g.drawImage(cloudsImage, cloudX -
							spriteOffsetX[cityLevels[ms7]],
							cloudY -
									spriteOffsetY[cityLevels[ms7]],
							20);
				}
			}

			if (mode2 == 0 || mode2 == 1) {
				if (difficulty == 0) {
					// Bit 8 is the lowest of the owner bits that the /8 below extracts, so this
					// branch covers cells that owner slot 0 holds. The else branch therefore sees
					// only higher owners.
					if ((cellFlags2[currentCell] & 8) != 0) {
						g.setClip(0, 0, 26, 23);
						g.drawImage(submenuIconsImage, 0, 0, 20);
						drawNumber(g, (short) 28, (short) 6, levels[currentCell]);
						if (cellTypes[currentCell] == 5) {
							g.setClip(0, 24, 26, 23);
							g.drawImage(submenuIconsImage, -26,
									24, 20);
							drawNumber(g, (short) 28,
									(short) 30,
									reserve);
						} else {
							g.setClip(0, 24, 26, 23);
							// Bonus icons are 26x23 cells starting at x 52 and wrapped into 23 px
							// rows at the sheet width, so type 0 reads x 52, row 0.
							g.drawImage(submenuIconsImage, 0 -
									(52 + cellTypes[currentCell] * 26)
											% submenuIconsImage.getWidth(), 24 -
									(0 + (52 + cellTypes[currentCell] * 26)
											/ submenuIconsImage.getWidth() *
											23),
									20);
							drawNumber(g, (short) 28,
									(short) 30,
									bonuses[cellTypes[currentCell]]);
						}
					} else {
						int owners = cellFlags2[currentCell] / 8;
						if (owners != 0) {
							int bTemp2 = 1;
							for (; (owners >>
									bTemp2) > 0; bTemp2++) {
								;
							}
							// This is the highest owner bit index minus one. Bit 8 was clear
							// above, so any non-zero owners give an index of at least 1 and an
							// amounts slot of at least 0. For example, owners 4 gives bit 2 and
							// reads amounts[1].
							bTemp2 -= 2;
							if (amounts[bTemp2] > 0) {
								g.setClip(0, 0, 35, 35);
								g.drawImage(submenuIconsImage, 0, -23, 20);
								drawNumber(g, (short) 37,
										(short) 12,
										amounts[bTemp2]);
							}
						}
					}
				}

				// Count how many digits (1,2,3...)
				int ms7 = 0;
				// Counts the decimal digits of baseValues[0]. A value of 0 runs no iteration,
				// hence the floor of 1.
				for (int ms9 = 1; baseValues[0] / ms9 != 0; ms9 *= 10)
					ms7++;
				if (ms7 < 1)
					ms7 = 1;
				// Right-aligns the icon and number at 8 px per digit. With 4 digits on a 240 px
				// screen the icon starts at 180.
				int ms3 = screenWidth - ms7 * 8 - 2 - 2 - 24;

				g.setClip(ms3, 0, 24, 20);
				g.drawImage(submenuIconsImage, ms3 - 117, -58, 20);
				drawNumber(g, (short) (ms3 + 24 + 2), (short) 4,
						baseValues[0]);
			}

			switch (mode2) {
			case 0:
			case 1:
			case 3:
			case 10:
				if (difficulty == 0) {
					int owners = cellFlags2[currentCell] / 8;
					if (owners != 0) {
						int bTemp2 = 1;
						for (; (owners >>
								bTemp2) > 0; bTemp2++) {
							;
						}
						bTemp2--;
						// The portrait sheet has columns of 43 px chosen by aiStep and rows of 41
						// px chosen by the cpuNames entry of the cell's highest owner.
						g.setClip((screenWidth - 43) / 2, 8,
								43, 41);
						g.drawImage(charactersImage, (screenWidth - 43) / 2 -
								aiStep * 43,
								8 - (41 * cpuNames[bTemp2]),
								20);
					}
				}
				break;

			case 11:
				g.setClip((screenWidth - 43) / 2, 8, 43, 41);
				g.drawImage(charactersImage, (screenWidth - 43) / 2 -
						aiStep * 43,
						8 - (41 * cpuNames[0]),
						20);
				break;

			case 12:
				g.setClip((screenWidth - 43) / 2, 8, 43, 41);
				g.drawImage(charactersImage, (screenWidth - 43) / 2 -
						aiStep * 43,
						8 - (41 * cpuNames[0]),
						20);
				break;

			default:
				g.setClip((screenWidth - 43) / 2, 8, 43, 41);
				g.drawImage(charactersImage, (screenWidth - 43) / 2 -
						aiStep * 43,
						8 - (41 * cpuNames[currentPlayer]),
						20);
				break;
			}

			// The panel is drawn only while it has not slid below the screen; otherwise the
			// message bar takes its place.
			if (panelY < screenHeight) {
				// Draw the bottom panel
				g.setClip(panelX, panelY, 240, 64);
				g.drawImage(panelImage, panelX, panelY, 20);

				// With difficulty non-zero all eight buttons are drawn; otherwise only those whose
				// bit is set in actionMask.
				if (difficulty != 0) {
					for (int ms7 = 0; ms7 < 8; ms7++)
						drawPanel(g, (byte) ms7);
				} else {
					for (int ms7 = 0; ms7 < 8; ms7++) {
						if ((actionMask & 1 << ms7) != 0)
							drawPanel(g, (byte) ms7);
					}
				}
			} else if (alertY < screenHeight) {
				// Draw the message bar
				g.setClip(alertX, alertY, 220, 50);
				g.drawImage(smallScrollImage, alertX, alertY, 20);
			}

			// The help box returns early, skipping the dialog text, cursor, indicator and tooltip.
			// Its last argument is 1 only on the first frame it is shown, because messageShown is
			// set right after.
			if (helpPending == (byte) 1 ||
					messageShown == ((byte) 1)) {
				drawDialogBox(g, helpText, 0xFFFFFF, 0x312102, (byte) (messageShown ^ 1));
				messageShown = (byte) 1;
				return;
			}
		}

		if (dialogState == 1) {
			GraphicsUtil.setOverlayMode(true);
			g.setClip(alertX + 7, alertY, 206, 50);
			GraphicsUtil.setColor(g, 0x433A2C);
			GraphicsUtil.drawString(g, message, messageX2, alertY + 25, 6);
			GraphicsUtil.setOverlayMode(false);
		}

		switch (mode2) {
		case 0:
			pulseAlpha();
			GraphicsUtil.setRgbColor(g, 255, blinkLevel, 0);

			if (difficulty == 0) {
				// Edge arrows: bit 1 is top, bit 2 above the panel, bit 8 right and bit 4 left.
				// Each is four lines of 7, 5, 3 and 1 px forming a triangle that points outward.
				// The side arrows centre on the area above the panel.
				if ((edgeMask & 1) != 0) {
					// Arrow at the top edge
					int ms3 = (screenWidth - 7) / 2;
					g.setClip(ms3, 0, 7, 4);
					for (int ms6 = 0; ms6 < 4; ms6++)
						g.drawLine(ms3 + ms6,
								3 - ms6,
								ms3 + 7
										- 1 - ms6, 3 - ms6);
				}
				if ((edgeMask & 2) != 0) {
					// Arrow above the panel
					int ms3 = (screenWidth - 7) / 2;
					int ms5 = panelY - 4;
					g.setClip(ms3, ms5, 7, 4);
					for (int ms6 = 0; ms6 < 4; ms6++)
						g.drawLine(ms3 + ms6,
								ms5 + ms6,
								ms3 + 7
										- 1 - ms6, ms5 + ms6);
				}
				if ((edgeMask & 8) != 0) {
					// Arrow at the right edge
					int ms3 = screenWidth - 4;
					int ms5 = (panelY - 7) / 2;
					g.setClip(ms3, ms5, 4, 7);
					for (int ms6 = 0; ms6 < 4; ms6++)
						g.drawLine(ms3 + ms6,
								ms5 + ms6,
								ms3 + ms6,
								ms5 + 7
										- 1 - ms6);
				}
				if ((edgeMask & 4) != 0) {
					// Arrow at the left edge
					int ms3 = (panelY - 7) / 2;
					g
							.setClip(
									0,
									ms3, 4,
									7);
					for (int ms6 = 0; ms6 < 4; ms6++)
						g.drawLine(3 - ms6,
								ms3 + ms6,
								3 - ms6,
								ms3 + 7
										- 1 - ms6);
				}
			}
			break;

		case 1: {
			// Draw the cursor on the panel
			int ms3 = panelX +
					cursorIndex % 4 * 60;
			int ms5 = panelY +
					cursorIndex / 4 * 32;
			g.setClip(ms3, ms5, 60, 32);
			g.drawImage(panelImage, ms3 - 0, ms5 - 64, 20);
			break;
		}

		case 2: {
			// Draw the target indicator
			pulseAlpha();
			GraphicsUtil.setRgbColor(g, 255, blinkLevel, 0);

			if (mode == 1) {
				mode = 0;

				// A positive half-width means an indicator from an earlier frame is still on
				// screen. Redrawing the board inside its old box erases it before the new one is
				// drawn; the box includes the arrows, which adds 3 px on each side. With a
				// half-width of 15 the box is 37 px wide.
				if (cellHeight3 > 0) {
					g.setClip(counter - cellHeight3 - 3, cellWidth3 - 3 - frameCount, 7 + 2 * cellHeight3,
							7 + 2 * frameCount);
					drawBoard(g);
				}
				switch (cellTypes[currentCell]) {
				case 0:
					tileW = 32;
					tileH = 20;
					break;

				case 1:
					tileW = 33;
					tileH = 22;
					break;

				case 2:
					tileW = 30;
					tileH = 24;
					break;

				case 3:
					tileW = 30;
					tileH = 19;
					break;

				case 4:
					tileW = 31;
					tileH = 20;
					break;

				case 5:
					tileW = 40;
					tileH = 25;
					break;

				default:
					break;
				}

				if (cellTypes[currentCell] != 6) {
					// counter and cellWidth3 hold the indicator centre on the small board, and
					// cellHeight3 and frameCount hold its half-width and half-height. The anchor
					// bits place it as in the main view, but without cellMargin.
					counter = attackY +
							currentCell % gridCols * cellWidth4;
					cellWidth3 = boardTop +
							currentCell / gridCols * cellHeight4;
					if ((anchors[currentCell] & 1) != 0) {
						counter += cellWidth4 / 2;
					} else if ((anchors[currentCell] & 2) != 0) {
						counter += cellWidth4 - tileW / 2;
					} else {
						counter += tileW / 2;
					}
					if ((anchors[currentCell] & 4) != 0) {
						cellWidth3 += cellHeight4 / 2;
					} else if ((anchors[currentCell] & 8) != 0) {
						cellWidth3 += cellHeight4 - tileH / 2;
					} else {
						cellWidth3 += tileH / 2;
					}
					if (cellTypes[currentCell] != 5) {
						g.setClip(counter - 13, cellWidth3 - 11,
								26, 23);
						g.drawImage(submenuIconsImage,
								counter - 13 - (52 + cellTypes[currentCell] * 26)
										% submenuIconsImage.getWidth(),
								cellWidth3 - 11 -
										(0 + (52 + cellTypes[currentCell] * 26)
												/ submenuIconsImage.getWidth() * 23),
								20);
						// The side arrow tips end at ±15 from the centre, just outside the 26 px
						// wide icon.
						cellHeight3 = 15;
						frameCount = 13;
					} else {
						if (indexes[0] == currentCell) {
							g.setClip(counter - 11, cellWidth3 - 11,
									22, 23);
							g.drawImage(submenuIconsImage, counter - 11 - 52, cellWidth3 - 11 - 58, 20);
							cellHeight3 = 13;
							frameCount = 13;
						} else {
							byte bTemp = (byte) (
									cellFlags2[currentCell] / 8);
							if (bTemp == 0) {
								cellHeight3 = 2;
								frameCount = 2;
							} else {
								int bTemp2 = 1;
								while (bTemp >>
										bTemp2 > 0)
									bTemp2++;
								bTemp2--;
								// Owner slot 0 gets no icon here, only a 2 px marker. Other slots
								// read amounts one below their bit index.
								if (bTemp2 != 0) {
									if (amounts[bTemp2 - 1] > 0) {
										g.setClip(counter - 17,
												cellWidth3 - 17, 35,
												35);
										g.drawImage(
												submenuIconsImage,
												counter - 17 - 0,
												cellWidth3 - 17 - 23,
												20);
										cellHeight3 = 19;
										frameCount = 19;
									} else {
										g.setClip(counter - 17,
												cellWidth3 - 17, 35,
												35);
										g.drawImage(
												submenuIconsImage,
												counter - 17 - 35,
												cellWidth3 - 17 - 23,
												20);
										cellHeight3 = 19;
										frameCount = 19;
									}
								} else {
									cellHeight3 = 2;
									frameCount = 2;
								}
							}
						}
					}
				} else {
					counter = attackY +
							currentCell % gridCols * cellWidth4 + cellWidth4 / 2;
					cellWidth3 = boardTop +
							currentCell / gridCols * cellHeight4 + cellHeight4 / 2;
					cellHeight3 = 2;
					frameCount = 2;
				}
			}
			// Uses a full-screen clip so the arrows can fall outside the icon box.
			g.setClip(0, 0, screenWidth, screenHeight);

			// Four triangles point inward at the centre, placed frameCount+3 above and below it
			// and cellHeight3+3 to its left and right.
			int ms3 = counter - 3;
			int ms5 = cellWidth3 - 3 -
					frameCount;
			for (int ms6 = 0; ms6 < 4; ms6++)
				g.drawLine(ms3 + ms6,
						ms5 + ms6,
						ms3 + 7 - 1 - ms6,
						ms5 + ms6);
			ms3 = counter - 3;
			ms5 = cellWidth3 + frameCount +
					3;
			for (int ms6 = 0; ms6 < 4; ms6++)
				g.drawLine(ms3 + ms6,
						ms5 - ms6,
						ms3 + 7 - 1 - ms6,
						ms5 - ms6);
			ms3 = counter - cellHeight3 -
					3;
			ms5 = cellWidth3 - 3;
			for (int ms6 = 0; ms6 < 4; ms6++)
				g.drawLine(ms3 + ms6,
						ms5 + ms6,
						ms3 + ms6,
						ms5 + 7 - 1 -
								ms6);
			ms3 = counter + cellHeight3 +
					3;
			ms5 = cellWidth3 - 3;
			for (int ms6 = 0; ms6 < 4; ms6++)
				g.drawLine(ms3 - ms6,
						ms5 + ms6,
						ms3 - ms6,
						ms5 + 7 - 1 -
								ms6);
			break;
		}

		default:
			break;
		}

		if (tooltipVisible == 1) {
			// Tooltip display
			GraphicsUtil.setFont(g, GameState.font);

			int ms3 = GameState.font.stringWidth(message)
					+ 4;
			int ms5 = GameState.font.getHeight() + 3;
			int ms1 = panelX +
					cursorIndex % 4 * 60;
			int ms2 = panelY - ms5;
			// Shifted left so the tooltip's right edge stays on screen.
			if (ms1 + ms3 > screenWidth)
				ms1 = screenWidth - ms3;

			g.setClip(ms1, ms2, ms3, ms5);
			GraphicsUtil.setColor(g, 0xFFFFE1);
			GraphicsUtil.fillRect(g, ms1 + 1,
					ms2 + 1, ms3 - 2, ms5 - 2);
			GraphicsUtil.setColor(g, 0);
			GraphicsUtil.drawRect(g, ms1, ms2, ms3, ms5);
			GraphicsUtil.drawString(g, message,
					ms1 + 2, ms2 + 2, 0);
		}
	}

}
