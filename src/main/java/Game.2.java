import java.util.Random;

public final class Game {
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    private static byte[] actionCodes = new byte[4];
    private static int[] amounts;
    private static short reserve;
    private static short[] bonuses;
    private static short[] levels;
    private static short[] indexes;
    private static byte[] cellFlags2;
    private static byte[] cellTypes;
    private static byte[] anchors;
    private static int[] timers;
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
    private static byte choice;
    private static int distanceTravelled = 0;
    private static int scrollOffset = 0;
    private static short panelX;
    private static short panelY;
    private static int actionMask;
    private static int bonusCount2;
    private static int counter;
    private static byte phase;
    private static short currentCell;
    private static byte difficulty;
    private static int scrollX;
    private static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    private static byte edgeMask;
    private static short cellWidth2;
    private static short cellHeight2;
    private static short cellMargin;
    private static short cellWidth4;
    private static short cellHeight4;
    private static short boardTop;
    private static short attackY;
    private static short spanX;
    private static short spanY;
    private static String message;
    private static byte dialogState;
    private static short alertX;
    private static short alertY;
    private static byte boardReady;
    private static short buttonX;
    private static byte buttonState;
    private static byte tutorialStep;
    private static short[] cloudWidths;
    private static short[] cloudHeights;
    private static int[] cityCounts;
    private static int[] cityValues;
    private static byte[] cityLevels;
    private static int[] cityOwners;
    private static short cityFlags;
    private static byte aiStep;
    private static byte mode2;
    private static int animTimer;
    private static byte battleRound;
    private static int score2;
    private static int bonusScore;
    private static int battleDamageA;
    private static int battleDamageB;
    private static int battleCasualtiesA;
    private static int battleCasualtiesB;
    private static int battleMorale;
    private static int battleSupply;
    private static int frameTimer;
    private static byte boardMode;
    private static byte gridCols;
    private static byte gridRows;
    private static byte playerCount;
    private static byte cheatIndex = 0;
    private static short minValue;
    private static short baseCost;
    private static byte helpEnabled = 1;
    private static byte messageShown = 0;
    private static String helpText;
    private static int helpFlags;
    private static int helpFlag;
    private static byte helpPending;
    private static short[] cpuScoresA;
    private static short[] cpuScoresB;
    private static short[] cpuScoresC;
    private static byte[] cpuNames;
    private static byte bonusDisabled;
    private static byte mode;
    private static int cheatCount;
    private static byte savedLevel;

    // ---- Saved copy of the turn state ----
    private static byte[] cellTypes2 = new byte[30];
    private static byte[] cellOwners = new byte[30];
    private static byte[] cellLevels = new byte[30];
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
    private static int cheatPosA;
    private static int cheatPosB;
    private static int cheatPosC;
    private static int cheatPosD;
    private static int cheatPosE;
    private static int cheatPosF;
    private static int cheatPosG;
    private static int cheatPosH;
    private static int cheatPosI;
    private static byte cheatModeA;

    /**
     * Builds a new board for boardMode: sea and land cells, one capital per side, starting amounts
     * and 90 background items. It reads the screen size, choice, the cpuScores tables and the
     * cloud size tables.
     */
    private static void initLevel() {
        aiStep = 0;

        int iNMapCell, iNCapital5, iNCapital4, iNCapital3, iNCapital2;
        switch (boardMode) {
            case 0:
                gridCols = 4;
                gridRows = 6;
                playerCount = 2;
                iNMapCell = 18;
                iNCapital5 = 4;
                iNCapital4 = 4;
                iNCapital3 = 3;
                iNCapital2 = 3;
                break;
            case 1:
                gridCols = 4;
                gridRows = 6;
                playerCount = 3;
                iNMapCell = 15;
                iNCapital5 = 3;
                iNCapital4 = 3;
                iNCapital3 = 2;
                iNCapital2 = 2;
                break;
            default:
                gridCols = 3;
                gridRows = 6;
                playerCount = 3;
                iNMapCell = 13;
                iNCapital5 = 2;
                iNCapital4 = 2;
                iNCapital3 = 2;
                iNCapital2 = 2;
                break;
        }
        mode = boardMode;
        bonusDisabled = 0;
        score2 = 0;
        bonusScore = 0;
        battleDamageA = 0;
        battleDamageB = 0;
        battleCasualtiesA = 0;
        battleCasualtiesB = 0;
        battleMorale = 0;
        battleSupply = 0;
        frameTimer = 0;

        helpText = null;
        messageShown = 0;
        helpPending = 0;
        if (helpEnabled == 1) helpFlags = 0;

        // Cell arrays hold gridCols * gridRows entries: 24 in modes 0 and 1, 18 otherwise. Side
        // arrays hold playerCount + 1 entries, with the player at index 0.
        final short iNMapCellNum = (short) (gridCols * gridRows);
        cellFlags2 = new byte[iNMapCellNum];
        cellTypes = new byte[iNMapCellNum];
        anchors = new byte[iNMapCellNum];
        bonuses = new short[5];
        levels = new short[iNMapCellNum];
        indexes = new short[playerCount + 1];
        counters = new short[playerCount];
        byteTable = new byte[playerCount];
        for (int i = 0; i < playerCount; i++) {
            counters[i] = 0;
            byteTable[i] = 0;
        }

        // These maxima are the largest land sizes used in updateScroll, 198 by 118. The margin is
        // an eighth of the larger side: 198 / 8 = 24.
        cellWidth2 = (short) Math.max(198, Math.max(194, Math.max(185, Math.max(159, Math.max(177, 166)))));
        cellHeight2 = (short) Math.max(118, Math.max(108, Math.max(104, Math.max(108, Math.max(96, 90)))));
        cellMargin = (short) (Math.max(cellWidth2, cellHeight2) / 8);

        // This is half as large again plus a margin each side: 297 + 48 = 345 wide and 177 + 48 =
        // 225 high.
        cellWidth2 = (short) (cellWidth2 * 3 / 2 + 2 * cellMargin);
        cellHeight2 = (short) (cellHeight2 * 3 / 2 + 2 * cellMargin);

        // Cell size of the small board map, limited by the screen size
        cellWidth4 = (short) Math.max(40, Math.max(32, Math.max(33, Math.max(30, Math.max(31, 30)))));
        cellHeight4 = (short) Math.max(25, Math.max(20, Math.max(22, Math.max(24, Math.max(20, 19)))));

        // This grows 40 by 25 to 53 by 37, then shrinks so that gridCols by gridRows cells fit on
        // the screen.
        cellWidth4 = (short) (Math.min(cellWidth4 * 4 / 3, screenWidth / gridCols));
        cellHeight4 = (short) (Math.min(cellHeight4 * 3 / 2, screenHeight / gridRows));

        boardTop = (short) ((screenWidth - (gridCols * cellWidth4)) / 2);   // left offset of the map
        attackY = (short) ((screenHeight - (gridRows * cellHeight4)) / 2);  // top offset of the map

        for (int i = 0; i < iNMapCellNum; i++) {
            cellTypes[i] = 7;
        }

        int iSea;
        for (int i = 0; i < iNMapCellNum - iNMapCell; i++) {
            do {
                // This ends because there are fewer sea cells than cells. Anchors set here for sea
                // cells are ignored by updateScroll.
                iSea = Math.abs(random.nextInt()) % iNMapCellNum;
            } while (cellTypes[iSea] == 6);

            cellTypes[iSea] = 6;

            switch (Math.abs(random.nextInt()) % 3) {
                case 0:
                    anchors[iSea] = 1;
                    break;
                case 1:
                    anchors[iSea] = 2;
                    break;
            }

            switch (Math.abs(random.nextInt()) % 3) {
                case 0:
                    anchors[iSea] = (byte) (anchors[iSea] | 4);
                    break;
                case 1:
                    anchors[iSea] = (byte) (anchors[iSea] | 8);
                    break;
            }

            cellFlags2[iSea] = (byte) (Math.abs(random.nextInt()) % 2);
        }

        for (int i = iNMapCell; i > 0; i--) {
            // Exactly i cells are still type 7 here, so iTemp in 1..i always names one of them,
            // and every free cell is equally likely.
            final int iTemp = Math.abs(random.nextInt()) % i + 1;
            iSea = 0;

            // Find the iTemp-th still unassigned cell
            int j = 0;
            while (iSea < iNMapCellNum) {
                if (cellTypes[iSea] == 7 && ++j == iTemp) break;
                iSea++;
            }

            // Counting i down from iNMapCell hands out types in runs: mode 0 gives 4, 4, 3 and 3
            // cells of types 0 to 3, then one of type 4, then i = 3, 2, 1 get type 5. The count
            // left for type 5 must equal playerCount + 1, one capital per side.
            if (i > iNMapCell - iNCapital5) cellTypes[iSea] = 0;
            else if (i > iNMapCell - iNCapital5 - iNCapital4) cellTypes[iSea] = 1;
            else if (i > iNMapCell - iNCapital5 - iNCapital4 - iNCapital3) cellTypes[iSea] = 2;
            else if (i > iNMapCell - iNCapital5 - iNCapital4 - iNCapital3 - iNCapital2) cellTypes[iSea] = 3;
            else if (i > iNMapCell - iNCapital5 - iNCapital4 - iNCapital3 - iNCapital2 - 1)
                cellTypes[iSea] = 4;
            else {
                cellTypes[iSea] = 5;
                // The owner bit is 8 << (i - 1), so sides 0 to 3 get 8, 16, 32 and 64. A fifth
                // side would shift into the sign bit of the byte.
                cellFlags2[iSea] = (byte) (8 << i - 1);
                indexes[i - 1] = (short) iSea;
                cellFlags2[iSea] = (byte) (cellFlags2[iSea] | 2);
            }

            // Bit 1 or 2 picks centre or right, and bit 4 or 8 picks centre or bottom. Case 2 sets
            // neither, which updateScroll treats as left or top with margin.
            switch (Math.abs(random.nextInt()) % 3) {
                case 0:
                    anchors[iSea] = 1;
                    break;
                case 1:
                    anchors[iSea] = 2;
                    break;
            }
            switch (Math.abs(random.nextInt()) % 3) {
                case 0:
                    anchors[iSea] = (byte) (anchors[iSea] | 4);
                    break;
                case 1:
                    anchors[iSea] = (byte) (anchors[iSea] | 8);
                    break;
            }
        }

        alive = new byte[playerCount + 1];
        crewCounts = new byte[playerCount + 1];
        for (int i = 0; i <= playerCount; i++) {
            alive[i] = 1;
            crewCounts[i] = 0;
        }

        amounts = new int[playerCount + 1];
        minValue = 1;
        baseCost = 1;
        costScale = 70;
        multiplier = 200;
        baseDamage = 175;
        bottomRow = 350;
        landYield = 25;
        limit = 100;

        barWidths = new short[]{30, 30, 40, 40, 100};
        barWidthsDefault = new short[]{20, 20, 30, 30, 60};
        delays = new short[]{3, 3, 2, 2, 1};

        costs = new short[]{12, 12, 0, 0, 0, 20, 28, 20, 10, 0, 40, 40, 20, 30, 5, 80, 80, 50, 50, 30};

        groupCosts = new short[4];
        for (int i = 0; i < 4; i++) {
            groupCosts[i] = 0;
            // Each group is five consecutive costs. The sums 24, 78, 135 and 290 become 36, 117,
            // 202 and 435.
            for (int j = i * 5; j < (i + 1) * 5; j++) {
                groupCosts[i] += costs[j];
            }
            groupCosts[i] = (short) (groupCosts[i] * 3 / 2);
        }

        cpuNames = new byte[playerCount + 1];
        cpuNames[0] = choice;
        amounts[0] = cpuScoresA[choice];
        levels[indexes[0]] = cpuScoresB[choice];
        reserve = cpuScoresC[choice];

        // Each opponent gets a different one of the four sides
        byte assigned = (byte) (1 << choice);
        // This ends only while playerCount + 1 stays within the four sides. With three opponents,
        // the last draw repeats until it hits the one free side.
        for (int i = 1; i <= playerCount; i++) {
            int mask;
            do {
                mask = Math.abs(random.nextInt()) % 4;
            } while ((1 << mask & assigned) != 0);
            assigned |= 1 << mask;
            cpuNames[i] = (byte) mask;
            // Opponents get their reserve folded into the amount at multiplier 200. The player
            // keeps it apart in reserve.
            amounts[i] = cpuScoresA[mask] + cpuScoresC[mask] * multiplier;
            levels[indexes[i]] = (short) (30 + Math.abs(random.nextInt()) % 3);
        }

        // These tables are read only above. A second initLevel needs them set again, or indexing
        // them throws NullPointerException.
        cpuScoresA = null;
        cpuScoresB = null;
        cpuScoresC = null;

        for (int i = 0; i <= playerCount; i++) {
            actionCodes[i] = 0;
        }

        timers = new int[playerCount];
        for (int i = 0; i < playerCount; i++) {
            timers[i] = 0;
        }

        distanceTravelled = 0;
        scrollOffset = 0;
        // Without Math.abs, the remainder can be -1, 0 or 1.
        bonusCount2 = random.nextInt() % 2;
        phase = 0;
        // This centres a 240-wide panel and a 220-wide alert. Both start at the bottom edge,
        // screenHeight.
        panelX = (short) ((screenWidth - 240) / 2);
        alertX = (short) ((screenWidth - 220) / 2);
        dialogState = 0;
        tutorialStep = 0;
        message = null;
        panelY = (short) (screenHeight);
        alertY = (short) (screenHeight);
        alertY = (short) screenHeight;
        mode2 = 10;
        buttonState = 0;
        buttonX = 1;

        // updateScroll reads mode2, currentCell and panelY, so they are set before it. Copying the
        // target afterwards snaps the view instead of sliding it.
        loadMapImages();
        currentCell = indexes[0];
        updateScroll();
        scrollX = targetScrollX;
        scrollY = targetScrollY;

        // This is reset after the snap, because updateScroll computed a direction while scrollX
        // still held its old value.
        difficulty = 0;
        cityCounts = new int[90];
        cityValues = new int[90];
        cityLevels = new byte[90];
        cityOwners = new int[90];
        cityFlags = 0;
        for (int i = 0; i < 90; i++) {
            // About half of the 90 slots are used. cityFlags counts them, and unused slots get
            // level 3.
            if (random.nextInt() % 2 == 0) {
                cityFlags++;
                cityLevels[i] = (byte) (Math.abs(random.nextInt()) % 3);
                // Magnitude 3 to 7, with a random sign.
                cityOwners[i] = Math.abs(random.nextInt()) % 5 + 3;
                if (random.nextInt() % 2 == 0) cityOwners[i] *= -1;
                // For cloud width w the range is -(w - 1) to gridCols * cellWidth2 - 1, so each
                // placed item overlaps the board by at least one pixel. The y value below follows
                // the same rule.
                cityCounts[i] = Math.abs(random.nextInt()) % (gridCols * cellWidth2 + cloudWidths[cityLevels[i]] - 1) - (cloudWidths[cityLevels[i]] - 1);
                cityValues[i] = Math.abs(random.nextInt()) % (gridRows * cellHeight2 + cloudHeights[cityLevels[i]] - 1) - (cloudHeights[cityLevels[i]] - 1);
            } else cityLevels[i] = 3;
        }
        boardReady = 1;
        choice = 0;
        battleRound = 0;
        // This drops key state from before the board existed.
        KeyMap.pressedKeys = 0;
    }

    /**
     * Copies the turn state into the saved copy. initLevel must have run first.
     */
    private static void saveState() {
        cheatCount = helpFlags;
        savedLevel = tutorialStep;
        // The saved arrays have fixed sizes: 30 cells, four sides and three timers. The modes here
        // use at most 24 cells and 3 opponents.
        for (int i = 0; i < gridCols * gridRows; i++) {
            cellTypes2[i] = cellFlags2[i];
            cellOwners[i] = cellTypes[i];
            cellLevels[i] = anchors[i];
            cellValues2[i] = levels[i];
        }
        cheatX = reserve;
        for (int i = 0; i <= playerCount; i++) {
            cheatYs[i] = indexes[i];
            cheatAs[i] = alive[i];
            cheatBs[i] = crewCounts[i];
            cheatCs[i] = amounts[i];
            cheatDs[i] = actionCodes[i];
            cheatIs[i] = cpuNames[i];
        }
        for (int i = 0; i < playerCount; i++) {
            buildingPosX[i] = counters[i];
            buildingTypes[i] = byteTable[i];
            buildingTimers[i] = timers[i];
        }
        for (int i = 0; i < 5; i++) {
            cheatHs[i] = bonuses[i];
        }
        cheatPosA = score2;
        cheatPosB = bonusScore;
        cheatPosC = battleDamageA;
        cheatPosD = battleDamageB;
        cheatPosE = battleCasualtiesA;
        cheatPosF = battleCasualtiesB;
        cheatPosG = battleMorale;
        cheatPosH = battleSupply;
        cheatPosI = frameTimer;
        cheatModeA = bonusDisabled;
    }

    private static void advanceTurn() {
        // This saves before the timers and the tutorial step change, so the copy holds the state
        // at the start of the turn.
        saveState();
        cheatIndex = 1;
        mode2 = 0;
        for (int i = 0; i < playerCount; i++) {
            // Each timer moves one step toward zero and keeps its sign.
            if (timers[i] > 0) timers[i]--;
            else if (timers[i] < 0) timers[i]++;
        }
        // Tutorial hints are shown once each; their seen flags start at bit 17
        if (helpEnabled == 1 && tutorialStep < 5) {
            tutorialStep++;
            // Minus binds tighter than the shift, so step 1 tests bit 17 (131072) and step 5 tests
            // bit 21. tutorialStep advances even when the hint was already seen.
            if ((helpFlags & 131072 << tutorialStep - 1) == 0) {
                helpPending = 1;
                helpText = TextResources.getText("tutorial" + tutorialStep);
                helpFlag = 131072 << tutorialStep - 1;
            }
        }
        animTimer = 0;
        frameTimer++;
    }

    private static void updateScroll() {
        short iWidth = 0;
        short iHeight = 0;
        // This is the top-left of the cell in board pixels. With gridCols 4, cell 5 is column 1,
        // row 1, at 345, 225.
        int iX = currentCell % gridCols * cellWidth2;
        int iY = currentCell / gridCols * cellHeight2;
        if (cellTypes[currentCell] == 6) {
            iWidth = cellWidth2;
            iHeight = cellHeight2;
        } else {
            // These are the sizes per land type. Their maxima set cellWidth2 and cellHeight2 in
            // initLevel, so change both together.
            switch (cellTypes[currentCell]) {
                case 0:
                    iWidth = 194;
                    iHeight = 108;
                    break;
                case 1:
                    iWidth = 185;
                    iHeight = 104;
                    break;
                case 2:
                    iWidth = 159;
                    iHeight = 108;
                    break;
                case 3:
                    iWidth = 166;
                    iHeight = 90;
                    break;
                case 4:
                    iWidth = 177;
                    iHeight = 96;
                    break;
                case 5:
                    iWidth = 198;
                    iHeight = 118;
                    break;
            }
            // Bit 1 centres, bit 2 right-aligns with margin, and neither left-aligns with margin.
            // Bits 4 and 8 work the same way vertically.
            if ((anchors[currentCell] & 1) != 0) {
                iX += (cellWidth2 - iWidth) / 2;
            } else if ((anchors[currentCell] & 2) != 0) {
                iX += cellWidth2 - iWidth - cellMargin;
            } else {
                iX += cellMargin;
            }

            if ((anchors[currentCell] & 4) != 0) {
                iY += (cellHeight2 - iHeight) / 2;
            } else if ((anchors[currentCell] & 8) != 0) {
                iY += cellHeight2 - iHeight - cellMargin;
            } else {
                iY += cellMargin;
            }
        }
        boolean bPreview = false;
        boolean bHud = false;
        // This centres the target horizontally on screen.
        targetScrollX = iX - (screenWidth - iWidth) / 2;
        switch (mode2) {
            case 0:
                // Mode 0 centres in the rows above panelY. For owned cells (any bit from 8 up),
                // the 49 rows at the top are also left out.
                targetScrollY = (cellFlags2[currentCell] / 8 != 0 ? iY - 49 : iY)
                        - ((cellFlags2[currentCell] / 8 != 0 ? panelY - 49 : panelY) - iHeight) / 2;
                bPreview = true;
                break;
            case 10:
                bHud = true;
                // Mode 10 keeps 49 rows at the top and 64 at the bottom free. Mode 11 keeps 49 and
                // 50, and other modes use 49 down to alertY.
                targetScrollY = iY - 49 - ((screenHeight - 49 - 64) - iHeight) / 2;
                bPreview = true;
                break;
            case 11:
                targetScrollY = iY - 49 - ((screenHeight - 49) - 50 - iHeight) / 2;
                bHud = true;
                break;
            default:
                targetScrollY = iY - 49 - (alertY - 49 - iHeight) / 2;
                bHud = true;
                break;
        }
        if (bPreview == true) {
            edgeMask = 0;
            // Edge bits mark neighbours that exist: 4 left, 8 right, 1 up, 2 down.
            if (currentCell % gridCols != 0) edgeMask |= 4;
            if (currentCell % gridCols != gridCols - 1) edgeMask |= 8;
            if (currentCell / gridCols != 0) edgeMask |= 1;
            if (currentCell / gridCols != gridRows - 1) edgeMask |= 2;
            actionMask = 0;
            if (cellTypes[currentCell] == 6) {
                actionMask = 7;
            } else if ((cellFlags2[currentCell] & 8) != 0) {
                if (currentCell == indexes[0]) actionMask |= 3;
                else {
                    if ((cellFlags2[currentCell] & 6) == 6 || cellTypes[currentCell] == 5 && (cellFlags2[currentCell] & 2) != 0)
                        actionMask |= 1;
                    if ((cellFlags2[currentCell] & 2) == 0) actionMask |= 2;
                }
            } else if (cellFlags2[currentCell] / 8 != 0) {
                // Opponent index from the position of the owner bit
                int iOwner = cellFlags2[currentCell] / 8;
                int iBit;
                // iBit ends as the bit length of iOwner. Subtracting 2 maps owner bits 16, 32 and
                // 64 (iOwner 2, 4 and 8) to timers index 0, 1 and 2, because opponents are sides 1
                // to playerCount.
                for (iBit = 1; iOwner >> iBit > 0; iBit++) {}
                iBit -= 2;
                actionMask = timers[iBit] != 0 ? 5 : 5;
            } else {
                actionMask = 5;
            }
        }
        if (bHud == true) {
            // This gives the direction of the pending scroll in edgeMask's bits, along the larger
            // gap. An equal gap counts as horizontal, and no gap gives 0.
            difficulty = targetScrollX == scrollX && targetScrollY == scrollY ? (byte) 0
                    : (Math.abs(targetScrollX - scrollX) >= Math.abs(targetScrollY - scrollY) ? (targetScrollX <= scrollX ? (byte) 4 : (byte) 8)
                    : (targetScrollY <= scrollY ? (byte) 1 : (byte) 2));
        }
    }

}
