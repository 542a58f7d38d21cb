import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas and loop thread; nearly all state is static, so the code assumes one live instance,
 * which the midlet constructor stores in instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] imageData;
    private static int currentMusicId;
    private static int currentMusic;
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[8506];
    private static boolean imageFlag;
    private static byte[] imageBuffer2 = new byte[8506];
    private static int imageOffset = 0;
    private static int imageIndex = 0;
    private static int imageStep = 1;
    private static boolean[] keyDown;
    private static int resourceCount;
    private static byte[][] resources;
    private static int resourceIndex;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font largeFont = Font.getFont(64, 0, 16);
    private static int drawMode;
    private static int lastKey2 = -1;
    private static int clipX2;
    private static int clipY;
    private static int clipW;
    private static int clipHeight;
    private static int frameTime2;
    private static boolean loaded;
    private static int gridWidth;
    private static int stateCounter;
    private static short[] entryTable;
    private static boolean showLoadingText;
    private static int loadCount;
    private static boolean running = true;
    private static String[] strings = new String[215];
    private static int[] actorLife = new int[20];
    private static boolean[] actorAlive = new boolean[80];
    private static boolean[] achievementFlags = new boolean[20];
    private static int itemCount = 0;
    private static Graphics graphics;
    private static Graphics graphics2;
    private static boolean loading = false;
    private static boolean frameDone;
    private static boolean altSelection;
    private static boolean accumulating;
    private static boolean hasLoadedMap;
    private static boolean stopRequested;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean gameOver;
    private static boolean dialogOpen2;
    private static boolean hasSoftKey;
    private static boolean fireHeld;
    private static int[] barrierCounts = new int[5];
    private static int[] menuOffsets = new int[5];
    private static int[] gridSlots = new int[9];
    private static int actorX;
    private static int actorY;
    private static int actorCount;
    private static int actorSpeed;
    private static int actorType;
    private static int activeUnits;
    private static int actorFlagsB;
    private static int moveTarget;
    private static int sceneIndex;
    private static int cameraX2;
    private static short[] sineTable;
    private static int buildingCol;
    private static int buildingRow;
    private static int buildingLevel;
    private static int currentMenu;
    private static int lastMoveTime2;
    private static boolean busy;
    private static Cell[] cells;
    private static byte[] levelData;
    private static int bossState;
    private static int tileWidth;
    private static int tileHeight;
    private static int offsetX;
    private static int offsetY;
    private static int savedOffsetX;
    private static int savedOffsetY;
    private static boolean cameraSaved;
    private static int cameraMode;
    private static boolean gameStarted;
    private static boolean attackPending;
    private static int camX;
    private static int camY;
    private static int bestA;
    private static int activeState;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int frameCount;
    private static int endState;
    private static int bestScore3;
    private static int frameRemain;
    private static int bestTime;
    private static boolean inMenu;
    private static int currentState;
    private static int atlasY;
    private static int atlasW;
    private static int atlasH;
    private static int cutsceneType;
    private static GraphNode[] nodes;
    private static int delayTotal;

    /**
     * Handles the key events queued since the last call: itemCount entries, with actorLife holding
     * the key code and achievementFlags telling press from release. Presses set actorAlive for
     * that code and run the action for the current screen; releases clear it. The queue is emptied
     * at the end, so each event is handled only once.
     */
    private static void handleKeys() {
        for (int i = 0; i < itemCount; i++) {
            int keyValue = actorLife[i];
            if (achievementFlags[i]) {
                actorAlive[keyValue] = true;
                // While actorFlagsB has bit 0 set, the two direction codes (131102 and 131104) are
                // used up here by applyDirection and skip the rest of the handling for that event.
                if (actorFlagsB != 0) {
                    if (actorFlagsB == 0) {
                        continue;
                    }
                    boolean doAction;
                    if ((actorFlagsB & 1) == 1) {
                        if (keyMatches(keyValue, 131102)) {
                            applyDirection(4);
                            doAction = true;
                        } else if (keyMatches(keyValue, 131104)) {
                            applyDirection(2);
                            doAction = true;
                        } else {
                            doAction = false;
                        }
                    } else {
                        doAction = false;
                    }
                    if (doAction) {
                        continue;
                    }
                }
                if (!accumulating) {
                    // With no soft key, the 262178 and 13 codes are ignored unless bit 0 or bit 1
                    // of activeUnits enables them. While gameOver is set, no key does anything
                    // here.
                    if (!gameOver && (hasSoftKey || (activeUnits & 1) != 0 || !keyMatches(keyValue, 262178)) && (hasSoftKey || (activeUnits & 2) != 0 || !keyMatches(keyValue, 13))) {
                        if (hasSoftKey) {
                            if (keyMatches(keyValue, 262178)) {
                                handleMenuAction(13, 1);
                            }
                            if (keyMatches(keyValue, 13)) {
                                handleMenuAction(14, 1);
                            }
                            // actorType is kept in 0..cameraX2-2. The upper bound is cameraX2 - 1
                            // checked after the increment, so it can never reach cameraX2 - 1 and
                            // stay there past the clamp value.
                            if (keyMatches(keyValue, 131102) && --actorType < 0) {
                                actorType = 0;
                            }
                            if (keyMatches(keyValue, 131104) && ++actorType >= cameraX2 - 1) {
                                actorType = cameraX2 - 1;
                            }
                        } else if (dialogOpen2) {
                            // The dialog closes only while fireHeld is set; the game is then reset
                            // to phase 1 and sub-phase 1, and the held keys are cleared so the
                            // same press does not carry into the new state.
                            if (fireHeld && keyMatches(keyValue, 327720)) {
                                dialogOpen2 = false;
                                setPhase(1);
                                setSubPhase(1);
                                initGameState();
                                resetKeys();
                            }
                        } else {
                            switch (actorSpeed) {
                                case 0:
                                case 5: {
                                    int dx2 = 0;
                                    if (keyMatches(keyValue, 131102)) {
                                        dx2 = -1;
                                    }
                                    if (keyMatches(keyValue, 131104)) {
                                        dx2 = 1;
                                    }
                                    // Steps through the slots, wrapping at both ends, until one
                                    // whose entryTable flag at 1028 + slot*4 + 2 is zero. For
                                    // example, with actorCount 3, moving left from slot 0 goes to
                                    // slot 2. If every slot has a non-zero flag, this loop never
                                    // ends.
                                    while (dx2 != 0) {
                                        // Marks a move and records its time in gridWidth for the
                                        // display.
                                        loaded = true;
                                        gridWidth = frameTime2;
                                        if ((actorY += dx2) < 0) {
                                            actorY = actorCount - 1;
                                        }
                                        if (actorY >= actorCount) {
                                            actorY = 0;
                                        }
                                        if (entryTable[1028 + ((gridSlots[actorY] << 2) + 2)] == 0) {
                                            dx2 = 0;
                                        }
                                    }
                                    int slot = gridSlots[actorY];
                                    if (!keyMatches(keyValue, 262178) && !keyMatches(keyValue, 131117) && !keyMatches(keyValue, 131119)) {
                                        break;
                                    }
                                    // Confirm picks menu action 1, and the two extra keys (131117,
                                    // 131119) pick 2 and 3 on the same slot.
                                    int menuIndex = 1;
                                    if (!keyMatches(keyValue, 262178)) {
                                        if (keyMatches(keyValue, 131117)) {
                                            menuIndex = 2;
                                        } else if (keyMatches(keyValue, 131119)) {
                                            menuIndex = 3;
                                        }
                                    }
                                    handleMenuAction(slot, menuIndex);
                                    break;
                                }
                                case 1:
                                case 4:
                                    if (actorSpeed == 4) {
                                        // The action id for the focused cell sits at 921 + base +
                                        // 5, where the base comes from entryTable at 1012 + cell.
                                        // A value of -1 means the cell has no action.
                                        short action = entryTable[921 + (entryTable[1012 + barrierCounts[actorX]] + 5)];
                                        if (keyMatches(keyValue, 262178)) {
                                            clearPending();
                                            if (action != -1) {
                                                runAction(action);
                                            }
                                        }
                                        continue;
                                    }
                                    break;
                                case 2: {
                                    int cellIndex = barrierCounts[actorX];
                                    if (busy) {
                                        dismissMessage(keyValue);
                                    } else {
                                        switch (cellIndex) {
                                            case 12:
                                                if (keyMatches(keyValue, 13)) {
                                                    restartLevel(0, true);
                                                    clearPending();
                                                    resetKeys();
                                                }
                                                // Left and right only switch menus if more than 150
                                                // ms of frameTime2 have passed since lastMoveTime2,
                                                // which keeps a held key from skipping pages.
                                                if (keyMatches(keyValue, 131076) && frameTime2 - lastMoveTime2 > 150) {
                                                    switchMenu(currentMenu - 1);
                                                }
                                                if (keyMatches(keyValue, 131078) && frameTime2 - lastMoveTime2 > 150) {
                                                    switchMenu(currentMenu + 1);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (!keyMatches(keyValue, 131102) && !keyMatches(keyValue, 131104)) {
                                        continue;
                                    }
                                    loaded = true;
                                    gridWidth = frameTime2;
                                    continue;
                                }
                                default:
                                    break;
                            }
                            if (keyMatches(keyValue, 13)) {
                                if (actorX == 0) {
                                    if (altSelection) {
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
                    if (keyMatches(keyValue, 262168) && cameraSaved) {
                        offsetX = savedOffsetX;
                        offsetY = savedOffsetY;
                        cameraSaved = false;
                    }
                    if (busy) {
                        dismissMessage(keyValue);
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
                    } else if (cameraMode != 3 && cameraMode != 4) {
                        if (keyMatches(keyValue, 262168) && cameraMode == 4) {
                            if (frameCount == 0) {
                                setCameraMode(0);
                            } else {
                                setCameraMode(8);
                            }
                        } else if (cameraMode == 2 && keyMatches(keyValue, 131100)) {
                            setState(15);
                        } else {
                            if (keyMatches(keyValue, 14)) {
                                if (cameraMode == 0) {
                                    setCameraMode(2);
                                } else if (cameraMode == 1 || cameraMode == 2) {
                                    setCameraMode(0);
                                }
                            }
                            if (attackPending && keyMatches(keyValue, 131100)) {
                                steerMoveTarget();
                                // An attack that would bring bestScore3 to the delayTotal cap ends
                                // the round with endState 3.
                                if (bestScore3 + 1 >= delayTotal && endState == 0) {
                                    endState = 3;
                                }
                                if (cutsceneType == 2) {
                                    setCameraMode(2);
                                } else if (endState == 0) {
                                    // endState 0 adds a new node at the cursor and links it to
                                    // both selected nodes; this uses two units of the budget, so
                                    // it is allowed only while bestScore3 + 1 < delayTotal. The
                                    // two events fire at the midpoints of the two new edges.
                                    if (bestA >= 0 && activeState >= 0 && bestScore3 + 1 < delayTotal) {
                                        frameRemain = bestScore3;
                                        bestTime = frameTime2;
                                        bestScore3 += 2;
                                        int node = addNode(camX, camY);
                                        createEdge(bestA, node);
                                        createEdge(node, activeState);
                                        nodes[node].touchTime = frameTime2;
                                        triggerEvent(2, nodes[bestA].x + nodes[node].x >> 1, nodes[bestA].y + nodes[node].y >> 1, false);
                                        triggerEvent(2, nodes[activeState].x + nodes[node].x >> 1, nodes[activeState].y + nodes[node].y >> 1, false);
                                        cameraMinX = frameTime2;
                                    }
                                } else if (endState == 1) {
                                    // endState 1 joins the two selected nodes directly and uses
                                    // one unit of the budget.
                                    if (bestA >= 0 && activeState >= 0 && bestScore3 < delayTotal) {
                                        frameRemain = bestScore3;
                                        bestTime = frameTime2;
                                        bestScore3++;
                                        createEdge(bestA, activeState);
                                        nodes[bestA].touchTime = frameTime2;
                                        nodes[activeState].touchTime = frameTime2;
                                        triggerEvent(2, nodes[bestA].x + nodes[activeState].x >> 1, nodes[bestA].y + nodes[activeState].y >> 1, false);
                                        cameraMinX = frameTime2;
                                    }
                                } else if (endState == 2) {
                                    // endState 2 removes an existing edge between the selected
                                    // pair and gives one unit back. Nothing happens when findEdge
                                    // returns a negative value.
                                    int edge;
                                    if ((edge = findEdge(bestA, activeState)) >= 0) {
                                        frameRemain = bestScore3;
                                        bestTime = frameTime2;
                                        bestScore3--;
                                        removeEdge(edge, true);
                                        spawnShot(15, 15, 13, 100, 1, 750);
                                        spawnShot(17, scoreFrame(delayTotal - bestScore3 - 1), 13, 100, 1, 750);
                                        triggerEvent(1, nodes[bestA].x + nodes[activeState].x >> 1, nodes[bestA].y + nodes[activeState].y >> 1, false);
                                        cameraMinY = frameTime2;
                                        vibrate(50);
                                    }
                                } else if (endState == 3 && bossState == 2) {
                                    frameRemain = -1;
                                    bestTime = frameTime2;
                                }
                            }
                            if (cameraMode == 5 || cameraMode == 6) {
                                boolean z = cameraMode == 5;
                                if (!z && (keyMatches(keyValue, 262168) || keyMatches(keyValue, 13))) {
                                    setState(11);
                                }
                                if (z && (keyMatches(keyValue, 262168) || keyMatches(keyValue, 13))) {
                                    // The cells are indexed as col*9 + row*3 + level, a 3x3x3
                                    // layout, so each coordinate must stay within 0..2.
                                    if (cells[buildingCol * 3 * 3 + buildingRow * 3 + buildingLevel].state != 0) {
                                        setState(10);
                                    } else {
                                        setState(9);
                                    }
                                }
                            }
                            if (!inMenu && keyMatches(keyValue, 13)) {
                                restartScreen(false);
                                resetKeys();
                            }
                        }
                    } else if (frameCount == 0) {
                        setCameraMode(0);
                    } else {
                        setCameraMode(8);
                    }
                }
            } else if (actorAlive[keyValue]) {
                actorAlive[keyValue] = false;
            }
        }
        itemCount = 0;
    }

    // Codes below 65536 are single keys; larger ones hold a count in the high half
    // and an offset into entryTable in the low half.
    private static boolean isKeyPressed(int i) {
        if (i < 65536) {
            if (i < 80) {
                return actorAlive[i];
            }
        } else {
            // Example: the code 0x20010 checks entryTable[16] and entryTable[17].
            for (int i2 = 0; i2 < i >> 16; i2++) {
                short j = entryTable[(i & 0xffff) + i2];
                if (j < 80 && actorAlive[j]) {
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
    private static boolean keyMatches(int i, int i2) {
        if (i2 < 65536) {
            if (i == i2) {
                return true;
            }
            return false;
        }
        for (int i3 = 0; i3 < i2 >> 16; i3++) {
            if (entryTable[(i2 & 0xffff) + i3] == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints at once: loading lets the next paint run, and serviceRepaints blocks until it has
     * finished.
     */
    private void requestRepaint2() {
        frameDone = false;
        loading = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics surface) {
        // The key recorded for the previous frame is cleared on every paint call, including the
        // calls that draw nothing.
        lastKey2 = -1;

        // prevents repeated calls
        if (!loading) {
            return;
        }
        loading = false;

        DirectUtils.getDirectGraphics(surface);
        graphics = surface;
        graphics2 = surface;

        if (hasLoadedMap) {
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
                int boxHeight = textWidth(0, new StringBuffer().append(strings[20]).append("...").toString());
                int borderSize2 = boxHeight + (boxHeight >> 2);
                int boxHeight3 = smallFont.getHeight();
                int s10 = 64 - (boxHeight3 >> 1) - boxHeight3;
                // A black copy drawn 1 px left and 2 px down gives a drop shadow behind the box.
                graphics.setColor(0);
                graphics.fillRect(64 - (borderSize2 >> 1) - 1, s10 + 2, borderSize2, boxHeight3 << 1);
                graphics.setColor(4181759);
                graphics.fillRect(64 - (borderSize2 >> 1), s10, borderSize2, boxHeight3 << 1);
                graphics.setColor(16777215);
                graphics.drawRect(64 - (borderSize2 >> 1), s10, borderSize2, boxHeight3 << 1);
                drawText(0, text, 64 - (textWidth(0, new StringBuffer().append(strings[20]).append("...").toString()) >> 1), 64, 36);
                showLoadingText = false;
            } else {
                drawHeader();
            }
        } else if (!accumulating) {
            drawMenuScreen();
        } else {
            drawScene();

            if (cameraMode == 8 && frameCount == 1 && busy || gameStarted) {
                // World position converted to screen space: offset, scaled by 8 per tile, centred
                // on 64.
                int s5 = (atlasY + offsetX << 3) / tileWidth + 64;
                int s6 = (-(atlasW + offsetY) << 3) / tileHeight + 64;
                // Bobbing offset from the sine table. The index wraps at 512, and >> 19 scales the
                // table value by 128 down to a few pixels.
                int s12 = 128 * sineTable[frameTime2 >> 1 & 0x1ff] >> 19;
                boolean demoType = atlasH == 1;
                drawSpriteFrame(demoType ? 94 : 93, s5, s6 + (demoType ? -s12 : s12), demoType ? 33 : 17, 0);
            }

            if (busy) {
                drawMessage();
            }
        }
        // Signals to callers waiting on this paint that the frame has finished.
        frameDone = true;
    }

    private static void pauseRendering() {
        // Runs only when no frame is being drawn, so two redraws never overlap.
        if (!frameDone) {
            return;
        }
        stopRequested = false;
        hasLoadedMap = true;
        instance.requestRepaint2();
        // Yields until paint sets frameDone. If paint never runs, this loop spins forever.
        while (true) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
            if (frameDone) {
                break;
            }
        }
        // The header frame is drawn only once; paint goes back to the normal screen after this.
        hasLoadedMap = false;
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
}
