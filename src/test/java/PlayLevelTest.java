import static org.junit.Assert.*;

import org.junit.Test;

/** Playing a level: building with the cursor and the action key against the link budget, the run, its end. */
public class PlayLevelTest {
    static final int FIRE = EmulatorHarness.FIRE;

    @Test
    public void bridgeBuiltWithKeysWinsAndRemovingABeamRefundsIt() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            // World 1, mission 2: a gap of 4 between ground at the same height; budget 15.
            LevelPlayer p = LevelPlayer.startMission(h, 0, 1);
            // The key is sent up to five times, since the intro box may not take the first.
            for (int t = 0; t < 5 && p.i("levelPhase") == 4; t++) { // closes the intro box, once the game takes the key
                p.press(FIRE);
                p.waitFor("levelPhase", 0, 1000);
            }
            assertTrue(p.waitFor("levelPhase", 0, 2000));
            assertEquals(15, p.i("pieceLimit"));
            // Over the gap the cursor offers a joint on the two lower anchors: two links.
            p.moveCursor(8, 4.3);
            assertEquals(0, p.i("toolbarMode"));
            p.press(FIRE);
            // The two links of the joint use 2 of the 15-piece budget.
            assertEquals(2, p.i("piecesUsed"));
            // Between the new joint and each ground edge it offers a beam: one link each.
            p.moveCursor(7.4, 4.6);
            assertEquals(1, p.i("toolbarMode"));
            p.press(FIRE);
            p.moveCursor(8.9, 4.6);
            assertEquals(1, p.i("toolbarMode"));
            p.press(FIRE);
            // 2 for the joint and 1 for each beam: 4.
            assertEquals(4, p.i("piecesUsed"));
            // On the beam just built the key removes it and gives its link back; again, it is rebuilt.
            h.waitFrames(150);
            assertEquals(2, p.i("toolbarMode"));
            p.press(FIRE);
            // Removal gives back the one link (4 - 1 = 3), and rebuilding takes it again.
            assertEquals(3, p.i("piecesUsed"));
            h.waitFrames(150);
            p.press(FIRE);
            assertEquals(4, p.i("piecesUsed"));

            p.run();
            // Up to 45 s, as units take 15 s and more to walk a bridge.
            assertTrue("the units reach the goal", p.waitFor("levelPhase", 5, 45000));
        } finally {
            h.destroy();
        }
    }
}
