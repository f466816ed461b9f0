import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
  private static int screenWidth;
  private static int screenHeight;
  private static byte gameMode;
  private static int phase;
  private static short reserve;
  private static short[] levels;
  private static Image smallScrollImage;
  private static Image waterImage = null;
  private static int stepCount;
  private static short alertX;
  private static short alertY;
  private static short highlightGreen = 0;
  private static Image cloudsImage;
  private static short[] cloudWidths;
  private static short[] cloudHeights;
  private static short[] cloudSrcXs;
  private static short[] cloudSrcYs;
  private static int[] waveOffsets;
  private static int[] wavePhases;
  private static byte[] tileFlags;
  private static int[] tileValues;
  private static byte screenDrawn;
  private static int[] hintXs;
  private static int[] hintYs;
  private static short markerX;
  private static short markerY;
  private static short markerIndex;
  private static byte gameState;
  private static byte[] cursorShape;
  private static short gridCols;
  private static short gridRows;
  private static short dirtyMinCol;
  private static short dirtyMaxCol;
  private static short dirtyMinRow;
  private static short dirtyMaxRow;
  private static short redrawStart;
  private static short redrawCols;
  private static short redrawRows;
  private static short redrawClipX;
  private static short redrawClipY;
  private static short redrawClipW;
  private static short redrawClipH;
  private static short cursorX;
  private static short cursorY;
  private static byte[][] pieceShapes;
  private static short[] pieceXs;
  private static short[] pieceYs;
  private static short[] piecePrevXs;
  private static short[] piecePrevYs;
  private static short[] pieceWidths;
  private static short[] pieceHeights;
  private static short[] pieceOffsetCols;
  private static short[] pieceOffsetRows;
  private static byte[] pieceUsed;
  private static int[][] pieceColors;
  private static byte redrawFlags;
  private static short selectedPiece;
  private static short previousPiece;
  private static Image badgeImage;
  private static byte badgeState;
  private static Image headerImage;
  private static short headerX;
  private static short headerY;
  private static short trayClipY;
  private static boolean needsRedraw;
  private static short timeSeconds;
  private static short tickCount;
  private static byte timerFlags;
  private static Image numbersImage;
  private static short timerWidth;
  private static short timerX;
  private static short timerY;
  private static byte resultVisible;
  private static byte placeAction;
  private static byte moveAction;
  private static byte rowStride;
  private static short[] rowValues;
  private static byte[] rowLimits;
  private static short[] cellFlags;
  private static Image shoreImage;
  private static Image shipsImage;
  private static Image obstaclesDamageImage;
  private static Image progressArrowImage;
  private static short[] effectXs;
  private static short[] effectYs;
  private static short[] effectFrames;
  private static short[] effectTypes;
  private static int pendingBonus;
  private static int score = 0;
  private static byte messageShown = 0;
  private static String helpText;
  private static byte helpPending;
  private static short[] levelTimes;

  /*
   * Draws the outline of a shape made of 10px cells. Each cell byte holds four triangle bits
   * (1, 2, 4, 8); only edges not shared with a filled neighbour are drawn. In mode 0 the
   * edge colours come from pieceColors[colorIndex].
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
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][1]);
          }
          graphics.drawLine(px, py, px, py + 10);
        }
        if ((shape[cell] & 2) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][2]);
          }
          graphics.drawLine(px, py, px + 10, py + 10);
        }
        // The last-row test short-circuits before shape[cell + cols], which would be past the
        // array; the same holds for the first-row and last-column tests.
        if (cell / cols == rows - 1 || (shape[cell + cols] & 6) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][3]);
          }
          graphics.drawLine(px, py + 10, px + 10, py + 10);
        }
      }
      if ((shape[cell] & 2) != 0) {
        if (cell / cols == 0 || (shape[cell - cols] & 9) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][1]);
          }
          graphics.drawLine(px, py, px + 10, py);
        }
        if ((shape[cell] & 1) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][2]);
          }
          graphics.drawLine(px, py, px + 10, py + 10);
        }
        if (cell % cols == cols - 1 || (shape[cell + 1] & 5) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][3]);
          }
          graphics.drawLine(px + 10, py, px + 10, py + 10);
        }
      }
      if ((shape[cell] & 4) != 0) {
        if (cell % cols == 0 || (shape[cell - 1] & 0xa) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][1]);
          }
          graphics.drawLine(px, py, px, py + 10);
        }
        if (cell / cols == 0 || (shape[cell - cols] & 9) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][1]);
          }
          graphics.drawLine(px, py, px + 10, py);
        }
        if ((shape[cell] & 8) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][3]);
          }
          graphics.drawLine(px + 10, py, px, py + 10);
        }
      }
      if ((shape[cell] & 8) != 0) {
        if ((shape[cell] & 4) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][1]);
          }
          graphics.drawLine(px + 10, py, px, py + 10);
        }
        if (cell % cols == cols - 1 || (shape[cell + 1] & 5) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][3]);
          }
          graphics.drawLine(px + 10, py, px + 10, py + 10);
        }
        if (cell / cols == rows - 1 || (shape[cell + cols] & 6) == 0) {
          if (mode == 0) {
            GraphicsUtil.setColor(graphics, pieceColors[colorIndex][3]);
          }
          graphics.drawLine(px, py + 10, px + 10, py + 10);
        }
      }
    }
  }

  private static void handleInput(int key) {
    // Soft keys take priority over every game state.
    if (handleSoftKeys(key)) {
      return;
    }
    switch (gameState) {
      case 1:
        // Bit 0x1000 is tested before the directions, so it wins when several keys are down.
        if ((Input.keyFlags & 0x1000) != 0) {
          placeAction = 3;
          return;
        }
        if (Input.isUpPressed(key)) {
          placeAction = 1;
          return;
        }
        if (Input.isDownPressed(key)) {
          placeAction = 2;
          return;
        }
        if (Input.isFirePressed(key)) {
          placeAction = 4;
          return;
        }
        break;
      case 2:
        // Flag bits come before fire and directions, and among them 0x40 wins over 0x100, which
        // wins over 0x1000.
        if ((Input.keyFlags & 0x40) != 0) {
          moveAction = 5;
          return;
        }
        if ((Input.keyFlags & 0x100) != 0) {
          moveAction = 6;
          return;
        }
        if ((Input.keyFlags & 0x1000) != 0) {
          moveAction = 7;
          return;
        }
        if (Input.isFirePressed(key)) {
          moveAction = 8;
          return;
        }
        if (Input.isUpPressed(key)) {
          moveAction = 1;
          return;
        }
        if (Input.isDownPressed(key)) {
          moveAction = 2;
          return;
        }
        if (Input.isLeftPressed(key)) {
          moveAction = 3;
          return;
        }
        if (Input.isRightPressed(key)) {
          moveAction = 4;
          return;
        }
        break;
      case 5:
      case 6:
        // Results are dismissed only while the result dialog is visible.
        if (resultVisible == 1 && Input.isFirePressed(key)) {
          if (gameMode == 1) {
            // The bonus is added only in mode 1; other modes end the round with the score
            // unchanged.
            score += pendingBonus;
            // Caps the score at nine digits.
            if (score > 999999999) {
              score = 999999999;
            }
            // State 6 moves on to the next stage; state 5 ends the round.
            if (gameState == 6) {
              advanceStage();
              startStage();
              return;
            }
            endRound();
            return;
          }
          endRound();
        }
        break;
      default:
        break;
    }
  }

  private static void performRut(Graphics graphics, boolean fullRedraw) {
    prepareFrame();

    if (!fullRedraw && !needsRedraw) {
      if ((redrawFlags & 0x40) != 0) {
        graphics.setClip(alertX, trayClipY, 220, 50);
        // The water is tiled in steps of 150 by 85 from headerY + 238 to the screen bottom.
        for (int i = headerY + 238; i < screenHeight; i += 85) {
          for (int j = 0; j < screenWidth; j += 150) {
            graphics.drawImage(waterImage, j, i, 20);
          }
        }

        graphics.drawImage(headerImage, headerX, headerY, 20);
        // When the screen is wider than the header, copies one image width to each side fill the
        // gaps around headerX.
        if (screenWidth > headerImage.getWidth()) {
          graphics.drawImage(headerImage, headerX - headerImage.getWidth(), headerY, 20);
          graphics.drawImage(headerImage, headerX + headerImage.getWidth(), headerY, 20);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(smallScrollImage, alertX, alertY, 20);
        for (int i = 0; i < 4; i++) {
          if (pieceUsed[i] == 0) {
            drawSpriteLayer(graphics, i);
            drawGridLayer(graphics, pieceShapes[i], pieceXs[i], pieceYs[i], (short) 3, (short) 3, (byte) 0, i);
          }
        }

        // Clearing with XOR is correct here only because the bit was just tested as set; the same
        // holds for each flag below.
        redrawFlags ^= 0x40;
      }

      if ((redrawFlags & 0x20) != 0) {
        graphics.setClip(alertX + 7, alertY, 206, 50);
        graphics.drawImage(smallScrollImage, alertX, alertY, 20);
        for (int i = 0; i < 4; i++) {
          if (pieceUsed[i] == 0) {
            drawSpriteLayer(graphics, i);
            drawGridLayer(graphics, pieceShapes[i], pieceXs[i], pieceYs[i], (short) 3, (short) 3, (byte) 0, i);
          }
        }

        redrawFlags ^= 0x20;
      }

      if ((redrawFlags & 2) != 0) {
        graphics.setClip(redrawClipX, redrawClipY, redrawClipW, redrawClipH);
        GraphicsUtil.setColor(graphics, 5413333);
        GraphicsUtil.fillRect(graphics, redrawClipX, redrawClipY, redrawClipW, redrawClipH);
        graphics.drawImage(headerImage, headerX, headerY, 20);
        if (screenWidth > headerImage.getWidth()) {
          graphics.drawImage(headerImage, headerX - headerImage.getWidth(), headerY, 20);
          graphics.drawImage(headerImage, headerX + headerImage.getWidth(), headerY, 20);
        }

        if (badgeState == 0) {
          graphics.drawImage(badgeImage, headerX + 55, headerY + 47, 20);
        }

        drawBackgroundGrid(graphics, (int) redrawStart, redrawCols, redrawRows);

        redrawFlags ^= 2;
      }

      if (gameState == 5) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Example: columns 2 to 4 and rows 1 to 3 on an 8-column grid start at index 10 and span 3
        // by 3 cells.
        drawBackgroundGrid(graphics,
                dirtyMinRow * gridCols + dirtyMinCol,
                (short) (dirtyMaxCol - dirtyMinCol + 1),
                (short) (dirtyMaxRow - dirtyMinRow + 1));
      }

      // The old rectangle is erased before bit 1 draws the piece at its new position, so the erase
      // cannot overwrite it.
      if ((redrawFlags & 4) != 0) {
        // The extra pixel in width and height covers the outline drawn on the far right and bottom
        // edges.
        graphics.setClip(piecePrevXs[selectedPiece] + pieceOffsetCols[selectedPiece] * 10, piecePrevYs[selectedPiece] + pieceOffsetRows[selectedPiece] * 10, pieceWidths[selectedPiece] * 10 + 1, pieceHeights[selectedPiece] * 10 + 1);
        graphics.drawImage(smallScrollImage, alertX, alertY, 20);
        redrawFlags ^= 4;
      }

      if ((redrawFlags & 1) != 0) {
        graphics.setClip(pieceXs[selectedPiece] + pieceOffsetCols[selectedPiece] * 10, pieceYs[selectedPiece] + pieceOffsetRows[selectedPiece] * 10, pieceWidths[selectedPiece] * 10 + 1, pieceHeights[selectedPiece] * 10 + 1);
        drawSpriteLayer(graphics, selectedPiece);
        int toggled;
        if ((redrawFlags & 0x10) != 0) {
          // Colour set 4 sits after the four pieces' own sets, so pieceColors needs at least five
          // rows.
          drawGridLayer(graphics, pieceShapes[selectedPiece], pieceXs[selectedPiece], pieceYs[selectedPiece], (short) 3, (short) 3, (byte) 0, 4);
          toggled = 16;
        } else {
          drawGridLayer(graphics, pieceShapes[selectedPiece], pieceXs[selectedPiece], pieceYs[selectedPiece], (short) 3, (short) 3, (byte) 0, selectedPiece);
          toggled = 1;
        }
        // With bit 0x10 set, the piece is drawn in colour set 4 and only 0x10 is cleared. Bit 1
        // stays set, so the next frame redraws it in its own colours and clears bit 1. The
        // highlight therefore lasts exactly one frame.
        redrawFlags = (byte) (redrawFlags ^ toggled);
      }

      if ((redrawFlags & 8) != 0) {
        graphics.setClip(pieceXs[previousPiece] + pieceOffsetCols[previousPiece] * 10, pieceYs[previousPiece] + pieceOffsetRows[previousPiece] * 10, pieceWidths[previousPiece] * 10 + 1, pieceHeights[previousPiece] * 10 + 1);
        drawGridLayer(graphics, pieceShapes[previousPiece], pieceXs[previousPiece], pieceYs[previousPiece], (short) 3, (short) 3, (byte) 0, previousPiece);

        redrawFlags ^= 8;
      }

      // The dialog gets flag 1 only on its first frame, while messageShown is still 0. Returning
      // here skips the cursor, timer and screenDrawn for this frame.
      if (helpPending == 1) {
        drawDialogBox(graphics, helpText, 16777215, 3219714, (byte) (messageShown ^ 1));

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

      GraphicsUtil.setColor(graphics, 5413333);
      GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, headerY + 52);

      for (int i = headerY + 238; i < screenHeight; i += 85) {
        for (int j = 0; j < screenWidth; j += 150) {
          graphics.drawImage(waterImage, j, i, 20);
        }
      }

      graphics.drawImage(headerImage, headerX, headerY, 20);
      if (screenWidth > headerImage.getWidth()) {
        graphics.drawImage(headerImage, headerX - headerImage.getWidth(), headerY, 20);
        graphics.drawImage(headerImage, headerX + headerImage.getWidth(), headerY, 20);
      }

      if (badgeState == 0) {
        graphics.drawImage(badgeImage, headerX + 55, headerY + 47, 20);
      }

      drawBackgroundGrid(graphics,
              dirtyMinRow * gridCols + dirtyMinCol,
              (short) (dirtyMaxCol - dirtyMinCol + 1),
              (short) (dirtyMaxRow - dirtyMinRow + 1));

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(smallScrollImage, alertX, alertY, 20);

      for (int i = 0; i < 4; i++) {
        if (pieceUsed[i] == 0) {
          drawSpriteLayer(graphics, i);
          drawGridLayer(graphics, pieceShapes[i], pieceXs[i], pieceYs[i], (short) 3, (short) 3, (byte) 0, i);
        }
      }

      // Forces the timer to repaint, since the fill above covered it.
      timerFlags = 1;

      if (messageShown == 1) {
        drawDialogBox(graphics, helpText, 16777215, 3219714, (byte) 0);
        return;
      }
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
    GraphicsUtil.setColorRgb(graphics, 255, highlightGreen, 0);

    // The cursor is drawn in states other than 3 and 6, and ticks advance only outside state 5.
    if (gameState != 3 && gameState != 6) {
      drawGridLayer(graphics, cursorShape, cursorX, cursorY, gridCols, gridRows, (byte) 1, -1);

      if (gameState != 5) {
        tickCount++;
      }
    }

    // In state 1 the selected piece is outlined in the same highlight colour as the cursor.
    if (gameState == 1) {
      drawGridLayer(graphics, pieceShapes[selectedPiece], pieceXs[selectedPiece], pieceYs[selectedPiece], (short) 3, (short) 3, (byte) 1, -1);
    }

    if ((timerFlags & 1) != 0) {
      timerFlags ^= 1;
      // The margin never exceeds timerY, so the clip and fill never start above the screen top.
      int margin = Math.min(timerY, 4);
      graphics.setClip(timerX - 8, timerY - margin, timerWidth + 16, 11 + margin * 2);
      if ((timerFlags & 2) != 0) {
        GraphicsUtil.setColor(graphics, 16777010);
        GraphicsUtil.fillRect(graphics, timerX - 8, timerY - margin, timerWidth + 16, 11 + margin * 2);
        // Resetting to 1 keeps the repaint bit set and drops bit 2. The next frame repaints the
        // timer over the plain background, so the light fill shows for one frame only.
        timerFlags = 1;
      } else {
        GraphicsUtil.setColor(graphics, 5413333);
        GraphicsUtil.fillRect(graphics, timerX - 8, timerY - margin, timerWidth + 16, 11 + margin * 2);
        graphics.drawImage(headerImage, headerX, headerY, 20);
      }

      // m:ss from the numbers strip, 8px per digit and the colon at offset 80
      int digitX = timerX;
      graphics.setClip(digitX, timerY, 8, 11);
      // Shifting the strip left by 8 px per digit puts the wanted digit under the 8 px clip. For
      // example, 125 s gives minute 2, so the image is drawn 16 px left, and the seconds digits 0
      // and 5 follow.
      graphics.drawImage(numbersImage, digitX - 8 * (timeSeconds / 60), timerY, 0);
      digitX += 8;
      graphics.setClip(digitX, timerY, 6, 11);
      graphics.drawImage(numbersImage, digitX - 80, timerY, 0);
      digitX += 6;
      graphics.setClip(digitX, timerY, 8, 11);
      graphics.drawImage(numbersImage, digitX - 8 * (timeSeconds % 60 / 10), timerY, 0);
      digitX += 8;
      graphics.setClip(digitX, timerY, 8, 11);
      graphics.drawImage(numbersImage, digitX - 8 * (timeSeconds % 60 % 10), timerY, 0);
    }

    // The level dialog is drawn only in mode 1.
    if (resultVisible == 1 && gameMode == 1) {
      drawLevelDialog(graphics);
    }

    // Set only on frames that did not return early at a dialog.
    screenDrawn = 1;
  }

  private static void releaseGameData() {
    releaseArrays();
    releaseImages2();
  }

  private static void releaseArrays() {
    hintXs = null;
    hintYs = null;
    rowValues = null;
    rowLimits = null;
    cellFlags = null;
    effectXs = null;
    effectYs = null;
    effectFrames = null;
    effectTypes = null;
    waveOffsets = null;
    wavePhases = null;
    tileFlags = null;
    tileValues = null;
    levelTimes = null;
    // All references are nulled first so the collection can reclaim them.
    collectGarbage();
  }

  private static void releaseImages2() {
    shoreImage = null;
    shipsImage = null;
    obstaclesDamageImage = null;
    waterImage = null;
    cloudsImage = null;
    cloudWidths = null;
    cloudHeights = null;
    cloudSrcXs = null;
    cloudSrcYs = null;
    numbersImage = null;
    progressArrowImage = null;
    collectGarbage();
  }

  private static void loadImages3() {
    shoreImage = GraphicsUtil.loadImage("/shore.png");
    obstaclesDamageImage = GraphicsUtil.loadImage("/obstacles_damage.png");
    shipsImage = GraphicsUtil.loadImage("/ships.png");
    waterImage = GraphicsUtil.loadImage("/water.png");
    cloudsImage = GraphicsUtil.loadImage("/clouds.png");
    // These are parallel arrays describing three cloud sprites in clouds.png. For example, cloud 1
    // is 27 by 8 at source position (55, 0).
    cloudWidths = new short[]{55, 27, 19};
    cloudHeights = new short[]{14, 8, 5};
    cloudSrcXs = new short[]{0, 55, 55};
    cloudSrcYs = new short[]{0, 0, 9};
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
      boolean bool1 = false;
      boolean bool2 = false;
      byte byte0 = mapData[j];
      mapData[j] = 0;
      // A zero cell resets both flags, so bits 1 and 2 must appear in one unbroken run. The
      // cleared cell j counts as a gap, and the scan covers indices 0 to rowLimits[i] inclusive,
      // stopping once both are seen.
      for (int k = 0; ((bool1 != true) || (bool2 != true)) && (k <= rowLimits[i]); k++) {
        if (mapData[k] != 0) {
          if ((mapData[k] & 1) != 0)
            bool1 = true;
          if ((mapData[k] & 2) != 0) {
            bool2 = true;
          }
        } else {
          bool1 = false;
          bool2 = false;
        }
      }

      // On true, mapData[j] is left at 0 as a side effect.
      if (bool1 == true && bool2 == true) {
        return true;
      } else {
        mapData[j] = byte0;
      }
    }
    return false;
  }
}
