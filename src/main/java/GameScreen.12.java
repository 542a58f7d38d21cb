import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] decodeTable;
    private static int decodeIndex;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateWindow = new byte[4096];
    private static byte[] imageBuffer = new byte[8506];
    private static int bitBuffer;
    private static int bitCount;
    private static int decodePos;
    private static int loadStep = 0;
    private static Player player;
    private static int soundId;
    private static int soundDelay;
    private static int currentTrack = -1;
    private static int pendingTrack = -1;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static int clockTime;
    private static int currentTime;
    private static int frameDelta;
    private static byte[] progressFlags;
    private static boolean paused;
    private static boolean soundEnabled = true;
    private static String[] strings = new String[215];
    private static Graphics graphics;
    private static boolean needsRedraw;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTop;
    private static int currentLevel;
    private static int menuSelection;
    private static int levelCount;
    private static int unlockedLevels;
    private static String message;
    private static short[] scoreTable = new short[150];
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int dragStartX;
    private static int dragStartY;
    private static int worldNumber;
    private static int levelNumber;
    private static String levelName;
    private static boolean frozen;
    private static int slotCount;
    private static int[] candidateBuffer;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] tileIds;
    private static int[] tileTypes;
    private static int tickAccumulator;
    private static int cameraX;
    private static int cameraY;
    private static int scrollX;
    private static int scrollY;
    private static int tickCount;
    private static int playTime;
    private static int currentState;
    private static int stateStartTime;
    private static boolean hintVisible;
    private static boolean goalReached;
    private static boolean collapsed;
    private static boolean timeUp;
    private static int lossTimer;
    private static boolean physicsEnabled;
    private static int focusX;
    private static int focusY;
    private static int nearestNode;
    private static int secondNode;
    private static int selectedEdge;
    private static int homeX;
    private static int homeY;
    private static int budgetLeft;
    private static int tutorialMode;
    private static int aliveEdgeCount;
    private static int toolbarMode;
    private static int spawnTimer;
    private static int startDelay;
    private static int physicsStartTime;
    private static int piecesUsed;
    private static boolean restartRequested;
    private static boolean exitRequested;
    private static int selectedLevel;
    private static int tutorialStep;
    private static int arrowX;
    private static int arrowY;
    private static int arrowMode;
    private static Waypoint[] nodes;
    private static Edge[] edges;
    private static short[] adjacency;
    private static boolean rescanPending;
    private static int startNode;
    private static int goalNode;
    private static int nodeCount;
    private static int edgeCount;
    private static int pieceLimit;
    private static boolean structureMoved;
    private static boolean[] visited;
    private static int edgeDragX;
    private static int edgeDragY;
    private static Unit[] units;
    private static int unitsSpawned;
    private static int walkTime;
    private static int[] routeBuffer;
    private static boolean[] slotTaken;

    // Edges whose stress is close to breaking emit sparks at their midpoint.
    private static void emitStressSparks() {
        // Only edges that are not removed and have flag bit 1 clear can spark; stress is signed,
        // so tension and compression are treated alike.
        for (int edge = 0; edge < edgeCount; edge++) {
            if (!edges[edge].removed && (edges[edge].flags & 1) == 0) {
                int stress;
                int intensity;
                if ((stress = edges[edge].stress) < 7500 && stress > -7500) {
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
                    int fromX = nodes[edges[edge].from].x;
                    int fromY = nodes[edges[edge].from].y;
                    int toX = nodes[edges[edge].to].x;
                    int toY = nodes[edges[edge].to].y;
                    // The shift applies to the sum, so this is the average of the two endpoints.
                    int midX = fromX + toX >> 1;
                    int midY = fromY + toY >> 1;
                    spawnEffect(0, midX, midY, false);
                }
            }
        }
    }

    private static void updateGame() {
        // After an exit request nothing else is simulated. Only a restart reloads the selected
        // level first.
        if (exitRequested) {
            if (restartRequested) {
                currentLevel = selectedLevel;
                loadLevel(false);
                startLevel();
            }
            updateHud(true);
            return;
        }
        if (tutorialMode > 0) {
            int elapsed = currentTime - stateStartTime;
            // Tutorial steps advance only in state 8, and only 1000 ms or more after that state
            // began.
            if (currentState == 8 && elapsed >= 1000) {
                if (tutorialMode == 1 && !frozen) {
                    if (tutorialStep == 1) {
                        setSpeedMode(2);
                        showMessage(strings[55], 256);
                        arrowX = nodes[startNode].x;
                        arrowY = nodes[startNode].y + tileHeight * 5;
                        arrowMode = 1;
                    } else if (tutorialStep == 2) {
                        setSpeedMode(0);
                        scrollTo(nodes[goalNode].x, nodes[goalNode].y + (tileHeight << 2));
                        showMessage(strings[56], 256);
                        arrowX = nodes[goalNode].x;
                        arrowY = nodes[goalNode].y + tileHeight * 3;
                        arrowMode = 1;
                    } else if (tutorialStep == 3) {
                        int from = edges[2].from;
                        int to = edges[2].to;
                        int midX = nodes[from].x + nodes[to].x >> 1;
                        int midY = nodes[from].y + nodes[to].y >> 1;
                        scrollTo(midX + 32 * tileWidth / 8, midY);
                        arrowX = midX;
                        arrowY = midY + (tileHeight << 1);
                        arrowMode = 1;
                        showMessage(strings[57], 256);
                    } else if (tutorialStep > 3) {
                        scrollTo(homeX, homeY);
                        setState(0);
                    }
                    // tutorialStep advances every time this block runs. Once it passes the last
                    // scripted step, the camera returns home and the state goes to 0.
                    tutorialStep++;
                } else if (tutorialMode == 2 && !frozen) {
                    if (tutorialStep == 1) {
                        showHint(strings[54]);
                        hintVisible = false;
                    } else if (tutorialStep > 1) {
                        scrollTo(homeX, homeY);
                        setState(0);
                    }
                    tutorialStep++;
                }
            }
        }
        // While frozen, only particles keep advancing, in the same 50 ms steps. Play time, input
        // and physics all stay paused.
        if (frozen) {
            tickAccumulator += frameDelta;
            while (tickAccumulator >= 50) {
                updateParticles();
                tickAccumulator -= 50;
            }
            return;
        }
        playTime += frameDelta;
        updateHud(false);
        // Bit 1 of progressFlags[17] makes this hint appear only once. The flag is saved straight
        // away so it stays set across sessions.
        if (currentState == 0 && (progressFlags[17] & 1) == 0 && pieceLimit - piecesUsed <= 1) {
            progressFlags[17] |= 1;
            saveProgress();
            showHint(strings[52]);
            hintVisible = true;
            arrowX = -49 * tileWidth / 8 - cameraX;
            arrowY = 40 * tileHeight / 8 - cameraY;
            arrowMode = 0;
        }
        if (currentState == 2) {
            int elapsed;
            if ((elapsed = currentTime - stateStartTime) > settleTime()) {
                setSpeedMode(1);
            }
            if (elapsed > 1000 && progressFlags[16] == 0) {
                progressFlags[16] = 1;
                saveProgress();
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
        if (currentState == 5) {
            for (int unit = 0; unit < 5; unit++) {
                // Each unit starts this animation after its own delay of under 1000 ms. The delay
                // is derived from unit, world and level, so it stays the same on every replay of a
                // level.
                if (currentTime - stateStartTime > hash(unit * 987 + worldNumber * 2301 + levelNumber * 4001) % 1000) {
                    setUnitAnimation(unit, 8);
                }
            }
        }
        tickAccumulator += frameDelta;
        updateInput();
        // Fixed 50 ms simulation steps
        while (tickAccumulator >= 50) {
            if (nextRandom() % 20 == 0) {
                int left = (-64 * tileWidth / 8 - cameraX) / tileWidth;
                int right = (64 * tileWidth / 8 - cameraX) / tileWidth;
                int bottom = (64 * tileHeight / 8 - cameraY) / tileHeight;
                // The top edge reaches two extra rows above the view so drops can start off
                // screen.
                int top = (-64 * tileHeight / 8 - cameraY) / tileHeight - 2;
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
                    int pick = nextRandom() % (found >> 1) << 1;
                    int dropY = candidateBuffer[pick + 1] * tileHeight - (tileHeight >> 1);
                    addParticle(3, candidateBuffer[pick] * tileWidth + nextRandom() % tileWidth, dropY, 50 + nextRandom() % 100);
                }
            }
            if (currentState == 2 || currentState == 5) {
                spawnTimer += 50;
                if (unitsSpawned < 5) {
                    while (spawnTimer > 2000) {
                        spawnTimer -= 2000;
                        placeUnit(unitsSpawned);
                        resetUnit(unitsSpawned);
                        units[unitsSpawned].target = -1;
                        setUnitAnimation(unitsSpawned, 7);
                        setUnitSpeed(unitsSpawned, 4);
                        if (++unitsSpawned > 5) {
                            unitsSpawned--;
                            continue;
                        }
                        spawnEffect(9, nodes[startNode].x, nodes[startNode].y, false);
                    }
                }
                // A path is recomputed only on a step in which the structure was flagged as moved.
                if (structureMoved) {
                    findPath(goalNode, startNode, null, 0, routeBuffer, 0);
                }
                walkTime += 50;
                // Slot occupancy is rebuilt from scratch every step from the units' current slots.
                for (int slot = 0; slot < slotCount; slot++) {
                    slotTaken[slot] = false;
                }
                for (int unit = 0; unit < 5; unit++) {
                    if (units[unit].slot != -1) {
                        slotTaken[units[unit].slot] = true;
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
            if (physicsEnabled && clockTime - physicsStartTime > settleTime()) {
                stepPhysics();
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
                checkBreaks();
            }
            // Dynamics and route timing advance only once the level has left state 0.
            if (currentState != 0) {
                updateDynamics();
            }
            updateParticles();
            // Routing starts 500 ms of simulated time after state 1 is entered, and the state then
            // moves to 2.
            if (currentState == 1 && (startDelay += 50) >= 500) {
                computeRoute(startNode, goalNode);
                setState(2);
            }
            // The level is lost only after all 5 units have been lost for more than 3000 ms
            // without a break. Any step where that condition fails resets the timer.
            if (unitsSpawned == 5 && allUnitsLost()) {
                if ((lossTimer += 50) > 3000) {
                    setState(6);
                }
            } else {
                lossTimer = 0;
            }
            // Cleared at the end of every step, so anything that reacts to the move does so during
            // that step only.
            structureMoved = false;
            tickAccumulator -= 50;
            tickCount++;
        }
        if ((collapsed || timeUp && !goalReached) && currentState != 6) {
            setState(6);
        }
        if (goalReached && currentState == 2) {
            // Reaching the goal while over budget still counts as a failure.
            if (budgetLeft < 0) {
                setState(6);
            } else {
                setState(5);
            }
        }
        updateScroll();
        if (currentState == 4) {
            updateResults();
        }
        focusX = -scrollX;
        focusY = -scrollY;
        if (currentState == 0) {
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
        if (currentState != 0) {
            toolbarMode = 3;
        }
    }

    private static void pickNearest(int touchX, int touchY) {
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
                int offX = nodes[node].x - focusX >> 10;
                int offY = nodes[node].y - focusY >> 10;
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
            int distance = segmentDistance(touchX, touchY, first.x, first.y, other.x, other.y) & ~0x3f;
            int dragX = touchX - dragStartX >> 5;
            int dragY = touchY - dragStartY >> 5;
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
            if (!edges[edge].removed && (distance = edgeDistance(edge, touchX, touchY) & ~0x3f) <= bestDistance) {
                int dragX = touchX - edgeDragX >> 5;
                int dragY = touchY - edgeDragY >> 5;
                int dragLen = isqrt(dragX * dragX + dragY * dragY);
                int dirX = dragLen == 0 ? 0 : (touchX - edgeDragX << 5) / dragLen;
                int dirY = dragLen == 0 ? 0 : (touchY - edgeDragY << 5) / dragLen;
                Waypoint first = nodes[edges[edge].from];
                Waypoint other = nodes[edges[edge].to];
                int segX = first.x - other.x >> 5;
                int segY = first.y - other.y >> 5;
                int segLen = edges[edge].lengthSquared >> 10;
                int alignment = 0;
                if (segLen != 0) {
                    int dot;
                    alignment = (dot = segX * dirX + segY * dirY >> 10) * dot / segLen;
                }
                if (distance < bestDistance || distance == bestDistance && alignment < bestAlignment) {
                    bestAlignment = alignment;
                    bestDistance = distance;
                    selectedEdge = edge;
                    nearestNode = edges[selectedEdge].from;
                    secondNode = edges[selectedEdge].to;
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
                        if (anchor != neighbor && !areLinked(anchor, neighbor) && (distance = segmentDistance(touchX, touchY, first.x, first.y, other.x, other.y) & ~0x3f) <= bestDistance) {
                            int dragX = touchX - dragStartX >> 5;
                            int dragY = touchY - dragStartY >> 5;
                            int dragLen = isqrt(dragX * dragX + dragY * dragY);
                            int dirX = dragLen == 0 ? 0 : (touchX - dragStartX << 5) / dragLen;
                            int dirY = dragLen == 0 ? 0 : (touchY - dragStartY << 5) / dragLen;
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
}
