import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int bufferLength;
    private static int bufferLength2;

    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();

    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] bufferA = new byte[8506];
    private static int bufferOffset;
    private static byte[] bufferB = new byte[8506];
    private static int randomSeed;

    private static Image[] images = new Image[1150];
    private static int animFrame3 = 0;

    private static int level = 1;
    private static int currentMusic;

    private static int clipX2;
    private static int clipY2;

    private static int screenHeight;
    private static int frameTime2;
    private static int[] dataTable;

    private static boolean pathFound;
    private static byte headerAlpha;
    private static Graphics graphics;
    private static Graphics graphics2;
    private static DataInputStream dataIn;

    private static int[] pathScratch = new int[5];

    private static int actorMode;
    private static int actorType;
    private static int activeUnits;
    private static int actorPhase;
    private static int actorDelay;

    private static short[] labelData = new short[900];
    private static short[] pathCosts = new short[150];

    private static int frameTimeBase;
    private static short[] sineTable;

    private static int buildingCol;
    private static int buildingRow;
    private static int buildingLevel;

    private static Slot[] slots;
    private static Cell[] cells;

    private static byte[] cachedBytesB;

    private static int projectileCount;
    private static Projectile[] projectiles;

    private static EffectState[] effectPool;
    private static Effect[] decorations;
    private static int decorationCount;
    private static int effectCount;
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

    private static int gridX;
    private static int beatAccumulator;

    private static int offsetX;
    private static int offsetY;

    private static int viewTargetX;
    private static int viewTargetY;

    private static int dialogH;
    private static int dialogLines;
    private static int dialogIndex;
    private static int[] pathPoints;
    private static int anchorX3;
    private static int anchorY3;
    private static int optionSpacing;
    private static int spawnAY;
    private static int spawnBX;
    private static int spawnBY;

    private static int cameraMode;
    private static boolean movePending;
    private static int loadSlot;
    private static boolean attackPending;
    private static boolean buildPending;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int frameSkip;
    private static int cutsceneType;
    private static boolean endTurnFlag;
    private static int funds;
    private static Waypoint[] nodes;
    private static Edge[] edges;
    private static short[] adjacency;
    private static short[] edgeLink;
    private static boolean rescanPending;
    private static int activeUnitIndex;
    private static int goalWaypoint;
    private static int nodeCount;
    private static int edgeCount;
    private static int delayTotal;
    private static boolean[] blockedSides;
    private static boolean dirty;
    private static boolean[] visited;
    private static int[] bestCosts;
    private static int[] levelCoordsY;
    private static int[] levelPathLens;
    private static NodeSnapshot[] buildings;
    private static EdgeSnapshot[] buildingSlots;
    private static int[] heuristic;
    private static int[] patternA;
    private static boolean aiActive;
    private static int[] patternB;
    private static int[] bodyByCell;
    private static Unit[] units;
    private static int aiIndex;
    private static int[] colorTable;
    private static int colorIndex;
    private static int[] frameTable;
    private static int[] layerIdsB;
    private static boolean[] blockedFlags;

    private static void drawEffects() {
        // Interpolation weight in 1/1024 units: beatAccumulator out of 50 maps to 0..1024, so 25
        // gives progress 512 and draws each effect halfway between prevX/prevY and x/y.
        int progress = (beatAccumulator << 10) / 50;
        int remaining = 1024 - progress;

        for (int idx = 0; idx < decorationCount; idx++) {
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
                        drawSprite(28 + animStep,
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

                        drawSprite(ticks + 350,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, flip);
                    } break;
                    case 3: {
                        int animStep = (frac * 5) >> 10;
                        drawSprite(35 + animStep,
                                   ((sx + offsetX) * 8) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 4: {
                        int animStep = (frac * 4) >> 10;
                        drawSprite(31 + animStep,
                                   ((sx + offsetX) * 8) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 5: {
                        int animStep = (frac * 3) >> 10;
                        drawSprite(40 + animStep,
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
                        drawSprite(320 + animStep,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 7: {
                        // Scales frac into 16.10 form times 1.3 before passing it as the actor
                        // parameter; frac 512 gives 681574.
                        int animStep = (13 * (frac << 10)) / 10;
                        moveActor(-1, sx, sy, 17, animStep, 0);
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
                        drawSprite(22 + animStep,
                                   ((sx + offsetX) * 8) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 11: {
                        // Shift by 2 is frac*4, giving frames 0..3.
                        int animStep = (frac << 2) >> 10;
                        drawSprite(18 + animStep,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 12: {
                        int animStep = (frac << 2) >> 10;
                        drawSprite(7 + animStep,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    } break;
                    case 13: {
                        // (frac<<1)+frac equals frac*3, giving frames 0..2.
                        int animStep = (frac << 1) + frac;
                        animStep >>= 10;
                        drawSprite(11 + animStep,
                                   ((sx + offsetX) << 3) / tileWidth + 64,
                                   (-(sy + offsetY) << 3) / tileHeight + 64,
                                   3, 0);
                    }
                    break;
                    default: {
                        // Counts down instead of up: frame 2 at spawn, 0 near the end of life.
                        int animStep = ((1024 - frac) * 3) >> 10;
                        drawSprite(40 + animStep,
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
        // Reuses the first freed slot; if none, appends at decorationCount, which grows the live
        // range scanned by every loop.
        int slot = decorationCount;
        for (int idx = 0; idx < decorationCount; idx++) {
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

        // Only an appended slot extends the live range; reusing a hole leaves decorationCount
        // unchanged.
        if (slot == decorationCount) {
            decorationCount++;
        }

        return slot;
    }

    private static void updateEntities() {
        int idx;
        for (idx = 0; idx < effectCount; idx++) {
            // Each tick is 50 time units; delay counts down first, then duration runs while events
            // fire every tick.
            if (decorations[idx].delay > 0)
                decorations[idx].delay -= 50;
            else if (decorations[idx].duration > 0) {
                if (decorations[idx].bodyBound == true)
                    placeBodyAt(decorations[idx].kind, decorations[idx].x, decorations[idx].y);
                else {
                    int kind = decorations[idx].kind;
                    int x = decorations[idx].x;
                    int y = decorations[idx].y;
                    int argX = x;
                    int argKind = kind;
                    triggerEvent(kind, argX, y, false);
                }

                decorations[idx].duration -= 50;

                // A positive repeatsLeft limits the number of firings; zero means the event
                // repeats until duration runs out.
                if (decorations[idx].repeatsLeft > 0) {
                    decorations[idx].repeatsLeft--;
                    if (decorations[idx].repeatsLeft == 0)
                        decorations[idx].duration = 0;
                }
            }
        }

        for (idx = 0; idx < decorationCount; idx++) {
            if (!effectPool[idx].free) {
                EffectState eff = effectPool[idx];
                // Effects advance by the same 50-unit tick as decorations.
                eff.age += 50;

                if (eff.age >= eff.life) {
                    deactivateShot(idx);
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
                        deactivateShot(idx);
                        continue;
                    }
                }

                // In camera mode 0, type 2 effects ignore physics and ease from their spawn point
                // toward a fixed corner at (-49, 44) minimap pixels, with a sine sway sized by
                // tileWidth.
                if (eff.type == 2 && cameraMode == 0) {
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

    private static void loadSpriteHeader(int groupX, int groupY, int groupZ, Cell cell) {
        // dataTable rows of three ints from index 171 describe each block; the group index is
        // col*9 + row*3 + level, offset by 2.
        byte[] data = loadChunk(
                dataTable[171 + (2 + groupX * 3 * 3 + groupY * 3 + groupZ) * 3],
                dataTable[171 + ((2 + groupX * 3 * 3 + groupY * 3 + groupZ) * 3 + 1)],
                dataTable[171 + ((2 + groupX * 3 * 3 + groupY * 3 + groupZ) * 3 + 2)],
                (byte[]) null);
        int pos = 0;
        pos++;
        byte cols = data[0];
        pos++;
        byte rows = data[1];
        pos++;
        cell.terrain = data[2];
        pos++;
        byte count = data[3];
        pos++;
        byte depth;
        // Values outside 0..200 are treated as corrupt and reset to 0.
        if ((depth = data[4]) > 200 || depth < 0)
            depth = 0;

        cell.depth = depth;
        pos++;
        // Header is six bytes; byte 5 is skipped.
        pos++;
        int[] palette = new int[count];

        int n;
        for (n = 0; n < count; n++) {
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
        byte[] data = loadChunk(
                dataTable[171 + (2 + buildingCol * 3 * 3 + buildingRow * 3 + buildingLevel) * 3],
                dataTable[171 + ((2 + buildingCol * 3 * 3 + buildingRow * 3 + buildingLevel) * 3 + 1)],
                dataTable[171 + ((2 + buildingCol * 3 * 3 + buildingRow * 3 + buildingLevel) * 3 + 2)],
                (byte[]) null);

        // Fixed capacities: 140 nodes, 50 edges, 2100 adjacency entries, and 5 units, projectiles
        // and slots; addNode and createEdge must respect them.
        levelPathLens = new int[100];

        adjacency = new short[2100];
        int n;
        // -1 marks empty adjacency entries, so the arrays cannot be left at their default 0.
        for (n = 0; n < 2100; n++)
            adjacency[n] = (short) -1;

        edgeLink = new short[2100];
        for (n = 0; n < 2100; n++)
            edgeLink[n] = (short) -1;

        funds = 150000;

        buildings = new NodeSnapshot[140];
        buildingSlots = new EdgeSnapshot[50];

        for (n = 0; n < 140; n++)
            buildings[n] = new NodeSnapshot();

        for (n = 0; n < 50; n++)
            buildingSlots[n] = new EdgeSnapshot();

        blockedSides = new boolean[5];
        for (n = 0; n < 5; n++)
            blockedSides[n] = false;

        nodes = new Waypoint[140];
        for (n = 0; n < 140; n++)
            nodes[n] = new Waypoint();

        edges = new Edge[50];
        for (n = 0; n < 50; n++)
            edges[n] = new Edge();

        dirty = true;
        edgeCount = 0;
        nodeCount = 0;
        rescanPending = false;
        heuristic = null;
        visited = new boolean[140];
        bestCosts = new int[140];
        levelCoordsY = new int[140];
        buildPending = false;
        dialogLines = 0;
        dialogIndex = 0;
        movePending = false;
        pathPoints = new int[10];
        projectiles = new Projectile[5];
        for (n = 0; n < 5; n++)
            projectiles[n] = new Projectile();

        projectileCount = 0;
        bodyByCell = new int[500];
        patternB = new int[5];
        patternA = new int[5];
        for (n = 0; n < 5; n++)
            patternA[n] = n;

        aiIndex = 0;
        units = new Unit[5];
        for (n = 0; n < 5; n++)
            units[n] = new Unit();

        blockedFlags = new boolean[5];
        for (n = 0; n < 5; n++)
            blockedFlags[n] = false;

        layerIdsB = new int[140];
        for (n = 0; n < 140; n++)
            layerIdsB[n] = -1;

        colorTable = new int[512];

        Object unusedRef = null;
        int paletteLength = 804;
        int unusedA = 0;
        int unusedB = 0;
        int[] frameWords = new int[201];

        int word;
        // First 804 bytes are 201 big-endian ints loaded into frameTable.
        byte[] paletteBytes = loadChunk(0, 0, 804, (byte[]) null);
        for (n = 0; n < 804; n += 4) {
            word = ((paletteBytes[n] & 255) << 24)
                    + ((paletteBytes[n + 1] & 255) << 16)
                    + ((paletteBytes[n + 2] & 255) << 8)
                    + (paletteBytes[n + 3] & 255);
            frameWords[n >> 2] = word;
        }

        frameTable = frameWords;
        aiActive = false;

        // Runs the actor routine once per colour index with n scaled to 16.16 (n/256), presumably
        // filling colorTable; colorIndex must be set before each call.
        for (n = 0; n < 256; n++) {
            colorIndex = n;
            moveActor(0, -1, -1, 11, (n << 16) / 256, 1);
        }

        colorIndex = -1;
        cutsceneType = -1;
        resetMode(0);
        endTurnFlag = false;
        slots = new Slot[5];
        for (n = 0; n < 5; n++) {
            slots[n] = new Slot();
            slots[n].unitIndex = -1;
            slots[n].state = 0;
            slots[n].startFrame = frameTime2;
        }

        activeUnitIndex = -1;
        goalWaypoint = -1;
        attackPending = true;
        delayTotal = 50;
        dialogH = 0;
        loadSlot = 0;

        Cell cell;
        // A negative row or level skips the per-cell data; otherwise it is saved only on the first
        // visit to that cell.
        if (buildingRow >= 0 && buildingLevel >= 0 &&
                !(cell = cells[buildingCol * 3 * 3 + buildingRow * 3 + buildingLevel]).loaded) {
            cell.loaded = true;
            cell.timer = 0;
            saveMissionData(buildingCol, buildingRow, buildingLevel, cell, true);
        }

        cameraMode = -1;
        frameSkip = 0;
        createBuffer(1099, 128, 128);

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
        delayTotal = (int) mapData[2];
        pos++;

        gridX = (int) mapData[3];
        pos++;
        // Values outside 0..200 are reset to 0, as for depth in loadSpriteHeader.
        if ((loadSlot = (int) mapData[4]) > 200 || loadSlot < 0) {
            loadSlot = 0;
        }

        pos++;
        // Map header is six bytes, followed by gridX bytes of tile-type palette.
        pos++;
        tileTypes = new int[gridX];
        for (n = 0; n < gridX; n++) {
            tileTypes[n] = (int) mapData[pos++];
        }

        int tileStart = pos;
        byte[] mapCopy = mapData;
        tileIds = new int[mapWidth * mapHeight];

        anchorX3 = -1;
        anchorY3 = -1;
        optionSpacing = -1;
        spawnAY = -1;
        spawnBX = -1;
        spawnBY = -1;

        int p;
        // Existing projectiles are detached before the count resets, so stale targets do not
        // outlive the old map.
        for (p = 0; p < projectileCount; p++) {
            if (!projectiles[p].free)
                setObjectTarget(p, -1);
        }

        projectileCount = 0;
        int startFound = 0;
        int kind = 0;

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                byte tileValue = mapCopy[tileStart++];
                // Tile bytes index tileTypes, so each must be below gridX; the type picks a spawn
                // role.
                switch (kind = tileTypes[mapCopy[tileStart - 1]]) {
                    case 12: {
                        int px = col * tileWidth + tileWidth / 2;
                        int py = row * tileHeight + tileHeight / 2;

                        int x = px;
                        int slot = projectileCount;

                        for (int idx = 0; idx < projectileCount; idx++) {
                            if (projectiles[idx].free) {
                                slot = idx;
                                break;
                            }
                        }

                        projectiles[slot].startX = x;
                        projectiles[slot].startY = py;
                        projectiles[slot].x = x;
                        projectiles[slot].y = py;
                        projectiles[slot].target = -1;
                        projectiles[slot].free = false;
                        projectiles[slot].armed = false;

                        markObjectCells(slot, false);

                        if (slot == projectileCount) {
                            projectileCount++;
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
                            goalWaypoint = nodeIdx;
                        }

                        if (kind == 20) {
                            nodes[nodeIdx].flags |= 29;

                            activeUnitIndex = nodeIdx;
                            // A type 24 marker overrides camera placement; it wins when it comes
                            // earlier in scan order, since startFound then stops the type 20 start
                            // from moving the camera.
                            if (startFound == 0) {
                                viewTargetX = offsetX = -(col * tileWidth + tileWidth / 2);
                                viewTargetY = offsetY = -(row * tileHeight + tileHeight / 2);
                                cameraTargetX = -viewTargetX;
                                cameraTargetY = -viewTargetY;
                            }
                        }
                    } break;
                    case 24:
                        startFound = 1;
                        viewTargetX = offsetX = -(col * tileWidth + tileWidth / 2);
                        viewTargetY = offsetY = -(row * tileHeight + tileHeight / 2);
                        cameraTargetX = -viewTargetX;
                        cameraTargetY = -viewTargetY;
                        break;
                    case 25:
                        anchorX3 = col * tileWidth + tileWidth / 2;
                        anchorY3 = row * tileHeight + tileHeight / 2;
                        break;
                    case 26:
                        optionSpacing = col * tileWidth + tileWidth / 2;
                        spawnAY = row * tileHeight + tileHeight / 2;
                        break;
                    case 27:
                        spawnBX = col * tileWidth + tileWidth / 2;
                        spawnBY = row * tileHeight + tileHeight / 2;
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
        setScreen2(buildingCol);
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
                        createBuffer(rectIdx + 1100, rx1 - rx0 << 3, ry1 - ry0 << 3);
                        bindBuffer(rectIdx + 1100);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, rx1 - rx0 << 3, ry1 - ry0 << 3);

                        for (int yy = ry0; yy < ry1; yy++) {
                            for (int xx = rx0; xx < rx1; xx++) {
                                int tileOffset = yy * mapWidth + xx;
                                drawItem(tileIds[tileOffset], xx - rx0 << 3, ry1 - yy - 1 << 3);
                            }
                        }

                        // Restores the default drawing target after bindBuffer redirected
                        // graphics.
                        graphics = graphics2;
                        cacheRectCount++;
                    }
                }

                tileIndex++;
            }
        }
    }

}
