import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intTable;
    private static int tableIndex;
    private static byte[] idatTag = "IDAT".getBytes();
    private static int writeOffset;
    private static byte[] imageBuffer = new byte[8506];
    private static int bufferLength;
    private static int stepSize = 1;
    private static int frameCount;
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    private static int selectedIndex = -1;
    private static int currentTime;
    private static int pointerX;
    private static byte[] eventCounts;
    private static short[] shortData;
    private static int[] dataTable;
    private static byte flagByte;
    private static boolean[] switches = new boolean[20];
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean enabled;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int originX;
    private static int originY;
    private static short[] slotValues = new short[80];
    private static int animationFrame;
    private static short[] sineTable;
    private static int buildingCol;
    private static int buildingRow;
    private static int buildingLevel;
    private static boolean[] stateFlags;
    private static boolean dataLoaded;
    private static Cell[] cells;
    private static boolean bulletsReady;
    private static byte[] missionDefaults;
    private static byte[] cachedBytesB;
    private static int bossX;
    private static int bossY;
    private static int bossHp;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossState;
    private static int projectileCount;
    private static Projectile[] projectiles;
    private static TimedEffect[] effects;
    private static int labelAlpha;
    private static int crashState;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] tileIds;
    private static int offsetX;
    private static int offsetY;
    private static int cameraMode;
    private static int cameraBase;
    private static int bestA;
    private static int activeState;
    private static int curState;
    private static int prevState;
    private static Node[] nodes;
    private static Edge[] edges;

    private static void initMissions() {
        // This runs once. Later calls keep the cells and cache already loaded until bulletsReady
        // is cleared.
        if (!bulletsReady) {
            // Clearing this forces the defaults table to be reloaded the first time any mission
            // has no saved bytes.
            dataLoaded = false;
            cachedBytesB = readRecord("missiondata");
            if (cachedBytesB == null) {
                // 9 * 5 * 8 = 360 bytes: five stages of nine missions with 8 bytes each. Every
                // byte is set to -1 so readMissionBytes reports each slot as empty until it is
                // saved.
                cachedBytesB = new byte[9 * 5 * 8];
                for (int i = 0; i < cachedBytesB.length; i++) cachedBytesB[i] = -1;
            }
            bulletsReady = true;
            // Each cell is filled in stage, row, col order, so cells[k] matches k = stage*9 +
            // row*3 + col, the same index the mission byte cache uses.
            cells = new Cell[5 * 3 * 3];
            for (int i = 0; i < cells.length; i++) cells[i] = new Cell();
            int k = 0;
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 3; j++) {
                    for (int l = 0; l < 3; l++) loadMissionData(i, j, l, cells[k++]);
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
            // read order in loadMissionData: flags, goal, kind, bestScore, bestTime, rank, stars,
            // tries. difficulty is not stored.
            dataOut.writeByte((byte) ((cell.cleared ? 1 : 0) | (cell.unlocked ? 2 : 0)));
            // Every field is narrowed to one byte, so values outside -128..127 wrap around when
            // saved.
            dataOut.writeByte((byte) cell.goal);
            dataOut.writeByte((byte) cell.kind);
            dataOut.writeByte((byte) cell.bestScore);
            dataOut.writeByte((byte) cell.bestTime);
            dataOut.writeByte(cell.rank);
            dataOut.writeByte(cell.stars);
            dataOut.writeByte(cell.tries);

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
        cell.kind = 0;
        cell.difficulty = 0;
        cell.bestScore = 0;
        cell.bestTime = 0;
        cell.rank = 0;
        cell.stars = 0;
        cell.tries = 0;

        loadSpriteHeader(stage, row, col, cell);

        byte[] data = readMissionBytes(stage, row, col);
        // write default data
        if (data == null) {
            Cell defaults = new Cell();
            defaults.cleared = false;
            defaults.unlocked = false;
            defaults.goal = 0;
            defaults.kind = 0;
            defaults.difficulty = 0;
            defaults.bestScore = 0;
            defaults.bestTime = 0;
            defaults.rank = 0;
            defaults.stars = 0;
            defaults.tries = 0;
            if (!dataLoaded) {
                missionDefaults = loadChunk(dataTable[174], dataTable[175], dataTable[176], (byte[]) null);
                dataLoaded = true;
            }
            // three default bytes per mission: kind, goal, difficulty
            int slot = (stage * 9 + row * 3 + col) * 3;
            defaults.kind = missionDefaults[slot];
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
            cell.kind = dataIn.readByte();
            // difficulty is not stored, so every loaded cell gets 5, even when the defaults table
            // gave a different value.
            cell.difficulty = 5;
            cell.bestScore = dataIn.readByte();
            cell.bestTime = dataIn.readByte();
            cell.rank = dataIn.readByte();
            cell.stars = dataIn.readByte();
            cell.tries = dataIn.readByte();
            byteIn = null;
            dataIn = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean saveBuilding() {
        if (buildingRow < 0 || buildingLevel < 0) return false;
        String name = new StringBuffer().append("tik_building_").append(buildingCol).append("").append(buildingRow).append("").append(buildingLevel).toString();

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
            writeRecord(name, data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean loadBuilding() {
        if (buildingRow < 0 || buildingLevel < 0) return false;
        String name = new StringBuffer().append("tik_building_").append(buildingCol).append("").append(buildingRow).append("").append(buildingLevel).toString();
        byte[] data = readRecord(name);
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
        // Each mission owns 8 bytes in cachedBytesB, indexed by stage*9 + row*3 + col; e.g. stage
        // 1, row 2, col 0 gives (9+6+0)*8 = 120. A negative first byte marks a slot never written.
        int off = (stage * 9 + row * 3 + col) * 8;
        if (cachedBytesB[off] < 0) return null;
        byte[] data = new byte[8];
        for (int i = 0; i < 8; i++) data[i] = cachedBytesB[off + i];
        return data;
    }

    private static void writeMissionBytes(int stage, int row, int col, byte[] data, boolean flag) {
        int off = (stage * 9 + row * 3 + col) * 8;
        for (int i = 0; i < 8; i++) cachedBytesB[off + i] = data[i];
        if (flag) writeRecord("missiondata", cachedBytesB);
    }

    private static void setViewMode(int mode) {
        // Selecting the current mode again does nothing, so the animation is not restarted.
        if (mode == bossState) return;
        bossTimer = currentTime;
        // The current target becomes the start value, and the timer is reset so the change is
        // animated from where it stands.
        bossY = bossX;
        bossHp = bossPhase;
        switch (mode) {
        case 0:
            bossX = tileWidth;
            break;
        case 1:
            // (tileWidth*4)>>3 is half of tileWidth, plus a fixed 512.
            bossX = (tileWidth * 4) >> 3;
            bossX += 128 << 2;
            break;
        case 2:
            bossX = (tileWidth * 3) >> 2;
            break;
        default:
            break;
        }
        // In modes 3 and 4 there is no transition: the new target takes effect straight away.
        if (bossState == 4 || bossState == 3) bossY = bossX;
        bossState = mode;
    }

    private static void drawScene(int offset_x, int offset_y) {
        if ((curState != bestA && curState != activeState || prevState != bestA && prevState != activeState)
                && bossState != 2) {
            bossTimer = currentTime;
            if (bossState == 0) bossY = tileWidth * 28 / 16;
            if (bossState == 1) bossY = tileWidth * 14 / 16;
        }
        int t = currentTime - bossTimer;
        int size = bossHp;
        int sw = lerpEased(bossY, bossX, t, 200, 4);
        // When shrinking, the interpolation is run backwards, from the smaller value toward the
        // larger one.
        if (bossY > bossX) sw = lerp(bossX, bossY, 200 - t, 200);
        // bring a negative angle into the positive range
        if (size < 0) size -= ((size >> 9) * 512);
        size &= 511;
        if (bossState == 4) {
            int rem = t % 500;
            bossX = lerp(-tileWidth, -tileWidth * 2, rem, 500);
            sw = -tileWidth + (tileWidth * sineTable[(4 * (t >> 1) / 3) & 511] >> 16);
            size = 0;
        }
        int spr_type;
        int a = 3;

        switch (bossState) {
        case 1:
            size = bossHp - (t >> 1);
            spr_type = 519;
            break;
        case 2:
            // Spins from the current angle to the next multiple of 127 over 150 ms.
            size = lerp(bossHp %= 511, bossHp + (127 - bossHp % 127) + 1, t, 150);
            spr_type = 502;
            break;
        case 3:
            return;
        case 4:
            spr_type = 518;
            break;
        default:
            size = bossHp + (t >> 2);
            spr_type = 486;
            break;
        }
        bossPhase = size;
        while (bossPhase < 0) bossPhase += 511;

        if (cameraMode == 0)
            sw += lerpEased(0x20000, 0, pointerX - cameraBase, 500, 0);
        if (bossState != 4) {
            sw >>= 5;
            // four sprites spaced a quarter turn apart around the centre
            for (int i = 0; i < 4; i++) {
                // 511/4 = 127, so the four sprites sit at size, +127, +254 and +381 steps.
                int angle = (size + i * 511 / 4) & 511;
                // sineTable entries are scaled so that, with sw already shifted right by 5, >>9
                // gives a total shift of 14 from the radius.
                int spx = (sineTable[angle] * sw >> 9);
                int cpy = (sineTable[(angle + 128) & 511] * sw >> 9);
                // The sprite frame comes from the angle in 16 sectors of 32 steps, offset by 15 so
                // each frame is centred on its sector.
                drawSprite(spr_type + ((((angle - 15) >> 5) + 1) & 15), (((offset_x + spx + offsetX) << 3) / tileWidth + 64),
                        ((-((offset_y + cpy + offsetY) << 3)) / tileHeight + 64), a, 0);
            }
        } else {
            int spx = offset_x + sw + offsetX;
            int cpy = offset_y + offsetY;

            drawSprite(spr_type, (((spx << 3) / tileWidth) + 64), ((-(cpy << 3)) / tileHeight + 64), a, 1);
            spx = offset_x - sw + offsetX;
            drawSprite(spr_type, (((spx << 3) / tileWidth) + 64), ((-(cpy << 3)) / tileHeight + 64), a, 3);
            spx = offset_x + offsetX;
            cpy = offset_y + sw + offsetY;
            drawSprite(spr_type, (((spx << 3) / tileWidth) + 64), ((-(cpy << 3)) / tileHeight + 64), a, 0);
            cpy = offset_y - sw + offsetY;
            drawSprite(spr_type, (((spx << 3) / tileWidth) + 64), ((-(cpy << 3)) / tileHeight + 64), a, 2);
        }
    }


    private static void markObjectCells(int i, boolean a) {
        int cx = projectiles[i].x / tileWidth;
        int cy = projectiles[i].y / tileHeight;
        // The 3x3 block around the cell is clamped to the map edges.
        int left = cx > 0 ? cx - 1 : 0;
        int right = cx < mapWidth - 1 ? cx + 1 : mapWidth - 1;
        int bottom = cy > 0 ? cy - 1 : 0;
        int top = cy < mapHeight - 1 ? cy + 1 : mapHeight - 1;

        for (int x = left; x <= right; x++) {
            for (int y = bottom; y <= top; y++) {
                int idx = y * mapWidth + x;
                // Bits 16 and up of a tile id mark the cells near projectile i. This only works
                // for i < 16, or the shift runs past bit 31.
                int mask = 1 << (16 + i);
                if (a) tileIds[idx] &= ~mask;
                else tileIds[idx] |= mask;
            }
        }
    }

    private static void setObjectTarget(int i, int target) {
        // Only free projectiles (edge -1) marked cells, so only they are unmarked here.
        if (projectiles[i].edge == -1) markObjectCells(i, true);
        projectiles[i].collected = true;
        projectiles[i].flying = (target != -1);
        projectiles[i].target = target;
        if (target != -1) {
            projectiles[i].startTime = currentTime;
            triggerEvent(13, projectiles[i].x, projectiles[i].y, false);
        }
    }

    private static void updateObjects() {
        Edge edge;
        Edge data1;
        int dx;
        for (int i = 0; i < projectileCount; i++) {
            if (projectiles[i].collected || projectiles[i].edge < 0) continue;
            edge = edges[projectiles[i].edge];
            if (edge.broken) {
                projectiles[i].edge = -1;
                // progress runs from 0 to 32 along an edge (see >>5 below). A projectile on a
                // broken edge drops to the nearer end node.
                if (projectiles[i].progress < 16) {
                    projectiles[i].x = nodes[edge.from].x;
                    projectiles[i].y = nodes[edge.from].y;
                } else {
                    projectiles[i].x = nodes[edge.to].x;
                    projectiles[i].y = nodes[edge.to].y;
                }
            } else {
                data1 = edges[projectiles[i].edge];

                dx = (nodes[data1.to].x - nodes[data1.from].x) * (projectiles[i].progress);
                int dy = (nodes[data1.to].y - nodes[data1.from].y) * (projectiles[i].progress);

                int fx = projectiles[i].x;
                int fy = projectiles[i].y;

                // The position is interpolated along the edge as from + delta*progress/32.
                projectiles[i].x = nodes[data1.from].x + (dx >> 5);
                projectiles[i].y = nodes[data1.from].y + (dy >> 5);

                projectiles[i].prevX = fx;
                projectiles[i].prevY = fy;

                if (projectiles[i].edge >= 0) {
                    dx = projectiles[i].x - projectiles[i].prevX;
                    dy = projectiles[i].y - projectiles[i].prevY;
                    int targetAlpha = dx >> 4;
                    if ((dy << 2) < 0) {
                        if (targetAlpha > 256) targetAlpha -= dy >> 4;
                        else targetAlpha += dy >> 4;
                    }
                    targetAlpha += 1024;
                    targetAlpha <<= 2;
                    int v = currentTime - projectiles[i].startTime;
                    // wobble that fades out during the first moments after launch
                    if (v < 1500) {
                        short sine = sineTable[v * 6 / 5 >> 1 & 511];
                        // The amplitude falls linearly with (2500 - v)/2500 while v < 1500, so the
                        // wobble is still at 40% when it stops.
                        targetAlpha += ((2500 - v) * (sine * abs(sine) >> 14) >> 2) / 2500;
                    }
                    // Moves 30% of the way toward the target each update, which smooths the
                    // heading.
                    projectiles[i].angle = lerp(projectiles[i].angle, targetAlpha, 30, 100);
                }
            }
        }
    }

    private static void drawObjects() {
        for (int i = 0; i < projectileCount; i++) {
            int a_star_age = currentTime - projectiles[i].startTime;
            if (projectiles[i].collected && !projectiles[i].flying) continue;
            // A flying projectile is drawn for 800 ms, the length of its flight, and then hidden.
            if (projectiles[i].flying && a_star_age > 800) continue;
            int sprite = 329;
            int x = projectiles[i].x;
            int y = projectiles[i].y;
            int spr_type = 3;
            if (!projectiles[i].flying) {
                if (projectiles[i].edge < 0) {
                    // nextRandom(i) is mixed in so that free projectiles do not animate in step.
                    sprite = (10 * (currentTime + nextRandom(i))) >> 10 & 7;
                    if ((nextRandom(i) & 2) != 0)
                        sprite = 7 - sprite;
                    sprite += 334;
                } else {
                    spr_type = 17;
                    // The angle is in 1/1024 units per frame and is clamped to the 8 heading
                    // frames 342..349.
                    sprite = projectiles[i].angle >> 10;
                    if (sprite < 0)
                        sprite = 0;
                    else if (sprite > 7)
                        sprite = 7;
                    sprite += 342;
                }
            }
            if (projectiles[i].flying) {
                sprite += 15 * (a_star_age) / 1000 % 4;
                x = lerp(projectiles[i].x, targetX(projectiles[i].target), a_star_age, 800);
                y = lerpEased(projectiles[i].y, projectiles[i].y + tileHeight / 4, a_star_age, 800, 80);
                if (cameraMode == 5) y += tileHeight;
            }
            drawSprite(sprite, (((offsetX + x) << 3) / tileWidth) + 64, ((-((offsetY + y) << 3)) / tileHeight) + 64, spr_type, 0);
            a_star_age = currentTime - projectiles[i].startTime;
            if (projectiles[i].edge >= 0) {
                int s = 400;
                // A 4-frame overlay plays 400..750 ms after launch.
                if (a_star_age > s && (a_star_age - s) < 350) {
                    a_star_age -= s;
                    drawSprite(14 + (a_star_age << 2) / 350, (((offsetX + x) << 3) / tileWidth) + 64, 5 + (((-((offsetY + y) << 3)) / tileHeight) + 64), 3, 0);
                }
            }
        }
    }

    private static void updateEffects() {
        // No effect fires while eventCounts[0] is zero; timers keep running, so effects that are
        // due fire all at once later.
        if (eventCounts[0] == 0) return;
        for (int i = 0; i < 10; i++) {
            if (effects[i].kind == -1) continue;
            if (currentTime - effects[i].startTime < effects[i].delay) continue;
            // toggle selects the argument passed: 0 when set, 1 when clear.
            if (!effects[i].toggle) applyEffect(effects[i].kind, effects[i].data, 1);
            else applyEffect(effects[i].kind, effects[i].data, 0);
            // Freeing the slot after it fires makes each effect one-shot.
            effects[i].kind = -1;
        }
    }

    private static void clearEffects() {
        for (int i = 0; i < 10; i++) effects[i].kind = -1;
    }

    private static void addEffect(int type, int time, boolean toggle, int data) {
        int index = -1;
        for (int i = 0; i < 10; i++) {
            if (effects[i].kind == -1) {
                index = i;
                break;
            }
        }
        // At most 10 effects can be pending at once. When all slots are used, a new effect is
        // silently dropped.
        if (index == -1) return;
        effects[index].kind = type;
        effects[index].startTime = currentTime;
        effects[index].delay = time;
        effects[index].toggle = toggle;
        effects[index].data = data;
    }

    private static void resetScene() {
        labelAlpha = 0;
        crashState = -0x40000;
    }

}
