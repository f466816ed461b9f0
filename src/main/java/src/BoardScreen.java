import java.util.Random;

/**
 * All state is static and shared. The collision methods change cursorX and cursorY in place.
 * Directions run from 0 to 7, and resolveHitDirection reserves 8 for "no hit".
 */
public final class BoardScreen {

    private static Random random = new Random();
    private static short[] levels;
    private static int counter;
    private static int cursorX;
    private static int cursorY;
    private static byte direction;
    private static short mouseX;
    private static byte rowStride;
    private static byte[] bottomRow2;
    private static short[] cellFlags;
    private static byte hintMode;
    private static short mouseY;
    private static short bottomRow;

    // Pushes the cursor back out of an edge cell; returns true when the cursor did not move.
    private static boolean adjustForCollision(short x, short y, int dx, int dy, int ox, int oy, short width, short height, boolean snap) {
        // These are compared at the end to report whether the cursor moved.
        int gx = cursorX;
        int gy = cursorY;
        // Rows are stored counting down from bottomRow. With bottomRow 9, x 7 and rowStride 12,
        // cell y 3 sits at (9 - 7) * 12 + 3 = 27. The short cast wraps above 32767.
        short idx = (short) ((bottomRow - x) * rowStride + y);

        // Only the first cell of a row and its last cell (bottomRow2 holds the last y per stored
        // row) get edge handling. Any other y leaves the cursor alone and returns true.
        if (y == 0) {
            // Both bits set (value 3) must be tested before the single-bit branches, because a
            // cell holding 3 would also pass the "& 1" and "& 2" tests below.
            if ((cellFlags[idx] & 3) == 3) {
                switch (direction) {
                case 0:
                    // Without snap, only the branches that also call resolveHitDirection move the
                    // cursor. With snap, direction 0 and dx 50 add 8 to cursorX.
                    if (snap && dx < 58) {
                        cursorX += 58 - dx;
                    }
                    break;
                case 1:
                    // The added offsets, such as (7, 30), (6, 19), (37, 18) and (36, 31), match
                    // vertices of the diagonal outlines in shapesOverlap.
                    if (snap && (dx + 7) < 58) {
                        cursorX += 58 - (dx + 7);
                    }
                    break;
                case 2:
                case 4:
                case 6:
                    if (dx < 58) {
                        cursorX += 58 - dx;
                        resolveHitDirection((byte) 4, ox, oy, width, height);
                    }
                    break;
                case 3:
                    if ((dx + 6) < 58 && (dy + 19 + 15) > 0) {
                        cursorX += 58 - (dx + 6);
                        resolveHitDirection((byte) 4, ox, oy, width, height);
                    }
                    break;
                case 5:
                    if ((dx + 7) < 58 && (dy + 30) < 63) {
                        cursorX += 58 - (dx + 7);
                        resolveHitDirection((byte) 4, ox, oy, width, height);
                    }
                    break;
                case 7:
                    if (snap && (dx + 6) < 58) {
                        cursorX += 58 - (dx + 6);
                    }
                    break;
                }
            } else if ((cellFlags[idx] & 1) == 1) {
                switch (direction) {
                case 0:
                    if (snap && (dy + height) > dx) {
                        cursorX += dy + height - dx;
                    }
                    break;

                case 1:
                    if (snap && (dy + 30) > (dx + 7)) {
                        cursorX += (dy + 30) - (dx + 7);
                        cursorY -= (dy + 30) - (dx + 7);
                    }
                    break;
                case 2:
                    if (snap && (dy + height) > dx) {
                        cursorY -= dy + height - dx;
                    }
                    break;
                case 3:
                    if (snap && (dy + 19) > (dx + 6)) {
                        cursorX += (dy + 19) - (dx + 6);
                        cursorY -= (dy + 19) - (dx + 6);
                    }
                    break;
                case 4:
                    if ((dy + height) > dx) {
                        cursorX += (dy + height) - dx;
                        resolveHitDirection((byte) 4, ox, oy, width, height);
                    }
                    break;
                case 5:
                    if ((dy + 30) > (dx + 7) && (dy + 30) < 63) {
                        cursorX += (dy + 30) - (dx + 7);
                        cursorY -= (dy + 30) - (dx + 7);
                        resolveHitDirection((byte) 5, ox, oy, width, height);
                    }
                    break;
                case 6:
                    if ((dy + height) > dx) {
                        cursorY -= (dy + height) - dx;
                        resolveHitDirection((byte) 5, ox, oy, width, height);
                    }
                    break;
                case 7:
                    if (snap && (dy + 19) > (dx + 6)) {
                        cursorX += (dy + 19) - (dx + 6);
                        cursorY -= (dy + 19) - (dx + 6);
                    }
                    break;
                }
            } else if ((cellFlags[idx] & 2) == 2) {
                switch (direction) {
                case 0:
                    if (snap && dy < (-dx + 63)) {
                        cursorX += (-dx + 63) - dy;
                    }
                    break;
                case 1:
                    if (snap && (dy + 30) < (-(dx + 7) + 63)) {
                        cursorX += (-(dx + 7) + 63) - (dy + 30);
                        cursorY += (-(dx + 7) + 63) - (dy + 30);
                    }
                    break;
                case 2:
                    if (dy < (-dx + 63)) {
                        cursorY += (-dx + 63) - dy;
                        resolveHitDirection((byte) 3, ox, oy, width, height);
                    }
                    break;
                case 3:
                    if ((dy + 19) < (-(dx + 6) + 63) && (dy + 19) >= 0) {
                        cursorX += (-(dx + 6) + 63) - (dy + 19);
                        cursorY += (-(dx + 6) + 63) - (dy + 19);
                        resolveHitDirection((byte) 3, ox, oy, width, height);
                    }
                    break;
                case 4:
                    if (dy < (-dx + 63)) {
                        cursorX += (-dx + 63) - dy;
                        resolveHitDirection((byte) 4, ox, oy, width, height);
                    }
                    break;
                case 5:
                    if (snap && (dy + 30) < (-(dx + 7) + 63)) {
                        cursorX += (-(dx + 7) + 63) - (dy + 30);
                        cursorY += (-(dx + 7) + 63) - (dy + 30);
                    }
                    break;
                case 6:
                    if (snap && dy < (-dx + 63)) {
                        cursorY += (-dx + 63) - dy;
                    }
                    break;
                case 7:
                    if (snap && (dy + 19) < (-(dx + 6) + 63)) {
                        cursorX += (-(dx + 6) + 63) - (dy + 19);
                        cursorY += (-(dx + 6) + 63) - (dy + 19);
                    }
                    break;
                }
            }
        } else if (y == bottomRow2[bottomRow - x]) {
            if ((cellFlags[idx] & 3) == 3) {
                switch (direction) {
                case 0:
                case 2:
                case 6:
                    // On the last cell the limit is dx + width <= 5. Beyond it cursorX is pulled
                    // back by the excess: dx 0 with width 42 moves it back 37.
                    if (dx + width > 5) {
                        cursorX -= dx + width - 5;
                        resolveHitDirection((byte) 0, ox, oy, width, height);
                    }
                    break;
                case 1:
                    if ((dx + 36) > 5 && (dy + 31) + 4 > 0) {
                        cursorX -= dx + 36 - 5;
                        resolveHitDirection((byte) 0, ox, oy, width, height);
                    }
                    break;
                case 3:
                    if (snap && (dx + 36) > 5) {
                        cursorX -= dx + 36 - 5;
                    }
                    break;
                case 4:
                    if (snap && (dx + width) > 5) {
                        cursorX -= dx + width - 5;
                    }
                    break;
                case 5:
                    if (snap && (dx + 37) > 5) {
                        cursorX -= dx + 37 - 5;
                    }
                    break;
                case 7:
                    if ((dx + 36) > 5 && (dy + 31) < 63) {
                        cursorX -= dx + 36 - 5;
                        resolveHitDirection((byte) 0, ox, oy, width, height);
                    }
                    break;
                }
            } else if ((cellFlags[idx] & 1) == 1) {
                switch (direction) {
                case 0:
                    if (dy < dx + width) {
                        cursorX -= dx + width - dy;
                        resolveHitDirection((byte) 0, ox, oy, width, height);
                    }
                    break;
                case 1:
                    if ((dy + 18) < (dx + 37) && (dy + 18) >= 0) {
                        cursorX -= dx + 37 - (dy + 18);
                        cursorY += dx + 37 - (dy + 18);
                        resolveHitDirection((byte) 1, ox, oy, width, height);
                    }
                    break;
                case 2:
                    if (dy < dx + width) {
                        cursorY += dx + width - dy;
                        resolveHitDirection((byte) 1, ox, oy, width, height);
                    }
                    break;
                case 3:
                    if (snap && (dy + 31) < (dx + 36)) {
                        cursorX -= dx + 36 - (dy + 31);
                        cursorY += dx + 36 - (dy + 31);
                    }
                    break;
                case 4:
                    if (snap && dy < dx + width) {
                        cursorX -= dx + width - dy;
                    }
                    break;
                case 5:
                    if (snap && (dy + 18) < (dx + 37)) {
                        cursorX -= dx + 37 - (dy + 18);
                        cursorY += dx + 37 - (dy + 18);
                    }
                    break;
                case 6:
                    if (snap && dy < dx + width) {
                        cursorY += dx + width - dy;
                    }
                    break;
                case 7:
                    if (snap && (dy + 31) < (dx + 36)) {
                        cursorX -= dx + 36 - (dy + 31);
                        cursorY += dx + 36 - (dy + 31);
                    }
                    break;
                }
            } else if ((cellFlags[idx] & 2) == 2) {
                switch (direction) {
                case 0:
                    if ((dy + height) > (-(dx + width) + 63)) {
                        cursorX -= dy + height - (-(dx + width) + 63);
                        resolveHitDirection((byte) 0, ox, oy, width, height);
                    }
                    break;
                case 1:
                    if ((snap && (dy + 18) > (-(dx + 37) + 63))) {
                        cursorX -= (dy + 18) - (-(dx + 37) + 63);
                        cursorY -= (dy + 18) - (-(dx + 37) + 63);
                    }
                    break;
                case 2:
                    if (snap && (dy + height) > (-(dx + width) + 63)) {
                        cursorY -= dy + height - (-(dx + width) + 63);
                    }
                    break;
                case 3:
                    if (snap && (dy + 31) > (-(dx + 36) + 63)) {
                        cursorX -= (dy + 31) - (-(dx + 36) + 63);
                        cursorY -= (dy + 31) - (-(dx + 36) + 63);
                    }
                    break;
                case 4:
                    if (snap && (dy + height) > (-(dx + width) + 63)) {
                        cursorX -= dy + height - (-(dx + width) + 63);
                    }
                    break;
                case 5:
                    if ((snap && (dy + 18) > (-(dx + 37) + 63))) {
                        cursorX -= (dy + 18) - (-(dx + 37) + 63);
                        cursorY -= (dy + 18) - (-(dx + 37) + 63);
                    }
                    break;
                case 6:
                    if ((dy + height) > (-(dx + width) + 63)) {
                        cursorY -= dy + height - (-(dx + width) + 63);
                        resolveHitDirection((byte) 7, ox, oy, width, height);
                    }
                    break;
                case 7:
                    if ((dy + 31) > (-(dx + 36) + 63) && (dy + 31) < 63) {
                        cursorX -= (dy + 31) - (-(dx + 36) + 63);
                        cursorY -= (dy + 31) - (-(dx + 36) + 63);
                        resolveHitDirection((byte) 7, ox, oy, width, height);
                    }
                    break;
                }
            }
        }

        // This is also true when no flag or condition matched.
        return (gx == cursorX) && (gy == cursorY);
    }

    private static void applyCellEffect(short x, short y, int dx, int dy, int ox, int oy, short width, short height) {
        short idx = (short) ((bottomRow - x) * rowStride + y);

        // Bit 4 puts an obstacle in the cell. Bit 8 selects the larger obstacle and takes the
        // first branch, which ignores the hintMode latch.
        if ((cellFlags[idx] & 4) != 0) {
            if ((cellFlags[idx] & 8) != 0) {
                byte hit = resolveHitDirection(idx, dx, dy, width, height);

                // 8 means no overlap, and nothing else is done.
                if (hit != 8) {
                    resolveHitDirection(hit, ox, oy, width, height);
                }
            } else {
                byte hit;

                // Bit 4 of hintMode latches a single turn. While it is set, no new turn happens.
                // Short-circuiting also skips the hit test, so bit 256 is not set on the cell.
                if (((hintMode & 4) == 0) && (hit = resolveHitDirection(idx, dx, dy, width, height)) != 8) {
                    // The direction before the turn is saved first. It is then stepped one place
                    // around 0..7, and mouseY records the cell that caused the turn.
                    mouseX = direction;
                    direction = hit;
                    // randomly pick a clockwise (2) or counter-clockwise (1) turn
                    hintMode = (byte) (1 << (Math.abs(random.nextInt()) % 2));

                    // hintMode is now 1 or 2. Math.abs(Integer.MIN_VALUE) stays negative, but that
                    // value is even, so % 2 still gives 0.
                    if ((hintMode & 2) != 0) {
                        mouseX = (short) (mouseX == 7 ? 0 : mouseX + 1);
                    } else {
                        mouseX = (short) (mouseX == 0 ? 7 : mouseX - 1);
                    }

                    mouseY = idx;
                    // The assignment above replaced every bit of hintMode, so the latch has to be
                    // set again here.
                    hintMode |= 4;
                }
            }
        }
    }

    // Returns the direction of the hit against the cell's obstacle, or 8 when there is no overlap.
    private static byte resolveHitDirection(short i, int dx, int dy, short width, short height) {
        int x, y;
        int w, h;

        // Bit 8 selects a 46 by 36 obstacle instead of 42 by 31.
        if ((cellFlags[i] & 8) != 0) {
            w = 46;
            h = 36;
        } else {
            w = 42;
            h = 31;
        }

        x = 0;
        y = 0;

        // Bit 16 centres the obstacle in the 63-wide cell and takes precedence over bit 32, which
        // right-aligns it. For width 42, centred gives (63 - 42) / 2 = 10 after integer division,
        // and right-aligned gives 21. Bits 64 and 128 do the same vertically. With neither bit
        // set, the offset stays 0.
        if ((cellFlags[i] & 16) != 0) {
            x += (63 - w) / 2;
        } else if ((cellFlags[i] & 32) != 0) {
            x += 63 - w;
        }

        if ((cellFlags[i] & 64) != 0) {
            y += (63 - h) / 2;
        } else if ((cellFlags[i] & 128) != 0) {
            y += 63 - h;
        }

        if (shapesOverlap(dx, dy, width, height, x, y, (short) w, (short) h) == 1) {
            // Bit 256 marks the cell as hit before the direction is computed. It is never cleared
            // here.
            cellFlags[i] = (short) (cellFlags[i] | 256);
            return directionBetween(dx, dy, width, height, x, y, (short) w, (short) h);
        }

        return 8;
    }

    // For diagonal directions the first shape is an octagon-like outline tested edge by edge.
    private static byte shapesOverlap(int px1, int py1, short pw, short ph, int px2, int py2, short pw2, short ph2) {
        int x1, y1;
        int x2, y2;
        int x3, y3;
        int x4, y4;

        // Bounding-box reject. Edges that meet exactly count as overlap when the second box lies
        // at smaller coordinates (py2 + ph2 == py1), but not when it lies at larger ones (py2 ==
        // py1 + ph).
        if ((py2 + ph2) < py1 || py2 >= py1 + ph || (px2 + pw2) < px1 || px2 >= px1 + pw) {
            return 0;
        }

        switch (direction) {
        case 1:
        case 3:
        case 5:
        case 7:
            // The four vertices form a rectangle turned by 45 degrees. Every edge has slope +1 or
            // -1, and the edge tests below depend on that.
            if (direction == 1 || direction == 5) {
                x1 = px1 + 7;
                y1 = py1 + 30;
                x2 = px1 + 16;
                y2 = py1 + 39;
                x3 = px1 + 37;
                y3 = py1 + 18;
                x4 = px1 + 28;
                y4 = py1;
                break;
            } else {
                x1 = px1 + 6;
                y1 = py1 + 19;
                x2 = px1 + 27;
                y2 = py1 + 40;
                x3 = px1 + 36;
                y3 = py1 + 31;
                x4 = px1 + 15;
                y4 = py1;
                break;
            }
        default:
            // Directions 0, 2, 4 and 6 use the plain box, so passing the bounding test is enough.
            return 1;
        }

        // This moves the last vertex onto both of its diagonal edges. For directions 1 and 5, (28,
        // 0) becomes (28, 9), so x1 + y1 = 37 = x4 + y4 and x3 - y3 = 19 = x4 - y4. For 3 and 7,
        // 15 + 10 = 25 = x1 + y1.
        y4 += direction == 1 || direction == 5 ? 9 : 10;

        // Overlap also holds when the second box covers the whole outline, even though no edge
        // then crosses its sides.
        if (px2 <= x1 && py2 <= y4 && (px2 + pw2 - 1) >= x3 && (py2 + ph2 - 1) >= y2) {
            return 1;
        } else if (y1 <= py2 && py2 <= y2 && px2 <= py2 + x1 - y1 && py2 + x1 - y1 < px2 + pw2) {
            return 1;
        } else if (x1 <= px2 + pw2 - 1 && px2 + pw2 - 1 <= x2 && py2 <= px2 + pw2 - 1 - x1 + y1 && px2 + pw2 - 1 - x1 + y1 < py2 + ph2) {
            return 1;
        } else if (y1 <= py2 + ph2 - 1 && py2 + ph2 - 1 <= y2 && px2 <= py2 + ph2 - 1 + x1 - y1 && py2 + ph2 - 1 + x1 - y1 < px2 + pw2) {
            return 1;
        } else if (x1 <= px2 && px2 <= x2 && py2 <= px2 - x1 + y1 && px2 - x1 + y1 < py2 + ph2) {
            return 1;
        } else if (y3 <= py2 && py2 <= y2 && px2 <= x3 + y3 - py2 && x3 + y3 - py2 < px2 + pw2) {
            return 1;
        } else if (x2 <= px2 + pw2 - 1 && px2 + pw2 - 1 <= x3 && py2 <= x3 + y3 - (px2 + pw2 - 1) && x3 + y3 - (px2 + pw2 - 1) < py2 + ph2) {
            return 1;
        } else if (y3 <= py2 + ph2 - 1 && py2 + ph2 - 1 <= y2 && px2 <= x3 + y3 - (py2 + ph2 - 1) && x3 + y3 - (py2 + ph2 - 1) < px2 + pw2) {
            return 1;
        } else if (x2 <= px2 && px2 <= x3 && py2 <= x3 + y3 - px2 && x3 + y3 - px2 < py2 + ph2) {
            return 1;
        } else if (y4 <= py2 && py2 <= y3 && px2 <= py2 + x3 - y3 && py2 + x3 - y3 < px2 + pw2) {
            return 1;
        } else if (x4 <= px2 + pw2 - 1 && px2 + pw2 - 1 <= x3 && py2 <= px2 + pw2 - 1 - x3 + y3 && px2 + pw2 - 1 - x3 + y3 < py2 + ph2) {
            return 1;
        } else if (y4 <= py2 + ph2 - 1 && py2 + ph2 - 1 <= y3 && px2 <= py2 + ph2 - 1 + x3 - y3 && py2 + ph2 - 1 + x3 - y3 < px2 + pw2) {
            return 1;
        } else if (x4 <= px2 && px2 <= x3 && py2 <= px2 - x3 + y3 && px2 - x3 + y3 < py2 + ph2) {
            return 1;
        } else if (y4 <= py2 && py2 <= y1 && px2 <= x1 + y1 - py2 && x1 + y1 - py2 < px2 + pw2) {
            return 1;
        } else if (x1 <= px2 + pw2 - 1 && px2 + pw2 - 1 <= x4 && py2 <= x1 + y1 - (px2 + pw2 - 1) && x1 + y1 - (px2 + pw2 - 1) < py2 + ph2) {
            return 1;
        } else if (y4 <= py2 + ph2 - 1 && py2 + ph2 - 1 <= y1 && px2 <= x1 + y1 - (py2 + ph2 - 1) && x1 + y1 - (py2 + ph2 - 1) < px2 + pw2) {
            return 1;
        } else if (x1 <= px2 && px2 <= x4 && py2 <= x1 + y1 - px2 && x1 + y1 - px2 < py2 + ph2) {
            return 1;
        } else if ((py2 > px2 - x3 + y3) && (py2 > x1 + y1 - px2) && (py2 < px2 - x1 + y1) && (py2 < x3 + y3 - px2)) {
            return 1;
        } else {
            return 0;
        }
    }

    private static byte directionBetween(int px1, int py1, short pw1, short ph1, int px2, int py2, short pw2, short ph2) {
        // Centres use integer halves, so odd sizes round down: width 37 gives 18.
        int cx1 = px1 + (pw1 / 2);
        int cy1 = py1 + (ph1 / 2);
        int cx2 = px2 + (pw2 / 2);
        int cy2 = py2 + (ph2 / 2);

        // There is a 6-unit dead zone on each axis. Results 5 to 7 mean the second centre has the
        // larger y, 1 to 3 mean it has the smaller y, and 0 or 4 mean it is level.
        if (cy1 + 6 < cy2) {
            if (cx1 + 6 < cx2) {
                return 7;
            } else if (cx1 - 6 > cx2) {
                return 5;
            } else {
                return 6;
            }
        } else if (cy1 - 6 > cy2) {
            if (cx1 + 6 < cx2) {
                return 1;
            } else if (cx1 - 6 > cx2) {
                return 3;
            } else {
                return 2;
            }
        } else if (cx1 + 6 < cx2) {
            return 0;
        } else if (cx1 - 6 > cx2) {
            return 4;
        } else {
            // When the centres are within 6 on both axes, the current direction is kept, so this
            // method never returns 8.
            return (byte) direction;
        }
    }

}
