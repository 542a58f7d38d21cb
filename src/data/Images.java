// Images: the placeholder art that MakeData writes into the image group files g0..g7.
// Every image id 0..534 gets a blank rectangle of one palette colour, of the size its use in the
// code needs, and an image group. An id that the code draws with a non-zero flip code (1-7) gets a
// transformed copy for each such code (GameScreen.resolveImageIndex looks the copies up).
// Ids the code never names directly stay 4 x 4 in group 0, so any id an animation uses exists.
final class Images {
    /**
     * Must equal the 535 shorts 328-862 of "i" (image id -> slot), which MakeData fills one per
     * id.
     */
    static final int COUNT = 535;

    // One palette per colour: entry 0 transparent, entry 1 the colour (RGB565). The index is the
    // palette number an image names.
    static final int WHITE = 0, GREY = 1, DARK = 2, BLUE = 3, ORANGE = 4, GREEN = 5, RED = 6,
            YELLOW = 7, BROWN = 8, BLACK = 9, NAVY = 10;
    /**
     * The index order must match the constants above, since an image's palette number is its index
     * here; MakeData writes one palette per entry in this order.
     */
    static final int[] COLOURS = {0xFFFF, 0xAD55, 0x4208, 0x3A7F, 0xFC00, 0x07E0, 0xF800,
            0xFFE0, 0x8A22, 0x0000, 0x10A8};

    static final int[] width = new int[COUNT];
    static final int[] height = new int[COUNT];
    static final int[] palette = new int[COUNT];
    static final int[] group = new int[COUNT];
    /**
     * Only bits 1..7 are ever written out as copies; images() loops over codes 1..7.
     */
    static final int[] flips = new int[COUNT]; // bit n set: a copy with flip code n

    // The glyph image of the bitmap font (font 3): every printable character but space uses it.
    static final int GLYPH = 3;

    /**
     * Later calls overwrite an id's size, colour and group but OR into its flip bits. So in the
     * static block a narrower call placed after a wider one wins for size, colour and group, while
     * the flip codes of both stay: 7 moves to group 0, 326 turns red, 518 gains its turns.
     */
    static void set(int from, int to, int w, int h, int colour, int grp, int... codes) {
        for (int id = from; id <= to; id++) {
            width[id] = w;
            height[id] = h;
            palette[id] = colour;
            group[id] = grp;
            // Codes must be 1..7: images() counts every set bit as a copy but writes only codes
            // 1..7.
            for (int c : codes) flips[id] |= 1 << c;
        }
    }

    static {
        set(0, COUNT - 1, 4, 4, GREY, 0);            // not named by the code (animations may use them)
        // group 0: menus, text, awards (loaded at start and kept)
        set(0, 0, 96, 24, WHITE, 0);                 // title picture of the main menu; text icon
        set(1, 2, 5, 7, YELLOW, 0, 1, 2, 3, 4, 5, 6, 7); // left / right arrows (all turns, for scroll arrows)
        set(GLYPH, GLYPH, 4, 7, WHITE, 0);           // font glyph
        set(5, 5, 2, 6, DARK, 0);                    // slider segment, empty
        set(6, 6, 2, 6, YELLOW, 0);                  // slider segment, full
        set(44, 44, 32, 32, NAVY, 0);                // menu background tile (32 px grid)
        set(45, 45, 6, 6, WHITE, 0, 1, 2, 3);        // selection box corner
        set(46, 46, 5, 2, WHITE, 0, 1, 2, 3);        // selection box edge (every 5 px)
        set(47, 47, 7, 3, WHITE, 0, 1, 2, 3);        // selection box middle mark (every 10 px)
        set(48, 48, 10, 10, YELLOW, 0);              // result: item collected
        set(49, 49, 10, 10, DARK, 0);                // result: item slot
        set(50, 50, 24, 24, YELLOW, 0);              // badge: cleared
        set(51, 51, 24, 24, GREY, 0);                // badge: not cleared
        set(68, 68, 8, 8, YELLOW, 0);                // star / medal, text icon
        set(75, 80, 5, 5, WHITE, 0);                 // sparkles over the badges
        set(87, 90, 8, 8, GREY, 0);                  // frame corners
        set(91, 91, 16, 8, GREY, 0);                 // frame top / bottom edge (every 16 px)
        set(92, 92, 8, 16, GREY, 0);                 // frame left / right edge (every 16 px)
        set(95, 95, 12, 12, YELLOW, 0);              // text icon, failed-dialog picture
        set(96, 96, 28, 28, NAVY, 0);                // message box fill (28 px grid)
        set(97, 97, 14, 20, BLUE, 0, 2, 4, 5);       // sliding bar piece (every 14 px)
        set(98, 98, 43, 20, BLUE, 0, 2, 4, 5);       // sliding bar end
        set(99, 99, 40, 12, BLUE, 0, 4);             // sliding bar top piece
        // groups 2..6: the four tiles of worlds 0..4 (8 x 8 screen pixels a tile)
        for (int world = 0; world < 5; world++) {
            // World w uses ids 300+4w .. 303+4w, so worlds 0..4 take 300..319, just below the
            // joint images that start at 320.
            int base = 300 + world * 4;
            set(base, base, 8, 8, BROWN, 2 + world);         // tile 21 (fixed anchor)
            set(base + 1, base + 1, 8, 8, RED, 2 + world);   // tile 23 (goal)
            set(base + 2, base + 2, 8, 8, GREEN, 2 + world); // ground
            set(base + 3, base + 3, 8, 8, GREY, 2 + world);  // tiles 51, 52
        }
        // group 7: inside a level only (loaded when a level starts, dropped when it ends)
        set(7, 13, 5, 5, WHITE, 7);                  // effects 12 and 13
        set(7, 7, 5, 5, WHITE, 0);                   // also the back soft-key sign of the award pages
        set(14, 17, 6, 6, YELLOW, 7);                // item hook flash
        set(18, 21, 4, 4, GREY, 7);                  // effect 11
        set(22, 27, 6, 6, GREY, 7);                  // effect 9
        set(28, 30, 4, 4, BLUE, 7);                  // effect 0
        set(31, 34, 5, 5, ORANGE, 7);                // effect 4
        set(35, 39, 7, 7, ORANGE, 7);                // effect 3
        set(40, 42, 3, 3, WHITE, 7);                 // effect 5 and others
        set(52, 53, 2, 5, GREEN, 7);                 // links gauge: link left
        set(54, 54, 2, 5, DARK, 7);                  // links gauge: link used
        set(55, 55, 9, 9, BLUE, 7);                  // links gauge icon
        set(56, 56, 16, 7, GREY, 7);                 // links gauge body (every 16 px)
        set(57, 57, 6, 7, GREY, 7);                  // links gauge end
        set(58, 58, 3, 9, RED, 7);                   // links gauge bonus mark
        set(59, 59, 9, 9, GREEN, 7);                 // links gauge icon, bonus kept
        set(60, 60, 9, 9, RED, 7);                   // links gauge icon, bonus lost
        set(61, 67, 11, 11, WHITE, 7);               // unit state icons of the HUD
        set(69, 70, 12, 12, WHITE, 7);               // mode button pictures
        set(71, 71, 20, 20, GREY, 7);                // mode button
        set(72, 72, 16, 16, DARK, 7);                // mode button shadow
        set(73, 73, 12, 12, GREEN, 7);               // mode button picture
        set(74, 74, 8, 8, WHITE, 7);                 // corner icon
        set(320, 328, 5, 5, ORANGE, 7);              // joints (also effect 6)
        set(326, 326, 5, 5, RED, 7);                 // fixed joint
        set(329, 332, 7, 7, YELLOW, 7);              // item flying to a unit
        set(333, 333, 6, 16, BLACK, 7);              // wipe edge (every 6 px)
        set(334, 349, 7, 7, YELLOW, 7);              // items: free and hanging on a beam
        set(350, 429, 4, 4, BROWN, 7, 1);            // beam pieces by direction (mirrored half)
        set(430, 431, 32, 16, GREEN, 7);             // run banner
        set(432, 443, 8, 10, WHITE, 7);              // unit body parts
        set(475, 478, 10, 12, WHITE, 7);             // start character
        set(479, 480, 10, 14, RED, 7);               // goal
        set(481, 484, 9, 9, WHITE, 7, 4);            // build cursor (mirrored with options[12] 2)
        set(485, 485, 7, 7, WHITE, 7);               // new joint mark
        set(486, 534, 5, 5, ORANGE, 7);              // marks turning around the cursor
        set(518, 518, 5, 5, ORANGE, 7, 1, 2, 3);     // the same, four turns
    }
}
