import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 11: the peace proposal (phase 8) opened by the map's action menu. */
public class DiplomacyTest {

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    static int[] attitudes() {
        return Emu.get("attitudes");
    }

    /** A new game's map -> action menu -> "peace" -> the diplomacy page, its help closed. */
    static void toDiplomacy() throws Exception {
        MapTest.toMap();
        Emu.key(Emu.FIRE);
        synchronized (Engine.class) { // the first rival holds two islands, the player one
            for (int owner : new int[] {16, 16, 8}) {
                MapTest.b("mapCellFlags")[MapTest.firstCell(0, true)] = (byte) owner;
                MapTest.b("crewCounts")[owner / 16]++;
            }
        }
        Emu.keys(Emu.FIRE, Emu.DOWN, Emu.LEFT);
        assertEquals(MapTest.text("tooltip_peace"), Emu.get("message"));
        Emu.key(Emu.FIRE);
        assertEquals(8, Emu.num("phase"));
        Emu.waitFor(() -> Emu.num("messageShown") == 1, 3000);
        assertEquals(MapTest.text("submenu_help5"), Emu.get("helpText"));
        Emu.key(Emu.FIRE);
        assertEquals(2, Emu.num("listedCount")); // both rivals hold their capital
    }

    @Test
    public void aTruceIsPaidEndsTheTurnAndIsCountedDownOnTheMap() throws Exception {
        toDiplomacy();
        int rival = ((byte[]) Emu.get("listedCharacters"))[0];
        int price = ((int[]) Emu.get("allianceCosts"))[rival];
        assertEquals(333, price); // 250 * (their capital * 2 + 2 islands) / (own capital * 2 + 1 island)
        int gold = MapTest.gold()[0];
        Emu.key(Emu.FIRE);
        assertEquals(0, Emu.num("phase"));
        assertEquals(gold - price, MapTest.gold()[0]);
        assertEquals(3, attitudes()[rival]);
        Emu.waitFor(() -> Emu.num("animPhase") == 12, 3000);
        assertEquals(MapTest.text("result_truce"), Emu.get("message"));
        Emu.key(Emu.FIRE); // on with the round
        Emu.waitFor(() -> {
            if (Emu.num("animPhase") == 5 || Emu.num("animPhase") == 7) {
                Emu.key(Emu.FIRE); // the player's own event; a CPU's action at once
            }
            return Emu.num("animPhase") == 0 && Emu.num("currentPlayer") == 0;
        }, 25000);
        assertEquals(2, attitudes()[rival]);
    }

    @Test
    public void anUnaffordableOrAlliedRivalIsRefusedAndBackLeavesTheMenuAsItWas() throws Exception {
        toDiplomacy();
        int rival = ((byte[]) Emu.get("listedCharacters"))[1];
        Emu.key(Emu.RIGHT);
        assertEquals(1, Emu.num("activeTile"));
        MapTest.gold()[0] = 165; // the price is 250 * 2 / 3 = 166
        Emu.key(Emu.FIRE);
        attitudes()[rival] = 2;
        MapTest.gold()[0] = 5000;
        Emu.key(Emu.FIRE);
        assertEquals(8, Emu.num("phase"));
        assertEquals(5000, MapTest.gold()[0]);
        assertEquals(2, attitudes()[rival]);
        Emu.key(Emu.DOWN); // the back button and its tooltip
        assertEquals(5, Emu.num("activeTile"));
        assertEquals(MapTest.text("tooltip_submenu_button_back"), Emu.get("message"));
        Emu.key(Emu.FIRE);
        assertEquals(0, Emu.num("phase"));
        assertEquals(1, Emu.num("animPhase"));
        assertEquals(4, Emu.num("cursorIndex"));
    }

    @Test
    public void attackingAnAllyBreaksThePact() {
        MapTest.toMainMenu();
        synchronized (Engine.class) {
            MapTest.board();
            attitudes()[0] = 2;
            Emu.set("currentCell", ((short[]) Emu.get("capitalCells"))[1]);
            Emu.set("phase", 2);
            Emu.set("moveType", (byte) 7); // fought without the mini-game, and lost
            Emu.set("actionFlag", (byte) 0);
            Emu.call("runPhase");
            assertEquals(-3, attitudes()[0]);
        }
        Emu.set("random", new java.util.Random());
    }
}
