/*
 * Checks the state right after the emulator starts: a 240x320 screen, a layout offset of 30 down,
 * and a first frame that is not one flat colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @Test
    public void theMidletStartsSizedAndShowsTheMainMenu() {
        assertEquals(240, Emu.num("screenWidth"));
        assertEquals(320, Emu.num("screenHeight"));
        // the 240x260 layout is centred: originY = (320 - 260) / 2
        assertEquals(30, Emu.num("originY"));
        int[] argb = new int[240 * 320];
        Emu.screenshot().getRGB(argb, 0, 240, 0, 0, 240, 320);
        int first = argb[0];
        boolean drawn = false;
        // Any pixel that differs from the top-left one proves something was painted.
        for (int p : argb) {
            drawn |= p != first;
        }
        assertTrue("the menu paints something", drawn);
    }
}
