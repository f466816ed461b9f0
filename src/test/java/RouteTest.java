import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 10: the trade route, phase 4 (the submenu's manual trade) and 91 (the minigame). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouteTest {

    @BeforeClass
    public static void start() {
        Emu.start();
        BoardScreen.frameDelay = 40;
    }

    /** Closes the help dialog that comes up once per kind of scene. */
    static void help() {
        Emu.waitFor(() -> Emu.num("messageShown") == 1, 5000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("messageShown") == 0, 2000);
    }

    static void hold(int key, Emu.Check until) {
        Emu.display().keyPressed(key);
        try {
            Emu.waitFor(until, 3000);
        } finally {
            Emu.display().keyReleased(key);
        }
    }

    /** Turns the ship left (direction 4) and keeps it there until the voyage is over. */
    static void ramTheLeftBank(Emu.Check over) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!over.ok() && System.currentTimeMillis() < end) {
            if (Emu.num("direction") != 4) {
                hold(Emu.LEFT, () -> Emu.num("direction") == 4 || over.ok());
            }
            Emu.frames(1);
        }
    }

    @Test
    public void a_aManualTradeSailsTheRouteAndRunPhaseSettlesIt() throws Exception {
        // New game, first board, the video skipped, the first leader.
        Emu.newCampaign();
        help();
        int gold = Emu.<int[]>get("baseValues")[0];
        // Action menu, button 3 (resources), row 2 (buy), manual mode.
        Emu.keys(Emu.FIRE, Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        help();
        Emu.keys(Emu.DOWN, Emu.FIRE);
        help();
        Emu.keys(Emu.RIGHT, Emu.FIRE);
        help();
        assertEquals(3, Emu.num("menuState"));
        hold(Emu.RIGHT, () -> Emu.<short[]>get("bonuses")[0] > 0);
        for (int i = 0; i < 8 && Emu.num("buttonRowFocused") != 1; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 4, 3000);
        help();
        // Civilization level 0: 60 rows, hull 15; nothing moves before a key.
        assertEquals(60, Emu.num("cellCount"));
        assertEquals(15, Emu.num("bonusTime"));
        int y = Emu.num("cursorY");
        Emu.frames(3);
        assertEquals(y, Emu.num("cursorY"));
        Emu.key(Emu.UP);
        assertEquals(1, Emu.num("routeStarted"));
        ramTheLeftBank(() -> Emu.num("phase") != 4);
        // Lost: runPhase case 4 is back on the map, the goods are reset, "buy lost".
        Emu.waitFor(() -> Emu.num("phase") == 0 && Emu.num("resultFlags") == 0x100, 3000);
        assertArrayEquals(Emu.<short[]>get("defaults"), Emu.<short[]>get("bonuses"));
        assertEquals(gold, Emu.<int[]>get("baseValues")[0]);
    }

    @Test
    public void b_banksAndRocksCostHullAndWhirlpoolsTurnTheShip() {
        synchronized (Engine.class) {
            Engine.screen = Engine.MINIGAMES;
            // One row of four cells: straight banks at both ends.
            Emu.set("rowStride", (byte) 4);
            Emu.set("topRow", (short) 0);
            Emu.set("rightEdgeColumns", new byte[] {3});
            short[] cells = {3, 0, 0, 3};
            Emu.set("cellFlags", cells);
            Emu.set("blockXs", new short[6]);
            Emu.set("blockYs", new short[6]);
            Emu.set("effectCount", (byte) 0);
            Emu.set("bonusTime", (short) 10);
            Emu.set("cursorX", 100);
            Emu.set("direction", (byte) 2);
            Emu.set("hintMode", (byte) 0);
            // Heading up 40 px into the left bank: pushed to 58, one hit.
            assertFalse((Boolean) Emu.call("adjustForCollision", (short) 0, (short) 0, 40, 10, 0, 0, (short) 13, (short) 27, false));
            assertEquals(118, Emu.num("cursorX"));
            assertEquals(9, Emu.num("bonusTime"));
            // Clear of it at 58: nothing.
            assertTrue((Boolean) Emu.call("adjustForCollision", (short) 0, (short) 0, 58, 10, 0, 0, (short) 13, (short) 27, false));
            assertEquals(9, Emu.num("bonusTime"));
            // The right bank lets the box reach 5 px into its cell: 13 px there push back 8.
            Emu.call("adjustForCollision", (short) 0, (short) 3, 0, 10, 0, 0, (short) 13, (short) 27, false);
            assertEquals(110, Emu.num("cursorX"));
            assertEquals(8, Emu.num("bonusTime"));
            // A rock (46x36 at the cell's corner) costs a hull point and is marked as hit.
            cells[1] = 4 | 8;
            Emu.call("applyCellEffect", (short) 0, (short) 1, 10, 10, 0, 0, (short) 13, (short) 27);
            assertEquals(7, Emu.num("bonusTime"));
            assertEquals(3, Emu.num("effectCount"));
            assertTrue((cells[1] & 0x100) != 0);
            // A whirlpool (42x31) up-left of the ship turns it that way (3) and spins it, for free.
            cells[2] = 4;
            Emu.call("applyCellEffect", (short) 0, (short) 2, 40, 20, 0, 0, (short) 13, (short) 27);
            assertEquals(3, Emu.num("direction"));
            assertEquals(4, Emu.num("hintMode") & 0xc);
            assertEquals(2, Emu.num("lastCellIndex"));
            // The sprite spins from the old heading, one step either way.
            assertEquals(1, Math.abs(Emu.num("spinDirection") - 2));
            assertEquals(7, Emu.num("bonusTime"));
            // While it spins no whirlpool turns it again.
            Emu.set("direction", (byte) 0);
            Emu.call("applyCellEffect", (short) 0, (short) 2, 40, 20, 0, 0, (short) 13, (short) 27);
            assertEquals(0, Emu.num("direction"));
        }
    }

    @Test
    public void c_aTradeThatArrivesPaysTheSaleOrTheGoods() {
        synchronized (Engine.class) {
            int[] gold = Emu.get("baseValues");
            int before = gold[0];
            Emu.set("moveType", (short) 3);
            Emu.set("bonusStep", 70);
            for (byte buy = 0; buy <= 1; buy++) {
                Emu.set("phase", 4);
                Emu.set("actionFlag", (byte) 1);
                Emu.set("autoFlag", buy);
                Emu.call("runPhase");
                assertEquals(0, Emu.num("phase"));
                assertEquals(buy == 0 ? 0x20 : 0x80, Emu.num("resultFlags"));
                assertEquals(buy == 0 ? before + 70 : before, Emu.<int[]>get("baseValues")[0]);
            }
        }
    }

    @Test
    public void d_inTheMinigameSailingOffTheTopWinsAndTheBonusOpensTheNextLevel() {
        synchronized (Engine.class) {
            Engine.screen = Engine.MINIGAMES;
            Emu.set("gameMode", (byte) 1);
            Emu.set("level", (short) 0);
            Emu.call("generateLevel");
            int last = Emu.num("cellCount") - 1;
            // The last row is reached; the ship is 2 px below the top, heading up.
            Emu.set("topRow", (short) last);
            Emu.set("currentRow", (short) (last - 2));
            Emu.set("topRowY", -1);
            Emu.set("cursorY", 2);
            Emu.set("routeStarted", (byte) 1);
            int untouched = 0;
            short[] cells = Emu.get("cellFlags");
            cells[cells.length - 1] = 0;
            for (short c : cells) {
                untouched += (c & 0x104) == 4 ? 1 : 0;
            }
            int score = Emu.num("score");
            for (int i = 0; i < 300 && Emu.num("level") == 1; i++) {
                Emu.set("frameDrawn", (byte) 1);
                Emu.call("updateRoute");
                if (i == 0) {
                    assertEquals(1, Emu.num("actionFlag"));
                }
            }
            assertEquals(2, Emu.num("level"));
            assertEquals(score + (untouched + 25) / 2, Emu.num("score"));
            assertEquals(0, Emu.num("roundOver"));
            assertEquals(0, Emu.num("routeStarted"));
            assertEquals(20, Emu.num("bonusTime"));
        }
    }
}
