// MakeData: writes every resource file the game reads into the folder args[0]:
//   i      the tables (831 bytes, 1444 shorts, 312 ints), laid out below
//   l      the strings of src/data/strings.txt (writeUTF, in index order)
//   p      the palettes, g0..g7 the image groups (blank one-colour rectangles, see Images.java)
//   s      the sound bank (three tiny MIDI tunes made here)
//   k0     the animations, b0 the level blocks (both from Levels.java)
// Run at build time from the repo root: java -cp target/datagen MakeData target/classes
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class MakeData {
    /*
     * The tables of "i" (all big-endian):
     * bytes  0-257    glyph advance of each glyph (font 3 from shorts[49])
     *        258-515  glyph x offset (font 3 from shorts[51])
     *        516-773  glyph y offset (font 3 from shorts[53])
     *        774      font 3 line height
     *        775-830  sound type per sound id: 0 none, 1 MIDI (2 Nokia tone is not used: the game
     *                 makes no room for tones, see the sound bank below)
     * shorts 0-48     key lists: key code + 20 (MIDP codes as MicroEmulator sends them); a group
     *                 code count << 16 | offset names `count` entries from `offset`
     *        49-56    per font: 49/50 advance start, 51/52 x offset start, 53/54 y offset start,
     *                 55/56 start and end of the characters (font 3 only; the font 4 values
     *                 close font 3)
     *        57-314   glyph characters
     *        315-318  text group bounds (group g: strings [315+g] .. [316+g]-1)
     *        319-327  image group bounds in slots (group g: slots [319+g] .. [320+g]-1)
     *        328-862  image id -> slot
     *        863/864  sound count / first sound id of the bank
     *        865-920  sound slot per sound id (the music player's data slot 0-2)
     *        921-1011 menu layouts: [0] type, [1] 0, [2] item count (types 0, 5) or text source
     *                 (types 1, 4: 1 a string, 3 the locked-world message), [3..] item ids or
     *                 the string id, [5] the item run by select on a type 4 page
     *        1012-1027 layout base of menus 0-15 (offset from 921)
     *        1028-1183 menu items 0-38, four shorts each: type (1 submenu, 2 system command,
     *                 3 game command, 4 toggle, 5 slider), parameter (menu id, option index, or
     *                 1 when the command asks first), visibility (0 shown, 1 shown but skipped,
     *                 2 hidden), string id of the label. For types 2 and 3 the item id is the
     *                 command number.
     *        1184-1185 per font: start into the glyph image list (font 3; the font 4 value closes it)
     *        1186-1443 glyph image id + 1 (0: nothing drawn)
     * ints   0-2      offsets of text groups 0-2 in "l"
     *        3-58     offset of each sound's data in "s"
     *        59-114   length of each sound in ms
     *        115-170  size of each sound's data in "s" (0: no data of its own)
     *        171-311  (file, offset, length) of the 47 blocks in b<file>: block 0 the 804-byte
     *                 table, block 1 the 45 missions' defaults, block 2 + world*9 + row*3 + column
     *                 the levels
     */
    static final byte[] B = new byte[831];
    /**
     * The "i" file is 831 + 1444 * 2 + 312 * 4 = 4967 bytes.
     */
    static final short[] S = new short[1444];
    static final int[] I = new int[312];

    // MIDP key codes + 20
    static final short UP = 19, DOWN = 18, LEFT = 17, RIGHT = 16, SELECT = 15, SOFT_LEFT = 14,
            SOFT_RIGHT = 13, K0 = 68, K1 = 69, K2 = 70, K3 = 71, K4 = 72, K5 = 73, K6 = 74,
            K7 = 75, K8 = 76, K9 = 77;

    /**
     * readStrings requires every index 0..214 to be present.
     */
    static final int STRINGS = 215;

    public static void main(String[] args) throws IOException {
        String out = args[0];
        Files.createDirectories(Paths.get(out));
        keys();
        font();
        String[] texts = readStrings("src/data/strings.txt");
        write(out, "l", strings(texts));
        short[] animations = Levels.animations();
        // Must run before images(): it adds the flip bits that images() turns into copies and
        // slots.
        addAnimationFlips(animations);
        images(out);
        write(out, "s", sounds());
        write(out, "k0", shorts(animations));
        write(out, "b0", blocks(Levels.blocks()));
        menus();
        // Must come last: it serialises B, S and I, which every step above fills.
        write(out, "i", table());
    }

    // shorts 0-48
    static void keys() {
        // 0-3 unused
        put(4, LEFT, K4);                          // 131076 previous page (award pages)
        put(6, RIGHT, K6);                         // 131078 next page
        put(8, UP, K2, K1, K3);                    // 262152 view up
        put(12, DOWN, K8, K7, K9);                 // 262156 view down
        put(16, LEFT, K4, K1, K7);                 // 262160 view left
        put(20, RIGHT, K6, K3, K9);                // 262164 view right
        put(24, SELECT, K5, SOFT_LEFT, K0);        // 262168 OK in a level (close a message, go on)
        put(28, SELECT, K5);                       // 131100 build / open the run popup
        put(30, UP, K2);                           // 131102 menu up, page up
        put(32, DOWN, K8);                         // 131104 menu down, page down
        put(34, SELECT, K5, SOFT_LEFT, K0);        // 262178 choose in a menu, yes
        // 38-39 unused
        put(40, SELECT, K5, SOFT_LEFT, SOFT_RIGHT, K0); // 327720 close the first-run dialog
        put(45, RIGHT, K6);                        // 131117 raise a value
        put(47, LEFT, K4);                         // 131119 lower a value
        // plain codes used by the code: 13 right soft key (back, no, pause), 14 left soft key
    }

    /**
     * Writes the codes to consecutive shorts starting at `at`; a group code such as 2 << 16 | 4 =
     * 131076 then names these two entries.
     */
    static void put(int at, short... codes) {
        for (short c : codes) S[at++] = c;
    }

    // Font 3: printable ASCII, glyph 0 is the space (also what an unknown character shows)
    static void font() {
        // 95 glyphs for characters 32..126. Font 4's starts equal font 3's ends, so font 4 has no
        // glyphs.
        int n = 127 - 32;
        S[49] = 0; S[50] = (short) n;
        S[51] = 0; S[52] = (short) n;
        S[53] = 0; S[54] = (short) n;
        S[55] = 0; S[56] = (short) n;
        S[1184] = 0; S[1185] = (short) n;
        for (int g = 0; g < n; g++) {
            char c = (char) (32 + g);
            S[57 + g] = (short) c;
            // A space advances 3 pixels, other characters 5: the 4-wide glyph plus one pixel.
            B[g] = (byte) (c == ' ' ? 3 : 5);      // advance
            B[258 + g] = 0;                        // x offset
            B[516 + g] = 1;                        // y offset
            // The value is id + 1 because 0 means nothing is drawn; every visible character shows
            // image 3.
            S[1186 + g] = (short) (c == ' ' ? 0 : Images.GLYPH + 1);
        }
        // A 1-pixel offset plus the 7-pixel glyph leaves one free row between lines.
        B[774] = 9;                                // line height
    }

    static String[] readStrings(String file) throws IOException {
        String[] texts = new String[STRINGS];
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines) {
            // Each line is "index<TAB>text"; a literal backslash-n becomes a newline.
            if (line.isEmpty() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            // A line without a tab throws StringIndexOutOfBoundsException and an index above 214
            // throws ArrayIndexOutOfBoundsException; a repeated index keeps the last text.
            int index = Integer.parseInt(line.substring(0, tab));
            texts[index] = line.substring(tab + 1).replace("\\n", "\n");
        }
        for (int k = 0; k < STRINGS; k++) {
            if (texts[k] == null) throw new IllegalStateException("string " + k + " missing in " + file);
        }
        return texts;
    }

    // "l": group 0 = strings 0-212, group 1 = 213, group 2 = 214
    static byte[] strings(String[] texts) throws IOException {
        // Group g holds strings bounds[g]..bounds[g+1]-1; these four bounds go to shorts 315-318.
        int[] bounds = {0, 213, 214, 215};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int g = 0; g < 3; g++) {
            // The byte offset where the group begins. writeUTF prefixes each string with a 2-byte
            // length and throws for more than 65535 encoded bytes.
            I[g] = data.size();
            for (int k = bounds[g]; k < bounds[g + 1]; k++) data.writeUTF(texts[k]);
        }
        for (int g = 0; g < 4; g++) S[315 + g] = (short) bounds[g];
        return bytes.toByteArray();
    }

    /*
     * The animations (k0) are drawn by drawSpriteFrame, which only ever reads the figure that
     * starts at shorts[1]:
     * key frame count, x, y, width, height, then commands until a 0. A command word holds the
     * value count in its low byte; with more than one key frame a bit mask follows (bit k set:
     * value k has one entry per key frame, else one shared entry). A command of type 0
     * (bits 8-13) whose word lacks 0x4000 draws image (value2 >> 3) with flip code (value2 & 7);
     * in mirrored mode (4) the code flips it further. Each flip code found gets a copy.
     */
    static void addAnimationFlips(short[] k) {
        // k[1] is the offset of the one figure that is read.
        int pos = k[1];
        int count = k[pos++];
        // Skips x, y, width and height.
        pos += 4;
        for (int word; (word = k[pos++]) != 0; ) {
            // With one key frame there is no mask, and every value has a single entry.
            int bits = count > 1 ? k[pos++] : 0;
            int values = word & 255;
            for (int v = 0; v < values; v++) {
                int entries = (bits & 1) == 0 ? 1 : count;
                // Value 2 of an image command (type 0, no 0x4000) is the image code.
                if (v == 2 && (word & 0x4000) == 0 && (word & 0x3FFF) >> 8 == 0) {
                    for (int e = 0; e < entries; e++) sprite(k[pos + e], (word & 0x8000) != 0);
                }
                pos += entries;
                // Moves on to the next value's bit of the mask.
                bits >>= 1;
            }
        }
    }

    static void sprite(int code, boolean swapped) {
        // -1 draws nothing, so it needs no copy.
        if (code == -1) return;
        int id = code >> 3, flip = code & 7;
        int[] ids = {id, id};
        // For a carrying unit 432..435 become 440..443, and 436..439 also become 440..443; both
        // ids get the copies.
        if (swapped && id >= 432 && id <= 435) ids[1] = id + 8;
        if (swapped && id >= 436 && id <= 439) ids[1] = id + 4;
        // The code that a mirrored draw ends at: 0<->4, 1<->6, 2<->5, 3<->7.
        int mirror = flip ^ (((flip - 1) & 2) == 0 ? 7 : 4);
        for (int i : ids) {
            if (i < 0 || i >= Images.COUNT) throw new IllegalStateException("animation draws image " + i);
            // & 0xFE drops code 0, which is the image itself rather than a copy.
            Images.flips[i] |= (1 << flip | 1 << mirror) & 0xFE;
        }
    }

    // "p" and g0..g7; shorts 319-327 and 328-862
    static void images(String out) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream pal = new DataOutputStream(p);
        pal.writeByte(Images.COLOURS.length);
        for (int colour : Images.COLOURS) {
            pal.writeByte(2);
            pal.writeShort(colour);
        }
        write(out, "p", p.toByteArray());

        int slot = 0;
        for (int g = 0; g < 8; g++) {
            // Slots are numbered across all groups: group g owns [319+g] .. [320+g]-1, and S[327]
            // closes group 7.
            S[319 + g] = (short) slot;
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(file);
            for (int id = 0; id < Images.COUNT; id++) {
                if (Images.group[id] != g) continue;
                int w = Images.width[id], h = Images.height[id];
                data.writeShort(w);
                data.writeShort(h);
                data.writeByte(Images.palette[id]);
                // Every pixel is palette entry 1, the colour.
                for (int px = 0; px < w * h; px++) data.writeByte(1);
                // Bit 0 stays clear, so this count equals the codes written below.
                int copies = Integer.bitCount(Images.flips[id]);
                data.writeByte(copies);
                for (int code = 1; code < 8; code++) {
                    if ((Images.flips[id] & 1 << code) != 0) data.writeByte(code);
                }
                // The image's own slot; its copies take the following slots in ascending code
                // order.
                S[328 + id] = (short) slot;
                slot += 1 + copies;
            }
            write(out, "g" + g, file.toByteArray());
        }
        S[327] = (short) slot;
        // images[1099] and images[1100..] are made at run time; imageFlipCodes has 1099 entries
        if (slot > 1099) throw new IllegalStateException("too many image slots: " + slot);
    }

    /*
     * Sounds 0-55, all in one bank read from offset 0 (shorts 863/864 = 56 / 0). The game keeps
     * three MIDI tunes (data slots 0-2) and no tones (its tone array is empty, so a type 2 entry
     * would stop the bank from loading): effects are type 0 (silent). Ids that share a tune carry
     * size 0 and point at the first id's data, so the bank stream stays in step.
     * Ids: 2-6 world music (track 2 + world) and 19 (looped jingle) -> tune 0; 7 (level start),
     * 44 (result), 48 (after 1950 ms) -> tune 1; 45 (cleared fanfare) -> tune 2; effects 27, 28,
     * 31-33, 54: none.
     */
    static byte[] sounds() {
        // At 120 bpm and 96 ticks a quarter, 96 ticks = 500 ms and 48 ticks = 250 ms: 8 x 500 =
        // 4000, 3 x 250 = 750 and 5 x 250 = 1250, the figures in tuneMs.
        byte[][] tunes = {
            midi(96, new int[] {60, 64, 67, 72, 67, 64, 62, 65}),   // 8 quarter notes, 4000 ms
            midi(48, new int[] {67, 72, 76}),                      // 3 eighths, 750 ms
            midi(48, new int[] {60, 64, 67, 72, 72}),              // 5 eighths, 1250 ms
        };
        // Must match the note counts and ticks above.
        int[] tuneMs = {4000, 750, 1250};
        // -1 means no tune: a silent effect.
        int[] tuneOf = new int[56];
        java.util.Arrays.fill(tuneOf, -1);
        for (int id : new int[] {2, 3, 4, 5, 6, 19}) tuneOf[id] = 0;
        for (int id : new int[] {7, 44, 48}) tuneOf[id] = 1;
        tuneOf[45] = 2;
        int[] effectMs = new int[56];
        effectMs[27] = 500; effectMs[28] = 300; effectMs[31] = 150; effectMs[32] = 150;
        effectMs[33] = 150; effectMs[54] = 200;

        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        int[] tuneOffset = {-1, -1, -1};
        S[863] = 56;
        S[864] = 0;
        for (int id = 0; id < 56; id++) {
            int t = tuneOf[id];
            if (t < 0) {
                B[775 + id] = 0;
                S[865 + id] = 0;
                // Points at the current end of the bank; the effect has no data of its own.
                I[3 + id] = bank.size();
                I[59 + id] = effectMs[id];
                I[115 + id] = 0;
                continue;
            }
            B[775 + id] = 1;
            S[865 + id] = (short) t;
            I[59 + id] = tuneMs[t];
            // Only the first id of a tune stores its bytes. The bank follows id order, so tunes 0,
            // 1 and 2 are written at ids 2, 7 and 45.
            if (tuneOffset[t] < 0) {
                tuneOffset[t] = bank.size();
                I[3 + id] = bank.size();
                I[115 + id] = tunes[t].length;
                bank.write(tunes[t], 0, tunes[t].length);
            } else {
                I[3 + id] = tuneOffset[t];
                I[115 + id] = 0;
            }
        }
        return bank.toByteArray();
    }

    // A one-track MIDI file (format 0, 96 ticks a quarter, 120 bpm), piano, one note after another
    static byte[] midi(int ticks, int[] notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0 and a tempo meta event of 500000 microseconds a quarter (120 bpm), then delta 0
        // and a program change on channel 0 to program 0.
        int[] head = {0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x00, 0xC0, 0x00};
        for (int b : head) track.write(b);
        for (int n : notes) {
            // Delta 0 and a note-on with velocity 0x60; the note-off follows after `ticks`.
            int[] on = {0x00, 0x90, n, 0x60};
            for (int b : on) track.write(b);
            varLen(track, ticks);
            int[] off = {0x80, n, 0x40};
            for (int b : off) track.write(b);
        }
        int[] end = {0x00, 0xFF, 0x2F, 0x00};
        for (int b : end) track.write(b);
        byte[] body = track.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // MThd of length 6: format 0, one track, 96 ticks a quarter; then MTrk with the body
        // length in big-endian order.
        int[] header = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k',
            body.length >> 24 & 255, body.length >> 16 & 255, body.length >> 8 & 255, body.length & 255};
        for (int b : header) file.write(b);
        file.write(body, 0, body.length);
        return file.toByteArray();
    }

    static void varLen(ByteArrayOutputStream out, int value) {
        // Writes at most two bytes, so the value must be under 16384; the callers pass 96 and 48,
        // one byte each.
        if (value >= 128) out.write(0x80 | value >> 7);
        out.write(value & 127);
    }

    // "b0": all 47 blocks back to back (block 0 must sit at offset 0: loadLevel reads b0 0..803)
    static byte[] blocks(byte[][] blocks) {
        if (blocks.length != 47) throw new IllegalStateException("47 blocks expected, got " + blocks.length);
        if (blocks[0].length != 804) throw new IllegalStateException("block 0 must be 804 bytes");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int b = 0; b < 47; b++) {
            // Every block lives in file b0 (file number 0).
            I[171 + b * 3] = 0;
            I[171 + b * 3 + 1] = file.size();
            I[171 + b * 3 + 2] = blocks[b].length;
            file.write(blocks[b], 0, blocks[b].length);
        }
        return file.toByteArray();
    }

    static byte[] shorts(short[] values) throws IOException {
        if (values.length != 4267) throw new IllegalStateException("k0 needs 4267 shorts, got " + values.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (short v : values) data.writeShort(v);
        return bytes.toByteArray();
    }

    /*
     * Menu items 0-38: {type, parameter, visibility, string id}. Ids 0, 2-4, 6, 8, 9, 11 and 16
     * are free of a command number and hold the submenus and options.
     */
    static final int SUBMENU = 1, SYSTEM = 2, GAME = 3, TOGGLE = 4, SLIDER = 5;
    static final int[][] ITEMS = {
        {SUBMENU, 7, 0, 0},    // 0  Options -> menu 7
        {GAME, 0, 0, 1},       // 1  Play -> world select (menu 13)
        {SUBMENU, 1, 0, 2},    // 2  Help -> menu 1
        {SUBMENU, 3, 0, 3},    // 3  About -> menu 3
        {TOGGLE, 0, 0, 4},     // 4  Sound (option 0)
        {SYSTEM, 1, 0, 35},    // 5  Exit (asks first)
        {TOGGLE, 1, 0, 6},     // 6  Vibration (option 1)
        {SYSTEM, 1, 0, 7},     // 7  Turn sound on (asked at the first start)
        {TOGGLE, 2, 0, 8},     // 8  Backlight (option 2)
        {SLIDER, 3, 0, 9},     // 9  Volume (option 3)
        {SYSTEM, 0, 0, 10},    // 10 Continue (start / resume the game)
        {SUBMENU, 4, 0, 32},   // 11 Controls -> menu 4
        {SYSTEM, 0, 0, 14},    // 12 Back (right soft key below the first menu)
        {SYSTEM, 0, 0, 15},    // 13 Yes
        {SYSTEM, 0, 0, 16},    // 14 No
        {GAME, 0, 0, 17},      // 15 Next level (own confirm text 25 if ever asked)
        {SUBMENU, 8, 0, 19},   // 16 Main menu -> menu 8 (leaves the level)
        {GAME, 0, 0, 21},      // 17 Restart
        {GAME, 0, 0, 22},      // 18 Retry
        {GAME, 0, 0, 23},      // 19 Replay
        {GAME, 0, 0, 24},      // 20 Cursor style (cycles option 12)
        {GAME, 0, 0, 29},      // 21 Mission select
        {GAME, 0, 0, 29},      // 22 Mission select
        {GAME, 1, 0, 30},      // 23 Reset progress (asks first; hidden in the pause menu)
        {GAME, 0, 0, 31},      // 24 Awards -> menu 12
        {GAME, 0, 0, 36}, {GAME, 0, 0, 37}, {GAME, 0, 0, 41},   // 25-33 missions 1-9
        {GAME, 0, 0, 58}, {GAME, 0, 0, 72}, {GAME, 0, 0, 73},
        {GAME, 0, 0, 81}, {GAME, 0, 0, 83}, {GAME, 0, 0, 84},
        {GAME, 0, 0, 75}, {GAME, 0, 0, 76}, {GAME, 0, 0, 77},   // 34-38 worlds 1-5
        {GAME, 0, 0, 78}, {GAME, 0, 0, 79},
    };

    /*
     * Menu layouts. Types: 0 list, 5 list with its own row height, 1 text page (right soft key
     * goes back), 4 text page whose select runs item [5], 2 a screen of its own.
     */
    static final int[][] MENUS = {
        {0, 0, 7, 1, 0, 2, 11, 24, 3, 5},  // 0  main: Play, Options, Help, Controls, Awards, About, Exit
        {1, 0, 1, 85},                     // 1  Help page
        {0, 0, 6, 10, 17, 0, 2, 21, 16},   // 2  pause: Continue, Restart, Options, Help, Mission select, Main menu
        {1, 0, 1, 86},                     // 3  About page (+ string 209)
        {1, 0, 1, 87},                     // 4  Controls page
        {4, 0, 1, 88, 0, 5},               // 5  exit page: select exits
        {4, 0, 3, 0, 0, 12},               // 6  locked world / news: the message set by the code; select goes back
        {0, 0, 6, 4, 6, 8, 9, 20, 23},     // 7  options: Sound, Vibration, Backlight, Volume, Cursor style, Reset progress
        null,                              // 8  leaving a level: a screen of its own (as 12): its notice, then the level ends
        {0, 0, 3, 15, 18, 21},             // 9  level won: Next level, Retry, Mission select
        null,                              // 10 level won (mission cleared before): as 9
        {0, 0, 2, 18, 21},                 // 11 level failed: Retry, Mission select
        {2},                               // 12 awards: a screen of its own (only [0] is read)
        {5, 0, 5, 34, 35, 36, 37, 38},     // 13 world select
        {5, 0, 9, 25, 26, 27, 28, 29, 30, 31, 32, 33}, // 14 mission select
        {0, 0, 4, 10, 17, 21, 16},         // 15 run popup: Continue, Restart, Mission select, Main menu
    };

    static void menus() {
        int at = 0;
        int[] base = new int[16];
        for (int m = 0; m < 16; m++) {
            if (MENUS[m] == null) continue;
            base[m] = at;
            for (int v : MENUS[m]) S[921 + at++] = (short) v;
        }
        // Menus 8 and 12 share the layout {2}, and menu 10 shares menu 9's layout.
        base[8] = base[12];
        base[10] = base[9];
        // The layouts take exactly 91 shorts now (921..1011), so any addition must be offset by a
        // removal.
        if (at > 91) throw new IllegalStateException("menu layouts take " + at + " shorts, 91 fit");
        for (int m = 0; m < 16; m++) S[1012 + m] = (short) base[m];
        // 39 x 4 shorts fill 1028..1183.
        if (ITEMS.length != 39) throw new IllegalStateException("39 items expected");
        for (int item = 0; item < 39; item++) {
            for (int f = 0; f < 4; f++) S[1028 + item * 4 + f] = (short) ITEMS[item][f];
        }
    }

    static byte[] table() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(B);
        for (short s : S) data.writeShort(s);
        for (int v : I) data.writeInt(v);
        return bytes.toByteArray();
    }

    static void write(String dir, String name, byte[] content) throws IOException {
        // Replaces any existing file of that name.
        try (FileOutputStream file = new FileOutputStream(Paths.get(dir, name).toFile())) {
            file.write(content);
        }
    }
}
