import java.util.Random;
import javax.microedition.lcdui.Image;

// Game board screen: map state, CPU turns and the per-frame animation of
// panels, message ticker, map scrolling and clouds.
public final class BoardScreen {
    private static Random rand = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int settingPercent = 100;
    private static byte[] playerLevels = new byte[4];
    private static int[] playerMoney;
    private static short[] tileStrength;
    private static short[] homeTiles;
    private static byte[] tileFlags;
    private static byte[] tileTypes;
    private static int[] cpuAttitudes;
    private static short[] cpuUpgradePoints;
    private static byte[] cpuUpgradeDelays;
    private static short[] levelThresholds;
    private static byte[] playerStates;
    private static short[] extraValues;
    private static short unitCost;
    private static short attackUnitCost;
    private static byte currentPlayer;
    private static Image panelImage;
    private static Image sceneImage;
    private static int backgroundOffsetX = 0;
    private static int backgroundOffsetY = 0;
    private static short panelY;
    private static int backgroundSpeed;
    private static int auxCounter;
    private static short cursorTile;
    private static byte scrollDirection;
    private static int viewX;
    private static int viewY;
    private static int targetViewX;
    private static int targetViewY;
    private static short tileWidth;
    private static short tileHeight;
    private static byte eventFlag;
    private static Image textureImage;
    private static byte attackStage = 0;
    private static short aimX;
    private static short aimY;
    private static short aimTargetX;
    private static short aimTargetY;
    private static short aimBaseX;
    private static short aimBaseY;
    private static byte cpuPassing;
    private static String message;
    private static int messageOffset;
    private static byte showMessage;
    private static short panelLeft;
    private static short barY;
    private static short slideSpeed;
    private static byte slidePhase;
    private static byte flashFlag;
    private static short flashTimer;
    private static short[] cloudWidths;
    private static short[] cloudHeights;
    private static int[] cloudX;
    private static int[] cloudY;
    private static byte[] cloudTypes;
    private static int[] cloudSpeeds;
    private static short cloudCount;
    private static short stateCounter;
    private static byte actionStep;
    private static byte phase;
    private static int redrawFlags;
    private static byte updatePending;
    private static int auxValue;
    private static byte mapColumns;
    private static byte mapRows;
    private static byte lastPlayerIndex;
    private static short defaultStrength;
    private static short spareValue;
    private static short spareLimit;
    private static short spareCount;
    private static short attackStrength;
    private static short cpuDelay;
    private static Image textPanelImage;
    private static Image smallBoardImage;
    private static byte inputLock = 0;
    private static byte[] cpuNameIds;

    // Moves on to the next active CPU player, reinforces its tiles and picks
    // its action (upgrade, fortify, claim, attack or pass). When no CPU player
    // is left, control returns to the human player.
    private static void cpuTurn() {
        // This skips players whose state is zero or below. Once past lastPlayerIndex no CPU
        // remains, and control falls to the human reset at the end.
        do {
            currentPlayer++;
        } while (currentPlayer <= lastPlayerIndex && playerStates[currentPlayer] <= 0);
        // The old message is dropped before disposeMemory so the reference is not held while
        // memory is released.
        message = null;
        disposeMemory();
        if (currentPlayer <= lastPlayerIndex) {
            actionStep = 0;
            redrawFlags = 0;
            message = TextResources.getText(new StringBuffer().append("cpu_name").append(cpuNameIds[currentPlayer]).toString());
            messageOffset = panelLeft + 220 - 7;
            showMessage = 1;
            cpuPassing = 0;
            GraphicsUtil.setMeasuring(true);
            // The ticker starts at panelLeft + 213 and counts as gone once its right end is left
            // of panelLeft + 7. That is a run of 206 plus the text width at 10 pixels per frame,
            // so a 94-pixel name gives a delay of (206 + 94) / 10 = 30 frames.
            cpuDelay = (short) ((206 + GraphicsUtil.measureText(null, message)) / 10);
            GraphicsUtil.setMeasuring(false);
            // With money above zero, the home tile is bought up to a strength of at least 30 to
            // 32, charged unitCost per added point. Setting bit 1 keeps the loop below from
            // touching it again this turn.
            if (playerMoney[currentPlayer] > 0 && (tileFlags[homeTiles[currentPlayer]] & 1) == 0) {
                short strength = (short) Math.max(tileStrength[homeTiles[currentPlayer]], 30 + Math.abs(rand.nextInt()) % 3);
                playerMoney[currentPlayer] -= (strength - tileStrength[homeTiles[currentPlayer]]) * unitCost;
                tileStrength[homeTiles[currentPlayer]] = strength;
                tileFlags[homeTiles[currentPlayer]] |= 1;
            }
            // Reinforce owned tiles, walking the map forwards or backwards at random
            int start;
            int step;
            // nextInt may be negative, so % 2 yields -1, 0 or 1 and the test holds about half the
            // time. The walk order matters because money can fall below zero partway through, and
            // tiles reached after that take the unpaid branch.
            if (rand.nextInt() % 2 == 0) {
                start = 0;
                step = 1;
            } else {
                start = mapColumns * mapRows - 1;
                step = -1;
            }
            // Testing both bounds lets one condition serve either walk direction.
            for (int tile = start; tile >= 0 && tile < mapColumns * mapRows; tile += step) {
                // Ownership is the bit 8 << player: 8 for the human at index 0, then 16, 32 and 64
                // for CPU players 1 to 3.
                if ((tileFlags[tile] & 8 << currentPlayer) != 0 && (tileFlags[tile] & 1) == 0) {
                    if (playerMoney[currentPlayer] >= 0) {
                        // Paid reinforcement raises type 5 tiles to at least 30 to 32 and bit-2
                        // tiles to at least 8 to 10, and sets other tiles to defaultStrength. The
                        // strength change times unitCost comes off the player's money.
                        short strength = tileTypes[tile] == 5 ? (short) Math.max(tileStrength[tile], 30 + Math.abs(rand.nextInt()) % 3)
                                : (tileFlags[tile] & 2) != 0 ? (short) Math.max(tileStrength[tile], 8 + Math.abs(rand.nextInt()) % 3) : defaultStrength;
                        playerMoney[currentPlayer] -= (strength - tileStrength[tile]) * unitCost;
                        tileStrength[tile] = strength;
                    } else {
                        // In debt the strength rises with no charge, and type 5 and bit-2 tiles
                        // are left without bit 1.
                        if (tileTypes[tile] == 5) {
                            tileStrength[tile] = (short) Math.max(tileStrength[tile], 8 + Math.abs(rand.nextInt()) % 3);
                            continue;
                        }
                        tileStrength[tile] = (short) Math.max(tileStrength[tile], defaultStrength);
                        if ((tileFlags[tile] & 2) != 0) {
                            continue;
                        }
                    }
                    tileFlags[tile] |= 1;
                }
            }
            // CPU-only arrays are indexed from 0, while CPU players start at 1. When a delay runs
            // out, the points are set to the level threshold, which satisfies the upgrade test at
            // once.
            if (cpuUpgradeDelays[currentPlayer - 1] > 0) {
                cpuUpgradeDelays[currentPlayer - 1]--;
                if (cpuUpgradeDelays[currentPlayer - 1] <= 0) {
                    cpuUpgradePoints[currentPlayer - 1] = levelThresholds[playerLevels[currentPlayer]];
                }
            }
            // A CPU upgrades its level only below 3, never past the human's level, with enough
            // points and no pending delay.
            if (playerLevels[currentPlayer] < 3 && playerLevels[currentPlayer] <= playerLevels[0]
                    && cpuUpgradePoints[currentPlayer - 1] >= levelThresholds[playerLevels[currentPlayer]]
                    && cpuUpgradeDelays[currentPlayer - 1] <= 0) {
                eventFlag = 5;
                cursorTile = homeTiles[currentPlayer];
                cpuDelay /= 2;
                cpuUpgradePoints[currentPlayer - 1] = 0;
                // A CPU more than one level behind the human gets a delay of 2, 4 or 6 turns.
                // After that the points refill and the next upgrade is due.
                if (playerLevels[currentPlayer] < playerLevels[0] - 1) {
                    cpuUpgradeDelays[currentPlayer - 1] = (byte) ((Math.abs(rand.nextInt()) % 3 + 1) * 2);
                }
            } else {
                int upgradableCount = 0;
                int fortifiableCount = 0;
                int freeCount = 0;
                int targetCount = 0;
                for (int tile = 0; tile < mapColumns * mapRows; tile++) {
                    // A result of zero from "/ 8" means none of the owner bits from 3 upward are
                    // set. Type 6 tiles are never counted as free.
                    if (tileFlags[tile] / 8 == 0 && tileTypes[tile] != 6) {
                        freeCount++;
                    }
                    // Targets are tiles owned by someone else, filtered by attitude: zero takes
                    // any owner, negative only human tiles and positive only CPU tiles.
                    if ((tileFlags[tile] & 8 << currentPlayer) == 0 && tileFlags[tile] / 8 != 0 && (cpuAttitudes[currentPlayer - 1] == 0
                            || cpuAttitudes[currentPlayer - 1] < 0 && (tileFlags[tile] & 8) != 0 || cpuAttitudes[currentPlayer - 1] > 0 && (tileFlags[tile] & 8) == 0)) {
                        targetCount++;
                    }
                    if ((tileFlags[tile] & 8 << currentPlayer) != 0 && tileTypes[tile] != 5) {
                        if ((tileFlags[tile] & 4) == 0) {
                            upgradableCount++;
                        }
                        if ((tileFlags[tile] & 2) == 0) {
                            fortifiableCount++;
                        }
                    }
                }
                // Each pick takes a random value in 1..count and walks the tiles with the same
                // test used for counting, so the pick-th match always exists.
                int matchCount = 0;
                // In debt a CPU only upgrades, else claims a free tile, else passes; it never
                // attacks.
                if (playerMoney[currentPlayer] < 0) {
                    if (upgradableCount > 0) {
                        eventFlag = 0;
                        cpuDelay /= 2;
                        int pick = Math.abs(rand.nextInt()) % upgradableCount + 1;
                        int tile = 0;
                        while (true) {
                            if (tile >= mapColumns * mapRows) {
                                break;
                            }
                            if ((tileFlags[tile] & 8 << currentPlayer) != 0 && tileTypes[tile] != 5 && (tileFlags[tile] & 4) == 0 && ++matchCount == pick) {
                                cursorTile = (short) tile;
                                break;
                            }
                            tile++;
                        }
                    } else if (freeCount > 0) {
                        eventFlag = 2;
                        // Claiming cuts the wait to a third, while the other actions halve it.
                        cpuDelay /= 3;
                        int pick = Math.abs(rand.nextInt()) % freeCount + 1;
                        int tile = 0;
                        while (true) {
                            if (tile >= mapColumns * mapRows) {
                                break;
                            }
                            if (tileFlags[tile] / 8 == 0 && tileTypes[tile] != 6 && ++matchCount == pick) {
                                cursorTile = (short) tile;
                                break;
                            }
                            tile++;
                        }
                    } else {
                        eventFlag = 6;
                        cpuPassing = 1;
                        cursorTile = homeTiles[currentPlayer];
                    }
                } else if (upgradableCount != 0 || fortifiableCount != 0 || freeCount != 0) {
                    // With both choices open, fortifying (eventFlag 1) wins 90 of 100 draws and
                    // upgrading (eventFlag 0) takes the rest.
                    if (upgradableCount > 0 && fortifiableCount > 0) {
                        cpuDelay /= 2;
                        if (Math.abs(rand.nextInt()) % 100 < 90) {
                            eventFlag = 1;
                            int pick = Math.abs(rand.nextInt()) % fortifiableCount + 1;
                            int tile = 0;
                            while (true) {
                                if (tile >= mapColumns * mapRows) {
                                    break;
                                }
                                if ((tileFlags[tile] & 8 << currentPlayer) != 0 && tileTypes[tile] != 5 && (tileFlags[tile] & 2) == 0 && ++matchCount == pick) {
                                    cursorTile = (short) tile;
                                    break;
                                }
                                tile++;
                            }
                        } else {
                            eventFlag = 0;
                            int pick = Math.abs(rand.nextInt()) % upgradableCount + 1;
                            int tile = 0;
                            while (true) {
                                if (tile >= mapColumns * mapRows) {
                                    break;
                                }
                                if ((tileFlags[tile] & 8 << currentPlayer) != 0 && tileTypes[tile] != 5 && (tileFlags[tile] & 4) == 0 && ++matchCount == pick) {
                                    cursorTile = (short) tile;
                                    break;
                                }
                                tile++;
                            }
                        }
                    } else if (upgradableCount > 0) {
                        eventFlag = 0;
                        cpuDelay /= 2;
                        int pick = Math.abs(rand.nextInt()) % upgradableCount + 1;
                        int tile = 0;
                        while (true) {
                            if (tile >= mapColumns * mapRows) {
                                break;
                            }
                            if ((tileFlags[tile] & 8 << currentPlayer) != 0 && tileTypes[tile] != 5 && (tileFlags[tile] & 4) == 0 && ++matchCount == pick) {
                                cursorTile = (short) tile;
                                break;
                            }
                            tile++;
                        }
                    } else if (fortifiableCount > 0) {
                        eventFlag = 1;
                        cpuDelay /= 2;
                        int pick = Math.abs(rand.nextInt()) % fortifiableCount + 1;
                        int tile = 0;
                        while (true) {
                            if (tile >= mapColumns * mapRows) {
                                break;
                            }
                            if ((tileFlags[tile] & 8 << currentPlayer) != 0 && tileTypes[tile] != 5 && (tileFlags[tile] & 2) == 0 && ++matchCount == pick) {
                                cursorTile = (short) tile;
                                break;
                            }
                            tile++;
                        }
                    } else {
                        eventFlag = 2;
                        cpuDelay /= 3;
                        int pick = Math.abs(rand.nextInt()) % freeCount + 1;
                        int tile = 0;
                        while (true) {
                            if (tile >= mapColumns * mapRows) {
                                break;
                            }
                            if (tileFlags[tile] / 8 == 0 && tileTypes[tile] != 6 && ++matchCount == pick) {
                                cursorTile = (short) tile;
                                break;
                            }
                            tile++;
                        }
                    }
                } else if (targetCount > 0 && Math.abs(rand.nextInt()) % 100 < 85) {
                    int pick = Math.abs(rand.nextInt()) % targetCount + 1;
                    int tile = 0;
                    while (true) {
                        if (tile >= mapColumns * mapRows) {
                            break;
                        }
                        if ((tileFlags[tile] & 8 << currentPlayer) == 0 && tileFlags[tile] / 8 != 0 && (cpuAttitudes[currentPlayer - 1] == 0
                                || cpuAttitudes[currentPlayer - 1] < 0 && (tileFlags[tile] & 8) != 0 || cpuAttitudes[currentPlayer - 1] > 0 && (tileFlags[tile] & 8) == 0)
                                && ++matchCount == pick) {
                            cursorTile = (short) tile;
                            attackStage = 0;
                            // Attack strength is 4 to 6 units, paid up front, so 5 units cost 5 *
                            // attackUnitCost.
                            attackStrength = (short) (4 + Math.abs(rand.nextInt()) % 3);
                            playerMoney[currentPlayer] -= attackStrength * attackUnitCost;
                            // Bit 8 marks a tile of the human player
                            if ((tileFlags[tile] & 8) != 0) {
                                // An attack on a human tile keeps the full delay and swaps in the
                                // attack message. Phase 7 then holds without calling updateUnit
                                // while eventFlag is 4.
                                eventFlag = 4;
                                message = null;
                                disposeMemory();
                                message = TextResources.getText("cpu_attack");
                                break;
                            }
                            eventFlag = 3;
                            cpuDelay /= 2;
                            break;
                        }
                        tile++;
                    }
                } else {
                    eventFlag = 6;
                    cpuPassing = 1;
                    cursorTile = homeTiles[currentPlayer];
                }
            }
            // Phase 7 runs the ticker and, after cpuDelay frames, the chosen action.
            phase = 7;
            centerOnCursor();
            return;
        }
        // With no CPU left, play returns to the human at the home tile. Phase 10 slides the bar
        // out (slidePhase 3) and then the panel in.
        currentPlayer = 0;
        showMessage = 0;
        phase = 10;
        slidePhase = 3;
        slideSpeed = 1;
        cursorTile = homeTiles[0];
        centerOnCursor();
        actionStep = 0;
    }

    // Moves the aim marker 4 pixels toward its target; on arrival picks a new
    // random target around the base point.
    private static void moveAim() {
        boolean flag = false;
        // Both differences are nonzero here, so the divisors below are never zero. When either
        // coordinate already matches its target, a new target is drawn instead.
        if (aimX != aimTargetX && aimY != aimTargetY) {
            // The longer axis steps 4 pixels and the other moves in proportion, rounded toward
            // zero. From a gap of 40 by 20, one step moves 4 across and 20 * 4 / 40 = 2 along the
            // other axis.
            if (Math.abs(aimX - aimTargetX) >= Math.abs(aimY - aimTargetY)) {
                if (aimX > aimTargetX) {
                    aimY += (aimTargetY - aimY) * 4 / (aimX - aimTargetX);
                    aimX -= 4;
                    if (aimX <= aimTargetX) {
                        flag = true;
                    }
                } else {
                    aimY += (aimTargetY - aimY) * 4 / (aimTargetX - aimX);
                    aimX += 4;
                    if (aimX >= aimTargetX) {
                        flag = true;
                    }
                }
            } else if (aimY > aimTargetY) {
                aimX += (aimTargetX - aimX) * 4 / (aimY - aimTargetY);
                aimY -= 4;
                if (aimY <= aimTargetY) {
                    flag = true;
                }
            } else {
                aimX += (aimTargetX - aimX) * 4 / (aimTargetY - aimY);
                aimY += 4;
                if (aimY >= aimTargetY) {
                    flag = true;
                }
            }
        } else {
            flag = true;
        }
        if (flag == true) {
            // New targets lie 0 to 169 pixels right of aimBaseX and from 54 above to 63 below
            // aimBaseY.
            aimTargetX = (short) (aimBaseX + Math.abs(rand.nextInt()) % 170);
            aimTargetY = (short) (aimBaseY + Math.abs(rand.nextInt()) % 118 - 54);
        }
    }

    // Advances one frame: panel slides, phase transitions, message ticker,
    // cursor input, map scrolling, background offset and clouds.
    private static void updateFrame() {
        // Nothing happens until updatePending is set, and it is cleared at the end so each request
        // advances exactly one frame.
        if (updatePending == 0) {
            return;
        }
        int scrollDeltaX = 0;
        int scrollDeltaY = 0;
        l1: {
            if (phase == 3) {
                // A plain break leaves the switch and releases the panel images below; break l1
                // skips that.
                switch (slidePhase) {
                    case 1:
                        // The speed grows by 2 each frame (1, 3, 5, ...), so the slide
                        // accelerates.
                        panelY += slideSpeed;
                        if (panelY >= screenHeight) {
                            slidePhase = 2;
                            barY = (short) screenHeight;
                            slideSpeed = 1;
                            break;
                        }
                        slideSpeed += 2;
                        break l1;
                    case 2:
                        barY -= slideSpeed;
                        if (barY <= screenHeight - 50) {
                            barY = (short) (screenHeight - 50);
                            phase = 4;
                            break l1;
                        }
                        slideSpeed += 2;
                        break l1;
                    // slidePhase 6 skips the animation, and the images are released only if the
                    // panel was still on screen.
                    case 6:
                        barY = (short) (screenHeight - 50);
                        phase = 4;
                        if (panelY < screenHeight) {
                            panelY = (short) screenHeight;
                            break;
                        }
                        break l1;
                    default:
                        break l1;
                }
                // The panel has left the screen: release its images
                panelImage = null;
                smallBoardImage = null;
                textPanelImage = null;
                disposeMemory();
                refreshScreen();
            } else if (phase == 11) {
                switch (slidePhase) {
                    case 2:
                        barY -= slideSpeed;
                        if (barY <= screenHeight - 50) {
                            barY = (short) (screenHeight - 50);
                            phase = 12;
                            messageOffset = panelLeft + 220 - 7;
                            buildBattleResultText();
                            showMessage = 1;
                            break;
                        }
                        slideSpeed += 2;
                        break;
                    case 6:
                        barY = (short) (screenHeight - 50);
                        phase = 12;
                        panelY = (short) screenHeight;
                        messageOffset = panelLeft + 220 - 7;
                        buildBattleResultText();
                        showMessage = 1;
                        break;
                    default:
                        break;
                }
            }
        }
        // This is checked before phase 6 so that settling into phase 6 starts the CPU turn in the
        // same frame.
        if (phase == 4) {
            if (triggerRandomEvent() == 1) {
                message = null;
                disposeMemory();
                showEventMessage();
                messageOffset = panelLeft + 220 - 7;
                showMessage = 1;
                phase = 5;
            } else {
                settleResources();
                phase = 6;
                showMessage = 0;
            }
        }
        if (phase == 6) {
            cpuTurn();
        }
        if (phase == 8) {
            if (triggerRandomEvent() == 1) {
                phase = 9;
                // With redrawFlags at 2048 the CPU name is loaded again as the ticker text;
                // cpuTurn resets redrawFlags to 0.
                if (redrawFlags == 2048) {
                    message = null;
                    disposeMemory();
                    message = TextResources.getText(new StringBuffer().append("cpu_name").append(cpuNameIds[currentPlayer]).toString());
                }
                messageOffset = panelLeft + 220 - 7;
            } else {
                settleResources();
                phase = 6;
            }
        }
        l4: {
            if (phase != 5 && phase != 12) {
                if (phase == 9) {
                    if (scrollDirection == 0) {
                        if (eventFlag == 7) {
                            moveAim();
                        }
                        messageOffset -= 10;
                        GraphicsUtil.setMeasuring(true);
                        // The message counts as shown once its right end passes panelLeft + 7.
                        // Only then do effects apply, and the next CPU player runs on the next
                        // frame because the phase 6 check is already past.
                        if (messageOffset + GraphicsUtil.measureText(null, message) < panelLeft + 7) {
                            applyActionEffects();
                            settleResources();
                            phase = 6;
                        }
                        GraphicsUtil.setMeasuring(false);
                    }
                } else if (phase == 7) {
                    if (scrollDirection == 0) {
                        messageOffset -= 10;
                        GraphicsUtil.setMeasuring(true);
                        if (messageOffset + GraphicsUtil.measureText(null, message) < panelLeft + 7) {
                            // A passing CPU goes on to phase 8 after one full ticker run;
                            // otherwise the ticker restarts until the action finishes.
                            if (cpuPassing == 1) {
                                phase = 8;
                            } else {
                                messageOffset = panelLeft + 220 - 7;
                            }
                        }
                        GraphicsUtil.setMeasuring(false);
                        // An attack on a human tile waits here without counting down.
                        if (eventFlag != 4) {
                            if (cpuDelay > 0) {
                                cpuDelay--;
                            } else if (cpuPassing == 0) {
                                updateUnit();
                            }
                        }
                    }
                } else if (phase == 10) {
                    switch (slidePhase) {
                        case 0:
                            panelY -= slideSpeed;
                            if (panelY <= screenHeight - 64) {
                                panelY = (short) (screenHeight - 64);
                                advanceTurn();
                                break l4;
                            }
                            slideSpeed += 2;
                            break l4;
                        case 3:
                            // The bar drops off first. Once it leaves the screen, slidePhase 0
                            // brings the panel up and the scene images are released.
                            barY += slideSpeed;
                            if (barY >= screenHeight) {
                                slidePhase = 0;
                                slideSpeed = 1;
                                break;
                            }
                            slideSpeed += 2;
                            break l4;
                        case 6:
                            // Skipping turns any pending scroll into the instant jump of case 16.
                            if (scrollDirection != 0) {
                                scrollDirection = 16;
                            }
                            panelY = (short) (screenHeight - 64);
                            advanceTurn();
                            if (barY < screenHeight) {
                                break;
                            }
                            break l4;
                        default:
                            break l4;
                    }
                    sceneImage = null;
                    textureImage = null;
                    disposeMemory();
                    refreshScreen();
                } else if (phase == 0 && inputLock == 0 && scrollDirection == 0) {
                    // Cursor movement on the map grid
                    if ((KeyMap.pressedKeys & 4) != 0) {
                        if (cursorTile % mapColumns != 0) {
                            cursorTile--;
                            centerOnCursor();
                            scrollDirection = 4;
                        }
                    } else if ((KeyMap.pressedKeys & 8) != 0) {
                        if (cursorTile % mapColumns != mapColumns - 1) {
                            cursorTile++;
                            centerOnCursor();
                            scrollDirection = 8;
                        }
                    } else if ((KeyMap.pressedKeys & 1) != 0) {
                        if (cursorTile / mapColumns != 0) {
                            cursorTile -= mapColumns;
                            centerOnCursor();
                            scrollDirection = 1;
                        }
                    } else if ((KeyMap.pressedKeys & 2) != 0 && cursorTile / mapColumns != mapRows - 1) {
                        cursorTile += mapColumns;
                        centerOnCursor();
                        scrollDirection = 2;
                    }
                }
            } else {
                // Phases 5 and 12 loop the ticker until another handler changes the phase.
                messageOffset -= 10;
                GraphicsUtil.setMeasuring(true);
                if (messageOffset + GraphicsUtil.measureText(null, message) < panelLeft + 7) {
                    messageOffset = panelLeft + 220 - 7;
                }
                GraphicsUtil.setMeasuring(false);
                if (phase == 5 && eventFlag == 7) {
                    moveAim();
                }
            }
        }
        if (flashTimer > 0) {
            flashTimer--;
            if (flashTimer <= 0) {
                flashFlag = 0;
            }
        }
        // Scroll the map view 51 pixels per frame toward its target
        l6: {
            int remainderY;
            int stepX;
            switch (scrollDirection) {
                case 1:
                    // scrollDelta is the opposite of the view's movement and feeds the background
                    // offset below.
                    scrollDeltaX = -(targetViewX - viewX) * 51 / (viewY - targetViewY);
                    scrollDeltaY = 51;
                    viewX += -scrollDeltaX;
                    viewY -= 51;
                    // On arrival the step is cut by the overshoot and the view is snapped to the
                    // target. With 30 pixels left, viewY ends 21 past the target and scrollDeltaY
                    // = 51 - 21 = 30.
                    if (viewY <= targetViewY) {
                        scrollDeltaX -= targetViewX - viewX;
                        remainderY = 51;
                        break;
                    }
                    break l6;
                case 2:
                    scrollDeltaX = -(targetViewX - viewX) * 51 / (targetViewY - viewY);
                    scrollDeltaY = -51;
                    viewX += -scrollDeltaX;
                    viewY += 51;
                    if (viewY >= targetViewY) {
                        scrollDeltaX -= targetViewX - viewX;
                        remainderY = -51;
                        break;
                    }
                    break l6;
                case 4:
                    scrollDeltaY = -(targetViewY - viewY) * 51 / (viewX - targetViewX);
                    scrollDeltaX = 51;
                    viewY += -scrollDeltaY;
                    viewX -= 51;
                    if (viewX <= targetViewX) {
                        stepX = 51;
                        scrollDeltaX = stepX - (targetViewX - viewX);
                        remainderY = scrollDeltaY;
                        break;
                    }
                    break l6;
                case 8:
                    scrollDeltaY = -(targetViewY - viewY) * 51 / (targetViewX - viewX);
                    scrollDeltaX = -51;
                    viewY += -scrollDeltaY;
                    viewX += 51;
                    if (viewX >= targetViewX) {
                        stepX = -51;
                        scrollDeltaX = stepX - (targetViewX - viewX);
                        remainderY = scrollDeltaY;
                        break;
                    }
                    break l6;
                case 16:
                    // This jumps straight to the target and clears the keys so a held key does not
                    // start another move.
                    scrollDeltaX = viewX - targetViewX;
                    scrollDeltaY = viewY - targetViewY;
                    viewX = targetViewX;
                    viewY = targetViewY;
                    scrollDirection = 0;
                    KeyMap.pressedKeys = 0;
                    break l6;
                default:
                    break l6;
            }
            // This is the shared arrival step for directions 1, 2, 4 and 8.
            scrollDeltaY = remainderY - (targetViewY - viewY);
            viewX = targetViewX;
            viewY = targetViewY;
            scrollDirection = 0;
        }
        // Phase 2 freezes both the background and the clouds.
        if (phase != 2) {
            backgroundOffsetX += backgroundSpeed * 1 + scrollDeltaX;
            backgroundOffsetY += 2 + scrollDeltaY;
            // This keeps the offsets in (-150, 0] and (-85, 0]. On top of the scroll delta, the
            // background drifts backgroundSpeed across and 2 down each frame.
            while (backgroundOffsetX > 0) {
                backgroundOffsetX -= 150;
            }
            while (backgroundOffsetX <= -150) {
                backgroundOffsetX += 150;
            }
            while (backgroundOffsetY > 0) {
                backgroundOffsetY -= 85;
            }
            while (backgroundOffsetY <= -85) {
                backgroundOffsetY += 85;
            }
        }
        if (phase != 2) {
            // Move clouds; a cloud of type 3 is a free slot
            if (cloudCount > 0) {
                // Free slots (type 3) are skipped, and a cloud is freed once it is half a screen
                // beyond either side of the map.
                for (int slot = 0; slot < 90; slot++) {
                    if (cloudTypes[slot] != 3) {
                        cloudX[slot] += cloudSpeeds[slot];
                        if (cloudX[slot] <= -cloudWidths[cloudTypes[slot]] - screenWidth / 2 || cloudX[slot] >= mapColumns * tileWidth + screenWidth / 2) {
                            cloudCount--;
                            cloudTypes[slot] = 3;
                        }
                    }
                }
            }
            // About one frame in three spawns a cloud, since the remainder ranges from -2 to 2.
            // The slot search ends because a cloudCount below 90 leaves a type 3 slot, as long as
            // cloudCount matches the slot types.
            if (cloudCount < 90 && rand.nextInt() % 3 == 0) {
                cloudCount++;
                int slot;
                for (slot = 0; cloudTypes[slot] != 3; slot++) {}
                cloudTypes[slot] = (byte) (Math.abs(rand.nextInt()) % 3);
                // Speed is 3 to 7 pixels per frame. Clouds moving left start half a screen right
                // of the map; the others start half a screen left of it.
                cloudSpeeds[slot] = Math.abs(rand.nextInt()) % 5 + 3;
                if (rand.nextInt() % 2 == 0) {
                    cloudSpeeds[slot] *= -1;
                    cloudX[slot] = mapColumns * tileWidth + cloudSpeeds[slot] + screenWidth / 2;
                } else {
                    cloudX[slot] = cloudSpeeds[slot] - screenWidth / 2;
                }
                // y spans -(height - 1) to mapRows * tileHeight - 1, so at least one row of the
                // cloud overlaps the map.
                cloudY[slot] = Math.abs(rand.nextInt()) % (mapRows * tileHeight + cloudHeights[cloudTypes[slot]] - 1) - (cloudHeights[cloudTypes[slot]] - 1);
            }
        }
        updatePending = 0;
    }
}
