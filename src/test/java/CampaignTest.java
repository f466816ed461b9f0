/*
 * Checks how a new game is built: the board mode from the New game screen, the intro video, the
 * leader choice in phase 7, and the first map. It also checks that the video's right soft key
 * returns to the menu and that each board mode produces its board. Each test starts from the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5: New game -> board mode -> intro video -> leader choice (phase 7) -> first map. */
public class CampaignTest {

    /**
     * Launches the emulator once and waits for the main menu.
     */
    @BeforeClass
    public static void start() {
        Emu.start();
    }

    /** Each test starts in the main menu. */
    @Before
    public void toMainMenu() {
        // Leaves any screen that an earlier test left open.
        Emu.toMainMenu();
    }

    /**
     * The Displayable now on the MIDlet's display, used to tell the video canvas from the game
     * canvas.
     */
    static Object current() {
        return Display.getDisplay(GameState.midlet).getCurrent();
    }




    @Test
    public void newGameLeadsThroughTheVideoAndTheLeaderChoiceToTheMapOfTheMode() throws Exception {
        Emu.pick("NEW");
        Emu.waitFor(() -> Engine.screen == Engine.NEW_GAME, 3000);
        // The third board mode: 3x6 islands, 3 opponents.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> current() instanceof VideoPlayerCanvas, 5000);
        assertEquals(2, Emu.num("boardMode"));
        Emu.frames(2);
        // Fire skips the video. The character images must be loaded while phase 7 shows.
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 7 && current() instanceof GameCanvas, 5000);
        assertNotNull("phase 7 shows with its images", Emu.get("characterImages"));
        Emu.key(Emu.RIGHT);
        // Right moves the choice to leader 1. The gold, capital strength and reserve are read
        // before Fire, so the map can be checked against them.
        Emu.waitFor(() -> Emu.num("currentPlayer") == 1, 2000);
        // What the choice shows for leader 1: gold, capital strength, reserve.
        short gold = Emu.<short[]>get("leaderStartGold")[1];
        short capital = Emu.<short[]>get("leaderStartStrength")[1];
        short reserve = Emu.<short[]>get("leaderStartReserve")[1];
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 0, 5000);
        // Leaving phase 7 sets characterImages to null.
        assertNull("phase 7 released its images", Emu.get("characterImages"));

        byte[] types = Emu.get("cellTypes");
        byte[] owners = Emu.get("mapCellFlags");
        short[] capitals = Emu.get("capitalCells");
        byte[] leaders = Emu.get("playerLeaders");
        // The player's capital cell has type 5, owner bits 0x78 equal to 8 and a level equal to
        // the leader's strength.
        assertEquals(18, types.length);
        assertEquals(3, Emu.num("playerCount"));
        assertEquals(1, leaders[0]);
        assertEquals(5, types[capitals[0]]);
        assertEquals(8, owners[capitals[0]] & 0x78);
        assertEquals(capital, Emu.<short[]>get("levels")[capitals[0]]);
        assertEquals(gold, Emu.<int[]>get("baseValues")[0]);
        assertEquals(reserve, Emu.num("reserve"));
        // Each opponent adds its leader's bit. Without leader 1 this gives 1 + 4 + 8 = 0xD.
        int others = 0;
        for (int i = 1; i <= 3; i++) {
            others |= 1 << leaders[i];
        }
        assertEquals("the opponents are the other three leaders", 0xD, others);
    }

    @Test
    public void theRightSoftKeyOnTheVideoLeavesToTheMenu() throws Exception {
        Emu.pick("NEW");
        Emu.waitFor(() -> Engine.screen == Engine.NEW_GAME, 3000);
        Emu.pick("BOARD0");
        Emu.waitFor(() -> current() instanceof VideoPlayerCanvas, 5000);
        Emu.frames(2);
        // The soft key leaves the video before its scene is applied: phase stays 9, running is 0,
        // and the game canvas is current again.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 5000);
        assertEquals(0, GameState.running);
        assertTrue(current() instanceof GameCanvas);
        assertEquals("the scene was not applied", 9, Emu.num("phase"));
    }

    @Test
    public void theThreeBoardModesGiveTheirBoards() {
        // boardMode -> cells, opponents, land cells
        int[][] modes = { { 24, 2, 18 }, { 24, 3, 15 }, { 18, 3, 13 } };
        // For each mode, updateGame, initLeaderChoice and initLevel are called in that order under
        // the lock. Land is every cell whose type is not 6, and there is one capital (type 5) per
        // side: the player plus the opponents.
        synchronized (Engine.class) {
            for (int m = 0; m < 3; m++) {
                Emu.call("updateGame", m);
                assertEquals(m, Emu.num("boardMode"));
                Emu.call("initLeaderChoice");
                Emu.call("initLevel");
                byte[] types = Emu.get("cellTypes");
                int land = 0;
                int capitals = 0;
                for (byte t : types) {
                    land += t != 6 ? 1 : 0;
                    capitals += t == 5 ? 1 : 0;
                }
                assertEquals("cells of mode " + m, modes[m][0], types.length);
                assertEquals("opponents of mode " + m, modes[m][1], Emu.num("playerCount"));
                assertEquals("land of mode " + m, modes[m][2], land);
                assertEquals("one capital a side in mode " + m, modes[m][1] + 1, capitals);
            }
        }
    }
}
