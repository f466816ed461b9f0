import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Bombs and torpedoes each use six slots, where -1 in the x array means the
 * slot is free.
 */
public final class BoardScreen {
  private static int screenWidth;
  private static int screenHeight;
  private static byte gameMode;
  private static byte[] cellTypes;
  private static int distanceTravelled = 0;
  private static int scrollOffset = 0;
  private static int counter;
  private static short currentCell;
  private static Image cloudsImage;
  private static short[] cloudWidths;
  private static short[] cloudHeights;
  private static short[] spriteOffsetX;
  private static short[] spriteOffsetY;
  private static int[] enemyX;
  private static int[] enemyY;
  private static byte[] enemyType;
  private static Image eventImage;
  private static short eventWidth;
  private static short eventHeight;
  private static int cursorX;
  private static int cursorY;
  private static int[] dirDeltaX;
  private static int[] dirDeltaY;
  private static byte direction;
  private static byte eventRepeat;
  private static short baseCost2;
  private static short bonusTime;
  private static short costStep;
  private static short backCount;
  private static short pieceCount;
  private static short centerY;
  private static short hitDamage;
  private static short spriteIndex;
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
  private static short boardLeft;
  private static short altRow;
  private static short boardRight;
  private static short boatSpeed;
  private static short aiDelay;
  private static byte roundOver;
  private static Image shipsImage;
  private static Image damageImage;
  private static byte animPhase = 0;

  private static byte actionFlag;
  private static int pendingBonus;
  private static int score = 0;
  private static byte bonusPhase;
  private static short level;
  private static Image submenuIconsImage;
  private static byte messageShown = 0;
  private static String helpText;
  private static byte helpPending;

  private static void renderFrame(Graphics paramGraphics, boolean paramBoolean) {
    if (paramBoolean) {
      drawWaterBackground(paramGraphics);
      drawShips(paramGraphics, 0);
      drawHealthBars(paramGraphics);
      paramGraphics.setClip(30, centerY, 36, 44);
      paramGraphics.drawImage(eventImage, -42, centerY, 0);
      if (messageShown == 1) {
        drawDialogBox(paramGraphics, helpText, 16777215, 3219714, (byte) 0);
      }
    } else {
      drawWaterBackground(paramGraphics);
      animPhase = (byte) (animPhase + 1);
      if (animPhase == 6) {
        animPhase = 0;
      }
      animFrame++;
      if (animFrame == 3) {
        animFrame = 0;
      }
      for (short s2 = 0; s2 < 6; s2++) {
        if (bombX[s2] > -1) {
          paramGraphics.setClip(bombX[s2], bombY[s2], 17, 18);
          paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
      }

      for (short s = 0; s < 6; s++) {
        if (enemyX2[s] > -1) {
          paramGraphics.setClip(enemyX2[s], enemyY2[s], 17, 18);
          drawHealthBars(paramGraphics);
          paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
      }

      drawShips(paramGraphics, animPhase);
      paramGraphics.setClip(cursorX, cursorY, 42, 42);
      short s2;
      short s1;
      if (downDirection == 0) {
        s2 = (short) (direction * 3 + animFrame);
        s2 = (short) (s2 % 6);
        s1 = direction;
      } else {
        s2 = (short) (altRow * 3 + animFrame);
        s2 = (short) (s2 % 6);
        s1 = altRow;
      }

      // Ship frames are numbered row*3+animFrame on a sheet six 42-pixel tiles wide. The column is
      // that number mod 6 and the sheet row is the number div 6. Direction 5 with animFrame 1 is
      // frame 16, column 4, row 2, drawn at cursorX-168, cursorY-84.
      short s3 = (short) (s1 * 3 + animFrame);
      s3 = (short) (s3 / 6);
      paramGraphics.drawImage(shipsImage, cursorX - s2 * 42, cursorY - s3 * 42, 0);
      paramGraphics.setClip(0, 0, screenWidth, screenHeight);
      // cashTotal is -1 when idle. Starting from 0, it shows the hit image for three frames and
      // then goes back to -1.
      if (cashTotal > -1) {
        paramGraphics.setClip(cursorX, cursorY, 28, 29);
        paramGraphics.drawImage(damageImage, cursorX - 101, cursorY - 31, 0);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        cashTotal++;
        if (cashTotal == 3) {
          cashTotal = -1;
        }
      }

      // bit 1: animating, bit 2: moving, bit 4: moving up, bit 8: settled
      if ((eventRepeat & 0x1) != 0) {
        if ((eventRepeat & 0x2) != 0) {
          if ((eventRepeat & 0x4) != 0) {
            // While bit 2 is set, the frame walks to 0 when moving up or to 4 otherwise. Once bit
            // 2 clears, it walks back to 2 and bit 8 marks it as settled.
            if (spriteIndex > 0) {
              spriteIndex--;
            } else {
              eventRepeat &= ~0x2;
            }
          } else if (spriteIndex < 4) {
            spriteIndex++;
          } else {
            eventRepeat &= ~0x2;
          }
        } else if ((eventRepeat & 0x4) != 0) {
          if (spriteIndex != 2) {
            spriteIndex++;
          } else {
            eventRepeat |= 0x8;
          }

        } else if (spriteIndex != 2) {
          spriteIndex--;
        } else {
          eventRepeat |= 0x8;
        }
      }

      // Bit 16 is set when a bomb is dropped. The drop frame shows for one frame, then bit 1
      // restarts the normal animation.
      if ((eventRepeat & 0x10) != 0) {
        paramGraphics.setClip(25, centerY, 36, 44);
        paramGraphics.drawImage(eventImage, -47, centerY, 0);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        eventRepeat &= ~0x10;
        eventRepeat |= 0x1;
      } else {
        paramGraphics.setClip(30, centerY, 36, 44);
        paramGraphics.drawImage(eventImage, 30 - spriteIndex * 36, centerY, 0);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
      }

      if (gameMode == 0) {
        if (cellTypes[currentCell] == 5) {
          paramGraphics.setClip(34, 1, 22, 23);
          paramGraphics.drawImage(submenuIconsImage, -18, -57, 0);
          paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
      } else if (roundOver == 1) {
        drawLevelDialog(paramGraphics);
        return;
      }

      short b2;
      for (b2 = 0; b2 < 6; b2++) {
        boolean bool = false;
        if (bombX[b2] != -1) {
          // Bombs always move right, at twice the size of the direction-0 step whatever its sign.
          bombX[b2] += 2 * Math.abs(dirDeltaX[0]);
          if (attackAt(paramGraphics, b2, (byte) 0) >= 0) {
            bool = true;
          }

          if (bombX[b2] <= screenWidth && bombX[b2] >= 0 && bombX[b2] <= bombTimers[b2]) {
            // The frame step is a fifth of the path from start to target. Start 86 and target 221
            // give a step of 27, so at bombX 140 the frame is (140-86)/27 = 2. A path under 5
            // pixels gives step 0, and frame 0 is used instead of dividing by it.
            int s = Math.abs((bombTimers[b2] - bombSpeeds[b2]) / 5);
            if (s < 1) {
              s1 = 0;
            } else {
              s1 = (short) Math.abs((bombX[b2] - bombSpeeds[b2]) / s);
            }

            // Only three frames exist, so any larger index falls back to the first.
            if (s1 >= '\003') {
              s1 = 0;
            }

            hitZone = s1;
            if (hitZone >= 0 && hitZone < '\003') {
              paramGraphics.setClip(bombX[b2], bombY[b2], 17, 18);
              paramGraphics.drawImage(eventImage, bombX[b2] - (34 - hitZone * 17), bombY[b2] - 104, 0);
              paramGraphics.setClip(0, 0, screenWidth, screenHeight);
            }
          } else {
            if (bombX[b2] >= bombTimers[b2] && bombX[b2] > 0) {
              paramGraphics.setClip(bombX[b2], bombY[b2], 28, 31);
              paramGraphics.drawImage(damageImage, bombX[b2] - 46, bombY[b2] - 31, 0);
              paramGraphics.setClip(0, 0, screenWidth, screenHeight);
              // An impact adds to boatSpeed only for sides 1 and 3, and only when attackAt
              // reported no hit this frame.
              if ((eventWidth == 1 || eventWidth == 3) && !bool) {
                boatSpeed++;
              }
            }

            // Writing -1 frees the slot; both the off-screen path and the impact path release it.
            bombX[b2] = -1;
            bombY[b2] = -1;
          }
        }
      }

      // Torpedoes advance only while bonusTime is positive.
      if (bonusTime > 0) {
        for (s1 = 0; s1 < 6; s1++) {
          boolean bool = false;
          if (enemyX2[s1] != -1) {
            enemyX2[s1] += 2 * enemyDeltaX[s1];
            enemyY2[s1] += 2 * enemyDeltaY[s1];
            if (attackAt(paramGraphics, s1, (byte) 0X1) >= 0) {
              bool = true;
            }

            if (enemyX2[s1] <= screenWidth && enemyY2[s1] <= screenHeight && enemyX2[s1] >= 0 && enemyY2[s1] >= 0 && enemyX2[s1] > enemyLimitX[s1]) {
              short s = (short) Math.abs((enemyStartX[s1] - enemyLimitX[s1]) / 5);
              if (s < 1) {
                hitZone = 0;
              } else {
                hitZone = (short) Math.abs((enemyStartX[s1] - enemyX2[s1]) / s);
              }

              if (hitZone >= '\003') {
                hitZone = 0;
              }

              if (hitZone >= 0 && hitZone < '\003') {
                paramGraphics.setClip(enemyX2[s1], enemyY2[s1], 17, 18);
                paramGraphics.drawImage(eventImage, enemyX2[s1] - (34 - hitZone * 17), enemyY2[s1] - 104, 0);
                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
              }
            } else {
              // Passing the x limit counts as an impact; leaving the screen any other way just
              // frees the slot.
              if (enemyX2[s1] < enemyLimitX[s1]) {
                paramGraphics.setClip(enemyX2[s1], enemyY2[s1], 28, 29);
                paramGraphics.drawImage(damageImage, enemyX2[s1] - 101, enemyY2[s1] - 31, 0);
                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                // Torpedo impacts count only for sides 0 and 2, and only without an attackAt hit
                // this frame.
                if ((eventWidth == 0 || eventWidth == 2) && !bool) {
                  boatSpeed++;
                }
              }

              enemyX2[s1] = -1;
              enemyY2[s1] = -1;
            }
          }
        }
      }

      scrollOffset += boardLeft;
      distanceTravelled += boardLeft;

      for (b2 = 0; b2 < 4; b2++) {
        // Type 3 marks an unused cloud slot. Other clouds are drawn only when part of them is
        // inside the screen width.
        if (enemyType[b2] != 3 && enemyX[b2] + cloudWidths[enemyType[b2]] >= 0 && enemyX[b2] < screenWidth) {
          paramGraphics.setClip(enemyX[b2], enemyY[b2], cloudWidths[enemyType[b2]], cloudHeights[enemyType[b2]]);
          paramGraphics.drawImage(cloudsImage, enemyX[b2] - spriteOffsetX[enemyType[b2]], enemyY[b2] - spriteOffsetY[enemyType[b2]], 20);
        }
      }

      drawHealthBars(paramGraphics);
      if (helpPending == 1 || messageShown == 1) {
        // The last argument is 1 only on the first frame the dialog is shown, because messageShown
        // is still 0 then.
        drawDialogBox(paramGraphics, helpText, 16777215, 3219714, (byte) (messageShown ^ 1));
        messageShown = 1;
      }
    }
  }

  /**
   * centerY is kept within 24..screenHeight-44, the 44 being the height of the clip it is drawn
   * in. Reaching a limit clears bit 2 so the frame settles.
   */
  private static void moveUp() {
    eventRepeat &= ~0x8;
    eventRepeat |= 2;
    eventRepeat |= 4;
    centerY = (short) (centerY + dirDeltaY[2]);
    if (centerY < 24) {
      centerY = 24;
      eventRepeat &= ~0x2;
    }
    eventRepeat |= 1;
  }

  private static void moveDown() {
    eventRepeat &= ~0x8;
    eventRepeat |= 2;
    eventRepeat &= ~0x4;
    centerY = (short) (centerY + dirDeltaY[6]);
    if (centerY > screenHeight - 44) {
      centerY = (short) (screenHeight - 44);
      eventRepeat &= ~0x2;
    }
    eventRepeat |= 1;
  }

  private static void updateTurn() {
    // Turn logic pauses while a dialog is shown.
    if (messageShown == 1)
      return;

    boolean bool1 = false;
    boolean bool2 = false;
    updateEnemies();

    // weapon cooldowns; the thresholds swap with the side being played
    if (eventWidth == 0 || eventWidth == 2) {
      if (bonusA >= eventHeight) {
        // The ready flag stays set until a shot clears it, and the counters keep rising meanwhile.
        canFireA = 1;
      }
      bonusA++;
      if (bonusB >= boardRight) {
        canFireB = 1;
      }
      bonusB++;
    } else {
      if (bonusA >= boardRight) {
        canFireA = 1;
      }
      bonusA++;
      if (bonusB >= eventHeight) {
        canFireB = 1;
      }
      bonusB++;
    }

    // The round ends when bonusTime or baseCost2 runs out, and actionFlag records which check
    // ended it for this side. Outside mode 1 there is a 40-tick wait before runPhase. Mode 1 goes
    // to the bonus count, and setting roundOver stops the second check from running in the same
    // tick.
    if ((bonusTime <= 0 || baseCost2 <= 0) && roundOver == 0) {
      actionFlag = (byte) ((eventWidth == 0 || eventWidth == 2) ? 0 : 1);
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

    if (costStep <= 0 && roundOver == 0) {
      actionFlag = (byte) ((eventWidth == 0 || eventWidth == 2) ? 1 : 0);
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

    if (eventWidth == 0 || eventWidth == 2) {
      cursorX += dirDeltaX[direction];
      cursorY += dirDeltaY[direction];

      if (inputLocked == 0) {
        // Only one of turn, turn or fire is read per tick, and direction wraps within 0..7.
        if ((KeyMap.keyMap & 0x4) != 0) {
          if (direction == 7) {
            direction = 0;
          } else {
            direction = (byte) (direction + 1);
          }
        }

        else if ((KeyMap.keyMap & 0x8) != 0) {
          if (direction == 0) {
            direction = 7;
          } else {
            direction = (byte) (direction - 1);
          }
        }

        else if ((KeyMap.keyMap & 0x10) != 0) {
          bool1 = true;
        }
      }

      clampPosition((byte) 0);
      boolean bool = false;
      for (short b = 0; b < 6; b++) {
        // The vertical tolerance grows with distance from x 86. cursorX 200 gives 60*114/200 = 34,
        // cursorX 86 gives 0, and smaller x gives a negative value.
        short s = (short) (60 * (cursorX - 86) / cursorX);
        if (enemyX2[b] != -1 && ((
          centerY >= enemyY2[b] + s && centerY < enemyY2[b] + 18 + s) || (
          centerY + 44 > enemyY2[b] - s && centerY < enemyY2[b] - s)))
          bool = true;
      }

      // Any torpedo inside the band around the ship stops vertical movement this tick.
      if (bool) {
        eventRepeat &= ~0x2;
      }
      else {
        short s = (short) (60 * (cursorX - 86) / cursorX);
        // centerY follows cursorY once it is outside the tolerance. Left of x 138 it follows only
        // when direction 1..3 allows moveDown or 5..7 allows moveUp.
        if (centerY - s > cursorY && cursorY > 24 && cursorX > 138)
          moveUp();
        else if (centerY + s < cursorY && cursorX > 138)
          moveDown();
        else if (centerY + s < cursorY && cursorX < 138 && direction >= 1 && direction <= 3)
          moveDown();
        else if (centerY - s > cursorY && cursorY > 24 && cursorX < 138 && direction >= 5 && direction <= 7)
          moveUp();
        else if ((eventRepeat & 0x2) == 0 && (eventRepeat & 0x8) != 0 && cursorY > 24 &&
          ((centerY + s >= cursorY && direction >= 1 && direction <= 3) || (
          centerY - s <= cursorY && direction >= 5 && direction <= 7)) &&
          bonusB >= boardRight) {
          // A bomb drops only when the ship is settled, aligned within the tolerance, and the bomb
          // cooldown is done.
          bool2 = true;
        }
      }
      findTargetAt(cursorX, cursorY, (byte) 0, (byte) 0);
    } else if (eventWidth == 1 || eventWidth == 3) {
      if ((KeyMap.keyMap & 0x1) != 0) {
        eventRepeat |= 2;
        eventRepeat |= 4;
        centerY = (short) (centerY + dirDeltaY[2]);
        if (centerY < 24) {
          centerY = 24;
        }
        eventRepeat |= 1;
      }
      // The down key stops 22 pixels before the lower clamp.
      if ((KeyMap.keyMap & 0x2) != 0 && centerY < screenHeight - 22 - 44) {
        eventRepeat |= 2;
        eventRepeat &= ~0x4;
        centerY = (short) (centerY + dirDeltaY[6]);
        if (centerY > screenHeight - 44) {
          centerY = (short) (screenHeight - 44);
        }
        eventRepeat |= 1;
      }
      // Dropping a bomb is refused while moving.
      if ((KeyMap.keyMap & 0x10) != 0)
        if ((eventRepeat & 0x2) == 0) {
          bool2 = true;
        }

      updateEnemyTurn();
      short s = (short) (60 * (cursorX - 86) / cursorX);

      if (centerY > cursorY - s && centerY < cursorY && (eventRepeat & 0x2) != 0 && (eventRepeat & 0x4) == 0)
      {
        if (boardRight <= bonusA) {
          direction = 2;
          bool1 = true;
        }
      }
      else if (centerY < cursorY + s && centerY > cursorY && (eventRepeat & 0x2) != 0 && (eventRepeat & 0x4) == 0)
      {
        if (boardRight <= bonusA) {
          direction = 6;
          bool1 = true;
        }
      }
      else if (cursorY > centerY + 10 && cursorY < centerY + 44 - 10 - 10 ?
        boardRight <= bonusA : (cursorY + 21 > centerY + 10 && cursorY + 21 < centerY + 44 - 10 - 10) && (
        boardRight <= bonusA))
      {
        bool1 = true;
      }

      if (bool1 == true) {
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
    if (bool1 == true) {
      // first free torpedo slot
      short b1 = -1;
      for (short b = 0; b < 6; b++) {
        if (enemyX2[b] == -1) {
          b1 = b;
          break;
        }
      }

      // Firing needs a free slot and a ready cooldown, and resetting bonusA restarts the count.
      if (b1 > -1 && canFireA == 1) {
        bonusA = 0;

        short b;
        short i;
        // The heading is the direction turned two steps either way, wrapping within 0..7. The +2
        // result is used unless it lands on 0, 1, 6 or 7, so every heading is 2 to 5. Direction 0
        // gives 2; direction 5 gives 7, which is rejected, so it uses 3.
        if (direction == 0) {
          b = (short) (direction + 2);
          i = 6;
        } else if (direction == 1) {
          b = (short) (direction + 2);
          i = 7;
        } else if (direction == 6) {
          b = 0;
          i = (short) (direction - 2);
        } else if (direction == 7) {
          b = 1;
          i = (short) (direction - 2);
        } else {
          b = (short) (direction + 2);
          i = (short) (direction - 2);
        }

        if (b == 1 || b == 0 || b == 7 || b == 6)
          enemyDirection[b1] = i;
        else {
          enemyDirection[b1] = b;
        }
        enemyDeltaX[b1] = dirDeltaX[enemyDirection[b1]];
        enemyDeltaY[b1] = dirDeltaY[enemyDirection[b1]];
        enemyX2[b1] = (short) (cursorX + 10);
        enemyY2[b1] = (short) (cursorY + 21 - 8);
        // A torpedo travels until its x passes 48. The start x is kept for the frame calculation.
        enemyLimitX[b1] = 48;
        enemyStartX[b1] = (short) cursorX;
        canFireA = 0;
      }

    }

    if (bool2) {
      // first free bomb slot
      short b1 = -1;

      for (short i = 0; i < 6; i++) {
        if (bombX[i] == -1) {
          b1 = i;
          break;
        }
      }

      if (b1 > -1 && canFireB == 1) {
        bonusB = 0;

        // Bombs start at x 66 and aim at cursorX+21, while the frame calculation measures from 86.
        bombX[b1] = 66;
        bombY[b1] = centerY + 13;
        bombTimers[b1] = (short) (cursorX + 21);
        bombSpeeds[b1] = 86;
        canFireB = 0;

        eventRepeat |= 16;
      }
    }
  }
}
