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
        Emu.toMainMenu();
    }




    /** The text the help box holds. */
    static String menuText() throws Exception {
        Field f = MenuPanel.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(Emu.get("menu"));
    }

    @Test
    public void helpTurnsToTheLastPageAndBackAndAnyOtherKeyLeaves() throws Exception {
        Emu.pick("HELP_ITEM");
        Emu.waitFor(() -> Engine.screen == Engine.HELP, 3000);
        for (int i = 0; i < 11; i++) {
            Emu.key(Emu.RIGHT);
        }
        // Eleven pages: Right stops at the last one.
        Emu.waitFor(() -> Emu.num("pageNumber") == 11 && menuText().equals(TextResources.getString("h11")), 2000);
        Emu.key(Emu.LEFT);
        Emu.waitFor(() -> menuText().equals(TextResources.getString("h10")), 2000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
    }

    @Test
    public void theFirstHelpOfANewGameShowsOnceAndFireClosesIt() throws Exception {
        Emu.pick("NEW");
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
