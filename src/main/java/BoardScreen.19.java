import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static state for the bonus-points-order, bonus-upload and handy-webcode screens. finishFlag 0
 * makes the next full redraw rebuild the menu text, and hintLevel picks page 1 or 2.
 */
public final class BoardScreen {
  private static Menu menu;
  private static int screenWidth;
  private static int screenHeight;
  private static byte[] cellTypes;
  private static int[] amounts;
  private static short[] counters;
  private static byte[] byteTable;
  private static short[] costs;
  private static short[] groupCosts;
  private static int counter;
  private static int cellHeight3;
  private static short buildSize;
  private static short buildRotation;
  private static short bonusOrderState;
  private static short cursorX2;
  private static Image bookImage;
  private static int score = 0;
  private static short menuState;
  private static short bookHeight;
  private static short bookWidth;
  private static byte actionAB;
  private static byte activeFlag;
  private static byte confirmFocus;
  private static byte cancelFocus;
  private static short anchorX;
  private static short anchorY;
  private static byte messageShown = 0;
  private static String helpText;
  private static byte helpPending;
  private static short originX;
  private static short originY;
  private static String footerText;
  private static byte finishFlag;
  private static String hintText;
  private static String lineBreak = "\n";
  private static int bonusPoints = 0;
  private static int hintIndex;
  private static short hintLevel = 1;

  private static boolean paintBonusOrder(Graphics graphics, boolean fullRedraw) {
    // Background, book and title are drawn only on a full redraw. The scene and overlay below are
    // drawn every call.
    if (fullRedraw) {
      GraphicsUtil.setColor(graphics, 13813399);
      GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Subtraction binds tighter than the shift, so this centres the book: a 240 screen and a 200
      // book give x = 20.
      GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
      GraphicsUtil.setColor(graphics, 16777215);
      GraphicsUtil.setLargeFont(true);
      GraphicsUtil.drawString(graphics, footerText, screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      GraphicsUtil.setLargeFont(false);
      // The menu text is built once per page. finishFlag stops a rebuild, which would reset the
      // menu, on every redraw.
      if (finishFlag == 0) {
        menu.clear();
        String s;
        if (hintLevel == 1) {
          s = TextResources.getText("bpOrder1");
          s = s + bonusPoints;
        } else {
          s = TextResources.getText("bpOrder2");
        }
        menu.setText(s);
        finishFlag = 1;
        menu.setBounds(originX + 27, originY + 27, originX + 27 + 188 - 7, screenHeight - (screenHeight - (screenHeight - (originY + 14 + 23 + 2)) + 5), 0);
      }
      GraphicsUtil.setColor(graphics, 0);
      menu.paint(graphics, true, true);
    }
    paintScene(graphics, (short)(27 + originX + 2), (short)(screenHeight - (14 + originY + 23 + 2)), (short)26, (short)23);
    drawStateOverlay(graphics);
    return true;
  }

  private static void initBonusOrder() {
    menuState = 21;
    hintLevel = 1;
    loadImages5();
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
    actionAB = 1;
    footerText = TextResources.getText("title_menu_bonus_points_order");
  }

  private static int handleBonusOrderKey(int key) {
    if (KeyMap.isUp(key)) {
      menu.moveCursor(-1);
      GameState.inputHandled = true;
    } else if (KeyMap.isDown(key)) {
      menu.moveCursor(1);
      GameState.inputHandled = true;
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
      if (hintLevel == 1) {
        releaseImages4();
        GraphicsUtil.setLargeFont(true);
        return 85;
      }
      finishFlag = 0;
      hintLevel = 1;
      menuState = 21;
    } else if (KeyMap.isFire(key) && confirmFocus == 1 && activeFlag == 1) {
      if (hintLevel == 1) {
        finishFlag = 0;
        hintLevel = 2;
        menuState = 20;
      } else {
        releaseImages4();
        GraphicsUtil.setLargeFont(true);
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
      menu.moveCursor(-1);
    } else if (KeyMap.isDown(key)) {
      menu.moveCursor(1);
    } else if (KeyMap.isLeft(key)) {
      hintLevel = 1;
      helpPending = 1;
      helpText = ">>\n\n";
      helpText = helpText + TextResources.getText("bonusUploadHelp1");
      helpText = helpText + bonusPoints;
    } else if (KeyMap.isRight(key)) {
      hintLevel = 2;
      helpPending = 1;
      helpText = "<<\n\n";
      helpText = helpText + TextResources.getText("bonusUploadHelp2");
    } else if (KeyMap.isFire(key)) {
      if (hintLevel == 1) {
        hintLevel = 2;
        helpPending = 1;
        helpText = "<<\n\n";
        helpText = helpText + TextResources.getText("bonusUploadHelp2");
      } else {
        messageShown = 0;
        helpPending = 0;
        helpText = null;
      }
    }
    return -1;
  }

  private static void initHandyWebcode() {
    menuState = 20;
    hintLevel = 1;
    loadImages5();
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
    actionAB = 1;
    footerText = TextResources.getText("title_menu_handy_webcode");
  }

  private static boolean paintHandyWebcode(Graphics graphics, boolean fullRedraw) {
    if (fullRedraw) {
      GraphicsUtil.setColor(graphics, 13813399);
      GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      GraphicsUtil.drawImage(graphics, bookImage, (short)(screenWidth - bookWidth >> 1), (short)(screenHeight - bookHeight >> 1), 1);
      GraphicsUtil.setColor(graphics, 16777215);
      GraphicsUtil.setLargeFont(true);
      GraphicsUtil.drawString(graphics, footerText, screenWidth / 2, (screenHeight - 260) / 2 + 8, 7);
      GraphicsUtil.setLargeFont(false);
      if (finishFlag == 0) {
        menu.clear();
        String text;
        // Three texts: page 1 with no score, page 1 with a score, and page 2 showing the generated
        // code.
        if (score == 0 && hintLevel == 1) {
          text = TextResources.getText("web11");
          text = text + lineBreak;
          text = text + "%b\n\n";
          text = text + TextResources.getText("bu01");
        } else if (hintLevel == 1) {
          text = TextResources.getText("web11");
          text = text + lineBreak;
          text = text + TextResources.getText("web12");
          text = text + score;
          text = text + TextResources.getText("web13");
        } else {
          text = TextResources.getText("web21");
          text = text + hintText;
          text = text + TextResources.getText("web22");
        }
        menu.setText(text);
        finishFlag = 1;
        menu.setBounds(originX + 27, originY + 27, originX + 27 + 188 - 7, screenHeight - (screenHeight - (screenHeight - (originY + 14 + 23 + 2)) + 5), 0);
      }
      GraphicsUtil.setColor(graphics, 0);
      menu.paint(graphics, true, true);
    }
    // The scene is drawn only on page 1.
    if (hintLevel == 1) {
      paintScene(graphics, (short)(27 + originX + 2), (short)(screenHeight - (14 + originY + 23 + 2)), (short)26, (short)23);
    }
    drawStateOverlay(graphics);
    return true;
  }

  private static int handleHandyWebcodeKey(int key) {
    if (KeyMap.isUp(key)) {
      menu.moveCursor(-1);
      GameState.inputHandled = true;
    } else if (KeyMap.isDown(key)) {
      menu.moveCursor(1);
      GameState.inputHandled = true;
    } else if (KeyMap.isLeft(key)) {
      cancelFocus = 1;
      confirmFocus = 0;
    } else if (KeyMap.isRight(key)) {
      cancelFocus = 0;
      confirmFocus = 1;
    }
    // Fire is checked after the focus update, so it acts on the button that currently has focus.
    if (KeyMap.isFire(key) && cancelFocus == 1) {
      if (hintLevel == 1) {
        releaseImages4();
        GraphicsUtil.setLargeFont(true);
        return 85;
      }
      hintLevel = 1;
    } else if (KeyMap.isFire(key) && confirmFocus == 1 && activeFlag == 1) {
      if (hintLevel == 1) {
        finishFlag = 0;
        // createCode needs score before it is cleared below, and hintIndex keeps that score.
        hintText = createCode(bonusPoints, score);
        hintIndex = score;
        lineBreak = hintText;
        score = 0;
        hintLevel = 2;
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
}
