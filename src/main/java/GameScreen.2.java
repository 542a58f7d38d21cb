import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] paletteColors;
   private static int pngWidth;
   private static int pngHeight;
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();
   private static short[][] shortTables;
   private static boolean pngReady = false;
   private static byte[] chunkBuffer = new byte[4096];
   private static byte[] imageBuffer = new byte[8506];
   private static int imageBufferLength;
   private static byte[] imageBufferBackup = new byte[8506];
   private static Image[] images = new Image[1150];
   private static int imageCount = 0;
   private static int loadedImageCount = 0;
   private static int currentState;
   private static Font smallBoldFont = Font.getFont(64, 1, 8);
   private static Font mediumBoldFont = Font.getFont(64, 1, 0);
   private static Font largePlainFont = Font.getFont(64, 0, 16);
   private static Font systemSmallFont = Font.getFont(0, 0, 8);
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
   private static byte[] fontMetrics;
   private static short[] indexTable;
   private static int[] textOffsets;
   private static boolean loadingActive;
   private static boolean loadingDone;
   private static boolean pauseOnHide = true;
   private static DataInputStream resourceStream;
   private static boolean lightsEnabled = true;
   private static long accumulatedTime = 0L;
   private static String[] texts = new String[215];
   private static int[] keyCodes = new int[20];
   private static boolean[] keyStates = new boolean[80];
   private static boolean[] keyPressedFlags = new boolean[20];
   private static int keyQueueLength = 0;
   private static boolean keyEventPending;
   private static Graphics graphics;
   private static boolean gameRunning;
   public static boolean paused;
   private static boolean repaintNeeded;
   private static GameScreen instance;
   private static int lastKeyTime;
   private static Object keyLock = new Object();
   private static boolean autoKeyEnabled;
   private static boolean autoKeySuppressed;
   private static int loadingFrameTime;
   private static int loadingFrame;
   private static boolean keepTextColor;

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
         target.setFont(fontFor(fontId));
      }

      int color = graphics.getColor();
      // Shadow and outline passes use outlineColor; the caller's color is restored before the main
      // pass so the text sits on top.
      graphics.setColor(outlineColor);
      if ((style & 0x200) != 0) {
         if ((style & 0x7f) >= 3) {
            drawBitmapText(style & 0x7f, text, x - 1, y + 1);
         } else {
            graphics.drawString(text, x - 1, y + 1, anchor);
         }
      }

      if ((style & 0x400) != 0) {
         if ((style & 0x7f) >= 3) {
            drawBitmapText(style & 0x7f, text, x - 1, y);
         } else {
            graphics.drawString(text, x - 1, y, anchor);
         }

         if ((style & 0x7f) >= 3) {
            drawBitmapText(style & 0x7f, text, x, y - 1);
         } else {
            graphics.drawString(text, x, y - 1, anchor);
         }

         if ((style & 0x7f) >= 3) {
            drawBitmapText(style & 0x7f, text, x + 1, y);
         } else {
            graphics.drawString(text, x + 1, y, anchor);
         }

         if ((style & 0x7f) >= 3) {
            drawBitmapText(style & 0x7f, text, x, y + 1);
         } else {
            graphics.drawString(text, x, y + 1, anchor);
         }
      }

      graphics.setColor(color);
      if ((style & 0x7f) >= 3) {
         drawBitmapText(style & 0x7f, text, x, y);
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
            int glyph = glyphIndex(fontId, text.charAt(index));
            // Glyph widths for each bitmap font start at the offset stored in indexTable from
            // entry 49 onward, one entry per font id starting at 3.
            width += fontMetrics[indexTable[49 + (fontId - 3)] + glyph];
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
         return textHeight(1024);
      }

      int fontId;
      if ((fontId = style & 0x7f) >= 3) {
         // Bitmap font heights are stored one byte per font from offset 774 in fontMetrics.
         return fontMetrics[774 + (fontId - 3)];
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

      accumulatedTime = 0L;
      blinkOn = true;
      lastBlinkTime = 0;
   }

   // Advances the smoothed game clock from the last four frame times.
   private static void replaceDisplay() {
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

   private static void updateFrame(int phase, int progress) {
      if (!loadingActive) {
         return;
      }

      replaceDisplay();
      // During loading the screen is redrawn at most every 400 ms of game time, cycling the
      // loading frame through 1, 2 and 3.
      if (gameTime > loadingFrameTime + 400) {
         repaintScreen();
         loadingFrameTime = gameTime;
         if (++loadingFrame > 3) {
            loadingFrame = 1;
         }
      }
   }

   private static void startChapterMenu() {
      loadingDone = true;
      repaintScreen();
   }

   public final void hideNotify() {
      if (autoKeyEnabled && !autoKeySuppressed) {
         // When auto key is on, a visibility change posts the key whose code is indexTable[34]
         // minus 20, which keyPressed shifts back to indexTable[34].
         instance.keyPressed(indexTable[34] - 20);
      }

      pauseSound();
      // Sound is paused on every hide; the game itself is paused only when pauseOnHide is set.
      if (!pauseOnHide) {
         return;
      }

      if (gameRunning) {
         pauseGame(true);
      }

      paused = true;
   }

   public final void showNotify() {
      // Keys held while hidden would never see a release, so queued events and key states are
      // cleared on return.
      resetKeys();
      repaintNeeded = true;
      if (autoKeyEnabled && !autoKeySuppressed) {
         instance.keyPressed(indexTable[34] - 20);
      }

      paused = false;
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

   private static void setRecordStoreOptions() {
      if (resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception ignored) {
         }

         resourceStream = null;
      }
   }

   private static void setupResources(String name, long offset) {
      try {
         updateFrame(4, (int)offset);
         setRecordStoreOptions();
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).toString()));

         // skip may return fewer bytes than asked, so it is repeated until the whole offset is
         // consumed.
         while(offset > 0L) {
            offset -= stream.skip(offset);
         }

         resourceStream = stream;
      } catch (Exception ignored) {
      }
   }

   private static void loadResources(int offset, int length, byte[] buffer) throws IOException {
      int read;
      // read may return fewer bytes than requested, so reading loops until length bytes are in.
      for(; length > 0; length -= read) {
         read = resourceStream.read(buffer, offset, length);
         offset += read;
      }
   }

   private static void blankScreen(long count) throws IOException {
      for(; count > 0L; count -= resourceStream.skip(count)) {
      }
   }

   private static byte[] readBlock(int fileIndex, int offset, int length, byte[] unused) {
      byte[] block = new byte[length];

      try {
         // Resource files are named "b" followed by the file index; on a read error the returned
         // block keeps zeros for the bytes not read.
         setupResources((new StringBuffer()).append("b").append(fileIndex).toString(), (long)offset);
         loadResources(0, length, block);
         setRecordStoreOptions();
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
      // Text groups are ranges in texts bounded by consecutive indexTable entries from 315, so
      // group g covers entries indexTable[315+g] up to but not including indexTable[316+g].
      for(int index = indexTable[group + 315]; index < indexTable[315 + (group + 1)]; ++index) {
         texts[index] = null;
      }
   }

   private static void loadTexts(int group) {
      // A group counts as loaded when its first string is set; a load that fails partway leaves it
      // looking loaded only if the first string was read.
      if (texts[indexTable[group + 315]] != null) {
         return;
      }

      try {
         setupResources("l", (long)textOffsets[group]);

         for(int index = indexTable[group + 315]; index < indexTable[315 + (group + 1)]; ++index) {
            texts[index] = resourceStream.readUTF();
         }

         setRecordStoreOptions();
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
}
