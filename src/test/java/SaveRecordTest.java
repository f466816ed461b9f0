/*
 * Round-trips the board record in memory: every field loadState fills gets a distinct value, the
 * fields are captured as text, then saveState and writeState write them to a byte buffer.
 * loadState reads that buffer back with the saved-turn flags cleared. The test passes when the
 * buffer is read to its end, the fields match the captured text, and savedBoardMode holds the
 * board mode set at the start. The whole round trip holds the Engine class lock, so no code
 * synchronized on that class can change the fields in between.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 13: writeState writes each field in the place where loadState reads it back. */
public class SaveRecordTest {

    /** What loadState reads from the record, in the fields it fills. */
    private static final String[] MAP = { "mapCellFlags", "cellTypes", "anchors", "levels", "capitalCells", "alive",
            "crewCounts", "baseValues", "civLevels", "playerLeaders", "upgradePoints", "upgradeDelays", "attitudes", "bonuses",
            "reserve", "hintIndex", "tutorialStep", "campaignScore", "bonusScore", "actionCount", "winCount",
            "lossCount", "minigameWinCount", "battleWinCount", "tradeWinCount", "turnCount", "boardMode",
            "gridCols", "gridRows", "playerCount", "helpEnabled", "playerId", "score", "lastWebcode",
            "bonusDisabled" };

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @Test
    public void theRecordHoldsEveryFieldLoadStateReads() throws Exception {
        String written;
        synchronized (Engine.class) {
            // The loop skips boardMode, so this 1 is what the record carries and what
            // savedBoardMode must show at the end.
            Emu.set("boardMode", (byte) 1);
            Emu.call("initLeaderChoice");
            Emu.call("initLevel");
            // Each field of the record its own value; the capitals stay on the board.
            int k = 1;
            for (String name : MAP) {
                Object v = Emu.get(name);
                // Arrays are filled in place, with k counting on from one array to the next: an
                // array of 3 followed by one of 2 gets 1, 2, 3 and then 4, 5. capitalCells takes
                // its own indexes 0, 1, ... and leaves k where it was.
                if (v != null && v.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(v); i++) {
                        Array.set(v, i, number(v.getClass().getComponentType(), name.equals("capitalCells") ? i : k++));
                    }
                } else if (name.equals("lastWebcode")) {
                    Emu.set(name, "code" + k++);
                } else if (!name.matches("boardMode|gridCols|gridRows|playerCount")) {
                    // The four layout fields keep the values initLevel gave them; every other
                    // scalar takes k in the type BoardScreen declares for it.
                    Emu.set(name, number(BoardScreen.class.getDeclaredField(name).getType(), k++));
                }
            }
            written = map();
            // The copy advanceTurn takes at the turn start is what the record holds.
            Emu.call("saveState");
            Emu.set("hasSavedTurn", (byte) 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            BoardScreen.writeState(new DataOutputStream(bytes));
            // As a new start finds them.
            Emu.set("hasSavedTurn", (byte) 0);
            Emu.set("savedBoardMode", (byte) 0);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            BoardScreen.loadState(in);
            // On a ByteArrayInputStream, available() is the count of unread bytes, so 0 means
            // loadState consumed exactly what writeState wrote.
            assertEquals("the whole record is read", 0, in.available());
        }
        assertEquals(written, map());
        assertEquals("the board mode of the next save", 1, Emu.num("savedBoardMode"));
    }

    private static Object number(Class<?> type, int k) {
        return type == byte.class ? (Object) (byte) k : type == short.class ? (Object) (short) k : (Object) k;
    }

    private static String map() {
        StringBuilder b = new StringBuilder();
        for (String name : MAP) {
            b.append(name).append('=').append(Arrays.deepToString(new Object[] { Emu.get(name) })).append('\n');
        }
        return b.toString();
    }
}
