import static org.junit.Assert.*;

import org.junit.Test;

/** After a level: the won result and its menu, retry; the award pages. */
public class AfterLevelTest {
    static final int FIRE = EmulatorHarness.FIRE;

    @Test
    public void wonResultPlaysOutIntoItsMenuAndRetryStartsTheMissionAgain() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            LevelPlayer p = LevelPlayer.startMission(h, 0, 1);
            p.press(FIRE);
            assertTrue(p.waitFor("levelPhase", 0, 2000));
            // Three clicks at these tile points build the bridge; the result counts four pieces.
            p.moveCursor(8, 4.3);
            p.press(FIRE);
            p.moveCursor(7.4, 4.6);
            p.press(FIRE);
            p.moveCursor(8.9, 4.6);
            p.press(FIRE);
            p.run();
            // The long timeout lets the run play out until the level reaches phase 5.
            assertTrue(p.waitFor("levelPhase", 5, 45000));
            p.press(FIRE); // "press 5": the result (state 9, a first win); the level is over, nothing is built
            assertTrue(p.waitFor("currentState", 9, 2000));
            assertEquals(4, p.i("piecesUsed"));
            // A key skips the phases to the one-time message of phase 5, which takes the next key.
            p.press(FIRE);
            assertTrue(p.waitFor("messageOpen", true, 2000));
            // 800 ms outlasts the 750 ms before the message box takes a key.
            h.waitFrames(800);
            p.press(FIRE);
            // The last phase marks the mission visited and the won menu opens, still drawing the result.
            for (int t = 0; t < 3000 && (p.b("gameRunning") || p.menu() != 9); t += 50) h.waitFrames(50);
            assertFalse(p.b("gameRunning"));
            assertEquals(9, p.menu());
            // Index 1 is world 0, row 0, column 1 (0 * 9 + 0 * 3 + 1).
            Object cell = ((Object[]) h.field("campaignCells"))[1];
            java.lang.reflect.Field visited = cell.getClass().getDeclaredField("wonOnce");
            visited.setAccessible(true);
            assertEquals(1, visited.getInt(cell));
            java.lang.reflect.Field cleared = cell.getClass().getDeclaredField("clearAwarded");
            cleared.setAccessible(true);
            assertEquals("the won mission is marked cleared", 1, cleared.getInt(cell));

            h.waitFrames(1500); // the menu slides in
            p.pick(1); // Retry
            assertTrue(p.waitFor("levelPhase", 4, 5000)); // the same mission's intro again
            assertTrue(p.waitFor("gameRunning", true, 2000));
            assertEquals(1, p.i("missionColumn"));
            assertEquals(0, p.i("unitsSpawned"));

            // The retry keeps the bridge: won again, the mission was cleared before (menu 10).
            p.press(FIRE);
            assertTrue(p.waitFor("levelPhase", 0, 2000));
            p.run();
            assertTrue(p.waitFor("levelPhase", 5, 45000));
            p.press(EmulatorHarness.SOFT_LEFT);
            assertTrue(p.waitFor("currentState", 10, 2000));
            // No key is pressed here, so the phases play out alone, hence the 8 s limit.
            for (int t = 0; t < 8000 && (p.b("gameRunning") || p.menu() != 10); t += 50) h.waitFrames(50);
            assertEquals(10, p.menu());
            h.waitFrames(1500);
            p.pick(0); // Next level
            assertTrue(p.waitFor("levelPhase", 4, 5000)); // the following mission's intro, with its own text
            assertEquals(2, p.i("missionColumn"));
            h.waitFrames(300);
            // The intro text of column 2 is strings[116 + 2 * 2]; the layout must contain it.
            assertTrue(((String) h.field("layoutString")).contains(((String[]) h.field("strings"))[116 + 2 * 2]));
            // options[26] holds the mission to resume as column + 1, so column 2 reads 3.
            assertEquals("resume info: mission 3", 3, ((byte[]) h.field("options"))[26]);
            java.lang.reflect.Field open = cell.getClass().getDeclaredField("unlocked");
            open.setAccessible(true);
            assertTrue("the next mission is open", open.getBoolean(((Object[]) h.field("campaignCells"))[2]));
        } finally {
            h.destroy();
        }
    }

    @Test
    public void awardPagesTurnWithLeftAndRight() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            LevelPlayer p = new LevelPlayer(h);
            p.toMainMenu();
            p.pick(4); // Awards
            assertTrue(p.waitFor("menuDepth", 1, 2000));
            assertEquals(12, p.menu());
            assertEquals(0, p.i("awardPage"));
            // Each pause lets the menu take a key before the next; a press moves one page.
            h.waitFrames(200);
            p.press(EmulatorHarness.RIGHT);
            assertEquals(1, p.i("awardPage"));
            h.waitFrames(200);
            p.press(EmulatorHarness.RIGHT);
            assertEquals(2, p.i("awardPage"));
            h.waitFrames(200);
            p.press(EmulatorHarness.LEFT);
            assertEquals(1, p.i("awardPage"));
        } finally {
            h.destroy();
        }
    }
}
