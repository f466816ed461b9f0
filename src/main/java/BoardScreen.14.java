import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
    private static Menu menu;
    private static Random random;
    private static int screenWidth;
    private static int screenHeight;
    private static int phase = 0;
    private static byte[] actionCodes;
    private static int[] baseValues;
    private static short reserve;
    private static short[] bonuses;
    private static short[] levels;
    private static short[] indexes;
    private static byte[] cellFlags2;
    private static byte[] cellTypes;
    private static short[] costs;
    private static short[] barWidthsDefault;
    private static short baseDamage;
    private static short bottomRow;
    private static short costScale;
    private static short multiplier;
    private static Image background2;
    private static Image buildingsImage;
    private static int bonusCount2;
    private static int counter;
    private static int cellWidth3;
    private static int cellHeight3;
    private static int frameCount;
    private static short currentCell;
    private static byte mode2;
    private static int score2;
    private static int bonusScore;
    private static int battleCasualtiesA;
    private static int battleCasualtiesB;
    private static int battleMorale;
    private static int battleSupply;
    private static int frameTimer;
    private static byte eventIndex;
    private static short minValue;
    private static short baseCost2;
    private static short buildSpeedY;
    private static byte activeSlot;
    private static boolean needsRedraw;
    private static short aiDelay;
    private static Image numbersImage;
    private static int pendingBonus;
    private static Image submenuIconsImage;
    private static Image overlayImage;
    private static short focusRow;
    private static short savedFocusRow;
    private static short menuState;
    private static short maxPos;
    private static short[] counts;
    private static short percent;
    private static short actionType2;
    private static short moveType;
    private static short cellWidth;
    private static short cellHeight;
    private static byte actionX;
    private static byte actionY;
    private static byte redrawFlag;
    private static byte slotLocked;
    private static byte selectionHidden;
    private static short focusColumn;
    private static short rowDivisor;
    private static short colDivisor;
    private static byte activeFlag;
    private static byte confirmFocus;
    private static byte cancelFocus;
    private static byte directionFlag;
    private static byte hasMarkerA;
    private static byte changedFlag;
    private static short arrowY;
    private static short anchorX;
    private static short anchorY;
    private static short active;
    private static byte autoFlag;
    private static byte confirmed;
    private static short bonusValue;
    private static int baseScore;
    private static short[] defaults;
    private static short centerX;
    private static short menuTop;
    private static int bonusStep;
    private static int balance;
    private static int nextPos;
    private static int coinTotal;
    private static short maxPercent;
    private static byte exitFlag;
    private static int bottomY;
    private static byte helpEnabled;
    private static String helpText;
    private static int helpFlags;
    private static int helpFlag;
    private static byte helpPending;
    private static String pendingMessage;
    private static byte needsRedraw2;
    private static short delay;
    private static short originX;
    private static short originY;
    private static byte finishFlag;
    private static byte footerMode;
    private static byte altMode;
    private static byte bonusDisabled;

    static {
        random = new Random();
        actionCodes = new byte[4];
        eventIndex = 0;
        // Help text starts enabled, so each submenu's help shows on its first visit.
        helpEnabled = 1;
    }


    /**
     * Switches the board to submenu state and resets all selection flags. It also sets up the
     * per-submenu grid (maxPos, rowDivisor, colDivisor, arrowY) and the defaults snapshot. States
     * without a case here keep the grid values left by the previous submenu.
     */
    private static void enterState(short state) {
        menuState = state;
        delay = 25;
        needsRedraw2 = 1;
        pendingMessage = null;
        phase = 5;
        menuState = state;
        loadImages4();
        baseScore = baseValues[0];
        percent = 0;
        actionX = 0;
        actionY = 0;
        redrawFlag = 0;
        changedFlag = 0;
        confirmed = 0;
        cancelFocus = 0;
        confirmFocus = 1;
        hasMarkerA = 1;
        directionFlag = 0;
        activeFlag = 1;
        needsRedraw = false;
        slotLocked = 0;
        selectionHidden = 0;
        active = 1;
        arrowY = 0;
        // Horizontal anchor near the right edge, 52 pixels in from it. With screenWidth 240 and
        // originX 0 it is 240 - 52 = 188.
        anchorX = (short)(screenWidth - (originX + 27 + 23 + 2));
        // Vertical anchor, 39 pixels up from the bottom. paintState draws the backdrop at this
        // same y, screenHeight - (originY + 14 + 23 + 2).
        anchorY = (short)(screenHeight - (originY + 14 + 23 + 2));
        // each submenu shows its help text once, tracked by a bit in helpFlags
        switch (menuState) {
            case 0:
                if (helpEnabled == 1 && (helpFlags & 1) == 0) {
                    helpPending = 1;
                    helpFlag = 1;
                    helpText = TextResources.getString("submenu_help0");
                }
                hasMarkerA = 0;
                maxPos = 2;
                focusColumn = 2;
                rowDivisor = 3;
                colDivisor = 5;
                defaults = null;
                arrowY = 1;
                // defaults is null while this pause runs. Any read of it in that time sees null
                // rather than the previous submenu's values.
                sleepBriefly();
                defaults = new short[] { 0, 0 };
                // For moveType 11 or 9 on a cell without bit 2, every level but one moves to the
                // cell at indexes[0]. With levels 5 here and 3 there, the result is 1 and 7.
                if ((moveType == 11 || moveType == 9) && (cellFlags2[currentCell] & 2) == 0 && levels[currentCell] > 1) {
                    levels[indexes[0]] += levels[currentCell] - 1;
                    levels[currentCell] = 1;
                }
                // This runs after the transfer, so a cell just left at 1 is raised to minValue
                // when minValue is larger. The cell at indexes[0] keeps what it received.
                if (levels[currentCell] < minValue) {
                    levels[currentCell] = minValue;
                }
                // defaults captures the values after the transfer and the clamp, not the values on
                // entry.
                defaults[0] = levels[indexes[0]];
                defaults[1] = levels[currentCell];
                break;
            case 1:
                if (helpEnabled == 1 && (helpFlags & 2) == 0) {
                    helpPending = 1;
                    helpFlag = 2;
                    helpText = TextResources.getString("submenu_help1");
                }
                counts = new short[] { 0, 0, 0 };
                maxPos = 3;
                focusColumn = 2;
                rowDivisor = 4;
                colDivisor = 5;
                arrowY = 1;
                defaults = null;
                sleepBriefly();
                defaults = new short[] { 0, 0 };
                defaults[0] = levels[currentCell];
                defaults[1] = reserve;
                break;
            case 2:
                if (helpEnabled == 1 && (helpFlags & 4) == 0) {
                    helpPending = 1;
                    helpFlag = 4;
                    helpText = TextResources.getString("submenu_help2");
                }
                arrowY = 1;
                maxPos = 3;
                focusColumn = -1;
                rowDivisor = 4;
                colDivisor = 5;
                changedFlag = 1;
                break;
            case 3:
            case 4:
                if (menuState == 3) {
                    autoFlag = 1;
                    if (helpEnabled == 1 && (helpFlags & 8) == 0) {
                        helpPending = 1;
                        helpFlag = 8;
                        helpText = TextResources.getString("submenu_help3");
                    }
                } else {
                    autoFlag = 0;
                    if (helpEnabled == 1 && (helpFlags & 0x10) == 0) {
                        helpPending = 1;
                        helpFlag = 16;
                        helpText = TextResources.getString("submenu_help4");
                    }
                }
                balance = 0;
                bonusStep = 0;
                counts = new short[] { 0, 0, 0, 0, 0 };
                rowDivisor = 7;
                maxPos = 6;
                focusColumn = 2;
                colDivisor = 5;
                arrowY = 1;
                defaults = null;
                sleepBriefly();
                defaults = new short[] { 0, 0, 0, 0, 0 };
                defaults[0] = bonuses[0];
                defaults[1] = bonuses[1];
                defaults[2] = bonuses[2];
                defaults[3] = bonuses[3];
                defaults[4] = bonuses[4];
                break;
            case 6:
                if (helpEnabled == 1 && (helpFlags & 0x40) == 0) {
                    helpPending = 1;
                    helpFlag = 64;
                    helpText = TextResources.getString("submenu_help6");
                }
                // moveType takes the current mode2 on entry, so the same transfer check in case 0
                // depends on it.
                moveType = (short)mode2;
                rowDivisor = 7;
                maxPos = 6;
                arrowY = 1;
                focusColumn = -1;
                colDivisor = 4;
                selectionHidden = 1;
                slotLocked = 1;
                break;
            case 7:
                if (helpEnabled == 1 && (helpFlags & 0x80) == 0) {
                    helpPending = 1;
                    helpFlag = 128;
                    helpText = TextResources.getString("submenu_help7");
                }
                maxPos = 2;
                focusColumn = 2;
                rowDivisor = 3;
                colDivisor = 5;
                arrowY = 1;
                // The entry balance is kept in nextPos before cases 2 and 3 reset balance to 0.
                // Case 4 reads balance as its coinTotal.
                nextPos = balance;
                switch (actionType2) {
                    case 1: {
                        percent = 100;
                        break;
                    }
                    case 2: {
                        // The share of the action in percent from bonusValue against the cell
                        // level. With bonusValue 10 and level 20 it is 2000 / 40 = 50.
                        maxPercent = (short)(2 * bonusValue * 100 / (2 * bonusValue + levels[currentCell]));
                        // With the cap at 99, the divisor 100 - maxPercent on the next line is at
                        // least 1.
                        maxPercent = (short)Math.min(99, maxPercent);
                        percent = maxPercent;
                        // level / 2 is an integer division done first. With level 20, multiplier 3
                        // and maxPercent 50 this gives 10 * 3 / 50 = 0, and max raises it to 1.
                        coinTotal = Math.max(1, levels[currentCell] / 2 * multiplier / (100 - maxPercent));
                        balance = 0;
                        break;
                    }
                    case 3: {
                        // There is no cap here, unlike case 2. With level 30 and baseCost2 10 it
                        // is 3000 / 50 = 60. With costScale 4, coinTotal below is 20 * 4 / 40 = 2.
                        maxPercent = (short)(levels[currentCell] * 100 / (levels[currentCell] + baseCost2 * 2));
                        coinTotal = baseCost2 * 2 * costScale / (100 - maxPercent);
                        percent = maxPercent;
                        balance = 0;
                        break;
                    }
                    case 4: {
                        percent = 0;
                        coinTotal = balance;
                        break;
                    }
                }
                focusColumn = -1;
                break;
            case 8:
                if (helpEnabled == 1 && (helpFlags & 0x100) == 0) {
                    helpPending = 1;
                    helpFlag = 256;
                    helpText = TextResources.getString("submenu_help8");
                }
                // moveType 11 is one of the two values the case 0 transfer checks for.
                moveType = 11;
                maxPos = 1;
                rowDivisor = 3;
                focusColumn = 2;
                colDivisor = 5;
                defaults = null;
                sleepBriefly();
                defaults = new short[] { 0, 0 };
                defaults[0] = reserve;
                bonusValue = 0;
                break;
            case 9:
                // Cases 9 and 10 test the same bit 0x400 and show the same text, so seeing either
                // one suppresses the help in both.
                if (helpEnabled == 1 && (helpFlags & 0x400) == 0) {
                    helpPending = 1;
                    helpFlag = 1024;
                    helpText = TextResources.getString("submenu_help10");
                }
                // The first two branches give the same result, so the marker is set whenever bit 4
                // is clear and the type is not 5. Otherwise a clear bit 2 sets directionFlag, and
                // with neither available the selection is hidden. These match the two items
                // paintState draws for this state.
                if ((cellFlags2[currentCell] & 2) != 0 && (cellFlags2[currentCell] & 4) == 0 && cellTypes[currentCell] != 5) {
                    directionFlag = 0;
                    hasMarkerA = 1;
                } else if ((cellFlags2[currentCell] & 2) == 0 && (cellFlags2[currentCell] & 4) == 0 && cellTypes[currentCell] != 5) {
                    directionFlag = 0;
                    hasMarkerA = 1;
                } else if ((cellFlags2[currentCell] & 2) == 0) {
                    directionFlag = 1;
                    hasMarkerA = 0;
                } else {
                    directionFlag = 0;
                    hasMarkerA = 0;
                    selectionHidden = 1;
                }
                maxPos = 5;
                arrowY = 3;
                focusColumn = -1;
                rowDivisor = 6;
                colDivisor = 5;
                changedFlag = 1;
                break;
            case 10:
                if (helpEnabled == 1 && (helpFlags & 0x400) == 0) {
                    helpPending = 1;
                    helpFlag = 1024;
                    helpText = TextResources.getString("submenu_help10");
                }
                // Unlike case 9, the marker here also needs bit 2 set. A clear bit 2 always takes
                // the directionFlag branch.
                if ((cellFlags2[currentCell] & 2) != 0 && (cellFlags2[currentCell] & 4) == 0 && cellTypes[currentCell] != 5) {
                    directionFlag = 0;
                    hasMarkerA = 1;
                } else if ((cellFlags2[currentCell] & 2) == 0) {
                    directionFlag = 1;
                    hasMarkerA = 0;
                } else {
                    directionFlag = 0;
                    hasMarkerA = 0;
                    selectionHidden = 1;
                }
                maxPos = 4;
                arrowY = 3;
                focusColumn = -1;
                rowDivisor = 6;
                colDivisor = 5;
                changedFlag = 1;
                break;
            case 11:
                if (helpEnabled == 1 && (helpFlags & 0x800) == 0) {
                    helpPending = 1;
                    helpFlag = 2048;
                    helpText = TextResources.getString("submenu_help11");
                }
                arrowY = 1;
                maxPos = 2;
                focusColumn = -1;
                rowDivisor = 3;
                colDivisor = 5;
                changedFlag = 1;
                altMode = 0;
                break;
            case 14:
                helpFlag = -1;
                maxPos = 1;
                focusColumn = -1;
                rowDivisor = 1;
                colDivisor = 5;
                exitFlag = 0;
                // The bottom edge of the 221-pixel panel that starts at menuTop.
                bottomY = originY + 27 + 221;
                finishFlag = 1;
                footerMode = 0;
                aiDelay = 14;
                // final score, capped at nine digits
                pendingBonus = (bonusDisabled == 1) ? 0 : ((actionCodes[0] * 4000 + score2 + bonusScore * 5 + battleMorale * 150 + battleSupply * 150 + battleCasualtiesB * 100) / (frameTimer + battleCasualtiesA));
                if (pendingBonus > 999999999) {
                    pendingBonus = 999999999;
                }
                eventIndex = 0;
                break;
        }
        // The focus starts on the row given by arrowY, and savedFocusRow keeps that starting row.
        focusRow = arrowY;
        savedFocusRow = focusRow;
        // The 188 by 221 panel is split into colDivisor columns and rowDivisor rows with integer
        // division. Five columns are 37 wide, and seven rows are 31 high.
        cellWidth = (short)(188 / colDivisor);
        cellHeight = (short)(221 / rowDivisor);
        menuTop = (short)(originY + 27);
        // The subtraction binds before the shift, so this is (screenWidth - 240) / 2. A width of
        // 320 gives 40. A width of 176 gives -32, because >> keeps the sign.
        centerX = (short)(screenWidth - 240 >> 1);
        GameState.repaintRequested = true;
    }
    
    /**
     * Draws the current submenu for menuState. States with no case here still get the backdrop,
     * the overlay and the tooltip below.
     */
    private static void paintState(Graphics graphics) {
        switch (menuState) {
            case 0: {
                drawSprite(graphics, background2, (short)0, (short)0, (short)0, (short)0, (short)40, (short)25, (short)2, (short)0, (short)0);
                drawSprite(graphics, submenuIconsImage, (short)2, (short)0, (short)38, (short)83, (short)35, (short)35, (short)1, (short)0, (short)0);
                drawItemSprite(graphics, (byte)0);
                drawSprite(graphics, submenuIconsImage, (short)0, (short)1, (short)0, (short)0, (short)26, (short)23, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)1, (short)1, levels[indexes[0]], (short)1, numbersImage);
                drawSprite(graphics, submenuIconsImage, (short)4, (short)1, (short)0, (short)0, (short)26, (short)23, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)3, (short)1, levels[currentCell], (short)1, numbersImage);
                break;
            }
            case 1: {
                drawItemSprite(graphics, (byte)1);
                drawSprite(graphics, numbersImage, (short)1, (short)1, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)0, (short)1, costScale, (short)4, numbersImage);
                drawSprite(graphics, numbersImage, (short)1, (short)2, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)0, (short)2, multiplier, (short)4, numbersImage);
                drawSprite(graphics, submenuIconsImage, (short)4, (short)1, (short)0, (short)0, (short)26, (short)23, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)3, (short)1, levels[currentCell], (short)1, numbersImage);
                drawSprite(graphics, submenuIconsImage, (short)4, (short)2, (short)26, (short)0, (short)26, (short)23, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)3, (short)2, reserve, (short)1, numbersImage);
                drawEntryRow(graphics, (short)0, -1);
                break;
            }
            case 2: {
                drawSprite(graphics, numbersImage, (short)1, (short)2, (short)86, (short)0, (short)20, (short)20, (short)2, (short)0, (short)0);
                drawSprite(graphics, submenuIconsImage, (short)2, (short)2, (short)26, (short)58, (short)26, (short)23, (short)2, (short)0, (short)0);
                drawSprite(graphics, submenuIconsImage, (short)3, (short)2, (short)91, (short)58, (short)26, (short)23, (short)2, (short)0, (short)0);
                drawSprite(graphics, submenuIconsImage, (short)1, (short)1, (short)91, (short)58, (short)26, (short)23, (short)2, (short)0, (short)0);
                drawSprite(graphics, submenuIconsImage, (short)2, (short)1, (short)26, (short)58, (short)26, (short)23, (short)2, (short)0, (short)0);
                drawSprite(graphics, numbersImage, (short)3, (short)1, (short)86, (short)0, (short)20, (short)20, (short)2, (short)0, (short)0);
                break;
            }
            case 3: 
            case 4: {
                drawEntryRow(graphics, (short)0, bonusStep);
                drawEntryRow(graphics, (short)0, -1);
                drawProgressBars(graphics);
                break;
            }
            case 6: {
                for (int n2 = 0; n2 < 5; ++n2) {
                    activeFlag = costs[actionCodes[0] * 5 + n2] > bonuses[n2] ? (byte)0 : (byte)1;
                }
                int n2 = 0;
                int n3 = 0;
                int n4 = 0;
                // actionCodes[0] picks the tile in buildingsImage. Values 0 to 2 step across the
                // first row in 43-pixel steps, and value 3 uses the second row, 37 down.
                switch (actionCodes[0]) {
                    case 0: {
                        n2 = 0;
                        n3 = 43;
                        n4 = 0;
                        break;
                    }
                    case 1: {
                        n2 = 43;
                        n3 = 86;
                        n4 = 0;
                        break;
                    }
                    case 2: {
                        n2 = 86;
                        n3 = 129;
                        n4 = 0;
                        break;
                    }
                    case 3: {
                        n3 = 0;
                        n2 = 129;
                        n4 = 37;
                        break;
                    }
                }
                // Despite the names, top is an x position and left is a y position. Three tiles
                // sit side by side: 43, then 26, then 43 wide.
                short left = (short)(originY + 27);
                short top = (short)(originX + 27 + 38);
                short left2 = (short)(top + 43);
                short left3 = (short)(left2 + 26);
                // Each image is clipped to one tile and shifted by the tile's offset so only that
                // tile shows. The clip is reset to the full screen after each one so later drawing
                // is not cropped.
                graphics.setClip(top, left, 43, 37);
                graphics.drawImage(buildingsImage, top - n2, left - 0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setClip(left2, left, 26, 23);
                graphics.drawImage(submenuIconsImage, left2 - 26, left - 58, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setClip(left3, left, 43, 37);
                graphics.drawImage(buildingsImage, left3 - n3, left - n4, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawSlotRow(graphics);
                break;
            }
            case 7: {
                drawSprite(graphics, numbersImage, (short)1, (short)0, (short)86, (short)0, (short)20, (short)20, (short)1, (short)7, (short)0);
                drawNumber(graphics, (short)0, (short)0, balance, (short)1, numbersImage);
                drawSlider(graphics);
                drawEntryRow(graphics, (short)0, -1);
                break;
            }
            case 8: {
                drawSprite(graphics, submenuIconsImage, (short)0, (short)0, (short)26, (short)0, (short)26, (short)23, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)1, (short)0, reserve, (short)1, numbersImage);
                drawSprite(graphics, submenuIconsImage, (short)4, (short)0, (short)26, (short)0, (short)26, (short)23, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)3, (short)0, bonusValue, (short)1, numbersImage);
                break;
            }
            case 9: {
                GraphicsUtil.setColor(graphics, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int n2 = 0;
                if ((cellFlags2[currentCell] & 2) == 0) {
                    drawSprite(graphics, buildingsImage, (short)3, (short)2, (short)43, (short)37, (short)12, (short)37, (short)1, (short)0, (short)0);
                    drawSprite(graphics, numbersImage, (short)4, (short)3, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                    drawNumber(graphics, (short)3, (short)3, bottomRow, (short)1, numbersImage);
                }
                if ((cellFlags2[currentCell] & 4) == 0 && cellTypes[currentCell] != 5) {
                    drawSprite(graphics, buildingsImage, (short)1, (short)2, (short)55, (short)37, (short)40, (short)37, (short)1, (short)0, (short)0);
                    drawSprite(graphics, numbersImage, (short)1, (short)3, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                    drawNumber(graphics, (short)0, (short)3, baseDamage, (short)1, numbersImage);
                }
                drawEntryRow(graphics, (short)0, -1);
                break;
            }
            case 10: {
                GraphicsUtil.setColor(graphics, 0);
                int n2 = 0;
                if ((cellFlags2[currentCell] & 2) == 0) {
                    drawSprite(graphics, buildingsImage, (short)3, (short)2, (short)43, (short)37, (short)12, (short)37, (short)1, (short)0, (short)0);
                    drawSprite(graphics, numbersImage, (short)4, (short)3, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                    drawNumber(graphics, (short)3, (short)3, bottomRow, (short)1, numbersImage);
                }
                if ((cellFlags2[currentCell] & 4) == 0 && cellTypes[currentCell] != 5) {
                    drawSprite(graphics, buildingsImage, (short)1, (short)2, (short)55, (short)37, (short)40, (short)37, (short)1, (short)0, (short)0);
                    drawSprite(graphics, numbersImage, (short)1, (short)3, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                    drawNumber(graphics, (short)0, (short)3, baseDamage, (short)1, numbersImage);
                }
                drawEntryRow(graphics, (short)0, -1);
                break;
            }
            case 11: {
                int n2 = 0;
                int n3 = 0;
                int n4 = 0;
                int n5 = 0;
                // The four values differ only in n4. Any other actionType2 leaves all four at
                // zero.
                switch (actionType2) {
                    case 1: {
                        n2 = 35;
                        n3 = 35;
                        n4 = 70;
                        n5 = 23;
                        break;
                    }
                    case 2: {
                        n2 = 35;
                        n3 = 35;
                        n4 = 35;
                        n5 = 23;
                        break;
                    }
                    case 3: {
                        n2 = 35;
                        n3 = 35;
                        n4 = 140;
                        n5 = 23;
                        break;
                    }
                    case 4: {
                        n2 = 35;
                        n3 = 35;
                        n4 = 105;
                        n5 = 23;
                        break;
                    }
                }
                // Only actionType2 3 shows text, built from the text resource with baseCost2
                // appended. Text mode is switched on just for this block and off again.
                if (actionType2 == 3) {
                    GraphicsUtil.setTextMode(true);
                    menu.clear();
                    final Menu menu2 = menu;
                    final String defenderText = TextResources.getString("submenu_defender_text");
                    final StringBuffer append = new StringBuffer().append(defenderText);
                    menu2.setText(append.append(baseCost2).toString());
                    // The bounds cover the first row of the panel, with the width reduced by 7.
                    menu.setBounds(originX + 27, originY + 27, originX + 27 + 188 - 7, originY + 27 + cellHeight, 0);
                    GraphicsUtil.setColor(graphics, 0);
                    menu.paint(graphics, true, true);
                    GraphicsUtil.setTextMode(false);
                }
                drawSprite(graphics, submenuIconsImage, (short)1, (short)1, (short)73, (short)81, (short)26, (short)26, (short)1, (short)0, (short)0);
                drawSprite(graphics, submenuIconsImage, (short)3, (short)1, (short)n4, (short)n5, (short)n2, (short)n3, (short)1, (short)0, (short)0);
                if (selectionHidden == 0) {
                    short n6 = (short)(originY + 27 + cellHeight * 1);
                    GraphicsUtil.setColor(graphics, 4660494);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (hasMarkerA == 1) {
                        short n7 = (short)(originX + 27 + cellWidth * 1);
                        // Centers a 26-high frame in row 1. With cellHeight 73 the frame starts 36
                        // - 13 = 23 pixels into the row.
                        GraphicsUtil.drawFrame(graphics, n7, n6 + ((cellHeight >> 1) - 13 - 0), cellWidth, 26);
                        // The overlay is drawn inside the frame with a 1-pixel inset, so the frame
                        // border stays visible.
                        if (actionType2 == 1 && checkThreshold(activeSlot) == 0) {
                            graphics.setClip(n7 + 1, n6 + ((cellHeight >> 1) - 13) + 1, cellWidth - 1, 25);
                            graphics.drawImage(overlayImage, n7, n6 + ((cellHeight >> 1) - 13), 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // Leaving here skips the column-3 frame below. Only one of the two frames
                        // is drawn.
                        break;
                    }
                    GraphicsUtil.drawFrame(graphics, (short)(originX + 27 + cellWidth * 3 - 0), n6 + ((cellHeight >> 1) - 17), 36, 35);
                    break;
                }
                break;
            }
            case 14: {
                drawResultScreen(graphics, finishFlag);
                // The result screen leaves text mode on when it returns.
                GraphicsUtil.setTextMode(true);
                break;
            }
        }
        // Every state except the result screen gets the bottom-left backdrop and the state
        // overlay.
        if (menuState != 14) {
            if (menuState == 6) {
            }
            drawBackdrop(graphics, (short)(originX + 27 + 2), (short)(screenHeight - (originY + 14 + 23 + 2)), (short)26, (short)23);
            drawStateOverlay(graphics);
        }
        // Drawn last in every state, so the tooltip sits above everything else.
        drawTooltip(graphics);
    }
}
