import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 14: the main menu's help pages and the in-game help dialog. */
public class HelpTest {

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @Before
    public void toMainMenu() {
        if (Engine.screen != Engine.MAIN) {
            Emu.key(Emu.SOFT_RIGHT);
        }
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
    }

    /** Moves the menu selection the short way to the Engine item of that constant name and presses Fire. */
    static void pick(String item) throws Exception {
        int want = engineInt(item);
        int[] items = (int[]) engine("items");
        int at = 0;
        while (items[at] != want) {
            at++;
        }
        int down = (at - engineInt("selected") + items.length) % items.length;
        int key = down <= items.length / 2 ? Emu.DOWN : Emu.UP;
        while (((int[]) engine("items"))[engineInt("selected")] != want) {
            int before = engineInt("selected");
            Emu.key(key);
            Emu.waitFor(() -> engineInt("selected") != before, 2000);
        }
        Emu.key(Emu.FIRE);
    }

    static Object engine(String name) throws Exception {
        Field f = Engine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int engineInt(String name) throws Exception {
        return ((Number) engine(name)).intValue();
    }

    /** The text the help box holds. */
    static String menuText() throws Exception {
        Field f = MenuPanel.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(Emu.get("menu"));
    }

    @Test
    public void helpTurnsToTheLastPageAndBackAndAnyOtherKeyLeaves() throws Exception {
        pick("HELP_ITEM");
        Emu.waitFor(() -> Engine.screen == Engine.HELP, 3000);
        for (int i = 0; i < 11; i++) {
            Emu.key(Emu.RIGHT);
        }
        // Eleven pages: Right stops at the last one.
        Emu.waitFor(() -> Emu.num("hintLevel") == 11 && menuText().equals(TextResources.getString("h11")), 2000);
        Emu.key(Emu.LEFT);
        Emu.waitFor(() -> menuText().equals(TextResources.getString("h10")), 2000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
    }

    @Test
    public void theFirstHelpOfANewGameShowsOnceAndFireClosesIt() throws Exception {
        pick("NEW");
        Emu.waitFor(() -> Engine.screen == Engine.NEW_GAME, 3000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 9 && Emu.display().getCurrent() instanceof VideoPlayerCanvas, 5000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 7, 5000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("messageShown") == 1, 5000);
        assertEquals(TextResources.getString("tutorial1"), Emu.get("helpText"));
        // Up, Down, Left, Right only move the text; the box stays.
        Emu.keys(Emu.DOWN, Emu.RIGHT);
        assertEquals(1, Emu.num("messageShown"));
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("messageShown") == 0, 2000);
        assertNull(Emu.get("helpText"));
        // Seen: its bit (tutorial 1 = bit 17) is in the help flags, and the box does not come back.
        assertEquals(1 << 17, Emu.num("hintIndex") & (1 << 17));
        Emu.frames(5);
        assertEquals(0, Emu.num("messageShown"));
        assertEquals(0, Emu.num("helpPending"));
    }
}
