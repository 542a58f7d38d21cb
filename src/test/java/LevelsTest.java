import static org.junit.Assert.*;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import org.junit.Test;

/**
 * Every mission's level block loads through the game's own loader: its size, a start and a goal; and the rules
 * that building and the units' routes rest on, on a loaded level.
 */
public class LevelsTest {
    /**
     * Coordinates are fixed point with TILE units per tile, so x / TILE is the column and c * TILE
     * + TILE / 2 is the centre of column c. Shifted right by 10 as in distance, one tile is 32.
     */
    static final int TILE = 32768;

    @Test
    public void everyLevelLoads() throws Throwable {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            Class<?> game = beforeLevels(h);
            // Indexed by mission / 9, the world: missions 0-8 must be 16 wide and 36-44 must be 24
            // wide. Mission 17 gives 17 / 9 = 1, so 18.
            int[] widths = {16, 18, 20, 20, 24};
            // Five worlds of nine missions each.
            for (int mission = 0; mission < 45; mission++) {
                load(game, mission);
                assertEquals("width of mission " + mission, widths[mission / 9], h.field("mapWidth"));
                assertTrue((Integer) h.field("mapHeight") >= 10);
                assertTrue((Integer) h.field("pieceLimit") > 0);
                assertTrue((Integer) h.field("startNode") >= 0 && (Integer) h.field("goalNode") >= 0);
            }
        } finally {
            h.destroy();
        }
    }

    /** The rules building and the units' routes rest on, on World 1's mission 2 as loaded. */
    @Test
    public void structureRules() throws Throwable {
        EmulatorHarness h = EmulatorHarness.start();
        try {
            Class<?> game = beforeLevels(h);
            load(game, 1);
            // the cursor's snap: an angle just past 0 lies 20 steps from a direction just below 512
            int dx = 0, dy = 0, base = -1;
            // Steps through whole degrees until computeAngle lands in 492..505, so base + 20 is
            // between 512 and 525 and wraps to 0..13. base starts at -1 so the loop body runs at
            // least once.
            for (int t = 0; t < 360 && (base < 492 || base > 505); t++) {
                dx = (int) (1000 * Math.cos(Math.toRadians(t)));
                dy = (int) (1000 * Math.sin(Math.toRadians(t)));
                base = (Integer) call(game, "computeAngle", dx, dy);
            }
            // With base 500, the angle given is 520 & 511 = 8 and the snap expected is 596 & 511 =
            // 84.
            assertEquals((base + 96) & 511, call(game, "adjustAngle", (base + 20) & 511, 96, dx, dy));

            // a near-level trace over open air ends past its end column, at a point on the map
            int width = (Integer) h.field("mapWidth"), height = (Integer) h.field("mapHeight");
            // r = height - 3 keeps both rows r and r + 1 on the map. c stays -1 unless some five
            // columns side by side are type 0 in both rows, so the level must have such a run.
            int c = -1, r = height - 3;
            for (int x = 0; x + 4 < width && c < 0; x++) {
                boolean open = true;
                for (int k = 0; k <= 4; k++) {
                    open &= (Integer) call(game, "getTileType", x + k, r) == 0 && (Integer) call(game, "getTileType", x + k, r + 1) == 0;
                }
                if (open) c = x;
            }
            // The trace runs from the centre of column c, 8 units above the top of row r + 1, to
            // the centre of column c + 3, 8 units below it: a rise of 16 over three tiles.
            call(game, "traceTileLine", c * TILE + TILE / 2, (r + 1) * TILE - 8, (c + 3) * TILE + TILE / 2, (r + 1) * TILE + 8, true);
            assertEquals(c + 4, (Integer) h.field("traceHitX") / TILE);

            // a step along a beam costs eight times its length; along the shortest walk link to a
            // node without flag 16, four times
            int a = (Integer) call(game, "addNode", 8 * TILE, r * TILE);
            int b = (Integer) call(game, "addNode", 9 * TILE, r * TILE);
            call(game, "createEdge", a, b);
            call(game, "searchRoute", a, b, null, 0, null, 0);
            Object[] nodes = (Object[]) h.field("nodes");
            assertEquals(8 * distance(game, nodes, a, b), ((int[]) h.field("bestCosts"))[b]);
            // groundLinks holds 15 slots per node. A node's list ends at the first -1 or after its
            // 15th slot.
            short[] walk = (short[]) h.field("groundLinks");
            int count = (Integer) h.field("nodeCount"), shortest = Integer.MAX_VALUE;
            for (int n = 0; n < count; n++) {
                for (int k = n * 15; k < n * 15 + 15 && walk[k] != -1; k++) {
                    int d;
                    // Picks the shortest link from a node with flag 16 to one without it. The
                    // level must have one, or shortest stays at Integer.MAX_VALUE.
                    if ((field(nodes[n], "flags") & ~field(nodes[walk[k]], "flags") & 16) != 0 && (d = distance(game, nodes, n, walk[k])) < shortest) {
                        a = n;
                        b = walk[k];
                        shortest = d;
                    }
                }
            }
            call(game, "searchRoute", a, b, null, 0, null, 0);
            assertEquals(4 * shortest, ((int[]) h.field("bestCosts"))[b]);

            // two units level with each other keep their draw order from frame to frame
            Object[] units = (Object[]) h.field("units");
            // Both units are on row r, one tile apart, with no route (pathIndex -1), so only x can
            // order them.
            for (int u = 0; u < 2; u++) {
                put(units[u], "pathIndex", -1);
                put(units[u], "x", u * TILE);
                put(units[u], "y", r * TILE);
                put(units[u], "frontLayer", true);
            }
            set(game, "unitsSpawned", 2);
            call(game, "sortAndDrawUnits", true);
            int first = ((int[]) h.field("unitDrawOrder"))[0];
            // A second sort on an unchanged frame must give the same first unit.
            call(game, "sortAndDrawUnits", true);
            assertEquals(first, ((int[]) h.field("unitDrawOrder"))[0]);

            // a unit walking to the second node of its route stops there facing the third
            int slot = field(units[0], "slot");
            // pathNodes holds 100 entries per unit slot, starting at slot * 100.
            int[] route = (int[]) h.field("pathNodes");
            route[slot * 100] = 0;
            route[slot * 100 + 1] = count - 2;
            route[slot * 100 + 2] = count - 1;
            ((int[]) h.field("pathLengths"))[slot] = 3;
            put(units[0], "pathIndex", 1);
            put(units[0], "state", 1);
            put(units[0], "facingLeft", false);
            // The unit is given pathIndex 1 and state 1, facing the other way, so only
            // setUnitState can set facingLeft.
            call(game, "setUnitState", 0, 0);
            assertEquals(true, get(units[0], "facingLeft"));

            // a unit whose goal cannot be reached takes another, and its next update routes it there
            set(game, "levelItemCount", 0);
            // A route of one node, whose last entry the assertion below compares with the unit's
            // new goal.
            route[slot * 100] = count - 1;
            ((int[]) h.field("pathLengths"))[slot] = 1;
            put(units[0], "pathIndex", 0);
            put(units[0], "goalNode", h.field("goalNode"));
            put(units[0], "claimedTarget", -1);
            put(units[0], "routeValid", false);
            // The first update gives up the unreachable goal and takes another, and the second
            // routes the unit to it, so both calls are needed.
            call(game, "updateUnitRoute", 0);
            call(game, "updateUnitRoute", 0);
            assertEquals(field(units[0], "goalNode"), route[slot * 100 + ((int[]) h.field("pathLengths"))[slot] - 1]);

            // an animation list of one frame can be played back and forth
            call(game, "drawAnimation", -1, -1, -1, 22, 40000, 2);

            // beams up to the 50 slots: each is counted, and none is written over
            for (int n = 0; n < 10; n++) call(game, "addNode", n * TILE, (r - 1) * TILE);
            count = (Integer) h.field("nodeCount");
            // Ten more joints, with every pair offered a beam. createEdge stops at 50 edges.
            linkAll(game, count);
            assertEquals(50, h.field("edgeCount"));
            int links = 0;
            for (a = 0; a < count; a++) links += field(nodes[a], "linkCount");
            // Each beam adds one link at each of its two ends, so 50 beams give 100 links. More
            // would mean a slot was written over or a beam was counted without being stored.
            assertEquals(100, links);

            // a drift that the physics finds in one step reroutes the units in the next
            load(game, 1);
            linkAll(game, (Integer) h.field("nodeCount")); // a way from the start to the goal
            set(game, "inMenu", false);
            set(game, "messageOpen", false);
            set(game, "levelPhase", 2);
            set(game, "physicsEnabled", true);
            set(game, "unitIconsShown", true); // the unit slots are in: physics runs
            set(game, "hudSlideStartTime", -1000000);
            set(game, "structureMoved", false);
            set(game, "frameDelta", 0);
            set(game, "tickAccumulator", 100);
            int goal = (Integer) h.field("goalNode");
            ((int[]) h.field("costToGoal"))[goal] = -5;
            nodes = (Object[]) h.field("nodes");
            // Moves joint 0's rest point by 20 * 1024 = 20480 units, five eighths of a tile, for
            // the physics to find.
            put(nodes[0], "restX", field(nodes[0], "x") + 20 * 1024);
            call(game, "updateGame");
            assertEquals(0, ((int[]) h.field("costToGoal"))[goal]);
        } finally {
            h.destroy();
        }
    }

    /** The game at its main menu, resting, with what its loop loads before a level. */
    static Class<?> beforeLevels(EmulatorHarness h) throws Throwable {
        MenuPlay.toMainMenu(h, false);
        Class<?> game = h.field("instance").getClass();
        // the game loop rests while hidden, so nothing paints while the test loads
        game.getField("hidden").setBoolean(null, true);
        // Gives the loop time to see hidden and stop before anything is loaded by hand.
        h.waitFrames(300);
        // the animations, the level images
        call(game, "loadSpriteSheet", 0, 4267);
        call(game, "loadImageGroup", 7);
        return game;
    }

    /** Loads a mission (0-44) as the game does: its world, then the level. */
    static void load(Class<?> game, int mission) throws Throwable {
        // Mission 13 gives world 1, row 13 % 9 / 3 = 1 and column 13 % 3 = 1.
        int world = mission / 9;
        set(game, "selectedWorld", world);
        set(game, "missionRow", mission % 9 / 3);
        set(game, "missionColumn", mission % 3);
        call(game, "loadWorld", world);
        call(game, "loadLevel");
    }

    /** A beam between every pair of the first count joints that can take one. */
    static void linkAll(Class<?> game, int count) throws Throwable {
        for (int a = 0; a < count; a++) {
            // b starts above a, so each pair is offered once. createEdge may refuse a pair.
            for (int b = a + 1; b < count; b++) call(game, "createEdge", a, b);
        }
    }

    static int distance(Class<?> game, Object[] nodes, int a, int b) throws Throwable {
        // The >> 10 is applied after the subtraction, so approxDistance gets tile steps of 32.
        return (Integer) call(game, "approxDistance", field(nodes[b], "x") - field(nodes[a], "x") >> 10,
                field(nodes[b], "y") - field(nodes[a], "y") >> 10);
    }

    /**
     * Throws ClassCastException if the field is not an int.
     */
    static int field(Object o, String name) throws Exception {
        return (Integer) get(o, name);
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not on its
        // superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void put(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    // Method handles, not Method.invoke: its generated accessors cannot load in the MIDlet's class loader.
    static Object call(Class<?> c, String name, Object... args) throws Throwable {
        // Matches on name and argument count only, and takes the first such method.
        // invokeWithArguments then unboxes and converts the arguments to that method's types.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // privateLookupIn gives private access to the game class, so unexported static
                // methods can be called.
                return MethodHandles.privateLookupIn(c, MethodHandles.lookup()).unreflect(m).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Static fields only: f.set is given null as the object.
     */
    static void set(Class<?> c, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
