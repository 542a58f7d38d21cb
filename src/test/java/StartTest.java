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
            J1Play.waitFor("the sound question", () -> Boolean.TRUE.equals(h.field("confirmShown")));
            assertEquals(7, h.field("confirmItem"));
            assertEquals(0, J1Play.option(h, 0));
            J1Play.toMainMenu(h, true);
            assertEquals(0, h.field("menuDepth"));
            assertEquals(0, J1Play.menu(h));
            assertEquals(1, J1Play.option(h, 0));
            assertEquals(48, J1Play.option(h, 3));
            h.waitFrames(300);
            assertNotNull(h.screenPixels());
            assertTrue(((Thread) h.field("gameThread")).isAlive());
        } finally {
            h.destroy();
        }
    }

    @Test
    public void noLeavesSoundOff() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            J1Play.toMainMenu(h, false);
            assertEquals(0, J1Play.menu(h));
            assertEquals(0, J1Play.option(h, 0));
        } finally {
            h.destroy();
        }
    }

    @Test
    public void pauseAndHidePauseTheLevelAndItGoesOnAfter() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            J1Play.toMainMenu(h, true);
            J1Play.startLevel(h);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // pauseApp: the level stops under the pause menu, music and game loop with it
            MIDletBridge.getMIDletAccess(midlet).pauseApp();
            assertEquals(Boolean.TRUE, h.field("hidden"));
            assertEquals(Boolean.FALSE, h.field("gameRunning"));
            assertEquals(2, J1Play.menu(h));
            assertEquals(-1, h.field("currentMusic"));
            MIDletBridge.getMIDletAccess(midlet).startApp();
            h.waitFrames(300);
            assertEquals(Boolean.FALSE, h.field("hidden"));
            J1Play.key(h, EmulatorHarness.FIRE); // Continue
            J1Play.waitFor("the level again", () -> Boolean.TRUE.equals(h.field("gameRunning")));

            // another screen over the canvas (a call): hideNotify; back: showNotify drops held keys
            J1Play.display().keyPressed(EmulatorHarness.UP);
            J1Play.waitFor("up held", () -> ((boolean[]) h.field("keyStates"))[EmulatorHarness.UP + 20]);
            Displayable canvas = h.canvas();
            J1Play.display().setCurrent(new Form("call"));
            J1Play.waitFor("hidden", () -> Boolean.TRUE.equals(h.field("hidden")));
            assertEquals(2, J1Play.menu(h));
            J1Play.display().setCurrent(canvas);
            J1Play.waitFor("shown", () -> Boolean.FALSE.equals(h.field("hidden")));
            assertFalse(((boolean[]) h.field("keyStates"))[EmulatorHarness.UP + 20]);
            J1Play.key(h, EmulatorHarness.FIRE);
            J1Play.waitFor("the level again", () -> Boolean.TRUE.equals(h.field("gameRunning")));
        } finally {
            h.destroy();
        }
    }

    @Test
    public void destroyEndsTheGameThreadAndSavesTheOptions() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        J1Play.toMainMenu(h, true);
        assertNull(h.record("ropt", 1)); // nothing saved the options yet
        // ended while another screen (a call) is over the game, which then paints no frame
        J1Play.display().setCurrent(new Form("call"));
        h.waitFrames(300);
        Thread thread = (Thread) h.field("gameThread");
        h.destroy();
        thread.join(2000);
        if (thread.isAlive()) for (StackTraceElement e : thread.getStackTrace()) System.out.println("STACK " + e);
        assertFalse(thread.isAlive());
        byte[] saved = h.record("ropt", 1);
        assertEquals(1, saved[0]);
        assertEquals(48, saved[3]);
    }
}
