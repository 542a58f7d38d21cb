/*
 * Tests world select (menu 13) and mission select (menu 14) through MissionSelectPlay. A locked
 * world must show its notice text. Mission 1 of world 1 must load a map whose size matches the
 * data files. Clearing three missions must open world 2. levelBlock reads the expected values
 * straight from the resources, apart from the game's loader.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/** World select (menu 13) and mission select (menu 14). */
public class WorldSelectTest {
    static final int FIRE = EmulatorHarness.FIRE, DOWN = EmulatorHarness.DOWN;

    @Test public void lockedWorldShowsItsLockedText() throws Exception {
        MissionSelectPlay p = MissionSelectPlay.start(null);
        try {
            p.waitForMenu(0);
            p.press(FIRE);                       // Play
            p.waitForMenu(13);
            // The game's string table is read so the notice can be compared with the exact entry.
            String[] strings = (String[]) p.get("strings");
            p.press(DOWN);
            p.press(FIRE);                       // world 2: no mission of world 1 cleared
            p.waitForMenu(6);
            // World 2 opens only after world 1 missions are cleared, so it shows entry 33.
            assertEquals(strings[33], p.get("noticeText"));
            p.press(FIRE);                       // back to the world list
            p.waitForMenu(13);
            p.press(DOWN, 4);
            p.press(FIRE);                       // world 5 has its own text
            p.waitForMenu(6);
            assertEquals(strings[34], p.get("noticeText"));
        } finally {
            p.h.destroy();
        }
    }

    @Test public void pickingWorld1Mission1LoadsItsLevel() throws Exception {
        MissionSelectPlay p = MissionSelectPlay.start(null);
        try {
            p.waitForMenu(0);
            p.press(FIRE);                       // Play
            p.waitForMenu(13);
            p.press(FIRE);                       // world 1 (world 0)
            p.waitForMenu(14);
            p.press(FIRE);                       // mission 1
            p.waitFor("levelPhase", 4);          // the level's intro
            // Block 0 is the first level; its three header bytes must match the loaded map's
            // width, height and piece limit.
            byte[] block = levelBlock(0);
            assertEquals(0, p.get("loadedWorld"));
            assertEquals((int) block[0], p.get("mapWidth"));
            assertEquals((int) block[1], p.get("mapHeight"));
            assertEquals((int) block[2], p.get("pieceLimit"));
        } finally {
            p.h.destroy();
        }
    }

    @Test public void threeClearedMissionsOpenTheNextWorld() throws Exception {
        MissionSelectPlay p = MissionSelectPlay.start(null);
        try {
            p.waitForMenu(0);
            // The loop clears missions 1, 2 and 3: mission=2 wins 1 and picks 2, mission=3 wins 2
            // and picks 3, and mission=4 wins 3 and breaks.
            p.playMission(0, 1);
            for (int mission = 2; ; mission++) {
                p.winRun();                      // every item picked up: cleared
                p.wonToMissionSelect();
                if (mission == 4) break;
                p.select(mission);
                p.press(FIRE);
                p.intoBuildMode();
            }
            p.press(EmulatorHarness.SOFT_RIGHT);
            p.waitForMenu(13);
            p.select(1);
            p.press(FIRE);                       // world 2 is open now
            p.waitForMenu(14);
            // selectedWorld is zero-based, so 1 is world 2.
            assertEquals(1, p.get("selectedWorld"));
        } finally {
            p.h.destroy();
        }
    }

    /** The first bytes (width, height, link budget) of level block 2 + k as the data files hold it. */
    static byte[] levelBlock(int k) throws Exception {
        DataInputStream in = new DataInputStream(WorldSelectTest.class.getResourceAsStream("/i"));
        // The index holds three ints per block, starting after a fixed header; for k=0 this skips
        // 831 + 2888 + 177*4 = 4427 bytes.
        in.skipBytes(831 + 1444 * 2 + (171 + (2 + k) * 3) * 4);
        // Each entry starts with the data file number and the block's byte offset in it.
        int file = in.readInt(), offset = in.readInt();
        in.close();
        // Block data lives in resource "/b" plus the file number; only its first three bytes are
        // read.
        DataInputStream b = new DataInputStream(WorldSelectTest.class.getResourceAsStream("/b" + file));
        b.skipBytes(offset);
        byte[] head = new byte[3];
        b.readFully(head);
        b.close();
        return head;
    }
}
