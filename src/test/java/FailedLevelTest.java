import static org.junit.Assert.*;

import org.junit.Test;

/** A failed level: the run fails, its dialog tells how, and retry starts the same mission again. */
public class FailedLevelTest {
    @Test
    public void runningWithNothingBuiltFailsAndRetryStartsTheMissionAgain() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            LevelPlayer p = LevelPlayer.startMission(h, 0, 1);
            p.press(EmulatorHarness.FIRE); // closes the intro box
            assertTrue(p.waitFor("levelPhase", 0, 2000));
            p.run();
            // With nothing built the units wait at the gap; once all five have waited out their
            // time the run is failed.
            assertTrue("the run fails", p.waitFor("levelPhase", 6, 25000));
            p.press(EmulatorHarness.SOFT_LEFT); // "press 5": the failed dialog
            assertEquals(11, p.i("currentState"));
            assertEquals("none lost: out of time", 103, p.i("dialogHeadlineIndex"));
            assertEquals(11, p.menu());
            assertFalse(p.b("gameRunning"));

            h.waitFrames(1500); // the dialog slides in
            // The soft right key must neither close the dialog nor resume the game.
            p.press(EmulatorHarness.SOFT_RIGHT); // nothing to go back to
            assertFalse(p.b("gameRunning"));
            assertEquals(11, p.menu());
            // Up to three presses, each waiting 3 s for phase 4, since an early key may be
            // dropped.
            for (int t = 0; t < 3 && p.i("levelPhase") != 4; t++) { // Retry (row 0), once the dialog takes keys
                p.press(EmulatorHarness.FIRE);
                p.waitFor("levelPhase", 4, 3000);
            }
            assertEquals("the same mission's intro again", 4, p.i("levelPhase"));
            assertTrue(p.waitFor("gameRunning", true, 2000)); // set just after the level is reloaded
            assertEquals(1, p.i("missionColumn"));
            assertEquals(0, p.i("unitsSpawned"));
        } finally {
            h.destroy();
        }
    }
}
