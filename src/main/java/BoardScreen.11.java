import java.util.Random;

/** Core gameplay screen including board generation. */
public final class BoardScreen {

    private static Random random = new Random();

    private static int screenWidth;
    private static int screenHeight;

    private static byte gameMode;

    private static byte[] modeOptions = new byte[4];

    private static int scrollOffset = 0;

    private static int counter;

    private static short[] cloudWidths, cloudHeights;
    private static int[] enemyX, enemyY;
    private static byte[] enemyType;
    private static int[] enemyVelocity;
    private static short enemyCount;
    private static byte battleRound;
    private static int cursorX, cursorY;
    private static int[] dirDeltaX;
    private static int[] dirDeltaY;
    private static byte direction;
    private static short altTarget;
    private static short buildTimerB;
    private static short secondaryTimer;
    private static byte roundState;
    private static byte minLevel;
    private static byte maxLevel;

    private static byte rowStride;
    /**
     * Per-row horizontal position of column 0, in cells. After generation it is shifted so the
     * smallest value is 0.
     */
    private static short[] cellValues;
    /**
     * Per-row index of the right-edge column. The left edge is always column 0.
     */
    private static byte[] bottomRow2;
    /**
     * Flat per-cell flags, indexed as row * rowStride + col. Bits 0-1 of an edge cell hold its
     * edge code (1, 2 or 3), bit 4 marks a placed obstacle, and bits 8 to 128 are set alongside
     * it.
     */
    private static short[] cellFlags;
    private static short cellCount;
    private static short sceneHeight;
    private static byte phaseFlag;
    private static short visibleColumns;
    private static short chunksX;
    private static short chunksY;

    private static int baseX;
    private static int sceneLimit;

    private static short baseIndex;
    private static short minColumn;
    private static short currentColumn;
    private static int leftX;
    private static int endX;

    private static short[] markerXs;
    private static short[] markerYs;
    private static int markerStart;
    private static int markerEnd;
    private static short linkCount;

    private static short animFrame2;
    private static byte effectCount;
    private static short[] blockXs;
    private static short[] blockYs;
    private static short displayMaxCost;
    private static byte flagC;
    private static byte actionFlag;
    private static int pendingBonus;
    private static byte bonusPhase;
    private static short level;
    private static int levelTimer;
    private static byte helpEnabled = (byte) 1;
    private static String helpText;
    private static int helpFlags;
    private static int helpFlag;
    private static byte readyFlag;
    private static short[] enemySceneHeights;

    /**
     * Builds a new board: picks size and difficulty parameters, carves a lane of rows with
     * slanting edges, places obstacles in groups, then sets up the camera, side markers, cursor
     * and background sprites. Everything is held in static fields, so each call overwrites the
     * previous board.
     */
    private static void generateLevel() {
        int evenProb = 0;
        int oddProb = 0;
        // In this mode each call advances one level. For example, level 3 gives 55 + 15 = 70 rows.
        if (gameMode == 1) {
            ++level;
            int thisLevel = level;
            cellCount = (short) (55 + thisLevel * 5);
            if (level > 6) {
                sceneHeight = (short) 6;
                // Falls by one per level after 6 and never drops below 1. For example, level 10
                // gives 16 and level 30 gives 1.
                displayMaxCost = (short) Math.max(1, 20 - (level - 6));
                byte min;
                byte max;
                if (level % 2 == 0) {
                    min = (byte) 2;
                    max = (byte) 5;
                } else {
                    min = (byte) 1;
                    max = (byte) 4;
                }

                minLevel = min;
                maxLevel = max;
            } else {
                // Levels 1-2 give 4, levels 3-4 give 5 and levels 5-6 give 6. So sceneHeight stays
                // within 4..6, which keeps the index into delta valid.
                sceneHeight = (short) (4 + (thisLevel - 1) / 2);
                displayMaxCost = (short) 20;
                minLevel = (byte) 1;
                maxLevel = (byte) 4;
            }

            // There are eight directions, clockwise from +x, with y growing downward. Diagonals
            // move sceneHeight on each axis, and straight moves use delta. For example, height 5
            // gives {7, 5, 0, -5, -7, -5, 0, 5}, the same table as fixed difficulty 2.
            byte[] delta = new byte[]{6, 7, 8};
            dirDeltaX = new int[]{delta[sceneHeight - 4], sceneHeight, 0, -sceneHeight, -delta[sceneHeight - 4], -sceneHeight, 0, sceneHeight};
            dirDeltaY = new int[]{0, -sceneHeight, -delta[sceneHeight - 4], -sceneHeight, 0, sceneHeight, delta[sceneHeight - 4], sceneHeight};
            evenProb = 7;
            oddProb = 5;
        } else {
            // Fixed parameters per selected difficulty
            switch ((int) (modeOptions[0])) {
                case 0:
                    cellCount = (short) 60;
                    sceneHeight = (short) 4;
                    dirDeltaX = new int[]{6, 4, 0, -4, -6, -4, 0, 4};
                    dirDeltaY = new int[]{0, -4, -6, -4, 0, 4, 6, 4};
                    minLevel = (byte) 3;
                    maxLevel = (byte) 5;
                    evenProb = 6;
                    oddProb = 4;
                    displayMaxCost = (short) 15;
                    break;
                case 1:
                    cellCount = (short) 70;
                    sceneHeight = (short) 4;
                    dirDeltaX = new int[]{6, 4, 0, -4, -6, -4, 0, 4};
                    dirDeltaY = new int[]{0, -4, -6, -4, 0, 4, 6, 4};
                    minLevel = (byte) 1;
                    maxLevel = (byte) 4;
                    evenProb = 5;
                    oddProb = 4;
                    displayMaxCost = (short) 15;
                    break;
                case 2:
                    cellCount = (short) 80;
                    sceneHeight = (short) 5;
                    dirDeltaX = new int[]{7, 5, 0, -5, -7, -5, 0, 5};
                    dirDeltaY = new int[]{0, -5, -7, -5, 0, 5, 7, 5};
                    minLevel = (byte) 2;
                    maxLevel = (byte) 5;
                    evenProb = 7;
                    oddProb = 5;
                    displayMaxCost = (short) 25;
                    break;
                case 3:
                    cellCount = (short) 90;
                    sceneHeight = (short) 6;
                    dirDeltaX = new int[]{8, 6, 0, -6, -8, -6, 0, 6};
                    dirDeltaY = new int[]{0, -6, -8, -6, 0, 6, 8, 6};
                    minLevel = (byte) 1;
                    maxLevel = (byte) 4;
                    evenProb = 8;
                    oddProb = 6;
                    displayMaxCost = (short) 25;
                    break;
                default:
                    break;
            }
        }

        altTarget = displayMaxCost;
        // Columns run from 0 to bottomRow2[row] inclusive. The opening rows use bottomRow2 =
        // startWidth + 1, which is at most maxLevel + 1, so each row needs maxLevel + 2 slots.
        rowStride = (byte) (maxLevel + 2);
        cellFlags = new short[cellCount * rowStride];

        int k;
        int n;
        for (k = 0; k < cellCount * rowStride; ++k) {
            cellFlags[k] = 0;
        }

        byte[] laneWidths = new byte[cellCount];
        bottomRow2 = new byte[cellCount];
        cellValues = new short[cellCount];
        // Uniform in [minLevel, maxLevel]. For example, min 1 and max 4 gives 1 + (0..3).
        byte startWidth = (byte) (Math.abs(random.nextInt()) % (maxLevel - minLevel + 1) + minLevel);

        // The first four rows are straight (both edge codes 3) at offset 0, and they seed the n -
        // 1 lookups below. This relies on cellCount being at least 4.
        for (n = 0; n < 4; ++n) {
            laneWidths[n] = startWidth;
            bottomRow2[n] = (byte) (startWidth + 1);
            cellValues[n] = (short) 0;
            cellFlags[n * rowStride] = 3;
            cellFlags[n * rowStride + bottomRow2[n]] = 3;
        }

        short crossroadsRow = 0;

        // trend: 1 = widen, 2 = narrow, 3 = straight
        int trend;
        // As edge codes, 1 slants an edge left (the left edge widens, the right edge narrows), 2
        // slants it right, and 3 keeps it straight. When both edges follow trend 1 or 2, the lane
        // drifts sideways at constant width.
        for (trend = 3; n < cellCount; ++n) {
            short nextRun;
            // crossroadsRow counts rows since the last trend change. A change needs a roll above
            // 2, so the first three rows after a change can never switch. After that the chance is
            // (r - 2) / (r + 1): for example, r = 3 gives 1/4 and r = 5 gives 1/2. A change always
            // picks a different trend.
            if (Math.abs(random.nextInt()) % (1 + crossroadsRow) > 2) {
                switch (trend) {
                    case 1:
                        if (random.nextInt() % 2 == 0) {
                            trend = 3;
                        } else {
                            trend = 2;
                        }

                        nextRun = 0;
                        break;
                    case 2:
                        if (random.nextInt() % 2 == 0) {
                            trend = 1;
                        } else {
                            trend = 3;
                        }

                        nextRun = 0;
                        break;
                    case 3:
                        if (random.nextInt() % 2 == 0) {
                            trend = 1;
                        } else {
                            trend = 2;
                        }

                        nextRun = 0;
                    default:
                        nextRun = 0;
                }
            } else {
                nextRun = (short) (crossroadsRow + 1);
            }

            crossroadsRow = nextRun;
            // Each edge independently deviates with about a 1/3 chance. Under a straight trend it
            // picks a slant; otherwise it goes straight.
            int leftShift = random.nextInt() % 3 == 0 ? (trend == 3 ? (random.nextInt() % 2 == 0 ? 1 : 2) : 3) : trend;
            int rightShift = random.nextInt() % 3 == 0 ? (trend == 3 ? (random.nextInt() % 2 == 0 ? 1 : 2) : 3) : trend;
            laneWidths[n] = laneWidths[n - 1];
            bottomRow2[n] = bottomRow2[n - 1];
            cellValues[n] = cellValues[n - 1];
            if (leftShift == 1) {
                ++laneWidths[n];
            } else if (leftShift == 2) {
                --laneWidths[n];
            }

            if (rightShift == 1) {
                --laneWidths[n];
            } else if (rightShift == 2) {
                ++laneWidths[n];
            }

            int roll;
            // Every width correction below is paired with rewriting the edge code that caused it.
            // The codes, not laneWidths, drive the offsets and flags written after this block, so
            // the two must stay consistent. When both edges narrowed, the width is restored and
            // each edge is re-rolled to straight or widening, or only one narrowing edge is
            // replaced.
            if (laneWidths[n] < minLevel) {
                if (leftShift != trend && rightShift != trend) {
                    if (minLevel - laneWidths[n] == 2) {
                        laneWidths[n] = (byte) (laneWidths[n] + 2);
                        if (random.nextInt() % 2 == 0) {
                            leftShift = 3;
                        } else {
                            leftShift = 1;
                            ++laneWidths[n];
                        }

                        if (random.nextInt() % 2 != 0) {
                            rightShift = 2;
                            ++laneWidths[n];
                        } else {
                            rightShift = 3;
                        }
                    } else {
                        ++laneWidths[n];
                        roll = Math.abs(random.nextInt()) % 4;
                        switch (roll) {
                            case 0:
                                leftShift = 3;
                                break;
                            case 1:
                                leftShift = 1;
                                ++laneWidths[n];
                                break;
                            case 2:
                                rightShift = 3;
                                break;
                            case 3:
                                rightShift = 2;
                                ++laneWidths[n];
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    ++laneWidths[n];
                    if (leftShift != trend) {
                        if (trend == 3) {
                            if (random.nextInt() % 2 == 0) {
                                leftShift = 3;
                            } else {
                                leftShift = 1;
                                ++laneWidths[n];
                            }
                        } else {
                            leftShift = trend;
                        }
                    } else if (trend == 3) {
                        if (random.nextInt() % 2 != 0) {
                            rightShift = 2;
                            ++laneWidths[n];
                        } else {
                            rightShift = 3;
                        }
                    } else {
                        rightShift = trend;
                    }
                }
            } else if (laneWidths[n] > maxLevel) {
                if (leftShift != trend && rightShift != trend) {
                    if (laneWidths[n] - maxLevel == 2) {
                        laneWidths[n] = (byte) (laneWidths[n] - 2);
                        if (random.nextInt() % 2 == 0) {
                            leftShift = 3;
                        } else {
                            leftShift = 2;
                            --laneWidths[n];
                        }

                        if (random.nextInt() % 2 != 0) {
                            rightShift = 1;
                            --laneWidths[n];
                        } else {
                            rightShift = 3;
                        }
                    } else {
                        --laneWidths[n];
                        roll = Math.abs(random.nextInt()) % 4;
                        switch (roll) {
                            case 0:
                                leftShift = 3;
                                break;
                            case 1:
                                leftShift = 2;
                                --laneWidths[n];
                                break;
                            case 2:
                                rightShift = 3;
                                break;
                            case 3:
                                rightShift = 1;
                                --laneWidths[n];
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    --laneWidths[n];
                    if (leftShift != trend) {
                        if (trend == 3) {
                            if (random.nextInt() % 2 == 0) {
                                leftShift = 3;
                            } else {
                                leftShift = 2;
                                --laneWidths[n];
                            }
                        } else {
                            leftShift = trend;
                        }
                    } else if (trend == 3) {
                        if (random.nextInt() % 2 != 0) {
                            rightShift = 1;
                            --laneWidths[n];
                        } else {
                            rightShift = 3;
                        }
                    } else {
                        rightShift = trend;
                    }
                }
            }

            // A left slant in the previous row shifts column 0 one cell left and adds a column,
            // unless this row slants right, in which case they cancel. A right slant alone does
            // the reverse.
            if (cellFlags[(n - 1) * rowStride] == 1) {
                if (leftShift != 2) {
                    ++bottomRow2[n];
                    --cellValues[n];
                }
            } else if (leftShift == 2) {
                --bottomRow2[n];
                ++cellValues[n];
            }

            // This is the same rule for the right edge, without touching the offset: a previous
            // right slant adds a column unless this row slants left.
            if (cellFlags[(n - 1) * rowStride + bottomRow2[n - 1]] == 2) {
                if (rightShift != 1) {
                    ++bottomRow2[n];
                }
            } else if (rightShift == 1) {
                --bottomRow2[n];
            }

            cellFlags[n * rowStride] = (short) leftShift;
            cellFlags[n * rowStride + bottomRow2[n]] = (short) rightShift;
        }

        short minValue = (short) 0;

        for (int idx = 0; idx < cellCount; ++idx) {
            if (cellValues[idx] < minValue) {
                minValue = cellValues[idx];
            }
        }

        // Offsets can go negative while carving. Shifting by -min makes the smallest 0; for
        // example, {0, -1, -2, -1} becomes {2, 1, 0, 1}.
        n = -minValue;

        int row;
        for (row = 0; row < cellCount; ++row) {
            cellValues[row] = (short) (cellValues[row] + n);
        }

        // Per-column state carried from row to row. prevOpen is the previous row's copy and is
        // read through the offset difference between the rows.
        byte[] openCells = new byte[rowStride];
        byte[] prevOpen = new byte[rowStride];
        int groupPos = 0;
        short placedInGroup = 0;

        for (row = 0; row < rowStride; ++row) {
            openCells[row] = (byte) 1;
        }

        int col;
        for (row = 4; row < cellCount; ++row) {
            for (col = 0; col <= bottomRow2[row - 1]; ++col) {
                prevOpen[col] = openCells[col];
            }

            // An edge column starts with bit 1 only for the slant code tested here (left 1, right
            // 2). Interior columns always start with bit 1.
            if (cellFlags[row * rowStride] == 1) {
                openCells[0] = (byte) 1;
            } else {
                openCells[0] = (byte) 0;
            }

            for (col = 1; col < bottomRow2[row]; ++col) {
                openCells[col] = (byte) 1;
            }

            if (cellFlags[row * rowStride + bottomRow2[row]] == 2) {
                openCells[bottomRow2[row]] = (byte) 1;
            } else {
                openCells[bottomRow2[row]] = (byte) 0;
            }

            // Rows are taken in groups of evenProb, and at most oddProb obstacles are placed per
            // group.
            if (groupPos >= evenProb) {
                groupPos = 0;
                placedInGroup = 0;
            }

            ++groupPos;
            if (placedInGroup < oddProb && (laneWidths[row] > 1 || laneWidths[row - 1] > 1)) {
                // Chance 1/spread, where spread is the rows left in the group minus the placements
                // still allowed. For example, 7 and 5 at the first row gives spread 2. Once rows
                // left do not exceed placements left, spread is 1 and placement is certain.
                int spread = Math.max(1, evenProb - groupPos + 1 - (oddProb - placedInGroup));
                if (Math.abs(random.nextInt()) % spread == 0) {
                    int cell;
                    // col is the previous-row column directly below cell. It starts one further in
                    // when column 0 is not code 2.
                    if (cellFlags[row * rowStride] == 2) {
                        cell = 0;
                        col = cellValues[row] - cellValues[row - 1];
                    } else {
                        cell = 1;
                        col = cellValues[row] - cellValues[row - 1] + 1;
                    }

                    byte lastCell;
                    if (cellFlags[row * rowStride + bottomRow2[row]] == 1) {
                        lastCell = bottomRow2[row];
                    } else {
                        lastCell = (byte) (bottomRow2[row] - 1);
                    }

                    // Bit 2 marks cells whose aligned previous-row cell still had bit 1.
                    while (cell <= lastCell) {
                        if ((prevOpen[col] & 1) != 0) {
                            openCells[cell] = (byte) (openCells[cell] | 2);
                        }

                        ++cell;
                        ++col;
                    }

                    // Searches from a random column, first one way and then the other. The loop
                    // continues only while quota remains, both widths are at least 3, and a roll
                    // succeeds. For example, 3 rows left with 2 placements left gives 2 / 3 = 0,
                    // so the roll must be 0: a 1/3 chance.
                    do {
                        lastCell = (byte) (Math.abs(random.nextInt()) % (bottomRow2[row] + 1));
                        boolean found = false;
                        if (random.nextInt() % 2 == 0) {
                            for (cell = lastCell; cell <= bottomRow2[row]; ++cell) {
                                if (isEnclosedCell(openCells, row, cell)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (cell > bottomRow2[row]) {
                                for (cell = lastCell; cell >= 0; --cell) {
                                    if (isEnclosedCell(openCells, row, cell)) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (cell = lastCell; cell >= 0; --cell) {
                                if (isEnclosedCell(openCells, row, cell)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (cell < 0) {
                                for (cell = lastCell; cell <= bottomRow2[row]; ++cell) {
                                    if (isEnclosedCell(openCells, row, cell)) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // No eligible cell is left in this row, so placement stops without using
                        // the quota.
                        if (!found) {
                            break;
                        }

                        cellFlags[row * rowStride + cell] = (short) (cellFlags[row * rowStride + cell] | 4);
                        ++placedInGroup;
                        // Edge cells get fixed extra bits that depend on edge code and column.
                        // Interior cells get a random choice of 16 or 32 or neither, 64 or 128 or
                        // neither, and 8 with half chance.
                        if ((cellFlags[row * rowStride + cell] & 1) == 1) {
                            if (cell == 0) {
                                cellFlags[row * rowStride + cell] = (short) (cellFlags[row * rowStride + cell] | 40);
                            } else {
                                cellFlags[row * rowStride + cell] = (short) (cellFlags[row * rowStride + cell] | 136);
                            }
                        } else if ((cellFlags[row * rowStride + cell] & 2) == 2) {
                            if (cell == 0) {
                                cellFlags[row * rowStride + cell] = (short) (cellFlags[row * rowStride + cell] | 168);
                            } else {
                                cellFlags[row * rowStride + cell] = (short) (cellFlags[row * rowStride + cell] | 8);
                            }
                        } else {
                            switch (Math.abs(random.nextInt()) % 3) {
                                case 0:
                                    cellFlags[row * rowStride + cell] = (short) (cellFlags[row * rowStride + cell] | 16);
                                    break;
                                case 1:
                                    cellFlags[row * rowStride + cell] = (short) (cellFlags[row * rowStride + cell] | 32);
                            }

                            switch (Math.abs(random.nextInt()) % 3) {
                                case 0:
                                    cellFlags[row * rowStride + cell] = (short) (cellFlags[row * rowStride + cell] | 64);
                                    break;
                                case 1:
                                    cellFlags[row * rowStride + cell] = (short) (cellFlags[row * rowStride + cell] | 128);
                            }

                            if (random.nextInt() % 2 == 0) {
                                cellFlags[row * rowStride + cell] = (short) (cellFlags[row * rowStride + cell] | 8);
                            }
                        }

                        boolean blocked = false;
                        boolean scanned = false;

                        // Runs of nonzero cells are separated by zero cells, and both flags reset
                        // at each zero. Bit 1 is cleared on cells before the first bit-2 cell of
                        // their run, unless the look-ahead sets blocked.
                        for (col = 0; col <= bottomRow2[row]; ++col) {
                            if (openCells[col] == 0) {
                                blocked = false;
                                scanned = false;
                            } else {
                                if ((openCells[col] & 2) != 0) {
                                    blocked = true;
                                }

                                if ((openCells[col] & 1) != 0) {
                                    if (!blocked && !scanned) {
                                        scanned = true;

                                        for (int next = col + 1; next <= bottomRow2[row]; ++next) {
                                            if (openCells[next] == 0 && (openCells[next] & 2) != 0) {
                                                blocked = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!blocked) {
                                        openCells[col] = (byte) (openCells[col] ^ 1);
                                    }
                                }
                            }
                        }
                    } while (oddProb - placedInGroup > 0 && laneWidths[row] - 1 > 1 && laneWidths[row - 1] - 1 > 1 && Math.abs(random.nextInt()) % (evenProb - groupPos + 1) <= (oddProb - placedInGroup) / (evenProb - groupPos + 1));
                }
            }
        }

        scrollOffset = 0;
        // Rounds up. For example, width 240 gives 2 chunks.
        chunksX = (short) (screenWidth / 150);
        if (screenWidth % 150 > 0) {
            ++chunksX;
        }

        chunksY = (short) (screenHeight / 85);
        if (screenHeight % 85 > 0) {
            ++chunksY;
        }

        // Rows are 63 px high; row 0 is at the bottom and baseIndex is the top visible row. For
        // example, height 320 gives 6 rows, baseIndex 5 and sceneLimit 5 - 63 = -58, so the top
        // row starts 58 px above the screen.
        visibleColumns = (short) (screenHeight / 63);
        if (screenHeight % 63 == 0) {
            sceneLimit = 0;
            baseIndex = (short) (visibleColumns - 1);
        } else {
            baseIndex = visibleColumns;
            ++visibleColumns;
            sceneLimit = screenHeight % 63 - 63;
        }

        minColumn = baseIndex;
        // The middle visible row: 6 and 5 rows both give 2. Reading currentColumn + 1 needs
        // cellCount above that.
        currentColumn = (short) (visibleColumns / 2 + visibleColumns % 2 - 1);
        // leftX centres row currentColumn. endX centres the next row, corrected by the offset
        // difference so both rows share one grid.
        leftX = (screenWidth - (bottomRow2[currentColumn] + 1) * 63) / 2;
        if (cellValues[currentColumn] == cellValues[currentColumn + 1]) {
            endX = (screenWidth - (bottomRow2[currentColumn + 1] + 1) * 63) / 2;
        } else {
            endX = (screenWidth - (bottomRow2[currentColumn + 1] + 1) * 63) / 2 + (cellValues[currentColumn] - cellValues[currentColumn + 1]) * 63;
        }

        // Interpolates from leftX toward endX by (63 + sceneLimit) / 63. sceneLimit -58 moves 5/63
        // of the way, and sceneLimit 0 lands on endX.
        baseX = leftX + (63 + sceneLimit) * (endX - leftX) / 63;
        markerXs = new short[4];
        markerYs = new short[4];
        markerStart = 0;
        markerEnd = -1;
        linkCount = 0;

        // At most four side markers are placed in total across the visible rows, each side with
        // half chance. Their y is the row's screen top.
        for (col = 0; col <= baseIndex; ++col) {
            if (linkCount < 4 && random.nextInt() % 2 == 0) {
                ++linkCount;
                ++markerEnd;
                if (markerEnd >= markerYs.length) {
                    markerEnd = 0;
                }

                markerYs[markerEnd] = (short) (sceneLimit + (baseIndex - col) * 63);
                // Just left of the row's column 0, moved 58 px inward for a straight edge. It is
                // scattered further left by up to the row's side margin beyond 62 px, plus 31.
                int markerX = baseX + (cellValues[col] - cellValues[currentColumn]) * 63 - 62;
                int margin = 0;
                if ((cellFlags[col * rowStride] & 3) == 3) {
                    markerX += 58;
                    margin += 58;
                }

                margin += (screenWidth - (bottomRow2[col] + 1) * 63) / 2;
                if ((margin -= 62) > 0) {
                    markerXs[markerEnd] = (short) (markerX - Math.abs(random.nextInt()) % (margin + 31));
                } else {
                    markerXs[markerEnd] = (short) (markerX - Math.abs(random.nextInt()) % 31);
                }
            }

            if (linkCount < 4 && random.nextInt() % 2 == 0) {
                ++linkCount;
                ++markerEnd;
                if (markerEnd >= markerYs.length) {
                    markerEnd = 0;
                }

                markerYs[markerEnd] = (short) (sceneLimit + (baseIndex - col) * 63);
                // This mirrors the left-side case, just past the row's right-edge column.
                int markerX = baseX + (cellValues[col] - cellValues[currentColumn] + bottomRow2[col] + 1) * 63;
                int margin = 0;
                if ((cellFlags[col * rowStride + bottomRow2[col]] & 3) == 3) {
                    markerX -= 58;
                    margin += 58;
                }

                margin += (screenWidth - (bottomRow2[col] + 1) * 63) / 2;
                if ((margin -= 62) > 0) {
                    markerXs[markerEnd] = (short) (markerX + Math.abs(random.nextInt()) % (margin + 31));
                } else {
                    markerXs[markerEnd] = (short) (markerX + Math.abs(random.nextInt()) % 31);
                }
            }
        }

        // Horizontally centred 42 px wide, 84 px above the bottom.
        int pos = (screenWidth - 42) / 2;
        cursorX = pos;
        pos = screenHeight - 84;
        cursorY = pos;
        animFrame2 = 0;
        // Direction 2 is the straight-up entry: dx 0, dy -delta.
        direction = (byte) 2;
        phaseFlag = (byte) 0;
        effectCount = 0;
        blockXs = new short[6];
        blockYs = new short[6];
        actionFlag = 0;
        flagC = (byte) 0;
        roundState = (byte) 0;
        // '耀' is the char 0x8000. Help is shown only in mode 0, only when help is enabled, and
        // only while that bit is clear in helpFlags.
        if (gameMode == 0 && helpEnabled == 1 && (helpFlags & '耀') == 0) {
            readyFlag = 1;
            helpText = TextResources.getText("route_mini_help");
            helpFlag = '耀';
        }

        loadImages3();
        // The cloud size tables indexed below are read only after loadImages3 returns.
        enemyX = new int[7];
        enemyY = new int[7];
        enemyType = new byte[7];
        enemyVelocity = new int[7];
        enemySceneHeights = new short[7];
        enemyCount = 0;

        // Seven slots, each active with half chance. Active types are 0-2; type 3 marks an empty
        // slot. Speed is 1-3 with a random sign.
        for (int slot = 0; slot < 7; ++slot) {
            if (random.nextInt() % 2 == 0) {
                ++enemyCount;
                enemyType[slot] = (byte) (Math.abs(random.nextInt()) % 3);
                enemyVelocity[slot] = Math.abs(random.nextInt()) % 3 + 1;
                if (random.nextInt() % 2 == 0) {
                    enemyVelocity[slot] *= -1;
                }

                // The range is from -(w - 1) to screenWidth - 1, so at least one pixel of the
                // sprite is on screen. y follows the same rule with height.
                enemyX[slot] = Math.abs(random.nextInt()) % (screenWidth + cloudWidths[enemyType[slot]] - 1) - (cloudWidths[enemyType[slot]] - 1);
                enemyY[slot] = Math.abs(random.nextInt()) % (screenHeight + cloudHeights[enemyType[slot]] - 1) - (cloudHeights[enemyType[slot]] - 1);
                enemySceneHeights[slot] = (short) sceneHeight;
            } else {
                enemyType[slot] = (byte) 3;
            }
        }

        pendingBonus = 0;
        bonusPhase = 0;
        GameClock.reset(levelTimer, 0);
        battleRound = (byte) 0;
        // Clears key state only after the pause, so presses made during generation or the pause
        // are dropped.
        sleepBriefly();
        KeyMap.pressedKeys = 0;
    }

}
