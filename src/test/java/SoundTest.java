/*
 * Tests play the game in MicroEmulator and check, through reflection on private emulator and game
 * state, how it drives sound and the device. A level's music must run in a looped MMAPI Player
 * that stays started under the pause menu. Leaving the level or turning sound off must close that
 * player. Vibration and backlight calls must reach the DeviceControl stub's counters. Each test
 * starts its own harness and destroys it in finally, however the test ends.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Music through MMAPI, sound off, vibration and backlight. */
public class SoundTest {
    /** The players MicroEmulator's Manager has made and not yet closed. */
    static List<?> players() throws Exception {
        // The Manager's list of players is a private static field of MIDletBridge, so it is read
        // with get(null) and no instance.
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        return (List<?>) f.get(null);
    }

    /**
     * Reads a named public static of DeviceControl through the harness, as the game's class loader
     * sees that class.
     */
    static Object device(EmulatorHarness h, String name) throws Exception {
        return h.field("com.nokia.mid.ui.DeviceControl", name);
    }

    @Test
    public void aLevelPlaysItsWorldTrackAndLeavingItStopsTheMusic() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            MenuPlay.toMainMenu(h, true);
            MenuPlay.startLevel(h);                        // world 1
            // waitFor polls the lambda until it holds; track 2 is the one this world's levels
            // start.
            MenuPlay.waitFor("the world's track", () -> ((Integer) h.field("currentMusic")) == 2);
            Player player = (Player) h.field("musicPlayer");
            assertTrue(players().contains(player));
            assertEquals(Player.STARTED, player.getState());
            // iLoopCount is private to MicroEmulator's player; -1 is the MMAPI value for looping
            // without end.
            Field loops = player.getClass().getDeclaredField("iLoopCount");
            loops.setAccessible(true);
            assertEquals(-1, loops.get(player));         // looped until stopped
            // the volume goes to this player's VolumeControl (MicroEmulator's keeps no level)
            Object volume = h.field("volumeControl");
            // this$0 is the synthetic link from an inner-class instance to its enclosing object,
            // so it shows which player made this VolumeControl.
            Field owner = volume.getClass().getDeclaredField("this$0");
            owner.setAccessible(true);
            assertSame(player, owner.get(volume));

            MenuPlay.pause(h);
            // The pause menu leaves the music playing; only leaving the level stops it.
            assertEquals(Player.STARTED, player.getState());
            MenuPlay.pick(h, 5);                           // Main menu: a notice, then the level ends
            // Gives the notice time to appear before FIRE dismisses it.
            h.waitFrames(800);
            MenuPlay.key(h, EmulatorHarness.FIRE);
            MenuPlay.waitFor("the main menu", () -> MenuPlay.menu(h) == 0 && !Boolean.TRUE.equals(h.field("gameLoaded")));
            assertEquals(-1, h.field("currentMusic"));
            assertEquals(Player.CLOSED, player.getState());
            // A closed player is dropped from the Manager's list, so none is left behind.
            assertFalse(players().contains(player));
            MenuPlay.startLevel(h);                        // another level of the same world
            // After currentMusic was reset to -1, entering the same world starts its track again.
            MenuPlay.waitFor("the world's track again", () -> ((Integer) h.field("currentMusic")) == 2);
        } finally {
            h.destroy();
        }
    }

    @Test
    public void soundOffStopsTheMusicAndPlaysNothing() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            MenuPlay.toMainMenu(h, true);
            MenuPlay.startLevel(h);
            MenuPlay.waitFor("the world's track", () -> ((Integer) h.field("currentMusic")) == 2);
            Player player = (Player) h.field("musicPlayer");
            MenuPlay.pause(h);
            MenuPlay.pick(h, 2);                           // Options
            MenuPlay.pick(h, 0);                           // sound off
            // Turning sound off closes the player at once, without waiting for a frame.
            assertEquals(Player.CLOSED, player.getState());
            assertEquals(-1, h.field("currentMusic"));
            MenuPlay.key(h, EmulatorHarness.SOFT_RIGHT);
            MenuPlay.pick(h, 1);                           // Restart: its level-start sound stays silent
            MenuPlay.waitFor("the level", () -> Boolean.TRUE.equals(h.field("gameRunning")));
            h.waitFrames(500);
            // After 500 frames with sound off, no player exists and the Manager has made none.
            assertNull(h.field("musicPlayer"));
            assertTrue(players().isEmpty());
        } finally {
            h.destroy();
        }
    }

    @Test
    public void vibrationOnlyWhenOnAndTheBacklightFollowsItsOption() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            MenuPlay.toMainMenu(h, true);
            MenuPlay.pick(h, 1);                           // Options
            MenuPlay.pick(h, 1);                           // vibration off: no vibra
            // Option 1 holds the vibration setting; 0 means off.
            MenuPlay.waitFor("vibration off", () -> MenuPlay.option(h, 1) == 0);
            // Switching vibration off must not itself vibrate.
            assertEquals(0, device(h, "vibraCount"));
            MenuPlay.key(h, EmulatorHarness.FIRE);         // on again: one vibra
            MenuPlay.waitFor("one vibra", () -> ((Integer) device(h, "vibraCount")) == 1);

            MenuPlay.pick(h, 1);                           // backlight off
            MenuPlay.waitFor("the light off", () -> ((Integer) device(h, "lightLevel")) == 0);
            MenuPlay.key(h, EmulatorHarness.FIRE);         // on
            MenuPlay.waitFor("the light on", () -> ((Integer) device(h, "lightLevel")) == 100);
            // the phone dims the light; the game sets it again within 3 s
            h.canvas().getClass().getClassLoader().loadClass("com.nokia.mid.ui.DeviceControl")
                    .getField("lightLevel").setInt(null, -1);
            // Polls at most 70 times, 50 frames each, and stops once the game has rewritten the -1
            // that was set through the canvas's own class loader.
            for (int i = 0; i < 70 && ((Integer) device(h, "lightLevel")) == -1; i++) h.waitFrames(50);
            assertEquals(100, device(h, "lightLevel"));
        } finally {
            h.destroy();
        }
    }
}
