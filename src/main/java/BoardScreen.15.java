import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static-only painter for the submenu book screen; all state sits in static fields, and cells are
 * laid out on a grid offset 27 px from originX and originY.
 */
public final class BoardScreen
{
  private static int screenWidth, screenHeight;
  private static short reserve;
  private static short[] levels;
  private static short[] indexes;
  private static byte[] cellFlags2;
  private static byte[] cellTypes;
  private static short[] barWidthsDefault;
  private static Image buildingsImage;
  private static int bonusCount2;
  private static int counter;
  private static int cellWidth3;
  private static int cellHeight3;
  private static int frameCount;
  private static short currentCell;
  private static short minValue;
  private static byte activeSlot;
  private static Image bookImage;
  private static Image numbersImage;
  private static Image submenuIconsImage;
  private static Image overlayImage;
  private static short focusRow;
  private static short previousRow;
  private static short menuState;
  private static short maxPos;
  private static short actionType2;
  private static short bookHeight;
  private static short bookWidth;
  private static short cellWidth;
  private static short cellHeight;
  private static byte actionX;
  private static byte actionY;
  private static byte redrawFlag;
  private static byte clearSelection;
  private static byte selectionHidden;
  private static short focusColumn;
  private static byte activeFlag;
  private static byte confirmFocus;
  private static byte cancelFocus;
  private static byte directionFlag;
  private static byte hasMarkerA;
  private static byte lockedFlag;
  private static byte changedFlag;
  private static short arrowY;
  private static byte confirmed;
  private static short bonusValue;
  private static int bonusStep;
  private static int balance;
  private static byte messageShown = 0;
  private static String helpText;
  private static byte helpPending;
  private static byte repaintPending;
  private static short originX, originY;
  private static byte finishFlag;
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
    GraphicsUtil.setTitleFont(true);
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
      // For case 11, an actionType2 outside 1 to 4 draws no title.
      switch (actionType2) {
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
    GraphicsUtil.setTitleFont(false);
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
    if (clearSelection == 1) {
      if ((previousRow != focusRow) && (focusColumn > -1)) {
        // Cell (col, row) starts at originX + 27 + cellWidth * col and originY + 27 + cellHeight *
        // row. The old row is erased only if the focus moved, and only in the focused column.
        graphics.setClip((short)(originX + 9 + 18 + cellWidth * focusColumn), (short)(originY + 9 + 18 + cellHeight * previousRow), cellWidth, cellHeight);
        GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }
      changedFlag = 1;
      clearSelection = 0;
    } else if (((actionX == 1) || (actionY == 1) || (redrawFlag == 1)) && (focusColumn > -1) && (selectionHidden == 0)) {
      // cellWidth - 36 - -2 >> 1 groups as (cellWidth - 34) >> 1 because shift binds looser than
      // subtraction; with cellWidth 40 the offset is (6 >> 1) + 4 = 7.
      short arrowOffset = (short)((cellWidth - 36 - -2 >> 1) + 4);
      // The old row is erased before the new cell is redrawn, so the previous arrows never stay on
      // screen after a row change.
      if (previousRow != focusRow) {
        graphics.setClip((short)(originX + 9 + 18 + cellWidth * focusColumn), (short)(originY + 9 + 18 + cellHeight * previousRow), cellWidth, cellHeight);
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
        // activeFlag is 1 only when the current cell's level reaches minValue. indexes[0] and
        // currentCell must both be valid indexes into levels.
        activeFlag = (levels[currentCell] < minValue ? (byte)0 : (byte)1);
        if ((actionX == 1) || (actionY == 1)) {
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 1), (short)(originY + 9 + 18 + cellHeight * 1), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setClip((short)(originX + 9 + 18 + cellWidth * 3), (short)(originY + 9 + 18 + cellHeight * 1), cellWidth, cellHeight);
          GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          drawNumber(graphics, (short)1, (short)1, levels[indexes[0]], (short)1, numbersImage);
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
          if (selectionHidden == 0) {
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
        // Confirm and cancel focus are both cleared while focusRow is at most maxPos - arrowY.
        if (focusRow <= maxPos - arrowY) {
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
          if (selectionHidden == 0) {
            short rowY = (short)(originY + 9 + 18 + cellHeight * 2);
            GraphicsUtil.setColor(graphics, 4660494);
            // Bit 0x2 clear draws the sprite in column 3; bit 0x4 clear together with a type other
            // than 5 draws the one in column 1.
            if ((cellFlags2[currentCell] & 0x2) == 0)
              drawSprite(graphics, buildingsImage, (short)3, (short)2, (short)43, (short)37, (short)12, (short)37, (short)1, (short)0, (short)0);
            if (((cellFlags2[currentCell] & 0x4) == 0) && (cellTypes[currentCell] != 5))
              drawSprite(graphics, buildingsImage, (short)1, (short)2, (short)55, (short)37, (short)40, (short)37, (short)1, (short)0, (short)0);
            GraphicsUtil.setColor(graphics, 4660494);
            // hasMarkerA wins over directionFlag; either highlight clears lockedFlag, and with
            // neither set no frame is drawn.
            if (hasMarkerA == 1) {
              lockedFlag = 0;
              GraphicsUtil.drawRect(graphics, (short)(originX + 9 + 18 + cellWidth * 1) - 2, rowY + (cellHeight >> 1) - 15 - 2, 40, 37);
            } else if (directionFlag == 1) {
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
          if (selectionHidden == 0) {
            short rowY = (short)(originY + 9 + 18 + cellHeight * 2);
            GraphicsUtil.setColor(graphics, 4660494);
            if ((cellFlags2[currentCell] & 0x2) == 0)
              drawSprite(graphics, buildingsImage, (short)3, (short)2, (short)43, (short)37, (short)12, (short)37, (short)1, (short)0, (short)0);
            if (((cellFlags2[currentCell] & 0x4) == 0) && (cellTypes[currentCell] != 5))
              drawSprite(graphics, buildingsImage, (short)1, (short)2, (short)55, (short)37, (short)40, (short)37, (short)1, (short)0, (short)0);
            GraphicsUtil.setColor(graphics, 4660494);
            if (hasMarkerA == 1) {
              lockedFlag = 0;
              GraphicsUtil.drawRect(graphics, (short)(originX + 9 + 18 + cellWidth * 1) - 2, rowY + (cellHeight >> 1) - 15 - 2, 40, 37);
            } else if (directionFlag == 1) {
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
          switch (actionType2) {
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
          if (selectionHidden == 0) {
            short rowY = (short)(originY + 9 + 18 + cellHeight * 1);
            GraphicsUtil.setColor(graphics, 4660494);
            if (hasMarkerA == 1) {
              GraphicsUtil.drawRect(graphics, (short)(originX + 9 + 18 + cellWidth * 1), rowY + (cellHeight >> 1) - 13 - 0, cellWidth, 26);
              // The clip is inset one pixel inside the 26 px frame above, so the overlay covers
              // the cell without hiding the frame's border.
              if ((actionType2 == 1) && (checkThreshold(activeSlot) == 0))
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
GraphicsUtil.setTitleFont(true);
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
if (menuState == 6) {}
// The backdrop sits 2 px right of the first cell and originY + 39 px above the bottom edge.
drawBackdrop(graphics, (short)(originX + 9 + 18 + 2), (short)(screenHeight - (originY + 14 + 23 + 2)), (short)26, (short)23);
drawTooltip(graphics);
}

drawSlider(graphics);
if (helpPending == 1) {
// The last argument is 1 only on the first frame the dialog appears, since messageShown is set to
// 1 right after; drawing last keeps the dialog above everything painted this frame.
drawDialogBox(graphics, helpText, 16777215, 3219714, (byte)(messageShown ^ 0x1));
messageShown = 1;
}

return true;
}
}
