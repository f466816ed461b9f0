import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
    private static HighscoreTable highscores;
    private static ResourceSet resourceSet;
    private static TextResources textResources;
    private static MusicLoader musicLoader;
    private static MenuPanel menu;
    private static Random random;
    private static int screenWidth;
    private static int screenHeight;
    public static int frameDelay;
    private static int nextScene;
    private static byte gameMode;
    /**
     * Scene id that every dispatcher switches on. 90 to 93 share handling with 1, 2/3 and 4 but
     * set gameMode 1 when loaded; 9 only clears the screen and starts the transition.
     */
    private static int phase;
    private static byte[] civLevels;
    private static int[] baseValues;
    private static short reserve;
    private static short[] bonuses;
    private static short[] levels;
    private static short[] capitalCells;
    private static byte[] mapCellFlags;
    private static byte[] cellTypes;
    private static byte[] anchors;
    private static int[] attitudes;
    private static short[] upgradePoints;
    private static byte[] upgradeDelays;
    private static short[] costs;
    private static short[] upgradeThresholds;
    private static byte[] alive;
    private static byte[] crewCounts;
    private static short[] buyPrices;
    private static short[] sellPrices;
    private static short[] facilityYields;
    private static short facilityCost;
    private static short fortCost;
    private static short costScale;
    private static short reservePrice;
    private static short landYield;
    private static short limit;
    private static byte currentPlayer;
    private static Image[] islandImages;
    private static Image background;
    private static Image[] images;
    private static Image playerIslandsImage;
    private static Image buildingsImage;
    private static Image panelImage;
    private static Image gridImage;
    private static Image smallScrollImage;
    private static Image waterImage;
    private static int distanceTravelled;
    private static int scrollOffset;
    private static short panelX;
    private static short panelY;
    private static byte cursorIndex;
    private static int actionMask;
    private static int driftX;
    private static int indicatorX;
    private static int indicatorY;
    private static int indicatorHalfW;
    private static int indicatorHalfH;
    private static byte mode;
    private static short currentCell;
    private static byte scrollDirection;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static byte edgeMask;
    private static short viewCellWidth;
    private static short viewCellHeight;
    private static short cellMargin;
    private static short mapCellWidth;
    private static short mapCellHeight;
    private static short mapLeft;
    private static short mapTop;
    private static int[] palette;
    private static byte mapActionType;
    private static Image effectImage;
    private static byte effectStep;
    private static short aimX;
    private static short aimY;
    private static short aimTargetX;
    private static short aimTargetY;
    private static short aimBaseX;
    private static short aimBaseY;
    private static byte actionDone;
    private static String message;
    private static int tickerX;
    private static int armyCount;
    private static byte tickerVisible;
    private static short alertX;
    private static short alertY;
    private static byte buttonState;
    private static short slideSpeed;
    private static byte slideStage;
    private static short blinkLevel;
    private static byte blinkDirection;
    private static byte tutorialStep;
    private static byte tooltipVisible;
    private static short tooltipTimer;
    private static Image cloudsImage;
    private static short[] cloudWidths;
    private static short[] cloudHeights;
    private static short[] spriteOffsetX;
    private static short[] spriteOffsetY;
    private static int[] cloudPosX;
    private static int[] cloudPosY;
    private static byte[] cloudTypes;
    private static int[] cloudSpeeds;
    private static short cloudCount;
    private static int[] minigameCloudX;
    private static int[] minigameCloudY;
    private static byte[] minigameCloudTypes;
    private static int[] minigameCloudSpeeds;
    private static short minigameCloudCount;
    private static byte portraitColumn;
    private static byte dirtyMask;
    private static Image charactersImage;
    private static byte animPhase;
    private static int resultFlags;
    private static int lastGoldAmount;
    private static byte frameDrawn;
    private static int campaignScore;
    private static int bonusScore;
    private static int actionCount;
    private static int winCount;
    private static int lossCount;
    private static int minigameWinCount;
    private static int battleWinCount;
    private static int tradeWinCount;
    private static int turnCount;
    private static byte boardMode;
    private static byte gridCols;
    private static byte gridRows;
    private static byte playerCount;
    private static byte hasSavedTurn;
    private static short minValue;
    private static short baseLevel;
    private static Image conquerImage;
    private static short battleType;
    private static short playerFireDelay;
    private static int cursorX;
    private static int cursorY;
    private static int[] dirDeltaX;
    private static int[] dirDeltaY;
    private static byte direction;
    private static short defenseLevel;
    private static int lastHitPiece;
    private static byte gunState;
    private static short attackStrength;
    private static short bonusTime;
    private static short defenseHealth;
    private static short[] pieceX;
    private static short[] pieceY;
    private static short[] shipType;
    private static short attackerCount;
    private static short defenderCount;
    private static short pieceCount;
    private static short gunY;
    private static short hitDamage;
    private static short gunFrame;
    private static short shotFrame;
    private static short damageScale;
    private static int[] torpedoX;
    private static int[] torpedoY;
    private static int[] torpedoDeltaX;
    private static int[] torpedoDeltaY;
    private static short[] torpedoDirection;
    private static short[] torpedoStartX;
    private static short[] torpedoLimitX;
    private static int[] bombX;
    private static int[] bombY;
    private static short[] bombTargetX;
    private static short[] bombStartX;
    private static short torpedoTicks;
    private static short bombTicks;
    private static byte torpedoReady;
    private static byte bombReady;
    private static byte inputLocked;
    private static byte downDirection;
    private static short battleShipFrame;
    private static int hitFlash;
    private static int musicIdConquer;
    private static short battleScrollStep;
    private static short spinDirection;
    private static short opponentFireDelay;
    private static int aiState;
    private static int aiStepCount;
    private static int aiDirA;
    private static int aiDirB;
    private static int aiLimitA;
    private static int aiLimitB;
    private static short opponentDamageBonus;
    private static short missCount;
    private static short playerHits;
    private static short hitsTaken;
    private static byte chaseBlocked;
    private static short difficultyStep;
    private static byte actionType;
    private static byte[] boardCells;
    private static short boardWidth;
    private static short gridHeight;
    private static short occupiedMinCol;
    private static short occupiedMaxCol;
    private static short occupiedMinRow;
    private static short occupiedMaxRow;
    private static short pieceVisibleCell;
    private static short pieceVisibleCols;
    private static short pieceVisibleRows;
    private static short pieceRectX;
    private static short pieceRectY;
    private static short pieceRectW;
    private static short pieceRectH;
    private static short boardOriginX;
    private static short boardTopY;
    private static short areaWidth;
    private static short avail;
    private static short growLimit;
    private static short pieceGrowLimit;
    private static short grownHalves;
    private static byte[][] buildGrid;
    private static short pieceAnchorCol;
    private static short pieceAnchorRow;
    private static short[] pieceDrawX;
    private static short[] pieceDrawY;
    private static short[] pieceHomeX;
    private static short[] pieceHomeY;
    private static short[] pieceCols;
    private static short[] pieceRows;
    private static short[] pieceFirstCol;
    private static short[] pieceFirstRow;
    private static short[] pieceHalves;
    private static byte[] piecePlaced;
    private static short placedCount;
    private static int[][] tileColors;
    private static byte redrawBits;
    private static short targetCol;
    private static short targetRow;
    private static short cursorCol;
    private static short cursorRow;
    private static int netRotation;
    private static short activeTile;
    private static short previousTile;
    private static Image fortImage;
    private static byte activeSlot;
    private static Image bookImage;
    private static short bookX;
    private static short boardOriginY;
    private static short trayPrevY;
    private static short trayRestY;
    private static boolean needsRedraw;
    private static short secondsLeft;
    private static short aiDelay;
    private static byte timerFlags;
    private static Image numbersImage;
    private static short messageWidth;
    private static short messageX;
    private static short messageY;
    private static byte roundOver;
    private static byte trayAction;
    private static byte carryAction;
    private static Image trianglesImage;
    private static int musicIdBuild;
    private static byte minLaneWidth;
    private static byte maxLaneWidth;
    private static byte rowStride;
    private static short[] rowOffsets;
    private static byte[] rightEdgeColumns;
    private static short[] cellFlags;
    private static short cellCount;
    private static short routeSpeed;
    private static byte hintMode;
    private static short lastCellIndex;
    private static Image groundImage;
    private static Image shipsImage;
    private static Image damageImage;
    private static Image progressArrowImage;
    private static short rowsOnScreen;
    private static short chunksX;
    private static short chunksY;
    private static int baseX;
    private static int topRowY;
    private static short topRow;
    private static short firstTopRow;
    private static short currentRow;
    private static int leftX;
    private static int endX;
    private static short[] markerXs;
    private static short[] markerYs;
    private static int markerStart;
    private static int markerEnd;
    private static short markerCount;
    private static short routeShipFrame;
    private static byte effectCount;
    private static short[] blockXs;
    private static short[] blockYs;
    private static short maxBonusTime;
    private static short defenseMaxHealth;
    private static byte damageFrame;
    private static byte routeStarted;
    private static byte actionFlag;
    private static int pendingBonus;
    private static int score;
    private static byte bonusPhase;
    private static short level;
    private static byte placementStreak;
    private static byte bonusReady;
    private static short maxTime;
    private static int musicIdRoute;
    private static Image submenuIconsImage;
    private static Image numbersRedImage;
    private static Image highBarImage;
    private static Image overlayImage;
    private static short focusRow;
    private static short previousFocusRow;
    private static short menuState;
    private static short maxPos;
    private static short[] counts;
    private static short percent;
    private static short minigameType;
    private static short moveType;
    private static short bookHeight;
    private static short bookWidth;
    private static short cellWidth;
    private static short cellHeight;
    private static byte actionX;
    private static byte actionY;
    private static byte redrawFlag;
    private static byte buttonRowEntered;
    private static byte buttonRowFocused;
    private static short focusColumn;
    private static short rowDivisor;
    private static short colDivisor;
    private static byte activeFlag;
    private static byte confirmFocus;
    private static byte cancelFocus;
    private static byte rightSelected;
    private static byte leftSelected;
    private static byte lockedFlag;
    private static byte changedFlag;
    private static short anchorX;
    private static short anchorY;
    private static short active;
    private static short bonusValue;
    private static byte autoFlag;
    private static byte confirmed;
    private static short defaultIndex;
    private static int baseScore;
    private static short[] defaults;
    private static short centerX;
    private static short middleY;
    private static int bonusStep;
    private static int balance;
    private static int nextPos;
    private static int coinTotal;
    private static short maxPercent;
    private static byte lastPageShown;
    private static int endTextY;
    private static short endCode;
    private static byte helpEnabled;
    private static byte messageShown;
    private static byte helpPrevious;
    private static String helpText;
    private static int hintIndex;
    private static int helpFlag;
    private static byte helpPending;
    private static String tooltipText;
    private static int tooltipX;
    private static int tooltipY;
    private static byte tooltipActive;
    private static byte repaintPending;
    private static short delay;
    private static byte switchFlag;
    private static byte confirmFlag;
    private static short originX;
    private static short originY;
    private static String screenTitle;
    private static byte finishFlag;
    private static byte footerMode;
    private static byte altMode;
    private static Image[] characterImages;
    private static byte[] cooldowns;
    private static short firstSlotX;
    private static short firstSlotY;
    private static short secondSlotX;
    private static byte footerLevel;
    private static short[] leaderStartGold;
    private static short[] leaderStartStrength;
    private static short[] leaderStartReserve;
    private static byte[] playerLeaders;
    private static int[] allianceCosts;
    private static short uploadResult;
    private static String uploadCode;
    private static String lastWebcode;
    private static int playerId;
    private static final byte[] codeByteOrder = {4, 1, 5, 0, 8, 6, 2, 3, 7};
    private static int uploadedScore;
    private static short pageNumber;
    private static byte uploadRequested;
    private static byte waitTextShown;
    private static Image middleBarImage;
    public static int sceneRequest;
    private static final String[] playerNames = {
        "Arno",
        "Bela",
        "Cora",
        "Dirk",
        "Edda",
        "Fynn",
        "Gita",
        "Hugo",
        "Ines",
        "Jost"
    };
    // key codes of the cheat sequence
    private static final byte[] cheatKeys = {
        56,
        50,
        51,
        55,
        55,
        56,
        56,
        54,
        51,
        51,
        54
    };
    private static byte[] cheatBuffer;
    private static byte bonusDisabled;
    private static byte lastHintIndex;
    private static byte hintDirty;
    private static byte savedBoardMode;
    private static int savedHintIndex;
    private static byte savedTutorialStep;
    private static byte[] savedCellFlags;
    private static byte[] savedCellTypes;
    private static byte[] savedAnchors;
    private static short[] savedLevels;
    private static short savedReserve;
    private static short[] savedCapitalCells;
    private static byte[] savedAlive;
    private static byte[] savedCrewCounts;
    private static int[] savedBaseValues;
    private static byte[] savedCivLevels;
    private static short[] savedUpgradePoints;
    private static byte[] savedUpgradeDelays;
    private static int[] savedAttitudes;
    private static short[] savedBonuses;
    private static byte[] savedPlayerLeaders;
    private static int savedCampaignScore;
    private static int savedBonusScore;
    private static int savedActionCount;
    private static int savedWinCount;
    private static int savedLossCount;
    private static int savedMinigameWinCount;
    private static int savedBattleWinCount;
    private static int savedTradeWinCount;
    private static int savedTurnCount;
    private static byte savedBonusDisabled;
    private static byte cheatModeB;
    private static byte[] cheatBytes;
    private static short[] cloudFallSpeeds;

    /**
     * Resets the counter that clearScreen and startTransition share. The first black frame raises
     * it to 1, startTransition then creates the VideoPlayerCanvas once and moves it to 2, so later
     * ticks do nothing.
     */
    private static void setSceneRequest(int request) {
        sceneRequest = request;
        aiDelay = 0;
    }

    private static void startTransition() {
        // Fires only when exactly one clear has happened since the request.
        if (aiDelay == 1) {
            new VideoPlayerCanvas();
            ++aiDelay;
        }
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Counts frames drawn in phase 9; startTransition reads this count.
        ++aiDelay;
    }

    public static void applyScene() {
        sleepBriefly();
        // Requests other than 0, 1 and 2 change nothing here except needsRedraw.
        switch (sceneRequest) {
            case 0:
                initLeaderChoice();
                phase = 7;
                break;
            case 1:
                // Request 1 sets endCode 1 and request 2 sets endCode 0; both enter state 14.
                endCode = 1;
                enterState((short) 14);
                break;
            case 2:
                endCode = 0;
                enterState((short) 14);
        }
        needsRedraw = true;
    }

    private static void sleepBriefly() {
        // Requests a collection and then waits 50 ms. Any exception, including an interrupt, is
        // swallowed, so this never throws.
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static void initHighscores() {
        highscores = GameState.highscores;
        for (int i = 0; i < playerNames.length; ++i) {
            // Math.abs(x % 1000) is 0..999, and dividing by 100 and multiplying back gives a
            // multiple of 100 from 0 to 900. For example, -4737 % 1000 is -737, abs gives 737, and
            // the result is 700. The modulo comes before abs, so Integer.MIN_VALUE never reaches
            // abs.
            highscores.addScore(playerNames[i], (Math.abs(random.nextInt() % 1000) / 100) * 100);
        }
        // Runs once, after every name has its entry.
        highscores.sortByScore();
    }

    public static void loadResources() {
        resourceSet = GameState.resourceSet;
        highscores = GameState.highscores;
        musicLoader = GameState.musicLoader;
        textResources = GameState.textResources;
        menu = GameState.menu;
        GraphicsUtil.setBold(true);
        // Volume stays at 70 while the tunes load and goes back to 100 only after the pause.
        GameState.setVolume(70);
        // -1 matches no scene in updateGame.
        nextScene = -1;
        // Music handles used by updateHelpText: this one for phases 2, 3, 92 and 93, musicIdBuild
        // for 1 and 90, and musicIdRoute for 4 and 91.
        musicIdConquer = musicLoader.load("/conquerTheme.mid");
        musicIdBuild = musicLoader.load("/buildTheme.mid");
        musicIdRoute = musicLoader.load("/routeTheme.mid");
        gameMode = 0;
        // Shift binds more loosely than minus, so this is (screenWidth - 240) / 2 rounded down,
        // centering a 240 by 260 area. Width 320 gives 40; a screen narrower than 240 gives a
        // negative origin, e.g. 176 gives -32.
        originX = (short) (screenWidth - 240 >> 1);
        originY = (short) (screenHeight - 260 >> 1);
        sleepBriefly();
        GameState.setVolume(100);
    }

    public static void updateGame(int newBoardMode) {
        // Everything from the previous scene is released before the next one is set up. Nulling
        // the bar image makes drawMiddleBar reload it.
        middleBarImage = null;
        releaseLeaderChoice();
        releaseCampaignData();
        clearAll();
        releaseGameData();
        releaseBattleData();
        clearMessage();
        // In gameMode 1, nextScene keeps its earlier value and newBoardMode is ignored. Otherwise
        // newBoardMode is truncated to a byte into boardMode and the scene is always 9.
        if (gameMode == 1) {
            level = 0;
            // Saves messageShown in helpPrevious, then clears it, so the next load queues no help
            // text.
            helpPrevious = messageShown;
            messageShown = 0;
        } else {
            boardMode = (byte) newBoardMode;
            nextScene = 9;
        }
        switch (nextScene) {
            case 0:
                initLevel();
                break;
            case 7:
                initLeaderChoice();
                break;
            case 9:
                setSceneRequest(0);
                break;
            case 90:
                startLevel();
                break;
            case 91:
                generateLevel();
                break;
            case 92:
                battleType = 0;
                startBattle();
                break;
            case 93:
                battleType = 1;
                startBattle();
                break;
        }
        // Assigned after the init call, so code called above still sees the previous phase. A
        // nextScene matching no case, such as the initial -1, only sets phase.
        phase = nextScene;
        // Drops keys pressed before the change so they do not act in the new scene.
        KeyMap.pressedKeys = 0;
    }

    /**
     * Unloads resources of the current state.
     */
    public static int endScene() {
        message = null;
        // Phases 90 to 93 share release code with the scenes whose resources they load.
        switch (phase) {
            case 0:
                releaseMapImages();
                break;
            case 1:
            case 90:
                clearImages();
                break;
            case 2:
            case 3:
            case 92:
            case 93:
                releaseBattleImages();
                break;
            case 4:
            case 91:
                releaseRouteImages();
                break;
            case 5:
                releaseSubmenuImages();
                break;
            case 7:
                releaseLeaderImages();
                break;
            case 8:
                message = null;
                releaseDiplomacyImages();
                break;
            case 9:
                sleepBriefly();
                break;
        }
        GameState.flushState();
        // Whatever the phase, this leaves gameMode 0 and the bold font switch set, and it always
        // returns -1.
        GameState.nextAction = 1;
        gameMode = 0;
        GraphicsUtil.setBold(true);
        return -1;
    }

    /**
     * Loads the resources of the current state and sets its help message.
     */
    public static void updateHelpText() {
        // endScene left the bold font switch set; it is cleared before loading.
        GraphicsUtil.setBold(false);
        // Forces drawMiddleBar to load its image again.
        middleBarImage = null;
        switch (phase) {
            case 0:
                loadMapImages();
                if (messageShown == 1) {
                    int tutorialIndex = 1;
                    // Finds the bit length of helpFlag / 131072, with a minimum of 1. A quotient
                    // of 5 (binary 101) stops at 3 and gives "tutorial3". A quotient of 0, 1 or
                    // below gives "tutorial1".
                    while ((helpFlag / 131072 >> tutorialIndex) > 0) {
                        ++tutorialIndex;
                    }
                    helpText = TextResources.getString(new StringBuffer().append("tutorial").append(tutorialIndex).toString());
                    // Leaves the outer case, so no animPhase message is set while a tutorial is
                    // shown.
                    break;
                }
                switch (animPhase) {
                    case 1:
                        updateTooltip();
                        break;
                    case 5:
                        showEventMessage();
                        break;
                    case 7:
                        if (mapActionType == 4) {
                            message = TextResources.getString("cpu_attack");
                            break;
                        }
                        if (resultFlags == 2048) {
                            // The key is "cpu_name" followed by the number stored for
                            // currentPlayer.
                            message = new StringBuffer().append(TextResources.getString(new StringBuffer().append("cpu_name").append(playerLeaders[currentPlayer]).toString())).append(" ").append(TextResources.getString("result_defender_lost_cpu_action")).toString();
                            break;
                        }
                    // When mapActionType is not 4 and resultFlags is not 2048, case 7 falls through to
                    // here and shows only the CPU name.
                    case 8:
                    case 9:
                        message = TextResources.getString(new StringBuffer().append("cpu_name").append(playerLeaders[currentPlayer]).toString());
                        break;
                    case 12:
                        buildBattleResultText();
                        break;
                    default:
                        tickerVisible = 0;
                }
                break;
            case 1:
            case 90:
                // Phases 90 to 93 load like their base scenes but set gameMode 1, which updateGame
                // checks.
                if (phase == 90) {
                    gameMode = 1;
                }
                loadBuildImages();
                GameState.playMusic(musicIdBuild, 0);
                if (messageShown == 1) {
                    helpText = TextResources.getString("build_mini_help");
                }
                break;
            case 2:
            case 3:
            case 92:
            case 93:
                if (phase == 92 || phase == 93) {
                    gameMode = 1;
                }
                loadBattleImages();
                GameState.playMusic(musicIdConquer, 0);
                if (messageShown == 1) {
                    if (phase == 2) {
                        helpText = TextResources.getString("aggressor_help");
                    } else {
                        helpText = TextResources.getString("defender_help");
                    }
                }
                break;
            case 4:
            case 91:
                if (phase == 91) {
                    gameMode = 1;
                }
                loadRouteImages();
                GameState.playMusic(musicIdRoute, 0);
                if (messageShown == 1) {
                    helpText = TextResources.getString("route_mini_help");
                }
                break;
            case 5:
                if (buttonRowFocused != 1) {
                    changedFlag = 1;
                    redrawFlag = 1;
                }
                loadSubmenuImages();
                if (messageShown == 1) {
                    int submenuIndex = 1;
                    // Bit length of the whole helpFlag, with a minimum of 1; the key uses one
                    // less. helpFlag 4 (binary 100) gives "submenu_help2", and 0 or 1 gives
                    // "submenu_help0".
                    while ((helpFlag >> submenuIndex) > 0) {
                        ++submenuIndex;
                    }
                    helpText = TextResources.getString(new StringBuffer().append("submenu_help").append(submenuIndex - 1).toString());
                }
                break;
            case 7:
                loadLeaderImages();
                break;
            case 8:
                message = TextResources.getString("tooltip_submenu_button_back");
                // Tile 5 shows the back-button tooltip for 25 ticks.
                if (activeTile == 5) {
                    tooltipVisible = 1;
                    tooltipTimer = TOOL_TIP_APPEAR;
                }
                loadDiplomacyImages();
                break;
            case 9:
                setSceneRequest(sceneRequest);
                break;
        }
        // The help text is queued only once: messageShown is cleared and helpPending is set.
        if (messageShown == 1) {
            messageShown = 0;
            helpPending = 1;
        }
        KeyMap.pressedKeys = 0;
    }

    private static void buildBattleResultText() {
        String text;
        String newMessage;
        resultText: {
            // resultFlags is a set of flags. Of bits 1 to 1024, only the first one set, in this
            // order, picks the text. If none of them is set, message keeps its previous value.
            if ((resultFlags & 1) != 0) {
                text = TextResources.getString("result_aggressor_won");
            } else if ((resultFlags & 2) != 0) {
                text = TextResources.getString("result_aggressor_lost");
            } else if ((resultFlags & 4) != 0) {
                text = TextResources.getString("result_defender_won");
            } else if ((resultFlags & 8) != 0) {
                text = TextResources.getString("result_defender_lost");
            } else if ((resultFlags & 16) != 0) {
                text = TextResources.getString("result_occupy");
            } else if ((resultFlags & 32) != 0) {
                // Flags 32 and 128 append lastGoldAmount after a space.
                text = new StringBuffer().append(TextResources.getString("result_sell_won")).append(" ").append(lastGoldAmount).toString();
            } else if ((resultFlags & 64) != 0) {
                text = TextResources.getString("result_sell_lost");
            } else if ((resultFlags & 128) != 0) {
                text = new StringBuffer().append(TextResources.getString("result_buy_won")).append(" ").append(lastGoldAmount).toString();
            } else if ((resultFlags & 256) != 0) {
                text = TextResources.getString("result_buy_lost");
            } else if ((resultFlags & 512) != 0) {
                text = TextResources.getString("result_truce");
            } else {
                if ((resultFlags & 1024) == 0) {
                    break resultText;
                }
                // The key ends with civLevels[0] written as a number.
                text = TextResources.getString(new StringBuffer().append("result_civLevel").append(civLevels[0]).toString());
            }
            message = text;
        }
        // Then at most one of 4096, 8192 and 16384 is used, checked in that order. If any other
        // bit is also set, its text is appended to the current message; otherwise it replaces it.
        // For example, resultFlags 4097 (1 | 4096) gives the aggressor-won text, a space and the
        // build-won text.
        if ((resultFlags & 4096) != 0) {
            // ~4096 is every bit except this flag.
            if ((resultFlags & ~4096) != 0) {
                newMessage = new StringBuffer().append(message).append(" ").append(TextResources.getString("result_build_won")).toString();
            } else {
                newMessage = TextResources.getString("result_build_won");
            }
        } else if ((resultFlags & 8192) != 0) {
            if ((resultFlags & ~8192) != 0) {
                // Both forms of the 8192 text end with lastGoldAmount.
                newMessage = new StringBuffer().append(message).append(" ").append(TextResources.getString("result_build_lost")).append(" ").append(lastGoldAmount).toString();
            } else {
                newMessage = new StringBuffer().append(TextResources.getString("result_build_lost")).append(" ").append(lastGoldAmount).toString();
            }
        } else if ((resultFlags & 16384) != 0) {
            if ((resultFlags & ~16384) != 0) {
                newMessage = new StringBuffer().append(message).append(" ").append(TextResources.getString("result_build_lost_no_money")).toString();
            } else {
                newMessage = TextResources.getString("result_build_lost_no_money");
            }
        } else {
            // No build flag is set, so message stays as chosen above.
            return;
        }
        message = newMessage;
    }

    /**
     * Draws the middle bar.
     *
     * @param graphics the graphics object to draw with
     * @param draw whether to really draw or not
     * @return always 0
     */
    public static int drawMiddleBar(Graphics graphics, boolean draw) {
        if (draw) {
            GraphicsUtil.setBold(true);
            // Loaded on first draw; updateGame and updateHelpText set it to null to force a
            // reload.
            if (middleBarImage == null) {
                middleBarImage = GraphicsUtil.loadImage("/middle_bar.png");
            }
            // The band runs from 84 + h/30 - 1 to h - 69 - h/30 and is tiled every 30 pixels. With
            // screenHeight 320, the top is 93 and the bound is 241, so tiles start at 93, 123,
            // 153, 183 and 213.
            graphics.setClip(0, 84 + screenHeight / 30 - 1, screenWidth, screenHeight - 69 - screenHeight / 30);
            for (int i = 84 + screenHeight / 30 - 1; i <= screenHeight - 69 - screenHeight / 30; i += 30) {
                GraphicsUtil.drawTile(graphics, middleBarImage, 0, (short) i, 1);
            }
        }
        // Runs even when draw is false, so the caller always gets the full-screen clip back.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }

    /**
     * Checks whether the last pressed keys form the cheat code.
     *
     * @param key the key code of the pressed key
     */
    private static void checkCheatCode(int key) {
        int i;
        // Shifts the buffer one place left, dropping the oldest key, so it always holds the last
        // cheatBuffer.length keys with the newest at the end.
        for (i = 0; i < cheatBuffer.length - 1; ++i) {
            cheatBuffer[i] = cheatBuffer[i + 1];
        }
        // The key is cast to byte, so codes outside -128..127 wrap and are compared in their
        // wrapped form.
        cheatBuffer[i] = (byte) key;
        // Empty body: i stops at the first mismatch, so it reaches cheatKeys.length only when
        // every stored key matches in order.
        for (i = 0; i < cheatKeys.length && cheatKeys[i] == cheatBuffer[i]; ++i) {
        }
        if (i == cheatKeys.length) {
            // This writes bonuses[0] to bonuses[4], so bonuses must hold at least five entries and
            // baseValues must exist before a matching key arrives. The next key shifts the buffer
            // again, so the effect runs once per completed sequence.
            baseValues[0] = 99999;
            for (i = 0; i < 5; ++i) {
                bonuses[i] = 999;
            }
            bonusDisabled = 1;
            GameState.dirty = true;
        }
    }

    public static void handleKey(int key) {
        switch (phase) {
            case 0:
                handleMapKey(key);
                break;
            case 1:
            case 90:
                handleKeyInput(key);
                break;
            case 2:
            case 3:
            case 92:
            case 93:
                // A key the menu consumes goes no further.
                if (handleMenuKey(key)) {
                    return;
                }
                // Fire acts here only once bonusTime, attackStrength or defenseHealth is zero or below. It
                // sets aiDelay to 0 in gameMode 1 and to 40 otherwise.
                if (KeyMap.isFire(key) && (bonusTime <= 0 || attackStrength <= 0 || defenseHealth <= 0)) {
                    if (gameMode == 1) {
                        aiDelay = 0;
                        return;
                    }
                    aiDelay = 40;
                    return;
                }
                break;
            case 4:
            case 91:
                handleRouteKey(key);
                break;
            case 5:
                onKeyPressed(key);
                break;
            case 7:
                handleLeaderKey(key);
                break;
            case 8:
                handleDiplomacyKey(key);
        }
    }

    /**
     * Updates the current scene.
     */
    public static void updateCurrentScene() {
        switch (phase) {
            case 0:
                updateFrame();
                break;
            case 1:
            case 90:
                updateBuild();
                break;
            case 2:
            case 3:
            case 92:
            case 93:
                updateTurn();
                break;
            case 4:
            case 91:
                updateRoute();
                break;
            case 5:
                tick();
                break;
            case 7:
                tickLeaderChoice();
                break;
            case 8:
                updateTimer();
                return;
            case 9:
                startTransition();
                return;
        }
    }

    public static boolean drawScene(Graphics graphics, boolean paint) {
        switch (phase) {
            case 0:
                drawScreen(graphics, paint);
                break;
            case 1:
            case 90:
                drawBuild(graphics, paint);
                break;
            case 2:
            case 3:
            case 92:
            case 93:
                renderFrame(graphics, paint);
                break;
            case 4:
            case 91:
                drawRoute(graphics);
                break;
            case 5:
                paintMenu(graphics, paint);
                break;
            case 7:
                drawLeaderChoice(graphics, paint);
                break;
            case 8:
                paint(graphics, paint);
                break;
            // Only phase 9 returns false, after filling the screen black.
            case 9:
                clearScreen(graphics);
                return false;
        }
        return true;
    }

    public static void drawHint(Graphics graphics, boolean force) {
        if (hintDirty == 1) {
            hintDirty = 0;
            // -1 makes the next call treat any nonnegative first line as changed and repaint in
            // full.
            lastHintIndex = -1;
            menu.clear();
            // The hint text key is "h" followed by pageNumber; it is rebuilt only when hintDirty is
            // set.
            menu.setText(TextResources.getString(new StringBuffer().append("h").append(pageNumber).toString()));
            GraphicsUtil.layoutMenu(menu, screenWidth, screenHeight);
        }
        GraphicsUtil.setColor(graphics, 4405804);
        // When force is false and the first visible line has not moved, only a zero-height band is
        // drawn and the menu is not repainted.
        if (!force && lastHintIndex == menu.firstLine) {
            GraphicsUtil.drawBand(graphics, 0, 0, screenWidth, 0);
            return;
        }
        lastHintIndex = (byte) menu.firstLine;
        GraphicsUtil.drawBand(graphics, 0, 0, screenWidth, screenHeight);
        // 16777215 is 0xFFFFFF, white.
        GraphicsUtil.setColor(graphics, 16777215);
        menu.paint(graphics, true, true);
    }

    static {
        // initHighscores draws from this generator, so it has to exist before that call.
        random = new Random();
        frameDelay = 100;
        civLevels = new byte[4];
        waterImage = null;
        distanceTravelled = 0;
        scrollOffset = 0;
        effectStep = 0;
        blinkLevel = 0;
        blinkDirection = 1;
        hasSavedTurn = 0;
        lastWebcode = "\n";
        playerId = 0;
        pageNumber = 1;
        uploadRequested = 0;
        waitTextShown = 0;
        helpEnabled = 1;
        messageShown = 0;
        // cheatKeys is declared above this block, and static initializers run in textual order,
        // so its length is already known here. The buffer must be exactly that long for the
        // comparison to line up.
        cheatBuffer = new byte[cheatKeys.length];
        lastHintIndex = -1;
        hintDirty = 1;
        savedCellFlags = new byte[30];
        savedCellTypes = new byte[30];
        savedAnchors = new byte[30];
        savedLevels = new short[30];
        savedCapitalCells = new short[4];
        savedAlive = new byte[4];
        savedCrewCounts = new byte[4];
        savedBaseValues = new int[4];
        savedCivLevels = new byte[4];
        savedUpgradePoints = new short[3];
        savedUpgradeDelays = new byte[3];
        savedAttitudes = new int[3];
        savedBonuses = new short[5];
        savedPlayerLeaders = new byte[4];
        damageFrame = 0;
        score = 0;
    }

    /**
     * Game state lives in static fields. These methods run the diplomacy screen and load or release
     * the images each screen mode needs.
     */

    private static byte clearNames;
    private static short arrowsY;
    private static short firstVisible;
    private static short bookY;
    private static byte listedCount;
    private static byte[] listedCharacters;

    // -----------------------------------------------------------------------
    // Helper: draw a number with digit images, centered within width w
    // -----------------------------------------------------------------------
    private static void drawNumber(Graphics g, int x, int y, int w, int value) {
        // divisor ends as 10 to the power of the digit count. 0 has no digits, so it is forced to
        // one digit with divisor = 10.
        int divisor = 1, digits = 0;
        while (value / divisor != 0) { digits++; divisor *= 10; }
        if (digits < 1) { digits = 1; divisor = 10; }
        // Centres the digits in w: 3 digits in w = 40 start 8 px in.
        int digitX = x + (w - digits * 8) / 2;
        // Divides first, so 305 draws 3, 0, 5, each clipped from a strip of 8 px digits.
        while ((divisor /= 10) >= 1) {
            g.setClip(digitX, y, 8, 11);
            g.drawImage(numbersImage, digitX - 8 * (value / divisor % 10), y, 0);
            digitX += 8;
        }
    }

    // -----------------------------------------------------------------------
    // Release the diplomacy screen data and images
    // -----------------------------------------------------------------------
    private static void releaseData()
    {
        allianceCosts = null;
        listedCharacters = null;
        message = null;

        releaseDiplomacyImages();
    }

    // -----------------------------------------------------------------------
    // Release the diplomacy screen images
    // -----------------------------------------------------------------------
    private static void releaseDiplomacyImages()
    {
        if (characterImages != null)
        {
            // characterImages has playerCount entries, matching loadDiplomacyImages.
            for (int n = 0; n < playerCount; ++n)
            {
                characterImages[n] = null;
            }
            characterImages = null;
        }
        bookImage = null;
        submenuIconsImage = null;
        numbersImage = null;
        buildingsImage = null;
        sleepBriefly();
    }

    // -----------------------------------------------------------------------
    // Load the diplomacy screen images
    // -----------------------------------------------------------------------
    private static void loadDiplomacyImages()
    {
        // Entry n-1 holds the image for player n; the player at index 0 gets none.
        characterImages = new Image[playerCount];
        for (int n = 1; n <= playerCount; ++n)
        {
            characterImages[n - 1] = GraphicsUtil.loadImage(new StringBuffer().append("/character").append(playerLeaders[n]).toString());
        }
        bookImage = GraphicsUtil.loadImage("/book.png");
        submenuIconsImage = GraphicsUtil.loadImage("/submenu_icons.png");
        numbersImage = GraphicsUtil.loadImage("/numbers.png");
        numbersRedImage = GraphicsUtil.loadImage("/numbers_red.png");
        buildingsImage = GraphicsUtil.loadImage("/buildings.png");
    }

    // -----------------------------------------------------------------------
    // Initialize the diplomacy screen: layout, listed characters and costs
    // -----------------------------------------------------------------------
    private static void initDiplomacy()
    {
        // Centres the 240x260 book page on screen.
        bookX = (short) ((screenWidth - 240) / 2);
        bookY = (short) ((screenHeight - 260) / 2);

        listedCount = 0;
        // Only players 1..playerCount holding at least one island are listed.
        for (int n = 1; n <= playerCount; ++n)
        {
            if (alive[n] > 0)
            {
                ++listedCount;
            }
        }
        listedCharacters = new byte[listedCount];
        int listedIndex = 0;
        for (int player = 1; player <= playerCount; ++player)
        {
            if (alive[player] > 0)
            {
                // Stores the zero-based player index, while alive and playerLeaders stay
                // one-based with entry 0 for the player. Hence the +1 wherever playerLeaders is
                // read with a listed index.
                listedCharacters[listedIndex] = (byte) (player - 1);
                ++listedIndex;
            }
        }
        // cost of an alliance relative to the player's own holdings
        allianceCosts = new int[playerCount];
        for (int player = 1; player <= playerCount; ++player)
        {
            // Cost scales 250 by the character's holdings over the player's own, with islands
            // counted double. Own 3 islands and 4 points give 10; a rival with 2 and 1 gives 5; so
            // the cost is 250*5/10 = 125. Entry player-1 is zero-based, matching listedCharacters.
            allianceCosts[player - 1] = 250 * (alive[player] * 2 + crewCounts[player]) / (alive[0] * 2 + crewCounts[0]);
        }
        GraphicsUtil.setBold(true);
        // Slots sit below the title and two bold name lines.
        firstSlotY = (short) (bookY + 27 + 20 + 10 + 2 * GraphicsUtil.lineHeight(null) + 0);
        if (listedCount == 1)
        {
            // A single slot is centred in the 188 px page: (188-68)/2 = 60.
            firstSlotX = (short) (bookX + 27 + 60);
        } else
        {
            firstSlotX = (short) (bookX + 27 + 9);
            secondSlotX = (short) (bookX + 27 + 188 - 9 - 68);
            if (listedCount > 2)
            {
                // Arrows are centred between the status row under the slots and the top of the
                // back button, minus 9 px to centre their own height.
                arrowsY = (short) (firstSlotY + 66 + Math.max(20, 35) + 2
                        + (bookY + 27 + 221 - 23 - (firstSlotY + 66 + Math.max(20, 35) + 2)) / 2 - 9);
            }
        }
        GraphicsUtil.setBold(false);
        // Bit 0x20 of hintIndex records whether this hint was seen; helpFlag carries the same
        // bit.
        if (helpEnabled == 1 && (hintIndex & 0x20) == 0)
        {
            helpPending = 1;
            helpFlag = 32;
            helpText = TextResources.getString("submenu_help5");
        }
        activeTile = 0;
        firstVisible = 0;
        loadDiplomacyImages();
        tooltipTimer = 0;
        message = TextResources.getString("tooltip_submenu_button_back");
        tooltipVisible = 0;
        // Drops keys still held when the screen opens.
        KeyMap.pressedKeys = 0;
        needsRedraw = true;
    }

    // -----------------------------------------------------------------------
    // Key handler for the diplomacy screen
    // -----------------------------------------------------------------------
    private static void handleDiplomacyKey(int key)
    {
        if (handleMenuKey(key))
        {
            return;
        }
        // activeTile 5 marks the back button. Character slots are flagged in dirtyMask as 1 <<
        // index, and the back button as 0x10.
        if (activeTile == 5)
        {
            // back button selected: up returns to the characters
            if (KeyMap.isUp(key))
            {
                // Returns to the left visible slot, not to the character selected before.
                activeTile = firstVisible;
                dirtyMask = (byte) (0x10 | 1 << activeTile);
            }
        } else if (KeyMap.isLeft(key))
        {
            // With more than two characters the two slots form a wrapping window: firstVisible is
            // the left slot, and the right slot shows the next index. Moving left off the left
            // slot shifts the window, so both names change and clearNames erases the old text.
            if (listedCount > 2)
            {
                dirtyMask |= 1 << activeTile;
                if (activeTile == firstVisible)
                {
                    clearNames = 1;
                    --firstVisible;
                }
                if (firstVisible < 0)
                {
                    firstVisible = (short) (listedCount - 1);
                }
                --activeTile;
                if (activeTile < 0)
                {
                    activeTile = (short) (listedCount - 1);
                }
                dirtyMask |= 1 << activeTile;
            } else if (listedCount == 2 && activeTile == 1)
            {
                --activeTile;
                dirtyMask = 3;
            }
        } else if (KeyMap.isRight(key))
        {
            if (listedCount > 2)
            {
                dirtyMask |= 1 << activeTile;
                // Moving right from the right slot shifts the window by one; from the left slot
                // only the selection moves.
                if (activeTile != firstVisible)
                {
                    ++firstVisible;
                    if (firstVisible >= listedCount)
                    {
                        firstVisible = 0;
                    }
                    clearNames = 1;
                }
                ++activeTile;
                if (activeTile >= listedCount)
                {
                    activeTile = 0;
                }
                dirtyMask |= 1 << activeTile;
            } else if (listedCount == 2 && activeTile == 0)
            {
                ++activeTile;
                dirtyMask = 3;
            }
        } else if (KeyMap.isDown(key) || KeyMap.isUp(key))
        {
            // The old slot and the back button bit 0x10 are flagged before the selection moves to
            // the back button.
            dirtyMask = (byte) (0x10 | 1 << activeTile);
            activeTile = 5;
            tooltipVisible = 1;
            // The tooltip stays for 25 calls of updateTimer.
            tooltipTimer = TOOL_TIP_APPEAR;
        }
        if (KeyMap.isFire(key))
        {
            if (activeTile == 5)
            {
                releaseData();
                animPhase = 1;
                portraitColumn = 0;
                phase = 0;
                loadMapImages();
                return;
            }
            // Only a character whose attitudes entry is 0 can be bought, and only when the full
            // cost is held; otherwise fire does nothing.
            if (attitudes[listedCharacters[activeTile]] == 0 && baseValues[0] >= allianceCosts[listedCharacters[activeTile]])
            {
                baseValues[0] -= allianceCosts[listedCharacters[activeTile]];
                attitudes[listedCharacters[activeTile]] = 3;
                resultFlags = 512;
                portraitColumn = 0;
                resetTurn();
                // Diplomacy images are released before loadMapImages, so the map reload finds them
                // null and loads its own set again.
                releaseData();
                phase = 0;
                loadMapImages();
                return;
            }
        } else if (activeTile != 5 && tooltipTimer > 0)
        {
            // Any other key hides a pending tooltip early; the full redraw paints over it.
            tooltipTimer = 0;
            tooltipVisible = 0;
            needsRedraw = true;
        }
    }

    // -----------------------------------------------------------------------
    // Count down the back button tooltip
    // -----------------------------------------------------------------------
    private static void updateTimer()
    {
        if (tooltipTimer > 0)
        {
            --tooltipTimer;
            if (tooltipTimer <= 0)
            {
                // The tooltip is drawn once, so a full redraw is needed to paint over it.
                tooltipVisible = 0;
                needsRedraw = true;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Paint the diplomacy screen
    // -----------------------------------------------------------------------
    private static void paint(Graphics g, boolean force)
    {
        if (force || needsRedraw)
        {
            needsRedraw = false;
            GraphicsUtil.setColor(g, 13813399);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(bookImage, bookX, bookY, 20);
            GraphicsUtil.setBold(true);
            g.setClip(0, 0, screenWidth, screenHeight);
            GraphicsUtil.drawString(g, TextResources.getString("title_submenu_diplomacy"), screenWidth / 2, bookY + 8, 7);
            GraphicsUtil.setBold(false);
            if (listedCount > 2)
            {
                int leftArrowX = bookX + 27 + 94 - 1 - 18;
                g.setClip(leftArrowX, arrowsY, 18, 19);
                g.drawImage(submenuIconsImage, leftArrowX - 20, arrowsY - 101, 20);
                int rightArrowX = bookX + 27 + 94 + 1;
                g.setClip(rightArrowX, arrowsY, 18, 19);
                g.drawImage(submenuIconsImage, rightArrowX - 1, arrowsY - 101, 20);
            }
            // The full redraw already covered the name rows.
            clearNames = 0;
            g.setClip(bookX + 27, bookY + 27 + 221 - 23, 26, 23);
            g.drawImage(submenuIconsImage, bookX + 27 - 0, bookY + 27 + 221 - 23 - 58, 20);
            int digits = 0;
            for (int divisor = 1; baseValues[0] / divisor != 0; divisor *= 10)
            {
                ++digits;
            }
            if (digits < 1)
            {
                digits = 1;
            }
            // Right-aligns the resource icon and amount against the page's right edge. For 1250 (4
            // digits) the icon starts 188-32-2-24-2 = 128 px into the page.
            int x = bookX + 27 + 188 - digits * 8 - 2 - 24 - 2;
            int y = bookY + 27 + 2;
            g.setClip(x, y, 24, 20);
            g.drawImage(submenuIconsImage, x - 117, y - 58, 20);
            drawNumber(g, (short) (x + 24 + 2), (short) (y + 4), baseValues[0]);
            // 23 is 0x17: slots 0, 1 and 2 and the back button bit 0x10 are repainted after the
            // background.
            dirtyMask = 23;
        }
        if (clearNames == 1)
        {
            GraphicsUtil.setBold(true);
            int lineHeight = GraphicsUtil.lineHeight(null);
            GraphicsUtil.setBold(false);
            // Names vary in width, so the rows above the slots and the status row below are
            // restored from the book image before new names are drawn.
            g.setClip(bookX, firstSlotY - 0 - 2 * lineHeight, 240, 2 * lineHeight);
            g.drawImage(bookImage, bookX, bookY, 20);
            g.setClip(bookX, firstSlotY + 66 + 2, 240, Math.max(20, 35));
            g.drawImage(bookImage, bookX, bookY, 20);
            clearNames = 0;
        }
        if ((dirtyMask & 1 << firstVisible) != 0)
        {
            drawCharacter(g, firstSlotX, firstSlotY, firstVisible);
        }
        if (listedCount > 1)
        {
            // The right slot shows firstVisible+1, wrapping to index 0 when firstVisible is the
            // last character.
            if (firstVisible < listedCount - 1)
            {
                if ((dirtyMask & 1 << firstVisible + 1) != 0)
                {
                    drawCharacter(g, secondSlotX, firstSlotY, firstVisible + 1);
                }
            } else if ((dirtyMask & 1) != 0)
            {
                drawCharacter(g, secondSlotX, firstSlotY, 0);
            }
        }
        if ((dirtyMask & 0x10) != 0)
        {
            g.setClip(bookX + 27, bookY + 27 + 221 - 23, 26, 23);
            if (activeTile == 5)
            {
                GraphicsUtil.setColor(g, 0);
                GraphicsUtil.drawRect(g, bookX + 27, bookY + 27 + 221 - 23, 26, 23);
            } else
            {
                g.drawImage(bookImage, bookX, bookY, 20);
                g.drawImage(submenuIconsImage, bookX + 27 - 0, bookY + 27 + 221 - 23 - 58, 20);
            }
        }
        dirtyMask = 0;
        if (helpPending == 1)
        {
            // The last argument is 1 only while messageShown is still 0.
            drawDialogBox(g, helpText, 16777215, 3219714, (byte) (messageShown ^ 1));
            messageShown = 1;
        }
        if (tooltipVisible == 1)
        {
            // Drawn once per request; updateTimer or the next key triggers the full redraw that
            // erases it.
            tooltipVisible = 0;
            GraphicsUtil.setFont(g, GameState.font);
            int w = GameState.font.stringWidth(message) + 4;
            int h = GameState.font.getHeight() + 3;
            int x = bookX + 27;
            int y = bookY + 27 + 221 - 23 - h;
            // Shifts the box left so it stays on screen.
            if (x + w > screenWidth)
            {
                x = screenWidth - w;
            }
            g.setClip(x, y, w, h);
            GraphicsUtil.setColor(g, 16777185);
            GraphicsUtil.fillRect(g, x + 1, y + 1, w - 2, h - 2);
            GraphicsUtil.setColor(g, 0);
            GraphicsUtil.drawRect(g, x, y, w, h);
            GraphicsUtil.drawString(g, message, x + 2, y + 2, 0);
        }
    }

    // -----------------------------------------------------------------------
    // Draw one character slot: portrait, state or cost, name and building
    // -----------------------------------------------------------------------
    private static void drawCharacter(Graphics g, int x, int y, int index)
    {
        if (activeTile == index)
        {
            // This colour also fills the portrait background further down, since the status
            // branches only draw images.
            GraphicsUtil.setColor(g, palette[playerLeaders[listedCharacters[index] + 1]]);
        } else
        {
            GraphicsUtil.setColor(g, 16777174);
        }
        if (attitudes[listedCharacters[index]] > 0)
        {
            // portraitColumn picks the 68 px column in the character image: 0 with no standing, 1
            // allied, 2 for a negative standing.
            portraitColumn = 1;
            int iconX = x + 34 - 17;
            int iconY = y + 66 + 2 + (Math.max(20, 35) - 35) / 2;
            g.setClip(iconX, iconY, 35, 35);
            g.drawImage(submenuIconsImage, iconX - 0, iconY - 23, 20);
        } else if (attitudes[listedCharacters[index]] < 0)
        {
            portraitColumn = 2;
            int iconX = x + 34 - 17;
            int iconY = y + 66 + 2 + (Math.max(20, 35) - 35) / 2;
            g.setClip(iconX, iconY, 35, 35);
            g.drawImage(submenuIconsImage, iconX - 35, iconY - 23, 20);
        } else
        {
            portraitColumn = 0;
            int divisor = 1;
            int digits = 0;
            for (; allianceCosts[listedCharacters[index]] / divisor != 0; divisor *= 10)
            {
                ++digits;
            }
            if (digits < 1)
            {
                digits = 1;
                // divisor = 10 so a cost of 0 still prints one digit.
                divisor = 10;
            }
            // Centres the 20 px coin icon, a 3 px gap and the digits under the 68 px slot. A cost
            // of 125 is 3*8+23 = 47 px wide and starts 11 px right of x.
            int costX = x + 34 - (digits * 8 + 20 + 3) / 2;
            int costY = y + 66 + 2 + (Math.max(20, 35) - 20) / 2;
            g.setClip(costX, costY, 20, 20);
            g.drawImage(numbersImage, costX - 86, costY - 0, 20);
            costX += 23;
            costY += 4;
            while ((divisor /= 10) >= 1)
            {
                g.setClip(costX, costY, 8, 11);
                // red digits when the cost cannot be paid
                Image digitsImage;
                if (baseValues[0] < allianceCosts[listedCharacters[index]])
                {
                    digitsImage = numbersRedImage;
                } else
                {
                    digitsImage = numbersImage;
                }
                g.drawImage(digitsImage, costX - 8 * (allianceCosts[listedCharacters[index]] / divisor % 10), costY, 0);
                costX += 8;
            }
        }
        g.setClip(x, y, 68, 66);
        GraphicsUtil.fillRect(g, x, y, 68, 66);
        g.drawImage(characterImages[listedCharacters[index]], x - portraitColumn * 68, y, 20);
        GraphicsUtil.setBold(true);
        String name = TextResources.getString(new StringBuffer().append("cpu_name").append(playerLeaders[listedCharacters[index] + 1]).toString());
        g.setClip(0, 0, screenWidth, screenHeight);
        // Each name is split at its first space into two lines. A name without a space makes
        // indexOf return -1, and substring(0, -1) throws.
        int space = name.indexOf(32);
        GraphicsUtil.drawString(g, name.substring(0, space), x + 34, y - 0 - 2 * GraphicsUtil.lineHeight(null), 5);
        GraphicsUtil.drawString(g, name.substring(space + 1), x + 34, y - 0 - GraphicsUtil.lineHeight(null), 5);
        GraphicsUtil.setBold(false);
        GraphicsUtil.setColor(g, palette[playerLeaders[listedCharacters[index] + 1]]);
        // The building badge overlaps the slot's top-left corner, 5 px left and 1 px up.
        x -= 5;
        y--;
        g.setClip(x, y, 20, 28);
        GraphicsUtil.fillRect(g, x + 3, y + 4, 14, 20);
        g.drawImage(buildingsImage, x - 95, y - 37, 20);
    }

    // -----------------------------------------------------------------------
    // Release all game data
    // -----------------------------------------------------------------------
    private static void releaseCampaignData()
    {
        costs = null;
        upgradeThresholds = null;
        bonuses = null;
        levels = null;
        mapCellFlags = null;
        cellTypes = null;
        anchors = null;
        capitalCells = null;
        attitudes = null;
        palette = null;
        buyPrices = null;
        sellPrices = null;
        baseValues = null;
        alive = null;
        crewCounts = null;
        upgradePoints = null;
        upgradeDelays = null;
        message = null;
        cloudPosX = null;
        cloudPosY = null;
        cloudTypes = null;
        cloudSpeeds = null;
        leaderStartGold = null;
        leaderStartStrength = null;
        leaderStartReserve = null;
        playerLeaders = null;
        releaseMapImages();
    }

    // -----------------------------------------------------------------------
    // Release the map images
    // -----------------------------------------------------------------------
    private static void releaseMapImages()
    {
        if (islandImages != null)
        {
            // islandImages always has 6 entries, matching the loader.
            for (int n = 0; n <= 5; ++n)
            {
                islandImages[n] = null;
            }
            islandImages = null;
        }
        if (images != null)
        {
            // Covers the extra island slot at playerCount+1.
            for (int n = 0; n < playerCount + 2; ++n)
            {
                images[n] = null;
            }
            images = null;
        }
        cloudsImage = null;
        cloudWidths = null;
        cloudHeights = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        buildingsImage = null;
        panelImage = null;
        smallScrollImage = null;
        damageImage = null;
        waterImage = null;
        submenuIconsImage = null;
        numbersImage = null;
        effectImage = null;
        charactersImage = null;
        sleepBriefly();
    }

    // -----------------------------------------------------------------------
    // Load the images needed by the current screen mode
    // -----------------------------------------------------------------------
    private static void loadMapImages()
    {
        // The water image is kept across screen modes and loaded once.
        if (waterImage == null)
        {
            waterImage = GraphicsUtil.loadImage("/water.png");
        }
        if (animPhase == 2)
        {
            // One slot per player index 0..playerCount plus the extra island slot; players without
            // islands keep null entries.
            images = new Image[playerCount + 2];
            for (int n = 0; n <= playerCount; ++n)
            {
                if (alive[n] > 0)
                {
                    images[n] = GraphicsUtil.loadImage(new StringBuffer().append("/world_island").append(playerLeaders[n]).toString());
                }
            }
            // look for a tile that needs the extra island image
            int n;
            // The scan stops at the first tile whose mapCellFlags value divided by 8 is 0 and whose
            // terrain is not 6. Only if one exists is the extra image loaded into the last slot.
            for (n = 0; n < gridCols * gridRows && (mapCellFlags[n] / 8 != 0 || cellTypes[n] == 6); ++n) {}
            if (n < gridCols * gridRows)
            {
                images[playerCount + 1] = GraphicsUtil.loadImage("/world_island4");
            }
            if (background == null)
            {
                background = GraphicsUtil.loadImage("/world_map.png");
            }
            if (submenuIconsImage == null)
            {
                submenuIconsImage = GraphicsUtil.loadImage("/submenu_icons.png");
                return;
            }
        } else
        {
            if (islandImages == null)
            {
                islandImages = new Image[6];
                for (int n = 0; n <= 5; ++n)
                {
                    islandImages[n] = GraphicsUtil.loadImage(new StringBuffer().append("/island").append(n).toString());
                }
            }
            if (cloudsImage == null)
            {
                cloudsImage = GraphicsUtil.loadImage("/clouds.png");
                // Three cloud sprites in clouds.png share an index across these tables. For
                // example, sprite 2 is 19x5 at (55, 9), just under sprite 1 at (55, 0).
                cloudWidths = new short[]{55, 27, 19};
                cloudHeights = new short[]{14, 8, 5};
                spriteOffsetX = new short[]{0, 55, 55};
                spriteOffsetY = new short[]{0, 0, 9};
            }
            if (buildingsImage == null)
            {
                buildingsImage = GraphicsUtil.loadImage("/buildings.png");
            }
            if (damageImage == null)
            {
                damageImage = GraphicsUtil.loadImage("/obstacles_damage.png");
            }
            if (charactersImage == null)
            {
                charactersImage = GraphicsUtil.loadImage("/characters_small.png");
            }
            switch (animPhase)
            {
                case 0:
                case 1:
                    break;
                case 3:
                    // Mode 3 with slideStage 1 loads the menu set and returns. Any other
                    // slideStage falls through to the scroll and events set of modes 4 to 12.
                    if (slideStage == 1)
                    {
                        if (submenuIconsImage == null)
                        {
                            submenuIconsImage = GraphicsUtil.loadImage("/submenu_icons.png");
                        }
                        if (numbersImage == null)
                        {
                            numbersImage = GraphicsUtil.loadImage("/numbers.png");
                        }
                        if (panelImage == null)
                        {
                            panelImage = GraphicsUtil.loadImage("/menu_icons.png");
                            return;
                        }
                        return;
                    }
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 12:
                    if (smallScrollImage == null)
                    {
                        smallScrollImage = GraphicsUtil.loadImage("/small_scroll.png");
                    }
                    if (effectImage != null)
                    {
                        return;
                    }
                    effectImage = GraphicsUtil.loadImage("/events.png");
                    return;
                case 10:
                    // Mode 10 needs the scroll set only past slideStage 0. At slideStage 0 it
                    // takes the menu set, like modes 0 and 1.
                    if (slideStage != 0)
                    {
                        if (smallScrollImage == null)
                        {
                            smallScrollImage = GraphicsUtil.loadImage("/small_scroll.png");
                        }
                        if (effectImage == null)
                        {
                            effectImage = GraphicsUtil.loadImage("/events.png");
                            return;
                        }
                        return;
                    }
                    break;
                // Other modes load nothing beyond the island, cloud and building set.
                default:
                    return;
            }
            if (submenuIconsImage == null)
            {
                submenuIconsImage = GraphicsUtil.loadImage("/submenu_icons.png");
            }
            if (numbersImage == null)
            {
                numbersImage = GraphicsUtil.loadImage("/numbers.png");
            }
            if (panelImage == null)
            {
                panelImage = GraphicsUtil.loadImage("/menu_icons.png");
                return;
            }
        }
    }

    /**
     * Static board screen for the human player (index 0) and CPU players (index 1 and up): menu input,
     * event cards, attacks and per-turn settlement.
     */

  private static final int VIBRATION_DELAY = 2000;
  private static final int TOOL_TIP_APPEAR = 25;

  /** Event types. */
  private static final int TREASURE = 0;
  private static final int QUEEN = 1;
  private static final int PROSPERITY = 2;
  private static final int NATIVES = 3;
  private static final int VOLUNTEERS = 4;
  private static final int STARVATION = 5;
  private static final int PIRATES = 6;
  private static final int STORM = 7;
  private static final int EARTHQUAKE = 8;
  private static final int VOLCANO = 9;
  private static final int MUTINY = 10;
  private static final int INFERNO = 11;
  private static final int OVERPRODUCTION = 12;
  /**
   * This is the count of event types. The draws use %CARDS_NUMBER for 0..12, and 0..4 count as
   * favourable.
   */
  private static final int CARDS_NUMBER = 13;

  private static void handleMapKey(int keys) {
    checkCheatCode(keys);

    if (handleMenuKey(keys)) {
      return;
    }

    switch (animPhase) {
      case 0:
        // Any nonzero scrollDirection is forced to 16 and the key is ignored.
        if (scrollDirection != 0) {
          scrollDirection = 16;
          break;
        }
        if (KeyMap.isFire(keys)) {
          animPhase = 1;
          cursorIndex = 1;
          updateTooltip();
        }
        break;
      case 1: // action menu
        if (KeyMap.isFire(keys)) {
          // Each set bit in actionMask disables the menu entry with that index, and fire is
          // ignored there.
          if ((actionMask & (1 << cursorIndex)) != 0) {
            break;
          }
          tooltipVisible = 0;
          tooltipTimer = 0;
          message = null;
          sleepBriefly();
          switch (cursorIndex) {
            case 0:
              releaseMapImages();
              animPhase = 5;
              enterState((short) 10);
              break;
            case 1:
              releaseMapImages();
              animPhase = 5;
              // Bit 3 (value 8) is player 0's owner bit. No owner bits means occupy, and another
              // owner means attack.
              if ((mapCellFlags[currentCell] & 8) == 8) {
                animPhase = 1;
                moveType = -1;
                enterState((short) 0);
              } else if (mapCellFlags[currentCell] / 8 == 0) {
                mapCellFlags[currentCell] = 8;
                resultFlags = 16;
                crewCounts[0]++;
                moveType = 11;
                enterState((short) 9);
              } else {
                minigameType = 2;
                enterState((short) 8);
              }
              break;
            case 2:
              releaseMapImages();
              animPhase = 5;
              moveType = -1;
              enterState((short) 1);
              break;
            case 3:
              releaseMapImages();
              animPhase = 5;
              enterState((short) 2);
              break;
            case 4:
              releaseMapImages();
              initDiplomacy();
              phase = 8; // peace proposal
              break;
            case 5:
              releaseMapImages();
              animPhase = 2;
              loadMapImages();
              needsRedraw = true;
              break;
            case 6:
              releaseMapImages();
              animPhase = 5;
              enterState((short) 6);
              break;
            case 7:
              animPhase = 3;
              // Setting all bits disables every menu entry until the mask is set again.
              actionMask = -1;
              slideSpeed = 1;
              slideStage = 1;
              break;
            default:
              break;
          }
          break;
        }
        if (KeyMap.isLeft(keys)) {
          // The menu is 2 rows of 4 (entries 0..7). Left wraps within the row, so 4 goes to 7 and
          // 0 goes to 3.
          cursorIndex = (byte) ((cursorIndex % 4) <= 0 ? cursorIndex + 3 : cursorIndex - 1);
          updateTooltip();
          break;
        }
        if (KeyMap.isRight(keys)) {
          // Right wraps within the row, so 3 goes to 0 and 7 goes to 4.
          cursorIndex = (byte) ((cursorIndex % 4) >= 3 ? cursorIndex - 3 : cursorIndex + 1);
          updateTooltip();
          break;
        }
        if (KeyMap.isUp(keys)) {
          // Up from the top row leaves the menu for animPhase 0 and drops the tooltip.
          if (cursorIndex < 4) {
            animPhase = 0;
            KeyMap.pressedKeys = 0;
            tooltipVisible = 0;
            tooltipTimer = 0;
          } else {
            cursorIndex -= 4;
            updateTooltip();
          }
          break;
        }
        if (KeyMap.isDown(keys)) {
          // Down toggles between rows: 1 goes to 5 and 5 goes to 1.
          cursorIndex = (byte) ((cursorIndex / 4) >= 1 ? cursorIndex % 4 : cursorIndex + 4);
          updateTooltip();
          break;
        }
        break;
      case 2: // field movement
        if (KeyMap.isFire(keys)) {
          releaseMapImages();
          animPhase = 0;
          loadMapImages();
          updateScroll();
          scrollX = scrollTargetX;
          scrollY = scrollTargetY;
          break;
        }
        if (KeyMap.isLeft(keys)) {
          mode = 1;
          // Cursor movement wraps at grid edges. With gridCols=5 and gridRows=4, Left from 5 goes
          // to 9 and Up from 0 goes to 15.
          if ((currentCell % gridCols) == 0) {
            currentCell += gridCols - 1;
          } else {
            currentCell--;
          }
          break;
        }
        if (KeyMap.isRight(keys)) {
          mode = 1;
          if ((currentCell % gridCols) == (gridCols - 1)) {
            currentCell -= gridCols - 1;
          } else {
            currentCell++;
          }
          break;
        }
        if (KeyMap.isUp(keys)) {
          mode = 1;
          if ((currentCell / gridCols) == 0) {
            currentCell += gridCols * (gridRows - 1);
          } else {
            currentCell -= gridCols;
          }
          break;
        }
        if (KeyMap.isDown(keys)) {
          mode = 1;
          if ((currentCell / gridCols) == gridRows - 1) {
            currentCell %= gridCols;
          } else {
            currentCell += gridCols;
          }
          break;
        }
        break;
      case 3:
      case 10:
      case 11:
        if (KeyMap.isFire(keys)) {
          slideStage = 6;
        }
        break;
      case 5:
        if (KeyMap.isFire(keys)) {
          applyActionEffects();
          settleResources();
          animPhase = 6;
        }
        break;
      case 7:
        if (KeyMap.isFire(keys)) {
          // Runs the steps with no animation. Capture (2) and a successful attack (3) reset
          // actionDone to 0 and chain on, and the loop stops after a step that leaves it at 1.
          while (actionDone == 0) {
            performCpuAction();
          }
          animPhase = 8;
        }
        break;
      case 9:
        if (KeyMap.isFire(keys)) {
          applyActionEffects();
          settleResources();
          animPhase = 6;
        }
        break;
      case 12:
        if (KeyMap.isFire(keys)) {
          // The first fire resolves the result and the second moves to animPhase 4.
          if (buttonState == 1) {
            animPhase = 4;
          } else {
            buttonState = 1;
            if (actionFlag == 1) {
              animPhase = 6;
            } else {
              animPhase = 7;
              mapActionType = 2;
              portraitColumn = 1;
              actionDone = 0;
              message = null;
              sleepBriefly();
              message = new StringBuffer()
                  .append(TextResources.getString(new StringBuffer().append("cpu_name").append(playerLeaders[currentPlayer]).toString()))
                  .append(" ").append(TextResources.getString("result_defender_lost_cpu_action")).toString();
              resultFlags = 2048;
              tickerX = alertX + 220 - 7;
              GraphicsUtil.setBold(true);
              // The delay is derived from the message width measured in bold. For width 94 it is
              // 300/10/3 = 10.
              aiDelay = (short) ((206 + GraphicsUtil.measureText(null, message)) / 10 / 3);
              GraphicsUtil.setBold(false);
            }
          }
        }
        break;
      default:
        break;
    }
  }

  private static void updateTooltip() {
    message = null;
    sleepBriefly();
    // Disabled entries show no tooltip. Enabled ones appear after TOOL_TIP_APPEAR ticks.
    if ((actionMask & (1 << cursorIndex)) == 0) {
      tooltipVisible = 1;
      tooltipTimer = TOOL_TIP_APPEAR;
      String toolTipKey;
      switch (cursorIndex) {
        case 0:
          toolTipKey = "tooltip_build";
          break;
        case 1:
          if ((mapCellFlags[currentCell] & 8) == 8) {
            toolTipKey = "tooltip_transfer";
          } else if ((mapCellFlags[currentCell] / 8) == 0) {
            toolTipKey = "tooltip_occupy";
          } else {
            toolTipKey = "tooltip_attack";
          }
          break;
        case 2:
          toolTipKey = "tooltip_rearm";
          break;
        case 3:
          toolTipKey = "tooltip_resources";
          break;
        case 4: // tip of peace proposal
          toolTipKey = "tooltip_peace";
          break;
        case 5:
          toolTipKey = "tooltip_world_map";
          break;
        case 6:
          toolTipKey = "tooltip_civilization";
          break;
        case 7: // tip of move end
          toolTipKey = "tooltip_next_round";
          break;
        default:
          return;
      }
      message = TextResources.getString(toolTipKey);
    } else {
      tooltipVisible = 0;
      tooltipTimer = 0;
    }
  }

  /**
   * CPU logic
   */
  private static void performCpuAction() {
    actionDone = 1;
    switch (mapActionType) {
      case 0:
        mapCellFlags[currentCell] |= 4;
        break;
      case 1: {
        mapCellFlags[currentCell] |= 3;
        // The start level is 30..32 for type-5 cells and 8..10 otherwise. Funds pay the difference
        // from the current level times costScale, so a higher current level refunds. For level 2
        // to 9 with costScale 10, the cost is 70.
        short startLevel = (short) ((cellTypes[currentCell] == 5 ? 30 : 8) + Math.abs(random.nextInt()) % 3);
        baseValues[currentPlayer] -= (startLevel - levels[currentCell]) * costScale;
        levels[currentCell] = startLevel;
        mapCellFlags[currentCell] |= 1;
        break;
      }
      case 2:
        // Capture makes the current player the only owner and clears every other flag on the cell.
        mapCellFlags[currentCell] = (byte) (8 << currentPlayer);
        levels[currentCell] = 0;
        GraphicsUtil.setBold(true);
        aiDelay = (short) ((206 + GraphicsUtil.measureText(null, message)) / 10 / 3);
        GraphicsUtil.setBold(false);
        actionDone = 0;
        if (cellTypes[currentCell] == 5) {
          alive[currentPlayer]++;
          mapActionType = 1;
        } else {
          crewCounts[currentPlayer]++;
          // After a land capture there is a 90% chance of continuing to step 1 while funds are
          // positive. Otherwise the cell is given level baseLevel and the step goes to 0.
          if (baseValues[currentPlayer] > 0
              && Math.abs(random.nextInt()) % 100 < 90) {
            mapActionType = 1;
          } else {
            levels[currentCell] = baseLevel;
            mapCellFlags[currentCell] |= 1;
            mapActionType = 0;
          }
        }
        break;
      case 3: { // success
        // Attack success percentage grows with the attacking force against the cell level. For
        // attackStrength=10 and level 20 it is 2000/40=50, and the roll of 0..100 passes on 51 of 101
        // values.
        int chance = attackStrength * 2 * 100 / (attackStrength * 2 + levels[currentCell]);
        // Perform check.
        if (Math.abs(random.nextInt()) % 101 <= chance) {
          // On success the surviving force scales by the chance and never drops below 1. For 10 at
          // 50% it becomes 5.
          attackStrength = (short) Math.max(1, attackStrength * chance / 100);
          baseValues[currentPlayer] += attackStrength * reservePrice;
          mapCellFlags[currentCell] = (byte) (mapCellFlags[currentCell] / 8); // keep only the owner bits
          int i;
          // Finds the highest set owner bit. For flags 32 (player 2), /8 gives 4; the loop stops
          // at i=3 because 4>>3 is 0, and i-- yields defender index 2.
          for (i = 1; (mapCellFlags[currentCell] >> i) > 0; i++) {
            // find the highest owner bit
          }
          i--; // defender index
          if (cellTypes[currentCell] == 5) {
            alive[i]--;
            if (alive[i] <= 0) {
              // Losing the last type-5 cell wipes every cell and level that defender owns.
              for (int i2 = gridCols * gridRows - 1; i2 >= 0; i2--) {
                if ((mapCellFlags[i2] & (8 << i)) != 0) {
                  mapCellFlags[i2] = 0;
                  levels[i2] = 0;
                }
              }
            } else if (capitalCells[i] == currentCell) { // calculate capital
              short i2;
              for (int next = gridCols * gridRows; (i2 = (short) (next - 1)) >= 0; next = i2) {
                if (cellTypes[i2] == 5 && (mapCellFlags[i2] & (8 << i)) != 0) {
                  capitalCells[i] = i2;
                  break;
                }
              }
            }
          } else {
            crewCounts[i]--;
          }
          mapCellFlags[currentCell] = 0;
          actionDone = 0;
          mapActionType = 2;
          // The message delay is cut to a third before the capture step runs.
          aiDelay /= 3;
          portraitColumn = 1;
        } else {
          // On failure the defender loses chance percent of its level but never goes below
          // minValue. For level 20 at 50% it becomes 10.
          levels[currentCell] = (short) Math.max(levels[currentCell] * (100 - chance) / 100, minValue);
          mapCellFlags[currentCell] &= ~1;
          portraitColumn = 2;
        }
        break;
      }
      case 4:
        releaseMapImages();
        animPhase = 5;
        minigameType = 3;
        enterState((short) 11);
        tickerVisible = 0;
        return;
      case 5:
        civLevels[currentPlayer]++;
        portraitColumn = 1;
        break;
      default:
        return;
    }
  }

  private static void applyActionEffects() {
    switch (mapActionType) {
      case TREASURE:
        baseValues[currentPlayer] += 500;
        if (currentPlayer == 0) {
          campaignScore += 500;
        }
        return;
      case QUEEN:
        baseValues[currentPlayer] += 600;
        if (currentPlayer == 0) {
          campaignScore += 600;
        }
        return;
      case PROSPERITY:
        if (cellTypes[currentCell] != 5) {
          baseValues[currentPlayer] += landYield;
          if (currentPlayer == 0) {
            campaignScore += landYield;
          }
        } else {
          baseValues[currentPlayer] += limit;
          if (currentPlayer == 0) {
            campaignScore += limit;
          }
        }
        return;
      case NATIVES: {
        int resourceKind = Math.abs(random.nextInt()) % 5;
        int giftUnits = baseValues[currentPlayer] < 700 ? 1 : 2;
        if (currentPlayer == 0) {
          // A natives gift is 10, or 20 when funds are 700 or more. Player 0's bonus is capped at
          // 999, and the score weights for kinds 0..4 are 1,1,2,2,3.
          bonuses[resourceKind] += giftUnits * 10;
          if (bonuses[resourceKind] > 999) {
            bonuses[resourceKind] = 999;
          }
          bonusScore += (giftUnits * 10) * ((resourceKind / 2) + 1);
        } else {
          // CPU players get the gift converted to funds at sellPrices's rate.
          baseValues[currentPlayer] += (giftUnits * 10) * sellPrices[resourceKind];
        }
        return;
      }
      case VOLUNTEERS:
        if (currentPlayer == 0) {
          levels[currentCell] += 5;
        } else {
          baseValues[currentPlayer] += 5 * costScale;
        }
        return;
      case STARVATION:
        break;
      case PIRATES:
        // Pirates only hit cells with bit 4 set.
        if ((mapCellFlags[currentCell] & 4) != 0) {
          if (currentPlayer == 0) {
            bonuses[cellTypes[currentCell]] -= facilityYields[cellTypes[currentCell]];
          } else {
            baseValues[currentPlayer] -= facilityYields[cellTypes[currentCell]] * sellPrices[cellTypes[currentCell]];
          }
        }
        break;
      case STORM:
        if (currentPlayer == 0) {
          reserve--;
        } else {
          baseValues[currentPlayer] -= reservePrice;
        }
        return;
      case EARTHQUAKE:
      case VOLCANO:
        // The cell is cleared and one crew is removed, so events 8 and 9 must target non-type-5
        // cells, which the picks in triggerRandomEvent ensure.
        mapCellFlags[currentCell] = 0;
        crewCounts[currentPlayer]--;
        levels[currentCell] = 0;
        return;
      case MUTINY:
        // Mutiny toggles bit 2, clears bit 1 and drops the level to minValue.
        mapCellFlags[currentCell] ^= 2;
        mapCellFlags[currentCell] &= ~1;
        levels[currentCell] = minValue;
        return;
      case INFERNO:
        mapCellFlags[currentCell] ^= 4;
        return;
      case OVERPRODUCTION:
        if (currentPlayer == 0) {
          bonuses[cellTypes[currentCell]] += facilityYields[cellTypes[currentCell]];
          bonusScore += facilityYields[cellTypes[currentCell]] * ((cellTypes[currentCell] / 2) + 1);
        } else {
          baseValues[currentPlayer] += facilityYields[cellTypes[currentCell]] * sellPrices[cellTypes[currentCell]];
        }
        return;
      default:
        return;
    }
    // starvation and pirates also cost the cell's upkeep
    if (cellTypes[currentCell] == 5) {
      baseValues[currentPlayer] -= limit;
    } else {
      baseValues[currentPlayer] -= landYield;
    }
  }

  private static void settleResources() {
    int fundsBefore = baseValues[currentPlayer];
    // Type-5 cells yield limit and other cells yield landYield. Cells with bit 4 set also produce
    // facilityYields of their type.
    for (int i = gridCols * gridRows - 1; i >= 0; i--) {
      if ((mapCellFlags[i] & (8 << currentPlayer)) != 0) {
        if (cellTypes[i] == 5) {
          baseValues[currentPlayer] += limit;
        } else {
          baseValues[currentPlayer] += landYield;
          if ((mapCellFlags[i] & 4) != 0) {
            if (currentPlayer == 0) {
              bonuses[cellTypes[i]] += facilityYields[cellTypes[i]];
              if (bonuses[cellTypes[i]] > 999) {
                bonuses[cellTypes[i]] = 999;
              }
              bonusScore += facilityYields[cellTypes[i]] * ((cellTypes[i] / 2) + 1);
            } else {
              baseValues[currentPlayer] += facilityYields[cellTypes[i]] * sellPrices[cellTypes[i]];
              // upgradePoints uses currentPlayer-1 because CPU players start at 1. It only grows while
              // below the upgradeThresholds limit and may overshoot by one step.
              if (upgradePoints[currentPlayer - 1] < upgradeThresholds[civLevels[currentPlayer]]) {
                upgradePoints[currentPlayer - 1] += facilityYields[cellTypes[i]];
              }
            }
          }
        }
      }
    }
    if (currentPlayer == 0) {
      // The score counts the raw gain before the balance is clamped to 0..99999.
      campaignScore += baseValues[0] - fundsBefore;
      if (baseValues[currentPlayer] > 99999) {
        baseValues[currentPlayer] = 99999;
      } else if (baseValues[currentPlayer] < 0) {
        baseValues[currentPlayer] = 0;
      }
    } else {
      // CPU debt is multiplied
      if (baseValues[currentPlayer] < 0) {
        // A negative CPU balance gets this turn's change added four more times, so it counts five
        // times in total. For fundsBefore=-100 and -90 after the loop, the change is 10 and the
        // balance becomes -50.
        baseValues[currentPlayer] += (baseValues[currentPlayer] - fundsBefore) * 4;
        if (attitudes[currentPlayer - 1] < 0) {
          // The change is measured again after the x4 step. With attitudes=-2, the change from -100
          // to -50 is 50, adding 100 for a balance of 50.
          baseValues[currentPlayer] +=
            -attitudes[currentPlayer - 1] * (baseValues[currentPlayer] - fundsBefore);
        }
      }
    }
  }

  private static byte triggerRandomEvent() {
    // A random event fires on 12% of calls. The return is 1 when an event was set up and 0
    // otherwise.
    if (Math.abs(random.nextInt()) % 100 < 12) {
      portraitColumn = 2;
      if (crewCounts[currentPlayer] == 0) {
        // With no crews, a storm (7) can only be drawn while reserve is positive. Events happen at
        // the capital, and 0..4 count as favourable.
        mapActionType =
          (byte)
            ((reserve > 0)
              ? Math.abs(random.nextInt()) % 8
              : Math.abs(random.nextInt()) % 7);

        currentCell = capitalCells[currentPlayer];
        if (mapActionType <= 4) {
          portraitColumn = 1;
        }
      } else {
        short pirateSpots = 0;
        short fleet = 0;
        short maritimeCities = 0;
        int cell;
        for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
          if ((mapCellFlags[cell] & (8 << currentPlayer)) != 0) {
            if ((mapCellFlags[cell] & 4) != 0) {
              fleet++;
            }
            if (cell != capitalCells[currentPlayer]
                && (mapCellFlags[cell] & 2) != 0) {
              pirateSpots++;
            }
            if (cellTypes[cell] == 4) {
              maritimeCities++;
            }
          }
        }
        // This is rejection sampling. It always ends because events 0..6 and 8 are never rejected,
        // and crewCounts is nonzero in this branch, which event 8 needs.
        if (pirateSpots != 0 || fleet != 0) {
          do {
            mapActionType = (byte) (Math.abs(random.nextInt()) % CARDS_NUMBER);
            if ((mapActionType == MUTINY && pirateSpots == 0)
                || (mapActionType == VOLCANO && maritimeCities == 0)
                || (mapActionType == STORM && reserve <= 0)
                || (((mapActionType == INFERNO) || mapActionType == OVERPRODUCTION) && fleet == 0)) {
              continue;
            }
            break;
          } while (true);
        } else if (maritimeCities > 0) {
          // Without pirate spots or fleet, events 10..12 cannot come up. Volcano (9) is drawn only
          // when a maritime cell exists, and %9 leaves it out otherwise. A storm needs a positive
          // reserve, as in the loop above.
          do {
            mapActionType = (byte) (Math.abs(random.nextInt()) % 10);
          } while (mapActionType == STORM && reserve <= 0);
        } else {
          do {
            mapActionType = (byte) (Math.abs(random.nextInt()) % 9);
          } while (mapActionType == STORM && reserve <= 0);
        }
        switch (mapActionType) {
          case TREASURE:
          case QUEEN:
          case PROSPERITY:
          case NATIVES:
            // The fall-through is needed: events 0..3 mark a favourable step and then pick a
            // random owned cell, just like 5 and 6.
            portraitColumn = 1;
          case STARVATION:
          case PIRATES: {
            // Picks the pick-th owned cell, counting from the highest index, with pick in
            // 1..alive+crew. crewCounts is nonzero here, so the divisor is positive.
            int pick = Math.abs(random.nextInt()) % (alive[currentPlayer] + crewCounts[currentPlayer])
                + 1;
            int matched = 0;
            for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
              if ((mapCellFlags[cell] & (8 << currentPlayer)) == 0) {
                continue;
              }
              matched++;
              if (matched == pick) {
                break;
              }
            }
            break;
          }
          case VOLUNTEERS:
            portraitColumn = 1;
            cell = capitalCells[currentPlayer];
            break;
          case EARTHQUAKE: {
            // crewCounts is nonzero in this branch. The scan skips type-5 cells, so only crew
            // cells are counted.
            int pick = Math.abs(random.nextInt()) % crewCounts[currentPlayer] + 1;
            int matched = 0;
            for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
              if ((mapCellFlags[cell] & (8 << currentPlayer)) == 0
                  || cellTypes[cell] == 5) {
                continue;
              }
              matched++;
              if (matched == pick) {
                break;
              }
            }
            break;
          }
          case VOLCANO: {
            // maritimeCities is nonzero here because event 9 is only ever chosen when it is
            // positive, so the modulo cannot divide by zero.
            int pick = Math.abs(random.nextInt()) % maritimeCities + 1;
            int matched = 0;
            for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
              if ((mapCellFlags[cell] & (8 << currentPlayer)) == 0
                  || cellTypes[cell] != 4) {
                continue;
              }
              matched++;
              if (matched == pick) {
                break;
              }
            }
            break;
          }
          case MUTINY: {
            // pirateSpots is nonzero because the rejection loop refuses mutiny without pirate
            // spots.
            int pick = Math.abs(random.nextInt()) % pirateSpots + 1;
            int matched = 0;
            for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
              if ((mapCellFlags[cell] & (8 << currentPlayer)) == 0
                  || cell == capitalCells[currentPlayer]
                  || (mapCellFlags[cell] & 2) == 0) {
                continue;
              }
              matched++;
              if (matched == pick) {
                break;
              }
            }
            break;
          }
          case OVERPRODUCTION:
            // Overproduction falls through to share inferno's random fleet-cell pick.
            portraitColumn = 1;
          case INFERNO: {
            // fleet is nonzero because events 11 and 12 come only from the rejection loop, which
            // refuses them when fleet is 0.
            int pick = Math.abs(random.nextInt()) % fleet + 1;
            int matched = 0;
            for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
              if ((mapCellFlags[cell] & (8 << currentPlayer)) == 0
                  || (mapCellFlags[cell] & 4) == 0) {
                continue;
              }
              matched++;
              if (matched == pick) {
                break;
              }
            }
            break;
          }
          default:
            break;
        }
        currentCell = (short) cell;
      }
      if (mapActionType == STORM) {
        // A storm always targets the capital, even when a random cell was picked above.
        currentCell = capitalCells[currentPlayer];
        aimBaseX = (short) ((currentCell % gridCols) * viewCellWidth);
        aimBaseY = (short) ((currentCell / gridCols) * viewCellHeight);
        // The aim box is 198x118 inside the capital cell. Anchor bit 1 centres it, bit 2
        // right-aligns it, and otherwise it sits at cellMargin. Bits 4 and 8 do the same
        // vertically.
        aimBaseX +=
            (anchors[currentCell] & 1) != 0
                ? ((viewCellWidth - 198) / 2)
                : (anchors[currentCell] & 2) != 0
                ? (viewCellWidth - 198 - cellMargin)
                : cellMargin;
        aimBaseY +=
            (anchors[currentCell] & 4) != 0
                ? ((viewCellHeight - 118) / 2)
                : (anchors[currentCell] & 8) != 0
                ? (viewCellHeight - 118 - cellMargin)
                : cellMargin;
        aimX = (short) (aimBaseX + Math.abs(random.nextInt()) % 170);
        // The y offset spans base-54 to base+63. The x offset spans base to base+169.
        aimY = (short) (aimBaseY + Math.abs(random.nextInt()) % 118 - 54);
        aimTargetX = (short) (aimBaseX + Math.abs(random.nextInt()) % 170);
        aimTargetY = (short) (aimBaseY + Math.abs(random.nextInt()) % 118 - 54);
      }
      updateScroll();
      return 1;
    }
    return 0; // there weren't events
  }

  private static void showEventMessage() {
    String key;
    switch (mapActionType) {
      case TREASURE:
        key = "event_treasure";
        break;
      case QUEEN:
        key = "event_queen";
        break;
      case PROSPERITY:
        key = "event_prosperity";
        break;
      case NATIVES:
        key = "event_natives";
        break;
      case VOLUNTEERS:
        key = "event_volunteers";
        break;
      case STARVATION:
        key = "event_starvation";
        break;
      case PIRATES:
        key = "event_pirates";
        break;
      case STORM:
        message = TextResources.getString("event_storm");
        Vibrator.vibrate(VIBRATION_DELAY);
        return;
      case EARTHQUAKE:
        message = TextResources.getString("event_earthquake");
        Vibrator.vibrate(VIBRATION_DELAY);
        return;
      case VOLCANO:
        message = TextResources.getString("event_volcano");
        Vibrator.vibrate(VIBRATION_DELAY);
        return;
      case MUTINY:
        key = "event_mutiny";
        break;
      case INFERNO:
        key = "event_inferno";
        break;
      case OVERPRODUCTION:
        key = "event_overproduction";
        break;
      default:
        return;
    }

    message = TextResources.getString(key);
  }

  private static void resetTurn() {
    animPhase = 11;
    // Both panels start at screenHeight.
    panelY = (short) screenHeight;
    alertY = (short) screenHeight;
    slideSpeed = 1;
    slideStage = 2;
    dirtyMask = 1;
    updateScroll();
  }

    // Game board screen: map state, CPU turns and the per-frame animation of
    // panels, message ticker, map scrolling and clouds.


    // Moves on to the next active CPU player, reinforces its tiles and picks
    // its action (upgrade, fortify, claim, attack or pass). When no CPU player
    // is left, control returns to the human player.
    private static void cpuTurn() {
        // This skips players whose state is zero or below. Once past playerCount no CPU
        // remains, and control falls to the human reset at the end.
        do {
            currentPlayer++;
        } while (currentPlayer <= playerCount && alive[currentPlayer] <= 0);
        // The old message is dropped before sleepBriefly so the reference is not held while
        // memory is released.
        message = null;
        sleepBriefly();
        if (currentPlayer <= playerCount) {
            portraitColumn = 0;
            resultFlags = 0;
            message = TextResources.getString(new StringBuffer().append("cpu_name").append(playerLeaders[currentPlayer]).toString());
            tickerX = alertX + 220 - 7;
            tickerVisible = 1;
            actionDone = 0;
            GraphicsUtil.setBold(true);
            // The ticker starts at alertX + 213 and counts as gone once its right end is left
            // of alertX + 7. That is a run of 206 plus the text width at 10 pixels per frame,
            // so a 94-pixel name gives a delay of (206 + 94) / 10 = 30 frames.
            aiDelay = (short) ((206 + GraphicsUtil.measureText(null, message)) / 10);
            GraphicsUtil.setBold(false);
            // With money above zero, the home tile is bought up to a strength of at least 30 to
            // 32, charged costScale per added point. Setting bit 1 keeps the loop below from
            // touching it again this turn.
            if (baseValues[currentPlayer] > 0 && (mapCellFlags[capitalCells[currentPlayer]] & 1) == 0) {
                short strength = (short) Math.max(levels[capitalCells[currentPlayer]], 30 + Math.abs(random.nextInt()) % 3);
                baseValues[currentPlayer] -= (strength - levels[capitalCells[currentPlayer]]) * costScale;
                levels[capitalCells[currentPlayer]] = strength;
                mapCellFlags[capitalCells[currentPlayer]] |= 1;
            }
            // Reinforce owned tiles, walking the map forwards or backwards at random
            int start;
            int step;
            // nextInt may be negative, so % 2 yields -1, 0 or 1 and the test holds about half the
            // time. The walk order matters because money can fall below zero partway through, and
            // tiles reached after that take the unpaid branch.
            if (random.nextInt() % 2 == 0) {
                start = 0;
                step = 1;
            } else {
                start = gridCols * gridRows - 1;
                step = -1;
            }
            // Testing both bounds lets one condition serve either walk direction.
            for (int tile = start; tile >= 0 && tile < gridCols * gridRows; tile += step) {
                // Ownership is the bit 8 << player: 8 for the human at index 0, then 16, 32 and 64
                // for CPU players 1 to 3.
                if ((mapCellFlags[tile] & 8 << currentPlayer) != 0 && (mapCellFlags[tile] & 1) == 0) {
                    if (baseValues[currentPlayer] >= 0) {
                        // Paid reinforcement raises type 5 tiles to at least 30 to 32 and bit-2
                        // tiles to at least 8 to 10, and sets other tiles to minValue. The
                        // strength change times costScale comes off the player's money.
                        short strength = cellTypes[tile] == 5 ? (short) Math.max(levels[tile], 30 + Math.abs(random.nextInt()) % 3)
                                : (mapCellFlags[tile] & 2) != 0 ? (short) Math.max(levels[tile], 8 + Math.abs(random.nextInt()) % 3) : minValue;
                        baseValues[currentPlayer] -= (strength - levels[tile]) * costScale;
                        levels[tile] = strength;
                    } else {
                        // In debt the strength rises with no charge, and type 5 and bit-2 tiles
                        // are left without bit 1.
                        if (cellTypes[tile] == 5) {
                            levels[tile] = (short) Math.max(levels[tile], 8 + Math.abs(random.nextInt()) % 3);
                            continue;
                        }
                        levels[tile] = (short) Math.max(levels[tile], minValue);
                        if ((mapCellFlags[tile] & 2) != 0) {
                            continue;
                        }
                    }
                    mapCellFlags[tile] |= 1;
                }
            }
            // CPU-only arrays are indexed from 0, while CPU players start at 1. When a delay runs
            // out, the points are set to the level threshold, which satisfies the upgrade test at
            // once.
            if (upgradeDelays[currentPlayer - 1] > 0) {
                upgradeDelays[currentPlayer - 1]--;
                if (upgradeDelays[currentPlayer - 1] <= 0) {
                    upgradePoints[currentPlayer - 1] = upgradeThresholds[civLevels[currentPlayer]];
                }
            }
            // A CPU upgrades its level only below 3, never past the human's level, with enough
            // points and no pending delay.
            if (civLevels[currentPlayer] < 3 && civLevels[currentPlayer] <= civLevels[0]
                    && upgradePoints[currentPlayer - 1] >= upgradeThresholds[civLevels[currentPlayer]]
                    && upgradeDelays[currentPlayer - 1] <= 0) {
                mapActionType = 5;
                currentCell = capitalCells[currentPlayer];
                aiDelay /= 2;
                upgradePoints[currentPlayer - 1] = 0;
                // A CPU more than one level behind the human gets a delay of 2, 4 or 6 turns.
                // After that the points refill and the next upgrade is due.
                if (civLevels[currentPlayer] < civLevels[0] - 1) {
                    upgradeDelays[currentPlayer - 1] = (byte) ((Math.abs(random.nextInt()) % 3 + 1) * 2);
                }
            } else {
                int upgradableCount = 0;
                int fortifiableCount = 0;
                int freeCount = 0;
                int targetCount = 0;
                for (int tile = 0; tile < gridCols * gridRows; tile++) {
                    // A result of zero from "/ 8" means none of the owner bits from 3 upward are
                    // set. Type 6 tiles are never counted as free.
                    if (mapCellFlags[tile] / 8 == 0 && cellTypes[tile] != 6) {
                        freeCount++;
                    }
                    // Targets are tiles owned by someone else, filtered by attitude: zero takes
                    // any owner, negative only human tiles and positive only CPU tiles.
                    if ((mapCellFlags[tile] & 8 << currentPlayer) == 0 && mapCellFlags[tile] / 8 != 0 && (attitudes[currentPlayer - 1] == 0
                            || attitudes[currentPlayer - 1] < 0 && (mapCellFlags[tile] & 8) != 0 || attitudes[currentPlayer - 1] > 0 && (mapCellFlags[tile] & 8) == 0)) {
                        targetCount++;
                    }
                    if ((mapCellFlags[tile] & 8 << currentPlayer) != 0 && cellTypes[tile] != 5) {
                        if ((mapCellFlags[tile] & 4) == 0) {
                            upgradableCount++;
                        }
                        if ((mapCellFlags[tile] & 2) == 0) {
                            fortifiableCount++;
                        }
                    }
                }
                // Each pick takes a random value in 1..count and walks the tiles with the same
                // test used for counting, so the pick-th match always exists.
                int matchCount = 0;
                // In debt a CPU only upgrades, else claims a free tile, else passes; it never
                // attacks.
                if (baseValues[currentPlayer] < 0) {
                    if (upgradableCount > 0) {
                        mapActionType = 0;
                        aiDelay /= 2;
                        int pick = Math.abs(random.nextInt()) % upgradableCount + 1;
                        int tile = 0;
                        while (true) {
                            if (tile >= gridCols * gridRows) {
                                break;
                            }
                            if ((mapCellFlags[tile] & 8 << currentPlayer) != 0 && cellTypes[tile] != 5 && (mapCellFlags[tile] & 4) == 0 && ++matchCount == pick) {
                                currentCell = (short) tile;
                                break;
                            }
                            tile++;
                        }
                    } else if (freeCount > 0) {
                        mapActionType = 2;
                        // Claiming cuts the wait to a third, while the other actions halve it.
                        aiDelay /= 3;
                        int pick = Math.abs(random.nextInt()) % freeCount + 1;
                        int tile = 0;
                        while (true) {
                            if (tile >= gridCols * gridRows) {
                                break;
                            }
                            if (mapCellFlags[tile] / 8 == 0 && cellTypes[tile] != 6 && ++matchCount == pick) {
                                currentCell = (short) tile;
                                break;
                            }
                            tile++;
                        }
                    } else {
                        mapActionType = 6;
                        actionDone = 1;
                        currentCell = capitalCells[currentPlayer];
                    }
                } else if (upgradableCount != 0 || fortifiableCount != 0 || freeCount != 0) {
                    // With both choices open, fortifying (mapActionType 1) wins 90 of 100 draws and
                    // upgrading (mapActionType 0) takes the rest.
                    if (upgradableCount > 0 && fortifiableCount > 0) {
                        aiDelay /= 2;
                        if (Math.abs(random.nextInt()) % 100 < 90) {
                            mapActionType = 1;
                            int pick = Math.abs(random.nextInt()) % fortifiableCount + 1;
                            int tile = 0;
                            while (true) {
                                if (tile >= gridCols * gridRows) {
                                    break;
                                }
                                if ((mapCellFlags[tile] & 8 << currentPlayer) != 0 && cellTypes[tile] != 5 && (mapCellFlags[tile] & 2) == 0 && ++matchCount == pick) {
                                    currentCell = (short) tile;
                                    break;
                                }
                                tile++;
                            }
                        } else {
                            mapActionType = 0;
                            int pick = Math.abs(random.nextInt()) % upgradableCount + 1;
                            int tile = 0;
                            while (true) {
                                if (tile >= gridCols * gridRows) {
                                    break;
                                }
                                if ((mapCellFlags[tile] & 8 << currentPlayer) != 0 && cellTypes[tile] != 5 && (mapCellFlags[tile] & 4) == 0 && ++matchCount == pick) {
                                    currentCell = (short) tile;
                                    break;
                                }
                                tile++;
                            }
                        }
                    } else if (upgradableCount > 0) {
                        mapActionType = 0;
                        aiDelay /= 2;
                        int pick = Math.abs(random.nextInt()) % upgradableCount + 1;
                        int tile = 0;
                        while (true) {
                            if (tile >= gridCols * gridRows) {
                                break;
                            }
                            if ((mapCellFlags[tile] & 8 << currentPlayer) != 0 && cellTypes[tile] != 5 && (mapCellFlags[tile] & 4) == 0 && ++matchCount == pick) {
                                currentCell = (short) tile;
                                break;
                            }
                            tile++;
                        }
                    } else if (fortifiableCount > 0) {
                        mapActionType = 1;
                        aiDelay /= 2;
                        int pick = Math.abs(random.nextInt()) % fortifiableCount + 1;
                        int tile = 0;
                        while (true) {
                            if (tile >= gridCols * gridRows) {
                                break;
                            }
                            if ((mapCellFlags[tile] & 8 << currentPlayer) != 0 && cellTypes[tile] != 5 && (mapCellFlags[tile] & 2) == 0 && ++matchCount == pick) {
                                currentCell = (short) tile;
                                break;
                            }
                            tile++;
                        }
                    } else {
                        mapActionType = 2;
                        aiDelay /= 3;
                        int pick = Math.abs(random.nextInt()) % freeCount + 1;
                        int tile = 0;
                        while (true) {
                            if (tile >= gridCols * gridRows) {
                                break;
                            }
                            if (mapCellFlags[tile] / 8 == 0 && cellTypes[tile] != 6 && ++matchCount == pick) {
                                currentCell = (short) tile;
                                break;
                            }
                            tile++;
                        }
                    }
                } else if (targetCount > 0 && Math.abs(random.nextInt()) % 100 < 85) {
                    int pick = Math.abs(random.nextInt()) % targetCount + 1;
                    int tile = 0;
                    while (true) {
                        if (tile >= gridCols * gridRows) {
                            break;
                        }
                        if ((mapCellFlags[tile] & 8 << currentPlayer) == 0 && mapCellFlags[tile] / 8 != 0 && (attitudes[currentPlayer - 1] == 0
                                || attitudes[currentPlayer - 1] < 0 && (mapCellFlags[tile] & 8) != 0 || attitudes[currentPlayer - 1] > 0 && (mapCellFlags[tile] & 8) == 0)
                                && ++matchCount == pick) {
                            currentCell = (short) tile;
                            effectStep = 0;
                            // Attack strength is 4 to 6 units, paid up front, so 5 units cost 5 *
                            // reservePrice.
                            attackStrength = (short) (4 + Math.abs(random.nextInt()) % 3);
                            baseValues[currentPlayer] -= attackStrength * reservePrice;
                            // Bit 8 marks a tile of the human player
                            if ((mapCellFlags[tile] & 8) != 0) {
                                // An attack on a human tile keeps the full delay and swaps in the
                                // attack message. Phase 7 then holds without calling performCpuAction
                                // while mapActionType is 4.
                                mapActionType = 4;
                                message = null;
                                sleepBriefly();
                                message = TextResources.getString("cpu_attack");
                                break;
                            }
                            mapActionType = 3;
                            aiDelay /= 2;
                            break;
                        }
                        tile++;
                    }
                } else {
                    mapActionType = 6;
                    actionDone = 1;
                    currentCell = capitalCells[currentPlayer];
                }
            }
            // Phase 7 runs the ticker and, after aiDelay frames, the chosen action.
            animPhase = 7;
            updateScroll();
            return;
        }
        // With no CPU left, play returns to the human at the home tile. Phase 10 slides the bar
        // out (slideStage 3) and then the panel in.
        currentPlayer = 0;
        tickerVisible = 0;
        animPhase = 10;
        slideStage = 3;
        slideSpeed = 1;
        currentCell = capitalCells[0];
        updateScroll();
        portraitColumn = 0;
    }

    // Moves the aim marker 4 pixels toward its target; on arrival picks a new
    // random target around the base point.
    private static void moveAim() {
        boolean arrived = false;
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
                        arrived = true;
                    }
                } else {
                    aimY += (aimTargetY - aimY) * 4 / (aimTargetX - aimX);
                    aimX += 4;
                    if (aimX >= aimTargetX) {
                        arrived = true;
                    }
                }
            } else if (aimY > aimTargetY) {
                aimX += (aimTargetX - aimX) * 4 / (aimY - aimTargetY);
                aimY -= 4;
                if (aimY <= aimTargetY) {
                    arrived = true;
                }
            } else {
                aimX += (aimTargetX - aimX) * 4 / (aimTargetY - aimY);
                aimY += 4;
                if (aimY >= aimTargetY) {
                    arrived = true;
                }
            }
        } else {
            arrived = true;
        }
        if (arrived) {
            // New targets lie 0 to 169 pixels right of aimBaseX and from 54 above to 63 below
            // aimBaseY.
            aimTargetX = (short) (aimBaseX + Math.abs(random.nextInt()) % 170);
            aimTargetY = (short) (aimBaseY + Math.abs(random.nextInt()) % 118 - 54);
        }
    }

    // Advances one frame: panel slides, phase transitions, message ticker,
    // cursor input, map scrolling, background offset and clouds.
    private static void updateFrame() {
        // Nothing happens until frameDrawn is set, and it is cleared at the end so each request
        // advances exactly one frame.
        if (frameDrawn == 0) {
            return;
        }
        int scrollDeltaX = 0;
        int scrollDeltaY = 0;
        l1: {
            if (animPhase == 3) {
                // A plain break leaves the switch and releases the panel images below; break l1
                // skips that.
                switch (slideStage) {
                    case 1:
                        // The speed grows by 2 each frame (1, 3, 5, ...), so the slide
                        // accelerates.
                        panelY += slideSpeed;
                        if (panelY >= screenHeight) {
                            slideStage = 2;
                            alertY = (short) screenHeight;
                            slideSpeed = 1;
                            break;
                        }
                        slideSpeed += 2;
                        break l1;
                    case 2:
                        alertY -= slideSpeed;
                        if (alertY <= screenHeight - 50) {
                            alertY = (short) (screenHeight - 50);
                            animPhase = 4;
                            break l1;
                        }
                        slideSpeed += 2;
                        break l1;
                    // slideStage 6 skips the animation, and the images are released only if the
                    // panel was still on screen.
                    case 6:
                        alertY = (short) (screenHeight - 50);
                        animPhase = 4;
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
                submenuIconsImage = null;
                numbersImage = null;
                sleepBriefly();
                loadMapImages();
            } else if (animPhase == 11) {
                switch (slideStage) {
                    case 2:
                        alertY -= slideSpeed;
                        if (alertY <= screenHeight - 50) {
                            alertY = (short) (screenHeight - 50);
                            animPhase = 12;
                            tickerX = alertX + 220 - 7;
                            buildBattleResultText();
                            tickerVisible = 1;
                            break;
                        }
                        slideSpeed += 2;
                        break;
                    case 6:
                        alertY = (short) (screenHeight - 50);
                        animPhase = 12;
                        panelY = (short) screenHeight;
                        tickerX = alertX + 220 - 7;
                        buildBattleResultText();
                        tickerVisible = 1;
                        break;
                    default:
                        break;
                }
            }
        }
        // This is checked before animPhase 6 so that settling into animPhase 6 starts the CPU turn in the
        // same frame.
        if (animPhase == 4) {
            if (triggerRandomEvent() == 1) {
                message = null;
                sleepBriefly();
                showEventMessage();
                tickerX = alertX + 220 - 7;
                tickerVisible = 1;
                animPhase = 5;
            } else {
                settleResources();
                animPhase = 6;
                tickerVisible = 0;
            }
        }
        if (animPhase == 6) {
            cpuTurn();
        }
        if (animPhase == 8) {
            if (triggerRandomEvent() == 1) {
                animPhase = 9;
                // With resultFlags at 2048 the CPU name is loaded again as the ticker text;
                // cpuTurn resets resultFlags to 0.
                if (resultFlags == 2048) {
                    message = null;
                    sleepBriefly();
                    message = TextResources.getString(new StringBuffer().append("cpu_name").append(playerLeaders[currentPlayer]).toString());
                }
                tickerX = alertX + 220 - 7;
            } else {
                settleResources();
                animPhase = 6;
            }
        }
        l4: {
            if (animPhase != 5 && animPhase != 12) {
                if (animPhase == 9) {
                    if (scrollDirection == 0) {
                        if (mapActionType == STORM) {
                            moveAim();
                        }
                        tickerX -= 10;
                        GraphicsUtil.setBold(true);
                        // The message counts as shown once its right end passes alertX + 7.
                        // Only then do effects apply, and the next CPU player runs on the next
                        // frame because the animPhase 6 check is already past.
                        if (tickerX + GraphicsUtil.measureText(null, message) < alertX + 7) {
                            applyActionEffects();
                            settleResources();
                            animPhase = 6;
                        }
                        GraphicsUtil.setBold(false);
                    }
                } else if (animPhase == 7) {
                    if (scrollDirection == 0) {
                        tickerX -= 10;
                        GraphicsUtil.setBold(true);
                        if (tickerX + GraphicsUtil.measureText(null, message) < alertX + 7) {
                            // A passing CPU goes on to animPhase 8 after one full ticker run;
                            // otherwise the ticker restarts until the action finishes.
                            if (actionDone == 1) {
                                animPhase = 8;
                            } else {
                                tickerX = alertX + 220 - 7;
                            }
                        }
                        GraphicsUtil.setBold(false);
                        // An attack on a human tile waits here without counting down.
                        if (mapActionType != 4) {
                            if (aiDelay > 0) {
                                aiDelay--;
                            } else if (actionDone == 0) {
                                performCpuAction();
                            }
                        }
                    }
                } else if (animPhase == 10) {
                    switch (slideStage) {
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
                            // The bar drops off first. Once it leaves the screen, slideStage 0
                            // brings the panel up and the scene images are released.
                            alertY += slideSpeed;
                            if (alertY >= screenHeight) {
                                slideStage = 0;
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
                            if (alertY < screenHeight) {
                                break;
                            }
                            break l4;
                        default:
                            break l4;
                    }
                    smallScrollImage = null;
                    effectImage = null;
                    sleepBriefly();
                    loadMapImages();
                } else if (animPhase == 0 && messageShown == 0 && scrollDirection == 0) {
                    // Cursor movement on the map grid
                    if ((KeyMap.pressedKeys & 4) != 0) {
                        if (currentCell % gridCols != 0) {
                            currentCell--;
                            updateScroll();
                            scrollDirection = 4;
                        }
                    } else if ((KeyMap.pressedKeys & 8) != 0) {
                        if (currentCell % gridCols != gridCols - 1) {
                            currentCell++;
                            updateScroll();
                            scrollDirection = 8;
                        }
                    } else if ((KeyMap.pressedKeys & 1) != 0) {
                        if (currentCell / gridCols != 0) {
                            currentCell -= gridCols;
                            updateScroll();
                            scrollDirection = 1;
                        }
                    } else if ((KeyMap.pressedKeys & 2) != 0 && currentCell / gridCols != gridRows - 1) {
                        currentCell += gridCols;
                        updateScroll();
                        scrollDirection = 2;
                    }
                }
            } else {
                // Phases 5 and 12 loop the ticker until another handler changes the phase.
                tickerX -= 10;
                GraphicsUtil.setBold(true);
                if (tickerX + GraphicsUtil.measureText(null, message) < alertX + 7) {
                    tickerX = alertX + 220 - 7;
                }
                GraphicsUtil.setBold(false);
                if (animPhase == 5 && mapActionType == STORM) {
                    moveAim();
                }
            }
        }
        if (tooltipTimer > 0) {
            tooltipTimer--;
            if (tooltipTimer <= 0) {
                tooltipVisible = 0;
            }
        }
        // Scroll the map view 51 pixels per frame toward its target
        l6: {
            int remainderY;
            switch (scrollDirection) {
                case 1:
                    // scrollDelta is the opposite of the view's movement and feeds the background
                    // offset below.
                    scrollDeltaX = -(scrollTargetX - scrollX) * 51 / (scrollY - scrollTargetY);
                    scrollDeltaY = 51;
                    scrollX += -scrollDeltaX;
                    scrollY -= 51;
                    // On arrival the step is cut by the overshoot and the view is snapped to the
                    // target. With 30 pixels left, scrollY ends 21 past the target and scrollDeltaY
                    // = 51 - 21 = 30.
                    if (scrollY <= scrollTargetY) {
                        scrollDeltaX -= scrollTargetX - scrollX;
                        remainderY = 51;
                        break;
                    }
                    break l6;
                case 2:
                    scrollDeltaX = -(scrollTargetX - scrollX) * 51 / (scrollTargetY - scrollY);
                    scrollDeltaY = -51;
                    scrollX += -scrollDeltaX;
                    scrollY += 51;
                    if (scrollY >= scrollTargetY) {
                        scrollDeltaX -= scrollTargetX - scrollX;
                        remainderY = -51;
                        break;
                    }
                    break l6;
                case 4:
                    scrollDeltaY = -(scrollTargetY - scrollY) * 51 / (scrollX - scrollTargetX);
                    scrollDeltaX = 51;
                    scrollY += -scrollDeltaY;
                    scrollX -= 51;
                    if (scrollX <= scrollTargetX) {
                        scrollDeltaX = 51 - (scrollTargetX - scrollX);
                        remainderY = scrollDeltaY;
                        break;
                    }
                    break l6;
                case 8:
                    scrollDeltaY = -(scrollTargetY - scrollY) * 51 / (scrollTargetX - scrollX);
                    scrollDeltaX = -51;
                    scrollY += -scrollDeltaY;
                    scrollX += 51;
                    if (scrollX >= scrollTargetX) {
                        scrollDeltaX = -51 - (scrollTargetX - scrollX);
                        remainderY = scrollDeltaY;
                        break;
                    }
                    break l6;
                case 16:
                    // This jumps straight to the target and clears the keys so a held key does not
                    // start another move.
                    scrollDeltaX = scrollX - scrollTargetX;
                    scrollDeltaY = scrollY - scrollTargetY;
                    scrollX = scrollTargetX;
                    scrollY = scrollTargetY;
                    scrollDirection = 0;
                    KeyMap.pressedKeys = 0;
                    break l6;
                default:
                    break l6;
            }
            // This is the shared arrival step for directions 1, 2, 4 and 8.
            scrollDeltaY = remainderY - (scrollTargetY - scrollY);
            scrollX = scrollTargetX;
            scrollY = scrollTargetY;
            scrollDirection = 0;
        }
        // Phase 2 freezes both the background and the clouds.
        if (animPhase != 2) {
            distanceTravelled += driftX * 1 + scrollDeltaX;
            scrollOffset += 2 + scrollDeltaY;
            // This keeps the offsets in (-150, 0] and (-85, 0]. On top of the scroll delta, the
            // background drifts driftX across and 2 down each frame.
            while (distanceTravelled > 0) {
                distanceTravelled -= 150;
            }
            while (distanceTravelled <= -150) {
                distanceTravelled += 150;
            }
            while (scrollOffset > 0) {
                scrollOffset -= 85;
            }
            while (scrollOffset <= -85) {
                scrollOffset += 85;
            }
        }
        if (animPhase != 2) {
            // Move clouds; a cloud of type 3 is a free slot
            if (cloudCount > 0) {
                // Free slots (type 3) are skipped, and a cloud is freed once it is half a screen
                // beyond either side of the map.
                for (int slot = 0; slot < 90; slot++) {
                    if (cloudTypes[slot] != 3) {
                        cloudPosX[slot] += cloudSpeeds[slot];
                        if (cloudPosX[slot] <= -cloudWidths[cloudTypes[slot]] - screenWidth / 2 || cloudPosX[slot] >= gridCols * viewCellWidth + screenWidth / 2) {
                            cloudCount--;
                            cloudTypes[slot] = 3;
                        }
                    }
                }
            }
            // About one frame in three spawns a cloud, since the remainder ranges from -2 to 2.
            // The slot search ends because a cloudCount below 90 leaves a type 3 slot, as long as
            // cloudCount matches the slot types.
            if (cloudCount < 90 && random.nextInt() % 3 == 0) {
                cloudCount++;
                int slot;
                for (slot = 0; cloudTypes[slot] != 3; slot++) {}
                cloudTypes[slot] = (byte) (Math.abs(random.nextInt()) % 3);
                // Speed is 3 to 7 pixels per frame. Clouds moving left start half a screen right
                // of the map; the others start half a screen left of it.
                cloudSpeeds[slot] = Math.abs(random.nextInt()) % 5 + 3;
                if (random.nextInt() % 2 == 0) {
                    cloudSpeeds[slot] *= -1;
                    cloudPosX[slot] = gridCols * viewCellWidth + cloudSpeeds[slot] + screenWidth / 2;
                } else {
                    cloudPosX[slot] = cloudSpeeds[slot] - screenWidth / 2;
                }
                // y spans -(height - 1) to gridRows * viewCellHeight - 1, so at least one row of the
                // cloud overlaps the map.
                cloudPosY[slot] = Math.abs(random.nextInt()) % (gridRows * viewCellHeight + cloudHeights[cloudTypes[slot]] - 1) - (cloudHeights[cloudTypes[slot]] - 1);
            }
        }
        frameDrawn = 0;
    }

	/**
	 * Draws one frame. When animPhase is 2, only the small board and the target indicator are painted,
	 * and the board itself only when fullRedraw or needsRedraw is set. Otherwise the scrolled island
	 * view, clouds, HUD, portrait and panel come first.
	 */
	private static void drawScreen(Graphics g, boolean fullRedraw) {
		int tileW = 0;
		int tileH = 0;
		short frameX = 0;
		int frameY = 0;

		frameDrawn = 1;
		if (animPhase == 2) {
			// Redraw the board only when forced or requested
			if (fullRedraw || needsRedraw) {
				needsRedraw = false;
				drawGrid(g);
				// Setting mode to 1 makes the target indicator recompute its position this frame.
				// indicatorHalfW at 0 tells it there is nothing to erase, because the whole board was
				// just repainted.
				mode = 1;
				indicatorHalfW = 0;
			}
		} else {
			// Tile the water background
			for (int tileY = scrollOffset; tileY < screenHeight; tileY += 85) {
				for (int tileX = distanceTravelled; tileX < screenWidth; tileX += 150) {
					g.drawImage(waterImage, tileX, tileY, 20);
				}
			}

			// Calculate which cells are visible on screen
			short firstCol;
			// Java division truncates toward zero, so a small negative scroll still yields column
			// 0, and the clamps keep the range inside the grid. With scrollX 100, a 200 px cell
			// and a 240 px screen, columns 0 to 1 are drawn.
			if ((firstCol = (short) (scrollX / viewCellWidth)) < 0)
				firstCol = 0;

			short lastCol;
			if ((lastCol = (short) ((scrollX + screenWidth - 1) /
					viewCellWidth)) >= gridCols)
				lastCol = (short) (gridCols - 1);

			short firstRow;
			if ((firstRow = (short) (scrollY / viewCellHeight)) < 0)
				firstRow = 0;

			short lastRow;
			if ((lastRow = (short) ((scrollY + screenHeight -
					1) / viewCellHeight)) >= gridRows)
				lastRow = (short) (gridRows - 1);

			short offsetX = 0;
			short offsetY = 0;
			int sideX = 0;
			int sideY = 0;
			int topX = 0;
			int topY = 0;

			// Advance the animation frame of animated cells
			damageFrame++;

			// damageFrame cycles 0 to 2 and selects the 42 px column of the type 6 frame.
			if (damageFrame >= 3)
				damageFrame = 0;

			for (int row = firstRow; row <= lastRow; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					int cell = row * gridCols + col;
					int tileX = col * viewCellWidth;
					int tileY = row * viewCellHeight;
					switch (cellTypes[cell]) {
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
						if (mapCellFlags[cell] == 0) {
							tileW = 42;
							tileH = 31;
							frameX = (short) (0 + damageFrame * 42);
							frameY = 0;
						} else {
							tileW = 46;
							tileH = 36;
							frameX = 0;
							frameY = 31;
						}
						break;

					default:
						break;
					}

					// Anchor bit 1 centres horizontally, bit 2 right-aligns inside cellMargin, and
					// otherwise the tile sits at the left margin; bits 4 and 8 do the same
					// vertically. A 194 px tile centred in a 200 px cell moves by 3.
					if ((anchors[cell] & 1) != 0) {
						tileX += (viewCellWidth - tileW) /
								2;
					} else if ((anchors[cell] & 2) != 0) {
						tileX += viewCellWidth - tileW - cellMargin;
					} else {
						tileX += cellMargin;
					}
					if ((anchors[cell] & 4) != 0) {
						tileY += (viewCellHeight - tileH) /
								2;
					} else if ((anchors[cell] & 8) != 0) {
						tileY += viewCellHeight - tileH - cellMargin;
					} else {
						tileY += cellMargin;
					}
					tileX -= scrollX;
					tileY -= scrollY;

					// Shake the current cell
					if (cell == currentCell &&
							(animPhase == 5 || animPhase == 9)
							&& mapActionType == 8) {
						tileX += random.nextInt() % 4;
						tileY += random.nextInt() % 4;
					}
					g
							.setClip(
									tileX,
									tileY,
									tileW, tileH);

					if (cellTypes[cell] == 6) {
						// Animation
						g.drawImage(damageImage, tileX - frameX,
								tileY - frameY, 20);
					} else {
						g.drawImage(
								islandImages[cellTypes[cell]],
								tileX, tileY, 20);

						// Bits 3 and up of mapCellFlags are the owner set. Zero means unowned and
						// skips the flag and the buildings.
						byte owners = (byte) (
								mapCellFlags[cell] / 8);
						if (owners != 0) {
							// Index of the highest owner bit
							int owner = 1;
							for (; (owners >>
									owner) > 0; owner++) {
								;
							}
							owner--;

							// Flag position, color and contents
							switch (cellTypes[cell]) {
							case 0:
								offsetX = 151;
								offsetY = 18;
								break;

							case 1:
								offsetX = 150;
								offsetY = 22;
								break;

							case 2:
								offsetX = 125;
								offsetY = 18;
								break;

							case 3:
								offsetX = 94;
								offsetY = 45;
								break;

							case 4:
								offsetX = 23;
								offsetY = 48;
								break;

							case 5:
								offsetX = 57;
								offsetY = 9;
								break;

							default:
								break;
							}

							g.setClip(tileX + offsetX, tileY + offsetY, 20, 28);
							g.setColor(palette[playerLeaders[owner]]);
							GraphicsUtil.fillRect(g, tileX + offsetX + 3, tileY + offsetY + 4, 14, 20);
							// The sheet is shifted so its flag frame at (95,37) lands in the 20x28
							// clip, over the owner colour filled just before.
							g.drawImage(buildingsImage, tileX + offsetX - 95, tileY + offsetY - 37, 20);

							if (cellTypes[cell] == 5) {
								// Picks the frame column and row in buildingsImage, using 43x37
								// cells wrapped at the sheet width and the owner's civLevels
								// entry as the frame number. A code of 5 gives frame 215, which on
								// a 172 px wide sheet is x 43 in row 1 (y 37).
								short frame = (short) (0 + civLevels[owner]
										* 43);
								offsetY = (short) (0 + frame / buildingsImage
										.getWidth() * 37);
								offsetX = (short) (frame % buildingsImage
										.getWidth());
								g
										.setClip(
												tileX + 96,
												tileY + 38,
												43, 37);
								g
										.drawImage(
												buildingsImage,
												tileX + 96 - offsetX,
												tileY + 38 - offsetY,
												20);
							}
							// sideX, sideY, topX and topY outlive this cell. Effects 10 and 11
							// below position themselves from them, and a cell type with no case
							// keeps the previous values.
							if ((mapCellFlags[cell] & 2) != 0) {
								switch (cellTypes[cell]) {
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
								g.setClip(tileX + sideX, tileY + sideY, 12,
										37);
								g.drawImage(buildingsImage, tileX + sideX - 43,
										tileY + sideY - 37, 20);
							}

							if ((mapCellFlags[cell] & 4) != 0) {
								switch (cellTypes[cell]) {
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
								g.setClip(tileX + topX, tileY + topY, 40,
										37);
								g.drawImage(buildingsImage, tileX + topX - 55,
										tileY + topY - 37, 20);
							}

							// effectStep is one shared counter that each case wraps at its own
							// length, so a change of mapActionType can start partway through a
							// cycle.
							if (cell == currentCell) {
								// Draw animation
								if (animPhase == 5 ||
										animPhase == 9) {
									short frame;
									switch (mapActionType) {
									case 0:
										if (++effectStep >= 3)
											effectStep = 0;
										frame = (short) (123 +
												effectStep * 38);
										offsetY = (short) (35 + frame /
												effectImage.getWidth() * 32);
										offsetX = (short) (frame % effectImage
												.getWidth());
										g.setClip(
												tileX +
														(tileW - 38) / 2,
												tileY + (tileH - 32) /
														2, 38, 32);
										g
												.drawImage(
														effectImage,
														tileX +
																(tileW - 38) / 2 -
																offsetX, tileY + (tileH - 32) / 2 -
																offsetY, 20);
										break;

									case 1:
										if (++effectStep >= 6)
											effectStep = 0;
										// step/3 holds each of the 2 frames for 3 ticks (steps 0-2
										// and 3-5).
										frame = (short) (96 +
												effectStep / 3 * 38);
										offsetY = (short) (72 + frame /
												effectImage.getWidth() * 49);
										offsetX = (short) (frame % effectImage
												.getWidth());
										g.setClip(
												tileX +
														(tileW - 38) / 2,
												tileY + (tileH - 49) / 2, 38, 49);
										g.drawImage(
												effectImage,
												tileX + (tileW - 38) / 2 -
														offsetX,
												tileY + (tileH - 49) / 2 -
														offsetY, 20);
										break;

									case 2:
										if (++effectStep >= 6)
											effectStep = 0;
										// step/2 holds each of the 3 frames for 2 ticks.
										frame = (short) (108 +
												effectStep / 2 * 44);
										offsetY = (short) (178 + frame /
												effectImage.getWidth() * 47);
										offsetX = (short) (frame % effectImage
												.getWidth());
										g.setClip(
												tileX +
														(tileW - 44) / 2,
												tileY + (tileH - 47) / 2,
												44, 47);
										g
												.drawImage(
														effectImage,
														tileX +
																(tileW - 44) / 2 -
																offsetX,
														tileY + (tileH - 47) / 2 - offsetY,
														20);
										break;

									case 3:
										// Blinks: drawn on steps 1 to 3, hidden on 4 to 6, and 6
										// resets the counter to 0.
										effectStep++;
										if (effectStep <= 3) {
											g
													.setClip(
															tileX +
																	(tileW - 46) / 2,
															tileY + (tileH - 54) / 2,
															46, 54);
											g
													.drawImage(
															effectImage,
															tileX +
																	(tileW - 46) / 2 - 0,
															tileY + (tileH - 54) / 2 - 124,
															20);
										} else if (effectStep >= 6)
											effectStep = 0;
										break;

									case 4:
										effectStep++;
										if (effectStep <= 3) {
											g
													.setClip(
															tileX +
																	(tileW - 58) / 2,
															tileY + (tileH - 54) / 2,
															58, 54);
											g
													.drawImage(
															effectImage,
															tileX +
																	(tileW - 58) / 2 - 46,
															tileY + (tileH - 54) / 2 - 124,
															20);
										} else if (effectStep >= 6)
											effectStep = 0;
										break;

									case 5:
										effectStep++;
										if (effectStep <= 3) {
											g
													.setClip(
															tileX +
																	(tileW - 44) / 2,
															tileY + (tileH - 47) / 2,
															44, 47);
											g
													.drawImage(
															effectImage,
															tileX +
																	(tileW - 44) / 2 - 108,
															tileY + (tileH - 47) / 2 - 178,
															20);
											g
													.setClip(
															tileX +
																	(tileW - 35) / 2,
															tileY + (tileH - 36) / 2,
															35, 36);
											g
													.drawImage(
															effectImage,
															tileX +
																	(tileW - 35) / 2 -
																	189,
															tileY + (tileH - 36) / 2 - 108,
															20);
										} else if (effectStep >= 6)
											effectStep = 0;
										break;

									case 6:
										if (++effectStep >= 5)
											effectStep = 0;
										frame = (short) (0
												+ effectStep * 60);
										offsetY = (short) (0 + frame
												/ effectImage
														.getWidth()
												* 35);
										offsetX = (short) (frame % effectImage
												.getWidth());
										g.setClip(tileX
												+ (tileW - 60)
												/ 2, tileY + (tileH - 35)
												/ 2, 60, 35);
										g.drawImage(
												effectImage,
												tileX
														+ (tileW - 60)
														/ 2 - offsetX,
												tileY
														+ (tileH - 35)
														/ 2 - offsetY,
												20);
										break;

									case 7:
										if (++effectStep >= 3)
											effectStep = 0;
										frame = (short) (104 +
												effectStep * 28);
										offsetY = (short) (121 + frame /
												effectImage.getWidth() * 54);
										offsetX = (short) (frame % effectImage.getWidth());
										// Drawn at the aim point in board coordinates, not
										// relative to the tile.
										g.setClip(aimX - scrollX,
												aimY - scrollY, 28, 54);
										g.drawImage(effectImage, aimX - scrollX
												- offsetX, aimY - scrollY - offsetY, 20);
										break;

									case 9:
										if (++effectStep >= 3)
											effectStep = 0;
										frame = (short) (60 +
												effectStep * 21);
										offsetY = (short) (35 + frame /
												effectImage.getWidth() *
												37);
										offsetX = (short) (frame % effectImage.getWidth());
										g.setClip(
												tileX + 61,
												tileY + 24, 21, 37);
										g
												.drawImage(
														effectImage,
														tileX + 61 - offsetX,
														tileY + 24 - offsetY, 20);
										break;

									case 10:
										if (++effectStep >= 3)
											effectStep = 0;
										frame = (short) (0 +
												effectStep * 32);
										offsetY = (short) (72 +
												frame /
														effectImage.getWidth() *
														52);
										offsetX = (short) (frame % effectImage.getWidth());
										g.setClip(tileX + sideX - 11,
												tileY + sideY - 37, 32, 52);
										g.drawImage(
												effectImage,
												tileX + sideX - 11 - offsetX,
												tileY + sideY - 37 - offsetY,
												20);
										break;

									case 11:
										if (++effectStep >= 3)
											effectStep = 0;
										frame = (short) (0 +
												effectStep * 32);
										offsetY = (short) (72 +
												frame / effectImage.getWidth() * 52);
										offsetX = (short) (frame % effectImage.getWidth());
										g.setClip(tileX + topX + 7,
												tileY + topY - 41, 32, 52);
										g.drawImage(
												effectImage,
												tileX + topX + 7 - offsetX,
												tileY + topY - 41 -
														offsetY,
												20);
										break;

									case 12:
										if (++effectStep >= 2)
											effectStep = 0;
										frame = (short) (172 +
												effectStep * 34);
										offsetY = (short) (67 +
												frame / effectImage.getWidth() * 41);
										offsetX = (short) (frame % effectImage.getWidth());
										g.setClip(tileX + topX + 0,
												tileY + topY - 18, 34, 41);
										g.drawImage(
												effectImage,
												tileX + topX + 0 - offsetX,
												tileY + topY - 18 -
														offsetY,
												20);
										break;

									default:
										break;
									}
								} else if (scrollDirection == 0 &&
										animPhase == 7 &&
										(mapActionType ==
												4 || mapActionType ==
														3) && actionDone == 0) {
									// Blinking marker on the current cell
									effectStep++;
									if (effectStep <= 2) {
										g
												.setClip(
														tileX +
																(tileW - 34) / 2,
														tileY + (tileH - 34) / 2,
														34, 34);
										g
												.drawImage(
														effectImage,
														tileX +
																(tileW - 34) / 2 - 74,
														tileY + (tileH - 34) / 2 - 178,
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

			for (int cloud = 0; cloud < 90; cloud++) {
				// Draw clouds
				if (cloudTypes[cloud] != 3
						&&
						cloudPosY[cloud] +
								cloudHeights[cloudTypes[cloud]]
								>= scrollY
						&&
						cloudPosY[cloud] < scrollY +
								screenHeight
						&&
						cloudPosX[cloud] +
								cloudWidths[cloudTypes[cloud]]
								>= scrollX
						&&
						cloudPosX[cloud] < scrollX +
								screenWidth) {
					int cloudX = cloudPosX[cloud] -
							scrollX;
					int cloudY = cloudPosY[cloud] -
							scrollY;
					g.setClip(cloudX, cloudY,
							cloudWidths[cloudTypes[cloud]],
							cloudHeights[cloudTypes[cloud]]);
					g.drawImage(cloudsImage, cloudX -
							spriteOffsetX[cloudTypes[cloud]],
							cloudY -
									spriteOffsetY[cloudTypes[cloud]],
							20);
				}
			}

			if (animPhase == 0 || animPhase == 1) {
				if (scrollDirection == 0) {
					// Bit 8 is the lowest of the owner bits that the /8 below extracts, so this
					// branch covers cells that owner slot 0 holds. The else branch therefore sees
					// only higher owners.
					if ((mapCellFlags[currentCell] & 8) != 0) {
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
						int owners = mapCellFlags[currentCell] / 8;
						if (owners != 0) {
							int ownerSlot = 1;
							for (; (owners >>
									ownerSlot) > 0; ownerSlot++) {
								;
							}
							// This is the highest owner bit index minus one. Bit 8 was clear
							// above, so any non-zero owners give an index of at least 1 and an
							// attitudes slot of at least 0. For example, owners 4 gives bit 2 and
							// reads attitudes[1].
							ownerSlot -= 2;
							if (attitudes[ownerSlot] > 0) {
								g.setClip(0, 0, 35, 35);
								g.drawImage(submenuIconsImage, 0, -23, 20);
								drawNumber(g, (short) 37,
										(short) 12,
										attitudes[ownerSlot]);
							}
						}
					}
				}

				// Count how many digits (1,2,3...)
				int digits = 0;
				// Counts the decimal digits of baseValues[0]. A value of 0 runs no iteration,
				// hence the floor of 1.
				for (int power = 1; baseValues[0] / power != 0; power *= 10)
					digits++;
				if (digits < 1)
					digits = 1;
				// Right-aligns the icon and number at 8 px per digit. With 4 digits on a 240 px
				// screen the icon starts at 180.
				int iconX = screenWidth - digits * 8 - 2 - 2 - 24;

				g.setClip(iconX, 0, 24, 20);
				g.drawImage(submenuIconsImage, iconX - 117, -58, 20);
				drawNumber(g, (short) (iconX + 24 + 2), (short) 4,
						baseValues[0]);
			}

			switch (animPhase) {
			case 0:
			case 1:
			case 3:
			case 10:
				if (scrollDirection == 0) {
					int owners = mapCellFlags[currentCell] / 8;
					if (owners != 0) {
						int owner = 1;
						for (; (owners >>
								owner) > 0; owner++) {
							;
						}
						owner--;
						// The portrait sheet has columns of 43 px chosen by portraitColumn and rows of 41
						// px chosen by the playerLeaders entry of the cell's highest owner.
						g.setClip((screenWidth - 43) / 2, 8,
								43, 41);
						g.drawImage(charactersImage, (screenWidth - 43) / 2 -
								portraitColumn * 43,
								8 - (41 * playerLeaders[owner]),
								20);
					}
				}
				break;

			case 11:
				g.setClip((screenWidth - 43) / 2, 8, 43, 41);
				g.drawImage(charactersImage, (screenWidth - 43) / 2 -
						portraitColumn * 43,
						8 - (41 * playerLeaders[0]),
						20);
				break;

			case 12:
				g.setClip((screenWidth - 43) / 2, 8, 43, 41);
				g.drawImage(charactersImage, (screenWidth - 43) / 2 -
						portraitColumn * 43,
						8 - (41 * playerLeaders[0]),
						20);
				break;

			default:
				g.setClip((screenWidth - 43) / 2, 8, 43, 41);
				g.drawImage(charactersImage, (screenWidth - 43) / 2 -
						portraitColumn * 43,
						8 - (41 * playerLeaders[currentPlayer]),
						20);
				break;
			}

			// The panel is drawn only while it has not slid below the screen; otherwise the
			// message bar takes its place.
			if (panelY < screenHeight) {
				// Draw the bottom panel
				g.setClip(panelX, panelY, 240, 64);
				g.drawImage(panelImage, panelX, panelY, 20);

				// With scrollDirection non-zero all eight buttons are drawn; otherwise only those whose
				// bit is set in actionMask.
				if (scrollDirection != 0) {
					for (int button = 0; button < 8; button++)
						drawPanel(g, (byte) button);
				} else {
					for (int button = 0; button < 8; button++) {
						if ((actionMask & 1 << button) != 0)
							drawPanel(g, (byte) button);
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
			if (helpPending == 1 ||
					messageShown == 1) {
				drawDialogBox(g, helpText, 0xFFFFFF, 0x312102, (byte) (messageShown ^ 1));
				messageShown = 1;
				return;
			}
		}

		if (tickerVisible == 1) {
			GraphicsUtil.setBold(true);
			g.setClip(alertX + 7, alertY, 206, 50);
			GraphicsUtil.setColor(g, 0x433A2C);
			GraphicsUtil.drawString(g, message, tickerX, alertY + 25, 6);
			GraphicsUtil.setBold(false);
		}

		switch (animPhase) {
		case 0:
			pulseAlpha();
			GraphicsUtil.setColorRgb(g, 255, blinkLevel, 0);

			if (scrollDirection == 0) {
				// Edge arrows: bit 1 is top, bit 2 above the panel, bit 8 right and bit 4 left.
				// Each is four lines of 7, 5, 3 and 1 px forming a triangle that points outward.
				// The side arrows centre on the area above the panel.
				if ((edgeMask & 1) != 0) {
					// Arrow at the top edge
					int x = (screenWidth - 7) / 2;
					g.setClip(x, 0, 7, 4);
					for (int i = 0; i < 4; i++)
						g.drawLine(x + i,
								3 - i,
								x + 7
										- 1 - i, 3 - i);
				}
				if ((edgeMask & 2) != 0) {
					// Arrow above the panel
					int x = (screenWidth - 7) / 2;
					int y = panelY - 4;
					g.setClip(x, y, 7, 4);
					for (int i = 0; i < 4; i++)
						g.drawLine(x + i,
								y + i,
								x + 7
										- 1 - i, y + i);
				}
				if ((edgeMask & 8) != 0) {
					// Arrow at the right edge
					int x = screenWidth - 4;
					int y = (panelY - 7) / 2;
					g.setClip(x, y, 4, 7);
					for (int i = 0; i < 4; i++)
						g.drawLine(x + i,
								y + i,
								x + i,
								y + 7
										- 1 - i);
				}
				if ((edgeMask & 4) != 0) {
					// Arrow at the left edge
					int x = (panelY - 7) / 2;
					g
							.setClip(
									0,
									x, 4,
									7);
					for (int i = 0; i < 4; i++)
						g.drawLine(3 - i,
								x + i,
								3 - i,
								x + 7
										- 1 - i);
				}
			}
			break;

		case 1: {
			// Draw the cursor on the panel
			int x = panelX +
					cursorIndex % 4 * 60;
			int y = panelY +
					cursorIndex / 4 * 32;
			g.setClip(x, y, 60, 32);
			g.drawImage(panelImage, x - 0, y - 64, 20);
			break;
		}

		case 2: {
			// Draw the target indicator
			pulseAlpha();
			GraphicsUtil.setColorRgb(g, 255, blinkLevel, 0);

			if (mode == 1) {
				mode = 0;

				// A positive half-width means an indicator from an earlier frame is still on
				// screen. Redrawing the board inside its old box erases it before the new one is
				// drawn; the box includes the arrows, which adds 3 px on each side. With a
				// half-width of 15 the box is 37 px wide.
				if (indicatorHalfW > 0) {
					g.setClip(indicatorX - indicatorHalfW - 3, indicatorY - 3 - indicatorHalfH, 7 + 2 * indicatorHalfW,
							7 + 2 * indicatorHalfH);
					drawGrid(g);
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
					// indicatorX and indicatorY hold the indicator centre on the small board, and
					// indicatorHalfW and indicatorHalfH hold its half-width and half-height. The anchor
					// bits place it as in the main view, but without cellMargin.
					indicatorX = mapLeft +
							currentCell % gridCols * mapCellWidth;
					indicatorY = mapTop +
							currentCell / gridCols * mapCellHeight;
					if ((anchors[currentCell] & 1) != 0) {
						indicatorX += mapCellWidth / 2;
					} else if ((anchors[currentCell] & 2) != 0) {
						indicatorX += mapCellWidth - tileW / 2;
					} else {
						indicatorX += tileW / 2;
					}
					if ((anchors[currentCell] & 4) != 0) {
						indicatorY += mapCellHeight / 2;
					} else if ((anchors[currentCell] & 8) != 0) {
						indicatorY += mapCellHeight - tileH / 2;
					} else {
						indicatorY += tileH / 2;
					}
					if (cellTypes[currentCell] != 5) {
						g.setClip(indicatorX - 13, indicatorY - 11,
								26, 23);
						g.drawImage(submenuIconsImage,
								indicatorX - 13 - (52 + cellTypes[currentCell] * 26)
										% submenuIconsImage.getWidth(),
								indicatorY - 11 -
										(0 + (52 + cellTypes[currentCell] * 26)
												/ submenuIconsImage.getWidth() * 23),
								20);
						// The side arrow tips end at ±15 from the centre, just outside the 26 px
						// wide icon.
						indicatorHalfW = 15;
						indicatorHalfH = 13;
					} else {
						if (capitalCells[0] == currentCell) {
							g.setClip(indicatorX - 11, indicatorY - 11,
									22, 23);
							g.drawImage(submenuIconsImage, indicatorX - 11 - 52, indicatorY - 11 - 58, 20);
							indicatorHalfW = 13;
							indicatorHalfH = 13;
						} else {
							byte owners = (byte) (
									mapCellFlags[currentCell] / 8);
							if (owners == 0) {
								indicatorHalfW = 2;
								indicatorHalfH = 2;
							} else {
								int owner = 1;
								while (owners >>
										owner > 0)
									owner++;
								owner--;
								// Owner slot 0 gets no icon here, only a 2 px marker. Other slots
								// read attitudes one below their bit index.
								if (owner != 0) {
									if (attitudes[owner - 1] > 0) {
										g.setClip(indicatorX - 17,
												indicatorY - 17, 35,
												35);
										g.drawImage(
												submenuIconsImage,
												indicatorX - 17 - 0,
												indicatorY - 17 - 23,
												20);
										indicatorHalfW = 19;
										indicatorHalfH = 19;
									} else {
										g.setClip(indicatorX - 17,
												indicatorY - 17, 35,
												35);
										g.drawImage(
												submenuIconsImage,
												indicatorX - 17 - 35,
												indicatorY - 17 - 23,
												20);
										indicatorHalfW = 19;
										indicatorHalfH = 19;
									}
								} else {
									indicatorHalfW = 2;
									indicatorHalfH = 2;
								}
							}
						}
					}
				} else {
					indicatorX = mapLeft +
							currentCell % gridCols * mapCellWidth + mapCellWidth / 2;
					indicatorY = mapTop +
							currentCell / gridCols * mapCellHeight + mapCellHeight / 2;
					indicatorHalfW = 2;
					indicatorHalfH = 2;
				}
			}
			// Uses a full-screen clip so the arrows can fall outside the icon box.
			g.setClip(0, 0, screenWidth, screenHeight);

			// Four triangles point inward at the centre, placed indicatorHalfH+3 above and below it
			// and indicatorHalfW+3 to its left and right.
			int x = indicatorX - 3;
			int y = indicatorY - 3 -
					indicatorHalfH;
			for (int i = 0; i < 4; i++)
				g.drawLine(x + i,
						y + i,
						x + 7 - 1 - i,
						y + i);
			x = indicatorX - 3;
			y = indicatorY + indicatorHalfH +
					3;
			for (int i = 0; i < 4; i++)
				g.drawLine(x + i,
						y - i,
						x + 7 - 1 - i,
						y - i);
			x = indicatorX - indicatorHalfW -
					3;
			y = indicatorY - 3;
			for (int i = 0; i < 4; i++)
				g.drawLine(x + i,
						y + i,
						x + i,
						y + 7 - 1 -
								i);
			x = indicatorX + indicatorHalfW +
					3;
			y = indicatorY - 3;
			for (int i = 0; i < 4; i++)
				g.drawLine(x - i,
						y + i,
						x - i,
						y + 7 - 1 -
								i);
			break;
		}

		default:
			break;
		}

		if (tooltipVisible == 1) {
			// Tooltip display
			GraphicsUtil.setFont(g, GameState.font);

			int width = GameState.font.stringWidth(message)
					+ 4;
			int height = GameState.font.getHeight() + 3;
			int x = panelX +
					cursorIndex % 4 * 60;
			int y = panelY - height;
			// Shifted left so the tooltip's right edge stays on screen.
			if (x + width > screenWidth)
				x = screenWidth - width;

			g.setClip(x, y, width, height);
			GraphicsUtil.setColor(g, 0xFFFFE1);
			GraphicsUtil.fillRect(g, x + 1,
					y + 1, width - 2, height - 2);
			GraphicsUtil.setColor(g, 0);
			GraphicsUtil.drawRect(g, x, y, width, height);
			GraphicsUtil.drawString(g, message,
					x + 2, y + 2, 0);
		}
	}

    /**
     * All state is static. Bombs and torpedoes each use six slots, where -1 in the x array means the
     * slot is free.
     */


  private static void renderFrame(Graphics g, boolean fullRedraw) {
    if (fullRedraw) {
      drawWaterBackground(g);
      drawShips(g, 0);
      drawHealthBars(g);
      g.setClip(30, gunY, 36, 44);
      g.drawImage(conquerImage, -42, gunY, 0);
      if (messageShown == 1) {
        drawDialogBox(g, helpText, 0xFFFFFF, 0x312102, (byte) 0);
      }
    } else {
      drawWaterBackground(g);
      damageFrame = (byte) (damageFrame + 1);
      if (damageFrame == 6) {
        damageFrame = 0;
      }
      battleShipFrame++;
      if (battleShipFrame == 3) {
        battleShipFrame = 0;
      }
      for (short slot = 0; slot < 6; slot++) {
        if (bombX[slot] > -1) {
          g.setClip(bombX[slot], bombY[slot], 17, 18);
          g.setClip(0, 0, screenWidth, screenHeight);
        }
      }

      for (short slot = 0; slot < 6; slot++) {
        if (torpedoX[slot] > -1) {
          g.setClip(torpedoX[slot], torpedoY[slot], 17, 18);
          drawHealthBars(g);
          g.setClip(0, 0, screenWidth, screenHeight);
        }
      }

      drawShips(g, damageFrame);
      g.setClip(cursorX, cursorY, 42, 42);
      short column;
      short s1;
      if (downDirection == 0) {
        column = (short) (direction * 3 + battleShipFrame);
        column = (short) (column % 6);
        s1 = direction;
      } else {
        column = (short) (spinDirection * 3 + battleShipFrame);
        column = (short) (column % 6);
        s1 = spinDirection;
      }

      // Ship frames are numbered row*3+battleShipFrame on a sheet six 42-pixel tiles wide. The column is
      // that number mod 6 and the sheet row is the number div 6. Direction 5 with battleShipFrame 1 is
      // frame 16, column 4, row 2, drawn at cursorX-168, cursorY-84.
      short sheetRow = (short) (s1 * 3 + battleShipFrame);
      sheetRow = (short) (sheetRow / 6);
      g.drawImage(shipsImage, cursorX - column * 42, cursorY - sheetRow * 42, 0);
      g.setClip(0, 0, screenWidth, screenHeight);
      // hitFlash is -1 when idle. Starting from 0, it shows the hit image for three frames and
      // then goes back to -1.
      if (hitFlash > -1) {
        g.setClip(cursorX, cursorY, 28, 29);
        g.drawImage(damageImage, cursorX - 101, cursorY - 31, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        hitFlash++;
        if (hitFlash == 3) {
          hitFlash = -1;
        }
      }

      // bit 1: animating, bit 2: moving, bit 4: moving up, bit 8: settled
      if ((gunState & 0x1) != 0) {
        if ((gunState & 0x2) != 0) {
          if ((gunState & 0x4) != 0) {
            // While bit 2 is set, the frame walks to 0 when moving up or to 4 otherwise. Once bit
            // 2 clears, it walks back to 2 and bit 8 marks it as settled.
            if (gunFrame > 0) {
              gunFrame--;
            } else {
              gunState &= ~0x2;
            }
          } else if (gunFrame < 4) {
            gunFrame++;
          } else {
            gunState &= ~0x2;
          }
        } else if ((gunState & 0x4) != 0) {
          if (gunFrame != 2) {
            gunFrame++;
          } else {
            gunState |= 0x8;
          }

        } else if (gunFrame != 2) {
          gunFrame--;
        } else {
          gunState |= 0x8;
        }
      }

      // Bit 16 is set when a bomb is dropped. The drop frame shows for one frame, then bit 1
      // restarts the normal animation.
      if ((gunState & 0x10) != 0) {
        g.setClip(25, gunY, 36, 44);
        g.drawImage(conquerImage, -47, gunY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        gunState &= ~0x10;
        gunState |= 0x1;
      } else {
        g.setClip(30, gunY, 36, 44);
        g.drawImage(conquerImage, 30 - gunFrame * 36, gunY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
      }

      if (gameMode == 0) {
        if (cellTypes[currentCell] == 5) {
          g.setClip(34, 1, 22, 23);
          g.drawImage(submenuIconsImage, -18, -57, 0);
          g.setClip(0, 0, screenWidth, screenHeight);
        }
      } else if (roundOver == 1) {
        drawLevelDialog(g);
        return;
      }

      short i;
      for (i = 0; i < 6; i++) {
        boolean hit = false;
        if (bombX[i] != -1) {
          // Bombs always move right, at twice the size of the direction-0 step whatever its sign.
          bombX[i] += 2 * Math.abs(dirDeltaX[0]);
          if (attackAt(g, i, (byte) 0) >= 0) {
            hit = true;
          }

          if (bombX[i] <= screenWidth && bombX[i] >= 0 && bombX[i] <= bombTargetX[i]) {
            // The frame step is a fifth of the path from start to target. Start 86 and target 221
            // give a step of 27, so at bombX 140 the frame is (140-86)/27 = 2. A path under 5
            // pixels gives step 0, and frame 0 is used instead of dividing by it.
            int step = Math.abs((bombTargetX[i] - bombStartX[i]) / 5);
            if (step < 1) {
              s1 = 0;
            } else {
              s1 = (short) Math.abs((bombX[i] - bombStartX[i]) / step);
            }

            // Only three frames exist, so any larger index falls back to the first.
            if (s1 >= 3) {
              s1 = 0;
            }

            shotFrame = s1;
            if (shotFrame >= 0 && shotFrame < 3) {
              g.setClip(bombX[i], bombY[i], 17, 18);
              g.drawImage(conquerImage, bombX[i] - (34 - shotFrame * 17), bombY[i] - 104, 0);
              g.setClip(0, 0, screenWidth, screenHeight);
            }
          } else {
            if (bombX[i] >= bombTargetX[i] && bombX[i] > 0) {
              g.setClip(bombX[i], bombY[i], 28, 31);
              g.drawImage(damageImage, bombX[i] - 46, bombY[i] - 31, 0);
              g.setClip(0, 0, screenWidth, screenHeight);
              // An impact adds to missCount only for sides 1 and 3, and only when attackAt
              // reported no hit this frame.
              if ((battleType == 1 || battleType == 3) && !hit) {
                missCount++;
              }
            }

            // Writing -1 frees the slot; both the off-screen path and the impact path release it.
            bombX[i] = -1;
            bombY[i] = -1;
          }
        }
      }

      // Torpedoes advance only while bonusTime is positive.
      if (bonusTime > 0) {
        for (s1 = 0; s1 < 6; s1++) {
          boolean hit = false;
          if (torpedoX[s1] != -1) {
            torpedoX[s1] += 2 * torpedoDeltaX[s1];
            torpedoY[s1] += 2 * torpedoDeltaY[s1];
            if (attackAt(g, s1, (byte) 1) >= 0) {
              hit = true;
            }

            if (torpedoX[s1] <= screenWidth && torpedoY[s1] <= screenHeight && torpedoX[s1] >= 0 && torpedoY[s1] >= 0 && torpedoX[s1] > torpedoLimitX[s1]) {
              short step = (short) Math.abs((torpedoStartX[s1] - torpedoLimitX[s1]) / 5);
              if (step < 1) {
                shotFrame = 0;
              } else {
                shotFrame = (short) Math.abs((torpedoStartX[s1] - torpedoX[s1]) / step);
              }

              if (shotFrame >= 3) {
                shotFrame = 0;
              }

              if (shotFrame >= 0 && shotFrame < 3) {
                g.setClip(torpedoX[s1], torpedoY[s1], 17, 18);
                g.drawImage(conquerImage, torpedoX[s1] - (34 - shotFrame * 17), torpedoY[s1] - 104, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
              }
            } else {
              // Reaching the x limit counts as an impact; leaving the screen any other way just
              // frees the slot.
              if (torpedoX[s1] <= torpedoLimitX[s1]) {
                g.setClip(torpedoX[s1], torpedoY[s1], 28, 29);
                g.drawImage(damageImage, torpedoX[s1] - 101, torpedoY[s1] - 31, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Torpedo impacts count only for sides 0 and 2, and only without an attackAt hit
                // this frame.
                if ((battleType == 0 || battleType == 2) && !hit) {
                  missCount++;
                }
              }

              torpedoX[s1] = -1;
              torpedoY[s1] = -1;
            }
          }
        }
      }

      scrollOffset += battleScrollStep;
      distanceTravelled += battleScrollStep;

      for (i = 0; i < 4; i++) {
        // Type 3 marks an unused cloud slot. Other clouds are drawn only when part of them is
        // inside the screen width.
        if (minigameCloudTypes[i] != 3 && minigameCloudX[i] + cloudWidths[minigameCloudTypes[i]] >= 0 && minigameCloudX[i] < screenWidth) {
          g.setClip(minigameCloudX[i], minigameCloudY[i], cloudWidths[minigameCloudTypes[i]], cloudHeights[minigameCloudTypes[i]]);
          g.drawImage(cloudsImage, minigameCloudX[i] - spriteOffsetX[minigameCloudTypes[i]], minigameCloudY[i] - spriteOffsetY[minigameCloudTypes[i]], 20);
        }
      }

      drawHealthBars(g);
      if (helpPending == 1 || messageShown == 1) {
        // The last argument is 1 only on the first frame the dialog is shown, because messageShown
        // is still 0 then.
        drawDialogBox(g, helpText, 0xFFFFFF, 0x312102, (byte) (messageShown ^ 1));
        messageShown = 1;
      }
    }
  }

  /**
   * gunY is kept within 24..screenHeight-44, the 44 being the height of the clip it is drawn
   * in. Reaching a limit clears bit 2 so the frame settles.
   */
  private static void moveUp() {
    gunState &= ~0x8;
    gunState |= 2;
    gunState |= 4;
    gunY = (short) (gunY + dirDeltaY[2]);
    if (gunY < 24) {
      gunY = 24;
      gunState &= ~0x2;
    }
    gunState |= 1;
  }

  private static void moveDown() {
    gunState &= ~0x8;
    gunState |= 2;
    gunState &= ~0x4;
    gunY = (short) (gunY + dirDeltaY[6]);
    if (gunY > screenHeight - 44) {
      gunY = (short) (screenHeight - 44);
      gunState &= ~0x2;
    }
    gunState |= 1;
  }

  private static void updateTurn() {
    // Turn logic pauses while a dialog is shown.
    if (messageShown == 1)
      return;

    boolean fireTorpedo = false;
    boolean dropBomb = false;
    updateBattleClouds();

    // weapon cooldowns; the thresholds swap with the side being played
    if (battleType == 0 || battleType == 2) {
      if (torpedoTicks >= playerFireDelay) {
        // The ready flag stays set until a shot clears it, and the counters keep rising meanwhile.
        torpedoReady = 1;
      }
      torpedoTicks++;
      if (bombTicks >= opponentFireDelay) {
        bombReady = 1;
      }
      bombTicks++;
    } else {
      if (torpedoTicks >= opponentFireDelay) {
        torpedoReady = 1;
      }
      torpedoTicks++;
      if (bombTicks >= playerFireDelay) {
        bombReady = 1;
      }
      bombTicks++;
    }

    // The round ends when bonusTime or attackStrength runs out, and actionFlag records which check
    // ended it for this side. Outside mode 1 there is a 40-tick wait before runPhase. Mode 1 goes
    // to the bonus count, and setting roundOver stops the second check from running in the same
    // tick.
    if ((bonusTime <= 0 || attackStrength <= 0) && roundOver == 0) {
      actionFlag = (byte) ((battleType == 0 || battleType == 2) ? 0 : 1);
      if (gameMode != 1) {
        if (aiDelay >= 40) {
          runPhase();
          return;
        }

        aiDelay++;
        return;
      }

      computeBonus();
      level++;
      roundOver = 1;
    }

    if (defenseHealth <= 0 && roundOver == 0) {
      actionFlag = (byte) ((battleType == 0 || battleType == 2) ? 1 : 0);
      if (gameMode != 1) {
        if (aiDelay >= 40) {
          runPhase();
          return;
        }

        aiDelay++;
        return;
      }

      computeBonus();

      level++;
      roundOver = 1;
    }

    if (gameMode == 1 && roundOver == 1) {
      if (bonusPhase == 1) {
        if (pendingBonus > 0) {
          // The bonus moves into score a little each tick: first the remainder mod 50, then 50 at
          // a time. A bonus of 137 arrives as 37, 50, 50.
          if (pendingBonus % 50 != 0) {
            score += pendingBonus % 50;
            pendingBonus -= pendingBonus % 50;
          } else {
            pendingBonus -= 50;
            score += 50;
          }

          // Score is capped at 999999999. The return only ends this tick; later ticks keep
          // draining pendingBonus against the cap.
          if (score > 999999999) {
            score = 999999999;
            return;
          }
        } else {
          // Once pendingBonus is spent and aiDelay runs out, actionFlag chooses between a new
          // battle and runPhase.
          aiDelay--;
          if (aiDelay <= 0) {
            if (actionFlag == 1) {
              clearLevelData();
              startBattle();
              return;
            }

            runPhase();
            return;
          }
        }

      } else {
        // This countdown is the wait before counting starts. aiDelay is then set to 50 as the wait
        // after counting ends.
        aiDelay--;
        if (aiDelay <= 0) {
          bonusPhase = 1;
          aiDelay = 50;
        }
      }

      return;
    }

    if (battleType == 0 || battleType == 2) {
      cursorX += dirDeltaX[direction];
      cursorY += dirDeltaY[direction];

      if (inputLocked == 0) {
        // Only one of turn, turn or fire is read per tick, and direction wraps within 0..7.
        if ((KeyMap.pressedKeys & 0x4) != 0) {
          if (direction == 7) {
            direction = 0;
          } else {
            direction = (byte) (direction + 1);
          }
        }

        else if ((KeyMap.pressedKeys & 0x8) != 0) {
          if (direction == 0) {
            direction = 7;
          } else {
            direction = (byte) (direction - 1);
          }
        }

        else if ((KeyMap.pressedKeys & 0x10) != 0) {
          fireTorpedo = true;
        }
      }

      clampPosition((byte) 0);
      boolean torpedoNear = false;
      for (short slot = 0; slot < 6; slot++) {
        // The vertical tolerance grows with distance from x 86. cursorX 200 gives 60*114/200 = 34,
        // cursorX 86 gives 0, and smaller x gives a negative value.
        short tolerance = (short) (60 * (cursorX - 86) / cursorX);
        if (torpedoX[slot] != -1 && ((
          gunY >= torpedoY[slot] + tolerance && gunY < torpedoY[slot] + 18 + tolerance) || (
          gunY + 44 > torpedoY[slot] - tolerance && gunY < torpedoY[slot] - tolerance)))
          torpedoNear = true;
      }

      // Any torpedo inside the band around the ship stops vertical movement this tick.
      if (torpedoNear) {
        gunState &= ~0x2;
      }
      else {
        short tolerance = (short) (60 * (cursorX - 86) / cursorX);
        // gunY follows cursorY once it is outside the tolerance. Left of x 138 it follows only
        // when direction 1..3 allows moveDown or 5..7 allows moveUp.
        if (gunY - tolerance > cursorY && cursorY > 24 && cursorX > 138)
          moveUp();
        else if (gunY + tolerance < cursorY && cursorX > 138)
          moveDown();
        else if (gunY + tolerance < cursorY && cursorX < 138 && direction >= 1 && direction <= 3)
          moveDown();
        else if (gunY - tolerance > cursorY && cursorY > 24 && cursorX < 138 && direction >= 5 && direction <= 7)
          moveUp();
        else if ((gunState & 0x2) == 0 && (gunState & 0x8) != 0 && cursorY > 24 &&
          ((gunY + tolerance >= cursorY && direction >= 1 && direction <= 3) || (
          gunY - tolerance <= cursorY && direction >= 5 && direction <= 7)) &&
          bombTicks >= opponentFireDelay) {
          // A bomb drops only when the ship is settled, aligned within the tolerance, and the bomb
          // cooldown is done.
          dropBomb = true;
        }
      }
      findTargetAt(cursorX, cursorY, (byte) 0, (byte) 0);
    } else if (battleType == 1 || battleType == 3) {
      if ((KeyMap.pressedKeys & 0x1) != 0) {
        gunState |= 2;
        gunState |= 4;
        gunY = (short) (gunY + dirDeltaY[2]);
        if (gunY < 24) {
          gunY = 24;
        }
        gunState |= 1;
      }
      // The down key stops 22 pixels before the lower clamp.
      if ((KeyMap.pressedKeys & 0x2) != 0 && gunY < screenHeight - 22 - 44) {
        gunState |= 2;
        gunState &= ~0x4;
        gunY = (short) (gunY + dirDeltaY[6]);
        if (gunY > screenHeight - 44) {
          gunY = (short) (screenHeight - 44);
        }
        gunState |= 1;
      }
      // Dropping a bomb is refused while moving.
      if ((KeyMap.pressedKeys & 0x10) != 0)
        if ((gunState & 0x2) == 0) {
          dropBomb = true;
        }

      updateEnemyTurn();
      short tolerance = (short) (60 * (cursorX - 86) / cursorX);

      if (gunY > cursorY - tolerance && gunY < cursorY && (gunState & 0x2) != 0 && (gunState & 0x4) == 0)
      {
        if (opponentFireDelay <= torpedoTicks) {
          direction = 2;
          fireTorpedo = true;
        }
      }
      else if (gunY < cursorY + tolerance && gunY > cursorY && (gunState & 0x2) != 0 && (gunState & 0x4) == 0)
      {
        if (opponentFireDelay <= torpedoTicks) {
          direction = 6;
          fireTorpedo = true;
        }
      }
      else if (cursorY > gunY + 10 && cursorY < gunY + 44 - 10 - 10 ?
        opponentFireDelay <= torpedoTicks : (cursorY + 21 > gunY + 10 && cursorY + 21 < gunY + 44 - 10 - 10) && (
        opponentFireDelay <= torpedoTicks))
      {
        fireTorpedo = true;
      }

      if (fireTorpedo) {
        direction = 2;
      }
      if (direction == -1) {
        direction = 7;
      } else if (direction == 8)
        direction = 0;
      findTargetAt(cursorX, cursorY, (byte) 0, (byte) 0);
      cursorX += dirDeltaX[direction];
      cursorY += dirDeltaY[direction];
    }
    if (fireTorpedo) {
      // first free torpedo slot
      short freeSlot = -1;
      for (short slot = 0; slot < 6; slot++) {
        if (torpedoX[slot] == -1) {
          freeSlot = slot;
          break;
        }
      }

      // Firing needs a free slot and a ready cooldown, and resetting torpedoTicks restarts the count.
      if (freeSlot > -1 && torpedoReady == 1) {
        torpedoTicks = 0;

        short plusTwo;
        short minusTwo;
        // The heading is the direction turned two steps either way, wrapping within 0..7. The +2
        // result is used unless it lands on 0, 1, 6 or 7, so every heading is 2 to 5. Direction 0
        // gives 2; direction 5 gives 7, which is rejected, so it uses 3.
        if (direction == 0) {
          plusTwo = (short) (direction + 2);
          minusTwo = 6;
        } else if (direction == 1) {
          plusTwo = (short) (direction + 2);
          minusTwo = 7;
        } else if (direction == 6) {
          plusTwo = 0;
          minusTwo = (short) (direction - 2);
        } else if (direction == 7) {
          plusTwo = 1;
          minusTwo = (short) (direction - 2);
        } else {
          plusTwo = (short) (direction + 2);
          minusTwo = (short) (direction - 2);
        }

        if (plusTwo == 1 || plusTwo == 0 || plusTwo == 7 || plusTwo == 6)
          torpedoDirection[freeSlot] = minusTwo;
        else {
          torpedoDirection[freeSlot] = plusTwo;
        }
        torpedoDeltaX[freeSlot] = dirDeltaX[torpedoDirection[freeSlot]];
        torpedoDeltaY[freeSlot] = dirDeltaY[torpedoDirection[freeSlot]];
        torpedoX[freeSlot] = (short) (cursorX + 10);
        torpedoY[freeSlot] = (short) (cursorY + 21 - 8);
        // A torpedo travels until its x passes 48. The start x is kept for the frame calculation.
        torpedoLimitX[freeSlot] = 48;
        torpedoStartX[freeSlot] = (short) cursorX;
        torpedoReady = 0;
      }

    }

    if (dropBomb) {
      // first free bomb slot
      short freeSlot = -1;

      for (short slot = 0; slot < 6; slot++) {
        if (bombX[slot] == -1) {
          freeSlot = slot;
          break;
        }
      }

      if (freeSlot > -1 && bombReady == 1) {
        bombTicks = 0;

        // Bombs start at x 66 and aim at cursorX+21, while the frame calculation measures from 86.
        bombX[freeSlot] = 66;
        bombY[freeSlot] = gunY + 13;
        bombTargetX[freeSlot] = (short) (cursorX + 21);
        bombStartX[freeSlot] = 86;
        bombReady = 0;

        gunState |= 16;
      }
    }
  }

    private static void updateEnemyTurn() { // The computer's ship (AI)
        int enemyIdx = -1; // Index of the piece sighted
        int hitTarget; // Hit on the target piece

        if (aiState == -1) { // When the computer is chasing no piece
            for (short lookahead = 0; lookahead < 4; lookahead++) { // Looks ahead along the heading for a ship
                int lookX = cursorX + lookahead * dirDeltaX[direction]; // X of the computer's cursor, looked ahead
                int lookY = cursorY + lookahead * dirDeltaY[direction]; // Y of the computer's cursor, looked ahead

                for (int s = 0; s < pieceCount; s++) { // A piece at that position becomes the target
                    // A hit only counts while chaseBlocked is 0. A failed check sets chaseBlocked back
                    // to 0, so a block set after a failed plan lasts for one check.
                    if ((hitTarget = findTargetAt(lookX, lookY, (byte) 0, (byte) 1)) > -1 && chaseBlocked == 0) {
                        enemyIdx = hitTarget;
                        break;
                    }

                    chaseBlocked = 0;
                }
            }
        }

        if (enemyIdx > -1 && aiState == -1) { // A piece was sighted: plan the chase toward it
            // aiState goes -1 (roam), then 0 (first leg toward the target), then 1 (second leg),
            // then back to -1. An aiDirB of -1 means the plan has only one leg.
            aiState = 0;

            int shipW; // Target width by ship type
            int shipH; // Target height by ship type

            if (shipType[enemyIdx] == 0) {
                shipW = 42;
                shipH = 31;
            } else {
                shipW = 46;
                shipH = 36;
            }

            // Math.abs of nextInt() % 6 gives 0..5 because the remainder keeps the sign of
            // nextInt. The same pattern gives 0..n-1 everywhere else in this class.
            short noise = (short) Math.abs(random.nextInt() % 6); // Random margin added to the distances
            // Each limit is a pixel distance to the far side of the piece plus the noise, so the
            // 42 px cursor overshoots the piece instead of stopping at its edge.
            int distUpA = pieceY[enemyIdx] + shipH + noise - cursorY;
            int distDownA = cursorY + 42 + noise - pieceY[enemyIdx];
            int distRightA = cursorX + 42 + noise - pieceX[enemyIdx];
            int distLeftA = pieceX[enemyIdx] + shipW + noise - cursorX;

            if (cursorY + 42 < pieceY[enemyIdx] && cursorX + 42 < pieceX[enemyIdx]) {
                aiDirA = 6;
                aiLimitA = distUpA;
                aiDirB = -1;
            } else if (cursorY + 42 < pieceY[enemyIdx] && cursorX > pieceX[enemyIdx] + shipW) {
                aiDirA = 6;
                aiLimitA = distUpA;
                aiDirB = -1;
            } else if (cursorY > pieceY[enemyIdx] && cursorX < pieceX[enemyIdx] && (cursorY + 42) > pieceY[enemyIdx] && (cursorX + 42) < pieceX[enemyIdx]) {
                aiDirA = 2;
                aiLimitA = distDownA;
                aiDirB = -1;
            } else if (cursorY > (pieceY[enemyIdx] + shipH) && cursorX > (pieceX[enemyIdx] + shipW)) {
                aiDirA = 2;
                aiLimitA = distDownA;
                aiDirB = -1;
            } else if (cursorY + 42 < pieceY[enemyIdx] && ((cursorX > pieceX[enemyIdx] && cursorX < pieceX[enemyIdx] + shipW) || (cursorX + 42 > pieceX[enemyIdx] && cursorX + 42 < pieceX[enemyIdx] + shipW))) {
                // This splits the board right of the 86 px side column in half. With screenWidth
                // 240 the split is at 86 + 77 = 163.
                if (cursorX > 86 + (screenWidth - 86) / 2) {
                    aiDirA = 4;
                    aiLimitA = distRightA;
                    aiDirB = 6;
                    aiLimitB = distUpA;
                } else {
                    aiDirA = 0;
                    aiLimitA = distLeftA;
                    aiDirB = 6;
                    aiLimitB = distUpA;
                }
            } else if (cursorY > pieceY[enemyIdx] + shipH && ((cursorX > pieceX[enemyIdx] && cursorX < pieceX[enemyIdx] + shipW) || (cursorX + 42 > pieceX[enemyIdx] && cursorX + 42 < pieceX[enemyIdx] + shipW))) {
                if (cursorX > 86 + (screenWidth - 86) / 2) {
                    aiDirA = 4;
                    aiLimitA = distRightA;
                    aiDirB = 2;
                    aiLimitB = distDownA;
                } else {
                    aiDirA = 0;
                    aiLimitA = distLeftA;
                    aiDirB = 2;
                    aiLimitB = distDownA;
                }
            } else if (cursorY > pieceY[enemyIdx] && cursorY < pieceY[enemyIdx] + shipH) {
                if (cursorX > pieceX[enemyIdx]) {
                    aiDirA = 6;
                    aiLimitA = distUpA;
                    aiDirB = 4;
                    aiLimitB = distRightA;
                } else {
                    aiDirA = 6;
                    aiLimitA = distUpA;
                    aiDirB = 0;
                    aiLimitB = distLeftA;
                }
            } else {
                // No approach pattern fits, so the chase is dropped and chaseBlocked 1 makes the
                // next target check fail once.
                aiState = -1;
                clampPosition((byte) 1);
                chaseBlocked = 1;
            }
        } else {
            clampPosition((byte) 1);
        }

        if (aiState <= -1) { // Dodge bombs (computer AI)
            boolean dodgeNeeded = false;

            for (short slot = 0; slot < 6; slot++) {
                if (bombX[slot] != -1) {
                    // The vertical margin grows with distance from the side column. For example,
                    // cursorX 172 gives 60 * 86 / 172 = 30.
                    short offsetY = (short) (60 * (cursorX - 86) / cursorX);
                    boolean inRange = false;
                    if (direction >= 1 && direction <= 3) {
                        if (cursorY >= bombY[slot] + offsetY && cursorY < bombY[slot] + 18 + offsetY) {
                            inRange = true;
                        }
                    } else if (direction >= 5) {
                        if (cursorY + 42 > bombY[slot] - offsetY && cursorY < bombY[slot] - offsetY) {
                            inRange = true;
                        }
                    }
                    if (inRange) {
                        // This reverses the heading among the eight directions; for example, 1
                        // becomes 5 and 6 becomes 2.
                        direction = (byte) ((direction >= 0 && direction <= 3) ? (direction + 4) : (direction - 4));
                        dodgeNeeded = true;
                        break;
                    }
                }
            }

            if (!dodgeNeeded) {
                short offsetY = (short) (60 * (cursorX - 86) / cursorX);
                // randDir is -1, 0 or 1, so the heading is either straight or one of its two
                // neighbouring diagonals.
                short randDir = (short) (Math.abs(random.nextInt() % 3) - 1);
                // The cursor steers toward the band around gunY + 44 only when gunState has
                // bit 2 set and bit 4 clear. The two later checks apply regardless of those bits.
                if (gunY + 44 < cursorY - offsetY && (gunState & 2) != 0 && (gunState & 4) == 0) {
                    direction = (byte) (2 + randDir);
                } else if (gunY + 44 > cursorY + offsetY && (gunState & 2) != 0 && (gunState & 4) == 0) {
                    direction = (byte) (6 + randDir);
                } else if (cursorY > gunY + 44 - 10) {
                    direction = 2;
                } else if (cursorY + 42 < gunY + 10) {
                    direction = 6;
                }

                if (cursorX >= 42) {
                    if (direction == 1) {
                        direction = 3;
                    } else if (direction == 7) {
                        direction = 5;
                    }
                }

                if (cursorX <= 148) {
                    if (direction == 3) {
                        direction = 1;
                    } else if (direction == 5) {
                        direction = 7;
                    }
                }
            }
        } else if (aiState == 0) {
            // aiStepCount adds the absolute per-step speed of the leg's heading. The leg ends once
            // the accumulated pixels reach its limit.
            if (Math.abs(aiStepCount) >= aiLimitA) {
                aiState = 1;
                aiStepCount = 0;
            } else {
                direction = (byte) aiDirA;
                if (aiDirA == 0 || aiDirA == 4) {
                    aiStepCount += Math.abs(dirDeltaX[aiDirA]);
                } else {
                    aiStepCount += Math.abs(dirDeltaY[aiDirA]);
                }
            }
        } else if (aiState == 1) {
            if (Math.abs(aiStepCount) >= aiLimitB || aiDirB == -1) {
                aiState = -1;
                aiStepCount = 0;
            } else {
                direction = (byte) aiDirB;
                if (aiDirB == 0 || aiDirB == 4) {
                    aiStepCount += Math.abs(dirDeltaX[aiDirB]);
                } else {
                    aiStepCount += Math.abs(dirDeltaY[aiDirB]);
                }
            }
        }
    }

    /**
     * Draws the number right to left from an 8x11 glyph strip in which digit d sits at x = d * 8.
     * digits <= 0 means use exactly as many digits as the number has; a larger count pads with
     * leading zeros.
     */
    private static void drawDigits(Graphics g, int number, int baseX, int baseY, int digits, Image img) {
        int div = 1;
        if (number < 0) number = 0;
        if (digits <= 0) {
            digits = 0;
            // For zero the count stays at 0 and the next line keeps it there, so a single 0 glyph
            // is still drawn.
            for (; (number / div) != 0; div *= 10) digits++;
        }
        if (digits > 0) digits--;

        // Example: 305 with digits 0 counts 3 digits, which becomes 2. Drawing starts at baseX +
        // 16 with 5, then 0 at +8, then 3 at baseX.
        int drawX = baseX + digits * 8;
        div = 1;

        for (; digits >= 0; digits--, div *= 10) {
            int digit = (number / div) % 10;
            g.setClip(drawX, baseY, 8, 11);
            g.drawImage(img, drawX - (digit * 8), baseY, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawX -= 8;
        }
    }

    private static void drawHealthBars(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, 34, 39);
        g.drawImage(damageImage, -129, -39, 0);

        // Bar width scales defenseHealth to 28 px. For example, defenseHealth 50 of 100 gives 14 px of green
        // from x 4, followed by 14 px of dark.
        short fillWidth = (short) ((defenseHealth * 28) / defenseMaxHealth);
        g.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(g, 0x342E17);
        GraphicsUtil.fillRect(g, 4 + fillWidth, 32, 28 - fillWidth, 4);
        GraphicsUtil.setColor(g, 0x00DC00);
        GraphicsUtil.fillRect(g, 4, 32, fillWidth, 4);

        g.setClip(screenWidth - 34, 0, 34, 39);
        g.drawImage(damageImage, screenWidth - 34 - 129, 0, 0);

        fillWidth = (short) ((bonusTime * 28) / maxBonusTime);
        g.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(g, 0x342E17);
        GraphicsUtil.fillRect(g, (screenWidth - 34) + 4, 32, 28 - fillWidth, 4);
        GraphicsUtil.setColor(g, 0x00DC00);
        // The right bar fills from its right end, mirroring the left bar.
        GraphicsUtil.fillRect(g, ((screenWidth - 34) + 4) + 28 - fillWidth, 32, fillWidth, 4);
    }

    private static void drawShips(Graphics g, int animTick) {
        int frameIndex;
        for (short s = 0; s < pieceCount; s++) {
            if (shipType[s] == 0) {
                g.setClip(pieceX[s], pieceY[s], 42, 31);
                frameIndex = 0;

                // Only animTick 0 to 5 selects a frame; 6 and 7 keep frame 0. Type 0 frames sit
                // 42 px apart in the sheet.
                switch (animTick) {
                    case 0:
                    case 1:
                        frameIndex = 0;
                        break;
                    case 2:
                    case 3:
                        frameIndex = 1;
                        break;
                    case 4:
                    case 5:
                        frameIndex = 2;
                        break;
                }

                g.drawImage(damageImage, pieceX[s] - (frameIndex * 42), pieceY[s], 0);
            } else {
                g.setClip(pieceX[s], pieceY[s], 46, 36);
                // The other piece types use one 46x36 sprite placed 31 px down in the sheet.
                g.drawImage(damageImage, pieceX[s], pieceY[s] - 31, 0);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Returns 1 when a coordinate was reset. Of the eight headings, 0 and 4 are horizontal and 2
     * and 6 are vertical. Hitting an edge turns the heading along that edge, or diagonally toward
     * the middle of the board.
     */
    private static byte clampPosition(byte clampMode) { // Keeps the cursor inside the board

        boolean isOutside = true;

        // The left limit is 86 because the side column drawn in drawWaterBackground is 86 px wide.
        // The right and bottom limits leave room for the 42 px cursor.
        if (cursorX < 86 || (cursorX >= screenWidth - 42 && clampMode == 0) || (cursorX >= screenWidth - 42 && clampMode == 1)) {
            if (direction == 3 || direction == 1) {
                direction = 2;
            } else if (direction == 5 || direction == 7) {
                direction = 6;
            } else if (direction == 4) {
                direction = (cursorY > screenHeight / 2) ? (byte) 3 : (byte) 5;
            } else if (direction == 0) {
                direction = (cursorY > screenHeight / 2) ? (byte) 7 : (byte) 1;
            }
        }

        if (cursorY < 25 || cursorY > screenHeight - 42) {
            if (direction == 5 || direction == 3) {
                direction = 4;
            } else if (direction == 1 || direction == 7) {
                direction = 0;
            } else if (direction == 2) {
                direction = (cursorX > 86 + (screenWidth - 86) / 2) ? (byte) 3 : (byte) 1;
            } else if (direction == 6) {
                direction = (cursorX > 86 + (screenWidth - 86) / 2) ? (byte) 5 : (byte) 7;
            }
        }

        // The else-if chain resets only one coordinate per call, so a cursor past a corner needs
        // two calls to settle.
        if (cursorX < 86) {
            cursorX = 87;
        } else if (cursorX >= screenWidth - 42 && clampMode == 0) {
            cursorX = (short)(screenWidth - 42 - 1);
        } else if (cursorX >= screenWidth - 42 && clampMode == 1) {
            cursorX = (short)(screenWidth - 42 - 1);
        } else if (cursorY < 25) {
            cursorY = 25;
        } else if (cursorY > screenHeight - 42) {
            cursorY = (short)(screenHeight - 42 - 1);
        } else {
            isOutside = false;
        }

        return (byte)(isOutside ? 1 : 0);
    }

    /**
     * Returns the index of the first overlapping piece, or -1. With checkOnly 1 a hit or a miss is
     * reported without side effects; otherwise a hit may vibrate, reduce bonusTime or turn the
     * cursor, and a miss ends the contact.
     */
    private static int findTargetAt(int posX, int posY, byte fullBox, byte checkOnly) { // Finds the piece the cursor collides with at the given position

        if (pieceCount == 0) return -1;

        int hitboxX = posX;
        int hitboxY = posY;
        int hitboxW = 42;
        int hitboxH = 42;

        // fullBox 1 tests the whole 42 px square. Otherwise straight headings use a narrower body
        // box, and diagonal headings keep the full square.
        if (fullBox == 1) {
            hitboxW = 42;
            hitboxH = 42;
        } else {
            switch (direction) {
                case 0:
                case 4:
                    hitboxX = (short)(posX + 8);
                    hitboxY = (short)(posY + 20);
                    hitboxW = 27;
                    hitboxH = 13;
                    break;
                case 2:
                case 6:
                    hitboxX = (short)(posX + 15);
                    hitboxY = (short)(posY + 9);
                    hitboxW = 13;
                    hitboxH = 27;
                    break;
            }
        }

        // Type 3 pieces are tested as 46x36, and every other type as 42x31.
        for (int i = 0; i < pieceCount; i++) {
            int shipW; int shipH;
            byte hit;
            if (shipType[i] == 3) {
                hit = shapesOverlap(hitboxX, hitboxY, (short) hitboxW, (short) hitboxH, pieceX[i], pieceY[i], (short) 46, (short) 36);
            } else {
                hit = shapesOverlap(hitboxX, hitboxY, (short) hitboxW, (short) hitboxH, pieceX[i], pieceY[i], (short) 42, (short) 31);
            }

            if (hit == 1) {
                if (checkOnly == 1) return i;
                if (battleType == 0 || battleType == 2) Vibrator.vibrate(350);

                if (shipType[i] == 3) {
                    // downDirection latches on the first contact, so a type 3 piece reduces
                    // bonusTime once per touch. The latch resets only when a call finds no
                    // overlapping piece.
                    if (downDirection == 0) {
                        downDirection = 1;
                        // This subtracts 7 to 14: the remainder gives 0..7, and 7 is added.
                        bonusTime = (short) (bonusTime - (Math.abs(random.nextInt() % 8) + 7));
                        hitFlash = 0;
                        spinDirection = direction;
                    } else {
                        return i;
                    }
                } else {
                    if (downDirection == 0) downDirection = 1;
                    // spinDirection wraps within 0..7.
                    spinDirection++;
                    if (spinDirection == 8) spinDirection = 0;
                    else if (spinDirection == -1) spinDirection = 7;
                    if (inputLocked == 0) {
                        shipW = 42;
                        shipH = 31;
                        direction = directionBetween(cursorX, cursorY, (short) 42, (short) 42, pieceX[i], pieceY[i], (short) shipW, (short) shipH);
                    }
                    // inputLocked keeps the heading set by the first contact until this piece
                    // stops overlapping, or until no piece overlaps at all.
                    inputLocked = 1;
                }

                lastHitPiece = i;
                return i;
            }

            // lastHitPiece holds the piece hit last. Once that piece no longer overlaps, lastHitPiece
            // is cleared to -1 and the lock set by a type 0 piece is released. A checkOnly probe
            // at another position leaves both alone.
            if (checkOnly == 0 && lastHitPiece == i) {
                if (shipType[i] == 0 && inputLocked == 1) {
                    inputLocked = 0;
                }
            }
            if (checkOnly == 0 && i == lastHitPiece) {
                lastHitPiece = -1;
            }
        }

        if (checkOnly == 1) return -1;
        downDirection = 0;
        inputLocked = 0;
        return -1;
    }

    /**
     * kind 1 tests the projectile in this slot against the 36x24 box at x 48. Any other kind tests
     * the bomb in this slot against the cursor. Returns 0 for a projectile hit, the step count for a
     * bomb hit, and -1 for no hit.
     */
    private static short attackAt(Graphics g, short slot, byte kind) { // Checks whether a torpedo (kind 1) or a bomb (any other kind) hits its target
        int projectCheckX; // X tested for overlap
        int projectCheckY; // Y tested for overlap
        short targetY; // Y of the target
        if (kind == 1) {
            projectCheckY = 0;
            projectCheckX = 0;
            targetY = gunY;

            // The projectile is stepped along its heading until it passes its end point, torpedoX +
            // torpedoDeltaX.
            for (short step = 0; projectCheckX <= torpedoX[slot] + torpedoDeltaX[slot] && projectCheckY <= torpedoY[slot] + torpedoDeltaY[slot]; step++) {

                projectCheckX = torpedoX[slot] + step * dirDeltaX[torpedoDirection[slot]];
                projectCheckY = torpedoY[slot] + step * dirDeltaY[torpedoDirection[slot]];

                byte hit = shapesOverlap(projectCheckX, projectCheckY, (short) 17, (short) 18, 48, targetY + 10, (short) 36, (short) 24);
                if (hit == 1) {
                    g.setClip(torpedoX[slot], torpedoY[slot], 17, 18);
                    g.drawImage(conquerImage, torpedoX[slot] - 34, torpedoY[slot] - 104, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    torpedoX[slot] = -1;
                    torpedoY[slot] = -1;

                    short damage;
                    if (battleType != 0 && battleType != 2) {
                        // Damage is random in 0..(3 + opponentDamageBonus) * damageScale - 1 and is raised
                        // to at least 2 * damageScale. For example, opponentDamageBonus 1 and damageScale
                        // 5 give 10..19.
                        damage = (short) Math.abs(random.nextInt() % ((3 + opponentDamageBonus) * damageScale));
                        if (damage < 2 * damageScale) {
                            damage = (short)(2 * damageScale);
                        }
                    } else {
                        // Here the result always falls in 4 * damageScale to 5 * damageScale - 1.
                        damage = (short) Math.abs(random.nextInt() % (5 * damageScale));
                        if (damage < 4 * damageScale) {
                            damage = (short)(4 * damageScale);
                        }
                        playerHits++;
                    }

                    // This saturates at 0, so defenseHealth never goes negative.
                    defenseHealth = (damage > defenseHealth) ? 0 : (short)(defenseHealth - damage);

                    g.setClip(49, gunY, 27, 25);
                    g.drawImage(damageImage, -25, gunY - 32, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    if (battleType == 1 || battleType == 3) {
                        Vibrator.vibrate(350);
                        hitsTaken++;
                    }
                    return 0;
                }
            }
        } else {
            projectCheckY = 0;
            projectCheckX = cursorX;
            targetY = (short) cursorY;

            for (short step = 0; projectCheckY <= bombX[slot] + 1; step++) {
                projectCheckY = (short)(bombX[slot] + step * Math.abs(dirDeltaX[4]));

                byte hit = shapesOverlap(projectCheckY + 4, bombY[slot] + 4, (short) 9, (short) 10, projectCheckX, cursorY, (short) 42, (short) 42);
                if (hit == 1) {
                    g.setClip(bombX[slot], bombY[slot], 17, 18);
                    g.drawImage(conquerImage, bombX[slot] - 34, bombY[slot] - 104, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    short damage;
                    if (battleType == 0 || battleType == 2) {
                        damage = (short) Math.abs(random.nextInt() % ((3 + opponentDamageBonus) * hitDamage));
                        if (damage < 2 * hitDamage) {
                            damage = (short)(2 * hitDamage);
                        }
                    } else {
                        // Here the result always falls in 2 * hitDamage to 3 * hitDamage - 1.
                        damage = (short) Math.abs(random.nextInt() % (3 * hitDamage));
                        if (damage < 2 * hitDamage) {
                            damage = (short)(2 * hitDamage);
                        }
                        playerHits++;
                    }

                    bonusTime = (damage > bonusTime) ? 0 : (short)(bonusTime - damage);
                    // A bombX of -1 marks the slot empty, and updateEnemyTurn skips such slots.
                    bombX[slot] = -1;
                    bombX[slot] = -1;

                    g.setClip(projectCheckX, cursorY, 27, 25);
                    g.drawImage(damageImage, projectCheckX - 74, cursorY - 32, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    if (battleType == 0 || battleType == 2) {
                        Vibrator.vibrate(350);
                        hitsTaken++;
                    }
                    return step;
                }
            }
        }
        return -1;
    }

    /**
     * Dropping these references lets the arrays be garbage collected. The level data must be set
     * up again before any method here indexes them.
     */
    private static void clearLevelData() {
        gunY = 0;
        torpedoX = null;
        torpedoY = null;
        torpedoDeltaX = null;
        torpedoDeltaY = null;
        torpedoDirection = null;
        bombX = null;
        bombY = null;
        torpedoLimitX = null;
        bombTargetX = null;
        bombStartX = null;
        torpedoStartX = null;
        pieceX = null;
        pieceY = null;
        shipType = null;
        dirDeltaX = null;
        dirDeltaY = null;
        minigameCloudX = null;
        minigameCloudY = null;
        minigameCloudTypes = null;
        minigameCloudSpeeds = null;
    }

    private static void releaseBattleData() {
        clearLevelData();
        releaseBattleImages();
    }

    private static void releaseBattleImages() {
        numbersImage = null;
        shipsImage = null;
        waterImage = null;
        damageImage = null;
        conquerImage = null;
        submenuIconsImage = null;
        cloudsImage = null;
        cloudWidths = null;
        cloudHeights = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        sleepBriefly();
    }

    private static void loadBattleImages() {
        numbersImage = GraphicsUtil.loadImage("/numbers.png");
        shipsImage = GraphicsUtil.loadImage("/ships.png");
        waterImage = GraphicsUtil.loadImage("/water.png");
        conquerImage = GraphicsUtil.loadImage("/conquer.png");
        damageImage = GraphicsUtil.loadImage("/obstacles_damage.png");

        // Submenu icons load only in gameMode 0 on a cell of type 5; otherwise submenuIconsImage
        // keeps its earlier value.
        if (gameMode == 0 && cellTypes[currentCell] == 5) {
            submenuIconsImage = GraphicsUtil.loadImage("/submenu_icons.png");
        }

        cloudsImage = GraphicsUtil.loadImage("/clouds.png");
        // Three cloud sprites share one sheet: 55x14 at (0,0), 27x8 at (55,0) and 19x5 at (55,9).
        cloudWidths = new short[]{55, 27, 19};
        cloudHeights = new short[]{14, 8, 5};
        spriteOffsetX = new short[]{0, 55, 55};
        spriteOffsetY = new short[]{0, 0, 9};
    }

    private static void drawWaterBackground(Graphics g) {
        short x;
        short y;

        // The offsets wrap at the tile size, which is 85 px tall and 150 px wide.
        if (scrollOffset > 85) {
            scrollOffset = 0;
        }

        if (distanceTravelled > 150) {
            distanceTravelled = 0;
        }

        // Starting one tile up lets a partial tile cover the top edge. For example, scrollOffset
        // 30 puts the first row at y = -55.
        for (y = (short)(-(85 - scrollOffset)); y < screenHeight; y += 85) {
            for (x = (short)(-distanceTravelled); x < screenWidth; x += 150) {
                g.drawImage(waterImage, x, y, 0);
            }
        }

        // Side column: rows of 60 px are drawn until past the bottom edge
        y = 0;

        for (short row = 0; y < screenHeight; row++) {
            y = (short) (row * 60);
            g.setClip(0, y, 86, 60);
            g.drawImage(conquerImage, -86, y - 44, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }


	/**
	 * Picks a random 42x31 spot inside the bounds. It returns 1 unless the spot overlaps an item
	 * it is compared with, and the item at index-1 is never compared. Only one of minY and maxY is
	 * clamped per call.
	 */
	private static byte checkPositionValid(short index, short minY, short maxY,
                                           short minX, short maxX, byte mode) {
		if (minY < 42)
			minY = 42;
		else if (maxY > (screenHeight - 42 - 31)) {
			maxY = (short) (screenHeight - 42 - 31);
		}
		// Math.max(1, …) avoids a modulo by zero. abs of nextInt() % n stays in 0..n-1.
		pieceX[index] = (short) (Math.abs(random.nextInt() % Math.max(1, Math
				.abs((maxX > 0 ? maxX : screenWidth) - 42 - minX))) + minX);
		pieceY[index] = (short) (Math.abs(random.nextInt() % Math.max(1, Math
				.abs((maxY > 0 ? maxY : screenHeight) - 31 - minY))) + minY);
		short count = (mode == 0 ? pieceCount : index);
		for (short i = 0; i < count; i++) {
			if (i == (index - 1))
				continue;
			if (shapesOverlap(pieceX[index], pieceY[index], (short) 42, (short) 31,
                    pieceX[i], pieceY[i], (short) 42, (short) 31) == 1) {
				return 0;
			}
		}
		return 1;
	}

	private static void clearAll() {
		clearPieceArrays();
		clearImages();
	}

	private static void clearPieceArrays() {
		boardCells = null;
		buildGrid = null;
		pieceDrawX = null;
		pieceDrawY = null;
		pieceHomeX = null;
		pieceHomeY = null;
		pieceCols = null;
		pieceRows = null;
		pieceFirstCol = null;
		pieceFirstRow = null;
		pieceHalves = null;
		piecePlaced = null;
		tileColors = null;
		sleepBriefly();
	}

	private static void clearImages() {
		bookImage = null;
		waterImage = null;
		smallScrollImage = null;
		trianglesImage = null;
		fortImage = null;
		numbersImage = null;
		sleepBriefly();
	}

	private static void loadBuildImages() {
		if (bookImage == null) {
			bookImage = GraphicsUtil.loadImage("/build_mini.png");
		}
		if (waterImage == null) {
			waterImage = GraphicsUtil.loadImage("/water.png");
		}
		if (fortImage == null && activeSlot == 0) {
			fortImage = GraphicsUtil.loadImage("/fort.png");
		}
		if (smallScrollImage == null) {
			smallScrollImage = GraphicsUtil.loadImage("/small_scroll.png");
		}
		if (numbersImage == null) {
			numbersImage = GraphicsUtil.loadImage("/numbers.png");
		}
		if (trianglesImage == null) {
			trianglesImage = GraphicsUtil.loadImage("/triangles.png");
		}
	}

	private static void startLevel() {
		if (gameMode == 1) {
			level++;
			// The board grows one cell per level up to 13 rows, then widens to at most 18 columns.
			// Level 10 gives 15x13, growLimit 75 and pieceGrowLimit 5.
			boardWidth = (short) (level + 4);
			gridHeight = boardWidth;
			if (gridHeight > 13) {
				boardWidth = (short) Math.min(18, boardWidth + gridHeight - 13);
				gridHeight = 13;
			}
			growLimit = (short) Math.min(468, 25 + (5 * level));
			pieceGrowLimit = (short) Math.min((boardWidth * gridHeight), 2 + (growLimit / 20));
			// Level 3 gives 66*40/30 - 6 = 82 seconds.
			secondsLeft = (short) ((level == 1) ? 75
					: ((level == 2) ? 80 : ((66 * growLimit) / 30) - (2 * level)));
			activeSlot = (byte) (Math.abs(random.nextInt()) % 2);
		} else
			switch (civLevels[0]) {
			case 0:
				secondsLeft = 55;
				growLimit = 30;
				pieceGrowLimit = 3;
				boardWidth = 5;
				gridHeight = 5;
				break;
			case 1:
				secondsLeft = 75;
				growLimit = 40;
				pieceGrowLimit = 4;
				boardWidth = 7;
				gridHeight = 6;
				break;
			case 2:
				secondsLeft = 110;
				growLimit = 60;
				pieceGrowLimit = 5;
				boardWidth = 12;
				gridHeight = 11;
				break;
			case 3:
				secondsLeft = 155;
				growLimit = 85;
				pieceGrowLimit = 6;
				boardWidth = 18;
				gridHeight = 13;
				break;
			}
		maxTime = secondsLeft;
		loadBuildImages();
		// Each piece is a 3x3 grid grown from cell (1,1).
		buildGrid = new byte[4][9];
		pieceDrawX = new short[4];
		pieceDrawY = new short[4];
		piecePlaced = new byte[4];
		pieceHalves = new short[4];
		pieceHomeX = new short[4];
		pieceHomeY = new short[4];
		pieceCols = new short[4];
		pieceRows = new short[4];
		pieceAnchorCol = 1;
		pieceAnchorRow = 1;
		pieceFirstRow = new short[4];
		pieceFirstCol = new short[4];
		tileColors = new int[][] { { 0xFF00FF, 0xCCCCFF, 0x6600CC, 0x330066 }, // Purple
				{ 0xFFE252, 0xFAF3D0, 0xFFA511, 0xFF3300 }, // Yellow
				{ 0x00CC33, 0x99FF99, 0x336600, 0x003300 }, // Green
				{ 0x00BDFF, 0x17FFFF, 0x007FBC, 0x003065 }, // Blue
				{ 0xFF0000, 0xFFB51B, 0xAF2502, 0x5B1301 } // Red
		};
		bookX = (short) ((screenWidth - bookImage.getWidth()) / 2);
		boardOriginY = 0;
		messageY = (short) (boardOriginY + 4);
		// number of digits of the minutes shown by the timer
		int minutes = secondsLeft / 60;
		int digits = 0;
		for (int divisor = 1; (minutes / divisor) != 0; divisor = divisor * 10)
			digits++;
		if (digits < 1)
			digits = 1;
		digits += 2;
		messageWidth = (short) (digits * 8 + (2 * 3));
		messageX = (short) ((screenWidth - messageWidth) / 2);
		alertX = (short) ((screenWidth - 220) / 2);
		trayRestY = (short) Math.min(screenHeight - 50, boardOriginY
				+ 238 + (screenHeight - boardOriginY - 238 - 50) / 2);
		boardCells = new byte[boardWidth * gridHeight];
		for (int i = 0; i < boardCells.length; i++) {
			boardCells[i] = 0;
		}
		grownHalves = 0;
		// The start index is the centre cell for an odd cell count. For an even count it moves
		// down half a row: 7x6 gives 21 + 3 = 24, which is row 3, col 3. grownHalves is reset
		// first because it becomes areaWidth.
		connectTile((boardCells.length / 2)
                + (boardWidth / 2)
                * ((boardCells.length % 2) ^ (1)), (byte) 8,
                (byte) 4, (byte) 0, boardCells, boardWidth,
                gridHeight);
		areaWidth = grownHalves;
		avail = grownHalves;
		computeBounds();
		// Centres the occupied cells, not the whole grid. Each cell is 10 px plus a 1 px border,
		// and the minX*10 shift cancels the empty columns on the left.
		boardOriginX = (short) ((screenWidth - ((occupiedMaxCol - occupiedMinCol + 1)
				* 10 + 1)) / 2 - occupiedMinCol * 10);
		// Centres the occupied rows vertically between the timer (messageY + 11) and the lower of
		// the panel bottom and the tray.
		boardTopY = (short) (messageY + 11 + (Math.min(boardOriginY
				+ bookImage.getHeight(), trayRestY) - (messageY + 11) - ((occupiedMaxRow
				- occupiedMinRow + 1)
				* 10 + 1)) / 2 - occupiedMinRow * 10);
		normalizeCells(boardCells);
		actionType = 3;
		slideSpeed = 1;
		alertY = (short) screenHeight;
		initPieces();
		activeTile = 0;
		aiDelay = 0;
		needsRedraw = true;
		roundOver = 0;
		if (gameMode == 1) {
			pendingBonus = 0;
			bonusPhase = 0;
			placementStreak = 0;
			bonusReady = 1;
		}
		KeyMap.pressedKeys = 0;
		trayAction = 0;
		carryAction = 0;
		frameDrawn = 0;
		GameState.playMusic(musicIdBuild, 0);
	}

	/**
	 * 20 points if no reroll cleared bonusReady this level. A finished board adds 15, plus 6
	 * with more than 10% of maxTime left or 3 with more than 5%: 9 of 80 s is 11%, giving +6.
	 */
	private static void addBonus() {
		aiDelay = 14;
		if (bonusReady == 1)
			pendingBonus += 20;
		if (placementStreak >= 3)
			pendingBonus += 0;
		if (actionType == 6) {
			pendingBonus += 15;
			if (((secondsLeft * 100) / maxTime) > 10) {
				pendingBonus += 6;
			} else if (((secondsLeft * 100) / maxTime) > 5) {
				pendingBonus += 3;
			}
		}
	}

	private static void updateBuild() {
		if (frameDrawn == 0)
			return;
		if (roundOver == 1)
			if (gameMode == 1) {
				if (bonusPhase == 1) {
					// The remainder below 50 is paid first, then 50 per frame. 137 pays 37, 50,
					// 50. The score is capped at nine digits.
					if (pendingBonus > 0) {
						if ((pendingBonus % 50) != 0) {
							score += (pendingBonus % 50);
							pendingBonus -= (pendingBonus % 50);
						} else {
							pendingBonus -= 50;
							score += 50;
						}
						if (score > 999999999)
							score = 999999999;
						needsRedraw = true;
					} else {
						// The countdown starts only once the bonus is fully paid. A finished board
						// starts the next level. A time-out goes to runPhase.
						aiDelay--;
						if (aiDelay <= 0)
							if (actionType == 6) {
								clearPieceArrays();
								startLevel();
							} else {
								runPhase();
							}
					}
				} else {
					aiDelay--;
					if (aiDelay <= 0) {
						bonusPhase = 1;
						aiDelay = 50;
						needsRedraw = true;
					}
				}
			} else {
				aiDelay--;
				if (aiDelay <= 0)
					runPhase();
			}
		switch (actionType) {
		case 1:
			switch (trayAction) {
			case 1:
				// With fewer than 3 placed, at least two pieces are free, so the skip loop always
				// ends on a different unplaced piece.
				if (placedCount < 3) {
					previousTile = activeTile;
					redrawBits = 8;
					do {
						activeTile--;
						if (activeTile < 0)
							activeTile = 3;
					} while (piecePlaced[activeTile] != 0);
				}
				break;
			case 2:
				if (placedCount < 3) {
					previousTile = activeTile;
					redrawBits = 8;
					do {
						activeTile++;
						if (activeTile >= 4)
							activeTile = 0;
					} while (piecePlaced[activeTile] != 0);
				}
				break;
			case 3:
				if (gameMode == 1) {
					bonusReady = 0;
					if (placementStreak >= 3)
						pendingBonus += 0;
					placementStreak = 0;
				}
				initPieces();
				redrawBits = 32;
				// Rerolling costs half a second per unplaced piece, using 10 ticks per second.
				// With 3 left, 1 s is taken and 5 ticks are added, and any carry past 10 ticks
				// costs one more second.
				short unplaced = (short) (4 - placedCount);
				secondsLeft -= (unplaced / 2);
				aiDelay += (5 * (unplaced % 2));
				if (aiDelay >= 10) {
					aiDelay -= 10;
					secondsLeft--;
				}
				timerFlags = 3;
				break;
			case 4:
				cursorCol = (short) (occupiedMinCol + ((occupiedMaxCol - occupiedMinCol) / 2));
				cursorRow = (short) (occupiedMinRow + ((occupiedMaxRow - occupiedMinRow) / 2));
				// Grid cell (pieceAnchorCol, pieceAnchorRow) sits under the cursor. target is the
				// board cell of the piece's top-left occupied cell.
				targetCol = (short) (cursorCol - (pieceAnchorCol - pieceFirstCol[activeTile]));
				targetRow = (short) (cursorRow - (pieceAnchorRow - pieceFirstRow[activeTile]));
				pieceDrawX[activeTile] = (short) (boardOriginX + ((cursorCol - pieceAnchorCol) * 10));
				pieceDrawY[activeTile] = (short) (boardTopY + ((cursorRow - pieceAnchorRow) * 10));
				redrawBits = 5;
				netRotation = 0;
				actionType = 2;
				break;
			}
			trayAction = 0;
			break;
		case 2:
			switch (carryAction) {
			case 1:
				updatePieceBounds();
				// Moves wrap around the occupied bounds instead of stopping at the edge.
				if (cursorCol <= occupiedMinCol) {
					pieceDrawX[activeTile] += ((occupiedMaxCol - cursorCol) * 10);
					cursorCol = occupiedMaxCol;
				} else {
					pieceDrawX[activeTile] -= 10;
					cursorCol--;
				}
				targetCol = (short) (cursorCol - (pieceAnchorCol - pieceFirstCol[activeTile]));
				redrawBits = 3;
				break;
			case 2:
				updatePieceBounds();
				if (cursorCol >= occupiedMaxCol) {
					pieceDrawX[activeTile] -= ((cursorCol - occupiedMinCol) * 10);
					cursorCol = occupiedMinCol;
				} else {
					pieceDrawX[activeTile] += 10;
					cursorCol++;
				}
				targetCol = (short) (cursorCol - (pieceAnchorCol - pieceFirstCol[activeTile]));
				redrawBits = 3;
				break;
			case 3:
				updatePieceBounds();
				if (cursorRow <= occupiedMinRow) {
					pieceDrawY[activeTile] += ((occupiedMaxRow - cursorRow) * 10);
					cursorRow = occupiedMaxRow;
				} else {
					pieceDrawY[activeTile] -= 10;
					cursorRow--;
				}
				targetRow = (short) (cursorRow - (pieceAnchorRow - pieceFirstRow[activeTile]));
				redrawBits = 3;
				break;
			case 4:
				updatePieceBounds();
				if (cursorRow >= occupiedMaxRow) {
					pieceDrawY[activeTile] -= ((cursorRow - occupiedMinRow) * 10);
					cursorRow = occupiedMinRow;
				} else {
					pieceDrawY[activeTile] += 10;
					cursorRow++;
				}
				targetRow = (short) (cursorRow - (pieceAnchorRow - pieceFirstRow[activeTile]));
				redrawBits = 3;
				break;
			case 5:
				updatePieceBounds();
				rotatePiece((byte) 0);
				targetCol = (short) (cursorCol - (pieceAnchorCol - pieceFirstCol[activeTile]));
				targetRow = (short) (cursorRow - (pieceAnchorRow - pieceFirstRow[activeTile]));
				redrawBits = 3;
				// netRotation is kept within -3..3 so that cancelling can replay the inverse
				// rotations.
				netRotation++;
				if ((netRotation % 4) == 0)
					netRotation = 0;
				break;
			case 6:
				updatePieceBounds();
				rotatePiece((byte) 1);
				targetCol = (short) (cursorCol - (pieceAnchorCol - pieceFirstCol[activeTile]));
				targetRow = (short) (cursorRow - (pieceAnchorRow - pieceFirstRow[activeTile]));
				redrawBits = 3;
				netRotation--;
				if ((netRotation % 4) == 0)
					netRotation = 0;
				break;
			case 7:
				updatePieceBounds();
				// undo the rotations made since the piece was picked up
				if (netRotation > 0)
					for (int i = 0; i < netRotation; i++)
						rotatePiece((byte) 1);
				else if (netRotation < 0)
					for (int i = 0; i < (-netRotation); i++)
						rotatePiece((byte) 0);
				netRotation = 0;
				pieceDrawX[activeTile] = pieceHomeX[activeTile];
				pieceDrawY[activeTile] = pieceHomeY[activeTile];
				redrawBits = 3;
				actionType = 1;
				break;
			case 8:
				if (tryPlacePiece()) {
					if (gameMode == 1) {
						// Every fifth placement in a row adds 5 more, and the streak restarts.
						pendingBonus += 2 * level;
						placementStreak++;
						if (placementStreak >= 5) {
							pendingBonus += 5;
							placementStreak = 0;
						}
					}
					piecePlaced[activeTile] = 1;
					placedCount++;
					updatePieceBounds();
					redrawBits = 2;
					avail -= pieceHalves[activeTile];
					// All board tiles gone ends the level by sliding the tray out. Once all four
					// pieces are used, a new set is dealt.
					if (avail <= 0) {
						actionType = 6;
						slideSpeed = 1;
					} else if (placedCount >= 4) {
						actionType = 1;
						initPieces();
						redrawBits |= 32;
						activeTile = 0;
					} else {
						actionType = 1;
						do {
							activeTile++;
							if (activeTile >= 4)
								activeTile = 0;
						} while (piecePlaced[activeTile] != 0);
					}
				} else {
					redrawBits = 17;
					Vibrator.vibrate(400);
				}
				break;
			}
			carryAction = 0;
			break;
		case 3:
			trayPrevY = alertY;
			// The tray speeds up by 2 px each frame. The overshoot past trayRestY is added back
			// to the tray and the pieces alike, and the final positions become the return points
			// for cancelled moves.
			alertY -= slideSpeed;
			for (int i = 0; i < 4; i++)
				pieceDrawY[i] -= slideSpeed;
			if (alertY <= trayRestY) {
				int overshoot = trayRestY - alertY;
				alertY += overshoot;
				for (int i = 0; i < 4; i++) {
					pieceDrawY[i] += overshoot;
					pieceHomeY[i] = pieceDrawY[i];
				}
				actionType = 1;
				// The help is queued only in mode 0 while bit 14 of hintIndex is clear.
				if ((gameMode == 0) && (helpEnabled == 1)
                        && ((hintIndex & (1 << 14)) == 0)) {
					helpPending = 1;
					helpText = TextResources
							.getString("build_mini_help");
					helpFlag = 1 << 14;
				}
			} else {
				slideSpeed += 2;
			}
			redrawBits = (1 << 6);
			break;
		case 6:
			if (alertY < screenHeight) {
				trayPrevY = alertY;
				alertY += slideSpeed;
				for (int i = 0; i < 4; i++)
					pieceDrawY[i] += slideSpeed;
				if (alertY >= screenHeight) {
					roundOver = 1;
					if (gameMode == 1)
						addBonus();
					else
						aiDelay = 40;
				} else {
					slideSpeed += 2;
				}
				redrawBits = (1 << 6);
			}
			break;
		}
		// The clock stops during the slide-out (6) and after time-out (5).
		if ((actionType != 5)
                && (actionType != 6)) {
			if (aiDelay >= 10) {
				aiDelay = 0;
				secondsLeft--;
				timerFlags |= 1;
			}
			if (secondsLeft <= 0) {
				secondsLeft = 0;
				// A carried piece is returned to the tray with its rotations undone before the
				// round ends.
				if (actionType == 2) {
					if ((redrawBits & 2) == 0)
						updatePieceBounds();
					if (netRotation > 0)
						for (int i = 0; i < netRotation; i++)
							rotatePiece((byte) 1);
					else if (netRotation < 0)
						for (int i = 0; i < (-netRotation); i++)
							rotatePiece((byte) 0);
					pieceDrawX[activeTile] = pieceHomeX[activeTile];
					pieceDrawY[activeTile] = pieceHomeY[activeTile];
					redrawBits = 3;
				} else if ((actionType == 1)
						&& ((redrawBits & 8) == 0)) {
					previousTile = activeTile;
					redrawBits |= 8;
				}
				roundOver = 1;
				if (gameMode == 1)
					addBonus();
				else
					aiDelay = 40;
				Vibrator.vibrate(1000);
				actionType = 5;
			}
		}
		// Each call handles one pending round step, so frameDrawn must be set again for the next
		// one.
		frameDrawn = 0;
	}

	/**
	 * Deals four 3x3 pieces grown from the centre cell. growLimit is overwritten with the
	 * per-piece budget here.
	 */
	private static void initPieces() {
		short totalWidth = 0;
		growLimit = pieceGrowLimit;
		for (short piece = 0; piece < 4; piece++) {
			for (short cell = 0; cell < 9; cell++)
				buildGrid[piece][cell] = 0;
			grownHalves = 0;
			connectTile(pieceAnchorRow * 3 + pieceAnchorCol,
					(byte) 8, (byte) 4, (byte) 1, buildGrid[piece],
					(short) 3, (short) 3);
			pieceHalves[piece] = grownHalves;
			normalizeCells(buildGrid[piece]);
			// Height counts the rows holding any cell, and pieceFirstRow is the first of them (3 if
			// the piece is empty). Width and pieceFirstCol do the same for columns.
			pieceRows[piece] = 0;
			pieceFirstRow[piece] = 3;
			for (short row = 0; row < 3; row++) {
				for (short cell = (short) (row * 3); cell < ((row + 1) * 3); cell++) {
					if (buildGrid[piece][cell] != 0) {
						if (row < pieceFirstRow[piece]) {
							pieceFirstRow[piece] = row;
						}
						pieceRows[piece]++;
						break;
					}
				}
			}
			pieceCols[piece] = 0;
			pieceFirstCol[piece] = 3;
			for (short col = 0; col < 3; col++) {
				for (short cell = col; cell < (buildGrid[piece].length); cell += 3) {
					if (buildGrid[piece][cell] != 0) {
						if (col < pieceFirstCol[piece]) {
							pieceFirstCol[piece] = col;
						}
						pieceCols[piece]++;
						break;
					}
				}
			}
			totalWidth += (short) (pieceCols[piece] * 10 + 1);
			// Centres the occupied rows in the 50 px tray.
			pieceHomeY[piece] = (short) (alertY + (50 - (pieceRows[piece] * 10 + 1))
					/ 2 - pieceFirstRow[piece] * 10);
			pieceDrawY[piece] = pieceHomeY[piece];
			piecePlaced[piece] = 0;
		}
		// The 206 px inner width minus the piece widths is split into four equal gaps. Widths of
		// 2,3,1,2 give 84 px, so each gap is 30 px.
		short gap = (short) ((200 + 6) - totalWidth);
		gap /= 4;
		// Subtracting minCol*10 lines up the first occupied column, not the 3x3 box, with the
		// slot.
		pieceHomeX[0] = (short) (((200 + 6 - totalWidth - (4 * gap)) / 2) + alertX
				+ 7 + (gap / 2) - (pieceFirstCol[0] * 10));
		pieceDrawX[0] = pieceHomeX[0];
		for (short piece = 1; piece < 4; piece++) {
			pieceHomeX[piece] = (short) (pieceHomeX[piece - 1]
					+ ((pieceCols[piece - 1]) * 10 + 1) + gap + (pieceFirstCol[piece - 1] - pieceFirstCol[piece])
					* 10);
			pieceDrawX[piece] = pieceHomeX[piece];
		}
		placedCount = 0;
	}

	/**
	 * On an empty board the bounds stay inverted: minX = boardWidth, minY = cell count, and both
	 * max values 0.
	 */
	private static void computeBounds() {
		occupiedMinCol = boardWidth;
		occupiedMaxCol = 0;
		occupiedMinRow = (short) boardCells.length;
		occupiedMaxRow = 0;
		for (int i = 0; i < boardCells.length; i++) {
			if (boardCells[i] != 0) {
				if ((i / boardWidth) < occupiedMinRow)
					occupiedMinRow = (short) (i / boardWidth);
				if ((i / boardWidth) > occupiedMaxRow)
					occupiedMaxRow = (short) (i / boardWidth);
				if ((i % boardWidth) < occupiedMinCol)
					occupiedMinCol = (short) (i % boardWidth);
				if ((i % boardWidth) > occupiedMaxCol)
					occupiedMaxCol = (short) (i % boardWidth);
			}
		}
	}

	/**
	 * Keeps only the low four bits and folds 12 into 3, so 3 is the one value that accepts either
	 * member of a pair in tryPlacePiece.
	 */
	private static void normalizeCells(byte[] cells)
    {
		for (int i = 0; i < cells.length; i++)
        {
			cells[i] &= 0xF;
			if ((cells[i] == 3) || (cells[i] == 12))
				cells[i] = 3;
		}
	}

	/**
	 * Tries the selected piece at (targetCol, targetRow). The board is checked in full before any
	 * cell is written, so a rejected placement leaves the board untouched. Rows and columns are
	 * checked against the occupied bounds, which also keeps every index inside boardCells.
	 */
	private static boolean tryPlacePiece() {
		if ((targetRow < occupiedMinRow)
                || ((targetRow + pieceRows[activeTile] - 1) > occupiedMaxRow)
                || (targetCol < occupiedMinCol)
                || ((targetCol + pieceCols[activeTile] - 1) > occupiedMaxCol)) {
			return false;
		}
		for (short row = 0; row < pieceRows[activeTile]; row++) {
			for (short col = 0; col < pieceCols[activeTile]; col++) {
				if (buildGrid[activeTile][(pieceFirstCol[activeTile] + col)
						+ ((row + pieceFirstRow[activeTile]) * 3)] != 0) {
					// A piece cell fits only where the board holds the same value or 3.
					if ((boardCells[(targetCol + col)
							+ ((row + targetRow) * boardWidth)] != buildGrid[activeTile][(pieceFirstCol[activeTile] + col)
							+ ((row + pieceFirstRow[activeTile]) * 3)])
							&& (boardCells[(targetCol + col)
									+ ((row + targetRow) * boardWidth)] != 3)) {
						return false;
					}
				}
			}
		}
		for (short row = 0; row < pieceRows[activeTile]; row++) {
			for (short col = 0; col < pieceCols[activeTile]; col++) {
				if (buildGrid[activeTile][(pieceFirstCol[activeTile] + col)
						+ ((row + pieceFirstRow[activeTile]) * 3)] != 0) {
					// An equal value clears the cell. Otherwise the cell was 3 and becomes the
					// partner of the piece value (1 and 2, 4 and 8), so a 3 cell needs two
					// placements before it clears.
					if (boardCells[(targetCol + col)
							+ ((row + targetRow) * boardWidth)] != buildGrid[activeTile][(pieceFirstCol[activeTile] + col)
							+ ((row + pieceFirstRow[activeTile]) * 3)]) {
						switch (buildGrid[activeTile][(pieceFirstCol[activeTile] + col)
								+ ((row + pieceFirstRow[activeTile]) * 3)]) {
						case 1:
							boardCells[(targetCol + col)
									+ ((row + targetRow) * boardWidth)] = 2;
							break;
						case 2:
							boardCells[(targetCol + col)
									+ ((row + targetRow) * boardWidth)] = 1;
							break;
						case 4:
							boardCells[(targetCol + col)
									+ ((row + targetRow) * boardWidth)] = 8;
							break;
						case 8:
							boardCells[(targetCol + col)
									+ ((row + targetRow) * boardWidth)] = 4;
							break;
						}
					} else {
						boardCells[(targetCol + col)
								+ ((row + targetRow) * boardWidth)] = 0;
					}
				}
			}
		}
		// Clearing cells can shrink the occupied area, so the bounds are recomputed after every
		// placement.
		computeBounds();
		return true;
	}


   // Marks the given corner side of a cell (low nibble) and, in mode 0, its "visited" flag (high nibble),
   // then spreads to neighbouring cells until growLimit sides have been set.
   private static void connectTile(int cell, byte side, byte fromDir, byte mode, byte[] cells, short width, short height) {
      // Bits 1, 2, 4 and 8 are triangular halves, as drawPiece draws them: 1 lower-left, 2
      // upper-right, 4 upper-left, 8 lower-right. 1|2 and 4|8 each fill the cell. grownHalves
      // counts only halves that were not already set, and nothing here resets it.
      if ((cells[cell] & side) == 0) {
         ++grownHalves;
         cells[cell] = (byte)(cells[cell] | side);
      }

      if (grownHalves >= growLimit) {
         return;
      }

      byte dir;
      // Mode 0 walks directions 0, 1 and 2 in order. Mode 1 starts at a random direction. Mode 2
      // takes one random direction other than fromDir. Direction 3 does nothing and ends the loop.
      if (mode == 0) {
         cells[cell] = (byte)(cells[cell] | side << 4);
         dir = 0;
      } else if (mode == 1) {
         dir = (byte)(Math.abs(random.nextInt()) % 4);
      } else {
         // Rerolls until the direction differs from the one it arrived by.
         for(dir = (byte)(Math.abs(random.nextInt()) % 4); dir == fromDir; dir = (byte)(Math.abs(random.nextInt()) % 4)) {
            ;
         }
      }

      do {
         byte nextSide;
         switch(dir) {
         // Direction 0 adds the opposite half of the same cell, e.g. 1 becomes 1|2 = 3.
         case 0:
            switch(side) {
            case 1:
               if ((cells[cell] & 2) == 0) {
                  connectTile(cell, (byte)2, dir, (byte)2, cells, width, height);
               }
               break;
            case 2:
               if ((cells[cell] & 1) == 0) {
                  connectTile(cell, (byte)1, dir, (byte)2, cells, width, height);
               }
               break;
            case 4:
               if ((cells[cell] & 8) == 0) {
                  connectTile(cell, (byte)8, dir, (byte)2, cells, width, height);
               }
               break;
            case 8:
               if ((cells[cell] & 4) == 0) {
                  connectTile(cell, (byte)4, dir, (byte)2, cells, width, height);
               }
            }
            break;
         case 1:
            switch(side) {
            case 1:
            case 4:
               // Halves 1 and 4 touch the left edge, and the first column has no left neighbour.
               // The neighbour is entered only when neither of its right-edge halves (2 and 8,
               // mask 10) is set.
               if (cell % width != 0) {
                  if ((cells[cell - 1] & 10) == 0) {
                     // Prefer the half that completes one already in the neighbour, so a cell
                     // never mixes the two diagonals.
                     if ((cells[cell - 1] & 1) != 0) {
                        nextSide = 2;
                     } else if ((cells[cell - 1] & 4) != 0) {
                        nextSide = 8;
                     } else {
                        // 2 + r*6 with r in {0, 1} gives 2 or 8.
                        nextSide = (byte)(2 + Math.abs(random.nextInt()) % 2 * 6);
                     }

                     connectTile(cell - 1, nextSide, dir, (byte)2, cells, width, height);
                  }
               }
               break;
            case 2:
            case 8:
               // Halves 2 and 8 touch the right edge. Mask 5 covers the neighbour's left-edge
               // halves 1 and 4, and 1 + r*3 gives 1 or 4.
               if (cell % width < width - 1 && (cells[cell + 1] & 5) == 0) {
                  if ((cells[cell + 1] & 2) != 0) {
                     nextSide = 1;
                  } else if ((cells[cell + 1] & 8) != 0) {
                     nextSide = 4;
                  } else {
                     nextSide = (byte)(1 + Math.abs(random.nextInt()) % 2 * 3);
                  }

                  connectTile(cell + 1, nextSide, dir, (byte)2, cells, width, height);
               }
            }
            break;
         case 2:
            switch(side) {
            case 1:
            case 8:
               // Halves 1 and 8 touch the bottom edge. Mask 6 covers the lower neighbour's top
               // halves 2 and 4, and 2 + r*2 gives 2 or 4.
               if (cell / width < height - 1) {
                  if ((cells[cell + width] & 6) == 0) {
                     if ((cells[cell + width] & 1) != 0) {
                        nextSide = 2;
                     } else if ((cells[cell + width] & 8) != 0) {
                        nextSide = 4;
                     } else {
                        nextSide = (byte)(2 + Math.abs(random.nextInt()) % 2 * 2);
                     }

                     connectTile(cell + width, nextSide, dir, (byte)2, cells, width, height);
                  }
               }
               break;
            case 2:
            case 4:
               // Halves 2 and 4 touch the top edge. Mask 9 covers the upper neighbour's bottom
               // halves 1 and 8, and 1 + r*7 gives 1 or 8.
               if (cell / width > 0) {
                  if ((cells[cell - width] & 9) == 0) {
                     if ((cells[cell - width] & 2) != 0) {
                        nextSide = 1;
                     } else if ((cells[cell - width] & 4) != 0) {
                        nextSide = 8;
                     } else {
                        nextSide = (byte)(1 + Math.abs(random.nextInt()) % 2 * 7);
                     }

                     connectTile(cell - width, nextSide, dir, (byte)2, cells, width, height);
                  }
               }
            }
         }

         if (mode == 0) {
            dir = (byte)(dir + 1);
         } else if (mode == 1 && dir != 3 && Math.abs(random.nextInt()) % 2 == 0) {
            dir = (byte)(Math.abs(random.nextInt()) % 4);
         } else {
            dir = 3;
         }
      } while(grownHalves < growLimit && dir < 3);

      // Mode 0 then spreads through halves already set in adjacent cells. The high-nibble flag
      // (side << 4) marks a half as walked, so each half is entered once in this mode. The coin
      // flip only changes which neighbour is tried first.
      if (mode == 0 && grownHalves < growLimit) {
         byte neighbourSides;
         switch(side) {
         case 1:
            // fromDir 0 means the call came from the opposite half of this same cell, so that half
            // is not walked again.
            if (fromDir != 0 && (cells[cell] & 32) == 0) {
               connectTile(cell, (byte)2, (byte)0, (byte)0, cells, width, height);
            }

            if (Math.abs(random.nextInt()) % 2 == 0) {
               if (cell % width != 0 && fromDir != 1) {
                  neighbourSides = (byte)(cells[cell - 1] & 10);
                  if ((cells[cell - 1] & neighbourSides << 4) == 0) {
                     connectTile(cell - 1, neighbourSides, (byte)1, (byte)0, cells, width, height);
                  }
               }

               if (cell / width < height - 1 && fromDir != 2) {
                  neighbourSides = (byte)(cells[cell + width] & 6);
                  if ((cells[cell + width] & neighbourSides << 4) == 0) {
                     connectTile(cell + width, neighbourSides, (byte)2, (byte)0, cells, width, height);
                  }
               }
            } else {
               if (cell / width < height - 1 && fromDir != 2) {
                  neighbourSides = (byte)(cells[cell + width] & 6);
                  if ((cells[cell + width] & neighbourSides << 4) == 0) {
                     connectTile(cell + width, neighbourSides, (byte)2, (byte)0, cells, width, height);
                  }
               }

               if (cell % width != 0 && fromDir != 1) {
                  neighbourSides = (byte)(cells[cell - 1] & 10);
                  if ((cells[cell - 1] & neighbourSides << 4) == 0) {
                     connectTile(cell - 1, neighbourSides, (byte)1, (byte)0, cells, width, height);
                  }
               }
            }
            break;
         case 2:
            if (fromDir != 0 && (cells[cell] & 16) == 0) {
               connectTile(cell, (byte)1, (byte)0, (byte)0, cells, width, height);
            }

            if (Math.abs(random.nextInt()) % 2 == 0) {
               if (cell % width < width - 1 && fromDir != 1) {
                  neighbourSides = (byte)(cells[cell + 1] & 5);
                  if ((cells[cell + 1] & neighbourSides << 4) == 0) {
                     connectTile(cell + 1, neighbourSides, (byte)1, (byte)0, cells, width, height);
                  }
               }

               if (cell / width > 0 && fromDir != 2) {
                  neighbourSides = (byte)(cells[cell - width] & 9);
                  if ((cells[cell - width] & neighbourSides << 4) == 0) {
                     connectTile(cell - width, neighbourSides, (byte)2, (byte)0, cells, width, height);
                  }
               }
            } else {
               if (cell / width > 0 && fromDir != 2) {
                  neighbourSides = (byte)(cells[cell - width] & 9);
                  if ((cells[cell - width] & neighbourSides << 4) == 0) {
                     connectTile(cell - width, neighbourSides, (byte)2, (byte)0, cells, width, height);
                  }
               }

               if (cell % width < width - 1 && fromDir != 1) {
                  neighbourSides = (byte)(cells[cell + 1] & 5);
                  if ((cells[cell + 1] & neighbourSides << 4) == 0) {
                     connectTile(cell + 1, neighbourSides, (byte)1, (byte)0, cells, width, height);
                  }
               }
            }
            break;
         case 4:
            if (fromDir != 0 && (cells[cell] & 128) == 0) {
               connectTile(cell, (byte)8, (byte)0, (byte)0, cells, width, height);
            }

            if (Math.abs(random.nextInt()) % 2 == 0) {
               if (cell % width != 0 && fromDir != 1) {
                  neighbourSides = (byte)(cells[cell - 1] & 10);
                  if ((cells[cell - 1] & neighbourSides << 4) == 0) {
                     connectTile(cell - 1, neighbourSides, (byte)1, (byte)0, cells, width, height);
                  }
               }

               if (cell / width > 0 && fromDir != 2) {
                  neighbourSides = (byte)(cells[cell - width] & 9);
                  if ((cells[cell - width] & neighbourSides << 4) == 0) {
                     connectTile(cell - width, neighbourSides, (byte)2, (byte)0, cells, width, height);
                  }
               }
            } else {
               if (cell / width > 0 && fromDir != 2) {
                  neighbourSides = (byte)(cells[cell - width] & 9);
                  if ((cells[cell - width] & neighbourSides << 4) == 0) {
                     connectTile(cell - width, neighbourSides, (byte)2, (byte)0, cells, width, height);
                  }
               }

               if (cell % width != 0 && fromDir != 1) {
                  neighbourSides = (byte)(cells[cell - 1] & 10);
                  if ((cells[cell - 1] & neighbourSides << 4) == 0) {
                     connectTile(cell - 1, neighbourSides, (byte)1, (byte)0, cells, width, height);
                  }
               }
            }
            break;
         case 8:
            if (fromDir != 0 && (cells[cell] & 64) == 0) {
               connectTile(cell, (byte)4, (byte)0, (byte)0, cells, width, height);
            }

            if (Math.abs(random.nextInt()) % 2 == 0) {
               if (cell / width < height - 1 && fromDir != 2) {
                  neighbourSides = (byte)(cells[cell + width] & 6);
                  if ((cells[cell + width] & neighbourSides << 4) == 0) {
                     connectTile(cell + width, neighbourSides, (byte)2, (byte)0, cells, width, height);
                  }
               }

               if (cell % width < width - 1 && fromDir != 1) {
                  neighbourSides = (byte)(cells[cell + 1] & 5);
                  if ((cells[cell + 1] & neighbourSides << 4) == 0) {
                     connectTile(cell + 1, neighbourSides, (byte)1, (byte)0, cells, width, height);
                  }
               }
            } else {
               if (cell % width < width - 1 && fromDir != 1) {
                  neighbourSides = (byte)(cells[cell + 1] & 5);
                  if ((cells[cell + 1] & neighbourSides << 4) == 0) {
                     connectTile(cell + 1, neighbourSides, (byte)1, (byte)0, cells, width, height);
                  }
               }

               if (cell / width < height - 1 && fromDir != 2) {
                  neighbourSides = (byte)(cells[cell + width] & 6);
                  if ((cells[cell + width] & neighbourSides << 4) == 0) {
                     connectTile(cell + width, neighbourSides, (byte)2, (byte)0, cells, width, height);
                  }
               }
            }
         }
      }

   }

   // Rotates the active 3x3 piece a quarter turn (0 and 1 are the two directions).
   private static void rotatePiece(byte direction) {
      // Cells are indexed row*3+col. Direction 0 moves 0→6→8→2→0 and 1→3→7→5→1, a
      // counter-clockwise turn. Direction 1 runs the same rings the other way. Every moved cell
      // also has its halves turned by rotateBits.
      int pass;
      switch(direction) {
      case 0:
         for(pass = 0; pass <= 1; ++pass) {
            // Pass 0 turns the outer ring. Pass 1 turns only the centre cell 4, which stays in
            // place.
            if (3 - 2 * pass == 1) {
               buildGrid[activeTile][4] = rotateBits(direction, buildGrid[activeTile][4]);
            } else {
               for(int step = 0; step < 2; ++step) {
                  int first = (2 - step) * 3 + 0;
                  byte saved = buildGrid[activeTile][first];
                  buildGrid[activeTile][first] = rotateBits(direction, buildGrid[activeTile][0 + step]);
                  int second = 8 - step;
                  byte saved2 = buildGrid[activeTile][second];
                  buildGrid[activeTile][second] = rotateBits(direction, saved);
                  int third = (1 + step) * 3 - 1 - 0;
                  byte saved3 = buildGrid[activeTile][third];
                  buildGrid[activeTile][third] = rotateBits(direction, saved2);
                  buildGrid[activeTile][0 + step] = rotateBits(direction, saved3);
               }
            }
         }
         break;
      case 1:
         for(pass = 0; pass <= 1; ++pass) {
            if (3 - 2 * pass == 1) {
               buildGrid[activeTile][4] = rotateBits(direction, buildGrid[activeTile][4]);
            } else {
               for(int step = 0; step < 2; ++step) {
                  int first = (1 + step) * 3 - 1 - 0;
                  byte saved = buildGrid[activeTile][first];
                  buildGrid[activeTile][first] = rotateBits(direction, buildGrid[activeTile][0 + step]);
                  int second = 8 - step;
                  byte saved2 = buildGrid[activeTile][second];
                  buildGrid[activeTile][second] = rotateBits(direction, saved);
                  int third = (2 - step) * 3 + 0;
                  byte saved3 = buildGrid[activeTile][third];
                  buildGrid[activeTile][third] = rotateBits(direction, saved2);
                  buildGrid[activeTile][0 + step] = rotateBits(direction, saved3);
               }
            }
         }
      }

      normalizeCells(buildGrid[activeTile]);
      // Width and height trade places after a quarter turn.
      short oldWidth = pieceCols[activeTile];
      pieceCols[activeTile] = pieceRows[activeTile];
      pieceRows[activeTile] = oldWidth;

      int index;
      // pieceFirstRow becomes the topmost occupied row and pieceFirstCol the leftmost occupied column. A
      // piece with no occupied cell keeps the old values.
      for(index = 0; index < 9; ++index) {
         if (buildGrid[activeTile][index] != 0) {
            pieceFirstRow[activeTile] = (short)(index / 3);
            break;
         }
      }

      for(index = 0; index < 3; ++index) {
         for(int cell = index; cell < 9; cell += 3) {
            if (buildGrid[activeTile][cell] != 0) {
               pieceFirstCol[activeTile] = (short)index;
               return;
            }
         }
      }

   }

   // Rotates the corner bits of one cell to match a quarter turn of the piece.
   private static byte rotateBits(byte direction, byte bits) {
      // Only the four half bits are carried over, so the high-nibble flags are dropped. Direction
      // 0 maps 2→4, 1→8, 8→2 and 4→1, so a full 3 becomes 12, which is still full.
      byte result = 0;
      if ((bits & 2) != 0) {
         result = direction == 0 ? (byte)4 : (byte)8;
      }

      if ((bits & 1) != 0) {
         result = (byte)(direction == 0 ? result | 8 : result | 4);
      }

      if ((bits & 8) != 0) {
         result = (byte)(direction == 0 ? result | 2 : result | 1);
      }

      if ((bits & 4) != 0) {
         result = (byte)(direction == 0 ? result | 1 : result | 2);
      }

      return result;
   }

   // Computes the active piece's screen rectangle and the part of it that lies inside the board bounds.
   private static void updatePieceBounds() {
      // This is the pixel origin of the occupied area. Cells sit 10 px apart and are drawn 11 px
      // wide, so a span of n cells is n*10+1 px; for example, 3 cells give 31.
      pieceRectX = (short)(pieceDrawX[activeTile] + pieceFirstCol[activeTile] * 10);
      pieceRectY = (short)(pieceDrawY[activeTile] + pieceFirstRow[activeTile] * 10);
      pieceRectW = (short)(pieceCols[activeTile] * 10 + 1);
      pieceRectH = (short)(pieceRows[activeTile] * 10 + 1);
      short visibleCols = pieceCols[activeTile];
      short startCol;
      // Columns are clipped to the inclusive range occupiedMinCol..occupiedMaxCol. For example, targetCol =
      // -1 with 3 columns and occupiedMinCol 0 leaves 2 columns starting at column 0. The count is not
      // clamped, so a piece wholly outside gives zero or less.
      if (targetCol < occupiedMinCol) {
         visibleCols = (short)(visibleCols - (occupiedMinCol - targetCol));
         startCol = occupiedMinCol;
      } else {
         startCol = targetCol;
      }

      if (targetCol + pieceCols[activeTile] - 1 > occupiedMaxCol) {
         visibleCols = (short)(visibleCols - (targetCol + pieceCols[activeTile] - 1 - occupiedMaxCol));
      }

      pieceVisibleCols = visibleCols;
      short visibleRows = pieceRows[activeTile];
      short startRow;
      // Rows are clipped the same way, to occupiedMinRow..occupiedMaxRow.
      if (targetRow < occupiedMinRow) {
         visibleRows = (short)(visibleRows - (occupiedMinRow - targetRow));
         startRow = occupiedMinRow;
      } else {
         startRow = targetRow;
      }

      if (targetRow + pieceRows[activeTile] - 1 > occupiedMaxRow) {
         visibleRows = (short)(visibleRows - (targetRow + pieceRows[activeTile] - 1 - occupiedMaxRow));
      }

      pieceVisibleRows = visibleRows;
      // This is the index in boardCells of the first visible cell.
      pieceVisibleCell = (short)(startRow * boardWidth + startCol);
   }

   /**
    * Draws a block of cols by rows cells starting at startCell. Each row of the block must fit
    * within one board row, because the column comes from cell % boardWidth.
    */
   private static void drawBoardRegion(Graphics graphics, int startCell, short cols, short rows) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if (actionType == 5) {
         GraphicsUtil.setColorRgb(graphics, 255, blinkLevel, 0);
      } else {
         GraphicsUtil.setColor(graphics, 0xDDDDDD);
      }

      for(int row = 0; row < rows; ++row) {
         int rowStart = startCell + row * boardWidth;
         for(int cell = rowStart; cell < rowStart + cols; ++cell) {
            if (boardCells[cell] != 0) {
               int x = boardOriginX + cell % boardWidth * 10;
               int y = boardTopY + cell / boardWidth * 10;
               // clipRect only narrows the clip, so the caller's clip is restored before each
               // cell's 11x11 window.
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x, y, 11, 11);
               // trianglesImage is a strip of 11 px frames: half 1 at 0, 2 at 11, full 3 at 22, 4 at
               // 33 and 8 at 44. 3 is tested first because it also has bits 1 and 2. Otherwise the
               // first set bit in the order 1, 2, 4, 8 picks the frame. Anchor 20 is TOP|LEFT.
               if (boardCells[cell] == 3) {
                  graphics.drawImage(trianglesImage, x - 22, y, 20);
               } else if ((boardCells[cell] & 1) != 0) {
                  graphics.drawImage(trianglesImage, x - 0, y, 20);
               } else if ((boardCells[cell] & 2) != 0) {
                  graphics.drawImage(trianglesImage, x - 11, y, 20);
               } else if ((boardCells[cell] & 4) != 0) {
                  graphics.drawImage(trianglesImage, x - 33, y, 20);
               } else if ((boardCells[cell] & 8) != 0) {
                  graphics.drawImage(trianglesImage, x - 44, y, 20);
               }
            }
         }
      }

   }

   private static void drawPiece(Graphics graphics, int piece) {
      // While redrawBits has bit 16 set, the piece takes tileColors[4][0] instead of its own colour.
      if ((redrawBits & 16) != 0) {
         GraphicsUtil.setColor(graphics, tileColors[4][0]);
      } else {
         GraphicsUtil.setColor(graphics, tileColors[piece][0]);
      }

      for(int cell = 0; cell < buildGrid[piece].length; ++cell) {
         int x = pieceDrawX[piece] + cell % 3 * 10;
         int y = pieceDrawY[piece] + cell / 3 * 10;
         // Each half is drawn as 11 scanlines whose length grows or shrinks by one pixel per line.
         // A value of 3 is drawn as a plain square instead.
         if (buildGrid[piece][cell] == 3) {
            for(int line = 0; line <= 10; ++line) {
               graphics.drawLine(x, y + line, x + 10, y + line);
            }
         } else {
            int line;
            if ((buildGrid[piece][cell] & 1) != 0) {
               for(line = 0; line <= 10; ++line) {
                  graphics.drawLine(x, y + line, x + line, y + line);
               }
            }

            if ((buildGrid[piece][cell] & 2) != 0) {
               for(line = 0; line <= 10; ++line) {
                  graphics.drawLine(x + line, y + line, x + 10, y + line);
               }
            }

            if ((buildGrid[piece][cell] & 4) != 0) {
               for(line = 0; line <= 10; ++line) {
                  graphics.drawLine(x, y + line, x + 10 - line, y + line);
               }
            }

            if ((buildGrid[piece][cell] & 8) != 0) {
               for(line = 0; line <= 10; ++line) {
                  graphics.drawLine(x + 10 - line, y + line, x + 10, y + line);
               }
            }
         }
      }

   }


  /*
   * Draws the outline of a shape made of 10px cells. Each cell byte holds four triangle bits
   * (1, 2, 4, 8); only edges not shared with a filled neighbour are drawn. In mode 0 the
   * edge colours come from tileColors[colorIndex].
   */
  private static void drawGridLayer(Graphics graphics, byte[] shape, short originX, short originY, short cols, short rows, byte mode, int colorIndex) {
    // Bit 1 is the lower-left triangle, bit 2 the upper-right, bit 4 the upper-left and bit 8 the
    // lower-right. A neighbour shares an edge when it holds a triangle touching that edge (masks
    // 0xa, 9, 5 and 6), and a diagonal is drawn only when the cell's opposite half is empty. In
    // mode 1 the current colour is used and colorIndex is never read.
    for (int cell = 0; cell < shape.length; cell++) {
      int px = originX + cell % cols * 10;
      int py = originY + cell / cols * 10;
      if ((shape[cell] & 1) != 0) {
        // The first-column test short-circuits before shape[cell - 1], so no cell from the
        // previous row or below index 0 is read.
        if (cell % cols == 0 || (shape[cell - 1] & 0xa) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][1]);
          }
          graphics.drawLine(px, py, px, py + 10);
        }
        if ((shape[cell] & 2) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][2]);
          }
          graphics.drawLine(px, py, px + 10, py + 10);
        }
        // The last-row test short-circuits before shape[cell + cols], which would be past the
        // array; the same holds for the first-row and last-column tests.
        if (cell / cols == rows - 1 || (shape[cell + cols] & 6) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][3]);
          }
          graphics.drawLine(px, py + 10, px + 10, py + 10);
        }
      }
      if ((shape[cell] & 2) != 0) {
        if (cell / cols == 0 || (shape[cell - cols] & 9) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][1]);
          }
          graphics.drawLine(px, py, px + 10, py);
        }
        if ((shape[cell] & 1) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][2]);
          }
          graphics.drawLine(px, py, px + 10, py + 10);
        }
        if (cell % cols == cols - 1 || (shape[cell + 1] & 5) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][3]);
          }
          graphics.drawLine(px + 10, py, px + 10, py + 10);
        }
      }
      if ((shape[cell] & 4) != 0) {
        if (cell % cols == 0 || (shape[cell - 1] & 0xa) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][1]);
          }
          graphics.drawLine(px, py, px, py + 10);
        }
        if (cell / cols == 0 || (shape[cell - cols] & 9) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][1]);
          }
          graphics.drawLine(px, py, px + 10, py);
        }
        if ((shape[cell] & 8) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][3]);
          }
          graphics.drawLine(px + 10, py, px, py + 10);
        }
      }
      if ((shape[cell] & 8) != 0) {
        if ((shape[cell] & 4) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][1]);
          }
          graphics.drawLine(px + 10, py, px, py + 10);
        }
        if (cell % cols == cols - 1 || (shape[cell + 1] & 5) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][3]);
          }
          graphics.drawLine(px + 10, py, px + 10, py + 10);
        }
        if (cell / cols == rows - 1 || (shape[cell + cols] & 6) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, tileColors[colorIndex][3]);
          }
          graphics.drawLine(px, py + 10, px + 10, py + 10);
        }
      }
    }
  }

  private static void handleKeyInput(int key) {
    // Soft keys take priority over every game state.
    if (handleMenuKey(key)) {
      return;
    }
    switch (actionType) {
      case 1:
        // Bit 0x1000 is tested before the directions, so it wins when several keys are down.
        if ((KeyMap.pressedKeys & 0x1000) != 0) {
          trayAction = 3;
          return;
        }
        if (KeyMap.isLeft(key)) {
          trayAction = 1;
          return;
        }
        if (KeyMap.isRight(key)) {
          trayAction = 2;
          return;
        }
        if (KeyMap.isFire(key)) {
          trayAction = 4;
          return;
        }
        break;
      case 2:
        // Flag bits come before fire and directions, and among them 0x40 wins over 0x100, which
        // wins over 0x1000.
        if ((KeyMap.pressedKeys & 0x40) != 0) {
          carryAction = 5;
          return;
        }
        if ((KeyMap.pressedKeys & 0x100) != 0) {
          carryAction = 6;
          return;
        }
        if ((KeyMap.pressedKeys & 0x1000) != 0) {
          carryAction = 7;
          return;
        }
        if (KeyMap.isFire(key)) {
          carryAction = 8;
          return;
        }
        if (KeyMap.isLeft(key)) {
          carryAction = 1;
          return;
        }
        if (KeyMap.isRight(key)) {
          carryAction = 2;
          return;
        }
        if (KeyMap.isUp(key)) {
          carryAction = 3;
          return;
        }
        if (KeyMap.isDown(key)) {
          carryAction = 4;
          return;
        }
        break;
      case 5:
      case 6:
        // Results are dismissed only while the result dialog is visible.
        if (roundOver == 1 && KeyMap.isFire(key)) {
          if (gameMode == 1) {
            // The bonus is added only in mode 1; other modes end the round with the score
            // unchanged.
            score += pendingBonus;
            // Caps the score at nine digits.
            if (score > 999999999) {
              score = 999999999;
            }
            // State 6 moves on to the next stage; state 5 ends the round.
            if (actionType == 6) {
              clearPieceArrays();
              startLevel();
              return;
            }
            runPhase();
            return;
          }
          runPhase();
        }
        break;
      default:
        break;
    }
  }

  private static void drawBuild(Graphics graphics, boolean fullRedraw) {
    pulseAlpha();

    if (!fullRedraw && !needsRedraw) {
      if ((redrawBits & 0x40) != 0) {
        graphics.setClip(alertX, trayPrevY, 220, 50);
        // The water is tiled in steps of 150 by 85 from boardOriginY + 238 to the screen bottom.
        for (int i = boardOriginY + 238; i < screenHeight; i += 85) {
          for (int j = 0; j < screenWidth; j += 150) {
            graphics.drawImage(waterImage, j, i, 20);
          }
        }

        graphics.drawImage(bookImage, bookX, boardOriginY, 20);
        // When the screen is wider than the header, copies one image width to each side fill the
        // gaps around bookX.
        if (screenWidth > bookImage.getWidth()) {
          graphics.drawImage(bookImage, bookX - bookImage.getWidth(), boardOriginY, 20);
          graphics.drawImage(bookImage, bookX + bookImage.getWidth(), boardOriginY, 20);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(smallScrollImage, alertX, alertY, 20);
        for (int i = 0; i < 4; i++) {
          if (piecePlaced[i] == 0) {
            drawPiece(graphics, i);
            drawGridLayer(graphics, buildGrid[i], pieceDrawX[i], pieceDrawY[i], (short) 3, (short) 3, (byte) 0, i);
          }
        }

        // Clearing with XOR is correct here only because the bit was just tested as set; the same
        // holds for each flag below.
        redrawBits ^= 0x40;
      }

      if ((redrawBits & 0x20) != 0) {
        graphics.setClip(alertX + 7, alertY, 206, 50);
        graphics.drawImage(smallScrollImage, alertX, alertY, 20);
        for (int i = 0; i < 4; i++) {
          if (piecePlaced[i] == 0) {
            drawPiece(graphics, i);
            drawGridLayer(graphics, buildGrid[i], pieceDrawX[i], pieceDrawY[i], (short) 3, (short) 3, (byte) 0, i);
          }
        }

        redrawBits ^= 0x20;
      }

      if ((redrawBits & 2) != 0) {
        graphics.setClip(pieceRectX, pieceRectY, pieceRectW, pieceRectH);
        GraphicsUtil.setColor(graphics, 0x5299D5);
        GraphicsUtil.fillRect(graphics, pieceRectX, pieceRectY, pieceRectW, pieceRectH);
        graphics.drawImage(bookImage, bookX, boardOriginY, 20);
        if (screenWidth > bookImage.getWidth()) {
          graphics.drawImage(bookImage, bookX - bookImage.getWidth(), boardOriginY, 20);
          graphics.drawImage(bookImage, bookX + bookImage.getWidth(), boardOriginY, 20);
        }

        if (activeSlot == 0) {
          graphics.drawImage(fortImage, bookX + 55, boardOriginY + 47, 20);
        }

        drawBoardRegion(graphics, pieceVisibleCell, pieceVisibleCols, pieceVisibleRows);

        redrawBits ^= 2;
      }

      if (actionType == 5) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Example: columns 2 to 4 and rows 1 to 3 on an 8-column grid start at index 10 and span 3
        // by 3 cells.
        drawBoardRegion(graphics,
                occupiedMinRow * boardWidth + occupiedMinCol,
                (short) (occupiedMaxCol - occupiedMinCol + 1),
                (short) (occupiedMaxRow - occupiedMinRow + 1));
      }

      // The old rectangle is erased before bit 1 draws the piece at its new position, so the erase
      // cannot overwrite it.
      if ((redrawBits & 4) != 0) {
        // The extra pixel in width and height covers the outline drawn on the far right and bottom
        // edges.
        graphics.setClip(pieceHomeX[activeTile] + pieceFirstCol[activeTile] * 10, pieceHomeY[activeTile] + pieceFirstRow[activeTile] * 10, pieceCols[activeTile] * 10 + 1, pieceRows[activeTile] * 10 + 1);
        graphics.drawImage(smallScrollImage, alertX, alertY, 20);
        redrawBits ^= 4;
      }

      if ((redrawBits & 1) != 0) {
        graphics.setClip(pieceDrawX[activeTile] + pieceFirstCol[activeTile] * 10, pieceDrawY[activeTile] + pieceFirstRow[activeTile] * 10, pieceCols[activeTile] * 10 + 1, pieceRows[activeTile] * 10 + 1);
        drawPiece(graphics, activeTile);
        int toggled;
        if ((redrawBits & 0x10) != 0) {
          // Colour set 4 sits after the four pieces' own sets, so tileColors needs at least five
          // rows.
          drawGridLayer(graphics, buildGrid[activeTile], pieceDrawX[activeTile], pieceDrawY[activeTile], (short) 3, (short) 3, (byte) 0, 4);
          toggled = 16;
        } else {
          drawGridLayer(graphics, buildGrid[activeTile], pieceDrawX[activeTile], pieceDrawY[activeTile], (short) 3, (short) 3, (byte) 0, activeTile);
          toggled = 1;
        }
        // With bit 0x10 set, the piece is drawn in colour set 4 and only 0x10 is cleared. Bit 1
        // stays set, so the next frame redraws it in its own colours and clears bit 1. The
        // highlight therefore lasts exactly one frame.
        redrawBits = (byte) (redrawBits ^ toggled);
      }

      if ((redrawBits & 8) != 0) {
        graphics.setClip(pieceDrawX[previousTile] + pieceFirstCol[previousTile] * 10, pieceDrawY[previousTile] + pieceFirstRow[previousTile] * 10, pieceCols[previousTile] * 10 + 1, pieceRows[previousTile] * 10 + 1);
        drawGridLayer(graphics, buildGrid[previousTile], pieceDrawX[previousTile], pieceDrawY[previousTile], (short) 3, (short) 3, (byte) 0, previousTile);

        redrawBits ^= 8;
      }

      // The dialog gets flag 1 only on its first frame, while messageShown is still 0. Returning
      // here skips the cursor, timer and frameDrawn for this frame.
      if (helpPending == 1) {
        drawDialogBox(graphics, helpText, 0xFFFFFF, 0x312102, (byte) (messageShown ^ 1));

        messageShown = 1;
        return;
      }

      // While a message is up, incremental frames stop after the dirty areas are repainted.
      if (messageShown == 1) {
        return;
      }

    } else {
      // This branch clears needsRedraw itself, so a full redraw happens once per request.
      needsRedraw = false;

      GraphicsUtil.setColor(graphics, 0x5299D5);
      GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, boardOriginY + 52);

      for (int i = boardOriginY + 238; i < screenHeight; i += 85) {
        for (int j = 0; j < screenWidth; j += 150) {
          graphics.drawImage(waterImage, j, i, 20);
        }
      }

      graphics.drawImage(bookImage, bookX, boardOriginY, 20);
      if (screenWidth > bookImage.getWidth()) {
        graphics.drawImage(bookImage, bookX - bookImage.getWidth(), boardOriginY, 20);
        graphics.drawImage(bookImage, bookX + bookImage.getWidth(), boardOriginY, 20);
      }

      if (activeSlot == 0) {
        graphics.drawImage(fortImage, bookX + 55, boardOriginY + 47, 20);
      }

      drawBoardRegion(graphics,
              occupiedMinRow * boardWidth + occupiedMinCol,
              (short) (occupiedMaxCol - occupiedMinCol + 1),
              (short) (occupiedMaxRow - occupiedMinRow + 1));

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(smallScrollImage, alertX, alertY, 20);

      for (int i = 0; i < 4; i++) {
        if (piecePlaced[i] == 0) {
          drawPiece(graphics, i);
          drawGridLayer(graphics, buildGrid[i], pieceDrawX[i], pieceDrawY[i], (short) 3, (short) 3, (byte) 0, i);
        }
      }

      // Forces the timer to repaint, since the fill above covered it.
      timerFlags = 1;

      if (messageShown == 1) {
        drawDialogBox(graphics, helpText, 0xFFFFFF, 0x312102, (byte) 0);
        return;
      }
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
    GraphicsUtil.setColorRgb(graphics, 255, blinkLevel, 0);

    // The cursor is drawn in states other than 3 and 6, and ticks advance only outside state 5.
    if (actionType != 3 && actionType != 6) {
      drawGridLayer(graphics, boardCells, boardOriginX, boardTopY, boardWidth, gridHeight, (byte) 1, -1);

      if (actionType != 5) {
        aiDelay++;
      }
    }

    // In state 1 the selected piece is outlined in the same highlight colour as the cursor.
    if (actionType == 1) {
      drawGridLayer(graphics, buildGrid[activeTile], pieceDrawX[activeTile], pieceDrawY[activeTile], (short) 3, (short) 3, (byte) 1, -1);
    }

    if ((timerFlags & 1) != 0) {
      timerFlags ^= 1;
      // The margin never exceeds messageY, so the clip and fill never start above the screen top.
      int margin = Math.min(messageY, 4);
      graphics.setClip(messageX - 8, messageY - margin, messageWidth + 16, 11 + margin * 2);
      if ((timerFlags & 2) != 0) {
        GraphicsUtil.setColor(graphics, 0xFFFF32);
        GraphicsUtil.fillRect(graphics, messageX - 8, messageY - margin, messageWidth + 16, 11 + margin * 2);
        // Resetting to 1 keeps the repaint bit set and drops bit 2. The next frame repaints the
        // timer over the plain background, so the light fill shows for one frame only.
        timerFlags = 1;
      } else {
        GraphicsUtil.setColor(graphics, 0x5299D5);
        GraphicsUtil.fillRect(graphics, messageX - 8, messageY - margin, messageWidth + 16, 11 + margin * 2);
        graphics.drawImage(bookImage, bookX, boardOriginY, 20);
      }

      // m:ss from the numbers strip, 8px per digit and the colon at offset 80
      int digitX = messageX;
      graphics.setClip(digitX, messageY, 8, 11);
      // Shifting the strip left by 8 px per digit puts the wanted digit under the 8 px clip. For
      // example, 125 s gives minute 2, so the image is drawn 16 px left, and the seconds digits 0
      // and 5 follow.
      graphics.drawImage(numbersImage, digitX - 8 * (secondsLeft / 60), messageY, 0);
      digitX += 8;
      graphics.setClip(digitX, messageY, 6, 11);
      graphics.drawImage(numbersImage, digitX - 80, messageY, 0);
      digitX += 6;
      graphics.setClip(digitX, messageY, 8, 11);
      graphics.drawImage(numbersImage, digitX - 8 * (secondsLeft % 60 / 10), messageY, 0);
      digitX += 8;
      graphics.setClip(digitX, messageY, 8, 11);
      graphics.drawImage(numbersImage, digitX - 8 * (secondsLeft % 60 % 10), messageY, 0);
    }

    // The level dialog is drawn only in mode 1.
    if (roundOver == 1 && gameMode == 1) {
      drawLevelDialog(graphics);
    }

    // Set only on frames that did not return early at a dialog.
    frameDrawn = 1;
  }

  private static void releaseGameData() {
    releaseArrays();
    releaseRouteImages();
  }

  private static void releaseArrays() {
    dirDeltaX = null;
    dirDeltaY = null;
    rowOffsets = null;
    rightEdgeColumns = null;
    cellFlags = null;
    markerXs = null;
    markerYs = null;
    blockXs = null;
    blockYs = null;
    minigameCloudX = null;
    minigameCloudY = null;
    minigameCloudTypes = null;
    minigameCloudSpeeds = null;
    cloudFallSpeeds = null;
    // All references are nulled first so the collection can reclaim them.
    sleepBriefly();
  }

  private static void releaseRouteImages() {
    groundImage = null;
    shipsImage = null;
    damageImage = null;
    waterImage = null;
    cloudsImage = null;
    cloudWidths = null;
    cloudHeights = null;
    spriteOffsetX = null;
    spriteOffsetY = null;
    numbersImage = null;
    progressArrowImage = null;
    sleepBriefly();
  }

  private static void loadRouteImages() {
    groundImage = GraphicsUtil.loadImage("/shore.png");
    damageImage = GraphicsUtil.loadImage("/obstacles_damage.png");
    shipsImage = GraphicsUtil.loadImage("/ships.png");
    waterImage = GraphicsUtil.loadImage("/water.png");
    cloudsImage = GraphicsUtil.loadImage("/clouds.png");
    // These are parallel arrays describing three cloud sprites in clouds.png. For example, cloud 1
    // is 27 by 8 at source position (55, 0).
    cloudWidths = new short[]{55, 27, 19};
    cloudHeights = new short[]{14, 8, 5};
    spriteOffsetX = new short[]{0, 55, 55};
    spriteOffsetY = new short[]{0, 0, 9};
    // The timer digits draw from numbersImage, which is loaded only in mode 1.
    if (gameMode == 1) {
      numbersImage = GraphicsUtil.loadImage("/numbers.png");
    }
    progressArrowImage = GraphicsUtil.loadImage("/progress_arrow.png");
  }

  // Clears cell j of the row and keeps it cleared if the row still holds a run with both
  // triangle bits 1 and 2 before a gap; otherwise the cell is restored.
  private static boolean isEnclosedCell(byte[] mapData, int i, int j) {
    // Cells whose flags already hold both bits 1 and 2, or bit 4, return false without touching
    // mapData.
    if ((((cellFlags[(i * rowStride) + j] & 3) != 3) &&
            ((cellFlags[(i * rowStride) + j] & 4) == 0))) {
      boolean hasBit1 = false;
      boolean hasBit2 = false;
      byte savedCell = mapData[j];
      mapData[j] = 0;
      // A zero cell resets both flags, so bits 1 and 2 must appear in one unbroken run. The
      // cleared cell j counts as a gap, and the scan covers indices 0 to rightEdgeColumns[i] inclusive,
      // stopping once both are seen.
      for (int k = 0; (!hasBit1 || !hasBit2) && (k <= rightEdgeColumns[i]); k++) {
        if (mapData[k] != 0) {
          if ((mapData[k] & 1) != 0)
            hasBit1 = true;
          if ((mapData[k] & 2) != 0) {
            hasBit2 = true;
          }
        } else {
          hasBit1 = false;
          hasBit2 = false;
        }
      }

      // On true, mapData[j] is left at 0 as a side effect.
      if (hasBit1 && hasBit2) {
        return true;
      } else {
        mapData[j] = savedCell;
      }
    }
    return false;
  }

    /** Core gameplay screen including board generation. */

    /**
     * Per-row horizontal position of column 0, in cells. After generation it is shifted so the
     * smallest value is 0.
     */
    /**
     * Per-row index of the right-edge column. The left edge is always column 0.
     */
    /**
     * Flat per-cell flags, indexed as row * rowStride + col. Bits 0-1 of an edge cell hold its
     * edge code (1, 2 or 3), bit 4 marks a placed obstacle, and bits 8 to 128 are set alongside
     * it.
     */

    /**
     * Builds a new board: picks size and difficulty parameters, carves a lane of rows with
     * slanting edges, places obstacles in groups, then sets up the camera, side markers, cursor
     * and background sprites. Everything is held in static fields, so each call overwrites the
     * previous board.
     */
    private static void generateLevel() {
        int groupSize = 0;
        int groupQuota = 0;
        // In this mode each call advances one level. For example, level 3 gives 55 + 15 = 70 rows.
        if (gameMode == 1) {
            ++level;
            int thisLevel = level;
            cellCount = (short) (55 + thisLevel * 5);
            if (level > 6) {
                routeSpeed = 6;
                // Falls by one per level after 6 and never drops below 1. For example, level 10
                // gives 16 and level 30 gives 1.
                maxBonusTime = (short) Math.max(1, 20 - (level - 6));
                byte min;
                byte max;
                if (level % 2 == 0) {
                    min = 2;
                    max = 5;
                } else {
                    min = 1;
                    max = 4;
                }

                minLaneWidth = min;
                maxLaneWidth = max;
            } else {
                // Levels 1-2 give 4, levels 3-4 give 5 and levels 5-6 give 6. So routeSpeed stays
                // within 4..6, which keeps the index into delta valid.
                routeSpeed = (short) (4 + (thisLevel - 1) / 2);
                maxBonusTime = 20;
                minLaneWidth = 1;
                maxLaneWidth = 4;
            }

            // There are eight directions, clockwise from +x, with y growing downward. Diagonals
            // move routeSpeed on each axis, and straight moves use delta. For example, height 5
            // gives {7, 5, 0, -5, -7, -5, 0, 5}, the same table as fixed difficulty 2.
            byte[] delta = new byte[]{6, 7, 8};
            dirDeltaX = new int[]{delta[routeSpeed - 4], routeSpeed, 0, -routeSpeed, -delta[routeSpeed - 4], -routeSpeed, 0, routeSpeed};
            dirDeltaY = new int[]{0, -routeSpeed, -delta[routeSpeed - 4], -routeSpeed, 0, routeSpeed, delta[routeSpeed - 4], routeSpeed};
            groupSize = 7;
            groupQuota = 5;
        } else {
            // Fixed parameters per selected difficulty
            switch (civLevels[0]) {
                case 0:
                    cellCount = 60;
                    routeSpeed = 4;
                    dirDeltaX = new int[]{6, 4, 0, -4, -6, -4, 0, 4};
                    dirDeltaY = new int[]{0, -4, -6, -4, 0, 4, 6, 4};
                    minLaneWidth = 3;
                    maxLaneWidth = 5;
                    groupSize = 6;
                    groupQuota = 4;
                    maxBonusTime = 15;
                    break;
                case 1:
                    cellCount = 70;
                    routeSpeed = 4;
                    dirDeltaX = new int[]{6, 4, 0, -4, -6, -4, 0, 4};
                    dirDeltaY = new int[]{0, -4, -6, -4, 0, 4, 6, 4};
                    minLaneWidth = 1;
                    maxLaneWidth = 4;
                    groupSize = 5;
                    groupQuota = 4;
                    maxBonusTime = 15;
                    break;
                case 2:
                    cellCount = 80;
                    routeSpeed = 5;
                    dirDeltaX = new int[]{7, 5, 0, -5, -7, -5, 0, 5};
                    dirDeltaY = new int[]{0, -5, -7, -5, 0, 5, 7, 5};
                    minLaneWidth = 2;
                    maxLaneWidth = 5;
                    groupSize = 7;
                    groupQuota = 5;
                    maxBonusTime = 25;
                    break;
                case 3:
                    cellCount = 90;
                    routeSpeed = 6;
                    dirDeltaX = new int[]{8, 6, 0, -6, -8, -6, 0, 6};
                    dirDeltaY = new int[]{0, -6, -8, -6, 0, 6, 8, 6};
                    minLaneWidth = 1;
                    maxLaneWidth = 4;
                    groupSize = 8;
                    groupQuota = 6;
                    maxBonusTime = 25;
                    break;
                default:
                    break;
            }
        }

        bonusTime = maxBonusTime;
        // Columns run from 0 to rightEdgeColumns[row] inclusive. The opening rows use rightEdgeColumns =
        // startWidth + 1, which is at most maxLaneWidth + 1, so each row needs maxLaneWidth + 2 slots.
        rowStride = (byte) (maxLaneWidth + 2);
        cellFlags = new short[cellCount * rowStride];

        int k;
        int n;
        for (k = 0; k < cellCount * rowStride; ++k) {
            cellFlags[k] = 0;
        }

        byte[] laneWidths = new byte[cellCount];
        rightEdgeColumns = new byte[cellCount];
        rowOffsets = new short[cellCount];
        // Uniform in [minLaneWidth, maxLaneWidth]. For example, min 1 and max 4 gives 1 + (0..3).
        byte startWidth = (byte) (Math.abs(random.nextInt()) % (maxLaneWidth - minLaneWidth + 1) + minLaneWidth);

        // The first four rows are straight (both edge codes 3) at offset 0, and they seed the n -
        // 1 lookups below. This relies on cellCount being at least 4.
        for (n = 0; n < 4; ++n) {
            laneWidths[n] = startWidth;
            rightEdgeColumns[n] = (byte) (startWidth + 1);
            rowOffsets[n] = 0;
            cellFlags[n * rowStride] = 3;
            cellFlags[n * rowStride + rightEdgeColumns[n]] = 3;
        }

        short trendRun = 0;

        // trend: 1 = widen, 2 = narrow, 3 = straight
        int trend;
        // As edge codes, 1 slants an edge left (the left edge widens, the right edge narrows), 2
        // slants it right, and 3 keeps it straight. When both edges follow trend 1 or 2, the lane
        // drifts sideways at constant width.
        for (trend = 3; n < cellCount; ++n) {
            short nextRun;
            // trendRun counts rows since the last trend change. A change needs a roll above
            // 2, so the first three rows after a change can never switch. After that the chance is
            // (r - 2) / (r + 1): for example, r = 3 gives 1/4 and r = 5 gives 1/2. A change always
            // picks a different trend.
            if (Math.abs(random.nextInt()) % (1 + trendRun) > 2) {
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
                nextRun = (short) (trendRun + 1);
            }

            trendRun = nextRun;
            // Each edge independently deviates with about a 1/3 chance. Under a straight trend it
            // picks a slant; otherwise it goes straight.
            int leftShift = random.nextInt() % 3 == 0 ? (trend == 3 ? (random.nextInt() % 2 == 0 ? 1 : 2) : 3) : trend;
            int rightShift = random.nextInt() % 3 == 0 ? (trend == 3 ? (random.nextInt() % 2 == 0 ? 1 : 2) : 3) : trend;
            laneWidths[n] = laneWidths[n - 1];
            rightEdgeColumns[n] = rightEdgeColumns[n - 1];
            rowOffsets[n] = rowOffsets[n - 1];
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
            if (laneWidths[n] < minLaneWidth) {
                if (leftShift != trend && rightShift != trend) {
                    if (minLaneWidth - laneWidths[n] == 2) {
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
            } else if (laneWidths[n] > maxLaneWidth) {
                if (leftShift != trend && rightShift != trend) {
                    if (laneWidths[n] - maxLaneWidth == 2) {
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
                    ++rightEdgeColumns[n];
                    --rowOffsets[n];
                }
            } else if (leftShift == 2) {
                --rightEdgeColumns[n];
                ++rowOffsets[n];
            }

            // This is the same rule for the right edge, without touching the offset: a previous
            // right slant adds a column unless this row slants left.
            if (cellFlags[(n - 1) * rowStride + rightEdgeColumns[n - 1]] == 2) {
                if (rightShift != 1) {
                    ++rightEdgeColumns[n];
                }
            } else if (rightShift == 1) {
                --rightEdgeColumns[n];
            }

            cellFlags[n * rowStride] = (short) leftShift;
            cellFlags[n * rowStride + rightEdgeColumns[n]] = (short) rightShift;
        }

        short minOffset = 0;

        for (int idx = 0; idx < cellCount; ++idx) {
            if (rowOffsets[idx] < minOffset) {
                minOffset = rowOffsets[idx];
            }
        }

        // Offsets can go negative while carving. Shifting by -min makes the smallest 0; for
        // example, {0, -1, -2, -1} becomes {2, 1, 0, 1}.
        n = -minOffset;

        int row;
        for (row = 0; row < cellCount; ++row) {
            rowOffsets[row] = (short) (rowOffsets[row] + n);
        }

        // Per-column state carried from row to row. prevOpen is the previous row's copy and is
        // read through the offset difference between the rows.
        byte[] openCells = new byte[rowStride];
        byte[] prevOpen = new byte[rowStride];
        int groupPos = 0;
        short placedInGroup = 0;

        for (row = 0; row < rowStride; ++row) {
            openCells[row] = 1;
        }

        int col;
        for (row = 4; row < cellCount; ++row) {
            for (col = 0; col <= rightEdgeColumns[row - 1]; ++col) {
                prevOpen[col] = openCells[col];
            }

            // An edge column starts with bit 1 only for the slant code tested here (left 1, right
            // 2). Interior columns always start with bit 1.
            if (cellFlags[row * rowStride] == 1) {
                openCells[0] = 1;
            } else {
                openCells[0] = 0;
            }

            for (col = 1; col < rightEdgeColumns[row]; ++col) {
                openCells[col] = 1;
            }

            if (cellFlags[row * rowStride + rightEdgeColumns[row]] == 2) {
                openCells[rightEdgeColumns[row]] = 1;
            } else {
                openCells[rightEdgeColumns[row]] = 0;
            }

            // Rows are taken in groups of groupSize, and at most groupQuota obstacles are placed per
            // group.
            if (groupPos >= groupSize) {
                groupPos = 0;
                placedInGroup = 0;
            }

            ++groupPos;
            if (placedInGroup < groupQuota && (laneWidths[row] > 1 || laneWidths[row - 1] > 1)) {
                // Chance 1/spread, where spread is the rows left in the group minus the placements
                // still allowed. For example, 7 and 5 at the first row gives spread 2. Once rows
                // left do not exceed placements left, spread is 1 and placement is certain.
                int spread = Math.max(1, groupSize - groupPos + 1 - (groupQuota - placedInGroup));
                if (Math.abs(random.nextInt()) % spread == 0) {
                    int cell;
                    // col is the previous-row column directly below cell. It starts one further in
                    // when column 0 is not code 2.
                    if (cellFlags[row * rowStride] == 2) {
                        cell = 0;
                        col = rowOffsets[row] - rowOffsets[row - 1];
                    } else {
                        cell = 1;
                        col = rowOffsets[row] - rowOffsets[row - 1] + 1;
                    }

                    byte lastCell;
                    if (cellFlags[row * rowStride + rightEdgeColumns[row]] == 1) {
                        lastCell = rightEdgeColumns[row];
                    } else {
                        lastCell = (byte) (rightEdgeColumns[row] - 1);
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
                        lastCell = (byte) (Math.abs(random.nextInt()) % (rightEdgeColumns[row] + 1));
                        boolean found = false;
                        if (random.nextInt() % 2 == 0) {
                            for (cell = lastCell; cell <= rightEdgeColumns[row]; ++cell) {
                                if (isEnclosedCell(openCells, row, cell)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (cell > rightEdgeColumns[row]) {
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
                                for (cell = lastCell; cell <= rightEdgeColumns[row]; ++cell) {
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
                        // at each zero. Bit 1 is cleared only on the cells of a run that holds no
                        // bit-2 cell: the look-ahead sets blocked when one lies later in the run.
                        for (col = 0; col <= rightEdgeColumns[row]; ++col) {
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

                                        for (int next = col + 1; next <= rightEdgeColumns[row] && openCells[next] != 0; ++next) {
                                            if ((openCells[next] & 2) != 0) {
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
                    } while (groupQuota - placedInGroup > 0 && laneWidths[row] - 1 > 1 && laneWidths[row - 1] - 1 > 1 && Math.abs(random.nextInt()) % (groupSize - groupPos + 1) <= (groupQuota - placedInGroup) / (groupSize - groupPos + 1));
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

        // Rows are 63 px high; row 0 is at the bottom and topRow is the top visible row. For
        // example, height 320 gives 6 rows, topRow 5 and topRowY 5 - 63 = -58, so the top
        // row starts 58 px above the screen.
        rowsOnScreen = (short) (screenHeight / 63);
        if (screenHeight % 63 == 0) {
            topRowY = 0;
            topRow = (short) (rowsOnScreen - 1);
        } else {
            topRow = rowsOnScreen;
            ++rowsOnScreen;
            topRowY = screenHeight % 63 - 63;
        }

        firstTopRow = topRow;
        // The middle visible row: 6 and 5 rows both give 2. Reading currentRow + 1 needs
        // cellCount above that.
        currentRow = (short) (rowsOnScreen / 2 + rowsOnScreen % 2 - 1);
        // leftX centres row currentRow. endX centres the next row, corrected by the offset
        // difference so both rows share one grid.
        leftX = (screenWidth - (rightEdgeColumns[currentRow] + 1) * 63) / 2;
        if (rowOffsets[currentRow] == rowOffsets[currentRow + 1]) {
            endX = (screenWidth - (rightEdgeColumns[currentRow + 1] + 1) * 63) / 2;
        } else {
            endX = (screenWidth - (rightEdgeColumns[currentRow + 1] + 1) * 63) / 2 + (rowOffsets[currentRow] - rowOffsets[currentRow + 1]) * 63;
        }

        // Interpolates from leftX toward endX by (63 + topRowY) / 63. topRowY -58 moves 5/63
        // of the way, and topRowY 0 lands on endX.
        baseX = leftX + (63 + topRowY) * (endX - leftX) / 63;
        markerXs = new short[4];
        markerYs = new short[4];
        markerStart = 0;
        markerEnd = -1;
        markerCount = 0;

        // At most four side markers are placed in total across the visible rows, each side with
        // half chance. Their y is the row's screen top.
        for (col = 0; col <= topRow; ++col) {
            if (markerCount < 4 && random.nextInt() % 2 == 0) {
                ++markerCount;
                ++markerEnd;
                if (markerEnd >= markerYs.length) {
                    markerEnd = 0;
                }

                markerYs[markerEnd] = (short) (topRowY + (topRow - col) * 63);
                // Just left of the row's column 0, moved 58 px inward for a straight edge. It is
                // scattered further left by up to the row's side margin beyond 62 px, plus 31.
                int markerX = baseX + (rowOffsets[col] - rowOffsets[currentRow]) * 63 - 62;
                int margin = 0;
                if ((cellFlags[col * rowStride] & 3) == 3) {
                    markerX += 58;
                    margin += 58;
                }

                margin += (screenWidth - (rightEdgeColumns[col] + 1) * 63) / 2;
                if ((margin -= 62) > 0) {
                    markerXs[markerEnd] = (short) (markerX - Math.abs(random.nextInt()) % (margin + 31));
                } else {
                    markerXs[markerEnd] = (short) (markerX - Math.abs(random.nextInt()) % 31);
                }
            }

            if (markerCount < 4 && random.nextInt() % 2 == 0) {
                ++markerCount;
                ++markerEnd;
                if (markerEnd >= markerYs.length) {
                    markerEnd = 0;
                }

                markerYs[markerEnd] = (short) (topRowY + (topRow - col) * 63);
                // This mirrors the left-side case, just past the row's right-edge column.
                int markerX = baseX + (rowOffsets[col] - rowOffsets[currentRow] + rightEdgeColumns[col] + 1) * 63;
                int margin = 0;
                if ((cellFlags[col * rowStride + rightEdgeColumns[col]] & 3) == 3) {
                    markerX -= 58;
                    margin += 58;
                }

                margin += (screenWidth - (rightEdgeColumns[col] + 1) * 63) / 2;
                if ((margin -= 62) > 0) {
                    markerXs[markerEnd] = (short) (markerX + Math.abs(random.nextInt()) % (margin + 31));
                } else {
                    markerXs[markerEnd] = (short) (markerX + Math.abs(random.nextInt()) % 31);
                }
            }
        }

        // Horizontally centred 42 px wide, 84 px above the bottom.
        cursorX = (screenWidth - 42) / 2;
        cursorY = screenHeight - 84;
        routeShipFrame = 0;
        // Direction 2 is the straight-up entry: dx 0, dy -delta.
        direction = 2;
        hintMode = 0;
        effectCount = 0;
        blockXs = new short[6];
        blockYs = new short[6];
        actionFlag = 0;
        routeStarted = 0;
        roundOver = 0;
        // '耀' is the char 0x8000. Help is shown only in mode 0, only when help is enabled, and
        // only while that bit is clear in hintIndex (the seen-help bits).
        if (gameMode == 0 && helpEnabled == 1 && (hintIndex & '耀') == 0) {
            helpPending = 1;
            helpText = TextResources.getString("route_mini_help");
            helpFlag = '耀';
        }

        loadRouteImages();
        // The cloud size tables indexed below are read only after loadRouteImages returns.
        minigameCloudX = new int[7];
        minigameCloudY = new int[7];
        minigameCloudTypes = new byte[7];
        minigameCloudSpeeds = new int[7];
        cloudFallSpeeds = new short[7];
        minigameCloudCount = 0;

        // Seven slots, each active with half chance. Active types are 0-2; type 3 marks an empty
        // slot. Speed is 1-3 with a random sign.
        for (int slot = 0; slot < 7; ++slot) {
            if (random.nextInt() % 2 == 0) {
                ++minigameCloudCount;
                minigameCloudTypes[slot] = (byte) (Math.abs(random.nextInt()) % 3);
                minigameCloudSpeeds[slot] = Math.abs(random.nextInt()) % 3 + 1;
                if (random.nextInt() % 2 == 0) {
                    minigameCloudSpeeds[slot] *= -1;
                }

                // The range is from -(w - 1) to screenWidth - 1, so at least one pixel of the
                // sprite is on screen. y follows the same rule with height.
                minigameCloudX[slot] = Math.abs(random.nextInt()) % (screenWidth + cloudWidths[minigameCloudTypes[slot]] - 1) - (cloudWidths[minigameCloudTypes[slot]] - 1);
                minigameCloudY[slot] = Math.abs(random.nextInt()) % (screenHeight + cloudHeights[minigameCloudTypes[slot]] - 1) - (cloudHeights[minigameCloudTypes[slot]] - 1);
                cloudFallSpeeds[slot] = (short) routeSpeed;
            } else {
                minigameCloudTypes[slot] = 3;
            }
        }

        pendingBonus = 0;
        bonusPhase = 0;
        GameState.playMusic(musicIdRoute, 0);
        frameDrawn = 0;
        // Clears key state only after the pause, so presses made during generation or the pause
        // are dropped.
        sleepBriefly();
        KeyMap.pressedKeys = 0;
    }

	private static void handleRouteKey(int keyCode) {
		if (handleMenuKey( keyCode )) {
			return;
		}
		// Any key not taken by the menu sets routeStarted, which starts cursor movement and scrolling.
		routeStarted = 1;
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
		// Counts cells with bit 2 set and bit 8 clear in rows 0..topRow.
		for (int i = 0; i < (topRow + 1) * rowStride; i++) {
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
	// respawns the clouds, tallies the bonus, scrolls the level and moves the
	// cursor, checking it for collisions.
	private static void updateRoute() {
		if (frameDrawn == 0) {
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
		if (minigameCloudCount > 0) {
			for (int i = 0; i < 7; i++) {
				if (minigameCloudTypes[i] == 3) {
					continue;
				}
				minigameCloudX[i] += minigameCloudSpeeds[i];
				// Clouds move sideways when not flying, when the round is over or on the final
				// row. Otherwise they fall with the scene and leave at the bottom.
				if (routeStarted == 0 || roundOver == 1 || ( topRow == cellCount - 1 && topRowY + routeSpeed > 0 )) {
					if (minigameCloudX[i] > -cloudWidths[minigameCloudTypes[i]] && minigameCloudX[i] < screenWidth) {
						continue;
					}
				} else {
					minigameCloudY[i] += cloudFallSpeeds[i];
					if (minigameCloudY[i] < screenHeight) {
						continue;
					}
				}
				minigameCloudCount--;
				minigameCloudTypes[i] = 3;
			}
		}
		// minigameCloudCount equals the number of the 7 slots not marked 3. This guarantees the search
		// below finds a free slot.
		if (minigameCloudCount < 7 && random.nextInt() % 3 == 0) {
			minigameCloudCount++;
			int i = 0;
			while (minigameCloudTypes[i] != 3) {
				i++;
			}
			minigameCloudTypes[i] = (byte) ( Math.abs( random.nextInt() ) % 3 );
			minigameCloudSpeeds[i] = Math.abs( random.nextInt() ) % 3 + 1;
			// A falling cloud moves at routeSpeed, plus 0..(3-|velocity|) more while over
			// rowsOnScreen+2 rows remain.
			cloudFallSpeeds[i] = (short)( topRow + rowsOnScreen + 2 < cellCount ? Math.abs( random.nextInt() ) % ( 3 - Math.abs( minigameCloudSpeeds[i] ) + 1 ) + routeSpeed : routeSpeed );
			if (random.nextInt() % 2 == 0) {
				minigameCloudSpeeds[i] *= -1;
			}
			if (routeStarted == 0 || roundOver == 1 || ( topRow == cellCount - 1 && topRowY + routeSpeed > 0 )) {
				minigameCloudX[i] = minigameCloudSpeeds[i] < 0 ? screenWidth : -cloudWidths[minigameCloudTypes[i]];
				// The spawn y runs from -(height-1) to screenHeight-1, so at least one pixel is
				// visible.
				minigameCloudY[i] = Math.abs( random.nextInt() ) % ( screenHeight + cloudHeights[minigameCloudTypes[i]] - 1 ) - ( cloudHeights[minigameCloudTypes[i]] - 1 );
			} else if (random.nextInt() % 2 == 0) {
				minigameCloudX[i] = Math.abs( random.nextInt() ) % ( screenWidth + cloudWidths[minigameCloudTypes[i]] - 1 ) - ( cloudWidths[minigameCloudTypes[i]] - 1 );
				minigameCloudY[i] = -cloudHeights[minigameCloudTypes[i]] + cloudFallSpeeds[i];
			} else {
				minigameCloudX[i] = minigameCloudSpeeds[i] < 0 ? screenWidth : -cloudWidths[minigameCloudTypes[i]];
				minigameCloudY[i] = Math.abs( random.nextInt() ) % ( screenHeight + cloudHeights[minigameCloudTypes[i]] - 1 ) - ( cloudHeights[minigameCloudTypes[i]] - 1 );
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
		if (routeStarted == 0 || roundOver == 1 || messageShown == 1) {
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

		boolean lastRowReached = false;

		// topRowY is the vertical offset of the current row. Once it passes 0, a new row enters
		// and 63 is taken off, keeping it within -63..0.
		topRowY += routeSpeed;

		// On the last row topRowY is held at 0, so the scene stops scrolling.
		if (topRow == cellCount - 1 && topRowY > 0) {
			// the last row has been reached
			lastRowReached = true;
			topRowY = 0;
		} else {
			cursorY += routeSpeed;
			if (markerCount > 0) {
				// The markers form a ring buffer from markerStart to markerEnd inclusive, wrapping
				// at the array end. Markers that pass the screen bottom are dropped from the
				// start, so the oldest must be the lowest.
				for (int i = markerStart;; i = 0){
					for (;; i++){
						markerYs[i] += routeSpeed;
						if (markerYs[i] >= screenHeight) {
							markerCount--;
							markerStart++;
							if (markerStart >= markerYs.length) {
								markerStart = 0;
							}
						}
						if (i == markerEnd) {
							break;
						}
						if (i >= markerYs.length - 1) {
							break;
						}
					}
					if (i == markerEnd) {
						break;
					}
				}
			}
		}

		boolean rowEntered = false;
		int columnShift = 0;
		if (topRowY > 0 && topRow < cellCount - 1) {
			topRowY -= 63;
			topRow++;

			// Each new row may add a left and a right marker, each with a one-in-two chance, while
			// fewer than 4 markers are live.
			if ((markerCount < 4) && (random.nextInt() % 2 == 0)) {
				markerCount++;
				markerEnd++;
				if (markerEnd >= markerYs.length) {
					markerEnd = 0;
				}
				markerYs[markerEnd] = (short) topRowY;
				int markerPos = baseX + (rowOffsets[topRow] - rowOffsets[currentRow]) * 63 - 62;
				int margin = 0;
				if ((cellFlags[topRow * rowStride] & 3) == 3) { // Left Bar
					margin += 58;
					markerPos += 58;
				}
				// margin is half the free width beside the row, minus 62. With screenWidth 240 and
				// rightEdgeColumns 2 it is (240-189)/2 - 62 = -37, so the 94-pixel spread is used
				// instead.
				margin = margin + (screenWidth - (rightEdgeColumns[topRow] + 1) * 63) / 2;
				margin -= 62;
				if (margin > 0) {
					markerXs[markerEnd] = (short) ( markerPos - Math.abs( random.nextInt() ) % ( margin + 94 ) );
				} else {
					markerXs[markerEnd] = (short)( markerPos - Math.abs( random.nextInt() ) % 94 );
				}
			}
			if (( markerCount < 4 ) && ( random.nextInt() % 2 == 0 )) {
				markerCount++;
				markerEnd++;
				if (markerEnd >= markerYs.length) {
					markerEnd = 0;
				}
				markerYs[markerEnd] = (short) topRowY;
				int markerPos = baseX + ( rowOffsets[topRow] - rowOffsets[currentRow] + rightEdgeColumns[topRow] + 1 ) * 63;
				int margin = 0;
				if ((cellFlags[topRow * rowStride + rightEdgeColumns[topRow]] & 3) == 3) { // Right Bar
					margin += 58;
					markerPos -= 58;
				}
				margin = margin + (screenWidth - (rightEdgeColumns[topRow] + 1) * 63) / 2;
				margin -= 62;
				if (margin > 0) {
					markerXs[markerEnd] = (short) ( markerPos + Math.abs( random.nextInt() ) % ( margin + 94 ) );
				} else {
					markerXs[markerEnd] = (short) ( markerPos + Math.abs( random.nextInt() ) % 94 );
				}
			}

			currentRow++;
			// A row spans (rightEdgeColumns+1)*63 pixels and leftX centres it. With width 240 and
			// rightEdgeColumns 2, leftX is 25.
			leftX = ( screenWidth - ( rightEdgeColumns[currentRow] + 1 ) * 63 ) / 2;
			// columnShift cancels the jump in row origin caused by incrementing currentRow, so
			// deltaX stays continuous across rows.
			columnShift = leftX - ( baseX + ( rowOffsets[currentRow] - rowOffsets[currentRow - 1] ) * 63 );
			rowEntered = true;
			// When the next row is offset in rowOffsets, the target x moves 63 pixels per unit of
			// difference.
			endX = rowOffsets[currentRow] == rowOffsets[currentRow + 1]
					? ( screenWidth - ( rightEdgeColumns[currentRow + 1] + 1 ) * 63 ) / 2
					: ( screenWidth - ( rightEdgeColumns[currentRow + 1] + 1 ) * 63 ) / 2 + (rowOffsets[currentRow] - rowOffsets[currentRow + 1]) * 63;
		}
		int deltaX;
		if (rowEntered) {
			// Moves the row from leftX toward endX as topRowY goes from -63 to 0. With leftX
			// 20, endX 83 and topRowY -21, step is 42*63/63 = 42.
			int step = (63 + topRowY) * (endX - leftX) / 63;
			baseX = leftX + step;
			deltaX = step + columnShift;
		} else {
			deltaX = leftX + (63 + topRowY) * (endX - leftX) / 63 - baseX;
			baseX += deltaX;
		}

		// the cursor follows the horizontal shift of the level
		cursorX += deltaX;

		if (markerCount > 0) {
			for (int i = markerStart;; i = 0) {
				for (;; i++) {
					markerXs[i] += deltaX;
					if (i == markerEnd)
						break;
					if (i >= markerYs.length - 1) {
						break;
					}
				}
				if (i == markerEnd)
					break;
			}
		}

		for (int i = 0; i < 7; i++) {
			if (minigameCloudTypes[i] == 3) {
				continue;
			}
			// Drift is deltaX plus sign(deltaX*speedY)*sign(speedY)*(|speedY|-routeSpeed)/2, so
			// clouds falling faster than the scene shift further. With deltaX 4, speedY 5 and
			// routeSpeed 3, the shift is 4 + 1 = 5. Every live slot needs a nonzero cloudFallSpeeds
			// (fall speed) here.
			minigameCloudX[i] += deltaX + deltaX * cloudFallSpeeds[i] / Math.max(1, Math.abs(deltaX*cloudFallSpeeds[i]) )
					 * ( cloudFallSpeeds[i] / Math.abs( cloudFallSpeeds[i] ) * ( Math.abs( cloudFallSpeeds[i] ) - routeSpeed ) / 2 );
		}

		rowsOnScreen = (short)( topRowY == 0 ? screenHeight / 63 : ( screenHeight - ( 63 + topRowY ) ) / 63 + 1 );
		if (( screenHeight - ( 63 + topRowY ) ) % 63 > 0) {
			rowsOnScreen++;
		}
		cursorX += dirDeltaX[direction];
		cursorY += dirDeltaY[direction];

		boolean clamped = false;
		// Leaving the top on the last row sets the exit state. The return skips clearing
		// frameDrawn.
		if (cursorY < 0) {
			if (lastRowReached) {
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

		boolean hitBoxValid = false;
		short hitWidth = 0, hitHeight = 0;
		int hitTopX = 0, hitTopY = 0;
		int xOffset;
		int yOffset = 0;
		short row = 0;
		int hintCellX;
		int hintCellY;
		if (( hintMode & 1 << 2 ) != 0) {
			hitBoxValid = true;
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
			yOffset = hitTopY - topRowY;
			row = (short)( yOffset / 63 );
			xOffset = hitTopX - ( baseX + ( rowOffsets[hintRow] - rowOffsets[currentRow] ) * 63 );
			short boxColumn = (short)( xOffset / 63 );
			if (direction % 2 == 1) {
				hintCellX = cursorX - ( baseX + ( rowOffsets[hintRow] - rowOffsets[currentRow] ) * 63 ) - boxColumn * 63;
				hintCellY = cursorY - topRowY;
			} else {
				hintCellX = xOffset - boxColumn * 63;
				hintCellY = yOffset;
			}

			int hitDirection = resolveHitDirection( lastCellIndex, hintCellX - ( hintColumn - boxColumn ) * 63, hintCellY - row * 63 - ( topRow - hintRow - row ) * 63, hitWidth, hitHeight );
			if (hitDirection == 8) {
				hintMode = 0;
			} else if (lastRowReached && clamped) {
				hintMode = (byte)( hintMode | 1 << 3 );
			}
		}
		// When bit 2 of hintMode is set and bit 3 is clear, spinDirection rotates through 0..7 instead of
		// responding to the keys.
		if (( hintMode & 0xc ) == 4) {
			if (( hintMode & 1 << 1 ) != 0) {
				spinDirection = spinDirection == 7 ? (short)0 : (short)( spinDirection + 1 );
			} else {
				spinDirection = spinDirection == 0 ? (short)7 : (short)( spinDirection - 1 );
			}
		} else if (( KeyMap.pressedKeys & 1 << 2 ) != 0) {
			// direction runs 0..7 and wraps. Even values are axis-aligned and odd values are
			// diagonal.
			direction = direction == 7 ? (byte)0 : (byte)( direction + 1 );
			hitBoxValid = false;
		} else if (( KeyMap.pressedKeys & 1 << 3 ) != 0) {
			direction = direction == 0 ? (byte)7 : (byte)( direction - 1 );
			hitBoxValid = false;
		}
		if (!hitBoxValid) {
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
			yOffset = hitTopY - topRowY;
			row = (short)( yOffset / 63 );
		}

		// Column index within the row under the hit box, after shifting by the rowOffsets
		// difference from the current column.
		xOffset = hitTopX - ( baseX + ( rowOffsets[topRow - row] - rowOffsets[currentRow] ) * 63 );
		short hitColumn = (short)( xOffset / 63 );
		int cellX;
		int cellY;
		if (direction % 2 == 1) {
			// diagonal
			cellX = cursorX - ( baseX + ( rowOffsets[topRow - row] - rowOffsets[currentRow] ) * 63 ) - hitColumn * 63;
			cellY = cursorY - topRowY;
		} else {
			cellX = xOffset - hitColumn * 63;
			cellY = yOffset;
		}
		cellY -= row * 63;
		boolean hintActive = ( hintMode & 1 << 2 ) != 0;
		effectCount = 0;
		short movedByRightCell = 0;
		// The hit box can overlap the cell to the right and the row below. Those cells are tried
		// only while the previous test returns true.
		if (adjustForCollision( row, hitColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight, clamped )) {
			if (cellX + hitWidth >= 63) {
				hitColumn++;
				cellX -= 63;
				if (adjustForCollision( row, hitColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight, clamped )) {
					cellX += 63;
					hitColumn--;
				} else {
					movedByRightCell = 1;
				}
			}
			if (movedByRightCell != 1 && cellY + hitHeight >= 63) {
				short nextRow = (short)( row + 1 );
				cellY -= 63;
				if (cellX < 0) {
					// Below a row that starts further left, a negative cellX maps to column 0 of
					// that row.
					if (rowOffsets[topRow - ( nextRow - 1 )] > rowOffsets[topRow - nextRow]) {
						hitColumn = 0;
						cellX += 63;
					}
				} else {
					hitColumn += rowOffsets[topRow - ( nextRow - 1 )] - rowOffsets[topRow - nextRow];
				}
				if (adjustForCollision( nextRow, hitColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight, clamped ) && cellX + hitWidth >= 63) {
					short nextColumn = (short)( hitColumn + 1 );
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
		yOffset = hitTopY - topRowY;

		short effectRow = (short)( yOffset / 63 );
		xOffset = hitTopX - ( baseX + ( rowOffsets[topRow - effectRow] - rowOffsets[currentRow] ) * 63 );
		short effectColumn = (short)( xOffset / 63 );
		if (direction % 2 == 1) {
			// diagonal
			cellX = cursorX - ( baseX + ( rowOffsets[topRow - effectRow] - rowOffsets[currentRow] ) * 63 ) - effectColumn * 63;
			cellY = cursorY - topRowY;
		} else {
			cellX = xOffset - effectColumn * 63;
			cellY = yOffset;
		}
		cellY -= effectRow * 63;
		// Applies effects to up to four cells touched by the hit box.
		applyCellEffect( effectRow, effectColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight );
		if (cellX + hitWidth >= 63) {
			effectColumn++;
			cellX -= 63;
			applyCellEffect( effectRow, effectColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight );
			cellX += 63;
			effectColumn--;
		}
		if (cellY + hitHeight >= 63) {
			effectRow += 1;
			cellY -= 63;
			if (cellX < 0) {
				if (rowOffsets[topRow - ( effectRow - 1 )] > rowOffsets[topRow - effectRow]) {
					effectColumn = 0;
					cellX += 63;
				}
			} else {
				effectColumn += rowOffsets[topRow - ( effectRow - 1 )] - rowOffsets[topRow - effectRow];
			}
			applyCellEffect( effectRow, effectColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight );
			if (cellX + hitWidth >= 63) {
				effectColumn++;
				cellX -= 63;
				applyCellEffect( effectRow, effectColumn, cellX, cellY, hitTopX, hitTopY, hitWidth, hitHeight );
			}
		}
		if (hintActive && effectCount > 0) {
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

		// Later frames do nothing until frameDrawn is set again.
		frameDrawn = 0;
		return;
	}

	private static void spawnEffect(byte side, int x, int y, short width, short height) {
		// Diagonal directions replace the box with a 30x30 one.
		switch (direction) {
		case 1:
		case 5:
			x = cursorX + 7;
			y = cursorY + 9;
			width = height = 30;
			break;
		case 3:
		case 7:
			x = cursorX + 6;
			y = cursorY + 10;
			width = height = 30;
			break;
		}

		// side 0, 1 and 7 place the effect to the right, 3, 4 and 5 to the left, and others
		// centred. random.nextInt()%2 adds -1..1 jitter.
		switch (side) {
		case 0:
		case 1:
		case 7:
			blockXs[effectCount] = (short)( x + width - 27 + random.nextInt() % 2 + 13 );
			break;
		case 3:
		case 4:
		case 5:
			blockXs[effectCount] = (short)( x + random.nextInt() % 2 - 13 );
			break;
		default:
			blockXs[effectCount] = (short)( x + ( width - 27 ) / 2 + random.nextInt() % 2 );
		}

		switch (side) {
		case 1:
		case 2:
		case 3:
			blockYs[effectCount] = (short)( y + random.nextInt() % 2 - 12 );
			break;
		case 5:
		case 6:
		case 7:
			blockYs[effectCount] = (short)( y + height - 25 + random.nextInt() % 2 + 12 );
			break;
		default:
			blockYs[effectCount] = (short)( y + ( height - 25 ) / 2 + random.nextInt() % 2 );
		}

		// effectCount is reset each frame, so blockXs and blockYs must hold every effect of one
		// frame. Each effect uses one bonusTime.
		effectCount++;
		bonusTime--;
	}

    private static void drawRoute(Graphics graphics) {
        int x;
        int y = topRowY;

        // Cycles 0..2 once per draw and picks one of three 42-px frames of the small damage
        // sprite.
        if ((damageFrame = (byte) (damageFrame + 1)) >= 3) {
            damageFrame = 0;
        }

        // Draws rowsOnScreen rows from topRow downward, each 63 px tall, starting at y =
        // topRowY. Anchor 20 is TOP|LEFT, so each drawImage offset selects a sheet region that
        // the preceding setClip cuts out.
        for (int idx = topRow; idx > topRow - rowsOnScreen; idx--) {

            // Row shift in cells relative to the current row. Every x on this row is baseX plus a
            // multiple of 63.
            int dx = rowOffsets[idx] - rowOffsets[currentRow];
            int rowBase = idx * rowStride;
            int rightX = baseX + (dx + rightEdgeColumns[idx]) * 63;
            int leftX;
            int clipX;

            // Flag bits 1 and 2 together mark a one-cell left edge. Otherwise the edge piece is
            // two cells wide and starts one cell further left, so the ground fill and the water
            // clip move by 63.
            if ((cellFlags[rowBase] & 3) == 3) {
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

            if ((cellFlags[rowBase] & 3) == 3) {
                graphics.setClip(leftX, y, 63, 63);
                graphics.drawImage(groundImage, leftX - 0, y - 126, 20);
            } else {
                graphics.setClip(leftX, y, 126, 63);
                if ((cellFlags[rowBase] & 1) == 1) {
                    graphics.drawImage(groundImage, leftX - 0, y - 189, 20);
                } else {
                    graphics.drawImage(groundImage, leftX - 63, y - 126, 20);
                }
            }

            int lastColumn = rightEdgeColumns[idx];
            // Ground fill on the right starts after the right edge piece, which is 63 or 126 px
            // wide depending on the same flag rule.
            int x3 = rightX + ((cellFlags[rowBase + lastColumn] & 3) == 3 ? 63 : 126);

            while (x3 < screenWidth) {
                graphics.setClip(x3, y, 63, 63);
                graphics.drawImage(groundImage, x3 - 126, y - 63, 20);
                x3 += 63;
            }

            if ((cellFlags[rowBase + lastColumn] & 3) == 3) {
                graphics.setClip(rightX, y, 63, 63);
                graphics.drawImage(groundImage, rightX - 0, y - 0, 20);
            } else {
                graphics.setClip(rightX, y, 126, 63);
                if ((cellFlags[rowBase + lastColumn] & 1) == 1) {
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

            for (int col = 0; col <= rightEdgeColumns[idx]; col++) {

                int cell = rowBase + col;
                // Only cells with flag 4 carry a damage sprite.
                if ((cellFlags[cell] & 4) == 0) {
                    continue;
                }

                // flag 8 picks the large damage sprite, otherwise the animated small one
                int u, v, w, h;
                if ((cellFlags[cell] & 8) == 0) {
                    w = 42;
                    h = 31;
                    u = 0 + damageFrame * 42;
                    v = 0;
                } else {
                    w = 46;
                    h = 36;
                    u = 0;
                    v = 31;
                }

                int spriteX = baseX + (dx + col) * 63;

                // Flags 16 and 32 centre or right-align the sprite in its 63-px cell, otherwise it
                // is left-aligned. For example, a 42-px sprite centred is shifted by (63-42)/2 =
                // 10. Flags 64 and 128 do the same vertically.
                if ((cellFlags[cell] & 16) != 0) {
                    spriteX += (63 - w) / 2;
                } else if ((cellFlags[cell] & 32) != 0) {
                    spriteX += 63 - w;
                }

                int spriteY = y;

                if ((cellFlags[cell] & 64) != 0) {
                    spriteY += (63 - h) / 2;
                } else if ((cellFlags[cell] & 128) != 0) {
                    spriteY += 63 - h;
                }

                graphics.setClip(spriteX, spriteY, w, h);
                graphics.drawImage(damageImage, spriteX - u, spriteY - v, 20);
            }

            y += 63;
        }

        // highlighted path cells, wrapping around the ring buffer
        if (markerCount > 0) {
            // Walks the ring buffer from markerStart to markerEnd inclusive, wrapping at the array
            // length. It is only entered when markerCount is positive.
            int marker = markerStart;
            while (true) {
                x = markerXs[marker];
                y = markerYs[marker];

                graphics.setClip(x, y, 62, 57);
                graphics.drawImage(groundImage, x - 127, y - 192, 20);

                if (marker == markerEnd) {
                    break;
                }
                marker++;
                if (marker >= markerYs.length) {
                    marker = 0;
                }
            }
        }

        if ((routeShipFrame = (short) (routeShipFrame + 1)) >= 3) {
            routeShipFrame = 0;
        }

        // cursor frame on a 6-column sheet of 42x42 cells
        int f =
            ((hintMode & 4 + 8) == 4) ? spinDirection : direction;
        // Each facing has three frames. For example, direction 3 and routeShipFrame 2 give f = 11,
        // which is sheet column 5, row 1.
        f = f * 3 + routeShipFrame;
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

        for (int effect = 0; effect < effectCount; effect++) {
            graphics.setClip(blockXs[effect],
                blockYs[effect],
                27,
                25);
            graphics.drawImage(damageImage,
                blockXs[effect] - 74,
                blockYs[effect] - 32,
                20);

        }

        // Slots of type 3 are empty. A cloud is drawn only while part of it overlaps the screen
        // horizontally.
        for (int slot = 0; slot < 7; slot++) {
            if (minigameCloudTypes[slot] != 3) {

                if (minigameCloudX[
                    slot] + cloudWidths[
                        minigameCloudTypes[slot]] >= 0 &&
                    minigameCloudX[slot] <
                        screenWidth
                ) {

                    graphics.setClip(minigameCloudX[
                        slot],
                        minigameCloudY[
                            slot],
                        cloudWidths[
                            minigameCloudTypes[slot]],
                        cloudHeights[
                            minigameCloudTypes[slot]]);
                    graphics.drawImage(cloudsImage,
                        minigameCloudX[
                            slot] - spriteOffsetX[
                                minigameCloudTypes[slot]],
                        minigameCloudY[
                            slot] - spriteOffsetY[
                                minigameCloudTypes[slot]],
                        20);
                }
            }
        }

        graphics.setClip(5, 3, 34, 39);
        graphics.drawImage(damageImage, -124, 3, 20);
        GraphicsUtil.setColor(graphics, 56320);
        // The bar fills up to 28 px. For example, bonusTime 50 with maxBonusTime 100 gives 14
        // px. maxBonusTime must be nonzero.
        GraphicsUtil.drawBar(graphics, 9, 35, (bonusTime * 28)
            / maxBonusTime, 4);

        x = (screenWidth - 1) - 16;
        y = (screenHeight - 210) / 2;

        // The slider track is 210 px tall, vertically centred, with its right edge one pixel
        // inside the screen.
        final int sliderHeight = 210;

        graphics.setClip(x, y, 16, sliderHeight);
        graphics.drawImage(progressArrowImage, x, y, 0);

        // progress slider handle
        int handleOffset = sliderHeight * (topRow - firstTopRow) /
            ((cellCount - 1) -
                firstTopRow) + 7;

        // Adds the sub-row scroll, with topRowY in pixels spread over 63 px per row.
        int scrollShift = sliderHeight *
            topRowY / (63 * ((cellCount - 1) - firstTopRow));
        y += (sliderHeight - handleOffset) - scrollShift;

        graphics.setClip(x, y, 16, 15);
        // The handle graphic is stored below the 210-px track in the same image.
        graphics.drawImage(progressArrowImage, x - 0, y - sliderHeight, 0);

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
        frameDrawn = 1;
    }

    private static void drawLevelDialog(final Graphics graphics) {
        final int y;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setBold(true);

        final int start;

        if (gameMode == 1) {
            // Only mode 1 shows the level title, which pushes the text block up by one line.
            start =
                (screenHeight / 2) - 44 -
                    GraphicsUtil.lineHeight(null);

            GraphicsUtil.drawString(
                graphics,
                TextResources.getString("level") + " " +
                    level,
                screenWidth / 2,
                start,
                5);

            y = start +
                (GraphicsUtil.lineHeight(null) + 11);
        } else {
            y = (screenHeight / 2) - 33;
        }

        GraphicsUtil.drawString(
            graphics,
            TextResources.getString("bpo"),
            screenWidth / 2,
            y,
            5);

        final int bonusY =
            y + (GraphicsUtil.lineHeight(null) + 11);

        GraphicsUtil.setBold(false);

        // The bonus line is hidden only when bonusPhase is 1 and no bonus is pending.
        if (pendingBonus > 0 || bonusPhase != 1) {
            drawNumber(
                graphics,
                0,
                bonusY,
                screenWidth,
                pendingBonus);
        }

        if (bonusPhase == 1) {
            final int scoreY =
                bonusY + 0x16;
            int digits = 0;
            int power = 1;
            final int iconX;
            int total = score + pendingBonus;
            // digit count of the total, at least one
            for (; total / power != 0; power *= 10) {
                digits++;
            }
            if (digits < 1) {
                digits = 1;
            }
            // Centres an icon (20 px), an 8-px gap, the 8-px-per-digit number, another gap and a
            // second icon. For example, width 240 and 3 digits give a left icon at 80, digits from 108
            // to 132, and a right icon at 140.
            iconX =
                ((screenWidth - 8 * digits) / 2) - 0x14 -
                    8;
            graphics.setClip(iconX,
                scoreY - 4, 20, 20);
            graphics.drawImage(numbersImage,
                iconX - 86,
                (scoreY - 4) - 0, 0);
            graphics
                .setClip(
                    iconX +
                        (0x14 + 8 * (digits + 2)),
                    scoreY - 4, 20, 20);
            graphics.drawImage(numbersImage,
                iconX +
                    (0x14 + 8 * (digits + 2)) -
                    86,
                (scoreY - 4) - 0, 0);
            drawNumber(graphics,
                0,
                scoreY,
                screenWidth,
                score);
        }
    }

    /**
     * Drops only menu and dialog images so they can be collected. Ground, water, cursor, damage
     * and slider images stay loaded.
     */
    private static void releaseSubmenuImages() {
        submenuIconsImage = null;
        playerIslandsImage = null;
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
    private static void loadSubmenuImages() {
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
                playerIslandsImage = GraphicsUtil.loadImage("/world_island"
                    + playerLeaders[0]);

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



    /**
     * Switches the board to submenu state and resets all selection flags. It also sets up the
     * per-submenu grid (maxPos, rowDivisor, colDivisor, defaultIndex) and the defaults snapshot. States
     * without a case here keep the grid values left by the previous submenu.
     */
    private static void enterState(short state) {
        menuState = state;
        delay = 25;
        tooltipActive = 1;
        tooltipText = null;
        phase = 5;
        loadSubmenuImages();
        baseScore = baseValues[0];
        percent = 0;
        actionX = 0;
        actionY = 0;
        redrawFlag = 0;
        changedFlag = 0;
        confirmed = 0;
        cancelFocus = 0;
        confirmFocus = 1;
        leftSelected = 1;
        rightSelected = 0;
        activeFlag = 1;
        needsRedraw = false;
        buttonRowEntered = 0;
        buttonRowFocused = 0;
        active = 1;
        defaultIndex = 0;
        // Horizontal anchor near the right edge, 52 pixels in from it. With screenWidth 240 and
        // originX 0 it is 240 - 52 = 188.
        anchorX = (short)(screenWidth - (originX + 27 + 23 + 2));
        // Vertical anchor, 39 pixels up from the bottom. paintState draws the backdrop at this
        // same y, screenHeight - (originY + 14 + 23 + 2).
        anchorY = (short)(screenHeight - (originY + 14 + 23 + 2));
        // each submenu shows its help text once, tracked by a bit in hintIndex
        switch (menuState) {
            case 0:
                if (helpEnabled == 1 && (hintIndex & 1) == 0) {
                    helpPending = 1;
                    helpFlag = 1;
                    helpText = TextResources.getString("submenu_help0");
                }
                leftSelected = 0;
                maxPos = 2;
                focusColumn = 2;
                rowDivisor = 3;
                colDivisor = 5;
                defaults = null;
                defaultIndex = 1;
                // defaults is null while this pause runs. Any read of it in that time sees null
                // rather than the previous submenu's values.
                sleepBriefly();
                defaults = new short[] { 0, 0 };
                // For moveType 11 or 9 on a cell without bit 2, every level but one moves to the
                // cell at capitalCells[0]. With levels 5 here and 3 there, the result is 1 and 7.
                if ((moveType == 11 || moveType == 9) && (mapCellFlags[currentCell] & 2) == 0 && levels[currentCell] > 1) {
                    levels[capitalCells[0]] += levels[currentCell] - 1;
                    levels[currentCell] = 1;
                }
                // This runs after the transfer, so a cell just left at 1 is raised to minValue
                // when minValue is larger. The cell at capitalCells[0] keeps what it received.
                if (levels[currentCell] < minValue) {
                    levels[currentCell] = minValue;
                }
                // defaults captures the values after the transfer and the clamp, not the values on
                // entry.
                defaults[0] = levels[capitalCells[0]];
                defaults[1] = levels[currentCell];
                break;
            case 1:
                if (helpEnabled == 1 && (hintIndex & 2) == 0) {
                    helpPending = 1;
                    helpFlag = 2;
                    helpText = TextResources.getString("submenu_help1");
                }
                counts = new short[] { 0, 0, 0 };
                maxPos = 3;
                focusColumn = 2;
                rowDivisor = 4;
                colDivisor = 5;
                defaultIndex = 1;
                defaults = null;
                sleepBriefly();
                defaults = new short[] { 0, 0 };
                defaults[0] = levels[currentCell];
                defaults[1] = reserve;
                break;
            case 2:
                if (helpEnabled == 1 && (hintIndex & 4) == 0) {
                    helpPending = 1;
                    helpFlag = 4;
                    helpText = TextResources.getString("submenu_help2");
                }
                defaultIndex = 1;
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
                    if (helpEnabled == 1 && (hintIndex & 8) == 0) {
                        helpPending = 1;
                        helpFlag = 8;
                        helpText = TextResources.getString("submenu_help3");
                    }
                } else {
                    autoFlag = 0;
                    if (helpEnabled == 1 && (hintIndex & 0x10) == 0) {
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
                defaultIndex = 1;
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
                if (helpEnabled == 1 && (hintIndex & 0x40) == 0) {
                    helpPending = 1;
                    helpFlag = 64;
                    helpText = TextResources.getString("submenu_help6");
                }
                // moveType takes the current animPhase on entry, so the same transfer check in case 0
                // depends on it.
                moveType = animPhase;
                rowDivisor = 7;
                maxPos = 6;
                defaultIndex = 1;
                focusColumn = -1;
                colDivisor = 4;
                buttonRowFocused = 1;
                buttonRowEntered = 1;
                break;
            case 7:
                if (helpEnabled == 1 && (hintIndex & 0x80) == 0) {
                    helpPending = 1;
                    helpFlag = 128;
                    helpText = TextResources.getString("submenu_help7");
                }
                maxPos = 2;
                focusColumn = 2;
                rowDivisor = 3;
                colDivisor = 5;
                defaultIndex = 1;
                // The entry balance is kept in nextPos before cases 2 and 3 reset balance to 0.
                // Case 4 reads balance as its coinTotal.
                nextPos = balance;
                switch (minigameType) {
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
                        // level / 2 is an integer division done first. With level 20, reservePrice 3
                        // and maxPercent 50 this gives 10 * 3 / 50 = 0, and max raises it to 1.
                        coinTotal = Math.max(1, levels[currentCell] / 2 * reservePrice / (100 - maxPercent));
                        balance = 0;
                        break;
                    }
                    case 3: {
                        // There is no cap here, unlike case 2. With level 30 and attackStrength 10 it
                        // is 3000 / 50 = 60. With costScale 4, coinTotal below is 20 * 4 / 40 = 2.
                        maxPercent = (short)(levels[currentCell] * 100 / (levels[currentCell] + attackStrength * 2));
                        coinTotal = attackStrength * 2 * costScale / (100 - maxPercent);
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
                if (helpEnabled == 1 && (hintIndex & 0x100) == 0) {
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
                if (helpEnabled == 1 && (hintIndex & 0x400) == 0) {
                    helpPending = 1;
                    helpFlag = 1024;
                    helpText = TextResources.getString("submenu_help10");
                }
                // The first two branches give the same result, so the marker is set whenever bit 4
                // is clear and the type is not 5. Otherwise a clear bit 2 sets rightSelected, and
                // with neither available the selection is hidden. These match the two items
                // paintState draws for this state.
                if ((mapCellFlags[currentCell] & 2) != 0 && (mapCellFlags[currentCell] & 4) == 0 && cellTypes[currentCell] != 5) {
                    rightSelected = 0;
                    leftSelected = 1;
                } else if ((mapCellFlags[currentCell] & 2) == 0 && (mapCellFlags[currentCell] & 4) == 0 && cellTypes[currentCell] != 5) {
                    rightSelected = 0;
                    leftSelected = 1;
                } else if ((mapCellFlags[currentCell] & 2) == 0) {
                    rightSelected = 1;
                    leftSelected = 0;
                } else {
                    rightSelected = 0;
                    leftSelected = 0;
                    buttonRowFocused = 1;
                }
                maxPos = 5;
                defaultIndex = 3;
                focusColumn = -1;
                rowDivisor = 6;
                colDivisor = 5;
                changedFlag = 1;
                break;
            case 10:
                if (helpEnabled == 1 && (hintIndex & 0x400) == 0) {
                    helpPending = 1;
                    helpFlag = 1024;
                    helpText = TextResources.getString("submenu_help10");
                }
                // Unlike case 9, the marker here also needs bit 2 set. A clear bit 2 always takes
                // the rightSelected branch.
                if ((mapCellFlags[currentCell] & 2) != 0 && (mapCellFlags[currentCell] & 4) == 0 && cellTypes[currentCell] != 5) {
                    rightSelected = 0;
                    leftSelected = 1;
                } else if ((mapCellFlags[currentCell] & 2) == 0) {
                    rightSelected = 1;
                    leftSelected = 0;
                } else {
                    rightSelected = 0;
                    leftSelected = 0;
                    buttonRowFocused = 1;
                }
                maxPos = 4;
                defaultIndex = 3;
                focusColumn = -1;
                rowDivisor = 6;
                colDivisor = 5;
                changedFlag = 1;
                break;
            case 11:
                if (helpEnabled == 1 && (hintIndex & 0x800) == 0) {
                    helpPending = 1;
                    helpFlag = 2048;
                    helpText = TextResources.getString("submenu_help11");
                }
                defaultIndex = 1;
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
                lastPageShown = 0;
                // The bottom edge of the 221-pixel panel that starts at middleY.
                endTextY = originY + 27 + 221;
                finishFlag = 1;
                footerMode = 0;
                aiDelay = 14;
                // final score, capped at nine digits
                pendingBonus = (bonusDisabled == 1) ? 0 : ((civLevels[0] * 4000 + campaignScore + bonusScore * 5 + battleWinCount * 150 + tradeWinCount * 150 + minigameWinCount * 100) / (turnCount + lossCount));
                if (pendingBonus > 999999999) {
                    pendingBonus = 999999999;
                }
                hasSavedTurn = 0;
                break;
        }
        // The focus starts on the row given by defaultIndex, and previousFocusRow keeps that starting row.
        focusRow = defaultIndex;
        previousFocusRow = focusRow;
        // The 188 by 221 panel is split into colDivisor columns and rowDivisor rows with integer
        // division. Five columns are 37 wide, and seven rows are 31 high.
        cellWidth = (short)(188 / colDivisor);
        cellHeight = (short)(221 / rowDivisor);
        middleY = (short)(originY + 27);
        // The subtraction binds before the shift, so this is (screenWidth - 240) / 2. A width of
        // 320 gives 40. A width of 176 gives -32, because >> keeps the sign.
        centerX = (short)(screenWidth - 240 >> 1);
        GameState.dirty = true;
    }
    
    /**
     * Draws the current submenu for menuState. States with no case here still get the backdrop,
     * the overlay and the tooltip below.
     */
    private static void paintState(Graphics graphics) {
        switch (menuState) {
            case 0: {
                drawSprite(graphics, playerIslandsImage, (short)0, (short)0, (short)0, (short)0, (short)40, (short)25, (short)2, (short)0, (short)0);
                drawSprite(graphics, submenuIconsImage, (short)2, (short)0, (short)38, (short)83, (short)35, (short)35, (short)1, (short)0, (short)0);
                drawItemSprite(graphics, (byte)0);
                drawSprite(graphics, submenuIconsImage, (short)0, (short)1, (short)0, (short)0, (short)26, (short)23, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)1, (short)1, levels[capitalCells[0]], (short)1, numbersImage);
                drawSprite(graphics, submenuIconsImage, (short)4, (short)1, (short)0, (short)0, (short)26, (short)23, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)3, (short)1, levels[currentCell], (short)1, numbersImage);
                break;
            }
            case 1: {
                drawItemSprite(graphics, (byte)1);
                drawSprite(graphics, numbersImage, (short)1, (short)1, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)0, (short)1, costScale, (short)4, numbersImage);
                drawSprite(graphics, numbersImage, (short)1, (short)2, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                drawNumber(graphics, (short)0, (short)2, reservePrice, (short)4, numbersImage);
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
                for (int i = 0; i < 5; ++i) {
                    activeFlag = costs[civLevels[0] * 5 + i] > bonuses[i] ? (byte)0 : (byte)1;
                }
                int firstSrcX = 0;
                int lastSrcX = 0;
                int lastSrcY = 0;
                // civLevels[0] picks the tile in buildingsImage. Values 0 to 2 step across the
                // first row in 43-pixel steps, and value 3 uses the second row, 37 down.
                switch (civLevels[0]) {
                    case 0: {
                        firstSrcX = 0;
                        lastSrcX = 43;
                        lastSrcY = 0;
                        break;
                    }
                    case 1: {
                        firstSrcX = 43;
                        lastSrcX = 86;
                        lastSrcY = 0;
                        break;
                    }
                    case 2: {
                        firstSrcX = 86;
                        lastSrcX = 129;
                        lastSrcY = 0;
                        break;
                    }
                    case 3: {
                        lastSrcX = 0;
                        firstSrcX = 129;
                        lastSrcY = 37;
                        break;
                    }
                }
                // Three tiles sit side by side at tileY: 43, then 26, then 43 wide.
                short tileY = (short)(originY + 27);
                short firstX = (short)(originX + 27 + 38);
                short middleX = (short)(firstX + 43);
                short lastX = (short)(middleX + 26);
                // Each image is clipped to one tile and shifted by the tile's offset so only that
                // tile shows. The clip is reset to the full screen after each one so later drawing
                // is not cropped.
                graphics.setClip(firstX, tileY, 43, 37);
                graphics.drawImage(buildingsImage, firstX - firstSrcX, tileY - 0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setClip(middleX, tileY, 26, 23);
                graphics.drawImage(submenuIconsImage, middleX - 26, tileY - 58, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setClip(lastX, tileY, 43, 37);
                graphics.drawImage(buildingsImage, lastX - lastSrcX, tileY - lastSrcY, 0);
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
                if ((mapCellFlags[currentCell] & 2) == 0) {
                    drawSprite(graphics, buildingsImage, (short)3, (short)2, (short)43, (short)37, (short)12, (short)37, (short)1, (short)0, (short)0);
                    drawSprite(graphics, numbersImage, (short)4, (short)3, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                    drawNumber(graphics, (short)3, (short)3, fortCost, (short)1, numbersImage);
                }
                if ((mapCellFlags[currentCell] & 4) == 0 && cellTypes[currentCell] != 5) {
                    drawSprite(graphics, buildingsImage, (short)1, (short)2, (short)55, (short)37, (short)40, (short)37, (short)1, (short)0, (short)0);
                    drawSprite(graphics, numbersImage, (short)1, (short)3, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                    drawNumber(graphics, (short)0, (short)3, facilityCost, (short)1, numbersImage);
                }
                drawEntryRow(graphics, (short)0, -1);
                break;
            }
            case 10: {
                GraphicsUtil.setColor(graphics, 0);
                if ((mapCellFlags[currentCell] & 2) == 0) {
                    drawSprite(graphics, buildingsImage, (short)3, (short)2, (short)43, (short)37, (short)12, (short)37, (short)1, (short)0, (short)0);
                    drawSprite(graphics, numbersImage, (short)4, (short)3, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                    drawNumber(graphics, (short)3, (short)3, fortCost, (short)1, numbersImage);
                }
                if ((mapCellFlags[currentCell] & 4) == 0 && cellTypes[currentCell] != 5) {
                    drawSprite(graphics, buildingsImage, (short)1, (short)2, (short)55, (short)37, (short)40, (short)37, (short)1, (short)0, (short)0);
                    drawSprite(graphics, numbersImage, (short)1, (short)3, (short)86, (short)0, (short)20, (short)20, (short)1, (short)0, (short)0);
                    drawNumber(graphics, (short)0, (short)3, facilityCost, (short)1, numbersImage);
                }
                drawEntryRow(graphics, (short)0, -1);
                break;
            }
            case 11: {
                int iconWidth = 0;
                int iconHeight = 0;
                int iconX = 0;
                int iconY = 0;
                // The four values differ only in iconX. Any other minigameType leaves all four at
                // zero.
                switch (minigameType) {
                    case 1: {
                        iconWidth = 35;
                        iconHeight = 35;
                        iconX = 70;
                        iconY = 23;
                        break;
                    }
                    case 2: {
                        iconWidth = 35;
                        iconHeight = 35;
                        iconX = 35;
                        iconY = 23;
                        break;
                    }
                    case 3: {
                        iconWidth = 35;
                        iconHeight = 35;
                        iconX = 140;
                        iconY = 23;
                        break;
                    }
                    case 4: {
                        iconWidth = 35;
                        iconHeight = 35;
                        iconX = 105;
                        iconY = 23;
                        break;
                    }
                }
                // Only minigameType 3 shows text, built from the text resource with attackStrength
                // appended. Text mode is switched on just for this block and off again.
                if (minigameType == 3) {
                    GraphicsUtil.setBold(true);
                    menu.clear();
                    final String defenderText = TextResources.getString("submenu_defender_text");
                    menu.setText(new StringBuffer().append(defenderText).append(attackStrength).toString());
                    // The bounds cover the first row of the panel, with the width reduced by 7.
                    menu.setBounds(originX + 27, originY + 27, originX + 27 + 188 - 7, originY + 27 + cellHeight, 0);
                    GraphicsUtil.setColor(graphics, 0);
                    menu.paint(graphics, true, true);
                    GraphicsUtil.setBold(false);
                }
                drawSprite(graphics, submenuIconsImage, (short)1, (short)1, (short)73, (short)81, (short)26, (short)26, (short)1, (short)0, (short)0);
                drawSprite(graphics, submenuIconsImage, (short)3, (short)1, (short)iconX, (short)iconY, (short)iconWidth, (short)iconHeight, (short)1, (short)0, (short)0);
                if (buttonRowFocused == 0) {
                    short rowY = (short)(originY + 27 + cellHeight * 1);
                    GraphicsUtil.setColor(graphics, 4660494);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (leftSelected == 1) {
                        short columnX = (short)(originX + 27 + cellWidth * 1);
                        // Centers a 26-high frame in row 1. With cellHeight 73 the frame starts 36
                        // - 13 = 23 pixels into the row.
                        GraphicsUtil.drawRect(graphics, columnX, rowY + ((cellHeight >> 1) - 13 - 0), cellWidth, 26);
                        // The overlay is drawn inside the frame with a 1-pixel inset, so the frame
                        // border stays visible.
                        if (minigameType == 1 && checkThreshold(activeSlot) == 0) {
                            graphics.setClip(columnX + 1, rowY + ((cellHeight >> 1) - 13) + 1, cellWidth - 1, 25);
                            graphics.drawImage(overlayImage, columnX, rowY + ((cellHeight >> 1) - 13), 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // Leaving here skips the column-3 frame below. Only one of the two frames
                        // is drawn.
                        break;
                    }
                    GraphicsUtil.drawRect(graphics, (short)(originX + 27 + cellWidth * 3 - 0), rowY + ((cellHeight >> 1) - 17), 36, 35);
                    break;
                }
                break;
            }
            case 14: {
                drawResultScreen(graphics, finishFlag);
                // The result screen leaves text mode on when it returns.
                GraphicsUtil.setBold(true);
                break;
            }
        }
        // Every state except the result screen gets the bottom-left backdrop and the state
        // overlay.
        if (menuState != 14) {
            drawBackdrop(graphics, (short)(originX + 27 + 2), (short)(screenHeight - (originY + 14 + 23 + 2)), (short)26, (short)23);
            drawStateOverlay(graphics);
        }
        // Drawn last in every state, so the tooltip sits above everything else.
        drawTooltip(graphics);
    }

    /**
     * Static-only painter for the submenu book screen; all state sits in static fields, and cells are
     * laid out on a grid offset 27 px from originX and originY.
     */

  private static void drawSubmenuTitle(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    GraphicsUtil.setColor(graphics, 13813399);
    GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
    // The book is centred; the shift applies to the difference, so a 240 wide screen and a 200
    // wide book give x = 20. Every erase below redraws this same image under a cell-sized clip.
    GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
    paintState(graphics);
    // A full repaint wipes the content, so one of these flags is raised to make the same paintMenu
    // pass draw it again: changedFlag when no column has focus, redrawFlag for the arrows
    // otherwise.
    if (focusColumn == -1) {
      changedFlag = 1;
    }
    else {
      redrawFlag = 1;
    }
    // An open message gets helpPending so the dialog is painted again over the freshly cleared
    // screen at the end of paintMenu.
    if (messageShown == 1) helpPending = 1;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    GraphicsUtil.setBold(true);
    switch (menuState) {
    case 0: 
      // The title is centred horizontally; with a 320 px tall screen its y is (320 - 260) / 2 + 8
      // = 38.
      GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_army_movement"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      break;
    case 1: 
      GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_recruit_army"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      break;
    case 2: 
      GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_buy_sell_resources"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      break;
    case 3: 
      GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_buy_resources"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      break;
    case 4: 
      GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_sell_resources"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      break;
    case 6: 
      GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_civilization_level"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      break;
    case 7: 
      GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_minigames_automatic"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      break;
    case 8: 
      GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_minigames_manual"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      break;
    case 9: 
      GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_building_selection_new_island"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      break;
    case 10: 
      GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_building_selection"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      break;
    case 11: 
      // For case 11, an minigameType outside 1 to 4 draws no title.
      switch (minigameType) {
      case 1: 
        GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_minigame_mode_selection_build"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
        break;
      case 2: 
        GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_minigame_mode_selection_conquer"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
        break;
      case 3: 
        GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_minigame_mode_selection_defender"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
        break;
      case 4: 
        GraphicsUtil.drawString(graphics, TextResources.getString("title_submenu_minigame_mode_selection_trade"), screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      }
    }
    // Restores the normal font for everything drawn after the title.
    GraphicsUtil.setBold(false);
  }
  /**
   * Draws only what the flags mark as changed, clearing each flag it consumes; a full redraw first
   * repaints background and title. Always returns true.
   */
  private static boolean paintMenu(Graphics graphics, boolean fullRedraw)
  {
    if (fullRedraw) {
      drawSubmenuTitle(graphics);
    }
    if (buttonRowEntered == 1) {
      if ((previousFocusRow != focusRow) && (focusColumn > -1)) {
        // Cell (col, row) starts at originX + 27 + cellWidth * col and originY + 27 + cellHeight *
        // row. The old row is erased only if the focus moved, and only in the focused column.
        graphics.setClip((short)(originX + 9 + 18 + cellWidth * focusColumn), (short)(originY + 9 + 18 + cellHeight * previousFocusRow), cellWidth, cellHeight);
        GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }
      changedFlag = 1;
      buttonRowEntered = 0;
    } else if (((actionX == 1) || (actionY == 1) || (redrawFlag == 1)) && (focusColumn > -1) && (buttonRowFocused == 0)) {
      // cellWidth - 36 - -2 >> 1 groups as (cellWidth - 34) >> 1 because shift binds looser than
      // subtraction; with cellWidth 40 the offset is (6 >> 1) + 4 = 7.
      short arrowOffset = (short)((cellWidth - 36 - -2 >> 1) + 4);
      // The old row is erased before the new cell is redrawn, so the previous arrows never stay on
      // screen after a row change.
      if (previousFocusRow != focusRow) {
        graphics.setClip((short)(originX + 9 + 18 + cellWidth * focusColumn), (short)(originY + 9 + 18 + cellHeight * previousFocusRow), cellWidth, cellHeight);
        GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }
      graphics.setClip((short)(originX + 9 + 18 + cellWidth * focusColumn), (short)(originY + 9 + 18 + cellHeight * focusRow), cellWidth, cellHeight);
      GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (actionX == 1) {
        drawSprite(graphics, submenuIconsImage, focusColumn, focusRow, (short)20, (short)101, (short)18, (short)19, (short)1, (short)(1 - arrowOffset), (short)1);
        drawSprite(graphics, submenuIconsImage, focusColumn, focusRow, (short)1, (short)101, (short)18, (short)19, (short)1, (short)(16 - arrowOffset), (short)0);
      } else if (actionY == 1) {
        drawSprite(graphics, submenuIconsImage, focusColumn, focusRow, (short)1, (short)101, (short)19, (short)19, (short)1, (short)(17 - arrowOffset), (short)1);
        drawSprite(graphics, submenuIconsImage, focusColumn, focusRow, (short)20, (short)101, (short)18, (short)19, (short)1, (short)-arrowOffset, (short)0);
      }
      else {
        drawSprite(graphics, submenuIconsImage, focusColumn, focusRow, (short)20, (short)101, (short)18, (short)19, (short)1, (short)-arrowOffset, (short)0);
        drawSprite(graphics, submenuIconsImage, focusColumn, focusRow, (short)1, (short)101, (short)18, (short)19, (short)1, (short)(16 - arrowOffset), (short)0);
        redrawFlag = 0;
      }
    }
    // State content is skipped while a message or pending help dialog is up, so it cannot paint
    // over the dialog.
    if (messageShown == 0 && helpPending == 0) {
      switch (menuState) {
      case 0: 
        // activeFlag is 1 only when the current cell's level reaches minValue. capitalCells[0] and
        // currentCell must both be valid indexes into levels.
        activeFlag = (levels[currentCell] < minValue ? (byte)0 : (byte)1);
        if ((actionX == 1) || (actionY == 1)) {
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 1), (short)(originY + 9 + 18 + cellHeight * 1), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 3), (short)(originY + 9 + 18 + cellHeight * 1), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          drawNumber(graphics, (short)1, (short)1, levels[capitalCells[0]], (short)1, numbersImage);
          drawNumber(graphics, (short)3, (short)1, levels[currentCell], (short)1, numbersImage);
        }
        break;
      case 1: 
        if ((actionX == 1) || (actionY == 1)) {
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 3), (short)(originY + 9 + 18 + cellHeight * 1), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 3), (short)(originY + 9 + 18 + cellHeight * 2), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          drawNumber(graphics, (short)3, (short)1, levels[currentCell], (short)1, numbersImage);
          drawNumber(graphics, (short)3, (short)2, reserve, (short)1, numbersImage);
          drawEntryRow(graphics, (short)0, -1);
        }
        break;
      case 2: 
        if ((actionX == 1) || (actionY == 1) || (confirmed == 1) || (changedFlag == 1)) {
          // The clip starts at bookHeight + 27 without originY, so everything from that line down
          // is filled and the book redrawn before the icons.
          graphics.setClip(0, bookHeight + 9 + 18, screenWidth, screenHeight);
          GraphicsUtil.setColor(graphics, 13813399);
          GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          if (buttonRowFocused == 0) {
            short rowY = (short)(originY + 9 + 18 + cellHeight * focusRow);
            short columnX = (short)(originX + 9 + 18 + cellWidth * 1);
            GraphicsUtil.setColor(graphics, 4660494);
            // The highlight spans three cells from column 1 and is 30 px tall, centred on the
            // focused row.
            GraphicsUtil.drawRect(graphics, (short)(columnX - 1), rowY + (cellHeight >> 1) - 15, cellWidth * 3, 30);
          }
          drawSprite(graphics, numbersImage, (short)1, (short)2, (short)86, (short)0, (short)20, (short)20, (short)2, (short)0, (short)0);
          drawSprite(graphics, submenuIconsImage, (short)2, (short)2, (short)26, (short)58, (short)26, (short)23, (short)2, (short)0, (short)0);
          drawSprite(graphics, submenuIconsImage, (short)3, (short)2, (short)91, (short)58, (short)26, (short)23, (short)2, (short)0, (short)0);
          drawSprite(graphics, submenuIconsImage, (short)1, (short)1, (short)91, (short)58, (short)26, (short)23, (short)2, (short)0, (short)0);
          drawSprite(graphics, submenuIconsImage, (short)2, (short)1, (short)26, (short)58, (short)26, (short)23, (short)2, (short)0, (short)0);
          drawSprite(graphics, numbersImage, (short)3, (short)1, (short)86, (short)0, (short)20, (short)20, (short)2, (short)0, (short)0);
          changedFlag = 0;
          confirmed = 0;
          // repaintPending records that this pass drew new state content.
          repaintPending = 1;
        }
        break;
      case 3: 
      case 4: 
        // activeFlag follows bonusStep: 0 turns it off, positive turns it on, a negative step
        // leaves it as it was.
        if ((bonusStep == 0) && (activeFlag == 1)) activeFlag = 0; else if ((bonusStep > 0) && (activeFlag == 0)) activeFlag = 1;
        if ((confirmed == 1) || (actionX == 1) || (actionY == 1)) {
          drawEntryRow(graphics, (short)0, bonusStep);
          // Rows 1 to maxPos - 1 are erased in columns 0, 3 and 4; row 0 is redrawn by
          // drawEntryRow. With maxPos of 1 or less nothing is erased. setClip replaces the clip,
          // so consecutive calls need no reset between them.
          for (int i = 1; i < maxPos; i++) {
            graphics.setClip((short)(originX + 9 + 18 + cellWidth * 0), (short)(originY + 9 + 18 + cellHeight * i), cellWidth, cellHeight);
            GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
            graphics.setClip((short)(originX + 9 + 18 + cellWidth * 3), (short)(originY + 9 + 18 + cellHeight * i), cellWidth, cellHeight);
            GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          }
          for (int i = 1; i < maxPos; i++) {
            graphics.setClip((short)(originX + 9 + 18 + cellWidth * 4), (short)(originY + 9 + 18 + cellHeight * i), cellWidth, cellHeight);
            GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
          }
          drawProgressBars(graphics);
          confirmed = 0;
          changedFlag = 0;
          repaintPending = 1;
        }
        break;
      case 6: 
        if (changedFlag == 1) {
          // The clip starts at least 37 px below the first row's top, even when cellHeight is
          // smaller; cellHeight 30 gives originY + 64.
          graphics.setClip(0, (short)(originY + 9 + 18 + Math.max(cellHeight, 37)), screenWidth, screenHeight);
          GraphicsUtil.setColor(graphics, 13813399);
          GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          drawSlotRow(graphics);
          changedFlag = 0;
          repaintPending = 1;
        }
        break;
      case 7: 
        // Confirm and cancel focus are both cleared while focusRow is at most maxPos - defaultIndex.
        if (focusRow <= maxPos - defaultIndex) {
          cancelFocus = 0;
          confirmFocus = 0;
        }
        if ((actionX == 1) || (actionY == 1)) {
          // number of decimal digits in the balance, at least one
          short digits = 0;
          for (int remaining = balance; remaining > 0; remaining /= 10)
            digits++;
          if (digits == 0)
            digits++;
          // At 8 px per digit plus 1, a number wider than one cell gets a wider erase clip: 5
          // digits need 41 px, more than a 40 px cell.
          if (8 * digits + 1 > cellWidth) {
            graphics.setClip((short)(originX + 9 + 18 + cellWidth * 0), (short)(originY + 9 + 18 + cellHeight * 0), 8 * digits + 1, cellHeight);
            GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
          } else {
            graphics.setClip((short)(originX + 9 + 18 + cellWidth * 0), (short)(originY + 9 + 18 + cellHeight * 0), cellWidth, cellHeight);
            GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
          }
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 1), (short)(originY + 9 + 18 + cellHeight * 1), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 3), (short)(originY + 9 + 18 + cellHeight * 1), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 3), (short)(originY + 9 + 18 + cellHeight * 1), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          drawNumber(graphics, (short)0, (short)0, balance, (short)1, numbersImage);
          drawStateOverlay(graphics);
          drawEntryRow(graphics, (short)0, -1);
        }
        break;
      case 8: 
        if ((actionX == 1) || (actionY == 1)) {
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 1), (short)(originY + 9 + 18 + cellHeight * 0), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 3), (short)(originY + 9 + 18 + cellHeight * 0), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          drawNumber(graphics, (short)3, (short)0, bonusValue, (short)1, numbersImage);
          drawNumber(graphics, (short)1, (short)0, reserve, (short)1, numbersImage);
        }
        break;
      case 9: 
        if (changedFlag == 1) {
          graphics.setClip(0, bookHeight + 9 + 18, screenWidth, screenHeight);
          GraphicsUtil.setColor(graphics, 13813399);
          GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          paintState(graphics);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          if (buttonRowFocused == 0) {
            short rowY = (short)(originY + 9 + 18 + cellHeight * 2);
            GraphicsUtil.setColor(graphics, 4660494);
            // Bit 0x2 clear draws the sprite in column 3; bit 0x4 clear together with a type other
            // than 5 draws the one in column 1.
            if ((mapCellFlags[currentCell] & 0x2) == 0)
              drawSprite(graphics, buildingsImage, (short)3, (short)2, (short)43, (short)37, (short)12, (short)37, (short)1, (short)0, (short)0);
            if (((mapCellFlags[currentCell] & 0x4) == 0) && (cellTypes[currentCell] != 5))
              drawSprite(graphics, buildingsImage, (short)1, (short)2, (short)55, (short)37, (short)40, (short)37, (short)1, (short)0, (short)0);
            GraphicsUtil.setColor(graphics, 4660494);
            // leftSelected wins over rightSelected; either highlight clears lockedFlag, and with
            // neither set no frame is drawn.
            if (leftSelected == 1) {
              lockedFlag = 0;
              GraphicsUtil.drawRect(graphics, (short)(originX + 9 + 18 + cellWidth * 1) - 2, rowY + (cellHeight >> 1) - 15 - 2, 40, 37);
            } else if (rightSelected == 1) {
              lockedFlag = 0;
              GraphicsUtil.drawRect(graphics, (short)(originX + 9 + 18 + cellWidth * 3) - 0, rowY + (cellHeight >> 1) - 15 - 4, cellWidth, 38);
            }
          }

          changedFlag = 0;
          repaintPending = 1;
        }
        break;
      case 10: 
        if (changedFlag == 1) {
          graphics.setClip(0, bookHeight + 9 + 18, screenWidth, screenHeight);
          GraphicsUtil.setColor(graphics, 13813399);
          GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          paintState(graphics);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          if (buttonRowFocused == 0) {
            short rowY = (short)(originY + 9 + 18 + cellHeight * 2);
            GraphicsUtil.setColor(graphics, 4660494);
            if ((mapCellFlags[currentCell] & 0x2) == 0)
              drawSprite(graphics, buildingsImage, (short)3, (short)2, (short)43, (short)37, (short)12, (short)37, (short)1, (short)0, (short)0);
            if (((mapCellFlags[currentCell] & 0x4) == 0) && (cellTypes[currentCell] != 5))
              drawSprite(graphics, buildingsImage, (short)1, (short)2, (short)55, (short)37, (short)40, (short)37, (short)1, (short)0, (short)0);
            GraphicsUtil.setColor(graphics, 4660494);
            if (leftSelected == 1) {
              lockedFlag = 0;
              GraphicsUtil.drawRect(graphics, (short)(originX + 9 + 18 + cellWidth * 1) - 2, rowY + (cellHeight >> 1) - 15 - 2, 40, 37);
            } else if (rightSelected == 1) {
              lockedFlag = 0;
              GraphicsUtil.drawRect(graphics, (short)(originX + 9 + 18 + cellWidth * 3) - 0, rowY + (cellHeight >> 1) - 15 - 4, cellWidth, 38);
            }
          }
          changedFlag = 0;
          repaintPending = 1;
        }
        break;
      case 11: 
        if (changedFlag == 1) {
          graphics.setClip(0, bookHeight + 9 + 18, screenWidth, screenHeight);
          GraphicsUtil.setColor(graphics, 13813399);
          GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          paintState(graphics);
          graphics.setClip(0, 0, screenWidth, screenHeight);

          // source rectangle of the mode icon in the submenu icon sheet
          int spriteWidth = 0;
          int spriteHeight = 0;
          int spriteX = 0;
          int spriteY = 0;
          // Mode icons are 35 x 35 at y 23: type 1 at x 70, 2 at 35, 3 at 140, 4 at 105. Any other
          // type leaves width and height at 0.
          switch (minigameType) {
          case 1: 
            spriteWidth = 35;
            spriteHeight = 35;
            spriteX = 1 * 48 + 22;
            spriteY = 23;
            break;
          case 2: 
            spriteWidth = 35;
            spriteHeight = 35;
            spriteX = 1 * 34 + 1;
            spriteY = 23;
            break;
          case 3: 
            spriteWidth = 35;
            spriteHeight = 35;
            spriteX = 4 * 34 + 4;
            spriteY = 23;
            break;
          case 4: 
            spriteWidth = 35;
            spriteHeight = 35;
            spriteX = 3 * 35;
            spriteY = 23;
          }
          drawSprite(graphics, submenuIconsImage, (short)1, (short)1, (short)73, (short)81, (short)26, (short)26, (short)1, (short)0, (short)0);
          drawSprite(graphics, submenuIconsImage, (short)3, (short)1, (short)spriteX, (short)spriteY, (short)spriteWidth, (short)spriteHeight, (short)1, (short)0, (short)0);
          if (buttonRowFocused == 0) {
            short rowY = (short)(originY + 9 + 18 + cellHeight * 1);
            GraphicsUtil.setColor(graphics, 4660494);
            if (leftSelected == 1) {
              GraphicsUtil.drawRect(graphics, (short)(originX + 9 + 18 + cellWidth * 1), rowY + (cellHeight >> 1) - 13 - 0, cellWidth, 26);
              // The clip is inset one pixel inside the 26 px frame above, so the overlay covers
              // the cell without hiding the frame's border.
              if ((minigameType == 1) && (checkThreshold(activeSlot) == 0))
              {
                graphics.setClip((short)(originX + 9 + 18 + cellWidth * 1) + 1, rowY + (cellHeight >> 1) - 13 + 1, cellWidth - 1, 25);
                // Anchor 0 is treated as TOP | LEFT by MIDP.
                graphics.drawImage(overlayImage, (short)(originX + 9 + 18 + cellWidth * 1), rowY + (cellHeight >> 1) - 13, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
              }
            } else {
              GraphicsUtil.drawRect(graphics, (short)(originX + 9 + 18 + cellWidth * 3) - 0, rowY + (cellHeight >> 1) - 17, 36, 35);
            }
          }
          changedFlag = 0;
          repaintPending = 1;
        }
        break;
      case 14: 
        // finishFlag is set to 1 only on a full redraw and is never cleared here; the title font
        // is left on when this state returns.
        if (fullRedraw) finishFlag = 1; 
drawResultScreen(graphics, finishFlag);
GraphicsUtil.setBold(true);
}
}
// Key actions last one frame: clearing them and setting redrawFlag makes the next call take the
// idle branch above, which draws both arrows with a last argument of 0.
if ((actionX == 1) || (actionY == 1)) {
actionX = 0;
actionY = 0;
redrawFlag = 1;
}
// Backdrop and tooltip are skipped while a message is up and in state 14.
if ((messageShown == 0) && (menuState != 14)) {
if (menuState == 6) drawStateOverlay(graphics);
// The backdrop sits 2 px right of the first cell and originY + 39 px above the bottom edge.
drawBackdrop(graphics, (short)(originX + 9 + 18 + 2), (short)(screenHeight - (originY + 14 + 23 + 2)), (short)26, (short)23);
drawTooltip(graphics);
}

if (menuState == 7 && messageShown == 0) drawSlider(graphics);
if (helpPending == 1) {
// The last argument is 1 only on the first frame the dialog appears, since messageShown is set to
// 1 right after; drawing last keeps the dialog above everything painted this frame.
drawDialogBox(graphics, helpText, 16777215, 3219714, (byte)(messageShown ^ 0x1));
messageShown = 1;
}

return true;
}

    /**
     * Key handling for a board menu screen; all state is static and shared across the screen.
     */


    // Set when the decrease (actionX) or increase (actionY) key was handled this frame.


    /**
     * Applies the decrease (key bit 4) and increase (key bit 8) input to the value on the focused row
     * of the current menu.
     */
    private static void tick() {
        // While a message is shown the whole tick is skipped, including the delay countdown below.
        if (messageShown == 1) {
            return;
        }

        // The delay counts down once per tick and requests a redraw exactly when it reaches zero.
        if (delay > 0) {
            delay--;
            if (delay <= 0) {
                tooltipActive = 0;
                GameState.dirty = true;
                changedFlag = 1;
            }
        }

        // Rows at or past maxPos take no input, though the delay above has already been counted.
        if (focusRow >= maxPos) {
            return;
        }

        switch (menuState) {
            case 0:
                // Each branch returns, so if both keys are held only the decrease is handled this
                // tick.
                if ((KeyMap.pressedKeys & 4) != 0) {
                    actionX = 1;
                    switch (focusRow) {
                        case 1:
                            // Moves one unit from the focused cell to the cell at capitalCells[0]; the
                            // source stays at or above minValue and the target at or below 999.
                            if (levels[currentCell] > minValue) {
                                if (levels[capitalCells[0]] < 999) {
                                    levels[currentCell]--;
                                    levels[capitalCells[0]]++;
                                }
                            }
                    }
                    return;
                }

                if ((KeyMap.pressedKeys & 8) != 0) {
                    actionY = 1;
                    switch (focusRow) {
                        case 1:
                            if (levels[capitalCells[0]] > minValue) {
                                if (levels[currentCell] < 999) {
                                    // Past baseLevel a cell can only grow when bit 2 of its
                                    // mapCellFlags entry is set. The move keeps the sum of the two
                                    // levels unchanged.
                                    if ((mapCellFlags[currentCell] & 2) != 0 || levels[currentCell] < baseLevel) {
                                        levels[currentCell]++;
                                        levels[capitalCells[0]]--;
                                    } else {
                                        return;
                                    }
                                }
                            }
                            // Set on any handled increase of row 1, including when the min or 999
                            // checks moved nothing; only the baseLevel refusal returns before it.
                            activeFlag = 1;
                    }
                    return;
                }
                return;

            case 1:
                if ((KeyMap.pressedKeys & 4) != 0) {
                    actionX = 1;
                    switch (focusRow) {
                        case 1:
                            // counts[0] records units bought in this menu, so a decrease can only
                            // undo a purchase and refunds costScale to baseValues[0]. With
                            // costScale 50 and 200 on hand, one purchase leaves 150 and one undo
                            // restores 200.
                            if (counts[0] == 0) return;
                            levels[currentCell]--;
                            counts[0]--;
                            // A level already at 0 is held there and no refund is paid.
                            if (levels[currentCell] < 0) {
                                levels[currentCell] = 0;
                                return;
                            }
                            baseValues[0] += costScale;
                            return;
                        case 2:
                            if (counts[1] == 0) return;
                            reserve--;
                            counts[1]--;
                            if (reserve < 0) {
                                reserve = 0;
                                return;
                            }
                            baseValues[0] += reservePrice;
                            return;
                    }
                    return;
                }

                if ((KeyMap.pressedKeys & 8) != 0) {
                    // With nothing left in baseValues[0] the increase is ignored and actionY stays
                    // unset.
                    if (baseValues[0] <= 0) return;
                    actionY = 1;
                    switch (focusRow) {
                        case 1:
                            // A purchase needs a full costScale on hand and obeys the same
                            // baseLevel limit as menu 0.
                            if (baseValues[0] >= costScale && levels[currentCell] < 999) {
                                if ((mapCellFlags[currentCell] & 2) != 0 || levels[currentCell] < baseLevel) {
                                    counts[0]++;
                                    levels[currentCell]++;
                                    if (levels[currentCell] < 0) {
                                        levels[currentCell] = 0;
                                        return;
                                    }
                                    baseValues[0] -= costScale;
                                    return;
                                }
                                return;
                            }
                            return;
                        case 2:
                            // Each reserve unit costs reservePrice and reserve is capped at 999;
                            // counts[1] lets a later decrease refund it.
                            if (baseValues[0] >= reservePrice && reserve < 999) {
                                counts[1]++;
                                reserve++;
                                if (reserve < 0) {
                                    reserve = 0;
                                    return;
                                }
                                baseValues[0] -= reservePrice;
                                return;
                            }
                            return;
                    }
                    return;
                }
                return;

            case 3:
            case 4:
                tradeItems();
                return;

            case 6:
                return;

            case 7:
                // While lockedFlag is 1, menu 7 ignores both keys.
                if (lockedFlag == 1) return;

                // Share of coinTotal at the current percent, truncated; coinTotal 250 at 30
                // percent gives 75.
                int share = (coinTotal * percent / 100);
                if ((KeyMap.pressedKeys & 4) != 0) {
                    switch (focusRow) {
                        case 1:
                            actionX = 1;
                            if (percent <= 0) return;

                            switch (minigameType) {
                                // For type 4 the balance follows the share: with autoFlag 1 it is
                                // coinTotal plus the share, otherwise coinTotal minus it. Going
                                // from 30 to 29 percent of 250 drops the share from 75 to 72, so
                                // balance falls by 3 with autoFlag 1 or becomes 178 otherwise.
                                case 4:
                                    percent--;
                                    int newShare = (coinTotal * percent / 100);
                                    if (autoFlag == 1) {
                                        balance -= (share - newShare);
                                    } else {
                                        balance = coinTotal - newShare;
                                    }
                                    return;
                                case 2:
                                case 3:
                                    // Types 2 and 3 never lower percent below maxPercent, and each
                                    // step moves balance by a whole coinTotal.
                                    if (percent <= maxPercent) return;
                                    percent--;
                                    balance -= coinTotal;
                                    return;
                                default:
                                    return;
                            }

                    }
                    return;
                }

                if ((KeyMap.pressedKeys & 8) != 0) {
                    switch (focusRow) {
                        case 1:
                            actionY = 1;
                            // percent stays within 100 on increase.
                            if (percent >= 100) return;

                            switch (minigameType) {
                                case 4:
                                    // The share at the raised percent, as the decrease path
                                    // computes it at the lowered one.
                                    share = (coinTotal * (percent + 1) / 100);
                                    if (autoFlag == 1) {
                                        // With autoFlag 1 the increase needs baseValues[0] to
                                        // cover coinTotal plus the new share.
                                        if (baseValues[0] < coinTotal + share) return;
                                        percent++;
                                        if (coinTotal + share < baseValues[0] || coinTotal + share < 99999) {
                                            balance = coinTotal + share;
                                        } else {
                                            percent--;
                                            return;
                                        }
                                    } else {
                                        percent++;
                                        balance = coinTotal - share;
                                    }
                                    return;
                                case 2:
                                case 3:
                                    // The step is applied first and rolled back if balance would
                                    // exceed baseValues[0] or 99999, so a refused step leaves
                                    // percent and balance unchanged.
                                    if (baseValues[0] < balance) return;
                                    percent++;
                                    balance += coinTotal;
                                    if (baseValues[0] < balance || balance > 99999) {
                                        balance -= coinTotal;
                                        percent--;
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }

                    }
                    return;
                }
                return;

            case 8:
                shiftUnits();
                return;
        }


    }


    // Moves units between the reserve and the bonus value.
    private static void shiftUnits() {
        // Reflects bonusValue before this tick's change, so after a move the flag catches up on
        // the next tick.
        activeFlag = (bonusValue == 0 ? (byte) 0 : (byte) 1);
        if ((KeyMap.pressedKeys & 4) != 0) {
            actionX = 1;
            switch (focusRow) {
                case 0:
                    // Units only move between bonusValue and reserve, so their sum is kept and
                    // neither goes below zero here.
                    if (bonusValue <= 0) return;
                    bonusValue--;
                    reserve++;
                    return;

            }
            return;
        }

        if ((KeyMap.pressedKeys & 8) != 0) {
            actionY = 1;
            switch (focusRow) {
                case 0:
                    if (reserve <= 0) return;
                    bonusValue++;
                    reserve--;
                    return;
            }
        }
    }

    // Adjusts item counts and the running total for menu states 3 and 4.
    private static void tradeItems() {
        // Every price in this method is scaled by 1, not by the reservePrice used in
        // tick.
        int priceScale = 1;
        // Divisor for every price below: 1 for menu 3 and 2 for menu 4 when altMode is 0, swapped
        // when altMode is nonzero. Integer division truncates, so a width of 75 with priceDivisor
        // = 2 moves bonusStep by 37.
        int priceDivisor = (menuState == 4 ? (altMode != 0 ? 1 : 2) : (altMode == 0 ? 1 : 2));

        if ((KeyMap.pressedKeys & 4) != 0) {
            actionX = 1;
            switch (focusRow) {
                case 1:
                    // Row-to-slot mapping: with active == 1, rows 1 to 3 use slots 0 to 2;
                    // otherwise they use slots 2 to 4. Rows 4 and 5 use slots 3 and 4 in both
                    // cases.
                    if (active != 1) {
                        if (bonuses[2] <= 0) return;
                        // With autoFlag 1 a decrease only undoes earlier increases on this slot,
                        // refunding the buyPrices price. With autoFlag 0 it adds the
                        // sellPrices price to bonusStep and raises the count. Either way the
                        // slot's bonus drops by one.
                        if (autoFlag == 1) {
                            if (counts[2] == 0) return;
                            bonusStep -= (buyPrices[2] * priceScale / priceDivisor);
                            counts[2]--;
                            bonuses[2]--;
                            return;
                        }
                        // The 99999 ceiling is tested before adding, so bonusStep never passes it
                        // through this path.
                        if (bonusStep + sellPrices[2] * priceScale / priceDivisor > 99999) return;
                        bonusStep += sellPrices[2] * priceScale / priceDivisor;
                        counts[2]++;
                        bonuses[2]--;
                        return;
                    }

                    if (bonuses[0] <= 0) return;
                    if (autoFlag == 1) {
                        if (counts[0] == 0) return;
                        bonusStep -= (buyPrices[0] * priceScale / priceDivisor);
                        counts[0]--;
                        bonuses[0]--;
                        return;
                    }
                    if (bonusStep + sellPrices[0] * priceScale / priceDivisor > 99999) return;
                    bonusStep += sellPrices[0] * priceScale / priceDivisor;
                    counts[0]++;
                    bonuses[0]--;
                    return;

                case 2:
                    if (active != 1) {
                        if (bonuses[3] <= 0) return;
                        if (autoFlag == 1) {
                            if (counts[3] == 0) return;
                            bonusStep -= (buyPrices[3] * priceScale / priceDivisor);
                            counts[3]--;
                            bonuses[3]--;
                            return;
                        }
                        if (bonusStep + sellPrices[3] * priceScale / priceDivisor > 99999) return;
                        bonusStep += sellPrices[3] * priceScale / priceDivisor;
                        counts[3]++;
                        bonuses[3]--;
                        return;
                    }

                    if (bonuses[1] <= 0) return;
                    if (autoFlag == 1) {
                        if (counts[1] == 0) return;
                        bonusStep -= (buyPrices[1] * priceScale / priceDivisor);
                        counts[1]--;
                        bonuses[1]--;
                        return;
                    }
                    if (bonusStep + sellPrices[1] * priceScale / priceDivisor > 99999) return;
                    bonusStep += sellPrices[1] * priceScale / priceDivisor;
                    counts[1]++;
                    bonuses[1]--;
                    return;

                case 3:
                    if (active != 1) {
                        if (bonuses[4] <= 0) return;
                        if (autoFlag == 1) {
                            if (counts[4] == 0) return;
                            bonusStep -= (buyPrices[4] * priceScale / priceDivisor);
                            counts[4]--;
                            bonuses[4]--;
                            return;
                        }
                        if (bonusStep + sellPrices[4] * priceScale / priceDivisor <= 99999) {
                            bonusStep += sellPrices[4] * priceScale / priceDivisor;
                            counts[4]++;
                            bonuses[4]--;
                        }
                        return;
                    }

                    if (bonuses[2] <= 0) return;
                    if (autoFlag == 1) {
                        if (counts[2] == 0) return;
                        bonusStep -= (buyPrices[2] * priceScale / priceDivisor);
                        counts[2]--;
                        bonuses[2]--;
                        return;
                    }
                    if (bonusStep + sellPrices[2] * priceScale / priceDivisor > 99999) return;
                    bonusStep += sellPrices[2] * priceScale / priceDivisor;
                    counts[2]++;
                    bonuses[2]--;
                    return;

                case 4:
                    if (bonuses[3] <= 0) return;
                    if (autoFlag == 1) {
                        if (counts[3] == 0) return;
                        bonusStep -= (buyPrices[3] * priceScale / priceDivisor);
                        counts[3]--;
                        bonuses[3]--;
                        return;
                    }
                    if (bonusStep + sellPrices[3] * priceScale / priceDivisor > 99999) return;
                    bonusStep += sellPrices[3] * priceScale / priceDivisor;
                    counts[3]++;
                    bonuses[3]--;
                    return;

                case 5:
                    if (bonuses[4] <= 0) return;
                    if (autoFlag == 1) {
                        if (counts[4] == 0) return;
                        bonusStep -= (buyPrices[4] * priceScale / priceDivisor);
                        counts[4]--;
                        bonuses[4]--;
                        return;
                    }
                    if (bonusStep + sellPrices[4] * priceScale / priceDivisor > 99999) return;
                    bonusStep += sellPrices[4] * priceScale / priceDivisor;
                    counts[4]++;
                    bonuses[4]--;
                    return;
            }
            return;
        }

        if ((KeyMap.pressedKeys & 8) != 0) {
            actionY = 1;
            switch (focusRow) {
                case 1:
                    if (active != 1) {
                        // The first increase on a slot whose count is zero restores all five
                        // bonuses from defaults and clears every count and bonusStep, so pending
                        // trades on other slots are dropped, not kept.
                        if (autoFlag == 1 && counts[2] == 0) {
                            for (short slot = 0; slot < 5; slot++) {
                                bonusStep = 0;
                                counts[slot] = 0;
                                bonuses[slot] = defaults[slot];
                            }
                        }
                        // When autoFlag is nonzero the increase needs baseValues[0], minus what
                        // bonusStep already commits, to cover the price, and the bonus stays at
                        // most 999.
                        if ((baseValues[0] - bonusStep < buyPrices[2] * priceScale / priceDivisor || bonuses[2] >= 999) && autoFlag != 0)
                            return;

						// With autoFlag 0 an increase only reverses an earlier decrease, so it
						// needs a nonzero count and subtracts the same default price that was
						// added.
						if (autoFlag == 0 && counts[2] == 0) return;
                        if (autoFlag == 1) {
                            if (bonusStep + buyPrices[2] * priceScale / priceDivisor > 99999) return;
                            bonusStep += buyPrices[2] * priceScale / priceDivisor;
                            counts[2]++;
                            bonuses[2]++;
                            return;
                        }
                        bonusStep -= (sellPrices[2] * priceScale / priceDivisor);
                        counts[2]--;
                        bonuses[2]++;
                        return;
                    }
                    if (autoFlag == 1 && counts[0] == 0) {
                        for (short slot = 0; slot < 5; slot++) {
                            bonusStep = 0;
                            counts[slot] = 0;
                            bonuses[slot] = defaults[slot];
                        }
                    }
                    if (autoFlag != 0 && (autoFlag != 1 || baseValues[0] - bonusStep < buyPrices[0] * priceScale / priceDivisor || bonuses[0] >= 999))
                        return;

                    if (autoFlag == 0 && counts[0] == 0) return;
                    if (autoFlag == 1) {
                        if (bonusStep + buyPrices[0] * priceScale / priceDivisor > 99999) return;
                        counts[0]++;
                        bonusStep += buyPrices[0] * priceScale / priceDivisor;
                        bonuses[0]++;
                        return;
                    }
                    counts[0]--;
                    bonusStep -= sellPrices[0] * priceScale / priceDivisor;
                    bonuses[0]++;
                    return;

                case 2:
                    if (active != 1) {
                        if (autoFlag == 1 && counts[3] == 0) {
                            for (short slot = 0; slot < 5; slot++) {
                                bonusStep = 0;
                                counts[slot] = 0;
                                bonuses[slot] = defaults[slot];
                            }
                        }
                        if ((baseValues[0] - bonusStep < buyPrices[3] * priceScale / priceDivisor || bonuses[3] >= 999) && autoFlag != 0)
                            return;

						if (autoFlag == 0 && counts[3] == 0) return;
                        if (autoFlag == 1) {
                            if (bonusStep + buyPrices[3] * priceScale / priceDivisor > 99999) return;
                            counts[3]++;
                            bonusStep += buyPrices[3] * priceScale / priceDivisor;
                            bonuses[3]++;
                            return;
                        }
                        counts[3]--;
                        bonusStep -= sellPrices[3] * priceScale / priceDivisor;
                        bonuses[3]++;
                        return;
                    }
                    if (autoFlag == 1 && counts[1] == 0) {
                        for (short slot = 0; slot < 5; slot++) {
                            bonusStep = 0;
                            counts[slot] = 0;
                            bonuses[slot] = defaults[slot];
                        }
                    }
                    if ((baseValues[0] - bonusStep < buyPrices[1] * priceScale / priceDivisor || bonuses[1] >= 999) && autoFlag != 0)
                        return;

                    if (autoFlag == 0 && counts[1] == 0) return;
                    if (autoFlag == 1) {
                        if (bonusStep + buyPrices[1] * priceScale / priceDivisor > 99999) return;
                        bonusStep += buyPrices[1] * priceScale / priceDivisor;
                        counts[1]++;
                        bonuses[1]++;
                        return;
                    }
                    bonusStep -= (sellPrices[1] * priceScale / priceDivisor);
                    counts[1]--;
                    bonuses[1]++;
                    return;

                case 3:
                    if (active != 1) {
                        if (autoFlag == 1 && counts[4] == 0) {
                            for (short slot = 0; slot < 5; slot++) {
                                bonusStep = 0;
                                counts[slot] = 0;
                                bonuses[slot] = defaults[slot];
                            }
                        }
                        if ((baseValues[0] - bonusStep < buyPrices[4] * priceScale / priceDivisor || bonuses[4] >= 999) && autoFlag != 0)
                            return;

						if (autoFlag == 0 && counts[4] == 0) return;
                        if (autoFlag == 1) {
                            if (bonusStep + buyPrices[4] * priceScale / priceDivisor > 99999) return;
                            bonusStep += buyPrices[4] * priceScale / priceDivisor;
                            counts[4]++;
                            bonuses[4]++;
                            return;
                        }
                        bonusStep -= sellPrices[4] * priceScale / priceDivisor;
                        counts[4]--;
                        bonuses[4]++;
                        return;
                    }
                    if (autoFlag == 1 && counts[2] == 0) {
                        for (short slot = 0; slot < 5; slot++) {
                            bonusStep = 0;
                            counts[slot] = 0;
                            bonuses[slot] = defaults[slot];
                        }
                    }
                    if ((baseValues[0] - bonusStep < buyPrices[2] * priceScale / priceDivisor || bonuses[2] >= 999) && autoFlag != 0)
                        return;

					if (autoFlag == 0 && counts[2] == 0) return;
                    if (autoFlag == 1) {
                        if (bonusStep + buyPrices[2] * priceScale / priceDivisor > 99999) return;
                        bonusStep += buyPrices[2] * priceScale / priceDivisor;
                        counts[2]++;
                        bonuses[2]++;
                        return;
                    }
                    bonusStep -= sellPrices[2] * priceScale / priceDivisor;
                    counts[2]--;
                    bonuses[2]++;
					return;

                case 4:
                    if (autoFlag == 1 && counts[3] == 0) {
                        for (short slot = 0; slot < 5; slot++) {
                            bonusStep = 0;
                            counts[slot] = 0;
                            bonuses[slot] = defaults[slot];
                        }
                    }
                    if ((baseValues[0] - bonusStep < buyPrices[3] * priceScale / priceDivisor || bonuses[3] >= 999) && autoFlag != 0)
                        return;

                    if (autoFlag == 0 && counts[3] == 0) return;
                    if (autoFlag == 1) {
                        if (bonusStep + buyPrices[3] * priceScale / priceDivisor > 99999) return;
                        bonusStep += buyPrices[3] * priceScale / priceDivisor;
                        counts[3]++;
                        bonuses[3]++;
                        return;
                    }
                    bonusStep -= (sellPrices[3] * priceScale / priceDivisor);
                    counts[3]--;
                    bonuses[3]++;
                    return;

                case 5:
                    if (autoFlag == 1 && counts[4] == 0) {
                        for (short slot = 0; slot < 5; slot++) {
                            bonusStep = 0;
                            counts[slot] = 0;
                            bonuses[slot] = defaults[slot];
                        }
                    }
                    if ((baseValues[0] - bonusStep < buyPrices[4] * priceScale / priceDivisor || bonuses[4] >= 999) && autoFlag != 0)
                        return;

					if (autoFlag == 0 && counts[4] == 0) return;
                    if (autoFlag == 1) {
                        if (bonusStep + buyPrices[4] * priceScale / priceDivisor > 99999) return;
                        bonusStep += buyPrices[4] * priceScale / priceDivisor;
                        counts[4]++;
                        bonuses[4]++;
                        return;
                    }
                    bonusStep -= sellPrices[4] * priceScale / priceDivisor;
                    counts[4]--;
                    bonuses[4]++;
			}
		}
	}

    /**
     * Static board-dialog logic. menuState selects the dialog, focusRow and the button flags track
     * focus, and defaults holds values that cancel restores.
     */

    /**
     * Index 0 is the local side's step; indexes 1 to 3 belong to the other players.
     */

   // Draws a clipped frame of a sprite sheet inside board cell (cellCol, cellRow) using the given alignment.
   private static void drawSprite(Graphics graphics, Image image, short cellCol, short cellRow, short offsetX, short offsetY, short clipWidth, short clipHeight, short align, short shiftX, short shiftY) {
      // Cells start 27 pixels inside the origin. Example: with originX 10, cellWidth 20 and column
      // 2, the cell spans x 77 to 97.
      short cellLeft = (short)(originX + 27 + cellWidth * cellCol);
      short cellRight = (short)(originX + 27 + cellWidth * (cellCol + 1));
      short cellTop = (short)(originY + 27 + cellHeight * cellRow);
      short vCenter;
      // A clip taller than the cell would give a negative offset, so it is clamped to the cell
      // top.
      if((vCenter = (short)(cellHeight - clipHeight >> 1)) < 0) {
         vCenter = 0;
      }

      Graphics clipGraphics;
      Image srcImage;
      int drawX;
      int drawY;
      if(align == 1) {
         // Centered: with cellLeft 50, cellWidth 20 and clipWidth 10, the clip starts at x 55
         // before shiftX is added.
         graphics.setClip(cellLeft + (cellWidth >> 1) - (clipWidth >> 1) + shiftX, cellTop + vCenter + shiftY, clipWidth, clipHeight);
         clipGraphics = graphics;
         srcImage = image;
         drawX = cellLeft + (cellWidth >> 1) - (clipWidth >> 1) - offsetX + shiftX;
         drawY = cellTop + vCenter;
      } else {
         int frameX;
         if(align == 3) {
            graphics.setClip(cellLeft + (cellWidth >> 1) - (clipWidth >> 1) + shiftX, cellTop + shiftY, clipWidth, clipHeight);
            clipGraphics = graphics;
            srcImage = image;
            frameX = cellLeft + (cellWidth >> 1) - (clipWidth >> 1);
            drawX = frameX - offsetX + shiftX;
            drawY = cellTop;
         } else if(align == 2) {
            graphics.setClip(cellLeft + shiftX, cellTop + vCenter + shiftY, clipWidth, clipHeight);
            clipGraphics = graphics;
            srcImage = image;
            drawX = cellLeft - offsetX + shiftX;
            drawY = cellTop + vCenter;
         } else if(align == 4) {
            graphics.setClip(cellRight - clipWidth + shiftX, cellTop + vCenter + shiftY, clipWidth, clipHeight);
            clipGraphics = graphics;
            srcImage = image;
            drawX = cellRight - clipWidth - offsetX + shiftX;
            drawY = cellTop + vCenter;
         } else {
            graphics.setClip(cellLeft + shiftX, cellTop + shiftY, clipWidth, clipHeight);
            clipGraphics = graphics;
            srcImage = image;
            frameX = cellLeft;
            drawX = frameX - offsetX + shiftX;
            drawY = cellTop;
         }
      }

      clipGraphics.drawImage(srcImage, drawX, drawY - offsetY + shiftY, 0);
      // The clip is reset to the full screen so later drawing is not cut to this cell.
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   // Draws a number inside a board cell; five or more digits force left alignment.
   private static void drawNumber(Graphics graphics, short cellCol, short cellRow, int value, short align, Image image) {
      short digitCount = 0;
      int remaining = value;

      // Zero and negative values leave the count at 0, which is then raised to 1.
      while(remaining > 0) {
         remaining /= 10;
         ++digitCount;
      }

      if(digitCount == 0) {
         digitCount = 1;
      }

      // Five or more digits are left-aligned, because the digits are 8 pixels wide and would no
      // longer fit centered in the cell.
      if(digitCount >= 5) {
         align = 2;
      }

      short cellLeft = (short)(originX + 27 + cellWidth * cellCol);
      short cellRight = (short)(originX + 27 + cellWidth * (cellCol + 1));
      short cellTop = (short)(originY + 27 + cellHeight * cellRow);
      // Cells in state 6 draw their numbers 6 pixels lower.
      if(menuState == 6) {
         cellTop += 6;
      }

      Graphics clipGraphics;
      int numValue;
      int xPos;
      int yPos;
      if(align == 1) {
         clipGraphics = graphics;
         numValue = value;
         // A three-digit value is 24 pixels wide, so it starts 12 pixels left of the cell center.
         xPos = cellLeft + (cellWidth >> 1) - (8 * digitCount >> 1);
         // The -5 places the digit row about the cell's vertical middle.
         yPos = cellTop + (cellHeight >> 1) - 5;
      } else if(align == 3) {
         clipGraphics = graphics;
         numValue = value;
         xPos = cellLeft + (cellWidth >> 1) - (8 * digitCount >> 1);
         yPos = cellTop;
      } else if(align == 2) {
         clipGraphics = graphics;
         numValue = value;
         xPos = cellLeft;
         yPos = cellTop + (cellHeight >> 1) - 5;
      } else if(align == 4) {
         clipGraphics = graphics;
         numValue = value;
         xPos = cellRight - digitCount * 8;
         yPos = cellTop + (cellHeight >> 1) - 5;
      } else {
         clipGraphics = graphics;
         numValue = value;
         xPos = cellLeft;
         yPos = cellTop;
      }

      drawDigits(clipGraphics, numValue, xPos, yPos, 0, image);
   }

   private static void handleChoiceKey(int key) {
      GameState.dirty = true;
      tooltipActive = 1;
      repaintPending = 1;
      delay = 25;
      byte side;
      if(KeyMap.isLeft(key)) {
         // Left is refused in states 9 and 10 when the cell type is 5 or the cell has flag value
         // 4. The redraw flags above are still set, so a refused key still repaints.
         if((menuState != 10 || cellTypes[currentCell] != 5) && (menuState != 9 || cellTypes[currentCell] != 5) && ((mapCellFlags[currentCell] & 4) == 0 || menuState != 10) && ((mapCellFlags[currentCell] & 4) == 0 || menuState != 9)) {
            // leftSelected records the last side chosen: 1 after left, 0 after right. advanceMode
            // later reads it to pick slot and amount.
            leftSelected = 1;
            side = 0;
         } else {
            return;
         }
      } else {
         if(!KeyMap.isRight(key)) {
            return;
         }

         // Right is refused in state 10 when the cell has flag value 2, and in state 9 when the
         // cell type is 5 or it has flag value 2.
         if((menuState != 10 || (mapCellFlags[currentCell] & 2) == 0) && (menuState != 9 || cellTypes[currentCell] != 5) && ((mapCellFlags[currentCell] & 2) == 0 || menuState != 10) && ((mapCellFlags[currentCell] & 2) == 0 || menuState != 9)) {
            leftSelected = 0;
            side = 1;
         } else {
            return;
         }
      }

      rightSelected = side;
      changedFlag = 1;
   }

   private static void handleButtonKey(int key) {
      GameState.dirty = true;
      tooltipActive = 1;
      repaintPending = 1;
      delay = 25;
      if(KeyMap.isLeft(key)) {
         if(((mapCellFlags[currentCell] & 4) == 0 || menuState != 10) && ((mapCellFlags[currentCell] & 4) == 0 || menuState != 9)) {
            // States 2, 10 and 11 keep their button focus fixed. In state 6 the focus moves, but
            // actionX is not raised.
            if(menuState != 2 && menuState != 10 && menuState != 11) {
               cancelFocus = 1;
               confirmFocus = 0;
               if(menuState != 6) {
                  actionX = 1;
               }
            }
         }
      } else if(KeyMap.isRight(key) && ((mapCellFlags[currentCell] & 2) == 0 || menuState != 10) && ((mapCellFlags[currentCell] & 2) == 0 || menuState != 9) && menuState != 2 && menuState != 10 && menuState != 11) {
         cancelFocus = 0;
         confirmFocus = 1;
         if(menuState != 6) {
            actionX = 1;
         }
      }
   }

   private static void advanceMode() {
      switch(menuState) {
      case 2:
         moveType = 2;
         byte flag;
         // The first row (defaultIndex) selects switchFlag 0 and any other row selects 1. This later
         // decides between states 3 and 4.
         if(focusRow == defaultIndex) {
            clearMessage();
            flag = 0;
         } else {
            clearMessage();
            flag = 1;
         }

         switchFlag = flag;
         balance = bonusStep;
         clearMessage();
         minigameType = 4;
         enterState((short)11);
         return;
      case 9:
         moveType = menuState;
         // Side 1 uses slot 1 and facilityCost; side 0 uses slot 0 and fortCost.
         if(leftSelected == 1) {
            minigameType = 1;
            activeSlot = 1;
            balance = facilityCost;
         } else {
            minigameType = 1;
            activeSlot = 0;
            balance = fortCost;
         }

         clearMessage();
         enterState((short)11);
         return;
      case 10:
         moveType = menuState;
         minigameType = 1;
         short price;
         if(leftSelected == 1) {
            activeSlot = 1;
            price = facilityCost;
         } else {
            activeSlot = 0;
            price = fortCost;
         }

         balance = price;
         clearMessage();
         enterState((short)11);
         return;
      case 11:
         if(leftSelected == 1) {
            altMode = 0;
            if(minigameType == 1) {
               // A zero from checkThreshold leaves the dialog open with no state change.
               if(checkThreshold(activeSlot) == 0) {
                  return;
               }

               moveType = menuState;
               clearMessage();
               actionFlag = 1;
               phase = 1;
               actionType = 5;
               avail = 1;
               areaWidth = 1;
               runPhase();
               return;
            }

            if(moveType == 2) {
               moveType = menuState;
               confirmFlag = 0;
               clearMessage();
               if(switchFlag == 1) {
                  enterState((short)3);
               } else {
                  enterState((short)4);
               }

               return;
            }

            moveType = menuState;
            clearMessage();
            enterState((short)7);
            return;
         } else {
            altMode = 1;
            moveType = menuState;
            clearMessage();
            switch(minigameType) {
            case 1:
               phase = 1;
               startLevel();
               break;
            case 2:
               phase = 2;
               startBattle();
               return;
            case 3:
               phase = 3;
               startBattle();
               return;
            case 4:
               confirmFlag = 1;
               if(switchFlag == 1) {
                  enterState((short)3);
               } else {
                  enterState((short)4);
               }
               return;
            default:
               return;
            }

            return;
         }
      default:
         byte confirmValue;
         // These four states open their button row with cancel focused; all others open it with
         // confirm focused.
         if(menuState == 2 || menuState == 9 || menuState == 10 || menuState == 11) {
            cancelFocus = 1;
            confirmValue = 0;
         } else {
            cancelFocus = 0;
            confirmValue = 1;
         }

         confirmFocus = confirmValue;
         buttonRowEntered = 1;
         buttonRowFocused = 1;
         changedFlag = 1;
         previousFocusRow = focusRow;
         focusRow = maxPos;
         GameState.dirty = true;
         tooltipActive = 1;
         repaintPending = 1;
         delay = 25;
      }
   }

   // Applies the focused cancel or confirm button of the current dialog.
   private static void applyFocusedButton() {
      int i;
      // Cancel restores the snapshot kept in defaults. What each slot holds depends on menuState,
      // and moveType names the state to go back to.
      if(cancelFocus == 1) {
         phase = 0;
         switch(menuState) {
         case 0:
            levels[capitalCells[0]] = defaults[0];
            levels[currentCell] = defaults[1];
            if(moveType != 11 && moveType != 10) {
               if(moveType == 9) {
                  clearMessage();
                  enterState(moveType);
                  return;
               }

               animPhase = 1;
            } else {
               resetTurn();
            }
            break;
         case 1:
            levels[currentCell] = defaults[0];
            reserve = defaults[1];
            baseValues[0] = baseScore;
            animPhase = 1;
            break;
         case 2:
         case 6:
            animPhase = 1;
            clearMessage();
            loadMapImages();
            return;
         case 3:
         case 4:
            bonuses[0] = defaults[0];
            bonuses[1] = defaults[1];
            bonuses[2] = defaults[2];
            bonuses[3] = defaults[3];
            bonuses[4] = defaults[4];
            baseValues[0] = baseScore;
            clearMessage();
            enterState(moveType);
            moveType = 2;
            return;
         case 7:
            balance = nextPos;
            if(moveType == 3 || moveType == 4) {
               bonuses[0] = defaults[0];
               bonuses[1] = defaults[1];
               bonuses[2] = defaults[2];
               bonuses[3] = defaults[3];
               bonuses[4] = defaults[4];
            }

            baseValues[0] = baseScore;
            clearMessage();
            enterState(moveType);
            return;
         case 8:
            reserve = defaults[0];
            clearMessage();
            if(minigameType != 2) {
               enterState(moveType);
               return;
            }

            animPhase = 1;
            clearMessage();
            loadMapImages();
            return;
         case 9:
            if(resultFlags == 1) {
               clearMessage();
               enterState((short)0);
               return;
            }

            // Cancelling state 9 when resultFlags is not 1 clears the cell's flags and takes one
            // crew from crewCounts[0].
            mapCellFlags[currentCell] = 0;
            resultFlags = 0;
            crewCounts[0] = (byte)(crewCounts[0] - 1);
            animPhase = 1;
            clearMessage();
            loadMapImages();
            return;
         case 10:
            animPhase = 1;
            clearMessage();
            if(resultFlags == 1) {
               resetTurn();
            }

            loadMapImages();
            return;
         case 11:
            clearMessage();
            short nextMove;
            switch(minigameType) {
            case 1:
               clearMessage();
               nextMove = moveType;
               break;
            case 2:
               reserve = defaults[0];
               moveType = 8;
               enterState(moveType);
               return;
            case 3:
               phase = 3;
               actionFlag = 0;
               runPhase();
               return;
            case 4:
               clearMessage();
               nextMove = 2;
               break;
            default:
               return;
            }

            enterState(nextMove);
            return;
         }

         clearMessage();
      } else {
         if(confirmFocus != 1) {
            return;
         }

         // Confirm does nothing while activeFlag is 0.
         if(activeFlag == 0) {
            return;
         }

         phase = 0;
         switch(menuState) {
         case 0:
            if(moveType == 11 || moveType == 9) {
               resetTurn();
            }
            break;
         case 1:
            animPhase = 0;
            break;
         case 3:
         case 4:
            balance = bonusStep;
            clearMessage();
            if(confirmFlag == 1) {
               moveType = menuState;
               phase = 4;
               generateLevel();
               return;
            }

            actionFlag = 1;
            phase = minigameType;
            clearMessage();
            runPhase();
            return;
         case 6:
            civLevels[0] = (byte)(civLevels[0] + 1);
            // Passing step 3 ends play here: phase 9 is set and scene 2 is requested, and no costs
            // are applied.
            if(civLevels[0] > 3) {
               phase = 9;
               setSceneRequest(2);
               return;
            }

            // Costs hold five entries per step, one per bonus. The row is civLevels[0] - 1 after
            // the increment, so step 2 reads costs[5..9], and costs needs at least 15 entries for
            // steps 1 to 3.
            bonuses[0] = (short)(bonuses[0] - costs[(civLevels[0] - 1) * 5 + 0]);
            bonuses[1] = (short)(bonuses[1] - costs[(civLevels[0] - 1) * 5 + 1]);
            bonuses[2] = (short)(bonuses[2] - costs[(civLevels[0] - 1) * 5 + 2]);
            bonuses[3] = (short)(bonuses[3] - costs[(civLevels[0] - 1) * 5 + 3]);
            bonuses[4] = (short)(bonuses[4] - costs[(civLevels[0] - 1) * 5 + 4]);

            for(i = 0; i < 5; ++i) {
               // Each scale is computed in int, then cast to short, so results above 32767 wrap.
               // Integer division truncates: a bar width of 31 becomes 51, and a delay of 5
               // becomes 7.
               buyPrices[i] = (short)(buyPrices[i] * 5 / 3);
               sellPrices[i] = (short)(sellPrices[i] * 4 / 3);
               facilityYields[i] = (short)(facilityYields[i] * 3 / 2);
            }

            fortCost = (short)(fortCost * 5 / 4);
            facilityCost = (short)(facilityCost * 5 / 4);
            landYield = (short)(landYield * 3 / 2);
            limit = (short)(limit * 3 / 2);
            costScale = (short)(costScale * 5 / 4);
            reservePrice = (short)(reservePrice * 5 / 4);

            for(i = 1; i <= playerCount; ++i) {
               // Players are numbered 1 to playerCount in civLevels, with index 0 for the local
               // side. civLevels has four entries, so playerCount can be at most 3. An unset
               // entry gets a random value from 1 to 3 when that player is more than one step
               // behind, or when its counter has reached its group cost.
               if(upgradeDelays[i - 1] == 0 && (civLevels[i] < civLevels[0] - 1 || upgradePoints[i - 1] >= upgradeThresholds[civLevels[i]])) {
                  upgradeDelays[i - 1] = (byte)(Math.abs(random.nextInt()) % 3 + 1);
               }
            }

            // menuState is set to -1 before resetTurn so no dialog state stays active while the
            // turn restarts.
            menuState = -1;
            resultFlags = 1024;
            phase = 0;
            portraitColumn = 1;
            currentCell = capitalCells[0];
            resetTurn();
            break;
         case 7:
            moveType = menuState;
            if(minigameType == 2 || minigameType == 3) {
               // Only action types 2 and 3 spend balance here. bonusStep keeps the amount so a
               // later confirm in states 3 and 4 can restore it.
               baseValues[0] -= balance;
            }

            // The roll is 1 to 100, so percent acts as a success chance: 0 never succeeds, and 100
            // or more always does.
            actionFlag = (short)(Math.abs(random.nextInt()) % 100 + 1) <= percent?(byte)1:(byte)0;
            phase = minigameType;
            bonusStep = balance;
            clearMessage();
            runPhase();
            return;
         case 8:
            clearMessage();
            minigameType = 2;
            enterState((short)11);
            return;
         case 9:
            if(levels[currentCell] < minValue) {
               levels[currentCell] = minValue;
            }

            portraitColumn = 0;
            resetTurn();
         }

         clearMessage();
      }

      // Only the cases that end in break reach here; every other case returns before reloading the
      // map images.
      loadMapImages();
   }

   private static void onKeyPressed(int key) {
      if(handleMenuKey(key)) {
         return;
      }

      if(menuState == 14) {
         if(KeyMap.isFire(key)) {
            if(footerMode == 1) {
               runPhase();
            } else {
               score += pendingBonus;
               // Score is capped at nine digits. The first fire press adds the pending bonus, and
               // the second press, with footerMode 1, moves on to the next phase.
               if(score > 999999999) {
                  score = 999999999;
               }

               footerMode = 1;
            }
         }

      } else {
         // Left and right go to the buttons when the button row has focus, and to the focused row
         // otherwise.
         if(buttonRowFocused == 1) {
            handleButtonKey(key);
         } else {
            handleChoiceKey(key);
         }

         move: {
         boolean moved;
         if(KeyMap.isUp(key)) {
            if(menuState == 6) {
               // In state 6, up and down only move between entries 1 and 2.
               --active;
               if(active < 1) {
                  active = 1;
               }

               changedFlag = 1;
            } else {
               previousFocusRow = focusRow;
               // Rows run from defaultIndex to maxPos - 1. focusRow equal to maxPos means the button
               // row, so moving up from it first leaves the buttons.
               if(focusRow >= maxPos) {
                  buttonRowFocused = 0;
                  changedFlag = 1;
               }

               --focusRow;
               // Moving up past the first row wraps to the button row with cancel focused.
               if(focusRow < defaultIndex) {
                  cancelFocus = 1;
                  confirmFocus = 0;
                  buttonRowEntered = 1;
                  buttonRowFocused = 1;
                  changedFlag = 1;
                  focusRow = maxPos;
               } else {
                  if(buttonRowFocused == 1 && menuState == 9) {
                     // In state 9 the buttons sit after row 2, so leaving them upward lands on row
                     // 2.
                     focusRow = 2;
                  }

                  changedFlag = 1;
               }

               // A focusColumn of -1 needs a full change pass; otherwise a redraw is enough.
               if(focusColumn == -1) {
                  changedFlag = 1;
               } else {
                  redrawFlag = 1;
               }
            }

            moved = true;
         } else {
            if(!KeyMap.isDown(key)) {
               // Keys other than up and down skip the redraw flags below but can still be handled
               // as fire.
               break move;
            }

            if(menuState == 6) {
               ++active;
               if(active > 2) {
                  active = 2;
               }

               redrawFlag = 1;
               confirmed = 1;
               changedFlag = 1;
            } else {
               previousFocusRow = focusRow;
               ++focusRow;
               if(focusRow - defaultIndex == maxPos - defaultIndex) {
                  // Moved past the last row: focus goes to the button row
                  byte confirmValue;
                  if(menuState != 2 && menuState != 9 && menuState != 10 && menuState != 11) {
                     cancelFocus = 0;
                     confirmValue = 1;
                  } else {
                     cancelFocus = 1;
                     confirmValue = 0;
                  }

                  confirmFocus = confirmValue;
                  buttonRowEntered = 1;
                  buttonRowFocused = 1;
                  changedFlag = 1;
                  focusRow = maxPos;
                  lockedFlag = 0;
               } else {
                  byte changed;
                  if(buttonRowFocused == 1) {
                     // Wrap from the button row back to the first row
                     buttonRowFocused = 0;
                     cancelFocus = 0;
                     confirmFocus = 0;
                     focusRow = defaultIndex;
                     if(menuState == 3 || menuState == 4) {
                        active = 1;
                     }

                     changed = 1;
                  } else {
                     // In state 9, down from a row skips the rest and focuses confirm directly.
                     if(buttonRowFocused == 0 && menuState == 9) {
                        ++focusRow;
                        buttonRowFocused = 1;
                        cancelFocus = 0;
                        confirmFocus = 1;
                     }

                     changed = 1;
                  }

                  changedFlag = changed;
               }

               if(focusColumn == -1) {
                  changedFlag = 1;
               } else {
                  redrawFlag = 1;
               }
            }

            moved = true;
         }

         GameState.dirty = moved;
         tooltipActive = 1;
         repaintPending = 1;
         delay = 25;
         }

         if(KeyMap.isFire(key)) {
            // Fire on the button row applies that button; fire on a row advances the dialog.
            if(buttonRowFocused == 1) {
               applyFocusedButton();
            } else {
               GameState.dirty = true;
               advanceMode();
            }
         }

      }
   }


	// A row of the book: with a value only the number, with -1 the symbol and the first value
	private static void drawEntryRow(Graphics graphics, short row, int value) {
		int valueGiven = 1;
		if (value == -1) {
			value = baseValues[0];
			valueGiven = 0;
		}
		// Digit count of the first value
		short digits = 0;
		// Counts the decimal digits of baseValues[0]. A value of 0 or below counts as one
		// digit. Example: 1234 gives 4 digits.
		for (int rest = baseValues[0]; rest > 0; rest /= 10)
			digits++;
		if (digits == 0)
			digits++;
		if (valueGiven == 1) {
			// Clipping to this row's cell and redrawing the book clears only that cell before the
			// new digits are drawn.
			graphics.setClip((short) (originX + 27), (short) (originY + 27 + row * cellHeight), 94, cellHeight);
			GraphicsUtil.drawImage(graphics, bookImage, originX, originY, 1);

			graphics.setClip(0, 0, screenWidth, screenHeight);

			short x = (short) (originX + 27 + 20 + 5);
			// The vertical offset that centres a 20-px glyph in the row, e.g. cellHeight 30 gives 5.
			// It is never negative.
			short glyphOffset = (short) (cellHeight - 20 >> 1);
			if (glyphOffset < 0)
				glyphOffset = 0;
			drawDigits(graphics, value, x, originY + 27 + row * cellHeight + glyphOffset + 10 - 5, 0, numbersImage);
			// The clip plus a negative offset shows one 20-px-wide part of the numbers sheet.
			graphics.setClip((short) (originX + 27), (short) (originY + 27 + row * cellHeight), 20, cellHeight);
			graphics.drawImage(numbersImage, (short) (originX + 27 - 80 - 6),
					(short) (originY + 27 + row * cellHeight + glyphOffset + 0), 0);
			return;
		}
		graphics.setClip((short) (originX + 27 + 94), (short) (originY + 27 + row * cellHeight), 94,
				cellHeight);
		GraphicsUtil.drawImage(graphics, bookImage, originX, originY, 1);

		graphics.setClip(0, 0, screenWidth, screenHeight);
		final short iconOffset = (short) (cellHeight - 20 >> 1);
		// Right-aligns symbol and number in the second column, reserving 8 px per digit. Example:
		// four digits put the 24-px symbol at originX + 154.
		short iconX = (short) (originX + 27 + 188 - (short) (5 + digits * 8 + 24));
		short rowTop = (short) (originY + 27 + row * cellHeight);
		// Shows only the 24x20 cell at (117, 58) of the icon sheet.
		graphics.setClip(iconX, (short) (originY + 27 + row * cellHeight + iconOffset), 24, 20);
		graphics.drawImage(submenuIconsImage, (short) (iconX - 117),
				(short) (originY + 27 + row * cellHeight + iconOffset - 58), 0);
		drawDigits(graphics, value, iconX + 5 + 24, rowTop + (cellHeight >> 1) - 5, 0, numbersImage);
	}

	// Draws a text dialog with a frame
	private static void drawDialogBox(final Graphics graphics, final String text, final int textColor, final int fillColor,
			final byte newText) {
		GraphicsUtil.setBold(true);

		// With any newText other than 1, the previous text and bounds are reused.
		if (newText == 1) {
			menu.clear();
			menu.setText(text);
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
		for (short inset = 1; inset <= 3; ++inset)
			GraphicsUtil.drawRect(graphics, screenWidth / 12 - inset, screenHeight / 12 - inset,
					screenWidth - (screenWidth / 12 << 1) + 2 * inset, screenHeight - (screenHeight / 12 << 1) + 2 * inset);
		GraphicsUtil.setColor(graphics, fillColor);
		GraphicsUtil.fillRect(graphics, screenWidth / 12, screenHeight / 12, screenWidth - (screenWidth / 12 << 1),
				screenHeight - (screenHeight / 12 << 1));
		GraphicsUtil.setColor(graphics, textColor);
		menu.paint(graphics, true, true);
		sleepBriefly();

		helpPending = 0;
		GraphicsUtil.setBold(false);
	}

	// Tasten bei angezeigtem Hilfetext
	private static boolean handleMenuKey(final int key) {
		// While a message is shown every key is consumed, so nothing else reacts.
		if (messageShown == 1) {
			if (KeyMap.isFire(key)) {
				helpText = null;
				sleepBriefly();
				messageShown = 0;
				helpPending = 0;
				GameState.dirty = true;

				// Fire records helpFlag in hintIndex (the seen-help bits).
				hintIndex |= helpFlag;
			} else {
				if (KeyMap.isUp(key))
					menu.scroll(-1);
				else if (KeyMap.isDown(key))
					menu.scroll(1);
				else if (KeyMap.isLeft(key))
					menu.pageUp();
				else if (KeyMap.isRight(key))
					menu.pageDown();
				// Scrolling requests a redraw of the dialog.
				helpPending = 1;
			}
			return true;
		}
		return false;
	}

	private static void drawTooltip(final Graphics graphics) {

		// Draws only when no message is shown and a redraw is requested. Otherwise tooltipText
		// stays untouched.
		if (messageShown != 1 && tooltipActive != 0) {

			if (repaintPending != 0) {
				if (buttonRowFocused == 1) {
					if (cancelFocus == 1) {
						tooltipText = TextResources.getString(
								(menuState == 11 && minigameType == 3) ? "tooltip_submenu_button_capitulate"
										: ((menuState == 10) ? "tooltip_submenu_button_next"
												: "tooltip_submenu_button_back"));
						tooltipX = (short) (originX + 27 + 2);
						tooltipY = (short) (screenHeight - (originY + 14 + 23 + 2));
					} else {

						if (confirmFocus == 1) {
							tooltipText = TextResources.getString(
									(menuState == 9) ? "tooltip_submenu_button_step_over" : "tooltip_submenu_button_ok");
							tooltipX = screenWidth - (originX + 27 + 23 + 2);
							tooltipY = screenHeight - (originY + 14 + 23 + 2);
						}
					}
				} else {
					short row1Y = (short) (originY + 27 + cellHeight * 1);
					short row2Y = (short) (originY + 27 + cellHeight * 2);
					if (menuState == 2) {
						if (focusRow == 1) {
							tooltipText = TextResources.getString("tooltip_submenu_button_sell");
							tooltipX = (short) ((short) (originX + 27 + cellWidth * 1) - 0);
							tooltipY = (short) (row1Y + ((cellHeight >> 1) - 15) - 0);
						} else if (focusRow == 2) {
							tooltipText = TextResources.getString("tooltip_submenu_button_buy");
							tooltipX = (short) ((short) (originX + 27 + cellWidth * 1) - 0);
							tooltipY = (short) (row2Y + ((cellHeight >> 1) - 15) - 0);
						}
					} else if (leftSelected == 1 && lockedFlag == 0) {

						switch (menuState) {
						case 9:
						case 10:
							tooltipText = TextResources.getString("tooltip_submenu_button_production_facility");
							tooltipX = (short) ((short) (originX + 27 + cellWidth * 1) - 3);
							tooltipY = (short) (row2Y + ((cellHeight >> 1) - 15 - 1));
							break;
						case 11:
							tooltipText = TextResources.getString("tooltip_submenu_button_automatic");
							tooltipX = (short) ((short) (originX + 27 + cellWidth * 1) - 3 + 3);
							tooltipY = (short) (row1Y + ((cellHeight >> 1) - 15) - 4 + 7);
							break;
						}
					} else if (rightSelected == 1 && lockedFlag == 0) {
						switch (menuState) {
						case 9:
						case 10:
							tooltipText = TextResources.getString("tooltip_submenu_button_fort");
							tooltipX = (short) (originX + 27 + cellWidth * 3 - 0);
							tooltipY = (short) (row2Y + ((cellHeight >> 1) - 15 - 3));
							break;
						case 11:
							tooltipText = TextResources.getString("tooltip_submenu_button_manual");
							tooltipX = (short) ((short) (originX + 27 + cellWidth * 3) - 0 - 0);
							tooltipY = (short) (row1Y + ((cellHeight >> 1) - 15) - 0 - 0);
							break;
						}

					} else {
						// Returns before repaintPending is cleared, so the request remains.
						return;
					}

				}
				if (tooltipText != null)

				{
					GraphicsUtil.setFont(graphics, GameState.font);
					final short boxWidth = (short) (4 + GameState.font.stringWidth(tooltipText));

					final short boxHeight = (short) (GameState.font.getHeight() + 3);
					short boxX = (short) tooltipX;
					// The box sits directly above tooltipY: its height is the font height plus
					// 3, its width the text width plus 4.
					short boxY= (short) (tooltipY - boxHeight);
					
					// not past the right edge
					if(boxX+boxWidth>screenWidth) {
						boxX= (short) (screenWidth-boxWidth);
					}
					
					graphics.setClip(boxX, boxY, boxWidth, boxHeight);
					GraphicsUtil.setColor(graphics, 16777185);
					GraphicsUtil.fillRect(graphics, boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
					GraphicsUtil.setColor(graphics, 0);
					GraphicsUtil.drawRect(graphics, boxX, boxY, boxWidth, boxHeight);
					GraphicsUtil.drawString(graphics, tooltipText, boxX + 2, boxY + 2, 0);
					// Clearing these makes the tooltip draw once per request.
					tooltipVisible = 0;
					tooltipText = null;
					repaintPending = 0;
				}

			}
		}
	}

	/**
	 * A permutation of 0 to 8. Its length sets the byte count and the loop bounds in createCode.
	 */

	// Code from score, ID, random byte and checksum
	private static final String createCode(int id, int points) {
		byte[] bytes = new byte[codeByteOrder.length];

		bytes[0] = (byte) (points & 255);
		bytes[1] = (byte) ((points >> 8) & 255);
		bytes[2] = (byte) ((points >> 16) & 255);
		bytes[3] = (byte) (id & 255);
		bytes[4] = (byte) ((id >> 8) & 255);
		bytes[5] = (byte) ((id >> 16) & 255);
		bytes[6] = (byte) ((id >> 24) & 255);
		bytes[7] = (byte) (random.nextInt() & 255);
		// The check byte covers bytes 0-7, including the random byte, so it must be computed after
		// all of them are set.
		long check = GraphicsUtil.checksum(bytes, 0, 8);

		bytes[8] = (byte) (check & 255);

		StringBuffer hexBuffer = new StringBuffer();
		for (int i = 0; i < codeByteOrder.length; i++) {
			// Signed bytes 0 to 15 need a leading zero. Negative bytes already give two digits
			// after the & 255.
			if (bytes[codeByteOrder[i]] >= 0 && bytes[codeByteOrder[i]] < 16) {
				hexBuffer.append('0');
			}
			hexBuffer.append(Integer.toHexString(bytes[codeByteOrder[i]] & 255));
		}
		String hex = hexBuffer.toString();

		// Zeichen ab '0' durch Zeichen ab 'p' ersetzen
		for (int i = 0; i < codeByteOrder.length * 2; ++i) {
			hex = hex.replace((char) ('0' + i), (char) ('p' + i));
		}

		return hex.toUpperCase();
	}

	private static void fetchUploadResult() {

		HttpConnection httpConnection = null;
		try {
			if ((httpConnection = (HttpConnection) Connector
					.open(new StringBuffer("http://scores.example/submit?code=").append(uploadCode).toString())) != null) {
				httpConnection.setRequestMethod("GET");

				if (httpConnection.getResponseCode() == 200) {
					InputStream stream = null;
					try {
						stream = httpConnection.openInputStream();
						byte[] reply = new byte[2];

						int received = 0;
						int len;
						// Reads until two bytes are in or the stream ends. Bytes not received stay
						// 0, which falls through to the value 3.
						while (received < reply.length
								&& (len = stream.read(reply, received, reply.length - received)) >= 0) {
							received += len;
						}
						stream.close();
						// Only the first byte decides the result.
						String status = new String(reply, 0, 1);
						if (status.compareTo("X") == 0) {
							uploadResult = 5;
						} else if (status.compareTo("T") == 0) {
							uploadResult = 4;
						} else if (status.compareTo("O") == 0) {
							uploadResult = 2;
						} else {
							uploadResult = 3;
						}
						
					} catch (Exception e) {
						uploadResult = 3;
						try {
							if (stream != null) stream.close();
						} catch (Exception closed) {
						}
					}

				}

				else
				{
					// A non-200 status, a read error and any exception all give 3.
					uploadResult = 3;
				}

				httpConnection.close();

			}

		} catch (Exception e) {
			uploadResult = 3;
			// The connection is closed after an error too.
			try {
				if (httpConnection != null) httpConnection.close();
			} catch (Exception closed) {
			}
		}

	}

	private static void loadBookImages() {
		// Loads only what is missing. releaseBookImages clears these, so they load again next time.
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

	private static void releaseBookImages() {
		submenuIconsImage = null;
		bookImage = null;
		gridImage = null;
	}

	static void initHighscoreUpload() {
		// setSubMenu below replaces this with state 0 or 1.
		menuState = 20;
		loadBookImages();

		bookWidth = (short) bookImage.getWidth();
		bookHeight = (short) bookImage.getHeight();

		anchorX = (short) (screenWidth - (originX + 27 + 23 + 2));
		anchorY = (short) (screenHeight - (originY + 14 + 23 + 2));

		screenTitle = TextResources.getString("title_menu_bonus_points_upload");
		finishFlag = 0;

		// A zero score leaves nothing to send and shows the state 0 text.
		if (score == 0) {
			setSubMenu(0);
		} else {

			setSubMenu(1);
			if (playerId == 0) {
				do {
					// The remainder stays within plus or minus (Integer.MAX_VALUE - 1), so
					// Math.abs never sees Integer.MIN_VALUE and returns a non-negative value. The
					// loop rejects 0. Once set, the value is kept for later uploads.
					playerId = Math.abs(random.nextInt() % Integer.MAX_VALUE);
				} while (playerId == 0);
			}
			uploadCode = createCode(playerId, score);

		}
		uploadRequested = 0;
		waitTextShown = 0;
		pageNumber = 1;
		uploadResult = 0;

	}

	private static void setSubMenu(int state) {

		// Focus always goes to cancel. activeFlag, which confirm requires, becomes 1 only for
		// state 1. An unknown state still resets focus but keeps menuState and activeFlag.
		byte enabled = 0;

		cancelFocus = 1;
		confirmFocus = 0;
		buttonRowFocused = 1;
		switch (state) {
		case 1:
			menuState = 1;
			enabled = 1;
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
		activeFlag = enabled;
	}

	static boolean paintUploadScreen(Graphics graphics, boolean repaint) {
		if (repaint) {
			GraphicsUtil.setColor(graphics, 13813399);
			GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.drawImage(graphics, bookImage, (short) (screenWidth - bookWidth >> 1),
					(short) (screenHeight - bookHeight >> 1), 1);

			GraphicsUtil.setColor(graphics, 16777215);

			drawUploadHint(graphics);

		}

		if (uploadRequested == 1) {

			// show the wait text first, send on the next call
			if (waitTextShown == 0) {

				GraphicsUtil.setColor(graphics, 4405804);
				GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
				GraphicsUtil.setColor(graphics, 16777215);

				String waitText = TextResources.getString("w");
				int textX = (screenWidth - (GraphicsUtil.getFont(graphics).stringWidth(waitText))) / 2;
				int textY = (screenHeight - GraphicsUtil.getFont(graphics).getHeight()) / 2;
				GraphicsUtil.drawString(graphics, waitText, textX, textY, 128);

				waitTextShown = 1;

			} else {
				// uploadResult goes back to 0 only in initHighscoreUpload, so the request runs once
				// per upload screen. The call blocks this paint until the connection returns.
				if (uploadResult == 0)

				fetchUploadResult();

				// On "O" the uploaded score moves to uploadedScore for the message and score is
				// cleared, so the next initHighscoreUpload shows state 0. setSubMenu(2) leaves
				// activeFlag at 0, so only cancel still works.
				if (uploadResult == 2) {
					setSubMenu(uploadResult);
					uploadedScore = score;
					score = 0;
					finishFlag = 0;
					GameState.dirty = true;
				} else {
					// Any other result shows its state, and pageNumber 2 makes the next confirm
					// leave the screen instead of sending again.
					setSubMenu(uploadResult);
					finishFlag = 0;
					GameState.dirty = true;
					waitTextShown = 0;
					activeFlag = 1;
					confirmFocus = 1;
					pageNumber = 2;
				}

				uploadRequested = 0;
			}

		} else {
			if (pageNumber == 1) {

				drawBackdrop(graphics, (short) (originX + 27 + 2), (short) (screenHeight - (originY + 14 + 23 + 2)),
						(short) 26, (short) 23);
			}
			drawStateOverlay(graphics);
		}
		return true;
	}

	static int handleUploadKey(int keyCode) {

		// Up and down are tested first, so they scroll but never move focus. Left returns focus to
		// cancel only before a result.
		if (KeyMap.isUp(keyCode)) {
			menu.scroll(-1);
			GameState.dirty = true;
		} else if (KeyMap.isDown(keyCode)) {
			menu.scroll(1);
			GameState.dirty = true;
		} else {
			if (KeyMap.isLeft(keyCode)) {
				if (pageNumber == 1) {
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
			releaseBookImages();
			uploadedScore = 0;
			GraphicsUtil.setBold(true);
			return 85;
		}

		if (KeyMap.isFire(keyCode) && confirmFocus == 1 && activeFlag == 1) {
			if (pageNumber != 1) {
				releaseBookImages();
				uploadedScore = 0;
				GraphicsUtil.setBold(true);
				return 85;
			}

			// The upload itself happens over the next two paints.
			uploadRequested = 1;

		}

		return -1;
	}

	private static void drawUploadHint(Graphics graphics) {
		GraphicsUtil.setBold(true);
		GraphicsUtil.drawString(graphics, screenTitle, screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
		GraphicsUtil.setBold(false);

		String s;
		// Text and bounds are rebuilt only after finishFlag is reset to 0.
		if (finishFlag == 0) {
			menu.clear();
			s = "";
			switch (menuState) {
			case 0:
				s = TextResources.getString("bu01");
				break;
			case 1:
				s = TextResources.getString("bu11") + " " + score + " " + TextResources.getString("bu12");
				break;
			case 2:
				s = TextResources.getString("bu21") + " " + uploadedScore + " " + TextResources.getString("bu22");
				break;
			case 3:
				s = TextResources.getString("bu31") + TextResources.getString("bu61") + TextResources.getString("bu32");
				break;
			case 4:
				s = TextResources.getString("bu31") + TextResources.getString("bu41") + TextResources.getString("bu32");
				break;
			case 5:
				s = TextResources.getString("bu31") + TextResources.getString("bu51") + TextResources.getString("bu32");
				break;
			}

			menu.setText(s);
			finishFlag = 1;

			// The bottom works out to screenHeight - (originY + 44), which is 5 px above the
			// button row at screenHeight - (originY + 39). The width 188 covers both 94-px
			// columns, less 7.
			menu.setBounds(originX + 27, originY + 27, originX + 27 + 188 - 7,
					screenHeight - (screenHeight - (screenHeight - (originY + 14 + 23 + 2)) + 5), 0);
		}

		GraphicsUtil.setColor(graphics, 0);
		menu.paint(graphics, true, true);

	}

	static boolean paintIdScreen(Graphics graphics, boolean repaint) {

		if (repaint) {
			GraphicsUtil.setColor(graphics, 13813399);
			GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.drawImage(graphics, bookImage, (short) (screenWidth - bookWidth >> 1),
					(short) (screenHeight - bookHeight >> 1), 1);
			GraphicsUtil.setColor(graphics, 16777215);
			GraphicsUtil.setBold(true);
			GraphicsUtil.drawString(graphics, screenTitle, screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
			GraphicsUtil.setBold(false);
			String s = "";
			if (finishFlag == 0) {
				menu.clear();

				// The ID shown is playerId.
				s = TextResources.getString("mid02") + playerId;
				s += TextResources.getString("mid01");

				menu.setText(s);

				finishFlag = 1;

				menu.setBounds(originX + 27, originY + 27, originX + 27 + 188 - 7,
						screenHeight - (screenHeight - (screenHeight - (originY + 14 + 23 + 2)) + 5), 0);

			}
			GraphicsUtil.setColor(graphics, 0);
			menu.paint(graphics, true, true);
		}

		drawStateOverlay(graphics);
		return true;
	}

	static int handleIdKey(int keyCode) {
		if (KeyMap.isUp(keyCode)) {
			menu.scroll(-1);
			GameState.dirty = true;
		} else if (KeyMap.isDown(keyCode)) {
			menu.scroll(1);
			GameState.dirty = true;
		}
		// initHandyIdScreen puts focus on confirm, so fire always leaves.
		if (KeyMap.isFire(keyCode) && confirmFocus == 1) {
			releaseBookImages();
			GraphicsUtil.setBold(true);
			return 85;

		}

		return -1;
	}

	static void initHandyIdScreen() {
		menuState = 20;
		loadBookImages();

		bookWidth = (short) bookImage.getWidth();
		bookHeight = (short) bookImage.getHeight();
		anchorX = (short) (screenWidth - (originX + 27 + 23 + 2));
		anchorY = (short) (screenHeight - (originY + 14 + 23 + 2));
		activeFlag = 1;
		cancelFocus = 0;
		confirmFocus = 1;
		finishFlag = 0;
		buttonRowFocused = 1;
		screenTitle = TextResources.getString("title_menu_handy_id");

	}

    /**
     * Static state for the bonus-points-order, bonus-upload and handy-webcode screens. finishFlag 0
     * makes the next full redraw rebuild the menu text, and pageNumber picks page 1 or 2.
     */


  static boolean paintBonusOrder(Graphics graphics, boolean fullRedraw) {
    // Background, book and title are drawn only on a full redraw. The back button and overlay below
    // are drawn every call.
    if (fullRedraw) {
      GraphicsUtil.setColor(graphics, 13813399);
      GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Subtraction binds tighter than the shift, so this centres the book: a 240 screen and a 200
      // book give x = 20.
      GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
      GraphicsUtil.setColor(graphics, 16777215);
      GraphicsUtil.setBold(true);
      GraphicsUtil.drawString(graphics, screenTitle, screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      GraphicsUtil.setBold(false);
      // The menu text is built once per page. finishFlag stops a rebuild, which would reset the
      // menu, on every redraw.
      if (finishFlag == 0) {
        menu.clear();
        String s;
        if (pageNumber == 1) {
          s = TextResources.getString("bpOrder1");
          s = s + playerId;
        } else {
          s = TextResources.getString("bpOrder2");
        }
        menu.setText(s);
        finishFlag = 1;
        menu.setBounds(originX + 27, originY + 27, originX + 27 + 188 - 7, screenHeight - (screenHeight - (screenHeight - (originY + 14 + 23 + 2)) + 5), 0);
      }
      GraphicsUtil.setColor(graphics, 0);
      menu.paint(graphics, true, true);
    }
    drawBackdrop(graphics, (short)(27 + originX + 2), (short)(screenHeight - (14 + originY + 23 + 2)), (short)26, (short)23);
    drawStateOverlay(graphics);
    return true;
  }

  static void initBonusOrder() {
    menuState = 21;
    pageNumber = 1;
    loadBookImages();
    bookWidth = (short)bookImage.getWidth();
    bookHeight = (short)bookImage.getHeight();
    // Derived from screen size and origin: a screen width of 240 with originX 10 gives 240 - 62 =
    // 178.
    anchorX = (short)(screenWidth - (27 + originX + 23 + 2));
    anchorY = (short)(screenHeight - (14 + originY + 23 + 2));
    activeFlag = 1;
    cancelFocus = 0;
    confirmFocus = 1;
    finishFlag = 0;
    buttonRowFocused = 1;
    screenTitle = TextResources.getString("title_menu_bonus_points_order");
  }

  static int handleBonusOrderKey(int key) {
    if (KeyMap.isUp(key)) {
      menu.scroll(-1);
      GameState.dirty = true;
    } else if (KeyMap.isDown(key)) {
      menu.scroll(1);
      GameState.dirty = true;
    } else if (KeyMap.isLeft(key)) {
      cancelFocus = 1;
      confirmFocus = 0;
    } else if (KeyMap.isRight(key)) {
      cancelFocus = 0;
      confirmFocus = 1;
    }
    // On page 1, cancel leaves the screen. On page 2, it goes back to page 1 and rebuilds the
    // text.
    if (KeyMap.isFire(key) && cancelFocus == 1) {
      if (pageNumber == 1) {
        releaseBookImages();
        GraphicsUtil.setBold(true);
        return 85;
      }
      finishFlag = 0;
      pageNumber = 1;
      menuState = 21;
    } else if (KeyMap.isFire(key) && confirmFocus == 1 && activeFlag == 1) {
      if (pageNumber == 1) {
        finishFlag = 0;
        pageNumber = 2;
        menuState = 20;
      } else {
        releaseBookImages();
        GraphicsUtil.setBold(true);
        return 85;
      }
    }
    return -1;
  }

  /**
   * Left shows the page 1 help with the bonus points, and Right shows page 2. Fire goes from page
   * 1 to page 2, or clears the help on page 2. This handler always returns -1.
   */
  private static int handleBonusUploadKey(int key) {
    if (KeyMap.isUp(key)) {
      menu.scroll(-1);
    } else if (KeyMap.isDown(key)) {
      menu.scroll(1);
    } else if (KeyMap.isLeft(key)) {
      pageNumber = 1;
      helpPending = 1;
      helpText = ">>\n\n";
      helpText = helpText + TextResources.getString("bonusUploadHelp1");
      helpText = helpText + playerId;
    } else if (KeyMap.isRight(key)) {
      pageNumber = 2;
      helpPending = 1;
      helpText = "<<\n\n";
      helpText = helpText + TextResources.getString("bonusUploadHelp2");
    } else if (KeyMap.isFire(key)) {
      if (pageNumber == 1) {
        pageNumber = 2;
        helpPending = 1;
        helpText = "<<\n\n";
        helpText = helpText + TextResources.getString("bonusUploadHelp2");
      } else {
        messageShown = 0;
        helpPending = 0;
        helpText = null;
      }
    }
    return -1;
  }

  static void initHandyWebcode() {
    menuState = 20;
    pageNumber = 1;
    loadBookImages();
    bookWidth = (short)bookImage.getWidth();
    bookHeight = (short)bookImage.getHeight();
    anchorX = (short)(screenWidth - (27 + originX + 23 + 2));
    anchorY = (short)(screenHeight - (14 + originY + 23 + 2));
    // With a zero score, confirm is disabled and only cancel can leave the screen.
    activeFlag = score == 0 ? (byte)0 : 1;
    // Focus starts on cancel here, unlike the bonus-order screen, which starts on confirm.
    cancelFocus = 1;
    confirmFocus = 0;
    finishFlag = 0;
    buttonRowFocused = 1;
    screenTitle = TextResources.getString("title_menu_handy_webcode");
  }

  static boolean paintHandyWebcode(Graphics graphics, boolean fullRedraw) {
    if (fullRedraw) {
      GraphicsUtil.setColor(graphics, 13813399);
      GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
      GraphicsUtil.setColor(graphics, 16777215);
      GraphicsUtil.setBold(true);
      GraphicsUtil.drawString(graphics, screenTitle, screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      GraphicsUtil.setBold(false);
      if (finishFlag == 0) {
        menu.clear();
        String text;
        // Three texts: page 1 with no score, page 1 with a score, and page 2 showing the generated
        // code.
        if (score == 0 && pageNumber == 1) {
          text = TextResources.getString("web11");
          text = text + lastWebcode;
          text = text + "%b\n\n";
          text = text + TextResources.getString("bu01");
        } else if (pageNumber == 1) {
          text = TextResources.getString("web11");
          text = text + lastWebcode;
          text = text + TextResources.getString("web12");
          text = text + score;
          text = text + TextResources.getString("web13");
        } else {
          text = TextResources.getString("web21");
          text = text + uploadCode;
          text = text + TextResources.getString("web22");
        }
        menu.setText(text);
        finishFlag = 1;
        menu.setBounds(originX + 27, originY + 27, originX + 27 + 188 - 7, screenHeight - (screenHeight - (screenHeight - (originY + 14 + 23 + 2)) + 5), 0);
      }
      GraphicsUtil.setColor(graphics, 0);
      menu.paint(graphics, true, true);
    }
    // The back button is drawn only on page 1.
    if (pageNumber == 1) {
      drawBackdrop(graphics, (short)(27 + originX + 2), (short)(screenHeight - (14 + originY + 23 + 2)), (short)26, (short)23);
    }
    drawStateOverlay(graphics);
    return true;
  }

  static int handleHandyWebcodeKey(int key) {
    if (KeyMap.isUp(key)) {
      menu.scroll(-1);
      GameState.dirty = true;
    } else if (KeyMap.isDown(key)) {
      menu.scroll(1);
      GameState.dirty = true;
    } else if (KeyMap.isLeft(key)) {
      cancelFocus = 1;
      confirmFocus = 0;
    } else if (KeyMap.isRight(key)) {
      cancelFocus = 0;
      confirmFocus = 1;
    }
    // Fire is checked after the focus update, so it acts on the button that currently has focus.
    if (KeyMap.isFire(key) && cancelFocus == 1) {
      if (pageNumber == 1) {
        releaseBookImages();
        GraphicsUtil.setBold(true);
        return 85;
      }
      // Back to page 1: its text is built anew, and confirm follows the spent score as on entry.
      pageNumber = 1;
      finishFlag = 0;
      activeFlag = score == 0 ? (byte)0 : 1;
    } else if (KeyMap.isFire(key) && confirmFocus == 1 && activeFlag == 1) {
      if (pageNumber == 1) {
        finishFlag = 0;
        // createCode needs score before it is cleared below, and uploadedScore keeps that score.
        uploadCode = createCode(playerId, score);
        uploadedScore = score;
        lastWebcode = uploadCode;
        score = 0;
        pageNumber = 2;
        // Keeps confirm active on page 2 even though score is now 0, so a second Fire reaches the
        // reset branch.
        activeFlag = 1;
        menuState = 20;
      } else {
        // Confirm on page 2 resets the game state and leaves the screen.
        GameState.reset();
        return 85;
      }
    }
    return -1;
  }

    /**
     * All state is static and shared. The collision methods change cursorX and cursorY in place.
     * Directions run from 0 to 7, and resolveHitDirection reserves 8 for "no hit".
     */


    // Pushes the cursor back out of an edge cell; returns true when the cursor did not move.
    private static boolean adjustForCollision(short x, short y, int dx, int dy, int ox, int oy, short width, short height, boolean snap) {
        // These are compared at the end to report whether the cursor moved.
        int oldCursorX = cursorX;
        int oldCursorY = cursorY;
        // Rows are stored counting down from topRow. With topRow 9, x 7 and rowStride 12,
        // cell y 3 sits at (9 - 7) * 12 + 3 = 27. The short cast wraps above 32767.
        short idx = (short) ((topRow - x) * rowStride + y);

        // Only the first cell of a row and its last cell (rightEdgeColumns holds the last y per stored
        // row) get edge handling. Any other y leaves the cursor alone and returns true.
        if (y == 0) {
            // Both bits set (value 3) must be tested before the single-bit branches, because a
            // cell holding 3 would also pass the "& 1" and "& 2" tests below.
            if ((cellFlags[idx] & 3) == 3) {
                switch (direction) {
                case 0:
                    // Without snap, only the branches that also call spawnEffect move the
                    // cursor. With snap, direction 0 and dx 50 add 8 to cursorX.
                    if (snap && dx < 58) {
                        cursorX += 58 - dx;
                    }
                    break;
                case 1:
                    // The added offsets, such as (7, 30), (6, 19), (37, 18) and (36, 31), match
                    // vertices of the diagonal outlines in shapesOverlap.
                    if (snap && (dx + 7) < 58) {
                        cursorX += 58 - (dx + 7);
                    }
                    break;
                case 2:
                case 4:
                case 6:
                    if (dx < 58) {
                        cursorX += 58 - dx;
                        spawnEffect((byte) 4, ox, oy, width, height);
                    }
                    break;
                case 3:
                    if ((dx + 6) < 58 && (dy + 19 + 15) > 0) {
                        cursorX += 58 - (dx + 6);
                        spawnEffect((byte) 4, ox, oy, width, height);
                    }
                    break;
                case 5:
                    if ((dx + 7) < 58 && (dy + 30) < 63) {
                        cursorX += 58 - (dx + 7);
                        spawnEffect((byte) 4, ox, oy, width, height);
                    }
                    break;
                case 7:
                    if (snap && (dx + 6) < 58) {
                        cursorX += 58 - (dx + 6);
                    }
                    break;
                }
            } else if ((cellFlags[idx] & 1) == 1) {
                switch (direction) {
                case 0:
                    if (snap && (dy + height) > dx) {
                        cursorX += dy + height - dx;
                    }
                    break;

                case 1:
                    if (snap && (dy + 30) > (dx + 7)) {
                        cursorX += (dy + 30) - (dx + 7);
                        cursorY -= (dy + 30) - (dx + 7);
                    }
                    break;
                case 2:
                    if (snap && (dy + height) > dx) {
                        cursorY -= dy + height - dx;
                    }
                    break;
                case 3:
                    if (snap && (dy + 19) > (dx + 6)) {
                        cursorX += (dy + 19) - (dx + 6);
                        cursorY -= (dy + 19) - (dx + 6);
                    }
                    break;
                case 4:
                    if ((dy + height) > dx) {
                        cursorX += (dy + height) - dx;
                        spawnEffect((byte) 4, ox, oy, width, height);
                    }
                    break;
                case 5:
                    if ((dy + 30) > (dx + 7) && (dy + 30) < 63) {
                        cursorX += (dy + 30) - (dx + 7);
                        cursorY -= (dy + 30) - (dx + 7);
                        spawnEffect((byte) 5, ox, oy, width, height);
                    }
                    break;
                case 6:
                    if ((dy + height) > dx) {
                        cursorY -= (dy + height) - dx;
                        spawnEffect((byte) 5, ox, oy, width, height);
                    }
                    break;
                case 7:
                    if (snap && (dy + 19) > (dx + 6)) {
                        cursorX += (dy + 19) - (dx + 6);
                        cursorY -= (dy + 19) - (dx + 6);
                    }
                    break;
                }
            } else if ((cellFlags[idx] & 2) == 2) {
                switch (direction) {
                case 0:
                    if (snap && dy < (-dx + 63)) {
                        cursorX += (-dx + 63) - dy;
                    }
                    break;
                case 1:
                    if (snap && (dy + 30) < (-(dx + 7) + 63)) {
                        cursorX += (-(dx + 7) + 63) - (dy + 30);
                        cursorY += (-(dx + 7) + 63) - (dy + 30);
                    }
                    break;
                case 2:
                    if (dy < (-dx + 63)) {
                        cursorY += (-dx + 63) - dy;
                        spawnEffect((byte) 3, ox, oy, width, height);
                    }
                    break;
                case 3:
                    if ((dy + 19) < (-(dx + 6) + 63) && (dy + 19) >= 0) {
                        cursorX += (-(dx + 6) + 63) - (dy + 19);
                        cursorY += (-(dx + 6) + 63) - (dy + 19);
                        spawnEffect((byte) 3, ox, oy, width, height);
                    }
                    break;
                case 4:
                    if (dy < (-dx + 63)) {
                        cursorX += (-dx + 63) - dy;
                        spawnEffect((byte) 4, ox, oy, width, height);
                    }
                    break;
                case 5:
                    if (snap && (dy + 30) < (-(dx + 7) + 63)) {
                        cursorX += (-(dx + 7) + 63) - (dy + 30);
                        cursorY += (-(dx + 7) + 63) - (dy + 30);
                    }
                    break;
                case 6:
                    if (snap && dy < (-dx + 63)) {
                        cursorY += (-dx + 63) - dy;
                    }
                    break;
                case 7:
                    if (snap && (dy + 19) < (-(dx + 6) + 63)) {
                        cursorX += (-(dx + 6) + 63) - (dy + 19);
                        cursorY += (-(dx + 6) + 63) - (dy + 19);
                    }
                    break;
                }
            }
        } else if (y == rightEdgeColumns[topRow - x]) {
            if ((cellFlags[idx] & 3) == 3) {
                switch (direction) {
                case 0:
                case 2:
                case 6:
                    // On the last cell the limit is dx + width <= 5. Beyond it cursorX is pulled
                    // back by the excess: dx 0 with width 42 moves it back 37.
                    if (dx + width > 5) {
                        cursorX -= dx + width - 5;
                        spawnEffect((byte) 0, ox, oy, width, height);
                    }
                    break;
                case 1:
                    if ((dx + 36) > 5 && (dy + 31) + 4 > 0) {
                        cursorX -= dx + 36 - 5;
                        spawnEffect((byte) 0, ox, oy, width, height);
                    }
                    break;
                case 3:
                    if (snap && (dx + 36) > 5) {
                        cursorX -= dx + 36 - 5;
                    }
                    break;
                case 4:
                    if (snap && (dx + width) > 5) {
                        cursorX -= dx + width - 5;
                    }
                    break;
                case 5:
                    if (snap && (dx + 37) > 5) {
                        cursorX -= dx + 37 - 5;
                    }
                    break;
                case 7:
                    if ((dx + 36) > 5 && (dy + 31) < 63) {
                        cursorX -= dx + 36 - 5;
                        spawnEffect((byte) 0, ox, oy, width, height);
                    }
                    break;
                }
            } else if ((cellFlags[idx] & 1) == 1) {
                switch (direction) {
                case 0:
                    if (dy < dx + width) {
                        cursorX -= dx + width - dy;
                        spawnEffect((byte) 0, ox, oy, width, height);
                    }
                    break;
                case 1:
                    if ((dy + 18) < (dx + 37) && (dy + 18) >= 0) {
                        cursorX -= dx + 37 - (dy + 18);
                        cursorY += dx + 37 - (dy + 18);
                        spawnEffect((byte) 1, ox, oy, width, height);
                    }
                    break;
                case 2:
                    if (dy < dx + width) {
                        cursorY += dx + width - dy;
                        spawnEffect((byte) 1, ox, oy, width, height);
                    }
                    break;
                case 3:
                    if (snap && (dy + 31) < (dx + 36)) {
                        cursorX -= dx + 36 - (dy + 31);
                        cursorY += dx + 36 - (dy + 31);
                    }
                    break;
                case 4:
                    if (snap && dy < dx + width) {
                        cursorX -= dx + width - dy;
                    }
                    break;
                case 5:
                    if (snap && (dy + 18) < (dx + 37)) {
                        cursorX -= dx + 37 - (dy + 18);
                        cursorY += dx + 37 - (dy + 18);
                    }
                    break;
                case 6:
                    if (snap && dy < dx + width) {
                        cursorY += dx + width - dy;
                    }
                    break;
                case 7:
                    if (snap && (dy + 31) < (dx + 36)) {
                        cursorX -= dx + 36 - (dy + 31);
                        cursorY += dx + 36 - (dy + 31);
                    }
                    break;
                }
            } else if ((cellFlags[idx] & 2) == 2) {
                switch (direction) {
                case 0:
                    if ((dy + height) > (-(dx + width) + 63)) {
                        cursorX -= dy + height - (-(dx + width) + 63);
                        spawnEffect((byte) 0, ox, oy, width, height);
                    }
                    break;
                case 1:
                    if ((snap && (dy + 18) > (-(dx + 37) + 63))) {
                        cursorX -= (dy + 18) - (-(dx + 37) + 63);
                        cursorY -= (dy + 18) - (-(dx + 37) + 63);
                    }
                    break;
                case 2:
                    if (snap && (dy + height) > (-(dx + width) + 63)) {
                        cursorY -= dy + height - (-(dx + width) + 63);
                    }
                    break;
                case 3:
                    if (snap && (dy + 31) > (-(dx + 36) + 63)) {
                        cursorX -= (dy + 31) - (-(dx + 36) + 63);
                        cursorY -= (dy + 31) - (-(dx + 36) + 63);
                    }
                    break;
                case 4:
                    if (snap && (dy + height) > (-(dx + width) + 63)) {
                        cursorX -= dy + height - (-(dx + width) + 63);
                    }
                    break;
                case 5:
                    if ((snap && (dy + 18) > (-(dx + 37) + 63))) {
                        cursorX -= (dy + 18) - (-(dx + 37) + 63);
                        cursorY -= (dy + 18) - (-(dx + 37) + 63);
                    }
                    break;
                case 6:
                    if ((dy + height) > (-(dx + width) + 63)) {
                        cursorY -= dy + height - (-(dx + width) + 63);
                        spawnEffect((byte) 7, ox, oy, width, height);
                    }
                    break;
                case 7:
                    if ((dy + 31) > (-(dx + 36) + 63) && (dy + 31) < 63) {
                        cursorX -= (dy + 31) - (-(dx + 36) + 63);
                        cursorY -= (dy + 31) - (-(dx + 36) + 63);
                        spawnEffect((byte) 7, ox, oy, width, height);
                    }
                    break;
                }
            }
        }

        // This is also true when no flag or condition matched.
        return (oldCursorX == cursorX) && (oldCursorY == cursorY);
    }

    private static void applyCellEffect(short x, short y, int dx, int dy, int ox, int oy, short width, short height) {
        short idx = (short) ((topRow - x) * rowStride + y);

        // Bit 4 puts an obstacle in the cell. Bit 8 selects the larger obstacle and takes the
        // first branch, which ignores the hintMode latch.
        if ((cellFlags[idx] & 4) != 0) {
            if ((cellFlags[idx] & 8) != 0) {
                byte hit = resolveHitDirection(idx, dx, dy, width, height);

                // 8 means no overlap, and nothing else is done.
                if (hit != 8) {
                    spawnEffect(hit, ox, oy, width, height);
                }
            } else {
                byte hit;

                // Bit 4 of hintMode latches a single turn. While it is set, no new turn happens.
                // Short-circuiting also skips the hit test, so bit 256 is not set on the cell.
                if (((hintMode & 4) == 0) && (hit = resolveHitDirection(idx, dx, dy, width, height)) != 8) {
                    // The direction before the turn is saved first. It is then stepped one place
                    // around 0..7, and lastCellIndex records the cell that caused the turn.
                    spinDirection = direction;
                    direction = hit;
                    // randomly pick a clockwise (2) or counter-clockwise (1) turn
                    hintMode = (byte) (1 << (Math.abs(random.nextInt()) % 2));

                    // hintMode is now 1 or 2. Math.abs(Integer.MIN_VALUE) stays negative, but that
                    // value is even, so % 2 still gives 0.
                    if ((hintMode & 2) != 0) {
                        spinDirection = (short) (spinDirection == 7 ? 0 : spinDirection + 1);
                    } else {
                        spinDirection = (short) (spinDirection == 0 ? 7 : spinDirection - 1);
                    }

                    lastCellIndex = idx;
                    // The assignment above replaced every bit of hintMode, so the latch has to be
                    // set again here.
                    hintMode |= 4;
                }
            }
        }
    }

    // Returns the direction of the hit against the cell's obstacle, or 8 when there is no overlap.
    private static byte resolveHitDirection(short i, int dx, int dy, short width, short height) {
        int x, y;
        int w, h;

        // Bit 8 selects a 46 by 36 obstacle instead of 42 by 31.
        if ((cellFlags[i] & 8) != 0) {
            w = 46;
            h = 36;
        } else {
            w = 42;
            h = 31;
        }

        x = 0;
        y = 0;

        // Bit 16 centres the obstacle in the 63-wide cell and takes precedence over bit 32, which
        // right-aligns it. For width 42, centred gives (63 - 42) / 2 = 10 after integer division,
        // and right-aligned gives 21. Bits 64 and 128 do the same vertically. With neither bit
        // set, the offset stays 0.
        if ((cellFlags[i] & 16) != 0) {
            x += (63 - w) / 2;
        } else if ((cellFlags[i] & 32) != 0) {
            x += 63 - w;
        }

        if ((cellFlags[i] & 64) != 0) {
            y += (63 - h) / 2;
        } else if ((cellFlags[i] & 128) != 0) {
            y += 63 - h;
        }

        if (shapesOverlap(dx, dy, width, height, x, y, (short) w, (short) h) == 1) {
            // Bit 256 marks the cell as hit before the direction is computed. It is never cleared
            // here.
            cellFlags[i] = (short) (cellFlags[i] | 256);
            return directionBetween(dx, dy, width, height, x, y, (short) w, (short) h);
        }

        return 8;
    }

    // For diagonal directions the first shape is an octagon-like outline tested edge by edge.
    private static byte shapesOverlap(int px1, int py1, short pw, short ph, int px2, int py2, short pw2, short ph2) {
        int x1, y1;
        int x2, y2;
        int x3, y3;
        int x4, y4;

        // Bounding-box reject. Edges that meet exactly count as overlap when the second box lies
        // at smaller coordinates (py2 + ph2 == py1), but not when it lies at larger ones (py2 ==
        // py1 + ph).
        if ((py2 + ph2) < py1 || py2 >= py1 + ph || (px2 + pw2) < px1 || px2 >= px1 + pw) {
            return 0;
        }

        switch (direction) {
        case 1:
        case 3:
        case 5:
        case 7:
            // The four vertices form a rectangle turned by 45 degrees. Every edge has slope +1 or
            // -1, and the edge tests below depend on that.
            if (direction == 1 || direction == 5) {
                x1 = px1 + 7;
                y1 = py1 + 30;
                x2 = px1 + 16;
                y2 = py1 + 39;
                x3 = px1 + 37;
                y3 = py1 + 18;
                x4 = px1 + 28;
                y4 = py1;
                break;
            } else {
                x1 = px1 + 6;
                y1 = py1 + 19;
                x2 = px1 + 27;
                y2 = py1 + 40;
                x3 = px1 + 36;
                y3 = py1 + 31;
                x4 = px1 + 15;
                y4 = py1;
                break;
            }
        default:
            // Directions 0, 2, 4 and 6 use the plain box, so passing the bounding test is enough.
            return 1;
        }

        // This moves the last vertex onto both of its diagonal edges. For directions 1 and 5, (28,
        // 0) becomes (28, 9), so x1 + y1 = 37 = x4 + y4 and x3 - y3 = 19 = x4 - y4. For 3 and 7,
        // 15 + 10 = 25 = x1 + y1.
        y4 += direction == 1 || direction == 5 ? 9 : 10;

        // Overlap also holds when the second box covers the whole outline, even though no edge
        // then crosses its sides.
        if (px2 <= x1 && py2 <= y4 && (px2 + pw2 - 1) >= x3 && (py2 + ph2 - 1) >= y2) {
            return 1;
        } else if (y1 <= py2 && py2 <= y2 && px2 <= py2 + x1 - y1 && py2 + x1 - y1 < px2 + pw2) {
            return 1;
        } else if (x1 <= px2 + pw2 - 1 && px2 + pw2 - 1 <= x2 && py2 <= px2 + pw2 - 1 - x1 + y1 && px2 + pw2 - 1 - x1 + y1 < py2 + ph2) {
            return 1;
        } else if (y1 <= py2 + ph2 - 1 && py2 + ph2 - 1 <= y2 && px2 <= py2 + ph2 - 1 + x1 - y1 && py2 + ph2 - 1 + x1 - y1 < px2 + pw2) {
            return 1;
        } else if (x1 <= px2 && px2 <= x2 && py2 <= px2 - x1 + y1 && px2 - x1 + y1 < py2 + ph2) {
            return 1;
        } else if (y3 <= py2 && py2 <= y2 && px2 <= x3 + y3 - py2 && x3 + y3 - py2 < px2 + pw2) {
            return 1;
        } else if (x2 <= px2 + pw2 - 1 && px2 + pw2 - 1 <= x3 && py2 <= x3 + y3 - (px2 + pw2 - 1) && x3 + y3 - (px2 + pw2 - 1) < py2 + ph2) {
            return 1;
        } else if (y3 <= py2 + ph2 - 1 && py2 + ph2 - 1 <= y2 && px2 <= x3 + y3 - (py2 + ph2 - 1) && x3 + y3 - (py2 + ph2 - 1) < px2 + pw2) {
            return 1;
        } else if (x2 <= px2 && px2 <= x3 && py2 <= x3 + y3 - px2 && x3 + y3 - px2 < py2 + ph2) {
            return 1;
        } else if (y4 <= py2 && py2 <= y3 && px2 <= py2 + x3 - y3 && py2 + x3 - y3 < px2 + pw2) {
            return 1;
        } else if (x4 <= px2 + pw2 - 1 && px2 + pw2 - 1 <= x3 && py2 <= px2 + pw2 - 1 - x3 + y3 && px2 + pw2 - 1 - x3 + y3 < py2 + ph2) {
            return 1;
        } else if (y4 <= py2 + ph2 - 1 && py2 + ph2 - 1 <= y3 && px2 <= py2 + ph2 - 1 + x3 - y3 && py2 + ph2 - 1 + x3 - y3 < px2 + pw2) {
            return 1;
        } else if (x4 <= px2 && px2 <= x3 && py2 <= px2 - x3 + y3 && px2 - x3 + y3 < py2 + ph2) {
            return 1;
        } else if (y4 <= py2 && py2 <= y1 && px2 <= x1 + y1 - py2 && x1 + y1 - py2 < px2 + pw2) {
            return 1;
        } else if (x1 <= px2 + pw2 - 1 && px2 + pw2 - 1 <= x4 && py2 <= x1 + y1 - (px2 + pw2 - 1) && x1 + y1 - (px2 + pw2 - 1) < py2 + ph2) {
            return 1;
        } else if (y4 <= py2 + ph2 - 1 && py2 + ph2 - 1 <= y1 && px2 <= x1 + y1 - (py2 + ph2 - 1) && x1 + y1 - (py2 + ph2 - 1) < px2 + pw2) {
            return 1;
        } else if (x1 <= px2 && px2 <= x4 && py2 <= x1 + y1 - px2 && x1 + y1 - px2 < py2 + ph2) {
            return 1;
        } else if ((py2 > px2 - x3 + y3) && (py2 > x1 + y1 - px2) && (py2 < px2 - x1 + y1) && (py2 < x3 + y3 - px2)) {
            return 1;
        } else {
            return 0;
        }
    }

    private static byte directionBetween(int px1, int py1, short pw1, short ph1, int px2, int py2, short pw2, short ph2) {
        // Centres use integer halves, so odd sizes round down: width 37 gives 18.
        int cx1 = px1 + (pw1 / 2);
        int cy1 = py1 + (ph1 / 2);
        int cx2 = px2 + (pw2 / 2);
        int cy2 = py2 + (ph2 / 2);

        // There is a 6-unit dead zone on each axis. Results 5 to 7 mean the second centre has the
        // larger y, 1 to 3 mean it has the smaller y, and 0 or 4 mean it is level.
        if (cy1 + 6 < cy2) {
            if (cx1 + 6 < cx2) {
                return 7;
            } else if (cx1 - 6 > cx2) {
                return 5;
            } else {
                return 6;
            }
        } else if (cy1 - 6 > cy2) {
            if (cx1 + 6 < cx2) {
                return 1;
            } else if (cx1 - 6 > cx2) {
                return 3;
            } else {
                return 2;
            }
        } else if (cx1 + 6 < cx2) {
            return 0;
        } else if (cx1 - 6 > cx2) {
            return 4;
        } else {
            // When the centres are within 6 on both axes, the current direction is kept, so this
            // method never returns 8.
            return direction;
        }
    }


	/**
	 * Sized for the largest playerCount of 3 plus slot 0, since loadState fills indexes
	 * 0..playerCount.
	 */

	/**
	 * handleHelpKey keeps this within 1..11.
	 */

	/**
	 * These in-memory copies hold 30 cells and 4 player slots. That covers the largest board of 4
	 * by 6 and 3 players plus slot 0.
	 */

	/**
	 * Left and right step pageNumber within 1..11. Any key that is not a direction selects the menu
	 * item.
	 */
	public static void handleHelpKey(int key) {
		if (KeyMap.isUp(key)) {
			menu.scroll(-1);
		} else if (KeyMap.isDown(key)) {
			menu.scroll(1);
		} else if (KeyMap.isLeft(key)) {
			if (pageNumber > 1)
				pageNumber--;
			hintDirty = 1;
		} else if (KeyMap.isRight(key)) {
			if (pageNumber < 11)
				pageNumber++;
			hintDirty = 1;
		} else {
			menu.select();
			sleepBriefly();
			Engine.leaveHelp();
			hintDirty = 1;
		}
	}

	/**
	 * Phases 1 to 4 settle an action and usually return to phase 0. Phases 90 to 93 and any other
	 * value release data and switch screens.
	 */
	private static void runPhase() {
		Engine.stopMusic();

		int jj;

		switch (phase) {
			case 1: {
				actionCount++;
				clearAll();
				boolean succeeded = true;
				if (actionType == 6) {
					resultFlags |= 0x1000;
					if (moveType != 7) {
						minigameWinCount += 2;
						winCount += 2;
					} else {
						winCount += 1;
					}
					portraitColumn = 1;
				} else {
					// The base is facilityCost in slot 1 and fortCost otherwise, but the steps
					// always use facilityCost. With the unscaled 350 and areaWidth 100: avail 90
					// gives 350 - 10 = 340, avail 40 gives 350 - 60 * max(1, 525/100/4) = 290, and
					// avail 20 gives 350 * 20 / 100 = 70.
					lastGoldAmount = (activeSlot == 1 ? facilityCost : fortCost);
					// the cost shrinks with the remaining area
					lastGoldAmount =
							(avail > 3 * areaWidth / 4 ?
							 lastGoldAmount - (areaWidth - avail) *
							 Math.max(1, facilityCost / areaWidth / 4) : (avail >
									 areaWidth / 2 ? lastGoldAmount - (areaWidth -
											 avail) * Math.max(1,
											 facilityCost / areaWidth / 2) :
									 (avail > areaWidth / 4 ? lastGoldAmount -
											 (areaWidth -
													 avail) *
											 Math.max(1,
											 3 * facilityCost / areaWidth / 4
													 ) :
									 lastGoldAmount * avail / areaWidth)));
					// Gold is taken only when it covers the whole cost. Otherwise nothing is taken
					// and the attempt fails.
					if (baseValues[0] >= lastGoldAmount) {
						baseValues[0] -= lastGoldAmount;
						resultFlags |= 0x2000;
						winCount++;
						if (moveType != 7)
							minigameWinCount++;
						portraitColumn = 0;
					} else {
						lossCount++;
						succeeded = false;
						resultFlags |= 0x4000;
						portraitColumn = 2;
					}
				}
				// Outside slot 1 a success goes to phase 5 through enterState(0) and skips the
				// turn reset below.
				if (succeeded) {
					if (activeSlot != 1) {
						mapCellFlags[currentCell] |= 2;
						phase = 5;
						moveType = 11;
						enterState((short) 0);
						break;
					}
					mapCellFlags[currentCell] |= 4;
					if (levels[currentCell] < minValue) {
						levels[currentCell] = minValue;
					}
				}
				phase = 0;
				resetTurn();
				loadMapImages();
				break;
			}
			case 2: {
				actionCount++;
				if (moveType != 7) {
					releaseBattleData();
				}
				// find the owning player from the cell's owner bit
				int ownerBits = mapCellFlags[currentCell] / 8;
				int player;
				// Leaves player at the highest set bit of ownerBits, matching the 8 << player
				// owner flag: 8 << 2 gives ownerBits 4 and player 2. The cell must carry a bit of
				// player 1 or above, because attitudes is indexed by player - 1.
				for (player = 1; ownerBits >> player > 0; player++) {
				}
				player--;
				if (attitudes[player - 1] > 0)
					attitudes[player - 1] = -3;
				if (actionFlag == 1) {
					battleWinCount++;
					winCount++;
					// The captured cell now holds only slot 0's owner bit, so the wipe below
					// leaves it alone.
					mapCellFlags[currentCell] = 8;
					if (cellTypes[currentCell] == 5) {
						campaignScore += 200;

						// Gold is capped at 99999, here and in phase 4.
						baseValues[0] += 200;
						if (baseValues[0] > 99999) {
							baseValues[0] = 99999;
						}
						alive[player]--;
						alive[0]++;
						// The game ends in phase 9 only when every player 1..playerCount has no
						// type 5 cells left. Otherwise only the beaten player's cells are wiped.
						if (alive[player] <= 0) {
							for (jj = 1; jj <= playerCount &&
									alive[jj] <= 0; jj++) {
							}
							if (jj > playerCount) {
								phase = 9;
								setSceneRequest(1);
								// This return skips the gameMode restore at the end of runPhase.
								return;
							}
							for (jj = gridCols * gridRows - 1;
									jj >= 0; --jj) {
								if ((mapCellFlags[jj] & 8 << player) !=
										0) {
									mapCellFlags[jj] = 0;
									levels[jj] = 0;
								}
							}
						} else {
							// The highest-numbered type 5 cell the player still owns becomes its
							// new index cell. If none is found, the old index stays.
							if (capitalCells[player] == currentCell) {
								for (jj = gridCols * gridRows - 1;
										jj >= 0; --jj) {
									if (cellTypes[jj] == 5 &&
											(mapCellFlags[jj] & 8 << player)
											!= 0) {
										capitalCells[player] = (short) jj;
										break;
									}
								}
							}
						}
					} else {
						crewCounts[player]--;
						crewCounts[0]++;
					}
					if (moveType == 7) {
						// The remainder r runs from 0 to 100 - percent, so the factor runs from
						// percent to 100 percent. With bonusValue 50 and percent 60 the gain is 30
						// to 50, and never below 1. A percent of 101 would divide by zero.
						reserve +=
								(short) Math.max(1, bonusValue *
										(100 - Math.abs(random.nextInt()) %
										(101 - percent)) / 100);
					} else {
						minigameWinCount++;
						reserve +=
								Math.max(1, attackStrength * bonusTime /
								maxBonusTime);
					}
					levels[currentCell] = minValue;
					resultFlags = 1;
					phase = 5;
					counts = null;
					moveType = 11;
					enterState((short) 10);
					portraitColumn = 1;
					break;
				}
				lossCount++;
				// On a failed capture with moveType 7, the level keeps 100 - r percent with r from
				// 0 to percent. Level 40 with percent 25 leaves 30 to 40. It never drops below
				// minValue.
				levels[currentCell] =
						(short) Math.max(minValue, ((moveType == 7 ?
						levels[currentCell] *
								(100 -
								Math.abs(random.nextInt()) %
								(percent + 1)) / 100 :
						hitDamage * defenseHealth /
								defenseMaxHealth)));
				mapCellFlags[currentCell] &= ~1;
				phase = 0;
				resetTurn();
				loadMapImages();
				resultFlags = 2;
				portraitColumn = 2;
				break;
			}
			case 3:
				actionCount++;
				releaseBattleData();
				if (actionFlag == 1) {
					battleWinCount++;
					winCount++;
					resultFlags = 4;
					if (moveType != 7) {
						minigameWinCount++;
					}
					// This uses the same percent..100 factor as the reserve gain in phase 2, not
					// the 0..percent loss used when a capture fails.
					levels[currentCell] =
							(short) Math.max(minValue,
							(moveType == 7 ?
							 levels[currentCell] *
									 (100 -
											 Math.abs(random.nextInt()) %
											 (101 - percent)) / 100 :
									 hitDamage * defenseHealth /
											 defenseMaxHealth));
					portraitColumn = 1;
				} else {
					lossCount++;
					mapCellFlags[currentCell] = 0;
					if (cellTypes[currentCell] == 5) {
						alive[0]--;
						// Losing slot 0's last type 5 cell ends the game with endCode 2 before any
						// turn reset.
						if (alive[0] <= 0) {
							endCode = 2;
							enterState((short) 14);
							return;
						}
						if (capitalCells[0] == currentCell) {
							for (jj = gridCols * gridRows - 1; jj >= 0;
									--jj) {
								if (cellTypes[jj] == 5 &&
										(mapCellFlags[jj] & 8) != 0) {
									capitalCells[0] = (short) jj;
									break;
								}
							}
						}
					} else {
						crewCounts[0]--;
					}
					// The reward is multiplied, and then attackStrength * reservePrice is added again.
					// With attackStrength 10, reservePrice 200 and minigameType 3, the total is 4000.
					baseValues[currentPlayer] +=
							(moveType == 7 ?
							 Math.max(1, attackStrength *
									 (100 -
											 Math.abs(random.nextInt()) %
											 (percent + 1)) / 100) :
							 (minigameType == 3 ? attackStrength : Math.max(1,
							 attackStrength * bonusTime / maxBonusTime))) *
							reservePrice;
					baseValues[currentPlayer] += attackStrength * reservePrice;
					resultFlags = 8;
					portraitColumn = 2;
				}
				phase = 0;
				resetTurn();
				buttonState = 0;
				loadMapImages();
				break;
			case 4:
				actionCount++;
				releaseGameData();
				phase = 0;
				resetTurn();
				loadMapImages();
				lastGoldAmount = (moveType == 7 ? balance : bonusStep);
				if (actionFlag == 1) {
					winCount++;
					tradeWinCount++;
					if (moveType != 7) {
						minigameWinCount++;
					}
					if (autoFlag == 0) {
						baseValues[0] += lastGoldAmount;
						if (baseValues[0] > 99999) {
							baseValues[0] = 99999;
						}
						campaignScore += lastGoldAmount;
						resultFlags = 0x20;
					} else {
						baseValues[0] -= lastGoldAmount;
						resultFlags = 0x80;
						// Each bonus raised above its default is weighted 1, 1, 3, 3 and 5.
						// Raising bonuses[2] by 2 and bonuses[4] by 1 adds 11.
						bonusScore +=
								bonuses[0] - defaults[0] +
								(bonuses[1] - defaults[1]) +
										3 * (bonuses[2] - defaults[2] +
										(bonuses[3] - defaults[3])) +
										5 * (bonuses[4] - defaults[4]);
					}
					portraitColumn = 1;
				} else {
					lossCount++;
					// A failed trade puts all five bonuses back to their defaults.
					bonuses[0] = defaults[0];
					bonuses[1] = defaults[1];
					bonuses[2] = defaults[2];
					bonuses[3] = defaults[3];
					bonuses[4] = defaults[4];
					resultFlags = (autoFlag == 0 ? 0x40 : 0x100);
					portraitColumn = 2;
				}
				minigameType = -1;
				break;
			case 90:
				clearAll();
				Engine.showScreen(false, 0, hasSavedTurn, Engine.MINIGAMES, 0x4);
				break;
			case 91:
				releaseGameData();
				Engine.showScreen(false, 0, hasSavedTurn, Engine.MINIGAMES, 0x3);
				break;
			case 92:
				releaseBattleData();
				Engine.showScreen(false, 0, hasSavedTurn, Engine.MINIGAMES, 0x1);
				break;
			case 93:
				releaseBattleData();
				Engine.showScreen(false, 0, hasSavedTurn, Engine.MINIGAMES, 0x2);
				break;
			default:
				releaseLeaderChoice();
				releaseData();
				releaseCampaignData();
				clearAll();
				releaseGameData();
				releaseBattleData();
				releaseExtras();
				Engine.showScreen(false, 0, hasSavedTurn, Engine.MAIN, 0x2);
				break;
		}
		// The early returns above skip this restore.
		if (gameMode == 1) {
			messageShown = helpPrevious;
			if (hasSavedTurn == 1) {
				loadState(null);
			}
			gameMode = 0;
		}
	}

	/**
	 * When hasSavedTurn is 1, the board is rebuilt from the in-memory copies and dis is never read,
	 * so it may be null.
	 */
	public static final void loadState(DataInputStream dis) {
		try {
			int ii, jj;
			if (hasSavedTurn == 1) {
				boardMode = savedBoardMode;
			} else {
				playerId = dis.readInt();
				lastWebcode = dis.readUTF();
				score = dis.readInt();
				helpEnabled = dis.readByte();
				boardMode = dis.readByte();
				savedBoardMode = boardMode; // the snapshot's boardMode, read back above when hasSavedTurn is 1
			}
			// Any other boardMode keeps the grid and playerCount from the previous load.
			switch (boardMode) {
				case 0:
					gridCols = 4;
					gridRows = 6;
					playerCount = 2;
					break;
				case 1:
					gridCols = 4;
					gridRows = 6;
					playerCount = 3;
					break;
				case 2:
					gridCols = 3;
					gridRows = 6;
					playerCount = 3;
					break;
				default:
					break;
			}
			// The nested maxima are constants. 198 by 118 gives a margin of 24, and a cell of 297
			// + 48 = 345 by 177 + 48 = 225.
			viewCellWidth = (short) Math.max(198, Math.max(194, Math.max(185, Math.max(159, Math.max(177, 166)))));
			viewCellHeight = (short) Math.max(118, Math.max(108, Math.max(104, Math.max(108, Math.max(96, 90)))));
			cellMargin = (short) (Math.max(viewCellWidth, viewCellHeight) / 8);
			viewCellWidth = (short) (viewCellWidth * 3 / 2 + 2 * cellMargin);
			viewCellHeight = (short) (viewCellHeight * 3 / 2 + 2 * cellMargin);
			mapCellWidth = (short) Math.max(40, Math.max(32, Math.max(33, Math.max(30, Math.max(31, 30)))));
			mapCellHeight = (short) Math.max(25, Math.max(20, Math.max(22, Math.max(24, Math.max(20, 19)))));
			// The size 40 by 25 grows to 53 by 37 unless the screen share is smaller. A 240-wide
			// screen over 4 columns allows 60, so 53 holds and the offset is (240 - 212) / 2 = 14.
			mapCellWidth = (short) Math.min(mapCellWidth * 4 / 3, screenWidth /
					gridCols);
			mapCellHeight = (short) Math.min(mapCellHeight * 3 / 2,
					screenHeight / gridRows);
			mapLeft = (short) ((screenWidth - gridCols * mapCellWidth) / 2);
			mapTop =
					(short) ((screenHeight - gridRows * mapCellHeight) / 2);
			minValue = 1;
			baseLevel = 1;
			// Twenty costs in four groups of five. Each group total is multiplied by 3/2, giving
			// 36, 117, 202 and 435.
			costs =
					new short[] {12, 12, 0, 0, 0, 20, 28, 20, 10, 0, 40, 40, 20,
					30, 5, 80, 80, 50, 50, 30};
			upgradeThresholds = new short[4];
			for (ii = 0; ii < upgradeThresholds.length; ii++) {
				upgradeThresholds[ii] = 0;
				for (jj = ii * 5; jj < (ii + 1) * 5; jj++) {
					upgradeThresholds[ii] += costs[jj];
				}
				upgradeThresholds[ii] = (short) (upgradeThresholds[ii] * 3 / 2);
			}
			short cellTotal = (short) (gridCols * gridRows);
			mapCellFlags = new byte[cellTotal];
			cellTypes = new byte[cellTotal];
			anchors = new byte[cellTotal];
			levels = new short[cellTotal];
			// Arrays of playerCount + 1 include slot 0. attitudes has playerCount entries and
			// runPhase indexes it by player - 1.
			capitalCells = new short[playerCount + 1];
			alive = new byte[playerCount + 1];
			crewCounts = new byte[playerCount + 1];
			baseValues = new int[playerCount + 1];
			upgradePoints = new short[playerCount];
			upgradeDelays = new byte[playerCount];
			attitudes = new int[playerCount];
			bonuses = new short[5];
			palette =
					new int[] {0xCC0000, 0x81D608, 0xFFDE43, 0xAAAEEE};
			playerLeaders = new byte[playerCount + 1];
			if (hasSavedTurn == 1) {
				// restore from the in-memory copy instead of the stream
				hintIndex = savedHintIndex;
				tutorialStep = savedTutorialStep;
				for (ii = 0; ii < cellTotal; ii++) {
					mapCellFlags[ii] = savedCellFlags[ii];
					cellTypes[ii] = savedCellTypes[ii];
					anchors[ii] = savedAnchors[ii];
					levels[ii] = savedLevels[ii];
				}
				reserve = savedReserve;
				for (ii = 0; ii <= playerCount; ii++) {
					capitalCells[ii] = savedCapitalCells[ii];
					alive[ii] = savedAlive[ii];
					crewCounts[ii] = savedCrewCounts[ii];
					baseValues[ii] = savedBaseValues[ii];
					civLevels[ii] = savedCivLevels[ii];
					playerLeaders[ii] = savedPlayerLeaders[ii];
				}
				for (ii = 0; ii < playerCount; ii++) {
					upgradePoints[ii] = savedUpgradePoints[ii];
					upgradeDelays[ii] = savedUpgradeDelays[ii];
					attitudes[ii] = savedAttitudes[ii];
				}
				for (ii = 0; ii < 5; ii++) {
					bonuses[ii] = savedBonuses[ii];
				}
				campaignScore = savedCampaignScore;
				bonusScore = savedBonusScore;
				actionCount = savedActionCount;
				winCount = savedWinCount;
				lossCount = savedLossCount;
				minigameWinCount = savedMinigameWinCount;
				battleWinCount = savedBattleWinCount;
				tradeWinCount = savedTradeWinCount;
				turnCount = savedTurnCount;
				bonusDisabled = savedBonusDisabled;
			} else {
				hintIndex = dis.readInt();
				tutorialStep = dis.readByte();
				for (ii = 0; ii < cellTotal; ii++) {
					mapCellFlags[ii] = dis.readByte();
					cellTypes[ii] = dis.readByte();
					anchors[ii] = dis.readByte();
					levels[ii] = dis.readShort();
				}
				reserve = dis.readShort();
				for (ii = 0; ii <= playerCount; ii++) {
					capitalCells[ii] = dis.readShort();
					alive[ii] = dis.readByte();
					crewCounts[ii] = dis.readByte();
					baseValues[ii] = dis.readInt();
					civLevels[ii] = dis.readByte();
					playerLeaders[ii] = dis.readByte();
				}
				for (ii = 0; ii < playerCount; ii++) {
					upgradePoints[ii] = dis.readShort();
					upgradeDelays[ii] = dis.readByte();
					attitudes[ii] = dis.readInt();
				}
				for (ii = 0; ii < 5; ii++) {
					bonuses[ii] = dis.readShort();
				}
				campaignScore = dis.readInt();
				bonusScore = dis.readInt();
				actionCount = dis.readInt();
				winCount = dis.readInt();
				lossCount = dis.readInt();
				minigameWinCount = dis.readInt();
				battleWinCount = dis.readInt();
				tradeWinCount = dis.readInt();
				turnCount = dis.readInt();
				bonusDisabled = dis.readByte();
				saveState();
			}
			// These are reset before scaling, so repeated loads don't compound.
			buyPrices =
					new short[] {30, 30, 40, 40,
					100};
			sellPrices =
					new short[] {20, 20, 30, 30, 60};
			facilityYields = new short[] {3, 3, 2, 2, 1};
			fortCost = 350;
			facilityCost = 175;
			landYield = 25;
			limit = 100;
			costScale = 70;
			reservePrice = 200;
			// Each level of civLevels[0] scales again, truncating each time. Two levels turn
			// fortCost 350 into 437 then 546, and reservePrice 200 into 250 then 312.
			for (ii = 0; ii < civLevels[0]; ii++) {
				for (jj = 0; jj < buyPrices.length; jj++) {
					buyPrices[jj] = (short) (buyPrices[jj] * 5 / 3);
					sellPrices[jj] =
							(short) (sellPrices[jj] * 4 / 3);
					facilityYields[jj] = (short) (facilityYields[jj] * 3 / 2);
				}
				fortCost = (short) (fortCost * 5 / 4);
				facilityCost = (short) (facilityCost * 5 / 4);
				landYield = (short) (landYield * 3 / 2);
				limit = (short) (limit * 3 / 2);
				costScale = (short) (costScale * 5 / 4);
				reservePrice = (short) (reservePrice * 5 / 4);
			}
			distanceTravelled = 0;
			scrollOffset = 0;
			// Java's % keeps the sign of the dividend, so this is -1, 0 or 1.
			driftX = random.nextInt() % 2;
			mode = 0;
			panelX = (short) ((screenWidth - 240) / 2);
			alertX = (short) ((screenWidth - 220) / 2);
			tickerVisible = 0;
			helpText = null;
			messageShown = 0;
			helpPending = 0;
			message = null;
			panelY = (short) (screenHeight);
			alertY = (short) screenHeight;
			animPhase = 10;
			slideStage = 0;
			slideSpeed = 1;
			currentCell = capitalCells[0];
			updateScroll();
			// These are copied only after updateScroll has run for the new current cell.
			scrollX = scrollTargetX;
			scrollY = scrollTargetY;
			scrollDirection = 0;
			buttonState = 1;
			// There are up to 90 clouds. Level 3 marks an empty slot, since only indexes 0..2 have
			// sizes.
			cloudPosX = new int[90];
			cloudPosY = new int[90];
			cloudTypes = new byte[90];
			cloudSpeeds = new int[90];
			cloudWidths = new short[] {55, 27, 19};
			cloudHeights = new short[] {14, 8, 5};
			cloudCount = 0;
			for (ii = 0; ii < cloudPosX.length; ii++) {
				if (random.nextInt() % 2 == 0) {
					cloudCount++;
					cloudTypes[ii] =
							(byte) (Math.abs(random.nextInt()) %
							(cloudWidths.length));
					cloudSpeeds[ii] =
							Math.abs(random.nextInt()) % 5 + 3;
					if (random.nextInt() % 2 == 0) {
						cloudSpeeds[ii] *= -1;
					}
					// The start spans -(w - 1) to the board size - 1, so a cloud may begin partly
					// off the edge. Width 55 on 4 columns of 345 gives -54 to 1379.
					cloudPosX[ii] =
							Math.abs(random.nextInt()) %
							(gridCols * viewCellWidth +
							 cloudWidths[cloudTypes[ii]] - 1) -
							(cloudWidths[cloudTypes[ii]] - 1);
					cloudPosY[ii] =
							Math.abs(random.nextInt()) %
							(gridRows * viewCellHeight +
							 cloudHeights[cloudTypes[ii]] - 1) -
							(cloudHeights[cloudTypes[ii]] - 1);
				} else {
					cloudTypes[ii] = 3;
				}
			}
			// The size tables are needed only in the loop above.
			cloudWidths = null;
			cloudHeights = null;
			portraitColumn = 0;
			currentPlayer = 0;
			frameDrawn = 0;
			phase = 0;
			Engine.needsRepaint = 1;
			if (gameMode == 0) {
				Engine.needsReset = 1;
			}
			// Set last, so a read that throws leaves hasSavedTurn unchanged; the caller gets the
			// error, since the fields are then only partly filled.
			hasSavedTurn = 1;
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}


    // ---- Saved copy of the turn state ----

    /**
     * Builds a new board for boardMode: sea and land cells, one capital per side, starting attitudes
     * and 90 background items. It reads the screen size, currentPlayer, the leader start tables and
     * the cloud size tables.
     */
    private static void initLevel() {
        portraitColumn = 0;

        int landCount, type0Count, type1Count, type2Count, type3Count;
        switch (boardMode) {
            case 0:
                gridCols = 4;
                gridRows = 6;
                playerCount = 2;
                landCount = 18;
                type0Count = 4;
                type1Count = 4;
                type2Count = 3;
                type3Count = 3;
                break;
            case 1:
                gridCols = 4;
                gridRows = 6;
                playerCount = 3;
                landCount = 15;
                type0Count = 3;
                type1Count = 3;
                type2Count = 2;
                type3Count = 2;
                break;
            default:
                gridCols = 3;
                gridRows = 6;
                playerCount = 3;
                landCount = 13;
                type0Count = 2;
                type1Count = 2;
                type2Count = 2;
                type3Count = 2;
                break;
        }
        savedBoardMode = boardMode;
        bonusDisabled = 0;
        campaignScore = 0;
        bonusScore = 0;
        actionCount = 0;
        winCount = 0;
        lossCount = 0;
        minigameWinCount = 0;
        battleWinCount = 0;
        tradeWinCount = 0;
        turnCount = 0;

        helpText = null;
        messageShown = 0;
        helpPending = 0;
        if (helpEnabled == 1) hintIndex = 0;

        // Cell arrays hold gridCols * gridRows entries: 24 in modes 0 and 1, 18 otherwise. Side
        // arrays hold playerCount + 1 entries, with the player at index 0.
        final short cellTotal = (short) (gridCols * gridRows);
        mapCellFlags = new byte[cellTotal];
        cellTypes = new byte[cellTotal];
        anchors = new byte[cellTotal];
        bonuses = new short[5];
        levels = new short[cellTotal];
        capitalCells = new short[playerCount + 1];
        upgradePoints = new short[playerCount];
        upgradeDelays = new byte[playerCount];
        for (int i = 0; i < playerCount; i++) {
            upgradePoints[i] = 0;
            upgradeDelays[i] = 0;
        }

        // These maxima are the largest land sizes used in updateScroll, 198 by 118. The margin is
        // an eighth of the larger side: 198 / 8 = 24.
        viewCellWidth = (short) Math.max(198, Math.max(194, Math.max(185, Math.max(159, Math.max(177, 166)))));
        viewCellHeight = (short) Math.max(118, Math.max(108, Math.max(104, Math.max(108, Math.max(96, 90)))));
        cellMargin = (short) (Math.max(viewCellWidth, viewCellHeight) / 8);

        // This is half as large again plus a margin each side: 297 + 48 = 345 wide and 177 + 48 =
        // 225 high.
        viewCellWidth = (short) (viewCellWidth * 3 / 2 + 2 * cellMargin);
        viewCellHeight = (short) (viewCellHeight * 3 / 2 + 2 * cellMargin);

        // Cell size of the small board map, limited by the screen size
        mapCellWidth = (short) Math.max(40, Math.max(32, Math.max(33, Math.max(30, Math.max(31, 30)))));
        mapCellHeight = (short) Math.max(25, Math.max(20, Math.max(22, Math.max(24, Math.max(20, 19)))));

        // This grows 40 by 25 to 53 by 37, then shrinks so that gridCols by gridRows cells fit on
        // the screen.
        mapCellWidth = (short) (Math.min(mapCellWidth * 4 / 3, screenWidth / gridCols));
        mapCellHeight = (short) (Math.min(mapCellHeight * 3 / 2, screenHeight / gridRows));

        mapLeft = (short) ((screenWidth - (gridCols * mapCellWidth)) / 2);   // left offset of the map
        mapTop = (short) ((screenHeight - (gridRows * mapCellHeight)) / 2);  // top offset of the map

        for (int i = 0; i < cellTotal; i++) {
            cellTypes[i] = 7;
        }

        int cellIndex;
        for (int i = 0; i < cellTotal - landCount; i++) {
            do {
                // This ends because there are fewer sea cells than cells. Anchors set here for sea
                // cells are ignored by updateScroll.
                cellIndex = Math.abs(random.nextInt()) % cellTotal;
            } while (cellTypes[cellIndex] == 6);

            cellTypes[cellIndex] = 6;

            switch (Math.abs(random.nextInt()) % 3) {
                case 0:
                    anchors[cellIndex] = 1;
                    break;
                case 1:
                    anchors[cellIndex] = 2;
                    break;
            }

            switch (Math.abs(random.nextInt()) % 3) {
                case 0:
                    anchors[cellIndex] = (byte) (anchors[cellIndex] | 4);
                    break;
                case 1:
                    anchors[cellIndex] = (byte) (anchors[cellIndex] | 8);
                    break;
            }

            mapCellFlags[cellIndex] = (byte) (Math.abs(random.nextInt()) % 2);
        }

        for (int i = landCount; i > 0; i--) {
            // Exactly i cells are still type 7 here, so nth in 1..i always names one of them,
            // and every free cell is equally likely.
            final int nth = Math.abs(random.nextInt()) % i + 1;
            cellIndex = 0;

            // Find the nth still unassigned cell
            int j = 0;
            while (cellIndex < cellTotal) {
                if (cellTypes[cellIndex] == 7 && ++j == nth) break;
                cellIndex++;
            }

            // Counting i down from landCount hands out types in runs: mode 0 gives 4, 4, 3 and 3
            // cells of types 0 to 3, then one of type 4, then i = 3, 2, 1 get type 5. The count
            // left for type 5 must equal playerCount + 1, one capital per side.
            if (i > landCount - type0Count) cellTypes[cellIndex] = 0;
            else if (i > landCount - type0Count - type1Count) cellTypes[cellIndex] = 1;
            else if (i > landCount - type0Count - type1Count - type2Count) cellTypes[cellIndex] = 2;
            else if (i > landCount - type0Count - type1Count - type2Count - type3Count) cellTypes[cellIndex] = 3;
            else if (i > landCount - type0Count - type1Count - type2Count - type3Count - 1)
                cellTypes[cellIndex] = 4;
            else {
                cellTypes[cellIndex] = 5;
                // The owner bit is 8 << (i - 1), so sides 0 to 3 get 8, 16, 32 and 64. A fifth
                // side would shift into the sign bit of the byte.
                mapCellFlags[cellIndex] = (byte) (8 << i - 1);
                capitalCells[i - 1] = (short) cellIndex;
                mapCellFlags[cellIndex] = (byte) (mapCellFlags[cellIndex] | 2);
            }

            // Bit 1 or 2 picks centre or right, and bit 4 or 8 picks centre or bottom. Case 2 sets
            // neither, which updateScroll treats as left or top with margin.
            switch (Math.abs(random.nextInt()) % 3) {
                case 0:
                    anchors[cellIndex] = 1;
                    break;
                case 1:
                    anchors[cellIndex] = 2;
                    break;
            }
            switch (Math.abs(random.nextInt()) % 3) {
                case 0:
                    anchors[cellIndex] = (byte) (anchors[cellIndex] | 4);
                    break;
                case 1:
                    anchors[cellIndex] = (byte) (anchors[cellIndex] | 8);
                    break;
            }
        }

        alive = new byte[playerCount + 1];
        crewCounts = new byte[playerCount + 1];
        for (int i = 0; i <= playerCount; i++) {
            alive[i] = 1;
            crewCounts[i] = 0;
        }

        baseValues = new int[playerCount + 1];
        minValue = 1;
        baseLevel = 1;
        costScale = 70;
        reservePrice = 200;
        facilityCost = 175;
        fortCost = 350;
        landYield = 25;
        limit = 100;

        buyPrices = new short[]{30, 30, 40, 40, 100};
        sellPrices = new short[]{20, 20, 30, 30, 60};
        facilityYields = new short[]{3, 3, 2, 2, 1};

        costs = new short[]{12, 12, 0, 0, 0, 20, 28, 20, 10, 0, 40, 40, 20, 30, 5, 80, 80, 50, 50, 30};

        upgradeThresholds = new short[4];
        for (int i = 0; i < 4; i++) {
            upgradeThresholds[i] = 0;
            // Each group is five consecutive costs. The sums 24, 78, 135 and 290 become 36, 117,
            // 202 and 435.
            for (int j = i * 5; j < (i + 1) * 5; j++) {
                upgradeThresholds[i] += costs[j];
            }
            upgradeThresholds[i] = (short) (upgradeThresholds[i] * 3 / 2);
        }

        playerLeaders = new byte[playerCount + 1];
        playerLeaders[0] = currentPlayer;
        baseValues[0] = leaderStartGold[currentPlayer];
        levels[capitalCells[0]] = leaderStartStrength[currentPlayer];
        reserve = leaderStartReserve[currentPlayer];

        // Each opponent gets a different one of the four sides
        byte assigned = (byte) (1 << currentPlayer);
        // This ends only while playerCount + 1 stays within the four sides. With three opponents,
        // the last draw repeats until it hits the one free side.
        for (int i = 1; i <= playerCount; i++) {
            int mask;
            do {
                mask = Math.abs(random.nextInt()) % 4;
            } while ((1 << mask & assigned) != 0);
            assigned |= 1 << mask;
            playerLeaders[i] = (byte) mask;
            // Opponents get their reserve folded into the amount at reservePrice 200. The player
            // keeps it apart in reserve.
            baseValues[i] = leaderStartGold[mask] + leaderStartReserve[mask] * reservePrice;
            levels[capitalCells[i]] = (short) (30 + Math.abs(random.nextInt()) % 3);
        }

        // These tables are read only above. A second initLevel needs them set again, or indexing
        // them throws NullPointerException.
        leaderStartGold = null;
        leaderStartStrength = null;
        leaderStartReserve = null;

        for (int i = 0; i <= playerCount; i++) {
            civLevels[i] = 0;
        }

        attitudes = new int[playerCount];
        for (int i = 0; i < playerCount; i++) {
            attitudes[i] = 0;
        }

        distanceTravelled = 0;
        scrollOffset = 0;
        // Without Math.abs, the remainder can be -1, 0 or 1.
        driftX = random.nextInt() % 2;
        mode = 0;
        // This centres a 240-wide panel and a 220-wide alert. Both start at the bottom edge,
        // screenHeight.
        panelX = (short) ((screenWidth - 240) / 2);
        alertX = (short) ((screenWidth - 220) / 2);
        tickerVisible = 0;
        tutorialStep = 0;
        message = null;
        panelY = (short) (screenHeight);
        alertY = (short) (screenHeight);
        animPhase = 10;
        slideStage = 0;
        slideSpeed = 1;

        // updateScroll reads animPhase, currentCell and panelY, so they are set before it. Copying
        // the target afterwards snaps the view instead of sliding it.
        loadMapImages();
        currentCell = capitalCells[0];
        updateScroll();
        scrollX = scrollTargetX;
        scrollY = scrollTargetY;

        // This is reset after the snap, because updateScroll computed a direction while scrollX
        // still held its old value.
        scrollDirection = 0;
        cloudPosX = new int[90];
        cloudPosY = new int[90];
        cloudTypes = new byte[90];
        cloudSpeeds = new int[90];
        cloudCount = 0;
        for (int i = 0; i < 90; i++) {
            // About half of the 90 slots are used. cloudCount counts them, and unused slots get
            // level 3.
            if (random.nextInt() % 2 == 0) {
                cloudCount++;
                cloudTypes[i] = (byte) (Math.abs(random.nextInt()) % 3);
                // Magnitude 3 to 7, with a random sign.
                cloudSpeeds[i] = Math.abs(random.nextInt()) % 5 + 3;
                if (random.nextInt() % 2 == 0) cloudSpeeds[i] *= -1;
                // For cloud width w the range is -(w - 1) to gridCols * viewCellWidth - 1, so each
                // placed item overlaps the board by at least one pixel. The y value below follows
                // the same rule.
                cloudPosX[i] = Math.abs(random.nextInt()) % (gridCols * viewCellWidth + cloudWidths[cloudTypes[i]] - 1) - (cloudWidths[cloudTypes[i]] - 1);
                cloudPosY[i] = Math.abs(random.nextInt()) % (gridRows * viewCellHeight + cloudHeights[cloudTypes[i]] - 1) - (cloudHeights[cloudTypes[i]] - 1);
            } else cloudTypes[i] = 3;
        }
        buttonState = 1;
        currentPlayer = 0;
        frameDrawn = 0;
        // This drops key state from before the board existed.
        KeyMap.pressedKeys = 0;
    }

    /**
     * Copies the turn state into the saved copy. initLevel must have run first.
     */
    private static void saveState() {
        savedHintIndex = hintIndex;
        savedTutorialStep = tutorialStep;
        // The saved arrays have fixed sizes: 30 cells, four sides and three timers. The modes here
        // use at most 24 cells and 3 opponents.
        for (int i = 0; i < gridCols * gridRows; i++) {
            savedCellFlags[i] = mapCellFlags[i];
            savedCellTypes[i] = cellTypes[i];
            savedAnchors[i] = anchors[i];
            savedLevels[i] = levels[i];
        }
        savedReserve = reserve;
        for (int i = 0; i <= playerCount; i++) {
            savedCapitalCells[i] = capitalCells[i];
            savedAlive[i] = alive[i];
            savedCrewCounts[i] = crewCounts[i];
            savedBaseValues[i] = baseValues[i];
            savedCivLevels[i] = civLevels[i];
            savedPlayerLeaders[i] = playerLeaders[i];
        }
        for (int i = 0; i < playerCount; i++) {
            savedUpgradePoints[i] = upgradePoints[i];
            savedUpgradeDelays[i] = upgradeDelays[i];
            savedAttitudes[i] = attitudes[i];
        }
        for (int i = 0; i < 5; i++) {
            savedBonuses[i] = bonuses[i];
        }
        savedCampaignScore = campaignScore;
        savedBonusScore = bonusScore;
        savedActionCount = actionCount;
        savedWinCount = winCount;
        savedLossCount = lossCount;
        savedMinigameWinCount = minigameWinCount;
        savedBattleWinCount = battleWinCount;
        savedTradeWinCount = tradeWinCount;
        savedTurnCount = turnCount;
        savedBonusDisabled = bonusDisabled;
    }

    private static void advanceTurn() {
        // This saves before the timers and the tutorial step change, so the copy holds the state
        // at the start of the turn.
        saveState();
        hasSavedTurn = 1;
        animPhase = 0;
        for (int i = 0; i < playerCount; i++) {
            // Each timer moves one step toward zero and keeps its sign.
            if (attitudes[i] > 0) attitudes[i]--;
            else if (attitudes[i] < 0) attitudes[i]++;
        }
        // Tutorial hints are shown once each; their seen flags start at bit 17
        if (helpEnabled == 1 && tutorialStep < 5) {
            tutorialStep++;
            // Minus binds tighter than the shift, so step 1 tests bit 17 (131072) and step 5 tests
            // bit 21. The tutorial step advances even when the hint was already seen.
            if ((hintIndex & 131072 << tutorialStep - 1) == 0) {
                helpPending = 1;
                helpText = TextResources.getString("tutorial" + tutorialStep);
                helpFlag = 131072 << tutorialStep - 1;
            }
        }
        resultFlags = 0;
        turnCount++;
    }

    private static void updateScroll() {
        short iWidth = 0;
        short iHeight = 0;
        // This is the top-left of the cell in board pixels. With gridCols 4, cell 5 is column 1,
        // row 1, at 345, 225.
        int iX = currentCell % gridCols * viewCellWidth;
        int iY = currentCell / gridCols * viewCellHeight;
        if (cellTypes[currentCell] == 6) {
            iWidth = viewCellWidth;
            iHeight = viewCellHeight;
        } else {
            // These are the sizes per land type. Their maxima set viewCellWidth and viewCellHeight in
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
                iX += (viewCellWidth - iWidth) / 2;
            } else if ((anchors[currentCell] & 2) != 0) {
                iX += viewCellWidth - iWidth - cellMargin;
            } else {
                iX += cellMargin;
            }

            if ((anchors[currentCell] & 4) != 0) {
                iY += (viewCellHeight - iHeight) / 2;
            } else if ((anchors[currentCell] & 8) != 0) {
                iY += viewCellHeight - iHeight - cellMargin;
            } else {
                iY += cellMargin;
            }
        }
        boolean bPreview = false;
        boolean bHud = false;
        // This centres the target horizontally on screen.
        scrollTargetX = iX - (screenWidth - iWidth) / 2;
        switch (animPhase) {
            case 0:
                // Mode 0 centres in the rows above panelY. For owned cells (any bit from 8 up),
                // the 49 rows at the top are also left out.
                scrollTargetY = (mapCellFlags[currentCell] / 8 != 0 ? iY - 49 : iY)
                        - ((mapCellFlags[currentCell] / 8 != 0 ? panelY - 49 : panelY) - iHeight) / 2;
                bPreview = true;
                break;
            case 10:
                bHud = true;
                // Mode 10 keeps 49 rows at the top and 64 at the bottom free. Mode 11 keeps 49 and
                // 50, and other modes use 49 down to alertY.
                scrollTargetY = iY - 49 - ((screenHeight - 49 - 64) - iHeight) / 2;
                bPreview = true;
                break;
            case 11:
                scrollTargetY = iY - 49 - ((screenHeight - 49) - 50 - iHeight) / 2;
                bHud = true;
                break;
            default:
                scrollTargetY = iY - 49 - (alertY - 49 - iHeight) / 2;
                bHud = true;
                break;
        }
        if (bPreview) {
            edgeMask = 0;
            // Edge bits mark neighbours that exist: 4 left, 8 right, 1 up, 2 down.
            if (currentCell % gridCols != 0) edgeMask |= 4;
            if (currentCell % gridCols != gridCols - 1) edgeMask |= 8;
            if (currentCell / gridCols != 0) edgeMask |= 1;
            if (currentCell / gridCols != gridRows - 1) edgeMask |= 2;
            actionMask = 0;
            if (cellTypes[currentCell] == 6) {
                actionMask = 7;
            } else if ((mapCellFlags[currentCell] & 8) != 0) {
                if (currentCell == capitalCells[0]) actionMask |= 3;
                else {
                    if ((mapCellFlags[currentCell] & 6) == 6 || cellTypes[currentCell] == 5 && (mapCellFlags[currentCell] & 2) != 0)
                        actionMask |= 1;
                    if ((mapCellFlags[currentCell] & 2) == 0) actionMask |= 2;
                }
            } else if (mapCellFlags[currentCell] / 8 != 0) {
                // Opponent index from the position of the owner bit
                int iOwner = mapCellFlags[currentCell] / 8;
                int iBit;
                // iBit ends as the bit length of iOwner. Subtracting 2 maps owner bits 16, 32 and
                // 64 (iOwner 2, 4 and 8) to attitudes index 0, 1 and 2, because opponents are sides
                // 1 to playerCount.
                for (iBit = 1; iOwner >> iBit > 0; iBit++) {}
                iBit -= 2;
                actionMask = attitudes[iBit] != 0 ? 5 : 5;
            } else {
                actionMask = 5;
            }
        }
        if (bHud) {
            // This gives the direction of the pending scroll in edgeMask's bits, along the larger
            // gap. An equal gap counts as horizontal, and no gap gives 0.
            scrollDirection = scrollTargetX == scrollX && scrollTargetY == scrollY ? (byte) 0
                    : (Math.abs(scrollTargetX - scrollX) >= Math.abs(scrollTargetY - scrollY) ? (scrollTargetX <= scrollX ? (byte) 4 : (byte) 8)
                    : (scrollTargetY <= scrollY ? (byte) 1 : (byte) 2));
        }
    }


	private static void pulseAlpha() {
		if (blinkDirection == 1) {
			// Alpha moves 30 per call between 0 and 255, clamping and reversing at each end.
			blinkLevel += 30;
			if (blinkLevel > 255) {
				blinkLevel = 255;
				blinkDirection = 0;
			}
		} else {
			blinkLevel -= 30;
			if (blinkLevel < 0) {
				blinkLevel = 0;
				blinkDirection = 1;
			}
		}
	}

	private static void drawGrid(Graphics graphics) {
		int clipW = 0, clipH = 0, clipX = 0, clipY = 0;

		GraphicsUtil.setColor(graphics, 0);
		GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);

		graphics.drawImage(
				background,
				(screenWidth - background.getWidth()) / 2,
				(screenHeight - background.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT
		);

		int clipX2 = graphics.getClipX();
		int clipY2 = graphics.getClipY();
		int clipW2 = graphics.getClipWidth();
		int clipH2 = graphics.getClipHeight();

		for (int cell = 0; cell < gridCols * gridRows; cell++) {
			int dstX = mapLeft + (cell % gridCols) * mapCellWidth;
			int dstY = mapTop + (cell / gridCols) * mapCellHeight;

			// Source rectangle of the terrain sprite; type 6 is an empty cell
			switch (cellTypes[cell]) {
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
			if ((anchors[cell] & 1) != 0) dstX += (mapCellWidth - clipW) / 2;
			else if ((anchors[cell] & 2) != 0) dstX += mapCellWidth - clipW;

			if ((anchors[cell] & 4) != 0) dstY += (mapCellHeight - clipH) / 2;
			else if ((anchors[cell] & 8) != 0) dstY += mapCellHeight - clipH;

			// Image index is the highest set bit of the upper flag bits
			int typeIndex;
			// The upper bits from 8 upward (ownerBits) hold the owners, and the image is picked by its
			// highest set bit. For example, ownerBits 5 (binary 101) ends with shift 3 and gives
			// typeIndex 2. ownerBits 0 (no owner) uses image playerCount + 1.
			byte ownerBits = (byte) (mapCellFlags[cell] / 8);
			if (ownerBits != 0) {
				int shift = 1;
				while (ownerBits >> shift > 0) shift++;
				typeIndex = shift - 1;
			} else {
				typeIndex = playerCount + 1;
			}

			// clipRect only narrows the clip, so the saved clip is restored for every cell first;
			// otherwise each cell would be clipped to the intersection of all earlier cells.
			graphics.setClip(clipX2, clipY2, clipW2, clipH2);
			graphics.clipRect(dstX, dstY, clipW, clipH);
			graphics.drawImage(images[typeIndex], dstX - clipX, dstY - clipY, 20);

			if (cellTypes[cell] == 5) {
				graphics.clipRect(dstX + 11, dstY + 4, 17, 17);
				graphics.drawImage(submenuIconsImage, dstX + 11 - 74, dstY + 4 - 58, 20);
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
			g.drawImage(numbersImage, x - 8 * (value / div % 10), y, 0);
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
		loadBattleImages();

		pieceX = new short[5];
		pieceY = new short[5];
		shipType = new short[5];
		torpedoX = new int[6];
		torpedoY = new int[6];
		torpedoDeltaX = new int[6];
		torpedoDeltaY = new int[6];
		torpedoDirection = new short[6];
		torpedoStartX = new short[6];
		torpedoLimitX = new short[6];
		// Eight directions, with 0 pointing right and 2 pointing up. Diagonals use 4 instead of 6,
		// so direction 7 moves by (4, 4).
		dirDeltaX = new int[]{6, 4, 0, -4, -6, -4, 0, 4};
		dirDeltaY = new int[]{0, -4, -6, -4, 0, 4, 6, 4};
		bombX = new int[6];
		bombY = new int[6];
		bombTargetX = new short[6];
		bombStartX = new short[6];

		downDirection = 0;
		inputLocked = 0;
		torpedoReady = 1;
		bombReady = 1;
		roundOver = 0;
		missCount = 0;
		playerHits = 0;
		hitsTaken = 0;
		gunState = 0;
		battleScrollStep = 1;
		battleShipFrame = 0;
		hitFlash = -1;
		torpedoTicks = 0;
		bombTicks = 0;
		lastHitPiece = -1;
		scrollOffset = 0;
		distanceTravelled = 0;
		defenseLevel = 1;
		gunFrame = 2;
		damageFrame = 0;
		aiState = -1;
		aiStepCount = -1;
		aiDirA = -1;
		aiDirB = -1;
		aiLimitA = -1;
		aiLimitB = -1;
		aiDelay = 0;
		direction = 7;
		// Division happens before the shift, so this is two thirds of the width: 240 gives 80 << 1
		// = 160.
		cursorX = (short) (screenWidth / 3 << 1);
		cursorY = 42;
		gunY = (short) (screenHeight / 2);
		pendingBonus = 0;
		bonusPhase = 0;

		if (gameMode == 1) {
			attackStrength = 5;
			bonusTime = (short) (attackStrength * 2 * 25);
			maxBonusTime = bonusTime;
			defenseLevel = battleType <= 1 ? (short) 10 : (short) 1;
			defenseHealth = (short) (25 * defenseLevel);
			defenseMaxHealth = defenseHealth;
			damageScale = (short) (2 * attackStrength);
		} else {
			if (minigameType == 2) {
				attackStrength = bonusValue;
			}
			// Outside gameMode 1 the attack level keeps its earlier value unless minigameType is 2.
			// Each defense level is worth 25 points; for example, strength 4 gives 100.
			defenseLevel = levels[currentCell];
			bonusTime = (short) (50 * attackStrength);
			damageScale = (short) (attackStrength * 2);
			defenseHealth = (short) (25 * defenseLevel);
			maxBonusTime = bonusTime;
			defenseMaxHealth = defenseHealth;
		}

		hitDamage = defenseLevel;

		for (short slot = 0; slot < 6; slot++) {
			// -1 marks a free shot or blast slot.
			torpedoX[slot] = -1;
			torpedoY[slot] = -1;
			bombX[slot] = -1;
			bombY[slot] = -1;
		}
	}

	private static void startBattle() {
		resetState();

		if (gameMode == 0) {
			// Odd battle types use the defender tables, and 0 and 2 use the aggressor tables.
			// phase 2 always yields an even type.
			battleType = (mapCellFlags[currentCell] & 2) != 0
					? phase == 2 ? (short) 0 : (short) 1
					: phase == 2 ? (short) 2 : (short) 3;
		}

		short[] playerFireDelays;
		short[] opponentFireDelays;
		short[] opponentDamageBonuses;
		short[] attackers;
		short[] defenders;

		if (battleType != 0 && battleType != 2) {
			if (gameMode == 0 && helpEnabled == 1 && (hintIndex & 0x2000) == 0) {
				helpPending = 1;
				helpText = TextResources.getString("defender_help");
				helpFlag = 8192;
			}
			playerFireDelays = new short[]{15, 20, 20, 25};
			opponentFireDelays = new short[]{17, 15, 12, 8};
			opponentDamageBonuses = new short[]{0, 5, 10, 15};
			attackers = new short[]{2, 2, 1, 0};
			defenders = new short[]{1, 1, 1, 0};
		} else {
			if (gameMode == 0 && helpEnabled == 1 && (hintIndex & 0x1000) == 0) {
				helpPending = 1;
				helpText = TextResources.getString("aggressor_help");
				helpFlag = 4096;
			}
			playerFireDelays = new short[]{10, 10, 15, 15};
			opponentFireDelays = new short[]{20, 20, 17, 14};
			opponentDamageBonuses = new short[]{0, 5, 10, 15};
			attackers = new short[]{0, 1, 2, 2};
			defenders = new short[]{0, 1, 1, 1};
		}

		if (gameMode == 0) {
			// civLevels[0] must be 0 to 3 to index these four-entry tables.
			playerFireDelay = playerFireDelays[civLevels[0]];
			attackerCount = attackers[civLevels[0]];
			defenderCount = defenders[civLevels[0]];
			opponentFireDelay = opponentFireDelays[civLevels[0]];
			opponentDamageBonus = opponentDamageBonuses[civLevels[0]];
		} else if (gameMode == 1 && level == 0) {
			playerFireDelay = playerFireDelays[0];
			attackerCount = attackers[0];
			defenderCount = defenders[0];
			opponentFireDelay = opponentFireDelays[0];
			opponentDamageBonus = opponentDamageBonuses[0];
			difficultyStep = 0;
		} else if (gameMode == 1) {
			advanceWave();
		}

		if (gameMode == 0 && cellTypes[currentCell] == 5) {
			attackerCount = 2;
			defenderCount = 1;
		}

		// pieceCount must stay at or below 5, the size of the lane arrays. The tables give at most
		// 3.
		pieceCount = (short) (attackerCount + defenderCount);
		if (pieceCount > 0) {
			// Lanes split the width right of x = 86 into columns and the height into bands, and
			// each unit is placed in the upper half of its band. For example, width 240 with 3
			// lanes gives columns 51 wide.
			short laneWidth = (short) ((screenWidth - 86) / pieceCount);
			short laneHeight = (short) (screenHeight / pieceCount);

			for (short lane = 0; lane < pieceCount; lane++) {
				// The first lanes hold defenders
				if (lane < defenderCount) {
					shipType[lane] = 3;
				} else {
					shipType[lane] = 0;
				}

				// Retry until the unit has been placed
				byte placed = 0;
				// Loops until checkPositionValid returns nonzero; there is no retry limit.
				while (placed == 0) {
					placed = checkPositionValid(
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

		minigameCloudX = new int[4];
		minigameCloudY = new int[4];
		minigameCloudTypes = new byte[4];
		minigameCloudSpeeds = new int[4];

		minigameCloudCount = 0;
		for (int slot = 0; slot < 4; slot++) {
			if (random.nextInt() % 2 == 0) {
				minigameCloudCount++;

				minigameCloudTypes[slot] = (byte) (Math.abs(random.nextInt()) % 3);

				minigameCloudSpeeds[slot] = (Math.abs(random.nextInt()) % 3) + 1;

				if (random.nextInt() % 2 == 0) {
					minigameCloudSpeeds[slot] *= -1;
				}

				// Picks x so at least one column of the cloud is on screen. With screenWidth 240
				// and width 40, x ranges from -39 to 239.
				minigameCloudX[slot] =
						Math.abs(random.nextInt()) % (screenWidth + cloudWidths[minigameCloudTypes[slot]] - 1)
								- (cloudWidths[minigameCloudTypes[slot]] - 1);

				minigameCloudY[slot] =
						Math.abs(random.nextInt()) % (screenHeight + cloudHeights[minigameCloudTypes[slot]] - 1)
								- (cloudHeights[minigameCloudTypes[slot]] - 1);
			} else {
				// type 3 marks a free slot
				minigameCloudTypes[slot] = 3;
			}
		}

		GameState.playMusic(musicIdConquer, 0);
		KeyMap.pressedKeys = 0;
	}

	private static void advanceWave() {
		playerFireDelay++;

		// The opponent's fire delay shrinks by one per wave but never drops below 1.
		if (opponentFireDelay > 1) opponentFireDelay--;

		// Every 5 waves the lane setup gets harder
		if (level % 5 == 0) {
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
			int idx = level / 5;
			if (idx > 3) idx = 3;

			attackerCount = attackers[idx];
			defenderCount = defenders[idx];
			opponentDamageBonus++;
			difficultyStep++;
		}
	}

	private static void computeBonus() {
		// The net kill count only scales the reward when it is not negative. For example, wave 2
		// with 12 destroyed, 4 lost and difficultyStep 1 gives 5 + 3*8 + 10 = 39.
		pendingBonus = (playerHits - hitsTaken >= 0
				? 5 + (level + 1) * (playerHits - hitsTaken)
				: 5) + difficultyStep * 10;

		aiDelay = 14;
	}

	private static void updateBattleClouds() {
		if (minigameCloudCount > 0) {
			for (int slot = 0; slot < 4; slot++) {
				if (minigameCloudTypes[slot] != 3) {
					minigameCloudX[slot] += minigameCloudSpeeds[slot];

					// Free the slot once the cloud has left the screen
					if (minigameCloudX[slot] <= -cloudWidths[minigameCloudTypes[slot]]
							|| minigameCloudX[slot] >= screenWidth) {
						minigameCloudCount--;
						minigameCloudTypes[slot] = 3;
					}
				}
			}
		}

		if (minigameCloudCount < 4 && random.nextInt() % 3 == 0) {
			minigameCloudCount++;

			int slot;
			// Relies on minigameCloudCount matching the number of slots whose type is not 3;
			// minigameCloudCount < 4 then guarantees a free slot before index 4.
			for (slot = 0; minigameCloudTypes[slot] != 3; slot++) {
			}

			minigameCloudTypes[slot] = (byte) (Math.abs(random.nextInt()) % 3);

			minigameCloudSpeeds[slot] = (Math.abs(random.nextInt()) % 3) + 1;
			// The speed is always negative here, so new clouds always enter at the right edge and
			// drift left.
			minigameCloudSpeeds[slot] *= -1;
			// Start off-screen on the side the cloud moves from
			minigameCloudX[slot] = minigameCloudSpeeds[slot] < 0
					? screenWidth
					: -cloudWidths[minigameCloudTypes[slot]];

			minigameCloudY[slot] = Math.abs(random.nextInt()) % (screenHeight + cloudHeights[minigameCloudTypes[slot]] - 1) - (cloudHeights[minigameCloudTypes[slot]] - 1);
		}
	}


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
                (autoFlag == 1 ? buyPrices[0] : sellPrices[0]) * 1
                        / scale, (short) 4, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 1, (short) 52,
                (short) 0, (short) 26, (short) 23, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 3, (short) 1, bonuses[0], (short) 1,
                counts[0] > 0 ? highBarImage : numbersImage);

        drawSprite(g, numbersImage, (short) 1, (short) 2, (short) 86, (short) 0,
                (short) 20, (short) 20, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 0, (short) 2,
                (autoFlag == 1 ? buyPrices[1] : sellPrices[1]) * 1
                        / scale, (short) 4, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 2, (short) 78,
                (short) 0, (short) 26, (short) 23, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 3, (short) 2, bonuses[1], (short) 1,
                counts[1] > 0 ? highBarImage : numbersImage);

        drawSprite(g, numbersImage, (short) 1, (short) 3, (short) 86, (short) 0,
                (short) 20, (short) 20, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 0, (short) 3,
                (autoFlag == 1 ? buyPrices[2] : sellPrices[2]) * 1
                        / scale, (short) 4, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 3, (short) 104,
                (short) 0, (short) 26, (short) 23, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 3, (short) 3, bonuses[2], (short) 1,
                counts[2] > 0 ? highBarImage : numbersImage);

        drawSprite(g, numbersImage, (short) 1, (short) 4, (short) 86, (short) 0,
                (short) 20, (short) 20, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 0, (short) 4,
                (autoFlag == 1 ? buyPrices[3] : sellPrices[3]) * 1
                        / scale, (short) 4, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 4, (short) 130,
                (short) 0, (short) 26, (short) 23, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 3, (short) 4, bonuses[3], (short) 1,
                counts[3] > 0 ? highBarImage : numbersImage);

        drawSprite(g, numbersImage, (short) 1, (short) 5, (short) 86, (short) 0,
                (short) 20, (short) 20, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 0, (short) 5,
                (autoFlag == 1 ? buyPrices[4] : sellPrices[4]) * 1
                        / scale, (short) 4, numbersImage);
        drawSprite(g, submenuIconsImage, (short) 4, (short) 5, (short) 156,
                (short) 0, (short) 26, (short) 23, (short) 1, (short) 0, (short) 0);
        drawNumber(g, (short) 3, (short) 5, bonuses[4], (short) 1,
                counts[4] > 0 ? highBarImage : numbersImage);
    }

    private static void drawSlotRow(Graphics g) {
        // Costs are stored five per action code, so the row for civLevels[0] = 2 reads indices
        // 10 to 14. The costs array must hold at least (civLevels[0] + 1) * 5 entries.
        drawSlot(g, (short) 1, (short) 52, (short) 0, bonuses[0],
                costs[civLevels[0] * 5 + 0]);
        drawSlot(g, (short) 2, (short) 78, (short) 0, bonuses[1],
                costs[civLevels[0] * 5 + 1]);
        drawSlot(g, (short) 3, (short) 104, (short) 0, bonuses[2],
                costs[civLevels[0] * 5 + 2]);
        drawSlot(g, (short) 4, (short) 130, (short) 0, bonuses[3],
                costs[civLevels[0] * 5 + 3]);
        drawSlot(g, (short) 5, (short) 156, (short) 0, bonuses[4],
                costs[civLevels[0] * 5 + 4]);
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

        if (cancelFocus == 1 && buttonRowFocused == 1) {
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
            if (confirmFocus == 1 && buttonRowFocused == 1) {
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
            if (confirmFocus == 1 && buttonRowFocused == 1) {
                GraphicsUtil.setColor(g, 0);
                GraphicsUtil.drawRect(g, anchorX, anchorY, 26, 23);
            }
        }
    }

    private static void clearMessage() {
        tooltipText = null;
        // The message is dropped before its images are released.
        releaseSubmenuImages();
    }

    private static void drawItemSprite(Graphics g, byte showSecond) {
        int x = 0, y = 0, w = 0, h = 0;
        // Each cell type selects a source rectangle in playerIslandsImage. A type outside 0 to 5 leaves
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
            y = 0;
            x = 71;
            break;
        case 2:
            w = 30;
            h = 24;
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
        GraphicsUtil.setColor(g, palette[playerLeaders[0]]);
        // A showSecond of 1 draws at column 0 with mode 2. Any other value draws at column 4,
        // shifted 5 pixels left.
        if (showSecond == 1)
            drawSprite(g, playerIslandsImage, (short) 0, (short) 0, (short) x,
                    (short) y, (short) w, (short) h, (short) 2, (short) 0,
                    (short) 0);
        else
            drawSprite(g, playerIslandsImage, (short) 4, (short) 0, (short) x,
                    (short) y, (short) w, (short) h, (short) 1, (short) -5,
                    (short) 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawResultScreen(Graphics g, byte type) {
        GraphicsUtil.setBold(false);
        switch (footerMode) {
        case 0:
            // The character row is picked by playerLeaders[0] in 41-pixel steps. Columns are chosen by
            // endCode: 43 for 0 and 1, 86 for 2. Other endCode values draw no character.
            short charHeightGfx = (short) (playerLeaders[0] * 41);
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
                short charHeight = (short) (playerLeaders[0] * 41);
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

            // endTextY moves up one pixel per frame. After a full lineHeight the text is snapped
            // back and scrolled by one line, so the text appears to move one pixel at a time.
            if (lastPageShown == 0) {
                if (--endTextY <= originY + 27 + 41 - menu.lineHeight) {
                    endTextY = originY + 27 + 41;
                    menu.scroll(1);
                    // Once the last page is showing, lines stop advancing. The text then slides
                    // off the top until the whole page has left, and restarts 180 pixels below the
                    // top of the box.
                    if (menu.firstLine == menu.lineCount - menu.visibleLines) {
                        lastPageShown++;
                    }
                }

            } else if (--endTextY <= -menu.visibleLines * menu.lineHeight) {
                lastPageShown = 0;
                endTextY = originY + 27 + 41 + 180;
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
            menu.offsetY = endTextY + 1 - (originY + 27 + 41);
            menu.offsetX = 1;
            menu.paint(g, true, false);
            menu.offsetX = 0;
            menu.offsetY = endTextY - (originY + 27 + 41);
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
            if (baseValues[0] < fortCost)
                return 0;
            break;
        case 1:
            if (baseValues[0] < facilityCost)
                return 0;
            break;
        default:
            break;
        }
        return 1;
    }


    /**
     * Phase 7, after the new-game video: the player picks a leader. Each leader starts with the
     * gold, capital strength and reserve of leaderStartGold, leaderStartStrength and leaderStartReserve, which initLevel
     * reads for the chosen currentPlayer and for the opponents.
     */
    private static void initLeaderChoice() {
        leaderStartGold = new short[] {1500, 1000, 2000, 1200};
        leaderStartStrength = new short[] {30, 36, 24, 32};
        leaderStartReserve = new short[] {6, 8, 4, 10};
        palette = new int[] {0xCC0000, 0x81D608, 0xFFDE43, 0xAAAEEE};
        currentPlayer = 0;
        bookX = (short) ((screenWidth - 240) / 2);
        bookY = (short) ((screenHeight - 260) / 2);
        loadLeaderImages();
        KeyMap.pressedKeys = 0;
        needsRedraw = true;
    }

    private static void tickLeaderChoice() {
        // The frame around the chosen portrait pulses.
        pulseAlpha();
    }

    private static void drawLeaderChoice(Graphics g, boolean paint) {
        // The portrait slot is 68x66, centred on the 188 px page.
        int x = bookX + 27 + 60;
        int y = bookY + 27 + 30;
        if (paint || needsRedraw) {
            needsRedraw = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            GraphicsUtil.setColor(g, 0xD2C697);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(bookImage, bookX, bookY, 20);
            GraphicsUtil.setColor(g, 0);
            GraphicsUtil.setBold(true);
            GraphicsUtil.drawString(g, TextResources.getString("title_leader_choice"), screenWidth / 2, bookY + 8, 1);
            GraphicsUtil.drawString(g, TextResources.getString("cpu_name" + currentPlayer), screenWidth / 2, y + 66 + 6, 1);
            GraphicsUtil.setBold(false);
            GraphicsUtil.setColor(g, palette[currentPlayer]);
            g.fillRect(x, y, 68, 66);
            g.setClip(x, y, 68, 66);
            g.drawImage(characterImages[currentPlayer], x, y, 20);
            // Left and right arrows beside the portrait.
            g.setClip(x - 24, y + 24, 18, 19);
            g.drawImage(submenuIconsImage, x - 24 - 20, y + 24 - 101, 20);
            g.setClip(x + 68 + 6, y + 24, 18, 19);
            g.drawImage(submenuIconsImage, x + 68 + 6 - 1, y + 24 - 101, 20);
            // Gold, capital strength and reserve, one row each under the name.
            int rowY = y + 66 + 6 + GraphicsUtil.lineHeight(null) + 6;
            g.setClip(x, rowY, 24, 20);
            g.drawImage(submenuIconsImage, x - 117, rowY - 58, 20);
            g.setClip(x, rowY + 24, 26, 23);
            g.drawImage(submenuIconsImage, x, rowY + 24, 20);
            g.setClip(x, rowY + 50, 26, 23);
            g.drawImage(submenuIconsImage, x - 26, rowY + 50, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawNumber(g, (short) (x + 30), (short) (rowY + 4), leaderStartGold[currentPlayer]);
            drawNumber(g, (short) (x + 30), (short) (rowY + 30), leaderStartStrength[currentPlayer]);
            drawNumber(g, (short) (x + 30), (short) (rowY + 56), leaderStartReserve[currentPlayer]);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColorRgb(g, 255, blinkLevel, 0);
        GraphicsUtil.drawRect(g, x - 2, y - 2, 72, 70);
    }

    private static void handleLeaderKey(int key) {
        if (KeyMap.isLeft(key)) {
            currentPlayer = (byte) ((currentPlayer + 3) % 4);
            needsRedraw = true;
        } else if (KeyMap.isRight(key)) {
            currentPlayer = (byte) ((currentPlayer + 1) % 4);
            needsRedraw = true;
        } else if (KeyMap.isFire(key)) {
            // initLevel reads currentPlayer and the start tables, then loads the map images. The
            // old campaign's turn-start copy is dropped first, so no save mixes it with the new board.
            releaseLeaderImages();
            hasSavedTurn = 0;
            initLevel();
            phase = 0;
        }
    }

    private static void loadLeaderImages() {
        characterImages = new Image[4];
        for (int n = 0; n < 4; ++n) {
            characterImages[n] = GraphicsUtil.loadImage("/character" + n);
        }
        bookImage = GraphicsUtil.loadImage("/book.png");
        submenuIconsImage = GraphicsUtil.loadImage("/submenu_icons.png");
        numbersImage = GraphicsUtil.loadImage("/numbers.png");
    }

    private static void releaseLeaderImages() {
        characterImages = null;
        bookImage = null;
        submenuIconsImage = null;
        numbersImage = null;
        sleepBriefly();
    }

    /** Releases the leader choice: its start tables and images. */
    private static void releaseLeaderChoice() {
        leaderStartGold = null;
        leaderStartStrength = null;
        leaderStartReserve = null;
        releaseLeaderImages();
    }

    /** Releases the submenu, where the game ends. */
    private static void releaseExtras() {
        clearMessage();
    }

    /**
     * Writes the campaign in the layout loadState reads. It writes the copy that advanceTurn took
     * at the start of the player's turn, and nothing while there is no copy.
     */
    public static void writeState(DataOutputStream dos) throws IOException {
        if (hasSavedTurn != 1) {
            return;
        }
        int i;
        dos.writeInt(playerId);
        dos.writeUTF(lastWebcode);
        dos.writeInt(score);
        dos.writeByte(helpEnabled);
        dos.writeByte(savedBoardMode);
        dos.writeInt(savedHintIndex);
        dos.writeByte(savedTutorialStep);
        for (i = 0; i < gridCols * gridRows; i++) {
            dos.writeByte(savedCellFlags[i]);
            dos.writeByte(savedCellTypes[i]);
            dos.writeByte(savedAnchors[i]);
            dos.writeShort(savedLevels[i]);
        }
        dos.writeShort(savedReserve);
        for (i = 0; i <= playerCount; i++) {
            dos.writeShort(savedCapitalCells[i]);
            dos.writeByte(savedAlive[i]);
            dos.writeByte(savedCrewCounts[i]);
            dos.writeInt(savedBaseValues[i]);
            dos.writeByte(savedCivLevels[i]);
            dos.writeByte(savedPlayerLeaders[i]);
        }
        for (i = 0; i < playerCount; i++) {
            dos.writeShort(savedUpgradePoints[i]);
            dos.writeByte(savedUpgradeDelays[i]);
            dos.writeInt(savedAttitudes[i]);
        }
        for (i = 0; i < 5; i++) {
            dos.writeShort(savedBonuses[i]);
        }
        dos.writeInt(savedCampaignScore);
        dos.writeInt(savedBonusScore);
        dos.writeInt(savedActionCount);
        dos.writeInt(savedWinCount);
        dos.writeInt(savedLossCount);
        dos.writeInt(savedMinigameWinCount);
        dos.writeInt(savedBattleWinCount);
        dos.writeInt(savedTradeWinCount);
        dos.writeInt(savedTurnCount);
        dos.writeByte(savedBonusDisabled);
    }

    /** Starts a minigame on its own from the menu: scene 90 build, 91 route, 92 conquer, 93 defend. */
    public static void startMinigame(int scene) {
        gameMode = 1;
        nextScene = scene;
        updateGame(0);
        updateHelpText();
    }
}
