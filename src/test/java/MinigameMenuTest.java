/*
 * Runs in name order: test a starts a campaign, leaves it for the Trade route minigame and loses
 * by ramming the left bank, and test b starts from where a ended. Test a checks that the menu
 * comes back on Trade route with the final score, and that board(), a text snapshot of the
 * campaign's arrays, board mode and cursor cell, is unchanged both then and after Continue. Test b
 * opens each of the four minigames and checks that it runs in mode 1 and has its image loaded. It
 * then pauses and shows the game again, ends the minigame through runPhase, and expects its own
 * menu item back in mode 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 12: the minigames started on their own from the main menu (phases 90-93). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameMenuTest {

    @BeforeClass
    public static void start() {
        Emu.start();
        // frameDelay is static, so the value set here holds for both tests.
        BoardScreen.frameDelay = 40;
    }

    /**
     * Reads Engine's private static selected, the highlighted menu item, by reflection.
     */
    static int selected() throws Exception {
        Field f = Engine.class.getDeclaredField("selected");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** The campaign's board and purse. */
    static String board() {
        // One line per field, printed according to the array's type: int[] or short[], and any
        // other type is cast to byte[].
        StringBuilder b = new StringBuilder();
        for (String f : new String[] {"baseValues", "levels", "mapCellFlags", "cellTypes", "capitalCells", "bonuses"}) {
            Object a = Emu.get(f);
            b.append(f).append(a instanceof int[] ? java.util.Arrays.toString((int[]) a)
                    : a instanceof short[] ? java.util.Arrays.toString((short[]) a)
                    : java.util.Arrays.toString((byte[]) a)).append('\n');
        }
        return b.append("boardMode ").append(Emu.num("boardMode")).append(" cell ").append(Emu.num("currentCell")).toString();
    }

    @Test
    public void a_aMinigameLostReturnsToItsMenuItemWithTheScoreAndTheCampaignStays() throws Exception {
        // A campaign: New game, first board, the video skipped, the first leader, its map.
        Emu.newCampaign();
        RouteTest.help();
        String campaign = board();
        // Out to the menu (Continue, New game, Minigames ...), then Trade route.
        Emu.key(Emu.SOFT_LEFT);
        // Down, Down, Fire opens Minigames below Continue and New game; Down, Down, Fire then
        // picks the third entry, Trade route.
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.GAME && Emu.num("phase") == 91, 3000);
        assertEquals(1, Emu.num("gameMode"));
        Emu.key(Emu.UP);
        // A one-element array lets the lambda store a value, since captured locals must be
        // effectively final.
        int[] total = new int[1];
        RouteTest.ramTheLeftBank(() -> {
            synchronized (Engine.class) {
                // Score plus pending bonus is read on every check, so total keeps the value seen
                // when roundOver turned 1.
                total[0] = Emu.num("score") + Emu.num("pendingBonus");
                return Emu.num("roundOver") == 1;
            }
        });
        Emu.waitFor(() -> Engine.screen == Engine.MINIGAMES, 10000);
        assertEquals("Trade route is selected", 2, selected());
        assertEquals(total[0], Emu.num("score"));
        assertEquals(0, Emu.num("gameMode"));
        assertEquals(campaign, board());
        // Back, Continue: the campaign's map.
        Emu.keys(Emu.SOFT_RIGHT, Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.GAME && Emu.num("phase") == 0, 3000);
        assertEquals(campaign, board());
        assertEquals(total[0], Emu.num("score"));
    }

    @Test
    public void b_eachMinigameStartsInModeOneKeepsItAfterAPauseAndEndsOnItsItem() throws Exception {
        // Relies on test a having ended on the campaign map; soft left goes back to the main menu.
        Emu.key(Emu.SOFT_LEFT);
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MINIGAMES, 3000);
        // Menu order: Attack 92, Defend 93, Trade route 91, Build 90; an image each scene loads.
        int[] scenes = {92, 93, 91, 90};
        String[] images = {"conquerImage", "conquerImage", "groundImage", "trianglesImage"};
        for (int item = 0; item < 4; item++) {
            // Down is pressed until the wanted item is highlighted.
            while (selected() != item) {
                Emu.key(Emu.DOWN);
            }
            Emu.key(Emu.FIRE);
            int scene = scenes[item];
            String image = images[item];
            Emu.waitFor(() -> Engine.screen == Engine.GAME && Emu.num("phase") == scene, 3000);
            assertEquals(1, Emu.num("gameMode"));
            assertNotNull(Emu.get(image));
            // pauseApp leaves the scene (gameMode 0); showing it again loads it in mode 1.
            Engine.pause();
            Engine.shown();
            Emu.waitFor(() -> Emu.num("gameMode") == 1 && Emu.get(image) != null, 3000);
            // The end as runPhase gives it.
            synchronized (Engine.class) {
                // runPhase is called under the lock, and the asserts below expect the minigame to
                // have ended and the minigame menu to be back by the time it returns.
                Emu.call("runPhase");
            }
            assertEquals(Engine.MINIGAMES, Engine.screen);
            assertEquals(item, selected());
            assertEquals(0, Emu.num("gameMode"));
        }
    }
}
