import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  private static int[] crcTable;
  private static int pngReadPos;
  private static int pngChunkLength;
  private static byte[] plteTag = "PLTE".getBytes();
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] pngBuffer = new byte[4096];
  private static byte[] resourceBuffer = new byte[8506];
  private static int resourceLength;
  private static int resourceOffset;
  private static Image[] images = new Image[1150];
  private static int imageCount = 0;
  private static boolean[] keyDown;
  private static Sound[] soundEffects;
  private static int currentMusicId;
  private static int playingSound = -1;
  private static int soundVolume;
  private static int appState;
  private static int gameTime;
  private static int frameTime;
  private static int frameDelta;
  private static byte[] eventCounts;
  private static boolean vibrationEnabled;
  private static boolean alive = true;
  private static String[] strings = new String[215];
  private static Graphics graphics;
  private static boolean paused = false;
  private static boolean repaintNeeded;
  private static int[] scoreDigits = new int[5];
  private static int effectCount;
  private static int counterTotal;
  private static int actorPhase;
  private static int menuSelection;
  private static int menuScroll;
  private static int menuItemCount;
  private static int menuTimer;
  private static int optionIndex;
  private static int optionCount;
  private static int optionTimer;
  private static short[] animationFrames = new short[80];
  private static int pageCount;
  private static int linkCount;
  private static int textMarginX;
  private static int contentBottom;
  private static int dialogTextHeight;
  private static int labelX;
  private static int labelY;
  private static int dialogIcon;
  private static int pageIndex;
  private static int bonusCount;
  private static boolean bulletActive;
  private static int buildingCol;
  private static int buildingRow;
  private static int buildingLevel;
  private static int lastKey;
  private static boolean hasCheckpoint;
  private static Slot[] slots;
  private static int checkpointX;
  private static int checkpointY;
  private static int checkpointIndex;
  private static int lives;
  private static Projectile[] projectiles;
  private static int mapWidth;
  private static int mapHeight;
  private static int tileWidth;
  private static int tileHeight;
  private static int[] tileIds;
  private static int[] tileTypes;
  private static int gridX;
  private static int gridY;
  private static int traceCellX;
  private static int traceCellY;
  private static int cameraShake;
  private static int scrollX;
  private static int scrollY;
  private static int viewTargetX;
  private static int viewTargetY;
  private static int panStartX;
  private static int panStartY;
  private static int panTargetX;
  private static int panTargetY;
  private static int panStartTime;
  private static boolean panning;
  private static int currentScreen;
  private static int screenSpriteBase;
  private static int scrollTimeAccum;
  private static int scrollMode;
  private static int scrollVelX;
  private static int scrollVelY;
  private static int[] pathPoints;
  private static int pathPointCount;
  private static int pathSegment;
  private static int pathFraction;
  private static int pathStartTime;
  private static int markTime;
  private static int dialogTextX;
  private static boolean levelInfoShown;
  private static int heroColorTimer;
  private static int levelTimer;
  private static int cameraMode;
  private static int dialogStartTime;
  private static boolean gameStarted;
  private static boolean gameCleared;
  private static boolean dialogShown;
  private static boolean bonusShown;
  private static boolean autoComplete;
  private static int flashStartTime;
  private static int hitStartTime;
  private static int clearTimer;
  private static int tutorialIndex;
  private static int score;
  private static int displayedScore;
  private static int scoreChangeTime;
  private static boolean fpsVisible;
  private static boolean inMenu;
  private static boolean gameSaved;
  private static NodeSnapshot[] nodeSnapshots;
  private static EdgeSnapshot[] edgeSnapshots;
  private static int leftBound;
  private static int rightBound;
  private static Node[] nodes;
  private static int goalWaypoint;
  private static int[] layerIdsA;
  private static int[] patternA;
  private static int[] colorTable;
  private static Unit[] units;
  private static int[] patternB;
  private static int[] frameTable;
  private static int[] bodyPalette;
  private static boolean[] blockedFlags;

  private static void drawItem(int tile, int x, int y)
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
      sprite = screenSpriteBase;
    } else if (index == 23) {
      sprite = screenSpriteBase + 1;
    } else {
      if ((index != 51) && (index != 52)) sprite = screenSpriteBase + 2; else
        sprite = screenSpriteBase + 3;
    }
    drawSprite(sprite, x, y, 20, 0);
  }

  /**
   * Walks the tile grid from (fromX, fromY) to (toX, toY) one cell at a time and returns the type
   * of the first solid or slope tile it meets, or 0 if the line stays clear or leaves the map.
   * When resolveHit is true the hit position is written to gridX/gridY; when false, a slope hit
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
      if ((cellX < 0) || (cellY < 0) || (cellX >= mapWidth) || (cellY > mapHeight)) {
        return 0;
      }
      int tileType;
      if (((tileType = getTileType(cellX, cellY)) == 1) || (tileType == 10)) {
        gridX = fromX;
        gridY = fromY;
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
    // The axis-aligned branch subtracts cellY * tileWidth rather than tileHeight, so it only
    // matches the diagonal branch when tiles are square.
    int posY = axisAligned == 0 ? (fromY - cellY * tileHeight) * deltaX >> 10 : fromY - cellY * tileWidth >> 5;
    int endPosX = axisAligned == 0 ? (toX - endCellX * tileWidth) * deltaY >> 10 : toX - endCellX * tileWidth >> 5;
    int endPosY = axisAligned == 0 ? (toY - endCellY * tileHeight) * deltaX >> 10 : toY - endCellY * tileWidth >> 5;
    int spanX = axisAligned == 0 ? cellSizeX * deltaY >> 5 : cellSizeX;
    int spanY = axisAligned == 0 ? cellSizeY * deltaX >> 5 : cellSizeY;

    int steps = 0;
    int reachedEnd = 0;
    while (reachedEnd == 0)
    {
      steps++;
      traceCellX = cellX;
      traceCellY = cellY;
      // Past 100 cells the start point is written to gridX/gridY, but the loop keeps going.
      if (steps > 100)
      {
        gridX = fromX;
        gridY = fromY;
      }
      reachedEnd = (cellX == endCellX) && (cellY == endCellY) ? 1 : 0;
      // This bound allows cellY == mapHeight, which getTileType reports as type 0, so the trace
      // steps through that row as open.
      if ((cellX < 0) || (cellY < 0) || (cellX >= mapWidth) || (cellY > mapHeight)) {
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
            gridX = cellX * tileWidth + (posX << 5);
            gridY = cellY * tileHeight + (posY << 5);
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
            // The axis-aligned branch gives posX << 5 without the cell origin, unlike the
            // full-block hit below.
            gridX = (axisAligned == 0 ? cellX * tileWidth + (posX << 10) / deltaY : posX << 5);
            gridY = (axisAligned == 0 ? cellY * tileHeight + (posY << 10) / deltaX : posY << 5);
          }
          return nextType;
        }
        continue;
      }
      if (resolveHit)
      {
        gridX = (cellX * tileWidth + (axisAligned == 0 ? (posX << 10) / deltaY : posX << 5));
        gridY = (cellY * tileHeight + (axisAligned == 0 ? (posY << 10) / deltaX : posY << 5));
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
    // The "- scrollX + scrollX" pair cancels out. With 16-pixel tiles this gives marginX = 128 and
    // marginY = -128.
    int marginX = 64 * tileWidth / 8 - scrollX + scrollX;
    int marginY = -64 * tileHeight / 8 - scrollY + scrollY;
    int minX = marginX + 0;
    int maxX = tileWidth * mapWidth - marginX;
    int minY = 0 - marginY;
    int maxY = tileHeight * mapHeight + marginY;

    // scroll values are the negated view position, so the test works on -scrollX.
    if (-scrollX <= minX) scrollX = (-minX - 1);
    if (-scrollY <= minY) scrollY = (-minY - 1);
    if (-scrollX > maxX) scrollX = (-maxX);
    if (-scrollY > maxY) scrollY = (-maxY);
    // When the map is narrower than the allowed range on an axis, the view is centred between the
    // two limits.
    if ((-scrollX <= minX) && (-scrollX >= maxX)) scrollX = (-minX - maxX >> 1);
    if ((-scrollY <= minY) && (-scrollY >= maxY)) scrollY = (-maxY - minY >> 1);
    // cameraMode 0 limits the target to the map itself; other modes use the margin bounds above.
    if (cameraMode != 0) {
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
  private static void saveCamera(int targetX, int targetY)
  {
    panStartX = scrollX;
    panStartY = scrollY;
    panTargetX = (-targetX);
    panTargetY = (-targetY);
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
    // cameraMode 8 freezes manual scrolling, but the clamp below still runs.
    if (cameraMode == 8) {
      stepY = stepX = 0;
    }
    viewTargetY += stepY;
    scrollX = (viewTargetX += stepX);
    scrollY = viewTargetY;
    clampViewOffset();
  }

  private static void setScreen2(int screen)
  {
    // Switching to the screen already shown does nothing, so the music is not restarted.
    if (currentScreen == screen) return;
    currentScreen = screen;
    switch (screen) {
    default:
      break;
    case 0:
      playTrack(2);
      screenSpriteBase = 300;
      break;
    case 1:
      playTrack(3);
      screenSpriteBase = 304;
      break;
    case 2:
      playTrack(4);
      screenSpriteBase = 308;
      break;
    case 3:
      playTrack(5);
      screenSpriteBase = 312;
      break;
    case 4:
      playTrack(6);
      screenSpriteBase = 316;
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
    scrollX = -x;
    scrollY = -y;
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
   * it animates the box in, or slides it out after leaving cameraMode 4.
   */
  private static void drawDialog()
  {
    if (!levelInfoShown)
    {
      int textWidth = 80;
      int measured = measureText(32769, strings[55]);
      if (textWidth > measured) textWidth = measured;
      dialogTextX = (64 - (textWidth >> 1));

      // Three levels per row. Each building holds 9 title/description string pairs, starting at
      // strings[116].
      int levelIndex = buildingLevel + buildingRow * 3;

      int stringIndex = buildingCol * 9 + levelIndex << 1;
      String title = strings[(stringIndex + 116)];
      String description = strings[(stringIndex + 117)];
      String text = "\u00134:" + title;

      text = text + "\u00132:";
      if ((title.length() > 0) && (description.length() > 0)) text = text + "\n\u00191:\n";
      setupTextLayout(32769, text + description, dialogTextX, 22, textWidth, 85, 0, 0, 12, true);

      setCursorFocus(-1, true);

      levelInfoShown = true;
    }

    int elapsed = frameTime - dialogStartTime;

    int closing = 0;
    if (cameraMode != 4)
    {
      closing = 1;
      // While closing, the dialog stops drawing one second after dialogStartTime.
      if (elapsed > 1000) {
        return;
      }
      // Counting down turns the closing animation into a reversed opening animation.
      elapsed = 1000 - elapsed;
    }

    int boxWidth = 110;
    int fitWidth = measureText(32769, strings[55]) + 8 + 6;
    if (boxWidth > fitWidth) boxWidth = fitWidth;

    int boxHeight = dialogTextHeight + 8;

    int width = boxWidth;
    int height = boxHeight;
    if (closing == 0)
    {
      width = lerpEased(0, boxWidth, elapsed, 500, 1);
      height = lerpEased(0, boxHeight, elapsed, 500, 1);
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
        drawSprite(96, tileX, tileY, 20, 0);

        tileY += 28;
      }
      tileX += 28;
    }

    if (closing != 0) {
      moveCursor(dialogTextX + slide, contentBottom);
    }
    int left = 64 - (width >> 1);
    int top = 64 - (height >> 1) - 10;
    int fullTop = 64 - (boxHeight >> 1) - 10;
    height += 10;
    drawFrame(left + slide, top, left + width + slide, top + height + 3);
    graphics.setColor(16777215);
    drawLabels(dialogIcon, labelX, labelY, actorPhase >> 10);
    // The clip is reset to the full 128x128 screen before the caption, which sits above the box.
    setClip(0, 0, 128, 128);
    String caption = "" + (buildingLevel + 1 + buildingRow * 3);
    caption = replacePlaceholder(strings[80], caption, 1);

    int captionY = -getFontHeight(3) - 5;
    if (closing != 0) {
      captionY = fullTop - 11;
      elapsed = 1000 - elapsed;
    }
    if (cameraMode != 0)
      drawPageArrows(pageIndex > 0 || actorPhase > 0, pageIndex < pageCount - 1);
    drawTextAligned(3, 64, captionY, 64 + slide * 3 / 4, fullTop - 7 - 3, caption, elapsed - 300 << 1, 17);
  }

  private static void resetDialog()
  {
    levelInfoShown = false;
    dialogTextX = textMarginX;
  }

  private static void saveCameraMark(boolean silent)
  {
    markTime = gameTime;
    if (!silent)
      addEffect(48, 1950, false, 130);
  }

  /**
   * The loop over slots assigns null to the array itself each pass, not to its entries.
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

    frameTable = (layerIdsA = null);

    patternB = (colorTable = null);

    patternA = (bodyPalette = null);
    for (int index = 0; index < 5; index++)
      units[index] = null;
    units = null;

    blockedFlags = null;
    for (int index = 0; index < 5; index++)
      projectiles[index] = null;
    projectiles = null;

    pathPoints = null;
    for (int index = 0; index < 5; index++)
      slots = null;
    slots = null;
  }

  private static int getBonusDelay()
  {
    if (eventCounts[10] > 3) return 0;
    return 600;
  }

  /**
   * The event counters are written before loadSettings, which then runs with these building/level
   * values.
   */
  private static void resetLevel()
  {
    clearEffects();
    resetCounters();
    gameStarted = false;
    levelTimer = 0;
    scrollMode = 0;
    cameraShake = 0;
    eventCounts[26] = (byte)(buildingRow * 3 + buildingLevel + 1);
    eventCounts[25] = (byte)(buildingCol + 1);
    eventCounts[27] = 1;
    loadSettings();
    lastKey = -1;
    gameSaved = false;
    score = 0;
    displayedScore = 0;
    scoreChangeTime = -1000000;
    bonusCount = 0;
    bulletActive = true;
    autoComplete = false;
    nodeSnapshots = null;
    edgeSnapshots = null;
    cameraMode = -1;
    applyState(4);
    inMenu = false;
    fpsVisible = false;
    alive = true;
    gameCleared = false;
    dialogShown = false;
    bonusShown = false;
    clearTimer = 0;
    checkpointX = 0;
    checkpointY = 0;
    checkpointIndex = 0;
    lives = 3;
    setViewMode(0);
    // Start times 400 ms in the past mean no flash or hit effect is showing when the level starts.
    flashStartTime = gameTime - 400;
    hitStartTime = gameTime - 400;
    loadBuilding();
    heroColorTimer = 0;
    loadLevelPart(8); loadLevelPart(9); loadLevelPart(19);
    hasCheckpoint = false;

    // widen the start span to the left and right while the row above stays type 1
    int startColumn = nodes[goalWaypoint].posX / tileWidth;
    int startRow = nodes[goalWaypoint].posY / tileHeight;
    int column = startColumn;
    int lastColumn = startColumn;
    // The scan starts at the goal node's cell. It moves left while the row above is type 1 and the
    // current cell is type 0, except that the start cell itself is always accepted. leftBound is
    // the last column accepted.
    while ((column >= 0) && (startRow > 0) &&
      (tileTypes[(tileIds[((startRow - 1) * mapWidth + column)] & 0xFFFF)] == 1) && (
      (tileTypes[(tileIds[(startRow * mapWidth + column)] & 0xFFFF)] == 0) || (lastColumn == column))) {
      lastColumn = column; column--;
    }

    leftBound = lastColumn;
    startColumn = nodes[goalWaypoint].posX / tileWidth;
    startRow = nodes[goalWaypoint].posY / tileHeight;
    column = startColumn;
    lastColumn = startColumn;
    // Same scan toward the right edge, giving rightBound.
    while ((column < mapWidth) && (startRow > 0) &&
      (tileTypes[(tileIds[((startRow - 1) * mapWidth + column)] & 0xFFFF)] == 1) && (
      (tileTypes[(tileIds[(startRow * mapWidth + column)] & 0xFFFF)] == 0) || (lastColumn == column))) {
      lastColumn = column; column++;
    }
    rightBound = lastColumn;

    countLinks();
    displayedScore = score;
    // A tutorial shows only in the first level of building 0 or 1, until its eventCounts flag is
    // set.
    if ((buildingRow == 0) && (buildingLevel == 0) && (buildingCol == 0) && (eventCounts[20] == 0))
    {
      tutorialIndex = 1;
    }
    else if ((buildingRow == 0) && (buildingLevel == 0) && (buildingCol == 1) && (eventCounts[21] == 0))
    {
      tutorialIndex = 2;
    }
    else tutorialIndex = 0;

    resetKeys();

    setBackdrop(7, 131, 1);
  }
}
