/*
 * Drives the map's action dialogs with simulated keys and checks the game fields they change.
 * toMap walks from the main menu into a new game's idle map, button opens the action menu and runs
 * an entry, and goTo moves the cursor to a cell. key and hold end with sync, so each assertion
 * reads state only after the event thread has handled the keys. The two tests that call enterState
 * set their fields and make the call under the Engine class lock.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEMutableImage;

/** The phase-5 action dialogs, opened from the map's action menu. */
public class SubmenuTest {

    @BeforeClass
    public static void start() { Emu.start(); }

    /** Main menu -> New game -> first board -> video -> leader -> the idle map. */
    static void toMap() throws Exception {
        // A game that is still running is left with the left soft key, and then the wait for the
        // main menu lasts up to 5 s.
        if (Engine.screen == Engine.GAME) key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 5000);
        Field items = Engine.class.getDeclaredField("items");
        items.setAccessible(true);
        if (((int[]) items.get(null))[0] == 0) key(Emu.DOWN); // past "Continue"
        key(Emu.FIRE, Emu.FIRE);
        // Every wait has a limit: up to 5 s for each phase change, and up to 20 s for phase 0 with
        // its first message shown, which one more Fire then closes.
        Emu.waitFor(() -> Emu.num("phase") == 9, 5000);
        Emu.frames(3);
        key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 7, 5000);
        key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 0 && Emu.num("messageShown") == 1, 20000);
        key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("animPhase") == 0 && Emu.num("scrollDirection") == 0, 5000);
    }

    static void closeHelp() throws Exception {
        // Waits up to 3 s for pending help to appear, then dismisses a shown message with Fire;
        // when nothing is pending or shown, no key is sent.
        if (Emu.num("helpPending") == 1) Emu.waitFor(() -> Emu.num("messageShown") == 1, 3000);
        if (Emu.num("messageShown") == 1) key(Emu.FIRE);
    }

    /** Opens the action menu and runs button n (0 build ... 6 civilisation). */
    static void button(int n) throws Exception {
        // Fire opens the menu only when animPhase is 0. Entries sit in rows of four, so n / 4 is
        // the row: for n = 6, the cursor goes down once if it is on row 0, then right at most four
        // times until cursorIndex is 6.
        if (Emu.num("animPhase") == 0) key(Emu.FIRE);
        if (Emu.num("cursorIndex") / 4 != n / 4) key(Emu.DOWN);
        for (int k = 0; k < 4 && Emu.num("cursorIndex") != n; k++) key(Emu.RIGHT);
        key(Emu.FIRE);
    }

    /** Presses and releases a key and returns once the event thread has handled it. */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            // Every code is pressed and released before the single sync, so several keys are
            // queued and then waited for once.
            Emu.display().keyPressed(code);
            Emu.display().keyReleased(code);
        }
        sync();
    }

    static void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the latch release behind the events already on the display's queue.
        // The wait gives up after 5 s without failing, so a thread that never reaches it shows up
        // in the next assertion instead.
        Display.getDisplay(GameState.midlet).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    static void hold(int code, int frames) throws Exception {
        // Unlike key, this keeps the key down for the given number of frames, so the game sees it
        // held across them, as the army move and the sliders in these tests need.
        Emu.display().keyPressed(code);
        Emu.frames(frames);
        Emu.display().keyReleased(code);
        sync();
    }

    static void goTo(int cell) throws Exception {
        int cols = Emu.num("gridCols");
        for (int k = 0; k < 20 && Emu.num("currentCell") != cell; k++) {
            int c = Emu.num("currentCell");
            // Rows come from cell / cols: with 6 columns, going from cell 2 to cell 9 first steps
            // down to 8, since the rows differ, then right to 9. At most 20 steps are tried before
            // the final check.
            hold(cell / cols != c / cols ? (cell < c ? Emu.UP : Emu.DOWN) : cell < c ? Emu.LEFT : Emu.RIGHT, 1);
            Emu.waitFor(() -> Emu.num("scrollDirection") == 0, 3000);
        }
        assertEquals(cell, Emu.num("currentCell"));
    }

    static short level(int cell) { return ((short[]) Emu.get("levels"))[cell]; }

    static int gold() { return ((int[]) Emu.get("baseValues"))[0]; }

    /** The screen as the player sees it: the frames as painted, not a forced full one. */
    static BufferedImage screen() throws Exception {
        // Reads the emulator's private display image through reflection and copies it into a
        // 240x320 RGB image, so the pixels are the ones last painted; nothing is repainted for the
        // check.
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext c = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        b.getGraphics().drawImage(((J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage(), 0, 0, null);
        return b;
    }

    @Test
    public void occupyingAnIslandBuildingAFortAndMovingArmyThere() throws Exception {
        toMap();
        byte[] flags = Emu.get("mapCellFlags");
        byte[] types = Emu.get("cellTypes");
        int capital = ((short[]) Emu.get("capitalCells"))[0];
        int free = 0;
        while (flags[free] != 0 || types[free] == 6 || types[free] == 5) free++;
        goTo(free);
        button(1);
        closeHelp();
        assertEquals(9, Emu.num("menuState"));
        int gold = gold();
        int fortPrice = Emu.num("fortCost");
        key(Emu.RIGHT, Emu.FIRE); // the fort
        closeHelp();
        assertEquals(11, Emu.num("menuState"));
        key(Emu.FIRE); // automatic: paid and built at once
        closeHelp();
        assertEquals(0, Emu.num("menuState"));
        assertEquals(gold - fortPrice, gold());
        assertEquals(2, flags[free] & 2);
        // Holding Right moves units from the capital to the new cell, so the sum of the two levels
        // stays the same while the new cell reaches at least 3.
        int army = level(capital) + level(free);
        hold(Emu.RIGHT, 3); // held: one unit a tick from the capital
        assertTrue(level(free) >= 3);
        assertEquals(army, level(capital) + level(free));
        short moved = level(free);
        key(Emu.DOWN, Emu.FIRE); // down to OK, confirm
        assertEquals(0, Emu.num("phase"));
        assertEquals(moved, level(free));
    }

    @Test
    public void recruitingIsRefundedOnCancelAndPaidOnConfirm() throws Exception {
        toMap();
        int cell = Emu.num("currentCell");
        short army = level(cell);
        int reserve = Emu.num("reserve");
        int gold = gold();
        button(2);
        assertEquals("help on first entry", 1, Emu.num("helpPending"));
        closeHelp();
        hold(Emu.RIGHT, 2);
        key(Emu.DOWN);
        hold(Emu.RIGHT, 1);
        int bought = level(cell) - army;
        assertTrue(bought >= 2 && Emu.num("reserve") > reserve);
        // Units cost costScale each and reserve units cost reservePrice each: with 3 units at 10
        // and 2 reserve at 5, gold falls by 40.
        assertEquals(gold - bought * Emu.num("costScale") - (Emu.num("reserve") - reserve) * Emu.num("reservePrice"), gold());
        key(Emu.UP, Emu.UP, Emu.FIRE); // up past the first row to cancel
        assertEquals(0, Emu.num("phase"));
        assertEquals(army + "/" + reserve + "/" + gold, level(cell) + "/" + Emu.num("reserve") + "/" + gold());

        key(Emu.FIRE); // the action menu is still on "rearm"
        // No help is pending on the second entry, so no closeHelp is needed before the slider.
        assertEquals("help only once", 0, Emu.num("helpPending"));
        hold(Emu.RIGHT, 1);
        bought = level(cell) - army;
        key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertEquals(0, Emu.num("phase"));
        assertEquals(gold - bought * Emu.num("costScale"), gold());
        assertTrue(bought > 0);
    }

    @Test
    public void buyingResourcesAutomatically() throws Exception {
        toMap();
        int gold = gold();
        button(3);
        closeHelp();
        key(Emu.DOWN, Emu.FIRE); // the buy row
        closeHelp();
        key(Emu.FIRE); // automatic
        closeHelp();
        assertEquals(3, Emu.num("menuState"));
        hold(Emu.RIGHT, 2);
        short bought = ((short[]) Emu.get("bonuses"))[0];
        int total = Emu.num("bonusStep");
        assertTrue(bought >= 2);
        // The running total in bonusStep is the bought amount times the first buy price, and that
        // total is what confirming takes from gold.
        assertEquals(bought * ((short[]) Emu.get("buyPrices"))[0], total);
        key(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertEquals(0, Emu.num("phase"));
        assertEquals(gold - total, gold());
        assertEquals(bought, ((short[]) Emu.get("bonuses"))[0]);
    }

    @Test
    public void raisingTheCivilizationLevelShowsOkAndNoSlider() throws Exception {
        toMap();
        short[] costs = Emu.get("costs");
        // The first two resources get 5 above their costs and the rest exactly their costs. After
        // the raise, the first holds 5 again and the unit price has grown.
        Emu.set("bonuses", new short[] {(short) (costs[0] + 5), (short) (costs[1] + 5), costs[2], costs[3], costs[4]});
        int unitPrice = Emu.num("costScale");
        button(6);
        closeHelp();
        assertEquals(6, Emu.num("menuState"));
        Emu.frames(3);
        BufferedImage s = screen();
        assertNotEquals("the OK button is drawn", s.getRGB(10, 262), s.getRGB(199, 262));
        assertEquals("no slider over the first resource row", s.getRGB(10, 103), s.getRGB(119, 103));
        key(Emu.FIRE); // the OK button has the focus from the start
        assertEquals(0, Emu.num("phase"));
        assertEquals(1, ((byte[]) Emu.get("civLevels"))[0]);
        assertEquals(5, ((short[]) Emu.get("bonuses"))[0]);
        assertTrue(Emu.num("costScale") > unitPrice);
    }

    @Test
    public void theTradeShareFollowsThePercentUpAndDown() throws Exception {
        toMap();
        synchronized (Engine.class) {
            Emu.set("minigameType", (byte) 4);
            Emu.set("autoFlag", (byte) 1);
            Emu.set("balance", 250); // the trade's coinTotal
            ((int[]) Emu.get("baseValues"))[0] = 99999;
            Emu.call("enterState", (short) 7);
        }
        closeHelp();
        assertEquals(1, Emu.num("focusRow"));
        hold(Emu.RIGHT, 1);
        int up = Emu.num("percent");
        assertTrue(up > 0);
        // The balance follows the percent with integer division: at 10 percent, 250 becomes 250 +
        // 2500 / 100 = 275. Moving left recomputes it from 250, not from the raised value.
        assertEquals(250 + 250 * up / 100, Emu.num("balance"));
        hold(Emu.LEFT, 1);
        assertEquals(250 + 250 * Emu.num("percent") / 100, Emu.num("balance"));
    }

    @Test
    public void manualChoicesStartTheMinigamesAndLevelFourWins() throws Exception {
        toMap();
        for (int type = 1; type <= 4; type++) {
            synchronized (Engine.class) {
                Emu.set("minigameType", (byte) type);
                Emu.set("switchFlag", (byte) 1);
                Emu.set("moveType", (short) 2);
                Emu.set("bonusValue", (short) 3); // the attack force from state 8
                Emu.set("attackStrength", (short) 5); // a CPU attack's force
                Emu.call("enterState", (short) 11);
            }
            closeHelp();
            key(Emu.RIGHT, Emu.FIRE); // manual
            // Type 4 first opens the same menuState 3 dialog as the buying test, which is
            // confirmed after one step right; every type then ends with phase equal to its type.
            if (type == 4) {
                closeHelp();
                assertEquals(3, Emu.num("menuState"));
                hold(Emu.RIGHT, 1);
                key(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
            }
            assertEquals(type, Emu.num("phase"));
        }
        synchronized (Engine.class) {
            ((byte[]) Emu.get("civLevels"))[0] = 3;
            Emu.set("bonuses", new short[] {999, 999, 999, 999, 999});
            Emu.call("enterState", (short) 6);
        }
        closeHelp();
        key(Emu.FIRE);
        assertEquals(9, Emu.num("phase"));
        Emu.frames(3);
        key(Emu.FIRE); // the video
        Emu.waitFor(() -> Emu.num("menuState") == 14 && Emu.num("phase") == 5, 5000);
        int score = Emu.num("score");
        key(Emu.FIRE);
        assertTrue(Emu.num("score") > score);
        key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 5000);
    }
}
