/*
 * Drives the sea battle in the running emulator, both from the campaign map (phases 2 and 3) and
 * from the Minigames menu (phases 92 and 93), and also calls battle routines directly on states
 * built in the main menu. Every test starts from the main menu. The After hook puts gameMode back
 * to 0 there, because wave leaves it at 1. The helpers work in layers: mainMenu enters a mode,
 * campaignBattle or aimAtFort sets up the battle, and hold and fireUntil send keys that stay down
 * across frames. Writes that must land together are grouped under the Engine class monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 9: the sea battle, phases 2, 3 (campaign), 92, 93 (minigames). */
public class BattleTest {

    /**
     * Runs once for the class; Emu.start launches the MIDlet only on its first call in the JVM,
     * and after that it only waits for the main menu.
     */
    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @Before
    public void toMainMenu() {
        // A test may end inside a battle or a menu, so the right soft key is pressed to leave it;
        // the wait then fails the test after 3 s if the main menu does not come back.
        if (Engine.screen != Engine.MAIN) {
            Emu.key(Emu.SOFT_RIGHT);
        }
        Emu.waitFor(() -> Engine.screen == Engine.MAIN, 3000);
    }

    /** The rule tests leave gameMode 1; New game needs 0. */
    @After
    public void campaignMode() {
        // gameMode is written only when the main menu is up, which keeps the write out of a
        // running battle.
        if (Engine.screen == Engine.MAIN) {
            Emu.set("gameMode", (byte) 0);
        }
    }

    /** Engine's int field, or the length of its int[] field. */
    static int engine(String name) throws Exception {
        // Reads a static Engine field by reflection. For example, a 10-element int[] items returns
        // 10, and an int selected returns its value.
        Field f = Engine.class.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(null);
        return v instanceof int[] ? ((int[]) v).length : (Integer) v;
    }

    /** Main menu item New game (0) or Minigames (1), skipping Continue if a save shows it. */
    static void mainMenu(int down) throws Exception {
        // With 10 menu items, counting starts at -1, so one extra Down passes the Continue entry.
        // For example, down=1 presses Down twice, while 9 items press it once.
        for (int i = engine("items") == 10 ? -1 : 0; i < down; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
    }

    /**
     * Unlike Emu.key, which releases at once, this keeps the key down for the given number of
     * frames, so code that polls a held key every frame sees it.
     */
    static void hold(int key, int frames) {
        Emu.display().keyPressed(key);
        Emu.frames(frames);
        Emu.display().keyReleased(key);
    }

    /** Fire until the battle ends, at most 15 s. */
    static void fireUntil(Emu.Check c) throws Exception {
        // The deadline is computed once. Each pass fires for 2 frames until the check holds, and
        // the assertion fails the test if 15 s pass first.
        for (long end = System.currentTimeMillis() + 15000; !c.ok();) {
            assertTrue("the battle ends", System.currentTimeMillis() < end);
            hold(Emu.FIRE, 2);
        }
    }

    /** Ship near the gun, heading up or down (torpedo goes left); fort at 1 HP. */
    static void aimAtFort(int dir) {
        // Puts the ship at (100,150) with the gun row at 140, sets the heading, and leaves the
        // fort at 1 HP so that the first hit ends the wave.
        synchronized (Engine.class) {
            Emu.set("cursorX", 100);
            Emu.set("cursorY", 150);
            Emu.set("gunY", (short) 140);
            Emu.set("direction", (byte) dir);
            Emu.set("defenseHealth", (short) 1);
        }
    }

    @Test
    public void minigameWaveIsWonByTorpedoesThenTheLossLeadsBackToTheMenu() throws Exception {
        // Minigames, then Fire on the first entry, which is Attack (battleType 0, phase 92).
        mainMenu(1);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.GAME && Emu.num("phase") == 92, 5000);
        assertEquals(0, Emu.num("battleType"));
        int before = Emu.num("direction");
        // One frame of Left is enough to change the heading.
        hold(Emu.LEFT, 1);
        assertTrue("Left turns the ship", Emu.num("direction") != before);
        aimAtFort(2);
        // roundOver turns 1 when the wave ends; actionFlag 1 then marks a win.
        fireUntil(() -> Emu.num("roundOver") == 1);
        assertEquals("the fort sank: won", 1, Emu.num("actionFlag"));
        // Two Fire presses dismiss the result and start the next wave, which resets roundOver to
        // 0, raises level to 1 and restores the fort to defenseMaxHealth.
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("roundOver") == 0, 8000);
        assertEquals(1, Emu.num("level"));
        assertTrue("the bonus is in the score", Emu.num("score") > 0);
        assertEquals("a new wave, fort repaired", Emu.num("defenseMaxHealth"), Emu.num("defenseHealth"));
        // Setting bonusTime to 0 ends the wave within 2 s as a loss. The same field is the ship's
        // HP that shells reduce in hitsCostTheSideHitAndCountForTheBonus.
        Emu.set("bonusTime", (short) 0);
        Emu.waitFor(() -> Emu.num("roundOver") == 1, 2000);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        // After a loss, Fire twice returns to the Minigames screen with Attack still selected
        // (selected 0).
        Emu.waitFor(() -> Engine.screen == Engine.MINIGAMES, 5000);
        assertEquals("Attack stays selected", 0, engine("selected"));
        // Defend: Up/Down move the gun, Fire shoots a shell
        Emu.keys(Emu.DOWN, Emu.FIRE);
        Emu.waitFor(() -> Engine.screen == Engine.GAME && Emu.num("phase") == 93, 5000);
        assertEquals(1, Emu.num("battleType"));
        // Up must lower gunY within 2 held frames. The 4-frame pause before firing lets the
        // movement settle.
        int y = Emu.num("gunY");
        hold(Emu.UP, 2);
        assertTrue("Up moves the gun", Emu.num("gunY") < y);
        Emu.frames(4);
        hold(Emu.FIRE, 2);
        // A bombX slot above -1 means a shell is in flight.
        assertTrue("a shell flies", ((int[]) Emu.get("bombX"))[0] > -1);
    }

    /** New game to the map, then the state the submenu's manual attack (2) or defence (3) sets. */
    static int campaignBattle(int phase) throws Exception {
        // New game from the main menu, then Fire picks the first board; the wait for phase 9
        // reaches the video.
        mainMenu(0);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 9, 5000);
        // Fire is pressed repeatedly until phase 0 and a non-null cellTypes show that the map is
        // built. This fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !(Emu.num("phase") == 0 && Emu.get("cellTypes") != null);) {
            assertTrue("the map shows", System.currentTimeMillis() < end);
            Emu.key(Emu.FIRE);
        }
        // The attack picks the first cell whose flags/8 exceed 1 (for example 16 gives 2), and the
        // defence picks the first cell with bit 8. If no cell matches, currentCell becomes -1.
        int cell = -1;
        synchronized (Engine.class) {
            byte[] flags = Emu.get("mapCellFlags");
            for (int i = 0; i < flags.length && cell < 0; i++) {
                if (phase == 2 ? flags[i] / 8 > 1 : (flags[i] & 8) != 0) {
                    cell = i;
                }
            }
            // Sets the values the submenu would set for a manual battle, then enters it through
            // startBattle in one locked block. currentPlayer is 0 for the attack and 1 for the
            // defence.
            Emu.set("currentCell", (short) cell);
            Emu.set("minigameType", (short) phase);
            Emu.set("moveType", (short) 11);
            Emu.set("currentPlayer", (byte) (phase == 2 ? 0 : 1));
            Emu.set("bonusValue", (short) 3);
            Emu.set("attackStrength", (short) 5);
            Emu.set("phase", phase);
            Emu.call("startBattle");
        }
        // The first battle of a side shows help; Fire closes it.
        Emu.waitFor(() -> Emu.num("messageShown") == 1, 2000);
        // Closing the help must clear messageShown at once, before battle ticks are counted on.
        Emu.key(Emu.FIRE);
        assertEquals(0, Emu.num("messageShown"));
        return cell;
    }

    @Test
    public void attackerSinksTheFortAndTakesTheIsland() throws Exception {
        int cell = campaignBattle(2);
        // Bit 0x1000 of hintIndex records that the attack help has been shown.
        assertTrue((Emu.num("hintIndex") & 0x1000) != 0);
        aimAtFort(6);
        // Fire stops as soon as defenseHealth reaches 0 or below; the next Fire leaves for phase
        // 5.
        fireUntil(() -> Emu.num("defenseHealth") <= 0);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 5, 3000);
        // The island's flags become exactly 8 and resultFlags becomes 1.
        assertEquals("the island is taken", 8, ((byte[]) Emu.get("mapCellFlags"))[cell]);
        assertEquals(1, Emu.num("resultFlags"));
    }

    @Test
    public void defenderSinksTheAttackerAndHoldsTheIsland() throws Exception {
        campaignBattle(3);
        // Bit 0x2000 of hintIndex records that the defence help has been shown.
        assertTrue((Emu.num("hintIndex") & 0x2000) != 0);
        // With the attacker at 1 HP, one shell hit sinks it.
        Emu.set("bonusTime", (short) 1);
        for (long end = System.currentTimeMillis() + 15000; Emu.num("bonusTime") > 0;) {
            assertTrue("the battle ends", System.currentTimeMillis() < end);
            // shells fly at gunY+17..27
            int d = Emu.num("cursorY") + 21 - (Emu.num("gunY") + 22);
            // Steers the gun to the ship, then fires. For example, with cursorY 100 and gunY 90, d
            // = 121 - 112 = 9, which is above 8, so Down is held for a frame. A d within ±8 fires.
            hold(d < -8 ? Emu.UP : d > 8 ? Emu.DOWN : Emu.FIRE, 1);
        }
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("phase") == 0, 3000);
        // the map tells the result
        Emu.waitFor(() -> TextResources.getString("result_defender_won").equals(Emu.get("message")), 3000);
    }

    /** A minigame wave for one side, set up in the main menu (no battle ticks). */
    static Graphics wave(int side) {
        // gameMode 1 with a battleType of 0 (attack) or 1 (defend) sets up a minigame wave;
        // resetState then rebuilds it without any battle ticks.
        Emu.set("gameMode", (byte) 1);
        Emu.set("battleType", (short) side);
        Emu.set("opponentDamageBonus", (short) 0);
        Emu.call("resetState");
        Emu.set("direction", (byte) 0);
        // An off-screen 240x320 Graphics for attackAt, which needs somewhere to draw.
        return Image.createImage(240, 320).getGraphics();
    }

    @Test
    public void hitsCostTheSideHitAndCountForTheBonus() {
        // The same checks run for both sides. Damage is measured from 250, the HP this state holds
        // after resetState.
        for (int side = 0; side < 2; side++) {
            Graphics g = wave(side);
            // torpedo in the fort's box (48, gunY+10, 36x24)
            ((int[]) Emu.get("torpedoX"))[0] = 50;
            ((int[]) Emu.get("torpedoY"))[0] = Emu.num("gunY") + 12;
            ((short[]) Emu.get("torpedoDirection"))[0] = 4;
            // attackAt returns 0 for the slot that hit and -1 for a miss. A torpedo costs the fort
            // 40–49 HP in the attack wave and 20–29 in the defend wave.
            assertEquals((short) 0, Emu.call("attackAt", g, (short) 0, (byte) 1));
            int lost = 250 - Emu.num("defenseHealth");
            assertTrue("torpedo damage " + lost, side == 0 ? lost >= 40 && lost < 50 : lost >= 20 && lost < 30);
            // shell on the ship
            ((int[]) Emu.get("bombX"))[0] = Emu.num("cursorX");
            ((int[]) Emu.get("bombY"))[0] = Emu.num("cursorY") + 10;
            // A shell on the ship costs bonusTime 20–29 on either side.
            assertEquals((short) 0, Emu.call("attackAt", g, (short) 0, (byte) 0));
            lost = 250 - Emu.num("bonusTime");
            assertTrue("shell damage " + lost, lost >= 20 && lost < 30);
            // the player's hits and the hits taken, for the bonus
            assertEquals(1, Emu.num("playerHits"));
            assertEquals(1, Emu.num("hitsTaken"));
            // a shell far from the ship misses
            ((int[]) Emu.get("bombX"))[0] = 66;
            // A shell at x=66 lies outside the ship's box, so attackAt returns -1.
            assertEquals((short) -1, Emu.call("attackAt", g, (short) 0, (byte) 0));
        }
    }

    @Test
    public void theCpuShipTurnsAwayFromAShellOnItsCourse() {
        wave(1);
        // Clears the pieces and the AI and gun states so that only the shell decides the turn.
        Emu.set("pieceCount", (short) 0);
        Emu.set("aiState", (byte) -1);
        Emu.set("gunState", (byte) 0);
        Emu.set("cursorX", (short) 172); // a margin of 60 * 86 / 172 = 30
        Emu.set("cursorY", (short) 100);
        Emu.set("gunY", (short) 100); // no steering toward the gun
        // Heading down, a shell 50 px below the ship's top: it turns up.
        ((int[]) Emu.get("bombX"))[0] = 120;
        ((int[]) Emu.get("bombY"))[0] = 150;
        // Heading 6 (down) with the shell below turns the ship to heading 2.
        Emu.set("direction", (byte) 6);
        Emu.call("updateEnemyTurn");
        assertEquals(2, Emu.num("direction"));
    }

    @Test
    public void reefHurtsOncePerContactAndWhirlpoolTakesTheHelm() {
        wave(0);
        // One piece, type 3, overlaps the ship at offset (10,15); findTargetAt returns its index
        // 0.
        Emu.set("pieceCount", (short) 1);
        int x = Emu.num("cursorX"), y = Emu.num("cursorY");
        ((short[]) Emu.get("pieceX"))[0] = (short) (x + 10);
        ((short[]) Emu.get("pieceY"))[0] = (short) (y + 15);
        ((short[]) Emu.get("shipType"))[0] = 3;
        assertEquals(0, Emu.call("findTargetAt", x, y, (byte) 0, (byte) 0));
        // A reef contact costs 7–14 HP. A second call during the same contact costs nothing.
        int hp = Emu.num("bonusTime");
        assertTrue("reef damage", 250 - hp >= 7 && 250 - hp <= 14);
        Emu.call("findTargetAt", x, y, (byte) 0, (byte) 0);
        assertEquals("once per contact", hp, Emu.num("bonusTime"));
        // The CPU's look-ahead probe elsewhere ends no contact.
        assertEquals(-1, Emu.call("findTargetAt", x, y + 100, (byte) 0, (byte) 1));
        // After a probe (last argument 1) elsewhere, the contact still stands, so no damage is
        // taken again.
        Emu.call("findTargetAt", x, y, (byte) 0, (byte) 0);
        assertEquals("still the same contact", hp, Emu.num("bonusTime"));
        assertEquals(-1, Emu.call("findTargetAt", x, y + 100, (byte) 0, (byte) 0)); // contact over
        // whirlpool below-right: the helm turns to it, locked
        ((short[]) Emu.get("shipType"))[0] = 0;
        ((short[]) Emu.get("pieceY"))[0] = (short) (y + 30);
        ((short[]) Emu.get("pieceX"))[0] = (short) (x + 30);
        // A type-0 piece at (30,30) from heading 0 sets inputLocked and downDirection to 1 and
        // turns the heading to 7.
        Emu.set("direction", (byte) 0);
        Emu.call("findTargetAt", x, y, (byte) 0, (byte) 0);
        assertEquals(1, Emu.num("inputLocked"));
        assertEquals("the sprite spins", 1, Emu.num("downDirection"));
        assertEquals(7, Emu.num("direction"));
        // A probe away from the piece keeps the lock. Only a real move away (last argument 0)
        // returns -1 and clears inputLocked.
        Emu.call("findTargetAt", x, y - 100, (byte) 0, (byte) 1);
        assertEquals("a probe keeps the helm locked", 1, Emu.num("inputLocked"));
        assertEquals(-1, Emu.call("findTargetAt", x, y - 100, (byte) 0, (byte) 0));
        assertEquals(0, Emu.num("inputLocked"));
    }
}
