import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Issue 17: a scene left for the phone's menu (the MIDlet paused) releases its images and its
 * tune; resumed, it reloads them and goes on where it was.
 */
public class PauseTest {

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @Before
    public void toMainMenu() {
        Emu.toMainMenu();
    }

    @Test
    public void aPausedSceneComesBackWithItsImagesAndItsTune() throws Exception {
        // Minigames -> Attack: scene 92 with conquerTheme.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MINIGAMES, 3000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.GAME && Emu.num("phase") == 92, 5000);
        Emu.waitFor(() -> tune() != null && tune().getState() == Player.STARTED, 3000);
        Player before = tune();

        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        assertNull("the scene's images are released", Emu.get("shipsImage"));
        assertNull("the tune is stopped", tune());
        assertEquals(Player.CLOSED, before.getState());
        // The battle's run, one step a frame.
        int run = Emu.num("distanceTravelled");
        Emu.frames(3);
        assertEquals("a paused scene does not run", run, Emu.num("distanceTravelled"));

        midlet.startApp();
        Emu.waitFor(() -> tune() != null && tune().getState() == Player.STARTED, 3000);
        assertNotNull("the scene's images are back", Emu.get("shipsImage"));
        assertEquals(92, Emu.num("phase"));
        assertEquals("still the stand-alone minigame", 1, Emu.num("gameMode"));
        assertEquals("still the aggressor", 0, Emu.num("battleType"));
        assertNotNull(Emu.get("waterImage"));
        Emu.frames(2);
        assertTrue("the battle goes on from where it was", Emu.num("distanceTravelled") > run);
    }

    /** Issue 22: paused and resumed over the intro video, the game goes back to the menu as the right soft key does. */
    @Test
    public void aPauseDuringTheIntroVideoLeavesForTheMenu() throws Exception {
        Emu.pick("NEW");
        Emu.waitFor(() -> Engine.screen == Engine.NEW_GAME, 3000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> CampaignTest.current() instanceof VideoPlayerCanvas, 5000);
        Emu.frames(2);
        // The loop asleep for a long frame: the pause, the resume and the display's events all come before its next tick.
        BoardScreen.frameDelay = 3000;
        try {
            Emu.sleep(300);
            MIDletAccess midlet = MIDletBridge.getMIDletAccess();
            midlet.pauseApp();
            midlet.startApp();
            Emu.waitFor(() -> GameState.running == 0 && CampaignTest.current() instanceof GameCanvas, 2000);
        } finally {
            BoardScreen.frameDelay = 100;
        }
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 6000);
    }

    private static Player tune() throws Exception {
        Field f = MusicLoader.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(GameState.musicLoader);
    }
}
