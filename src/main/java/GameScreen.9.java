import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas
        implements Runnable {

    // ********************  FIELDS  ****************************************

    private static int[] pixelBuffer;

    private static int crc;

    private static int bufferLength;

    private static int bufferLength2;

    private static byte []iendChunk = "IEND".getBytes();

    private static byte []idatChunk = "IDAT".getBytes();

    private static byte []inflateBuffer = new byte[4096];

    private static byte []bufferA = new byte[8506];

    private static byte []bufferB = new byte[8506];

    private static int cameraX3;

    private static int animFrame3 = 0;

    private static int scrollX = 0;

    private static int scrollY = 0;

    private static int currentMusic;

    private static int currentMusicId;

    private static Player musicPlayer;

    private static int clipX2;

    private static int frameTime2;

    private static byte[] eventCounts;

    private static String[] strings = new String[215];

    private static Graphics graphics2;

    private static int[] barrierCounts = new int[5];

    private static int actorFrame;

    private static int actorState;

    private static int actorHp;

    private static String statusText;

    private static short[] sineTable;

    private static int projectileCount;

    private static Projectile[] projectiles;

    private static int gravityPull;

    private static EffectState[] effectPool;

    private static Effect[] decorations;

    private static int decorationCount;

    private static int effectCount;

    private static int mapWidth;

    private static int mapHeight;

    private static int tileWidth;

    private static int tileHeight;

    private static int[] tileIds;

    private static int focusCellX;

    private static int focusCellY;

    private static int offsetX;

    private static int offsetY;

    private static int cameraMode;

    private static boolean gameStarted;

    private static int frameCount;

    private static int atlasY;

    private static int atlasW;

    private static int atlasH;

    private static Waypoint[] nodes;

    private static Edge[] edges;

    private static int nodeCount;

    private static int edgeCount;

    private static int lastX;

    private static int lastY;

    private static int[] bodyByCell;

    private static Unit[] units;

    private static int aiIndex;

    // ********************  METHODS  ****************************************

    private static void updatePhysics() {
        int tileX1;
        int tileY1;
        int tileX2;
        int tileY2;
        resetScene();

        for(int i = 0; i < nodeCount; ++i) {
            Waypoint waypoint;
            // Flag bit 1 marks a pinned node, which gets no acceleration and is not integrated.
            if (!(waypoint = nodes[i]).removed && (waypoint.flags & 1) == 0) {
                // The acceleration is the distance moved since the previous frame, taken backwards
                // and divided by 512, which acts as a small drag. gravityPull, divided by 1024, is
                // added on y.
                waypoint.accelX = waypoint.prevX - waypoint.x >> 9;
                waypoint.accelY = waypoint.prevY - waypoint.y >> 9;
                waypoint.accelY += gravityPull >> 10;
                waypoint.accelX += 0 >> 10;
            }
        }

        for(int i = 0; i < aiIndex; ++i) {
            Unit unit;
            if ((unit = units[i]).cellY != -1) {
                // bodyByCell is indexed by cellX * 100 + cellY, so cellY must stay below 100. A
                // cellY of -1 means the unit has no cell.
                int cell = unit.cellX * 100 + unit.cellY;
                if (bodyByCell[cell] != -1) {
                    Waypoint body = nodes[bodyByCell[cell]];
                    int pull = unit.pull;
                    // Each unit's pull scales gravity by pull/32768 on the body that occupies its
                    // cell.
                    int pullY = gravityPull * pull >> 15;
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
                    int oldA = waypoint.x;
                    int oldB = waypoint.y;
                    // Verlet integration: the new position is the current one plus the distance
                    // moved last frame, plus twice the acceleration, minus 1/128 of that distance
                    // as damping. For example, with x=1000, prevX=900 and accelX=0, the new x is
                    // 1000 + 100 - 0 = 1100.
                    waypoint.x += (waypoint.x - waypoint.prevX + 2 * waypoint.accelX - (waypoint.x - waypoint.prevX >> 7));
                    waypoint.y += (waypoint.y - waypoint.prevY + 2 * waypoint.accelY - (waypoint.y - waypoint.prevY >> 7));
                    waypoint.prevX = oldA;
                    waypoint.prevY = oldB;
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

                                    for(int j2 = 0; j2 < projectileCount; ++j2) {
                                        if (!projectiles[j2].removed && projectiles[j2].attachedEdge == iPhysY) {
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

                            // The last argument, maxSpeed, is not read by steerBody.
                            steerBody(bodyIndex, iPhysY, body.x, body.y, body.prevX, body.prevY, 256);
                        }
                    }
                }
            }

            // A free projectile whose flag bit is set in either end tile, and which lies within
            // cost 144 of the edge, hooks onto the edge. lastX and lastY are taken as the hook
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
                                if (!projectiles[iPhysZ].removed && projectiles[iPhysZ].attachedEdge == -1
                                        && edgeCost(iPhysX, projectiles[iPhysZ].x, projectiles[iPhysZ].y) <= 144) {
                                    int cX = lastX;
                                    int cY = lastY;
                                    int hookX = cX;
                                    int edgeIndex = iPhysX;
                                    int shot = iPhysZ;
                                    // An attachedEdge of -2 blocks hooking. Only -1 gets past the
                                    // outer test, so this inner check never rejects.
                                    if (projectiles[shot].attachedEdge != -2) {
                                        markObjectCells(shot, true);
                                        projectiles[shot].attachedEdge = edgeIndex;
                                        int offX = hookX - nodes[edges[edgeIndex].nodeA].x >> 5;
                                        int offY = cY - nodes[edges[edgeIndex].nodeA].y >> 5;
                                        // attachRatio is the square root of (squared hook distance
                                        // from nodeA / scaled rest length) * 32, where distances
                                        // are in units of 1/32.
                                        int ratio = sqrt((offX * offX + offY * offY) / (edges[edgeIndex].restLength >> 5) << 5);
                                        projectiles[shot].attachRatio = ratio;
                                        projectiles[shot].attachTime = frameTime2;
                                        projectiles[shot].attachState = 0;
                                        spawnEffectAt(12, hookX, cY);
                                        // This is a one-time scripted event, on frame count 2 the
                                        // first time any projectile hooks. eventCounts[18] latches
                                        // it so it never repeats.
                                        if (frameCount == 2 && eventCounts[18] == 0) {
                                            eventCounts[18] = 1;
                                            eventCounts[21] = 1;
                                            loadSettings();
                                            gameStarted = true;
                                            atlasY = projectiles[shot].x;
                                            atlasW = projectiles[shot].y;
                                            int attachY = projectiles[shot].y;
                                            showTimedMessage(strings[53], 683);
                                            atlasW += tileHeight;
                                            atlasH = 1;
                                            saveCamera(projectiles[shot].x,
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
    private static void steerBody(int bodyId, int heading, int currentX, int currentY, int targetX, int targetY, int maxSpeed) {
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

        if(heading == 1) {
            halfDy = currentY - targetY;
            halfDx = currentX - targetX;
            halfDy >>= 1;
            halfDx >>= 1;

            // The centre of the focus tile. The signs of the offset against the two diagonals
            // decide which face of the tile the previous position lay on.
            int cellX = focusCellX * tileWidth + (tileWidth >> 1);
            int cellY = focusCellY * tileHeight + (tileHeight >> 1);
            int centeredX = targetX - cellX;
            int centeredY = targetY - cellY;
            sidePosY = centeredY >= centeredX && centeredY >= -centeredX;
            sideNegY = centeredY <= centeredX && centeredY <= -centeredX;
            sideNegX =
                    centeredY >= centeredX && centeredY <= -centeredX;
            sidePosX = centeredY <= centeredX && centeredY >= -centeredX;

            // When the neighbour tile across a face is also solid, that face is internal, so the
            // push uses the perpendicular axis instead.
            if (sideNegX && getTileType(targetX / tileWidth, targetY / tileHeight) == 1 && getTileType(targetX / tileWidth - 1, targetY / tileHeight) == 1) {
                sideNegY = true;
                sidePosY = true;
            }

            if (sidePosX && getTileType(targetX / tileWidth, targetY / tileHeight) == 1 && getTileType(targetX / tileWidth + 1, targetY / tileHeight) == 1) {
                sideNegY = true;
                sidePosY = true;
            }

            if (sidePosY && getTileType(targetX / tileWidth, targetY / tileHeight) == 1 && getTileType(targetX / tileWidth, targetY / tileHeight + 1) == 1) {
                sidePosX = true;
                sideNegX = true;
            }

            if (sideNegY && getTileType(targetX / tileWidth, targetY / tileHeight) == 1 && getTileType(targetX / tileWidth, targetY / tileHeight - 1) == 1) {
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
            int distX = currentX - targetX;
            int distY = currentY - targetY;

            // If the pushed point is within 12 units (144 = 12², after scaling by 1024) of the
            // previous position, it snaps fully to the previous position. Otherwise the result is
            // blended 384/1024 pushed plus 640/1024 previous.
            if ((distX * distX + distY * distY >> 10) < 144) {
                blend = 0;
            }

            currentX = (blend * currentX + (1024 - blend) * targetX >> 10);
            currentY = (blend * currentY + (1024 - blend) * targetY >> 10);
        } else if (heading >= 2 && heading <= 5) {
            halfDx = currentX - targetX >> 1;
            halfDy = currentY - targetY >> 1;

            if (heading == 5 && (currentX <= targetX || currentY <= targetY) || heading == 3 && (
                    currentX >= targetX || currentY >= targetY)) {
                // Slopes 3 and 5 reflect along the x=y diagonal, and slopes 2 and 4 reflect along
                // the x=-y diagonal. Each happens only when the body moves into the slope.
                currentX -= (halfDx + halfDy) << 1;
                currentY -= (halfDx + halfDy) << 1;
            }

            if (heading == 4 && (currentX >= targetX || currentY <= targetY) || heading == 2 && (
                    currentX <= targetX || currentY >= targetY)) {
                currentX -= (halfDx - halfDy) << 1;
                currentY += (halfDx - halfDy) << 1;
            }

            int blend = 384;
            int distX = currentX - targetX;
            int distY = currentY - targetY;

            if ((distX * distX + distY * distY >> 10) < 144) {
                blend = 0;
            }

            currentX = (blend * currentX + (1024 - blend) * targetX >> 10);
            currentY = (blend * currentY + (1024 - blend) * targetY >> 10);
        } else if (heading == 10) {
            // Heading 10 removes every edge attached to the body, releases any projectile hooked
            // on those edges, and spawns a burst at each edge's midpoint before removing the node.
            for(int edgeIndex = 0; edgeIndex < edgeCount; ++edgeIndex) {
                if (!edges[edgeIndex].removed && (edges[edgeIndex].nodeA == bodyId || edges[edgeIndex].nodeB == bodyId)) {
                    removeEdge(edgeIndex, false);
                    vibrate(50);

                    for(int j2 = 0; j2 < projectileCount; ++j2) {
                        if (!projectiles[j2].removed && projectiles[j2].attachedEdge == edgeIndex) {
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
        decorationCount = 0;
        effectCount = 0;
    }

    private static void deactivateShot(int shotIndex) {
        effectPool[shotIndex].inactive = true;
    }

    private static int spawnShot(int ctrlX, int ctrlY, int width, int newX, int newY, int clipIndex) {
        return spawnDecoration(ctrlX, ctrlY, width, 100, 1, clipIndex, true);
    }

    private static int spawnDecoration(int startX, int ctrlX, int ctrlY, int width, int newX, int newY, boolean primaryParamBuffer2) {
        // The search starts from the first slot whose lifetime is 0 or less. effectCount only
        // grows when the free slot is the current end. There are 30 slots, and -1 means the pool
        // is full.
        int startY = effectCount;

        for(int i = 0; i < 30; ++i) {
            if (decorations[i].lifetime <= 0) {
                startY = i;
                break;
            }
        }

        if (startY == 30) {
            return -1;
        } else {
            decorations[startY].type = startX;
            decorations[startY].x = ctrlX;
            decorations[startY].y = ctrlY;
            decorations[startY].lifetime = width;
            decorations[startY].stage = newX;
            decorations[startY].clipIndex = newY;
            decorations[startY].isShot = primaryParamBuffer2;
            if (startY == effectCount) {
                ++effectCount;
            }

            return startY;
        }
    }

    private static int spawnParticle(int n, int n2, int n3, int n4) {
        return spawnDecoration(3, n2, n3, n4, 0, 0, false);
    }

    // grid coordinates are centred on 64 and counted in eighths of a tile
    private static void placeBodyAt(int nodeId, int tileCol, int tileRow) {
        triggerEvent(nodeId, (tileCol - 64) * tileWidth / 8 - offsetX + offsetX,
                -(tileRow - 64) * tileHeight / 8 - offsetY + offsetY, true);
    }

    private static void spawnEffectAt(int type, int x, int y) {
        triggerEvent(type, x, y, false);
    }

    private static void triggerEvent(int type, int x, int y, boolean primaryParamBuffer2) {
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

                    if (cameraMode == 0) {
                        // The shift applies after the modulo and addition, so life is between 500
                        // and 749.
                        life = 1000 + nextAbsRandom() % 500 >> 1;
                    } else {
                        life = 3000;
                    }

                    offX = nextAbsRandom() % (2 * tileWidth) - tileWidth;
                    offY = nextAbsRandom() % tileHeight;
                    if (cameraMode == 0) {
                        offY = -offY;
                        offX >>= 1;
                        offY >>= 1;
                    }

                    ay = -1000;
                    vy = offY >> 1;
                    vx = offX >> 1;
                    chained = true;
                    chainKind = 4;
                    spawnEntity(2, x + offX, y + offY, vx, vy, 0, ay, life, true, 4, primaryParamBuffer2);
                }

                // falls through: the burst also spawns the particles of case 2
            case 2:
                for(int i = 0; i < 3; ++i) {

                    vx = nextAbsRandom() % 1000 - 500;
                    life = 250 + nextAbsRandom() % 250;
                    spawnEntity(0, x + (nextAbsRandom() % tileWidth - (tileWidth >> 1)),
                            y + (nextAbsRandom() % tileHeight - (tileHeight >> 1)), vx, 3000, 0, -100,
                            life, chained, chainKind, primaryParamBuffer2);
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
                    spawnEntity(0, x + offX, y + offY, vx, vy, ax, ay, life, false, -1, primaryParamBuffer2);
                }

                if (nextAbsRandom() % 3 == 0) {
                    vy = 6000 + nextAbsRandom() % 2000;
                    vx = nextAbsRandom() % 5000 - 2500;
                    ax = nextAbsRandom() % 100 - 50;
                    ay = -200;
                    life = 250 + nextAbsRandom() % 350;
                    spawnEntity(3, x + offX, y + offY, vx, vy, ax, ay, life, false, -1, primaryParamBuffer2);
                }

                for(int i = 0; i < 2; ++i) {
                    vy = nextAbsRandom() % 10000 + 6000;
                    vx = nextAbsRandom() % 5000 - 2500;
                    life = 500 + nextAbsRandom() % 500;
                    ay = -1000;
                    spawnEntity(4, x, y + nextAbsRandom() % (tileHeight << 1), vx, vy, ax, ay, life,
                            false, -1, primaryParamBuffer2);
                }
                break;
            case 4:
                if (nextAbsRandom() % 2 == 0) {
                    ax = 0;
                    vx = nextAbsRandom() % 100 - 50;
                    vy = 1000;
                    life = 500 + nextAbsRandom() % 250;
                    ay = -100;
                    spawnEntity(5, x, y, vx, vy, ax, ay, life, false, -1, primaryParamBuffer2);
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
                spawnEntity(6, x, y, vx, vy, ax, ay, life, chained, chainKind, primaryParamBuffer2);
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
                spawnEntity(7, x, y, vx, vy, ax, ay, life, false, -1, primaryParamBuffer2);
                break;
            case 7:
                for(int i = 0; i < 7; ++i) {
                    life = 250 + nextAbsRandom() % 250;
                    offX = nextAbsRandom() % (tileWidth << 2) - (tileWidth << 1);
                    vx = offX / 30;
                    vy = 3000;
                    ax = 0;
                    ay = -150;
                    spawnEntity(0, x + offX, y + (nextAbsRandom() % (tileHeight << 1) +
                            tileHeight * 3), vx, vy, ax, ay, life, false, -1, primaryParamBuffer2);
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
                    spawnEntity(0, x + offX, y + nextAbsRandom() % (tileHeight << 1), vx, vy, ax, ay,
                            life, false, -1, primaryParamBuffer2);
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
                    spawnEntity(8, x + offX, y + height, vx, vy, ax, ay, life, false, -1, primaryParamBuffer2);
                }
                break;
            case 0:
                if (nextAbsRandom() % 10 == 0) {
                    vx = nextAbsRandom() % 1000 - 500;
                    vy = 3000;
                    ay = -50;
                    life = 375 + nextAbsRandom() % 375;
                    ax = 0;
                    spawnEntity(0, x + (nextAbsRandom() % tileWidth - (tileWidth >> 1)),
                            y + (nextAbsRandom() % tileWidth - (tileWidth >> 1)), vx, vy, ax, ay, life,
                            false, -1, primaryParamBuffer2);
                }

                if (nextAbsRandom() % 5 == 0) {
                    vx = nextAbsRandom() % 12000 - 6000;
                    life = 1000 + nextAbsRandom() % 1000;
                    vy = 10000;
                    ax = 0;
                    ay = -1000;
                    spawnEntity(1, x, y, vx, vy, ax, ay, life, false, -1, primaryParamBuffer2);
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
                    spawnEntity(9, x + offX, y + offY, vx, vy, ax, 0, life, false, -1, primaryParamBuffer2);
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
                        spawnEntity(10, x + offX, y + offY, vx, vy, ax, 0, life, false, -1,
                                primaryParamBuffer2);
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
                    spawnEntity(11, x + offX, y + (offY - (tileHeight >> 1)), vx, vy, -vx >> 6, -vy >> 6, life, false,
                            -1, primaryParamBuffer2);
                }
                break;
            case 0xD:
                for(int i = 0; i < 10; ++i) {
                    life = 250 + nextAbsRandom() % 250;
                    short sin = sineTable[(i << 9) / 10];
                    short cos = sineTable[((i << 9) / 10 + 128 & 511)];
                    vy = -sin >> 1;
                    vx = -cos >> 1;
                    spawnEntity(11, x, y, vx, vy, -vx >> 4, -350 - (vy >> 4), life, false, -1,
                            primaryParamBuffer2);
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
                    spawnEntity(11, x, y, vx, vy, -vx >> 5, -350 - (vy >> 4), life, false, -1,
                            primaryParamBuffer2);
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
                    spawnEntity(11, x + offX, y + offY, vx, vy, 0, 0, life, false, -1, primaryParamBuffer2);
                }
        }
    }
}
