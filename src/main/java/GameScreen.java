import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{

    // CRC-32 lookup table, built on first use
    private static int[] crcTable;
    private static int crc;
    private static int bufferLength;
    private static int pngLength;
    private static byte[] chunkTypeIhdr = "IHDR".getBytes();
    private static byte[] chunkTypePlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    // RGB565 palettes; entry 0 of each is unused
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static byte[] chunkData = new byte[4096];
    private static byte[] imageBuffer = new byte[8506];
    private static int paletteIndex;
    private static boolean imageTransposed;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] originalPixels = new byte[8506];
    private static int pixelStart;
    private static Image[] images = new Image[1150];
    private static int[] imageFlipCodes = new int[1099];
    private static int pixelDataLength;
    private static int soundStartTime = 0;
    private static int currentPriority = 0;
    private static int soundLength = 0;
    private static int soundLoops = 1;
    private static boolean[] soundBankLoaded;
    private static int currentMusic;
    private static byte[][] musicData;
    private static PlayerListener playerListener = new SoundEventListener();
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static Sound[] soundEffects;
    private static int currentSound;
    private static boolean soundInitialized = false;
    private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largePlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static Font systemSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int outlineColor;
    private static int lastFontId = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastFontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int gameTime;
    private static int playTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean clockStopped;
    private static int currentTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageInterval;
    private static int timeBase;
    private static int[] frameTimes = new int[4];
    private static byte[] options;
    private static byte[] dataBytes;
    private static short[] dataShorts;
    private static int[] dataInts;
    private static boolean initialized;
    private static boolean started;
    private static byte savedVolume;
    private static boolean showLoadingText;
    private static int loadCount;
    private static boolean pauseOnHide = true;
    private static DataInputStream dataStream;
    private static boolean lightsEnabled = true;
    private static long lastLightsUpdate = 0L;
    private static String[] strings = new String[215];
    private static int[] keyCodes = new int[20];
    private static boolean[] keyStates = new boolean[80];
    private static boolean[] keyPressedFlags = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean keyEventPending;
    private static Graphics graphics;
    private static Graphics screenGraphics;
    private static boolean paintRequested = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean gameLoaded;
    private static boolean gameRunning;
    private static boolean paintingLoadingScreen;
    public static boolean hidden;
    private static boolean needsRepaint;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock = new Object();
    private static boolean idle;
    private static boolean startGame;
    private static boolean firstRun;
    private static boolean confirmShown;
    private static boolean splashReady;
    private static boolean menuInitialized;
    private static int confirmItem;
    private static String confirmText;
    private static int[] menuStack = new int[5];
    private static int[] scoreLevels = new int[5];
    private static int[] menuItems = new int[9];
    private static int menuDepth;
    private static int selectedItem;
    private static int itemCount;
    private static int menuType;
    private static int scrollOffset;
    private static int pendingMenu;
    private static int gameMenu;
    private static int visibleItems;
    private static int previousMenu;
    private static int textScroll;
    private static int selectedRowY;
    private static int scrollPosition;
    private static int menuSoftKeys;
    private static int textX;
    private static int textY;
    private static int textWidth2;
    private static int scrollEndTime;
    private static int textLeft;
    private static int textPagingMask;
    private static int savedPagingMask;
    private static int pendingPagingMask;
    private static String layoutString;
    private static short[] labelData = new short[900];
    private static short[] lineOffsets = new short[150];
    private static short[] iconData = new short[80];
    private static short[] lineWidths = new short[150];
    private static int labelDataLength;
    private static int iconDataLength;
    private static int scrollStopCount;
    private static int lineOffsetCount;
    private static int visibleHeight;
    private static int layoutHeight;
    private static int linesPerPage;
    private static int titleY;
    private static int titleHeight;
    private static int pageCount;
    private static int lastLine;
    private static int pendingX;
    private static int pendingY;
    private static int pendingWidth;
    private static int pendingHeight;
    private static String pendingText;
    private static boolean pendingWrap;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textOriginX;
    private static int textOriginY;
    private static int layoutWidth;
    private static int boxFont;
    private static int currentLine;
    private static boolean textBoxVisible;
    private static short[][] spriteData;
    private static int[] blendState = new int[8];
    private static Random random;
    private static short[] sineTable;
    private static int wipeScrollX;
    private static int wipeLeft;
    private static int wipeRight;
    private static boolean wipeOpening;
    private static int wipeStartTime;
    private static int slideStartTime;
    private static int missionIndex;
    private static boolean slideInward;
    private static int nearestX;
    private static int nearestY;
    private static int loadingFrame;
    private static int selectedWorld;
    private static int missionRow;
    private static int missionColumn;
    private static String noticeText;
    private static int screenChangeTime;
    private static int highlightedItem;
    private static int highlightTime;
    private static int currentMenu;
    private static int previousMenuId;
    private static boolean highlightMoved;
    private static int highlightTopFrom;
    private static int highlightTopTo;
    private static int highlightBottomFrom;
    private static int highlightBottomTo;
    private static int highlightWidthFrom;
    private static int highlightWidthTo;
    private static boolean highlightReset;
    private static boolean exitRequested;
    private static boolean tutorialShown;
    private static boolean menuReady;
    private static int sliderSelectedTime;
    private static int tintLevel;
    private static int splashStartTime;
    private static boolean statsComputed;
    private static int dialogLineCount;
    private static int dialogHeadlineIndex;
    private static int dialogDescriptionIndex;
    private static int dialogLeft;
    private static int dialogTop;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogLabelX;
    private static int dialogHeaderY;
    private static int dialogInnerWidth;
    private static int dialogHeaderHeight;
    private static int panelState;
    private static boolean wasDialogOpen;
    private static int queuedScreen;
    private static boolean[] itemPopped;
    private static boolean popupPending;
    private static int menuOpenTime;
    private static boolean[] groupCompleted;
    private static int unlockedCount;
    private static int rewardAnimStart;
    private static int resultPhase;
    private static int resultPhaseStart;
    private static boolean fireReleased;
    private static boolean bombReleased;
    private static int prevAwardPage;
    private static int awardPage;
    private static int awardSwitchTime;
    private static boolean awardTextReady;
    private static boolean awardEarned;
    private static int awardSlideX;
    private static boolean messageOpen;
    private static int messageOpenTime;
    private static boolean keepTextColor;
    private static SlotState[] unitIcons;
    private static boolean missionDefaultsLoaded;
    private static Cell[] campaignCells;
    private static boolean missionsLoaded;
    private static byte[] missionDefaults;
    private static byte[] missionBytes;
    private static int toolMarkerRadius;
    private static int toolMarkerFromRadius;
    private static int toolMarkerFromAngle;
    private static int toolMarkerAngle;
    private static int toolMarkerStartTime;
    private static int toolMarkerMode;
    private static int levelItemCount;
    private static Projectile[] levelItems;
    private static boolean slotsCreated;
    private static TimedEffect[] taskSlots;
    private static int gravityX;
    private static int gravityY;
    private static EffectState[] effectPool;
    private static GameEffect[] timedEvents;
    private static int effectPoolCount;
    private static int timedEventCount;
    private static int[] candidateBuffer;
    private static int effectTick;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] tileIds;
    private static int[] tileTypes;
    private static int[] cacheRects;
    private static int cacheRectCount;
    private static boolean cacheValid;
    private static int traceHitX;
    private static int traceHitY;
    private static int traceCellX;
    private static int traceCellY;
    private static int tickAccumulator;
    private static int menuScroll;
    private static int offsetX;
    private static int offsetY;
    private static int viewTargetX;
    private static int viewTargetY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int panStartX;
    private static int panStartY;
    private static int panTargetX;
    private static int panTargetY;
    private static int panStartTime;
    private static boolean panning;
    private static int loadedWorld;
    private static int tileSpriteBase;
    private static int scrollTimeAccum;
    private static int scrollMode;
    private static int scrollVelX;
    private static int scrollVelY;
    private static boolean exitLevel;
    private static int[] pathPoints;
    private static int marker25X;
    private static int marker25Y;
    private static int marker26X;
    private static int marker26Y;
    private static int marker27X;
    private static int marker27Y;
    private static int pathPointCount;
    private static int pathSegment;
    private static int pathFraction;
    private static int pathStartTime;
    private static int resultStartTime;
    private static int dialogTextX;
    private static boolean levelInfoShown;
    private static int tickCount;
    private static int levelClock;
    private static int levelPhase;
    private static int previousLevelPhase;
    private static int levelPhaseStartTime;
    private static int bannerStartTime;
    private static boolean hintVisible;
    private static boolean goalReached;
    private static boolean everyUnitLost;
    private static boolean everyUnitDone;
    private static int loadSlot;
    private static boolean unitIconsShown;
    private static int lossTimer;
    private static boolean physicsEnabled;
    private static boolean buildPending;
    private static int cameraCenterX;
    private static int cameraCenterY;
    private static int cursorX;
    private static int cursorY;
    private static int nearestNode;
    private static int secondNode;
    private static int selectedEdge;
    private static int previousNearestNode;
    private static int previousSecondNode;
    private static int homeX;
    private static int homeY;
    private static int lastBuildTime;
    private static int lastRemoveTime;
    private static byte state;
    private static int capturedCount;
    private static int tutorialMode;
    private static int aliveEdgeCount;
    private static int toolbarMode;
    private static int spawnTimer;
    private static int startDelay;
    private static int hudSlideStartTime;
    private static int piecesUsed;
    private static int prevPiecesUsed;
    private static int piecesChangeTime;
    private static boolean resultDone;
    private static boolean inMenu;
    private static int currentState;
    private static boolean bonusShown;
    private static NodeSnapshot[] nodeSnapshots;
    private static EdgeSnapshot[] edgeSnapshots;
    private static int tutorialStep;
    private static int arrowX;
    private static int arrowY;
    private static int arrowMode;
    private static int startSpriteMode;
    private static int startSpriteTime;
    private static int goalLeftColumn;
    private static int goalRightColumn;
    private static boolean hopEffectSpawned;
    private static int searchCallLimit;
    private static Waypoint[] nodes;
    private static Edge[] edges;
   // 15 neighbour slots per node, -1 marks an empty slot
    private static short[] adjacency;
    private static short[] groundLinks;
    private static boolean rescanPending;
    private static int startNode;
    private static int goalNode;
    private static int nodeCount;
    private static int edgeCount;
    private static int pieceLimit;
    private static boolean[] itemBlocked;
    private static int reachedItem;
    private static int nearestGoalNode;
    private static int nearestGoalDistSq;
    private static int closestItem;
    private static boolean structureMoved;
    private static boolean[] visited;
    private static int[] bestCosts;
    private static int[] searchPath;
    private static int[] nearbyNodes;
    private static NodeSnapshot[] buildingNodes;
    private static EdgeSnapshot[] buildingEdges;
    private static int edgeCostLastX;
    private static int edgeCostLastY;
    private static int searchSteps;
    private static int searchCalls;
    private static int currentDepth;
    private static int minNextCost;
    private static int[] heuristic;
    private static int heurOffset;
    private static int bestFound;
    private static int bestHeuristic;
    private static int pathLen;
    private static int[] unitDrawOrder;
    private static int activeEntityIndex;
    private static boolean unitAnimPaused;
    private static int unitAnimPauseTime;
    private static int[] pathLengths;
    private static int[] pathNodes;
    private static Unit[] units;
    private static int unitsSpawned;
    private static int walkTime;
    private static int[] sinCos;
    private static int markerIndex;
   // animation lists: each entry is a length followed by that many frame values
    private static int[] frameTable;
    private static int[] costToGoal;
    private static boolean[] itemClaimed;

    /**
     * Standard reflected CRC-32; the running value lives in crc, so callers must set crc to -1
     * before the first call and complement it after the last.
     */
    private static void updateCrc(byte[] data, int length) {
        // The 256-entry table is filled once, on first call, and reused by every later chunk.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        for (int n = 0; n < length; n++) {
            // Only the low 8 bits of crc ^ data[n] index the table, so sign-extended negative
            // bytes still land in 0..255.
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Writes value big-endian into chunkData at pos..pos+3, the byte order PNG uses for every
     * integer field.
     */
    private static void putInt(int pos, int value) {
        chunkData[pos] = (byte) (value >> 24);
        chunkData[pos + 1] = (byte) (value >>> 16);
        chunkData[pos + 2] = (byte) (value >>> 8);
        chunkData[pos + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int count) {
        for (int n = 0; n < count; n++) {
            imageBuffer[bufferLength++] = data[n];
        }
    }

    /**
     * Big-endian like putInt, but appends at bufferLength in imageBuffer and advances it by 4.
     */
    private static void appendInt(int value) {
        imageBuffer[bufferLength++] = (byte) (value >> 24);
        imageBuffer[bufferLength++] = (byte) (value >>> 16);
        imageBuffer[bufferLength++] = (byte) (value >>> 8);
        imageBuffer[bufferLength++] = (byte) value;
    }

    // Appends a PNG chunk whose data is the first bytes of chunkData
    private static void writeChunk(byte[] type, int length) {
        // The checksum covers the type and data but not the length field, so the length is
        // appended before the CRC is started on the type.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        // The final complement turns the running register into the stored CRC-32 value.
        appendInt(~crc);
    }

    // Builds an indexed PNG in imageBuffer from the pixels at srcPos, using stored (uncompressed) deflate blocks
    private static int encodePng(int srcPos) {
        // The PNG is rebuilt from offset 0 of imageBuffer, while the source pixels sit near the end of
        // the same buffer; the output must stay below srcPos or it overwrites pixels not yet read.
        bufferLength = 0;
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After a rotating blit, imageTransposed is true and the stored width and height are swapped.
        int width = imageTransposed ? imageHeight : imageWidth;
        int height = imageTransposed ? imageWidth : imageHeight;
        int tableIndex = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // IHDR fields: bit depth 8 and colour type 3 (palette), then compression, filter and
        // interlace all 0.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkTypeIhdr, 13);
        // Palette entry 0 is skipped because it is unused, so slot p is written at byte p*3 and
        // bytes 0..2 are never set here.
        for (int p = 1; p < palettes[tableIndex].length; p++) {
            short colour;
            int r5 = (colour = palettes[tableIndex][p]) >> 11 & 0x1f;
            // Widens 5-bit red to 8 bits by repeating the top bits into the low ones, so 31
            // becomes 255 and 0 stays 0; green does the same with 6 bits.
            chunkData[p * 3] = (byte) ((r5 << 3) + (r5 >> 2));
            int g6 = colour >> 5 & 0x3f;
            chunkData[p * 3 + 1] = (byte) ((g6 << 2) + (g6 >> 4));
            int b5 = colour & 0x1f;
            chunkData[p * 3 + 2] = (byte) ((b5 << 3) + (b5 >> 2));
        }
        // Length is (len + 1) * 3 although only entries 0..len-1 were written; for len 4, 15 bytes
        // are sent and the last 3 are whatever chunkData already held.
        writeChunk(chunkTypePlte, palettes[tableIndex].length * 3 + 3);
        // The one-byte tRNS chunk takes chunkData[0], which is never set for the palette, as
        // the alpha of palette index 0.
        writeChunk(chunkTrns, 1);
        // pixelDataLength records the source length: srcPos minus the start of the pixels kept in
        // pixelStart. loadImage later uses it to restore that many bytes.
        pixelDataLength = srcPos - pixelStart;
        // These two bytes form the zlib stream header, sent as their own IDAT chunk before the
        // deflate blocks.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatChunk, 2);
        int adler1 = 1;
        int adler2 = 0;
        // Each row holds width pixel bytes plus one leading filter byte; a 10x4 image gives 44
        // bytes.
        int remaining = (width + 1) * height;
        int pixelNo = 0;
        do {
            int blockSize = remaining;
            // A block holds at most 4087 bytes, so 5 header bytes plus data fill chunkData's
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
                    pixel = imageBuffer[srcPos];
                    srcPos++;
                }
                pixelNo++;
                chunkData[q + 5] = (byte) pixel;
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
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            // LEN and NLEN: NLEN is the ones' complement of the block size, both little-endian as
            // deflate requires.
            chunkData[3] = (byte) (65535 - blockSize);
            chunkData[4] = (byte) (65535 - blockSize >>> 8);
            writeChunk(idatChunk, blockSize + 5);
        } while (remaining > 0);
        // The zlib stream ends with the Adler-32 checksum, big-endian, in its own IDAT chunk.
        putInt(0, (adler2 << 16) + adler1);
        writeChunk(idatChunk, 4);
        writeChunk(iendChunk, 0);
        // Saves the finished length, because the next append resets bufferLength.
        pngLength = bufferLength;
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
     * Copies the originalPixels pixels back into imageBuffer at pixelStart + pixelDataLength, mirrored horizontally
     * and/or vertically. Width and height keep their order, so imageTransposed is cleared.
     */
    private static void blitPlain(boolean flipH, boolean flipV) {
        imageTransposed = false;
        int step = 1;
        int rowSkip = 0;
        int dest = pixelStart + pixelDataLength;
        int srcIdx = pixelDataLength;
        if (flipH) {
            step = -1;
            // With a horizontal flip each row is written right to left, from its last column.
            // rowSkip of 2 * width then jumps from one before the row start to the end of the next
            // row.
            dest += imageWidth - 1;
            if (!flipV) {
                rowSkip = imageWidth << 1;
            }
        }
        if (flipV) {
            // With a vertical flip the copy starts on the last destination row. rowSkip of -2 *
            // width moves back from the end of that row to the start of the row above.
            dest += imageWidth * (imageHeight - 1);
            if (!flipH) {
                rowSkip = -imageWidth << 1;
            }
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                imageBuffer[dest] = originalPixels[srcIdx];
                dest += step;
                srcIdx++;
            }
            dest += rowSkip;
        }
    }

    /**
     * Writes each source row as a destination column, a quarter-turn transpose, so the result is
     * height wide and width tall; imageTransposed makes encodePng swap its size.
     */
    private static void blitRotated(boolean flipH, boolean flipV) {
        imageTransposed = true;
        int rowStep = imageHeight;
        // After a source row the destination has advanced width * height; this brings it back to
        // the top of the next column.
        int colStep = -imageWidth * imageHeight + 1;
        int dest = pixelStart + pixelDataLength;
        int srcIdx = pixelDataLength;
        if (flipH && flipV) {
            rowStep = -imageHeight;
            colStep = imageHeight * imageWidth - 1;
            dest += imageWidth * imageHeight - 1;
        } else if (flipH) {
            colStep = -imageHeight * imageWidth - 1;
            dest += imageHeight - 1;
        } else if (flipV) {
            colStep = imageHeight * imageWidth + 1;
            rowStep = -imageHeight;
            dest += imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                imageBuffer[dest] = originalPixels[srcIdx];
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
        int resolved = dataShorts[index + 328];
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
     * Loads the slots of group from dataShorts[319 + group] up to the next group's start. The
     * palette file "p" is read once, before the first group.
     */
    private static void loadImageGroup(int group) {
        int first = dataShorts[group + 319];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                // Counts and lengths are stored as unsigned bytes, so a group holds up to 255
                // palettes and a palette up to 255 entries.
                if ((count = dataStream.readByte()) < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int t = 0; t < count; t++) {
                    int len;
                    if ((len = dataStream.readByte()) < 0) {
                        len += 256;
                    }
                    palettes[t] = new short[len];
                    for (int e = 1; e < len; e++) {
                        palettes[t][e] = dataStream.readShort();
                    }
                }
                palettesLoaded = true;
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
            for (; first < dataShorts[319 + (group + 1)]; first = loadImage(first)) {
                updateLoadingScreen(2, first);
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
        for (int slot = dataShorts[group + 319]; slot < dataShorts[319 + (group + 1)]; slot++) {
            images[slot] = null;
        }
    }

    /**
     * Reads one image record: width, height, palette index (255 means 4 bytes per pixel), pixels,
     * then up to 15 flip codes, each making an extra slot.
     */
    private static int loadImage(int imageIndex) {
        try {
            imageWidth = dataStream.readUnsignedShort();
            imageHeight = dataStream.readUnsignedShort();
            int pixelCount = ((paletteIndex = dataStream.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            int offset;
            // Pixels are read to the end of imageBuffer, one byte short of its 8506 length, so the PNG
            // built from index 0 can grow toward them.
            readBytes(offset = 8506 - pixelCount - 1, pixelCount, imageBuffer);
            imageTransposed = false;
            int copyCount = pixelCount;
            int srcOffset = offset;
            pixelStart = offset;
            for (int p = 0; p < copyCount; p++) {
                // originalPixels keeps the untouched pixels, because each blit overwrites the region in
                // imageBuffer.
                originalPixels[p] = imageBuffer[p + srcOffset];
            }
            encodePng(offset);
            images[imageIndex] = decodeImage(imageBuffer, 0, pngLength);
            int flipCount;
            if ((flipCount = dataStream.readByte() & 15) > 0) {
                int[] flipOps = new int[flipCount];
                for (int q = 0; q < flipCount; q++) {
                    flipOps[q] = dataStream.readByte();
                }
                for (int q = 0; q < flipCount; q++) {
                    int op = flipOps[q];
                    // Before each transform the original pixels are restored from originalPixels into
                    // imageBuffer.
                    for (int t = 0; t < pixelDataLength; t++) {
                        imageBuffer[t + pixelStart] = originalPixels[t];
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
                    encodePng(pixelStart);
                    images[imageIndex + 1] = decodeImage(imageBuffer, 0, pngLength);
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
        graphics = screenGraphics;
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
        byte soundType = dataBytes[soundId + 775];
        if (options[0] != 0 && soundType != 0) {
            // A lower-priority request is dropped while the current sound is still expected to
            // play: soundLoops loops of soundLength ticks from soundStartTime. soundLoops <= 0 counts as
            // endless.
            if (priority < currentPriority && (soundLoops <= 0 || gameTime < soundStartTime + soundLoops * soundLength)) {
                return;
            }
            stopMusic();
            soundStartTime = gameTime;
            currentPriority = priority;
            soundLength = dataInts[soundId + 59];
            soundLoops = loopCount;
            short soundIndex = dataShorts[soundId + 865];
            switch (soundType) {
                case 1:
                    {
                        int loops = loopCount;
                        String mimeType = "audio/midi";
                        short resource = soundIndex;
                        stopMusic();
                        try {
                            (musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[resource]), mimeType)).prefetch();
                            musicPlayer.addPlayerListener(playerListener);
                            setVolume(options[3]);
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
                    if (currentSound != -1) {
                        stopSound(currentSound);
                    }
                    try {
                        soundEffects[soundIndex].play(loopCount);
                    } catch (Exception ex) {
                    }
                    currentSound = soundId;
                    break;
                default:
                    break;
            }
        }
    }

    private static void stopSound(int soundId) {
        short soundIndex = dataShorts[soundId + 865];
        byte soundType;
        // A type 2 id is stopped only if it is the one now playing. Any other type stops the music
        // player.
        if ((soundType = dataBytes[soundId + 775]) == 2 && soundId == currentSound) {
            soundStartTime = 0;
            currentPriority = 0;
            soundLength = 0;
            currentSound = -1;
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
        // Music is stopped only once the sound setup has run.
        if (currentMusic != -1 && soundInitialized) {
            soundStartTime = 0;
            currentPriority = 0;
            soundLength = 0;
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

   // Style bits: 0x7f font id (3 and above are bitmap fonts), 0x200 shadow, 0x400 outline,
   // 0x2000 upper case, 0x4000 lower case, 0x8000 outlined system font.
   private static void drawText(int style, String text, int x, int y, int anchor) {
      // Bitmap fonts and the outlined system style place text at the top-left, so the anchor is
      // applied here by hand from the measured size; system fonts pass the anchor to drawString
      // instead.
      if ((style & 0x7f) >= 3 || (style & 0x8000) != 0) {
         x -= anchorOffsetX(anchor, textWidth(style, text));
         y -= anchorOffsetY(anchor, textHeight(style));
      }

      if ((style & 0x2000) != 0) {
         text = text.toUpperCase();
      }

      if ((style & 0x4000) != 0) {
         text = text.toLowerCase();
      }

      if ((style & 0x8000) != 0) {
         int innerStyle = style & ~0x8000;
         int drawStyle = innerStyle;
         // Outlined style with font 1, ignoring the upper-case bit, is drawn as an outline with
         // font 0, white text unless keepTextColor is set, and a black outline.
         if ((innerStyle & ~0x2000) == 1) {
            drawStyle = 1024;
            if (!keepTextColor) {
               graphics.setColor(0xFFFFFF);
            }

            outlineColor = 0;
         }

         // Coordinates are already anchored above, so the recursive call uses top-left anchoring
         // (20) to avoid applying the anchor twice.
         drawText(drawStyle, text, x, y, 20);
         return;
      }

      Graphics target = graphics;
      int fontId = style & 0x7f;
      // Only change the font when the target, frame or font differs from the last call
      if (lastFontGraphics != target || lastFontFrame != frameCount || lastFontId != fontId) {
         lastFontGraphics = target;
         lastFontFrame = frameCount;
         lastFontId = fontId;
         // MIDP takes null as the default font; MicroEmulator throws on it (bitmap fonts have none)
         if (fontFor(fontId) != null) {
            target.setFont(fontFor(fontId));
         }
      }

      int color = graphics.getColor();
      // Shadow and outline passes use outlineColor; the caller's color is restored before the main
      // pass so the text sits on top.
      graphics.setColor(outlineColor);
      if ((style & 0x200) != 0) {
         if ((style & 0x7f) >= 3) {
            drawGlyphs(style & 0x7f, text, x - 1, y + 1);
         } else {
            graphics.drawString(text, x - 1, y + 1, anchor);
         }
      }

      if ((style & 0x400) != 0) {
         if ((style & 0x7f) >= 3) {
            drawGlyphs(style & 0x7f, text, x - 1, y);
         } else {
            graphics.drawString(text, x - 1, y, anchor);
         }

         if ((style & 0x7f) >= 3) {
            drawGlyphs(style & 0x7f, text, x, y - 1);
         } else {
            graphics.drawString(text, x, y - 1, anchor);
         }

         if ((style & 0x7f) >= 3) {
            drawGlyphs(style & 0x7f, text, x + 1, y);
         } else {
            graphics.drawString(text, x + 1, y, anchor);
         }

         if ((style & 0x7f) >= 3) {
            drawGlyphs(style & 0x7f, text, x, y + 1);
         } else {
            graphics.drawString(text, x, y + 1, anchor);
         }
      }

      graphics.setColor(color);
      if ((style & 0x7f) >= 3) {
         drawGlyphs(style & 0x7f, text, x, y);
         return;
      }

      graphics.drawString(text, x, y, anchor);
   }

   private static int textWidth(int style, String text) {
      if ((style & 0x2000) != 0) {
         text = text.toUpperCase();
      }

      if ((style & 0x4000) != 0) {
         text = text.toLowerCase();
      }

      if ((style & 0x8000) != 0) {
         int innerStyle = style & ~0x8000;
         if ((innerStyle & ~0x2000) == 1) {
            return textWidth(1024, text);
         }

         return textWidth(innerStyle, text);
      }

      if ((style & 0x7f) >= 3) {
         int fontId = style & 0x7f;
         int width = 0;

         for(int index = 0; index < text.length(); ++index) {
            int glyph = findGlyphIndex(fontId, text.charAt(index));
            // Glyph widths for each bitmap font start at the offset stored in dataShorts from
            // entry 49 onward, one entry per font id starting at 3.
            width += dataBytes[dataShorts[49 + (fontId - 3)] + glyph];
         }

         return width;
      }

      return fontFor(style).stringWidth(text);
   }

   private static Font fontFor(int style) {
      switch(style & 0x7f) {
      case 0:
         return smallBoldFont;
      case 1:
         return mediumBoldFont;
      case 2:
         return largePlainFont;
      case 16:
         return systemSmallFont;
      default:
         // Only ids 0, 1, 2 and 16 map to a system font; any other id yields null.
         return null;
      }
   }

   private static int textHeight(int style) {
      if ((style & 0x8000) != 0) {
         return textHeight((style & ~0x8000 & ~0x2000) == 1 ? 1024 : style & ~0x8000);
      }

      int fontId;
      if ((fontId = style & 0x7f) >= 3) {
         // Bitmap font heights are stored one byte per font from offset 774 in dataBytes.
         return dataBytes[774 + (fontId - 3)];
      }

      switch(fontId) {
      case 0:
         return smallBoldFont.getHeight();
      case 1:
         return mediumBoldFont.getHeight();
      case 2:
         return largePlainFont.getHeight();
      case 16:
         return systemSmallFont.getHeight();
      default:
         // Returns -1 for a system font id with no mapping.
         return -1;
      }
   }

   private static void setClip(int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private static void resetTimer() {
      frameCount = 0;
      sampleCount = 0;
      frameDelta = 0;
      playTime = 0;
      clockStopped = false;
      gameTime = (int)System.currentTimeMillis() - timeBase;

      for(int index = 0; index < 4; ++index) {
         frameTimes[index] = 0;
      }

      lastLightsUpdate = 0L;
      blinkOn = true;
      lastBlinkTime = 0;
   }

   // Advances the smoothed game clock from the last four frame times.
   private static void tickClock() {
      frameCount++;
      previousTime = gameTime;
      // Times are kept as int milliseconds relative to timeBase; elapsed is measured against the
      // previous smoothed time, not the previous real time.
      int elapsed = (currentTime = (int)System.currentTimeMillis() - timeBase) - previousTime;

      for(int index = 0; index < 3; ++index) {
         frameTimes[index] = frameTimes[index + 1];
      }

      frameTimes[3] = currentTime;
      if (sampleCount < 4) {
         sampleCount++;
      }

      if (sampleCount > 1) {
         // Average interval over the samples held so far; with four samples at 100, 130, 160, 190
         // this is (190 - 100) / 3 = 30 ms.
         averageInterval = (currentTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
      } else {
         averageInterval = 0;
      }

      frameDelta = gameTime;
      gameTime += averageInterval;
      // Moves the predicted clock a quarter of the way toward real time, so jitter is smoothed but
      // drift is corrected; predicted 200 against real 240 gives 210.
      gameTime = gameTime + (currentTime - gameTime >> 2);
      frameDelta = gameTime - frameDelta;
      // A wall-clock jump of more than one second either way is replaced by a fixed 10 ms step so
      // play time does not leap or stall.
      if (elapsed < -1000 || elapsed > 1000) {
         frameDelta = 10;
      }

      // The smoothed clock can step backwards; frameDelta is kept at zero or above so play time
      // never decreases.
      if (frameDelta < 0) {
         frameDelta = 0;
      }

      if (gameRunning) {
         playTime += frameDelta;
      }

      // Toggles the blink flag about every 300 ms of game time.
      if (gameTime - lastBlinkTime > 300) {
         blinkOn = !blinkOn;
         lastBlinkTime = gameTime;
      }
   }

   private static void saveOptions() {
      saveRecord("ropt", options);
   }

   private static void updateLoadingScreen(int phase, int progress) {
      if (!initialized) {
         return;
      }

      tickClock();
      // During loading the screen is redrawn at most every 400 ms of game time, cycling the
      // loading frame through 1, 2 and 3.
      if (gameTime > slideStartTime + 400) {
         paintLoadingScreen();
         slideStartTime = gameTime;
         if (++loadingFrame > 3) {
            loadingFrame = 1;
         }
      }
   }

   private static void showLoadingBox() {
      showLoadingText = true;
      paintLoadingScreen();
   }

   public final void hideNotify() {
      if (idle && !menuInitialized) {
         // When auto key is on, a visibility change posts the key whose code is dataShorts[34]
         // minus 20, which keyPressed shifts back to dataShorts[34].
         instance.keyPressed(dataShorts[34] - 20);
      }

      stopAllSounds();
      // Sound is paused on every hide; the game itself is paused only when pauseOnHide is set.
      if (!pauseOnHide) {
         return;
      }

      if (gameRunning) {
         leaveGame(true);
      }

      hidden = true;
   }

   public final void showNotify() {
      // Keys held while hidden would never see a release, so queued events and key states are
      // cleared on return.
      resetKeys();
      needsRepaint = true;
      if (idle && !menuInitialized) {
         instance.keyPressed(dataShorts[34] - 20);
      }

      hidden = false;
   }

   private static byte[] loadRecord(String name) {
      RecordStore store = null;
      byte[] data = null;
      try {
         // Opens without creating, so a missing store gives null; data is always the first record
         // only.
         store = RecordStore.openRecordStore(name, false);
         data = store.getRecord(1);
      } catch (Exception ignored) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception ignored) {
      }

      return data;
   }

   private static boolean saveRecord(String name, byte[] data) {
      RecordStore store = null;
      boolean saved = true;

      try {
         store = RecordStore.openRecordStore(name, true);
         ByteArrayOutputStream stream;
         (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
         byte[] bytes = stream.toByteArray();
         // The data is always kept as record 1; it is added on first save and overwritten
         // afterwards.
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception failure) {
         // Any failure, including a null data array, reports false; the store is still closed
         // below.
         saved = false;
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception ignored) {
      }

      return saved;
   }

   private static void deleteRecord(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception ignored) {
      }
   }

   private static void closeResource() {
      if (dataStream != null) {
         try {
            dataStream.close();
         } catch (Exception ignored) {
         }

         dataStream = null;
      }
   }

   private static void openResource(String name, long offset) {
      try {
         updateLoadingScreen(4, (int)offset);
         closeResource();
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).toString()));

         // skip may return fewer bytes than asked, so it is repeated until the whole offset is
         // consumed.
         while(offset > 0L) {
            offset -= stream.skip(offset);
         }

         dataStream = stream;
      } catch (Exception ignored) {
      }
   }

   private static void readBytes(int offset, int length, byte[] buffer) throws IOException {
      int read;
      // read may return fewer bytes than requested, so reading loops until length bytes are in.
      for(; length > 0; length -= read) {
         read = dataStream.read(buffer, offset, length);
         offset += read;
      }
   }

   private static void skipBytes(long count) throws IOException {
      for(; count > 0L; count -= dataStream.skip(count)) {
      }
   }

   private static byte[] readBlock(int fileIndex, int offset, int length, byte[] unused) {
      byte[] block = new byte[length];

      try {
         // Resource files are named "b" followed by the file index; on a read error the returned
         // block keeps zeros for the bytes not read.
         openResource((new StringBuffer()).append("b").append(fileIndex).toString(), (long)offset);
         readBytes(0, length, block);
         closeResource();
      } catch (IOException ignored) {
      }

      return block;
   }

   private static void vibrate(int duration) {
      if (options[1] != 0) {
         try {
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, duration);
         } catch (Exception ignored) {
         }
      }
   }

   private static void updateLights() {
      boolean on = lightsEnabled && options[2] != 0;

      try {
         DeviceControl.setLights(0, on ? 100 : 0);
      } catch (Exception ignored) {
      }
   }

   private static void unloadTexts(int group) {
      // Text groups are ranges in strings bounded by consecutive dataShorts entries from 315, so
      // group g covers entries dataShorts[315+g] up to but not including dataShorts[316+g].
      for(int index = dataShorts[group + 315]; index < dataShorts[315 + (group + 1)]; ++index) {
         strings[index] = null;
      }
   }

   private static void loadTexts(int group) {
      // A group counts as loaded when its first string is set; a load that fails partway leaves it
      // looking loaded only if the first string was read.
      if (strings[dataShorts[group + 315]] != null) {
         return;
      }

      try {
         openResource("l", (long)dataInts[group]);

         for(int index = dataShorts[group + 315]; index < dataShorts[315 + (group + 1)]; ++index) {
            strings[index] = dataStream.readUTF();
         }

         closeResource();
      } catch (Exception ignored) {
      }
   }

   // Replaces the first "%1" in the text with the given value.
   private static String replacePlaceholder(String text, String value, int index) {
      // Only the first "%1" is replaced; the index argument does not choose the placeholder.
      String token = (new StringBuffer()).append("%").append(1).toString();
      int position;
      if ((position = text.indexOf(token)) == -1) {
         return text;
      }

      return (new StringBuffer()).append(text.substring(0, position)).append(value).append(text.substring(position + token.length(), text.length())).toString();
   }

   private static void resetKeys() {
      keyQueueLength = 0;

      for(int index = 0; index < 80; ++index) {
         keyStates[index] = false;
      }
   }

   public final void keyPressed(int keyCode) {
      lastKeyTime = (int)System.currentTimeMillis();
      boolean tooHigh;
      boolean tooLow;
      synchronized(keyLock) {
         keyLock.notifyAll();
         // Key codes from -20 to 59 are accepted and stored shifted by 20, so they index the
         // 80-entry key state table as 0 to 79; anything outside is ignored after waking any
         // thread waiting on keyLock.
         tooHigh = keyCode + 20 >= 80;
         tooLow = keyCode < -20;
      }

      if (tooHigh | tooLow) {
         return;
      }

      keyEventPending = true;
      if (keyQueueLength >= 19) {
         resetKeys();
      }

      keyCode += 20;
      keyCodes[keyQueueLength] = keyCode;
      keyPressedFlags[keyQueueLength] = true;
      keyQueueLength++;
   }

   public final void keyReleased(int keyCode) {
      // Same accepted range as keyPressed, -20 to 59; a release is queued with its flag false so
      // the consumer can tell it apart from a press.
      if (keyCode + 20 >= 80 | keyCode < -20) {
         return;
      }

      keyEventPending = true;
      if (keyQueueLength >= 19) {
         resetKeys();
      }

      keyCode += 20;
      keyCodes[keyQueueLength] = keyCode;
      keyPressedFlags[keyQueueLength] = false;
      keyQueueLength++;
   }

    /**
     * Handles the key events queued since the last call: keyQueueLength entries, with keyCodes holding
     * the key code and keyPressedFlags telling press from release. Presses set keyStates for
     * that code and run the action for the current screen; releases clear it. The queue is emptied
     * at the end, so each event is handled only once.
     */
    private static void handleKeys() {
        for (int i = 0; i < keyQueueLength; i++) {
            int keyValue = keyCodes[i];
            if (keyPressedFlags[i]) {
                keyStates[keyValue] = true;
                // While textPagingMask has bit 0 set, the two direction codes (131102 and 131104) are
                // used up here by stepTextLine and skip the rest of the handling for that event.
                if (textPagingMask != 0) {
                    if (textPagingMask == 0) {
                        continue;
                    }
                    boolean consumed;
                    if ((textPagingMask & 1) == 1) {
                        if (keyMatches(keyValue, 131102)) {
                            stepTextLine(4);
                            consumed = true;
                        } else if (keyMatches(keyValue, 131104)) {
                            stepTextLine(2);
                            consumed = true;
                        } else {
                            consumed = false;
                        }
                    } else {
                        consumed = false;
                    }
                    if (consumed) {
                        continue;
                    }
                }
                if (!gameRunning) {
                    // With no soft key, the 262178 and 13 codes are ignored unless bit 0 or bit 1
                    // of menuSoftKeys enables them. While startGame is set, no key does anything
                    // here.
                    if (!startGame && (confirmShown || (menuSoftKeys & 1) != 0 || !keyMatches(keyValue, 262178)) && (confirmShown || (menuSoftKeys & 2) != 0 || !keyMatches(keyValue, 13))) {
                        if (confirmShown) {
                            if (keyMatches(keyValue, 262178)) {
                                handleMenuAction(13, 1);
                            }
                            if (keyMatches(keyValue, 13)) {
                                handleMenuAction(14, 1);
                            }
                            // textScroll is kept in 0..pageCount-1: the upper bound pageCount - 1 is
                            // checked after the increment, and a step past it is clamped back, so it
                            // stays at the clamp value.
                            if (keyMatches(keyValue, 131102) && --textScroll < 0) {
                                textScroll = 0;
                            }
                            if (keyMatches(keyValue, 131104) && ++textScroll >= pageCount - 1) {
                                textScroll = pageCount - 1;
                            }
                        } else if (firstRun) {
                            // The dialog closes only while splashReady is set; the game is then reset
                            // to phase 1 and sub-phase 1, and the held keys are cleared so the
                            // same press does not carry into the new state.
                            if (splashReady && keyMatches(keyValue, 327720)) {
                                firstRun = false;
                                releaseImageGroup(1);
                                unloadTexts(1);
                                openMainMenu();
                                resetKeys();
                            }
                        } else {
                            switch (menuType) {
                                case 0:
                                case 5: {
                                    int step = 0;
                                    if (keyMatches(keyValue, 131102)) {
                                        step = -1;
                                    }
                                    if (keyMatches(keyValue, 131104)) {
                                        step = 1;
                                    }
                                    // Steps through the slots, wrapping at both ends, until one
                                    // whose dataShorts flag at 1028 + slot*4 + 2 is zero. For
                                    // example, with itemCount 3, moving left from slot 0 goes to
                                    // slot 2. If every slot has a non-zero flag, this loop never
                                    // ends.
                                    while (step != 0) {
                                        // Marks a move and records its time in lastBlinkTime for the
                                        // display.
                                        blinkOn = true;
                                        lastBlinkTime = gameTime;
                                        if ((selectedItem += step) < 0) {
                                            selectedItem = itemCount - 1;
                                        }
                                        if (selectedItem >= itemCount) {
                                            selectedItem = 0;
                                        }
                                        if (dataShorts[1028 + ((menuItems[selectedItem] << 2) + 2)] == 0) {
                                            step = 0;
                                        }
                                    }
                                    int item = menuItems[selectedItem];
                                    if (!keyMatches(keyValue, 262178) && !keyMatches(keyValue, 131117) && !keyMatches(keyValue, 131119)) {
                                        break;
                                    }
                                    // Confirm picks menu action 1, and the two extra keys (131117,
                                    // 131119) pick 2 and 3 on the same item.
                                    int keyAction = 1;
                                    if (!keyMatches(keyValue, 262178)) {
                                        if (keyMatches(keyValue, 131117)) {
                                            keyAction = 2;
                                        } else if (keyMatches(keyValue, 131119)) {
                                            keyAction = 3;
                                        }
                                    }
                                    handleMenuAction(item, keyAction);
                                    break;
                                }
                                case 1:
                                case 4:
                                    if (menuType == 4) {
                                        // The action id for the focused cell sits at 921 + base +
                                        // 5, where the base comes from dataShorts at 1012 + cell.
                                        // A value of -1 means the cell has no action.
                                        short action = dataShorts[921 + (dataShorts[1012 + menuStack[menuDepth]] + 5)];
                                        if (keyMatches(keyValue, 262178)) {
                                            openPendingPopup();
                                            if (action != -1) {
                                                handleMenuAction(action, 1);
                                            }
                                        }
                                        continue;
                                    }
                                    break;
                                case 2: {
                                    int menuId = menuStack[menuDepth];
                                    if (messageOpen) {
                                        handleMessageKey(keyValue);
                                    } else {
                                        switch (menuId) {
                                            case 12:
                                                if (keyMatches(keyValue, 13)) {
                                                    popMenu(0, true);
                                                    openPendingPopup();
                                                    resetKeys();
                                                }
                                                // Left and right only switch menus if more than 150
                                                // ms of gameTime have passed since awardSwitchTime,
                                                // which keeps a held key from skipping pages.
                                                if (keyMatches(keyValue, 131076) && gameTime - awardSwitchTime > 150) {
                                                    setAwardPage(awardPage - 1);
                                                }
                                                if (keyMatches(keyValue, 131078) && gameTime - awardSwitchTime > 150) {
                                                    setAwardPage(awardPage + 1);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (!keyMatches(keyValue, 131102) && !keyMatches(keyValue, 131104)) {
                                        continue;
                                    }
                                    blinkOn = true;
                                    lastBlinkTime = gameTime;
                                    continue;
                                }
                                default:
                                    break;
                            }
                            if (keyMatches(keyValue, 13)) {
                                if (menuDepth == 0) {
                                    if (gameLoaded) {
                                        handleMenuAction(10, 1);
                                    } else {
                                        handleMenuAction(5, 1);
                                    }
                                } else {
                                    handleMenuAction(12, 1);
                                }
                            }
                        }
                    }
                } else {
                    // Once accumulating, the first matching key puts back the camera offsets saved
                    // earlier, and it does so only once per save.
                    if (keyMatches(keyValue, 262168) && panning) {
                        offsetX = panStartX;
                        offsetY = panStartY;
                        panning = false;
                    }
                    if (messageOpen) {
                        handleMessageKey(keyValue);
                    } else if (inMenu) {
                        if (currentState != 9 && currentState != 10) {
                            if (currentState == 15) {
                                finishDialog();
                            } else {
                                setScreen(3);
                            }
                        } else {
                            leaveState(5);
                        }
                    } else if (levelPhase != 3 && levelPhase != 4) {
                        if (keyMatches(keyValue, 262168) && levelPhase == 4) {
                            if (tutorialMode == 0) {
                                setLevelPhase(0);
                            } else {
                                setLevelPhase(8);
                            }
                        } else if (levelPhase == 2 && keyMatches(keyValue, 131100)) {
                            setState(15);
                        } else {
                            if (keyMatches(keyValue, 14)) {
                                if (levelPhase == 0) {
                                    setLevelPhase(2);
                                } else if (levelPhase == 1 || levelPhase == 2) {
                                    setLevelPhase(0);
                                }
                            }
                            if (physicsEnabled && keyMatches(keyValue, 131100)) {
                                chooseBuildAction();
                                // A joint (two links) that would take piecesUsed past the pieceLimit cap
                                // is refused: toolbarMode becomes 3.
                                if (piecesUsed + 1 >= pieceLimit && toolbarMode == 0) {
                                    toolbarMode = 3;
                                }
                                if (startSpriteMode == 2) {
                                    setLevelPhase(2);
                                } else if (toolbarMode == 0) {
                                    // toolbarMode 0 adds a new node at the cursor and links it to
                                    // both selected nodes; this uses two units of the budget, so
                                    // it is allowed only while piecesUsed + 1 < pieceLimit. The
                                    // two events fire at the midpoints of the two new edges.
                                    if (nearestNode >= 0 && secondNode >= 0 && piecesUsed + 1 < pieceLimit) {
                                        prevPiecesUsed = piecesUsed;
                                        piecesChangeTime = gameTime;
                                        piecesUsed += 2;
                                        int node = addNode(cursorX, cursorY);
                                        createEdge(nearestNode, node);
                                        createEdge(node, secondNode);
                                        nodes[node].touchTime = gameTime;
                                        triggerEvent(2, nodes[nearestNode].x + nodes[node].x >> 1, nodes[nearestNode].y + nodes[node].y >> 1, false);
                                        triggerEvent(2, nodes[secondNode].x + nodes[node].x >> 1, nodes[secondNode].y + nodes[node].y >> 1, false);
                                        lastBuildTime = gameTime;
                                    }
                                } else if (toolbarMode == 1) {
                                    // toolbarMode 1 joins the two selected nodes directly and uses
                                    // one unit of the budget.
                                    if (nearestNode >= 0 && secondNode >= 0 && piecesUsed < pieceLimit) {
                                        prevPiecesUsed = piecesUsed;
                                        piecesChangeTime = gameTime;
                                        piecesUsed++;
                                        createEdge(nearestNode, secondNode);
                                        nodes[nearestNode].touchTime = gameTime;
                                        nodes[secondNode].touchTime = gameTime;
                                        triggerEvent(2, nodes[nearestNode].x + nodes[secondNode].x >> 1, nodes[nearestNode].y + nodes[secondNode].y >> 1, false);
                                        lastBuildTime = gameTime;
                                    }
                                } else if (toolbarMode == 2) {
                                    // toolbarMode 2 removes an existing edge between the selected
                                    // pair and gives one unit back. Nothing happens when findEdge
                                    // returns a negative value.
                                    int edge;
                                    if ((edge = findEdge(nearestNode, secondNode)) >= 0) {
                                        prevPiecesUsed = piecesUsed;
                                        piecesChangeTime = gameTime;
                                        piecesUsed--;
                                        removeEdge(edge, true);
                                        scheduleScreenEvent(15, 15, 13, 100, 1, 750);
                                        scheduleScreenEvent(17, labelX(pieceLimit - piecesUsed - 1), 13, 100, 1, 750);
                                        triggerEvent(1, nodes[nearestNode].x + nodes[secondNode].x >> 1, nodes[nearestNode].y + nodes[secondNode].y >> 1, false);
                                        lastRemoveTime = gameTime;
                                        vibrate(50);
                                    }
                                } else if (toolbarMode == 3 && toolMarkerMode == 2) {
                                    prevPiecesUsed = -1;
                                    piecesChangeTime = gameTime;
                                }
                            }
                            if (levelPhase == 5 || levelPhase == 6) {
                                boolean levelWon = levelPhase == 5;
                                if (!levelWon && (keyMatches(keyValue, 262168) || keyMatches(keyValue, 13))) {
                                    setState(11);
                                }
                                if (levelWon && (keyMatches(keyValue, 262168) || keyMatches(keyValue, 13))) {
                                    // The cells are indexed as col*9 + row*3 + level, a 3x3x3
                                    // layout, so each coordinate must stay within 0..2.
                                    if (campaignCells[selectedWorld * 3 * 3 + missionRow * 3 + missionColumn].clearAwarded != 0) {
                                        setState(10);
                                    } else {
                                        setState(9);
                                    }
                                }
                            }
                            if (!inMenu && keyMatches(keyValue, 13)) {
                                leaveGame(false);
                                resetKeys();
                            }
                        }
                    } else if (tutorialMode == 0) {
                        setLevelPhase(0);
                    } else {
                        setLevelPhase(8);
                    }
                }
            } else if (keyStates[keyValue]) {
                keyStates[keyValue] = false;
            }
        }
        keyQueueLength = 0;
    }

    // Codes below 65536 are single keys; larger ones hold a count in the high half
    // and an offset into dataShorts in the low half.
    private static boolean isKeyPressed(int code) {
        if (code < 65536) {
            if (code < 80) {
                return keyStates[code];
            }
        } else {
            // Example: the code 0x20010 checks dataShorts[16] and dataShorts[17].
            for (int i2 = 0; i2 < code >> 16; i2++) {
                short j = dataShorts[(code & 0xffff) + i2];
                if (j < 80 && keyStates[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches a key against a code: a single code must be equal, and a group code (count << 16 |
     * offset) matches any of its count entries.
     */
    private static boolean keyMatches(int key, int code) {
        if (code < 65536) {
            if (key == code) {
                return true;
            }
            return false;
        }
        for (int i3 = 0; i3 < code >> 16; i3++) {
            if (dataShorts[(code & 0xffff) + i3] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints at once: paintRequested lets the next paint run, and serviceRepaints blocks until it has
     * finished.
     */
    private void repaintNow() {
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics surface) {
        // The key recorded for the previous frame is cleared on every paint call, including the
        // calls that draw nothing.
        lastFontFrame = -1;

        // prevents repeated calls
        if (!paintRequested) {
            return;
        }
        paintRequested = false;

        DirectUtils.getDirectGraphics(surface);
        graphics = surface;
        screenGraphics = surface;

        if (paintingLoadingScreen) {
            if (showLoadingText) {
                // update the loading animation
                String text = strings[20];
                // Adds one, two or three dots in turn, since loadCount goes up once per frame.
                for (int dots = 0; dots < 1 + loadCount % 3; dots++) {
                    text = new StringBuffer().append(text).append(".").toString();
                }
                loadCount++;

                // The box is sized for the three-dot text, so it keeps the same size while the
                // dots change. It is one quarter wider than the text and two lines high, centred
                // near 64, which is half of a 128-pixel layout.
                int loadingTextWidth = textWidth(0, new StringBuffer().append(strings[20]).append("...").toString());
                int loadingBoxWidth = loadingTextWidth + (loadingTextWidth >> 2);
                int lineHeight = smallBoldFont.getHeight();
                int loadingBoxTop = 64 - (lineHeight >> 1) - lineHeight;
                // A black copy drawn 1 px left and 2 px down gives a drop shadow behind the box.
                graphics.setColor(0);
                graphics.fillRect(64 - (loadingBoxWidth >> 1) - 1, loadingBoxTop + 2, loadingBoxWidth, lineHeight << 1);
                graphics.setColor(4181759);
                graphics.fillRect(64 - (loadingBoxWidth >> 1), loadingBoxTop, loadingBoxWidth, lineHeight << 1);
                graphics.setColor(16777215);
                graphics.drawRect(64 - (loadingBoxWidth >> 1), loadingBoxTop, loadingBoxWidth, lineHeight << 1);
                drawText(0, text, 64 - (textWidth(0, new StringBuffer().append(strings[20]).append("...").toString()) >> 1), 64, 36);
                showLoadingText = false;
            } else {
                drawHeader();
            }
        } else if (!gameRunning) {
            drawScreen();
        } else {
            drawScene();

            if (levelPhase == 8 && tutorialMode == 1 && messageOpen || hintVisible) {
                // World position converted to screen space: offset, scaled by 8 per tile, centred
                // on 64.
                int arrowScreenX = (arrowX + offsetX << 3) / tileWidth + 64;
                int arrowScreenY = (-(arrowY + offsetY) << 3) / tileHeight + 64;
                // Bobbing offset from the sine table. The index wraps at 512, and >> 19 scales the
                // table value by 128 down to a few pixels.
                int bobOffset = 128 * sineTable[gameTime >> 1 & 0x1ff] >> 19;
                boolean pointsDown = arrowMode == 1;
                drawImageFrame(pointsDown ? 94 : 93, arrowScreenX, arrowScreenY + (pointsDown ? -bobOffset : bobOffset), pointsDown ? 33 : 17, 0);
            }

            if (messageOpen) {
                drawMessage();
            }
        }
        // Signals to callers waiting on this paint that the frame has finished.
        paintDone = true;
    }

    private static void paintLoadingScreen() {
        // Runs only when no frame is being drawn, so two redraws never overlap.
        if (!paintDone) {
            return;
        }
        needsRepaint = false;
        paintingLoadingScreen = true;
        instance.repaintNow();
        // Yields until paint sets paintDone. If paint never runs, this loop spins forever.
        while (true) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
            if (paintDone) {
                break;
            }
        }
        // The header frame is drawn only once; paint goes back to the normal screen after this.
        paintingLoadingScreen = false;
        System.gc();
    }

    public GameScreen() {
        // Passing false keeps the regular key events rather than suppressing them.
        super(false);
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // The loop thread is created here but is not started by this constructor.
        gameThread = new Thread(this);
    }

   /**
    * Body of the game thread. Every blocking step re-checks thread for null so that stop() ends
    * the loop within one iteration.
    */
   public final void run() {
      initialized = false;
      paintDone = true;
      textPagingMask = 0;
      setCursor(0, 0);
      scrollPosition = 0;
      textLeft = 0;
      scrollEndTime = 0;
      layoutString = null;
      try {
         // The "i" resource is read in a fixed order: 831 bytes, then 1444 shorts, then 312 ints.
         // The fixed offsets used throughout this class index into these three arrays.
         openResource("i", 0L);
         dataBytes = new byte[831];
         readBytes(0, 831, dataBytes);
         dataShorts = new short[1444];
         for (int i = 0; i < 1444; i++) {
            dataShorts[i] = dataStream.readShort();
         }
         dataInts = new int[312];
         for (int i = 0; i < 312; i++) {
            dataInts[i] = dataStream.readInt();
         }
         closeResource();
      } catch (IOException ex) {}
      // initialized is cleared at the top of run(), so this block runs on every start of the
      // thread, not only the first.
      if (!initialized) {
         timeBase = (int) System.currentTimeMillis();
         gameTime = 0;
         currentTime = 0;
         averageInterval = 0;
         resetTimer();
         // options record: fall back to defaults when missing or malformed
         if ((options = loadRecord("ropt")) == null || options.length != 28) {
            // The defaults set options[0..2] to 1 and options[3] to 0. Every other option byte
            // stays at zero.
            options = new byte[28];
            for (int i = 0; i < 28; i++) {
               options[i] = 0;
            }
            options[0] = 1;
            options[1] = 1;
            options[2] = 1;
            options[3] = 0;
         }
         // options[0] is forced off on every start, and options[3] is moved into savedVolume.
         // Menu command 7 later copies it back and turns options[0] on again.
         options[0] = 0;
         savedVolume = options[3];
         options[3] = 0;
         if (!soundInitialized) {
            musicPlayer = null;
            currentMusic = -1;
            // There is a single sound bank, tracked by soundBankLoaded[0]. Music has three slots
            // in musicData.
            soundBankLoaded = new boolean[1];
            musicData = new byte[3][];
            // sounds has length zero, so a type 2 entry in the bank would fail its index check.
            // The catch below then leaves the bank marked as not loaded.
            soundEffects = new Sound[0];
            currentSound = -1;
            for (int i = 0; i < 1; i++) {
               soundBankLoaded[0] = false;
            }
            soundInitialized = true;
         }
         if (!soundBankLoaded[0]) {
            // dataShorts[864] is the first resource index of the bank and dataShorts[863] is its
            // entry count. The stream is opened at dataInts[first + 3].
            short first = dataShorts[864];
            short count = dataShorts[863];
            int offset = dataInts[first + 3];
            try {
               openResource("s", (long) offset);
               // Entries are read one after another from a single stream. Types other than 1 and 2
               // must still be skipped by their size so that the next entry starts at the right
               // byte.
               for (int res = first; res < first + count; res++) {
                  updateLoadingScreen(3, res);
                  byte type = dataBytes[res + 775];
                  int size = dataInts[res + 115];
                  switch (type) {
                     case 1:
                        {
                           short slot = dataShorts[res + 865];
                           // A slot that is already filled is not read again; its bytes are skipped
                           // so later entries in the same stream start at the right position.
                           if (musicData[slot] == null) {
                              musicData[slot] = new byte[size];
                              readBytes(0, size, musicData[slot]);
                           } else {
                              skipBytes(size);
                           }
                           break;
                        }
                     case 2:
                        {
                           short slot = dataShorts[res + 865];
                           if (soundEffects[slot] == null) {
                              byte[] data = new byte[size];
                              readBytes(0, size, data);
                              soundEffects[slot] = new Sound(data, 1);
                           }
                           break;
                        }
                     default:
                        skipBytes(size);
                        break;
                  }
               }
               soundBankLoaded[0] = true;
            } catch (Exception ex) {}
         }
         resetLayout(true, true);
         firstRun = true;
         pendingMenu = -1;
         splashReady = false;
         menuInitialized = false;
         gameMenu = -1;
         previousMenu = -1;
         confirmShown = false;
         slideInward = false;
         slotsCreated = false;
         missionsLoaded = false;
         menuReady = false;
         // Table 14 must be loaded before setScreen(0) and loadImageGroup(0), which run next.
         sineTable = buildSineTable(14, true);
         tickCount = 0;
         messageOpen = false;
         cacheValid = false;
         keepTextColor = false;
         nearestX = 0;
         nearestY = 1;
         scrollSpeedX = 0;
         scrollSpeedY = 0;
         statsComputed = false;
         options[5] = 1;
         loadedWorld = -1;
         setScreen(0);
         initialized = true;
         loadTexts(0);
         loadImageGroup(0);
         started = true;
      }
      gameLoaded = false;
      gameRunning = false;
      paintingLoadingScreen = false;
      needsRepaint = false;
      pauseOnHide = false;
      hidden = false;
      // openMainMenu() takes the firstRun path at this point and shows confirm item 7 before any
      // menu appears.
      openMainMenu();
      resetKeys();
      while (gameThread != null) {
         idle = false;
         while (hidden) {
            try {
               Thread.sleep(100L);
            } catch (Exception ex) {}
            if (gameThread == null) {
               return;
            }
         }
         tickClock();
         // The backlight is refreshed at most once every 3000 time units.
         if (currentTime - lastLightsUpdate >= 3000L) {
            updateLights();
            lastLightsUpdate = currentTime;
         }
         handleKeys();
         if (gameThread == null) {
            return;
         }
         // Bit 0 of textPagingMask enables paging through text. A page moves by 48 scroll units and
         // is ignored while an animation is running.
         if (textPagingMask != 0 && (textPagingMask & 1) != 0) {
            if (isKeyPressed(131102) && !isScrolling() && (currentLine > 0 || scrollPosition > 0)) {
               scrollText(-frameDelta * 48);
            }
            if (isKeyPressed(131104) && !isScrolling() && currentLine < pageCount - 1) {
               scrollText(frameDelta * 48);
            }
         }
         if (gameRunning) {
            // Leaving a level releases layers, group 7, tiles, objects, level data and effects,
            // then returns to the main menu. The world graphics group stays loaded for the next
            // level.
            if (exitLevel) {
               if (gameThread == null) {
                  return;
               }
               spriteData[0] = null;
               releaseImageGroup(7);
               pathPoints = null;
               releaseResources();
               releaseCache();
               releaseEffects();
               resetTimer();
               gameLoaded = false;
               gameRunning = false;
               needsRepaint = false;
               openMainMenu();
               resetKeys();
            } else {
               needsRepaint = true;
               // While the game is over, or while levelPhase is 4, the game logic is frozen, but
               // objects and the camera still update.
               if (!messageOpen && levelPhase != 4) {
                  updateGame();
               }
               updateObjects();
               if (panning) {
                  // camera pan over 600 time units
                  int panTime = gameTime - panStartTime;
                  // The pan runs from the start position to the end position over 600 time units
                  // and stops once panTime passes 600. For example, panTime 300 gives the
                  // midpoint.
                  offsetX = lerpEased(panStartX, panTargetX, panTime, 600, 0);
                  offsetY = lerpEased(panStartY, panTargetY, panTime, 600, 0);
                  viewTargetX = offsetX;
                  viewTargetY = offsetY;
                  if (panTime > 600) {
                     panning = false;
                  }
               }
               updateCamera();
            }
         } else if (!updateMenu()) {
            if (gameThread == null) {
               return;
            }
            needsRepaint = false;
            gameRunning = true;
            if (!gameLoaded) {
               stopSound(2);
               confirmText = null;
               resetTimer();
               gameLoaded = true;
               loadSpriteSheet(0, 4267);
               loadImageGroup(7);
               // Only one world group is kept loaded at a time. Groups 2 to 6 belong to worlds 0
               // to 4, and the old group is unloaded before the new world loads.
               if (selectedWorld != loadedWorld) {
                  if (loadedWorld >= 0) {
                     switch (loadedWorld) {
                        case 0:
                           releaseImageGroup(2);
                           break;
                        case 1:
                           releaseImageGroup(3);
                           break;
                        case 2:
                           releaseImageGroup(4);
                           break;
                        case 3:
                           releaseImageGroup(5);
                           break;
                        case 4:
                           releaseImageGroup(6);
                           break;
                        default:
                           break;
                     }
                     loadedWorld = -1;
                     tileSpriteBase = -1;
                  }
                  loadWorld(selectedWorld);
               }
               // After the world group: the level's tile cache is drawn from its tiles.
               loadLevel();
               resetLevel();
               exitLevel = false;
               panning = false;
               scrollSpeedY = 0;
               scrollSpeedX = 0;
               scrollTimeAccum = 0;
            } else if (pendingText != null) {
               showText(pendingX, pendingY, pendingText, pendingWidth, pendingHeight, false, pendingWrap);
               textPagingMask = pendingPagingMask;
            }
            resetKeys();
         }
         if (gameThread == null) {
            return;
         }
         playQueuedSounds();
         if (needsRepaint) {
            instance.repaintNow();
            // wait until the frame has been painted, or stop() ends the thread (a destroyed
            // MIDlet's display paints no more)
            do {
               keyEventPending = false;
               try {
                  Thread.yield();
               } catch (Exception ex) {}
            } while ((!paintDone || keyEventPending) && gameThread != null);
            needsRepaint = false;
         } else {
            if (gameThread == null) {
               return;
            }
            try {
               Thread.yield();
            } catch (Exception ex) {}
         }
         // Outside a level, once idle, the loop sleeps on lock for up to 10 seconds. lastKeyTime
         // only changes when the wait is interrupted.
         if (!gameRunning & idle & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
            synchronized (keyLock) {
               try {
                  keyLock.wait(10000L);
               } catch (Exception ex) {
                  lastKeyTime = (int) System.currentTimeMillis();
               }
            }
         }
      }
   }

   /**
    * Clearing thread ends run() at its next check. Options are saved on every stop.
    */
   public static void stop() {
      gameThread = null;
      stopAllSounds();
      saveOptions();
   }

   private static void leaveGame(boolean stopSounds) {
      if (stopSounds) {
         stopAllSounds();
      }
      gameRunning = false;
      openMainMenu();
   }

   /**
    * firstRun sends the player to the startup confirmation instead of a menu. While a game is
    * loaded, a pending game menu takes priority over menu 2.
    */
   private static void openMainMenu() {
      if (firstRun) {
         loadImageGroup(1);
         setScreen(1);
         options[0] = 0;
         confirmAction(7);
         return;
      }
      startGame = false;
      menuDepth = -1;
      if (gameLoaded) {
         if (gameMenu != -1) {
            pushMenu(gameMenu);
            gameMenu = -1;
            return;
         }
         pushMenu(2);
         return;
      }
      setScreen(2);
      // The per-session menu state, including the task slots and the resumed mission, is set up
      // only once.
      if (!menuInitialized && !menuInitialized) {
         exitRequested = false;
         previousMenuId = -1;
         currentMenu = -1;
         menuReady = true;
         if (!slotsCreated) {
            slotsCreated = true;
            taskSlots = new TimedEffect[10];
            for (int i = 0; i < 10; i++) {
               taskSlots[i] = new TimedEffect();
               taskSlots[i].kind = -1;
               taskSlots[i].delay = 0;
               taskSlots[i].soundPriority = 0;
            }
         }
         slideInward = false;
         missionIndex = 0;
         selectedWorld = 0;
         highlightMoved = false;
         resetMenuStack();
         clearMessages();
         tutorialShown = true;
         updateSoftKeys();
         if (options[25] > 0) {
            selectedWorld = options[25] - 1;
         }
         // resume the last saved mission selection
         if (options[27] != 0) {
            selectedWorld = options[25] - 1;
            missionRow = (options[26] - 1) / 3;
            missionColumn = (options[26] - 1) % 3;
            startGame = true;
         }
         menuInitialized = true;
      }
      pushMenu(0);
      if (pendingMenu != -1) {
         pushMenu(pendingMenu);
         pendingMenu = -1;
      }
   }

   /**
    * Returns true while a menu or splash is active, and false once startGame asks the loop to
    * start a level.
    */
   private static boolean updateMenu() {
      if (firstRun) {
         // The object and effect pools are created once, on the first splash frame, and reused
         // afterwards.
         if (!splashReady && !confirmShown) {
            candidateBuffer = new int[80];
            effectPool = new EffectState[250];
            for (int i = 0; i < 250; i++) {
               effectPool[i] = new EffectState();
            }
            timedEvents = new GameEffect[30];
            for (int i = 0; i < 30; i++) {
               timedEvents[i] = new GameEffect();
            }
            effectPoolCount = 0;
            timedEventCount = 0;
            effectTick = 0;
            resetMenuStack();
            clearMessages();
            splashStartTime = gameTime;
            splashReady = true;
         }
         needsRepaint = true;
         return true;
      }
      if (startGame) {
         return false;
      }
      // Moves scrollOffset until selectedItem lies inside the visible window of visibleItems rows.
      while (scrollOffset > selectedItem) {
         scrollOffset--;
      }
      while (scrollOffset + visibleItems <= selectedItem) {
         scrollOffset++;
      }
      layoutMenu();
      handleMenuInput();
      if (highlightMoved) {
         highlightMoved = false;
      }
      // Menu 8 ends the level: it stops the music and sets exitLevel, and the loop then tears the
      // level down.
      if (menuStack[menuDepth] == 8 && !messageOpen) {
         stopMusic();
         exitLevel = true;
         startGame = true;
      }
      needsRepaint = true;
      return true;
   }

   // Returns true when the action may run now, false when a confirmation is shown first.
   private static boolean confirmAction(int item) {
      // Each menu item takes four shorts starting at 1028: type, parameter, visibility, and text
      // id. A parameter of 1 means the item asks for confirmation.
      short needsConfirm = dataShorts[1028 + ((item << 2) + 1)];
      if (!confirmShown && needsConfirm == 1) {
         confirmShown = true;
         confirmItem = item;
         savedPagingMask = textPagingMask;
         // Items 15 and 23 have their own confirmation texts. Other items build their text from
         // texts[5] and the item's own label.
         if ((confirmText = item == 15 && confirmShown ? strings[25] : item == 23 && confirmShown ? strings[26] : null) == null) {
            confirmText = replacePlaceholder(strings[5], strings[dataShorts[1028 + ((item << 2) + 3)]], 1);
         }
         setupTextLayout(3, new StringBuffer().append("\u0016").append(confirmText).toString(), 12, getContentTop(), 104,
               127 - textHeight(3) - getContentTop(), 0, 0, 15, false);
         setTextPaging(-1, false);
         textScroll = 0;
         return false;
      }
      return true;
   }

   private static void handleMenuAction(int item, int action) {
      // Item types: 1 opens a submenu, 2 is a system command, 3 is a game command, 4 toggles an
      // option, and 5 adjusts an option. Action 1 selects, while 2 and 3 step the value up or
      // down.
      short type = dataShorts[1028 + (item << 2)];
      short param = dataShorts[1028 + ((item << 2) + 1)];
      if (type == 1 && action == 1) {
         pushMenu(param);
      }
      // toggle option
      if (type == 4 && action == 1) {
         // Toggles flip between 0 and 1. Option 0 controls sound and stops all sounds when turned
         // off; option 1 vibrates to confirm it is on; option 2 refreshes the backlight.
         options[param] = (byte) (1 - options[param]);
         saveOptions();
         if (param == 0) {
            stopAllSounds();
         }
         if (param == 1 && options[1] != 0) {
            vibrate(200);
         }
         if (param == 2) {
            updateLights();
         }
      }
      // adjustable option
      if (type == 5) {
         if (action == 1) {
            adjustOption(param, 100);
         }
         if (action == 2) {
            adjustOption(param, 1);
         }
         if (action == 3) {
            adjustOption(param, -1);
         }
         if (param == 0 && options[param] == 0) {
            stopAllSounds();
         }
         saveOptions();
      }
      if (type == 2 && action == 1 && confirmAction(item)) {
         int command = item;
         if (item == 10) {
            startGame = true;
         }
         if (command == 5) {
            midlet.destroyApp(false);
         }
         if (command == 12) {
            stopMusic();
            popMenu(0, true);
         }
         // Command 13 runs the saved item with the confirmation already passed, because
         // confirmShown is still true at that moment. Only after that is the confirmation state
         // cleared.
         if (command == 13) {
            handleMenuAction(confirmItem, 1);
            confirmShown = false;
            setTextPaging(savedPagingMask, false);
         }
         if (command == 14) {
            confirmShown = false;
            setTextPaging(savedPagingMask, false);
         }
         if (command == 7) {
            // Restores the volume saved at startup and falls back to 48 when it was 0, then turns
            // sound on.
            options[3] = savedVolume;
            if (options[3] == 0) {
               options[3] = 48;
            }
            options[0] = 1;
            setVolume(options[3]);
         }
      }
      if (type == 3 && action == 1 && confirmAction(item)) {
         int command = item;
         resetKeys();
         if (gameLoaded) {
            int unused = 0;
            unitAnimPaused = false;
         }
         if (command == 24) {
            pushMenu(12);
         }
         if (command == 1) {
            pushMenu(13);
         }
         if (command == 20) {
            // options[12] cycles through 0, 1, 2.
            options[12]++;
            options[12] %= 3;
            saveOptions();
         }
         if (command == 15) {
            leaveLevel();
            releaseCache();
            releaseResources();
            releaseEffects();
            // The following mission of the world's 3x3 grid (the world's graphics stay loaded).
            int mission = (missionRow * 3 + missionColumn + 1) % 9;
            missionRow = mission / 3;
            missionColumn = mission % 3;
            loadLevel();
            saveOptions();
            resetLevel();
            previousMenuId = -1;
            startGame = true;
         }
         if (command == 17) {
            restartLevel(0);
            previousMenuId = -1;
            startGame = true;
         }
         if (command == 18 || command == 19) {
            if (menuStack[menuDepth] == 9) {
               itemPopped = null;
            }
            leaveLevel();
            goalReached = false;
            everyUnitLost = false;
            everyUnitDone = false;
            capturedCount = 0;
            resetObjectives();
            restartLevel(0);
            resetLevel();
            previousMenuId = -1;
            startGame = true;
         }
         if (command == 22 || command == 21) {
            if (menuStack[menuDepth] == 9) {
               itemPopped = null;
            }
            leaveLevel();
            // Leaving while building keeps the structure for the next visit (a run saved it at
            // its start).
            if (levelPhase == 0) {
               saveBuilding();
            }
            // Clearing options[27] stops the next menu setup from resuming this mission.
            options[27] = 0;
            saveOptions();
            exitRequested = true;
            exitLevel = true;
            startGame = true;
         }
         // world selection
         if (command >= 34 && command <= 38) {
            // Commands 34 to 38 select worlds 0 to 4. A locked world 4 shows texts[34]; any other
            // locked world shows texts[33].
            if (!isWorldUnlocked(command - 34)) {
               if (command == 38) {
                  noticeText = strings[34];
                  pushMenu(6);
               } else {
                  noticeText = strings[33];
                  pushMenu(6);
               }
            } else {
               if (command - 34 != selectedWorld) {
                  missionRow = 0;
                  missionColumn = 0;
               }
               selectedWorld = command - 34;
               pushMenu(14);
            }
         }
         // mission selection in a 3x3 grid
         if (command >= 25 && command <= 33) {
            int mission;
            // Commands 25 to 33 map to missions 0 to 8. For example, command 30 gives mission 5,
            // which is row 1, column 2.
            missionRow = (mission = command - 25) / 3;
            missionColumn = mission % 3;
            startGame = true;
         }
         // reset all progress
         if (command == 23) {
            // Loaded building records (5 worlds times 3 times 3, so 45) are written back before
            // the array is released. The final flag is true only for the last entry.
            if (missionsLoaded) {
               int index = 0;
               for (int world = 0; world < 5; world++) {
                  for (int row = 0; row < 3; row++) {
                     for (int column = 0; column < 3; column++) {
                        saveMissionData(world, row, column, campaignCells[index++], world == 4 && row == 2 && column == 2);
                     }
                  }
               }
               missionsLoaded = false;
               for (int i = 0; i < 45; i++) {
                  campaignCells[i] = null;
               }
               campaignCells = null;
               if (missionDefaultsLoaded) {
                  missionDefaults = null;
                  missionDefaultsLoaded = false;
               }
               missionBytes = null;
            }
            // Resets every progress byte in options except the settings in options[0..5] and
            // options[12].
            options[6] = 0;
            options[7] = 0;
            options[8] = 0;
            options[9] = 0;
            options[13] = 0;
            options[14] = 0;
            options[15] = 0;
            options[16] = 0;
            options[17] = 0;
            options[18] = 0;
            options[19] = 0;
            options[20] = 0;
            options[10] = 0;
            options[11] = 0;
            options[21] = 0;
            options[22] = 0;
            options[23] = 0;
            options[24] = 0;
            options[25] = 0;
            options[26] = 0;
            options[27] = 0;
            selectedWorld = 0;
            missionRow = 0;
            missionColumn = 0;
            saveOptions();
            deleteRecord("missiondata");
            for (int world = 0; world < 5; world++) {
               for (int row = 0; row < 3; row++) {
                  for (int column = 0; column < 3; column++) {
                     try {
                        deleteRecord(new StringBuffer().append("tik_building_").append(world).append("").append(row)
                              .append("").append(column).toString());
                     } catch (Exception ex) {}
                  }
               }
            }
            resetMenuStack();
         }
      }
   }

   private static void openMenu() {
      // A menu's layout starts at 921 plus dataShorts[1012 + menuId]. It holds the type, a source
      // or count, and then the item ids from offset 3 onward.
      int menuId = menuStack[menuDepth];
      short menuBase = dataShorts[menuId + 1012];
      menuType = dataShorts[921 + menuBase];
      itemCount = 0;
      scrollOffset = 0;
      resetLayout(true, true);
      setTextPaging(0, false);
      int rowHeight = textHeight(3);
      if (menuType == 5) {
         rowHeight = getRowHeight();
      }
      // The number of visible rows is the space below the header and above the soft key line,
      // divided by the row height. Menus of type 5 use getRowHeight() rows.
      visibleItems = (127 - textHeight(3) - getContentTop()) / rowHeight;
      while (scrollOffset > selectedItem) {
         scrollOffset--;
      }
      while (scrollOffset + visibleItems <= selectedItem) {
         scrollOffset++;
      }
      if (menuType == 5) {
         visibleItems = (127 - textHeight(3) - getContentTop()) / getRowHeight();
      } else {
         visibleItems = (127 - textHeight(3) - getContentTop()) / textHeight(3);
      }
      if (menuType != 0 && menuType != 5) {
         // text pages
         if (menuType == 1 || menuType == 4) {
            String text = "";
            short source = dataShorts[921 + (menuBase + 2)];
            short textId = dataShorts[921 + (menuBase + 3)];
            switch (source) {
               case 1:
                  text = strings[textId];
                  if (menuId == 3) {
                     text = new StringBuffer().append(text).append("\n\n").append(strings[209]).toString();
                  }
                  break;
               case 3:
                  // A textId below 256 with source 3 shows the message set by the world-lock
                  // check.
                  if (textId < 256) {
                     text = noticeText;
                  }
                  break;
               default:
                  break;
            }
            setupTextLayout(3, text, 12, getContentTop(), 104, 127 - textHeight(3) - getContentTop(), 0, 0, 15, false);
            setTextPaging(-1, false);
            itemCount++;
         }
      } else {
         // item lists: skip hidden items and remember the first enabled one
         int firstEnabled = -1;
         for (int slot = 3; slot < dataShorts[921 + (menuBase + 2)] + 3; slot++) {
            short entry;
            // Entries of -1, or with visibility 2, are left out. Only visibility 0 counts as
            // enabled for the first selection.
            if ((entry = dataShorts[921 + (menuBase + slot)]) != -1 && dataShorts[1028 + ((entry << 2) + 2)] != 2) {
               menuItems[itemCount] = entry;
               if (firstEnabled == -1 && dataShorts[1028 + ((entry << 2) + 2)] == 0) {
                  firstEnabled = itemCount;
               }
               itemCount++;
            }
         }
         // If the kept selection points at an item that is not enabled, it moves to the first
         // enabled item.
         if (dataShorts[1028 + ((menuItems[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
            selectedItem = firstEnabled;
         }
      }
      if (menuId == 5) {
         stopMusic();
      }
      // After leaving a level, returning to menu 0 reopens the world menu and the mission menu on
      // top of it.
      if (menuId == 0 && exitRequested) {
         pushMenu(13);
         pushMenu(14);
         exitRequested = false;
      } else {
         if (menuId == 14 || menuId == 11) {
            leaveLevel();
         }
         if (menuId == 14) {
            int mission;
            if ((mission = missionRow * 3 + missionColumn) >= 0 && mission < 9) {
               selectedItem = mission;
            }
         } else if (menuId == 13 && selectedWorld >= 0 && selectedWorld < 5) {
            selectedItem = selectedWorld;
         }
         updateSoftKeys();
         menuScroll = 0;
         if (menuId == 9 || menuId == 10 || menuId == 11) {
            resetLayout(true, false);
         }
         // Returning to menu 13 from menu 2, 9 or 10 skips the background and animation reset.
         if (currentMenu != 2 && currentMenu != 10 && currentMenu != 9 || menuId != 13) {
            if (menuId != 0 && menuId != 13 && menuId != 14) {
               setSlideInward(true);
            } else {
               setSlideInward(false);
            }
            if (menuId == 8) {
               showNotice(strings[70]);
            }
            highlightTime = screenChangeTime = gameTime;
            highlightedItem = -1;
            if (menuId == 0 || menuId == 8) {
               // dataShorts[1122] is changed at runtime: it is set to 0 for menus 0 and 8, and to
               // 2 for menu 2.
               dataShorts[1122] = 0;
            }
            if (menuId == 2) {
               dataShorts[1122] = 2;
            }
            switch (menuId) {
               case 12:
                  awardPage = -1;
                  setAwardPage(0);
                  awardSwitchTime -= 150;
                  break;
               default:
                  break;
            }
            if (!tutorialShown && menuId == 14) {
               tutorialShown = true;
               queueSound(19, 1, true, 131);
            }
            highlightReset = true;
            previousMenuId = currentMenu;
            currentMenu = menuId;
         }
      }
      layoutMenu();
   }
	

	/**
	* Draws the laid-out text labels and inline icons of the text box,
	* clipped to the box and shifted up by the given scroll offset.
	*/
	
	private static void drawLabels(int style, int baseX, int baseY, int scroll)
	{
		if(!textBoxVisible) return;
		
		int color = graphics.getColor();
		
		int originalStyle = style;
		int idx = 0;
		
		int clipLeft = clipX;
		int clipTop = clipY;
		int clipW = clipWidth;
		int clipH = clipHeight;
		
		int clipRight = clipLeft + clipW;
		int clipBottom = clipTop + clipH;
		int topY = baseY - 1;
		
		// The bottom limit keeps the top padding also at the bottom, so text never draws into the
		// lower padding of the box.
		int limitY = topY + boxHeight - ((textOriginY - boxY) << 1) + 2;
		
		int cx0 = ((0 > clipLeft) ? 0 : clipLeft);
		int cy0 = ((topY > clipTop) ? topY : clipTop);
		
		// The clip is narrowed to the box and the 128-pixel screen width; it is restored at the
		// end, so any early return after this point would leak the narrowed clip.
		setClip(cx0, cy0,
		(((128 < clipRight) ? 128 : clipRight) - cx0),
		(((limitY < clipBottom) ? limitY : clipBottom) - cy0) );
		
		while(idx < labelDataLength)
		{
			if(labelData[idx] >= 0)
			{
				int rowOffset = labelData[idx + 3] - scroll;
				
				if(rowOffset > -labelData[idx + 5] && rowOffset <= visibleHeight)
				{
					int rowY = rowOffset + baseY;
					int entryX = baseX + labelData[idx + 2];
					short labelOffset = labelData[idx];
					
					drawText(style, layoutString.substring(labelOffset,
					labelOffset + labelData[idx + 1]), entryX, rowY, 20);
				}
				else
				{
					// Entries are ordered by row, so once an entry lies below the visible area
					// every later one does too and the loop can stop.
					if(rowOffset >= 0) break;
				}
				
				idx += 6;
			} else {
				// negative entries switch the style or the text color
				int flagsValue;
				// Negative entries encode -(value+1). Values below 16383 select a style, where 0
				// restores the caller's style; at 16383 and above they set a color, where 0
				// restores the saved color and anything else gives white.
				if((flagsValue = -labelData[idx]-1) < 16383) {
				style = (flagsValue==0 ? originalStyle : fontForStyle(flagsValue));
				} else {
				flagsValue -= 16383;
				graphics.setColor(flagsValue == 0 ? color : 0xFFFFFF);
				}
				idx++;
			}
    }
		
		for(int row = 0; row < iconDataLength; row += 4)
		{
			int rowPos = iconData[row + 2] - scroll;
			
			if(rowPos >= -iconData[row + 3] && rowPos < visibleHeight) {
				int iconX = baseX + iconData[row + 1];
				short kind = iconData[row];
				int rowY = rowPos + baseY;
				int drawX = iconX;
				short drawKind = kind;
				
				graphics.setColor(0);
				
				if (drawKind == 1) {
					drawImageFrame(95, drawX, rowY, 20, 0);
				} else {
					if (drawKind == 2) {
						drawImageFrame(68, drawX, rowY, 20, 0);
					} else {
						drawImageFrame(0, drawX, rowY, 20, 0);
					}
				}
			} else {
				// Icons are ordered by row as well, so the first one past the visible area ends
				// the loop.
				if(rowPos >= 0) break;
			}
		}
		setClip(clipLeft, clipTop, clipW, clipH);
		
	graphics.setColor(color);
	}
	
	/**
	* Lays out the text for a text box and computes the box's position,
	* size and page count. Bits of align: 4 and 8 place a single page
	* vertically, 1 and 2 place the box horizontally.
	*/
	
	private static void setupTextLayout(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean wrap)
	{
		boolean wrapFlag = wrap;
		
		int innerHeight = height - (padY << 1);
		int innerWidth = width - (padX << 1);
		
		String textValue = text;
		int fontIndex = font;
		
		layoutText(-1, fontIndex, textValue, innerWidth - 2, innerHeight, wrapFlag, true);
		
		if((linesPerPage = innerHeight / textHeight(fontIndex)) < 1) linesPerPage = 1;
		
		pageCount = 1;
		
		// Starts a new page whenever a line would begin at least one visible height below the
		// first line of the current page; currentLine serves as a scratch page start here, from 0,
		// and is reset to 0 at the end.
		currentLine = 0;
		for(int i = 1; i < lineOffsetCount; i++)
		{
			if(lineOffsets[i] - lineOffsets[currentLine] >= visibleHeight)
			{
				currentLine = i - 1;
				pageCount++;
			}
		}
		
		lastLine = scrollStopCount - 1;
		boxX = x + padX;
		boxY = y + padY;
		boxWidth = width - (padX << 1);
		boxHeight = height - (padY << 1);
		textOriginX = boxX;
		textOriginY = boxY;
		
		int contentHeight;
		// Text shorter than the box is centred vertically; for example, content 20 in a box of 40
		// moves the origin down by 10.
		if((contentHeight = layoutHeight) < boxHeight)
		{
			textOriginY += (boxHeight - contentHeight) >> 1;
		}
		
		if(align != 0)
		{
			// The vertical alignment bits only take effect when everything fits on one page.
			if(pageCount == 1)
			{
				int spareH = height - (padY << 1) - contentHeight;
				
				if((align & 4) != 0 && (align & 8) != 0)
				{
					boxY += (spareH >> 1);
					boxHeight -= spareH;
				}
				else if((align & 4) != 0)
				{
					boxY = textOriginY = boxY + boxHeight - contentHeight;
					boxHeight = contentHeight;
				}
				else if((align & 8) != 0)
				{
					textOriginY = boxY;
					boxHeight = contentHeight;
				}
			}
			
			int spareW = width - (padX << 1) - layoutWidth;
			
			if((align & 1) != 0 && (align & 2) != 0)
			{
				boxX += (spareW >> 1);
				boxWidth -= spareW;
			}
			else if((align & 1) != 0)
			{
				boxX += (spareW >> 1);
				boxWidth -= (spareW >> 1);
			}
			else if((align & 2) != 0)
			{
				boxWidth -= spareW >> 1;
			}
		}
		
		// The box was worked out without padding; adding the padding back here keeps boxX and boxY
		// on the outer corner.
		boxX -= padX;
		boxY -= padY;
		boxWidth += padX << 1;
		boxHeight += padY << 1;
		boxFont = font;
		currentLine = 0;
  }
	
	/**
	* Scrolls the text box: key 2 moves to the next line, key 4 back to the
	* start of the current line or to the previous line.
	*/
	
	private static boolean stepTextLine(int key)
	{
		// Scroll positions carry 10 fraction bits, so a nonzero low part means the box is between
		// lines; key 4 then first snaps back to the current line.
		if(key == 4 && ((scrollPosition & 1023) != 0 && !isScrolling()))
			scrollBy(250, -(scrollPosition - (lineOffsets[currentLine] << 10)));
		else {
			if(key == 2) {
				if(++currentLine > lastLine)
				{
					currentLine = lastLine;
					return false;
				}
			}
			else {
				if(key == 4 && --currentLine < 0)
				{
				currentLine = 0;
				return false;
				}
			}
			// The scroll distance is given in the same 10-bit fixed point as scrollPosition.
			scrollBy(250, (lineOffsets[currentLine] << 10) - scrollPosition);
		}
		return true;
	}
	
	/**
	* Moves the text box so that its text origin lands on the given point.
	*/
	
	private static void moveTextBox(int newX, int newY)
	{
		int dx = newX - textOriginX;
		int dy = newY - textOriginY;
		
		textOriginX = newX;
		textOriginY = newY;
		
		boxX += dx;
		boxY += dy;
	}
	
	/**
	* Loads the sprite data from resource "k0" once; the parameters are not used.
	*/
	
	private static void loadSpriteSheet(int sheet, int flags)
	{
		try
		{
			if(spriteData == null)
				spriteData = new short[1][];
			
			// The data is loaded only once; if the read fails, the catch leaves a partly filled
			// array, so later calls do not retry.
			if(spriteData[0] != null) return;
			
			spriteData[0] = new short[4268];
			
			openResource("k" + 0, 0L);
			
			// Reads 4267 values; the last element of the 4268-entry array stays 0.
			for(int i = 0; i < 4267; i++)
			{
				spriteData[0][i] = dataStream.readShort();
			}
			
			closeResource();
		}
		catch(Exception ex) {}
	}
	
	/**
	* Draws a sprite frame from the data loaded with loadSpriteSheet(),
	* blending between two key frames by blend / 65536.
	*/
	
	private static void drawSpriteFrame(int frameIndex, int offsetA, int offsetB, int blend, int originX, int originY, int reserved, int mode)
	{
		int tmp;
		
		// The frame is always blended from the nearer key frame, so blend stays in 0..32767 and
		// the products below stay inside int range.
		if(blend > 32767)
		{
			final int levelIndex = offsetA;
			tmp = levelIndex;
			offsetA = offsetB;
			offsetB = tmp;
			blend = 65536 - blend;
		}
		
		final short[] frames = spriteData[0];
		int pos = frames[1];
		int keyFrameCount = frames[pos++];
		int baseX;
		int baseY;
		int x0;
		
		baseX = originX - (mode != 4 ? (int)frames[pos] : (frames[pos + 2] - frames[pos]));
		baseY = originY - frames[pos + 1];
		
		// Skips the whole frame when its bounding box lies fully outside the 128 by 128 screen.
		if(!(baseX >= 128 || baseY >= 128 || baseX + frames[pos + 2] <= 0 || baseY + frames[pos + 3] <= 0))
		{
			pos += 4;
			
			for(int partHeader; (partHeader = frames[pos++]) != 0;)
			{
				// Each set bit marks a value that changes between key frames and is read at
				// offsetA and offsetB; a clear bit marks one shared constant.
				int bits = ((keyFrameCount > 1) ? frames[pos++] : 0);
				
				for(int k = 0; k < (partHeader & 255); k++)
				{
					if((bits & 1) == 0)
					{
						blendState[k] =
						blendState[k + 4] = frames[pos++];
					} else {
						blendState[k] = frames[pos + offsetA];
						blendState[k + 4] = frames[pos + offsetB];
						pos += keyFrameCount;
					}
					bits >>= 1;
				}
				
				// blend two RGB565 colors and widen them to RGB888
				final int c2 = blendState[2];
				final int c6 = blendState[6];
				// Each channel is mixed in 16.16 fixed point and the 5-bit or 6-bit value is
				// widened by multiplying by 33 or 65, so full intensity 31 or 63 maps near 255
				// rather than 248 or 252.
				final int red = ((c2 & 0xF800) * (65536 - blend) + (c6 & 0xF800) * blend >>> 13) * 33 & 0xFF0000;
				final int green = ((c2 & 0x7E0) * (65536 - blend) + (c6 & 0x7E0) * blend >>> 17) * 65 & 0xFF00;
				final int blue = ((c2 & 0x1F) * (65536 - blend) + (c6 & 0x1F) * blend) * 33 >>> 18 & 0xFF;
			  // Keeping only the top nibble of each channel and adding it back shifted down gives
			  // each channel the form 0xNN; for example 0xA0 becomes 0xAA.
			  final int packed = (red | green | blue) & 0xF0F0F0;
				graphics.setColor(packed + (packed >> 4));
				
				if((partHeader & 0x4000) != 16384)
				{
					final boolean flipped = (partHeader & 0x8000) == 0x8000;
					final int command = partHeader & 0x3FFF;
					
					for(int c = 0; c < 4; ++c)
					{
						int delta = blendState[c + 4] - blendState[c];
						
						blendState[c + 4] = blendState[c];
						
						// Rounds by adding half of 65536 before the shift; the old value is kept
						// in the upper half of blendState so the unblended copy stays available.
						blendState[c] += delta * blend + 32768 >> 16;
					}
					
					if(flipped)
					{
						if(command >> 8 == 0)
						{
							int tile = blendState[6];
							int imageId = tile >> 3;
							int transform = tile & 7;
							
							if(activeEntityIndex >= 0 && units[activeEntityIndex].loaded)
							{
								if(imageId >= 432 && imageId <= 435) imageId += 8;
								if(imageId >= 436 && imageId <= 439) imageId += 4;
							}
							
							blendState[6] = imageId << 3 | transform;
						}
					}
					
					x0 = blendState[0];
					final int y0 = blendState[1];
					
					if(mode == 4)
					{
						switch(command >> 8)
						{
							case 0:
							if(blendState[6] == -1) continue;
							int size = getImageWidth(blendState[6] >> 3);
							
							// Mask 0xCA selects transforms 1, 3, 6 and 7, where the sprite is
							// drawn turned by a quarter, so its height is the horizontal size to
							// mirror around.
							if((1 << (blendState[6] & 7) & 0xCA) != 0) size =
							getImageHeight(blendState[6] >> 3);
							
							x0 = -x0 - (size & 1);
							// Flips the mirror bit of the transform so that the sprite stays
							// mirrored correctly after x0 is negated.
							blendState[6] ^= ((blendState[6] - 1 & 2) == 0) ? 7 : 4;
							break;
							
							case 1:
							x0 = -x0;
							break;
						}
						
						int frameRef = 0;
						int sheet = frameRef >>> 15;
					  x0 += spriteData[sheet][3 + spriteData[sheet][(frameRef & 0x7FFF) + 1]];
					}
					
					int drawX = x0 + baseX;
					int drawY = y0 + baseY;
					
					switch(command >> 8)
					{
						case 0:
						if(blendState[6] != -1) drawImageFrame((blendState[6] >> 3), drawX, drawY, 3, blendState[6] & 7);
						break;
						
						case 1:
						if(markerIndex != -1)
						{
							sinCos[markerIndex << 1] = drawX;
							sinCos[((markerIndex << 1)+1)] = drawY;
						}
						break;
						
						default:
						break;
					}
				}
			}
		}
	}
	
	/**
	* Returns the index of a character in the given font's character list,
	* or 0 if the font does not contain it.
	*/
	
	private static int findGlyphIndex(int font, char ch)
	{
		// dataShorts[55 + font - 3] and the next entry give the start and end of this font's
		// character list, so font is expected to be 3 or higher.
		for(int idx = 0; idx < dataShorts[55 + (font + 1 - 3)] - dataShorts[55 + (font - 3)]; idx++)
		{
			if(dataShorts[57 + (dataShorts[55 + (font - 3)] + idx)] == ch) return idx;
		}
		return 0;
	}
	
	/**
	* Takes the glyphs for each character in a given string and draws those
	* glyphs on the screen.
	*/
	
	private static void drawGlyphs(int font, String text, int x, int y)
	{
		for(int k = 0; k < text.length(); k++)
		{
			int glyph = findGlyphIndex(font, text.charAt(k));
			
			short entry;
			// An entry of 0 means no sprite for this glyph, but the pen still moves forward by the
			// glyph's advance.
			if((entry = dataShorts[1186 + (dataShorts[1184 + (font - 3)] + glyph)]) > 0)
			drawImageFrame(entry - 1, x + dataBytes[258 + (dataShorts[51 + (font - 3)] + glyph)],
			y + dataBytes[516 + (dataShorts[53 + (font - 3)] + glyph)], 20, 0);
			
			x += dataBytes[0 + (dataShorts[49 + (font - 3)] + glyph)];
		}
	}
	
	private static int abs(int value)
	{
		if(value < 0) return -value;
		
		return value;
	}
	
	private static int nextAbsRandom()
	{
		if(random == null) random = new Random();
		
		return abs(random.nextInt());
	}
	
	/**
	* Builds a 512-entry sine table scaled to 16384, starting at index 128.
	*/
	
	private static short[] buildSineTable(int unused, boolean flag)
	{
		final short[] table = new short[512];
		
		// Produces values with the recurrence s(n+1) = 2cos(d)·s(n) - s(n-1) in 2.30 fixed point,
		// so the cosine of the first quarter ends up at indices 128..255 and the other quarters
		// follow by symmetry.
		long p0 = 1 << 30;
		long p1 = 1073660973;
		
		table[128] = (short)(p0 >> 16);
		table[128 + 1] = (short)(1073676289 >> 16);
		
		for(int n = 2; n < 128; n++)
		{
			long next = ((p1 * 2147321946) >> 30) - p0;
			table[n + 128 & 511] = (short)(next >> 16);
			p0 = p1;
			p1 = next;
		}
		
		for(int n = 127; n >= 0; n--)
		{
			table[(384 - n) & 511] = (short)(-table[(128 + n) & 511]);
		}
		
		for(int n = 255; n > 0; n--)
		{
			table[(128 + n + 256 & 511)] = (short)(-table[(128 + n) & 511]);
		}
		
		return table;
	}
	
	private static int nextRandom(int seed)
	{
		// Multiplies by 16807 and folds in shifted products of the seed's remainders by 31, 19 and
		// 7; the same seed always gives the same value.
		return (int)((seed * 16807L & Integer.MAX_VALUE) ^
		(((seed % 31) * 16807L & Integer.MAX_VALUE) >> 8) ^
		(((seed % 19) * 16807L & Integer.MAX_VALUE) >> 16) ^
		(((seed % 7) * 16807L & Integer.MAX_VALUE) >> 24));
	}
	
	private static int cubicInterpolate(int t, int p0, int p1, int p2, int p3)
	{
		// t runs from 0 to 1024 for one segment; t2 and t3 are kept in the same 1024 scale.
		final int t2 = (t * t) >> 10;
		final int t3 = (t2 * t) >> 10;
		return p1 + ((((p2 - p0) * t + (((p0 << 1) - p1 * 5 + (p2 << 2) - p3) * t2)
		+ ((p1 * 3 - p0 - p2 * 3 + p3) * t3)) >> 11));
	}
	
	private static int approxDistance(int dx, int dy)
	{
		if(dx < 0) dx = -dx;
		if(dy < 0) dy = -dy;
		
		int small, big;
		if(dx < dy)
		{
			small = dx;
			big = dy;
		}
		else
		{
			small = dy;
			big = dx;
		}
		
		// Approximates the distance without a square root, using weights near 0.43 and 0.98 in
		// 1/1024 units; when the two sides are close, a further 40/1024 of big is taken off.
		int dist = small * 441 + big * 1007;
		
		// The correction applies only when big is less than 16 times small.
		if(big < (small << 4))
			dist -= (big << 5) + (big << 3);
		
		return dist >> 10;
	}
	
	private static int lerp(int from, int to, int t, int duration)
	{	
		if(t < 0) return from;
		if(t > duration) return to;
		
		return (from * (duration - t) + to * t) / duration;
	}
	
	private static int lerpEased(int from, int to, int t, int duration, int ease)
	{
		if(t < 0) return from;
		if(t > duration) return to;
		
		int curve = -ease << 16;
		int slope = ((curve - 65536) / duration);
		int offset = 131072 - curve;
		
		return (from * (duration - ((t * (slope * t + offset)) >> 16))
		+ to * ((t * (slope * t + offset)) >> 16)) / duration;
	}
	
	private static int sqrt(int value)
	{
		int r = (value + 1) >> 1;
		
		for(int prev = 1; r - prev > 1 || prev - r > 1; r = (r + value / prev) >> 1)
			prev = r;
		
		// Newton's step can stop one too high, so this steps down until r*r is no more than value.
		for(; r*r > value; r--);
		
		return r;
	}
	
	private static int isqrtFixed(int value)
	{
		int root = 0;
		int shift = 0;
		
		// Each halving of the root takes a quarter of the value, so the result loses its low bits
		// for large inputs.
		while(value >= 32768) {
			value = value >> 2;
			shift++;
		}
		
		for(int bit = 15; bit >= 0; bit--) {
			int cand;
			if((cand = (root | (1 << bit))) * cand <= value) {
				root |= cand;
			}
		}
		
		return (root << shift);
	}
	
	/**
	* Returns the squared distance from a point to a segment and stores the
	* nearest point of the segment in nearestX and nearestY.
	*/
	
	private static int distanceToSegment(int px, int py, int ax, int ay, int bx, int by)
	{
		// Coordinates are reduced by 32 before squaring to keep the products inside int range; the
		// result shifted by 10 undoes the squared scale.
		final int x1 = ax >> 5;
		final int y1 = ay >> 5;
		final int x2 = bx >> 5;
		final int y2 = by >> 5;
		
		final int dx = x2 - x1;
		final int dy = y2 - y1;
		final int px0 = px >> 5;
		final int py0 = py >> 5;
		
		final int rx = px0 - x1;
		final int ry = py0 - y1;
		
		int dot;
		
		if((dot = rx * dx + ry * dy) < 0)
		{
			nearestX = x1 << 5;
			nearestY = y1 << 5;
			return (rx * rx + ry * ry) >> 10;
		}
		
		final int len2 = dx * dx + dy * dy;
		
		// A zero-length segment, or a point past the far end, is measured to the end point.
		if(dot <= len2 && len2 != 0)
		{
			final int t = (dot << 5) / len2;
			final int ox = rx - ((t * dx) >> 5);
			final int oy = ry - ((t * dy) >> 5);
			nearestX = (px0 - ox) << 5;
			nearestY = (py0 - oy) << 5;
			return (ox*ox + oy*oy) >> 10;
		}
		else
		{
			final int ex = px0 - x2;
			final int ey = py0 - y2;
			nearestX = x2 << 5;
			nearestY = y2 << 5;
			return (ex*ex + ey*ey) >> 10;
		}
	}
	
	private static int computeAngle(int dx, int dy)
	{
		if(dx == 0)
		{
			if(dy > 0)
				return 256;
			else
				return 0;
		}
		
		int ang;
		
		if(dx < 0)
		{
			// Builds an octant-based angle from the ratio of dx and dy on a 512-step circle; the
			// switch below bends it towards an even angle spacing.
			ang = (dy < 0)
				? 511 - (dx << 7) / (dx + dy)
				: 511 - (dx - dy - dy << 7) / (dx - dy);
		}
		else
		{
			ang = (dy < 0)
				? (dx << 7) / (dx - dy)
				: (dx + dy + dy << 7) / (dx + dy);
		}
		
		int ang_d = (ang & 127) >> 2;
		int result;
		
		switch(ang_d >> 3)
		{
			case 0:
				result = ang - ang_d;
				break;
			case 1:
				result = ang + (ang_d - 16);
				break;
			case 2:
				result = ang + (ang_d - 16);
				break;
			default:
				result = ang - (ang_d - 32);
				break;
		}
		
		return result & 511;
	}
	
	private static int adjustAngle(int angle, int unused, int dx, int dy)
	{
		int baseAngle = computeAngle(dx, dy);
		
		int diff = angle - baseAngle;
		int absDiff1 = diff < 0 ? -diff : diff;
		// The difference is also checked one full turn away, so wrapping past 0 takes the shorter
		// way.
		int diff2 = diff < 0 ? diff + 512 : diff - 512;
		int absDiff2 = diff2 < 0 ? -diff2 : diff2;
		
		int signed = (absDiff1 < absDiff2) ? diff : diff2;
		int minDiff = (absDiff1 < absDiff2) ? absDiff1 : absDiff2;
		
		// Angles closer than 96 steps to the direction of (dx, dy) are pushed out to exactly 96 on
		// the same side; 512 steps make a full circle.
		if(minDiff < 96)
		{
			if(signed > 0)
				angle = (baseAngle + 96) & 511;
			else
				angle = (baseAngle - 96 + 512) & 511;
		}
		
		return angle;
	}
	
	/**
	* Draws a sprite and 20 short animated overlays at pseudo-random
	* positions over it, timed by gameTime.
	*/
	
	private static void drawBadge(int kind, int x, int y, int seed)
	{
		drawImageFrame(kind, x, y, 3, 0);
		
		final int cw = getImageWidth(kind);
		final int ch = getImageHeight(kind);
		
		for(int n = 0; n < 20; n++)
		{
			// Each overlay gets a fixed period of 12000 to 19999 and its own phase from the seed,
			// and is shown only during the first 500 time units of each period.
			final int period = 12000 + (int)(nextRandom(101 + n * 715517 + seed * 2008) % 8000);
			final int phase = (int)(nextRandom(715517 + n * 101 + seed * 2008) % 20000);
			
			final int dx = (int)(nextRandom(123 + n * 123 + seed * 2008) % cw) - (cw >> 1);
			final int dy = (int)(nextRandom(231 + n * 231 + seed * 2008) % ch) - (ch >> 1);
			int pos;
			
			if((pos = (gameTime + phase) %
			period) < 500)
			{
				int frame;
				
				// Frame goes 0, 1, 2 and back down to 1 and 0 across the 500-unit window.
				if((frame = pos * 5 / 500) > 1) frame = 2 - (frame - 2);
				
				drawImageFrame((kind == 50 ? 78 : 75) + frame, x + dx, y + dy, 3, 0);
			}
		}
	}
	
	private static void fillGradient(int topColor, int bottomColor, int spare3, int spare4, int spare5, int spare6)
	{
		int rA = topColor & 0xFF0000;
		int gA = (topColor & 0xFF00) << 8;
		int bA = (topColor & 0xFF) << 16;
		
		int rB = bottomColor & 0xFF0000;
		int gB = (bottomColor & 0xFF00) << 8;
		int bB = (bottomColor & 0xFF) << 16;
		
		// Channels are kept shifted into the upper 16 bits so that a 128-step gradient keeps its
		// fractional steps.
		int dr = (rB - rA) / 128;
		int dg = (gB - gA) / 128;
		int db = (bB - bA) / 128;
		
		for(int row = 0; row < 128; row++)
		{
			if(row >= 0 && row < 128)
			{
				graphics.setColor((gA >> 8) & 0x00FF00 | (rA) & 0xFF0000 | (bA >> 16));
				
				int xEnd = 128;
				int yRow = row;
				int xStart = 0;
				
				if(xEnd < xStart)
				{
					int swap = xStart;
					xStart = xEnd;
					xEnd = swap;
				}
				
				graphics.fillRect(xStart, yRow, xEnd - xStart, 1);
			}
			
			rA += dr;
			gA += dg;
			bA += db;
		}
	}
	
	/**
	* Draws text whose characters move one after another from the start
	* position to the end position as time runs.
	*/
	
	private static void drawTextAligned(int style, int fromX, int fromY, int toX, int toY, String text, int time, int align)
	{
		final int length = text.length();
		
		if((align & 4) == 0)
		{
			final int width = textWidth(3, text);
			
			if((align & 1) != 0)
			{
				fromX -= width >> 1;
				toX -= width >> 1;
			}
			else if((align & 8) != 0)
			{
				fromX -= width;
				toX -= width;
			}
		}
		
		if((align & 2) != 0)
		{
			final int fontHeight = textHeight(3);
			fromY += fontHeight >> 1;
			toY += fontHeight >> 1;
			
			final int flagsCopy = align & ~2;
			// Vertical centring is handled by moving down half a font height and then switching to
			// the 0x20 anchor flag.
			align = flagsCopy | 0x20;
		}
		
		final int flagsBase = 4 | (align & 0x30);
		
		final int startX = fromX;
		final int endX = toX;
		
		// Each character starts 128 time units after the one before it and moves for 1024, so once
		// the last one has arrived the whole string is drawn at once.
		if(time >= 1024 + ((length) << 7)) {
			drawText(3, text, toX, toY, flagsBase);
			return;
		}
		
		for(int index = 0; index < length; index++)
		{
			final int width = textWidth(3, text.substring(0, index));
			drawText(3, text.substring(index, index + 1),
			lerpEased(startX + width, endX + width, time - (index << 7),
			1024, 1),
			lerpEased(fromY, toY, time - (index << 7), 1024, 1), flagsBase);
		}
	}

private static void drawFrame(int left, int top, int right, int bottom)
   {
       // Edges are clipped to stay 8 pixels inside each corner, so the 16 pixel tiles cannot
       // overdraw the corner pieces drawn afterwards.
       setClip(left + 8, top, right - left - 16, bottom - top);
       for(int i1 = left + 8; i1 < right - 8; i1 += 16)
       {
           drawImageFrame(91, i1, top, 20, 0);
           drawImageFrame(91, i1, bottom, 36, 0);
       }

       setClip(left, top + 8, right - left, bottom - top - 16);
       for(int j1 = top + 8; j1 < bottom - 8; j1 += 16)
       {
           drawImageFrame(92, left, j1, 20, 0);
           drawImageFrame(92, right, j1, 24, 0);
       }

       setClip(left, top, right - left, bottom - top);
       drawImageFrame(89, left, top, 20, 0);
       drawImageFrame(90, right, top, 24, 0);
       drawImageFrame(87, left, bottom, 36, 0);
       drawImageFrame(88, right, bottom, 40, 0);
       // Reset the clip to the full 128x128 screen for later drawing.
       setClip(0, 0, 128, 128);
   }

    private static void drawThickLine(int x1, int y1, int x2, int y2, int thickness, 
            boolean outlined)
    {
        int j1 = 0xffffff;
        boolean flag3 = outlined;
        int i2 = y2;
        int j2 = x2;
        int k2 = y1;
        int l2 = x1;
        // thickness is the line thickness. Offsets 0..thickness-2 draw the body, and offset thickness-1 draws an
        // optional white outline on each side.
        thickness--;
        // When the line is mostly vertical, the copies are offset horizontally; otherwise they are
        // offset vertically, so the stroke keeps its full width.
        if(abs(k2 - i2) > abs(l2 - j2))
        {
            for(int j3 = 0; j3 < thickness; j3++)
            {
                graphics.drawLine(l2 + j3, k2, j2 + j3, i2);
                graphics.drawLine(l2 - j3, k2, j2 - j3, i2);
            }

            graphics.drawLine(l2, k2, j2, i2);
            if(flag3)
            {
                graphics.setColor(j1);
                graphics.drawLine(l2 + thickness, k2, j2 + thickness, i2);
                graphics.drawLine(l2 - thickness, k2, j2 - thickness, i2);
            }
        } else
        {
            for(int k3 = 0; k3 < thickness; k3++)
            {
                graphics.drawLine(l2, k2 + k3, j2, i2 + k3);
                graphics.drawLine(l2, k2 - k3, j2, i2 - k3);
            }

            graphics.drawLine(l2, k2, j2, i2);
            if(flag3)
            {
                graphics.setColor(j1);
                graphics.drawLine(l2, k2 + thickness, j2, i2 + thickness);
                graphics.drawLine(l2, k2 - thickness, j2, i2 - thickness);
            }
        }
    }

       private static void setSlideInward(boolean flag1)
       {
           if(slideInward != flag1)
           {
               slideInward = flag1;
               // The timer restarts only when the direction actually changes, so calling this
               // every frame does not stall the slide.
               slideStartTime = gameTime;
           }
       }

       private static void drawSlideMenu()
       {
           int i = gameTime - slideStartTime;
           if(!started)
               return;
           int j;
           if(slideInward)
           {
               j = lerpEased(-20, 0, i, 600, 0);
           } else
           {
               // Once slid outward for more than 600 ms, the frame is fully off screen and is
               // skipped.
               if(i > 600)
                   return;
               j = lerpEased(0, -20, i, 600, 0);
           }
           setClip(0, 0, 64, 128);
           for(int k = 43; k < 64; k += 14)
           {
               drawImageFrame(97, k, j, 20, 0);
               drawImageFrame(97, k, 128 - j, 36, 5);
           }

           setClip(64, 0, 64, 128);
           for(int l = 43; l < 64; l += 14)
           {
               drawImageFrame(97, 128 - l, j, 24, 4);
               drawImageFrame(97, 128 - l, 128 - j, 40, 2);
           }

           setClip(0, 0, 128, 128);
           drawImageFrame(98, 0, j, 20, 0);
           drawImageFrame(98, 128, j, 24, 4);
           drawImageFrame(98, 0, 128 - j, 36, 5);
           drawImageFrame(98, 128, 128 - j, 40, 2);
           drawImageFrame(99, 0, j, 20, 0);
           drawImageFrame(99, 128, j, 24, 4);
       }

       private static void drawHeader() {
         if(!gameLoaded)
         {
             fillGradient(1748734, 13106175, 0, 0, 128, 128);
             // tintLevel is restored immediately, so it ends the block unchanged.
             int savedTint = tintLevel;
             tintLevel = 1536;
             tintLevel = savedTint;
         } else
         {
             drawBackgroundTiles(0, 0, 128, 128);
         }
         String s1 = "";
         int i = 1024;
         int j;
         if(started)
         {
             s1 = strings[20];
             i = 3;
             // The text is centred on x=64 before the dots are appended, so the growing dots do
             // not shift the label sideways.
             j = 64 - textWidth(3, s1) / 2;
         } else
         {
             j = 64 - textWidth(1024, "...") / 2;
         }
         for(int k = 0; k < loadingFrame; k++)
             s1 = s1 + ".";

         graphics.setColor(0xffffff);
         outlineColor = 0;
         drawText(i, s1, j, 64, 20 + 16);
       }

       private static void drawItemLabel(int i, int j) {
         // Each entry takes 4 shorts starting at offset 1028: [0] is the type, [1] the event slot,
         // and [3] the string index.
         String s1 = strings[dataShorts[1028 + (j * 4 + 3)]];
         if(dataShorts[1028 + j * 4] == 5){
           short skills = dataShorts[1028 + (j * 4 + 1)];
           if(skills == 0){
               // An entry value of 0 falls back to event slot 3.
               skills = 3;
           }
           s1 = s1 + " : ";
           int k = textWidth(3, s1);
           drawText(3, s1, (64 - (k + 16) / 2), i, 20);
           textHeight(3);
           // The stored count is divided by 8 inside drawProgressBar, so values 0..63 fill 0..7 of
           // its 8 segments.
           drawProgressBar(64-(k+16)/2+k, i, options[skills]);
           int l1 = textWidth(3, strings[dataShorts[1028 + (j * 4 + 3)]] +" : ");
           char c = menuItems[selectedItem] == j ? '\004' : '\0';
           // arrow offset: slides in when the item is selected, out otherwise, with a small wobble
           int j1;
           if(c != 0)
           {
               int k1 = gameTime - highlightTime;
               // Selected: the arrows slide in from 32 to 4 pixels over 350 ms. The sine term,
               // shifted right by 12, adds a small wobble driven by elapsed time, and the table
               // index is masked to 0..511. sliderSelectedTime keeps being refreshed so the slide-out
               // starts from the moment of deselection.
               j1 = lerpEased(32, 4, k1, 350, 0) + (sineTable[(k1 + 256 >> 1) & 0x1ff] >> 12);
               sliderSelectedTime = gameTime;
           } else
           {
               int l2 = gameTime - sliderSelectedTime;
               j1 = lerpEased(4, 32, l2, 350, 0) + (sineTable[l2 >> 1 & 0x1ff] >> 12);
           }
           // Move the arrows out to half the label width plus the 16 pixels reserved for the
           // progress bar, so they bracket the whole row.
           j1 = (l1 + 16 >> 1) + j1;
           drawImageFrame(1, 64 - j1, i, 24, 0);
           drawImageFrame(2, 64 + j1, i, 20, 0);
           return;
         }
         if(menuStack[menuDepth] == 13)
         {
             outlineColor = 0;
             // Item 34 is always enabled. Any other item is enabled only when stage (j - 34) is
             // unlocked.
             if(j == 34 || isWorldUnlocked(j - 34))
             {
                 keepTextColor = true;
                 graphics.setColor(16298506);
                 drawText(1024, s1, 64, i, 17);
                 keepTextColor = false;
             } else
             {
                 keepTextColor = true;
                 graphics.setColor(11184810);
                 drawText(1024, s1, 64, i, 17);
                 keepTextColor = false;
             }
             return;
         }
         if(menuStack[menuDepth] != 14)
         {
             short itemType = dataShorts[1028 + (j * 4)];
             if(itemType == 4)
             {
                 s1 = s1 + " : ";
                 if(options[dataShorts[1028 + (j * 4 + 1)]] == 1)
                      s1 = s1 + strings[11];
                      else
                      s1 = s1 + strings[12];
             }
             drawText(3, s1, 64, i, 17);
         } else
         {
             // Building items start at entry 25. Each building column holds 9 cells, so the cell
             // index is col*9 + (j-25).
             Cell cell = campaignCells[selectedWorld * 9 + (j - 25)];
             outlineColor = 0;
             // Colour priority: the bonus target met (only when event 11 is set) comes first, then
             // the normal target met, then unlocked, then locked.
             if(options[11] != 0  && cell.stars >= cell.starsNeeded)
             {
                 keepTextColor = true;
                 graphics.setColor(2155520);
                 drawText(1024, s1, 64, i, 17);
                 keepTextColor = false;
             } else
             if(cell.unlocked && cell.bestScore >= cell.goal)
             {
                 keepTextColor = true;
                 graphics.setColor(16298506);
                 drawText(1024, s1, 64, i, 17);
                 keepTextColor = false;
             } else
             if(cell.unlocked)
             {
                 keepTextColor = true;
                 graphics.setColor(0xffffff);
                 drawText(1024, s1, 64, i, 17);
                 keepTextColor = false;
             } else
             {
                 keepTextColor = true;
                 graphics.setColor(6670847);
                 drawText(1024, s1, 64, i, 17);
                 keepTextColor = false;
             }
         }
    }

    /**
     * The parameters are ignored, and j is reused as the loop variable. The 32 pixel grid starts
     * at -16 so that tiles cover the whole 128x128 screen.
     */
    private static void drawBackgroundTiles(int i, int j, int k, int l)
    {
        for(j = -16; j < 128; j += 32)
        {
            for(int j1 = -16; j1 < 128; j1 += 32)
                drawImageFrame(44, j1, j, 20, 0);
        }
    }

    private static void drawProgressBar(int x, int y, int value)
    {
        // Each segment stands for 8 units of value, and the bar is always 8 segments wide at 2 pixel
        // spacing: for example value=40 gives 5 full tiles and 3 empty ones. A value of 64 or more draws
        // no empty tiles at all.
        value /= 8;
        for(int l = 0; l < value; l++)
            drawImageFrame(6, x + (l << 1), y, 20, 0);

        for(int k1 = value; k1 < 8; k1++)
            drawImageFrame(5, x + (k1 << 1), y, 20, 0);
    }

    private static int getRowHeight()
    {
        if(menuStack[menuDepth] == 13 || menuStack[menuDepth] == 14)
            return textHeight(0) + 2;
        else
            return textHeight(3) + 2;
    }

       private static void drawSelectedItem()
       {
           int i = menuStack[menuDepth];
           slideToScreen(i);
           if(i == 11)
           {
               int j = dialogHeaderY + (dialogHeaderHeight >> 4);
               if(!confirmShown)
               {
                   if(boxY + boxHeight < dialogTop + 7)
                       drawLabels(boxFont, textOriginX, textOriginY, scrollPosition >> 10);
                   drawText(3, strings[dialogHeadlineIndex], dialogLabelX + (dialogInnerWidth >> 1), j, 17);
               }
           }
       }

       private static void drawBlankScreen()
       {
           fillGradient(1748734, 13106175, 0, 0, 128, 128);
           if(!exitRequested)
               return;
       }

       private static void drawScreen()
       {
           int i = menuStack[menuDepth];
           needsRepaint = false;
           // In menu mode 2, only the message overlay is drawn, except on screen 8.
           if(menuType == 2 && i != 8)
           {
               if(i == 12)
                   runAwardScreen();
               if(messageOpen)
                   drawMessage();
               return;
           }
           if(i == 11)
               drawDialogScreen();
           else
           if(i == 15)
               drawMenu();
           else
           if(i == 0 || i == 8)
               fillGradient(1748734, 13106175, 0, 0, 128, 128);
           else
           if(i == 9 || i == 10)
               runResultScreen();
           else
           if(!gameLoaded)
               drawBlankScreen();
           else
               drawBackgroundTiles(0, 0, 128, 128);
           if(!confirmShown && (menuType == 0 || menuType == 5))
           {
               if(highlightReset)
               {
                   highlightTopTo = selectedRowY - 1;
                   highlightBottomTo = selectedRowY + getRowHeight() + 1;
                   // A fresh highlight starts collapsed at the vertical midpoint of the target
                   // row, with zero width, and grows outward in 150 ms.
                   highlightBottomFrom = highlightTopFrom = highlightTopTo + highlightBottomTo >> 1;
                   highlightTime = gameTime;
                   highlightedItem = menuItems[selectedItem];
                   highlightReset = false;
                   highlightWidthTo = getItemWidth() >> 1;
                   highlightWidthFrom = 0;
               }
               int j = lerpEased(highlightTopFrom, highlightTopTo, gameTime - highlightTime, 150, 1);
               int i1 = lerpEased(highlightBottomFrom, highlightBottomTo, gameTime - highlightTime, 150, 1);
               int l1 = lerpEased(highlightWidthFrom, highlightWidthTo, gameTime - highlightTime, 150, 3);
               int k2;
               // selection moved: restart the animation from the current box
               if((k2 = menuItems[selectedItem]) != highlightedItem)
               {
                   highlightTime = gameTime;
                   highlightedItem = k2;
                   highlightTopFrom = j;
                   highlightBottomFrom = i1;
                   highlightTopTo = selectedRowY - 1;
                   highlightBottomTo = selectedRowY + getRowHeight() + 1;
                   highlightWidthFrom = l1;
                   highlightWidthTo = getItemWidth() >> 1;
                   highlightMoved = true;
               }
               graphics.setColor(4663322);
               graphics.fillRect(64 - l1, j, l1 << 1, i1 - j + 1);
               int i3 = 64 - l1;
               int k3 = i1;
               int i4 = 64 + l1;
               int k4 = j;
               int i2 = i3;

               // Normalise the corners so left <= right and top <= bottom, then grow the box by
               // one pixel on every side so the border tiles sit just outside the filled area.
               if(i3 > i4)
               {
                   k2 = i2;
                   i2 = i4;
                   i4 = k2;
               }
               if(k4 > k3)
               {
                   k2 = k4;
                   k4 = k3;
                   k3 = k2;
               }
               i2--;
               k4--;
               i4++;
               k3++;
               // Edge tiles are placed every 5 pixels and stop 6 pixels short of each corner,
               // leaving room for the corner tiles drawn last.
               for(k2 = i2 + 6; k2 < i4 - 6; k2 += 5)
               {
                   drawImageFrame(46, k2, k4, 20, 2);
                   drawImageFrame(46, k2, k3, 36, 0);
               }

               for(k2 = k4 + 6; k2 < k3 - 6; k2 += 5)
               {
                   drawImageFrame(46, i2, k2, 20, 1);
                   drawImageFrame(46, i4, k2, 24, 3);
               }

               // Half the box width or height minus the 6 pixel corner margin; the centre
               // decorations are drawn only when this is positive, working outward from the centre
               // in 10 pixel steps so both sides stay symmetric.
               int l2 = (i4 - i2 >> 1) - 6;
               int j3 = (k3 - k4 >> 1) - 6;
               if(l2 > 0)
               {
                   drawImageFrame(47, i4 + i2 >> 1, k4, 17, 2);
                   drawImageFrame(47, i4 + i2 >> 1, k3, 33, 0);
                   int centerX = i4 + i2 >> 1;
                   for(k2 = 10; k2 < l2; k2 += 10)
                   {
                       drawImageFrame(47, centerX + k2, k4, 20, 2);
                       drawImageFrame(47, centerX + k2, k3, 36, 0);
                       drawImageFrame(47, centerX - k2, k4, 24, 2);
                       drawImageFrame(47, centerX - k2, k3, 40, 0);
                   }

               }
               if(j3 > 0)
               {
                   drawImageFrame(47, i2, k4 + k3 >> 1, 6, 1);
                   drawImageFrame(47, i4, k4 + k3 >> 1, 10, 3);
                   int centerY = k3 + k4 >> 1;
                   for(k2 = 10; k2 < j3; k2 += 10)
                   {
                       drawImageFrame(47, i2, centerY + k2, 20, 1);
                       drawImageFrame(47, i2, centerY - k2, 36, 1);
                       drawImageFrame(47, i4, centerY + k2, 24, 3);
                       drawImageFrame(47, i4, centerY - k2, 40, 3);
                   }

               }
               // Corners go last so they cover the ends of the edge runs.
               drawImageFrame(45, i4, k3, 40, 0);
               drawImageFrame(45, i4, k4, 24, 3);
               drawImageFrame(45, i2, k4, 20, 2);
               drawImageFrame(45, i2, k3, 36, 1);
               // the rows over the selection box
               for(k2 = scrollOffset; k2 < itemCount && k2 < scrollOffset + visibleItems; k2++)
                   drawItemLabel(selectedRowY + (k2 - selectedItem) * (menuType == 5 ? getRowHeight() : textHeight(3)), menuItems[k2]);
           }
           // a question or a text page shows its laid-out text
           if(confirmShown || menuType == 1 || menuType == 4)
               drawLabels(boxFont, textOriginX, textOriginY, scrollPosition >> 10);
           if(messageOpen && menuStack[menuDepth] != 2)
               drawMessage();
           if(i != 9 && i != 10)
           {
               drawSlideMenu();
               drawSelectedItem();
           }
           // a text page's scroll arrows and its back soft key, as on the award pages
           if(!confirmShown && menuType == 1)
           {
               drawScrollArrows(currentLine > 0 || scrollPosition > 0, currentLine < pageCount - 1);
               drawSoftkeys(-1, 7);
           }
       }

    private static int getContentTop()
    {
        int menuId = menuStack[menuDepth];
        if(confirmShown)
            return 4;
        switch(menuId)
        {
        case 0: // '\0'
        case 8: // '\b'
            return 40;

        case 2:
        {
            // Centre five rows vertically around y=64, but never start higher than y=17, which
            // leaves room for the title.
            int j = 64 - (getRowHeight() * 5 >> 1);
            if(j > 17)
                return j;
            else
                return 17;
        }

        case 9: // '\t'
        case 10: // '\n'
            return 75;

        case 11:
            if(boxY + boxHeight < dialogTop + 7)
                return dialogTop;
            else
                return boxY;

        case 15: // '\017'
            // Centre four rows around y=64, then shift down by a quarter of a row.
            return 64 - (getRowHeight() << 2 >> 1) + (getRowHeight() >> 2);

        default:
            return 12 + textHeight(3);
        }
    }

    private static int getItemWidth()
    {
        int j = menuItems[selectedItem];
        int itemBase = j << 2;
        short optionIndex = dataShorts[1028 + (itemBase + 1)];
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(strings[dataShorts[1028 + (itemBase + 3)]]);
        if(dataShorts[1028 + (itemBase + 0)] == 4)
        {   stringbuffer.append(" : ");
            if(options[optionIndex] != 0)
                stringbuffer.append(strings[11]);
            else
                stringbuffer.append(strings[12]);
            j = textWidth(3, stringbuffer.toString());
        }
        else if(dataShorts[1028 + (itemBase + 0)] == 5)
        {   stringbuffer.append(" : ");
            // label, arrow space and a progress bar sized from an odd half font height
            j = textWidth(3, stringbuffer.toString()) + 16 + 2 + 2;
            // Progress-bar allowance: half the font height, rounded up to an odd number and
            // doubled. For example, a font height of 12 gives 6, then 7, then 14 pixels.
            int i = textHeight(3) >> 1;
            if((i & 1) == 0)
                i++;
            j += i * 2;
        }
        else
            j = textWidth(3, stringbuffer.toString());
        j += 16;
        return j;
    }

       private static void computeStats()
       {
           if(statsComputed)
               return;
           statsComputed = true;
           groupCompleted = new boolean[5];
           unlockedCount = 0;
           // This covers 5 groups of 9 cells, 45 in all. The results are cached until
           // statsComputed is cleared.
           for(int i = 0; i < 45; i++)
               if(campaignCells[i].unlocked)
                   unlockedCount++;

           groupCompleted[0] = true;
           for(int j = 1; j < 5; j++)
           {
               int k = 0;
               for(int l = 0; l < 9; l++)
                   if(campaignCells[j * 9 + l].bestScore >= campaignCells[j * 9 + l].goal)
                       k++;

               // A group counts as complete when at least 3 of its 9 cells reach their target.
               // Group 0 is always complete.
               groupCompleted[j] = k >= 3;
           }

           // The last group also needs at least 36 of the 45 cells unlocked, regardless of its
           // scores.
           if(unlockedCount < 36)
           {
               groupCompleted[4] = false;
               return;
           }
           groupCompleted[4] = true;
       }

       private static void drawPanelSlide(int i, int j, boolean flag1)
       {
           if(i == 0 && exitRequested)
           {
               // When sliding out, the progress is reversed so the same ease runs backwards.
               j = flag1 ? 1024 - j : j;
               drawImageFrame(0, 64, lerpEased(-40, 1, j, 1024, 1), 17, 0);
               return;
           }
           if(i == 13)
           {
               j = j * 3 >> 1;
               if(!flag1)
                   drawTextAligned(3, 64, -5, 64, 16, strings[71], j, 17 + 16);
               else
                   drawText(3, strings[71], 64, lerpEased(-5, 16, 1024 - j, 1024, 1), 17 + 16);
               return;
           }

           String s;
           int i1 = 16;
           if(i == 14)
               s = strings[75 + selectedWorld];
           else
           if(i == 2)
           {
               s = strings[18];
               i1 = 17;
           } else
           if(i == 9 || i == 10)
           {
               s = strings[92];
               i1 += 6;
           } else
           if(i == 1)
           {
               s = strings[13];
               i1 = 17;
           } else
           if(i == 3)
           {
               s = strings[212];
               i1 = 17;
           } else
           if(i == 4)
           {
               s = strings[115];
               i1 = 17;
           } else
           if(i == 15)
           {
               s = strings[18];
               i1 = 17;
           } else
           if(i == 12)
           {
               s = strings[74];
               i1 = 17;
           } else
           {
               s = "";
           }
           j = j * 3 >> 1;
           graphics.setColor(0xffffff);
           outlineColor = 0;
           // The title never settles above y=22.
           if(i1 - 22 < 0)
               i1 = 22;
           if(flag1)
               drawText(3, s, 64, lerpEased(-5, i1, 1024 - j, 1024, 1), 17 + 16);
           else
               drawTextAligned(3, 64, -5, 64, i1, s, j, 17 + 16);
       }

       private static void slideToScreen(int i)
       {
           if(confirmShown)
               return;
           int j = gameTime - screenChangeTime;
           // The outgoing panel slides out ahead of the incoming one; the incoming progress is
           // delayed by 750 units. Background-tiled transitions from screen 0 or 14 skip the
           // outgoing slide, except when the target is 13.
           if(previousMenuId != i && (!gameLoaded || i == 13 || previousMenuId != 0 && previousMenuId != 14))
               drawPanelSlide(previousMenuId, j * 3, true);
           drawPanelSlide(i, j * 3 - 750, false);
       }

       private static void setScreen(int i)
       {
           // Only a change of state has an effect, so repeat calls each frame do not restart the
           // screen or replay the sound.
           if(i == panelState)
               return;
           panelState = i;
           if(i == 3)
           {
               gameMenu = queuedScreen;
               leaveGame(false);
               slotsCreated = true;
               if(queuedScreen == 11){
                   queueSound(27, 1000, false, 130);
               }
           }
       }

    private static void layoutDialog()
    {
        dialogWidth = 96;
        dialogHeight = 18 * dialogLineCount + 2;
        dialogLeft = 64 - (dialogWidth >> 1);
        dialogTop = 64 - (dialogHeight >> 1);
        dialogHeaderHeight = 0;
        dialogHeaderHeight += 23;
        dialogHeaderHeight += 27;
        dialogInnerWidth = dialogWidth;
        dialogLabelX = dialogLeft;
        // The header is 50 pixels tall, and the box is pushed down by half of it. If three rows
        // would overrun the bottom text line, the box is raised by 6 pixels.
        dialogTop += dialogHeaderHeight >> 1;
        int j = 3;
        if(dialogTop + j * getRowHeight() > 127 - textHeight(3))
            dialogTop -= 6;
        dialogHeaderY = dialogTop - dialogHeaderHeight - 15;
        // The body is clamped to the top of the screen.
        if(dialogHeaderY < 0)
            dialogHeaderY = 0;
        int titleTop = dialogHeaderY + 15;
        setupTextLayout(0x8001, strings[dialogDescriptionIndex], dialogLabelX, titleTop, dialogInnerWidth, (dialogHeaderY + dialogHeaderHeight) - titleTop, 1, 1, 12, true);
    }

    private static void drawDialogScreen()
    {
        // Re-layout happens once, on the frame where the dialog closes.
        if(!confirmShown && wasDialogOpen)
            layoutDialog();
        drawBackgroundTiles(0, 0, 128, 128);
        setScreen(3);
        drawImageFrame(95, 64, boxY + boxHeight + dialogTop >> 1, 3, 0);
        wasDialogOpen = confirmShown;
    }

    private static void openPendingPopup()
    {
        if(popupPending)
        {
            popupPending = false;
            inMenu = false;
            pauseOnHide = true;
            gameMenu = 15;
            leaveGame(false);
        }
    }
    private static void drawMenu() {

      if(!inMenu)
        drawScene();
      int elapsed = gameTime - menuOpenTime;
      // The pending menu switch waits until 150 ms after the menu opened.
      if(elapsed > 150)
          openPendingPopup();
      int contentHeight;
      int centreY;
      if(confirmShown)
      {
          contentHeight = boxHeight;
          centreY = getContentTop() + (127 - textHeight(3)) >> 1;
      } else
      {
          if(menuType == 0 || menuType == 5)
          {
              int rowHeight = textHeight(3);
              if(menuType == 5)
                  rowHeight = getRowHeight();
              contentHeight = itemCount * rowHeight;
              // Cap the panel so it stays above the bottom text line.
              if(contentHeight > 127 - textHeight(3) - getContentTop())
                  contentHeight = (127 - textHeight(3)) - getContentTop();
          } else
          {
              contentHeight = 0;
          }
          centreY = getContentTop() + (contentHeight >> 1);
      }

      int l;
      int bottom;
      int fullWidth = 106;
      int l1 = textWidth(0x8001, strings[55]);
      // The panel width is the smaller of 106 and the width of string 55. An open dialog forces a
      // width of 108.
      if(fullWidth > l1)
          fullWidth = l1;

      if(confirmShown)
          fullWidth = 108;

      l = contentHeight + textHeight(3);
      // the panel grows open from its centre
      int openWidth = lerpEased(0, fullWidth, elapsed, 250, 1);
      // The width opens over 250 ms and the height over 300 ms, so the panel widens slightly
      // before it finishes growing tall.
      int openHeight = lerpEased(0, l, elapsed, 300, 1);
      l = 64 - (openWidth >> 1);
      l1 = 64 + (openWidth >> 1);
      int top = centreY - (openHeight >> 1);
      bottom = centreY + (openHeight >> 1);

          // Clip the fill to the growing panel, plus 3 pixels for the frame's bottom edge, so the
          // 28 pixel fill tiles do not spill outside it.
          setClip(l, top, openWidth, openHeight + 3);
          for(int k2 = top; k2 < bottom+3; k2 += 28)
          for(int l2 = l; l2 < l1; l2 += 28){
              drawImageFrame(96, l2, k2, 20, 0);
          }
          setClip(0, 0, 128, 128);

       drawFrame(l, top, l + openWidth, top+openHeight+3);
  }

    // Switches the stage result sequence to a new phase and runs its one-time effects.
    private static void setResultPhase(int newPhase) {
        if (newPhase != resultPhase) {
            Cell cell;
            // Cells are stored world by world, nine per world in a 3x3 grid, so the index is
            // world*9 + row*3 + col. Both completion flags are read before this call changes any
            // cell state, so they describe the cell as it was when the phase began.
            int rewardComplete = (cell = campaignCells[selectedWorld * 3 * 3 + missionRow * 3 + missionColumn]).bestScore >= cell.goal ? 1 : 0;
            int starsComplete = capturedCount >= cell.goal && options[11] != 0 && cell.stars >= cell.starsNeeded ? 1 : 0;
            if (newPhase == 5) {
                if (options[11] != 0 && cell.stars >= cell.starsNeeded && cell.masteryAwarded == 0) {
                    if (cell.stars == 1) {
                        showMessage(strings[48], 710);
                    } else {
                        showMessage(replacePlaceholder(strings[47], new StringBuffer().append("").append(cell.stars).toString(), 1), 710);
                    }
                } else if (options[11] != 0 && cell.masteryAwarded == 0) {
                    if (capturedCount >= cell.goal) {
                        if (cell.starsNeeded > 1) {
                            showMessage(replacePlaceholder(strings[49], new StringBuffer().append("").append(cell.starsNeeded).toString(), 1), 710);
                        } else {
                            showMessage(strings[50], 95);
                        }
                    } else {
                        showMessage(replacePlaceholder(strings[51], new StringBuffer().append("").append(cell.starsNeeded).toString(), 1), 710);
                    }
                } else if (cell.bestScore < cell.goal) {
                    if (options[14] == 0) {
                        options[14] = 1;
                        saveOptions();
                        showMessage(strings[44], 710);
                    }
                } else if (options[15] == 0) {
                    options[15] = 1;
                    saveOptions();
                    showMessage(strings[45], 710);
                }
            }
            if (newPhase == 1) {
                int screen;
                previousMenu = screen = currentState;
                freezeUnitAnimations(false);
                int wasMastered = options[11] != 0 ? 1 : 0;
                int masteredCells;
                if (options[11] == 0) {
                    masteredCells = 0;
                } else {
                    int count = 0;
                    for (int idx = 0; idx < 45; idx++) {
                        if (campaignCells[idx].stars >= campaignCells[idx].starsNeeded) {
                            count++;
                        }
                    }
                    masteredCells = count;
                }
                // There are 45 cells in all, five worlds of nine. Each one-time flag is saved as
                // soon as it is set, so the message is not shown again after a restart.
                if (masteredCells >= 45 && options[24] == 0) {
                    options[24] = 1;
                    saveOptions();
                    showNotice(strings[67]);
                } else if (countClearedCells() >= 45 && (options[11] == 0 || options[23] == 0)) {
                    options[23] = 1;
                    options[11] = 1;
                    saveOptions();
                    for (int idx = 0; idx < 45; idx++) {
                        if (campaignCells[idx].stars >= campaignCells[idx].starsNeeded) {
                            campaignCells[idx].masteryAwarded = 2;
                        }
                    }
                    String text = new StringBuffer().append(strings[46]).append("\n\n").append(strings[66]).toString();
                    if (options[22] == 0) {
                        text = new StringBuffer().append(strings[65]).append("\n\n").append(text).toString();
                        options[22] = 1;
                        saveOptions();
                    }
                    noticeText = text;
                    pushMenu(6);
                } else if (countUnlockedCells() >= 45 && options[22] == 0) {
                    options[22] = 1;
                    saveOptions();
                    noticeText = strings[65];
                    pushMenu(6);
                }
                int collected = 0;
                for (int idx = 0; idx < levelItemCount; idx++) {
                    if (levelItems[idx].collected) {
                        collected++;
                    }
                }
                int unlockedInWorld = countUnlockedInWorld(selectedWorld);
                int clearedInWorld = countClearedInWorld(selectedWorld);
                int hintShown = 0;
                // Thirty-six unlocked cells equals the first four worlds. The same count unlocks
                // world 4 in isWorldUnlocked.
                if (options[19] == 0 && countUnlockedCells() == 36) {
                    options[19] = 1;
                    saveOptions();
                    noticeText = strings[40];
                    pushMenu(6);
                    hintShown = 1;
                }
                if (collected >= 5 && wasMastered == 0) {
                    if (options[13] == 0) {
                        options[13] = 1;
                        saveOptions();
                        noticeText = strings[82];
                        pushMenu(6);
                    }
                    if (selectedWorld < 3 && clearedInWorld == 3 && hintShown == 0) {
                        noticeText = replacePlaceholder(strings[38], strings[76 + selectedWorld], 1);
                        pushMenu(6);
                    }
                    if (clearedInWorld == 9 && countClearedCells() < 45) {
                        noticeText = strings[42];
                        pushMenu(6);
                    }
                    if (selectedWorld < 3 && unlockedInWorld == 9 && clearedInWorld < 3) {
                        noticeText = strings[39];
                        pushMenu(6);
                    }
                }
                resultDone = true;
                if (rewardAnimStart == -1) {
                    rewardAnimStart = gameTime;
                }
                if (cell.wonOnce == 0) {
                    cell.wonOnce = 1;
                }
                if (rewardComplete != 0 && cell.clearAwarded == 0) {
                    cell.clearAwarded = 1;
                }
                if (starsComplete != 0 && cell.masteryAwarded == 0) {
                    cell.masteryAwarded = 1;
                }
                saveMissionData(selectedWorld, missionRow, missionColumn, cell, true);
            }
            // For phase 1 this runs after the block above has already set clearAwarded and
            // wonOnce, so these checks see the updated cell.
            if (newPhase == 1 || newPhase == 5) {
                // The fanfare only plays when coming from phases 0, 2 or 4, which means phase 3
                // has not already played it for this cell.
                if (rewardComplete != 0 && cell.clearAwarded == 0 && (resultPhase == 0 || resultPhase == 2 || resultPhase == 4)) {
                    playSound(45, 130, 1);
                }
                if (rewardComplete == 0 && cell.wonOnce == 0 && resultPhase == 0) {
                    playSound(44, 130, 1);
                }
            }
            if (newPhase == 2 && cell.wonOnce == 0) {
                playSound(44, 130, 1);
                triggerScreenEvent(2, 64, 33);
            }
            if (newPhase == 3) {
                rewardAnimStart = gameTime;
                if (rewardComplete != 0 && cell.clearAwarded == 0 || starsComplete != 0 && cell.masteryAwarded == 0) {
                    playSound(45, 130, 1);
                    triggerScreenEvent(14, 64, 33);
                }
            }
            if (newPhase == 4) {
                int collected = 0;
                for (int idx = 0; idx < levelItemCount; idx++) {
                    if (levelItems[idx].collected) {
                        collected++;
                    }
                }
                // Uses the same centring as the item row in runResultScreen, so the particles land on the
                // drawn items, one every 200 ms.
                int itemX = 64 - (12 * levelItemCount >> 1);
                int delay = 1;
                for (int idx = 0; idx < collected; idx++) {
                    scheduleScreenEvent(14, itemX, 46, 100, 1, delay);
                    itemX += 12;
                    delay += 200;
                }
            }
            // The phase is assigned only at the end, so every check above that reads resultPhase
            // sees the phase being left, not the one being entered.
            resultPhase = newPhase;
            resultPhaseStart = gameTime;
        }
    }

    // Stage result screen: advances the phases and draws badge, items and caption.
    private static void runResultScreen() {
        int phaseTime = gameTime - resultPhaseStart;
        // Entities update in fixed 50 ms steps whatever the frame time. A 120 ms frame runs two
        // updates and carries 20 ms over to the next frame.
        tickAccumulator += frameDelta;
        while (tickAccumulator >= 50) {
            updateEntities();
            tickAccumulator -= 50;
        }
        Cell cell = campaignCells[selectedWorld * 3 * 3 + missionRow * 3 + missionColumn];
        // The checks run from the last phase back to the first, so each frame moves at most one
        // step along the 0, 2, 4, 3, 5, 1 sequence. A phase that has just been entered is not
        // tested again in the same frame.
        if (resultPhase == 5 && !messageOpen) {
            setResultPhase(1);
        }
        // Phase 3 is cut short once the cell is cleared and options[11] is off, so the message
        // in phase 5 follows right away.
        if (resultPhase == 3 && (phaseTime > 3500 || options[11] == 0 && cell.clearAwarded != 0)) {
            setResultPhase(5);
        }
        if (resultPhase == 4 && phaseTime > 1000) {
            setResultPhase(3);
        }
        if (resultPhase == 2 && (phaseTime > 500 || cell.wonOnce != 0)) {
            setResultPhase(4);
        }
        if (resultPhase == 0 && phaseTime > 500) {
            setResultPhase(2);
        }
        drawBackgroundTiles(0, 0, 128, 128);
        drawSlideMenu();
        Cell currentCell;
        int rewardComplete = (currentCell = campaignCells[selectedWorld * 3 * 3 + missionRow * 3 + missionColumn]).bestScore >= levelItemCount ? 1 : 0;
        int starsComplete = options[11] != 0 && capturedCount >= levelItemCount && currentCell.stars >= currentCell.starsNeeded ? 1 : 0;
        int showMedal = 0;
        int badgeSprite = 51;
        if (resultPhase != 0) {
            if (resultPhase != 2 && resultPhase != 4 && rewardComplete != 0 || currentCell.clearAwarded != 0) {
                badgeSprite = 50;
            }
            if (resultPhase != 2 && resultPhase != 4 && starsComplete != 0 || currentCell.masteryAwarded != 0) {
                showMedal = 1;
            }
            int bounce = 0;
            if (badgeSprite == 51 && resultPhase == 2 && currentCell.wonOnce == 0) {
                // Decaying bounce over 512 ms. The table index equals the elapsed time masked to
                // 0..511, so one 512-entry sine period spans the whole bounce, and the 512-minus-t
                // factor shrinks it to zero.
                bounce = -(gameTime - resultPhaseStart < 512 ? (512 - (gameTime - resultPhaseStart)) * abs(sineTable[256 * (gameTime - resultPhaseStart) >> 8 & 0x1ff]) : 0) >> 17;
            }
            if (badgeSprite == 50 && resultPhase == 3 && currentCell.clearAwarded == 0) {
                bounce = -(gameTime - resultPhaseStart < 512 ? (512 - (gameTime - resultPhaseStart)) * abs(sineTable[256 * (gameTime - resultPhaseStart) >> 8 & 0x1ff]) : 0) >> 17;
            }
            if (showMedal != 0 && resultPhase == 3 && currentCell.masteryAwarded == 0) {
                bounce = -(gameTime - resultPhaseStart < 512 ? (512 - (gameTime - resultPhaseStart)) * abs(sineTable[256 * (gameTime - resultPhaseStart) >> 8 & 0x1ff]) : 0) >> 17;
            }
            drawBadge(badgeSprite, 64, bounce + 33, 0);
            if (showMedal != 0) {
                drawImageFrame(68, 64, bounce + 33 + 9, 3, 0);
            }
        }
        int collected = 0;
        for (int idx = 0; idx < levelItemCount; idx++) {
            if (levelItems[idx].collected) {
                collected++;
            }
        }
        Cell shownCell;
        int allCollected = (shownCell = campaignCells[selectedWorld * 3 * 3 + missionRow * 3 + missionColumn]).bestScore >= levelItemCount ? 1 : 0;
        int elapsed = gameTime - resultPhaseStart;
        int rewardElapsed = rewardAnimStart != -1 ? gameTime - rewardAnimStart : 0;
        // Items are 12 px apart and centred on x=64. With 5 items the first sits at 64 - 30 = 34.
        int itemX = 64 - (12 * levelItemCount >> 1);
        int revealed = elapsed / 200;
        for (int idx = 0; idx < levelItemCount; idx++) {
            drawImageFrame(49, itemX, 46, 20, 0);
            if (resultPhase != 0 && resultPhase != 2 && collected > idx && (revealed >= idx || resultPhase != 4)) {
                int hop = 0;
                if (resultPhase == 4) {
                    int delay;
                    if ((delay = elapsed - idx * 200) > 0 && !itemPopped[idx]) {
                        itemPopped[idx] = true;
                        // Only the last collected item plays the sound, so several items popping
                        // together do not stack the same effect.
                        if (idx >= collected - 1) {
                            playSound(54, 128, 1);
                        }
                    }
                    // Hop over 300 ms. The index step is 2 per ms, so the hop covers 600 table
                    // entries, a little more than one period, while (300 - delay) damps it.
                    hop = -(delay < 300 ? (300 - delay) * sineTable[delay * 512 >> 8 & 0x1ff] : 0) >> 18;
                }
                if (rewardElapsed > 0 && allCollected != 0) {
                    int delay;
                    int clamped;
                    // The reward hop staggers items by 100 ms and clamps negative delays to 0, so
                    // items that have not started yet stay at their highest offset until their
                    // turn.
                    hop = -((clamped = (delay = rewardElapsed - idx * 100) < 0 ? 0 : delay) < 300
                            ? (300 - clamped) * sineTable[clamped * 512 >> 8 & 0x1ff] : 0) >> 18;
                }
                drawImageFrame(48, itemX, 46 + hop, 20, 0);
            }
            itemX += 12;
        }
        if (resultPhase == 4 || resultPhase == 2 || resultPhase == 3 || resultPhase == 1 || resultPhase == 5) {
            // The caption is chosen by how many items were collected, starting at strings[93].
            String caption = strings[collected + 93];
            // Doubling the time makes the letters arrive twice as fast as rewardAnimStart
            // advances.
            int revealTime = rewardElapsed << 1;
            String captionText = caption;
            int captionY = 71;
            int captionX = 64;
            int captionFont = 32769;
            int captionMode = 1;
            int time = revealTime;
            String text = captionText;
            int lineY = 71;
            int centerX = 64;
            int font = 32769;
            int length = text.length();
            int drawn = 0;
            int startX;
            int lineX = startX = centerX - (textWidth(font, text) >> 1);
            // Each letter starts 128 ms after the one before and takes 1024 ms to arrive. After
            // 1024 + length*128 ms every letter has settled, so the whole line is drawn in one
            // call.
            if (time >= 1024 + (length << 7)) {
                drawText(font, text, startX, lineY, 36);
            } else {
                // Letters fly in one by one from the right edge.
                for (int ch = 0; ch < length; ch++) {
                    int charX = lineX + textWidth(font, text.substring(0, ch));
                    drawText(font, text.substring(ch, ch + 1), lerpEased(128, charX, time - (ch << 7), 1024, 1), lineY, 36);
                }
            }
        }
        updateUnitIcons();
        if (!resultDone) {
            slideToScreen(currentState);
            return;
        }
        dialogHeaderY = 0;
    }

    private static void setAwardPage(int page) {
        if (page != awardPage) {
            prevAwardPage = awardPage;
            awardPage = page;
            awardSwitchTime = gameTime;
            awardTextReady = false;
            awardSlideX = boxX;
            setTextPaging(0, true);
        }
    }

    private static void runAwardScreen() {
        drawMenuBackground();
        int elapsed;
        // The new page's text is only laid out after the 150 ms slide-out, so the old text stays
        // in the box while it leaves.
        if ((elapsed = gameTime - awardSwitchTime) > 150 && !awardTextReady) {
            int wrapWidth = 102;
            int measured = textWidth(32769, strings[55]);
            if (102 > measured) {
                wrapWidth = measured;
            }
            // Floored modulo 3 that stays in 0..2 for negative pages. For example, -1 gives 2 and
            // -4 gives 2.
            int slot = awardPage >= 0 ? awardPage % 3 : awardPage - ((awardPage + 1) / 3 - 1) * 3;
            byte flag;
            // Pages whose flag is set use the strings from 59 on, and the rest use the strings
            // from 62 on, one string per slot.
            int baseString = (flag = options[slot + 22]) == 0 ? 62 : 59;
            setupTextLayout(32769, strings[baseString + slot], 64 - (wrapWidth >> 1), 32, wrapWidth, 56, 0, 1, 8, true);
            awardSlideX = boxX;
            awardTextReady = true;
        }
        // Going back to a lower page slides the text right. Going forward slides it left.
        int direction = awardPage < prevAwardPage ? 128 : -128;
        int unusedOffset = 0;
        int slideX;
        if (elapsed <= 150) {
            // For the first 150 ms the old text slides out by one screen width (128 px). The next
            // 150 ms slide the new text in from the opposite side.
            slideX = lerpEased(awardSlideX, awardSlideX + direction, elapsed, 150, 0);
        } else {
            slideX = lerpEased(awardSlideX - direction, awardSlideX, elapsed - 150, 150, 0);
        }
        moveTextBox(slideX, boxY + 1);
        if (elapsed > 300 && textPagingMask == 0) {
            setTextPaging(-1, true);
        }
        int panelWidth = 112;
        int neededWidth = textWidth(32769, strings[55]) + 8;
        if (112 > neededWidth) {
            panelWidth = neededWidth;
        }
        drawTextBox(250, panelWidth);
        // The badge follows the same 150 ms switch point as the text, so the old slot's badge
        // stays until the new text appears.
        int shownSlot = elapsed >= 150 ? awardPage >= 0 ? awardPage % 3 : awardPage - ((awardPage + 1) / 3 - 1) * 3
                : prevAwardPage >= 0 ? prevAwardPage % 3 : prevAwardPage - ((prevAwardPage + 1) / 3 - 1) * 3;
        boolean earned;
        awardEarned = earned = options[shownSlot + 22] != 0;
        if (earned) {
            int top = boxY;
            int centerX = boxX + (boxWidth >> 1);
            switch (shownSlot) {
                case 0:
                    drawBadge(51, centerX, top - 9, 1);
                    break;
                case 1:
                    drawBadge(50, centerX, top - 9, 1);
                    break;
                case 2:
                    drawBadge(50, centerX, top - 9 - 4, 1);
                    drawImageFrame(68, centerX, top, 33, 0);
                    break;
                default:
                    break;
            }
        }
        int arrowRowY = boxY + 22;
        // The arrows sway on a sine with a period of 1024 ms. During a page switch they are also
        // pulled inward by up to 18 px and then released.
        int wave = 128 * sineTable[gameTime >> 1 & 0x1ff] >> 19;
        int arrowOffset;
        if (elapsed < 150) {
            arrowOffset = wave - lerpEased(0, 18, elapsed, 150, 0);
        } else {
            arrowOffset = wave - lerpEased(18, 0, elapsed - 150, 150, 0);
        }
        drawImageFrame(1, arrowOffset + 8, arrowRowY, 3, 0);
        drawImageFrame(2, 120 - arrowOffset, arrowRowY, 3, 0);
        drawSlideMenu();
        drawScrollArrows(currentLine > 0 || scrollPosition > 0, currentLine < pageCount - 1);
        drawSoftkeys(-1, 7);
    }

    /**
     * Unlike showMessage, this also clears queued keys so the notice cannot be skipped by a
     * buffered press. Both do nothing while a message is already open.
     */
    private static void showNotice(String text) {
        if (!messageOpen) {
            messageOpen = true;
            messageOpenTime = gameTime;
            int wrapWidth = 85;
            int measured = textWidth(32769, strings[55]);
            if (85 > measured) {
                wrapWidth = measured;
            }
            setupTextLayout(32769, text, 64 - (wrapWidth >> 1), 22, wrapWidth, 85, 0, 1, 12, true);
            setTextPaging(-1, true);
            resetKeys();
        }
    }

    private static void showMessage(String text, int duration) {
        if (!messageOpen) {
            messageOpen = true;
            messageOpenTime = gameTime;
            int wrapWidth = 85;
            int measured = textWidth(32769, strings[55]);
            if (85 > measured) {
                wrapWidth = measured;
            }
            setupTextLayout(32769, text, 64 - (wrapWidth >> 1), 21, wrapWidth, 86, 0, 1, 12, true);
            setTextPaging(-1, true);
        }
    }

    private static void drawMessage() {
        int elapsed = gameTime - messageOpenTime;
        int panelWidth = 116;
        int neededWidth = textWidth(32769, new StringBuffer().append(strings[55]).append("   ").toString()) + 6;
        if (116 > neededWidth) {
            panelWidth = neededWidth;
        }
        drawTextBox(elapsed, panelWidth);
        drawScrollArrows(currentLine > 0 || scrollPosition > 0, currentLine < pageCount - 1);
    }

    // Closes the open message once it has been shown long enough.
    private static void handleMessageKey(int keys) {
        // The 750 ms guard stops a key still held from an earlier screen from closing the message
        // at once.
        if (keyMatches(keys, 262168) && messageOpen && gameTime - messageOpenTime > 750) {
            messageOpen = false;
            everyUnitDone = false;
            resetKeys();
            setTextPaging(0, true);
        }
    }

    // Draws the text panel, growing it open over the given time.
    private static void drawTextBox(int time, int width) {
        int height = boxHeight + 20;
        // Width opens over 250 ms and height over 300 ms, both from the box centre.
        int openWidth = lerpEased(0, width, time, 250, 1);
        int openHeight = lerpEased(0, height, time, 300, 1);
        int left = boxX + (boxWidth >> 1) - (openWidth >> 1);
        int top = boxY - 10 + (height >> 1) - (openHeight >> 1);
        int right = boxX + (boxWidth >> 1) + (openWidth >> 1);
        int bottom = boxY + (height >> 1) + (openHeight >> 1);
        setClip(left, top, openWidth, openHeight);
        // Background tiles are 28 px squares covering the box. The clip trims the last row and
        // column.
        for (int tileY = top; tileY < bottom; tileY += 28) {
            for (int tileX = left; tileX < right; tileX += 28) {
                drawImageFrame(96, tileX, tileY, 20, 0);
            }
        }
        graphics.setColor(16777215);
        // textScroll is kept in 1/1024 units, and the shift turns it into whole scroll units.
        drawLabels(boxFont, textOriginX, textOriginY, scrollPosition >> 10);
        // The clip is restored to the full 128x128 screen before the border is drawn, so the
        // border is not cut off by the opening box.
        setClip(0, 0, 128, 128);
        drawFrame(left, top, left + openWidth, top + openHeight);
    }

    private static void setSlotState(int slot, int state) {
        if (unitIcons[slot].type != state) {
            unitIcons[slot].prevType = unitIcons[slot].type;
            unitIcons[slot].type = state;
            unitIcons[slot].enterTime = gameTime;
            // Centre x of the slot icon. Slots start at x=27 and are 15 px apart, with a 7 px
            // half-width.
            int slotX = 27 + slot * 15 + 7;
            if (state == 5) {
                triggerScreenEvent(2, slotX, 21);
            }
            if (state == 6) {
                int leaving = 0;
                for (int idx = 0; idx < unitsSpawned; idx++) {
                    if (units[idx].state == 4) {
                        leaving++;
                    }
                }
                // The leaving sound plays only when exactly one actor is in state 4, so several
                // leaving at once do not stack it.
                if (leaving == 1) {
                    int delay = 175;
                    int sound = 28;
                    queueSound(28, 175, false, 128);
                }
                scheduleScreenEvent(14, slotX, 13, 100, 1, 175);
            }
        }
    }

    private static int iconForType(int type) {
        if (type == 1) {
            return 67;
        }
        if (type == 3) {
            return 61;
        }
        if (type == 6) {
            return 66;
        }
        if (type == 4) {
            return 62;
        }
        if (type == 5) {
            return 65;
        }
        if (type == 2) {
            return 64;
        }
        if (type == 7) {
            return 63;
        }
        // Returns -1 for any type without an icon, including 0.
        return -1;
    }

    private static void updateUnitIcons() {
        for (int slot = 0; slot < 5; slot++) {
            // The state is read before this loop may change it, so the wobble below reacts to the
            // state from the start of this frame.
            int state = unitIcons[slot].type;
            int actorState = units[slot].state;
            int elapsed = gameTime - unitIcons[slot].enterTime;
            if (unitsSpawned > slot && state == 0) {
                setSlotState(slot, 1);
            }
            if (slot < unitsSpawned || levelPhase != 2 && levelPhase != 0 && levelPhase != 4) {
                if (state == 4 && elapsed > 1000) {
                    setSlotState(slot, 5);
                    // Returning here skips the remaining slots for this frame. They are updated
                    // again on the next frame.
                    return;
                }
                if (actorState != 4 && levelPhase != 5) {
                    if (actorState == 6 && state != 5) {
                        setSlotState(slot, 4);
                    } else if (actorState != 6 && units[slot].stuckTicks * 50 > 2100) {
                        setSlotState(slot, 3);
                    } else if (actorState != 6 && units[slot].stuckTicks * 50 > 500) {
                        setSlotState(slot, 7);
                    } else if (actorState != 6) {
                        if (!units[slot].moving) {
                            setSlotState(slot, 1);
                        } else {
                            setSlotState(slot, 2);
                        }
                    }
                } else {
                    setSlotState(slot, 6);
                }
                if (unitIcons[slot].prevType == 0) {
                    // A slot that has just appeared drops in from 14 px above over 300 ms.
                    unitIcons[slot].wobbleY = lerpEased(-14, 0, elapsed, 300, 2);
                } else if (state == 4) {
                    // Type 4 shakes by a random offset of -2..1 px on each axis every update.
                    unitIcons[slot].wobbleX = nextAbsRandom() % 4 - 2;
                    unitIcons[slot].wobbleY = nextAbsRandom() % 4 - 2;
                } else {
                    SlotState slotState = unitIcons[slot];
                    unitIcons[slot].wobbleY = 0;
                    slotState.wobbleX = 0;
                }
            }
        }
    }

    private static void drawUnitIcons() {
        if (!inMenu && (gameRunning || !gameLoaded)) {
            if (levelPhase == 0) {
                return;
            }
            // Once slots are hidden, drawing stops 500 ms after the slide start: 300 ms, then the
            // 200 ms slide-out.
            if (!unitIconsShown && gameTime - hudSlideStartTime - 300 > 200) {
                return;
            }
            int slotX = 27;
            for (int slot = 0; slot < 5; slot++) {
                int state = unitIcons[slot].type;
                int prevState = unitIcons[slot].prevType;
                int elapsed = gameTime - unitIcons[slot].enterTime;
                // Each slot slides 75 ms after the one before, so they enter one after another.
                int slideTime = gameTime - hudSlideStartTime - slot * 75;
                int unusedOffset = 0;
                int slideY;
                if (unitIconsShown) {
                    slideY = lerpEased(-7, 9, slideTime, 200, 2);
                } else {
                    slideY = lerpEased(-7, 9, 200 - slideTime, 200, 2);
                }
                if (state != 0) {
                    if (state != 6 && prevState != 0 && state != 5) {
                        drawImageFrame(iconForType(state), slotX + unitIcons[slot].wobbleX + 7, unitIcons[slot].wobbleY + slideY + 7, 33, 0);
                    } else {
                        int iconY = slideY + 7 - ((elapsed < 400 ? (400 - elapsed) * sineTable[elapsed * 512 >> 8 & 0x1ff] : 0) >> 18);
                        if (prevState == 0) {
                            iconY = slideY + 7;
                        }
                        if (levelPhase == 5) {
                            int sequenceTime;
                            // In mode 5 the icons bounce in sequence, 100 ms apart, driven by
                            // playTime instead of gameTime.
                            iconY = (sequenceTime = playTime - levelPhaseStartTime - slot * 100) > 0
                                    ? slideY + 7 - ((sequenceTime < 400 ? (400 - sequenceTime) * sineTable[sequenceTime * 350 >> 8 & 0x1ff] : 0) >> 18) : slideY + 7;
                        }
                        drawImageFrame(iconForType(state), slotX + unitIcons[slot].wobbleX + 7, unitIcons[slot].wobbleY + iconY, 33, 0);
                    }
                }
                slotX += 15;
            }
            return;
        }
    }

    private static int countClearedCells() {
        int count = 0;
        for (int idx = 0; idx < 45; idx++) {
            // A cell counts as cleared once its bestScore reaches goal.
            if (campaignCells[idx].bestScore >= campaignCells[idx].goal) {
                count++;
            }
        }
        return count;
    }

    /**
     * World 0 is always open. Worlds 1 to 3 open after three cleared cells in the previous world,
     * and world 4 opens after 36 unlocked cells. Anything outside 0..4 is locked.
     */
    private static boolean isWorldUnlocked(int world) {
        if (world >= 0 && world <= 4) {
            if (world == 0) {
                return true;
            }
            if (world < 4) {
                if (countClearedInWorld(world - 1) >= 3) {
                    return true;
                }
                return false;
            }
            if (countUnlockedCells() >= 36) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Counts only the nine cells of one world, indices world*9 to world*9+8. The world must be in
     * 0..4.
     */
    private static int countClearedInWorld(int world) {
        int count = 0;
        for (int idx = world * 9; idx < (world + 1) * 9; idx++) {
            if (campaignCells[idx].bestScore >= campaignCells[idx].goal) {
                count++;
            }
        }
        return count;
    }

    private static int countUnlockedInWorld(int world) {
        int count = 0;
        for (int idx = world * 9; idx < (world + 1) * 9; idx++) {
            if (campaignCells[idx].unlocked) {
                count++;
            }
        }
        return count;
    }

    private static int countUnlockedCells() {
        int count = 0;
        for (int idx = 0; idx < 45; idx++) {
            if (campaignCells[idx].unlocked) {
                count++;
            }
        }
        return count;
    }

    private static void initMissions() {
        // This runs once. Later calls keep the cells and cache already loaded until missionsLoaded
        // is cleared.
        if (!missionsLoaded) {
            // Clearing this forces the defaults table to be reloaded the first time any mission
            // has no saved bytes.
            missionDefaultsLoaded = false;
            missionBytes = loadRecord("missiondata");
            if (missionBytes == null) {
                // 9 * 5 * 8 = 360 bytes: five stages of nine missions with 8 bytes each. Every
                // byte is set to -1 so readMissionBytes reports each slot as empty until it is
                // saved.
                missionBytes = new byte[9 * 5 * 8];
                for (int i = 0; i < missionBytes.length; i++) missionBytes[i] = -1;
            }
            missionsLoaded = true;
            // Each cell is filled in stage, row, col order, so cells[k] matches k = stage*9 +
            // row*3 + col, the same index the mission byte cache uses.
            campaignCells = new Cell[5 * 3 * 3];
            for (int i = 0; i < campaignCells.length; i++) campaignCells[i] = new Cell();
            int k = 0;
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 3; j++) {
                    for (int l = 0; l < 3; l++) loadMissionData(i, j, l, campaignCells[k++]);
                }
            }
        }
    }

    private static boolean saveMissionData(int stage, int row, int col, Cell cell, boolean persist) {
        if (row < 0 || col < 0) return false;
        String name = new StringBuffer().append("tik_missData_").append(stage).append("").append(row).append("").append(col).toString();

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // Bit 0 holds cleared and bit 1 holds unlocked. The byte order here must match the
            // read order in loadMissionData: flags, goal, starsNeeded, bestScore, wonOnce, clearAwarded, stars,
            // masteryAwarded. difficulty is not stored.
            dataOut.writeByte((byte) ((cell.cleared ? 1 : 0) | (cell.unlocked ? 2 : 0)));
            // Every field is narrowed to one byte, so values outside -128..127 wrap around when
            // saved.
            dataOut.writeByte((byte) cell.goal);
            dataOut.writeByte((byte) cell.starsNeeded);
            dataOut.writeByte((byte) cell.bestScore);
            dataOut.writeByte((byte) cell.wonOnce);
            dataOut.writeByte(cell.clearAwarded);
            dataOut.writeByte(cell.stars);
            dataOut.writeByte(cell.masteryAwarded);

            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeMissionBytes(stage, row, col, data, persist);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean loadMissionData(int stage, int row, int col, Cell cell) {
        if (row < 0 || col < 0) return false;
        String name = new StringBuffer().append("tik_missData_").append(stage).append("").append(row).append("").append(col).toString();

        cell.cleared = false;
        cell.unlocked = false;
        cell.starsNeeded = 0;
        cell.difficulty = 0;
        cell.bestScore = 0;
        cell.wonOnce = 0;
        cell.clearAwarded = 0;
        cell.stars = 0;
        cell.masteryAwarded = 0;

        readLevelInfo(stage, row, col, cell);

        byte[] data = readMissionBytes(stage, row, col);
        // write default data
        if (data == null) {
            Cell defaults = new Cell();
            defaults.cleared = false;
            defaults.unlocked = false;
            defaults.goal = 0;
            defaults.starsNeeded = 0;
            defaults.difficulty = 0;
            defaults.bestScore = 0;
            defaults.wonOnce = 0;
            defaults.clearAwarded = 0;
            defaults.stars = 0;
            defaults.masteryAwarded = 0;
            if (!missionDefaultsLoaded) {
                missionDefaults = readBlock(dataInts[174], dataInts[175], dataInts[176], null);
                missionDefaultsLoaded = true;
            }
            // three default bytes per mission: kind, goal, difficulty
            int slot = (stage * 9 + row * 3 + col) * 3;
            defaults.starsNeeded = missionDefaults[slot];
            defaults.goal = missionDefaults[slot + 1];
            defaults.difficulty = missionDefaults[slot + 2];
            // Defaults are written to the in-memory cache for every mission, but the record store
            // is only written on the last mission (stage 4, row 2, col 2). This means a first run
            // of initMissions does one store write instead of 45.
            if (!saveMissionData(stage, row, col, defaults, stage == 4 && row == 2 && col == 2))
                return false;
            // The slot is read back so the cell gets decoded by the same path as saved data.
            data = readMissionBytes(stage, row, col);
            if (data == null) return false;
        }

        // decode cell data
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            byte b = dataIn.readByte();
            cell.cleared = ((b & 1) != 0);
            cell.unlocked = ((b & 2) != 0);
            cell.goal = dataIn.readByte();
            cell.starsNeeded = dataIn.readByte();
            // difficulty is not stored, so every loaded cell gets 5, even when the defaults table
            // gave a different value.
            cell.difficulty = 5;
            cell.bestScore = dataIn.readByte();
            cell.wonOnce = dataIn.readByte();
            cell.clearAwarded = dataIn.readByte();
            cell.stars = dataIn.readByte();
            cell.masteryAwarded = dataIn.readByte();
            byteIn = null;
            dataIn = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean saveBuilding() {
        if (missionRow < 0 || missionColumn < 0) return false;
        String name = new StringBuffer().append("tik_building_").append(selectedWorld).append("").append(missionRow).append("").append(missionColumn).toString();

        boolean ret = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            ret = writeBuilding();
            // A failed writeBuilding aborts before any record is written, so the stored building
            // is left as it was.
            if (!ret) return false;
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            saveRecord(name, data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean loadBuilding() {
        if (missionRow < 0 || missionColumn < 0) return false;
        String name = new StringBuffer().append("tik_building_").append(selectedWorld).append("").append(missionRow).append("").append(missionColumn).toString();
        byte[] data = loadRecord(name);
        if (data == null) return false;

        boolean ret = false;
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            ret = readBuilding();
            if (!ret) return false;
            byteIn = null;
            dataIn = null;
            // Links are recounted only after a read that succeeded.
            countLinks();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] readMissionBytes(int stage, int row, int col) {
        // Each mission owns 8 bytes in missionBytes, indexed by stage*9 + row*3 + col; e.g. stage
        // 1, row 2, col 0 gives (9+6+0)*8 = 120. A negative first byte marks a slot never written.
        int off = (stage * 9 + row * 3 + col) * 8;
        if (missionBytes[off] < 0) return null;
        byte[] data = new byte[8];
        for (int i = 0; i < 8; i++) data[i] = missionBytes[off + i];
        return data;
    }

    private static void writeMissionBytes(int stage, int row, int col, byte[] data, boolean persist) {
        int off = (stage * 9 + row * 3 + col) * 8;
        for (int i = 0; i < 8; i++) missionBytes[off + i] = data[i];
        if (persist) saveRecord("missiondata", missionBytes);
    }

    private static void setToolMarker(int mode) {
        // Selecting the current mode again does nothing, so the animation is not restarted.
        if (mode == toolMarkerMode) return;
        toolMarkerStartTime = gameTime;
        // The current target becomes the start value, and the timer is reset so the change is
        // animated from where it stands.
        toolMarkerFromRadius = toolMarkerRadius;
        toolMarkerFromAngle = toolMarkerAngle;
        switch (mode) {
        case 0:
            toolMarkerRadius = tileWidth;
            break;
        case 1:
            // (tileWidth*4)>>3 is half of tileWidth, plus a fixed 512.
            toolMarkerRadius = (tileWidth * 4) >> 3;
            toolMarkerRadius += 128 << 2;
            break;
        case 2:
            toolMarkerRadius = (tileWidth * 3) >> 2;
            break;
        default:
            break;
        }
        // In modes 3 and 4 there is no transition: the new target takes effect straight away.
        if (toolMarkerMode == 4 || toolMarkerMode == 3) toolMarkerFromRadius = toolMarkerRadius;
        toolMarkerMode = mode;
    }

    private static void drawToolMarker(int markerX, int markerY) {
        if ((previousNearestNode != nearestNode && previousNearestNode != secondNode || previousSecondNode != nearestNode && previousSecondNode != secondNode)
                && toolMarkerMode != 2) {
            toolMarkerStartTime = gameTime;
            if (toolMarkerMode == 0) toolMarkerFromRadius = tileWidth * 28 / 16;
            if (toolMarkerMode == 1) toolMarkerFromRadius = tileWidth * 14 / 16;
        }
        int t = gameTime - toolMarkerStartTime;
        int baseAngle = toolMarkerFromAngle;
        int radius = lerpEased(toolMarkerFromRadius, toolMarkerRadius, t, 200, 4);
        // When shrinking, the interpolation is run backwards, from the smaller value toward the
        // larger one.
        if (toolMarkerFromRadius > toolMarkerRadius) radius = lerp(toolMarkerRadius, toolMarkerFromRadius, 200 - t, 200);
        // bring a negative angle into the positive range
        if (baseAngle < 0) baseAngle -= ((baseAngle >> 9) * 512);
        baseAngle &= 511;
        if (toolMarkerMode == 4) {
            int rem = t % 500;
            toolMarkerRadius = lerp(-tileWidth, -tileWidth * 2, rem, 500);
            radius = -tileWidth + (tileWidth * sineTable[(4 * (t >> 1) / 3) & 511] >> 16);
            baseAngle = 0;
        }
        int spriteBase;
        int a = 3;

        switch (toolMarkerMode) {
        case 1:
            baseAngle = toolMarkerFromAngle - (t >> 1);
            spriteBase = 519;
            break;
        case 2:
            // Spins from the current angle to the next multiple of 127 over 150 ms.
            baseAngle = lerp(toolMarkerFromAngle %= 511, toolMarkerFromAngle + (127 - toolMarkerFromAngle % 127) + 1, t, 150);
            spriteBase = 502;
            break;
        case 3:
            return;
        case 4:
            spriteBase = 518;
            break;
        default:
            baseAngle = toolMarkerFromAngle + (t >> 2);
            spriteBase = 486;
            break;
        }
        toolMarkerAngle = baseAngle;
        while (toolMarkerAngle < 0) toolMarkerAngle += 511;

        if (levelPhase == 0)
            radius += lerpEased(0x20000, 0, playTime - levelPhaseStartTime, 500, 0);
        if (toolMarkerMode != 4) {
            radius >>= 5;
            // four sprites spaced a quarter turn apart around the centre
            for (int i = 0; i < 4; i++) {
                // 511/4 = 127, so the four sprites sit at baseAngle, +127, +254 and +381 steps.
                int angle = (baseAngle + i * 511 / 4) & 511;
                // sineTable entries are scaled so that, with radius already shifted right by 5, >>9
                // gives a total shift of 14 from the radius.
                int spx = (sineTable[angle] * radius >> 9);
                int cpy = (sineTable[(angle + 128) & 511] * radius >> 9);
                // The sprite frame comes from the angle in 16 sectors of 32 steps, offset by 15 so
                // each frame is centred on its sector.
                drawImageFrame(spriteBase + ((((angle - 15) >> 5) + 1) & 15), (((markerX + spx + offsetX) << 3) / tileWidth + 64),
                        ((-((markerY + cpy + offsetY) << 3)) / tileHeight + 64), a, 0);
            }
        } else {
            int spx = markerX + radius + offsetX;
            int cpy = markerY + offsetY;

            drawImageFrame(spriteBase, (((spx << 3) / tileWidth) + 64), ((-(cpy << 3)) / tileHeight + 64), a, 1);
            spx = markerX - radius + offsetX;
            drawImageFrame(spriteBase, (((spx << 3) / tileWidth) + 64), ((-(cpy << 3)) / tileHeight + 64), a, 3);
            spx = markerX + offsetX;
            cpy = markerY + radius + offsetY;
            drawImageFrame(spriteBase, (((spx << 3) / tileWidth) + 64), ((-(cpy << 3)) / tileHeight + 64), a, 0);
            cpy = markerY - radius + offsetY;
            drawImageFrame(spriteBase, (((spx << 3) / tileWidth) + 64), ((-(cpy << 3)) / tileHeight + 64), a, 2);
        }
    }


    private static void markObjectCells(int itemIndex, boolean unmark) {
        int cx = levelItems[itemIndex].x / tileWidth;
        int cy = levelItems[itemIndex].y / tileHeight;
        // The 3x3 block around the cell is clamped to the map edges.
        int left = cx > 0 ? cx - 1 : 0;
        int right = cx < mapWidth - 1 ? cx + 1 : mapWidth - 1;
        int bottom = cy > 0 ? cy - 1 : 0;
        int top = cy < mapHeight - 1 ? cy + 1 : mapHeight - 1;

        for (int x = left; x <= right; x++) {
            for (int y = bottom; y <= top; y++) {
                int idx = y * mapWidth + x;
                // Bits 16 and up of a tile id mark the cells near item itemIndex. This only works
                // for itemIndex < 16, or the shift runs past bit 31.
                int mask = 1 << (16 + itemIndex);
                if (unmark) tileIds[idx] &= ~mask;
                else tileIds[idx] |= mask;
            }
        }
    }

    private static void setObjectTarget(int itemIndex, int target) {
        // Only free levelItems (edge -1) marked cells, so only they are unmarked here.
        if (levelItems[itemIndex].attachedEdge == -1) markObjectCells(itemIndex, true);
        levelItems[itemIndex].collected = true;
        levelItems[itemIndex].flying = (target != -1);
        levelItems[itemIndex].target = target;
        if (target != -1) {
            levelItems[itemIndex].startTime = gameTime;
            triggerEvent(13, levelItems[itemIndex].x, levelItems[itemIndex].y, false);
        }
    }

    private static void updateObjects() {
        Edge edge;
        Edge data1;
        int dx;
        for (int i = 0; i < levelItemCount; i++) {
            if (levelItems[i].collected || levelItems[i].attachedEdge < 0) continue;
            edge = edges[levelItems[i].attachedEdge];
            if (edge.removed) {
                levelItems[i].attachedEdge = -1;
                // progress runs from 0 to 32 along an edge (see >>5 below). A projectile on a
                // broken edge drops to the nearer end node.
                if (levelItems[i].attachRatio < 16) {
                    levelItems[i].x = nodes[edge.nodeA].x;
                    levelItems[i].y = nodes[edge.nodeA].y;
                } else {
                    levelItems[i].x = nodes[edge.nodeB].x;
                    levelItems[i].y = nodes[edge.nodeB].y;
                }
            } else {
                data1 = edges[levelItems[i].attachedEdge];

                dx = (nodes[data1.nodeB].x - nodes[data1.nodeA].x) * (levelItems[i].attachRatio);
                int dy = (nodes[data1.nodeB].y - nodes[data1.nodeA].y) * (levelItems[i].attachRatio);

                int fx = levelItems[i].x;
                int fy = levelItems[i].y;

                // The position is interpolated along the edge as from + delta*progress/32.
                levelItems[i].x = nodes[data1.nodeA].x + (dx >> 5);
                levelItems[i].y = nodes[data1.nodeA].y + (dy >> 5);

                levelItems[i].prevX = fx;
                levelItems[i].prevY = fy;

                if (levelItems[i].attachedEdge >= 0) {
                    dx = levelItems[i].x - levelItems[i].prevX;
                    dy = levelItems[i].y - levelItems[i].prevY;
                    int targetAngle = dx >> 4;
                    if ((dy << 2) < 0) {
                        if (targetAngle > 256) targetAngle -= dy >> 4;
                        else targetAngle += dy >> 4;
                    }
                    targetAngle += 1024;
                    targetAngle <<= 2;
                    int v = gameTime - levelItems[i].startTime;
                    // wobble that fades out during the first moments after launch
                    if (v < 1500) {
                        short sine = sineTable[v * 6 / 5 >> 1 & 511];
                        // The amplitude falls linearly with (2500 - v)/2500 while v < 1500, so the
                        // wobble is still at 40% when it stops.
                        targetAngle += ((2500 - v) * (sine * abs(sine) >> 14) >> 2) / 2500;
                    }
                    // Moves 30% of the way toward the target each update, which smooths the
                    // heading.
                    levelItems[i].angle = lerp(levelItems[i].angle, targetAngle, 30, 100);
                }
            }
        }
    }

    private static void drawObjects() {
        for (int i = 0; i < levelItemCount; i++) {
            int itemAge = gameTime - levelItems[i].startTime;
            if (levelItems[i].collected && !levelItems[i].flying) continue;
            // A flying projectile is drawn for 800 ms, the length of its flight, and then hidden.
            if (levelItems[i].flying && itemAge > 800) continue;
            int sprite = 329;
            int x = levelItems[i].x;
            int y = levelItems[i].y;
            int anchor = 3;
            if (!levelItems[i].flying) {
                if (levelItems[i].attachedEdge < 0) {
                    // nextRandom(i) is mixed in so that free levelItems do not animate in step.
                    sprite = (10 * (gameTime + nextRandom(i))) >> 10 & 7;
                    if ((nextRandom(i) & 2) != 0)
                        sprite = 7 - sprite;
                    sprite += 334;
                } else {
                    anchor = 17;
                    // The angle is in 1/1024 units per frame and is clamped to the 8 heading
                    // frames 342..349.
                    sprite = levelItems[i].angle >> 10;
                    if (sprite < 0)
                        sprite = 0;
                    else if (sprite > 7)
                        sprite = 7;
                    sprite += 342;
                }
            }
            if (levelItems[i].flying) {
                sprite += 15 * (itemAge) / 1000 % 4;
                x = lerp(levelItems[i].x, unitPosX(levelItems[i].target), itemAge, 800);
                y = lerpEased(levelItems[i].y, levelItems[i].y + tileHeight / 4, itemAge, 800, 80);
                if (levelPhase == 5) y += tileHeight;
            }
            drawImageFrame(sprite, (((offsetX + x) << 3) / tileWidth) + 64, ((-((offsetY + y) << 3)) / tileHeight) + 64, anchor, 0);
            itemAge = gameTime - levelItems[i].startTime;
            if (levelItems[i].attachedEdge >= 0) {
                int s = 400;
                // A 4-frame overlay plays 400..750 ms after launch.
                if (itemAge > s && (itemAge - s) < 350) {
                    itemAge -= s;
                    drawImageFrame(14 + (itemAge << 2) / 350, (((offsetX + x) << 3) / tileWidth) + 64, 5 + (((-((offsetY + y) << 3)) / tileHeight) + 64), 3, 0);
                }
            }
        }
    }

    private static void playQueuedSounds() {
        // No effect fires while options[0] is zero; timers keep running, so effects that are
        // due fire all at once later.
        if (options[0] == 0) return;
        for (int i = 0; i < 10; i++) {
            if (taskSlots[i].kind == -1) continue;
            if (gameTime - taskSlots[i].startTime < taskSlots[i].delay) continue;
            // toggle selects the argument passed: 0 when set, 1 when clear.
            if (!taskSlots[i].loopForever) playSound(taskSlots[i].kind, taskSlots[i].soundPriority, 1);
            else playSound(taskSlots[i].kind, taskSlots[i].soundPriority, 0);
            // Freeing the slot after it fires makes each effect one-shot.
            taskSlots[i].kind = -1;
        }
    }

    private static void clearQueuedSounds() {
        for (int i = 0; i < 10; i++) taskSlots[i].kind = -1;
    }

    private static void queueSound(int soundId, int delay, boolean loopForever, int priority) {
        int index = -1;
        for (int i = 0; i < 10; i++) {
            if (taskSlots[i].kind == -1) {
                index = i;
                break;
            }
        }
        // At most 10 effects can be pending at once. When all slots are used, a new effect is
        // silently dropped.
        if (index == -1) return;
        taskSlots[index].kind = soundId;
        taskSlots[index].startTime = gameTime;
        taskSlots[index].delay = delay;
        taskSlots[index].loopForever = loopForever;
        taskSlots[index].soundPriority = priority;
    }

    private static void resetGravity() {
        gravityX = 0;
        gravityY = -0x40000;
    }

    // ********************  METHODS  ****************************************

    private static void updatePhysics() {
        int tileX1;
        int tileY1;
        int tileX2;
        int tileY2;
        resetGravity();

        for(int i = 0; i < nodeCount; ++i) {
            Waypoint waypoint;
            // Flag bit 1 marks a pinned node, which gets no acceleration and is not integrated.
            if (!(waypoint = nodes[i]).removed && (waypoint.flags & 1) == 0) {
                // The acceleration is the distance moved since the previous frame, taken backwards
                // and divided by 512, which acts as a small drag. gravityY, divided by 1024, is
                // added on y.
                waypoint.accelX = waypoint.prevX - waypoint.x >> 9;
                waypoint.accelY = waypoint.prevY - waypoint.y >> 9;
                waypoint.accelY += gravityY >> 10;
                waypoint.accelX += 0 >> 10;
            }
        }

        for(int i = 0; i < unitsSpawned; ++i) {
            Unit unit;
            if ((unit = units[i]).pathIndex != -1) {
                // pathNodes is indexed by slot * 100 + pathIndex, so pathIndex must stay below
                // 100. A pathIndex of -1 means the unit has no cell.
                int cell = unit.slot * 100 + unit.pathIndex;
                if (pathNodes[cell] != -1) {
                    Waypoint body = nodes[pathNodes[cell]];
                    int pull = unit.pull;
                    // Each unit's pull scales gravity by pull/32768 on the body that occupies its
                    // cell.
                    int pullY = gravityY * pull >> 15;
                    body.accelY += pullY;
                    int accelX = body.accelX;
                    int pullX = 0 * unit.pull >> 15;
                    body.accelX = accelX + pullX;
                }
            }
        }

        // Verlet step: the velocity is the distance moved since the previous frame, damped by 1/128
        for(int i = 0; i < nodeCount; ++i) {
            Waypoint waypoint;
            if (!(waypoint = nodes[i]).removed) {
                if ((waypoint.flags & 1) == 0) {
                    int oldX = waypoint.x;
                    int oldY = waypoint.y;
                    // Verlet integration: the new position is the current one plus the distance
                    // moved last frame, plus twice the acceleration, minus 1/128 of that distance
                    // as damping. For example, with x=1000, prevX=900 and accelX=0, the new x is
                    // 1000 + 100 - 0 = 1100.
                    waypoint.x += (waypoint.x - waypoint.prevX + 2 * waypoint.accelX - (waypoint.x - waypoint.prevX >> 7));
                    waypoint.y += (waypoint.y - waypoint.prevY + 2 * waypoint.accelY - (waypoint.y - waypoint.prevY >> 7));
                    waypoint.prevX = oldX;
                    waypoint.prevY = oldY;
                    // The movement is scaled down by 32 before it is squared, so the sum stays
                    // well inside int range for large coordinates.
                    int moveX = (waypoint.x - waypoint.prevX >> 5);
                    int moveY = waypoint.y - waypoint.prevY >> 5;
                    // 25600 is 160 squared. A body that moved more than 160 scaled units (5120 raw
                    // units) in one frame spawns effect 4 at its new position.
                    if ((moveX * moveX + moveY * moveY) > 25600) {
                        spawnEffectAt(4, waypoint.x, waypoint.y);
                    }
                }
                waypoint.stepState = 0;
            }
        }

        // Three relaxation passes per frame. Each pass runs the edge constraints, then node
        // collision, then projectile hooking. More passes make the structure stiffer.
        for(int j = 0; j < 3; ++j) {

            int iPhysX;
            for(iPhysX = 0; iPhysX < edgeCount; ++iPhysX) {
                if (!edges[iPhysX].removed) {
                    int startX = nodes[edges[iPhysX].nodeA].x;
                    int endX = nodes[edges[iPhysX].nodeB].x;
                    // Node deltas are divided by 32 before they are squared, to keep lengthSq from
                    // overflowing.
                    int dx = (endX - startX >> 5);
                    int dy = (nodes[edges[iPhysX].nodeB].y - nodes[edges[iPhysX].nodeA].y >> 5);
                    int lengthSq = dx * dx + dy * dy;
                    int stretch;
                    int scaled;
                    // The correction runs only when the stretch is positive and its scaled value
                    // is above zero. This also keeps the division by scaled below from ever
                    // dividing by zero.
                    if ((stretch = lengthSq * 3 + edges[iPhysX].restLength) > edges[iPhysX].restLength && (scaled = (stretch >> 5)) > 0) {
                        // The factor is 256 plus restLength*32/scaled. It is used below as
                        // factor/1024 minus 1/2, so a rest-length ratio of 1 gives a factor of 512
                        // and no force.
                        int factor = 512 + ((edges[iPhysX].restLength << 5) / scaled - 256);
                        int forceX = (dx * factor >> 10) - (dx >> 1);
                        int forceY = (dy * factor >> 10) - (dy >> 1);
                        // The force is scaled back up by 32 and multiplied by 83/256, which is
                        // about 0.32. It is then doubled and applied equally and oppositely to the
                        // two end nodes.
                        int impulseX = ((forceX << 5) * 83 >> 8);
                        int impulseY = ((forceY << 5) * 83 >> 8);
                        int pushX = (impulseX << 1);
                        int pushY = (impulseY << 1);
                        nodes[edges[iPhysX].nodeA].x -= pushX;
                        nodes[edges[iPhysX].nodeA].y -= pushY;
                        nodes[edges[iPhysX].nodeB].x += pushX;
                        nodes[edges[iPhysX].nodeB].y += pushY;
                        // The tension adds up the impulses over all three passes. It is checked
                        // against ±7500 after the loop and reset to zero.
                        edges[iPhysX].tension += impulseX + impulseY;
                    }
                }
            }

            for(iPhysX = 0; iPhysX < nodeCount; ++iPhysX) {
                Waypoint waypoint;
                if (!(waypoint = nodes[iPhysX]).removed) {
                    // Pinned nodes are snapped back to their previous position on every pass.
                    if ((nodes[iPhysX].flags & 1) != 0) {
                        nodes[iPhysX].x = waypoint.prevX;
                        nodes[iPhysX].y = waypoint.prevY;
                    } else {
                        int iPhysY;
                        int bodyIndex;
                        // The left wall and the right wall both cancel the vertical move and zero
                        // the horizontal velocity by setting prevX equal to x.
                        if (waypoint.x < 0) {
                            waypoint.y = waypoint.prevY;
                            waypoint.x = 0;
                            waypoint.prevX = 0;
                        }

                        if (waypoint.x >= mapWidth * tileWidth) {
                            waypoint.y = waypoint.prevY;
                            waypoint.x = mapWidth * tileWidth - 1;
                            waypoint.prevX = waypoint.x;
                        }

                        // A body that falls more than 10 tiles above the map top (y below -10
                        // tiles) is destroyed. Its edges are removed first, and any projectile
                        // hooked on one of those edges is released, before the node itself goes.
                        if (nodes[iPhysX].y < -10 * tileHeight) {
                            iPhysY = 50;
                            bodyIndex = iPhysX;
                            vibrate(iPhysY);

                            for(iPhysY = 0; iPhysY < edgeCount; ++iPhysY) {
                                if (!edges[iPhysY].removed && (edges[iPhysY].nodeA == bodyIndex || edges[iPhysY].nodeB == bodyIndex)) {
                                    removeEdge(iPhysY, false);

                                    for(int j2 = 0; j2 < levelItemCount; ++j2) {
                                        if (!levelItems[j2].removed && levelItems[j2].attachedEdge == iPhysY) {
                                            setObjectTarget(j2, -1);
                                        }
                                    }
                                }
                            }

                            removeNode(bodyIndex);
                        } else {
                            bodyIndex = iPhysX;

                            Waypoint body;
                            // Bodies outside the map, or a map with no tiles, skip tile collision.
                            if ((body = nodes[bodyIndex]).x < 0 || body.y < 0
                                    || body.x >= mapWidth * tileWidth
                                    || body.y >= mapHeight * tileHeight || tileIds.length == 0) {
                                continue;
                            }

                            // resolve the collision with the tile the body moved into
                            tileX1 = body.x / tileWidth;
                            tileY1 = body.y / tileHeight;
                            tileX2 = body.prevX / tileWidth;
                            tileY2 = body.prevY / tileHeight;
                            // When traceTileLine returns a slope type (2 to 5), it is reduced to a
                            // plain solid push (1) if the body came from the side the slope does
                            // not face.
                            if ((iPhysY = traceTileLine(body.prevX, body.prevY, body.x, body.y, true)) == 3) {
                                if (tileX2 > tileX1 || tileY2 > tileY1) {
                                    iPhysY = 1;
                                }
                            } else if (iPhysY == 2) {
                                if (tileX2 < tileX1 || tileY2 > tileY1) {
                                    iPhysY = 1;
                                }
                            } else if (iPhysY == 4) {
                                if (tileX2 > tileX1 || tileY2 < tileY1) {
                                    iPhysY = 1;
                                }
                            } else if (iPhysY == 5 && (tileX2 < tileX1 || tileY2 < tileY1)) {
                                iPhysY = 1;
                            }

                            // The last argument, maxSpeed, is not read by resolveTileCollision.
                            resolveTileCollision(bodyIndex, iPhysY, body.x, body.y, body.prevX, body.prevY, 256);
                        }
                    }
                }
            }

            // A free projectile whose flag bit is set in either end tile, and which lies within
            // cost 144 of the edge, hooks onto the edge. edgeCostLastX and edgeCostLastY are taken as the hook
            // point, which edgeCost leaves behind.
            for(iPhysX = 0; iPhysX < edgeCount; ++iPhysX) {
                if (!edges[iPhysX].removed) {
                    Waypoint start = nodes[edges[iPhysX].nodeA];
                    Waypoint end = nodes[edges[iPhysX].nodeB];
                    tileX1 = start.x / tileWidth;
                    tileY1 = start.y / tileHeight;
                    tileX2 = end.x / tileWidth;
                    tileY2 = end.y / tileHeight;
                    if(tileY1 >= 0 && tileY1 < mapHeight && tileY2 >= 0 && tileY2 < mapHeight &&
                        tileX1 >= 0 && tileX1 < mapWidth && tileX2 >= 0 && tileX2 < mapWidth) {

                        int flagsA = tileIds[tileY1 * mapWidth + tileX1] >> 16;
                        int flagsB = tileIds[tileY2 * mapWidth + tileX2] >> 16;

                        // bit n of a tile's upper half enables projectile n on edges over that tile
                        for(int iPhysZ = 0; iPhysZ < 5; ++iPhysZ, flagsA >>= 1, flagsB >>= 1) {

                            if ((flagsA & 1) == 1 || (flagsB & 1) == 1) {
                                if (!levelItems[iPhysZ].removed && levelItems[iPhysZ].attachedEdge == -1
                                        && edgeCost(iPhysX, levelItems[iPhysZ].x, levelItems[iPhysZ].y) <= 144) {
                                    int cX = edgeCostLastX;
                                    int cY = edgeCostLastY;
                                    int hookX = cX;
                                    int edgeIndex = iPhysX;
                                    int shot = iPhysZ;
                                    // An attachedEdge of -2 blocks hooking. Only -1 gets past the
                                    // outer test, so this inner check never rejects.
                                    if (levelItems[shot].attachedEdge != -2) {
                                        markObjectCells(shot, true);
                                        levelItems[shot].attachedEdge = edgeIndex;
                                        int offX = hookX - nodes[edges[edgeIndex].nodeA].x >> 5;
                                        int offY = cY - nodes[edges[edgeIndex].nodeA].y >> 5;
                                        // attachRatio is the square root of (squared hook distance
                                        // from nodeA / scaled rest length) * 32, where distances
                                        // are in units of 1/32.
                                        int ratio = sqrt((offX * offX + offY * offY) / (edges[edgeIndex].restLength >> 5) << 5);
                                        levelItems[shot].attachRatio = ratio;
                                        levelItems[shot].attachTime = gameTime;
                                        levelItems[shot].attachState = 0;
                                        spawnEffectAt(12, hookX, cY);
                                        // This is a one-time scripted event, on frame count 2 the
                                        // first time any projectile hooks. options[18] latches
                                        // it so it never repeats.
                                        if (tutorialMode == 2 && options[18] == 0) {
                                            options[18] = 1;
                                            options[21] = 1;
                                            saveOptions();
                                            hintVisible = true;
                                            arrowX = levelItems[shot].x;
                                            arrowY = levelItems[shot].y;
                                            int attachY = levelItems[shot].y;
                                            showMessage(strings[53], 683);
                                            arrowY += tileHeight;
                                            arrowMode = 1;
                                            panCameraTo(levelItems[shot].x,
                                                    attachY - tileHeight * 3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        for(int i = 0; i < edgeCount; ++i) {
            if (!edges[i].removed) {
                // Edges without flag bit 1 snap once their accumulated tension goes beyond ±7500.
                // The effect is placed at the midpoint of the edge.
                if ((edges[i].flags & 1) == 0 && (edges[i].tension > 7500 || edges[i].tension < -7500)) {
                    removeEdge(i, true);
                    vibrate(50);
                    spawnEffectAt(1, nodes[edges[i].nodeA].x + nodes[edges[i].nodeB].x >> 1,
                            nodes[edges[i].nodeA].y + nodes[edges[i].nodeB].y >> 1);
                    nextAbsRandom();
                }

                // lastTension keeps this frame's total for readers. The tension must be reset
                // here, or it would keep adding up across frames.
                edges[i].lastTension = edges[i].tension;
                edges[i].tension = 0;
            }
        }

    }

    // heading 1: pushed out of a solid tile, 2..5: slid along a slope, 10: the body and its edges are destroyed
    private static void resolveTileCollision(int bodyId, int hitType, int currentX, int currentY, int prevPosX, int prevPosY, int maxSpeed) {
        int oldX = 0;
        int oldY = 0;
        int deltaX = 0;
        int deltaY = 0;
        boolean sidePosY;
        boolean sideNegY;
        boolean sideNegX;
        boolean sidePosX;
        int midX = 0;
        int halfDx;
        int halfDy;
        Waypoint waypoint = nodes[bodyId];
        oldX = currentX;
        oldY = currentY;

        if(hitType == 1) {
            halfDy = currentY - prevPosY;
            halfDx = currentX - prevPosX;
            halfDy >>= 1;
            halfDx >>= 1;

            // The centre of the focus tile. The signs of the offset against the two diagonals
            // decide which face of the tile the previous position lay on.
            int cellX = traceCellX * tileWidth + (tileWidth >> 1);
            int cellY = traceCellY * tileHeight + (tileHeight >> 1);
            int centeredX = prevPosX - cellX;
            int centeredY = prevPosY - cellY;
            sidePosY = centeredY >= centeredX && centeredY >= -centeredX;
            sideNegY = centeredY <= centeredX && centeredY <= -centeredX;
            sideNegX =
                    centeredY >= centeredX && centeredY <= -centeredX;
            sidePosX = centeredY <= centeredX && centeredY >= -centeredX;

            // When the neighbour tile across a face is also solid, that face is internal, so the
            // push uses the perpendicular axis instead.
            if (sideNegX && getTileType(prevPosX / tileWidth, prevPosY / tileHeight) == 1 && getTileType(prevPosX / tileWidth - 1, prevPosY / tileHeight) == 1) {
                sideNegY = true;
                sidePosY = true;
            }

            if (sidePosX && getTileType(prevPosX / tileWidth, prevPosY / tileHeight) == 1 && getTileType(prevPosX / tileWidth + 1, prevPosY / tileHeight) == 1) {
                sideNegY = true;
                sidePosY = true;
            }

            if (sidePosY && getTileType(prevPosX / tileWidth, prevPosY / tileHeight) == 1 && getTileType(prevPosX / tileWidth, prevPosY / tileHeight + 1) == 1) {
                sidePosX = true;
                sideNegX = true;
            }

            if (sideNegY && getTileType(prevPosX / tileWidth, prevPosY / tileHeight) == 1 && getTileType(prevPosX / tileWidth, prevPosY / tileHeight - 1) == 1) {
                sidePosX = true;
                sideNegX = true;
            }

            // The move is reflected only when it heads into the chosen face. halfDy*4 undoes twice
            // the half-step.
            if (sidePosY && halfDy <= 0 || sideNegY && halfDy >= 0) {
                halfDy <<= 2;
                currentY -= halfDy;
            }

            if (sideNegX && halfDx >= 0 || sidePosX && halfDx <= 0) {
                halfDx <<= 2;
                currentX -= halfDx;
            }

            int blend = 384;
            int distX = currentX - prevPosX;
            int distY = currentY - prevPosY;

            // If the pushed point is within 12 units (144 = 12², after scaling by 1024) of the
            // previous position, it snaps fully to the previous position. Otherwise the result is
            // blended 384/1024 pushed plus 640/1024 previous.
            if ((distX * distX + distY * distY >> 10) < 144) {
                blend = 0;
            }

            currentX = (blend * currentX + (1024 - blend) * prevPosX >> 10);
            currentY = (blend * currentY + (1024 - blend) * prevPosY >> 10);
        } else if (hitType >= 2 && hitType <= 5) {
            halfDx = currentX - prevPosX >> 1;
            halfDy = currentY - prevPosY >> 1;

            if (hitType == 5 && (currentX <= prevPosX || currentY <= prevPosY) || hitType == 3 && (
                    currentX >= prevPosX || currentY >= prevPosY)) {
                // Slopes 3 and 5 reflect along the x=y diagonal, and slopes 2 and 4 reflect along
                // the x=-y diagonal. Each happens only when the body moves into the slope.
                currentX -= (halfDx + halfDy) << 1;
                currentY -= (halfDx + halfDy) << 1;
            }

            if (hitType == 4 && (currentX >= prevPosX || currentY <= prevPosY) || hitType == 2 && (
                    currentX <= prevPosX || currentY >= prevPosY)) {
                currentX -= (halfDx - halfDy) << 1;
                currentY += (halfDx - halfDy) << 1;
            }

            int blend = 384;
            int distX = currentX - prevPosX;
            int distY = currentY - prevPosY;

            if ((distX * distX + distY * distY >> 10) < 144) {
                blend = 0;
            }

            currentX = (blend * currentX + (1024 - blend) * prevPosX >> 10);
            currentY = (blend * currentY + (1024 - blend) * prevPosY >> 10);
        } else if (hitType == 10) {
            // Heading 10 removes every edge attached to the body, releases any projectile hooked
            // on those edges, and spawns a burst at each edge's midpoint before removing the node.
            for(int edgeIndex = 0; edgeIndex < edgeCount; ++edgeIndex) {
                if (!edges[edgeIndex].removed && (edges[edgeIndex].nodeA == bodyId || edges[edgeIndex].nodeB == bodyId)) {
                    removeEdge(edgeIndex, false);
                    vibrate(50);

                    for(int j2 = 0; j2 < levelItemCount; ++j2) {
                        if (!levelItems[j2].removed && levelItems[j2].attachedEdge == edgeIndex) {
                            setObjectTarget(j2, -1);
                        }
                    }

                    midX = nodes[edges[edgeIndex].nodeA].x + nodes[edges[edgeIndex].nodeB].x >> 1;
                    int midY = nodes[edges[edgeIndex].nodeA].y + nodes[edges[edgeIndex].nodeB].y >> 1;
                    int event = 2;
                    int cX = midX;
                    triggerEvent(event, cX, midY, false);
                }
            }

            spawnParticle(3, nodes[bodyId].x, nodes[bodyId].y, 200);
            removeNode(bodyId);
        }

        // Shifting left by 8 and then arithmetically right by 8 keeps the low 24 bits with their
        // sign.
        deltaX = (oldX - currentX << 8 >> 8);
        deltaY = (oldY - currentY << 8 >> 8);
        waypoint.x -= deltaX;
        waypoint.y -= deltaY;
        waypoint.prevX = waypoint.prevX;
        waypoint.prevY = waypoint.prevY;
    }

    private static void resetCounters() {
        effectPoolCount = 0;
        timedEventCount = 0;
    }

    private static void freeEffect(int index) {
        effectPool[index].free = true;
    }

    private static int scheduleScreenEvent(int kind, int x, int y, int duration, int repeats, int delay) {
        return scheduleEvent(kind, x, y, 100, 1, delay, true);
    }

    private static int scheduleEvent(int kind, int x, int y, int duration, int repeats, int delay, boolean screenFixed) {
        // The search starts from the first slot whose lifetime is 0 or less. timedEventCount only
        // grows when the free slot is the current end. There are 30 slots, and -1 means the pool
        // is full.
        int slot = timedEventCount;

        for(int i = 0; i < 30; ++i) {
            if (timedEvents[i].duration <= 0) {
                slot = i;
                break;
            }
        }

        if (slot == 30) {
            return -1;
        } else {
            timedEvents[slot].kind = kind;
            timedEvents[slot].x = x;
            timedEvents[slot].y = y;
            timedEvents[slot].duration = duration;
            timedEvents[slot].repeatsLeft = repeats;
            timedEvents[slot].delay = delay;
            timedEvents[slot].screenFixed = screenFixed;
            if (slot == timedEventCount) {
                ++timedEventCount;
            }

            return slot;
        }
    }

    private static int spawnParticle(int kind, int x, int y, int duration) {
        return scheduleEvent(3, x, y, duration, 0, 0, false);
    }

    // grid coordinates are centred on 64 and counted in eighths of a tile
    private static void triggerScreenEvent(int kind, int screenX, int screenY) {
        triggerEvent(kind, (screenX - 64) * tileWidth / 8 - offsetX + offsetX,
                -(screenY - 64) * tileHeight / 8 - offsetY + offsetY, true);
    }

    private static void spawnEffectAt(int type, int x, int y) {
        triggerEvent(type, x, y, false);
    }

    private static void triggerEvent(int type, int x, int y, boolean screenFixed) {
        int life = 0;
        int vx = 0;
        int vy = 0;
        int ax = 0;
        int ay = 0;
        int offX = 0;
        int offY = 0;
        boolean chained = false;
        int chainKind = -1;
        switch (type) {
            case 1:
                for(int i = 0; i < 4; ++i) {

                    if (levelPhase == 0) {
                        // The shift applies after the modulo and addition, so life is between 500
                        // and 749.
                        life = 1000 + nextAbsRandom() % 500 >> 1;
                    } else {
                        life = 3000;
                    }

                    offX = nextAbsRandom() % (2 * tileWidth) - tileWidth;
                    offY = nextAbsRandom() % tileHeight;
                    if (levelPhase == 0) {
                        offY = -offY;
                        offX >>= 1;
                        offY >>= 1;
                    }

                    ay = -1000;
                    vy = offY >> 1;
                    vx = offX >> 1;
                    chained = true;
                    chainKind = 4;
                    spawnEffect(2, x + offX, y + offY, vx, vy, 0, ay, life, true, 4, screenFixed);
                }

                // falls through: the burst also spawns the particles of case 2
            case 2:
                for(int i = 0; i < 3; ++i) {

                    vx = nextAbsRandom() % 1000 - 500;
                    life = 250 + nextAbsRandom() % 250;
                    spawnEffect(0, x + (nextAbsRandom() % tileWidth - (tileWidth >> 1)),
                            y + (nextAbsRandom() % tileHeight - (tileHeight >> 1)), vx, 3000, 0, -100,
                            life, chained, chainKind, screenFixed);
                }
                break;
            case 3:
                offX = nextAbsRandom() % (tileWidth >> 1) - (tileWidth >> 2);
                offY = tileHeight >> 1;
                if (nextAbsRandom() % 24 == 0) {
                    vx = nextAbsRandom() % 1000 - 500;
                    vy = 3000;
                    ax = 0;
                    ay = -50;
                    life = 250 + nextAbsRandom() % 150;
                    spawnEffect(0, x + offX, y + offY, vx, vy, ax, ay, life, false, -1, screenFixed);
                }

                if (nextAbsRandom() % 3 == 0) {
                    vy = 6000 + nextAbsRandom() % 2000;
                    vx = nextAbsRandom() % 5000 - 2500;
                    ax = nextAbsRandom() % 100 - 50;
                    ay = -200;
                    life = 250 + nextAbsRandom() % 350;
                    spawnEffect(3, x + offX, y + offY, vx, vy, ax, ay, life, false, -1, screenFixed);
                }

                for(int i = 0; i < 2; ++i) {
                    vy = nextAbsRandom() % 10000 + 6000;
                    vx = nextAbsRandom() % 5000 - 2500;
                    life = 500 + nextAbsRandom() % 500;
                    ay = -1000;
                    spawnEffect(4, x, y + nextAbsRandom() % (tileHeight << 1), vx, vy, ax, ay, life,
                            false, -1, screenFixed);
                }
                break;
            case 4:
                if (nextAbsRandom() % 2 == 0) {
                    ax = 0;
                    vx = nextAbsRandom() % 100 - 50;
                    vy = 1000;
                    life = 500 + nextAbsRandom() % 250;
                    ay = -100;
                    spawnEffect(5, x, y, vx, vy, ax, ay, life, false, -1, screenFixed);
                }
                break;
            case 5:
                life = 2000 + nextAbsRandom() % 1000;
                vy = 7500 + nextAbsRandom() % 2500;
                ax = 0;
                vx = nextAbsRandom() % 20000 - 10000;
                ay = -1000;
                chained = true;
                chainKind = 4;
                spawnEffect(6, x, y, vx, vy, ax, ay, life, chained, chainKind, screenFixed);
                break;
            case 6:
                vy = 20000;
                ay = -1500;
                life = 3500;
                vx = nextAbsRandom() % 5000 + 5000;
                if ((nextAbsRandom() & 1) == 0) {
                    vx = -vx;
                }

                ax = 0;
                spawnEffect(7, x, y, vx, vy, ax, ay, life, false, -1, screenFixed);
                break;
            case 7:
                for(int i = 0; i < 7; ++i) {
                    life = 250 + nextAbsRandom() % 250;
                    offX = nextAbsRandom() % (tileWidth << 2) - (tileWidth << 1);
                    vx = offX / 30;
                    vy = 3000;
                    ax = 0;
                    ay = -150;
                    spawnEffect(0, x + offX, y + (nextAbsRandom() % (tileHeight << 1) +
                            tileHeight * 3), vx, vy, ax, ay, life, false, -1, screenFixed);
                }
                break;
            case 8:
                for(int i = 0; i < 3; ++i) {
                    life = 250 + nextAbsRandom() % 250;
                    offX = nextAbsRandom() % (tileWidth << 2) - (tileWidth << 1);
                    vx = offX / 30;
                    vy = 3000;
                    ax = 0;
                    ay = -150;
                    spawnEffect(0, x + offX, y + nextAbsRandom() % (tileHeight << 1), vx, vy, ax, ay,
                            life, false, -1, screenFixed);
                }
                break;
            case 9:
                // The loop bound is re-rolled on every iteration, so the particle count is random
                // and not uniform across 5 to 20.
                for(int i = 0; i < 5 + nextAbsRandom() % 16; ++i) {
                    vy = nextAbsRandom() % 10000 + 15000;
                    life = 500 + nextAbsRandom() % 500;
                    int height = 40960;
                    offX = nextAbsRandom() % 60 - 30 << 10;
                    vx = offX / 5;
                    ax = 0;
                    ay = -1300;
                    spawnEffect(8, x + offX, y + height, vx, vy, ax, ay, life, false, -1, screenFixed);
                }
                break;
            case 0:
                if (nextAbsRandom() % 10 == 0) {
                    vx = nextAbsRandom() % 1000 - 500;
                    vy = 3000;
                    ay = -50;
                    life = 375 + nextAbsRandom() % 375;
                    ax = 0;
                    spawnEffect(0, x + (nextAbsRandom() % tileWidth - (tileWidth >> 1)),
                            y + (nextAbsRandom() % tileWidth - (tileWidth >> 1)), vx, vy, ax, ay, life,
                            false, -1, screenFixed);
                }

                if (nextAbsRandom() % 5 == 0) {
                    vx = nextAbsRandom() % 12000 - 6000;
                    life = 1000 + nextAbsRandom() % 1000;
                    vy = 10000;
                    ax = 0;
                    ay = -1000;
                    spawnEffect(1, x, y, vx, vy, ax, ay, life, false, -1, screenFixed);
                }
                break;
            case 10:
                for(int i = 0; i < 4; ++i) {
                    life = 250 + nextAbsRandom() % 250;
                    offX = nextAbsRandom() % tileWidth - (tileWidth >> 1);
                    offY = nextAbsRandom() % tileHeight - (tileHeight >> 1);
                    vx = 1000;
                    ax = -150;
                    vy = 0;
                    spawnEffect(9, x + offX, y + offY, vx, vy, ax, 0, life, false, -1, screenFixed);
                }
                break;
            case 11:
                if (nextAbsRandom() % 7 == 0) {
                    for(int i = 0; i < 13; ++i) {
                        life = 300 + nextAbsRandom() % 250;
                        offX = nextAbsRandom() % (tileWidth >> 1) - (tileWidth >> 2);
                        offY = nextAbsRandom() % (tileHeight >> 1) - (tileHeight >> 2);
                        vx = 1000;
                        ax = -150;
                        vy = 0;
                        spawnEffect(10, x + offX, y + offY, vx, vy, ax, 0, life, false, -1,
                                screenFixed);
                    }
                }
                break;
            case 0xC:
                for(int i = 0; i < 10; ++i) {
                    life = 250 + nextAbsRandom() % 250;
                    // sineTable holds 512 steps per full turn. Adding 128 gives a quarter turn for
                    // the cosine, and masking with 511 wraps the index. Index i*512/10 spreads 10
                    // particles evenly around the circle.
                    short sin = sineTable[(i << 9) / 10];
                    short cos = sineTable[((i << 9) / 10 + 128 & 511)];
                    offX = (sin << 3);
                    offY = (cos << 3);
                    vx = -offX >> 3;
                    vy = -offY >> 3;
                    spawnEffect(11, x + offX, y + (offY - (tileHeight >> 1)), vx, vy, -vx >> 6, -vy >> 6, life, false,
                            -1, screenFixed);
                }
                break;
            case 0xD:
                for(int i = 0; i < 10; ++i) {
                    life = 250 + nextAbsRandom() % 250;
                    short sin = sineTable[(i << 9) / 10];
                    short cos = sineTable[((i << 9) / 10 + 128 & 511)];
                    vy = -sin >> 1;
                    vx = -cos >> 1;
                    spawnEffect(11, x, y, vx, vy, -vx >> 4, -350 - (vy >> 4), life, false, -1,
                            screenFixed);
                }
                break;
            case 0xE:
            case 0xF:
                for(int i = 0; i < 10; ++i) {
                    // Type 15 gives shorter-lived particles, at 250 to 324, than type 14, at 350
                    // to 599.
                    if (type == 15) {
                        life = 250 + nextAbsRandom() % 75;
                    } else {
                        life = 350 + nextAbsRandom() % 250;
                    }

                    short sin = sineTable[(i << 9) / 10];
                    short cos = sineTable[((i << 9) / 10 + 128 & 511)];
                    vy = -sin >> 1;
                    vx = -cos >> 1;
                    spawnEffect(11, x, y, vx, vy, -vx >> 5, -350 - (vy >> 4), life, false, -1,
                            screenFixed);
                }
                break;
            case 0x10:
                break;
            default:
                for(int i = 0; i < 10; ++i) {
                    life = 250 + nextAbsRandom() % 250;
                    offX = 0;
                    offY = nextAbsRandom() % tileHeight - (tileHeight >> 1);

                    vy = 4000 - nextAbsRandom() % 8000;
                    vx = 4000 - nextAbsRandom() % 8000;
                    spawnEffect(11, x + offX, y + offY, vx, vy, 0, 0, life, false, -1, screenFixed);
                }
        }
    }

    private static void drawEffects() {
        // Interpolation weight in 1/1024 units: tickAccumulator out of 50 maps to 0..1024, so 25
        // gives progress 512 and draws each effect halfway between prevX/prevY and x/y.
        int progress = (tickAccumulator << 10) / 50;
        int remaining = 1024 - progress;

        for (int idx = 0; idx < effectPoolCount; idx++) {
            if (!effectPool[idx].free) {
                // Blend of current and previous position, shifted back down by 10; e.g. x=100,
                // prevX=60, progress=512 gives (51200+30720)>>10 = 80.
                int sx = (effectPool[idx].x * progress
                          + effectPool[idx].prevX * remaining) >> 10;
                int sy = (effectPool[idx].y * progress
                          + effectPool[idx].prevY * remaining) >> 10;

                // Screen-relative effects store coordinates that already include the view offset,
                // so it is subtracted here and added back in the projection below, leaving the
                // drawn point unchanged by the camera.
                if (effectPool[idx].screenRelative) {
                    sx -= offsetX;
                    sy -= offsetY;
                }

                // Age as a fraction of life in 1/1024 units; life must be nonzero here, and
                // updateEntities frees an effect once age reaches life, so frac stays below 1024
                // while drawn.
                int frac = (effectPool[idx].age << 10) / effectPool[idx].life;

                switch (effectPool[idx].type) {
                    case 0: {
                        // frac*3>>10 yields 0..2 because frac < 1024, selecting one of three
                        // consecutive sprite frames from 28.
                        int animStep = (frac * 3) >> 10;
                        // World to minimap projection: 8 pixels per tile, y flipped, centred on
                        // 64; with tileWidth 32768 a world x of 65536 plus offset lands 16 pixels
                        // right of centre.
                        drawImageFrame(28 + animStep,
                                   ((sx + offsetX) * 8) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 1:
                        graphics.setColor(0);
                        graphics.fillRect(((sx + offsetX) << 3) / tileWidth + 64,
                                          (-(sy + offsetY) << 3) / tileHeight + 64,
                                          2, 2);
                        break;
                    case 2: {
                        // Per-slot random phase keeps effects of type 2 spawned together from
                        // animating in lockstep.
                        int ticks = (effectPool[idx].age & 511) + (nextRandom(idx) & 511);
                        // Round to nearest then divide by 8 and wrap to 0..31; the upper 16 values
                        // reuse frames 350..365 mirrored.
                        ticks += 4;
                        ticks >>= 3;
                        ticks &= 31;

                        int flip = 0;
                        if (ticks >= 16) {
                            flip = 1;
                            ticks -= 16;
                        }

                        drawImageFrame(ticks + 350,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, flip);
                    } break;
                    case 3: {
                        int animStep = (frac * 5) >> 10;
                        drawImageFrame(35 + animStep,
                                   ((sx + offsetX) * 8) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 4: {
                        int animStep = (frac * 4) >> 10;
                        drawImageFrame(31 + animStep,
                                   ((sx + offsetX) * 8) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 5: {
                        int animStep = (frac * 3) >> 10;
                        drawImageFrame(40 + animStep,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 6: {
                        // Uses age against a fixed 500 rather than life, so the step can exceed 2
                        // for long-lived effects; it is clamped to the last frame.
                        int animStep = 3 * (effectPool[idx].age << 10) / 500;
                        animStep >>= 10;
                        if (animStep > 2) animStep = 2;
                        drawImageFrame(320 + animStep,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 7: {
                        // Scales frac into 16.10 form times 1.3 before passing it as the actor
                        // parameter; frac 512 gives 681574.
                        int animStep = (13 * (frac << 10)) / 10;
                        drawAnimation(-1, sx, sy, 17, animStep, 0);
                    } break;
                    case 8:
                        // 16250594 is an RGB colour value drawn as a 3x3 square offset up-left by
                        // 3 pixels.
                        graphics.setColor(16250594);
                        graphics.fillRect(
                                ((sx + offsetX) << 3) / tileWidth + 64 - 3,
                                ((-(sy + offsetY) << 3) / tileHeight) + 64 - 3,
                                3, 3);
                        break;
                    case 9: {
                        int animStep = (frac * 6) >> 10;
                        drawImageFrame(22 + animStep,
                                   ((sx + offsetX) * 8) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 11: {
                        // Shift by 2 is frac*4, giving frames 0..3.
                        int animStep = (frac << 2) >> 10;
                        drawImageFrame(18 + animStep,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 12: {
                        int animStep = (frac << 2) >> 10;
                        drawImageFrame(7 + animStep,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 13: {
                        // (frac<<1)+frac equals frac*3, giving frames 0..2.
                        int animStep = (frac << 1) + frac;
                        animStep >>= 10;
                        drawImageFrame(11 + animStep,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    }
                    break;
                    default: {
                        // Counts down instead of up: frame 2 at spawn, 0 near the end of life.
                        int animStep = ((1023 - frac) * 3) >> 10;
                        drawImageFrame(40 + animStep,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                }
            }
        }
    }

    // Returns the pool slot used, or -1 when the pool is full.
    private static int spawnEffect(int type, int x, int y, int dx, int dy, int velX, int velY, int life,
            boolean emitsTrail, int sprite, boolean screenRelative) {
        // Reuses the first freed slot; if none, appends at timedEventCount, which grows the live
        // range scanned by every loop.
        int slot = effectPoolCount;
        for (int idx = 0; idx < effectPoolCount; idx++) {
            if (effectPool[idx].free) {
                slot = idx;
                break;
            }
        }

        // Pool capacity is 250; only the append path can reach this, so effectPool must hold at
        // least 250 entries.
        if (slot == 250) {
            return -1;
        }

        effectPool[slot].type = type;
        EffectState eff = effectPool[slot];
        effectPool[slot].x = x;
        eff.startX = x;
        EffectState eff2 = effectPool[slot];
        effectPool[slot].y = y;
        eff2.startY = y;
        // prevX/prevY set one step behind so the Verlet update in updateEntities starts with
        // velocity dx, dy per tick.
        effectPool[slot].prevX = x - dx;
        effectPool[slot].prevY = y - dy;
        effectPool[slot].free = false;
        effectPool[slot].age = 0;
        effectPool[slot].velX = velX;
        effectPool[slot].velY = velY;
        effectPool[slot].life = life;
        effectPool[slot].screenRelative = screenRelative;
        effectPool[slot].emitsTrail = emitsTrail;
        effectPool[slot].sprite = sprite;

        // Only an appended slot extends the live range; reusing a hole leaves timedEventCount
        // unchanged.
        if (slot == effectPoolCount) {
            effectPoolCount++;
        }

        return slot;
    }

    private static void updateEntities() {
        int idx;
        for (idx = 0; idx < timedEventCount; idx++) {
            // Each tick is 50 time units; delay counts down first, then duration runs while events
            // fire every tick.
            if (timedEvents[idx].delay > 0)
                timedEvents[idx].delay -= 50;
            else if (timedEvents[idx].duration > 0) {
                if (timedEvents[idx].screenFixed == true)
                    triggerScreenEvent(timedEvents[idx].kind, timedEvents[idx].x, timedEvents[idx].y);
                else {
                    int kind = timedEvents[idx].kind;
                    int x = timedEvents[idx].x;
                    int y = timedEvents[idx].y;
                    int argX = x;
                    int argKind = kind;
                    triggerEvent(kind, argX, y, false);
                }

                timedEvents[idx].duration -= 50;

                // A positive repeatsLeft limits the number of firings; zero means the event
                // repeats until duration runs out.
                if (timedEvents[idx].repeatsLeft > 0) {
                    timedEvents[idx].repeatsLeft--;
                    if (timedEvents[idx].repeatsLeft == 0)
                        timedEvents[idx].duration = 0;
                }
            }
        }

        for (idx = 0; idx < effectPoolCount; idx++) {
            if (!effectPool[idx].free) {
                EffectState eff = effectPool[idx];
                // Effects advance by the same 50-unit tick as the timed events.
                eff.age += 50;

                if (eff.age >= eff.life) {
                    freeEffect(idx);
                    continue;
                }

                if (!eff.screenRelative) {
                    // Culls world-space effects more than 164 minimap pixels (20.5 tiles) from the
                    // view centre on either axis.
                    int minX = (-164 * tileWidth) / 8 - offsetX;
                    int maxY = (164 * tileHeight) / 8 - offsetY;
                    int maxX = (164 * tileWidth) / 8 - offsetX;
                    int minY = (-164 * tileHeight) / 8 - offsetY;
                    if (eff.x < minX || eff.x > maxX || eff.y > maxY || eff.y < minY) {
                        freeEffect(idx);
                        continue;
                    }
                }

                // In camera mode 0, type 2 effects ignore physics and ease from their spawn point
                // toward a fixed corner at (-49, 44) minimap pixels, with a sine sway sized by
                // tileWidth.
                if (eff.type == 2 && levelPhase == 0) {
                    int startX = (-49 * tileWidth) / 8 - offsetX;
                    int startY = (44 * tileHeight) / 8 - offsetY;
                    eff.velX = 0;
                    eff.velY = 0;
                    eff.x = lerpEased(startX, eff.startX, eff.life - eff.age, eff.life, -1);
                    int rnd = nextRandom(idx) & 511;
                    // Sine lookup masked to 512 entries; the >>14 below implies the table values
                    // are scaled by 16384.
                    int sinVal = sineTable[((eff.age >> 1) + rnd) & 511];
                    eff.x += (tileWidth * sinVal) >> 14;
                    eff.y = lerpEased(startY, eff.startY, eff.life - eff.age, eff.life, -1);
                }

                int oldX = eff.x;
                int oldY = eff.y;
                // Verlet step: new = x + (x - prev) + 2*vel minus 1/128 of the last displacement
                // as drag.
                eff.x += eff.x - eff.prevX + 2 * eff.velX - ((eff.x - eff.prevX) >> 7);
                eff.y += eff.y - eff.prevY + 2 * eff.velY - ((eff.y - eff.prevY) >> 7);
                // prev must be set after the update, from the saved values, or the next step would
                // see zero velocity.
                eff.prevX = oldX;
                eff.prevY = oldY;

                if (eff.emitsTrail) {
                    int sprite = eff.sprite;
                    int ex = eff.x;
                    int fy = eff.y;
                    int argX = ex;
                    int argSprite = sprite;
                    triggerEvent(sprite, argX, fy, false);
                }
            }
        }

        effectTick += 50;
    }

    private static void releaseCache() {
        // Cached strip images live at images[1100..1100+cacheRectCount), and are released only
        // while the cache is marked valid.
        if (cacheValid) {
            cacheValid = false;
            cacheRects = null;
            int n;
            for (n = 0; n < cacheRectCount; n++)
                images[n + 1100] = null;

            cacheRectCount = 0;
        }

        // Tile arrays are cleared even if no cache existed; isBlockingTile must not run until
        // loadLevel rebuilds them.
        tileIds = null;
        tileTypes = null;
    }

    private static void readLevelInfo(int world, int row, int column, Cell cell) {
        // dataInts rows of three ints from index 171 describe each block; the block index is
        // world*9 + row*3 + column, offset by 2.
        byte[] data = readBlock(
                dataInts[171 + (2 + world * 3 * 3 + row * 3 + column) * 3],
                dataInts[171 + ((2 + world * 3 * 3 + row * 3 + column) * 3 + 1)],
                dataInts[171 + ((2 + world * 3 * 3 + row * 3 + column) * 3 + 2)],
                null);
        int pos = 0;
        pos++;
        byte cols = data[0];
        pos++;
        byte rows = data[1];
        pos++;
        cell.threshold = data[2];
        pos++;
        byte paletteCount = data[3];
        pos++;
        byte depth;
        // Values outside 0..200 are treated as corrupt and reset to 0.
        if ((depth = data[4]) > 200 || depth < 0)
            depth = 0;

        cell.depth = depth;
        pos++;
        // Header is six bytes; byte 5 is skipped.
        pos++;
        int[] palette = new int[paletteCount];

        int n;
        for (n = 0; n < paletteCount; n++) {
            palette[n] = (int) data[pos++];
        }

        cell.spawnCount = 0;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int value;
                // Counts cells whose mapped tile type is 12, the same kind loadLevel turns into
                // projectile spawns.
                if ((value = palette[data[pos++]]) == 12)
                    cell.spawnCount++;
            }
        }
    }

    private static void loadLevel() {
        byte[] data = readBlock(
                dataInts[171 + (2 + selectedWorld * 3 * 3 + missionRow * 3 + missionColumn) * 3],
                dataInts[171 + ((2 + selectedWorld * 3 * 3 + missionRow * 3 + missionColumn) * 3 + 1)],
                dataInts[171 + ((2 + selectedWorld * 3 * 3 + missionRow * 3 + missionColumn) * 3 + 2)],
                null);

        // Fixed capacities: 140 nodes, 50 edges, 2100 adjacency entries, and 5 units, levelItems
        // and slots; addNode and createEdge must respect them.
        nearbyNodes = new int[100];

        adjacency = new short[2100];
        int n;
        // -1 marks empty adjacency entries, so the arrays cannot be left at their default 0.
        for (n = 0; n < 2100; n++)
            adjacency[n] = -1;

        groundLinks = new short[2100];
        for (n = 0; n < 2100; n++)
            groundLinks[n] = -1;

        searchCallLimit = 150000;

        buildingNodes = new NodeSnapshot[140];
        buildingEdges = new EdgeSnapshot[50];

        for (n = 0; n < 140; n++)
            buildingNodes[n] = new NodeSnapshot();

        for (n = 0; n < 50; n++)
            buildingEdges[n] = new EdgeSnapshot();

        itemBlocked = new boolean[5];
        for (n = 0; n < 5; n++)
            itemBlocked[n] = false;

        nodes = new Waypoint[140];
        for (n = 0; n < 140; n++)
            nodes[n] = new Waypoint();

        edges = new Edge[50];
        for (n = 0; n < 50; n++)
            edges[n] = new Edge();

        structureMoved = true;
        edgeCount = 0;
        nodeCount = 0;
        rescanPending = false;
        heuristic = null;
        visited = new boolean[140];
        bestCosts = new int[140];
        searchPath = new int[140];
        buildPending = false;
        scrollVelX = 0;
        scrollVelY = 0;
        hintVisible = false;
        pathPoints = new int[10];
        levelItems = new Projectile[5];
        for (n = 0; n < 5; n++)
            levelItems[n] = new Projectile();

        levelItemCount = 0;
        pathNodes = new int[500];
        pathLengths = new int[5];
        unitDrawOrder = new int[5];
        for (n = 0; n < 5; n++)
            unitDrawOrder[n] = n;

        unitsSpawned = 0;
        units = new Unit[5];
        for (n = 0; n < 5; n++)
            units[n] = new Unit();

        itemClaimed = new boolean[5];
        for (n = 0; n < 5; n++)
            itemClaimed[n] = false;

        costToGoal = new int[140];
        for (n = 0; n < 140; n++)
            costToGoal[n] = -1;

        sinCos = new int[512];

        Object unusedRef = null;
        int paletteLength = 804;
        int unusedA = 0;
        int unusedB = 0;
        int[] frameWords = new int[201];

        int word;
        // First 804 bytes are 201 big-endian ints loaded into frameTable.
        byte[] frameBytes = readBlock(0, 0, 804, null);
        for (n = 0; n < 804; n += 4) {
            word = ((frameBytes[n] & 255) << 24)
                    + ((frameBytes[n + 1] & 255) << 16)
                    + ((frameBytes[n + 2] & 255) << 8)
                    + (frameBytes[n + 3] & 255);
            frameWords[n >> 2] = word;
        }

        frameTable = frameWords;
        unitAnimPaused = false;

        // Runs the actor routine once per colour index with n scaled to 16.16 (n/256), presumably
        // filling sinCos; markerIndex must be set before each call.
        for (n = 0; n < 256; n++) {
            markerIndex = n;
            drawAnimation(0, -1, -1, 11, (n << 16) / 256, 1);
        }

        markerIndex = -1;
        startSpriteMode = -1;
        resetMode(0);
        hopEffectSpawned = false;
        unitIcons = new SlotState[5];
        for (n = 0; n < 5; n++) {
            unitIcons[n] = new SlotState();
            unitIcons[n].unitIndex = -1;
            unitIcons[n].type = 0;
            unitIcons[n].enterTime = gameTime;
        }

        startNode = -1;
        goalNode = -1;
        physicsEnabled = true;
        pieceLimit = 50;
        scrollMode = 0;
        loadSlot = 0;

        Cell cell;
        // A negative row or level skips the per-cell data; otherwise the first visit opens the
        // mission (flag bit 1, drawn open on menu 14, counted for world 4) and saves it.
        if (missionRow >= 0 && missionColumn >= 0 &&
                !(cell = campaignCells[selectedWorld * 3 * 3 + missionRow * 3 + missionColumn]).unlocked) {
            cell.unlocked = true;
            cell.timer = 0;
            saveMissionData(selectedWorld, missionRow, missionColumn, cell, true);
        }

        levelPhase = -1;
        startDelay = 0;
        createBlankImage(1099, 128, 128);

        mapWidth = 0;
        mapHeight = 0;
        int pos = 0;
        // One tile is 32768 world units, which is why projections divide by tileWidth and multiply
        // by 8.
        tileHeight = tileWidth = 32768;

        if (!cacheValid) {
            cacheRectCount = 0;
            cacheValid = true;
            cacheRects = new int[50 * 4];
        }

        byte[] mapData = data;

        pos++;
        mapWidth = (int) mapData[0];
        pos++;
        mapHeight = (int) mapData[1];
        pos++;
        pieceLimit = (int) mapData[2];
        pos++;

        traceHitX = (int) mapData[3];
        pos++;
        // Values outside 0..200 are reset to 0, as for depth in readLevelInfo.
        if ((loadSlot = (int) mapData[4]) > 200 || loadSlot < 0) {
            loadSlot = 0;
        }

        pos++;
        // Map header is seven bytes, followed by traceHitX bytes of tile-type palette.
        pos++;
        tileTypes = new int[traceHitX];
        for (n = 0; n < traceHitX; n++) {
            tileTypes[n] = (int) mapData[pos++];
        }

        int tileStart = pos;
        byte[] mapCopy = mapData;
        tileIds = new int[mapWidth * mapHeight];

        marker25X = -1;
        marker25Y = -1;
        marker26X = -1;
        marker26Y = -1;
        marker27X = -1;
        marker27Y = -1;

        int p;
        // Existing levelItems are detached before the count resets, so stale targets do not
        // outlive the old map.
        for (p = 0; p < levelItemCount; p++) {
            if (!levelItems[p].removed)
                setObjectTarget(p, -1);
        }

        levelItemCount = 0;
        int startFound = 0;
        int kind = 0;

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                byte tileValue = mapCopy[tileStart++];
                // Tile bytes index tileTypes, so each must be below traceHitX; the type picks a spawn
                // role.
                switch (kind = tileTypes[mapCopy[tileStart - 1]]) {
                    case 12: {
                        int px = col * tileWidth + tileWidth / 2;
                        int py = row * tileHeight + tileHeight / 2;

                        int x = px;
                        int slot = levelItemCount;

                        for (int idx = 0; idx < levelItemCount; idx++) {
                            if (levelItems[idx].removed) {
                                slot = idx;
                                break;
                            }
                        }

                        levelItems[slot].startX = x;
                        levelItems[slot].startY = py;
                        levelItems[slot].x = x;
                        levelItems[slot].y = py;
                        levelItems[slot].target = -1;
                        levelItems[slot].removed = false;
                        levelItems[slot].collected = false;

                        markObjectCells(slot, false);

                        if (slot == levelItemCount) {
                            levelItemCount++;
                        }

                        // Spawn tiles are stored as tile 0 so they are neither drawn nor blocking.
                        tileValue = 0;
                    } break;
                    case 20:
                    case 21:
                    case 22:
                    case 23: {
                        int nodeIdx = addNode(col * tileWidth + tileWidth / 2, row * tileHeight + 32);
                        nodes[nodeIdx].flags = 128;

                        if (kind == 21)
                            nodes[nodeIdx].flags |= 1;

                        if (kind == 23) {
                            nodes[nodeIdx].flags |= 29;
                            goalNode = nodeIdx;
                        }

                        if (kind == 20) {
                            nodes[nodeIdx].flags |= 29;

                            startNode = nodeIdx;
                            // A type 24 marker overrides camera placement; it wins when it comes
                            // earlier in scan order, since startFound then stops the type 20 start
                            // from moving the camera.
                            if (startFound == 0) {
                                viewTargetX = offsetX = -(col * tileWidth + tileWidth / 2);
                                viewTargetY = offsetY = -(row * tileHeight + tileHeight / 2);
                                homeX = -viewTargetX;
                                homeY = -viewTargetY;
                            }
                        }
                    } break;
                    case 24:
                        startFound = 1;
                        viewTargetX = offsetX = -(col * tileWidth + tileWidth / 2);
                        viewTargetY = offsetY = -(row * tileHeight + tileHeight / 2);
                        homeX = -viewTargetX;
                        homeY = -viewTargetY;
                        break;
                    case 25:
                        marker25X = col * tileWidth + tileWidth / 2;
                        marker25Y = row * tileHeight + tileHeight / 2;
                        break;
                    case 26:
                        marker26X = col * tileWidth + tileWidth / 2;
                        marker26Y = row * tileHeight + tileHeight / 2;
                        break;
                    case 27:
                        marker27X = col * tileWidth + tileWidth / 2;
                        marker27Y = row * tileHeight + tileHeight / 2;
                        break;
                    default:
                        break;
                }

                // Only the low 16 bits hold the tile id; the high bits of any existing value are
                // kept.
                tileIds[row * mapWidth + col] = tileIds[row * mapWidth + col] & ~65535 | (int) tileValue;
            }
        }

        for (int nodeA = 0; nodeA < nodeCount; nodeA++) {
            for (int nodeB = nodeA + 1; nodeB < nodeCount; nodeB++) {
                nodes[nodeA].flags |= 64;
                nodes[nodeB].flags |= 64;
                // Two nodes both carrying flag 1 (type 21) are never linked.
                if ((nodes[nodeA].flags & 1) != 0 && (nodes[nodeB].flags & 1) != 0) {
                    continue;
                }

                // Links nodes closer than 3200 world units (10240000 squared), about a tenth of a
                // tile.
                if (distanceSquared(nodeA, nodeB) < 10240000) {
                    int edgeIdx = createEdge(nodeA, nodeB);
                    if (edgeIdx >= 0) {
                        edges[edgeIdx].flags |= 3;
                    }
                }
            }
        }

        scatterNodes();
        applyWorldTheme(selectedWorld);
        buildTileCache();
    }

    private static boolean isBlockingTile(int tile) {
        int id = tile & 65535;
        switch (tileTypes[id]) {
            case 0:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                return false;
            default:
                // Other types block, except ids 52 and 21..24, which stay passable whatever their
                // type.
                if (id != 52 && (id < 21 || id > 24))
                    return true;
                else
                    return false;
        }
    }

    private static boolean isInCachedRect(int x, int y) {
        // Out-of-map cells count as covered, which stops the rectangle scans at the map edge.
        if (x < mapWidth && y < mapHeight && x >= 0 && y >= 0) {
            int idx = 0;

            for (int n = 0; n < cacheRectCount; n++) {
                int x0 = cacheRects[idx];
                int y0 = cacheRects[idx + 1];
                int x1 = cacheRects[idx + 2];
                int y1 = cacheRects[idx + 3];
                if (x >= x0 && x < x1 && y >= y0 && y < y1) {
                    return true;
                }

                idx += 4;
            }

            return false;
        } else
            return true;
    }

    // Groups blocking tiles into rectangles and pre-renders each one into a cached image.
    private static void buildTileCache() {
        cacheRectCount = 0;
        int tileIndex = 0;

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (isBlockingTile(tileIds[tileIndex]) &&
                        !isInCachedRect(col, row)) {
                    int startRow = row;
                    int startCol = col;

                    int endCol;
                    // Grows the run right until a covered, open or out-of-map cell, capped at 16
                    // tiles wide.
                    for (endCol = col;
                         !isInCachedRect(endCol, startRow) &&
                                 isBlockingTile(tileIds[startRow * mapWidth + endCol]) &&
                                 endCol - startCol < 16;
                         endCol++)
                        ;

                    int spanW;
                    if ((spanW = endCol - startCol) > 0) {
                        int endRow = startRow + 1;

                        int scanX;
                        int rowSpan;
                        while (true) {
                            for (scanX = startCol; !isInCachedRect(scanX, endRow) && isBlockingTile(tileIds[endRow * mapWidth + scanX]) && scanX - startCol < 16; scanX++)
                                ;

                            // Adds rows only while each row has the same run width, capped at 16
                            // rows tall.
                            if ((rowSpan = scanX - startCol) != spanW || endRow - startRow >= 15) {
                                break;
                            }

                            endRow++;
                        }

                        // Each rectangle takes four ints (x0, y0, x1, y1 exclusive); cacheRects
                        // holds 50, so more than 50 rectangles overflows it.
                        int rectBase = cacheRectCount << 2;
                        cacheRects[rectBase] = startCol;
                        cacheRects[rectBase + 1] = startRow;
                        cacheRects[rectBase + 2] = startCol + spanW;
                        cacheRects[rectBase + 3] = endRow;

                        int rectIdx;
                        int rb = (rectIdx = cacheRectCount) << 2;
                        int rx0 = cacheRects[rb];
                        int ry0 = cacheRects[rb + 1];
                        int rx1 = cacheRects[rb + 2];
                        int ry1 = cacheRects[rb + 3];
                        // Image is 8 pixels per tile; rows are drawn bottom-up, matching the
                        // flipped y axis used elsewhere.
                        createBlankImage(rectIdx + 1100, rx1 - rx0 << 3, ry1 - ry0 << 3);
                        setTargetImage(rectIdx + 1100);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, rx1 - rx0 << 3, ry1 - ry0 << 3);

                        for (int yy = ry0; yy < ry1; yy++) {
                            for (int xx = rx0; xx < rx1; xx++) {
                                int tileOffset = yy * mapWidth + xx;
                                drawTile(tileIds[tileOffset], xx - rx0 << 3, ry1 - yy - 1 << 3);
                            }
                        }

                        // Restores the default drawing target after setTargetImage redirected
                        // graphics.
                        graphics = screenGraphics;
                        cacheRectCount++;
                    }
                }

                tileIndex++;
            }
        }
    }

  private static void drawTile(int tile, int x, int y)
  {
    // Only the low 16 bits select the tile type, so higher bits are ignored here.
    int index = tile & 0xFFFF;
    graphics.setColor(5258029);

    switch (tileTypes[index])
    {
    case 0:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
      return;
    }

    int sprite;
    if (index == 21) {
      sprite = tileSpriteBase;
    } else if (index == 23) {
      sprite = tileSpriteBase + 1;
    } else {
      if ((index != 51) && (index != 52)) sprite = tileSpriteBase + 2; else
        sprite = tileSpriteBase + 3;
    }
    drawImageFrame(sprite, x, y, 20, 0);
  }

  /**
   * Walks the tile grid from (fromX, fromY) to (toX, toY) one cell at a time and returns the type
   * of the first solid or slope tile it meets, or 0 if the line stays clear or leaves the map.
   * When resolveHit is true the hit position is written to traceHitX/traceHitY; when false, a slope hit
   * returns at once without a position.
   */
  private static int traceTileLine(int fromX, int fromY, int toX, int toY, boolean resolveHit)
  {
    if (tileIds.length == 0) {
      return 0;
    }
    int cellX = fromX / tileWidth;
    int cellY = fromY / tileHeight;
    int endCellX = toX / tileWidth;
    int endCellY = toY / tileHeight;

    traceCellX = cellX;
    traceCellY = cellY;
    if ((cellX == endCellX) && (cellY == endCellY))
    {
      if ((cellX < 0) || (cellY < 0) || (cellX >= mapWidth) || (cellY >= mapHeight)) {
        return 0;
      }
      int tileType;
      if (((tileType = getTileType(cellX, cellY)) == 1) || (tileType == 10)) {
        traceHitX = fromX;
        traceHitY = fromY;
        return 1;
      }
      if (tileType == 0) {
        return 0;
      }
    }
    // Cell sizes and deltas are taken in units of 32 pixels, so tiles narrower than 32 give a cell
    // size of 0 and short lines give a delta of 0.
    int cellSizeY = tileHeight >> 5;
    int cellSizeX = tileWidth >> 5;
    int deltaY = toY - fromY >> 5;
    int deltaX = toX - fromX >> 5;
    // positions inside a cell are scaled by the other axis' delta unless the line is axis-aligned
    int axisAligned;
    // For a diagonal line, in-cell positions are multiplied by the other axis' delta, so the
    // crossing tests below compare products and need no division. For an axis-aligned line they
    // stay plain in-cell offsets in 32-pixel units.
    int posX = (axisAligned = (deltaY != 0) && (deltaX != 0) ? 0 : 1) == 0
      ? (fromX - cellX * tileWidth) * deltaY >> 10 : fromX - cellX * tileWidth >> 5;
    int posY = axisAligned == 0 ? (fromY - cellY * tileHeight) * deltaX >> 10 : fromY - cellY * tileHeight >> 5;
    int endPosX = axisAligned == 0 ? (toX - endCellX * tileWidth) * deltaY >> 10 : toX - endCellX * tileWidth >> 5;
    int endPosY = axisAligned == 0 ? (toY - endCellY * tileHeight) * deltaX >> 10 : toY - endCellY * tileHeight >> 5;
    int spanX = axisAligned == 0 ? cellSizeX * deltaY >> 5 : cellSizeX;
    int spanY = axisAligned == 0 ? cellSizeY * deltaX >> 5 : cellSizeY;

    int steps = 0;
    int reachedEnd = 0;
    while (reachedEnd == 0)
    {
      steps++;
      traceCellX = cellX;
      traceCellY = cellY;
      // Past 100 cells the start point is written to traceHitX/traceHitY, but the loop keeps going.
      if (steps > 100)
      {
        traceHitX = fromX;
        traceHitY = fromY;
      }
      reachedEnd = (cellX == endCellX) && (cellY == endCellY) ? 1 : 0;
      // A cell outside the map ends the trace with no hit.
      if ((cellX < 0) || (cellY < 0) || (cellX >= mapWidth) || (cellY >= mapHeight)) {
        return 0;
      }
      int tileType;
      if (((tileType = getTileType(cellX, cellY)) != 1) && (tileType != 10))
      {
        int exitX = endPosX;
        int exitY = endPosY;
        // Offset between the scaled Y and X positions. The exit point on a cell edge is derived
        // from it below.
        int slopeOffset = posY - posX;
        if (reachedEnd == 0)
        {
          if (deltaX != 0)
          {
            if (deltaY > 0) {
              exitX = spanY - slopeOffset;
              exitY = spanY;
            } else if (deltaY < 0) {
              exitX = -slopeOffset;
              exitY = 0;
            } else {
              exitX = deltaX > 0 ? cellSizeX : 0;
              exitY = posY;
            }
          }
          if (deltaY != 0)
          {
            if (deltaX == 0) {
              exitY = deltaY > 0 ? cellSizeY : 0;
              exitX = posX;
            } else if (((deltaY <= 0) || (exitX >= spanX) || (exitX <= 0))
                && ((deltaY >= 0) || (exitX <= spanX) || (exitX >= 0))) {
              if (deltaX < 0) {
                exitY = slopeOffset;
                exitX = 0;
              } else if (deltaX > 0) {
                exitY = spanX + slopeOffset;
                exitX = spanX;
              }
            }
          }
        }
        int slope5 = tileType == 5 ? 1 : 0;
        int slope3 = tileType == 3 ? 1 : 0;
        int slope4 = tileType == 4 ? 1 : 0;
        int slope2 = tileType == 2 ? 1 : 0;
        // Types 5 and 3 are slopes on the opposite diagonal to types 4 and 2. Types 1 and 10 are
        // handled as full blocks further down.
        int mirrored = (slope5 == 0) && (slope3 == 0) ? 0 : 1;
        int isSlope;
        if ((isSlope = (mirrored == 0) && ((slope4 == 0) && (slope2 == 0) ? 0 : 1) == 0 ? 0 : 1) != 0)
        {
          int crossesStart;
          int crossesEnd;
          if (axisAligned == 0) {
            crossesStart = mirrored != 0 ? deltaY * posY > deltaX * (spanX - posX) ? 1 : 0 : deltaY * posY > deltaX * posX ? 1 : 0;
            crossesEnd = mirrored != 0 ? deltaY * exitY > deltaX * (spanX - exitX) ? 1 : 0 : deltaY * exitY > deltaX * exitX ? 1 : 0;
          } else {
            crossesStart = mirrored != 0 ? posY > cellSizeX - posX ? 1 : 0 : posY > posX ? 1 : 0;
            crossesEnd = mirrored != 0 ? exitY > cellSizeX - exitX ? 1 : 0 : exitY > exitX ? 1 : 0;
          }
          // Flips the inside/outside sense by travel direction and by which half of the cell types
          // 3 and 2 fill.
          if (((deltaY < 0 ? 1 : 0) ^ (deltaX > 0 ? 1 : 0) ^ ((slope3 == 0) && (slope2 == 0) ? 0 : 1)) != 0)
          {
            crossesStart = crossesStart == 0 ? 1 : 0;
            crossesEnd = crossesEnd == 0 ? 1 : 0;
          }
          if (!resolveHit && ((crossesEnd != 0) || (crossesStart != 0))) {
            return tileType;
          }
          int hitY;
          if (crossesEnd != 0)
          {
            if (mirrored != 0) {
              // Where the two deltas cancel, the line runs parallel to the slope, so the plain
              // scaled position is used to avoid dividing by zero.
              posX = deltaY + deltaX == 0 ? axisAligned != 0 ? posX : (posX << 5) / deltaY
                : (deltaX * cellSizeX - (slopeOffset << 5)) / (deltaY + deltaX);
              hitY = cellSizeX - posX;
            } else {
              hitY = deltaX - deltaY == 0 ? axisAligned != 0 ? posX : (posX << 5) / deltaY
                : (slopeOffset << 5) / (deltaX - deltaY);
              posX = hitY;
            }
            posY = hitY;
          }
          else if (crossesStart != 0)
          {
            // Undoes the delta scaling to get back to 32-pixel units before the position is turned
            // into pixels below.
            posX = axisAligned == 0 ? (posX << 5) / deltaY : posX;
            hitY = axisAligned == 0 ? (posY << 5) / deltaX : posY;
            posY = hitY;
          }
          if ((crossesEnd != 0) || (crossesStart != 0))
          {
            traceHitX = cellX * tileWidth + (posX << 5);
            traceHitY = cellY * tileHeight + (posY << 5);
            return tileType;
          }
        }
        // step into the neighbouring cell the line leaves through
        if (reachedEnd == 0)
        {
          if (deltaY != 0)
          {
            if (exitX == 0) {
              cellX--;
              exitX = spanX;
              posX = spanX;
              posY = exitY;
            } else if (exitX == spanX) {
              cellX++;
              posX = exitX -= spanX;
              posY = exitY;
            }
          }
          else if (deltaX < 0)
          {
            cellX--;
            exitX = spanX;
            posX = spanX;
          }
          else
          {
            cellX++;
            exitX = 0;
            posX = 0;
          }
          if (deltaX != 0)
          {
            if (exitY == 0) {
              cellY--;
              posY = spanY;
              posX = exitX;
            } else if (exitY == spanY) {
              cellY++;
              posY = exitY - spanY;
              posX = exitX;
            }
          }
          else if (deltaY < 0)
          {
            cellY--;
            posY = spanY;
          }
          else
          {
            cellY++;
            posY = 0;
          }
        }
        // Overshooting the end cell on any moving axis stops the trace. The result is whatever
        // type lies in the overshoot cell, not 0.
        if ((reachedEnd == 0) && (((deltaX < 0) && (cellX < endCellX)) || ((deltaX > 0) && (cellX > endCellX))
            || ((deltaY < 0) && (cellY < endCellY)) || ((deltaY > 0) && (cellY > endCellY))))
        {
          int nextType = getTileType(cellX, cellY);
          if (resolveHit)
          {
            // Both branches add the cell origin, as the full-block hit below does.
            traceHitX = (cellX * tileWidth + (axisAligned == 0 ? (posX << 10) / deltaY : posX << 5));
            traceHitY = (cellY * tileHeight + (axisAligned == 0 ? (posY << 10) / deltaX : posY << 5));
          }
          return nextType;
        }
        continue;
      }
      if (resolveHit)
      {
        traceHitX = (cellX * tileWidth + (axisAligned == 0 ? (posX << 10) / deltaY : posX << 5));
        traceHitY = (cellY * tileHeight + (axisAligned == 0 ? (posY << 10) / deltaX : posY << 5));
      }
      return tileType;
    }
    return 0;
  }

  /**
   * Any cell outside the map counts as type 0. Tile ids keep only their low 16 bits.
   */
  private static int getTileType(int column, int row)
  {
    if ((column < 0) || (row < 0) || (column >= mapWidth) || (row >= mapHeight)) {
      return 0;
    }
    // Example: with mapWidth 20, cell (3, 2) reads tileIds[43].
    return tileTypes[(tileIds[(row * mapWidth + column)] & 0xFFFF)];
  }

  private static void clampViewOffset()
  {
    // The "- offsetX + offsetX" pair cancels out. With 16-pixel tiles this gives marginX = 128 and
    // marginY = -128.
    int marginX = 64 * tileWidth / 8 - offsetX + offsetX;
    int marginY = -64 * tileHeight / 8 - offsetY + offsetY;
    int minX = marginX + 0;
    int maxX = tileWidth * mapWidth - marginX;
    int minY = 0 - marginY;
    int maxY = tileHeight * mapHeight + marginY;

    // scroll values are the negated view position, so the test works on -offsetX.
    if (-offsetX <= minX) offsetX = (-minX - 1);
    if (-offsetY <= minY) offsetY = (-minY - 1);
    if (-offsetX > maxX) offsetX = (-maxX);
    if (-offsetY > maxY) offsetY = (-maxY);
    // When the map is narrower than the allowed range on an axis, the view is centred between the
    // two limits.
    if ((-offsetX <= minX) && (-offsetX >= maxX)) offsetX = (-minX - maxX >> 1);
    if ((-offsetY <= minY) && (-offsetY >= maxY)) offsetY = (-maxY - minY >> 1);
    // levelPhase 0 limits the target to the map itself; other modes use the margin bounds above.
    if (levelPhase != 0) {
      if (-viewTargetX < minX) viewTargetX = (-minX);
      if (-viewTargetX > maxX) viewTargetX = (-maxX);
      if (-viewTargetY < minY) viewTargetY = (-minY);
      if (-viewTargetY > maxY) viewTargetY = (-maxY);
    }
    else
    {
      if (-viewTargetX < 0) viewTargetX = (0);
      if (-viewTargetX > mapWidth * tileWidth) viewTargetX = (-mapWidth * tileWidth);
      if (-viewTargetY < 0) viewTargetY = (0);
      if (-viewTargetY > mapHeight * tileHeight) viewTargetY = (-mapHeight * tileHeight);
    }
  }

  /**
   * Records the current scroll as the pan start and the negated target as the end. gameTime marks
   * when the pan began.
   */
  private static void panCameraTo(int focusX, int focusY)
  {
    panStartX = offsetX;
    panStartY = offsetY;
    panTargetX = (-focusX);
    panTargetY = (-focusY);
    panStartTime = gameTime;
    panning = true;
  }

  private static void updateCamera()
  {
    int stepX = 0; int stepY = 0;
    scrollTimeAccum += frameDelta;
    // scroll velocities advance in fixed 15 ms steps
    while (scrollTimeAccum > 15)
    {
      boolean movedX = false; boolean movedY = false;
      if (scrollVelY > 9600) scrollVelY = 9600;
      if (scrollVelY < -9600) scrollVelY = -9600;
      if (scrollVelX > 9600) scrollVelX = 9600;
      if (scrollVelX < -9600) scrollVelX = -9600;
      // These tests can never be true, so they never change a velocity.
      if ((scrollVelY > 0) && (scrollVelY < 0)) scrollVelY = 0;
      if ((scrollVelX > 0) && (scrollVelX < 0)) scrollVelX = 0;
      if ((scrollVelY < 0) && (scrollVelY > 0)) scrollVelY = 0;
      if ((scrollVelX < 0) && (scrollVelX > 0)) scrollVelX = 0;
      // Pressing a direction first adds 225 and then forces the sign, so a reversal jumps straight
      // to the opposite direction instead of braking through zero.
      if (isKeyPressed(262152)) {
        scrollVelY -= 225;
        scrollVelY = (-abs(scrollVelY));
        movedY = true;
      }
      if (isKeyPressed(262156)) {
        scrollVelY += 225;
        scrollVelY = abs(scrollVelY);
        movedY = true;
      }
      if (isKeyPressed(262160)) {
        scrollVelX += 225;
        scrollVelX = abs(scrollVelX);
        movedX = true;
      }
      if (isKeyPressed(262164)) {
        scrollVelX -= 225;
        scrollVelX = (-abs(scrollVelX));
        movedX = true;
      }
      // With no key held, friction removes 750 per step and stops at zero without crossing over.
      if (scrollVelX > 0) {
        if (!movedX) scrollVelX -= 750;
        if (scrollVelX < 0) scrollVelX = 0;
      }
      else if (scrollVelX < 0) {
        if (!movedX) scrollVelX += 750;
        if (scrollVelX > 0) scrollVelX = 0;
      }
      if (scrollVelY > 0) {
        if (!movedY) scrollVelY -= 750;
        if (scrollVelY < 0) scrollVelY = 0;
      }
      else if (scrollVelY < 0) {
        if (!movedY) { scrollVelY += 750;
        }
        if (scrollVelY > 0) scrollVelY = 0;
      }
      stepY += scrollVelY;

      stepX += scrollVelX;

      scrollTimeAccum -= 15;
    }
    // The total step for the frame is capped at ±32768 whatever the velocity.
    if (stepX > 32768) stepX = 32768;
    if (stepX < -32768) stepX = -32768;
    if (stepY > 32768) stepY = 32768;
    if (stepY < -32768) stepY = -32768;
    // levelPhase 8 freezes manual scrolling, but the clamp below still runs.
    if (levelPhase == 8) {
      stepY = stepX = 0;
    }
    viewTargetY += stepY;
    offsetX = (viewTargetX += stepX);
    offsetY = viewTargetY;
    clampViewOffset();
  }

  private static void applyWorldTheme(int world)
  {
    // Switching to the world already shown does nothing while its music plays, so the music is
    // not restarted; a new level of the same world starts it again after the level start stopped it.
    if (loadedWorld == world && currentMusic != -1) return;
    loadedWorld = world;
    switch (world) {
    default:
      break;
    case 0:
      playTrack(2);
      tileSpriteBase = 300;
      break;
    case 1:
      playTrack(3);
      tileSpriteBase = 304;
      break;
    case 2:
      playTrack(4);
      tileSpriteBase = 308;
      break;
    case 3:
      playTrack(5);
      tileSpriteBase = 312;
      break;
    case 4:
      playTrack(6);
      tileSpriteBase = 316;
    }
  }

  private static int getFlagsFor(int kind)
  {
    if (kind == 2) return 32769;
    if (kind == 3) return 3;
    if (kind == 4) return 32769;
    return 3;
  }

  /**
   * Loops a cubic curve through pathPoints, which holds x,y pairs. Each point takes 1024 ms of
   * gameTime.
   */
  private static void updateWaypointCamera()
  {
    // 10-bit fixed point: segment index in the upper bits, fraction in the lower ten
    pathSegment = ((pathFraction = gameTime - pathStartTime) >> 10);
    // For negative elapsed time, the masking here adds the upper bits back into pathSegment so the
    // later % can work.
    if (pathSegment < 0) {
      pathSegment -= (pathSegment & 0xFFFFFC00);
    }
    pathFraction &= 1023;
    // pathPointCount must be non-zero, or the modulo throws.
    pathSegment %= pathPointCount;
    // Adding pathPointCount first keeps the previous index non-negative when the segment is 0.
    int previous = ((pathSegment - 1) + pathPointCount) % pathPointCount;
    int current = pathSegment % pathPointCount;
    int next = (pathSegment + 1) % pathPointCount;
    int afterNext = (pathSegment + 2) % pathPointCount;
    int x = cubicInterpolate(pathFraction, pathPoints[(previous << 1)], pathPoints[(current << 1)],
      pathPoints[(next << 1)], pathPoints[(afterNext << 1)]);
    int y = cubicInterpolate(pathFraction, pathPoints[((previous << 1) + 1)], pathPoints[((current << 1) + 1)],
      pathPoints[((next << 1) + 1)], pathPoints[((afterNext << 1) + 1)]);
    offsetX = -x;
    offsetY = -y;
    viewTargetX = -x;
    viewTargetY = -y;
  }

  private static int getPaletteColor(int kind)
  {
    if (kind == 1) return 2686982;
    if (kind == 2) return 1179656;
    return 3866664;
  }

  /**
   * On the first call after resetDialog, builds the text layout for the selected level. After that
   * it animates the box in, or slides it out after leaving levelPhase 4.
   */
  private static void drawDialog()
  {
    if (!levelInfoShown)
    {
      int wrapWidth = 80;
      int measured = textWidth(32769, strings[55]);
      if (wrapWidth > measured) wrapWidth = measured;
      dialogTextX = (64 - (wrapWidth >> 1));

      // Three levels per row. Each building holds 9 title/description string pairs, starting at
      // strings[116].
      int levelIndex = missionColumn + missionRow * 3;

      int stringIndex = selectedWorld * 9 + levelIndex << 1;
      String title = strings[(stringIndex + 116)];
      String description = strings[(stringIndex + 117)];
      String text = "\u00134:" + title;

      text = text + "\u00132:";
      if ((title.length() > 0) && (description.length() > 0)) text = text + "\n\u00191:\n";
      setupTextLayout(32769, text + description, dialogTextX, 22, wrapWidth, 85, 0, 0, 12, true);

      setTextPaging(-1, true);

      levelInfoShown = true;
    }

    int elapsed = playTime - levelPhaseStartTime;

    int closing = 0;
    if (levelPhase != 4)
    {
      closing = 1;
      // While closing, the dialog stops drawing one second after levelPhaseStartTime; at 1000 itself
      // the tutorial hint may already own the text box, which moveTextBox below would push away.
      if (elapsed >= 1000) {
        return;
      }
      // Counting down turns the closing animation into a reversed opening animation.
      elapsed = 1000 - elapsed;
    }

    int dialogBoxWidth = 110;
    int fitWidth = textWidth(32769, strings[55]) + 8 + 6;
    if (dialogBoxWidth > fitWidth) dialogBoxWidth = fitWidth;

    int dialogBoxHeight = boxHeight + 8;

    int width = dialogBoxWidth;
    int height = dialogBoxHeight;
    if (closing == 0)
    {
      width = lerpEased(0, dialogBoxWidth, elapsed, 500, 1);
      height = lerpEased(0, dialogBoxHeight, elapsed, 500, 1);
    }

    int slide = 0;
    if (closing != 0)
      slide = lerpEased(-128, 0, elapsed - 400, 500, 1);
    setClip(64 - (width >> 1) + slide, 64 - (height >> 1) - 10, width, height + 13);

    int tileX = 64 - (width >> 1) + slide;
    // The background is tiled with sprite 96 in 28-pixel steps to fill the clipped box.
    while (tileX < 64 + (width >> 1) + slide)
    {
      int tileY = 64 - (height >> 1) - 10;
      while (tileY < 64 + (height >> 1) + 13)
      {
        drawImageFrame(96, tileX, tileY, 20, 0);

        tileY += 28;
      }
      tileX += 28;
    }

    if (closing != 0) {
      moveTextBox(dialogTextX + slide, boxY);
    }
    int left = 64 - (width >> 1);
    int top = 64 - (height >> 1) - 10;
    int fullTop = 64 - (dialogBoxHeight >> 1) - 10;
    height += 10;
    drawFrame(left + slide, top, left + width + slide, top + height + 3);
    graphics.setColor(16777215);
    drawLabels(boxFont, textOriginX, textOriginY, scrollPosition >> 10);
    // The clip is reset to the full 128x128 screen before the caption, which sits above the box.
    setClip(0, 0, 128, 128);
    String caption = "" + (missionColumn + 1 + missionRow * 3);
    caption = replacePlaceholder(strings[80], caption, 1);

    int captionY = -textHeight(3) - 5;
    if (closing != 0) {
      captionY = fullTop - 11;
      elapsed = 1000 - elapsed;
    }
    if (levelPhase != 0)
      drawScrollArrows(currentLine > 0 || scrollPosition > 0, currentLine < pageCount - 1);
    drawTextAligned(3, 64, captionY, 64 + slide * 3 / 4, fullTop - 7 - 3, caption, elapsed - 300 << 1, 17);
  }

  private static void resetDialog()
  {
    levelInfoShown = false;
    dialogTextX = boxX;
  }

  private static void markResultTime(boolean silent)
  {
    resultStartTime = gameTime;
    if (!silent)
      queueSound(48, 1950, false, 130);
  }

  /**
   * The loop over unitIcons assigns null to the array itself each pass, not to its entries.
   */
  private static void releaseResources()
  {
    images[1099] = null;
    if (nodeSnapshots != null)
    {
      nodeSnapshots = null;
      nodeSnapshots = null;
    }
    if (edgeSnapshots != null)
    {
      edgeSnapshots = null;
      edgeSnapshots = null;
    }

    frameTable = (nearbyNodes = null);

    sinCos = (pathLengths = null);

    unitDrawOrder = (costToGoal = null);
    for (int index = 0; index < 5; index++)
      units[index] = null;
    units = null;

    itemClaimed = null;
    for (int index = 0; index < 5; index++)
      levelItems[index] = null;
    levelItems = null;

    pathPoints = null;
    for (int index = 0; index < 5; index++)
      unitIcons = null;
    unitIcons = null;
  }

  private static int getBonusDelay()
  {
    if (options[10] > 3) return 0;
    return 600;
  }

  /**
   * The event counters are written before saveOptions, which then runs with these building/level
   * values.
   */
  private static void resetLevel()
  {
    clearQueuedSounds();
    resetCounters();
    hintVisible = false;
    levelClock = 0;
    scrollMode = 0;
    tickAccumulator = 0;
    options[26] = (byte)(missionRow * 3 + missionColumn + 1);
    options[25] = (byte)(selectedWorld + 1);
    options[27] = 1;
    saveOptions();
    previousMenuId = -1;
    bonusShown = false;
    piecesUsed = 0;
    prevPiecesUsed = 0;
    piecesChangeTime = -1000000;
    wipeRight = 0;
    wipeOpening = true;
    unitIconsShown = false;
    nodeSnapshots = null;
    edgeSnapshots = null;
    levelPhase = -1;
    setLevelPhase(4);
    inMenu = false;
    resultDone = false;
    pauseOnHide = true;
    goalReached = false;
    everyUnitLost = false;
    everyUnitDone = false;
    capturedCount = 0;
    toolMarkerFromRadius = 0;
    toolMarkerFromAngle = 0;
    toolMarkerAngle = 0;
    toolMarkerMode = 3;
    setToolMarker(0);
    // Start times 400 ms in the past mean no flash or hit effect is showing when the level starts.
    lastBuildTime = gameTime - 400;
    lastRemoveTime = gameTime - 400;
    loadBuilding();
    tickCount = 0;
    loadLevelPart(8); loadLevelPart(9); loadLevelPart(19);
    statsComputed = false;

    // widen the start span to the left and right while the row above stays type 1
    int startColumn = nodes[goalNode].x / tileWidth;
    int startRow = nodes[goalNode].y / tileHeight;
    int column = startColumn;
    int lastColumn = startColumn;
    // The scan starts at the goal node's cell. It moves left while the row above is type 1 and the
    // current cell is type 0, except that the start cell itself is always accepted. goalLeftColumn is
    // the last column accepted.
    while ((column >= 0) && (startRow > 0) &&
      (tileTypes[(tileIds[((startRow - 1) * mapWidth + column)] & 0xFFFF)] == 1) && (
      (tileTypes[(tileIds[(startRow * mapWidth + column)] & 0xFFFF)] == 0) || (lastColumn == column))) {
      lastColumn = column; column--;
    }

    goalLeftColumn = lastColumn;
    startColumn = nodes[goalNode].x / tileWidth;
    startRow = nodes[goalNode].y / tileHeight;
    column = startColumn;
    lastColumn = startColumn;
    // Same scan toward the right edge, giving goalRightColumn.
    while ((column < mapWidth) && (startRow > 0) &&
      (tileTypes[(tileIds[((startRow - 1) * mapWidth + column)] & 0xFFFF)] == 1) && (
      (tileTypes[(tileIds[(startRow * mapWidth + column)] & 0xFFFF)] == 0) || (lastColumn == column))) {
      lastColumn = column; column++;
    }
    goalRightColumn = lastColumn;

    countLinks();
    prevPiecesUsed = piecesUsed;
    // A tutorial shows only in the first level of building 0 or 1, until its options flag is
    // set.
    if ((missionRow == 0) && (missionColumn == 0) && (selectedWorld == 0) && (options[20] == 0))
    {
      tutorialMode = 1;
    }
    else if ((missionRow == 0) && (missionColumn == 0) && (selectedWorld == 1) && (options[21] == 0))
    {
      tutorialMode = 2;
    }
    else tutorialMode = 0;

    resetKeys();

    playSound(7, 131, 1);
  }

    // Edges whose stress is close to breaking emit sparks at their midpoint.
    private static void emitStressSparks() {
        // Only edges that are not removed and have flag bit 1 clear can spark; stress is signed,
        // so tension and compression are treated alike.
        for (int edge = 0; edge < edgeCount; edge++) {
            if (!edges[edge].removed && (edges[edge].flags & 1) == 0) {
                int stress;
                int intensity;
                if ((stress = edges[edge].tension) < 7500 && stress > -7500) {
                    if (stress > 4000) {
                        // The band 4000..7500 maps linearly onto 0..255; for example stress 5750
                        // gives (1750 << 8) / 3500 = 128. Stress of 7500 or more in either
                        // direction saturates at 255.
                        intensity = (stress - 4000 << 8) / 3500;
                    } else if (stress < -4000) {
                        intensity = (-stress - 4000 << 8) / 3500;
                    } else {
                        intensity = 0;
                    }
                } else {
                    intensity = 255;
                }
                // Intensity only gates the spark here. Anything at or below 4000 in magnitude
                // produces none.
                if (intensity > 0) {
                    int fromX = nodes[edges[edge].nodeA].x;
                    int fromY = nodes[edges[edge].nodeA].y;
                    int toX = nodes[edges[edge].nodeB].x;
                    int toY = nodes[edges[edge].nodeB].y;
                    // The shift applies to the sum, so this is the average of the two endpoints.
                    int midX = fromX + toX >> 1;
                    int midY = fromY + toY >> 1;
                    triggerEvent(0, midX, midY, false);
                }
            }
        }
    }

    private static void updateGame() {
        // With a menu over the level nothing else is simulated. Once the won result has played
        // out, the level is left for its menu (9 or 10), which goes on drawing the result.
        if (inMenu) {
            if (resultDone) {
                gameMenu = currentState;
                leaveGame(false);
                resetKeys();
            }
            updateHud(true);
            return;
        }
        if (tutorialMode > 0) {
            int elapsed = playTime - levelPhaseStartTime;
            // Tutorial steps advance only in state 8, and only 1000 ms or more after that state
            // began.
            if (levelPhase == 8 && elapsed >= 1000) {
                if (tutorialMode == 1 && !messageOpen) {
                    if (tutorialStep == 1) {
                        setSpeedMode(2);
                        showMessage(strings[55], 256);
                        arrowX = nodes[startNode].x;
                        arrowY = nodes[startNode].y + tileHeight * 5;
                        arrowMode = 1;
                    } else if (tutorialStep == 2) {
                        setSpeedMode(0);
                        panCameraTo(nodes[goalNode].x, nodes[goalNode].y + (tileHeight << 2));
                        showMessage(strings[56], 256);
                        arrowX = nodes[goalNode].x;
                        arrowY = nodes[goalNode].y + tileHeight * 3;
                        arrowMode = 1;
                    } else if (tutorialStep == 3) {
                        int from = edges[2].nodeA;
                        int to = edges[2].nodeB;
                        int midX = nodes[from].x + nodes[to].x >> 1;
                        int midY = nodes[from].y + nodes[to].y >> 1;
                        panCameraTo(midX + 32 * tileWidth / 8, midY);
                        arrowX = midX;
                        arrowY = midY + (tileHeight << 1);
                        arrowMode = 1;
                        showMessage(strings[57], 256);
                    } else if (tutorialStep > 3) {
                        panCameraTo(homeX, homeY);
                        setLevelPhase(0);
                    }
                    // tutorialStep advances every time this block runs. Once it passes the last
                    // scripted step, the camera returns home and the state goes to 0.
                    tutorialStep++;
                } else if (tutorialMode == 2 && !messageOpen) {
                    if (tutorialStep == 1) {
                        showNotice(strings[54]);
                        hintVisible = false;
                    } else if (tutorialStep > 1) {
                        panCameraTo(homeX, homeY);
                        setLevelPhase(0);
                    }
                    tutorialStep++;
                }
            }
        }
        // While frozen, only particles keep advancing, in the same 50 ms steps. Play time, input
        // and physics all stay paused.
        if (messageOpen) {
            tickAccumulator += frameDelta;
            while (tickAccumulator >= 50) {
                updateEntities();
                tickAccumulator -= 50;
            }
            return;
        }
        levelClock += frameDelta;
        updateHud(false);
        // Bit 1 of options[17] makes this hint appear only once. The flag is saved straight
        // away so it stays set across sessions.
        if (levelPhase == 0 && (options[17] & 1) == 0 && pieceLimit - piecesUsed <= 1) {
            options[17] |= 1;
            saveOptions();
            showNotice(strings[52]);
            hintVisible = true;
            arrowX = -49 * tileWidth / 8 - offsetX;
            arrowY = 40 * tileHeight / 8 - offsetY;
            arrowMode = 0;
        }
        if (levelPhase == 2) {
            int elapsed;
            if ((elapsed = playTime - levelPhaseStartTime) > getBonusDelay()) {
                setSpeedMode(1);
            }
            if (elapsed > 1000 && options[16] == 0) {
                options[16] = 1;
                saveOptions();
                showMessage(strings[43], 640);
            }
        }
        updateCamera();
        aliveEdgeCount = 0;
        for (int edge = 0; edge < edgeCount; edge++) {
            if (!edges[edge].removed) {
                aliveEdgeCount++;
            }
        }
        if (levelPhase == 5) {
            for (int unit = 0; unit < 5; unit++) {
                // Each unit starts this animation after its own delay of under 1000 ms. The delay
                // is derived from unit, world and level, so it stays the same on every replay of a
                // level.
                if (playTime - levelPhaseStartTime > nextRandom(unit * 987 + selectedWorld * 2301 + missionColumn * 4001) % 1000) {
                    setUnitState(unit, 8);
                }
            }
        }
        tickAccumulator += frameDelta;
        updateInput();
        // Fixed 50 ms simulation steps
        while (tickAccumulator >= 50) {
            if (nextAbsRandom() % 20 == 0) {
                int left = (-64 * tileWidth / 8 - offsetX) / tileWidth;
                int right = (64 * tileWidth / 8 - offsetX) / tileWidth;
                int bottom = (64 * tileHeight / 8 - offsetY) / tileHeight;
                // The top edge reaches two extra rows above the view so drops can start off
                // screen.
                int top = (-64 * tileHeight / 8 - offsetY) / tileHeight - 2;
                if (left < 0) {
                    left = 0;
                }
                if (right >= mapWidth) {
                    right = mapWidth - 1;
                }
                if (bottom > mapHeight - 1) {
                    bottom = mapHeight - 1;
                }
                if (top < 0) {
                    top = 0;
                }
                // Collect visible tiles of id 52 that lie above a tile of another type
                int found = 0;
                // Found is capped at 80 ints, which is 40 tiles. Because row stays below bottom,
                // and bottom is at most mapHeight - 1, the row + 1 lookup stays inside the map.
                for (int row = top; row < bottom && found < 80; row++) {
                    for (int col = left; col <= right && found < 80; col++) {
                        if ((tileIds[row * mapWidth + col] & 0xffff) == 52 && tileTypes[tileIds[row * mapWidth + col] & 0xffff] == 10
                                && tileTypes[tileIds[(row + 1) * mapWidth + col] & 0xffff] != 10) {
                            candidateBuffer[found++] = col;
                            candidateBuffer[found++] = row;
                        }
                    }
                }
                if (found > 0) {
                    // Each candidate occupies two ints (col, row), so found >> 1 is the tile count
                    // and the pick is shifted back to an even index. For example, found = 6 holds
                    // 3 tiles, and a remainder of 2 selects index 4.
                    int pick = nextAbsRandom() % (found >> 1) << 1;
                    int dropY = candidateBuffer[pick + 1] * tileHeight - (tileHeight >> 1);
                    spawnParticle(3, candidateBuffer[pick] * tileWidth + nextAbsRandom() % tileWidth, dropY, 50 + nextAbsRandom() % 100);
                }
            }
            if (levelPhase == 2 || levelPhase == 5) {
                spawnTimer += 50;
                if (unitsSpawned < 5) {
                    while (spawnTimer > 2000) {
                        spawnTimer -= 2000;
                        placeUnit(unitsSpawned);
                        resetUnit(unitsSpawned);
                        units[unitsSpawned].claimedTarget = -1;
                        setUnitState(unitsSpawned, 7);
                        setUnitSpeed(unitsSpawned, 4);
                        if (++unitsSpawned > 5) {
                            unitsSpawned--;
                            continue;
                        }
                        triggerEvent(9, nodes[startNode].x, nodes[startNode].y, false);
                    }
                }
                // A path is recomputed only on a step in which the structure was flagged as moved.
                if (structureMoved) {
                    searchRoute(goalNode, startNode, null, 0, costToGoal, 0);
                }
                walkTime += 50;
                // The item claims are rebuilt from scratch every step from the units' claims.
                for (int slot = 0; slot < levelItemCount; slot++) {
                    itemClaimed[slot] = false;
                }
                for (int unit = 0; unit < 5; unit++) {
                    if (units[unit].claimedTarget != -1) {
                        itemClaimed[units[unit].claimedTarget] = true;
                    }
                }
                for (int unit = 0; unit < 5; unit++) {
                    if (unit < unitsSpawned) {
                        updateUnit(unit, 50);
                    } else if (structureMoved) {
                        placeUnit(unit);
                    }
                }
            }
            // Cleared once the step has reacted to it, so a move found by the physics below is
            // handled by the next step.
            structureMoved = false;
            if (physicsEnabled && gameTime - hudSlideStartTime > getBonusDelay()) {
                updatePhysics();
                boolean moved = false;
                // The scan stops at the first node that has drifted more than 10 units on either
                // axis from its rest position.
                for (int node = 0; node < nodeCount && !structureMoved; node++) {
                    if (!nodes[node].removed) {
                        int shiftX = nodes[node].x - nodes[node].restX >> 10;
                        int shiftY = nodes[node].y - nodes[node].restY >> 10;
                        if ((shiftX < 0 ? -shiftX : shiftX) > 10 || (shiftY < 0 ? -shiftY : shiftY) > 10) {
                            structureMoved = true;
                            rescanPending = false;
                            moved = true;
                            break;
                        }
                    }
                }
                // Every rest position is rebased after a move, so the next move is measured from
                // the new shape.
                if (moved) {
                    for (int node = 0; node < nodeCount; node++) {
                        nodes[node].restX = nodes[node].x;
                        nodes[node].restY = nodes[node].y;
                    }
                }
                emitStressSparks();
                playLinkSounds();
            }
            // Dynamics and route timing advance only once the level has left state 0.
            if (levelPhase != 0) {
                updateDynamics();
            }
            updateEntities();
            // Routing starts 500 ms of simulated time after state 1 is entered, and the state then
            // moves to 2.
            if (levelPhase == 1 && (startDelay += 50) >= 500) {
                computeRoute(startNode, goalNode);
                setLevelPhase(2);
            }
            // The level is lost only after all 5 units have been lost for more than 3000 ms
            // without a break. Any step where that condition fails resets the timer.
            if (unitsSpawned == 5 && allUnitsLost()) {
                if ((lossTimer += 50) > 3000) {
                    setLevelPhase(6);
                }
            } else {
                lossTimer = 0;
            }
            tickAccumulator -= 50;
            tickCount++;
        }
        if ((everyUnitLost || everyUnitDone && !goalReached) && levelPhase != 6) {
            setLevelPhase(6);
        }
        if (goalReached && levelPhase == 2) {
            // Reaching the goal while over budget still counts as a failure.
            if (capturedCount < 0) {
                setLevelPhase(6);
            } else {
                setLevelPhase(5);
            }
        }
        updateScroll();
        if (levelPhase == 4) {
            updateResults();
        }
        cameraCenterX = -viewTargetX;
        cameraCenterY = -viewTargetY;
        if (levelPhase == 0) {
            updateBuildMode();
            // In build mode the toolbar switches to mode 3 once the pieces run out. Mode 0
            // switches one piece earlier than mode 1.
            if (piecesUsed + 1 >= pieceLimit && toolbarMode == 0) {
                toolbarMode = 3;
            }
            if (piecesUsed >= pieceLimit && toolbarMode == 1) {
                toolbarMode = 3;
            }
        }
        // Outside build mode the toolbar is always kept in mode 3.
        if (levelPhase != 0) {
            toolbarMode = 3;
        }
    }

    private static void pickNearest(int pointX, int pointY) {
        int bestDistance = Integer.MAX_VALUE;
        int bestAlignment = Integer.MAX_VALUE;
        int nearest = -1;
        // The nearest slot starts just below the second slot's limit. This lets the first node
        // that qualifies land in nearest rather than second.
        int nearestDist = 2147483646;
        int second = -1;
        int secondDist = Integer.MAX_VALUE;
        // Find the two free nodes closest to the focus point
        for (int node = 0; node < nodeCount; node++) {
            if ((nodes[node].flags & 0xc) == 0 && !nodes[node].removed) {
                // Positions are shifted down by 10 bits before squaring so the sum stays small
                // enough for an int.
                int offX = nodes[node].x - cameraCenterX >> 10;
                int offY = nodes[node].y - cameraCenterY >> 10;
                int dist;
                if ((dist = offX * offX + offY * offY) < secondDist) {
                    if (dist < nearestDist) {
                        second = nearest;
                        secondDist = nearestDist;
                        nearest = node;
                        nearestDist = dist;
                    } else {
                        second = node;
                        secondDist = dist;
                    }
                }
            }
        }
        nearestNode = nearest;
        secondNode = second;
        // A candidate new link between the two nearest free nodes is only considered when they are
        // not already joined. It sets selectedEdge to -1 to mark it as not an existing edge.
        if (nearestNode >= 0 && secondNode >= 0 && !areLinked(nearestNode, secondNode)) {
            Waypoint first = nodes[nearestNode];
            Waypoint other = nodes[secondNode];
            // Clearing the low 6 bits rounds distances down to multiples of 64. Nearly equal
            // distances then tie, and the alignment test decides between them.
            int distance = distanceToSegment(pointX, pointY, first.x, first.y, other.x, other.y) & ~0x3f;
            int dragX = pointX - nearestX >> 5;
            int dragY = pointY - nearestY >> 5;
            int segX = first.x - other.x >> 5;
            int segY = first.y - other.y >> 5;
            int segLen;
            // Pairs whose scaled squared length is 12800 or more are never offered as a new link.
            if ((segLen = segX * segX + segY * segY >> 10) < 12800) {
                int alignment = 0;
                if (segLen != 0) {
                    int dot;
                    // Alignment is the squared projection of the drag onto the segment. A lower
                    // value means the drag runs more across the segment, and lower is preferred.
                    alignment = (dot = segX * dragX + segY * dragY >> 10) * dot / segLen;
                }
                bestAlignment = alignment;
                bestDistance = distance;
                selectedEdge = -1;
            }
        }
        for (int edge = 0; edge < edgeCount; edge++) {
            int distance;
            // An existing edge may replace the candidate on an equal rounded distance, but only if
            // its alignment is lower.
            if (!edges[edge].removed && (distance = edgeCost(edge, pointX, pointY) & ~0x3f) <= bestDistance) {
                int dragX = pointX - edgeCostLastX >> 5;
                int dragY = pointY - edgeCostLastY >> 5;
                int dragLen = isqrtFixed(dragX * dragX + dragY * dragY);
                int dirX = dragLen == 0 ? 0 : (pointX - edgeCostLastX << 5) / dragLen;
                int dirY = dragLen == 0 ? 0 : (pointY - edgeCostLastY << 5) / dragLen;
                Waypoint first = nodes[edges[edge].nodeA];
                Waypoint other = nodes[edges[edge].nodeB];
                int segX = first.x - other.x >> 5;
                int segY = first.y - other.y >> 5;
                int segLen = edges[edge].restLength >> 10;
                int alignment = 0;
                if (segLen != 0) {
                    int dot;
                    alignment = (dot = segX * dirX + segY * dirY >> 10) * dot / segLen;
                }
                if (distance < bestDistance || distance == bestDistance && alignment < bestAlignment) {
                    bestAlignment = alignment;
                    bestDistance = distance;
                    selectedEdge = edge;
                    nearestNode = edges[selectedEdge].nodeA;
                    secondNode = edges[selectedEdge].nodeB;
                }
            }
        }
        if (selectedEdge >= 0) {
            // Try pairing either endpoint with each neighbour of the other endpoint
            for (int pass = 0; pass < 2; pass++) {
                int pivot;
                int anchor;
                if (pass == 0) {
                    pivot = nearestNode;
                    anchor = secondNode;
                } else {
                    pivot = secondNode;
                    anchor = nearestNode;
                }
                int begin;
                // The adjacency list keeps 15 slots per node, and a -1 entry ends the list early.
                int end = (begin = pivot * 15) + 15;
                for (int index = begin; index < end && adjacency[index] != -1; index++) {
                    short neighbor = adjacency[index];
                    if (!nodes[neighbor].removed) {
                        Waypoint first = nodes[anchor];
                        Waypoint other = nodes[neighbor];
                        int distance;
                        // An endpoint cannot pair with itself or with a node it is already linked
                        // to.
                        if (anchor != neighbor && !areLinked(anchor, neighbor) && (distance = distanceToSegment(pointX, pointY, first.x, first.y, other.x, other.y) & ~0x3f) <= bestDistance) {
                            int dragX = pointX - nearestX >> 5;
                            int dragY = pointY - nearestY >> 5;
                            int dragLen = isqrtFixed(dragX * dragX + dragY * dragY);
                            int dirX = dragLen == 0 ? 0 : (pointX - nearestX << 5) / dragLen;
                            int dirY = dragLen == 0 ? 0 : (pointY - nearestY << 5) / dragLen;
                            int segX = first.x - other.x >> 5;
                            int segY = first.y - other.y >> 5;
                            int segLen;
                            if ((segLen = segX * segX + segY * segY >> 10) < 12800) {
                                int alignment = 0;
                                if (segLen != 0) {
                                    int dot;
                                    // Scale down large products to avoid overflow
                                    if (abs(dot = segX * dirX + segY * dirY >> 10) > 45000) {
                                        int scaled = dot >> 5;
                                        if (segLen >> 5 != 0) {
                                            alignment = scaled * scaled / (segLen >> 5);
                                        } else {
                                            alignment = scaled * scaled / segLen << 5;
                                        }
                                    } else {
                                        alignment = dot * dot / segLen;
                                    }
                                }
                                if (distance < bestDistance || distance == bestDistance && alignment < bestAlignment) {
                                    bestAlignment = alignment;
                                    bestDistance = distance;
                                    // The winning pair here is an existing link, so its edge index
                                    // is looked up instead of using -1.
                                    selectedEdge = findEdge(anchor, neighbor);
                                    nearestNode = anchor;
                                    secondNode = neighbor;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

   private static void chooseBuildAction() {
      int centreX = cameraCenterX;
      int centreY = cameraCenterY;
      previousNearestNode = nearestNode;
      previousSecondNode = secondNode;
      cursorX = centreX;
      cursorY = centreY;
      pickNearest(centreX, centreY);
      if(nearestNode >= 0 && secondNode >= 0) {
         int linkIdx = findEdge(nearestNode, secondNode);
         toolbarMode = nearestNode >= 0 && secondNode >= 0 && linkIdx >= 0 ? 0 : 1;
         if(selectedEdge >= 0 && edgeCost(selectedEdge, centreX, centreY) < 400 && toolbarMode != 1) {
            nearestNode = edges[selectedEdge].nodeA;
            secondNode = edges[selectedEdge].nodeB;
            toolbarMode = 2;
         }

         boolean insideTriangle = false;
         if(toolbarMode == 0) {
            int first = nearestNode;
            int second = secondNode;
            int firstLink = findEdge(first, second);
            int bestDist = Integer.MAX_VALUE;

            // look for a neighbour that closes a triangle around the target
            for(int pass = 0; pass < 2; ++pass) {
               int owner = pass == 0 ? first : second;
               int start = owner * 15;
               int end = start + 15;

               for(int j = start; j < end && adjacency[j] != -1; ++j) {
                  short third = adjacency[j];
                  if(!nodes[third].removed) {
                     // Side tests: each edge is turned into its perpendicular, and the dot product
                     // with the target offset gives which side of that edge the target is on.
                     // Coordinates are shifted right by 5 first so the products stay within int
                     // range.
                     int edgeX1 = nodes[second].y - nodes[first].y >> 5;
                     int edgeY1 = nodes[first].x - nodes[second].x >> 5;
                     int edgeX2 = nodes[first].y - nodes[third].y >> 5;
                     int edgeY2 = nodes[third].x - nodes[first].x >> 5;
                     int edgeX3 = nodes[third].y - nodes[second].y >> 5;
                     int edgeY3 = nodes[second].x - nodes[third].x >> 5;
                     int px = cursorX - nodes[first].x >> 5;
                     int py = cursorY - nodes[first].y >> 5;
                     int side1 = edgeX1 * px + edgeY1 * py;
                     int side2 = edgeX2 * px + edgeY2 * py;
                     boolean inside;
                     // The third edge is only tested when the first two agree, so a target off
                     // either of them is ruled out without the extra multiply. Zero on any side
                     // counts as outside.
                     if(side1 > 0 && side2 > 0 || side1 < 0 && side2 < 0) {
                        int side3 = edgeX3 * (cursorX - nodes[second].x >> 5) + edgeY3 * (cursorY - nodes[second].y >> 5);
                        inside = side1 > 0 && side2 > 0 && side3 > 0 || side1 < 0 && side2 < 0 && side3 < 0;
                     } else {
                        inside = false;
                     }

                     if(inside) {
                        int secondLink = findEdge(second, third);
                        int thirdLink = findEdge(first, third);
                        insideTriangle = true;
                        toolbarMode = 3;
                        int dist;
                        // Of the triangle's edges that have no link yet, keep the shortest one.
                        // Distances are compared across every candidate triangle through bestDist,
                        // and any unlinked edge turns the result into state 1.
                        if(firstLink < 0 && (dist = distanceSquared(first, second)) < bestDist) {
                           nearestNode = first;
                           secondNode = second;
                           toolbarMode = 1;
                           bestDist = dist;
                        }

                        if(secondLink < 0 && (dist = distanceSquared(second, third)) < bestDist) {
                           nearestNode = second;
                           secondNode = third;
                           toolbarMode = 1;
                           bestDist = dist;
                        }

                        if(thirdLink < 0 && (dist = distanceSquared(first, third)) < bestDist) {
                           nearestNode = first;
                           secondNode = third;
                           toolbarMode = 1;
                           bestDist = dist;
                        }
                     }
                  }
               }
            }
         }

         if(nearestNode >= 0 && secondNode >= 0) {
            if(toolbarMode == 1) {
               int dx = nodes[nearestNode].x - nodes[secondNode].x >> 10;
               int dy = nodes[nearestNode].y - nodes[secondNode].y >> 10;
               int hit = traceTileLine(nodes[nearestNode].x, nodes[nearestNode].y, nodes[secondNode].x, nodes[secondNode].y, false);
               // dx and dy are in units of 1024, so 19200 limits a new link to about 138 units.
               // The same limit is used in the fallback pair search below.
               boolean tooFar = dx * dx + dy * dy > 19200;
               // A candidate link that is too long, or whose tile trace returns 1 or 10, is
               // dropped. The fallback is the nearest existing edge, then the closest unblocked
               // pair of nodes.
               if(tooFar || hit == 1 || hit == 10) {
                  if((selectedEdge = findNearestEdge(centreX, centreY)) >= 0) {
                     nearestNode = edges[selectedEdge].nodeA;
                     secondNode = edges[selectedEdge].nodeB;
                     toolbarMode = 0;
                  } else {
                     // two closest unblocked points
                     int pairDist = Integer.MAX_VALUE;
                     int pairA = -1;
                     int pairB = -1;

                     for(int i = 0; i < nodeCount; ++i) {
                        // Nodes with flag 8 are never used as fallback ends. The search checks
                        // every pair, so it costs O(n²) trace calls in the worst case.
                        if(!nodes[i].removed && (nodes[i].flags & 8) == 0) {
                           for(int j = i + 1; j < nodeCount; ++j) {
                              if(!nodes[j].removed && (nodes[j].flags & 8) == 0) {
                                 int lx = nodes[i].x - nodes[j].x >> 10;
                                 int ly = nodes[i].y - nodes[j].y >> 10;
                                 if(lx * lx + ly * ly < 19200
                                         && traceTileLine(nodes[i].x, nodes[i].y, nodes[j].x, nodes[j].y, false) == 0) {
                                    // Pairs are ranked by distance to the view target, not to
                                    // cameraCenterX/Y. The view offsets are stored negated, so they
                                    // are negated back here.
                                    int dist = distanceToSegment(-viewTargetX, -viewTargetY, nodes[i].x, nodes[i].y, nodes[j].x, nodes[j].y);
                                    if(dist < pairDist) {
                                       pairDist = dist;
                                       pairA = i;
                                       pairB = j;
                                    }
                                 }
                              }
                           }
                        }
                     }

                     if(pairA != -1 && pairB != -1) {
                        nearestNode = pairA;
                        secondNode = pairB;
                        toolbarMode = 0;
                     } else {
                        // If no pair qualifies, both indices are cleared and state 3 is set, which
                        // takes the final switch to view mode 3.
                        secondNode = -1;
                        nearestNode = -1;
                        toolbarMode = 3;
                     }
                  }
               }
            }

            if(insideTriangle && toolbarMode == 0) {
               toolbarMode = 2;
            }

            // Both ends having flag 1 means the segment is treated as an existing connection, so
            // state 1 falls back to state 0.
            if(toolbarMode == 1 && nearestNode >= 0 && secondNode >= 0 && (nodes[nearestNode].flags & 1) != 0 && (nodes[secondNode].flags & 1) != 0) {
               toolbarMode = 0;
            }

            if(toolbarMode == 0) {
               // Order matters here. The snap moves the camera outside the 96-unit angular wedge,
               // the clamp then keeps it within 80 units of the midpoint, and avoidBlockers may
               // move it again. That move can break the distance limit, so the clamp is run a
               // second time.
               snapToSegment();
               limitTargetDistance();
               avoidBlockers();
               limitTargetDistance();
               // Landing within cost 4 of an existing edge makes the placement redundant.
               if((selectedEdge = findNearestEdge(cursorX, cursorY)) > -1 && edgeCost(selectedEdge, cursorX, cursorY) <= 4) {
                  toolbarMode = 3;
               }

               if(nearestNode >= 0 && secondNode >= 0) {
                  int ccx = nodes[nearestNode].x - cursorX >> 5;
                  int ccy = nodes[nearestNode].y - cursorY >> 5;
                  int dcross = ccx * (nodes[secondNode].y - cursorY >> 5) + ccy * (cursorX - nodes[secondNode].x >> 5);
                  int absCross = dcross < 0 ? -dcross : dcross;

                  // target lies close to the line through both nodes
                  if(absCross < 4500) {
                     if((nodes[nearestNode].flags & 1) != 0 && (nodes[secondNode].flags & 1) != 0) {
                        toolbarMode = 3;
                     } else if(!findPath(nearestNode, secondNode)) {
                        toolbarMode = 1;
                     } else {
                        toolbarMode = 2;
                     }
                  }
               }
            }

            // State 2 removes the edge between the pair; a pair with no edge (the fallback pair, or
            // one joined only through other nodes) has nothing to remove.
            if(toolbarMode == 2 && ((linkIdx = findEdge(nearestNode, secondNode)) < 0 || (edges[linkIdx].flags & 2) != 0)) {
               toolbarMode = 3;
            }

            if(toolbarMode == 1 && areLinked(nearestNode, secondNode)) {
               toolbarMode = 3;
            }
         }
      } else {
         secondNode = -1;
         nearestNode = -1;
      }

      // The 30720 offset, which is 30 units of 1024, places the trigger zone above the active
      // unit's node. A squared distance under 2500 means the target is within 50 units.
      int sc = -viewTargetX - nodes[startNode].x >> 10;
      int sr = -viewTargetY - (nodes[startNode].y + 30720) >> 10;
      if(sc * sc + sr * sr < 2500 && !buildPending) {
         setToolMarker(4);
         setStartSpriteMode(2);
         selectedEdge = -1;
         secondNode = -1;
         nearestNode = -1;
         cursorX = -viewTargetX;
         cursorY = -viewTargetY;
         toolbarMode = 3;
         return;
      }

      setStartSpriteMode(0);
      // The budget test comes before the per-state switch. State 1 needs piecesUsed below
      // pieceLimit, and state 0 needs one step of headroom on top of that.
      if(piecesUsed >= pieceLimit && toolbarMode == 1 || piecesUsed + 1 >= pieceLimit && toolbarMode == 0) {
         setToolMarker(2);
         return;
      }

      switch(toolbarMode) {
      case 0:
      case 1:
         setToolMarker(0);
         return;
      case 2:
         setToolMarker(1);
         return;
      default:
         setToolMarker(3);
         return;
      }
   }

   private static void limitTargetDistance() {
      int maxDist = 80;
      // The midpoint of the two nodes is the centre of the clamp.
      int adjX = nodes[nearestNode].x + nodes[secondNode].x >> 1;
      int adjY = nodes[nearestNode].y + nodes[secondNode].y >> 1;
      int dx = cursorX - adjX >> 10;
      int dy = cursorY - adjY >> 10;
      int distSq = dx * dx + dy * dy;
      // 80 is in units of 1024. With dx and dy also in those units, scale = 81920/dist =
      // 80*1024/dist maps the offset back onto a circle of radius 80. For example, dist 160 gives
      // scale 512, which halves the offset.
      if(distSq > maxDist * maxDist) {
         int dist = isqrtFixed(distSq);
         // This guards the division. isqrtFixed can return 0 for very small inputs.
         if(dist == 0) {
            dist = 1;
         }

         int scale = 81920 / dist;
         cursorX = adjX + dx * scale;
         cursorY = adjY + dy * scale;
      }

   }

   private static void snapToSegment() {
      int dx2 = nodes[nearestNode].x - nodes[secondNode].x;
      int dy2 = nodes[nearestNode].y - nodes[secondNode].y;
      int px = cursorX - nodes[nearestNode].x >> 10;
      int py = cursorY - nodes[nearestNode].y >> 10;
      int dist2 = px * px + py * py;
      int orig = computeAngle(px, py);
      int mapped = adjustAngle(orig, 96, dx2, dy2);
      boolean outward = mapped != orig;
      // The sine table has 512 entries per full turn. Adding 128, a quarter turn, and masking with
      // 511 gives the cosine. Both results are scaled so that >>4 brings the product back to
      // coordinate units.
      short sx = sineTable[mapped];
      short cy = sineTable[mapped + 128 & 511];
      int dist = isqrtFixed(dist2);
      cursorX = nodes[nearestNode].x + (sx * dist >> 4);
      cursorY = nodes[nearestNode].y - (cy * dist >> 4);

      // If the first node's wedge did not move the point, the wedge around the second node is
      // tried, with the direction reversed.
      if(!outward) {
         px = cursorX - nodes[secondNode].x >> 10;
         py = cursorY - nodes[secondNode].y >> 10;
         dist2 = px * px + py * py;
         orig = computeAngle(px, py);
         mapped = adjustAngle(orig, 96, -dx2, -dy2);
         sx = sineTable[mapped];
         cy = sineTable[mapped + 128 & 511];
         dist = isqrtFixed(dist2);
         cursorX = nodes[secondNode].x + (sx * dist >> 4);
         cursorY = nodes[secondNode].y - (cy * dist >> 4);
      }

   }

   private static void avoidBlockers() {
      if(nearestNode >= 0 && secondNode >= 0) {
         Waypoint wp1 = nodes[nearestNode];
         Waypoint wp2 = nodes[secondNode];
         int sx = wp1.x + wp2.x >> 1;
         int sy = wp1.y + wp2.y >> 1;
         int hit = traceTileLine(sx, sy, cursorX, cursorY, true);
         // On a blocking hit from the midpoint, the cursor moves to the hit cell that
         // traceTileLine left in traceHitX and traceHitY. It then steps one unit back toward the
         // midpoint so it does not sit inside the blocker.
         if(hit == 1 || hit == 10 || hit == 5 || hit == 3 || hit == 2 || hit == 4) {
            cursorX = traceHitX;
            cursorY = traceHitY;
            int dx = cursorX - sx;
            int dy = cursorY - sy;
            if(dx > 0) {
               --cursorX;
            }

            if(dy > 0) {
               --cursorY;
            }

            if(dx < 0) {
               ++cursorX;
            }

            if(dy < 0) {
               ++cursorY;
            }
         }

      }
   }

   private static void drawCursor() {
      if(levelPhase != 0)
         return;

      int since = gameTime - piecesChangeTime;
      int cursorIcon = 481;
      // A score change within the last 200 ms overrides the state icon. A rise shows sprite 484
      // and a drop shows 482.
      boolean countDropped = prevPiecesUsed > piecesUsed && since < 200;
      boolean countRose = prevPiecesUsed < piecesUsed && since < 200;
      if(countDropped)
         cursorIcon = 484;
      else {
         if(countRose)
            cursorIcon = 482;
         else {
            if(toolbarMode == 2)
               cursorIcon = 483;
         }
      }

      // The world is scaled to the 128-pixel screen as 8 pixels per tile, centred at pixel 64.
      // Screen Y is flipped relative to world Y.
      drawImageFrame(cursorIcon,
              (((offsetX - viewTargetX) << 3) / tileWidth) + 64,
              ((-(offsetY - viewTargetY)) << 3) / tileHeight + 64,
              3, options[12] == 2?4:0);
   }

   private static void drawScene() {
      if(inMenu) {
         switch(currentState) {
         case 11:
            drawDialogScreen();
            return;
         case 9:
         case 10:
            runResultScreen();
            return;
         default:
            break;
         }
      }

      // background gradient for the current level theme
      switch(selectedWorld) {
         case 0:
            fillGradient(9891071, 39511, 0, 0, 128, 128);
            break;
         case 1:
            fillGradient(25538, 2940927, 0, 0, 128, 128);
            break;
         case 2:
            fillGradient(1970432, 10813440, 0, 0, 128, 128);
            break;
         case 3:
            fillGradient(12913, 14636964, 0, 0, 128, 128);
            break;
         case 4:
            fillGradient(16762963, 16775889, 0, 0, 128, 128);
            break;
      }

      int i;
      // Push offsets are rebuilt from zero each frame, so only the effects added below apply.
      for(i = 0; i < nodeCount; ++i) {
         nodes[i].pushX = 0;
         nodes[i].pushY = 0;
      }

      // recently hit edges push their end nodes apart for a short wobble
      for(i = 0; i < edgeCount; ++i) {
         if(!edges[i].removed) {
            int elapsedMs = gameTime - edges[i].createdTime;
            if(elapsedMs <= 300) {
               Waypoint from = nodes[edges[i].nodeA];
               Waypoint to = nodes[edges[i].nodeB];
               int dx = to.x - from.x;
               int dy = to.y - from.y;
               // effectProgress runs from 0 to 1024 over the 300 ms. The sine is multiplied by a
               // linearly falling envelope, so the wobble fades out.
               int effectProgress = (elapsedMs << 10) / 300;
               int wobbleWave = sineTable[(effectProgress << 3 >> 4) & 511] * (1024 - effectProgress) >> 14;
               int force = wobbleWave * 200 / 1000;

               // Nodes with flag 1 are pinned, and only free ends get pushed.
               if((from.flags & 1) == 0) {
                  from.pushX -= (dx * force) >> 10;
                  from.pushY -= (dy * force) >> 10;
               }

               if((to.flags & 1) == 0) {
                  to.pushX += (dx * force) >> 10;
                  to.pushY += (dy * force) >> 10;
               }
            }
         }
      }

      int screenX = ((nodes[goalNode].x + offsetX) << 3) / tileWidth + 64;
      int screenY = ((-(nodes[goalNode].y + offsetY)) << 3) / tileHeight + 64;
      drawImageFrame(selectedWorld != 2 && selectedWorld != 3?479:480,
              screenX, screenY + 3, 33, 0);    // draw the goal icon

      if(mapWidth != 0 && mapHeight != 0) {
         int viewLeft = ((-64 * tileWidth) / 8) - offsetX;
         int viewBottom = ((-64 * tileHeight) / 8) - offsetY;
         int viewRight = (64 * tileWidth) / 8 - offsetX;
         int viewTop = (64 * tileHeight) / 8 - offsetY;
         // The visible tile range gets one extra column on each side and one extra row on top, so
         // partly visible tiles are drawn. It is then clamped to the map bounds.
         int firstCol = viewLeft / tileWidth - 1;
         int firstRow = viewBottom / tileHeight;
         int lastCol = viewRight / tileWidth + 1;
         int lastRow = viewTop / tileHeight + 1;
         if(firstCol <= mapWidth - 1 && lastCol >= 0 && firstRow <= mapHeight - 1 && lastRow >= 0) {
            if(firstCol < 0) {
               firstCol = 0;
            }

            if(lastCol > mapWidth - 1) {
               lastCol = mapWidth - 1;
            }

            if(firstRow < 0) {
               firstRow = 0;
            }

            if(lastRow > mapHeight - 1) {
               lastRow = mapHeight - 1;
            }

            int rowStartX = (firstCol * tileWidth + offsetX << 3) / tileWidth + 64;
            int tileY = ((-((firstRow + 1) * tileHeight + offsetY)) << 3) / tileHeight;
            tileY += 64;

            for(int row = firstRow; row <= lastRow; ++row) {
               int tileX = rowStartX;
               int tileIndex = row * mapWidth + firstCol;

               for(int col = firstCol; col <= lastCol; ++col) {
                  // Blocking tiles are skipped here. They are presumably drawn by a later pass.
                  if(!isBlockingTile(tileIds[tileIndex])) {
                     drawTile(tileIds[tileIndex], tileX, tileY);
                  }

                  tileX += 8;
                  ++tileIndex;
               }

               tileY -= 8;
            }

            int idx = 0;
            for(int rect = 0; rect < cacheRectCount; ++rect) {
               int rectX = cacheRects[idx] * tileWidth;
               int rectY = cacheRects[idx + 1] * tileHeight;
               int rx = (rectX + offsetX << 3);
               int ry = (rectY + offsetY << 3);
               // Rounding is done by hand because Java division truncates toward zero. This keeps
               // cache rectangles lined up on the correct side for negative coordinates.
               if(rx >= 0 && rx % tileWidth != 0) {
                  rx = rx / tileWidth + 1;
               } else {
                  rx /= tileWidth;
               }

               if(ry >= 0 && ry % tileHeight != 0) {
                  ry = -ry / tileHeight - 1;
               } else {
                  ry = -ry / tileHeight;
               }

               drawImageFrame(rect + 1100, rx + 64, ry + 64, 36, 0);
               // cacheRects holds four ints per rectangle. Only the first two, column and row, are
               // read here.
               idx += 4;
            }
         }
      }

      sortAndDrawUnits(false);
      int elapsed = gameTime - startSpriteTime;
      int unitY = nodes[startNode].y - 2048;
      int unitScreenX = (nodes[startNode].x + offsetX << 3) / tileWidth + 64;
      if(startSpriteMode == 1) {
         // The landing frame goes 0 to 2 over the first 200 ms. Frame 3 is shown for the first 100
         // ms. From 100 to 600 ms there is a fading bounce.
         int frame = (elapsed > 200?200:elapsed) << 1;
         frame /= 200;
         if(elapsed > 100 && elapsed < 600) {
            unitY += 11 * ((500 - (elapsed - 100)) * abs(sineTable[((elapsed * 256) - 100) >> 8 & 511])) / 1000;
         }

         if(elapsed <= 100) {
            frame = 3;
         }

         drawImageFrame(frame + 475, unitScreenX, (-(unitY + offsetY) << 3) / tileHeight + 64, 33, 0);
      } else if(startSpriteMode == 2) {
         int frame = 475;
         int phase = elapsed % 500;
         int bounceY = unitY + 1200 * abs(sineTable[(phase * 128) >> 8 & 511]) / 1000 * 10 / 3;
         if(phase < 175 || phase > 450) {
            frame = 478;
         }

         drawImageFrame(frame, unitScreenX, (-(bounceY + offsetY) << 3) / tileHeight + 64, 33, 0);
      } else {
         int frame = 475;
         // The seed changes every 500 ms, so about one in five half-second windows plays the idle
         // hop. The effect is spawned once per hop through hopEffectSpawned.
         if(nextRandom(elapsed / 500 + 329173) % 5 == 4 && elapsed % 500 < 250) {
            frame = 478;
            int phase = elapsed % 500;
            if(phase > 200) {
               phase = 200;
            }

            unitY += 7 * ((200 - phase) * abs(sineTable[phase * 512 >> 8 & 511])) / 1000;
            if(!hopEffectSpawned) {
               spawnEffectAt(8, nodes[startNode].x, nodes[startNode].y);
               hopEffectSpawned = true;
            }
         } else {
            hopEffectSpawned = false;
         }

         drawImageFrame(frame, unitScreenX, (-(unitY + offsetY) << 3) / tileHeight + 64, 33, 0);
      }

      drawLinks();

      int sinceBuild = gameTime - lastBuildTime;
      int sinceRemove = gameTime - lastRemoveTime;
      int sinceChange = sinceBuild < sinceRemove ? sinceBuild : sinceRemove;
      // The selection highlight is hidden for 400 ms after a camera boundary change while the
      // state is 0, 1 or 2.
      if((toolbarMode != 0 && toolbarMode != 1 || sinceChange >= 400) && (toolbarMode != 2 || sinceChange >= 400)) {
         drawSelection();
      }

      drawNodes();
      sortAndDrawUnits(true);
      drawLinkGauge();

      // black out everything beyond the map borders
      int halfViewW = 64 * tileWidth / 8;
      // halfViewH is negative, so bottomLimit and topLimit use its negation to give the
      // half-height of the view.
      int halfViewH = -64 * tileHeight / 8;
      int rightLimit = tileWidth * mapWidth - halfViewW;
      int bottomLimit = 0 - halfViewH;
      int topLimit = tileHeight * mapHeight + halfViewH;
      graphics.setColor(0);

      if(-offsetX <= halfViewW) {
         graphics.fillRect(0, 0, (offsetX << 3) / tileWidth + 64, 128);     //fill to left
      }

      if(-offsetY <= bottomLimit) {
         int edgeY = (-offsetY << 3) / tileHeight + 64;
         graphics.fillRect(0, edgeY, 128, 128 - edgeY);        //fill to bottom
      }

      if(-offsetX > rightLimit) {
         int edgeX = (tileWidth * mapWidth + offsetX << 3) / tileWidth + 64;
         graphics.fillRect(edgeX, 0, 128 - edgeX, 128);     // fill to right
      }

      if(-offsetY > topLimit) {
         graphics.fillRect(0, 0, 128, (-(tileHeight * mapHeight + offsetY) << 3) / tileHeight + 64);         // fill to top
      }

      drawMapCursor();
      drawCursor();
      drawEffects();
      drawObjects();
      drawSlideMenu();
      drawOverlay();
      // The dialog is shown in camera mode 4, or in modes 0 and 8 when previousLevelPhase is 4. It is
      // drawn after the HUD so it appears on top.
      if(levelPhase == 4 || (levelPhase == 0 || levelPhase == 8) && previousLevelPhase == 4) {
         drawDialog();
      }

      if(inMenu) {
         if(currentState == 15) {
            drawMenu();
         }
      }
   }

	private static void drawLinkGauge() {
		int phaseElapsed 	= playTime - levelPhaseStartTime;
		if (levelPhase != 0 && levelPhase != 2 || levelPhase == 2 && phaseElapsed > 500)
			return;
		int linksLeft = pieceLimit - piecesUsed;
		int shownLinksLeft = pieceLimit - prevPiecesUsed;
		int time = gameTime - piecesChangeTime;
		int countY = 13;
		int shakeX = 0;
		int shakeY = 0;
		if (prevPiecesUsed < 0) {
			// the shake fades out over the first 300 ms
			if (time < 300) {
				// Shake amplitude falls linearly from 17 pixels at time 0 to 1 at 300 ms; e.g. at
				// time 150 it is 16*150/300+1 = 9, so shakeX spans -9..8.
				int shake = 16 * (300 - time) / 300 + 1;
				// Seeding with gameTime/30 keeps the same offset for about 30 ms, so the shake
				// changes in steps rather than every frame.
				shakeX = nextRandom (gameTime / 30 + 91275) % (shake * 2) - shake;
				shakeY = nextRandom (gameTime / 30 + 19358) % shake;
			}
			if (time < 800) {
				drawText (32769, strings [68], 64, 27, 17);
				drawText (32769, strings [69], 64, 36, 17);
			}
		}
		else if (time < 900) {
			// When the remaining count dropped, the second number slides up out of view over the
			// first 150 ms; otherwise the two counts are swapped and it slides in after 750 ms.
			if (prevPiecesUsed < piecesUsed)
				countY = lerpEased (-15, 13, 150 - time, 150, 2);
			else {
				 int temp = linksLeft;
				 linksLeft = shownLinksLeft;
				 shownLinksLeft = temp;
				 time -= 750;
				 countY = lerpEased (-15, 13, time, 150, 2);
			}
		}

		// Track length is two pixels per unit of pieceLimit, matching the 2 pixel step of the
		// marks drawn below, minus 2.
		int gaugeLength 	= 2 * pieceLimit - 2;
		int src 	= 0;
		int trackY 	= 13;
		int elapsed = phaseElapsed;
		boolean edgeActive = false;
		if (previousLevelPhase != 4 && previousLevelPhase != 3) {
			if (previousLevelPhase == 2) {
				if (phaseElapsed < 500) {
					edgeActive = true;
					gaugeLength = lerpEased (-6, gaugeLength, phaseElapsed - 100, 400, 1);
					trackY = lerpEased (-11, 13, phaseElapsed, 500, 1);
				}
			}
			else if (levelPhase == 2 && phaseElapsed < 500) {
				edgeActive = true;
				gaugeLength = lerpEased (gaugeLength, -6, phaseElapsed, 400, 1);
				trackY = lerpEased (13, -11, phaseElapsed, 500, 1);
			}
		}
		else {
			if (phaseElapsed < 500)
				return;
			// In modes 3 and 4 the track waits 500 ms, then drops in over 600 ms, then widens over
			// the next 750 ms.
			phaseElapsed -= 500;
			if (phaseElapsed < 600) {
				gaugeLength = -6;
				trackY = lerpEased (-22, 13, phaseElapsed, 500, 1);
				linksLeft = 0;
				edgeActive = true;
			}
			else if (phaseElapsed - 600 < 750) {
				phaseElapsed -= 600;
				gaugeLength = lerpEased (-6, gaugeLength, phaseElapsed, 500, 1);
				linksLeft = lerpEased (0, linksLeft, phaseElapsed, 450, 0);
				edgeActive = true;
			}
		}

		int posX = shakeX + 15;
		int posY = trackY + shakeY;
		// The first clip limits the tiled body to the track length, so the 16 pixel tiles never
		// overrun; the second widens it by 6 for the end cap.
		setClip (posX + 11-2, 0, gaugeLength+2, 128);
		for (int i = 0; i < gaugeLength+2; i += 16)
			drawImageFrame (56, posX+11 - 2 + i, posY, 6, 0);
		setClip (posX + 11-2, 0, gaugeLength+2+6, 128);
		drawImageFrame (57, posX+11 + gaugeLength, posY, 6, 0);
		setClip (0,0,128,128);
		if (options [11] == 0)
			drawImageFrame (55, posX, posY, 3, 0);
		else {
			// Cells are laid out as a 3x3x3 block indexed column, then row, then level; each index
			// must stay in 0..2 or the lookup leaves the array.
			Cell s 		= campaignCells [selectedWorld*3*3 + missionRow*3 + missionColumn];
			int threshold = s.threshold;
			if (pieceLimit-piecesUsed >= threshold)
				drawImageFrame (59, posX, posY, 3, 0);
			else
				drawImageFrame (60, posX, posY, 3, 0);
		}
		if (edgeActive) {
			setClip (posX + 11-2,0,gaugeLength+2+3, 128);
		}
		int xx = posX+11;
		for (int i = 0; i < linksLeft; i++) {
			int f = 52;
			// The mark at index shownLinksLeft is hidden until 750 ms and then blinks every 100 ms for 500
			// ms, so the most recent change stands out.
			if (i == shownLinksLeft && shownLinksLeft < linksLeft) {
				if (time < 750)
					f = -1;
				else if (time - 750 < 500)
					f = 52+(time/100&1);
			}
			if (f >= 0)
				drawImageFrame (f, xx, posY-1, 6, 0);
			xx += 2;
		}

		// Marks beyond linksLeft use the other sprite, so filled and empty marks together always total
		// pieceLimit.
		for (int i = 0; i < pieceLimit - linksLeft; i++) {
			drawImageFrame (54, xx, posY-1, 6, 0);
			xx += 2;
		}
		setClip (0, 0, 128, 128);
		graphics.setColor (0xFFFFFF);
		drawText (3, String.valueOf (new StringBuffer ("").append (linksLeft).toString()), posX, posY+shakeY-7,17);
		if (prevPiecesUsed >= 0 && time < 900)
			drawText (3, String.valueOf (new StringBuffer ("").append (shownLinksLeft).toString()), posX, countY+shakeY-7,17);
		if (options [11] != 0) {
			// Bonus timing is measured from 1350 ms after the camera base.
			elapsed -= 1350;
			Cell s = campaignCells [selectedWorld*3*3 + missionRow*3 + missionColumn];
			int threshold = s.threshold;
			if (levelPhase == 0 && (previousLevelPhase == 3 || previousLevelPhase == 4) && elapsed > 0 && elapsed < 2000) {
				if (bonusShown == false) {
					if (threshold > 1)
						setupTextLayout (32769, replacePlaceholder (strings [27], String.valueOf (new StringBuffer ("").append (threshold).toString()), 1), 0, 27, 128, 128, 0, 0, 8, true);
					else
						setupTextLayout (32769, strings [28], 0, 27, 128, 128, 0, 0, 8, true);
					// The message box is opened once per pass; bonusShown stays true until
					// something else clears it.
					bonusShown = true;
				}
				drawLabels (boxFont, textOriginX, textOriginY, scrollPosition >> 10);
			}
			// In mode 2 the marker is always shown; otherwise it blinks every 300 ms from 0 to
			// 2000 ms and stays on after that.
			if ((elapsed > 0 || previousLevelPhase == 2) && (previousLevelPhase == 2 || elapsed > 0 && elapsed < 3000 && (elapsed/300&1) == 0 || elapsed >= 2000)) {
				drawImageFrame (58, labelX (threshold)-1, posY, 3, 0);
			}
		}
	}

	private static void drawOverlay()
	{
		int phaseElapsed 		= playTime - levelPhaseStartTime;
		int barH 	= lerp (1000, 0, phaseElapsed, 500);
		if (levelPhase != 6 && levelPhase != 5) {
			if (levelPhase != 2)
				barH = lerp (0, 1500, phaseElapsed, 500);
		}
		else
			barH = lerp (0, 0, phaseElapsed, 2000);

		if (inMenu == false && (gameRunning || gameLoaded == false)) {
			int time = gameTime - wipeStartTime;
			if (wipeRight > 0) {
				if (wipeOpening == false) {
					// Positions are kept in 22.10 fixed point, hence the shift by 10.
					wipeLeft = lerpEased (128, 0, time, 350, 0) << 10;
					wipeScrollX = lerpEased (128, 0, time, 350, 0) << 10;
					// Wraps the offset into one tile period so the scroll repeats instead of
					// growing: 6144 is 6 pixels and 196608 is 192 pixels in fixed point.
					if (wipeLeft < -6144) { wipeLeft -= wipeLeft/6144*6144; }
					if (wipeScrollX < -196608) { wipeScrollX -= wipeScrollX/196608*196608; }
				}
				else{
					wipeLeft = lerpEased (0, -128, time, 350, 0) << 10;
					wipeRight = lerpEased (128, -6, time, 350, 0) << 10;
					wipeScrollX = lerpEased (0, -128, time, 350, 0) << 10;
					setClip (0, 0, wipeRight>>10, 128);
					drawImageFrame (1099, 0, 0, 20, 0);
					setClip (0, 0, 128, 128);
				}
				int x = wipeLeft >> 10;
				int to = wipeRight >> 10;
				graphics.setColor (0x0000);
				// Tiles are drawn every 6 pixels from x to `to`, matching the 6 pixel wrap above;
				// the black rectangles cover 8 pixels on each side.
				for (int i = x; i < to; i += 6) {
					drawImageFrame (333, i, 0, 20, 0);
					drawImageFrame (333, i, 128, 36, 0);
				}
				graphics.fillRect (x - 8, 0, 8, 128);
				graphics.fillRect (to, 0, 8, 128);
			}
		}
		if (levelPhase != 4 && awardTextReady == false && inMenu == false && (gameRunning || gameLoaded == false)) {
			if (levelPhase == 0 || levelPhase == 2) {
				int phaseTime 	= playTime - levelPhaseStartTime;
				// The bar appears at once in mode 0 outside day 2, otherwise after 608 ms.
				int offX 	= levelPhase == 0 && previousLevelPhase != 2 ? 0 : 608;
				if (phaseTime >= offX) {
					int barY 	= 116;
					if (phaseTime - offX < 380)
						barY = lerpEased (148, 116, phaseTime - offX, 190, 1);
					// Once the bar has settled and the count is nearly done, it bobs by up to 20
					// pixels; the 512 entry sine table is scaled by 20 and shifted down by 16.
					if (phaseTime >= offX + 912 && levelPhase == 0 && piecesUsed >= pieceLimit-1)
						barY += sineTable [playTime >> 2 & 0x1FF] * 20 >> 16;
					drawImageFrame (71, 13, barY, 3, 0);
					drawImageFrame (levelPhase == 0 ? 69 : 73, 13, barY, 3, 0);
				}
				if ((levelPhase == 2 || previousLevelPhase == 2) && phaseTime < 304) {
					int barY2 	= lerpEased (96, 116, 304 - phaseTime, 304, 1);
					drawImageFrame (72, 13, 116, 3, 0);
					if (levelPhase == 2)
						drawImageFrame (70, 13, barY2, 3, 0);
					else
						drawImageFrame (73, 13, barY2, 3, 0);
				}
			}
			drawImageFrame (74, 122, 123, 3, 0);
		}

		if (levelPhase == 0 && previousLevelPhase != 2 || levelPhase == 2) {
			int bannerTime 	= levelClock - bannerStartTime;
			if (levelPhase == 0) bannerTime -= 1000;
			// The banner lasts 3000 ms: the first 1500 slide it in from the right, the second 1500
			// slide it out to the left.
			if (bannerTime >= 0 && bannerTime < 3000) {
				int fromX = 192;
				int toX = 64;
				int textY = 43;
				boolean f = false;
				if (bannerTime > 1500) {
					toX = -64;
					fromX = 64;
					bannerTime -= 1500;
					f = true;
				}
				if (levelPhase == 2) {
					textY += 24;
					int ypos = 0;
					int id = 430;
					if (bannerTime > 600) {
						id = 431;
						// A bounce that decays over 500 ms after the first 600 ms; the absolute
						// sine keeps it above the baseline.
						ypos = -(bannerTime - 600 < 500 ? (500 - (bannerTime - 600)) * abs (sineTable [350 * (bannerTime - 600) >> 8 & 0x1ff]) : 0) >> 17;
					}
					if (f)
						id = 431;
					drawImageFrame (id, lerpEased (fromX, toX, bannerTime, 500, 0), ypos + 67, 33, 0);
				}
				graphics.setColor (0xFFFFFF);
				if (levelPhase == 0) {
					if (options [11] == 0)
						drawTextAligned (3, fromX, textY, toX, textY, strings [109], bannerTime << 1, 17);
				}
				else if (bannerTime > 600 || f) {
					int y3 = f == false
							? (bannerTime - 600 < 500 ? (500 - (bannerTime - 600)) * sineTable [750 * (bannerTime - 600) >> 8 & 0x1ff] : 0) >> 20 : 0;
					drawText (3, strings [110], lerpEased (fromX, toX, bannerTime, 250, 0), textY + y3, 17);
				}
			}
		}
		if (levelPhase == 5 || levelPhase == 6) {
			boolean f = levelPhase == 5;
			graphics.setColor (0x00FF00);
			outlineColor = 0xFFFFFF;
			graphics.setColor (0xFFFFFF);
			int t = gameTime - resultStartTime;
			int id;
			if (f) {
				int n = 0;
				for (int i = 0; i < levelItemCount; i++) {
					if (levelItems [i].collected)
						n++;
				}
				// Text index is offset by the number of active levelItems, so consecutive strings
				// from 93 must exist for every count.
				id = n + 93;
			}
			else if (countLostUnits() >= 5)
				id = 112;
			else
				id = 111;
			drawTextAligned (3, 192, 64, 64, 49, strings [id], t << 1, 33);
			if (playTime - levelPhaseStartTime > 1950) {
				// These two results are unused; only the third measurement positions the text.
				textWidth (32769, strings [108]);
				textWidth (32769, "5");
				drawText (32769, strings [108], 64 - (textWidth (32769, "5") >> 1), 96, 17);
			}
		}

		drawUnitIcons();
	}


	private static void drawMapCursor() {
		if (levelPhase != 0)
			return;
		// World to screen: scale by 8 over the tile size and center on 64, the middle of the 128
		// pixel view. Y is negated because world y grows upward.
		int px = ((cursorX + offsetX) << 3) / tileWidth + 64;
		int py = ((-(cursorY + offsetY)) << 3) / tileHeight + 64;
		if (toolbarMode != 3) {
			if (toolbarMode == 0) {
				drawImageFrame (485, px, py, 3, 0);
			}
			drawToolMarker (cursorX, cursorY);
			return;
		}
		drawToolMarker (-viewTargetX, -viewTargetY);
	}

	private static void countLinks() {
		piecesUsed = 0;
		for (int i = 0; i < edgeCount; i++) {
			// A link counts only while active and while at least one end node lacks flag 0x80.
			if (!edges [i].removed) {
				if ((nodes [edges[i].nodeA].flags&0x80) ==0
					|| (nodes [edges[i].nodeB].flags&0x80) ==0)
					piecesUsed++;
			}
		}
	}

	private static void playLinkSounds() {
		for (int i = 0; i < edgeCount; i++) {
			if (!edges [i].removed) {
				Waypoint n1,n2;
				n1 = nodes [edges[i].nodeA];
				n2 = nodes [edges[i].nodeB];
				// Roughly one active link in ten is tested per call, which thins out the sounds.
				if (nextAbsRandom ()%10 == 0) {
					int w = 128, h = 128;
					int x1 = (((n1.x+offsetX)<<3)/ tileWidth)+64;
					// Y here uses offsetX and tileWidth, unlike the other projections, so the
					// on-screen test differs from where links are drawn.
					int y1 = (((n1.y+offsetX)<<3)/ tileWidth)+64;
					if (x1 < 0 || x1 >= w || y1 < 0 || y1 >= h)
						continue;
					int x2 = (((n2.x+offsetX)<<3)/ tileWidth)+64;
					int y2 = (((n2.y+offsetX)<<3)/ tileWidth)+64;
					if (x2 < 0 || x2 >= w || y2 < 0 || y2 >= h)
						continue;
					int vol;
					int t = edges[i].tension;
					// Tension from 4000 to 7500 in either direction maps onto volume 0..255; at
					// 7500 or beyond it is 255. Example: 5750 gives (1750<<8)/3500 = 128.
					if (t < 7500 && t > -7500){
						if (t > 4000)
							vol = ((t-4000)<<8)/3500;
						else if (t < -4000)
							vol = ((-t-4000)<<8)/3500;
						else
							vol = 0;
					}
					else
						vol = 255;
					if (vol > 0) {
						int n;
						if ((n = nextAbsRandom () %3) == 0)
							playSound (31, 128, 1);
						else if (n == 1)
							playSound (32, 128, 1);
						else
							playSound (33, 128, 1);
					}
				}
			}
		}
	}

	private static void drawLinks() {
		// Blend weight in 1/1024 units: tickAccumulator 0..50 moves each point from dir toward
		// position, e.g. 25 gives a1 = 512, the midpoint.
		int a1 = (tickAccumulator << 10) / 50;
		int a2 = 1024 - a1;
		Waypoint from;
		Waypoint to;
		for (int i = 0; i < edgeCount; i++) {
			// Inactive links are still drawn while their flash time runs down, then skipped.
			if (edges [i].removed && edges[i].flashTime <= 0) continue;
			from = nodes [edges [i].nodeA];
			to = nodes [edges [i].nodeB];
			if (edges [i].flashTime > 0)
				edges [i].flashTime -= frameDelta;
			int ax1 = (from.x*a1 + from.prevX*a2)>>10;
			int ay1 = (from.y*a1 + from.prevY*a2)>>10;
			int ax2 = (to.x*a1 + to.prevX*a2)>>10;
			int ay2 = (to.y*a1 + to.prevY*a2)>>10;
			ax1 += from.offsetX;
			ay1 += from.offsetY;
			ax2 += to.offsetX;
			ay2 += to.offsetY;
			int screenX1,screenY1,screenX2,screenY2;
			screenX1 = (((ax1+offsetX)<<3)/ tileWidth)+64;
			screenY1 = ((-(ay1+offsetY)<<3)/ tileHeight)+64;
			screenX2 = (((ax2+offsetX)<<3)/ tileWidth)+64;
			screenY2 = ((-(ay2+offsetY)<<3)/ tileHeight)+64;
			// A link is skipped only when both ends lie off the same side of the view.
			if ((screenX1 < 0 && screenX2 < 0) || (screenY1 < 0 && screenY2 < 0)
				|| (screenX1 > 128 && screenX2 > 128) || (screenY1 > 128 && screenY2 > 128)) continue;
			if (edges[i].removed) {
				// The flash fades to gray and wraps through the 0xFF mask: at flashTime 150 the
				// level is 510&255 = 254.
				int greyLevel = 510 * edges[i].flashTime / 150 & 0xFF;
				graphics.setColor (greyLevel | greyLevel << 8 | greyLevel << 16);
				drawThickLine (screenX1, screenY1, screenX2, screenY2, 3, false);
				continue;
			}
			int t2 = edges[i].tension;
			boolean f = (edges [i].flags&1) != 0;
			int vol;
			if (t2 < 7500 && t2 > -7500){
				if (t2 > 2000)
					vol = ((t2-2000)<<8)/5500;
				else if (t2 < -2000)
					vol = ((-t2-2000)<<8)/5500;
				else
					vol = 0;
			}
			else
				vol = 255;
			int dx = screenX2 - screenX1;
			int dy = screenY2 - screenY1;
			int aAng = computeAngle (dx, dy) & 0x1ff;
			int aLen = approxDistance (dx, dy);
			// Keeps the division below from dividing by zero when both ends meet.
			if (aLen < 1) aLen = 1;
			int vx = dx*5/aLen;
			int vy = dy*5/aLen;
			aLen -= 10;
			// keep a 5 pixel gap at both ends of the link
			int sx = screenX1 + vx;
			int sy = screenY1 + vy;
			int spanX = dx - (vx << 1);
			int spanY = dy - (vy << 1);

			int seg, stepX, stepY, sprite, flip=0;
			// One sprite every 6 pixels along the link; the span is in 24.8 fixed point so small
			// steps add up.
			seg = aLen / 6 + 1;
			stepX = seg != 0 ? (spanX<<8)/seg : 0;
			stepY = seg != 0 ? (spanY<<8)/seg : 0;
			// Angle 0..511 is rounded to one of 32 directions; the upper 16 reuse the lower
			// sprites mirrored.
			sprite = ((aAng+4)>>3)&0x1f;

			if (sprite >= 16) {
				flip = 1;
				sprite -= 16;
			}

			sprite += 350;

			sx <<= 8;
			sy <<= 8;

			if (f) sprite += 64;
			if (f == false && vol > 0) {
				int lf;
				// Stressed links move to a later sprite group in steps of 16, doubling the volume
				// and capping it at 255 first.
				sprite += ((lf=vol<<1)>255?255:lf) >> 2 & ~0xf;
			}
			for (int i1 = 0; i1 <= seg; i1++) {
				drawImageFrame (sprite, sx>>8, sy>>8, 3, flip);
				sx += stepX;
				sy += stepY;
			}
		}
	}

	private static void drawNodes() {
		int sinceBuild = gameTime - lastBuildTime;
		int sinceRemove = gameTime - lastRemoveTime;
		int elapsed = sinceBuild < sinceRemove ? sinceBuild : sinceRemove;
		// Highlighting of the selected nodes waits until 400 ms after the later of the two camera
		// anchors.
		int showSelection = (toolbarMode != 0 && toolbarMode != 1 || elapsed >= 400) && (toolbarMode != 2 || elapsed >= 400) ? 1 : 0;

		int a1 = (tickAccumulator << 10) / 50;
		int a2 = 1024 - a1;
		Waypoint n;
		int nodex,nodey;
		graphics.setColor (8973926);
		for (int i = 0; i < nodeCount; i++) {
			n = nodes [i];
			if (n.removed) continue;
			int x, y;
			x = (n.x*a1 + n.prevX*a2)>>10;
			y = (n.y*a1 + n.prevY*a2)>>10;
			x += n.offsetX;
			y += n.offsetY;
			nodex = (((x+offsetX)<<3)/ tileWidth)+64;
			nodey = ((-(y+offsetY)<<3)/ tileHeight)+64;
			if ((nodex < -3) || (nodex > 130) || (nodey < -3) || (nodey > 131)) continue;
			if ((n.flags&4) != 0) continue;
			int id = (n.flags&1) != 0 ? 326 : 320;
			if (id == 320) {
				int dt = gameTime - n.touchTime;
				if (dt > 500)
					dt = 500;
				// A newly touched node steps through three sprites over 500 ms, e.g. dt 0 gives +3
				// and dt 250 gives +1.
				id += (500 - dt)*3/500;
			}

			if ((n.flags&0x80) != 0 && (n.flags&1) == 0)
				id += 3;

			if (showSelection != 0) {
				if (toolbarMode == 2 && (i == nearestNode || i == secondNode) && (n.flags&1) == 0)
					id = 327;
				else if ((toolbarMode == 1 || toolbarMode == 0) && (i == nearestNode || i == secondNode) && (n.flags&1) == 0)
					id = 328;
			}

			drawImageFrame (id, nodex, nodey, 3, 0);
		}
	}

	private static void drawSelection() {
		int vx1, vx2;
		vx1 = ((cursorX + offsetX)<<3)/ tileWidth+64;
		vx2 = ((-(cursorY + offsetY)<<3)/ tileHeight)+64;
		if (toolbarMode != 3){
			if (toolbarMode == 0) {
				int nodex = 0, nodey = 0;
				// A negative index means no node is selected, so no line is drawn.
				if (nearestNode >= 0) {
					graphics.setColor (0xB4FF);
					drawThickLine (vx1, vx2, ((nodes [nearestNode].x+offsetX)<<3)/ tileWidth+64, ((-(nodes [nearestNode].y+offsetY))<<3)/ tileHeight+64, 2, true);
				}
				if (secondNode >= 0) {
					graphics.setColor (0xB4FF);
					drawThickLine (vx1, vx2, ((nodes [secondNode].x+offsetX)<<3)/ tileWidth+64, ((-(nodes [secondNode].y+offsetY))<<3)/ tileHeight+64, 2, true);
				}
				return;
			}
			if (toolbarMode == 1) {
				graphics.setColor (0xB4FF);
			}
			else {
				graphics.setColor (0xFF00FF);
			}
			if (nearestNode >= 0 && secondNode >= 0) {
				drawThickLine (((nodes [nearestNode].x+offsetX)<<3)/ tileWidth+64, ((-(nodes [nearestNode].y+offsetY))<<3)/ tileHeight+64,
						((nodes [secondNode].x+offsetX)<<3)/ tileWidth+64, ((-(nodes [secondNode].y+offsetY))<<3)/ tileHeight+64, 2, true);
			}
		}
	}



	private static void setState (int state) {
		// Every state change stops the run loop and enters menu mode before the state-specific
		// setup.
		pauseOnHide 	= false;
		inMenu 		= true;
		currentState 	= state;
		switch (state)
		{
			case 11:
				int cstate = state;
				dialogLineCount = 3;
				dialogHeadlineIndex = -1;
				dialogDescriptionIndex = -1;
				int lostCount = countLostUnits();
				int homeCount = 0;
				for (int i = 0; i < 5; i++) {
					if (units [i].state == 4)
						homeCount++;
				}
				int u = homeCount;
				// Outcome text: all five special units first, then several special units with
				// fewer than four in state 4, then exactly four in state 4, then one or none
				// special.
				if (lostCount == 5) {
					dialogHeadlineIndex = 105;
					dialogDescriptionIndex = 106;
				}
				else {
					if (lostCount > 1 && u < 4) {
						dialogHeadlineIndex = 99;
						dialogDescriptionIndex = 100;
					}
					else if (u == 4) {
						dialogHeadlineIndex = 101;
						dialogDescriptionIndex = 102;
					}
					else if (lostCount <= 1) {
						dialogHeadlineIndex = 103;
						dialogDescriptionIndex = 104;
					}
				}
				layoutDialog();
				clearQueuedSounds();
				resetDialog();
				queuedScreen = cstate;
				wasDialogOpen = false;
				panelState = -1;
				setScreen (4);
			break;
			case 15:
				menuOpenTime = gameTime;
				popupPending = true;
			break;
			case 9:
			case 10:
				int ii;
				resultPhase = -1;
				setResultPhase (0);
				tickAccumulator = 0;
				// A fresh array on every entry, so rewards claimed earlier are always reset for
				// the new round.
				itemPopped = new boolean [5];
				for (ii = 0; ii < 5; ii++)
					itemPopped [ii] = false;
				Cell s = campaignCells [selectedWorld*3*3 + missionRow*3 + missionColumn];
				fireReleased = s.fireGate != 0;
				bombReleased = s.bombGate != 0;
				rewardAnimStart = -1;
				previousMenuId = -1;
				highlightedItem = -1;
				screenChangeTime = gameTime;
			break;
		}
	}


    private static void drawUnit(int i, int x, int y)
    {
        Unit unit = units[i];
        int y_offset = 0;
        int animList;
        int playMode;
        int actionElapsed;

        // Progress values below are 16.16 fixed point: 65536 is one full pass of the animation.
        // For example, shift 8 reaches 65536 after 256 ms and shift 7 after 512 ms.
        actionElapsed = gameTime - unit.actionStartTime;

        if (unitAnimPaused)
        {
            // While unitAnimPaused, gameTime cancels out and the elapsed time becomes unitAnimPauseTime -
            // actionStartTime, so the animation holds at the time unitAnimPauseTime was set.
            actionElapsed -= (gameTime - unitAnimPauseTime);
        }

        int animProgress;

        // pick the frame and progress for the unit's current action; expired actions roll a new one
        switch (unit.animId)
        {
        case 0:
            animList = 11;
            // Action 0 progress: actionElapsed*3*8192/400 is 1.0 (65536) after 400*65536/24576 ≈ 1067
            // ms, and the & 0xffff wraps it so the animation loops instead of ending.
            animProgress = ((actionElapsed * 3 << 13) / 400) & 0xffff;
            playMode = 0;
            break;

        case 1:
            animList = 9;
            animProgress = (actionElapsed << 16) / 400;
            playMode = 1;
            break;

        case 2:
            animList = 8;
            animProgress = (actionElapsed << 7);
            playMode = 0;
            break;

        case 3:
            animList = 10;
            animProgress = (actionElapsed << 16) / 400;
            playMode = 1;
            break;

        case 5:
            animList = 12;
            animProgress = (actionElapsed << 6);
            playMode = 0;
            break;

        case 6:
            animList = 7;
            animProgress = (actionElapsed << 7);
            playMode = 1;
            break;

        case 8:
            animList = 1;
            animProgress = (actionElapsed << 8);
            playMode = 1;

            // Action 8 plays image 1 for the first 256 ms, then image 13 until 1536 ms (393216),
            // and only then rolls a new action.
            if (animProgress > 65536)
            {
                animList = 13;
                playMode = 2;
            }

            if (animProgress > 393216)
            {
                // Every expiring branch sets a new action and calls itself again, so the frame
                // drawn this tick already belongs to the new action. It returns so drawAnimation is
                // not called twice.
                setUnitAnimation(i, randomIdleAnimation());
                drawUnit(i, x, y);
                return;
            }

            break;

        case 9:
            animList = 2;
            animProgress = (actionElapsed << 8);
            playMode = 1;

            if (animProgress > 65536)
            {
                setUnitAnimation(i, randomIdleAnimation());
                drawUnit(i, x, y);
                return;
            }

            break;

        case 10:
            animList = 3;
            animProgress = (actionElapsed << 8);
            playMode = 2;

            if (animProgress > 131072)
            {
                setUnitAnimation(i, randomIdleAnimation());
                drawUnit(i, x, y);
                return;
            }

            break;

        case 11:
            animList = 4;
            animProgress = (actionElapsed << 7);
            playMode = 1;

            if (animProgress > 65536)
            {
                setUnitAnimation(i, randomIdleAnimation());
                drawUnit(i, x, y);
                return;
            }

            break;

        case 12:
            animList = 5;
            animProgress = (actionElapsed << 8);
            playMode = 2;

            if (animProgress > 131072)
            {
                setUnitAnimation(i, randomIdleAnimation());
                drawUnit(i, x, y);
                return;
            }

            break;

        case 13:
            animList = 6;
            animProgress = (actionElapsed << 7);
            playMode = 1;
            // jump arc
            y_offset = 240 * ((animProgress >> 6) - ((animProgress >> 6) * (animProgress >> 6) >> 10));

            if (animProgress > 65536)
            {
                setUnitAnimation(i, randomIdleAnimation());
                drawUnit(i, x, y);
                return;
            }

            break;

        case 14:
            animList = 20;
            animProgress = (actionElapsed << 6);
            playMode = 1;

            if (animProgress > 65536)
            {
                setUnitAnimation(i, randomIdleAnimation());
                drawUnit(i, x, y);
                return;
            }

            break;

        case 20:
            animList = 14;
            animProgress = (actionElapsed << 16) / 400;
            playMode = 1;
            break;

        case 21:
            animList = 15;
            animProgress = (actionElapsed << 16) / 400;
            playMode = 1;
            break;

        case 22:
            animList = 16;
            animProgress = (actionElapsed * 3 << 5);
            playMode = 1;
            // higher jump arc
            y_offset = 5 * (240 * ((animProgress >> 6) - ((animProgress >> 6) * (animProgress >> 6) >> 10))) / 4;

            if (animProgress > 65536)
            {
                setUnitAnimation(i, randomIdleAnimation());
                drawUnit(i, x, y);
                return;
            }

            break;

        case 23:
            animList = 18;
            animProgress = (actionElapsed * 3 << 5);
            playMode = 1;

            // Action 23 does not roll a random state when it ends. It passes to 24 once progress
            // passes 1.5 (98304), about 1024 ms in.
            if (animProgress > 98304)
            {
                setUnitAnimation(i, 24);
            }

            break;

        case 24:
            animList = 19;
            playMode = 0;
            animProgress = (actionElapsed << 5);
            break;

        case 25:
            animList = 21;
            animProgress = (actionElapsed << 16) / 400;
            playMode = 1;
            break;

        case 27:
            animList = 23;
            animProgress = (actionElapsed << 8);
            playMode = 1;

            if (animProgress > 65536)
            {
                // Action 27 plays image 23 for 256 ms, then restarts animProgress at double speed on image
                // 24. It ends when that second phase passes 524288, i.e. 1024 ms later.
                animProgress = (animProgress - 65536) << 1;
                animList = 24;
                playMode = 0;
                if (animProgress > 524288)
                {
                    setUnitAnimation(i, randomIdleAnimation());
                    drawUnit(i, x, y);
                    return;
                }
            }

            break;

        case 28:
            animList = 25;
            animProgress = (actionElapsed << 8);
            playMode = 1;

            if (animProgress > 65536)
            {
                animProgress -= 65536;
                // Action 28 never ends on its own. After 256 ms its second phase runs at 0.35 of
                // the first rate: (animProgress/2)*7/10.
                animProgress = (animProgress >> 1) * 7 / 10;
                animList = 26;
                playMode = 0;
            }

            break;

        // Any action not listed, including 4, 7 and values above 28, falls here and idles on image
        // 0 for 4096 ms (262144).
        default:
            animList = 0;
            animProgress = (actionElapsed << 6);
            playMode = 0;
            if (animProgress > 262144)
            {
                setUnitAnimation(i, randomIdleAnimation());
                drawUnit(i, x, y);
                return;
            }
            break;
        }

        drawAnimation(i, x, y + y_offset, animList, animProgress, playMode);
    }

    /**
     * Draws the units in two passes. `still` selects the back-layer units (frontLayer false) and
     * !still selects the front-layer ones, so each unit is positioned once per full frame.
     */
    private static void sortAndDrawUnits(boolean notFrontLayer)
    {
        int i;
        int u;
        int j;

        // insertion sort of the draw order by screen depth
        for (i = 1; i < unitsSpawned; ++i)
        {
            u = unitDrawOrder[i];
            for (j = i - 1; j >= 0; --j)
            {
                int j_obj = unitDrawOrder[j];

                boolean should_swap = false;

                int j_y = unitPosY(j_obj);
                int u_y = unitPosY(u);

                // The tileHeight/20 margin is a dead band. Units within it on y are ordered by x,
                // so two nearly level units do not swap back and forth each frame.
                if (j_y + tileHeight / 20 < u_y)
                {
                    should_swap = true;
                }
                else
                    if (j_y <= u_y + tileHeight / 20)
                    {
                        if (unitPosX(j_obj) > unitPosX(u) + tileHeight / 20)
                        {
                            should_swap = true;
                        }
                    }

                if (should_swap)
                {
                    unitDrawOrder[j + 1] = unitDrawOrder[j];
                }
                else
                {
                    break;
                }
            }
            unitDrawOrder[j + 1] = u;
        }

        for (i = 0; i < unitsSpawned; ++i)
        {
            Unit unit = units[unitDrawOrder[i]];
            if ((unit.frontLayer) && notFrontLayer)
            {
                continue;
            }

            if (!(unit.frontLayer) && !notFrontLayer)
            {
                continue;
            }

            u = unitDrawOrder[i];
            unit = units[u];

            int k = unit.slot * 100 + unit.pathIndex;
            int k_x = 0, k_y = 0;

            if (unit.state == 6)
            {
                continue;
            }

            int tx, ty;

            int deltaTime = walkTime - unit.stateStart;

            // coef is tickAccumulator as a 10-bit fraction of 50 (50 → 1024). The blend below then
            // gives deltaTime minus (1 - fraction)*50, i.e. the time shifted back by up to 50
            // between logic ticks.
            int coef = (tickAccumulator << 10) / 50;

            deltaTime = coef * deltaTime + (1024 - coef) * (deltaTime - 50);

            deltaTime >>= 10;

            // pathNodes holds each slot's route as 100 cells starting at slot*100, and pathIndex
            // indexes into it. A -1 entry means no node, so such units fall through to their
            // stored x/y.
            if (((unit.state == 0) || (unit.state == 4) || (unit.state == 3)) && ((unit.pathIndex != -1) && (pathNodes[k] != -1)))
            {
                k = pathNodes[k];

                tx = nodeSpotX(u, k);
                ty = nodeSpotY(u, k);
            }
            else
                if ((unit.state == 1) && (unit.pathIndex < pathLengths[u] - 1))
                {
                    // A unit in mode 1 moves toward the next route node. It stops interpolating on
                    // the last route cell (pathLengths[u] - 1), because k + 1 would read past the
                    // route.
                    k = pathNodes[k + 1];

                    coef = (tickAccumulator << 10) / 50;

                    deltaTime = coef * unit.progress + (1024 - coef) * unit.prevProgress;

                    deltaTime >>= 10;

                    // The delta is shifted right before it is multiplied by the 0..1024 progress,
                    // so the product stays inside int range. The cost is up to 1023 units of
                    // precision.
                    tx = unit.prevX + ((nodeSpotX(u, k) - unit.prevX) >> 10) * deltaTime;
                    if (isGroundWalk(u))
                    {
                        ty = unit.prevY + ((nodeSpotY(u, k) - unit.prevY) >> 10) * deltaTime;
                    }
                    else
                    {
                        // hop on top of the straight step
                        ty = unit.prevY + ((nodeSpotY(u, k) - unit.prevY) >> 10) * deltaTime + (240 * (deltaTime - (deltaTime * deltaTime >> 10)));
                    }
                }
                else
                    if (unit.state == 5)
                    {
                        coef = (tickAccumulator << 10) / 50;
                        tx = ((coef * unit.x) + (unit.prevX * (1024 - coef))) >> 10;
                        ty = ((coef * unit.y) + (unit.prevY * (1024 - coef))) >> 10;
                    }
                    else
                        if (unit.state == 7)
                        {
                            tx = nodes[startNode].x;
                            coef = deltaTime;
                            coef = (coef << 10) / 500;
                            // Mode 7 is the entry hop at the active node. coef grows by 1024 every
                            // 500 ms, so the arc p - p*p/1024 peaks at about 250 ms and goes
                            // negative after 500 ms.
                            ty = nodes[startNode].y + ((60 * (coef - (coef * coef >> 10))) << 3);
                        }
                        else
                        {
                            tx = unit.x;
                            ty = unit.y;
                        }

            k_x = tx;
            k_y = ty;
            drawUnit(u, k_x, k_y);
        }
    }

    private static int nodeSpotX(int u, int k)
    {
        int a = nodes[k].x;
        // The seed depends only on the unit index, so each unit gets a fixed offset from the node
        // centre. The offset is in [-tileWidth/2, tileWidth/2), and units sharing a node do not
        // stack.
        a += nextRandom((u + 100) * 67) % tileWidth - (tileWidth >> 1);
        return a;
    }

    private static int nodeSpotY(int u, int k)
    {
        int b = nodes[k].y;
        // Keeps within [0, tileWidth/4) as long as nextRandom returns values of at least zero.
        b -= (nextRandom((u + 200) * 67) % (tileWidth >> 2));
        return b;
    }

    /**
     * Puts all five units at the active node in entry mode 7, with a one-cell route holding that
     * node. unitsSpawned returns to 0, so none are drawn until it is raised again.
     */
    private static void resetUnits()
    {
        for (int i = 0; i < 140; ++i)
        {
            costToGoal[i] = -1;
        }

        for (int i = 0; i < 5; ++i)
        {
            itemClaimed[i] = false;
        }

        for (int i = 0; i < 5; ++i)
        {
            int u = i;
            // slot equals the unit index here, so pathLengths and pathNodes are indexed per unit.
            units[u].pathIndex = 0;
            units[u].slot = u;
            units[u].progress = 0;
            units[u].prevProgress = 0;

            units[u].state = 7;
            units[u].pull = 200;
            units[u].waitTime = 3 * 1000;
            units[u].stateStart = walkTime;
            units[u].goalNode = goalNode;
            units[u].claimedTarget = -1;

            units[u].routeValid = false;

            units[u].linkedUnit = -1;
            units[u].linkedNode = -1;
            units[u].actionStartTime = gameTime;
            units[u].spawnTime = walkTime;

            units[u].visible = true;
            units[u].selected = false;
            units[u].frontLayer = true;

            units[u].lastWaypoint = -1;
            units[u].waitCount = 0;

            pathNodes[units[u].slot * 100] = startNode;
            pathLengths[units[u].slot] = 1;

            units[u].prevX = nodes[startNode].prevX;
            units[u].prevY = nodes[startNode].prevY;

            unitDrawOrder[i] = i;
        }

        unitsSpawned = 0;
    }

    private static void updateUnitRoute(int u)
    {
        Unit unit = units[u];
        // A rebuild marks the route valid first, so a new goal chosen by planUnitMove, or an
        // empty route, leaves it invalid for the next call.
        if ((unit.routeValid) || (unit.pathIndex == -1) || (unit.goalNode == pathNodes[unit.slot * 100 + unit.pathIndex]))
        {
        }
        else
        {
            unit.routeValid = true;
            int k = pathNodes[unit.slot * 100 + unit.pathIndex];

            int routeLength;

            if (unit.goalNode != -1)
            {
                // A positive searchRoute result is the new route length, written into the slot's 100
                // cells. A value of 0 or less means the goal cannot be reached, so the goal is
                // chosen again.
                routeLength = searchRoute(k, unit.goalNode, pathNodes, unit.slot * 100, null, 0);

                if (routeLength > 0)
                {
                    pathLengths[unit.slot] = routeLength;
                    unit.pathIndex = 0;
                }
                else
                {
                    planUnitMove(u);
                }
            }
            else
                if (unit.claimedTarget != -1)
                {
                    // only the claimed target stays open as a destination
                    for (int i = 0; i < levelItemCount; ++i)
                    {
                        itemBlocked[i] = (i != unit.claimedTarget);
                    }

                    routeLength = searchRoute(k, -1, pathNodes, unit.slot * 100, null, 0);

                    if (routeLength > 0)
                    {
                        pathLengths[unit.slot] = routeLength;
                        unit.pathIndex = 0;
                    }
                    else
                    {
                        planUnitMove(u);
                    }
                }
                else
                    if (unit.pathIndex != -1)
                    {
                        // When there is no goal, the route shrinks to the single node the unit is
                        // on.
                        pathNodes[unit.slot * 100] = pathNodes[unit.slot * 100 + unit.pathIndex];
                        pathLengths[unit.slot] = 1;
                    }
                    else
                    {
                        pathLengths[unit.slot] = 0;
                    }

            if (pathLengths[unit.slot] == 0)
            {
                unit.routeValid = false;
            }
        }
    }

    /**
     * Chooses the unit's next goalNode or claimedTarget and returns the slot's route length.
     * Claims are tracked in itemClaimed, so a target dropped here must be released (at the end).
     */
    private static int planUnitMove(int u)
    {
        boolean needs_replan = true;
        boolean goingToItem = false;
        int k = 0;

        int oldGoal = units[u].goalNode;
        int oldTarget = units[u].claimedTarget;

        int orig_k;
        // A unit that is off the graph snaps to a nearby node, then to an open cell within 150. If
        // neither is found it goes into car state 5 with no goal. The two-cell route starts with
        // -1, so the first step reads as an arrival at k.
        if ((units[u].pathIndex == -1) || (pathNodes[units[u].slot * 100 + units[u].pathIndex] == -1))
        {
            k = findNodeNear(units[u].x, units[u].y);
            if (k != -1)
            {
                units[u].goalNode = k;
                units[u].claimedTarget = -1;
                pathNodes[units[u].slot * 100] = -1;
                pathNodes[units[u].slot * 100 + 1] = k;
                pathLengths[units[u].slot] = 2;
                units[u].pathIndex = 0;
                units[u].progress = 0;
                units[u].routeValid = true;
                return 1;
            }

            k = findNodeInRange(units[u].x, units[u].y, 150);
            if (k != -1)
            {
                units[u].goalNode = k;
                units[u].claimedTarget = -1;
                pathNodes[units[u].slot * 100] = -1;
                pathNodes[units[u].slot * 100 + 1] = k;
                pathLengths[units[u].slot] = 2;
                units[u].pathIndex = 0;
                units[u].progress = 0;
                units[u].routeValid = true;
                setUnitState(u, 0);
                return 1;
            }

            setUnitState(u, 5);
            units[u].goalNode = -1;
            units[u].claimedTarget = -1;
            return 0;
        }

        k = pathNodes[units[u].slot * 100 + units[u].pathIndex];
        orig_k = k;

        // This is computed before the itemBlocked loops, so it reflects the blocking state the
        // caller left behind.
        boolean found_path = findPath(k, goalNode);

        if (oldTarget != -1)
        {
            // only the claimed target stays open as a destination
            for (int i = 0; i < levelItemCount; ++i)
            {
                itemBlocked[i] = (i != oldTarget);
            }

            if (findPath(k, -1))
            {
                units[u].goalNode = -1;
                goingToItem = true;

                needs_replan = false;
            }
            else
            {
                units[u].claimedTarget = -1;
                goingToItem = false;
            }
        }

        if (!goingToItem)
        {
            boolean has_free = false;
            for (int i = 0; i < levelItemCount; ++i)
            {
                // Targets that another unit has claimed or that are marked taken are blocked, so
                // two units do not pick the same target.
                itemBlocked[i] = itemClaimed[i] || (levelItems[i].collected);

                if (!itemClaimed[i] && !(levelItems[i].collected))
                {
                    has_free = true;
                }
            }

            if (has_free && findPath(k, -1))
            {
                searchRoute(k, -1, null, 0, null, 0);
                if (reachedItem >= 0)
                {
                    units[u].goalNode = -1;
                    units[u].claimedTarget = reachedItem;

                    // Claim the target now. A later call frees it if the unit switches away (826).
                    itemClaimed[units[u].claimedTarget] = true;
                    needs_replan = false;
                }
            }

            // Clear itemBlocked so the next findPath calls search with no target blocked.
            for (int i = 0; i < levelItemCount; ++i)
            {
                itemBlocked[i] = false;
            }
        }

        if (needs_replan)
        {
            if (found_path)
            {
                units[u].goalNode = goalNode;
                units[u].claimedTarget = -1;
            }
            else
            {
                boolean reaches_goal = findPath(pathNodes[units[u].slot * 100 + units[u].pathIndex], units[u].goalNode);

                int waypoint;
                if (units[u].pathIndex == -1)
                {
                    waypoint = -1;
                }
                else
                {
                    k = pathNodes[units[u].slot * 100 + units[u].pathIndex];

                    // Use costToGoal as the search heuristic table for this search only. It is
                    // reset to null afterwards.
                    heuristic = costToGoal;
                    heurOffset = 0;

                    bestFound = -1;
                    bestHeuristic = 0x7FFFFFFF;
                    resetSearch();
                    for (int i = 0; i < nodeCount; ++i)
                    {
                        visited[i] = false;
                    }

                    nearestGoalNode = -2;
                    nearestGoalDistSq = 0x7FFFFFFF;

                    searchFrom(k, goalNode, visited, 0);

                    heuristic = null;
                    waypoint = bestFound;

                    if (waypoint < 0)
                    {
                        int routeNode = pathNodes[units[u].slot * 100 + units[u].pathIndex];
                        if ((routeNode != -1) && (!nodes[routeNode].removed))
                        {
                            findPath(routeNode, goalNode);
                            waypoint = (nearestGoalNode >= 0) ? nearestGoalNode : pathNodes[units[u].slot * 100 + units[u].pathIndex];
                        }
                        else
                        {
                            waypoint = routeNode;
                        }
                    }
                }

                k = waypoint;

                if ((!reaches_goal) || (k != units[u].lastWaypoint) || (countOccupants(orig_k) > 1))
                {
                    units[u].lastWaypoint = k;
                    int i = 15;
                    int pickedGoal = k;
                    boolean picked;

                    // pick a random reachable node near the waypoint that no other unit is heading to
                    int sharers;
                    do
                    {
                        int aroundX = nodes[k].x;
                        int aroundY = nodes[k].y;

                        int candidate_count = 0;
                        for (int cz = 0; cz < nodeCount; ++cz)
                        {
                            if (nodes[cz].removed)
                            {
                                continue;
                            }

                            int candX = nodes[cz].x;
                            int candY = nodes[cz].y;

                            // Coordinates are shifted down by 10 bits before squaring, so the
                            // square does not overflow. The radius test is 100 in those reduced
                            // units.
                            int dx = (aroundX - candX) >> 10;
                            int dy = (aroundY - candY) >> 10;
                            int dist_sq = dx * dx + dy * dy;

                            if (dist_sq >= 100 * 100)
                            {
                                continue;
                            }

                            nearbyNodes[candidate_count++] = cz;
                        }

                        // The seed mixes the retry number, node and unit, so each of the up to 15
                        // tries draws a different candidate.
                        int pick = (candidate_count == 0) ? -1 : nearbyNodes[nextRandom(i + k * 15 + u * 140 * 15) % candidate_count];
                        picked = false;
                        if ((pick != -1) && (picked = findPath(k, pick)))
                        {
                            pickedGoal = pick;
                        }

                        // After 15 tries the loop gives up and keeps the last reachable pick, or
                        // the waypoint itself, even if another unit shares it.
                        if (--i <= 0)
                        {
                            break;
                        }

                        sharers = 0;
                        for (int y = 0; y < unitsSpawned; ++y)
                        {
                            if (units[y].goalNode == pickedGoal)
                            {
                                ++sharers;
                            }
                        }
                    } while (sharers > 0 || (!picked));

                    units[u].goalNode = pickedGoal;
                    units[u].claimedTarget = -1;
                }
            }
        }

        int newTarget = units[u].claimedTarget;
        // The old claim is released only when it changed. A kept claim stays blocked for other
        // units.
        if ((newTarget != oldTarget) && (oldTarget != -1))
        {
            itemClaimed[oldTarget] = false;
        }

        int newGoal = units[u].goalNode;
        // Any change of goal or target forces updateUnitRoute to rebuild the route.
        if ((newGoal != oldGoal) || (newTarget != oldTarget))
        {
            units[u].routeValid = false;
        }

        return pathLengths[units[u].slot];
    }

    private static int countLostUnits()
    {
        int count = 0;
        for (int y = 0; y < 5; ++y)
        {
            if (units[y].state == 6)
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * Releases every target claim and hides all units from drawing and AI by setting unitsSpawned to 0.
     */
    private static void clearClaims()
    {
        for (int i = 0; i < 5; ++i)
        {
            itemClaimed[i] = false;
        }

        unitsSpawned = 0;
    }

    /**
     * Switches unit ci to a new state and runs that state's entry work. Nothing happens when the
     * state is unchanged. The unit's state and stateStart are written only at the end, so the
     * entry blocks still see the old state through prev.
     */
    private static void setUnitState(int ci, int state) {
        int prev = units[ci].state;
        if (state == prev) return;
        Unit c = units[ci];
        // Entering the moving state plans a route first. If there is neither a target body nor a
        // car slot, the unit drops back to idle, unless the planning already put it into state 5.
        if (state==1 && prev != 1) {
            planUnitMove(ci);
            if (units[ci].goalNode==-1 && units[ci].claimedTarget==-1) {
                if (units[ci].state!=5) {
                    state=0;
                    // This recursive call sets state 0 first. The outer call then goes on with the
                    // local state also set to 0, so it runs the idle entry block as well and ends
                    // by writing state 0 again.
                    setUnitState(ci, state);
                }
            }
            else if (c.pathIndex < pathLengths[c.slot]-1 && !nodes[pathNodes[c.slot*100+c.pathIndex+1]].removed) {
                c.progress = 0;
                c.prevProgress = 0;
                int j;
                j = c.slot*100+c.pathIndex;
                if (c.pathIndex!=-1 && pathNodes[j]!=-1) {
                    c.prevX = nodeSpotX(ci, pathNodes[j]);
                    c.prevY = nodeSpotY(ci, pathNodes[j]);
                    c.x = nodeSpotX(ci, pathNodes[j+1]);
                    c.y = nodeSpotY(ci, pathNodes[j+1]);
                    // The shift of 10-3 divides by 128. (3*x - prevX)/128 nudges the departure
                    // node along the leg's direction, about 1/64 of the coordinate scale for a leg
                    // with no length.
                    offsetNode(pathNodes[j], (3*c.x - c.prevX)>>(10-3), (3*c.y - c.prevY)>>(10-3));
                } else {
                    c.prevX = c.x;
                    c.prevY = c.y;
                    c.x = nodeSpotX(ci, pathNodes[j+1]);
                    c.y = nodeSpotY(ci, pathNodes[j+1]);
                }
            }
            else {
                state=0;
                c.moving = false;
                setUnitState(ci, state);
            }
        }
        // Entering state 6 sets everyUnitLost only when at least five units exist and every
        // other unit is also in state 6.
        if (state==6 && prev != 6) {
            if (c.y >= 0) spawnParticle(3, c.x, c.y, 400);
            everyUnitLost=true;
            if (unitsSpawned<5) {
                everyUnitLost = false;
            } else {
                int k_test;
                for (k_test=0; everyUnitLost && k_test<unitsSpawned; k_test++)
                    if (k_test!=ci && units[k_test].state!=6)
                        everyUnitLost = false;
            }
            vibrate(400);
        }
        if (state==3 && prev != 3) {
            int k, counter = 0;
            for (k=0; k < levelItemCount; k++)
                if (levelItems[k].flying)
                    counter++;
            // With four or more held levelItems, entering state 3 also adds effect 54.
            if (counter >= 4)
                queueSound(54, 5, false, 128);
        }
        // This block runs on every call that sets state 4, not only on entry, because it has no
        // prev check. It parks the unit on the goal waypoint with no path index.
        if (state==4) {
            goalReached=true;
            if (unitsSpawned<5) {
                goalReached=false;
            }
            else {
                int k_test;
                for (k_test=0; goalReached && k_test<unitsSpawned; k_test++)
                    if (k_test!=ci && units[k_test].state!=4) goalReached=false;
            }
            units[ci].pathIndex=-1;
            units[ci].x = units[ci].prevX = nodes[goalNode].x;
            units[ci].y = units[ci].prevY = nodes[goalNode].y;
        }
        // everyUnitDone becomes true only when there are at least five units and every unit has
        // finished, in state 4 or state 6.
        if (state==4 || state==6) {
            everyUnitDone = true;
            if (unitsSpawned<5) {
                everyUnitDone = false;
            }
            else {
                int k_test;
                for (k_test=0; everyUnitDone && k_test<unitsSpawned; k_test++)
                    if (k_test!=ci && units[k_test].state!=6 && units[k_test].state!=4) everyUnitDone=false;
            }
        }
        int slot;
        // A unit with no path index (-1) has no node to enter idle at, so it is excluded; the
        // slot expression is then never -1.
        if (state==0 && prev != 0 && c.pathIndex != -1 && (slot = c.slot*100+c.pathIndex) != -1) {
            if (pathNodes[slot]!=-1 && prev==1)
                offsetNode(pathNodes[slot], (3*c.prevX - c.x)>>(10-3), (3*c.prevY - c.y)>>(10-3));
            {
                int fromX, toX;
                fromX=c.prevX;
                toX=c.x;
                if (pathNodes[slot]!=-1) {
                    fromX = nodeSpotX(ci, pathNodes[slot]);
                }
                if (c.pathIndex<pathLengths[c.slot]-1 && pathNodes[slot+1]!=-1) {
                    toX = nodeSpotX(ci, pathNodes[slot+1]);
                }
                // facingLeft is true when the leg heads toward larger x. The name is used as it
                // stands.
                c.facingLeft=(toX-fromX) > 0;
            }
        }
        if (state==6 && prev != 6) {
            int i = c.x;
            int j = c.y;
            triggerEvent(6, i, j, false);
        }
        // Entering the fall state turns the current point on the leg into free-fall coordinates.
        // pathIndex is set to -1 before the tests below, so on the else branch `c.pathIndex!=-1`
        // is never true.
        if (state==5 && prev != 5) {
            int k = c.progress;
            int dx = c.prevProgress;
            int j;
            j = c.slot*100+c.pathIndex;
            c.pathIndex=-1;
            if (prev==1 && (c.pathIndex<pathLengths[c.slot]-1)) {
                int dx3 = nodes[pathNodes[j+1]].x;
                int dy3 = nodes[pathNodes[j+1]].y;
                // Progress runs from 0 to 1024 along a leg. The y term 240*(k - k²/1024) adds a
                // hop that peaks halfway. For example, k=512 gives 240*256 = 61440.
                c.x = c.prevX+((dx3-c.prevX)>>(10))*k;
                c.y = c.prevY+((dy3-c.prevY)>>(10))*k+240*(k-(k*k>>(10)));
                c.prevX += ((dx3-c.prevX)>>(10))*dx;
                c.prevY += ((dy3-c.prevY)>>(10))*dx+240*(dx-(dx*dx>>(10)));
            } else if (c.pathIndex!=-1 && pathNodes[j]!=-1) {
                Waypoint node = nodes[pathNodes[j]];
                c.x=node.x;
                c.y=node.y;
                c.prevX=node.prevX;
                c.prevY=node.prevY;
            }
            c.progress=0;
        }
        if (state==8 && prev != 8 && c.loaded) {
            int k_match;
            k_match=-1;
            for (int k=0; k<levelItemCount; k++)
                if (levelItems[k].flying && levelItems[k].target==ci) {
                    k_match=k;
                    break;
                }
            // This assumes a held projectile owned by ci exists. If none does, k_match stays -1
            // and the indexing throws.
            levelItems[k_match].x=unitPosX(ci);
            levelItems[k_match].y=unitPosY(ci);
            levelItems[k_match].startTime=gameTime;
        }
        c.state = state;
        c.stateStart = walkTime;
    }

	// Position of the unit along its path, interpolated while it moves.
	private static int unitPosX(int ci) {
            int k;
            if ((k=currentWaypoint(ci))!=-1) {
                int tx=nodeSpotX(ci, k);
                if (units[ci].state!=1) return (tx);
                // The leg delta is shifted right by 10 before it is multiplied by progress. This
                // keeps the product in int range, but it drops the low 10 bits of the delta.
                return tx + (((nodeSpotX(ci, nextWaypoint(ci))-tx)>>10)*units[ci].progress);
            }
            return (units[ci].x);
	}
        
	private static int unitPosY(int ci) {
            int k;
            if ((k=currentWaypoint(ci))!=-1) {
                int ty=nodeSpotY(ci, k);
                if (units[ci].state!=1) return ty;
                int Y1=nodeSpotY(ci, nextWaypoint(ci));
                // The hop arc is the same one used when leaving for the fall state. Units that
                // yield move in a straight line instead.
                if (!isGroundWalk(ci)) return (ty + (((Y1-ty)>>10)*units[ci].progress) + 240*(units[ci].progress-(units[ci].progress*units[ci].progress>>10)));
                else return (ty + (((Y1-ty)>>10)*units[ci].progress));
            }
            return (units[ci].y);
	}

	private static boolean isNearClaimedItem(int ci) {
            Unit c=units[ci];
            int i;
            int x1, y1, x2, y2;
            x1=c.x;
            y1=c.y;
            if (c.pathIndex!=-1) {
                x1=nodes[pathNodes[c.slot*100+c.pathIndex]].x;
                y1=nodes[pathNodes[c.slot*100+c.pathIndex]].y;
            }
            if ((i=c.claimedTarget)==-1 || levelItems[i].collected) return false;
            x2=levelItems[i].x;
            y2=levelItems[i].y;
            int dx=(x1-x2)>>5;
            int dy=(y1-y2)>>5;
            // The distance is compared after shifting right by 5 to avoid overflow. 12996<<10
            // equals (114*32)²/1024, which means a radius of about 3648 coordinate units, or 114
            // after the shift.
            if (dx*dx+dy*dy <= 12996<<10) {
                // A negative heading needs a clear line of tiles. Any blocking tile on the trace
                // cancels the threat.
                if (levelItems[i].heading < 0 && traceTileLine(x1, y1, x2, y2, true)!=0) return false;
                return true;
            }
            return false;
        }

	private static int currentWaypoint(int ci) {
            if ((units[ci].pathIndex==-1) || pathLengths[units[ci].slot]==0) return (-1);
            return (pathNodes[units[ci].slot*100+units[ci].pathIndex]);
	}

	private static int nextWaypoint(int ci) {
            // This returns -1 on the last waypoint of the path. Callers that pass it to nodeSpotX
            // must already know that a next node exists.
            if ((units[ci].pathIndex>=pathLengths[units[ci].slot]-1)) return (-1);
            return (pathNodes[units[ci].slot*100+units[ci].pathIndex+1]);
	}

	private static boolean isIdleAnimation(int type) { return (type>=7 && type<=14); }

	private static void updateUnit(int ci, int dt) {
            int k, j;
            Unit c=units[ci];
            if (structureMoved) c.moving=false;
            // stuckTicks counts updates while the unit has no path, or while it sits on its target
            // body. Any other position resets the count.
            if (!(c.pathIndex!=-1 && c.goalNode!=pathNodes[c.slot*100+c.pathIndex])) c.stuckTicks++;
            else c.stuckTicks=0;
            c.prevProgress=c.progress;
            if (c.state==7) {
                k=walkTime-c.stateStart;
                setUnitAnimation(ci, 3);
                if (k>250) c.pending=false;
                if (k>500) setUnitState(ci, 0);
            }
            if (c.state==1) {
                if (c.pathIndex!=-1 && pathNodes[c.slot*100+c.pathIndex]==c.goalNode) {
                    setUnitState(ci, 0);
                }
                else if (nodes[pathNodes[c.slot*100+c.pathIndex+1]].removed) {
                    setUnitState(ci, 5);
                    c.progress=0;
                }
                else {
                    c.progress += (c.speed*dt)/1000;
                    j=0;
                    // A progress of exactly 1024 does not advance the node. The unit only steps
                    // once it passes the end of the leg. Each full 1024 moves it one node along.
                    while (c.progress>1024) {
                        j=1;
                        c.progress-=1024;
                        c.pathIndex++;
                    }
                    if (j!=0) {
                        setUnitState(ci, 0);
                        c.progress=0;
                    }
                    else {
                        boolean curLeft = c.facingLeft;
                        c.facingLeft = (c.x-c.prevX) > 0;
                        if (!isGroundWalk(ci)) {
                            int n = c.slot*100+c.pathIndex;
                            // A node is low when it is not flagged 0x10, is not already a slow
                            // animation, and has three clear tiles above it. The negation of that
                            // is stored here. The three-tile probe is shared with nextLowNode.
                            boolean lowNode = !(pathNodes[n]!=-1
                                                    && (nodes[pathNodes[n]].flags&0x10)==0
                                                    && (c.animId<7 || c.animId>13)
                                                    && 0 == traceTileLine(nodes[pathNodes[n]].prevX,nodes[pathNodes[n]].prevY,
                                                            nodes[pathNodes[n]].prevX,nodes[pathNodes[n]].prevY-tileHeight*3,false));

                            boolean nextLowNode = !((nodes[pathNodes[n+1]].flags&0x10)==0
                                                        && 0 == traceTileLine(nodes[pathNodes[n+1]].prevX,nodes[pathNodes[n+1]].prevY,
                                                            nodes[pathNodes[n+1]].prevX,nodes[pathNodes[n+1]].prevY-tileHeight*3,false));
                                                    
                            boolean turning = curLeft!=c.facingLeft;
                            if (lowNode && nextLowNode) setUnitAnimation(ci, 3);
                            else if (!lowNode && !nextLowNode) {
                                if (!turning)
                                    setUnitAnimation(ci, 1);
                                else
                                {
                                    setUnitAnimation(ci, 25);
                                    restartAnimation(ci);
                                }
                            }
                            else if (lowNode && !nextLowNode) setUnitAnimation(ci, 20);
                            else if (!turning) setUnitAnimation(ci, 21);
                            else {
                                setUnitAnimation(ci, 26);
                                restartAnimation(ci);
                            }
                        }
                        else setUnitAnimation(ci, 2);
                    } // not falling
                }// not arrived at the next node
            }// if state==1
            else if (c.state==0) {
                if (c.pathIndex!=-1) {
                    c.prevX=nodes[pathNodes[c.slot*100+c.pathIndex]].prevX;
                    c.prevY=nodes[pathNodes[c.slot*100+c.pathIndex]].prevY;
                    c.x=nodes[pathNodes[c.slot*100+c.pathIndex]].x;
                    c.y=nodes[pathNodes[c.slot*100+c.pathIndex]].y;
                }
                if (c.pathIndex!=-1 && nodes[pathNodes[c.slot*100+c.pathIndex]].removed) {
                    setUnitState(ci, 5);
                }
                else if (isNearClaimedItem(ci)) setUnitState(ci, 3);
                else {
                    int dx3, dy3;
                    k = walkTime-c.stateStart;
                    boolean groundWalk = isGroundWalk(ci);
                    boolean travelledAll=(c.pathIndex>=pathLengths[c.slot]-1);
                    // 2100/50 means more than 42 stuck ticks on the road before animation 23
                    // plays.
                    if (isOnGround(ci) && units[ci].stuckTicks*50>2100) {
                        setUnitAnimation(ci, 23);
                    } else if (!isOnGround(ci) && 0 == traceTileLine(c.prevX, c.prevY, c.prevX,c.prevY-3*tileHeight,false))
                    {
                        setUnitAnimation(ci, 0);
                        // swing angle from the time since launch, looked up in the sine/cosine table
                        int an=(3*(walkTime-c.animWalkTime)<<13)/400;
                        // For a negative angle, this clears every bit above bit 15 except through
                        // the subtraction, which wraps the value into 0..0xffff.
                        if (an<0) {an -= an & ~0xffff;}
                        int an2=(an&0xffff)/256;
                        dx3=sinCos[an2<<1];
                        dy3=-sinCos[(an2<<1)+1];
                        if (c.facingLeft) {
                            dx3=-dx3;
                        }
                        offsetNode(pathNodes[c.slot*100+c.pathIndex], dx3*15, dy3*15);
                    }
                    else if (groundWalk) {
                        if (!travelledAll && c.pathIndex!=-1 && pathNodes[c.slot*100+c.pathIndex]!=-1) 
                             setUnitAnimation(ci, 2);
                        else setUnitAnimation(ci, 4);
                    } else setUnitAnimation(ci, 4); //wait
                    int wait=400;
                    // A waypoint flagged 0x10 cuts the idle wait from 400 to 100.
                    if ((j=currentWaypoint(ci))!=-1 && (nodes[j].flags&0x10)!=0) wait=100;
                    if (k>wait || groundWalk) {
                        if (c.pathIndex!=-1 && pathNodes[c.slot*100+c.pathIndex]==goalNode) {
                            setUnitState(ci, 4);
                        } else if (travelledAll) {
                            if (k>400) {
                                // The return value is discarded. The call only advances the random
                                // sequence.
                                nextAbsRandom();

                                planUnitMove(ci);
                                units[ci].moving=false;
                                updateUnitRoute(ci);
                                setUnitState(ci, 1);
                            }
                        } else {
                            updateUnitRoute(ci);
                            setUnitState(ci, 1);
                            if (groundWalk) {
                                if (isAtRest(ci)) setUnitState(ci, 6);
                                else if (units[ci].state==1) updateUnit(ci, dt);
                            }
                        }
                    }
                }
            }
            else if (c.state==4) {
                int gridCenter = nodes[goalNode].x/tileWidth;
                // The target column is clamped to within 3 tiles of the goal column. The second
                // clamp compares col - gridCenter, which is at most 0 after the first line, so
                // that clamp does not change the value.
                int col = gridCenter-goalLeftColumn>3 ? gridCenter-3 : goalLeftColumn;
                col = col-gridCenter>3 ? gridCenter+3 : col;
                // Finished units spread across the columns by index. For example, with col=10,
                // goalRightColumn=20 and ci=2, k = 10*tw + 10*tw*2/5 = 14*tw.
                k = col*tileWidth+(goalRightColumn-col)*tileWidth*ci/5;
                // Units within 10000 of their spot stop and play animation 27. Otherwise they walk
                // 10000 per update toward it.
                if (abs(k-c.x)<10000) {
                    c.prevX = c.x;
                    if (!isIdleAnimation(units[ci].animId) && units[ci].animId!=27) setUnitAnimation(ci, 27);
                }
                else {
                    if (k<c.x) {
                        c.prevX = c.x;
                        c.x = c.x - 10000;
                        c.facingLeft = false;
                    }
                    else {
                        c.prevX = c.x;
                        c.x = c.x + 10000;
                        c.facingLeft = true;
                    }
                    setUnitAnimation(ci, 2);
                }
            }
            else if (c.state==8) {
                k = walkTime-c.stateStart;
                j = playTime-levelPhaseStartTime;
                // The scroll threshold is 1915 plus a per-unit spread of 0 to 99 derived from ci.
                // The unit turns in the 333 units before the threshold and runs off past it.
                int pos = 1600+315;
                pos += nextRandom((ci*123+511))%100;
                boolean left = (nodes[goalNode].x < (mapWidth*tileWidth>>1));
                if (j>pos-333 && j<pos)
                {
                    setUnitAnimation(ci, 7);
                    c.facingLeft = !left;
                }
                if (j>pos) {
                    if (left) {
                        c.prevX = c.x;
                        c.x -= 10000;
                        c.facingLeft = false;
                    }
                    else {
                        c.prevX = c.x;
                        c.x += 10000;
                        c.facingLeft = true;
                    }
                    setUnitAnimation(ci, 28);
                }
                else if (k<=50) {
                    setUnitAnimation(ci, 22);
                }
            }
            else if (c.state==3) {
                if (units[ci].claimedTarget!=-1) {
                    setObjectTarget(units[ci].claimedTarget, ci);
                    units[ci].loaded=true;
                    // This releases the captured slot's block flag and clears the unit's link
                    // before the capture is counted.
                    itemClaimed[units[ci].claimedTarget]=false;
                    units[ci].claimedTarget=-1;
                    capturedCount++;
                    units[ci].progress=0;
                    units[ci].prevProgress=0;
                    setUnitAnimation(ci, 22);
                }
                k = walkTime-c.stateStart;
                if (k>800) setUnitState(ci, 0);
            }
            else if (c.state==5) {
                c.facingLeft=(c.x-c.prevX>0);
                setUnitAnimation(ci, 6);
                applyGravity(ci);
                k = walkTime-c.stateStart;
                {
                    int kc;
                    // After 200 time units in the air, the unit snaps onto any node within 40 that
                    // has a clear line to it. The unit's pattern is replaced by that single node.
                    if (k>200 && (kc=findNearNode(c.x, c.y, 40))!=-1 && 0==traceTileLine(c.x, c.y, nodes[kc].x, nodes[kc].y,false)) {
                         pathNodes[c.slot*100]=kc;
                         pathLengths[c.slot]=1;
                         c.pathIndex=0;
                         c.progress=0;
                         c.prevProgress=0;
                         c.moving=false;
                         setUnitState(ci, 0);
                    }
                }
            }

            // A unit that is idle or falling with a negative y is treated as having left the map.
            if ((c.state==0 || c.state==5) && c.y<0) setUnitState(ci, 6);
	}

	private static boolean isOnGround(int ci) {
            int k,cl;

            if (units[ci].pathIndex==-1 || units[ci].state==5) {
                // Off the path, the unit is on the road when the tile in the row above its tile
                // row is not of type 0.
                if ((cl=getTileType(units[ci].x/tileWidth, units[ci].y/tileHeight-1))!=0) return true;
                else return false;
            } else if ((k=pathNodes[units[ci].slot*100+units[ci].pathIndex])==-1) return true;
            else if ((k==startNode || k==goalNode || (nodes[pathNodes[units[ci].slot*100+units[ci].pathIndex]].flags & 0x10)!=0)) return true;
            else return false;
	}

	private static boolean isAtRest(int ci) {
            if (units[ci].pathIndex!=-1 && units[ci].state!=5) return false;
            int row = units[ci].y/tileHeight;
            // The unit rests only when it has not moved vertically and, unless it is in row 0, the
            // tile in the row above is type 10.
            if ((getTileType(units[ci].x/tileWidth, row-1)!=10 && row>0) || (units[ci].y-units[ci].prevY)!=0) {
                return (false);
            }
            return true;
	}

	private static void applyGravity(int ci) {
            int px = units[ci].x;
            int py = units[ci].y;
            // Verlet-style step: new y = y + velocity - 8192 - velocity/128. That is a constant
            // pull toward lower y plus a drag of 1/128 of the velocity.
            units[ci].y += units[ci].y-units[ci].prevY-8192-(units[ci].y-units[ci].prevY>>7);
            units[ci].prevX=px;
            units[ci].prevY=py;
            units[ci].prevProgress=0;
            units[ci].progress=0;
            units[ci].pathIndex=-1;

            int ii;
            if (0!=(ii=traceTileLine(px, py, units[ci].x, units[ci].y, true))) {
                // Hitting tile type 10 ends the unit in state 6 instead of landing.
                if (ii==10) {
                    setUnitState(ci, 6);
                    return;
                }
                units[ci].x=units[ci].prevX;
                if (isOnGround(ci)) {	// landing
                    // A landing snaps y to traceHitY. Setting prevY equal to it clears the vertical
                    // velocity.
                    units[ci].y=units[ci].prevY=traceHitY;
                    setUnitState(ci, 0);
                }
            }
	}

	// True at the end of the path, or when the next flagged waypoint is level with
	// the current one and the ground between them has no gap.
	private static boolean isGroundWalk(int ci) {
            if (isOnGround(ci)) {
                if (units[ci].pathIndex==-1 || units[ci].pathIndex>=pathLengths[units[ci].slot]-1) return (true);
                Waypoint nextNode=nodes[pathNodes[units[ci].slot*100+units[ci].pathIndex+1]];
                int n1=pathNodes[units[ci].slot*100+units[ci].pathIndex];
                int dx1,dy1,dxdir;
                if ((nextNode.flags & 0x10)!=0 && (n1==-1 || nodes[n1].y-nextNode.y==0)) {
                    dx1=(n1==-1)?units[ci].x:nodes[n1].x;
                    dy1=(n1==-1)?units[ci].y:nodes[n1].y;
                    dxdir=nextNode.x-dx1;
                    dx1/=tileWidth; dy1/=tileHeight;
                    boolean gapFound=false;
                    int i,ii=Math.abs(dxdir)/tileWidth;
                    // Only interior tiles are checked. Both end tiles of the span are skipped, so
                    // spans of two tiles or fewer always count as solid.
                    for (i=1; i<ii-1; i++) {
                        if (getTileType(dxdir<0?dx1-i:dx1+i,dy1-1)==0) {gapFound=true; break;}
                    }
                    if (!gapFound) return true;
                    else return false;
                }
            }
            return false;
	}

	/**
	 * True when every unit has finished, or is standing on its own target body.
	 */
	private static boolean allUnitsSettled() {
            for (int k=0; k<unitsSpawned; k++) {
                if ((units[k].state==4 || units[k].state==6)) continue;
                if (units[k].pathIndex==-1 || units[k].goalNode!=pathNodes[units[k].slot*100+units[k].pathIndex]) {
                    return false;
                }
            }
            return true;
	}

   /**
    * Distance from (x, y) to the segment between the edge's two end nodes; edgeCostLastX/Y keep
    * the nearestX/nearestY values as they stand after distanceToSegment returns.
    */
   private static int edgeCost(int edgeIndex, int x, int y) {
      Edge edge = edges[edgeIndex];
      Waypoint nodeA = nodes[edge.nodeA];
      Waypoint nodeB = nodes[edge.nodeB];
      int cost = distanceToSegment(x, y, nodeA.x, nodeA.y, nodeB.x, nodeB.y);
      edgeCostLastX = nearestX;
      edgeCostLastY = nearestY;
      return cost;
   }

   /**
    * Returns the index of the live edge closest to (x, y), or -1 when edgeCount is zero or every
    * edge is removed; on equal costs the lower index wins.
    */
   private static int findNearestEdge(int x, int y) {
      int bestIndex = -1;
      int bestValue = Integer.MAX_VALUE;

      for(int idx = 0; idx < edgeCount; ++idx) {
         int cost;
         if (!edges[idx].removed && (cost = edgeCost(idx, x, y)) < bestValue) {
            bestValue = cost;
            bestIndex = idx;
         }
      }

      return bestIndex;
   }

   /**
    * The edge stays marked removed unless both ends are real nodes, so passing -1 for either end
    * leaves the slot free for reuse.
    */
   private static void linkNodes(int nodeA, int nodeB, int edgeIndex) {
      edges[edgeIndex].removed = true;
      if (nodeA != -1 && nodeB != -1) {
         edges[edgeIndex].nodeA = nodeA;
         edges[edgeIndex].nodeB = nodeB;
         edges[edgeIndex].restLength = (nodeA == -1 || nodeB == -1) ? -1 : distanceSquared(nodeA, nodeB);
         edges[edgeIndex].lastTension = 0;
         edges[edgeIndex].tension = 0;
         edges[edgeIndex].removed = false;
         edges[edgeIndex].createdTime = gameTime;
         edges[edgeIndex].stage = 0;
         int start;
         // Each node owns 15 adjacency slots starting at node * 15; node 3 uses slots 45 to 59.
         int end = (start = nodeA * 15) + 15;

         int slotA;

         // Finds the first empty slot, or one that points at a removed node, and overwrites it; a
         // node with all 15 slots live would make slotA reach the next node's block.
         for(slotA = start; slotA < end && adjacency[slotA] != -1 && !nodes[adjacency[slotA]].removed; ++slotA) {
         }

         adjacency[slotA] = (short)nodeB;
         int startB;
         int endB = (startB = nodeB * 15) + 15;

         int slotB;

         for(slotB = startB; slotB < endB && adjacency[slotB] != -1 && !nodes[adjacency[slotB]].removed; ++slotB) {
         }

         adjacency[slotB] = (short)nodeA;
         nodes[nodeA].linkCount++;
         nodes[nodeB].linkCount++;
         structureMoved = true;
      }
   }

   /**
    * Returns the new edge index, or -1 when either node already has 15 links or carries flag 8,
    * or all 50 edge slots are live.
    */
   private static int createEdge(int nodeA, int nodeB) {
      if (nodes[nodeA].linkCount < 15 && nodes[nodeB].linkCount < 15) {
         if ((nodes[nodeA].flags & 8) == 0 && (nodes[nodeB].flags & 8) == 0) {
            int newIndex = edgeCount;

            // A removed edge slot is reused before the array grows, which keeps edgeCount as low
            // as possible.
            for(int k = 0; k < edgeCount; ++k) {
               if (edges[k].removed) {
                  newIndex = k;
                  break;
               }
            }

            // Once all 50 slots hold live edges, no edge is made.
            if (newIndex == 50) {
               return -1;
            }

            linkNodes(nodeA, nodeB, newIndex);
            if (newIndex == edgeCount) {
               ++edgeCount;
            }

            return newIndex;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Each end's linkCount is decremented first; an end that drops to zero fires event 5 at its
    * position (when notify is set and flag 1 is clear, with flag 128 also blocking it while
    * physicsEnabled) and is released.
    */
   private static void removeEdge(int edgeIndex, boolean notify) {
      if (--nodes[edges[edgeIndex].nodeA].linkCount <= 0) {
         if (notify && (nodes[edges[edgeIndex].nodeA].flags & 1) == 0 && (!physicsEnabled || (nodes[edges[edgeIndex].nodeA].flags & 128) == 0)) {
            int eventX = nodes[edges[edgeIndex].nodeA].x;
            int eventY = nodes[edges[edgeIndex].nodeA].y;
            triggerEvent(5, eventX, eventY, false);
         }

         removeNode(edges[edgeIndex].nodeA);
      }

      if (--nodes[edges[edgeIndex].nodeB].linkCount <= 0) {
         if (notify && (nodes[edges[edgeIndex].nodeB].flags & 1) == 0 && (!physicsEnabled || (nodes[edges[edgeIndex].nodeB].flags & 128) == 0)) {
            int eventX = nodes[edges[edgeIndex].nodeB].x;
            int eventY = nodes[edges[edgeIndex].nodeB].y;
            triggerEvent(5, eventX, eventY, false);
         }

         removeNode(edges[edgeIndex].nodeB);
      }

      // The end indices are read after removeNode runs, so the adjacency cleanup below uses
      // whatever removeNode left in the edge.
      int nodeA = edges[edgeIndex].nodeA;
      int nodeB = edges[edgeIndex].nodeB;
      edges[edgeIndex].flashTime = 150;
      edges[edgeIndex].removed = true;
      int baseA = nodeA * 15;
      int baseB = nodeB * 15;
      // linkCount has already been decremented, so endA is the slot of the last live neighbour;
      // with two links left after removal it is base + 2.
      int endA = baseA + nodes[nodeA].linkCount;
      int endB = baseB + nodes[nodeB].linkCount;

      for(int k = baseA; k < endA; ++k) {
         if (adjacency[k] == nodeB) {
            // Swap-removal: the last neighbour fills the hole, and the tail slot is then cleared
            // to -1 so the list stays packed up to the first -1.
            adjacency[k] = adjacency[endA];
            break;
         }
      }

      adjacency[endA] = -1;

      for(int k = baseB; k < endB; ++k) {
         if (adjacency[k] == nodeA) {
            adjacency[k] = adjacency[endB];
            break;
         }
      }

      adjacency[endB] = -1;
      structureMoved = true;
   }

   // Places nodes along the top surface of solid tiles: every third tile and at each surface end.
   private static void scatterNodes() {
      int tileIndex = 0;

      for(int row = 0; row < mapHeight; ++row) {
         int placed = 0;

         for(int col = 0; col < mapWidth; ++col) {
            // Tile ids are masked to 16 bits before they index tileTypes.
            int typeHere = tileTypes[tileIds[tileIndex] & 0xffff];
            boolean solidHere = typeHere == 1 || typeHere == 2 || typeHere == 3 || typeHere == 5 || typeHere == 4;
            // Only a solid tile with open space below qualifies, and the bottom row is skipped so
            // tileIndex + mapWidth stays inside the map.
            if (solidHere && row < mapHeight - 1 && typeHere != 10) {
               int typeBelow = tileTypes[tileIds[tileIndex + mapWidth] & 0xffff];
               boolean solidBelow = typeBelow == 1 || typeBelow == 2 || typeBelow == 3 || typeBelow == 5 || typeBelow == 4 || typeBelow == 10;
               if (!solidBelow) {
                  int typeRight = col >= mapWidth - 1 ? 1 : tileTypes[tileIds[tileIndex + 1] & 0xffff];
                  // The below-right lookup is skipped only in the last column of the last two
                  // rows; at other right-edge tiles tileIndex + 1 + mapWidth reaches the first
                  // tile of the row after next.
                  int typeBelowRight = row >= mapHeight - 2 && col >= mapWidth - 1 ? 1 : tileTypes[tileIds[tileIndex + 1 + mapWidth] & 0xffff];
                  boolean solidBelowRight = typeBelowRight == 1 || typeBelowRight == 2 || typeBelowRight == 3 || typeBelowRight == 5 || typeBelowRight == 4;
                  // A run of surface ends where the tile to the right is not type 1 or the space
                  // below-right is solid, and the three-tile count restarts there.
                  boolean surfaceEnd = solidBelowRight || typeRight != 1;
                  if (placed % 3 == 0 || surfaceEnd) {
                     int cx = col * tileWidth + (tileWidth >> 1);
                     // The node sits at the horizontal centre of the tile on the row below it,
                     // offset by 1024.
                     int cy = (row + 1) * tileHeight + 1024;
                     int nearest = findNodeNear(cx, cy);
                     // Offsets are shifted right by 5 before squaring so the sum fits in an int;
                     // 2250000 means 1500 units in shifted terms, or 48000 unshifted.
                     int dxNear = nearest != -1 ? cx - nodes[nearest].x >> 5 : -1;
                     int dyNear = nearest != -1 ? cy - nodes[nearest].y >> 5 : -1;
                     // An existing node is reused only when it lacks flag 16, has flag 1 and lies
                     // within that radius; otherwise a new node is added and given flags 29 (1, 4,
                     // 8 and 16).
                     if (nearest == -1 || (nodes[nearest].flags & 16) != 0 || (nodes[nearest].flags & 1) == 0 || dxNear * dxNear + dyNear * dyNear >= 2250000) {
                        addNode(cx, cy);
                        nodes[nodeCount - 1].flags |= 29;
                     }
                  }

                  ++placed;
                  if (surfaceEnd) {
                     placed = 0;
                  }
               }
            }

            ++tileIndex;
         }
      }

   }

   /**
    * Returns the smallest squared distance (shifted by 5) to a live projectile target within
    * maxDistSq, storing its index in closestItem, or -1 there when none is close enough;
    * ignoreBlocked is not read.
    */
   private static int findClosestItem(int nodeIndex, int maxDistSq, boolean ignoreBlocked) {
      int nodeX = nodes[nodeIndex].x;
      int nodeY = nodes[nodeIndex].y;
      int best = maxDistSq;
      int bestDx = Integer.MAX_VALUE;
      int bestDy = Integer.MAX_VALUE;
      int bestIndex = -1;

      for(int i = 0; i < levelItemCount; ++i) {
         if (!itemBlocked[i] && !levelItems[i].removed) {
            int tx = levelItems[i].x;
            int ty = levelItems[i].y;
            // A target of (-1, -1) means no target.
            if (tx != -1 || ty != -1) {
               int distSq;
               int dxTiles = (levelItems[i].x - nodeX) >> 5;
               int dyTiles = (levelItems[i].y - nodeY) >> 5;
               int absDx = dxTiles < 0 ? -dxTiles : dxTiles;
               int absDy = dyTiles < 0 ? -dyTiles : dyTiles;
               // The per-axis test cheaply rejects a candidate that is farther on both axes than
               // the best so far; a negative range also requires a clear tile line to the target.
               if ((absDx <= bestDx || absDy <= bestDy) && (distSq = absDx * absDx + absDy * absDy) <= best && (levelItems[i].range >= 0 || traceTileLine(nodeX, nodeY, levelItems[i].x, levelItems[i].y, false) == 0)) {
                  best = distSq;
                  bestDx = absDx;
                  bestDy = absDy;
                  bestIndex = i;
               }
            }
         }
      }

      closestItem = bestIndex;
      return best;
   }

   /**
    * Depth-first reachability test. With goalIdx -1, any node near a projectile target counts as
    * the goal.
    */
   private static boolean searchFrom(int nodeIdx, int goalIdx, boolean[] seen, int depthLevel) {
      if (nodeIdx == -1) {
         return false;
      } else if (seen[nodeIdx] || nodes[nodeIdx].removed) {
         return false;
      } else {
         int heur;
         // When a heuristic table is present, the node with the lowest heuristic value whose
         // squared goal distance times 15/16 fits under the square of that value is kept in
         // bestFound.
         if (heuristic != null && (heur = heuristic[heurOffset + nodeIdx]) < bestHeuristic) {
            int dxG = nodes[goalNode].x - nodes[nodeIdx].x >> 10;
            int dyG = nodes[goalNode].y - nodes[nodeIdx].y >> 10;
            if ((dxG * dxG + dyG * dyG) * 15 >> 4 <= heur * heur) {
               bestFound = nodeIdx;
               bestHeuristic = heuristic[heurOffset + nodeIdx];
            }
         }

         Waypoint wa;
         int distW;
         Waypoint wb;
         if (goalIdx != -1) {
            wa = nodes[nodeIdx];
            wb = nodes[goalIdx];
            int dxW = wa.x - wb.x >> 10;
            int dyW = wa.y - wb.y >> 10;
            // nearestGoalNode tracks the node found so far that is nearest the goal, even when the search
            // fails.
            if ((distW = dxW * dxW + dyW * dyW) < nearestGoalDistSq) {
               nearestGoalDistSq = distW;
               nearestGoalNode = nodeIdx;
            }
         }

         int atGoal;
         int foundLimit;
         if (goalIdx != -1) {
            atGoal = nodeIdx == goalIdx ? 1 : 0;
         } else {
            foundLimit = 10240000;
            atGoal = findClosestItem(nodeIdx, foundLimit, true) < foundLimit ? 1 : 0;
         }

         // With a heuristic table the search never stops early, so that every reachable node is
         // scored.
         if (atGoal != 0 && heuristic == null) {
            return true;
         } else {
            seen[nodeIdx] = true;
            ++searchCalls;
            int baseS;
            // Adjacency lists end at the first -1, so the swap-removal above must keep them
            // packed.
            for(int k = baseS = nodeIdx * 15; k < baseS + 15 && adjacency[k] != -1; ++k) {
               ++searchSteps;
               if (searchFrom(adjacency[k], goalIdx, seen, depthLevel + 1)) {
                  return true;
               }
            }

            for(int k = baseS; k < baseS + 15 && groundLinks[k] != -1; ++k) {
               ++searchSteps;
               if (searchFrom(groundLinks[k], goalIdx, seen, depthLevel + 1)) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   // Depth-limited cost search; costs above costLimit are cut off and the smallest of them kept in minNextCost.
   private static boolean searchBranch(int node, int goal, int spare, int baseCost, int pathDepth, int costLimit, boolean found, int[] costs, int[] path, int[] outPath, int outOffset, int[] stepCosts, int stepOffset) {
      // searchCalls counts every call across the search; passing searchCallLimit ends it by returning true, which
      // stops the deepening loop in searchRoute.
      searchCalls++;
      currentDepth++;
      if (node == -1) {
         --currentDepth;
         return found;
      } else {
         if (searchCalls > searchCallLimit) {
            --currentDepth;
            return true;
         } else if (pathDepth < 100 && pathDepth < nodeCount) {
            if (nodes[node].removed) {
               --currentDepth;
               return found;
            } else {
               int goalDist;
               if (goal >= 0) {
                  int px = nodes[goal].x;
                  int py = nodes[goal].y;
                  goalDist = approxDistance(px - nodes[node].x >> 10, py - nodes[node].y >> 10);
               } else {
                  goalDist = 0;
               }

               int newCost = baseCost + goalDist;
               // A node already reached more cheaply is pruned; equal cost is searched again.
               if (costs[node] < newCost) {
                  --currentDepth;
                  return found;
               } else {
                  costs[node] = newCost;
                  path[pathDepth] = node;
                  if (stepCosts != null) {
                     stepCosts[node + stepOffset] = baseCost;
                  }

                  int reached;
                  if (goal >= 0) {
                     // Arrival means node == goal, the goal node that searchRoute
                     // passes there; a goal of -1 means the nearest item is the
                     // target instead.
                     reached = node == goal ? 1 : 0;
                  } else {
                     int limit = 10240000;
                     reached = findClosestItem(node, limit, true) < limit ? 1 : 0;
                  }

                  if (reached != 0) {
                     if (outPath != null) {
                        // path holds the nodes from the start to here, so pathDepth + 1 entries
                        // are copied.
                        System.arraycopy(path, 0, outPath, outOffset, pathDepth + 1);
                     }

                     if (goal == -1) {
                        reachedItem = closestItem;
                     }

                     pathLen = pathDepth + 1;
                     --currentDepth;
                     return true;
                  } else if (newCost > costLimit) {
                     if (newCost < minNextCost) {
                        minNextCost = newCost;
                     }

                     --currentDepth;
                     return found;
                  } else {
                     Waypoint wn = nodes[node];
                     int base;
                     for(int k = base = node * 15; k < base + 15 && adjacency[k] != -1; ++k) {
                        ++searchSteps;
                        Waypoint nb = nodes[adjacency[k]];
                        int baseStep = approxDistance(nb.x - wn.x >> 10, nb.y - wn.y >> 10);
                        // Adjacency steps cost eight times the distance, plus 10000 per
                        // edgeTypeCost unit; a non-positive score skips the neighbour.
                        int score = (baseStep << 3) + (edgeTypeCost(groundLinks[k]) * 10000);
                        if (score > 0) {
                           found = searchBranch(adjacency[k], goal, baseCost + baseStep, baseCost + score, pathDepth + 1, costLimit, found, costs, path, outPath, outOffset, stepCosts, stepOffset);
                        }
                     }

                     for(int k = base; k < base + 15 && groundLinks[k] != -1; ++k) {
                        ++searchSteps;
                        Waypoint nb = nodes[groundLinks[k]];
                        int dxE = nb.x - wn.x >> 10;
                        int dyE = nb.y - wn.y >> 10;
                        int dist = approxDistance(dxE, dyE);
                        int stepCost;
                        // Steps between two nodes that both carry flag 16 cost their plain
                        // distance; other steps cost four times the distance.
                        if ((wn.flags & 16) != 0 && (nb.flags & 16) != 0) {
                           stepCost = baseCost + dist;
                        } else {
                           stepCost = baseCost + (dist << 2);
                        }

                        int score = stepCost + (edgeTypeCost(groundLinks[k]) * 10000);
                        if (score > 0) {
                           found = searchBranch(groundLinks[k], goal, baseCost + dist, score, pathDepth + 1, costLimit, found, costs, path, outPath, outOffset, stepCosts, stepOffset);
                        }
                     }

                     --currentDepth;
                     return found;
                  }
               }
            }
         } else {
            --currentDepth;
            return found;
         }
      }
   }

   /**
    * Reachability check run before the costed search, so an unreachable goal returns early instead
    * of deepening forever.
    */
   private static boolean findPath(int startNode, int goalNode) {
      resetSearch();

      for(int i = 0; i < nodeCount; ++i) {
         visited[i] = false;
      }

      nearestGoalNode = -2;
      nearestGoalDistSq = Integer.MAX_VALUE;
      boolean reached;
      if (!(reached = searchFrom(startNode, goalNode, visited, 0))) {
         return false;
      } else {
         return true;
      }
   }

   // Iterative deepening: the cost limit grows to twice the cheapest cut-off cost until a search succeeds.
   private static int searchRoute(int startNode, int goalNode, int[] routeNodes, int routeStart, int[] nodeCosts, int unusedOffset) {
      searchSteps = 0;
      searchCalls = 0;
      currentDepth = 0;
      pathLen = -1;
      if (goalNode == -1) {
         reachedItem = -1;
      }

      // A goalNode of -1 means any projectile target; anything lower, or a negative start, returns
      // 0.
      if (startNode >= 0 && goalNode >= -1) {
         resetSearch();
         boolean pathFound;
         if (!(pathFound = findPath(startNode, goalNode))) {
            return 0;
         } else {
            searchSteps = 0;
            searchCalls = 0;
            int budget = 80;

            for(int i = 0; i < nodeCount; ++i) {
               bestCosts[i] = Integer.MAX_VALUE;
            }

            boolean done;
            do {
               minNextCost = Integer.MAX_VALUE;
               done = searchBranch(startNode, goalNode, 0, 0, 0, budget, false, bestCosts, searchPath, routeNodes, routeStart, nodeCosts, 0);
               // Budget 80 first, then twice the smallest cut-off cost: a cut-off at 120 makes the
               // next limit 240.
               budget = minNextCost << 1;
            } while(!done);

            // Path length in nodes, or -1 if the search stopped on the searchCallLimit limit without
            // arriving.
            return pathLen;
         }
      } else {
         return 0;
      }
   }

   private static void offsetNode(int nodeIndex, int dx, int dy) {
      // Nodes with flag 1 are fixed and never offset.
      if (nodeIndex != -1 && (nodes[nodeIndex].flags & 1) == 0) {
         nodes[nodeIndex].offsetX -= dx;
         nodes[nodeIndex].offsetY -= dy;
      }
   }

   private static void restartAnimation(int actor) {
      units[actor].actionStartTime = gameTime;
      units[actor].blendFrame = -1;
   }

   private static void setUnitAnimation(int actor, int anim) {
      if (units[actor].animId != anim) {
         // A request for anim 4 is ignored while the actor is in states 7 to 14.
         if (anim == 4 && units[actor].animId <= 14 && units[actor].animId >= 7) {
            return;
         }

         // States 1, 3, 20, 21 and 25 form a group; switching between them keeps the current anim
         // and its timer.
         if ((anim == 1 || anim == 3 || anim == 21 || anim == 20 || anim == 25) && (units[actor].animId == 1 || units[actor].animId == 3 || units[actor].animId == 21 || units[actor].animId == 20 || units[actor].animId == 25)) {
            return;
         }

         // State 24 may not change to 23.
         if (anim != 23 || units[actor].animId != 24) {
            units[actor].animId = anim;
            units[actor].actionStartTime = gameTime;
            units[actor].animWalkTime = walkTime;
            // The previous frame is kept so the next 100 time units can blend from it.
            units[actor].blendFrame = units[actor].lastFrame;
            if (anim == 4) {
               // State 4 resolves to a random anim from 7 to 14.
               units[actor].animId = randomIdleAnimation();
            }
            return;
         }
      }
   }

   /**
    * Walks the length-prefixed lists to list number target and returns the index of its first
    * value, or -1 past the end; list 0 starts at index 1.
    */
   private static int animationStart(int listId) {
      int index = 0;

      int count;
      for(count = 0; count < listId && index < frameTable.length; ++count) {
         index += (frameTable[index]) + 1;
      }

      return index >= frameTable.length ? -1 : index + 1;
   }

   // mode 0 loops, mode 1 clamps, mode 2 plays forward and back
   private static void drawAnimation(int actor, int worldX, int worldY, int animList, int fraction, int mode) {
      int startIdx = animationStart(animList);
      int target = animList;
      // endLimit is the index of the list's last frame; a list of 4 starting at 10 gives endLimit
      // 13.
      int endLimit = startIdx + ((target = animationStart(target)) == -1 ? -1 : (frameTable[target - 1])) - 1;
      int span = endLimit - startIdx;
      int spanAbs = span < 0 ? -span : span;
      int reversed = 0;
      // In ping-pong mode a 17-bit period is folded: fraction 98304 becomes 32768 running
      // backwards.
      if (mode == 2 && (fraction &= 131071) >= 65536) {
         fraction = 131072 - fraction;
         reversed = 1;
      }

      int offset;
      int clamped;
      // fraction is 16.16 fixed point; the upper 16 bits of offset choose the frame and the lower
      // bits blend towards the next one.
      offset = fraction * spanAbs;
      if (mode == 0) {
         clamped = offset % ((spanAbs + 1) << 16);
         offset = clamped;
      } else if (mode == 2) {
         clamped = spanAbs == 0 ? 0 : offset % (spanAbs << 16);
         offset = clamped;
      } else if (mode == 1) {
         int nonNeg = offset < 0 ? 0 : offset;
         clamped = nonNeg > spanAbs << 16 ? spanAbs << 16 : nonNeg;
         offset = clamped;
      }

      int segment;
      int nextSeg = (segment = startIdx + (offset >> 16)) + 1;
      int frac = offset & 0xffff;
      if (nextSeg > endLimit) {
         // Wraps the next frame to the start of the list so looping plays the last frame into the
         // first.
         nextSeg -= span + 1;
      }

      int frameA = (frameTable[segment]);
      int frameB = (frameTable[nextSeg]);
      if (actor >= 0) {
         int elapsed;
         // For 100 time units after a state change, the blend runs from the saved frame instead of
         // the list frame.
         if ((elapsed = gameTime - units[actor].actionStartTime) < 100 && units[actor].blendFrame != -1) {
            if (reversed == 0) {
               frameA = units[actor].blendFrame;
            } else {
               frameB = units[actor].blendFrame;
            }

            frac = (elapsed << 16) / 100;
         }

         units[actor].lastFrame = frameB;
      }

      activeEntityIndex = actor;
      int elapsedFrac;
      // The blend fraction is clamped to 0 to 65535.
      int fractionOut = (elapsedFrac = frac > 65535 ? 65535 : frac) < 0 ? 0 : elapsedFrac;
      if (worldX != -1 && worldY != -1) {
         boolean flipSprite = actor != -1 ? units[actor].facingLeft : false;
         int state;
         // Positions are converted to screen units: eight per tile plus 64, with y flipped;
         // mirrored actors get flag 4 except in states 14, 22, 23 and 24.
         drawSpriteFrame(0, frameA, frameB, fractionOut, (worldX + offsetX << 3) / tileWidth + 64, (-(worldY + offsetY) << 3) / tileHeight + 64, 1024, (actor != -1 && flipSprite && ((state = units[actor].animId) != 22 && state != 23 && state != 24 && state != 14)) ? 4 : 0);
      } else {
         drawSpriteFrame(0, frameA, frameB, fractionOut, 0, 0, 1024, 0);
      }

      activeEntityIndex = -1;
   }

   private static int randomIdleAnimation() {
      return 7 + nextAbsRandom() % 8;
   }

    private static int addNode(int x, int y) {
        Waypoint node = nodes[nodeCount];
        node.x = node.prevX = node.restX = x;
        node.y = node.prevY = node.restY = y;
        node.accelX = node.accelY = 0;
        node.pushX = node.pushY = 0;
        node.offsetX = node.offsetY = 0;
        node.flags = 0;
        node.removed = false;
        node.linkCount = 0;
        // Walk links (groundLinks, 15 slots a node as in adjacency): a node standing on the ground
        // is joined to the nearest node on each side that stands on the same unbroken stretch of
        // ground, so the walk nodes of a surface, the anchors reused on it and the start and goal
        // joints are linked in order.
        int col = x / tileWidth;
        int row = y / tileHeight - 1;
        int type = getTileType(col, row);
        int above = getTileType(col, row + 1);
        if (type >= 1 && type <= 5 && (above < 1 || above > 5)) {
            for (int side = 0; side < 2; side++) {
                int best = -1;
                int bestDx = Integer.MAX_VALUE;
                for (int n = 0; n < nodeCount; n++) {
                    Waypoint other = nodes[n];
                    int dx = side == 0 ? x - other.x : other.x - x;
                    if (!other.removed && other.y / tileHeight - 1 == row && (side == 0 ? dx >= 0 : dx > 0) && dx < bestDx) {
                        int from = other.x / tileWidth;
                        int to = col;
                        if (from > to) {
                            from = col;
                            to = other.x / tileWidth;
                        }
                        boolean ground = true;
                        for (int c = from; c <= to && ground; c++) {
                            type = getTileType(c, row);
                            above = getTileType(c, row + 1);
                            ground = type >= 1 && type <= 5 && (above < 1 || above > 5);
                        }
                        if (ground) {
                            best = n;
                            bestDx = dx;
                        }
                    }
                }
                if (best != -1) {
                    int k;
                    for (k = best * 15; k < best * 15 + 15 && groundLinks[k] != -1; k++) {
                    }
                    int j;
                    for (j = nodeCount * 15; j < nodeCount * 15 + 15 && groundLinks[j] != -1; j++) {
                    }
                    if (k < best * 15 + 15 && j < nodeCount * 15 + 15) {
                        groundLinks[k] = (short) nodeCount;
                        groundLinks[j] = (short) best;
                    }
                }
            }
        }
        return nodeCount++;
    }

    // A slider runs 0..64 in eight steps of 8; select steps up and wraps to 0 past the top.
    private static void adjustOption(int option, int step) {
        int value = options[option];
        if (step == 100) {
            value = value >= 64 ? 0 : value + 8;
        } else {
            value += step << 3;
        }
        if (value < 0) {
            value = 0;
        }
        if (value > 64) {
            value = 64;
        }
        options[option] = (byte) value;
        setVolume(options[3]);
    }

    private static boolean allUnitsLost() {
        return countLostUnits() >= 5;
    }

    private static boolean areLinked(int a, int b) {
        return findEdge(a, b) >= 0;
    }

    private static void clearMessages() {
        messageOpen = false;
    }

    private static void computeRoute(int startNode, int goalNode) {
        // Searched from the goal, so costToGoal gets each node's walking cost to the goal (the
        // table planUnitMove steers by), as updateGame does whenever the structure moved.
        searchRoute(goalNode, startNode, null, 0, costToGoal, 0);
    }

    private static int countOccupants(int node) {
        int count = 0;
        for (int u = 0; u < unitsSpawned; u++) {
            if (currentWaypoint(u) == node) {
                count++;
            }
        }
        return count;
    }

    private static int distanceSquared(int a, int b) {
        // Shifted by 5 before squaring, the units updatePhysics measures beams in.
        int dx = nodes[a].x - nodes[b].x >> 5;
        int dy = nodes[a].y - nodes[b].y >> 5;
        return dx * dx + dy * dy;
    }

    // The menus' background, as drawScreen draws it for a menu of its own.
    private static void drawMenuBackground() {
        if (!gameLoaded) {
            drawBlankScreen();
        } else {
            drawBackgroundTiles(0, 0, 128, 128);
        }
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        // The left and right arrows turned a quarter (flip 6) point up and down; they sit just
        // right of the box, at its top and bottom.
        if (up) {
            drawImageFrame(1, boxX + boxWidth + 1, boxY, 20, 6);
        }
        if (down) {
            drawImageFrame(2, boxX + boxWidth + 1, boxY + boxHeight, 36, 6);
        }
    }

    // Soft-key signs on the bottom line: left at the left corner, right at the right one; -1 none.
    private static void drawSoftkeys(int left, int right) {
        if (left != -1) {
            drawImageFrame(left, 1, 127, 36, 0);
        }
        if (right != -1) {
            drawImageFrame(right, 127, 127, 40, 0);
        }
    }

    private static int edgeTypeCost(int linkType) {
        // Every link is walkable at no extra cost.
        return 0;
    }

    private static int findEdge(int a, int b) {
        for (int e = 0; e < edgeCount; e++) {
            Edge edge = edges[e];
            if (!edge.removed && (edge.nodeA == a && edge.nodeB == b || edge.nodeA == b && edge.nodeB == a)) {
                return e;
            }
        }
        return -1;
    }

    private static int findNearNode(int x, int y, int maxDist) {
        int best = -1;
        // maxDist is in units of 1024, as the callers' other distances are.
        int bestDist = maxDist * maxDist + 1;
        for (int n = 0; n < nodeCount; n++) {
            if (!nodes[n].removed) {
                int dx = nodes[n].x - x >> 10;
                int dy = nodes[n].y - y >> 10;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = n;
                }
            }
        }
        return best;
    }

    private static int findNodeNear(int x, int y) {
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int n = 0; n < nodeCount; n++) {
            if (!nodes[n].removed) {
                int dx = nodes[n].x - x >> 10;
                int dy = nodes[n].y - y >> 10;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = n;
                }
            }
        }
        return best;
    }

    private static int findNodeInRange(int x, int y, int maxDist) {
        int best = -1;
        int bestDist = maxDist * maxDist + 1;
        for (int n = 0; n < nodeCount; n++) {
            if (!nodes[n].removed) {
                int dx = nodes[n].x - x >> 10;
                int dy = nodes[n].y - y >> 10;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = n;
                }
            }
        }
        return best;
    }

    private static void finishDialog() {
        // A key before the popup's menu opens (openPendingPopup) closes it, and the run goes on.
        popupPending = false;
        inMenu = false;
        pauseOnHide = true;
    }

    private static int fontForStyle(int code) {
        // Code 0 stands for the box's own style, so a text names font n as n + 1 ("\u00134:" is
        // the bitmap font 3).
        return code - 1;
    }

    private static void handleMenuInput() {
        // Every menu key is acted on when it arrives (handleKeys), and held keys page text in the
        // loop; a menu frame has no input left to handle.
    }


    private static boolean isScrolling() {
        // scrollEndTime holds the time the last scrollBy ends.
        return gameTime < scrollEndTime;
    }

    // x of mark n on the links-left gauge (drawLinkGauge draws the marks at 15 + 11 + 2n).
    private static int labelX(int n) {
        return 26 + (n << 1);
    }

    // selectedRowY is the top of the selected row, where drawScreen moves the selection box.
    private static void layoutMenu() {
        int rowHeight = textHeight(3);
        if (menuType == 5) {
            rowHeight = getRowHeight();
        }
        selectedRowY = getContentTop() + (selectedItem - scrollOffset) * rowHeight;
    }

    private static void layoutText(int unused, int font, String text, int width, int height, boolean centred, boolean visible) {
        // Breaks the text into lines no wider than width. Each run of one style on one line is
        // six shorts in labelData: string offset, length, x, y, width, height. A style switch is
        // one short -(code + 1). Control codes in the text: '\n' ends a line, "\u0013N:" switches
        // to style N (0 back to font), "\u0019N:" puts icon N in the line, '\u0016' centres the
        // lines from the current one on.
        layoutString = text;
        labelDataLength = 0;
        iconDataLength = 0;
        lineOffsetCount = 0;
        layoutWidth = 0;
        visibleHeight = height;
        textBoxVisible = visible;
        int style = font;
        int length = text.length();
        int y = 0;
        int x = 0;
        int lineHeight = 0;
        int lineLabels = 0;
        int lineIcons = 0;
        // The open run starts at runStart (-1: none) and x position runX; wordEnd is the end of
        // its last word, where a wrapped or ended line cuts it so trailing spaces are dropped.
        int runStart = -1;
        int runX = 0;
        int wordEnd = 0;
        int i = 0;
        while (true) {
            char c = i < length ? text.charAt(i) : '\n';
            if (c >= ' ') {
                int end = i + 1;
                if (c != ' ') {
                    while (end < length && text.charAt(end) > ' ') {
                        end++;
                    }
                }
                if (runStart < 0) {
                    // Spaces at the start of a line are skipped.
                    if (c == ' ' && x == 0) {
                        i = end;
                        continue;
                    }
                    runStart = i;
                    runX = x;
                    wordEnd = i;
                }
                if (c != ' ') {
                    // A word that fits joins the run; one that does not ends the line, unless it
                    // is the first thing on its line.
                    if (runX + textWidth(style, text.substring(runStart, end)) <= width || runX == 0 && wordEnd == runStart) {
                        wordEnd = end;
                        i = end;
                        continue;
                    }
                    c = '\n';
                } else {
                    i = end;
                    continue;
                }
            }
            if (runStart >= 0) {
                // A control code closes the open run; at a line end it is cut after its last word.
                int runEnd = c == '\n' ? wordEnd : i;
                if (runEnd > runStart) {
                    int w = textWidth(style, text.substring(runStart, runEnd));
                    labelData[labelDataLength++] = (short) runStart;
                    labelData[labelDataLength++] = (short) (runEnd - runStart);
                    labelData[labelDataLength++] = (short) runX;
                    labelData[labelDataLength++] = 0;
                    labelData[labelDataLength++] = (short) w;
                    labelData[labelDataLength++] = (short) textHeight(style);
                    x = runX + w;
                    if (textHeight(style) > lineHeight) {
                        lineHeight = textHeight(style);
                    }
                }
                runStart = -1;
            }
            if (c == '\n') {
                if (lineHeight == 0) {
                    lineHeight = textHeight(style);
                }
                int shift = centred ? (width - x) >> 1 : 0;
                // The runs and icons of the line get their row and, when centred, move right.
                for (int k = lineLabels; k < labelDataLength; k++) {
                    if (labelData[k] >= 0) {
                        labelData[k + 2] += shift;
                        labelData[k + 3] = (short) y;
                        k += 5;
                    }
                }
                for (int k = lineIcons; k < iconDataLength; k += 4) {
                    iconData[k + 1] += shift;
                    iconData[k + 2] = (short) y;
                }
                lineOffsets[lineOffsetCount] = (short) y;
                lineOffsetCount++;
                if (x > layoutWidth) {
                    layoutWidth = x;
                }
                y += lineHeight;
                x = 0;
                lineHeight = 0;
                lineLabels = labelDataLength;
                lineIcons = iconDataLength;
                if (i >= length) {
                    break;
                }
                // After a wrap the word that did not fit starts the next line.
                if (text.charAt(i) == '\n') {
                    i++;
                }
                continue;
            }
            if (c == '\u0016') {
                centred = true;
                i++;
                continue;
            }
            // "\u0013N:" and "\u0019N:" carry a number up to the colon.
            int colon = text.indexOf(':', i);
            int code = Integer.parseInt(text.substring(i + 1, colon));
            i = colon + 1;
            if (c == '\u0013') {
                labelData[labelDataLength++] = (short) -(code + 1);
                style = code == 0 ? font : fontForStyle(code);
            } else if (c == '\u0019') {
                // The same images drawLabels draws for the icon kinds.
                int image = code == 1 ? 95 : code == 2 ? 68 : 0;
                iconData[iconDataLength++] = (short) code;
                iconData[iconDataLength++] = (short) x;
                iconData[iconDataLength++] = 0;
                iconData[iconDataLength++] = (short) getImageHeight(image);
                x += getImageWidth(image);
                if (getImageHeight(image) > lineHeight) {
                    lineHeight = getImageHeight(image);
                }
            }
        }
        layoutHeight = y;
        // Scrolling stops at each line until the end of the text is in view; lastLine is the
        // last stop.
        scrollStopCount = 1;
        while (scrollStopCount < lineOffsetCount && lineOffsets[scrollStopCount - 1] + height < layoutHeight) {
            scrollStopCount++;
        }
    }

    private static void leaveLevel() {
        // The level's music and queued sounds end with it.
        stopAllSounds();
    }

    private static void leaveState(int mode) {
        // A key on the won result skips it to the phase given (the message's); once it has
        // played out (phase 1) a key opens its menu (9 or 10), which goes on drawing the result,
        // as setScreen(3) does for the failed dialog; the level stays in mode 5 under it.
        if (resultPhase != 1) {
            setResultPhase(mode);
            return;
        }
        gameMenu = currentState;
        leaveGame(false);
    }

    private static void loadLevelPart(int id) {
        // Nothing the game loads is numbered 8, 9 or 19 (image groups 0-7, text groups 0-2), so
        // there is nothing to load here.
    }

    private static void loadWorld(int world) {
        // Groups 2 to 6 hold the tiles of worlds 0 to 4; loadLevel's applyWorldTheme then sets
        // loadedWorld, the sprite base and the music.
        loadImageGroup(2 + world);
    }


    private static void placeUnit(int u) {
        Unit unit = units[u];
        // A unit waits on the start joint with a one-cell route in its own cells (slot u).
        unit.slot = u;
        unit.pathIndex = 0;
        pathNodes[u * 100] = startNode;
        pathLengths[u] = 1;
        unit.x = nodes[startNode].x;
        unit.y = nodes[startNode].y;
        unit.prevX = nodes[startNode].prevX;
        unit.prevY = nodes[startNode].prevY;
    }

    private static void playTrack(int id) {
        // Loops until stopped. Priority 132 is above every other sound's (128-131), so the
        // level-start sound and the effects do not cut the music.
        playSound(id, 132, 0);
    }

    private static void pushMenu(int menu) {
        menuStack[++menuDepth] = menu;
        selectedItem = 0;
        openMenu();
    }

    private static boolean readBuilding() {
        try {
            // A record made for another layout of the level's nodes is not used.
            if (dataIn.readShort() != nodeCount) {
                return false;
            }
            int count = dataIn.readShort();
            for (int i = 0; i < count; i++) {
                addNode(dataIn.readInt(), dataIn.readInt());
            }
            count = dataIn.readShort();
            for (int i = 0; i < count; i++) {
                int a = dataIn.readShort();
                int b = dataIn.readShort();
                int length = dataIn.readInt();
                if (a < 0 || b < 0 || a >= nodeCount || b >= nodeCount) {
                    return false;
                }
                int e = createEdge(a, b);
                if (e >= 0) {
                    edges[e].restLength = length;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void releaseEffects() {
        // The pools are made once (first splash) and kept; only their live entries go.
        for (int i = 0; i < 30; i++) {
            timedEvents[i].duration = 0;
        }
        resetCounters();
    }

    private static void removeNode(int node) {
        // Pinned joints (the level's anchors) stay when their last beam goes, so they can be
        // built from again and the ground path over them stays whole.
        if ((nodes[node].flags & 1) == 0) {
            nodes[node].removed = true;
        }
    }

    private static void resetLayout(boolean text, boolean frame) {
        // A newly opened menu's text starts at its top (setupTextLayout only resets the line).
        scrollPosition = 0;
    }

    private static void resetMenuStack() {
        // The world and mission menus read the mission records; reset progress has just dropped
        // them.
        initMissions();
        // No delayed sound from before may fire. At the first start the queue is not made yet,
        // and sound may be on already from the start question.
        if (taskSlots == null) {
            taskSlots = new TimedEffect[10];
            for (int i = 0; i < 10; i++) {
                taskSlots[i] = new TimedEffect();
            }
        }
        clearQueuedSounds();
        // the splash is closed with the select and back keys too
        updateSoftKeys();
    }

    private static void resetMode(int mode) {
        // startSpriteMode was just set to -1, so the start character's mode and its start time
        // are set afresh.
        setStartSpriteMode(mode);
    }

    private static void resetObjectives() {
        // The items go back to where the level placed them, free and not collected.
        for (int i = 0; i < levelItemCount; i++) {
            levelItems[i].x = levelItems[i].startX;
            levelItems[i].y = levelItems[i].startY;
            levelItems[i].attachedEdge = -1;
            levelItems[i].target = -1;
            levelItems[i].removed = false;
            levelItems[i].collected = false;
            levelItems[i].flying = false;
            markObjectCells(i, false);
        }
    }

    private static void resetSearch() {
        // The counters each search step advances.
        searchCalls = 0;
        searchSteps = 0;
        currentDepth = 0;
    }

    private static void resetUnit(int u) {
        // resetUnits for one unit, less the route placeUnit sets and the claim the caller clears.
        Unit unit = units[u];
        unit.progress = 0;
        unit.prevProgress = 0;
        unit.pull = 200;
        unit.stateStart = walkTime;
        unit.goalNode = goalNode;
        unit.routeValid = false;
        unit.lastWaypoint = -1;
        unit.frontLayer = true;
        // A unit of an earlier run may still carry an item or be mid-leg.
        unit.loaded = false;
        unit.moving = false;
        unit.stuckTicks = 0;
        restartAnimation(u);
    }

    private static void restartLevel(int level) {
        // The mission is loaded again from its block and started over.
        loadLevel();
        resetLevel();
    }

    // Back: leaves the current menu for the one it was opened from, with the given item selected.
    private static void popMenu(int item, boolean reopen) {
        menuDepth--;
        selectedItem = item;
        if (reopen) {
            openMenu();
        }
    }



    private static void scrollBy(int duration, int delta) {
        // The text moves at once; for duration ms after, isScrolling holds off the next step and
        // the held-key scroll.
        scrollPosition += delta;
        scrollEndTime = gameTime + duration;
    }

    private static void scrollText(int delta) {
        // Moves the text by delta (10-bit fixed point) between the top and the last scroll stop,
        // and keeps currentLine on the line at the top of the box.
        scrollPosition += delta;
        if (scrollPosition < 0) {
            scrollPosition = 0;
        }
        if (scrollPosition > lineOffsets[lastLine] << 10) {
            scrollPosition = lineOffsets[lastLine] << 10;
        }
        currentLine = 0;
        while (currentLine < lastLine && lineOffsets[currentLine + 1] << 10 <= scrollPosition) {
            currentLine++;
        }
    }

    private static void setLevelPhase(int mode) {
        // A run starts with mode 1: the structure is saved as built (a retry reloads it) and
        // the route is computed 500 ms later, when updateGame moves on to mode 2.
        if (mode == 2 && levelPhase == 0) {
            mode = 1;
            startDelay = 0;
            saveBuilding();
        }
        // Build mode has no units out.
        if (mode == 0) {
            resetUnits();
            clearClaims();
            spawnTimer = 0;
        }
        // The won and failed texts fly in from resultStartTime; sound 48 comes with "press 5". The level
        // is over: no more building (loading a level starts it again).
        if (mode == 5 || mode == 6) {
            markResultTime(false);
            physicsEnabled = false;
        }
        // Each intro lays out its own level's text.
        if (mode == 4) {
            resetDialog();
        }
        // A won run goes into the mission's record before the result reads it: the most items
        // collected (cleared at the level's item count, goal) and, on a run with every item, the
        // most links left over (stars, against the target kind).
        if (mode == 5) {
            Cell cell = campaignCells[selectedWorld * 9 + missionRow * 3 + missionColumn];
            if (capturedCount > cell.bestScore) cell.bestScore = capturedCount;
            if (capturedCount >= cell.goal && pieceLimit - piecesUsed > cell.stars) cell.stars = pieceLimit - piecesUsed;
            saveMissionData(selectedWorld, missionRow, missionColumn, cell, true);
        }
        previousLevelPhase = levelPhase;
        levelPhase = mode;
        levelPhaseStartTime = playTime;
        bannerStartTime = levelClock;
    }

    private static void setCursor(int x, int y) {
        // Puts the text origin, and the box with it, at (x, y).
        moveTextBox(x, y);
    }

    private static void setStartSpriteMode(int type) {
        // chooseBuildAction calls this on every build frame, so only a change restarts the time.
        if (type != startSpriteMode) {
            startSpriteMode = type;
            startSpriteTime = gameTime;
        }
    }

    private static void freezeUnitAnimations(boolean freeze) {
        unitAnimPaused = freeze;
    }


    // Bit 0 of the mask lets the up and down keys page the laid-out text.
    private static void setTextPaging(int mask, boolean flag) {
        textPagingMask = mask;
    }

    private static void setSpeedMode(int mode) {
        // The view's mode beside its scroll speeds (tutorial 2 then 0, a settled run 1).
        scrollMode = mode;
    }


    private static void setUnitSpeed(int u, int speed) {
        // updateUnit adds speed * dt / 1000 to the 0..1024 progress of a leg: speed 4 walks a
        // leg a second.
        units[u].speed = speed << 8;
    }

    private static void showText(int x, int y, String text, int width, int height, boolean unused, boolean centred) {
        // Lays the pending text out again in the box it had, in the font of the level's text boxes.
        setupTextLayout(32769, text, x, y, width, height, 0, 0, 0, centred);
    }


    private static void stopAllSounds() {
        stopMusic();
        if (currentSound != -1) {
            stopSound(currentSound);
        }
    }


    private static void updateBuildMode() {
        // What the build key would do at the cursor, for drawing it (the key runs it again).
        chooseBuildAction();
    }

    private static void updateDynamics() {
        // Route timing: a unit that has stood with no way on (stuckTicks) longer than its waitTime
        // has run out of time. When all five have, or are home or lost, the run is failed (the
        // failed dialog's "out of time" when fewer than two were lost).
        for (int u = 0; u < 5; u++) {
            if (u >= unitsSpawned || units[u].state != 4 && units[u].state != 6 && units[u].stuckTicks * 50 <= units[u].waitTime) {
                return;
            }
        }
        if (levelPhase == 2 && !goalReached) {
            setLevelPhase(6);
        }
    }

    private static void updateInput() {
        // Level keys are handled in handleKeys and the view keys in updateCamera.
    }

    private static void updateResults() {
        // updateGame does not run in mode 4 (the run loop skips it), so there is nothing to do.
    }

    private static void updateScroll() {
        // The view moves in updateCamera and pans in panCameraTo.
    }

    // menuSoftKeys tells handleKeys which soft keys the menus take: bit 0 select, bit 1 back.
    // The result menus (9, 10, 11) have nothing to go back to.
    private static void updateSoftKeys() {
        menuSoftKeys = menuDepth >= 0 && menuStack[menuDepth] >= 9 && menuStack[menuDepth] <= 11 ? 1 : 3;
    }

    private static boolean writeBuilding() {
        try {
            // The level's joints and ground nodes come first in nodes[], the player's joints
            // (no flag 128 or 16) after them.
            int first = 0;
            while (first < nodeCount && (nodes[first].flags & 144) != 0) {
                first++;
            }
            int count = 0;
            for (int n = first; n < nodeCount; n++) {
                if (!nodes[n].removed) {
                    count++;
                }
            }
            dataOut.writeShort(first);
            dataOut.writeShort(count);
            for (int n = first; n < nodeCount; n++) {
                if (!nodes[n].removed) {
                    dataOut.writeInt(nodes[n].x);
                    dataOut.writeInt(nodes[n].y);
                }
            }
            // The player's beams: prebuilt ones (flag 2) come back with the level.
            count = 0;
            for (int e = 0; e < edgeCount; e++) {
                if (!edges[e].removed && (edges[e].flags & 2) == 0) {
                    count++;
                }
            }
            dataOut.writeShort(count);
            for (int e = 0; e < edgeCount; e++) {
                if (!edges[e].removed && (edges[e].flags & 2) == 0) {
                    for (int end = 0; end < 2; end++) {
                        int node = end == 0 ? edges[e].nodeA : edges[e].nodeB;
                        // A player's joint is saved as first + its place among the saved joints.
                        int index = node;
                        if (node >= first) {
                            index = first;
                            for (int n = first; n < node; n++) {
                                if (!nodes[n].removed) {
                                    index++;
                                }
                            }
                        }
                        dataOut.writeShort(index);
                    }
                    // The length it was built at: the joints may have sagged since.
                    dataOut.writeInt(edges[e].restLength);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void updateHud(boolean leaving) {
        // The unit slots slide in on the first frame of play and out when the level is left
        // (a menu over it); physics waits for the slide-in (getBonusDelay).
        if (unitIconsShown == leaving) {
            unitIconsShown = !leaving;
            hudSlideStartTime = gameTime;
        }
        updateUnitIcons();
    }
}
