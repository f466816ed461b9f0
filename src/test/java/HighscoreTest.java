/*
 * Drives the game from a fresh start to the high-score screen and checks the default table: ten
 * entries, each score a multiple of 100 from 0 to 900, best first, and a fixed set of ten names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 15: the high-score table. */
public class HighscoreTest {

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @Test
    public void highScoresShowTheTenDefaultEntriesBestFirst() {
        // No save yet: New game, Minigames, High scores.
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.SCORES, 3000);
        HighscoreTable t = GameState.highscores;
        assertEquals(10, t.size());
        String[] names = new String[10];
        for (int i = 0; i < 10; i++) {
            names[i] = t.getName(i);
            assertTrue(t.getScore(i) % 100 == 0 && t.getScore(i) >= 0 && t.getScore(i) <= 900);
            if (i > 0) {
                assertTrue("best first", t.getScore(i - 1) >= t.getScore(i));
            }
        }
        // The names are compared after sorting, so only which names appear is checked, not their
        // order among equal scores.
        Arrays.sort(names);
        assertEquals("[Arno, Bela, Cora, Dirk, Edda, Fynn, Gita, Hugo, Ines, Jost]", Arrays.toString(names));
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
    }
}
