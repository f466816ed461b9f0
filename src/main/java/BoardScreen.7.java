import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
    private static Random random = new Random();

    private static int screenWidth;
    private static int screenHeight;
    private static byte gameMode;
    private static short[] levels;
    private static byte[] cellTypes;
    private static Image waterImage = null;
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
    private static int[] enemyVelocity;
    private static Image eventImage;
    private static short battleMode;
    private static int cursorX;
    private static int cursorY;
    private static int[] dirDeltaX; // Offset X de direcciones (enemigo/jugador)
    private static int[] dirDeltaY; // Offset Y de direcciones (enemigo/jugador)
    private static byte direction;
    private static int eventTotal;
    private static byte eventRepeat;
    private static short bonusTime;
    private static short costStep;
    private static short[] pieceX;
    private static short[] pieceY;
    private static short[] shipType;
    private static short pieceCount; // Cantidad de piezas en el nivel
    private static short centerY;
    private static short hitDamage;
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
    private static byte inputLocked;
    private static byte downDirection;
    private static short animFrame;
    private static int cashTotal;
    private static short altRow;
    private static int aiState; // Estado de la IA enemiga (-1 = sin objetivo)
    private static int aiStepCount; // Pasos IA enemigo
    private static int aiDirA; // Primera dirección IA
    private static int aiDirB; // Segunda dirección IA
    private static int aiLimitA; // Límite primera dirección IA
    private static int aiLimitB; // Límite segunda dirección IA
    private static short boardBottom;
    private static short alertCount;
    private static short buildW;
    private static byte buildState;
    private static Image numbersImage;
    private static Image shipsImage; // Imagen de naves
    private static Image damageImage;
    private static short displayMaxCost;
    private static short displayCostStep;
    private static Image submenuIconsImage;

    private static void updateEnemyTurn() { // Acciones del enemigo (IA)
        int enemyIdx = -1; // Índice de la pieza avistada
        int hitTarget; // Acierto en la pieza objetivo

        if (aiState == -1) { // Si el enemigo no persigue ninguna pieza
            for (short lookahead = 0; lookahead < 4; lookahead++) { // Bucle para que la enemiga mire si, hacia donde avanza, hay una nave
                int lookX = cursorX + lookahead * dirDeltaX[direction]; // Posición X adelantada del cursor de la CPU
                int lookY = cursorY + lookahead * dirDeltaY[direction]; // Posición Y adelantada del cursor de la CPU

                for (int s = 0; s < pieceCount; s++) { // Si hay una pieza en esa posición, se toma como objetivo
                    // A hit only counts while buildState is 0. A failed check sets buildState back
                    // to 0, so a block set after a failed plan lasts for one check.
                    if ((hitTarget = findTargetAt(lookX, lookY, (byte) 0, (byte) 1)) > -1 && buildState == 0) {
                        enemyIdx = hitTarget;
                        break;
                    }

                    buildState = 0;
                }
            }
        }

        if (enemyIdx > -1 && aiState == -1) { // Si la enemiga ha avistado una pieza, acercarse a ella (persecución IA)
            // aiState goes -1 (roam), then 0 (first leg toward the target), then 1 (second leg),
            // then back to -1. An aiDirB of -1 means the plan has only one leg.
            aiState = 0;

            int shipW; // Ancho del objetivo según tipo de nave
            int shipH; // Alto del objetivo según tipo de nave

            if (shipType[enemyIdx] == 0) {
                shipW = 42;
                shipH = 31;
            } else {
                shipW = 46;
                shipH = 36;
            }

            // Math.abs of nextInt() % 6 gives 0..5 because the remainder keeps the sign of
            // nextInt. The same pattern gives 0..n-1 everywhere else in this class.
            short noise = (short) Math.abs(random.nextInt() % 6); // Margen aleatorio en las distancias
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
                // No approach pattern fits, so the chase is dropped and buildState 1 makes the
                // next target check fail once.
                aiState = -1;
                clampPosition((byte) 1);
                buildState = 1;
            }
        } else {
            clampPosition((byte) 1);
        }

        if (aiState <= -1) { // Evitar bombas (IA Enemiga)
            boolean dodgeNeeded = false;

            for (short b = 0; b < 6; b++) {
                if (bombX[b] != -1) {
                    // The vertical margin grows with distance from the side column. For example,
                    // cursorX 172 gives 60 * 86 / 172 = 30.
                    short offsetY = (short) (60 * (cursorX - 86) / cursorX);
                    boolean inRange = false;
                    if (direction >= 1) {
                        if (cursorY >= bombY[b] + offsetY && cursorY < bombY[b] + 18 + offsetY) {
                            inRange = true;
                        }
                    } else if (direction >= 5) {
                        if (cursorY + 42 > bombY[b] - offsetY && cursorY < bombY[b] - offsetY) {
                            inRange = true;
                        }
                    }
                    if (inRange) {
                        // This reverses the heading among the eight directions; for example, 1
                        // becomes 5 and 6 becomes 2.
                        direction = (byte) ((direction >= 0 && direction <= 4) ? (direction + 4) : (direction - 4));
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
                // The cursor steers toward the band around centerY + 44 only when eventRepeat has
                // bit 2 set and bit 4 clear. The two later checks apply regardless of those bits.
                if (centerY + 44 < cursorY - offsetY && (eventRepeat & 2) != 0 && (eventRepeat & 4) == 0) {
                    direction = (byte) (2 + randDir);
                } else if (centerY + 44 > cursorY + offsetY && (eventRepeat & 2) != 0 && (eventRepeat & 4) == 0) {
                    direction = (byte) (6 + randDir);
                } else if (cursorY > centerY + 44 - 10) {
                    direction = (byte) 2;
                } else if (cursorY + 42 < centerY + 10) {
                    direction = (byte) 6;
                }

                if (cursorX >= 42) {
                    if (direction == 1) {
                        direction = (byte) 3;
                    } else if (direction == 7) {
                        direction = (byte) 5;
                    }
                }

                if (cursorX <= 148) {
                    if (direction == 3) {
                        direction = (byte) 1;
                    } else if (direction == 5) {
                        direction = (byte) 7;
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

        // Bar width scales costStep to 28 px. For example, costStep 50 of 100 gives 14 px of green
        // from x 4, followed by 14 px of dark.
        short fillWidth = (short) ((costStep * 28) / displayCostStep);
        g.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(g, 3419671);
        GraphicsUtil.fillRect(g, 4 + fillWidth, 32, 28 - fillWidth, 4);
        GraphicsUtil.setColor(g, 56320);
        GraphicsUtil.fillRect(g, 4, 32, fillWidth, 4);

        g.setClip(screenWidth - 34, 0, 34, 39);
        g.drawImage(damageImage, screenWidth - 34 - 129, 0, 0);

        fillWidth = (short) ((bonusTime * 28) / displayMaxCost);
        g.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(g, 3419671);
        GraphicsUtil.fillRect(g, (screenWidth - 34) + 4, 32, 28 - fillWidth, 4);
        GraphicsUtil.setColor(g, 56320);
        // The right bar fills from its right end, mirroring the left bar.
        GraphicsUtil.fillRect(g, ((screenWidth - 34) + 4) + 28 - fillWidth, 32, fillWidth, 4);
    }

    private static void drawShips(Graphics g, int direction) {
        int frameIndex;
        for (short s = 0; s < pieceCount; s++) {
            if (shipType[s] == 0) {
                g.setClip(pieceX[s], pieceY[s], 42, 31);
                frameIndex = 0;

                // Only directions 0 to 5 select a frame; 6 and 7 keep frame 0. Type 0 frames sit
                // 42 px apart in the sheet.
                switch (direction) {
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
    private static byte clampPosition(byte clampMode) { // Mantener el cursor dentro de los límites del tablero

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
     * Returns the index of the first overlapping piece, or -1. With checkOnly 1 a hit is reported
     * without side effects; otherwise a hit may vibrate, reduce bonusTime or turn the cursor.
     */
    private static int findTargetAt(int posX, int posY, byte dontDraw, byte checkOnly) { // Busca la pieza con la que choca el cursor en la posición dada

        if (pieceCount == 0) return -1;

        int hitboxX = posX;
        int hitboxY = posY;
        int hitboxW = 42;
        int hitboxH = 42;

        // dontDraw 1 tests the whole 42 px square. Otherwise straight headings use a narrower body
        // box, and diagonal headings keep the full square.
        if (dontDraw == 1) {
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
                if (battleMode == 0 || battleMode == 2) Vibrator.vibrate(350);

                if (shipType[i] == 3) {
                    // downDirection latches on the first contact, so a type 3 piece reduces
                    // bonusTime once per touch. The latch resets only when a call finds no
                    // overlapping piece.
                    if (downDirection == 0) {
                        downDirection = 1;
                        // This subtracts 7 to 14: the remainder gives 0..7, and 7 is added.
                        bonusTime = (short) ((battleMode != 0 && battleMode != 2 ? bonusTime : bonusTime) - (Math.abs(random.nextInt() % 8) + 7));
                        cashTotal = 0;
                        altRow = (short) direction;
                    } else {
                        return i;
                    }
                } else {
                    if (downDirection == 0) downDirection = 1;
                    // altRow wraps within 0..7.
                    altRow++;
                    if (altRow == 8) altRow = 0;
                    else if (altRow == -1) altRow = 7;
                    if (inputLocked == 0) {
                        shipW = 42;
                        shipH = 31;
                        direction = directionBetween(cursorX, cursorY, (short) 42, (short) 42, pieceX[i], pieceY[i], (short) shipW, (short) shipH);
                    }
                    // inputLocked keeps the heading set by the first contact until this piece
                    // stops overlapping, or until no piece overlaps at all.
                    inputLocked = 1;
                }

                eventTotal = i;
                return i;
            }

            // eventTotal holds the piece hit last. Once that piece no longer overlaps, eventTotal
            // is cleared to -1 and the lock set by a type 0 piece is released.
            if (eventTotal == i) {
                if (shipType[i] == 0 && inputLocked == 1) {
                    inputLocked = 0;
                }
            }
            if (i == eventTotal) {
                eventTotal = -1;
            }
        }

        downDirection = 0;
        inputLocked = 0;
        return -1;
    }

    /**
     * posY 1 tests projectile posX against the 36x24 box at x 48. Any other value tests bomb slot
     * posX against the cursor. Returns 0 for a projectile hit, the step count for a bomb hit, and
     * -1 for no hit.
     */
    private static short attackAt(Graphics g, short posX, byte posY) { // Comprueba el impacto de un proyectil (modo 1) o de una bomba (resto) sobre su objetivo
        int projectCheckX; // Superposición (X) de una bala
        int projectCheckY; // Superposición (Y) de una bala
        short spriteY; // Posición Y del objetivo
        if (posY == 1) {
            projectCheckY = 0;
            projectCheckX = 0;
            spriteY = centerY;

            // The projectile is stepped along its heading until it passes its end point, enemyX2 +
            // enemyDeltaX.
            for (short step = 0; projectCheckX <= enemyX2[posX] + enemyDeltaX[posX] && projectCheckY <= enemyY2[posX] + enemyDeltaY[posX]; step++) {

                projectCheckX = enemyX2[posX] + step * dirDeltaX[enemyDirection[posX]];
                projectCheckY = enemyY2[posX] + step * dirDeltaY[enemyDirection[posX]];

                byte hit = shapesOverlap(projectCheckX, projectCheckY, (short) 17, (short) 18, 48, spriteY + 10, (short) 36, (short) 24);
                if (hit == 1) {
                    g.setClip(enemyX2[posX], enemyY2[posX], 17, 18);
                    g.drawImage(eventImage, enemyX2[posX] - 34, enemyY2[posX] - 104, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    enemyX2[posX] = -1;
                    enemyY2[posX] = -1;

                    short eS;
                    if (battleMode != 0 && battleMode != 2) {
                        // Damage is random in 0..(3 + boardBottom) * damageScale - 1 and is raised
                        // to at least 2 * damageScale. For example, boardBottom 1 and damageScale
                        // 5 give 10..19.
                        eS = (short) Math.abs(random.nextInt() % ((3 + boardBottom) * damageScale));
                        if (eS < 2 * damageScale) {
                            eS = (short)(2 * damageScale);
                        }
                    } else {
                        // Here the result always falls in 4 * damageScale to 5 * damageScale - 1.
                        eS = (short) Math.abs(random.nextInt() % (5 * damageScale));
                        if (eS < 4 * damageScale) {
                            eS = (short)(4 * damageScale);
                        }
                        alertCount++;
                    }

                    // This saturates at 0, so costStep never goes negative.
                    costStep = (eS > costStep) ? 0 : (short)(costStep - eS);

                    g.setClip(49, centerY, 27, 25);
                    g.drawImage(damageImage, -25, centerY - 32, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    if (battleMode == 1 || battleMode == 3) {
                        Vibrator.vibrate(350);
                        buildW++;
                    }
                    return 0;
                }
            }
        } else {
            projectCheckY = 0;
            projectCheckX = cursorX;
            spriteY = (short) cursorY;

            for (short step = 0; projectCheckY <= bombX[posX] + 1; step++) {
                projectCheckY = (short)(bombX[posX] + step * Math.abs(dirDeltaX[4]));

                byte hit = shapesOverlap(projectCheckY + 4, bombY[posX] + 4, (short) 9, (short) 10, projectCheckX, cursorY, (short) 42, (short) 42);
                if (hit == 1) {
                    g.setClip(bombX[posX], bombY[posX], 17, 18);
                    g.drawImage(eventImage, bombX[posX] - 34, bombY[posX] - 104, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    short eS;
                    if (battleMode == 0 || battleMode == 2) {
                        eS = (short) Math.abs(random.nextInt() % ((3 + boardBottom) * hitDamage));
                        if (eS < 2 * hitDamage) {
                            eS = (short)(2 * hitDamage);
                        }
                    } else {
                        // Here the result always falls in 2 * hitDamage to 3 * hitDamage - 1.
                        eS = (short) Math.abs(random.nextInt() % (3 * hitDamage));
                        if (eS < 2 * hitDamage) {
                            eS = (short)(2 * hitDamage);
                        }
                        alertCount++;
                    }

                    bonusTime = (eS > bonusTime) ? 0 : (short)(bonusTime - eS);
                    // A bombX of -1 marks the slot empty, and updateEnemyTurn skips such slots.
                    bombX[posX] = -1;
                    bombX[posX] = -1;

                    g.setClip(projectCheckX, cursorY, 27, 25);
                    g.drawImage(damageImage, projectCheckX - 74, cursorY - 32, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    if (battleMode == 0 || battleMode == 2) {
                        Vibrator.vibrate(350);
                        buildW++;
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
        centerY = 0;
        enemyX2 = null;
        enemyY2 = null;
        enemyDeltaX = null;
        enemyDeltaY = null;
        enemyDirection = null;
        bombX = null;
        bombY = null;
        enemyLimitX = null;
        bombTimers = null;
        bombSpeeds = null;
        enemyStartX = null;
        pieceX = null;
        pieceY = null;
        shipType = null;
        dirDeltaX = null;
        dirDeltaY = null;
        enemyX = null;
        enemyY = null;
        enemyType = null;
        enemyVelocity = null;
    }

    private static void releaseAll() {
        clearLevelData();
        releaseImages();
    }

    private static void releaseImages() {
        numbersImage = null;
        shipsImage = null;
        waterImage = null;
        damageImage = null;
        eventImage = null;
        submenuIconsImage = null;
        cloudsImage = null;
        cloudWidths = null;
        cloudHeights = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        sleepBriefly();
    }

    private static void loadImages() {
        numbersImage = GraphicsUtil.loadImage("/numbers.png");
        shipsImage = GraphicsUtil.loadImage("/ships.png");
        waterImage = GraphicsUtil.loadImage("/water.png");
        eventImage = GraphicsUtil.loadImage("/conquer.png");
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

        // Columna lateral: se dibujan filas de 60 px hasta pasar el borde inferior
        y = 0;

        for (short row = 0; y < screenHeight; row++) {
            y = (short) (row * 60);
            g.setClip(0, y, 86, 60);
            g.drawImage(eventImage, -86, y - 44, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

}
