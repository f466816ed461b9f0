import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The build minigame: phase 90 from the minigame menu, phase 1 from the submenu's manual build. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildTest {

    @BeforeClass
    public static void start() { Emu.start(); }

    private static short[] shorts(String f) { return Emu.get(f); }

    /** Board = tray piece t's cells at column/row 1 (one placing fills it); returns where it fits. */
    private static int[] boardOfPiece(int t) {
        synchronized (Engine.class) {
            byte[] board = new byte[Emu.num("boardWidth") * Emu.num("gridHeight")];
            java.util.Arrays.fill(board, (byte) (t < 0 ? 3 : 0)); // t < 0: every cell full
            int halves = t < 0 ? 2 * board.length : 0;
            for (int i = 0; i < 9 && t >= 0; i++) {
                byte c = ((byte[][]) Emu.get("buildGrid"))[t][i];
                board[(1 + i / 3) * Emu.num("boardWidth") + 1 + i % 3] = c;
                halves += c == 3 ? 2 : c != 0 ? 1 : 0;
            }
            Emu.set("boardCells", board);
            Emu.set("avail", (short) halves);
            Emu.call("computeBounds");
            return t < 0 ? null : new int[] { 1 + shorts("pieceFirstCol")[t], 1 + shorts("pieceFirstRow")[t] };
        }
    }

    /** Moves the carried piece to `to` by keys, one cell a key (no wrap inside the board); places it. */
    private static void moveAndPlace(int[] to) {
        String[] axis = { "targetCol", "targetRow" };
        int[][] keys = { { Emu.LEFT, Emu.RIGHT }, { Emu.UP, Emu.DOWN } };
        for (int a = 0; a < 2; a++) {
            for (int at = Emu.num(axis[a]); at != to[a]; at += Integer.signum(to[a] - at)) {
                Emu.key(keys[a][at < to[a] ? 1 : 0]);
                assertEquals(at + Integer.signum(to[a] - at), Emu.num(axis[a]));
            }
        }
        Emu.key(Emu.FIRE);
    }

    @Test
    public void buildFromTheMinigameMenuRepeatsLevelsAndEndsInTheMenu() {
        Emu.keys(Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor(() -> Emu.num("actionType") == 1, 5000);
        assertEquals(90, Emu.num("phase"));
        assertEquals(5, Emu.num("boardWidth"));
        assertEquals(Emu.num("areaWidth"), Emu.num("avail"));
        // '7' deals a new tray for half a second per unplaced piece
        Emu.key(55);
        assertEquals(73, Emu.num("secondsLeft"));
        Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.LEFT);
        assertEquals(1, Emu.num("activeTile"));
        int[] to = boardOfPiece(1);
        Emu.keys(Emu.FIRE, 49, 51); // '1' and '3' turn it one way and back
        assertEquals(0, Emu.num("netRotation"));
        moveAndPlace(to);
        assertEquals(0, Emu.num("avail"));
        assertEquals(6, Emu.num("actionType"));
        Emu.waitFor(() -> Emu.num("roundOver") == 1, 5000);
        Emu.key(Emu.FIRE);
        // 2 a piece, 15 for the board, 6 for > 10 % time left; the reroll lost the 20
        assertEquals(23, Emu.num("score"));
        assertEquals(2, Emu.num("level"));
        assertEquals(6, Emu.num("boardWidth"));
        Emu.waitFor(() -> Emu.num("actionType") == 1, 5000);
        Emu.set("secondsLeft", (short) 1);
        Emu.waitFor(() -> Emu.num("roundOver") == 1, 5000);
        assertEquals(5, Emu.num("actionType"));
        Emu.key(Emu.FIRE);
        assertEquals(Engine.MINIGAMES, Engine.screen);
        assertEquals(43, Emu.num("score"));
        assertEquals(0, Emu.num("gameMode"));
    }

    @Test
    public void campaignBuildEntersFromTheSubmenuAndHandsBackTheResult() {
        Emu.keys(Emu.SOFT_RIGHT, Emu.FIRE, Emu.FIRE);
        Emu.waitFor(() -> Emu.display().getCurrent() instanceof VideoPlayerCanvas, 5000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 7, 5000);
        Emu.keys(Emu.FIRE, Emu.FIRE);
        assertEquals(0, Emu.num("phase"));
        int cell = Emu.num("currentCell");
        int gold = ((int[]) Emu.get("baseValues"))[0];
        synchronized (Engine.class) { // as the building dialog leaves for auto/manual with the fort
            Emu.set("activeSlot", (byte) 0);
            Emu.set("minigameType", (short) 1);
            Emu.call("enterState", (short) 11);
        }
        Emu.frames(2);
        Emu.keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE); // its help, manual, confirm
        assertEquals(1, Emu.num("phase"));
        assertEquals(55, Emu.num("secondsLeft")); // campaign size 0
        // the help shows once when the tray is up
        Emu.waitFor(() -> Emu.num("messageShown") == 1, 5000);
        Emu.key(Emu.FIRE);
        assertTrue((Emu.num("hintIndex") & (1 << 14)) != 0);
        // on a full 5x5 board the piece is picked up over the middle cell; Up and Right move it
        // one cell, '7' puts it back
        boardOfPiece(-1);
        Emu.keys(Emu.FIRE, Emu.UP, Emu.RIGHT);
        assertEquals(1, Emu.num("cursorRow"));
        assertEquals(3, Emu.num("cursorCol"));
        Emu.key(55);
        assertEquals(1, Emu.num("actionType"));
        assertEquals(shorts("pieceHomeX")[0], shorts("pieceDrawX")[0]);
        int[] to = boardOfPiece(0);
        Emu.key(Emu.FIRE);
        moveAndPlace(to);
        Emu.waitFor(() -> Emu.num("roundOver") == 1, 5000);
        Emu.key(Emu.FIRE);
        // a finished board builds for free; the player goes on in the next dialog
        assertEquals(5, Emu.num("phase"));
        assertEquals(0, Emu.num("menuState"));
        assertTrue((Emu.num("resultFlags") & 0x1000) != 0);
        assertEquals(gold, ((int[]) Emu.get("baseValues"))[0]);
        assertTrue((((byte[]) Emu.get("mapCellFlags"))[cell] & 2) != 0);
    }

    /** runPhase case 1 after a time-out: the cost shrinks with the area built; too little gold fails. */
    @Test
    public void campaignTimeOutPaysByTheAreaBuilt() {
        int[] gold = Emu.get("baseValues");
        byte[] flags = Emu.get("mapCellFlags");
        int cell = Emu.num("currentCell");
        synchronized (Engine.class) {
            for (int money : new int[] { 1000, 50 }) {
                Emu.set("phase", 1);
                Emu.set("actionType", (byte) 5);
                Emu.set("activeSlot", (byte) 1);
                Emu.set("facilityCost", (short) 400);
                Emu.set("areaWidth", (short) 100);
                Emu.set("avail", (short) 20);
                Emu.set("resultFlags", 0);
                flags[cell] &= ~4;
                gold[0] = money;
                Emu.call("runPhase");
                assertEquals(0, Emu.num("phase"));
                assertEquals(80, Emu.num("lastGoldAmount")); // 400 * 20 / 100: a fifth left to build
                boolean paid = money == 1000;
                assertEquals(paid ? 920 : 50, gold[0]);
                assertEquals(paid ? 0x2000 : 0x4000, Emu.num("resultFlags"));
                assertEquals(paid ? 4 : 0, flags[cell] & 4);
            }
        }
        Emu.frames(3);
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(Engine.MAIN, Engine.screen);
    }

    /** Tray piece 0: cells, width in columns, first row (one row high, from column 0). */
    private static void piece(byte[] cells, int w, int row) {
        Emu.set("buildGrid", new byte[][] { cells });
        Emu.set("pieceCols", new short[] { (short) w });
        Emu.set("pieceRows", new short[] { 1 });
        Emu.set("pieceFirstCol", new short[] { 0 });
        Emu.set("pieceFirstRow", new short[] { (short) row });
    }

    /** tryPlacePiece and rotatePiece on a hand-made board and piece (out of a game). */
    @Test
    public void placingRulesAndRotation() {
        assertEquals(Engine.MAIN, Engine.screen);
        synchronized (Engine.class) {
            Emu.set("boardWidth", (short) 4);
            Emu.set("gridHeight", (short) 3);
            // row 1: a full cell, a lower-left half, an upper-left half
            byte[] board = { 0, 0, 0, 0, 0, 3, 1, 4, 0, 0, 0, 0 };
            Emu.set("boardCells", board);
            Emu.call("computeBounds");
            // piece 0: two lower-left halves side by side in its middle row
            Emu.set("activeTile", (short) 0);
            piece(new byte[] { 0, 0, 0, 1, 1, 0, 0, 0, 0 }, 2, 1);
            Emu.set("targetRow", (short) 1);
            // on the 1 and the upper-left half: refused, nothing changes
            Emu.set("targetCol", (short) 2);
            assertFalse((Boolean) Emu.call("tryPlacePiece"));
            // past the occupied columns: refused
            Emu.set("targetCol", (short) 3);
            assertFalse((Boolean) Emu.call("tryPlacePiece"));
            assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 3, 1, 4, 0, 0, 0, 0 }, board);
            // on the full cell and the equal half: the full one keeps the partner half, the other clears
            Emu.set("targetCol", (short) 1);
            assertTrue((Boolean) Emu.call("tryPlacePiece"));
            assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 2, 0, 4, 0, 0, 0, 0 }, board);

            // a lower-left half in the top-left cell
            byte[] piece = { 1, 0, 0, 0, 0, 0, 0, 0, 0 };
            piece(piece, 1, 0);
            Emu.call("rotatePiece", (byte) 0); // '1': a quarter turn counter-clockwise
            assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 8, 0, 0 }, piece);
            assertEquals(2, shorts("pieceFirstRow")[0]);
            Emu.call("rotatePiece", (byte) 1); // '3': back
            Emu.call("rotatePiece", (byte) 1);
            assertArrayEquals(new byte[] { 0, 0, 4, 0, 0, 0, 0, 0, 0 }, piece);
            assertEquals(2, shorts("pieceFirstCol")[0]);
        }
    }
}
