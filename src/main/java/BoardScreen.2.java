import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in static fields. These methods run the diplomacy screen and load or release
 * the images each screen mode needs.
 */
public final class BoardScreen {

    private static int screenWidth;
    private static int screenHeight;
    private static int menuState;
    private static int[] resources;
    private static short mapSize;
    private static short[] cellValues;
    private static short[] cellLinks;
    private static short[] cellCounts;
    private static byte[] mapTiles;
    private static byte[] mapTerrain;
    private static byte[] cellFlags;
    private static int[] alliances;
    private static short[] playerScores;
    private static byte[] playerStates;
    private static short[] pathX;
    private static short[] pathY;
    private static byte[] playerIslands;
    private static byte[] playerPoints;
    private static short[] unitX;
    private static short[] unitY;
    private static Image[] islandImages;
    private static Image worldMapImage;
    private static Image[] worldIslandImages;
    private static Image buildingsImage;
    private static Image menuIconsImage;
    private static Image smallScrollImage;
    private static Image waterImage = null;
    private static int cursorX;
    private static int cursorY;
    private static int cameraX;
    private static int cameraY;
    private static int frameCounter;
    private static int[] playerColors;
    private static Image eventsImage;
    private static short viewLeft;
    private static short viewTop;
    private static short viewRight;
    private static short viewBottom;
    private static String tooltipText;
    private static byte subStep;
    private static byte showTooltip;
    private static short tooltipTimer;
    private static Image cloudsImage;
    private static short[] cloudWidths;
    private static short[] cloudHeights;
    private static short[] cloudSrcX;
    private static short[] cloudSrcY;
    private static int[] eventValues;
    private static int[] eventTimes;
    private static byte[] eventTypes;
    private static int[] eventParams;
    private static byte portraitFrame;
    private static byte dirtyFlags;
    private static Image smallCharactersImage;
    private static byte screenMode;
    private static int turnDelay;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte playerCount;
    private static short scrollOffset;
    private static short selectedIndex;
    private static Image bookImage;
    private static boolean fullRedraw;
    private static Image numbersImage;
    private static Image obstaclesDamageImage;
    private static Image submenuIcons;
    private static Image redNumbersImage;
    private static byte clearNames;
    private static short arrowsY;
    private static short firstVisible;
    private static short bookX;
    private static short bookY;
    private static byte hintsEnabled = 1;
    private static byte hintShown = 0;
    private static String hintText;
    private static int shownHints;
    private static int currentHint;
    private static byte hintVisible;
    private static Image[] characterImages;
    private static short leftSlotX;
    private static short slotY;
    private static short rightSlotX;
    private static short[] markerX;
    private static short[] markerY;
    private static short[] markerTypes;
    private static byte[] characterIds;
    private static int[] allianceCosts;
    private static byte listedCount;
    private static byte[] listedCharacters;

    // -----------------------------------------------------------------------
    // Helper: draw a number with digit images, centered within width w
    // -----------------------------------------------------------------------
    private static void drawNumber(Graphics g, int x, int y, int w, int n) {
        // n2 ends as 10 to the power of the digit count. 0 has no digits, so it is forced to one
        // digit with n2 = 10.
        int n2 = 1, digits = 0;
        while (n / n2 != 0) { digits++; n2 *= 10; }
        if (digits < 1) { digits = 1; n2 = 10; }
        // Centres the digits in w: 3 digits in w = 40 start 8 px in.
        int x2 = x + (w - digits * 8) / 2;
        // Divides first, so 305 draws 3, 0, 5, each clipped from a strip of 8 px digits.
        while ((n2 /= 10) >= 1) {
            g.setClip(x2, y, 8, 11);
            g.drawImage(numbersImage, x2 - 8 * (n / n2 % 10), y, 0);
            x2 += 8;
        }
    }

    // -----------------------------------------------------------------------
    // Release the diplomacy screen data and images
    // -----------------------------------------------------------------------
    private static void releaseData()
    {
        allianceCosts = null;
        listedCharacters = null;
        tooltipText = null;

        releaseImages6();
    }

    // -----------------------------------------------------------------------
    // Release the diplomacy screen images
    // -----------------------------------------------------------------------
    private static void releaseImages6()
    {
        if (characterImages != null)
        {
            // characterImages has playerCount entries, matching loadImages7.
            for (int n = 0; n < playerCount; ++n)
            {
                characterImages[n] = null;
            }
            characterImages = null;
        }
        bookImage = null;
        submenuIcons = null;
        numbersImage = null;
        buildingsImage = null;
        sleepBriefly();
    }

    // -----------------------------------------------------------------------
    // Load the diplomacy screen images
    // -----------------------------------------------------------------------
    private static void loadImages7()
    {
        // Entry n-1 holds the image for player n; the player at index 0 gets none.
        characterImages = new Image[playerCount];
        for (int n = 1; n <= playerCount; ++n)
        {
            characterImages[n - 1] = GraphicsUtil.loadImage(new StringBuffer().append("/character").append(characterIds[n]).toString());
        }
        bookImage = GraphicsUtil.loadImage("/book.png");
        submenuIcons = GraphicsUtil.loadImage("/submenu_icons.png");
        numbersImage = GraphicsUtil.loadImage("/numbers.png");
        redNumbersImage = GraphicsUtil.loadImage("/numbers_red.png");
        buildingsImage = GraphicsUtil.loadImage("/buildings.png");
    }

    // -----------------------------------------------------------------------
    // Initialize the diplomacy screen: layout, listed characters and costs
    // -----------------------------------------------------------------------
    private static void initLayout2()
    {
        // Centres the 240x260 book page on screen.
        bookX = (short) ((screenWidth - 240) / 2);
        bookY = (short) ((screenHeight - 260) / 2);

        listedCount = 0;
        // Only players 1..playerCount holding at least one island are listed.
        for (int n = 1; n <= playerCount; ++n)
        {
            if (playerIslands[n] > 0)
            {
                ++listedCount;
            }
        }
        listedCharacters = new byte[listedCount];
        int n2 = 0;
        for (int n3 = 1; n3 <= playerCount; ++n3)
        {
            if (playerIslands[n3] > 0)
            {
                // Stores the zero-based player index, while playerIslands and characterIds stay
                // one-based with entry 0 for the player. Hence the +1 wherever characterIds is
                // read with a listed index.
                listedCharacters[n2] = (byte) (n3 - 1);
                ++n2;
            }
        }
        // cost of an alliance relative to the player's own holdings
        allianceCosts = new int[playerCount];
        for (int n3 = 1; n3 <= playerCount; ++n3)
        {
            // Cost scales 250 by the character's holdings over the player's own, with islands
            // counted double. Own 3 islands and 4 points give 10; a rival with 2 and 1 gives 5; so
            // the cost is 250*5/10 = 125. Entry n3-1 is zero-based, matching listedCharacters.
            allianceCosts[n3 - 1] = 250 * (playerIslands[n3] * 2 + playerPoints[n3]) / (playerIslands[0] * 2 + playerPoints[0]);
        }
        GraphicsUtil.setBold(true);
        // Slots sit below the title and two bold name lines.
        slotY = (short) (bookY + 27 + 20 + 10 + 2 * GraphicsUtil.lineHeight((Font) null) + 0);
        if (listedCount == 1)
        {
            // A single slot is centred in the 188 px page: (188-68)/2 = 60.
            leftSlotX = (short) (bookX + 27 + 60);
        } else
        {
            leftSlotX = (short) (bookX + 27 + 9);
            rightSlotX = (short) (bookX + 27 + 188 - 9 - 68);
            if (listedCount > 2)
            {
                // Arrows are centred between the status row under the slots and the top of the
                // back button, minus 9 px to centre their own height.
                arrowsY = (short) (slotY + 66 + Math.max(20, 35) + 2
                        + (bookY + 27 + 221 - 23 - (slotY + 66 + Math.max(20, 35) + 2)) / 2 - 9);
            }
        }
        GraphicsUtil.setBold(false);
        // Bit 0x20 of shownHints records whether this hint was seen; currentHint carries the same
        // bit.
        if (hintsEnabled == 1 && (shownHints & 0x20) == 0)
        {
            hintVisible = 1;
            currentHint = 32;
            hintText = TextResources.get("submenu_help5");
        }
        selectedIndex = 0;
        firstVisible = 0;
        loadImages7();
        tooltipTimer = 0;
        tooltipText = TextResources.get("tooltip_submenu_button_back");
        showTooltip = 0;
        // Drops keys still held when the screen opens.
        KeyMap.pressedKeys = 0;
        fullRedraw = true;
    }

    // -----------------------------------------------------------------------
    // Key handler for the diplomacy screen
    // -----------------------------------------------------------------------
    private static void handleKey3(int key)
    {
        if (handleCommonKey(key))
        {
            return;
        }
        // selectedIndex 5 marks the back button. Character slots are flagged in dirtyFlags as 1 <<
        // index, and the back button as 0x10.
        if (selectedIndex == 5)
        {
            // back button selected: up returns to the characters
            if (KeyMap.isUp(key))
            {
                // Returns to the left visible slot, not to the character selected before.
                selectedIndex = firstVisible;
                dirtyFlags = (byte) (0x10 | 1 << selectedIndex);
            }
        } else if (KeyMap.isLeft(key))
        {
            // With more than two characters the two slots form a wrapping window: firstVisible is
            // the left slot, and the right slot shows the next index. Moving left off the left
            // slot shifts the window, so both names change and clearNames erases the old text.
            if (listedCount > 2)
            {
                dirtyFlags |= 1 << selectedIndex;
                if (selectedIndex == firstVisible)
                {
                    clearNames = 1;
                    --firstVisible;
                }
                if (firstVisible < 0)
                {
                    firstVisible = (short) (listedCount - 1);
                }
                --selectedIndex;
                if (selectedIndex < 0)
                {
                    selectedIndex = (short) (listedCount - 1);
                }
                dirtyFlags |= 1 << selectedIndex;
            } else if (listedCount == 2 && selectedIndex == 1)
            {
                --selectedIndex;
                dirtyFlags = 3;
            }
        } else if (KeyMap.isRight(key))
        {
            if (listedCount > 2)
            {
                dirtyFlags |= 1 << selectedIndex;
                // Moving right from the right slot shifts the window by one; from the left slot
                // only the selection moves.
                if (selectedIndex != firstVisible)
                {
                    ++firstVisible;
                    if (firstVisible >= listedCount)
                    {
                        firstVisible = 0;
                    }
                    clearNames = 1;
                }
                ++selectedIndex;
                if (selectedIndex >= listedCount)
                {
                    selectedIndex = 0;
                }
                dirtyFlags |= 1 << selectedIndex;
            } else if (listedCount == 2 && selectedIndex == 0)
            {
                ++selectedIndex;
                dirtyFlags = 3;
            }
        } else if (KeyMap.isDown(key) || KeyMap.isUp(key))
        {
            // The old slot and the back button bit 0x10 are flagged before the selection moves to
            // the back button.
            dirtyFlags = (byte) (0x10 | 1 << selectedIndex);
            selectedIndex = 5;
            showTooltip = 1;
            // The tooltip stays for 25 calls of updateTimer.
            tooltipTimer = 25;
        }
        if (KeyMap.isFire(key))
        {
            if (selectedIndex == 5)
            {
                releaseData();
                screenMode = 1;
                portraitFrame = 0;
                menuState = 0;
                loadMapImages();
                return;
            }
            // Only a character whose alliances entry is 0 can be bought, and only when the full
            // cost is held; otherwise fire does nothing.
            if (alliances[listedCharacters[selectedIndex]] == 0 && resources[0] >= allianceCosts[listedCharacters[selectedIndex]])
            {
                resources[0] -= allianceCosts[listedCharacters[selectedIndex]];
                alliances[listedCharacters[selectedIndex]] = 3;
                turnDelay = 512;
                portraitFrame = 0;
                resetTurn();
                // Diplomacy images are released before loadMapImages, so the map reload finds them
                // null and loads its own set again.
                releaseData();
                menuState = 0;
                loadMapImages();
                return;
            }
        } else if (selectedIndex != 5 && tooltipTimer > 0)
        {
            // Any other key hides a pending tooltip early; the full redraw paints over it.
            tooltipTimer = 0;
            showTooltip = 0;
            fullRedraw = true;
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
                showTooltip = 0;
                fullRedraw = true;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Paint the diplomacy screen
    // -----------------------------------------------------------------------
    private static void paint(Graphics g, boolean force)
    {
        if (force || fullRedraw)
        {
            fullRedraw = false;
            GraphicsUtil.setColor(g, 13813399);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(bookImage, bookX, bookY, 20);
            GraphicsUtil.setBold(true);
            g.setClip(0, 0, screenWidth, screenHeight);
            GraphicsUtil.drawString(g, TextResources.get("title_submenu_diplomacy"), screenWidth / 2, bookY + 8, 7);
            GraphicsUtil.setBold(false);
            if (listedCount > 2)
            {
                int n = bookX + 27 + 94 - 1 - 18;
                g.setClip(n, arrowsY, 18, 19);
                g.drawImage(submenuIcons, n - 20, arrowsY - 101, 20);
                int n2 = bookX + 27 + 94 + 1;
                g.setClip(n2, arrowsY, 18, 19);
                g.drawImage(submenuIcons, n2 - 1, arrowsY - 101, 20);
            }
            // The full redraw already covered the name rows.
            clearNames = 0;
            g.setClip(bookX + 27, bookY + 27 + 221 - 23, 26, 23);
            g.drawImage(submenuIcons, bookX + 27 - 0, bookY + 27 + 221 - 23 - 58, 20);
            int digits = 0;
            for (int n2 = 1; resources[0] / n2 != 0; n2 *= 10)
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
            g.drawImage(submenuIcons, x - 117, y - 58, 20);
            drawAmount(g, (short) (x + 24 + 2), (short) (y + 4), resources[0]);
            // 23 is 0x17: slots 0, 1 and 2 and the back button bit 0x10 are repainted after the
            // background.
            dirtyFlags = 23;
        }
        if (clearNames == 1)
        {
            GraphicsUtil.setBold(true);
            int lineHeight = GraphicsUtil.lineHeight((Font) null);
            GraphicsUtil.setBold(false);
            // Names vary in width, so the rows above the slots and the status row below are
            // restored from the book image before new names are drawn.
            g.setClip(bookX, slotY - 0 - 2 * lineHeight, 240, 2 * lineHeight);
            g.drawImage(bookImage, bookX, bookY, 20);
            g.setClip(bookX, slotY + 66 + 2, 240, Math.max(20, 35));
            g.drawImage(bookImage, bookX, bookY, 20);
            clearNames = 0;
        }
        if ((dirtyFlags & 1 << firstVisible) != 0)
        {
            drawCharacter(g, leftSlotX, slotY, firstVisible);
        }
        if (listedCount > 1)
        {
            // The right slot shows firstVisible+1, wrapping to index 0 when firstVisible is the
            // last character.
            if (firstVisible < listedCount - 1)
            {
                if ((dirtyFlags & 1 << firstVisible + 1) != 0)
                {
                    drawCharacter(g, rightSlotX, slotY, firstVisible + 1);
                }
            } else if ((dirtyFlags & 1) != 0)
            {
                drawCharacter(g, rightSlotX, slotY, 0);
            }
        }
        if ((dirtyFlags & 0x10) != 0)
        {
            g.setClip(bookX + 27, bookY + 27 + 221 - 23, 26, 23);
            if (selectedIndex == 5)
            {
                GraphicsUtil.setColor(g, 0);
                GraphicsUtil.drawRect(g, bookX + 27, bookY + 27 + 221 - 23, 26, 23);
            } else
            {
                g.drawImage(bookImage, bookX, bookY, 20);
                g.drawImage(submenuIcons, bookX + 27 - 0, bookY + 27 + 221 - 23 - 58, 20);
            }
        }
        dirtyFlags = 0;
        if (hintVisible == 1)
        {
            // The last argument is 1 only while hintShown is still 0.
            drawHint(g, hintText, 16777215, 3219714, (byte) (hintShown ^ 1));
            hintShown = 1;
        }
        if (showTooltip == 1)
        {
            // Drawn once per request; updateTimer or the next key triggers the full redraw that
            // erases it.
            showTooltip = 0;
            GraphicsUtil.setFont(g, Fonts.defaultFont);
            int w = Fonts.defaultFont.stringWidth(tooltipText) + 4;
            int h = Fonts.defaultFont.getHeight() + 3;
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
            GraphicsUtil.drawString(g, tooltipText, x + 2, y + 2, 0);
        }
    }

    // -----------------------------------------------------------------------
    // Draw one character slot: portrait, state or cost, name and building
    // -----------------------------------------------------------------------
    private static void drawCharacter(Graphics g, int x, int y, int index)
    {
        if (selectedIndex == index)
        {
            // This colour also fills the portrait background further down, since the status
            // branches only draw images.
            GraphicsUtil.setColor(g, playerColors[characterIds[listedCharacters[index] + 1]]);
        } else
        {
            GraphicsUtil.setColor(g, 16777174);
        }
        if (alliances[listedCharacters[index]] > 0)
        {
            // portraitFrame picks the 68 px column in the character image: 0 with no standing, 1
            // allied, 2 for a negative standing.
            portraitFrame = 1;
            int iconX = x + 34 - 17;
            int iconY = y + 66 + 2 + (Math.max(20, 35) - 35) / 2;
            g.setClip(iconX, iconY, 35, 35);
            g.drawImage(submenuIcons, iconX - 0, iconY - 23, 20);
        } else if (alliances[listedCharacters[index]] < 0)
        {
            portraitFrame = 2;
            int iconX = x + 34 - 17;
            int iconY = y + 66 + 2 + (Math.max(20, 35) - 35) / 2;
            g.setClip(iconX, iconY, 35, 35);
            g.drawImage(submenuIcons, iconX - 35, iconY - 23, 20);
        } else
        {
            portraitFrame = 0;
            int n2 = 1;
            int digits = 0;
            for (; allianceCosts[listedCharacters[index]] / n2 != 0; n2 *= 10)
            {
                ++digits;
            }
            if (digits < 1)
            {
                digits = 1;
                // n2 = 10 so a cost of 0 still prints one digit.
                n2 = 10;
            }
            // Centres the 20 px coin icon, a 3 px gap and the digits under the 68 px slot. A cost
            // of 125 is 3*8+23 = 47 px wide and starts 11 px right of x.
            int costX = x + 34 - (digits * 8 + 20 + 3) / 2;
            int costY = y + 66 + 2 + (Math.max(20, 35) - 20) / 2;
            g.setClip(costX, costY, 20, 20);
            g.drawImage(numbersImage, costX - 86, costY - 0, 20);
            costX += 23;
            costY += 4;
            while ((n2 /= 10) >= 1)
            {
                g.setClip(costX, costY, 8, 11);
                // red digits when the cost cannot be paid
                Image digitsImage;
                if (resources[0] < allianceCosts[listedCharacters[index]])
                {
                    digitsImage = redNumbersImage;
                } else
                {
                    digitsImage = numbersImage;
                }
                g.drawImage(digitsImage, costX - 8 * (allianceCosts[listedCharacters[index]] / n2 % 10), costY, 0);
                costX += 8;
            }
        }
        g.setClip(x, y, 68, 66);
        GraphicsUtil.fillRect(g, x, y, 68, 66);
        g.drawImage(characterImages[listedCharacters[index]], x - portraitFrame * 68, y, 20);
        GraphicsUtil.setBold(true);
        String name = TextResources.get(new StringBuffer().append("cpu_name").append(characterIds[listedCharacters[index] + 1]).toString());
        g.setClip(0, 0, screenWidth, screenHeight);
        // Each name is split at its first space into two lines. A name without a space makes
        // indexOf return -1, and substring(0, -1) throws.
        int space = name.indexOf(32);
        GraphicsUtil.drawString(g, name.substring(0, space), x + 34, y - 0 - 2 * GraphicsUtil.lineHeight((Font) null), 5);
        GraphicsUtil.drawString(g, name.substring(space + 1), x + 34, y - 0 - GraphicsUtil.lineHeight((Font) null), 5);
        GraphicsUtil.setBold(false);
        GraphicsUtil.setColor(g, playerColors[characterIds[listedCharacters[index] + 1]]);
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
    private static void releaseAll()
    {
        pathX = null;
        pathY = null;
        cellValues = null;
        cellLinks = null;
        mapTiles = null;
        mapTerrain = null;
        cellFlags = null;
        cellCounts = null;
        alliances = null;
        playerColors = null;
        unitX = null;
        unitY = null;
        resources = null;
        playerIslands = null;
        playerPoints = null;
        playerScores = null;
        playerStates = null;
        tooltipText = null;
        eventValues = null;
        eventTimes = null;
        eventTypes = null;
        eventParams = null;
        markerX = null;
        markerY = null;
        markerTypes = null;
        characterIds = null;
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
        if (worldIslandImages != null)
        {
            // Covers the extra island slot at playerCount+1.
            for (int n = 0; n < playerCount + 2; ++n)
            {
                worldIslandImages[n] = null;
            }
            worldIslandImages = null;
        }
        cloudsImage = null;
        cloudWidths = null;
        cloudHeights = null;
        cloudSrcX = null;
        cloudSrcY = null;
        buildingsImage = null;
        menuIconsImage = null;
        smallScrollImage = null;
        obstaclesDamageImage = null;
        waterImage = null;
        submenuIcons = null;
        numbersImage = null;
        eventsImage = null;
        smallCharactersImage = null;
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
        if (screenMode == 2)
        {
            // One slot per player index 0..playerCount plus the extra island slot; players without
            // islands keep null entries.
            worldIslandImages = new Image[playerCount + 2];
            for (int n = 0; n <= playerCount; ++n)
            {
                if (playerIslands[n] > 0)
                {
                    worldIslandImages[n] = GraphicsUtil.loadImage(new StringBuffer().append("/world_island").append(characterIds[n]).toString());
                }
            }
            // look for a tile that needs the extra island image
            int n;
            // The scan stops at the first tile whose mapTiles value divided by 8 is 0 and whose
            // terrain is not 6. Only if one exists is the extra image loaded into the last slot.
            for (n = 0; n < mapWidth * mapHeight && (mapTiles[n] / 8 != 0 || mapTerrain[n] == 6); ++n) {}
            if (n < mapWidth * mapHeight)
            {
                worldIslandImages[playerCount + 1] = GraphicsUtil.loadImage("/world_island4");
            }
            if (worldMapImage == null)
            {
                worldMapImage = GraphicsUtil.loadImage("/world_map.png");
            }
            if (submenuIcons == null)
            {
                submenuIcons = GraphicsUtil.loadImage("/submenu_icons.png");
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
                cloudSrcX = new short[]{0, 55, 55};
                cloudSrcY = new short[]{0, 0, 9};
            }
            if (buildingsImage == null)
            {
                buildingsImage = GraphicsUtil.loadImage("/buildings.png");
            }
            if (obstaclesDamageImage == null)
            {
                obstaclesDamageImage = GraphicsUtil.loadImage("/obstacles_damage.png");
            }
            if (smallCharactersImage == null)
            {
                smallCharactersImage = GraphicsUtil.loadImage("/characters_small.png");
            }
            switch (screenMode)
            {
                case 0:
                case 1:
                    break;
                case 3:
                    // Mode 3 with subStep 1 loads the menu set and returns. Any other subStep
                    // falls through to the scroll and events set of modes 4 to 12.
                    if (subStep == 1)
                    {
                        if (submenuIcons == null)
                        {
                            submenuIcons = GraphicsUtil.loadImage("/submenu_icons.png");
                        }
                        if (numbersImage == null)
                        {
                            numbersImage = GraphicsUtil.loadImage("/numbers.png");
                        }
                        if (menuIconsImage == null)
                        {
                            menuIconsImage = GraphicsUtil.loadImage("/menu_icons.png");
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
                    if (eventsImage != null)
                    {
                        return;
                    }
                    eventsImage = GraphicsUtil.loadImage("/events.png");
                    return;
                case 10:
                    // Mode 10 needs the scroll set only past subStep 0. At subStep 0 it takes the
                    // menu set, like modes 0 and 1.
                    if (subStep != 0)
                    {
                        if (smallScrollImage == null)
                        {
                            smallScrollImage = GraphicsUtil.loadImage("/small_scroll.png");
                        }
                        if (eventsImage == null)
                        {
                            eventsImage = GraphicsUtil.loadImage("/events.png");
                            return;
                        }
                        return;
                    }
                    break;
                // Other modes load nothing beyond the island, cloud and building set.
                default:
                    return;
            }
            if (submenuIcons == null)
            {
                submenuIcons = GraphicsUtil.loadImage("/submenu_icons.png");
            }
            if (numbersImage == null)
            {
                numbersImage = GraphicsUtil.loadImage("/numbers.png");
            }
            if (menuIconsImage == null)
            {
                menuIconsImage = GraphicsUtil.loadImage("/menu_icons.png");
                return;
            }
        }
    }
}
