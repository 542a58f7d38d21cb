import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

/** Key sequences shared by the world/mission select and progress tests. */
class MissionSelectPlay {
    static final int FIRE = EmulatorHarness.FIRE, DOWN = EmulatorHarness.DOWN;
    final EmulatorHarness h;

    MissionSelectPlay(EmulatorHarness h) { this.h = h; }

    /** Starts the game on the records in rmsDir (null: a new phone), answers the sound question and closes the splash. */
    static MissionSelectPlay start(File rmsDir) throws Exception {
        // null starts on a new record directory.
        MissionSelectPlay p = new MissionSelectPlay(rmsDir == null ? EmulatorHarness.start() : EmulatorHarness.start(rmsDir));
        p.waitFor("confirmShown", true);
        p.h.waitFrames(300);           // the loop clears the keys once after setting the question up
        p.press(FIRE);                 // sound on: yes
        p.waitFor("splashReady", true);
        p.press(FIRE);                 // close the splash
        // firstRun turning false marks the main menu.
        p.waitFor("firstRun", false);
        return p;
    }

    void press(int key) throws Exception { h.press(key); h.waitFrames(120); }

    void press(int key, int times) throws Exception { for (int i = 0; i < times; i++) press(key); }

    Object get(String name) throws Exception { return h.field(name); }

    int menu() throws Exception { return ((int[]) get("menuStack"))[(Integer) get("menuDepth")]; }

    void waitFor(String field, Object value) throws Exception {
        // Compares with equals, so the value must be the same boxed type as the field, such as an
        // Integer for int fields.
        for (int i = 0; i < 100 && !value.equals(get(field)); i++) h.waitFrames(50);
        assertTrue(field + " never became " + value, value.equals(get(field)));
    }

    /**
     * gameRunning must be false, since menuStack keeps its last value during play.
     */
    boolean menuShown(int menu) throws Exception { return (Boolean) get("gameRunning") == false && menu() == menu; }

    void waitForMenu(int menu) throws Exception {
        for (int i = 0; i < 100 && !menuShown(menu); i++) h.waitFrames(50);
        assertTrue("menu " + menu + " not shown (menu " + menu() + ")", menu() == menu);
    }

    /** From the main menu: Play, the world, the mission (0-8 in the list); returns once the level's build mode is on. */
    void playMission(int world, int mission) throws Exception {
        press(FIRE);                   // Play -> world select
        waitForMenu(13);
        select(world);
        press(FIRE);
        waitForMenu(14);
        select(mission);
        press(FIRE);
        intoBuildMode();
    }

    /** Moves the selection of the menu shown to its row n. */
    void select(int n) throws Exception {
        while ((Integer) get("selectedItem") < n) press(DOWN);
        while ((Integer) get("selectedItem") > n) press(EmulatorHarness.UP);
    }

    /** Waits for the level's intro and skips it with a key. */
    void intoBuildMode() throws Exception {
        waitFor("levelPhase", 4);
        // The loop clears the keys once after loading, so a key sent sooner is lost.
        h.waitFrames(300);
        press(49);
        waitFor("levelPhase", 0);
    }

    /** In a level: the right soft key opens the pause menu, whose "Mission select" quits to menu 14. */
    void quitToMissionSelect() throws Exception {
        press(-7);
        waitForMenu(2);
        // Mission select is row 4 of the pause menu.
        press(DOWN, 4);
        press(FIRE);
        waitForMenu(14);
    }

    /**
     * Starts the run and ends it won with every item picked up. Units need 15 s and more to walk a
     * bridge, so the outcome they would bring (the goal reached, the items counted) is put in
     * place once the run is on; the game then ends the level itself (mode 5).
     */
    void winRun() throws Exception {
        press(-6);
        waitFor("levelPhase", 2);
        set("capturedCount", get("levelItemCount"));
        set("goalReached", true);
        waitFor("levelPhase", 5);
    }

    /**
     * On the won level: a key shows the result, the next skips it to its one-time message (a key
     * closes it), then its menu (9, or 10 once cleared) opens, whose "Mission select" quits.
     */
    void wonToMissionSelect() throws Exception {
        press(FIRE);
        waitFor("currentState", 9);
        press(FIRE);
        // Either the one-time message or menu 9 may come first.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(get("messageOpen")) && !menuShown(9); i++) h.waitFrames(50);
        if (Boolean.TRUE.equals(get("messageOpen"))) {
            h.waitFrames(800);
            press(FIRE);
        }
        waitForMenu(9);
        // Row 2 of menu 9, Mission select.
        select(2);
        press(FIRE);
        waitForMenu(14);
    }

    void set(String name, Object value) throws Exception {
        // GameScreen must come from the game's class loader. The same name loaded by the test's
        // loader is a different class with its own statics.
        Field f = ((Object) h.canvas()).getClass().getClassLoader().loadClass("GameScreen").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A member of mission cell k (world * 9 + row * 3 + column) as the running game holds it. */
    Object cell(int k, String member) throws Exception {
        // World 1, mission 2 is cell 0 * 9 + 0 * 3 + 1 = 1.
        Object c = ((Object[]) get("campaignCells"))[k];
        Field f = c.getClass().getDeclaredField(member);
        f.setAccessible(true);
        return f.get(c);
    }
}
