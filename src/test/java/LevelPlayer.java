import org.microemu.MIDletBridge;

/** Plays a level by keys as a player does: menus to a mission, the build cursor moved with the direction keys. */
public class LevelPlayer {
    final EmulatorHarness h;

    LevelPlayer(EmulatorHarness h) {
        this.h = h;
    }

    int i(String field) throws Exception {
        // Unboxes the static field; a field that is not an int fails with a cast error.
        return (Integer) h.field(field);
    }

    boolean b(String field) throws Exception {
        return (Boolean) h.field(field);
    }

    /** Polls until the int field has the value or ms pass; returns whether it did. */
    boolean waitFor(String field, int value, int ms) throws Exception {
        // Polls every 50 ms; the final read decides, so a value reached at the last moment still
        // counts.
        for (int t = 0; t < ms && i(field) != value; t += 50) h.waitFrames(50);
        return i(field) == value;
    }

    boolean waitFor(String field, boolean value, int ms) throws Exception {
        for (int t = 0; t < ms && b(field) != value; t += 50) h.waitFrames(50);
        return b(field) == value;
    }

    /** The menu on top of the menu stack. */
    int menu() throws Exception {
        // menuStack[menuDepth] is the top; the main menu sits at depth 0.
        return ((int[]) h.field("menuStack"))[i("menuDepth")];
    }

    /** From a first start: sound yes, splash, Play, world, mission; returns at the level's intro box (mode 4). */
    static LevelPlayer startMission(EmulatorHarness h, int world, int mission) throws Exception {
        LevelPlayer p = new LevelPlayer(h);
        p.toMainMenu();
        // Repeats FIRE up to ten times until the world select, at depth 1, is open.
        for (int t = 0; t < 10 && p.i("menuDepth") != 1; t++) { // Play -> world select
            h.press(EmulatorHarness.FIRE);
            p.waitFor("menuDepth", 1, 300);
        }
        h.waitFrames(300);
        for (int k = 0; k < world; k++) p.press(EmulatorHarness.DOWN);
        for (int t = 0; t < 10 && p.i("menuDepth") != 2; t++) { // the world -> mission select
            p.press(EmulatorHarness.FIRE);
            p.waitFor("menuDepth", 2, 300);
        }
        if (p.i("menuDepth") != 2) throw new AssertionError("no mission select");
        h.waitFrames(300);
        for (int k = 0; k < mission; k++) p.press(EmulatorHarness.DOWN);
        for (int t = 0; t < 10 && !p.b("gameLoaded"); t++) { // the mission -> its level
            p.press(EmulatorHarness.FIRE);
            p.waitFor("gameLoaded", true, 500);
        }
        if (!p.waitFor("levelPhase", 4, 5000)) throw new AssertionError("no intro");
        h.waitFrames(500); // the loop drops the keys queued while the level loads
        return p;
    }

    /** From a first start to the main menu: yes to sound, then the splash. */
    void toMainMenu() throws Exception {
        MenuPlay.toMainMenu(h, true);
        h.waitFrames(600); // the main menu slides in
    }

    /** A key press, and time for the game loop to take it from its queue. */
    void press(int key) throws Exception {
        h.press(key);
        h.waitFrames(150);
    }

    /** In a list menu: moves down to row n and chooses it. */
    void pick(int n) throws Exception {
        for (int k = 0; k < n; k++) press(EmulatorHarness.DOWN);
        press(EmulatorHarness.FIRE);
    }

    void hold(int key, int ms) throws Exception {
        // Sent straight to the display, so the key stays down for ms, unlike press.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(key);
        h.sync();
        h.waitFrames(ms);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(key);
        h.sync();
    }

    /** The build cursor (the view's centre) in tiles. */
    double cursorX() throws Exception {
        // The view's target is the negated cursor in 1/32768 tile units: -65536 is tile 2.
        return -i("viewTargetX") / 32768.0;
    }

    double cursorY() throws Exception {
        return -i("viewTargetY") / 32768.0;
    }

    /** Holds the direction keys, watching the cursor, until it is within a quarter tile of (x, y). */
    void moveCursor(double x, double y) throws Exception {
        for (int k = 0; k < 80; k++) {
            double dx = x - cursorX(), dy = y - cursorY();
            // A quarter tile is close enough; a step can overshoot, so an exact hit is not
            // required.
            if (Math.abs(dx) < 0.25 && Math.abs(dy) < 0.25) {
                h.waitFrames(150); // the cursor's tool follows the cursor on the next frames
                return;
            }
            // Moves along the axis with the larger gap; UP raises cursorY.
            int key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? EmulatorHarness.RIGHT : EmulatorHarness.LEFT)
                    : (dy > 0 ? EmulatorHarness.UP : EmulatorHarness.DOWN);
            // Longer holds for gaps over 1.5 tiles, short taps near the target.
            hold(key, Math.abs(dx) + Math.abs(dy) > 1.5 ? 80 : 40);
            h.waitFrames(120);
        }
        // 80 steps without arriving means the cursor cannot reach the point.
        throw new AssertionError("cursor stuck at " + cursorX() + "," + cursorY());
    }

    /** Starts the run with the mode key and closes the first-run hint that comes a second later. */
    void run() throws Exception {
        h.press(EmulatorHarness.SOFT_LEFT);
        // The hint may not appear; without it there is nothing to close.
        if (waitFor("messageOpen", true, 3000)) {
            h.waitFrames(800); // the box takes a key after 750 ms
            h.press(EmulatorHarness.FIRE);
        }
    }
}
