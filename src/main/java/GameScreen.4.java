import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Main canvas and game loop: run() loads the index tables, sound bank and menus, then alternates
 * between menu updates and level updates until thread is set to null.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] workInts;
   private static int workOffset;
   private static int workLength;
   private static byte[] chunkPlte = "PLTE".getBytes();
   private static byte[] chunkTrns = "tRNS".getBytes();
   private static byte[] chunkIend = "IEND".getBytes();
   private static byte[] chunkIdat = "IDAT".getBytes();
   private static boolean pngFlag = false;
   private static byte[] pngBuffer = new byte[4096];
   private static byte[] pngData = new byte[8506];
   private static boolean imageBusy;
   private static int pngLength;
   private static byte[] pngOutput = new byte[8506];
   private static Image[] images = new Image[1150];
   private static int[] imageOffsets = new int[1099];
   private static int imageIndex = 0;
   private static int imageCount = 0;
   private static int loadedCount = 0;
   private static int imageScale = 1;
   private static boolean[] soundBankLoaded;
   private static int currentMusic;
   private static byte[][] musicData;
   private static PlayerListener playerListener = new SoundEventListener();
   private static Player player;
   private static VolumeControl volumeControl;
   private static Sound[] sounds;
   private static int currentSound;
   private static boolean soundInitialized = false;
   private static Font font = Font.getFont(64, 1, 0);
   private static int textHeight;
   private static int pressedKey = -1;
   private static int releasedKey = -1;
   private static int keyState;
   private static int keyRepeat;
   private static int keyHoldTime;
   private static int gameTime;
   private static int scrollUnit;
   private static int frameCount;
   private static int elapsedTime;
   private static int frameDelta;
   private static int startTime;
   private static int[] keyCodes = new int[4];
   private static byte[] options;
   private static byte[] dataBytes;
   private static short[] dataShorts;
   private static int[] dataInts;
   private static boolean initialized;
   private static boolean started;
   private static byte storedSetting;
   private static boolean inputFlag;
   private static DataInputStream dataStream;
   private static long lastTimerCheck = 0L;
   private static String[] texts = new String[215];
   private static boolean[] keyFlags = new boolean[20];
   private static boolean paintRequested;
   private static Graphics graphics;
   private static boolean paintDone;
   private static boolean gameLoaded;
   private static boolean playing;
   private static boolean interrupted;
   public static boolean paused;
   private static boolean needsRepaint;
   private static GameMidlet midlet;
   public static Thread thread;
   private static GameScreen instance;
   private static int lastWakeTime;
   private static Object lock = new Object();
   private static boolean idle;
   private static boolean startGame;
   private static boolean firstRun;
   private static boolean confirmShown;
   private static boolean splashReady;
   private static boolean menuInitialized;
   private static int confirmItem;
   private static String confirmText;
   private static int[] menuStack = new int[5];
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
   private static int textPage;
   private static int textOffset;
   private static int textWidth;
   private static int textTop;
   private static int textLeft;
   private static int softKeyMask;
   private static int savedSoftKeys;
   private static int pendingSoftKeys;
   private static String messageText;
   private static int messageTime;
   private static int pageCount;
   private static int pendingX;
   private static int pendingY;
   private static int pendingWidth;
   private static int pendingHeight;
   private static String pendingText;
   private static boolean pendingWrap;
   private static int textAnchor;
   private static int textColorIndex;
   private static int currentPage;
   private static short[][] layers;
   private static short[] lookupTable;
   private static int missionIndex;
   private static boolean missionActive;
   private static int cursorX;
   private static int cursorY;
   private static int selectedWorld;
   private static int missionRow;
   private static int missionColumn;
   private static String lockedMessage;
   private static int menuOpenTime;
   private static int menuAnimFrame;
   private static int menuTime;
   private static int currentMenu;
   private static int previousMenuId;
   private static boolean menuChanged;
   private static boolean menuDirty;
   private static boolean reopenLevelSelect;
   private static boolean tutorialShown;
   private static boolean menuReady;
   private static int splashStartTime;
   private static boolean levelComplete;
   private static boolean[] unlockFlags;
   private static int creditsIndex;
   private static int creditsOffset;
   private static boolean gameOver;
   private static boolean gameWon;
   private static boolean ownsBuildingBuffer;
   private static BuildingRecord[] buildings;
   private static boolean buildingsLoaded;
   private static byte[] buildingBuffer;
   private static byte[] buildingBytes;
   private static boolean slotsCreated;
   private static TaskSlot[] taskSlots;
   private static GameObject[] gameObjects;
   private static GameEffect[] effects;
   private static int objectCount;
   private static int effectCount;
   private static int[] objectIndices;
   private static int objectCursor;
   private static boolean tutorialActive;
   private static int menuScroll;
   private static int cameraX;
   private static int cameraY;
   private static int drawCameraX;
   private static int drawCameraY;
   private static int scrollSpeedX;
   private static int scrollSpeedY;
   private static int panStartX;
   private static int panStartY;
   private static int panEndX;
   private static int panEndY;
   private static int panStartTime;
   private static boolean panning;
   private static int loadedWorld;
   private static int loadedWorldTheme;
   private static int worldTimer;
   private static boolean exitLevel;
   private static int[] levelTiles;
   private static int bonusCount;
   private static int gameMode;
   private static boolean objectiveReached;
   private static boolean objectiveFailed;
   private static boolean objectiveShown;
   private static int restartCount;
   private static boolean gameInputLocked;

   /**
    * Body of the game thread. Every blocking step re-checks thread for null so that stop() ends
    * the loop within one iteration.
    */
   public final void run() {
      initialized = false;
      paintDone = true;
      softKeyMask = 0;
      setCursor(0, 0);
      textOffset = 0;
      textLeft = 0;
      textTop = 0;
      messageText = null;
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
         startTime = (int) System.currentTimeMillis();
         gameTime = 0;
         elapsedTime = 0;
         frameDelta = 0;
         resetClock();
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
         // options[0] is forced off on every start, and options[3] is moved into storedSetting.
         // Menu command 7 later copies it back and turns options[0] on again.
         options[0] = 0;
         storedSetting = options[3];
         options[3] = 0;
         if (!soundInitialized) {
            player = null;
            currentMusic = -1;
            // There is a single sound bank, tracked by soundBankLoaded[0]. Music has three slots
            // in musicData.
            soundBankLoaded = new boolean[1];
            musicData = new byte[3][];
            // sounds has length zero, so a type 2 entry in the bank would fail its index check.
            // The catch below then leaves the bank marked as not loaded.
            sounds = new Sound[0];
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
                  showLoadProgress(3, res);
                  byte type = dataBytes[res + 775];
                  int size = dataInts[res + 115];
                  switch (type) {
                     case 1:
                        {
                           short slot = dataShorts[res + 865];
                           // A slot that is already filled is not read again. Its bytes are then
                           // left unread, so later entries in the same stream are read from the
                           // wrong position.
                           if (musicData[slot] == null) {
                              musicData[slot] = new byte[size];
                              readBytes(0, size, musicData[slot]);
                           }
                           break;
                        }
                     case 2:
                        {
                           short slot = dataShorts[res + 865];
                           if (sounds[slot] == null) {
                              byte[] data = new byte[size];
                              readBytes(0, size, data);
                              sounds[slot] = new Sound(data, 1);
                           }
                           break;
                        }
                     default:
                        skipBytes((long) size);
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
         missionActive = false;
         slotsCreated = false;
         buildingsLoaded = false;
         menuReady = false;
         // Table 14 must be loaded before setScreen(0) and loadGroup(0), which run next.
         lookupTable = loadTable(14, true);
         bonusCount = 0;
         gameOver = false;
         tutorialActive = false;
         gameWon = false;
         cursorX = 0;
         cursorY = 1;
         scrollSpeedX = 0;
         scrollSpeedY = 0;
         levelComplete = false;
         options[5] = 1;
         loadedWorld = -1;
         setScreen(0);
         initialized = true;
         loadGroup(0);
         started = true;
      }
      gameLoaded = false;
      playing = false;
      interrupted = false;
      needsRepaint = false;
      inputFlag = false;
      paused = false;
      // openMainMenu() takes the firstRun path at this point and shows confirm item 7 before any
      // menu appears.
      openMainMenu();
      clearInput();
      while (thread != null) {
         idle = false;
         while (paused) {
            try {
               Thread.sleep(100L);
            } catch (Exception ex) {}
            if (thread == null) {
               return;
            }
         }
         updateClock();
         // The backlight is refreshed at most once every 3000 time units.
         if (elapsedTime - lastTimerCheck >= 3000L) {
            refreshBacklight();
            lastTimerCheck = elapsedTime;
         }
         processInput();
         if (thread == null) {
            return;
         }
         // Bit 1 of softKeyMask enables paging through text. A page moves by 48 scroll units and
         // is ignored while an animation is running.
         if (softKeyMask != 0 && (softKeyMask & 1) != 0) {
            if (isKeyPressed(131102) && !isAnimating() && (currentPage > 0 || textOffset > 0)) {
               scrollText(-scrollUnit * 48);
            }
            if (isKeyPressed(131104) && !isAnimating() && currentPage < pageCount - 1) {
               scrollText(scrollUnit * 48);
            }
         }
         if (playing) {
            // Leaving a level releases layers, group 7, tiles, objects, level data and effects,
            // then returns to the main menu. The world graphics group stays loaded for the next
            // level.
            if (exitLevel) {
               if (thread == null) {
                  return;
               }
               layers[0] = null;
               unloadGroup(7);
               levelTiles = null;
               releaseObjects();
               releaseLevel();
               releaseEffects();
               resetClock();
               gameLoaded = false;
               playing = false;
               needsRepaint = false;
               openMainMenu();
               clearInput();
            } else {
               needsRepaint = true;
               // While the game is over, or while gameMode is 4, the game logic is frozen, but
               // objects and the camera still update.
               if (!gameOver && gameMode != 4) {
                  updateGame();
               }
               updateObjects();
               if (panning) {
                  // camera pan over 600 time units
                  int panTime = gameTime - panStartTime;
                  // The pan runs from the start position to the end position over 600 time units
                  // and stops once panTime passes 600. For example, panTime 300 gives the
                  // midpoint.
                  cameraX = interpolate(panStartX, panEndX, panTime, 600, 0);
                  cameraY = interpolate(panStartY, panEndY, panTime, 600, 0);
                  drawCameraX = cameraX;
                  drawCameraY = cameraY;
                  if (panTime > 600) {
                     panning = false;
                  }
               }
               updateCamera();
            }
         } else if (!updateMenu()) {
            if (thread == null) {
               return;
            }
            needsRepaint = false;
            playing = true;
            if (!gameLoaded) {
               stopSound(2);
               confirmText = null;
               resetClock();
               gameLoaded = true;
               loadImages(0, 4267);
               loadGroup(7);
               prepareLevel();
               // Only one world group is kept loaded at a time. Groups 2 to 6 belong to worlds 0
               // to 4, and the old group is unloaded before the new world loads.
               if (selectedWorld != loadedWorld) {
                  if (loadedWorld >= 0) {
                     switch (loadedWorld) {
                        case 0:
                           unloadGroup(2);
                           break;
                        case 1:
                           unloadGroup(3);
                           break;
                        case 2:
                           unloadGroup(4);
                           break;
                        case 3:
                           unloadGroup(5);
                           break;
                        case 4:
                           unloadGroup(6);
                           break;
                        default:
                           break;
                     }
                     loadedWorld = -1;
                     loadedWorldTheme = -1;
                  }
                  loadWorld(selectedWorld);
               }
               resetLevel();
               exitLevel = false;
               panning = false;
               scrollSpeedY = 0;
               scrollSpeedX = 0;
               worldTimer = 0;
            } else if (pendingText != null) {
               showText(pendingX, pendingY, pendingText, pendingWidth, pendingHeight, false, pendingWrap);
               softKeyMask = pendingSoftKeys;
            }
            clearInput();
         }
         if (thread == null) {
            return;
         }
         updateSounds();
         if (needsRepaint) {
            instance.repaintScreen();
            // wait until the frame has been painted
            do {
               paintRequested = false;
               try {
                  Thread.yield();
               } catch (Exception ex) {}
            } while (!paintDone || paintRequested);
            needsRepaint = false;
         } else {
            if (thread == null) {
               return;
            }
            try {
               Thread.yield();
            } catch (Exception ex) {}
         }
         // Outside a level, once idle, the loop sleeps on lock for up to 10 seconds. lastWakeTime
         // only changes when the wait is interrupted.
         if (!playing & idle & lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
            synchronized (lock) {
               try {
                  lock.wait(10000L);
               } catch (Exception ex) {
                  lastWakeTime = (int) System.currentTimeMillis();
               }
            }
         }
      }
   }

   /**
    * Clearing thread ends run() at its next check. Options are saved on every stop.
    */
   public static void stop() {
      thread = null;
      stopAllSounds();
      saveOptions();
   }

   private static void leaveGame(boolean stopSound) {
      if (stopSound) {
         stopAllSounds();
      }
      playing = false;
      openMainMenu();
   }

   /**
    * firstRun sends the player to the startup confirmation instead of a menu. While a game is
    * loaded, a pending game menu takes priority over menu 2.
    */
   private static void openMainMenu() {
      if (firstRun) {
         loadGroup(1);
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
         reopenLevelSelect = false;
         previousMenuId = -1;
         currentMenu = -1;
         menuReady = true;
         if (!slotsCreated) {
            slotsCreated = true;
            taskSlots = new TaskSlot[10];
            for (int i = 0; i < 10; i++) {
               taskSlots[i] = new TaskSlot();
               taskSlots[i].id = -1;
               taskSlots[i].count = 0;
               taskSlots[i].value = 0;
            }
         }
         missionActive = false;
         missionIndex = 0;
         selectedWorld = 0;
         menuChanged = false;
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
            objectIndices = new int[80];
            gameObjects = new GameObject[250];
            for (int i = 0; i < 250; i++) {
               gameObjects[i] = new GameObject();
            }
            effects = new GameEffect[30];
            for (int i = 0; i < 30; i++) {
               effects[i] = new GameEffect();
            }
            objectCount = 0;
            effectCount = 0;
            objectCursor = 0;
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
      if (menuChanged) {
         menuChanged = false;
      }
      // Menu 8 ends the level: it stops the music and sets exitLevel, and the loop then tears the
      // level down.
      if (menuStack[menuDepth] == 8 && !gameOver) {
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
         savedSoftKeys = softKeyMask;
         // Items 15 and 23 have their own confirmation texts. Other items build their text from
         // texts[5] and the item's own label.
         if ((confirmText = item == 15 && confirmShown ? texts[25] : item == 23 && confirmShown ? texts[26] : null) == null) {
            confirmText = formatText(texts[5], texts[dataShorts[1028 + ((item << 2) + 3)]], 1);
         }
         layoutText(3, new StringBuffer().append("\u0016").append(confirmText).toString(), 12, headerHeight(), 104,
               127 - lineHeight(3) - headerHeight(), 0, 0, 15, false);
         setSoftKeys(-1, false);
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
            refreshBacklight();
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
         }
         // Command 13 runs the saved item with the confirmation already passed, because
         // confirmShown is still true at that moment. Only after that is the confirmation state
         // cleared.
         if (command == 13) {
            handleMenuAction(confirmItem, 1);
            confirmShown = false;
            setSoftKeys(savedSoftKeys, false);
         }
         if (command == 14) {
            confirmShown = false;
            setSoftKeys(savedSoftKeys, false);
         }
         if (command == 7) {
            // Restores the volume saved at startup and falls back to 48 when it was 0, then turns
            // sound on.
            options[3] = storedSetting;
            if (options[3] == 0) {
               options[3] = 48;
            }
            options[0] = 1;
            setVolume(options[3]);
         }
      }
      if (type == 3 && action == 1 && confirmAction(item)) {
         int command = item;
         clearInput();
         if (gameLoaded) {
            int unused = 0;
            gameInputLocked = false;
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
            releaseLevel();
            releaseObjects();
            releaseEffects();
            prepareLevel();
            saveProgress();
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
               unlockFlags = null;
            }
            leaveLevel();
            objectiveReached = false;
            objectiveFailed = false;
            objectiveShown = false;
            restartCount = 0;
            resetObjectives();
            restartLevel(0);
            resetLevel();
            previousMenuId = -1;
            startGame = true;
         }
         if (command == 22 || command == 21) {
            if (menuStack[menuDepth] == 9) {
               unlockFlags = null;
            }
            leaveLevel();
            if (gameMode == 0) {
               saveProgress();
            }
            // Clearing options[27] stops the next menu setup from resuming this mission.
            options[27] = 0;
            saveOptions();
            reopenLevelSelect = true;
            exitLevel = true;
            startGame = true;
         }
         // world selection
         if (command >= 34 && command <= 38) {
            // Commands 34 to 38 select worlds 0 to 4. A locked world 4 shows texts[34]; any other
            // locked world shows texts[33].
            if (!isWorldUnlocked(command - 34)) {
               if (command == 38) {
                  lockedMessage = texts[34];
                  pushMenu(6);
               } else {
                  lockedMessage = texts[33];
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
            if (buildingsLoaded) {
               int index = 0;
               for (int world = 0; world < 5; world++) {
                  for (int row = 0; row < 3; row++) {
                     for (int column = 0; column < 3; column++) {
                        storeBuilding(world, row, column, buildings[index++], world == 4 && row == 2 && column == 2);
                     }
                  }
               }
               buildingsLoaded = false;
               for (int i = 0; i < 45; i++) {
                  buildings[i] = null;
               }
               buildings = null;
               if (ownsBuildingBuffer) {
                  buildingBuffer = null;
                  ownsBuildingBuffer = false;
               }
               buildingBytes = null;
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
      setSoftKeys(0, false);
      int rowHeight = lineHeight(3);
      if (menuType == 5) {
         rowHeight = itemHeight();
      }
      // The number of visible rows is the space below the header and above the soft key line,
      // divided by the row height. Menus of type 5 use itemHeight() rows.
      visibleItems = (127 - lineHeight(3) - headerHeight()) / rowHeight;
      while (scrollOffset > selectedItem) {
         scrollOffset--;
      }
      while (scrollOffset + visibleItems <= selectedItem) {
         scrollOffset++;
      }
      if (menuType == 5) {
         visibleItems = (127 - lineHeight(3) - headerHeight()) / itemHeight();
      } else {
         visibleItems = (127 - lineHeight(3) - headerHeight()) / lineHeight(3);
      }
      if (menuType != 0 && menuType != 5) {
         // text pages
         if (menuType == 1 || menuType == 4) {
            String text = "";
            short source = dataShorts[921 + (menuBase + 2)];
            short textId = dataShorts[921 + (menuBase + 3)];
            switch (source) {
               case 1:
                  text = texts[textId];
                  if (menuId == 3) {
                     text = new StringBuffer().append(text).append("\n\n").append(texts[209]).toString();
                  }
                  break;
               case 3:
                  // A textId below 256 with source 3 shows the message set by the world-lock
                  // check.
                  if (textId < 256) {
                     text = lockedMessage;
                  }
                  break;
               default:
                  break;
            }
            layoutText(3, text, 12, headerHeight(), 104, 127 - lineHeight(3) - headerHeight(), 0, 0, 15, false);
            setSoftKeys(-1, false);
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
      if (menuId == 0 && reopenLevelSelect) {
         pushMenu(13);
         pushMenu(14);
         reopenLevelSelect = false;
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
               showBackground(true);
            } else {
               showBackground(false);
            }
            if (menuId == 8) {
               showMessage(texts[70]);
            }
            menuTime = menuOpenTime = gameTime;
            menuAnimFrame = -1;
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
                  creditsIndex = -1;
                  startCredits(0);
                  creditsOffset -= 150;
                  break;
               default:
                  break;
            }
            if (!tutorialShown && menuId == 14) {
               tutorialShown = true;
               showHint(19, 1, true, 131);
            }
            menuDirty = true;
            previousMenuId = currentMenu;
            currentMenu = menuId;
         }
      }
      layoutMenu();
   }
}
