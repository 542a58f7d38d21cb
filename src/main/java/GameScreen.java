import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{
    // CRC-32 lookup table, built on first use
    private static int[] pixelBuffer;
    private static int crc;
    private static int bufferLength;
    private static int bufferLength2;
    private static byte[] chunkTypeIhdr = "IHDR".getBytes();
    private static byte[] chunkTypePlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    // RGB565 palettes; entry 0 of each is unused
    private static short[][] fontTables;
    private static boolean fileLoaded = false;
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] bufferA = new byte[8506];
    private static int bufferOffset;
    private static boolean redrawNeeded;
    private static int elapsedTicks;
    private static int animFrame2;
    private static byte[] bufferB = new byte[8506];
    private static int randomSeed;
    private static Image[] images = new Image[1150];
    private static int[] imageFlipCodes = new int[1099];
    private static int cameraX3;
    private static int lastSaveTimeMark = 0;
    private static int currentPriority = 0;
    private static int scrollY = 0;
    private static int level = 1;
    private static boolean[] keyDown;
    private static int currentMusic;
    private static byte[][] lineBuffers;
    private static PlayerListener playerListener = new SoundEventListener();
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static Sound[] soundEffects;
    private static int currentMusicId;
    private static boolean paused = false;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font bodyFont = Font.getFont(64, 0, 16);
    private static Font defaultFont = Font.getFont(0, 0, 8);
    private static int currentScreen;
    private static int nextScreen = -1;
    private static int previousScreen = -1;
    private static Graphics cachedGraphics = null;
    private static int screenWidth;
    private static int screenHeight;
    private static int pointerX;
    private static int pointerY;
    private static int frameCount;
    private static int frameTime2;
    private static int lastFrameTime;
    private static int frameDelta;
    private static boolean pointerPressed;
    private static int pressedKey;
    private static boolean keyRepeat;
    private static int keyCode;
    private static int lastKeyCode;
    private static int heldKeys;
    private static int releasedKeys;
    private static int keyRepeatTimer;
    private static int[] columnWidths = new int[4];
    private static byte[] soundSettings;
    private static byte[] soundTypes;
    private static short[] entryTable;
    private static int[] levelMarks;
    private static boolean dataLoaded;
    private static boolean resourcesReady;
    private static byte headerAlpha;
    private static boolean interrupted;
    private static int resourceOffset;
    private static boolean lightsEnabled = true;
    private static DataInputStream dataStream;
    private static boolean firstRun = true;
    private static long lastSaveTime = 0L;
    private static String[] strings = new String[215];
    private static int[] actorLife = new int[20];
    private static boolean[] actorAlive = new boolean[80];
    private static boolean[] achievementFlags = new boolean[20];
    private static int itemCount = 0;
    private static boolean hasLoadedMap;
    private static Graphics graphics;
    private static Graphics graphics2;
    private static boolean saveRequested = false;
    private static boolean saveDone;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean active;
    private static boolean running;
    private static boolean stopRequested;
    public static boolean hidden;
    private static boolean isPaused;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int screenState;
    private static Object keyLock = new Object();
    private static boolean fireHeld;
    private static boolean menuHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static int textCursor;
    private static String currentText;
    private static int[] scoreTable = new int[5];
    private static int[] scoreLevels = new int[5];
    private static int[] settingValues = new int[9];
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemCount;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuTop;
    private static int menuLines;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineHeight;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int pageIndex;
    private static String helpText;
    private static short[] textOffsets = new short[900];
    private static short[] lineStarts = new short[150];
    private static short[] wordBreaks = new short[80];
    private static short[] lineWidths = new short[150];
    private static int lineCount;
    private static int lineIndex;
    private static int visibleLines;
    private static int textColor;
    private static int backgroundColor;
    private static int highlightColor;
    private static int borderColor;
    private static int titleY;
    private static int titleHeight;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyHeight;
    private static int arrowTimer;
    private static int arrowOffset;
    private static int blinkTimer;
    private static String titleText;
    private static boolean textDirty;
    private static int score;
    private static int highScore;
    private static int lives;
    private static int bonusCount;
    private static int comboCount;
    private static int multiplier;
    private static int levelIndex;
    private static int chapter;
    private static int difficulty;
    private static boolean levelComplete;
    private static short[][] levelData;
    private static int[] levelStats = new int[8];
    private static Random random;
    private static short[] sineTable;
    private static int gameMode;
    private static int modeTimer;
    private static int modeStartTime;
    private static boolean gameOver;
    private static int cameraX;
    private static int cameraY;
    private static int cameraPos;
    private static boolean cameraLocked;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int viewWidth;
    private static int viewHeight;
    private static String levelName;
    private static int playerX;
    private static int playerY;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerState;
    private static boolean playerOnGround;
    private static int playerFrame;
    private static int playerTimer;
    private static int playerDirection;
    private static int playerHealth;
    private static int playerEnergy;
    private static int invincibleTimer;
    private static boolean jumpPressed;
    private static boolean firePressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static int jumpTimer;
    private static int fireTimer;
    private static int fireDelay;
    private static boolean shooting;
    private static int bossX;
    private static int bossY;
    private static int bossHp;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossState;
    private static int bossFrame;
    private static int bossDirection;
    private static int bossAttack;
    private static int bossSpeed;
    private static int bossWidth;
    private static int bossHeight;
    private static boolean bossActive;
    private static int bossDeathTimer;
    private static boolean[] doorOpen;
    private static boolean exitOpen;
    private static int switchCount;
    private static boolean[] switchStates;
    private static int waveTime;
    private static int waveIndex;
    private static int waveCount;
    private static int spawnTimer;
    private static boolean spawnEnabled;
    private static boolean waveFinished;
    private static int protectTime;
    private static int bossTime;
    private static int bossScore;
    private static boolean timeBonus;
    private static boolean perfect;
    private static int perfectTimer;
    private static boolean showMessage;
    private static int messageTimer;
    private static boolean particlesActive;
    private static Particle[] particles;
    private static boolean bulletsActive;
    private static Bullet[] bullets;
    private static boolean itemsActive;
    private static byte[] spawnDelays;
    private static byte[] spawnTypes;
    private static int particleCount;
    private static int bulletCount;
    private static int itemTotal;
    private static int enemyCount;
    private static int blockCount;
    private static int triggerCount;
    private static int enemyKilled;
    private static Item[] items;
    private static boolean enemiesActive;
    private static Enemy[] enemies;
    private static int enemyLimit;
    private static int enemyTimer;
    private static Block[] blocks;
    private static Trigger[] triggers;
    private static int triggerIndex;
    private static int blockIndex;
    private static int[] blockTypes;
    private static int gridX;
    private static int gridY;
    private static int gridWidth;
    private static int gridHeight;
    private static int gridSize;
    private static int[] offsetX;
    private static int[] offsetY;
    private static int[] tileIds;
    private static int tileCount;
    private static boolean gridDirty;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int viewX;
    private static int viewY;
    private static int viewTargetX;
    private static int viewTargetY;
    private static int focusCellX;
    private static int focusCellY;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static int flashTimer;
    private static boolean flashing;
    private static int effectTick;
    private static int effectFrame;
    private static int effectX;
    private static int effectY;
    private static int effectType;
    private static int effectTimer;
    private static boolean effectActive;
    private static int[] cacheRects;
    private static int cacheRectCount;
    private static int animFrame;
    private static int animTimer;
    private static int animSpeed;
    private static int totalAnim;
    private static int hintX;
    private static int hintY;
    private static int hintTimer;
    private static int hintType;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialIndex;
    private static boolean tutorialActive;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTimer;
    private static int selectedItem;
    private static int selectedLevel;
    private static int unlockedLevels;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean tipsOn;
    private static int volume;
    private static boolean settingsChanged;
    private static int languageIndex;
    private static boolean hasSoftKey;
    private static boolean touchSupported;
    private static int loadStep;
    private static int loadTotal;
    private static int loadProgress;
    private static int splashTimer;
    private static int splashIndex;
    private static int introTimer;
    private static int introPage;
    private static int creditsOffset;
    private static int creditsTimer;
    private static int pauseTimer;
    private static int resumeTimer;
    private static int countdown;
    private static int countdownTimer;
    private static byte state;
    private static int stateTimer;
    private static int nextState;
    private static int previousState;
    private static int transitionTimer;
    private static int transitionType;
    private static int resultTimer;
    private static int resultScore;
    private static int resultStars;
    private static int resultBonus;
    private static int resultTotal;
    private static boolean newRecord;
    private static boolean resultShown;
    private static int recordIndex;
    private static boolean nodesActive;
    private static Node[] nodes;
    private static Link[] links;
    private static int nodeCount;
    private static int linkCount;
    private static int selectedNode;
    private static int targetNode;
    private static int pathLength;
    private static int pathIndex;
    private static int dragX;
    private static int dragY;
    private static boolean dragging;
    private static int dragTimer;
    private static Effect[] effects;
    private static Label[] labels;
    private static short[] adjacency;
    private static short[] edgeLink;
    private static boolean pathFound;
    private static int searchIndex;
    private static int searchDepth;
    private static int searchStart;
    private static int searchEnd;
    private static int searchCost;
    private static boolean[] visited;
    private static int queueHead;
    private static int queueTail;
    private static int bestCost;
    private static int bestNode;
    private static boolean searchDone;
    private static boolean[] marked;
    private static int[] queue;
    private static int[] distances;
    private static int[] previous;
    private static Node[] savedNodes;
    private static Link[] savedLinks;
    private static int savedNodeCount;
    private static int savedLinkCount;
    private static int undoCount;
    private static int undoIndex;
    private static int moveCount;
    private static int moveLimit;
    private static int[] undoStack;
    private static int hoverIndex;
    private static int hoverTimer;
    private static int pressX;
    private static int pressY;
    private static int[] touchHistory;
    private static int touchCount;
    private static boolean touchMoved;
    private static int spawnerCount;
    private static int[] spawnerX;
    private static int[] spawnerY;
    private static Spawner[] spawners;
    private static int spawnerIndex;
    private static int spawnerTimer;
    private static int[] patternA;
    private static int patternLength;
    private static int[] patternB;
    private static int[] bodyByCell;
    private static boolean[] cellUsed;

    /**
     * Standard reflected CRC-32; the running value lives in crc, so callers must set crc to -1
     * before the first call and complement it after the last.
     */
    private static void updateCrc(byte[] data, int length) {
        // The 256-entry table is filled once, on first call, and reused by every later chunk.
        if (pixelBuffer == null) {
            pixelBuffer = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                pixelBuffer[n] = value;
            }
        }
        for (int n = 0; n < length; n++) {
            // Only the low 8 bits of crc ^ data[n] index the table, so sign-extended negative
            // bytes still land in 0..255.
            crc = pixelBuffer[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Writes value big-endian into inflateBuffer at pos..pos+3, the byte order PNG uses for every
     * integer field.
     */
    private static void putInt(int pos, int value) {
        inflateBuffer[pos] = (byte) (value >> 24);
        inflateBuffer[pos + 1] = (byte) (value >>> 16);
        inflateBuffer[pos + 2] = (byte) (value >>> 8);
        inflateBuffer[pos + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int count) {
        for (int n = 0; n < count; n++) {
            bufferA[bufferLength++] = data[n];
        }
    }

    /**
     * Big-endian like putInt, but appends at bufferLength in bufferA and advances it by 4.
     */
    private static void appendInt(int value) {
        bufferA[bufferLength++] = (byte) (value >> 24);
        bufferA[bufferLength++] = (byte) (value >>> 16);
        bufferA[bufferLength++] = (byte) (value >>> 8);
        bufferA[bufferLength++] = (byte) value;
    }

    // Appends a PNG chunk whose data is the first bytes of inflateBuffer
    private static void writeChunk(byte[] type, int length) {
        // The checksum covers the type and data but not the length field, so the length is
        // appended before the CRC is started on the type.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(inflateBuffer, length);
        updateCrc(type, 4);
        updateCrc(inflateBuffer, length);
        // The final complement turns the running register into the stored CRC-32 value.
        appendInt(~crc);
    }

    // Builds an indexed PNG in bufferA from the pixels at srcPos, using stored (uncompressed) deflate blocks
    private static int encodePng(int srcPos) {
        // The PNG is rebuilt from offset 0 of bufferA, while the source pixels sit near the end of
        // the same buffer; the output must stay below srcPos or it overwrites pixels not yet read.
        bufferLength = 0;
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After a rotating blit, redrawNeeded is true and the stored width and height are swapped.
        int width = redrawNeeded ? animFrame2 : elapsedTicks;
        int height = redrawNeeded ? elapsedTicks : animFrame2;
        int tableIndex = bufferOffset;
        putInt(0, width);
        putInt(4, height);
        // IHDR fields: bit depth 8 and colour type 3 (palette), then compression, filter and
        // interlace all 0.
        inflateBuffer[8] = 8;
        inflateBuffer[9] = 3;
        inflateBuffer[10] = 0;
        inflateBuffer[11] = 0;
        inflateBuffer[12] = 0;
        writeChunk(chunkTypeIhdr, 13);
        // Palette entry 0 is skipped because it is unused, so slot p is written at byte p*3 and
        // bytes 0..2 are never set here.
        for (int p = 1; p < fontTables[tableIndex].length; p++) {
            short colour;
            int r5 = (colour = fontTables[tableIndex][p]) >> 11 & 0x1f;
            // Widens 5-bit red to 8 bits by repeating the top bits into the low ones, so 31
            // becomes 255 and 0 stays 0; green does the same with 6 bits.
            inflateBuffer[p * 3] = (byte) ((r5 << 3) + (r5 >> 2));
            int g6 = colour >> 5 & 0x3f;
            inflateBuffer[p * 3 + 1] = (byte) ((g6 << 2) + (g6 >> 4));
            int b5 = colour & 0x1f;
            inflateBuffer[p * 3 + 2] = (byte) ((b5 << 3) + (b5 >> 2));
        }
        // Length is (len + 1) * 3 although only entries 0..len-1 were written; for len 4, 15 bytes
        // are sent and the last 3 are whatever inflateBuffer already held.
        writeChunk(chunkTypePlte, fontTables[tableIndex].length * 3 + 3);
        // The one-byte tRNS chunk takes inflateBuffer[0], which is never set for the palette, as
        // the alpha of palette index 0.
        writeChunk(chunkTrns, 1);
        // cameraX3 records the source length: srcPos minus the start of the pixels kept in
        // randomSeed. loadImage later uses it to restore that many bytes.
        cameraX3 = srcPos - randomSeed;
        // These two bytes form the zlib stream header, sent as their own IDAT chunk before the
        // deflate blocks.
        inflateBuffer[0] = 120;
        inflateBuffer[1] = -38;
        writeChunk(idatChunk, 2);
        int adler1 = 1;
        int adler2 = 0;
        // Each row holds width pixel bytes plus one leading filter byte; a 10x4 image gives 44
        // bytes.
        int remaining = (width + 1) * height;
        int pixelNo = 0;
        do {
            int blockSize = remaining;
            // A block holds at most 4087 bytes, so 5 header bytes plus data fill inflateBuffer's
            // 4096 bytes with room to spare; a stored block must also stay under 65535.
            if (remaining > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            for (int q = 0; q < blockSize; q++) {
                // each row starts with a zero filter byte
                int pixel = 0;
                // Position 0 of each row, counted across blocks by pixelNo, is the filter byte and
                // consumes no source pixel.
                if (pixelNo % (width + 1) != 0) {
                    pixel = bufferA[srcPos];
                    srcPos++;
                }
                pixelNo++;
                inflateBuffer[q + 5] = (byte) pixel;
                // Adler-32 is computed over unsigned byte values, so signed bytes are lifted into
                // 0..255.
                if (pixel < 0) {
                    pixel += 256;
                }
                int s1 = adler1 + pixel;
                int s2 = adler2 + s1;
                // Reducing mod 65521 on every byte keeps both sums far below int overflow.
                adler1 = s1 % 65521;
                adler2 = s2 % 65521;
            }
            if (remaining == 0) {
                // The first header byte marks the final block (1) or a non-final one (0), with
                // stored block type 00.
                inflateBuffer[0] = 1;
            } else {
                inflateBuffer[0] = 0;
            }
            inflateBuffer[1] = (byte) blockSize;
            inflateBuffer[2] = (byte) (blockSize >>> 8);
            // LEN and NLEN: NLEN is the ones' complement of the block size, both little-endian as
            // deflate requires.
            inflateBuffer[3] = (byte) (65535 - blockSize);
            inflateBuffer[4] = (byte) (65535 - blockSize >>> 8);
            writeChunk(idatChunk, blockSize + 5);
        } while (remaining > 0);
        // The zlib stream ends with the Adler-32 checksum, big-endian, in its own IDAT chunk.
        putInt(0, (adler2 << 16) + adler1);
        writeChunk(idatChunk, 4);
        writeChunk(iendChunk, 0);
        // Saves the finished length, because the next append resets bufferLength.
        bufferLength2 = bufferLength;
        // Returns the position after the last pixel read.
        return srcPos;
    }

    /**
     * offset is ignored; the bytes are always read from index 0.
     */
    private static Image decodeImage(byte[] data, int offset, int length) {
        Image image;
        image = Image.createImage(data, 0, length);
        return image;
    }

    /**
     * Copies the bufferB pixels back into bufferA at randomSeed + cameraX3, mirrored horizontally
     * and/or vertically. Width and height keep their order, so redrawNeeded is cleared.
     */
    private static void blitPlain(boolean flipH, boolean flipV) {
        redrawNeeded = false;
        int step = 1;
        int rowSkip = 0;
        int dest = randomSeed + cameraX3;
        int srcIdx = cameraX3;
        if (flipH) {
            step = -1;
            // With a horizontal flip each row is written right to left, from its last column.
            // rowSkip of 2 * width then jumps from one before the row start to the end of the next
            // row.
            dest += elapsedTicks - 1;
            if (!flipV) {
                rowSkip = elapsedTicks << 1;
            }
        }
        if (flipV) {
            // With a vertical flip the copy starts on the last destination row. rowSkip of -2 *
            // width moves back from the end of that row to the start of the row above.
            dest += elapsedTicks * (animFrame2 - 1);
            if (!flipH) {
                rowSkip = -elapsedTicks << 1;
            }
        }
        for (int row = 0; row < animFrame2; row++) {
            for (int col = 0; col < elapsedTicks; col++) {
                bufferA[dest] = bufferB[srcIdx];
                dest += step;
                srcIdx++;
            }
            dest += rowSkip;
        }
    }

    /**
     * Writes each source row as a destination column, a quarter-turn transpose, so the result is
     * height wide and width tall; redrawNeeded makes encodePng swap its size.
     */
    private static void blitRotated(boolean flipH, boolean flipV) {
        redrawNeeded = true;
        int rowStep = animFrame2;
        // After a source row the destination has advanced width * height; this brings it back to
        // the top of the next column.
        int colStep = -elapsedTicks * animFrame2 + 1;
        int dest = randomSeed + cameraX3;
        int srcIdx = cameraX3;
        if (flipH && flipV) {
            rowStep = -animFrame2;
            colStep = animFrame2 * elapsedTicks - 1;
            dest += elapsedTicks * animFrame2 - 1;
        } else if (flipH) {
            colStep = -animFrame2 * elapsedTicks - 1;
            dest += animFrame2 - 1;
        } else if (flipV) {
            colStep = animFrame2 * elapsedTicks + 1;
            rowStep = -animFrame2;
            dest += animFrame2 * (elapsedTicks - 1);
        }
        for (int row = 0; row < animFrame2; row++) {
            for (int col = 0; col < elapsedTicks; col++) {
                bufferA[dest] = bufferB[srcIdx];
                dest += rowStep;
                srcIdx++;
            }
            dest += colStep;
        }
    }

    // Maps an image id to its slot; a non-zero flip picks the matching transformed copy
    private static int resolveImageIndex(int index, int flip) {
        if (index >= 535) {
            return index;
        }
        int resolved = entryTable[index + 328];
        if (flip != 0) {
            int code;
            // loadImage stores each copy's flip code at the slot before that copy, so a match at
            // resolved returns resolved + 1.
            while ((code = imageFlipCodes[resolved]) != 15) {
                resolved++;
                if (code == flip) {
                    return resolved;
                }
            }
        }
        return resolved;
    }

    private static int getImageHeight(int index) {
        int resolved = resolveImageIndex(index, 0);
        return images[resolved].getHeight();
    }

    private static int getImageWidth(int index) {
        int resolved = resolveImageIndex(index, 0);
        return images[resolved].getWidth();
    }

    /**
     * Loads the slots of group from entryTable[319 + group] up to the next group's start. The
     * palette file "p" is read once, before the first group.
     */
    private static void loadImageGroup(int group) {
        int first = entryTable[group + 319];
        if (!fileLoaded) {
            try {
                openResource("p", 0L);
                int count;
                // Counts and lengths are stored as unsigned bytes, so a group holds up to 255
                // palettes and a palette up to 255 entries.
                if ((count = dataStream.readByte()) < 0) {
                    count += 256;
                }
                fontTables = new short[count][];
                for (int t = 0; t < count; t++) {
                    int len;
                    if ((len = dataStream.readByte()) < 0) {
                        len += 256;
                    }
                    fontTables[t] = new short[len];
                    for (int e = 1; e < len; e++) {
                        fontTables[t][e] = dataStream.readShort();
                    }
                }
                fileLoaded = true;
            } catch (Exception ex) {
            }
        }
        // If the first slot is filled, the whole group is taken as loaded.
        if (images[first] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            // loadImage returns the next free slot after the image and its flipped copies, so the
            // loop advances by the slots actually used.
            for (; first < entryTable[319 + (group + 1)]; first = loadImage(first)) {
                updateFrame(2, first);
            }
            closeResource();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Clears references only; a later loadImageGroup reloads the group because its first slot is
     * null again.
     */
    private static void releaseImageGroup(int group) {
        for (int slot = entryTable[group + 319]; slot < entryTable[319 + (group + 1)]; slot++) {
            images[slot] = null;
        }
    }

    /**
     * Reads one image record: width, height, palette index (255 means 4 bytes per pixel), pixels,
     * then up to 15 flip codes, each making an extra slot.
     */
    private static int loadImage(int imageIndex) {
        try {
            elapsedTicks = dataStream.readUnsignedShort();
            animFrame2 = dataStream.readUnsignedShort();
            int pixelCount = ((bufferOffset = dataStream.readUnsignedByte()) == 255 ? elapsedTicks << 2 : elapsedTicks) * animFrame2;
            int offset;
            // Pixels are read to the end of bufferA, one byte short of its 8506 length, so the PNG
            // built from index 0 can grow toward them.
            readFully(offset = 8506 - pixelCount - 1, pixelCount, bufferA);
            redrawNeeded = false;
            int copyCount = pixelCount;
            int srcOffset = offset;
            randomSeed = offset;
            for (int p = 0; p < copyCount; p++) {
                // bufferB keeps the untouched pixels, because each blit overwrites the region in
                // bufferA.
                bufferB[p] = bufferA[p + srcOffset];
            }
            encodePng(offset);
            images[imageIndex] = decodeImage(bufferA, 0, bufferLength2);
            int flipCount;
            if ((flipCount = dataStream.readByte() & 15) > 0) {
                int[] flipOps = new int[flipCount];
                for (int q = 0; q < flipCount; q++) {
                    flipOps[q] = dataStream.readByte();
                }
                for (int q = 0; q < flipCount; q++) {
                    int op = flipOps[q];
                    // Before each transform the original pixels are restored from bufferB into
                    // bufferA.
                    for (int t = 0; t < cameraX3; t++) {
                        bufferA[t + randomSeed] = bufferB[t];
                    }
                    switch (op) {
                        case 1:
                            blitRotated(true, false);
                            break;
                        case 2:
                            blitPlain(true, true);
                            break;
                        case 3:
                            blitRotated(false, true);
                            break;
                        case 4:
                            blitPlain(true, false);
                            break;
                        case 5:
                            blitPlain(false, true);
                            break;
                        case 6:
                            blitRotated(false, false);
                            break;
                        case 7:
                            blitRotated(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(randomSeed);
                    images[imageIndex + 1] = decodeImage(bufferA, 0, bufferLength2);
                    imageFlipCodes[imageIndex] = flipOps[q];
                    imageIndex++;
                }
                // 15 ends the list of copies that resolveImageIndex scans.
                imageFlipCodes[imageIndex] = 15;
            }
        } catch (Exception ex) {
        }
        // Without flips the next slot is imageIndex + 1; each flip moves it one further.
        return imageIndex + 1;
    }

    private static void drawImageFrame(int imageIndex, int x, int y, int anchor, int flip) {
        int imageW = getImageWidth(imageIndex);
        int imageH = getImageHeight(imageIndex);
        // Codes 1, 3, 6 and 7 are the ones made by blitRotated, so their width and height are
        // swapped before anchoring.
        if (flip == 1 || flip == 3 || flip == 6 || flip == 7) {
            int swap = imageW;
            imageW = imageH;
            imageH = swap;
        }
        int drawX = x - anchorOffsetX(anchor, imageW);
        int drawY = y - anchorOffsetY(anchor, imageH);
        int resolved = resolveImageIndex(imageIndex, flip);
        graphics.drawImage(images[resolved], drawX, drawY, 0);
    }

    private static void createBlankImage(int index, int width, int height) {
        images[index] = Image.createImage(width, height);
    }

    private static void setTargetImage(int index) {
        graphics = images[index].getGraphics();
    }

    private static void restoreGraphics() {
        graphics = graphics2;
    }

    private static void setVolume(int volume) {
        if (musicPlayer != null) {
            int clamped;
            // Scales the 0..64 setting to 0..100 (64 gives 100). The shift pair keeps the result
            // as a sign-extended 24-bit value before it is clamped.
            if ((clamped = volume * 100 >> 6 << 8 >> 8) > 100) {
                clamped = 100;
            } else if (clamped < 0) {
                clamped = 0;
            }
            (volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")).setLevel(clamped);
        }
    }

    private static void playSound(int soundId, int priority, int loopCount) {
        byte soundType = soundTypes[soundId + 775];
        if (soundSettings[0] != 0 && soundType != 0) {
            // A lower-priority request is dropped while the current sound is still expected to
            // play: level loops of scrollY ticks from lastSaveTimeMark. level <= 0 counts as
            // endless.
            if (priority < currentPriority && (level <= 0 || frameTime2 < lastSaveTimeMark + level * scrollY)) {
                return;
            }
            stopMusic();
            lastSaveTimeMark = frameTime2;
            currentPriority = priority;
            scrollY = levelMarks[soundId + 59];
            level = loopCount;
            short soundIndex = entryTable[soundId + 865];
            switch (soundType) {
                case 1:
                    {
                        int loops = loopCount;
                        String mimeType = "audio/midi";
                        short resource = soundIndex;
                        stopMusic();
                        try {
                            (musicPlayer = Manager.createPlayer(new ByteArrayInputStream(lineBuffers[resource]), mimeType)).prefetch();
                            musicPlayer.addPlayerListener(playerListener);
                            setVolume(soundSettings[3]);
                            // Loop count 1 keeps the player's default of one play; 0 is turned
                            // into -1 for endless looping.
                            if (loops != 1) {
                                if (loops == 0) {
                                    loops = -1;
                                }
                                musicPlayer.setLoopCount(loops);
                            }
                            musicPlayer.start();
                        } catch (Exception ex) {
                        }
                        currentMusic = soundId;
                        return;
                    }
                case 2:
                    // Only one type 2 effect plays at a time, so any previous one is stopped
                    // first.
                    if (currentMusicId != -1) {
                        stopSound(currentMusicId);
                    }
                    try {
                        soundEffects[soundIndex].play(loopCount);
                    } catch (Exception ex) {
                    }
                    currentMusicId = soundId;
                    break;
                default:
                    break;
            }
        }
    }

    private static void stopSound(int soundId) {
        short soundIndex = entryTable[soundId + 865];
        byte soundType;
        // A type 2 id is stopped only if it is the one now playing. Any other type stops the music
        // player.
        if ((soundType = soundTypes[soundId + 775]) == 2 && soundId == currentMusicId) {
            lastSaveTimeMark = 0;
            currentPriority = 0;
            scrollY = 0;
            currentMusicId = -1;
            try {
                soundEffects[soundIndex].stop();
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (soundType != 2) {
            stopMusic();
        }
    }

    private static void stopMusic() {
        // Music is stopped only while paused is set.
        if (currentMusic != -1 && paused) {
            lastSaveTimeMark = 0;
            currentPriority = 0;
            scrollY = 0;
            try {
                musicPlayer.stop();
                musicPlayer.close();
            } catch (Exception ex) {
            }
            musicPlayer = null;
            currentMusic = -1;
        }
    }

    private static int anchorOffsetX(int flags, int size) {
        // Bit 1 centres horizontally and bit 8 aligns to the right edge; with neither, x is the
        // left edge.
        if ((flags & 1) != 0) {
            return size >> 1;
        }
        if ((flags & 8) != 0) {
            return size;
        }
        return 0;
    }

    private static int anchorOffsetY(int flags, int size) {
        // Bit 2 centres vertically and bit 0x20 aligns to the bottom edge; with neither, y is the
        // top edge.
        if ((flags & 2) != 0) {
            return size >> 1;
        }
        if ((flags & 0x20) != 0) {
            return size;
        }
        return 0;
    }
}
