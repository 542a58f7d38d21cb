/*
 * Levels: build-time data for the generator MakeData (not part of the game jar).
 *
 * blocks() makes the 47 data blocks of the b<N> files:
 *   block 0      201 big-endian ints: the units' animation lists (a length, then that many key
 *                frame numbers into the k0 table), read by loadLevel into the table that
 *                animationStart/drawAnimation walk. List n is the animList drawUnit passes.
 *   block 1      45 missions x 3 bytes (starsNeeded, goal, difficulty), read by loadMissionData:
 *                starsNeeded = links to keep spare for the mastery bonus (the stars' target),
 *                goal = items in the level (a mission is cleared once its best run collected
 *                that many), difficulty = world + 1 (the game does not keep it).
 *   block 2 + world*9 + row*3 + column
 *                a level: width, height, link budget, palette length P, a 0..200 value, two
 *                unused bytes, P palette bytes (tile id -> tile type), then width*height tile
 *                ids, bottom row first. One tile is 8 pixels (32768 world units).
 * animations() makes the 4267 shorts of resource k0 (key-framed sprite parts, drawSpriteFrame).
 *
 * All levels are plain designs of our own: ground left and right of a gap, a start on the
 * left, a goal on the right, fixed anchors at the gap's edges to build from.
 */
final class Levels {

    // Tile ids used in the grids. A tile id is an index into the level's palette, which gives
    // its type; the ids below are chosen so the palette is the identity for them.
    static final int AIR = 0;      // type 0, empty
    static final int ROCK = 1;     // type 1, solid ground (drawn as world sprite base + 2)
    static final int RAMP_UP = 4;  // type 4, slope rising to the right (solid lower-right half)
    static final int RAMP_DN = 5;  // type 5, slope falling to the right (solid lower-left half)
    static final int ITEM = 12;    // type 12, an item to pick up (max 5 a level)
    static final int START = 20;   // type 20, the units' start joint
    static final int ANCHOR = 21;  // type 21, a fixed (pinned) joint to build from
    static final int JOINT = 22;   // type 22, a free prebuilt joint
    static final int GOAL = 23;    // type 23, the goal joint
    static final int CAMERA = 24;  // type 24, where the camera starts
    static final int SPIKES = 51;  // type 10, a solid hazard (drawn as world sprite base + 3)
    static final int WATER = 52;   // type 10, a hazard that is not cached (drawn each frame, drips)

    /**
     * Covers ids 0..52, so WATER (52) is the highest id a grid may hold; bytes() stores this
     * length in one byte.
     */
    static final int PALETTE_LENGTH = 53;

    static byte[] palette() {
        byte[] p = new byte[PALETTE_LENGTH];
        // Ids neither listed here nor set below stay type 0, empty.
        int[] same = {ROCK, 2, 3, RAMP_UP, RAMP_DN, 10, ITEM, START, ANCHOR, JOINT, GOAL, CAMERA, 25, 26, 27};
        for (int i = 0; i < same.length; i++)
            p[same[i]] = (byte) same[i];
        p[SPIKES] = 10;
        p[WATER] = 10;
        return p;
    }

    // ---------------------------------------------------------------- blocks

    static byte[][] blocks() {
        // One table block, one mission block and 45 levels (5 worlds x 9 missions).
        byte[][] b = new byte[47][];
        b[0] = frameLists();
        b[1] = new byte[45 * 3];
        for (int world = 0; world < 5; world++) {
            for (int m = 0; m < 9; m++) {
                Level lv = design(world, m);
                // m runs 0..8 and stands for row*3 + column, so k = world*9 + row*3 + column, as
                // the block layout expects.
                int k = world * 9 + m;
                // The counts go in as single bytes; the largest spare the designs give is 7 (world
                // 4, missions 6-8).
                b[1][k * 3] = (byte) lv.spare;
                b[1][k * 3 + 1] = (byte) lv.items;
                b[1][k * 3 + 2] = (byte) (world + 1);
                b[2 + k] = lv.bytes();
            }
        }
        return b;
    }

    /** One level grid being drawn; row 0 is the bottom row. */
    static final class Level {
        final int w, h;
        final byte[] tiles;
        int budget, spare, items;

        Level(int w, int h) {
            this.w = w;
            this.h = h;
            tiles = new byte[w * h];
        }

        /**
         * Every write of ITEM adds one to items, which becomes the mission's goal. An x or y
         * outside the grid throws ArrayIndexOutOfBoundsException.
         */
        void set(int x, int y, int id) {
            tiles[y * w + x] = (byte) id;
            if (id == ITEM)
                items++;
        }

        int get(int x, int y) {
            return tiles[y * w + x];
        }

        /**
         * Both corners are inclusive; nothing is written when x1 < x0 or y1 < y0.
         */
        void fill(int x0, int y0, int x1, int y1, int id) {
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++)
                    set(x, y, id);
        }

        byte[] bytes() {
            byte[] p = palette();
            // The header is 7 bytes and bytes 5 and 6 stay 0. Example: a 16 x 10 level is 7 + 53 +
            // 160 = 220 bytes.
            byte[] out = new byte[7 + p.length + tiles.length];
            out[0] = (byte) w;
            out[1] = (byte) h;
            // One byte; the designs give budgets of at most 34 (world 4, missions 6-8), below 128.
            out[2] = (byte) budget;
            out[3] = (byte) p.length;
            out[4] = 0;   // the 0..200 value: read by loadLevel, used by no code we have
            System.arraycopy(p, 0, out, 7, p.length);
            System.arraycopy(tiles, 0, out, 7 + p.length, tiles.length);
            return out;
        }
    }

    /*
     * Every level: left ground (columns 0..a-1, solid rows 0..gl) with the start at column 1,
     * a gap (columns a..b-1), right ground (columns b..w-1, rows 0..gr) with the goal three
     * columns from the right. Anchors: one on top of each edge (also the walk node the ground
     * path meets the bridge at) and one two rows lower beside each cliff face, so the first
     * joint can be added on the anchor pair. Beams reach about 3.5 tiles, so a gap is crossed
     * with a chain of triangles, two links a joint.
     */
    static Level design(int world, int m) {
        if (world == 0 && m == 0)
            return tutorial();
        switch (world) {
            case 0: return flatGap(m);
            case 1: return stepGap(m);
            case 2: return pillarGap(m);
            case 3: return hangingGap(m);
            default: return longGap(m);
        }
    }

    // Template 0, world 0 mission 0 (the tutorial level): a gap of 8 with a prebuilt
    // triangle on each side (joints closer than about 3.1 tiles get an unbreakable beam when the
    // level loads; the tutorial points at the third of them); the player closes the 5 tiles
    // between the two prebuilt joints (a joint and a beam, 3 links).
    static Level tutorial() {
        // Gap columns 4..11 (8 wide), edge anchors at (3,4) and (12,4), prebuilt joints at (5,4)
        // and (10,4), 5 tiles apart.
        Level lv = ground(16, 10, 3, 3, 4, 12, WATER);
        faceAnchors(lv, 4, 12, 3, 3);
        lv.set(5, 4, JOINT);
        lv.set(10, 4, JOINT);
        lv.set(8, 3, ITEM);
        // Set directly, since finish() is not called for the tutorial.
        lv.budget = 10;
        lv.spare = 4;
        return lv;
    }

    // Template 1, world 0: flat ground both sides, gaps of 4 to 6 tiles, water or no bottom.
    static Level flatGap(int m) {
        // m 0..8 gives gaps of 4, 5 and 6; a centres the gap, e.g. a gap of 5 covers columns 5..9.
        int gap = 4 + m / 3;
        int a = (16 - gap) / 2;
        Level lv = ground(16, 10, 3, 3, a, a + gap, m % 2 == 0 ? WATER : AIR);
        faceAnchors(lv, a, a + gap, 3, 3);
        items(lv, a, a + gap, 3, 3, 1 + m % 2, m);
        finish(lv, gap, 0);
        return lv;
    }

    // Template 2, world 1: the far side is two rows higher (odd missions: one row lower),
    // gaps of 5 to 7 tiles, a ramp at the left edge behind the start.
    static Level stepGap(int m) {
        int gap = 5 + m / 3;
        int gl = 3;
        // Even missions rise from row 3 to row 5, odd ones drop to row 2; faceAnchors then puts
        // the right face anchor at row 1.
        int gr = m % 2 == 0 ? 5 : 2;
        int a = (18 - gap) / 2;
        Level lv = ground(18, 11, gl, gr, a, a + gap, m % 3 == 1 ? AIR : WATER);
        // Column 0, on top of the ground, to the left of the start at column 1.
        lv.set(0, gl + 1, RAMP_DN);
        faceAnchors(lv, a, a + gap, gl, gr);
        items(lv, a, a + gap, gl, gr, 2 + m % 2, m);
        // The height difference (2 or 1) counts as extra span.
        finish(lv, gap, Math.abs(gr - gl));
        return lv;
    }

    // Template 3, world 2: a wide gap with a rock pillar in it (two anchors on its top), spikes
    // at the bottom. Spans of 3 to 5 tiles each side of the pillar.
    static Level pillarGap(int m) {
        int span = 3 + m / 3;
        // Two spans plus the 2-column pillar: span 3 gives gap 8, a = 6, the pillar at columns 9
        // and 10, and the right span 11..13.
        int gap = 2 * span + 2;
        int a = (20 - gap) / 2;
        int b = a + gap;
        Level lv = ground(20, 11, 3, 3, a, b, SPIKES);
        int p = a + span;
        // A top of 3 puts the pillar anchors at row 4, level with the edge anchors; a top of 2
        // puts them a row lower.
        int top = m % 2 == 0 ? 3 : 2;
        // This runs after ground(), so it replaces the spikes under the pillar.
        lv.fill(p, 0, p + 1, top, ROCK);
        lv.set(p, top + 1, ANCHOR);
        lv.set(p + 1, top + 1, ANCHOR);
        faceAnchors(lv, a, b, 3, 3);
        lv.set(p - 1, 1, CAMERA);
        // n is 3 or 4. Left of the pillar gets n/2 (1 or 2) and the right side the rest (2); the
        // different seeds shift the rows.
        int n = 3 + m % 2;
        items(lv, a, p, 3, 3, n / 2, m);
        items(lv, p + 2, b, 3, 3, n - n / 2, m + 1);
        // The pillar's two columns are not counted as open span.
        finish(lv, 2 * span, 1);
        return lv;
    }

    // Template 4, world 3: a rock ceiling over the gap with a rock column hanging from it in the
    // middle and a fixed anchor a tile under the column, one row above the deck, so the bridge
    // can be hung in the middle. The anchor is at most about 4.1 tiles from an edge anchor, so
    // the first joint can go on that pair (a pair must be under about 4.3 tiles to build on; an
    // anchor under the ceiling itself would be 5 or more from every other anchor). Gaps of 6 to 8
    // tiles, no bottom or water; the far side level or (every third mission) one row higher.
    static Level hangingGap(int m) {
        int gap = 6 + m / 3;
        int a = (20 - gap) / 2;
        int b = a + gap;
        // gr is 4 for missions 2, 5 and 8.
        int gr = m % 3 == 2 ? 4 : 3;
        Level lv = ground(20, 12, 3, gr, a, b, m % 2 == 0 ? AIR : WATER);
        // Rows 9..11 over columns a-1..b, above the ground and the edge anchors (rows 0..5).
        lv.fill(a - 1, 9, b, 11, ROCK);
        lv.fill(a + gap / 2, 6, a + gap / 2, 8, ROCK);
        lv.set(a + gap / 2, 5, ANCHOR);
        faceAnchors(lv, a, b, 3, gr);
        lv.set(a + gap / 2, 1, CAMERA);
        items(lv, a, b, 3, gr, 3 + m % 2, m);
        finish(lv, gap, 2);
        return lv;
    }

    // Template 5, world 4: a long gap over spikes or water, the far side one row higher or
    // level, a low pillar (its top one row under the deck) in the middle, spans of 4 to 6, a
    // ramp at the far right.
    static Level longGap(int m) {
        // Span 4 gives gap 10, a = 7, the pillar at columns 11 and 12 with anchors at row 3, and b
        // = 17.
        int span = 4 + m / 3;
        int gap = 2 * span + 2;
        int a = (24 - gap) / 2;
        int b = a + gap;
        int gr = m % 2 == 0 ? 4 : 3;
        Level lv = ground(24, 12, 3, gr, a, b, m % 3 == 0 ? SPIKES : WATER);
        int p = a + span;
        lv.fill(p, 0, p + 1, 2, ROCK);
        lv.set(p, 3, ANCHOR);
        lv.set(p + 1, 3, ANCHOR);
        // Column 23 is the last column; the goal stands at column 21.
        lv.set(23, gr + 1, RAMP_UP);
        faceAnchors(lv, a, b, 3, gr);
        lv.set(p - 1, 1, CAMERA);
        items(lv, a, p, 3, 3, 2, m);
        items(lv, p + 2, b, gr, gr, 3, m + 1);
        finish(lv, 2 * span, 3);
        return lv;
    }

    /** Ground on both sides of the gap [a, b), start and goal, and the gap's bottom. */
    static Level ground(int w, int h, int gl, int gr, int a, int b, int bottom) {
        // The callers set cells after this and overwrite what is here, so the order of the sets
        // decides the final tile.
        Level lv = new Level(w, h);
        lv.fill(0, 0, a - 1, gl, ROCK);
        lv.fill(b, 0, w - 1, gr, ROCK);
        // Only row 0 of the gap; AIR leaves the gap open at the bottom.
        if (bottom != AIR)
            lv.fill(a, 0, b - 1, 0, bottom);
        lv.set(1, gl + 1, START);
        lv.set(w - 3, gr + 1, GOAL);
        lv.set(a - 1, gl + 1, ANCHOR);
        lv.set(b, gr + 1, ANCHOR);
        return lv;
    }

    /** The lower anchor beside each cliff face, two rows under the edge anchors. */
    static void faceAnchors(Level lv, int a, int b, int gl, int gr) {
        // Row gl-1 of the first gap column and row gr-1 of the last; gl and gr must be at least 1
        // or the row is -1 and set throws.
        lv.set(a, gl - 1, ANCHOR);
        lv.set(b - 1, gr - 1, ANCHOR);
    }

    /**
     * n items spread over the columns [x0, x1), near the line from height gl to gr; an item whose
     * cell is taken (the hanging anchor) goes one row lower.
     */
    static void items(Level lv, int x0, int x1, int gl, int gr, int n, int seed) {
        for (int i = 0; i < n; i++) {
            // Spreads the items evenly without touching the ends when x1 - x0 > n: x0 = 6, x1 =
            // 10, n = 2 gives columns 7 and 8.
            int x = x0 + (i + 1) * (x1 - x0) / (n + 1);
            // Integer interpolation from gl+1 at x0 toward gr+1 at x1; when gr < gl the division
            // rounds toward zero, which keeps the deck higher.
            int deck = gl + 1 + (gr - gl) * (x - x0) / (x1 - x0);
            // Row deck-1, deck or deck+1, chosen by (seed + i) % 3.
            int y = deck + (seed + i) % 3 - 1;
            // The item moves down once only; the lower cell is not checked again.
            if (lv.get(x, y) != AIR)
                y--;
            lv.set(x, y, ITEM);
        }
    }

    /**
     * Budget in links: about 1.5 joints (3 links) a tile of open span plus slack for a sturdier
     * truss; the spare links asked for the mastery bonus grow with the level.
     */
    static void finish(Level lv, int span, int extra) {
        // Worked: a flat gap of 4 gives spare 2 + 4/3 = 3 and budget 6 + 6 + 0 + 3 = 15. The spare
        // is part of the budget.
        lv.spare = 2 + (span + extra) / 3;
        lv.budget = 3 * span / 2 + 6 + extra + lv.spare;
    }

    // ---------------------------------------------------------------- animations

    /*
     * The unit's key frames in k0 (one animation, 8 key frames): body offset dx, dy in pixels
     * (dy up), and the sway of the marker part for list 11.
     */
    static final int[][] KEYS = {
        // dx, dy, sway
        {0, 0, 0},    // 0 stand
        {0, 1, 0},    // 1 step (lifted)
        {0, -1, 0},   // 2 crouch
        {-1, 0, -2},  // 3 lean left
        {1, 0, 2},    // 4 lean right
        {0, 2, 0},    // 5 jump, arms up
        {0, 0, 0},    // 6 tumble (the lost unit flying off)
        {0, -2, 0},   // 7 lying down
    };

    /*
     * Animation lists, by the list number the code asks for (drawUnit's animList for each
     * unit action; 17 for effect 7, the lost unit; 11 is also sampled by loadLevel for the sway
     * table). Lists 3, 5 and 13 are played back and forth (mode 2).
     */
    static final int[][] LISTS = {
        {0, 1},          // 0 idle (actions 4, 7, 26 and any other)
        {0, 5},          // 1 action 8, start of the cheer
        {0, 2, 0},       // 2 action 9
        {0, 2},          // 3 action 10 (back and forth)
        {0, 3, 0, 4, 0}, // 4 action 11, look around
        {3, 4},          // 5 action 12 (back and forth)
        {2, 5, 0},       // 6 action 13, jump
        {5, 6},          // 7 action 6, falling
        {0, 1},          // 8 action 2, walking level ground
        {1, 0},          // 9 action 1, walking
        {2, 0},          // 10 action 3
        {3, 0, 4, 0},    // 11 action 0, swaying on a beam (its marker gives the sway table)
        {0, 1},          // 12 action 5
        {5, 0},          // 13 action 8, cheering (back and forth)
        {1, 0},          // 14 action 20, stepping down
        {1, 0},          // 15 action 21, stepping up
        {2, 5, 0},       // 16 action 22, hop
        {6, 7},          // 17 effect 7, a lost unit tumbling away
        {0, 2},          // 18 action 23
        {2},             // 19 action 24
        {0, 5, 0},       // 20 action 14
        {0, 1},          // 21 action 25, turning
        {0},             // 22 (not asked for)
        {0, 5},          // 23 action 27, first part
        {5, 0},          // 24 action 27, second part
        {0, 1},          // 25 action 28, first part
        {1, 0},          // 26 action 28, second part
    };

    static final int BODY_IMAGE = 432;   // 8 x 10 unit; a carrying unit draws image 440 instead

    static byte[] frameLists() {
        // 201 ints = 804 bytes, the size MakeData.blocks checks. The lists take 88 ints (27
        // lengths + 61 frames) and the rest stay 0; more than 201 would throw.
        int[] ints = new int[201];
        int n = 0;
        for (int i = 0; i < LISTS.length; i++) {
            ints[n++] = LISTS[i].length;
            for (int j = 0; j < LISTS[i].length; j++)
                ints[n++] = LISTS[i][j];
        }
        byte[] out = new byte[804];
        for (int i = 0; i < 201; i++) {
            // Written by hand in big-endian order, high byte first.
            out[i * 4] = (byte) (ints[i] >> 24);
            out[i * 4 + 1] = (byte) (ints[i] >> 16);
            out[i * 4 + 2] = (byte) (ints[i] >> 8);
            out[i * 4 + 3] = (byte) ints[i];
        }
        return out;
    }

    /*
     * k0: [0] animation count (1), [1] offset of the animation (2); the animation: key frame
     * count K, origin x, origin y, box width, box height (pixels, the box's top-left is
     * origin - (x, y)); then parts, each: (command << 8 | value count, 0x8000 = image may be
     * swapped for a carrying unit), a bit mask of the values that change per key frame, and each
     * value: one short if constant, else K shorts; 0 ends the parts. Values of an image part
     * (command 0): x, y, image id << 3 | transform. A marker part (command 1): x, y.
     */
    static short[] animations() {
        // Fixed at 4267 shorts (MakeData.shorts checks this). The figure below uses the first 38
        // shorts and the rest stay 0.
        short[] k = new short[4267];
        int keys = KEYS.length;
        // The origin is measured from the box's top-left corner: (4, 12) in an 8 x 14 box puts it
        // at the bottom centre.
        int ox = 4, oy = 12;
        int n = 0;
        k[n++] = 1;
        // The animation starts at k[2], right after these two header shorts.
        k[n++] = 2;
        k[n++] = (short) keys;
        k[n++] = (short) ox;
        k[n++] = (short) oy;
        k[n++] = 8;
        k[n++] = 14;
        // the body: drawn centred, 5 pixels over the feet (an 8 x 10 image stands on the joint)
        k[n++] = (short) (0x8000 | 3);
        // Mask 3: x and y (values 0 and 1) have one entry per key frame; the image has one shared
        // entry.
        k[n++] = 3;
        for (int i = 0; i < keys; i++)
            k[n++] = (short) (ox + KEYS[i][0]);
        for (int i = 0; i < keys; i++)
            k[n++] = (short) (oy - 5 - KEYS[i][1]);
        // Transform 0; MakeData's sprite pass adds the flipped copies this needs.
        k[n++] = (short) (BODY_IMAGE << 3);
        // the marker: where the unit's weight swings, at the feet
        k[n++] = (short) (1 << 8 | 2);
        // Mask 1: only x (the sway) changes per key frame.
        k[n++] = 1;
        for (int i = 0; i < keys; i++)
            k[n++] = (short) (ox + KEYS[i][2]);
        k[n++] = (short) oy;
        // Ends the part list.
        k[n] = 0;
        return k;
    }
}
