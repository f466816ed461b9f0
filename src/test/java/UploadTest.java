/*
 * Tests the bonus screens of the main menu against a local HTTP server. start runs the server on a
 * free port and sets the JVM's http.proxyHost and http.proxyPort so the game's HTTP requests reach
 * it, then starts the emulator; stop shuts the server down. Before each test, the screens are left
 * back to the main menu. SaveTest also calls start, upload and stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Issue 16: the bonus screens of the main menu. The game's URL stays http://scores.example/...;
 * the JVM's proxy setting sends it to the score server stand-in on this machine.
 */
public class UploadTest {

    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // for the proxy setting.
        server = ScoreServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Emu.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void toMainMenu() {
        // The bonus screens ignore the soft keys: Left, Fire picks their back button.
        for (int i = 0; i < 5 && Engine.screen != Engine.MAIN; i++) {
            if (Engine.screen >= Engine.UPLOAD && Engine.screen <= Engine.WEBCODE) {
                Emu.key(Emu.LEFT);
                Emu.key(Emu.FIRE);
            } else {
                Emu.key(Emu.SOFT_RIGHT);
            }
        }
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
    }

    static String menuText() throws Exception {
        return HelpTest.menuText();
    }

    /** Enters the upload screen and sends with Right, Fire; waits for the answer. */
    static void upload() throws Exception {
        Emu.pick("UPLOAD_ITEM");
        Emu.waitFor(() -> Engine.screen == Engine.UPLOAD, 3000);
        Emu.keys(Emu.RIGHT, Emu.FIRE);
        // Done once uploadResult is no longer 0 and finishFlag is 1, waiting up to 10 s for the
        // answer.
        Emu.waitFor(() -> Emu.num("uploadResult") != 0 && Emu.num("finishFlag") == 1, 10000);
    }

    @Test
    public void aMinigameScoreIsUploadedAcceptedAndCleared() throws Exception {
        Emu.set("score", 0);
        // A fixed level: with this seed the ship, sailing straight on, ends its round in about 6 s.
        Emu.set("random", new java.util.Random(4));
        Emu.pick("MINI");
        Emu.waitFor(() -> Engine.screen == Engine.MINIGAMES, 3000);
        Emu.pick("MINI_TRADE");
        Emu.waitFor(() -> Engine.screen == Engine.GAME, 5000);
        long end = System.currentTimeMillis() + 25000;
        // Fire is pressed over and over until a score appears or 25 s pass; the assertion below
        // fails if none came.
        while (Emu.num("score") == 0 && System.currentTimeMillis() < end) {
            Emu.key(Emu.FIRE);
        }
        int score = Emu.num("score");
        assertTrue("the route gave bonus points", score > 0);
        toMainMenu();
        upload();
        assertEquals("accepted", 2, Emu.num("menuState"));
        // Acceptance clears the score, and the confirmation text puts the uploaded score between
        // two text resources.
        assertEquals(0, Emu.num("score"));
        assertEquals(TextResources.getString("bu21") + " " + score + " " + TextResources.getString("bu22"), menuText());
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
        // Nothing left to send.
        Emu.pick("UPLOAD_ITEM");
        Emu.waitFor(() -> Engine.screen == Engine.UPLOAD && Emu.num("finishFlag") == 1, 3000);
        assertEquals(TextResources.getString("bu01"), menuText());
    }

    @Test
    public void withTheServerNotRunningTheErrorShows() throws Exception {
        int closed;
        // The socket takes a free port and try-with-resources closes it at once, so the proxy
        // points at a port where connections are refused unless something else took it in the
        // meantime.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            Emu.set("score", 70);
            upload();
            // A failed send leaves menuState at 3 and the score unchanged.
            assertEquals(3, Emu.num("menuState"));
            assertEquals(TextResources.getString("bu31") + TextResources.getString("bu61")
                    + TextResources.getString("bu32"), menuText());
            assertEquals("the score stays", 70, Emu.num("score"));
            // Confirm now leaves.
            Emu.key(Emu.FIRE);
            Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
        } finally {
            // The proxy port is restored whatever happens, so later tests reach the server again.
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    @Test
    public void handyIdAndOrderShowTheIdAndTheOrderHasTwoPages() throws Exception {
        Emu.set("playerId", 4711);
        Emu.pick("ID_ITEM");
        Emu.waitFor(() -> Engine.screen == Engine.HANDY_ID && Emu.num("finishFlag") == 1, 3000);
        assertEquals(TextResources.getString("mid02") + 4711 + TextResources.getString("mid01"), menuText());
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
        Emu.pick("ORDER_ITEM");
        Emu.waitFor(() -> Engine.screen == Engine.ORDER && Emu.num("finishFlag") == 1, 3000);
        assertEquals(TextResources.getString("bpOrder1") + 4711, menuText());
        Emu.key(Emu.FIRE);
        // The order screen's second page comes after one Fire; the next Fire leaves for the menu.
        Emu.waitFor(() -> menuText().equals(TextResources.getString("bpOrder2")), 2000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
    }

    /** Enters the webcode screen with 300 points and makes the code: its page 2. */
    static void makeWebcode() throws Exception {
        Emu.set("score", 300);
        Emu.pick("WEBCODE_ITEM");
        Emu.waitFor(() -> Engine.screen == Engine.WEBCODE, 3000);
        Emu.keys(Emu.RIGHT, Emu.FIRE);
        Emu.waitFor(() -> Emu.num("pageNumber") == 2 && Emu.num("finishFlag") == 1, 2000);
    }

    @Test
    public void theWebcodeShowsTheCodeAndClearsTheScore() throws Exception {
        makeWebcode();
        String code = Emu.get("uploadCode");
        // The code is 18 letters, each from A to F or P to Y, and the code itself is the failure
        // message.
        assertTrue(code, code.matches("[A-FP-Y]{18}"));
        assertEquals(TextResources.getString("web21") + code + TextResources.getString("web22"), menuText());
        assertEquals(0, Emu.num("score"));
        // Kept as the last webcode.
        assertEquals(code, Emu.get("lastWebcode"));
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 2000);
    }

    @Test
    public void cancelOnTheCodePageGoesBackToThePageOfNoScore() throws Exception {
        makeWebcode();
        Emu.keys(Emu.LEFT, Emu.FIRE);
        Emu.waitFor(() -> Emu.num("pageNumber") == 1, 2000);
        Emu.frames(2);
        // Page 1 shows the last webcode, a blank line and the text for no score, since the score
        // was spent on page 2.
        assertEquals(TextResources.getString("web11") + Emu.get("lastWebcode") + "\n\n" + TextResources.getString("bu01"),
                menuText());
        // The score is spent: confirm makes no second code.
        Emu.keys(Emu.RIGHT, Emu.FIRE);
        assertEquals(1, Emu.num("pageNumber"));
        assertEquals(Engine.WEBCODE, Engine.screen);
    }
}
