/*
 * Tests start-up, pausing and the end of the MIDlet in MicroEmulator. Start-up must ask about
 * sound before any menu and then show the main menu with its default options. Pausing through
 * pauseApp, or covering the canvas with another screen, must halt the level under the pause menu
 * until Continue is picked. Destroying the MIDlet, even while covered, must end the game thread
 * and write the options to record store "ropt".
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up to the main menu, pausing and hiding, and the end of the MIDlet. */
public class StartTest {
    @Test
    public void startAsksForSoundAndShowsTheMainMenu() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            // The question (confirm item 7) comes before any menu, with sound off.
            MenuPlay.waitFor("the sound question", () -> Boolean.TRUE.equals(h.field("confirmShown")));
            assertEquals(7, h.field("confirmItem"));
            // Option 0 is sound, still 0 while the question is open.
            assertEquals(0, MenuPlay.option(h, 0));
            // true answers yes, so option 0 becomes 1.
            MenuPlay.toMainMenu(h, true);
            assertEquals(0, h.field("menuDepth"));
            assertEquals(0, MenuPlay.menu(h));
            assertEquals(1, MenuPlay.option(h, 0));
            // Byte 3 of the saved options later holds the same 48.
            assertEquals(48, MenuPlay.option(h, 3));
            h.waitFrames(300);
            assertNotNull(h.screenPixels());
            // The game loop runs on its own thread, which must still be alive after start-up.
            assertTrue(((Thread) h.field("gameThread")).isAlive());
        } finally {
            h.destroy();
        }
    }

    @Test
    public void noLeavesSoundOff() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            MenuPlay.toMainMenu(h, false);
            assertEquals(0, MenuPlay.menu(h));
            assertEquals(0, MenuPlay.option(h, 0));
        } finally {
            h.destroy();
        }
    }

    @Test
    public void pauseAndHidePauseTheLevelAndItGoesOnAfter() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            MenuPlay.toMainMenu(h, true);
            MenuPlay.startLevel(h);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // pauseApp: the level stops under the pause menu, music and game loop with it
            MIDletBridge.getMIDletAccess(midlet).pauseApp();
            assertEquals(Boolean.TRUE, h.field("hidden"));
            assertEquals(Boolean.FALSE, h.field("gameRunning"));
            // Menu 2 is the pause menu; music stops along with the level.
            assertEquals(2, MenuPlay.menu(h));
            assertEquals(-1, h.field("currentMusic"));
            // startApp clears hidden but does not resume the level; that needs FIRE on Continue.
            MIDletBridge.getMIDletAccess(midlet).startApp();
            h.waitFrames(300);
            assertEquals(Boolean.FALSE, h.field("hidden"));
            MenuPlay.key(h, EmulatorHarness.FIRE); // Continue
            MenuPlay.waitFor("the level again", () -> Boolean.TRUE.equals(h.field("gameRunning")));

            // another screen over the canvas (a call): hideNotify; back: showNotify drops held keys
            MenuPlay.display().keyPressed(EmulatorHarness.UP);
            // keyStates is indexed by the key code plus 20.
            MenuPlay.waitFor("up held", () -> ((boolean[]) h.field("keyStates"))[EmulatorHarness.UP + 20]);
            Displayable canvas = h.canvas();
            MenuPlay.display().setCurrent(new Form("call"));
            MenuPlay.waitFor("hidden", () -> Boolean.TRUE.equals(h.field("hidden")));
            assertEquals(2, MenuPlay.menu(h));
            MenuPlay.display().setCurrent(canvas);
            MenuPlay.waitFor("shown", () -> Boolean.FALSE.equals(h.field("hidden")));
            // showNotify cleared the key left held when the canvas was hidden.
            assertFalse(((boolean[]) h.field("keyStates"))[EmulatorHarness.UP + 20]);
            MenuPlay.key(h, EmulatorHarness.FIRE);
            MenuPlay.waitFor("the level again", () -> Boolean.TRUE.equals(h.field("gameRunning")));
        } finally {
            h.destroy();
        }
    }

    @Test
    public void destroyEndsTheGameThreadAndSavesTheOptions() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        MenuPlay.toMainMenu(h, true);
        // Record 1 of "ropt" is null until the options are first saved.
        assertNull(h.record("ropt", 1)); // nothing saved the options yet
        // ended while another screen (a call) is over the game, which then paints no frame
        MenuPlay.display().setCurrent(new Form("call"));
        h.waitFrames(300);
        Thread thread = (Thread) h.field("gameThread");
        h.destroy();
        // Waits up to 2 s; if the thread lives on, its stack is printed to show where it is stuck.
        thread.join(2000);
        if (thread.isAlive()) for (StackTraceElement e : thread.getStackTrace()) System.out.println("STACK " + e);
        assertFalse(thread.isAlive());
        byte[] saved = h.record("ropt", 1);
        // Byte 0 matches option 0 (sound on, 1) and byte 3 matches option 3 (48).
        assertEquals(1, saved[0]);
        assertEquals(48, saved[3]);
    }
}
