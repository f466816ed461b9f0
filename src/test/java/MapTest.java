/*
 * Tests the campaign map, either by key presses through the emulator or by writing Engine fields
 * and calling its private methods through Emu. Tests that change state directly hold the Engine
 * class lock while they do it. toMainMenu and toMap bring the game to a known screen. board()
 * builds an off-screen board with a Random stub that freeDraws replaces after each test. b, gold
 * and set are shorthands for reading byte arrays, reading the gold array and writing byte fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 6: the campaign map (phase 0): browsing, the action menu, a whole round, events, CPU turns. */
public class MapTest {

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @After
    public void freeDraws() {
        // board() installs a Random whose nextInt() always returns 0; a fresh Random after each
        // test keeps later tests from drawing under that stub.
        Emu.set("random", new Random());
    }

    static String text(String key) {
        return TextResources.getString(key);
    }

    static byte[] b(String name) {
        return Emu.get(name);
    }

    static int[] gold() {
        return Emu.get("baseValues");
    }

    static void set(String field, int value) {
        // The int is cast to byte, so values above 127 wrap to negative ones.
        Emu.set(field, (byte) value);
    }

    static void toMainMenu() {
        // Soft left leaves the game screen for the menu; from any other screen this only waits,
        // and it fails after 5 seconds if the menu does not come up.
        if (Engine.screen == Engine.GAME) {
            Emu.key(Emu.SOFT_LEFT);
        }
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 5000);
    }

    /** Main menu -> New game -> board 0 -> video (Fire) -> leader (Fire) -> map, the first tutorial open. */
    static void toMap() throws Exception {
        toMainMenu();
        Field items = Engine.class.getDeclaredField("items");
        items.setAccessible(true);
        // The menu's item list is private and static, so it is read by reflection. A first item of
        // 0 is the Continue entry, so Down is pressed once, and the two Fire presses then pick New
        // game and board 0.
        if (((int[]) items.get(null))[0] == 0) {
            Emu.key(Emu.DOWN); // past "Continue"
        }
        Emu.keys(Emu.FIRE, Emu.FIRE);
        Emu.waitFor(() -> Emu.display().getCurrent() instanceof VideoPlayerCanvas, 5000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 7, 5000);
        Emu.key(Emu.FIRE);
        // The map counts as ready once the animation phase is back to 0 and the first help box is
        // showing.
        Emu.waitFor(() -> Emu.num("animPhase") == 0 && Emu.num("messageShown") == 1, 5000);
    }

    /** A board of mode 0 (off screen; hold the lock) whose later draws are all 0. */
    static void board() {
        // boardMode is written between the two calls, after initLeaderChoice and before initLevel,
        // which builds the board.
        Emu.call("initLeaderChoice");
        set("boardMode", 0);
        Emu.call("initLevel");
        // Only the no-argument nextInt() is overridden; other Random methods such as nextInt(int)
        // keep drawing normally.
        Emu.set("random", new Random() {
            @Override
            public int nextInt() {
                return 0;
            }
        });
    }

    /**
     * Scans from cell 0 for the first cell whose flags byte equals flags exactly; with land true
     * it also skips cells of type above 4. A matching cell must exist, or the index runs off the
     * array.
     */
    static int firstCell(int flags, boolean land) {
        int i = 0;
        // && binds tighter than ||: the scan goes on while the flags differ or, for land, the type
        // is over 4. Example: flags 0 with land true stops on a cell with flags 0 and type 3.
        while (b("mapCellFlags")[i] != flags || land && b("cellTypes")[i] > 4) {
            i++;
        }
        return i;
    }

    @Test
    public void nextRoundLetsEveryCpuActAndGivesTheTurnBack() throws Exception {
        toMap();
        assertEquals(text("tutorial1"), Emu.get("helpText"));
        Emu.key(Emu.FIRE); // closes it
        int turn = Emu.num("turnCount");
        // Fire, Down and two Rights move the cursor onto the button whose tooltip is the
        // next-round text.
        Emu.keys(Emu.FIRE, Emu.DOWN, Emu.RIGHT, Emu.RIGHT);
        assertEquals(text("tooltip_next_round"), Emu.get("message"));
        Emu.key(Emu.FIRE);
        Set<String> tickers = new HashSet<>();
        long end = System.currentTimeMillis() + 20000;
        // Loops until animation is idle and the turn is back with player 0, failing after 20
        // seconds; each pass also checks the game stays in map phase 0.
        while (Emu.num("animPhase") != 0 || Emu.num("currentPlayer") != 0) {
            assertTrue("the round ends", System.currentTimeMillis() < end);
            assertEquals(0, Emu.num("phase"));
            int a = Emu.num("animPhase");
            // animPhase and message are read together under the lock, so each ticker is stored
            // with the player that was acting when it showed.
            synchronized (Engine.class) {
                if (Emu.num("animPhase") == 7) {
                    tickers.add(Emu.num("currentPlayer") + " " + Emu.get("message"));
                }
            }
            if (a == 5 || a == 7) {
                Emu.key(Emu.FIRE); // settles the player's event, hurries a CPU action
            } else {
                Emu.frames(1);
            }
        }
        byte[] n = b("playerLeaders");
        // The set must hold exactly one ticker each for players 1 and 2, named after their leader
        // ids; repeated sightings of the same ticker collapse in the HashSet.
        assertEquals(new HashSet<>(Arrays.asList("1 " + text("cpu_name" + n[1]), "2 " + text("cpu_name" + n[2]))), tickers);
        assertEquals(turn + 1, Emu.num("turnCount"));
        Emu.waitFor(() -> Emu.num("messageShown") == 1, 3000);
        assertEquals(text("tutorial2"), Emu.get("helpText"));
    }

    @Test
    public void theCursorScrollsTheWorldMapOpensAndClosesAndTheCheatCodeFills() throws Exception {
        toMap();
        Emu.key(Emu.FIRE);
        int cell = Emu.num("currentCell");
        int key = (Emu.num("edgeMask") & 8) != 0 ? Emu.RIGHT : Emu.LEFT;
        Emu.display().keyPressed(key); // held until the cursor moves
        Emu.waitFor(() -> Emu.num("currentCell") != cell, 2000);
        Emu.display().keyReleased(key);
        // One step right is the next cell index and one step left the previous one.
        assertEquals(cell + (key == Emu.RIGHT ? 1 : -1), Emu.num("currentCell"));
        // Scrolling has ended when scrollDirection is back to 0, and by then scrollX must equal
        // its target.
        Emu.waitFor(() -> Emu.num("scrollDirection") == 0, 3000);
        assertEquals(Emu.num("scrollTargetX"), Emu.num("scrollX"));
        Emu.keys(Emu.FIRE, Emu.DOWN);
        assertEquals(text("tooltip_world_map"), Emu.get("message"));
        Emu.key(Emu.FIRE);
        assertEquals(2, Emu.num("animPhase"));
        int at = Emu.num("currentCell");
        Emu.key(Emu.DOWN); // 6 rows of 4, wrapping
        // Moving down adds 4 and wraps from the bottom row to the top: cell 21 goes to 1, cell 5
        // to 9.
        assertEquals(at > 19 ? at - 20 : at + 4, Emu.num("currentCell"));
        Emu.key(Emu.FIRE);
        assertEquals(0, Emu.num("animPhase"));
        assertEquals(Emu.num("scrollTargetY"), Emu.num("scrollY"));
        Emu.keys(56, 50, 51, 55, 55, 56, 56, 54, 51, 51, 54); // the cheat code
        assertEquals(99999, gold()[0]);
        assertEquals("[999, 999, 999, 999, 999]", Arrays.toString((short[]) Emu.get("bonuses")));
    }

    @Test
    public void theActionMenuOpensTheSubmenuOfEachButton() throws Exception {
        toMap();
        Emu.key(Emu.FIRE);
        // The first free land cell gets the cursor, with the scroll updated under the lock so the
        // next keys act on that cell.
        int free = firstCell(0, true);
        synchronized (Engine.class) {
            Emu.set("currentCell", (short) free);
            Emu.call("updateScroll");
        }
        Emu.key(Emu.FIRE);
        assertEquals(text("tooltip_occupy"), Emu.get("message"));
        Emu.key(Emu.FIRE);
        assertEquals(9, Emu.num("menuState"));
        // Occupying gave the free cell flags 8.
        assertEquals(8, b("mapCellFlags")[free]);
        // {cell, button, phase, submenu}
        int r1 = firstCell(16 | 2, false);
        // Each row is {cell, button, expected phase, expected menuState}; -1 means no submenu is
        // open. Button 1 is also tried on r1, the first cell with flags exactly 16|2, where it
        // opens submenu 8 instead of 0.
        int[][] runs = {{free, 0, 5, 10}, {free, 1, 5, 0}, {free, 2, 5, 1}, {free, 3, 5, 2}, {free, 6, 5, 6},
            {r1, 1, 5, 8}, {free, 4, 8, -1}, {free, 7, 0, -1}};
        synchronized (Engine.class) {
            // The free cell is made the player's (8|2) for every run.
            b("mapCellFlags")[free] = 8 | 2;
            for (int[] r : runs) {
                set("messageShown", 0); // no submenu help in the way
                // Each run resets phase, animation, menu and cursor before pressing the button, so
                // no run depends on the one before.
                Emu.set("phase", 0);
                set("animPhase", 0);
                Emu.set("menuState", (short) -1);
                Emu.set("currentCell", (short) r[0]);
                Emu.call("updateScroll");
                set("animPhase", 1);
                set("cursorIndex", r[1]);
                // Fire goes straight to handleMapKey with animPhase 1 and the button index set,
                // without going through the display.
                Emu.call("handleMapKey", Emu.FIRE);
                // Phase and menuState are compared as one string, so a failure shows both values
                // for that button.
                assertEquals("button " + r[1], r[2] + " " + r[3], Emu.num("phase") + " " + Emu.num("menuState"));
            }
            // The last run, button 7, leaves animPhase at 3.
            assertEquals(3, Emu.num("animPhase")); // the panel slides out
            // The images are reloaded because the button actions freed them.
            Emu.call("loadMapImages"); // the buttons released them
        }
    }

    @Test
    public void eventsSayWhatTheyDoAndDoIt() {
        toMainMenu();
        // The index of each key is its mapActionType, from 0 for treasure to 12 for
        // overproduction.
        String[] keys = {"treasure", "queen", "prosperity", "natives", "volunteers", "starvation", "pirates", "storm",
            "earthquake", "volcano", "mutiny", "inferno", "overproduction"};
        synchronized (Engine.class) {
            board();
            for (int k = 0; k < keys.length; k++) {
                set("mapActionType", k);
                Emu.call("showEventMessage");
                assertEquals(text("event_" + keys[k]), Emu.get("message"));
            }
            int cell = firstCell(0, true);
            // The cell is owned with flags 8|4 and player 0 gets one crew, so the effects below
            // have something to act on.
            b("mapCellFlags")[cell] = 8 | 4;
            b("crewCounts")[0] = 1;
            Emu.set("currentCell", (short) cell);
            int g = gold()[0];
            int reserve = Emu.num("reserve");
            for (int k : new int[] {0, 4, 7, 8}) { // treasure, volunteers, storm, earthquake
                set("mapActionType", k);
                Emu.call("applyActionEffects");
            }
            assertEquals(g + 500, gold()[0]);
            assertEquals(reserve - 1, Emu.num("reserve"));
            // Level, flags and crew are added, and their sum must be 0 after the storm and
            // earthquake.
            assertEquals(0, ((short[]) Emu.get("levels"))[cell] + b("mapCellFlags")[cell] + b("crewCounts")[0]);
        }
    }

    @Test
    public void noStormIsDrawnWithoutAReserve() {
        toMainMenu();
        synchronized (Engine.class) {
            board();
            byte[] f = b("mapCellFlags");
            // Every owned cell keeps only bit 8, so the other bits that were set are cleared.
            for (int i = 0; i < f.length; i++) {
                if ((f[i] & 8) != 0) {
                    f[i] = 8; // no pirate spot, no fleet
                }
            }
            f[firstCell(0, true)] = 8;
            b("crewCounts")[0] = 1;
            Emu.set("reserve", (short) 0);
            // A seeded Random makes the 1000 draws repeatable; with reserve 0, more than 50 must
            // trigger an event and none may be a storm (7).
            Emu.set("random", new Random(7));
            int events = 0;
            for (int n = 0; n < 1000; n++) {
                if ((byte) Emu.call("triggerRandomEvent") == 1) {
                    events++;
                    assertTrue("event " + Emu.num("mapActionType"), Emu.num("mapActionType") != 7);
                }
            }
            assertTrue(events > 50);
        }
    }

    @Test
    public void aCpuAttacksOnlyWhereItsStandingAllows() {
        toMainMenu();
        synchronized (Engine.class) {
            board();
            byte[] f = b("mapCellFlags");
            for (int i = 0; i < f.length; i++) {
                // Every free cell not of type 6 becomes the player's 8|2.
                if (f[i] == 0 && b("cellTypes")[i] != 6) {
                    f[i] = 8 | 2; // no free island left: all the player's
                }
            }
            int[] attitudes = Emu.get("attitudes");
            attitudes[0] = -2; // a grudge: the player only
            Emu.call("cpuTurn");
            // cpuTurn moved play on to player 1.
            assertEquals(1, Emu.num("currentPlayer"));
            assertEquals(4, Emu.num("mapActionType"));
            assertEquals(text("cpu_attack"), Emu.get("message"));
            // The attacked cell has bit 8, so it is the player's.
            assertEquals(8, f[Emu.num("currentCell")] & 8);
            attitudes[0] = 3; // a pact: never the player
            set("currentPlayer", 0);
            Emu.call("cpuTurn");
            assertEquals(3, Emu.num("mapActionType"));
            // This time the action is 3, and the target cell's flags end exactly 32|2.
            assertEquals(32 | 2, f[Emu.num("currentCell")]);
        }
    }

    @Test
    public void resourcesSettleIntoGoldAndGoods() {
        toMainMenu();
        synchronized (Engine.class) {
            board();
            int cell = firstCell(0, true);
            int type = b("cellTypes")[cell];
            b("mapCellFlags")[cell] = 8 | 4; // a production island
            ((short[]) Emu.get("bonuses"))[type] = 998;
            int g = gold()[0];
            Emu.call("settleResources");
            // Player 0's gold rises by exactly limit plus landYield.
            assertEquals(g + Emu.num("limit") + Emu.num("landYield"), gold()[0]);
            assertEquals(999, ((short[]) Emu.get("bonuses"))[type]);
            set("currentPlayer", 1);
            gold()[1] = -1000;
            ((int[]) Emu.get("attitudes"))[0] = -2;
            // Tracing the inline note: -1000 + 100 = -900, + 400 = -500, + 1000 = 500.
            Emu.call("settleResources"); // in debt: -1000 + 100, 4 * 100 more, a grudge 2 * 500 more
            assertEquals(500, gold()[1]);
        }
    }
}
