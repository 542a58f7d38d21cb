import static org.junit.Assert.assertTrue;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Key sequences the start, menu and sound tests share: the way a player gets to a screen. */
class MenuPlay {
    interface Check { boolean ok() throws Exception; }

    /** Waits (up to 10 s) until the check holds; fails the test otherwise. */
    static void waitFor(String what, Check check) throws Exception {
        // 500 tries 20 ms apart: about 10 s.
        for (int i = 0; i < 500; i++) {
            if (check.ok()) return;
            Thread.sleep(20);
        }
        // A last check after the wait, so a late success still passes and a failure names what was
        // awaited.
        assertTrue("timed out waiting for " + what, check.ok());
    }

    /** A key press at a player's pace: the game reads its key queue once a frame. */
    static void key(EmulatorHarness h, int code) throws Exception {
        h.press(code);
        // Gives the loop frames to read the key before the next one is sent.
        h.waitFrames(120);
    }

    static int menu(EmulatorHarness h) throws Exception {
        // The current menu is the top of menuStack, at menuDepth.
        return ((int[]) h.field("menuStack"))[(Integer) h.field("menuDepth")];
    }

    static byte option(EmulatorHarness h, int i) throws Exception {
        return ((byte[]) h.field("options"))[i];
    }

    /** Answers the start-up sound question (yes: fire, no: right soft key) and closes the splash. */
    static void toMainMenu(final EmulatorHarness h, boolean soundOn) throws Exception {
        waitFor("the sound question", new Check() { public boolean ok() throws Exception {
            return Boolean.TRUE.equals(h.field("confirmShown")) && Boolean.TRUE.equals(h.field("firstRun")); } });
        h.waitFrames(300); // the loop clears the keys once after setting the question up
        key(h, soundOn ? EmulatorHarness.FIRE : EmulatorHarness.SOFT_RIGHT);
        waitFor("the splash", new Check() { public boolean ok() throws Exception {
            return Boolean.TRUE.equals(h.field("splashReady")); } });
        key(h, EmulatorHarness.FIRE);
        waitFor("the main menu", new Check() { public boolean ok() throws Exception {
            // firstRun alone is not enough: the splash may still be closing, so menu 0 is checked
            // too.
            return !Boolean.TRUE.equals(h.field("firstRun")) && menu(h) == 0; } });
        h.waitFrames(120);
    }

    /** From the main menu: Play, World 1, mission 2, and waits for the level's intro. */
    static void startLevel(final EmulatorHarness h) throws Exception {
        // A FIRE may be dropped while the menu changes, so FIRE is sent up to 20 times until
        // menuDepth reaches the depth wanted.
        for (int depth = 1; depth <= 2; depth++) { // Play, then World 1, each until the game takes it
            for (int t = 0; t < 20 && (Integer) h.field("menuDepth") != depth; t++) {
                key(h, EmulatorHarness.FIRE);
                h.waitFrames(200);
            }
        }
        h.waitFrames(300);
        // From the first mission to the second.
        key(h, EmulatorHarness.DOWN);
        for (int t = 0; t < 20 && !Boolean.TRUE.equals(h.field("gameLoaded")); t++) {
            key(h, EmulatorHarness.FIRE);
            h.waitFrames(200);
        }
        waitFor("the level", new Check() { public boolean ok() throws Exception {
            return Boolean.TRUE.equals(h.field("gameRunning")) && ((Integer) h.field("levelPhase")) == 4; } });
        h.waitFrames(300); // and the keys once after loading it
    }

    /** In a level: skips the intro, then the right soft key opens the pause menu (2). */
    static void pause(final EmulatorHarness h) throws Exception {
        // The first soft key only skips the intro (phase 4 to 0), so a second one is needed to
        // pause.
        key(h, EmulatorHarness.SOFT_RIGHT);
        waitFor("build mode", new Check() { public boolean ok() throws Exception {
            return ((Integer) h.field("levelPhase")) == 0; } });
        key(h, EmulatorHarness.SOFT_RIGHT);
        waitFor("the pause menu", new Check() { public boolean ok() throws Exception {
            return !Boolean.TRUE.equals(h.field("gameRunning")) && menu(h) == 2; } });
    }

    /** Selects row n of the current list menu (from the top) and picks it. */
    static void pick(EmulatorHarness h, int row) throws Exception {
        // Counts rows from the current selection, which is the top only on a freshly opened menu.
        for (int i = 0; i < row; i++) key(h, EmulatorHarness.DOWN);
        key(h, EmulatorHarness.FIRE);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }
}
