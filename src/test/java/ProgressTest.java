/*
 * Plays missions through MissionSelectPlay's key sequences and checks progress in two places: the
 * running game's fields and the emulator's record store. The first test builds, quits, replays and
 * wins a mission. It then restarts on the same record directory and expects the game to resume
 * that mission with its structure and to draw it as cleared. The second test changes a setting and
 * wins a mission. It then resets progress from the options menu and checks that the mission and
 * building records are cleared while the vibration setting stays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Progress saved and resumed (ropt, missiondata, tik_building_*), and reset all progress. */
public class ProgressTest {
    static final int FIRE = EmulatorHarness.FIRE, DOWN = EmulatorHarness.DOWN, BACK = EmulatorHarness.SOFT_RIGHT;
    static final int ORANGE = 0xF8B20A; // menu 14's colour of a cleared mission

    @Test public void clearedMissionAndStructureComeBackAfterRestart() throws Exception {
        MissionSelectPlay p = MissionSelectPlay.start(null);
        File rms = p.h.rmsDir;
        try {
            p.waitForMenu(0);
            p.playMission(0, 1);                     // world 1, mission 2
            p.press(FIRE);                           // a joint with two beams
            assertEquals(2, p.get("piecesUsed"));
            p.quitToMissionSelect();
            assertEquals(1, p.get("selectedItem"));  // the selection is kept
            p.press(FIRE);                           // the same mission again
            p.intoBuildMode();
            assertEquals(2, p.get("piecesUsed"));    // its structure came back
            // The emulator is destroyed right after the win, without leaving the level, so the
            // restart shows only what was saved by the time the run was won.
            p.winRun();
        } finally {
            p.h.destroy();
        }
        p = MissionSelectPlay.start(rms);
        try {
            // The game loads the last mission played on its own, with no key pressed;
            // missionColumn 1 is the second column, mission 2.
            p.waitFor("gameLoaded", true);           // the last mission resumes
            assertEquals(1, p.get("missionColumn"));
            p.intoBuildMode();
            assertEquals(2, p.get("piecesUsed"));
            p.quitToMissionSelect();
            assertEquals(true, p.cell(1, "unlocked"));
            assertTrue((Integer) p.cell(1, "bestScore") >= (Integer) p.cell(1, "goal"));
            p.h.waitFrames(300);
            // The 300 frames let menu 14 draw before its pixels are scanned for the cleared
            // colour.
            assertTrue("mission 2 drawn as cleared", count(p.h.screenPixels(), ORANGE) > 0);
        } finally {
            p.h.destroy();
        }
    }

    @Test public void resetClearsProgressAndKeepsSettings() throws Exception {
        MissionSelectPlay p = MissionSelectPlay.start(null);
        try {
            p.waitForMenu(0);
            p.press(DOWN);
            p.press(FIRE);                           // Options
            p.waitForMenu(7);
            // DOWN then FIRE toggles options row 1, vibration, so the reset below has a
            // non-default setting that it must keep.
            p.press(DOWN);
            p.press(FIRE);                           // vibration off
            p.press(BACK);
            p.waitForMenu(0);
            p.select(0);
            p.playMission(0, 1);
            p.press(FIRE);
            p.winRun();
            p.wonToMissionSelect();
            assertTrue(p.h.record("tik_building_001", 1) != null);
            assertEquals(true, p.cell(1, "unlocked"));
            p.press(BACK);
            p.waitForMenu(13);
            p.press(BACK);
            p.waitForMenu(0);
            p.select(1);
            p.press(FIRE);                           // Options
            p.waitForMenu(7);
            p.select(5);
            p.press(FIRE);                           // Reset progress: asks first
            assertEquals(true, p.get("confirmShown"));
            // The building record is still there while the question is open, so only the yes
            // answer deletes it.
            assertTrue(p.h.record("tik_building_001", 1) != null);
            p.press(FIRE);                           // yes
            p.h.waitFrames(300);
            assertNull(p.h.record("tik_building_001", 1));
            byte[] missions = p.h.record("missiondata", 1);
            assertEquals(0, missions[8]);            // mission 2: not opened
            assertEquals(0, missions[8 + 3]);        // no best score
            assertEquals(false, p.cell(1, "unlocked"));
            assertEquals(0, p.cell(1, "bestScore"));
            assertEquals(0, ((byte[]) p.get("options"))[27]);
            assertEquals(0, p.h.record("ropt", 1)[1]);  // vibration stays off
        } finally {
            p.h.destroy();
        }
    }

    /**
     * Counts pixels whose low 24 bits match rgb and ignores the alpha byte, so a screen pixel
     * compares equal to a plain RGB constant.
     */
    static int count(int[] px, int rgb) {
        int n = 0;
        for (int c : px) if ((c & 0xFFFFFF) == rgb) n++;
        return n;
    }
}
