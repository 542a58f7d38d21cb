import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int cancelStepsLeft;
    private static int cancelCensusValue;
    private static byte[] chunkTypeIhdr = "IHDR".getBytes();
    private static byte[] chunkTypePlte = "PLTE".getBytes();
    private static byte[] chunkTypeTrns = "tRNS".getBytes();
    private static byte[] chunkTypeIend = "IEND".getBytes();
    private static byte[] chunkTypeIdat = "IDAT".getBytes();
    private static boolean fluidParamsReady = false;
    private static byte[] fluidBlurScratch = new byte[4096];
    private static byte[] qualityRenderBuf = new byte[8506];
    private static int animFrame2;
    private static byte[] indexedBuffer = new byte[8506];
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int mapMode = 1;
    private static byte[][] mapData;
    private static Player globePlayer;
    private static int mapWidth;
    private static int mapHeight;
    private static int pendingIndex = -1;
    private static int frameCount;
    private static int currentTime;
    private static int slotClock;
    private static int frameDelta;
    private static boolean soundEnabled;
    private static int stateCounter;
    private static byte[] gameFlags;
    private static byte[] flamePixels;
    private static int[] worldScores;
    private static int menuCursor;
    private static boolean firstRun = true;
    private static String[] strings = new String[215];
    private static int[] keyQueue = new int[20];
    private static int keyQueueLen = 0;
    private static boolean hasFocus;
    private static Graphics graphics;
    private static boolean overlayActive;
    private static boolean overlayClosing;
    private static int loadStep;
    private static int loadTotal;
    private static int previousScreen;
    private static int hudState;
    private static int entityCount;
    private static int textScroll;
    private static int scrollTarget;
    private static int textPageCount;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int textFont;
    private static int textPage;
    private static short[] sineTable;
    private static int currentWorld;
    private static int selectedRow;
    private static int selectedCol;
    private static String popupText;
    private static int screenSlide;
    private static boolean[] itemPopped;
    private static int rewardAnimStart;
    private static int resultPhase;
    private static int resultPhaseStart;
    private static int prevAwardPage;
    private static int awardPage;
    private static int awardSwitchTime;
    private static boolean awardTextReady;
    private static boolean awardEarned;
    private static int awardSlideX;
    private static boolean messageOpen;
    private static int messageOpenTime;
    private static SlotState[] slotStates;
    private static Cell[] campaignCells;
    private static int itemCount;
    private static Pickup[] pickups;
    private static int updateAccumulator;
    private static int slotMode;
    private static int slotSequenceStart;
    private static boolean helpShown;
    private static boolean slotsShowing;
    private static int stageMedals;
    private static int slotSlideStart;
    private static boolean resultDone;
    private static boolean slotsHidden;
    private static int currentScreen;
    private static Actor[] actors;
    private static int actorCount;

    // Switches the stage result sequence to a new phase and runs its one-time effects.
    private static void pushState(int newPhase) {
        if (newPhase != resultPhase) {
            Cell cell;
            // Cells are stored world by world, nine per world in a 3x3 grid, so the index is
            // world*9 + row*3 + col. Both completion flags are read before this call changes any
            // cell state, so they describe the cell as it was when the phase began.
            int rewardComplete = (cell = campaignCells[currentWorld * 3 * 3 + selectedRow * 3 + selectedCol]).reward >= cell.rewardMax ? 1 : 0;
            int starsComplete = stageMedals >= cell.rewardMax && gameFlags[11] != 0 && cell.stars >= cell.starsMax ? 1 : 0;
            if (newPhase == 5) {
                if (gameFlags[11] != 0 && cell.stars >= cell.starsMax && cell.masteredState == 0) {
                    if (cell.stars == 1) {
                        showMessage(strings[48], 710);
                    } else {
                        showMessage(replaceToken(strings[47], new StringBuffer().append("").append(cell.stars).toString(), 1), 710);
                    }
                } else if (gameFlags[11] != 0 && cell.masteredState == 0) {
                    if (stageMedals >= cell.rewardMax) {
                        if (cell.starsMax > 1) {
                            showMessage(replaceToken(strings[49], new StringBuffer().append("").append(cell.starsMax).toString(), 1), 710);
                        } else {
                            showMessage(strings[50], 95);
                        }
                    } else {
                        showMessage(replaceToken(strings[51], new StringBuffer().append("").append(cell.starsMax).toString(), 1), 710);
                    }
                } else if (cell.reward < cell.rewardMax) {
                    if (gameFlags[14] == 0) {
                        gameFlags[14] = 1;
                        saveGame();
                        showMessage(strings[44], 710);
                    }
                } else if (gameFlags[15] == 0) {
                    gameFlags[15] = 1;
                    saveGame();
                    showMessage(strings[45], 710);
                }
            }
            if (newPhase == 1) {
                int screen;
                previousScreen = screen = currentScreen;
                setInputLock(false);
                int wasMastered = gameFlags[11] != 0 ? 1 : 0;
                int masteredCells;
                if (gameFlags[11] == 0) {
                    masteredCells = 0;
                } else {
                    int count = 0;
                    for (int idx = 0; idx < 45; idx++) {
                        if (campaignCells[idx].stars >= campaignCells[idx].starsMax) {
                            count++;
                        }
                    }
                    masteredCells = count;
                }
                // There are 45 cells in all, five worlds of nine. Each one-time flag is saved as
                // soon as it is set, so the message is not shown again after a restart.
                if (masteredCells >= 45 && gameFlags[24] == 0) {
                    gameFlags[24] = 1;
                    saveGame();
                    showNotice(strings[67]);
                } else if (countClearedCells() >= 45 && (gameFlags[11] == 0 || gameFlags[23] == 0)) {
                    gameFlags[23] = 1;
                    gameFlags[11] = 1;
                    saveGame();
                    for (int idx = 0; idx < 45; idx++) {
                        if (campaignCells[idx].stars >= campaignCells[idx].starsMax) {
                            campaignCells[idx].masteredState = 2;
                        }
                    }
                    String text = new StringBuffer().append(strings[46]).append("\n\n").append(strings[66]).toString();
                    if (gameFlags[22] == 0) {
                        text = new StringBuffer().append(strings[65]).append("\n\n").append(text).toString();
                        gameFlags[22] = 1;
                        saveGame();
                    }
                    popupText = text;
                    openScreen(6);
                } else if (countUnlockedCells() >= 45 && gameFlags[22] == 0) {
                    gameFlags[22] = 1;
                    saveGame();
                    popupText = strings[65];
                    openScreen(6);
                }
                int collected = 0;
                for (int idx = 0; idx < itemCount; idx++) {
                    if (pickups[idx].collected) {
                        collected++;
                    }
                }
                int unlockedInWorld = countUnlockedInWorld(currentWorld);
                int clearedInWorld = countClearedInWorld(currentWorld);
                int hintShown = 0;
                // Thirty-six unlocked cells equals the first four worlds. The same count unlocks
                // world 4 in isWorldUnlocked.
                if (gameFlags[19] == 0 && countUnlockedCells() == 36) {
                    gameFlags[19] = 1;
                    saveGame();
                    popupText = strings[40];
                    openScreen(6);
                    hintShown = 1;
                }
                if (collected >= 5 && wasMastered == 0) {
                    if (gameFlags[13] == 0) {
                        gameFlags[13] = 1;
                        saveGame();
                        popupText = strings[82];
                        openScreen(6);
                    }
                    if (currentWorld < 3 && clearedInWorld == 3 && hintShown == 0) {
                        popupText = replaceToken(strings[38], strings[76 + currentWorld], 1);
                        openScreen(6);
                    }
                    if (clearedInWorld == 9 && countClearedCells() < 45) {
                        popupText = strings[42];
                        openScreen(6);
                    }
                    if (currentWorld < 3 && unlockedInWorld == 9 && clearedInWorld < 3) {
                        popupText = strings[39];
                        openScreen(6);
                    }
                }
                resultDone = true;
                if (rewardAnimStart == -1) {
                    rewardAnimStart = currentTime;
                }
                if (cell.visitedState == 0) {
                    cell.visitedState = 1;
                }
                if (rewardComplete != 0 && cell.clearedState == 0) {
                    cell.clearedState = 1;
                }
                if (starsComplete != 0 && cell.masteredState == 0) {
                    cell.masteredState = 1;
                }
            }
            // For phase 1 this runs after the block above has already set clearedState and
            // visitedState, so these checks see the updated cell.
            if (newPhase == 1 || newPhase == 5) {
                // The fanfare only plays when coming from phases 0, 2 or 4, which means phase 3
                // has not already played it for this cell.
                if (rewardComplete != 0 && cell.clearedState == 0 && (resultPhase == 0 || resultPhase == 2 || resultPhase == 4)) {
                    playSound(45, 130, 1);
                }
                if (rewardComplete == 0 && cell.visitedState == 0 && resultPhase == 0) {
                    playSound(44, 130, 1);
                }
            }
            if (newPhase == 2 && cell.visitedState == 0) {
                playSound(44, 130, 1);
                spawnParticles(2, 64, 33);
            }
            if (newPhase == 3) {
                rewardAnimStart = currentTime;
                if (rewardComplete != 0 && cell.clearedState == 0 || starsComplete != 0 && cell.masteredState == 0) {
                    playSound(45, 130, 1);
                    spawnParticles(14, 64, 33);
                }
            }
            if (newPhase == 4) {
                int collected = 0;
                for (int idx = 0; idx < itemCount; idx++) {
                    if (pickups[idx].collected) {
                        collected++;
                    }
                }
                // Uses the same centring as the item row in runGame, so the particles land on the
                // drawn items, one every 200 ms.
                int itemX = 64 - (12 * itemCount >> 1);
                int delay = 1;
                for (int idx = 0; idx < collected; idx++) {
                    spawnParticlesDelayed(14, itemX, 46, 100, 1, delay);
                    itemX += 12;
                    delay += 200;
                }
            }
            // The phase is assigned only at the end, so every check above that reads resultPhase
            // sees the phase being left, not the one being entered.
            resultPhase = newPhase;
            resultPhaseStart = currentTime;
        }
    }

    // Stage result screen: advances the phases and draws badge, items and caption.
    private static void runGame() {
        int phaseTime = currentTime - resultPhaseStart;
        // Entities update in fixed 50 ms steps whatever the frame time. A 120 ms frame runs two
        // updates and carries 20 ms over to the next frame.
        updateAccumulator += frameDelta;
        while (updateAccumulator >= 50) {
            updateEntities();
            updateAccumulator -= 50;
        }
        Cell cell = campaignCells[currentWorld * 3 * 3 + selectedRow * 3 + selectedCol];
        // The checks run from the last phase back to the first, so each frame moves at most one
        // step along the 0, 2, 4, 3, 5, 1 sequence. A phase that has just been entered is not
        // tested again in the same frame.
        if (resultPhase == 5 && !messageOpen) {
            pushState(1);
        }
        // Phase 3 is cut short once the cell is cleared and gameFlags[11] is off, so the message
        // in phase 5 follows right away.
        if (resultPhase == 3 && (phaseTime > 3500 || gameFlags[11] == 0 && cell.clearedState != 0)) {
            pushState(5);
        }
        if (resultPhase == 4 && phaseTime > 1000) {
            pushState(3);
        }
        if (resultPhase == 2 && (phaseTime > 500 || cell.visitedState != 0)) {
            pushState(4);
        }
        if (resultPhase == 0 && phaseTime > 500) {
            pushState(2);
        }
        drawBackgroundTiles(0, 0, 128, 128);
        drawSlideMenu();
        Cell currentCell;
        int rewardComplete = (currentCell = campaignCells[currentWorld * 3 * 3 + selectedRow * 3 + selectedCol]).reward >= itemCount ? 1 : 0;
        int starsComplete = gameFlags[11] != 0 && stageMedals >= itemCount && currentCell.stars >= currentCell.starsMax ? 1 : 0;
        int showMedal = 0;
        int badgeSprite = 51;
        if (resultPhase != 0) {
            if (resultPhase != 2 && resultPhase != 4 && rewardComplete != 0 || currentCell.clearedState != 0) {
                badgeSprite = 50;
            }
            if (resultPhase != 2 && resultPhase != 4 && starsComplete != 0 || currentCell.masteredState != 0) {
                showMedal = 1;
            }
            int bounce = 0;
            if (badgeSprite == 51 && resultPhase == 2 && currentCell.visitedState == 0) {
                // Decaying bounce over 512 ms. The table index equals the elapsed time masked to
                // 0..511, so one 512-entry sine period spans the whole bounce, and the 512-minus-t
                // factor shrinks it to zero.
                bounce = -(currentTime - resultPhaseStart < 512 ? (512 - (currentTime - resultPhaseStart)) * sineScale(sineTable[256 * (currentTime - resultPhaseStart) >> 8 & 0x1ff]) : 0) >> 17;
            }
            if (badgeSprite == 50 && resultPhase == 3 && currentCell.clearedState == 0) {
                bounce = -(currentTime - resultPhaseStart < 512 ? (512 - (currentTime - resultPhaseStart)) * sineScale(sineTable[256 * (currentTime - resultPhaseStart) >> 8 & 0x1ff]) : 0) >> 17;
            }
            if (showMedal != 0 && resultPhase == 3 && currentCell.masteredState == 0) {
                bounce = -(currentTime - resultPhaseStart < 512 ? (512 - (currentTime - resultPhaseStart)) * sineScale(sineTable[256 * (currentTime - resultPhaseStart) >> 8 & 0x1ff]) : 0) >> 17;
            }
            drawLargeSprite(badgeSprite, 64, bounce + 33, 0);
            if (showMedal != 0) {
                drawSprite(68, 64, bounce + 33 + 9, 3, 0);
            }
        }
        int collected = 0;
        for (int idx = 0; idx < itemCount; idx++) {
            if (pickups[idx].collected) {
                collected++;
            }
        }
        Cell shownCell;
        int allCollected = (shownCell = campaignCells[currentWorld * 3 * 3 + selectedRow * 3 + selectedCol]).reward >= itemCount ? 1 : 0;
        int elapsed = currentTime - resultPhaseStart;
        int rewardElapsed = rewardAnimStart != -1 ? currentTime - rewardAnimStart : 0;
        // Items are 12 px apart and centred on x=64. With 5 items the first sits at 64 - 30 = 34.
        int itemX = 64 - (12 * itemCount >> 1);
        int revealed = elapsed / 200;
        for (int idx = 0; idx < itemCount; idx++) {
            drawSprite(49, itemX, 46, 20, 0);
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
                drawSprite(48, itemX, 46 + hop, 20, 0);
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
            int lineX = startX = centerX - (measureText(font, text) >> 1);
            // Each letter starts 128 ms after the one before and takes 1024 ms to arrive. After
            // 1024 + length*128 ms every letter has settled, so the whole line is drawn in one
            // call.
            if (time >= 1024 + (length << 7)) {
                drawText(font, text, startX, lineY, 36);
            } else {
                // Letters fly in one by one from the right edge.
                for (int ch = 0; ch < length; ch++) {
                    int charX = lineX + measureText(font, text.substring(0, ch));
                    drawText(font, text.substring(ch, ch + 1), lerpEased(128, charX, time - (ch << 7), 1024, 1), lineY, 36);
                }
            }
        }
        updateHud();
        if (!resultDone) {
            slideToScreen(currentScreen);
            return;
        }
        screenSlide = 0;
    }

    private static void setAwardPage(int page) {
        if (page != awardPage) {
            prevAwardPage = awardPage;
            awardPage = page;
            awardSwitchTime = currentTime;
            awardTextReady = false;
            awardSlideX = boxX;
            setScrollMode(0, true);
        }
    }

    private static void runAwardScreen() {
        drawMenuBackground();
        int elapsed;
        // The new page's text is only laid out after the 150 ms slide-out, so the old text stays
        // in the box while it leaves.
        if ((elapsed = currentTime - awardSwitchTime) > 150 && !awardTextReady) {
            int textWidth = 102;
            int measured = measureText(32769, strings[55]);
            if (102 > measured) {
                textWidth = measured;
            }
            // Floored modulo 3 that stays in 0..2 for negative pages. For example, -1 gives 2 and
            // -4 gives 2.
            int slot = awardPage >= 0 ? awardPage % 3 : awardPage - ((awardPage + 1) / 3 - 1) * 3;
            byte flag;
            // Pages whose flag is set use the strings from 59 on, and the rest use the strings
            // from 62 on, one string per slot.
            int baseString = (flag = gameFlags[slot + 22]) == 0 ? 62 : 59;
            setupTextLayout(32769, strings[baseString + slot], 64 - (textWidth >> 1), 32, textWidth, 56, 0, 1, 8, true);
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
        setTextPosition(slideX, boxY + 1);
        if (elapsed > 300 && scrollTarget == 0) {
            setScrollMode(-1, true);
        }
        int panelWidth = 112;
        int neededWidth = measureText(32769, strings[55]) + 8;
        if (112 > neededWidth) {
            panelWidth = neededWidth;
        }
        drawTextBox(250, panelWidth);
        // The badge follows the same 150 ms switch point as the text, so the old slot's badge
        // stays until the new text appears.
        int shownSlot = elapsed >= 150 ? awardPage >= 0 ? awardPage % 3 : awardPage - ((awardPage + 1) / 3 - 1) * 3
                : prevAwardPage >= 0 ? prevAwardPage % 3 : prevAwardPage - ((prevAwardPage + 1) / 3 - 1) * 3;
        boolean earned;
        awardEarned = earned = gameFlags[shownSlot + 22] != 0;
        if (earned) {
            int top = boxY;
            int centerX = boxX + (boxWidth >> 1);
            switch (shownSlot) {
                case 0:
                    drawLargeSprite(51, centerX, top - 9, 1);
                    break;
                case 1:
                    drawLargeSprite(50, centerX, top - 9, 1);
                    break;
                case 2:
                    drawLargeSprite(50, centerX, top - 9 - 4, 1);
                    drawSprite(68, centerX, top, 33, 0);
                    break;
                default:
                    break;
            }
        }
        int arrowY = boxY + 22;
        // The arrows sway on a sine with a period of 1024 ms. During a page switch they are also
        // pulled inward by up to 18 px and then released.
        int wave = 128 * sineTable[currentTime >> 1 & 0x1ff] >> 19;
        int arrowOffset;
        if (elapsed < 150) {
            arrowOffset = wave - lerpEased(0, 18, elapsed, 150, 0);
        } else {
            arrowOffset = wave - lerpEased(18, 0, elapsed - 150, 150, 0);
        }
        drawSprite(1, arrowOffset + 8, arrowY, 3, 0);
        drawSprite(2, 120 - arrowOffset, arrowY, 3, 0);
        drawSlideMenu();
        drawScrollArrows(textPage > 0 || textScroll > 0, textPage < textPageCount - 1);
        drawSoftkeys(-1, 7);
    }

    /**
     * Unlike showMessage, this also clears queued keys so the notice cannot be skipped by a
     * buffered press. Both do nothing while a message is already open.
     */
    private static void showNotice(String text) {
        if (!messageOpen) {
            messageOpen = true;
            messageOpenTime = currentTime;
            int textWidth = 85;
            int measured = measureText(32769, strings[55]);
            if (85 > measured) {
                textWidth = measured;
            }
            setupTextLayout(32769, text, 64 - (textWidth >> 1), 22, textWidth, 85, 0, 1, 12, true);
            setScrollMode(-1, true);
            resetKeys();
        }
    }

    private static void showMessage(String text, int duration) {
        if (!messageOpen) {
            messageOpen = true;
            messageOpenTime = currentTime;
            int textWidth = 85;
            int measured = measureText(32769, strings[55]);
            if (85 > measured) {
                textWidth = measured;
            }
            setupTextLayout(32769, text, 64 - (textWidth >> 1), 21, textWidth, 86, 0, 1, 12, true);
            setScrollMode(-1, true);
        }
    }

    private static void drawMessage() {
        int elapsed = currentTime - messageOpenTime;
        int panelWidth = 116;
        int neededWidth = measureText(32769, new StringBuffer().append(strings[55]).append("   ").toString()) + 6;
        if (116 > neededWidth) {
            panelWidth = neededWidth;
        }
        drawTextBox(elapsed, panelWidth);
        drawScrollArrows(textPage > 0 || textScroll > 0, textPage < textPageCount - 1);
    }

    // Closes the open message once it has been shown long enough.
    private static void handleMessageKey(int keys) {
        // The 750 ms guard stops a key still held from an earlier screen from closing the message
        // at once.
        if (isKeyInMask(keys, 262168) && messageOpen && currentTime - messageOpenTime > 750) {
            messageOpen = false;
            helpShown = false;
            resetKeys();
            setScrollMode(0, true);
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
                drawSprite(96, tileX, tileY, 20, 0);
            }
        }
        graphics.setColor(16777215);
        // textScroll is kept in 1/1024 units, and the shift turns it into whole scroll units.
        drawTextBlock(textFont, textX, textY, textScroll >> 10);
        // The clip is restored to the full 128x128 screen before the border is drawn, so the
        // border is not cut off by the opening box.
        setClip(0, 0, 128, 128);
        drawFrameBorder(left, top, left + openWidth, top + openHeight);
    }

    private static void setSlotState(int slot, int state) {
        if (slotStates[slot].type != state) {
            slotStates[slot].prevType = slotStates[slot].type;
            slotStates[slot].type = state;
            slotStates[slot].enterTime = currentTime;
            // Centre x of the slot icon. Slots start at x=27 and are 15 px apart, with a 7 px
            // half-width.
            int slotX = 27 + slot * 15 + 7;
            if (state == 5) {
                spawnParticles(2, slotX, 21);
            }
            if (state == 6) {
                int leaving = 0;
                for (int idx = 0; idx < actorCount; idx++) {
                    if (actors[idx].state == 4) {
                        leaving++;
                    }
                }
                // The leaving sound plays only when exactly one actor is in state 4, so several
                // leaving at once do not stack it.
                if (leaving == 1) {
                    int delay = 175;
                    int sound = 28;
                    playSoundDelayed(28, 175, false, 128);
                }
                spawnParticlesDelayed(14, slotX, 13, 100, 1, 175);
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

    private static void updateMenuSprites() {
        for (int slot = 0; slot < 5; slot++) {
            // The state is read before this loop may change it, so the wobble below reacts to the
            // state from the start of this frame.
            int state = slotStates[slot].type;
            int actorState = actors[slot].state;
            int elapsed = currentTime - slotStates[slot].enterTime;
            if (actorCount > slot && state == 0) {
                setSlotState(slot, 1);
            }
            if (slot < actorCount || slotMode != 2 && slotMode != 0 && slotMode != 4) {
                if (state == 4 && elapsed > 1000) {
                    setSlotState(slot, 5);
                    // Returning here skips the remaining slots for this frame. They are updated
                    // again on the next frame.
                    return;
                }
                if (actorState != 4 && slotMode != 5) {
                    if (actorState == 6 && state != 5) {
                        setSlotState(slot, 4);
                    } else if (actorState != 6 && actors[slot].waitTicks * 50 > 2100) {
                        setSlotState(slot, 3);
                    } else if (actorState != 6 && actors[slot].waitTicks * 50 > 500) {
                        setSlotState(slot, 7);
                    } else if (actorState != 6) {
                        if (!actors[slot].active) {
                            setSlotState(slot, 1);
                        } else {
                            setSlotState(slot, 2);
                        }
                    }
                } else {
                    setSlotState(slot, 6);
                }
                if (slotStates[slot].prevType == 0) {
                    // A slot that has just appeared drops in from 14 px above over 300 ms.
                    slotStates[slot].wobbleY = lerpEased(-14, 0, elapsed, 300, 2);
                } else if (state == 4) {
                    // Type 4 shakes by a random offset of -2..1 px on each axis every update.
                    slotStates[slot].wobbleX = nextAbsRandom() % 4 - 2;
                    slotStates[slot].wobbleY = nextAbsRandom() % 4 - 2;
                } else {
                    SlotState slotState = slotStates[slot];
                    slotStates[slot].wobbleY = 0;
                    slotState.wobbleX = 0;
                }
            }
        }
    }

    private static void drawMenuSprites() {
        if (!slotsHidden && (overlayClosing || !overlayActive)) {
            if (slotMode == 0) {
                return;
            }
            // Once slots are hidden, drawing stops 500 ms after the slide start: 300 ms, then the
            // 200 ms slide-out.
            if (!slotsShowing && currentTime - slotSlideStart - 300 > 200) {
                return;
            }
            int slotX = 27;
            for (int slot = 0; slot < 5; slot++) {
                int state = slotStates[slot].type;
                int prevState = slotStates[slot].prevType;
                int elapsed = currentTime - slotStates[slot].enterTime;
                // Each slot slides 75 ms after the one before, so they enter one after another.
                int slideTime = currentTime - slotSlideStart - slot * 75;
                int unusedOffset = 0;
                int slideY;
                if (slotsShowing) {
                    slideY = lerpEased(-7, 9, slideTime, 200, 2);
                } else {
                    slideY = lerpEased(-7, 9, 200 - slideTime, 200, 2);
                }
                if (state != 0) {
                    if (state != 6 && prevState != 0 && state != 5) {
                        drawSprite(iconForType(state), slotX + slotStates[slot].wobbleX + 7, slotStates[slot].wobbleY + slideY + 7, 33, 0);
                    } else {
                        int iconY = slideY + 7 - ((elapsed < 400 ? (400 - elapsed) * sineTable[elapsed * 512 >> 8 & 0x1ff] : 0) >> 18);
                        if (prevState == 0) {
                            iconY = slideY + 7;
                        }
                        if (slotMode == 5) {
                            int sequenceTime;
                            // In mode 5 the icons bounce in sequence, 100 ms apart, driven by
                            // slotClock instead of currentTime.
                            iconY = (sequenceTime = slotClock - slotSequenceStart - slot * 100) > 0
                                    ? slideY + 7 - ((sequenceTime < 400 ? (400 - sequenceTime) * sineTable[sequenceTime * 350 >> 8 & 0x1ff] : 0) >> 18) : slideY + 7;
                        }
                        drawSprite(iconForType(state), slotX + slotStates[slot].wobbleX + 7, slotStates[slot].wobbleY + iconY, 33, 0);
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
            // A cell counts as cleared once its reward reaches rewardMax.
            if (campaignCells[idx].reward >= campaignCells[idx].rewardMax) {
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
            if (campaignCells[idx].reward >= campaignCells[idx].rewardMax) {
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
}
