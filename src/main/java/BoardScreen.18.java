import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
	private static Menu menu;
	private  static Random random = new Random();

	private static int screenWidth, screenHeight;
	private static int[] openingpassages;

	// Zeile im Buch: mit Wert nur die Zahl, mit -1 Symbol und erster Wert
	private static void drawEntryRow(Graphics graphics, short row, int e) {
		int customValue = 1;
		if (e == -1) {
			e = openingpassages[0];
			customValue = 0;
		}
		// Stellenzahl des ersten Werts
		short k = 0;
		// Counts the decimal digits of openingpassages[0]. A value of 0 or below counts as one
		// digit. Example: 1234 gives k = 4.
		for (int rest = openingpassages[0]; rest > 0; rest /= 10)
			k++;
		if (k == 0)
			k++;
		if (customValue == 1) {
			// Clipping to this row's cell and redrawing the book clears only that cell before the
			// new digits are drawn.
			graphics.setClip((short) (starthundred + 27), (short) (height_book + 27 + row * rowMinY), 94, rowMinY);
			GraphicsUtil.drawImage(graphics, bookImage, starthundred, height_book, 1);

			graphics.setClip(0, 0, screenWidth, screenHeight);

			short x = (short) (starthundred + 27 + 20 + 5);
			int offset = 0;
			// The vertical offset that centres a 20-px glyph in the row, e.g. rowMinY 30 gives 5.
			// It is never negative.
			short b = (short) (rowMinY - 20 >> 1);
			if (b < 0)
				b = 0;
			drawDigits(graphics, e, x, height_book + 27 + row * rowMinY + b + 10 - 5, 0, numbersImage);
			// The clip plus a negative offset shows one 20-px-wide part of the numbers sheet.
			graphics.setClip((short) (starthundred + 27), (short) (height_book + 27), 20, rowMinY);
			graphics.drawImage(numbersImage, (short) (starthundred + 27 - 80 - 6),
					(short) (height_book + 27 + row * rowMinY + b + 0), 0);
			return;
		}
		graphics.setClip((short) (starthundred + 27 + 94), (short) (height_book + 27 + row * rowMinY), 94,
				rowMinY);
		GraphicsUtil.drawImage(graphics, bookImage, starthundred, height_book, 1);

		graphics.setClip(0, 0, screenWidth, screenHeight);
		final short toInt2 = (short) (rowMinY - 20 >> 1);
		// Right-aligns symbol and number in the second column, reserving 8 px per digit. Example:
		// k = 4 puts the 24-px symbol at starthundred + 154.
		short centerUnits = (short) (starthundred + 27 + 188 - (short) (5 + k * 8 + 24));
		short row2 = (short) (height_book + 27 + row * rowMinY);
		// Shows only the 24x20 cell at (117, 58) of the icon sheet.
		graphics.setClip(centerUnits, (short) (height_book + 27 + row * rowMinY + toInt2), 24, 20);
		graphics.drawImage(submenuIconsImage, (short) (centerUnits - 117),
				(short) (height_book + 27 + row * rowMinY + toInt2 - 58), 0);
		drawDigits(graphics, e, centerUnits + 5 + 24, row2 + (rowMinY >> 1) - 5, 0, numbersImage);
	}

	// Textdialog mit Rahmen zeichnen
	private static void drawDialogBox(final Graphics graphics, final String s, final int n, final int n2,
			final byte b) {
		GraphicsUtil.setDrawMode(true);

		// With any b other than 1, the previous text and bounds are reused.
		if (b == 1) {
			menu.clear();
			menu.setText(s);
			if (screenHeight > 100 && screenWidth > 100) {
				if (screenHeight > 120 && screenWidth > 120) {
					if (screenHeight > 230 && screenWidth > 230) {
						// The box spans screenWidth/12 to 7 px short of the right inset, e.g. x
						// from 20 to 213 on a 240-wide screen. Only the last argument differs by
						// screen size.
						menu.setBounds(screenWidth / 12, screenHeight / 12,
								screenWidth / 12 + (screenWidth - (screenWidth / 12 << 1) - 7),
								screenHeight / 12 + (screenHeight - (screenHeight / 12 << 1)), 16);
					} else {
						menu.setBounds(screenWidth / 12, screenHeight / 12,
								screenWidth / 12 + (screenWidth - (screenWidth / 12 << 1) - 7),
								screenHeight / 12 + (screenHeight - (screenHeight / 12 << 1)), 0);

					}

				} else {
					menu.setBounds(screenWidth / 12, screenHeight / 12,
							screenWidth / 12 + (screenWidth - (screenWidth / 12 << 1) - 7),
							screenHeight / 12 + (screenHeight - (screenHeight / 12 << 1)), 8);

				}
			} else {
				menu.setBounds(screenWidth / 12, screenHeight / 12,
						screenWidth / 12 + (screenWidth - (screenWidth / 12 << 1) - 7),
						screenHeight / 12 + (screenHeight - (screenHeight / 12 << 1)), 8);

			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// dreifacher Rahmen
		GraphicsUtil.setColor(graphics, 0);
		// Three outlines, 1 to 3 px outside the filled box.
		for (short n3 = 1; n3 <= 3; ++n3)
			GraphicsUtil.drawRect(graphics, screenWidth / 12 - n3, screenHeight / 12 - n3,
					screenWidth - (screenWidth / 12 << 1) + 2 * n3, screenHeight - (screenHeight / 12 << 1) + 2 * n3);
		GraphicsUtil.setColor(graphics, n2);
		GraphicsUtil.fillRect(graphics, screenWidth / 12, screenHeight / 12, screenWidth - (screenWidth / 12 << 1),
				screenHeight - (screenHeight / 12 << 1));
		GraphicsUtil.setColor(graphics, n);
		menu.paint(graphics, true, true);
		sleepBriefly();

		helpPending = 0;
		GraphicsUtil.setDrawMode(false);
	}

	// Tasten bei angezeigtem Hilfetext
	private static boolean handleMenuKey(final int n) {
		// While a message is shown every key is consumed, so nothing else reacts.
		if (messageShown == 1) {
			if (KeyMap.isFire(n)) {
				helpText = null;
				sleepBriefly();
				messageShown = 0;
				helpPending = 0;
				GameState.needsRepaint = true;

				// Fire records helpFlag in helpFlags.
				helpFlags |= helpFlag;
			} else {
				if (KeyMap.isUp(n))
					menu.scroll(-1);
				else if (KeyMap.isDown(n))
					menu.scroll(1);
				else if (KeyMap.isLeft(n))
					menu.pageUp();
				else if (KeyMap.isRight(n))
					menu.pageDown();
				// Scrolling requests a redraw of the dialog.
				helpPending = 1;
			}
			return true;
		}
		return false;
	}

	private static void drawTooltip(final Graphics graphics) {

		// Draws only when no message is shown and a redraw is requested. Otherwise pendingMessage
		// stays untouched.
		if (messageShown != 1 && needsRedraw2 != 0) {

			if (repaintPending != 0) {
				if (actionAB == 1) {
					if (cancelFocus == 1) {
						pendingMessage = TextResources.getText(
								(menuState == 11 && actionType2 == 3) ? "tooltip_submenu_button_capitulate"
										: ((menuState == 10) ? "tooltip_submenu_button_next"
												: "tooltip_submenu_button_back"));
						titleWidth = (short) (starthundred + 27 + 2);
						titleHeight = (short) (screenHeight - (height_book + 14 + 23 + 2));
					} else {

						if (confirmFocus == 1) {
							pendingMessage = TextResources.getText(
									(menuState == 9) ? "tooltip_submenu_button_step_over" : "tooltip_submenu_button_ok");
							titleWidth = screenWidth - (starthundred + 27 + 23 + 2);
							titleHeight = screenHeight - (height_book + 14 + 23 + 2);
						}
					}
				} else {
					int n = 0;
					short x = (short) (height_book + 27 + rowMinY * 1);
					short x2 = (short) (height_book + 27 + rowMinY * 2);
					if (menuState == 2) {
						if (focusRow == 1) {
							pendingMessage = TextResources.getText("tooltip_submenu_button_sell");
							titleWidth = (short) ((short) (starthundred + 27 + rowMaxX * 1) - 0);
							titleHeight = (short) (x + ((rowMinY >> 1) - 15) - 0);
						} else if (focusRow == 2) {
							pendingMessage = TextResources.getText("tooltip_submenu_button_buy");
							titleWidth = (short) ((short) (starthundred + 27 + rowMaxX * 1) - 0);
							titleHeight = (short) (x2 + ((rowMinY >> 1) - 15) - 0);
						}
					} else if (hasMarkerA == 1 && lockedFlag == 0) {

						switch (menuState) {
						case 9:
						case 10:
							pendingMessage = TextResources.getText("tooltip_submenu_button_production_facility");
							titleWidth = (short) ((short) (starthundred + 27 + rowMaxX * 1) - 3);
							titleHeight = (short) (x2 + ((rowMinY >> 1) - 15 - 1));
							break;
						case 11:
							pendingMessage = TextResources.getText("tooltip_submenu_button_automatic");
							titleWidth = (short) ((short) (starthundred + 27 + rowMaxX * 1) - 3 + 3);
							titleHeight = (short) (x + ((rowMinY >> 1) - 15) - 4 + 7);
							break;
						}
					} else if (directionFlag == 1 && lockedFlag == 0) {
						switch (menuState) {
						case 9:
						case 10:
							pendingMessage = TextResources.getText("tooltip_submenu_button_fort");
							titleWidth = (short) (starthundred + 27 + rowMaxX * 3 - 0);
							titleHeight = (short) (x2 + ((rowMinY >> 1) - 15 - 3));
							break;
						case 11:
							pendingMessage = TextResources.getText("tooltip_submenu_button_manual");
							titleWidth = (short) ((short) (starthundred + 27 + rowMaxX * 3) - 0 - 0);
							titleHeight = (short) (x + ((rowMinY >> 1) - 15) - 0 - 0);
							break;
						}

					} else {
						// Returns before repaintPending is cleared, so the request remains.
						return;
					}

				}
				if (pendingMessage != null)

				{
					GraphicsUtil.setFont(graphics, GameState.font);
					final short n3 = (short) (4 + GameState.font.stringWidth(pendingMessage));

					final short n4 = (short) (GameState.font.getHeight() + 3);
					short par1 = (short) titleWidth;
					// The box sits directly above titleHeight: its height is the font height plus
					// 3, its width the text width plus 4.
					short par2= (short) (titleHeight - n4);
					short par3= n3;
					short par4= n4;
					
					// nicht über den rechten Rand hinaus
					if(par1+par3>screenWidth) {
						par1= (short) (screenWidth-n3);
					}
					
					graphics.setClip(par1, par2, par3, par4);
					GraphicsUtil.setColor(graphics, 16777185);
					GraphicsUtil.fillRect(graphics, par1 + 1, par2 + 1, par3 - 2, par4 - 2);
					GraphicsUtil.setColor(graphics, 0);
					GraphicsUtil.drawRect(graphics, par1, par2, par3, par4);
					GraphicsUtil.drawString(graphics, pendingMessage, par1 + 2, par2 + 2, 0);
					// Clearing these makes the tooltip draw once per request.
					tooltipVisible = 0;
					pendingMessage = null;
					repaintPending = 0;
				}

			}
		}
	}

	/**
	 * A permutation of 0 to 8. Its length sets the byte count and the loop bounds in createCode.
	 */
	private static final byte[] encodeOrder = new byte[] { 4, 1, 5, 0, 8, 6, 2, 3, 7 };

	// Code aus Punktzahl, ID, Zufallsbyte und Prüfsumme
	private static final String createCode(int seed, int p_score) {
		byte[] arr = new byte[encodeOrder.length];

		arr[0] = (byte) (p_score & 255);
		arr[1] = (byte) ((p_score >> 8) & 255);
		arr[2] = (byte) ((p_score >> 16) & 255);
		arr[3] = (byte) (seed & 255);
		arr[4] = (byte) ((seed >> 8) & 255);
		arr[5] = (byte) ((seed >> 16) & 255);
		arr[6] = (byte) ((seed >> 24) & 255);
		arr[7] = (byte) (random.nextInt() & 255);
		// The check byte covers bytes 0-7, including the random byte, so it must be computed after
		// all of them are set.
		long locallong = GraphicsUtil.checksum(arr, 0, 8);

		arr[8] = (byte) (locallong & 255);

		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < encodeOrder.length; i++) {
			// Signed bytes 0 to 15 need a leading zero. Negative bytes already give two digits
			// after the & 255.
			if (arr[encodeOrder[i]] >= 0 && arr[encodeOrder[i]] < 16) {
				strbuf.append('0');
			}
			strbuf.append(Integer.toHexString(arr[encodeOrder[i]] & 255));
		}
		String hex = strbuf.toString();

		// Zeichen ab '0' durch Zeichen ab 'p' ersetzen
		for (int i = 0; i < encodeOrder.length * 2; ++i) {
			hex = hex.replace((char) ('0' + i), (char) ('p' + i));
		}

		return hex.toUpperCase();
	}

	private static void fetchUploadResult() {

		try {
			HttpConnection httpConnection = null;

			if ((httpConnection = (HttpConnection) Connector
					.open(new StringBuffer("http://scores.example/submit?code=").append(hintText).toString())) != null) {
				httpConnection.setRequestMethod("GET");

				if (httpConnection.getResponseCode() == 200) {
					Object respcode = null;
					int off = 0;
					InputStream stream = null;
					try {
						stream = httpConnection.openInputStream();
						byte[] codenumber = new byte[2];

						int tmpoff = off;
						int len;
						// Reads until two bytes are in or the stream ends. Bytes not received stay
						// 0, which falls through to the value 3.
						while (tmpoff < codenumber.length
								&& (len = stream.read(codenumber, tmpoff, codenumber.length - tmpoff)) >= 0) {
							tmpoff += len;
						}
						stream.close();
						// Only the first byte decides the result.
						String constanti = new String(codenumber, 0, 1);
						if (constanti.compareTo("X") == 0) {
							cpuIndex = 5;
						} else if (constanti.compareTo("T") == 0) {
							cpuIndex = 4;
						} else if (constanti.compareTo("O") == 0) {
							cpuIndex = 2;
						} else {
							cpuIndex = 3;
						}
						
					} catch (Exception respcodepassed) {
						cpuIndex = 3;
					}

				}

				else
				{
					// A non-200 status, a read error and any exception all give 3.
					cpuIndex = 3;
				}

				httpConnection.close();

			}

		} catch (Exception noconnection) {
			cpuIndex = 3;
		}

	}

	private static void loadBookImages() {
		// Loads only what is missing. releaseImages4 clears these, so they load again next time.
		if (submenuIconsImage == null) {
			submenuIconsImage = GraphicsUtil.loadImage("/submenu_icons.png");
		}

		if (bookImage == null) {
			bookImage = GraphicsUtil.loadImage("/book.png");
		}

		if (gridImage == null) {
			gridImage = GraphicsUtil.loadImage("/grid.png");
		}
	}

	private static void releaseImages4() {
		submenuIconsImage = null;
		bookImage = null;
		gridImage = null;
	}

	private static void initHighscoreUpload() {
		// setSubMenu below replaces this with state 0 or 1.
		menuState = 20;
		loadBookImages();

		show = (short) bookImage.getWidth();
		bookHeight = (short) bookImage.getHeight();

		handUnit = (short) (screenWidth - (starthundred + 27 + 23 + 2));
		consortium = (short) (screenHeight - (height_book + 14 + 23 + 2));

		seconds = TextResources.getText("title_menu_bonus_points_upload");
		finishFlag = 0;

		// A zero score leaves nothing to send and shows the state 0 text.
		if (score == 0) {
			setSubMenu(0);
		} else {

			setSubMenu(1);
			if (bonusPoints == 0) {
				do {
					// The remainder stays within plus or minus (Integer.MAX_VALUE - 1), so
					// Math.abs never sees Integer.MIN_VALUE and returns a non-negative value. The
					// loop rejects 0. Once set, the value is kept for later uploads.
					bonusPoints = Math.abs(random.nextInt() % Integer.MAX_VALUE);
				} while (bonusPoints == 0);
			}
			hintText = createCode(bonusPoints, score);

		}
		musicFlag = 0;
		musicFlagB = 0;
		hintLevel = 1;
		cpuIndex = 0;

	}

	private static void setSubMenu(int n) {

		// Focus always goes to cancel. activeFlag, which confirm requires, becomes 1 only for
		// state 1. An unknown n still resets focus but keeps menuState and activeFlag.
		byte b = 0;

		cancelFocus = 1;
		confirmFocus = 0;
		actionAB = 1;
		switch (n) {
		case 1:
			menuState = 1;
			b = 1;
			break;
		case 2:
			menuState = 2;
			break;
		case 0:
			menuState = 0;
			break;
		case 3:
			menuState = 3;
			break;
		case 4:
			menuState = 4;
			break;
		case 5:
			menuState = 5;
			break;
		default:
			return;
		}
		activeFlag = b;
	}

	private static boolean paintUploadScreen(Graphics graphics, boolean repaint) {
		if (repaint) {
			GraphicsUtil.setColor(graphics, 13813399);
			GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.drawImage(graphics, bookImage, (short) (screenWidth - show >> 1),
					(short) (screenHeight - bookHeight >> 1), 1);

			GraphicsUtil.setColor(graphics, 16777215);

			drawUploadHint(graphics);

		}

		if (musicFlag == 1) {

			// erst den Wartetext zeigen, beim nächsten Aufruf senden
			if (musicFlagB == 0) {

				GraphicsUtil.setColor(graphics, 4405804);
				GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
				GraphicsUtil.setColor(graphics, 16777215);

				String s = TextResources.getText("w");
				int n1 = (screenWidth - (GraphicsUtil.getFont(graphics).stringWidth(s))) / 2;
				int n2 = (screenHeight - GraphicsUtil.getFont(graphics).getHeight()) / 2;
				GraphicsUtil.drawString(graphics, s, n1, n2, 128);

				musicFlagB = 1;

			} else {
				// cpuIndex goes back to 0 only in initHighscoreUpload, so the request runs once
				// per upload screen. The call blocks this paint until the connection returns.
				if (cpuIndex == 0)

				fetchUploadResult();

				// On "O" the uploaded score moves to hintIndex for the message and score is
				// cleared, so the next initHighscoreUpload shows state 0. setSubMenu(2) leaves
				// activeFlag at 0, so only cancel still works.
				if (cpuIndex == 2) {
					setSubMenu(cpuIndex);
					hintIndex = score;
					score = 0;
					finishFlag = 0;
					GameState.needsRepaint = true;
				} else {
					// Any other result shows its state, and hintLevel 2 makes the next confirm
					// leave the screen instead of sending again.
					setSubMenu(cpuIndex);
					finishFlag = 0;
					GameState.needsRepaint = true;
					musicFlagB = 0;
					activeFlag = 1;
					confirmFocus = 1;
					hintLevel = 2;
				}

				musicFlag = 0;
			}

		} else {
			if (hintLevel == 1) {

				drawBackdrop(graphics, (short) (starthundred + 27 + 2), (short) (screenHeight - (height_book + 14 + 23 + 2)),
						(short) 26, (short) 23);
			}
			drawStateOverlay(graphics);
		}
		return true;
	}

	private static int handleUploadKey(int keyCode) {

		// Up and down are tested first, so they scroll but never move focus. Left returns focus to
		// cancel only before a result.
		if (KeyMap.isUp(keyCode)) {
			menu.scroll(-1);
			GameState.needsRepaint = true;
		} else if (KeyMap.isDown(keyCode)) {
			menu.scroll(1);
			GameState.needsRepaint = true;
		} else {
			if (KeyMap.isLeft(keyCode)) {
				if (hintLevel == 1) {
					cancelFocus = 1;
					confirmFocus = 0;
				}
			} else if (KeyMap.isRight(keyCode)) {
				cancelFocus = 0;
				confirmFocus = 1;
			}
		}

		// 85 leaves the screen and -1 stays on it. Cancel exits at any time and drops the book
		// images.
		if (KeyMap.isFire(keyCode) && cancelFocus == 1) {
			releaseImages4();
			hintIndex = 0;
			GraphicsUtil.setDrawMode(true);
			return 85;
		}

		if (KeyMap.isFire(keyCode) && confirmFocus == 1 && activeFlag == 1) {
			if (hintLevel != 1) {
				releaseImages4();
				hintIndex = 0;
				GraphicsUtil.setDrawMode(true);
				return 85;
			}

			// The upload itself happens over the next two paints.
			musicFlag = 1;

		}

		return -1;
	}

	private static void drawUploadHint(Graphics graphics) {
		GraphicsUtil.setDrawMode(true);
		GraphicsUtil.drawString(graphics, seconds, screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
		GraphicsUtil.setDrawMode(false);

		String s;
		// Text and bounds are rebuilt only after finishFlag is reset to 0.
		if (finishFlag == 0) {
			menu.clear();
			s = "";
			switch (menuState) {
			case 0:
				s = TextResources.getText("bu01");
				break;
			case 1:
				s = TextResources.getText("bu11") + " " + score + " " + TextResources.getText("bu12");
				break;
			case 2:
				s = TextResources.getText("bu21") + " " + hintIndex + " " + TextResources.getText("bu22");
				break;
			case 3:
				s = TextResources.getText("bu31") + TextResources.getText("bu61") + TextResources.getText("bu32");
				break;
			case 4:
				s = TextResources.getText("bu31") + TextResources.getText("bu41") + TextResources.getText("bu32");
				break;
			case 5:
				s = TextResources.getText("bu31") + TextResources.getText("bu51") + TextResources.getText("bu32");
				break;
			}

			menu.setText(s);
			finishFlag = 1;

			// The bottom works out to screenHeight - (height_book + 44), which is 5 px above the
			// button row at screenHeight - (height_book + 39). The width 188 covers both 94-px
			// columns, less 7.
			menu.setBounds(starthundred + 27, height_book + 27, starthundred + 27 + 188 - 7,
					screenHeight - (screenHeight - (screenHeight - (height_book + 14 + 23 + 2)) + 5), 0);
		}

		GraphicsUtil.setColor(graphics, 0);
		menu.paint(graphics, true, true);

	}

	private static boolean paintIdScreen(Graphics graphics, boolean repaint) {

		if (repaint) {
			GraphicsUtil.setColor(graphics, 13813399);
			GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.drawImage(graphics, bookImage, (short) (screenWidth - show >> 1),
					(short) (screenHeight - bookHeight >> 1), 1);
			GraphicsUtil.setColor(graphics, 16777215);
			GraphicsUtil.setDrawMode(true);
			GraphicsUtil.drawString(graphics, seconds, screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
			GraphicsUtil.setDrawMode(false);
			String s = "";
			if (finishFlag == 0) {
				menu.clear();
				s = null;

				// The ID shown is bonusPoints.
				s = TextResources.getText("mid02") + bonusPoints;
				s += TextResources.getText("mid01");

				menu.setText(s);

				finishFlag = 1;

				menu.setBounds(starthundred + 27, height_book + 27, starthundred + 27 + 188 - 7,
						screenHeight - (screenHeight - (screenHeight - (height_book + 14 + 23 + 2)) + 5), 0);

			}
			GraphicsUtil.setColor(graphics, 0);
			menu.paint(graphics, true, true);
		}

		drawStateOverlay(graphics);
		return true;
	}

	private static int handleIdKey(int keyCode) {
		if (KeyMap.isUp(keyCode)) {
			menu.scroll(-1);
			GameState.needsRepaint = true;
		} else if (KeyMap.isDown(keyCode)) {
			menu.scroll(1);
			GameState.needsRepaint = true;
		}
		// initHandyIdScreen puts focus on confirm, so fire always leaves.
		if (KeyMap.isFire(keyCode) && confirmFocus == 1) {
			releaseImages4();
			GraphicsUtil.setDrawMode(true);
			return 85;

		}

		return -1;
	}

	private static void initHandyIdScreen() {
		menuState = 20;
		loadBookImages();

		show = (short) bookImage.getWidth();
		bookHeight = (short) bookImage.getHeight();
		handUnit = (short) (screenWidth - (starthundred + 27 + 23 + 2));
		consortium = (short) (screenHeight - (height_book + 14 + 23 + 2));
		activeFlag = 1;
		cancelFocus = 0;
		confirmFocus = 1;
		finishFlag = 0;
		actionAB = 1;
		seconds = TextResources.getText("title_menu_handy_id");

	}

	private static Image submenuIconsImage;
	private static Image bookImage;
	private static Image gridImage;
	private static Image numbersImage;

	private static short menuState;
	private static short actionType2;
	private static short focusRow;

	private static byte actionAB;

	private static byte activeFlag;
	private static byte confirmFocus;
	private static byte cancelFocus;

	private static byte directionFlag;
	private static byte hasMarkerA;
	private static byte lockedFlag;

	// Abmessungen des Buchbildes
	private static short show;
	private static short bookHeight;
	// Position des rechten Buttons
	private static short handUnit;
	private static short consortium;

	// Lage des Buches, Spaltenbreite und Zeilenhöhe
	private static short starthundred;
	private static short height_book;
	private static short rowMaxX;
	private static short rowMinY;

	private static byte messageShown = 0;
	private static String helpText;
	private static int helpFlags;
	private static int helpFlag;
	private static byte helpPending;

	private static String pendingMessage;
	private static int titleWidth;
	private static int titleHeight;
	private static byte needsRedraw2;
	private static byte repaintPending;
	private static byte tooltipVisible;

	private static byte[] messageData;

	private static String seconds;
	private static byte finishFlag;
	private static String hintText;
	private static byte musicFlag = 0;
	private static byte musicFlagB = 0;
	private static short hintLevel = 1;
	// Antwort des Servers: 0 noch keine, 2 "O", 3 Fehler, 4 "T", 5 "X"
	private static short cpuIndex;

	private static int score = 0;
	private static int bonusPoints = 0;
	private static int hintIndex;

	private static short entryCount;
	private static short[] entryX;
	private static short[] entryY;
	private static int[] entryValues;
	private static short[] entryIds;
	private static short selectedEntry;

	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;

	private static short panelX;
	private static short panelY;
	private static short panelWidth;
	private static short panelHeight;
	private static short panelRowHeight;

}
