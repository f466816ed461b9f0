import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
    // screen width/height
    private static int screenWidth;
    private static int screenHeight;

    private static byte gameMode;

    private static int phase;

    private static short[] levels;

    private static Image background2;
    private static Image buildingsImage;

    // build-site grid tile image
    private static Image gridImage;

    // water image, tiled behind each row
    private static Image waterImage = null;

    // water scroll y
    private static int scrollOffset = 0;

    private static int counter;

    // cloud sprite sheet
    private static Image cloudsImage;

    // cloud sprite sheet layout, indexed by cloud type
    private static short[] cloudWidths;
    private static short[] cloudHeights;
    private static short[] spriteOffsetX;
    private static short[] spriteOffsetY;

    // cloud positions (7 slots)
    private static int[] enemyX;
    private static int[] enemyY;
    // cloud type per slot, 3 means empty
    private static byte[] enemyType;

    private static Image charactersImage;

    private static byte battleRound;

    // cursor pixel position
    private static int cursorX;
    private static int cursorY;

    // cursor facing direction
    private static byte direction;

    private static short bonusTime;

    private static short altRow;

    private static short buildSpeedX;

    private static short buildSpeedY;

    // book background
    private static Image bookImage;

    // digit glyphs
    private static Image numbersImage;

    private static byte roundOver;

    // cells per board row
    private static byte rowStride;

    private static short[] cellValues;

    private static byte[] bottomRow2;

    // per-cell flags
    private static short[] cellFlags;

    private static short cellCount;

    private static byte hintMode;

    // ground tile image
    private static Image groundImage;

    // cursor sprite sheet
    private static Image shipsImage;

    // block-damage sprite sheet
    private static Image damageImage;

    // progress slider image
    private static Image progressArrowImage;

    // visible row count, water tile counts
    private static short visibleColumns;
    private static short chunksX;
    private static short chunksY;

    private static int baseX;

    private static int sceneLimit;

    private static short baseIndex;

    private static short minColumn;

    private static short currentColumn;

    // highlighted path cell positions (ring buffer)
    private static short[] pathXs;
    private static short[] pathYs;

    // path ring buffer start and end index
    private static int markerStart;
    private static int markerEnd;

    private static short linkCount;
    private static short animFrame2;

    // impact effects
    private static byte effectCount;
    private static short[] blockXs;
    private static short[] blockYs;

    private static short displayMaxCost;
    private static byte animPhase = 0;
    private static int pendingBonus;

    private static int score = 0;
    private static byte bonusPhase;

    private static short level;

    private static Image submenuIconsImage;

    // red digits
    private static Image numbersRedImage;

    // green digits
    private static Image highBarImage;

    private static Image overlayImage;

    private static short menuState;

    private static short bookHeight;
    private static short bookWidth;

    private static byte messageShown = 0;

    private static String helpText;

    private static byte helpPending;

    private static byte[] cpuNames;

    private static void drawBoard2(Graphics graphics) {
        int x;
        int y = sceneLimit;

        // Cycles 0..2 once per draw and picks one of three 42-px frames of the small damage
        // sprite.
        if ((animPhase = (byte) (animPhase + 1)) >= 3) {
            animPhase = 0;
        }

        // Draws visibleColumns rows from baseIndex downward, each 63 px tall, starting at y =
        // sceneLimit. Anchor 20 is TOP|LEFT, so each drawImage offset selects a sheet region that
        // the preceding setClip cuts out.
        for (int idx = baseIndex; idx > baseIndex - visibleColumns; idx--) {

            // Row shift in cells relative to the current row. Every x on this row is baseX plus a
            // multiple of 63.
            int dx = cellValues[idx] - cellValues[currentColumn];
            int iBase = idx * rowStride;
            int rightX = baseX + (dx + bottomRow2[idx]) * 63;
            int leftX;
            int clipX;

            // Flag bits 1 and 2 together mark a one-cell left edge. Otherwise the edge piece is
            // two cells wide and starts one cell further left, so the ground fill and the water
            // clip move by 63.
            if ((cellFlags[iBase] & 3) == 3) {
                leftX = baseX + dx * 63;
                for (int x2 = leftX - 63; x2 > -63; x2 -= 63) {
                    graphics.setClip(x2, y, 63, 63);
                    graphics.drawImage(groundImage, x2 - 126, y - 63, 20);
                }
                clipX = leftX;
            } else {
                leftX = baseX + (dx - 1) * 63;
                for (int x2 = leftX - 63; x2 > -63; x2 -= 63) {
                    graphics.setClip(x2, y, 63, 63);
                    graphics.drawImage(groundImage, x2 - 126, y - 63, 20);
                }
                clipX = leftX + 63;
            }

            // Water is tiled over the whole screen but only shows inside this row's clip, between
            // the two edge pieces.
            graphics.setClip(clipX, y, rightX + 63 - leftX, 63);

            for (int ii = 0; ii < chunksY; ii++) {
                for (int iii = 0; iii < chunksX; iii++) {
                    graphics.drawImage(waterImage, iii * 150,
                        scrollOffset + ii * 85, 20);
                }
            }

            if ((cellFlags[iBase] & 3) == 3) {
                graphics.setClip(leftX, y, 63, 63);
                graphics.drawImage(groundImage, leftX - 0, y - 126, 20);
            } else {
                graphics.setClip(leftX, y, 126, 63);
                if ((cellFlags[iBase] & 1) == 1) {
                    graphics.drawImage(groundImage, leftX - 0, y - 189, 20);
                } else {
                    graphics.drawImage(groundImage, leftX - 63, y - 126, 20);
                }
            }

            int i = bottomRow2[idx];
            // Ground fill on the right starts after the right edge piece, which is 63 or 126 px
            // wide depending on the same flag rule.
            int x3 = rightX + ((cellFlags[iBase + i] & 3) == 3 ? 63 : 126);

            while (x3 < screenWidth) {
                graphics.setClip(x3, y, 63, 63);
                graphics.drawImage(groundImage, x3 - 126, y - 63, 20);
                x3 += 63;
            }

            if ((cellFlags[iBase + i] & 3) == 3) {
                graphics.setClip(rightX, y, 63, 63);
                graphics.drawImage(groundImage, rightX - 0, y - 0, 20);
            } else {
                graphics.setClip(rightX, y, 126, 63);
                if ((cellFlags[iBase + i] & 1) == 1) {
                    graphics.drawImage(groundImage,
                        rightX - 0,
                        y - 63,
                        20);
                } else {
                    graphics.drawImage(groundImage,
                        rightX - 63,
                        y - 0,
                        20);
                }
            }

            for (int i1 = 0; i1 <= bottomRow2[idx]; i1++) {

                int i3 = iBase + i1;
                // Only cells with flag 4 carry a damage sprite.
                if ((cellFlags[i3] & 4) == 0) {
                    continue;
                }

                // flag 8 picks the large damage sprite, otherwise the animated small one
                int u, v, w, h;
                if ((cellFlags[i3] & 8) == 0) {
                    w = 42;
                    h = 31;
                    u = 0 + animPhase * 42;
                    v = 0;
                } else {
                    w = 46;
                    h = 36;
                    u = 0;
                    v = 31;
                }

                int i4 = baseX + (dx + i1) * 63;

                // Flags 16 and 32 centre or right-align the sprite in its 63-px cell, otherwise it
                // is left-aligned. For example, a 42-px sprite centred is shifted by (63-42)/2 =
                // 10. Flags 64 and 128 do the same vertically.
                if ((cellFlags[i3] & 16) != 0) {
                    i4 += (63 - w) / 2;
                } else if ((cellFlags[i3] & 32) != 0) {
                    i4 += 63 - w;
                }

                int i5 = y;

                if ((cellFlags[i3] & 64) != 0) {
                    i5 += (63 - h) / 2;
                } else if ((cellFlags[i3] & 128) != 0) {
                    i5 += 63 - h;
                }

                graphics.setClip(i4, i5, w, h);
                graphics.drawImage(damageImage, i4 - u, i5 - v, 20);
            }

            y += 63;
        }

        // highlighted path cells, wrapping around the ring buffer
        if (linkCount > 0) {
            // Walks the ring buffer from markerStart to markerEnd inclusive, wrapping at the array
            // length. It is only entered when linkCount is positive.
            int b2 = markerStart;
            while (true) {
                x = pathXs[b2];
                y = pathYs[b2];

                graphics.setClip(x, y, 62, 57);
                graphics.drawImage(groundImage, x - 127, y - 192, 20);

                if (b2 == markerEnd) {
                    break;
                }
                b2++;
                if (b2 >= pathYs.length) {
                    b2 = 0;
                }
            }
        }

        if ((animFrame2 = (short) (animFrame2 + 1)) >= 3) {
            animFrame2 = 0;
        }

        // cursor frame on a 6-column sheet of 42x42 cells
        int f =
            ((hintMode & 4 + 8) == 4) ? altRow : (short) direction;
        // Each facing has three frames. For example, direction 3 and animFrame2 2 give f = 11,
        // which is sheet column 5, row 1.
        f = f * 3 + animFrame2;
        int v = f / 6;
        int u = f % 6;

        graphics.setClip(cursorX,
            cursorY,
            42,
            42);
        graphics.drawImage(shipsImage,
            cursorX - u * 42,
            cursorY - v * 42,
            20);

        for (int i3 = 0; i3 < effectCount; i3++) {
            graphics.setClip(blockXs[i3],
                blockYs[i3],
                27,
                25);
            graphics.drawImage(damageImage,
                blockXs[i3] - 74,
                blockYs[i3] - 32,
                20);

        }

        // Slots of type 3 are empty. A cloud is drawn only while part of it overlaps the screen
        // horizontally.
        for (int i2 = 0; i2 < 7; i2++) {
            if (enemyType[i2] != 3) {

                if (enemyX[
                    i2] + cloudWidths[
                        enemyType[i2]] >= 0 &&
                    enemyX[i2] <
                        screenWidth
                ) {

                    graphics.setClip(enemyX[
                        i2],
                        enemyY[
                            i2],
                        cloudWidths[
                            enemyType[i2]],
                        cloudHeights[
                            enemyType[i2]]);
                    graphics.drawImage(cloudsImage,
                        enemyX[
                            i2] - spriteOffsetX[
                                enemyType[i2]],
                        enemyY[
                            i2] - spriteOffsetY[
                                enemyType[i2]],
                        20);
                }
            }
        }

        graphics.setClip(5, 3, 34, 39);
        graphics.drawImage(damageImage, -124, 3, 20);
        GraphicsUtil.setColor(graphics, 56320);
        // The bar fills up to 28 px. For example, bonusTime 50 with displayMaxCost 100 gives 14
        // px. displayMaxCost must be nonzero.
        GraphicsUtil.drawBar(graphics, 9, 35, (bonusTime * 28)
            / displayMaxCost, 4);

        x = (screenWidth - 1) - 16;
        y = (screenHeight - 210) / 2;

        // The slider track is 210 px tall, vertically centred, with its right edge one pixel
        // inside the screen.
        final int sliderHeight = 210;

        graphics.setClip(x, y, 16, 210);
        graphics.drawImage(progressArrowImage, x, y, 0);

        x += 0;

        // progress slider handle
        int h2 = sliderHeight * (baseIndex - minColumn) /
            ((cellCount - 1) -
                minColumn) + 7;

        // Adds the sub-row scroll, with sceneLimit in pixels spread over 63 px per row.
        int i1 = sliderHeight *
            sceneLimit / (63 * ((cellCount - 1) - minColumn));
        y += (sliderHeight - h2) - i1;

        graphics.setClip(x, y, 16, 15);
        // The handle graphic is stored below the 210-px track in the same image.
        graphics.drawImage(progressArrowImage, x - 0, y - 210, 0);

        // The first frame passes 1 to the dialog and later frames pass 0. Once shown, it keeps
        // being drawn.
        if (helpPending == 1 || messageShown == 1) {
            drawDialogBox(graphics,
                helpText,
                0xFFFFFF,
                0x312102,
                (byte) (messageShown ^ 1));
            messageShown = 1;
        }

        if (gameMode == 1) {
            if (roundOver == 1) {
                drawLevelDialog(graphics);
            }
        }
        battleRound = 1;
    }

    private static void drawLevelDialog(final Graphics graphics) {
        final int y;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setFlag(true);

        final int start;

        if (gameMode == 1) {
            // Only mode 1 shows the level title, which pushes the text block up by one line.
            start =
                (screenHeight / 2) - 44 -
                    GraphicsUtil.fontHeight((Font) null);

            GraphicsUtil.drawText(
                graphics,
                TextResources.getText("level") + " " +
                    level,
                screenWidth / 2,
                start,
                5);

            y = start +
                (GraphicsUtil.fontHeight((Font) null) + 11);
        } else {
            y = (screenHeight / 2) - 33;
        }

        GraphicsUtil.drawText(
            graphics,
            TextResources.getText("bpo"),
            screenWidth / 2,
            y,
            5);

        final int i8 =
            y + (GraphicsUtil.fontHeight((Font) null) + 11);

        GraphicsUtil.setFlag(false);

        // The bonus line is hidden only when bonusPhase is 1 and no bonus is pending.
        if (pendingBonus > 0 || bonusPhase != 1) {
            drawNumber(
                graphics,
                0,
                i8,
                screenWidth,
                pendingBonus);
        }

        if (bonusPhase == 1) {
            final int scop =
                i8 + 0x16;
            int h = 0;
            int i = 1;
            final int scopx;
            int v = score + pendingBonus;
            // digit count of the total, at least one
            for (; v / i != 0; i *= 10) {
                h++;
            }
            if (h < 1) {
                h = 1;
            }
            // Centres an icon (20 px), an 8-px gap, the 8-px-per-digit number, another gap and a
            // second icon. For example, width 240 and h 3 give a left icon at 80, digits from 108
            // to 132, and a right icon at 140.
            scopx =
                ((screenWidth - 8 * h) / 2) - 0x14 -
                    8;
            graphics.setClip(scopx,
                scop - 4, 20, 20);
            graphics.drawImage(numbersImage,
                scopx - 86,
                (scop - 4) - 0, 0 | 0 |
                    0);
            graphics
                .setClip(
                    scopx +
                        (0x14 + 8 * (h + 2)),
                    scop - 4, 20, 20);
            graphics.drawImage(numbersImage,
                scopx +
                    (0x14 + 8 * (h + 2)) -
                    86,
                (scop - 4) - 0, 0 | 0 |
                    0);
            drawNumber(graphics,
                0,
                scop,
                screenWidth,
                score);
        }
    }

    /**
     * Drops only menu and dialog images so they can be collected. Ground, water, cursor, damage
     * and slider images stay loaded.
     */
    private static void releaseImages3() {
        submenuIconsImage = null;
        background2 = null;
        buildingsImage = null;
        numbersImage = null;
        numbersRedImage = null;
        highBarImage = null;
        gridImage = null;
        bookImage = null;
        overlayImage = null;
        charactersImage = null;

        sleepBriefly();
    }

    /**
     * Each image is loaded only when its reference is null, so repeated calls reuse what is
     * already held.
     */
    private static void loadImages4() {
        if (gridImage == null) {
            gridImage = GraphicsUtil.loadImage("/grid.png");
        }

        if (numbersImage == null) {
            numbersImage = GraphicsUtil
                .loadImage("/numbers.png");
        }

        if (bookImage == null) {
            bookImage = GraphicsUtil.loadImage("/book.png");
        }

        // Read after the load above, so bookImage is set here.
        bookWidth = (short) bookImage.getWidth();
        bookHeight = (short) bookImage.getHeight();

        if (submenuIconsImage == null) {
            submenuIconsImage = GraphicsUtil
                .loadImage("/submenu_icons.png");
        }

        switch (menuState) {

            case 11:
                // Rebuilt on every call for state 11, with no null check.
                overlayImage = GraphicsUtil
                    .loadPaletteImage(
                        "/grid.png",
                        new short[] {
                            0xed,
                            0xd3,
                            0xa6,
                            0x6f,
                            0x4e,
                            0x13
                        });
                break;
            case 0:
            case 1:
            case 10:
            case 9:
                // The byte is appended as a decimal number, and this image is reloaded on every
                // call for these states.
                background2 = GraphicsUtil.loadImage("/world_island"
                    + cpuNames[0]);

                if (buildingsImage == null) {
                    buildingsImage = GraphicsUtil
                        .loadImage("/buildings.png");
                }
                break;

            // State 2, like any unlisted state, needs nothing beyond the common images.
            case 2:
                break;

            case 14:

                if (charactersImage == null) {
                    charactersImage = GraphicsUtil
                        .loadImage("/characters_small.png");
                }

                break;

            case 3:
            case 4:
                if (highBarImage == null) {
                    highBarImage = GraphicsUtil
                        .loadImage("/numbers_green.png");
                }
                break;

            case 6:
            case 7:
            case 8:

                if (numbersRedImage == null) {
                    numbersRedImage = GraphicsUtil
                        .loadImage("/numbers_red.png");
                }

                if (highBarImage == null) {
                    highBarImage = GraphicsUtil
                        .loadImage("/numbers_green.png");
                }

                if (buildingsImage == null) {
                    buildingsImage = GraphicsUtil
                        .loadImage("/buildings.png");
                }
                break;
        }
    }
}
