/*
 * Drives the game's main menu through the emulator with MenuPlay's key helpers, and checks each
 * page against fields read from the running game: the menu on top of menuStack, the scroll and
 * page counters, the options array and the saved ropt record. Each test starts its own emulator
 * and destroys it in a finally block. The options test destroys its first instance itself and
 * restarts on the same record directory, so the values it checks must come from storage. The exit
 * test lets the game shut itself down and destroys the emulator only if that did not happen.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's pages: options, text pages, credits, play, exit, and Back out of each. */
public class MenuTest {
    /**
     * Rows of the main menu list, counted from the top; pick presses DOWN that many times and then
     * FIRE, so Exit at row 6 takes six DOWN presses.
     */
    static final int OPTIONS = 1, HELP = 2, AWARDS = 4, EXIT = 6;

    @Test
    public void optionsAreSavedAtOnceAndHoldAfterARestart() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        MenuPlay.toMainMenu(h, true);
        MenuPlay.pick(h, OPTIONS);
        // Menu 7 is the options list. Each later pick starts from the row left selected, so the
        // two picks of row 1 walk down to rows 1 and then 2.
        assertEquals(7, MenuPlay.menu(h));
        MenuPlay.pick(h, 0);                               // sound off
        MenuPlay.pick(h, 1);                               // vibration off
        MenuPlay.pick(h, 1);                               // backlight off
        MenuPlay.key(h, EmulatorHarness.DOWN);             // volume 48 -> 56
        MenuPlay.key(h, EmulatorHarness.RIGHT);
        // Read while the game still runs, so the four option bytes must reach the record when they
        // change, not on exit.
        byte[] saved = h.record("ropt", 1);              // saved before any exit
        assertArrayEquals(new byte[] {0, 0, 0, 56}, java.util.Arrays.copyOf(saved, 4));
        h.destroy();

        h = EmulatorHarness.start(h.rmsDir);
        try {
            MenuPlay.toMainMenu(h, true);
            assertEquals(1, MenuPlay.option(h, 0));
            assertEquals(0, MenuPlay.option(h, 1));
            assertEquals(0, MenuPlay.option(h, 2));
            assertEquals(56, MenuPlay.option(h, 3));       // yes takes the saved volume, not 48
        } finally {
            h.destroy();
        }
    }

    @Test
    public void pagesGoBackToTheMainMenu() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            MenuPlay.toMainMenu(h, true);
            MenuPlay.pick(h, 0);
            assertEquals(13, MenuPlay.menu(h));            // Play: world select
            MenuPlay.key(h, EmulatorHarness.SOFT_RIGHT);
            assertEquals(0, MenuPlay.menu(h));

            MenuPlay.pick(h, HELP);
            assertEquals(1, MenuPlay.menu(h));
            // its back soft key sign (white) in the bottom-right corner, over the bar
            MenuPlay.waitFor("the back sign", () -> (h.screenPixels()[124 * 128 + 124] & 0xF0F0F0) == 0xF0F0F0);
            MenuPlay.key(h, EmulatorHarness.DOWN);         // the text moves up a line
            assertTrue((Integer) h.field("scrollPosition") > 0);
            MenuPlay.key(h, EmulatorHarness.UP);
            assertEquals(0, h.field("scrollPosition"));
            // left at its last line, the page opens again with as many pages
            int pages = (Integer) h.field("pageCount");
            // Bounded at ten presses, so the loop ends even if the last line is never reached.
            for (int i = 0; i < 10 && !h.field("currentLine").equals(h.field("lastLine")); i++) MenuPlay.key(h, EmulatorHarness.DOWN);
            MenuPlay.key(h, EmulatorHarness.SOFT_RIGHT);
            MenuPlay.pick(h, HELP);
            assertEquals(pages, h.field("pageCount"));
            MenuPlay.key(h, EmulatorHarness.SOFT_RIGHT);
            assertEquals(0, MenuPlay.menu(h));

            MenuPlay.pick(h, AWARDS);
            assertEquals(12, MenuPlay.menu(h));
            MenuPlay.key(h, EmulatorHarness.RIGHT);
            assertEquals(1, h.field("awardPage"));
            h.waitFrames(200);
            MenuPlay.key(h, EmulatorHarness.LEFT);
            assertEquals(0, h.field("awardPage"));
            MenuPlay.key(h, EmulatorHarness.SOFT_RIGHT);
            assertEquals(0, MenuPlay.menu(h));

            MenuPlay.pick(h, OPTIONS);
            MenuPlay.key(h, EmulatorHarness.SOFT_RIGHT);
            assertEquals(0, MenuPlay.menu(h));
            assertEquals(0, h.field("menuDepth"));
        } finally {
            h.destroy();
        }
    }

    @Test
    public void exitAsksFirstAndNoKeepsTheGameRunning() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Taken before any key is pressed, so the test can still join the thread and look up the
        // MIDlet after the game has destroyed itself.
        Thread thread = (Thread) h.field("gameThread");
        boolean destroyed = false;
        try {
            MenuPlay.toMainMenu(h, true);
            MenuPlay.pick(h, EXIT);
            assertEquals(Boolean.TRUE, h.field("confirmShown"));
            assertEquals(5, h.field("confirmItem"));
            MenuPlay.key(h, EmulatorHarness.SOFT_RIGHT);    // no
            assertEquals(Boolean.FALSE, h.field("confirmShown"));
            assertEquals(0, MenuPlay.menu(h));
            assertEquals(0, h.field("textPagingMask"));
            // DOWN from Exit, the last row, wraps to Play at row 0; this shows the menu still
            // takes keys after the refusal.
            MenuPlay.key(h, EmulatorHarness.DOWN);         // the menu still answers: Exit -> Play
            assertEquals(0, h.field("selectedItem"));
            assertTrue(thread.isAlive());

            MenuPlay.key(h, EmulatorHarness.UP);
            MenuPlay.key(h, EmulatorHarness.FIRE);
            MenuPlay.key(h, EmulatorHarness.FIRE);          // yes
            thread.join(2000);
            destroyed = !thread.isAlive();
            assertTrue(destroyed);
            assertNull(MIDletBridge.getMIDletContext(midlet));
        } finally {
            // Destroying again is skipped when the game already ended itself.
            if (!destroyed) h.destroy();
        }
    }
}
