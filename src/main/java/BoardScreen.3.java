import java.util.Random;

/**
 * Static board screen for the human player (index 0) and CPU players (index 1 and up): menu input,
 * event cards, attacks and per-turn settlement.
 */
public final class BoardScreen {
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

  /** Random generator. */
  private static Random random = new Random();

  private static int screenHeight;

  public static int frameDelay = 100;

  private static int phase;

  private static byte[] actionCodes = new byte[4];

  private static int[] baseValues;

  private static short reserve;

  private static short[] bonuses;
  private static short[] levels;
  private static short[] indexes;

  /** Cell flags; ownership bits start at bit 3, one bit per player. */
  private static byte[] cellFlags2;
  private static byte[] cellTypes;
  private static byte[] anchors;
  private static int[] amounts;
  private static short[] counters;
  private static short[] groupCosts;
  private static byte[] alive;
  private static byte[] crewCounts;
  private static short[] barWidthsDefault;
  private static short[] delays;

  private static short costScale;
  private static short multiplier;
  private static short landYield;
  private static short limit;

  private static byte currentPlayer;
  private static short panelY;

  private static byte cursorIndex;

  private static int actionMask;

  private static int counter;

  private static byte mode;

  /** Current cell. */
  private static short currentCell;

  private static byte difficulty;

  private static int scrollX;
  private static int scrollY;

  private static int savedScrollX;
  private static int savedScrollY;

  private static short cellWidth2;
  private static short cellHeight2;
  private static short cellMargin;

  private static byte actionType3;

  private static short aimX;
  private static short aimY;
  private static short eventX2;
  private static short eventY2;

  private static short aimBaseX;
  private static short aimBaseY;

  private static byte busyFlag;

  /** Current message text. */
  private static String message;
  private static int messageX2;

  private static byte dialogState;

  private static short alertX;
  private static short alertY;

  private static byte buttonState;
  private static short buttonX;
  private static byte advancedMode;

  private static short blinkLevel = 0;

  private static byte tooltipVisible;
  private static short helpTimer;
  private static short cityFlags;
  private static short enemyCount;

  private static byte aiStep;
  private static byte dirtyMask;
  private static byte mode2;

  private static int animTimer;
  private static int score2;
  private static int bonusScore;
  private static int totalReward;

  private static byte gridCols;
  private static byte gridRows;

  private static short minValue;
  private static short baseCost;
  private static short baseCost2;

  private static boolean needsRedraw;
  private static short aiDelay;
  private static byte actionFlag;
  private static short actionType2;
  private static short moveType;

  private static byte[] cpuNames;

  private static void handleInput2(int keys) {
    checkCheatCode(keys);

    if (handleMenuKey(keys)) {
      return;
    }

    switch (mode2) {
      case 0:
        // Any nonzero difficulty is forced to 16 and the key is ignored.
        if (difficulty != 0) {
          difficulty = 16;
          break;
        }
        if (KeyMap.isFire(keys)) {
          mode2 = 1;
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
          helpTimer = 0;
          message = null;
          sleepBriefly();
          switch (cursorIndex) {
            case 0:
              releaseMapImages();
              mode2 = 5;
              enterState((short) 10);
              break;
            case 1:
              releaseMapImages();
              mode2 = 5;
              // Bit 3 (value 8) is player 0's owner bit. No owner bits means occupy, and another
              // owner means attack.
              if ((cellFlags2[currentCell] & 8) == 8) {
                mode2 = 1;
                moveType = -1;
                enterState((short) 0);
              } else if (cellFlags2[currentCell] / 8 == 0) {
                cellFlags2[currentCell] = 8;
                animTimer = 16;
                crewCounts[0]++;
                moveType = 11;
                enterState((short) 9);
              } else {
                actionType2 = 2;
                enterState((short) 8);
              }
              break;
            case 2:
              releaseMapImages();
              mode2 = 5;
              moveType = -1;
              enterState((short) 1);
              break;
            case 3:
              releaseMapImages();
              mode2 = 5;
              enterState((short) 2);
              break;
            case 4:
              releaseMapImages();
              initLayout2();
              phase = 8; // peace proposal
              break;
            case 5:
              releaseMapImages();
              mode2 = 2;
              loadMapImages();
              needsRedraw = true;
              break;
            case 6:
              releaseMapImages();
              mode2 = 5;
              enterState((short) 6);
              break;
            case 7:
              mode2 = 3;
              // Setting all bits disables every menu entry until the mask is set again.
              actionMask = -1;
              buttonX = 1;
              advancedMode = (byte) 1;
              break;
            default:
              break;
          }
          break;
        }
        if (KeyMap.isLeft(keys)) {
          // The menu is 2 rows of 4 (indexes 0..7). Left wraps within the row, so 4 goes to 7 and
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
          // Up from the top row leaves the menu for mode 0 and drops the tooltip.
          if (cursorIndex < 4) {
            mode2 = 0;
            KeyMap.pressedKeys = 0;
            tooltipVisible = 0;
            helpTimer = 0;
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
          mode2 = 0;
          loadMapImages();
          updateScroll();
          scrollX = savedScrollX;
          scrollY = savedScrollY;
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
          advancedMode = (byte) 6;
        }
        break;
      case 5:
        if (KeyMap.isFire(keys)) {
          applyActionEffects();
          settleResources();
          mode2 = 6;
        }
        break;
      case 7:
        if (KeyMap.isFire(keys)) {
          // Runs the steps with no animation. Capture (2) and a successful attack (3) reset
          // busyFlag to 0 and chain on, and the loop stops after a step that leaves it at 1.
          while (busyFlag == 0) {
            updateUnit();
          }
          mode2 = 8;
        }
        break;
      case 9:
        if (KeyMap.isFire(keys)) {
          applyActionEffects();
          settleResources();
          mode2 = 6;
        }
        break;
      case 12:
        if (KeyMap.isFire(keys)) {
          // The first fire resolves the result and the second moves to mode 4.
          if (buttonState == 1) {
            mode2 = 4;
          } else {
            buttonState = 1;
            if (actionFlag == 1) {
              mode2 = 6;
            } else {
              mode2 = 7;
              actionType3 = (byte) 2;
              aiStep = (byte) 1;
              busyFlag = 0;
              message = null;
              sleepBriefly();
              message = new StringBuffer()
                  .append(TextResources.getText(new StringBuffer().append("cpu_name").append(cpuNames[currentPlayer]).toString()))
                  .append(" ").append(TextResources.getText("result_defender_lost_cpu_action")).toString();
              animTimer = 2048;
              messageX2 = alertX + 220 - 7;
              GraphicsUtil.setBold(true);
              // The delay is derived from the message width measured in bold. For width 94 it is
              // 300/10/3 = 10.
              aiDelay = (short) ((206 + GraphicsUtil.measureWidth(null, message)) / 10 / 3);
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
      helpTimer = TOOL_TIP_APPEAR;
      String toolTipKey;
      switch (cursorIndex) {
        case 0:
          toolTipKey = "tooltip_build";
          break;
        case 1:
          if ((cellFlags2[currentCell] & 8) == 8) {
            toolTipKey = "tooltip_transfer";
          } else if ((cellFlags2[currentCell] / 8) == 0) {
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
      message = TextResources.getText(toolTipKey);
    } else {
      tooltipVisible = 0;
      helpTimer = 0;
    }
  }

  /**
   * CPU logic
   */
  private static void updateUnit() {
    busyFlag = 1;
    switch (actionType3) {
      case 0:
        cellFlags2[currentCell] |= 4;
        break;
      case 1: {
        cellFlags2[currentCell] |= 3;
        // The start level is 30..32 for type-5 cells and 8..10 otherwise. Funds pay the difference
        // from the current level times costScale, so a higher current level refunds. For level 2
        // to 9 with costScale 10, the cost is 70.
        short startLevel = (short) ((cellTypes[currentCell] == 5 ? 30 : 8) + Math.abs(random.nextInt()) % 3);
        baseValues[currentPlayer] -= (startLevel - levels[currentCell]) * costScale;
        levels[currentCell] = startLevel;
        cellFlags2[currentCell] |= 1;
        break;
      }
      case 2:
        // Capture makes the current player the only owner and clears every other flag on the cell.
        cellFlags2[currentCell] = (byte) (8 << currentPlayer);
        levels[currentCell] = 0;
        GraphicsUtil.setBold(true);
        aiDelay = (short) ((206 + GraphicsUtil.measureWidth(null, message)) / 10 / 3);
        GraphicsUtil.setBold(false);
        busyFlag = 0;
        if (cellTypes[currentCell] == 5) {
          alive[currentPlayer]++;
          actionType3 = (byte) 1;
        } else {
          crewCounts[currentPlayer]++;
          // After a land capture there is a 90% chance of continuing to step 1 while funds are
          // positive. Otherwise the cell is given level baseCost and the step goes to 0.
          if (baseValues[currentPlayer] > 0
              && Math.abs(random.nextInt()) % 100 < 90) {
            actionType3 = (byte) 1;
          } else {
            levels[currentCell] = baseCost;
            cellFlags2[currentCell] |= 1;
            actionType3 = (byte) 0;
          }
        }
        break;
      case 3: { // success
        // Attack success percentage grows with the attacking force against the cell level. For
        // baseCost2=10 and level 20 it is 2000/40=50, and the roll of 0..100 passes on 51 of 101
        // values.
        int chance = baseCost2 * 2 * 100 / (baseCost2 * 2 + levels[currentCell]);
        // Perform check.
        if (Math.abs(random.nextInt()) % 101 <= chance) {
          // On success the surviving force scales by the chance and never drops below 1. For 10 at
          // 50% it becomes 5.
          baseCost2 = (short) Math.max(1, baseCost2 * chance / 100);
          baseValues[currentPlayer] += baseCost2 * multiplier;
          cellFlags2[currentCell] = (byte) (cellFlags2[currentCell] / 8); // keep only the owner bits
          int i;
          // Finds the highest set owner bit. For flags 32 (player 2), /8 gives 4; the loop stops
          // at i=3 because 4>>3 is 0, and i-- yields defender index 2.
          for (i = 1; (cellFlags2[currentCell] >> i) > 0; i++) {
            // find the highest owner bit
          }
          i--; // defender index
          if (cellTypes[currentCell] == 5) {
            alive[i]--;
            if (alive[i] <= 0) {
              // Losing the last type-5 cell wipes every cell and level that defender owns.
              for (int i2 = gridCols * gridRows - 1; i2 >= 0; i2--) {
                if ((cellFlags2[i2] & (8 << i)) != 0) {
                  cellFlags2[i2] = 0;
                  levels[i2] = 0;
                }
              }
            } else if (indexes[i] == currentCell) { // calculate capital
              short i2;
              for (int next = gridCols * gridRows; (i2 = (short) (next - 1)) >= 0; next = i2) {
                if (cellTypes[i2] == 5 && (cellFlags2[i2] & (8 << i)) != 0) {
                  indexes[i] = i2;
                  break;
                }
              }
            }
          } else {
            crewCounts[i]--;
          }
          cellFlags2[currentCell] = 0;
          busyFlag = 0;
          actionType3 = (byte) 2;
          // The message delay is cut to a third before the capture step runs.
          aiDelay /= 3;
          aiStep = (byte) 1;
        } else {
          // On failure the defender loses chance percent of its level but never goes below
          // minValue. For level 20 at 50% it becomes 10.
          levels[currentCell] = (short) Math.max(levels[currentCell] * (100 - chance) / 100, minValue);
          cellFlags2[currentCell] &= ~1;
          aiStep = (byte) 2;
        }
        break;
      }
      case 4:
        releaseMapImages();
        mode2 = 5;
        actionType2 = 3;
        enterState((short) 11);
        dialogState = 0;
        return;
      case 5:
        actionCodes[currentPlayer]++;
        aiStep = (byte) 1;
        break;
      default:
        return;
    }
  }

  private static void applyActionEffects() {
    switch (actionType3) {
      case 0: // treasure
        baseValues[currentPlayer] += 500;
        if (currentPlayer == 0) {
          score2 += 500;
        }
        return;
      case 1: // queen
        baseValues[currentPlayer] += 600;
        if (currentPlayer == 0) {
          score2 += 600;
        }
        return;
      case 2: // prosperity
        if (cellTypes[currentCell] != 5) {
          baseValues[currentPlayer] += landYield;
          if (currentPlayer == 0) {
            score2 += landYield;
          }
        } else {
          baseValues[currentPlayer] += limit;
          if (currentPlayer == 0) {
            score2 += limit;
          }
        }
        return;
      case 3: { // natives
        int icount = Math.abs(random.nextInt()) % 5;
        int icount2 = baseValues[currentPlayer] < 700 ? 1 : 2;
        if (currentPlayer == 0) {
          // A natives gift is 10, or 20 when funds are 700 or more. Player 0's bonus is capped at
          // 999, and the score weights for kinds 0..4 are 1,1,2,2,3.
          bonuses[icount] += icount2 * 10;
          if (bonuses[icount] > 999) {
            bonuses[icount] = 999;
          }
          bonusScore += (icount2 * 10) * ((icount / 2) + 1);
        } else {
          // CPU players get the gift converted to funds at barWidthsDefault's rate.
          baseValues[currentPlayer] += (icount2 * 10) * barWidthsDefault[icount];
        }
        return;
      }
      case 4: // volunteers
        if (currentPlayer == 0) {
          levels[currentCell] += 5;
        } else {
          baseValues[currentPlayer] += 5 * costScale;
        }
        return;
      case 5: // starvation
        break;
      case 6: // pirates
        // Pirates only hit cells with bit 4 set.
        if ((cellFlags2[currentCell] & 4) != 0) {
          if (currentPlayer == 0) {
            bonuses[cellTypes[currentCell]] -= delays[cellTypes[currentCell]];
          } else {
            baseValues[currentPlayer] -= delays[cellTypes[currentCell]] * barWidthsDefault[cellTypes[currentCell]];
          }
        }
        break;
      case 7: // storm
        if (currentPlayer == 0) {
          reserve--;
        } else {
          baseValues[currentPlayer] -= multiplier;
        }
        return;
      case 8: // earthquake
      case 9: // volcano
        // The cell is cleared and one crew is removed, so events 8 and 9 must target non-type-5
        // cells, which the picks in triggerRandomEvent ensure.
        cellFlags2[currentCell] = 0;
        crewCounts[currentPlayer]--;
        levels[currentCell] = 0;
        return;
      case 10: // mutiny
        // Mutiny toggles bit 2, clears bit 1 and drops the level to minValue.
        cellFlags2[currentCell] ^= 2;
        cellFlags2[currentCell] &= ~1;
        levels[currentCell] = minValue;
        return;
      case 11: // inferno
        cellFlags2[currentCell] ^= 4;
        return;
      case 12: // overproduction
        if (currentPlayer == 0) {
          bonuses[cellTypes[currentCell]] += delays[cellTypes[currentCell]];
          bonusScore += delays[cellTypes[currentCell]] * ((cellTypes[currentCell] / 2) + 1);
        } else {
          baseValues[currentPlayer] += delays[cellTypes[currentCell]] * barWidthsDefault[cellTypes[currentCell]];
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
    int v = baseValues[currentPlayer];
    // Type-5 cells yield limit and other cells yield landYield. Cells with bit 4 set also produce
    // delays of their type.
    for (int i = gridCols * gridRows - 1; i >= 0; i--) {
      if ((cellFlags2[i] & (8 << currentPlayer)) != 0) {
        if (cellTypes[i] == 5) {
          baseValues[currentPlayer] += limit;
        } else {
          baseValues[currentPlayer] += landYield;
          if ((cellFlags2[i] & 4) != 0) {
            if (currentPlayer == 0) {
              bonuses[cellTypes[i]] += delays[cellTypes[i]];
              if (bonuses[cellTypes[i]] > 999) {
                bonuses[cellTypes[i]] = 999;
              }
              bonusScore += delays[cellTypes[i]] * ((cellTypes[i] / 2) + 1);
            } else {
              baseValues[currentPlayer] += delays[cellTypes[i]] * barWidthsDefault[cellTypes[i]];
              // counters uses currentPlayer-1 because CPU players start at 1. It only grows while
              // below the groupCosts limit and may overshoot by one step.
              if (counters[currentPlayer - 1] < groupCosts[actionCodes[currentPlayer]]) {
                counters[currentPlayer - 1] += delays[cellTypes[i]];
              }
            }
          }
        }
      }
    }
    if (currentPlayer == 0) {
      // The score counts the raw gain before the balance is clamped to 0..99999.
      score2 += baseValues[0] - v;
      if (baseValues[currentPlayer] > 99999) {
        baseValues[currentPlayer] = 99999;
      } else if (baseValues[currentPlayer] < 0) {
        baseValues[currentPlayer] = 0;
      }
    } else {
      // CPU debt is multiplied
      if (baseValues[currentPlayer] < 0) {
        // A negative CPU balance gets this turn's change added four more times, so it counts five
        // times in total. For v=-100 and -90 after the loop, the change is 10 and the balance
        // becomes -50.
        baseValues[currentPlayer] += (baseValues[currentPlayer] - v) * 4;
        if (amounts[currentPlayer - 1] < 0) {
          // The change is measured again after the x4 step. With amounts=-2, the change from -100
          // to -50 is 50, adding 100 for a balance of 50.
          baseValues[currentPlayer] +=
            -amounts[currentPlayer - 1] * (baseValues[currentPlayer] - v);
        }
      }
    }
  }

  private static byte triggerRandomEvent() {
    // A random event fires on 12% of calls. The return is 1 when an event was set up and 0
    // otherwise.
    if (Math.abs(random.nextInt()) % 100 < 12) {
      aiStep = (byte) 2;
      if (crewCounts[currentPlayer] == 0) {
        // With no crews, a storm (7) can only be drawn while reserve is positive. Events happen at
        // the capital, and 0..4 count as favourable.
        actionType3 =
          (byte)
            ((reserve > 0)
              ? Math.abs(random.nextInt()) % 8
              : Math.abs(random.nextInt()) % 7);

        currentCell = indexes[currentPlayer];
        if (actionType3 <= 4) {
          aiStep = (byte) 1;
        }
      } else {
        short pirateSpots = 0;
        short fleet = 0;
        short maritimCities = 0;
        int cell;
        for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
          if ((cellFlags2[cell] & (8 << currentPlayer)) != 0) {
            if ((cellFlags2[cell] & 4) != 0) {
              fleet++;
            }
            if (cell != indexes[currentPlayer]
                && (cellFlags2[cell] & 2) != 0) {
              pirateSpots++;
            }
            if (cellTypes[cell] == 4) {
              maritimCities++;
            }
          }
        }
        // This is rejection sampling. It always ends because events 0..6 and 8 are never rejected,
        // and crewCounts is nonzero in this branch, which event 8 needs.
        if (pirateSpots != 0 || fleet != 0) {
          do {
            actionType3 = (byte) (Math.abs(random.nextInt()) % CARDS_NUMBER);
            if ((actionType3 == 10 && pirateSpots == 0)
                || (actionType3 == 9 && maritimCities == 0)
                || (actionType3 == 7 && reserve <= 0)
                || (((actionType3 == 11) || actionType3 == 12) && fleet == 0)) {
              continue;
            }
            break;
          } while (true);
        } else if (maritimCities > 0) {
          // Without pirate spots or fleet, events 10..12 cannot come up. Volcano (9) is drawn only
          // when a maritime cell exists, and %9 leaves it out otherwise.
          actionType3 = (byte) (Math.abs(random.nextInt()) % 10);
        } else {
          actionType3 = (byte) (Math.abs(random.nextInt()) % 9);
        }
        switch (actionType3) {
          case 0:
          case 1:
          case 2:
          case 3:
            // The fall-through is needed: events 0..3 mark a favourable step and then pick a
            // random owned cell, just like 5 and 6.
            aiStep = (byte) 1;
          case 5:
          case 6: {
            // Picks the r-th owned cell, counting from the highest index, with r in 1..alive+crew.
            // crewCounts is nonzero here, so the divisor is positive.
            int r = Math.abs(random.nextInt()) % (alive[currentPlayer] + crewCounts[currentPlayer])
                + 1;
            int b = 0;
            for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
              if ((cellFlags2[cell] & (8 << currentPlayer)) == 0) {
                continue;
              }
              b++;
              if (b == r) {
                break;
              }
            }
            break;
          }
          case 4:
            aiStep = (byte) 1;
            cell = indexes[currentPlayer];
            break;
          case 8: {
            // crewCounts is nonzero in this branch. The scan skips type-5 cells, so only crew
            // cells are counted.
            int r = Math.abs(random.nextInt()) % crewCounts[currentPlayer] + 1;
            int b = 0;
            for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
              if ((cellFlags2[cell] & (8 << currentPlayer)) == 0
                  || cellTypes[cell] == 5) {
                continue;
              }
              b++;
              if (b == r) {
                break;
              }
            }
            break;
          }
          case 9: {
            // maritimCities is nonzero here because event 9 is only ever chosen when it is
            // positive, so the modulo cannot divide by zero.
            int r = Math.abs(random.nextInt()) % maritimCities + 1;
            int b = 0;
            for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
              if ((cellFlags2[cell] & (8 << currentPlayer)) == 0
                  || cellTypes[cell] != 4) {
                continue;
              }
              b++;
              if (b == r) {
                break;
              }
            }
            break;
          }
          case MUTINY: {
            // pirateSpots is nonzero because the rejection loop refuses mutiny without pirate
            // spots.
            int r = Math.abs(random.nextInt()) % pirateSpots + 1;
            int b = 0;
            for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
              if ((cellFlags2[cell] & (8 << currentPlayer)) == 0
                  || cell == indexes[currentPlayer]
                  || (cellFlags2[cell] & 2) == 0) {
                continue;
              }
              b++;
              if (b == r) {
                break;
              }
            }
            break;
          }
          case 12:
            // Overproduction falls through to share inferno's random fleet-cell pick.
            aiStep = (byte) 1;
          case INFERNO: {
            // fleet is nonzero because events 11 and 12 come only from the rejection loop, which
            // refuses them when fleet is 0.
            int r = Math.abs(random.nextInt()) % fleet + 1;
            int b = 0;
            for (cell = gridCols * gridRows - 1; cell >= 0; cell--) {
              if ((cellFlags2[cell] & (8 << currentPlayer)) == 0
                  || (cellFlags2[cell] & 4) == 0) {
                continue;
              }
              b++;
              if (b == r) {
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
      if (actionType3 == STORM) {
        // A storm always targets the capital, even when a random cell was picked above.
        currentCell = indexes[currentPlayer];
        aimBaseX = (short) ((currentCell % gridCols) * cellWidth2);
        aimBaseY = (short) ((currentCell / gridCols) * cellHeight2);
        // The aim box is 198x118 inside the capital cell. Anchor bit 1 centres it, bit 2
        // right-aligns it, and otherwise it sits at cellMargin. Bits 4 and 8 do the same
        // vertically.
        aimBaseX +=
            (anchors[currentCell] & 1) != 0
                ? ((cellWidth2 - 198) / 2)
                : (anchors[currentCell] & 2) != 0
                ? (cellWidth2 - 198 - cellMargin)
                : cellMargin;
        aimBaseY +=
            (anchors[currentCell] & 4) != 0
                ? ((cellHeight2 - 118) / 2)
                : (anchors[currentCell] & 8) != 0
                ? (cellHeight2 - 118 - cellMargin)
                : cellMargin;
        aimX = (short) (aimBaseX + Math.abs(random.nextInt()) % 170);
        // The y offset spans base-54 to base+63. The x offset spans base to base+169.
        aimY = (short) (aimBaseY + Math.abs(random.nextInt()) % 118 - 54);
        eventX2 = (short) (aimBaseX + Math.abs(random.nextInt()) % 170);
        eventY2 = (short) (aimBaseY + Math.abs(random.nextInt()) % 118 - 54);
      }
      updateScroll();
      return 1;
    }
    return 0; // there weren't events
  }

  private static void showEventMessage() {
    String key;
    switch (actionType3) {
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
        message = TextResources.getText("event_storm");
        Vibrator.vibrate(VIBRATION_DELAY);
        return;
      case EARTHQUAKE:
        message = TextResources.getText("event_earthquake");
        Vibrator.vibrate(VIBRATION_DELAY);
        return;
      case VOLCANO:
        message = TextResources.getText("event_volcano");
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

    message = TextResources.getText(key);
  }

  private static void resetTurn() {
    mode2 = (byte) 11;
    // Both panels start at screenHeight.
    panelY = (short) screenHeight;
    alertY = (short) screenHeight;
    buttonX = (short) 1;
    advancedMode = (byte) 2;
    dirtyMask = (byte) 1;
    updateScroll();
  }

}
