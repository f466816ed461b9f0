import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
   private static Random random = new Random();
   private static int[] baseValues;
   private static short[] levels;
   private static int counter;
   private static short blinkLevel = 0;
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
   private static short buildAlpha;
   private static short buildRotation;
   private static byte[][] buildGrid;
   private static short[] gridX;
   private static short[] gridY;
   private static short[] gridH;
   private static short[] gridFlagsA;
   private static short[] gridFlagsB;
   private static short[] gridFlagsC;
   private static int[][] tileColors;
   private static byte animStep;
   private static short cursorX2;
   private static short cursorY2;
   private static short activeTile;
   private static Image sceneImage2;

   // Marks the given corner side of a cell (low nibble) and, in mode 0, its "visited" flag (high nibble),
   // then spreads to neighbouring cells until buildAlpha sides have been set.
   private static void connectTile(int cell, byte side, byte fromDir, byte mode, byte[] cells, short width, short height) {
      // Bits 1, 2, 4 and 8 are triangular halves, as drawPiece draws them: 1 lower-left, 2
      // upper-right, 4 upper-left, 8 lower-right. 1|2 and 4|8 each fill the cell. buildRotation
      // counts only halves that were not already set, and nothing here resets it.
      if ((cells[cell] & side) == 0) {
         ++buildRotation;
         cells[cell] = (byte)(cells[cell] | side);
      }

      if (buildRotation >= buildAlpha) {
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
      } while(buildRotation < buildAlpha && dir < 3);

      // Mode 0 then spreads through halves already set in adjacent cells. The high-nibble flag
      // (side << 4) marks a half as walked, so each half is entered once in this mode. The coin
      // flip only changes which neighbour is tried first.
      if (mode == 0 && buildRotation < buildAlpha) {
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
               if (cell / width < height - 1 && fromDir != 1) {
                  neighbourSides = (byte)(cells[cell + width] & 6);
                  if ((cells[cell + width] & neighbourSides << 4) == 0) {
                     connectTile(cell + width, neighbourSides, (byte)1, (byte)0, cells, width, height);
                  }
               }

               if (cell % width < width - 1 && fromDir != 2) {
                  neighbourSides = (byte)(cells[cell + 1] & 5);
                  if ((cells[cell + 1] & neighbourSides << 4) == 0) {
                     connectTile(cell + 1, neighbourSides, (byte)2, (byte)0, cells, width, height);
                  }
               }
            } else {
               if (cell % width < width - 1 && fromDir != 2) {
                  neighbourSides = (byte)(cells[cell + 1] & 5);
                  if ((cells[cell + 1] & neighbourSides << 4) == 0) {
                     connectTile(cell + 1, neighbourSides, (byte)2, (byte)0, cells, width, height);
                  }
               }

               if (cell / width < height - 1 && fromDir != 1) {
                  neighbourSides = (byte)(cells[cell + width] & 6);
                  if ((cells[cell + width] & neighbourSides << 4) == 0) {
                     connectTile(cell + width, neighbourSides, (byte)1, (byte)0, cells, width, height);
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

      normalizePiece(buildGrid[activeTile]);
      // Width and height trade places after a quarter turn.
      short oldWidth = gridH[activeTile];
      gridH[activeTile] = gridFlagsA[activeTile];
      gridFlagsA[activeTile] = oldWidth;

      int index;
      // gridFlagsC becomes the topmost occupied row and gridFlagsB the leftmost occupied column. A
      // piece with no occupied cell keeps the old values.
      for(index = 0; index < 9; ++index) {
         if (buildGrid[activeTile][index] != 0) {
            gridFlagsC[activeTile] = (short)(index / 3);
            break;
         }
      }

      for(index = 0; index < 3; ++index) {
         for(int cell = index; cell < 9; cell += 3) {
            if (buildGrid[activeTile][cell] != 0) {
               gridFlagsB[activeTile] = (short)index;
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
      buildSpeedX = (short)(gridX[activeTile] + gridFlagsB[activeTile] * 10);
      buildSpeedY = (short)(gridY[activeTile] + gridFlagsC[activeTile] * 10);
      buildSpeedZ = (short)(gridH[activeTile] * 10 + 1);
      buildOffsetX = (short)(gridFlagsA[activeTile] * 10 + 1);
      short visibleCols = gridH[activeTile];
      short startCol;
      // Columns are clipped to the inclusive range buildIndex..bonusCount. For example, cursorX2 =
      // -1 with 3 columns and buildIndex 0 leaves 2 columns starting at column 0. The count is not
      // clamped, so a piece wholly outside gives zero or less.
      if (cursorX2 < buildIndex) {
         visibleCols = (short)(visibleCols - (buildIndex - cursorX2));
         startCol = buildIndex;
      } else {
         startCol = cursorX2;
      }

      if (cursorX2 + gridH[activeTile] - 1 > bonusCount) {
         visibleCols = (short)(visibleCols - (cursorX2 + gridH[activeTile] - 1 - bonusCount));
      }

      buildTargetY = visibleCols;
      short visibleRows = gridFlagsA[activeTile];
      short startRow;
      // Rows are clipped the same way, to buildTimer..buildTimerB.
      if (cursorY2 < buildTimer) {
         visibleRows = (short)(visibleRows - (buildTimer - cursorY2));
         startRow = buildTimer;
      } else {
         startRow = cursorY2;
      }

      if (cursorY2 + gridFlagsA[activeTile] - 1 > buildTimerB) {
         visibleRows = (short)(visibleRows - (cursorY2 + gridFlagsA[activeTile] - 1 - buildTimerB));
      }

      buildTargetZ = visibleRows;
      // This is the index in boardCells of the first visible cell.
      altTarget = (short)(startRow * boardWidth + startCol);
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
         GraphicsUtil.setColor(graphics, 14540253);
      }

      for(int row = 0; row < rows; ++row) {
         int rowStart = startCell + row * boardWidth;
         for(int cell = rowStart; cell < rowStart + cols; ++cell) {
            if (boardCells[cell] != 0) {
               int x = boardOriginX + cell % boardWidth * 10;
               int y = attack + cell / boardWidth * 10;
               // clipRect only narrows the clip, so the caller's clip is restored before each
               // cell's 11x11 window.
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(x, y, 11, 11);
               // sceneImage2 is a strip of 11 px frames: half 1 at 0, 2 at 11, full 3 at 22, 4 at
               // 33 and 8 at 44. 3 is tested first because it also has bits 1 and 2. Otherwise the
               // first set bit in the order 1, 2, 4, 8 picks the frame. Anchor 20 is TOP|LEFT.
               if (boardCells[cell] == 3) {
                  graphics.drawImage(sceneImage2, x - 22, y, 20);
               } else if ((boardCells[cell] & 1) != 0) {
                  graphics.drawImage(sceneImage2, x - 0, y, 20);
               } else if ((boardCells[cell] & 2) != 0) {
                  graphics.drawImage(sceneImage2, x - 11, y, 20);
               } else if ((boardCells[cell] & 4) != 0) {
                  graphics.drawImage(sceneImage2, x - 33, y, 20);
               } else if ((boardCells[cell] & 8) != 0) {
                  graphics.drawImage(sceneImage2, x - 44, y, 20);
               }
            }
         }
      }

   }

   private static void drawPiece(Graphics graphics, int piece) {
      // While animStep has bit 16 set, the piece takes tileColors[4][0] instead of its own colour.
      if ((animStep & 16) != 0) {
         GraphicsUtil.setColor(graphics, tileColors[4][0]);
      } else {
         GraphicsUtil.setColor(graphics, tileColors[piece][0]);
      }

      for(int cell = 0; cell < buildGrid[piece].length; ++cell) {
         int x = gridX[piece] + cell % 3 * 10;
         int y = gridY[piece] + cell / 3 * 10;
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

}
