/*
 * Checks how KeyMap turns key codes into a mask of held keys: each press returns the mask with the
 * key's bits set, and each release returns it with them cleared.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class KeyMapTest {

    @Before
    public void setUp() {
        // pressedKeys is static and outlives each test, so it is zeroed first; bits left held by
        // an earlier test would otherwise show in every mask.
        KeyMap.pressedKeys = 0;
    }

    @Test
    public void digitThatIsADirectionSetsTwoBitsAndReleaseClearsBoth() {
        // '5' is digit bit 10 and fire bit 4; '4' is digit bit 9 and left bit 2
        assertEquals((1 << 10) | (1 << 4), KeyMap.pressKey(Canvas.KEY_NUM5));
        assertEquals((1 << 10) | (1 << 4) | (1 << 9) | (1 << 2), KeyMap.pressKey(Canvas.KEY_NUM4));
        assertEquals((1 << 9) | (1 << 2), KeyMap.releaseKey(Canvas.KEY_NUM5));
        assertEquals(0, KeyMap.releaseKey(Canvas.KEY_NUM4));
        // With 4 at bit 9 and 5 at bit 10, 7 sets just its digit bit 12 and no direction bit.
        assertEquals(1 << 12, KeyMap.pressKey(Canvas.KEY_NUM7));
    }

    @Test
    public void softKeysSetTheirOwnBits() {
        int left = KeyMap.getSoftKeyLeft();
        int right = KeyMap.getSoftKeyRight();
        assertEquals(1 << 17, KeyMap.pressKey(left));
        assertEquals((1 << 17) | (1 << 18), KeyMap.pressKey(right));
        assertEquals(1 << 18, KeyMap.releaseKey(left));
        assertEquals(0, KeyMap.releaseKey(right));
    }

    @Test
    public void keyThatMapsToNothingLeavesTheMaskAlone() {
        KeyMap.pressKey(Canvas.KEY_STAR);
        // Code 99 maps to nothing, so both calls return the star key's bit 15 unchanged.
        assertEquals(1 << 15, KeyMap.pressKey(99));
        assertEquals(1 << 15, KeyMap.releaseKey(99));
        assertEquals(0, KeyMap.releaseKey(Canvas.KEY_STAR));
    }
}
