import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static board-dialog logic. menuState selects the dialog, focusRow and the button flags track
 * focus, and defaults holds values that cancel restores.
 */
public final class BoardScreen {

   private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    private static int phase;
    /**
     * Index 0 is the local side's step; indexes 1 to 3 belong to the other players.
     */
    private static byte[] actionCodes = new byte[4];
    private static int[] baseValues;
    private static short reserve;
    private static short[] bonuses;
    private static short[] levels;
    private static short[] indexes;
    private static byte[] cellFlags2;
    private static byte[] cellTypes;
    private static short[] counters;
    private static byte[] byteTable;
    private static short[] costs;
    private static short[] groupCosts;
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
    private static Image[] images;
    private static int counter;
    private static int cellWidth3;
    private static int cellHeight3;
    private static short currentCell;
    private static short aimBaseX;
    private static byte aiStep;
    private static byte mode2;
    private static int animTimer;
    private static byte playerCount;
    private static short minValue;
    private static short baseCost;
    private static short costStep;
    private static short boatSpeed;
    private static byte actionType;
    private static short altTarget;
    private static short attack;
    private static short areaWidth;
    private static short avail;
    private static byte activeSlot;
    private static byte actionFlag;
    private static int pendingBonus;
    private static int score = 0;
    private static short focusRow;
    private static short layoutB;
    private static short menuState;
    private static short maxPos;
    private static short percent;
    private static short actionType2;
    private static short moveType;
    private static short cellWidth;
    private static short cellHeight;
    private static byte buttonChanged;
    private static byte redrawFlag;
    private static byte buttonsDirty;
    private static byte buttonsFocused;
    private static short focusColumn;
    private static byte activeFlag;
    private static byte confirmFocus;
    private static byte cancelFocus;
    private static byte directionFlag;
    private static byte hasMarkerA;
    private static byte lockedFlag;
    private static byte changedFlag;
    private static short arrowY;
    private static short active;
    private static byte confirmed;
    private static int baseScore;
    private static short[] defaults;
    private static int bonusStep;
    private static int balance;
    private static int nextPos;
    private static byte needsRedraw2;
    private static byte repaintPending;
    private static short delay;
    private static byte switchFlag;
    private static byte confirmFlag;
    private static short originX;
    private static short originY;
    private static byte footerMode;
    private static byte altMode;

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
         int anchorX;
         if(align == 3) {
            graphics.setClip(cellLeft + (cellWidth >> 1) - (clipWidth >> 1) + shiftX, cellTop + shiftY, clipWidth, clipHeight);
            clipGraphics = graphics;
            srcImage = image;
            anchorX = cellLeft + (cellWidth >> 1) - (clipWidth >> 1);
            drawX = anchorX - offsetX + shiftX;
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
            drawX = cellLeft - offsetX + shiftX;
            drawY = cellTop + vCenter;
         } else {
            graphics.setClip(cellRight - cellLeft + shiftX, cellTop + shiftY, clipWidth, clipHeight);
            clipGraphics = graphics;
            srcImage = image;
            anchorX = cellLeft;
            drawX = anchorX - offsetX + shiftX;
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

   private static void handleVerticalKey(int key) {
      GameCanvas.dirty = true;
      needsRedraw2 = 1;
      repaintPending = 1;
      delay = 25;
      byte direction;
      if(Keys.isLeft(key)) {
         // Left is refused in states 9 and 10 when the cell type is 5 or the cell has flag value
         // 4. The redraw flags above are still set, so a refused key still repaints.
         if((menuState != 10 || cellTypes[currentCell] != 5) && (menuState != 9 || cellTypes[currentCell] != 5) && ((cellFlags2[currentCell] & 4) == 0 || menuState != 10) && ((cellFlags2[currentCell] & 4) == 0 || menuState != 9)) {
            // hasMarkerA records the last side chosen: 1 after left, 0 after right. advanceMode
            // later reads it to pick slot and amount.
            hasMarkerA = 1;
            direction = 0;
         } else {
            return;
         }
      } else {
         if(!Keys.isRight(key)) {
            return;
         }

         // Right is refused in state 10 when the cell has flag value 2, and in state 9 when the
         // cell type is 5 or it has flag value 2.
         if((menuState != 10 || (cellFlags2[currentCell] & 2) == 0) && (menuState != 9 || cellTypes[currentCell] != 5) && ((cellFlags2[currentCell] & 2) == 0 || menuState != 10) && ((cellFlags2[currentCell] & 2) == 0 || menuState != 9)) {
            hasMarkerA = 0;
            direction = 1;
         } else {
            return;
         }
      }

      directionFlag = direction;
      changedFlag = 1;
   }

   private static void handleHorizontalKey(int key) {
      GameCanvas.dirty = true;
      needsRedraw2 = 1;
      repaintPending = 1;
      delay = 25;
      if(Keys.isLeft(key)) {
         if(((cellFlags2[currentCell] & 4) == 0 || menuState != 10) && ((cellFlags2[currentCell] & 4) == 0 || menuState != 9)) {
            // States 2, 10 and 11 keep their button focus fixed. In state 6 the focus moves, but
            // buttonChanged is not raised.
            if(menuState != 2 && menuState != 10 && menuState != 11) {
               cancelFocus = 1;
               confirmFocus = 0;
               if(menuState != 6) {
                  buttonChanged = 1;
               }
            }
         }
      } else if(Keys.isRight(key) && ((cellFlags2[currentCell] & 2) == 0 || menuState != 10) && ((cellFlags2[currentCell] & 2) == 0 || menuState != 9) && menuState != 2 && menuState != 10 && menuState != 11) {
         cancelFocus = 0;
         confirmFocus = 1;
         if(menuState != 6) {
            buttonChanged = 1;
         }
      }
   }

   private static void advanceMode() {
      switch(menuState) {
      case 2:
         moveType = 2;
         byte flag;
         // The first row (arrowY) selects switchFlag 0 and any other row selects 1. This later
         // decides between states 3 and 4.
         if(focusRow == arrowY) {
            clearMessage();
            flag = 0;
         } else {
            clearMessage();
            flag = 1;
         }

         switchFlag = flag;
         balance = bonusStep;
         clearMessage();
         actionType2 = 4;
         enterState((short)11);
         return;
      case 9:
         moveType = menuState;
         // Side 1 uses slot 1 and baseDamage; side 0 uses slot 0 and bottomRow.
         if(hasMarkerA == 1) {
            actionType2 = 1;
            activeSlot = 1;
            balance = baseDamage;
         } else {
            actionType2 = 1;
            activeSlot = 0;
            balance = bottomRow;
         }

         clearMessage();
         enterState((short)11);
         return;
      case 10:
         moveType = menuState;
         actionType2 = 1;
         short damage;
         if(hasMarkerA == 1) {
            activeSlot = 1;
            damage = baseDamage;
         } else {
            activeSlot = 0;
            damage = bottomRow;
         }

         balance = damage;
         clearMessage();
         enterState((short)11);
         return;
      case 11:
         if(hasMarkerA == 1) {
            altMode = 0;
            if(actionType2 == 1) {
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
            switch(actionType2) {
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
         buttonsDirty = 1;
         buttonsFocused = 1;
         changedFlag = 1;
         layoutB = focusRow;
         focusRow = maxPos;
         GameCanvas.dirty = true;
         needsRedraw2 = 1;
         repaintPending = 1;
         delay = 25;
      }
   }

   // Applies the focused cancel or confirm button of the current dialog.
   private static void applyPendingMove() {
      int i;
      // Cancel restores the snapshot kept in defaults. What each slot holds depends on menuState,
      // and moveType names the state to go back to.
      if(cancelFocus == 1) {
         phase = 0;
         switch(menuState) {
         case 0:
            levels[indexes[0]] = defaults[0];
            levels[currentCell] = defaults[1];
            if(moveType != 11 && moveType != 10) {
               if(moveType == 9) {
                  clearMessage();
                  enterState(moveType);
                  return;
               }

               mode2 = 1;
            } else {
               resetTurn();
            }
            break;
         case 1:
            levels[currentCell] = defaults[0];
            reserve = defaults[1];
            baseValues[0] = baseScore;
            mode2 = 1;
            break;
         case 2:
         case 6:
            mode2 = 1;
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
            if(actionType2 != 2) {
               enterState(moveType);
               return;
            }

            mode2 = 1;
            clearMessage();
            loadMapImages();
            return;
         case 9:
            if(animTimer == 1) {
               clearMessage();
               enterState((short)0);
               return;
            }

            // Cancelling state 9 when animTimer is not 1 clears the cell's flags and takes one
            // crew from crewCounts[0].
            cellFlags2[currentCell] = 0;
            animTimer = 0;
            crewCounts[0] = (byte)(crewCounts[0] - 1);
            mode2 = 1;
            clearMessage();
            loadMapImages();
            return;
         case 10:
            mode2 = 1;
            clearMessage();
            if(animTimer == 1) {
               resetTurn();
            }

            loadMapImages();
            return;
         case 11:
            clearMessage();
            short nextMove;
            switch(actionType2) {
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
            mode2 = 0;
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
            phase = actionType2;
            clearMessage();
            runPhase();
            return;
         case 6:
            actionCodes[0] = (byte)(actionCodes[0] + 1);
            // Passing step 3 ends play here: phase 9 is set and scene 2 is requested, and no costs
            // are applied.
            if(actionCodes[0] > 3) {
               phase = 9;
               setSceneRequest(2);
               return;
            }

            // Costs hold five entries per step, one per bonus. The row is actionCodes[0] - 1 after
            // the increment, so step 2 reads costs[5..9], and costs needs at least 15 entries for
            // steps 1 to 3.
            bonuses[0] = (short)(bonuses[0] - costs[(actionCodes[0] - 1) * 5 + 0]);
            bonuses[1] = (short)(bonuses[1] - costs[(actionCodes[0] - 1) * 5 + 1]);
            bonuses[2] = (short)(bonuses[2] - costs[(actionCodes[0] - 1) * 5 + 2]);
            bonuses[3] = (short)(bonuses[3] - costs[(actionCodes[0] - 1) * 5 + 3]);
            bonuses[4] = (short)(bonuses[4] - costs[(actionCodes[0] - 1) * 5 + 4]);

            for(i = 0; i < 5; ++i) {
               // Each scale is computed in int, then cast to short, so results above 32767 wrap.
               // Integer division truncates: a bar width of 31 becomes 51, and a delay of 5
               // becomes 7.
               barWidths[i] = (short)(barWidths[i] * 5 / 3);
               barWidthsDefault[i] = (short)(barWidthsDefault[i] * 4 / 3);
               delays[i] = (short)(delays[i] * 3 / 2);
            }

            bottomRow = (short)(bottomRow * 5 / 4);
            baseDamage = (short)(baseDamage * 5 / 4);
            landYield = (short)(landYield * 3 / 2);
            limit = (short)(limit * 3 / 2);
            costScale = (short)(costScale * 5 / 4);
            multiplier = (short)(multiplier * 5 / 4);

            for(i = 1; i <= playerCount; ++i) {
               // Players are numbered 1 to playerCount in actionCodes, with index 0 for the local
               // side. actionCodes has four entries, so playerCount can be at most 3. An unset
               // entry gets a random value from 1 to 3 when that player is more than one step
               // behind, or when its counter has reached its group cost.
               if(byteTable[i - 1] == 0 && (actionCodes[i] < actionCodes[0] - 1 || counters[i - 1] >= groupCosts[actionCodes[i]])) {
                  byteTable[i - 1] = (byte)(Math.abs(random.nextInt()) % 3 + 1);
               }
            }

            // menuState is set to -1 before resetTurn so no dialog state stays active while the
            // turn restarts.
            menuState = -1;
            animTimer = 1024;
            phase = 0;
            aiStep = 1;
            currentCell = indexes[0];
            resetTurn();
            break;
         case 7:
            moveType = menuState;
            if(actionType2 == 2 || actionType2 == 3) {
               // Only action types 2 and 3 spend balance here. bonusStep keeps the amount so a
               // later confirm in states 3 and 4 can restore it.
               baseValues[0] -= balance;
            }

            short roll;
            // The roll is 1 to 100, so percent acts as a success chance: 0 never succeeds, and 100
            // or more always does.
            actionFlag = (roll = (short)(Math.abs(random.nextInt()) % 100 + 1)) <= percent?(byte)1:(byte)0;
            phase = actionType2;
            bonusStep = balance;
            clearMessage();
            runPhase();
            return;
         case 8:
            clearMessage();
            actionType2 = 2;
            enterState((short)11);
            return;
         case 9:
            if(levels[currentCell] < minValue) {
               levels[currentCell] = minValue;
            }

            aiStep = 0;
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
         if(Keys.isFire(key)) {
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
         if(buttonsFocused == 1) {
            handleHorizontalKey(key);
         } else {
            handleVerticalKey(key);
         }

         move: {
         boolean moved;
         if(Keys.isUp(key)) {
            if(menuState == 6) {
               // In state 6, up and down only move between entries 1 and 2.
               --active;
               if(active < 1) {
                  active = 1;
               }

               changedFlag = 1;
            } else {
               layoutB = focusRow;
               // Rows run from arrowY to maxPos - 1. focusRow equal to maxPos means the button
               // row, so moving up from it first leaves the buttons.
               if(focusRow >= maxPos) {
                  buttonsFocused = 0;
                  changedFlag = 1;
               }

               --focusRow;
               // Moving up past the first row wraps to the button row with cancel focused.
               if(focusRow < arrowY) {
                  cancelFocus = 1;
                  confirmFocus = 0;
                  buttonsDirty = 1;
                  buttonsFocused = 1;
                  changedFlag = 1;
                  focusRow = maxPos;
               } else {
                  if(buttonsFocused == 1 && menuState == 9) {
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
            if(!Keys.isDown(key)) {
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
               layoutB = focusRow;
               ++focusRow;
               if(focusRow - arrowY == maxPos - arrowY) {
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
                  buttonsDirty = 1;
                  buttonsFocused = 1;
                  changedFlag = 1;
                  focusRow = maxPos;
                  lockedFlag = 0;
               } else {
                  byte changed;
                  if(buttonsFocused == 1) {
                     // Wrap from the button row back to the first row
                     buttonsFocused = 0;
                     cancelFocus = 0;
                     confirmFocus = 0;
                     focusRow = arrowY;
                     if(menuState == 3 || menuState == 4) {
                        active = 1;
                     }

                     changed = 1;
                  } else {
                     // In state 9, down from a row skips the rest and focuses confirm directly.
                     if(buttonsFocused == 0 && menuState == 9) {
                        ++focusRow;
                        buttonsFocused = 1;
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

         GameCanvas.dirty = moved;
         needsRedraw2 = 1;
         repaintPending = 1;
         delay = 25;
         }

         if(Keys.isFire(key)) {
            // Fire on the button row applies that button; fire on a row advances the dialog.
            if(buttonsFocused == 1) {
               applyPendingMove();
            } else {
               GameCanvas.dirty = true;
               advanceMode();
            }
         }

      }
   }
}
