import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's pages: options, text pages, credits, play, exit, and Back out of each. */
public class MenuTest {
    static final int OPTIONS = 1, HELP = 2, AWARDS = 4, EXIT = 6;

    @Test
    public void optionsAreSavedAtOnceAndHoldAfterARestart() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        J1Play.toMainMenu(h, true);
        J1Play.pick(h, OPTIONS);
        assertEquals(7, J1Play.menu(h));
        J1Play.pick(h, 0);                               // sound off
        J1Play.pick(h, 1);                               // vibration off
        J1Play.pick(h, 1);                               // backlight off
        J1Play.key(h, EmulatorHarness.DOWN);             // volume 48 -> 56
        J1Play.key(h, EmulatorHarness.RIGHT);
        byte[] saved = h.record("ropt", 1);              // saved before any exit
        assertArrayEquals(new byte[] {0, 0, 0, 56}, java.util.Arrays.copyOf(saved, 4));
        h.destroy();

        h = EmulatorHarness.start(h.rmsDir);
        try {
            J1Play.toMainMenu(h, true);
            assertEquals(1, J1Play.option(h, 0));
            assertEquals(0, J1Play.option(h, 1));
            assertEquals(0, J1Play.option(h, 2));
            assertEquals(56, J1Play.option(h, 3));       // yes takes the saved volume, not 48
        } finally {
            h.destroy();
        }
    }

    @Test
    public void pagesGoBackToTheMainMenu() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            J1Play.toMainMenu(h, true);
            J1Play.pick(h, 0);
            assertEquals(13, J1Play.menu(h));            // Play: world select
            J1Play.key(h, EmulatorHarness.SOFT_RIGHT);
            assertEquals(0, J1Play.menu(h));

            J1Play.pick(h, HELP);
            assertEquals(1, J1Play.menu(h));
            // its back soft key sign (white) in the bottom-right corner, over the bar
            J1Play.waitFor("the back sign", () -> (h.screenPixels()[124 * 128 + 124] & 0xF0F0F0) == 0xF0F0F0);
            J1Play.key(h, EmulatorHarness.DOWN);         // the text moves up a line
            assertTrue((Integer) h.field("scrollPosition") > 0);
            J1Play.key(h, EmulatorHarness.UP);
            assertEquals(0, h.field("scrollPosition"));
            // left at its last line, the page opens again with as many pages
            int pages = (Integer) h.field("pageCount");
            for (int i = 0; i < 10 && !h.field("currentLine").equals(h.field("lastLine")); i++) J1Play.key(h, EmulatorHarness.DOWN);
            J1Play.key(h, EmulatorHarness.SOFT_RIGHT);
            J1Play.pick(h, HELP);
            assertEquals(pages, h.field("pageCount"));
            J1Play.key(h, EmulatorHarness.SOFT_RIGHT);
            assertEquals(0, J1Play.menu(h));

            J1Play.pick(h, AWARDS);
            assertEquals(12, J1Play.menu(h));
            J1Play.key(h, EmulatorHarness.RIGHT);
            assertEquals(1, h.field("awardPage"));
            h.waitFrames(200);
            J1Play.key(h, EmulatorHarness.LEFT);
            assertEquals(0, h.field("awardPage"));
            J1Play.key(h, EmulatorHarness.SOFT_RIGHT);
            assertEquals(0, J1Play.menu(h));

            J1Play.pick(h, OPTIONS);
            J1Play.key(h, EmulatorHarness.SOFT_RIGHT);
            assertEquals(0, J1Play.menu(h));
            assertEquals(0, h.field("menuDepth"));
        } finally {
            h.destroy();
        }
    }

    @Test
    public void exitAsksFirstAndNoKeepsTheGameRunning() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Thread thread = (Thread) h.field("gameThread");
        boolean destroyed = false;
        try {
            J1Play.toMainMenu(h, true);
            J1Play.pick(h, EXIT);
            assertEquals(Boolean.TRUE, h.field("confirmShown"));
            assertEquals(5, h.field("confirmItem"));
            J1Play.key(h, EmulatorHarness.SOFT_RIGHT);    // no
            assertEquals(Boolean.FALSE, h.field("confirmShown"));
            assertEquals(0, J1Play.menu(h));
            assertEquals(0, h.field("softKeyMask"));
            J1Play.key(h, EmulatorHarness.DOWN);         // the menu still answers: Exit -> Play
            assertEquals(0, h.field("selectedItem"));
            assertTrue(thread.isAlive());

            J1Play.key(h, EmulatorHarness.UP);
            J1Play.key(h, EmulatorHarness.FIRE);
            J1Play.key(h, EmulatorHarness.FIRE);          // yes
            thread.join(2000);
            destroyed = !thread.isAlive();
            assertTrue(destroyed);
            assertNull(MIDletBridge.getMIDletContext(midlet));
        } finally {
            if (!destroyed) h.destroy();
        }
    }
}
