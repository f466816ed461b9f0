import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    private static Menu menu;

    private static int screenWidth;

    private static int screenHeight;

    private static byte[] actionCodes = new byte[4];

    private static int[] baseValues;
    private static short[] bonuses;
    private static short[] levels;
    private static byte[] cellTypes;

    private static short[] costs;

    private static short[] barWidths;

    private static short[] barWidthsDefault;

    private static short baseDamage;

    private static short bottomRow;

    private static Image background2;
    private static Image gridImage;

    private static int bonusCount2;
    private static int counter;

    private static int cellWidth3;
    private static int cellHeight3;
    private static short currentCell;

    private static int[] palette;
    private static Image charactersImage;

    private static short buildSpeedX;
    private static short avail;

    private static Image bookImage;

    private static short aiDelay;
    private static Image numbersImage;

    private static int pendingBonus;

    private static int score = 0;

    private static byte bonusPhase;

    private static Image submenuIconsImage;

    private static Image numbersRedImage;
    private static Image highBarImage;

    private static short menuState;
    private static short[] counts;
    private static short percent;

    private static short bookHeight;
    private static short bookWidth;

    private static short cellWidth;
    private static short cellHeight;

    private static byte actionAB;

    private static byte activeFlag;

    private static byte confirmFocus;

    private static byte cancelFocus;

    private static short anchorX;
    private static short anchorY;

    private static byte autoFlag;

    private static byte exitFlag;

    private static int bottomY;

    private static short endCode;

    private static String pendingMessage;

    private static short originX;
    private static short originY;

    private static byte finishFlag;

    private static byte footerMode;

    private static byte altMode;

    private static byte[] cpuNames;

    private static void drawProgressBars(Graphics g) {
        // The divisor depends on both menuState and altMode, and state 4 inverts the pairing. The
        // division is integer, so a width of 45 at scale 2 shows as 22.
        int scale;
        if (menuState == 4) {
            scale = altMode != 0 ? 1 : 2;
        } else {
            scale = altMode == 0 ? 1 : 2;
        }

        drawSprite(g, numbersImage, (short) 1, (short) 1, (short) 86, (short) 0,
                (short) 20, (short) 20, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 0, (short) 1,
                (autoFlag == 1 ? barWidths[0] : barWidthsDefault[0]) * 1
                        / scale, (short) 4, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 1, (short) 52,
                (short) 0, (short) 26, (short) 23, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 3, (short) 1, bonuses[0], (short) 1,
                counts[0] > 0 ? highBarImage : numbersImage);

        drawSprite(g, numbersImage, (short) 1, (short) 2, (short) 86, (short) 0,
                (short) 20, (short) 20, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 0, (short) 2,
                (autoFlag == 1 ? barWidths[1] : barWidthsDefault[1]) * 1
                        / scale, (short) 4, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 2, (short) 78,
                (short) 0, (short) 26, (short) 23, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 3, (short) 2, bonuses[1], (short) 1,
                counts[1] > 0 ? highBarImage : numbersImage);

        drawSprite(g, numbersImage, (short) 1, (short) 3, (short) 86, (short) 0,
                (short) 20, (short) 20, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 0, (short) 3,
                (autoFlag == 1 ? barWidths[2] : barWidthsDefault[2]) * 1
                        / scale, (short) 4, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 3, (short) 104,
                (short) 0, (short) 26, (short) 23, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 3, (short) 3, bonuses[2], (short) 1,
                counts[2] > 0 ? highBarImage : numbersImage);

        drawSprite(g, numbersImage, (short) 1, (short) 4, (short) 86, (short) 0,
                (short) 20, (short) 20, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 0, (short) 4,
                (autoFlag == 1 ? barWidths[3] : barWidthsDefault[3]) * 1
                        / scale, (short) 4, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 4, (short) 130,
                (short) 0, (short) 26, (short) 23, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 3, (short) 4, bonuses[3], (short) 1,
                counts[3] > 0 ? highBarImage : numbersImage);

        drawSprite(g, numbersImage, (short) 1, (short) 5, (short) 86, (short) 0,
                (short) 20, (short) 20, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 0, (short) 5,
                (autoFlag == 1 ? barWidths[4] : barWidthsDefault[4]) * 1
                        / scale, (short) 4, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 5, (short) 156,
                (short) 0, (short) 26, (short) 23, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 3, (short) 5, bonuses[4], (short) 1,
                counts[4] > 0 ? highBarImage : numbersImage);
    }

    private static void drawSlotRow(Graphics g) {
        // Costs are stored five per action code, so the row for actionCodes[0] = 2 reads indices
        // 10 to 14. The costs array must hold at least (actionCodes[0] + 1) * 5 entries.
        drawSlot(g, (short) 1, (short) 52, (short) 0, bonuses[0],
                costs[actionCodes[0] * 5 + 0]);
        drawSlot(g, (short) 2, (short) 78, (short) 0, bonuses[1],
                costs[actionCodes[0] * 5 + 1]);
        drawSlot(g, (short) 3, (short) 104, (short) 0, bonuses[2],
                costs[actionCodes[0] * 5 + 2]);
        drawSlot(g, (short) 4, (short) 130, (short) 0, bonuses[3],
                costs[actionCodes[0] * 5 + 3]);
        drawSlot(g, (short) 5, (short) 156, (short) 0, bonuses[4],
                costs[actionCodes[0] * 5 + 4]);
    }

    private static void drawSlot(Graphics g, short row, short icon, short y,
        short value, short cost) {
        drawNumber(g, (short) 0, row, cost, (short) 1, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 1, row, icon, y, (short) 26,
                (short) 23, (short) 2, (short) 0, (short) 6);
        // This only ever clears activeFlag; it is never set back to 1 here. A single slot whose
        // value is below its cost leaves the flag 0 for the rest of the row, and drawStateOverlay
        // then lays gridImage over the button.
        if (value >= cost)
            drawNumber(g, (short) 3, row, value, (short) 1, highBarImage);
        else {
            drawNumber(g, (short) 3, row, value, (short) 1, numbersRedImage);
            activeFlag = 0;
        }
    }

    private static void drawSlider(Graphics g) {
        short startX = originX, startY = originY, x, endX, knobEndX, y;
        startX += 27;
        startY += 27;
        startY += cellHeight * 1;
        y = startY;
        startX += cellWidth * 0;
        // x sits half a cell plus 13 pixels past the first column. endX sits half a cell less 13
        // past the start of the fifth column.
        startX += 26 - 13 + (cellWidth >> 1);
        x = startX;
        startX = originX;
        startX += 27;
        startX += cellWidth * 4;
        startX += -13 + (cellWidth >> 1);
        endX = startX;
        knobEndX = endX;
        knobEndX -= 16;
        g.setClip(x, y, endX, cellHeight);
        GraphicsUtil.drawImage(g, bookImage, (short) (screenWidth - bookWidth >> 1),
                (short) (screenHeight - bookHeight >> 1), 1);

        drawSprite(g, submenuIconsImage, (short) 0, (short) 1, (short) 99,
                (short) 81, (short) 26, (short) 21, (short) 1, (short) 0, (short) 0);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 1, (short) 125,
                (short) 81, (short) 26, (short) 21, (short) 1, (short) 0, (short) 0);

        // track, drawn in 2 pixel wide pieces
        for (int x3 = x; x3 <= endX; x3 += 2) {
            g.setClip(x3, y + (cellHeight >> 1) - 6, 2, 12);
            g.drawImage(submenuIconsImage, x3 - 167, y + (cellHeight >> 1) - 6
                    - 81, 0);
        }
        // knobEndX is endX less the 16-pixel knob width, so at 100 percent the knob ends at endX.
        // For example, x = 100, knobEndX = 200 and percent = 50 put the knob at 150.
        short knobX = (short) (x + (knobEndX - x) * percent / 100);
        // This is a 5-pixel marker centred on the track midpoint, which is why 2 is subtracted.
        short midX = (short) (x + (endX - x >> 1) - 2);

        g.setClip(midX, y + (cellHeight >> 1) - 11, 5, 23);
        g.drawImage(submenuIconsImage, midX - 169,
                y + (cellHeight >> 1) - 11 - 81, 0);
        g.setClip(knobX, y + (cellHeight >> 1) - 8, 16, 16);
        g.drawImage(submenuIconsImage, knobX - 151, y + (cellHeight >> 1) - 8 - 81, 0);
    }

    private static void drawBackdrop(Graphics g, short x, short y, short width,
        short height) {
        // Graphics.drawRect covers width + 1 by height + 1 pixels. Widening the clip by one lets
        // the book repaint erase a focus outline left from an earlier frame.
        g.setClip(x, y, width + 1, height + 1);
        GraphicsUtil.setColor(g, 0xd2c697);
        GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        GraphicsUtil.drawImage(g, bookImage, (short) (screenWidth - bookWidth >> 1),
                (short) (screenHeight - bookHeight >> 1), 1);
        g.setClip(x, y, width, height);
        g.drawImage(submenuIconsImage, x - 0, y - 58, 0);

        // The clip is reset before the outline so its right and bottom edges are not cut off.
        g.setClip(0, 0, screenWidth, screenHeight);

        if (cancelFocus == 1 && actionAB == 1) {
            GraphicsUtil.setColor(g, 0);
            GraphicsUtil.drawRect(g, x, y, width, height);
        }

    }

    private static void drawStateOverlay(Graphics g) {
        // States not listed below draw no overlay.
        switch (menuState) {
        case 0:
        case 3:
        case 4:
        case 20:
        case 6:
        case 7:
        case 8:
        case 1:
            g.setClip(anchorX, anchorY, screenWidth, screenHeight);
            GraphicsUtil.setColor(g, 0xd2c697);
            GraphicsUtil.drawImage(g, bookImage, (short) (screenWidth - bookWidth >> 1),
                    (short) (screenHeight - bookHeight >> 1), 1);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The button sits 52 pixels in from the right edge plus originX, and 39 up from the
            // bottom plus originY. Its sheet cell is 22 by 22 here and 26 by 23 in states 9 and
            // 21.
            g.setClip(screenWidth - (originX + 27 + 23 + 2),
                    screenHeight - (originY + 14 + 23 + 2), 22, 22);
            g.drawImage(submenuIconsImage, screenWidth
                    - (originX + 27 + 23 + 2) - 143, screenHeight
                    - (originY + 14 + 23 + 2) - 58, 0);
            if (activeFlag == 0)
                g.drawImage(gridImage, screenWidth - (originX + 27 + 23 + 2),
                        screenHeight - (originY + 14 + 23 + 2), 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (confirmFocus == 1 && actionAB == 1) {
                GraphicsUtil.setColor(g, 0);
                GraphicsUtil.drawRect(g, anchorX, anchorY, 22, 22);
            }
            break;
        case 9:
        case 21:
            g.setClip(anchorX, anchorY, screenWidth, screenHeight);
            GraphicsUtil.setColor(g, 0xd2c697);
            GraphicsUtil.drawImage(g, bookImage, (short) (screenWidth - bookWidth >> 1),
                    (short) (screenHeight - bookHeight >> 1), 1);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setClip(screenWidth - (originX + 27 + 23 + 2),
                    screenHeight - (originY + 14 + 23 + 2), 26, 23);
            g.drawImage(submenuIconsImage, screenWidth
                    - (originX + 27 + 23 + 2) - 26,
                    screenHeight - (originY + 14 + 23 + 2) - 58, 0);
            if (activeFlag == 0)
                g.drawImage(gridImage, screenWidth - (originX + 27 + 23 + 2),
                        screenHeight - (originY + 14 + 23 + 2), 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (confirmFocus == 1 && actionAB == 1) {
                GraphicsUtil.setColor(g, 0);
                GraphicsUtil.drawRect(g, anchorX, anchorY, 26, 23);
            }
        }
    }

    private static void clearMessage() {
        pendingMessage = null;
        // The message is dropped before its images are released.
        releaseImages3();
    }

    private static void drawItemSprite(Graphics g, byte showSecond) {
        int x = 0, y = 0, w = 0, h = 0;
        // Each cell type selects a source rectangle in background2. A type outside 0 to 5 leaves
        // the width and height at 0.
        switch (cellTypes[currentCell]) {
        case 0:
            w = 32;
            h = 20;
            x = 0;
            y = 25;
            break;
        case 1:
            w = 33;
            h = 22;
            x = 0;
            y = 0;
            x = 71;
            break;
        case 2:
            w = 30;
            h = 24;
            x = 0;
            y = 0;
            x = 40;
            break;
        case 3:
            w = 30;
            h = 19;
            x = 32;
            y = 25;
            break;
        case 4:
            w = 31;
            h = 20;
            x = 62;
            y = 26;
            break;
        case 5:
            w = 40;
            h = 25;
            x = 0;
            y = 0;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(g, palette[cpuNames[0]]);
        // A showSecond of 1 draws at column 0 with mode 2. Any other value draws at column 4,
        // shifted 5 pixels left.
        if (showSecond == 1)
            drawSprite(g, background2, (short) 0, (short) 0, (short) x,
                    (short) y, (short) w, (short) h, (short) 2, (short) 0,
                    (short) 0);
        else
            drawSprite(g, background2, (short) 4, (short) 0, (short) x,
                    (short) y, (short) w, (short) h, (short) 1, (short) -5,
                    (short) 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawResultScreen(Graphics g, byte type) {
        GraphicsUtil.setRedraw(false);
        switch (footerMode) {
        case 0:
            // The character row is picked by cpuNames[0] in 41-pixel steps. Columns are chosen by
            // endCode: 43 for 0 and 1, 86 for 2. Other endCode values draw no character.
            short charHeightGfx = (short) (cpuNames[0] * 41);
            GraphicsUtil.drawImage(g, bookImage, originX, originY, 1);

            g.setClip(0, 0, screenWidth, screenHeight);
            switch (endCode) {
            case 0:
            case 1:
                g.setClip((screenWidth >> 1) - 21, originY + 27, 43, 41);
                g.drawImage(charactersImage, (screenWidth >> 1) - 21 - 43,
                        originY + 27 - charHeightGfx, 0);
                break;
            case 2:
                g.setClip((screenWidth >> 1) - 21, originY + 27, 43, 41);
                g.drawImage(charactersImage, (screenWidth >> 1) - 21 - 86,
                        originY + 27 - charHeightGfx, 0);
                break;
            default:
                break;
            }
            drawLevelDialog(g);

            // count the pending bonus into the score, at most 50 per frame
            if (bonusPhase == 1) {
                if (pendingBonus > 0) {
                    if (pendingBonus % 50 != 0) {
                        score += pendingBonus % 50;
                        pendingBonus -= pendingBonus % 50;
                    } else {
                        pendingBonus -= 50;
                        score += 50;
                    }
                    // The score is clamped every frame it would pass nine digits. Any bonus still
                    // pending keeps draining without raising the score further.
                    if (score > 999999999) {
                        score = 999999999;
                        break;
                    }
                } else if (--aiDelay <= 0) {
                    footerMode = 1;
                    break;
                }
            } else if (--aiDelay <= 0) {
                bonusPhase = 1;
                aiDelay = 50;
                break;
            }
            break;
        default:
            // type 1 rebuilds the menu text and bounds. Only the shown endCode values 0 to 2 get a
            // prefix; any other endCode shows just the game_end text.
            if (type == 1) {
                short charHeight = (short) (cpuNames[0] * 41);
                switch (endCode) {
                case 0:
                case 1:
                    g.setClip((screenWidth >> 1) - 21, originY + 27, 43, 41);
                    g.drawImage(charactersImage, (screenWidth >> 1) - 21 - 43,
                            originY + 27 - charHeight, 0);
                    break;
                case 2:
                    g.setClip((screenWidth >> 1) - 21, originY + 27, 43, 41);
                    g.drawImage(charactersImage, (screenWidth >> 1) - 21 - 86,
                            originY + 27 - charHeight, 0);
                    break;
                default:
                    break;
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                menu.clear();
                String prefix = "";
                switch (endCode) {
                case 0:
                    prefix = TextResources.getString("game_won1");
                    break;
                case 1:
                    prefix = TextResources.getString("game_won2");
                    break;
                case 2:
                    prefix = TextResources.getString("game_lost");
                    break;
                default:
                    break;
                }
                menu.setText(prefix
                        + TextResources.getString("game_end"));

                menu.setBounds(originX + 27, originY + 27 + 41, originX + 27 + 188,
                        screenHeight - originY - 14, 0);
                finishFlag = 0;
            }

            // bottomY moves up one pixel per frame. After a full lineHeight the text is snapped
            // back and scrolled by one line, so the text appears to move one pixel at a time.
            if (exitFlag == 0) {
                if (--bottomY <= originY + 27 + 41 - menu.lineHeight) {
                    bottomY = originY + 27 + 41;
                    menu.scroll(1);
                    // Once the last page is showing, lines stop advancing. The text then slides
                    // off the top until the whole page has left, and restarts 180 pixels below the
                    // top of the box.
                    if (menu.firstLine == menu.lineCount - menu.visibleLines) {
                        exitFlag++;
                    }
                }

            } else if (--bottomY <= -menu.visibleLines * menu.lineHeight) {
                exitFlag = 0;
                bottomY = originY + 27 + 41 + 180;
                menu.resetScroll();
            }

            // The text box is refilled and the book redrawn each frame so the previous scroll
            // position is erased.
            g.setClip(originX + 27, originY + 27 + 41, 188, screenHeight);
            GraphicsUtil.setColor(g, 0xd2c697);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

            GraphicsUtil.drawImage(g, bookImage, (short) (screenWidth - bookWidth >> 1),
                    (short) (screenHeight - bookHeight >> 1), 1);

            // shadow pass one pixel off, then the text itself
            g.setColor(0x087cc2);
            // The shadow is painted one pixel right and down in blue, then the white text at the
            // exact offset on top.
            menu.offsetY = bottomY + 1 - (originY + 27 + 41);
            menu.offsetX = 1;
            menu.paint(g, true, false);
            menu.offsetX = 0;
            menu.offsetY = bottomY - (originY + 27 + 41);
            g.setColor(0xffffff);
            menu.paint(g, true, false);

            // The strip below the text box is repainted with the book, hiding lines that scroll
            // past the box's bottom edge.
            g.setClip(originX + 27, screenHeight - originY - 14, 188,
                    screenHeight);
            GraphicsUtil.setColor(g, 0xd2c697);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

            GraphicsUtil.drawImage(g, bookImage, (short) (screenWidth - bookWidth >> 1),
                    (short) (screenHeight - bookHeight >> 1), 1);
            break;
        }

    }

    // 1 when the first base value reaches the threshold chosen by level, else 0
    private static byte checkThreshold(byte level) {
        switch (level) {
        case 0:
            if (baseValues[0] < bottomRow)
                return 0;
            break;
        case 1:
            if (baseValues[0] < baseDamage)
                return 0;
            break;
        default:
            break;
        }
        return 1;
    }
}
