import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Issue 13: the campaign saved when the game is left comes back by Continue after a restart: Exit,
 * every static field of the game's classes back at its first value (copied from classes loaded
 * anew), and a new GameMIDlet started by the emulator, whose in-memory record stores stay.
 */
public class SaveTest {

    /** The map as loadState restores it. */
    private static final String[] MAP = { "mapCellFlags", "cellTypes", "anchors", "levels", "capitalCells", "alive",
            "crewCounts", "baseValues", "civLevels", "playerLeaders", "upgradePoints", "upgradeDelays", "attitudes", "bonuses",
            "reserve", "hintIndex", "tutorialStep", "campaignScore", "turnCount", "boardMode", "gridCols", "gridRows",
            "playerCount", "helpEnabled", "playerId", "score", "lastWebcode", "bonusDisabled" };

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @Before
    public void toMainMenu() {
        Emu.toMainMenu();
    }

    @Test
    public void aCampaignLeftToTheMenuContinuesAfterARestart() throws Exception {
        newCampaign();
        String before = map();
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
        restart();
        assertEquals("Continue is the first item", Emu.engineInt("CONTINUE"), ((int[]) Emu.engine("items"))[0]);
        continueCampaign();
        assertEquals(before, map());
        assertNotNull("the map's images are loaded", Emu.get("waterImage"));
    }

    @Test
    public void aMinigameAfterContinueGivesTheSavedBoardBack() throws Exception {
        // A saved 3x6 campaign (the one of the other test, if there is one).
        if (((int[]) Emu.engine("items"))[0] != Emu.engineInt("CONTINUE")) {
            newCampaign();
            Emu.key(Emu.SOFT_LEFT);
            Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
        }
        restart();
        continueCampaign();
        String board = map();
        toBuildMinigame();
        Emu.frames(3);
        // The minigame's end, as runPhase runs it: back to the minigame menu, board from memory.
        synchronized (Engine.class) {
            Emu.call("runPhase");
        }
        assertEquals(Engine.MINIGAMES, Engine.screen);
        assertEquals(0, Emu.num("phase"));
        // loadState(null) gives the copy from before the turn start, which steps these two.
        String turn = "(turnCount|tutorialStep)=.*\n";
        assertEquals(board.replaceAll(turn, ""), map().replaceAll(turn, ""));
    }

    /** Issue 21: a new campaign left before its first turn starts leaves the saved one whole. */
    @Test
    public void aNewCampaignLeftBeforeItsFirstTurnKeepsTheSave() throws Exception {
        newCampaign();
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
        byte[] saved = save();
        // New game on the 4x6 board; the soft key as soon as its map is set up, while the turn panel slides in.
        Emu.pick("NEW");
        Emu.waitFor(() -> Engine.screen == Engine.NEW_GAME, 3000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> current() instanceof VideoPlayerCanvas, 5000);
        Emu.frames(2);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 7 && current() instanceof GameCanvas, 5000);
        SubmenuTest.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 0 && Emu.num("savedBoardMode") == 0, 2000);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
        assertEquals(Arrays.toString(saved), Arrays.toString(save()));
    }

    /** Issue 21: the score a webcode spent stays spent after a restart, a minigame played before it. */
    @Test
    public void theWebcodeSpendsTheSavedScoreAfterAMinigame() throws Exception {
        newCampaign();
        Emu.set("score", 300);
        toBuildMinigame();
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
        Emu.pick("WEBCODE_ITEM");
        Emu.waitFor(() -> Engine.screen == Engine.WEBCODE, 3000);
        Emu.keys(Emu.RIGHT, Emu.FIRE);
        Emu.waitFor(() -> Emu.num("pageNumber") == 2, 2000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
        restart();
        continueCampaign();
        assertEquals(0, Emu.num("score"));
    }

    /** Issue 25: the score and the Handy ID in the record are there from the start, and a new campaign keeps them. */
    @Test
    public void theSavedScoreAndIdAreReadAtTheStart() throws Exception {
        newCampaign();
        Emu.set("score", 300);
        Emu.set("playerId", 4711);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
        restart();
        assertEquals(300, Emu.num("score"));
        assertEquals(4711, Emu.num("playerId"));
        newCampaign();
        assertEquals(300, Emu.num("score"));
    }

    /** Issue 25: an accepted upload stays spent after a restart, with the Handy ID it made. */
    @Test
    public void anAcceptedUploadIsSaved() throws Exception {
        UploadTest.start();
        try {
            newCampaign();
            Emu.set("score", 300);
            Emu.set("playerId", 0);
            Emu.key(Emu.SOFT_LEFT);
            Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
            UploadTest.upload();
            assertEquals("accepted", 2, Emu.num("menuState"));
            int id = Emu.num("playerId");
            Emu.key(Emu.FIRE);
            Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
            restart();
            assertEquals(0, Emu.num("score"));
            assertEquals(id, Emu.num("playerId"));
            continueCampaign();
            assertEquals(0, Emu.num("score"));
            assertEquals(id, Emu.num("playerId"));
        } finally {
            UploadTest.stop();
        }
    }

    @Test
    public void aRecordThatEndsEarlyStartsNoGame() throws Exception {
        newCampaign();
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
        byte[] whole = save();
        try {
            writeSave(Arrays.copyOf(whole, 40)); // the header and a part of the board
            restart();
            Emu.pick("CONTINUE");
            Emu.frames(3);
            assertEquals(Engine.MAIN, Engine.screen);
        } finally {
            writeSave(whole);
        }
    }

    private static void writeSave(byte[] data) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(GameState.SAVE_STORE, false);
        rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Leaves the game for the menu and starts the stand-alone build minigame. */
    private static void toBuildMinigame() throws Exception {
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
        Emu.pick("MINI");
        Emu.waitFor(() -> Engine.screen == Engine.MINIGAMES, 3000);
        Emu.pick("MINI_BUILD");
        Emu.waitFor(() -> Engine.screen == Engine.GAME && Emu.num("phase") == 90, 5000);
    }

    private static byte[] save() throws Exception {
        java.lang.reflect.Method m = Engine.class.getDeclaredMethod("readSave");
        m.setAccessible(true);
        return (byte[]) m.invoke(null);
    }

    /** New game on the 3x6 board, the first leader, until the player's turn has begun. */
    private static void newCampaign() throws Exception {
        Emu.pick("NEW");
        Emu.waitFor(() -> Engine.screen == Engine.NEW_GAME, 3000);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> current() instanceof VideoPlayerCanvas, 5000);
        Emu.frames(2);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 7 && current() instanceof GameCanvas, 5000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 0 && Emu.num("hasSavedTurn") == 1 && Emu.num("animPhase") == 0, 5000);
        assertEquals(2, Emu.num("boardMode"));
    }

    private static void continueCampaign() throws Exception {
        Emu.pick("CONTINUE");
        Emu.waitFor(() -> Engine.screen == Engine.GAME && Emu.num("animPhase") == 0, 5000);
    }

    /** Exit, a new JVM's static state, and a new GameMIDlet with the same record stores. */
    private static void restart() throws Exception {
        Object old = GameState.midlet;
        Emu.select("EXIT", Emu.UP);
        // The MIDlet is gone before the key's release.
        Emu.display().keyPressed(Emu.FIRE);
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 3000);
        // The game loop ends within one frame.
        Emu.frames(3);
        freshStatics();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Emu.waitFor(() -> GameState.midlet != null && GameState.midlet != old && Engine.screen == Engine.MAIN, 10000);
    }

    private static void freshStatics() throws Exception {
        File dir = new File(BoardScreen.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ClassLoader fresh = new ClassLoader(SaveTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                File f = new File(dir, name + ".class");
                if (!f.exists()) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    try {
                        byte[] b = c == null ? Files.readAllBytes(f.toPath()) : null;
                        return c != null ? c : defineClass(name, b, 0, b.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        for (String file : dir.list()) {
            if (!file.endsWith(".class")) {
                continue;
            }
            String name = file.substring(0, file.length() - 6);
            Class<?> live = Class.forName(name);
            Class<?> first = Class.forName(name, true, fresh);
            for (Field f : live.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                Field g = first.getDeclaredField(f.getName());
                g.setAccessible(true);
                f.setAccessible(true);
                Object v = g.get(null);
                if (v != null && v.getClass().getClassLoader() == fresh) {
                    throw new AssertionError("cannot reset " + name + "." + f.getName());
                }
                f.set(null, v);
            }
        }
    }

    private static String map() {
        StringBuilder b = new StringBuilder();
        for (String name : MAP) {
            b.append(name).append('=').append(Arrays.deepToString(new Object[] { Emu.get(name) })).append('\n');
        }
        return b.toString();
    }

    private static Object current() {
        return Display.getDisplay(GameState.midlet).getCurrent();
    }




}
