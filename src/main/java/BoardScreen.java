import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
    private static HighscoreTable soundManager;
    private static ResourceSet resourceSet;
    private static TextResources fontSet;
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
    private static byte[] actionCodes;
    private static int[] baseValues;
    private static short reserve;
    private static short[] bonuses;
    private static short[] levels;
    private static short[] indexes;
    private static byte[] cellFlags2;
    private static byte[] cellTypes;
    private static byte[] anchors;
    private static int[] amounts;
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
    private static byte currentPlayer;
    private static Image[] islandImages;
    private static Image background;
    private static Image[] images;
    private static Image background2;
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
    private static int bonusCount2;
    private static int counter;
    private static int cellWidth3;
    private static int cellHeight3;
    private static int frameCount;
    private static byte mode;
    private static short currentCell;
    private static byte difficulty;
    private static int scrollX;
    private static int scrollY;
    private static int cpuCount;
    private static int islandCount;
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
    private static byte effectStep;
    private static short aimX;
    private static short aimY;
    private static short eventX2;
    private static short eventY2;
    private static short aimBaseX;
    private static short aimBaseY;
    private static byte busyFlag;
    private static String message;
    private static int messageX2;
    private static int armyCount;
    private static byte dialogState;
    private static short alertX;
    private static short alertY;
    private static byte buttonState;
    private static short buttonX;
    private static byte advancedMode;
    private static short blinkLevel;
    private static byte blinkDirection;
    private static byte confirmFlag2;
    private static byte tooltipVisible;
    private static short helpTimer;
    private static Image cloudsImage;
    private static short[] cloudWidths;
    private static short[] cloudHeights;
    private static short[] spriteOffsetX;
    private static short[] spriteOffsetY;
    private static int[] cityCounts;
    private static int[] cityValues;
    private static byte[] cityLevels;
    private static int[] cityOwners;
    private static short cityFlags;
    private static int[] enemyX;
    private static int[] enemyY;
    private static byte[] enemyType;
    private static int[] enemyVelocity;
    private static short enemyCount;
    private static byte aiStep;
    private static byte dirtyMask;
    private static Image charactersImage;
    private static byte animPhase;
    private static int animTimer;
    private static int battleLoss;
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
    private static byte eventIndex;
    private static short minValue;
    private static short baseCost;
    private static Image eventImage;
    private static short eventWidth;
    private static short eventHeight;
    private static int cursorX;
    private static int cursorY;
    private static int[] dirDeltaX;
    private static int[] dirDeltaY;
    private static byte direction;
    private static short costMultiplier;
    private static int eventTotal;
    private static byte eventRepeat;
    private static short baseCost2;
    private static short bonusTime;
    private static short costStep;
    private static short[] pieceX;
    private static short[] pieceY;
    private static short[] shipType;
    private static short frontCount;
    private static short backCount;
    private static short pieceCount;
    private static short centerY;
    private static short hitDamage;
    private static short sceneOffset;
    private static short hitZone;
    private static short damageScale;
    private static int[] enemyX2;
    private static int[] enemyY2;
    private static int[] enemyDeltaX;
    private static int[] enemyDeltaY;
    private static short[] enemyDirection;
    private static short[] enemyStartX;
    private static short[] enemyLimitX;
    private static int[] bombX;
    private static int[] bombY;
    private static short[] bombTimers;
    private static short[] bombSpeeds;
    private static short bonusA;
    private static short bonusB;
    private static byte canFireA;
    private static byte canFireB;
    private static byte inputLocked;
    private static byte downDirection;
    private static short animFrame;
    private static int cashTotal;
    private static int musicIdMain;
    private static short boardLeft;
    private static short altRow;
    private static short boardRight;
    private static int aiState;
    private static int aiStepCount;
    private static int aiDirA;
    private static int aiDirB;
    private static int aiLimitA;
    private static int aiLimitB;
    private static short boardBottom;
    private static short boatSpeed;
    private static short alertCount;
    private static short buildW;
    private static byte buildH;
    private static short buildState;
    private static byte actionType;
    private static byte[] boardCells;
    private static short boardWidth;
    private static short gridHeight;
    private static short buildIndex;
    private static short bonusCount;
    private static short buildTimer;
    private static short buildTimerB;
    private static short altTarget;
    private static short buildTargetY;
    private static short buildTargetZ;
    private static short buildSpeedX;
    private static short buildSpeedY;
    private static short buildSpeedZ;
    private static short buildOffsetX;
    private static short boardOriginX;
    private static short attack;
    private static short areaWidth;
    private static short avail;
    private static short areaHeight;
    private static short buildOffsetY;
    private static short buildOffsetZ;
    private static byte[][] buildGrid;
    private static short buildLevel;
    private static short buildCost;
    private static short[] gridX;
    private static short[] gridY;
    private static short[] gridZ;
    private static short[] gridW;
    private static short[] gridH;
    private static short[] gridFlagsA;
    private static short[] gridFlagsB;
    private static short[] gridFlagsC;
    private static short[] gridFlagsD;
    private static byte[] gridBytes;
    private static short bonusOrderState;
    private static int[][] tileColors;
    private static byte animStep;
    private static short cursorX2;
    private static short cursorY2;
    private static short cursorX3;
    private static short cursorY3;
    private static int gridTotal;
    private static short activeTile;
    private static short gridCountB;
    private static Image fortImage;
    private static byte activeSlot;
    private static Image bookImage;
    private static short bookX;
    private static short boardOriginY;
    private static short gridOffsetZ;
    private static short gridOffsetW;
    private static boolean needsRedraw;
    private static short elapsedSeconds;
    private static short aiDelay;
    private static byte flagBits;
    private static Image numbersImage;
    private static short messageWidth;
    private static short messageX;
    private static short messageY;
    private static byte roundOver;
    private static byte inputAction;
    private static byte menuAction;
    private static Image sceneImage2;
    private static int initialTime;
    private static byte minLevel;
    private static byte maxLevel;
    private static byte rowStride;
    private static short[] cellValues;
    private static byte[] bottomRow2;
    private static short[] cellFlags;
    private static short cellCount;
    private static short sceneHeight;
    private static byte hintMode;
    private static short lastCellIndex;
    private static Image groundImage;
    private static Image shipsImage;
    private static Image damageImage;
    private static Image progressArrowImage;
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
    private static short[] columnCache;
    private static short[] rowCache;
    private static int markerStart;
    private static int markerEnd;
    private static short linkCount;
    private static short animFrame2;
    private static byte effectCount;
    private static short[] blockXs;
    private static short[] blockYs;
    private static short displayMaxCost;
    private static short displayCostStep;
    private static byte animPhase2;
    private static byte flagC;
    private static byte actionFlag;
    private static int pendingBonus;
    private static int score;
    private static byte bonusPhase;
    private static short level;
    private static byte sceneTileType;
    private static byte bonusReady;
    private static short maxTime;
    private static int levelTimer;
    private static Image submenuIconsImage;
    private static Image numbersRedImage;
    private static Image highBarImage;
    private static Image overlayImage;
    private static short focusRow;
    private static short layoutB;
    private static short menuState;
    private static short maxPos;
    private static short[] counts;
    private static short percent;
    private static short actionType2;
    private static short moveType;
    private static short bookHeight;
    private static short bookWidth;
    private static short cellWidth;
    private static short cellHeight;
    private static byte actionX;
    private static byte actionY;
    private static byte redrawFlag;
    private static byte actionAA;
    private static byte actionAB;
    private static short focusColumn;
    private static short rowDivisor;
    private static short colDivisor;
    private static byte activeFlag;
    private static byte confirmFocus;
    private static byte cancelFocus;
    private static byte directionFlag;
    private static byte hasMarkerA;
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
    private static byte exitFlag;
    private static int bottomY;
    private static short endCode;
    private static byte helpEnabled;
    private static byte messageShown;
    private static byte helpPrevious;
    private static String helpText;
    private static int hintIndex;
    private static int helpFlag;
    private static byte helpPending;
    private static String pendingMessage;
    private static int titleWidth;
    private static int titleHeight;
    private static byte needsRedraw2;
    private static byte repaintPending;
    private static short delay;
    private static byte switchFlag;
    private static byte confirmFlag;
    private static short originX;
    private static short originY;
    private static String footerText;
    private static byte finishFlag;
    private static byte footerMode;
    private static byte altMode;
    private static Image[] characterImages;
    private static byte[] cooldowns;
    private static short firstSlotX;
    private static short firstSlotY;
    private static short footerIndex;
    private static byte footerLevel;
    private static short[] cpuScoresA;
    private static short[] cpuScoresB;
    private static short[] cpuScoresC;
    private static byte[] cpuNames;
    private static int[] cpuScores;
    private static short cpuIndex;
    private static String hintText;
    private static String lineBreak;
    private static int bonusPoints;
    private static final byte[] tileOrder = {4, 1, 5, 0, 8, 6, 2, 3, 7};
    private static int tileOrderIndex;
    private static short hintLevel;
    private static byte musicFlag;
    private static byte musicFlagB;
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
    private static final byte[] checkBytes = {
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
    private static byte cheatIndex;
    private static int cheatCount;
    private static byte savedLevel;
    private static byte[] cellTypes2;
    private static byte[] cellOwners;
    private static byte[] cellLevels;
    private static short[] cellValues2;
    private static short cheatX;
    private static short[] cheatYs;
    private static byte[] cheatAs;
    private static byte[] cheatBs;
    private static int[] cheatCs;
    private static byte[] cheatDs;
    private static short[] cheatHs;
    private static byte[] cheatIs;
    private static int[] cheatPosA;
    private static short[] cheatHs2;
    private static byte[] cheatIs2;
    private static int cheatPosB;
    private static int cheatPosC;
    private static int cheatPosD;
    private static int cheatPosE;
    private static int cheatPosF;
    private static int cheatPosG;
    private static int cheatPosH;
    private static int cheatPosI;
    private static int cheatPosJ;
    private static byte cheatModeA;
    private static byte cheatModeB;
    private static byte[] cheatBytes;
    private static short[] valueCache;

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
                initLayout();
                phase = 7;
                break;
            case 1:
                // Request 1 sets endCode 1 and request 2 sets endCode 0; both enter state 14.
                endCode = (short) 1;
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

    public static void initSounds() {
        soundManager = GameState.soundManager;
        for (int i = 0; i < playerNames.length; ++i) {
            // Math.abs(x % 1000) is 0..999, and dividing by 100 and multiplying back gives a
            // multiple of 100 from 0 to 900. For example, -4737 % 1000 is -737, abs gives 737, and
            // the result is 700. The modulo comes before abs, so Integer.MIN_VALUE never reaches
            // abs.
            soundManager.addScore(playerNames[i], (Math.abs(random.nextInt() % 1000) / 100) * 100);
        }
        // Runs once, after every name has its entry.
        soundManager.finish();
    }

    public static void loadResources() {
        resourceSet = GameState.resourceSet;
        soundManager = GameState.soundManager;
        musicLoader = GameState.musicLoader;
        fontSet = GameState.fontSet;
        menu = GameState.menu;
        GraphicsUtil.setBusy(true);
        // Volume stays at 70 while the tunes load and goes back to 100 only after the pause.
        GameState.setVolume(70);
        // -1 matches no scene in updateGame.
        nextScene = -1;
        // Music handles used by updateHelpText: this one for phases 2, 3, 92 and 93, initialTime
        // for 1 and 90, and levelTimer for 4 and 91.
        musicIdMain = musicLoader.load("/conquerTheme.mid");
        initialTime = musicLoader.load("/buildTheme.mid");
        levelTimer = musicLoader.load("/routeTheme.mid");
        gameMode = 0;
        // Shift binds more loosely than minus, so this is (screenWidth - 240) / 2 rounded down,
        // centering a 240 by 260 area. Width 320 gives 40; a screen narrower than 240 gives a
        // negative origin, e.g. 176 gives -32.
        originX = (short) (screenWidth - 240 >> 1);
        originY = (short) (screenHeight - 260 >> 1);
        sleepBriefly();
        GameState.setVolume(100);
    }

    public static void updateGame(int delta) {
        // Everything from the previous scene is released before the next one is set up. Nulling
        // the bar image makes drawMiddleBar reload it.
        middleBarImage = null;
        releaseResources();
        releaseAll2();
        clearAll();
        releaseGameData();
        releaseAll();
        clearMessage();
        // In gameMode 1, nextScene keeps its earlier value and delta is ignored. Otherwise delta
        // is truncated to a byte into boardMode and the scene is always 9.
        if (gameMode == 1) {
            level = 0;
            // Saves messageShown in helpPrevious, then clears it, so the next load queues no help
            // text.
            helpPrevious = messageShown;
            messageShown = 0;
        } else {
            boardMode = (byte) delta;
            nextScene = 9;
        }
        switch (nextScene) {
            case 0:
                initLevel();
                break;
            case 7:
                initLayout();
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
                eventWidth = 0;
                startBattle();
                break;
            case 93:
                eventWidth = 1;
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
                releaseImages();
                break;
            case 4:
            case 91:
                releaseImages2();
                break;
            case 5:
                releaseImages3();
                break;
            case 7:
                releaseImages5();
                break;
            case 8:
                message = null;
                releaseImages6();
                break;
            case 9:
                sleepBriefly();
                break;
        }
        GameState.flushState();
        // Whatever the phase, this leaves gameMode 0 and busy set, and it always returns -1.
        GameState.nextAction = 1;
        gameMode = 0;
        GraphicsUtil.setBusy(true);
        return -1;
    }

    /**
     * Loads the resources of the current state and sets its help message.
     */
    public static void updateHelpText() {
        // endScene left busy set; it is cleared before loading.
        GraphicsUtil.setBusy(false);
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
                        if (actionType3 == 4) {
                            message = TextResources.getString("cpu_attack");
                            break;
                        }
                        if (animTimer == 2048) {
                            // The key is "cpu_name" followed by the number stored for
                            // currentPlayer.
                            message = new StringBuffer().append(TextResources.getString(new StringBuffer().append("cpu_name").append(cpuNames[currentPlayer]).toString())).append(" ").append(TextResources.getString("result_defender_lost_cpu_action")).toString();
                            break;
                        }
                    // When actionType3 is not 4 and animTimer is not 2048, case 7 falls through to
                    // here and shows only the CPU name.
                    case 8:
                    case 9:
                        message = TextResources.getString(new StringBuffer().append("cpu_name").append(cpuNames[currentPlayer]).toString());
                        break;
                    case 12:
                        buildBattleResultText();
                        break;
                    default:
                        dialogState = 0;
                }
                break;
            case 1:
            case 90:
                // Phases 90 to 93 load like their base scenes but set gameMode 1, which updateGame
                // checks.
                if (phase == 90) {
                    gameMode = 1;
                }
                loadImages2();
                GameState.playMusic(initialTime, 0);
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
                loadImages();
                GameState.playMusic(musicIdMain, 0);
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
                loadImages3();
                GameState.playMusic(levelTimer, 0);
                if (messageShown == 1) {
                    helpText = TextResources.getString("route_mini_help");
                }
                break;
            case 5:
                if (actionAB != 1) {
                    changedFlag = 1;
                    redrawFlag = 1;
                }
                loadImages4();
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
                loadImages6();
                break;
            case 8:
                message = TextResources.getString("tooltip_submenu_button_back");
                // Tile 5 shows the back-button tooltip for 25 ticks.
                if (activeTile == 5) {
                    tooltipVisible = 1;
                    helpTimer = 25;
                }
                loadImages7();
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
        String key;
        String text;
        resultText: {
            // animTimer is a set of flags. Of bits 1 to 1024, only the first one set, in this
            // order, picks the text. If none of them is set, message keeps its previous value.
            if ((animTimer & 1) != 0) {
                key = "result_aggressor_won";
                text = TextResources.getString(key);
            } else if ((animTimer & 2) != 0) {
                key = "result_aggressor_lost";
                text = TextResources.getString(key);
            } else if ((animTimer & 4) != 0) {
                key = "result_defender_won";
                text = TextResources.getString(key);
            } else if ((animTimer & 8) != 0) {
                key = "result_defender_lost";
                text = TextResources.getString(key);
            } else if ((animTimer & 16) != 0) {
                key = "result_occupy";
                text = TextResources.getString(key);
            } else if ((animTimer & 32) != 0) {
                // Flags 32 and 128 append battleLoss after a space.
                text = new StringBuffer().append(TextResources.getString("result_sell_won")).append(" ").append(battleLoss).toString();
            } else if ((animTimer & 64) != 0) {
                key = "result_sell_lost";
                text = TextResources.getString(key);
            } else if ((animTimer & 128) != 0) {
                text = new StringBuffer().append(TextResources.getString("result_buy_won")).append(" ").append(battleLoss).toString();
            } else if ((animTimer & 256) != 0) {
                key = "result_buy_lost";
                text = TextResources.getString(key);
            } else if ((animTimer & 512) != 0) {
                key = "result_truce";
                text = TextResources.getString(key);
            } else {
                if ((animTimer & 1024) == 0) {
                    break resultText;
                }
                // The key ends with actionCodes[0] written as a number.
                key = new StringBuffer().append("result_civLevel").append(actionCodes[0]).toString();
                text = TextResources.getString(key);
            }
            message = text;
        }
        // Then at most one of 4096, 8192 and 16384 is used, checked in that order. If any other
        // bit is also set, its text is appended to the current message; otherwise it replaces it.
        // For example, animTimer 4097 (1 | 4096) gives the aggressor-won text, a space and the
        // build-won text.
        if ((animTimer & 4096) != 0) {
            // 4096 ^ 0xFFFFFFFF equals ~4096, which is every bit except this flag.
            if ((animTimer & (4096 ^ 0xFFFFFFFF)) != 0) {
                key = new StringBuffer().append(message).append(" ").append(TextResources.getString("result_build_won")).toString();
            } else {
                text = "result_build_won";
                key = TextResources.getString(text);
            }
        } else if ((animTimer & 8192) != 0) {
            if ((animTimer & (8192 ^ 0xFFFFFFFF)) != 0) {
                // Both forms of the 8192 text end with battleLoss.
                key = new StringBuffer().append(message).append(" ").append(TextResources.getString("result_build_lost")).append(" ").append(battleLoss).toString();
            } else {
                key = new StringBuffer().append(TextResources.getString("result_build_lost")).append(" ").append(battleLoss).toString();
            }
        } else if ((animTimer & 16384) != 0) {
            if ((animTimer & (16384 ^ 0xFFFFFFFF)) != 0) {
                key = new StringBuffer().append(message).append(" ").append(TextResources.getString("result_build_lost_no_money")).toString();
            } else {
                text = "result_build_lost_no_money";
                key = TextResources.getString(text);
            }
        } else {
            // No build flag is set, so message stays as chosen above.
            return;
        }
        message = key;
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
            GraphicsUtil.setBusy(true);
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
        // Empty body: i stops at the first mismatch, so it reaches checkBytes.length only when
        // every stored key matches in order.
        for (i = 0; i < checkBytes.length && checkBytes[i] == cheatBuffer[i]; ++i) {
        }
        if (i == checkBytes.length) {
            // This writes bonuses[0] to bonuses[4], so bonuses must hold at least five entries and
            // baseValues must exist before a matching key arrives. The next key shifts the buffer
            // again, so the effect runs once per completed sequence.
            int value = 99999;
            baseValues[0] = value;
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
                handleInput2(key);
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
                // Fire acts here only once bonusTime, baseCost2 or costStep is zero or below. It
                // sets aiDelay to 0 in gameMode 1 and to 40 otherwise.
                if (KeyMap.isFire(key) && (bonusTime <= 0 || baseCost2 <= 0 || costStep <= 0)) {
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
                onPlayerHit(key);
                break;
            case 5:
                onKeyPressed(key);
                break;
            case 7:
                handleInput(key);
                break;
            case 8:
                handleKey3(key);
        }
    }

    /**
     * Updates the current scene.
     */
    public static void updateScene2() {
        switch (phase) {
            case 0:
                updateFrame();
                break;
            case 1:
            case 90:
                updateFrame2();
                break;
            case 2:
            case 3:
            case 92:
            case 93:
                updateBoard();
                break;
            case 4:
            case 91:
                updateScene();
                break;
            case 5:
                tick();
                break;
            case 7:
                tickCooldowns();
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
                renderFrame2(graphics, paint);
                break;
            case 2:
            case 3:
            case 92:
            case 93:
                renderFrame(graphics, paint);
                break;
            case 4:
            case 91:
                drawBoard2(graphics);
                break;
            case 5:
                paintMenu(graphics, paint);
                break;
            case 7:
                drawMenu(graphics, paint);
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

    public static void drawHint(Graphics graphics, boolean statik) {
        if (hintDirty == 1) {
            hintDirty = 0;
            // -1 makes the next call treat any nonnegative selection as changed and repaint in
            // full.
            lastHintIndex = -1;
            menu.clear();
            // The hint text key is "h" followed by hintLevel; it is rebuilt only when hintDirty is
            // set.
            menu.addItem(TextResources.getString(new StringBuffer().append("h").append(hintLevel).toString()));
            GraphicsUtil.layoutMenu(menu, screenWidth, screenHeight);
        }
        GraphicsUtil.setColor(graphics, 4405804);
        // When not statik and the selection has not moved, only a zero-height band is drawn and
        // the menu is not repainted.
        if (!statik && lastHintIndex == menu.selectedIndex) {
            GraphicsUtil.drawBand(graphics, 0, 0, screenWidth, 0);
            return;
        }
        lastHintIndex = (byte) menu.selectedIndex;
        GraphicsUtil.drawBand(graphics, 0, 0, screenWidth, screenHeight);
        // 16777215 is 0xFFFFFF, white.
        GraphicsUtil.setColor(graphics, 16777215);
        menu.draw(graphics, true, true);
    }

    static {
        // initSounds draws from this generator, so it has to exist before that call.
        random = new Random();
        frameDelay = 100;
        actionCodes = new byte[4];
        waterImage = null;
        distanceTravelled = 0;
        scrollOffset = 0;
        effectStep = (byte) 0;
        blinkLevel = (short) 0;
        blinkDirection = (byte) 1;
        eventIndex = (byte) 0;
        lineBreak = "\n";
        bonusPoints = 0;
        hintLevel = (short) 1;
        musicFlag = (byte) 0;
        musicFlagB = (byte) 0;
        helpEnabled = (byte) 1;
        messageShown = (byte) 0;
        // checkBytes is declared above this block, and static initializers run in textual order,
        // so its length is already known here. The buffer must be exactly that long for the
        // comparison to line up.
        cheatBuffer = new byte[checkBytes.length];
        lastHintIndex = (byte) -1;
        hintDirty = (byte) 1;
        cellTypes2 = new byte[30];
        cellOwners = new byte[30];
        cellLevels = new byte[30];
        cellValues2 = new short[30];
        cheatYs = new short[4];
        cheatAs = new byte[4];
        cheatBs = new byte[4];
        cheatCs = new int[4];
        cheatDs = new byte[4];
        cheatHs = new short[3];
        cheatIs = new byte[3];
        cheatPosA = new int[3];
        cheatHs2 = new short[5];
        cheatIs2 = new byte[4];
        animPhase2 = (byte) 0;
        score = 0;
    }
}
