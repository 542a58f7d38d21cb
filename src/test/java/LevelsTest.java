import static org.junit.Assert.*;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.junit.Test;

/** Every mission's level block loads through the game's own loader: its size, a start and a goal. */
public class LevelsTest {
    @Test
    public void everyLevelLoads() throws Throwable {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            J1Play.toMainMenu(h, false);
            Class<?> game = h.field("instance").getClass();
            // the game loop rests while hidden, so nothing paints while the test loads
            game.getField("hidden").setBoolean(null, true);
            h.waitFrames(300);
            // what the game loop loads before a level: the animations, the level images, the world's
            call(game, "loadSpriteSheet", 0, 4267);
            call(game, "loadImageGroup", 7);
            int[] widths = {16, 18, 20, 20, 24};
            for (int mission = 0; mission < 45; mission++) {
                int world = mission / 9;
                set(game, "selectedWorld", world);
                set(game, "missionRow", mission % 9 / 3);
                set(game, "missionColumn", mission % 3);
                call(game, "loadWorld", world);
                call(game, "loadLevel");
                assertEquals("width of mission " + mission, widths[world], h.field("mapWidth"));
                assertTrue((Integer) h.field("mapHeight") >= 10);
                assertTrue((Integer) h.field("pieceLimit") > 0);
                assertTrue((Integer) h.field("startNode") >= 0 && (Integer) h.field("goalNode") >= 0);
            }
        } finally {
            h.destroy();
        }
    }

    // Method handles, not Method.invoke: its generated accessors cannot load in the MIDlet's class loader.
    static void call(Class<?> c, String name, int... args) throws Throwable {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) { types[i] = int.class; values[i] = args[i]; }
        MethodHandles.privateLookupIn(c, MethodHandles.lookup())
                .findStatic(c, name, MethodType.methodType(void.class, types)).invokeWithArguments(values);
    }

    static void set(Class<?> c, String name, int value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }
}
