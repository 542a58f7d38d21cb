import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] pixelBuffer;
   private static int crc;
   private static int bufferLength;
   private static byte[] iendChunk = "IEND".getBytes();
   private static byte[] idatChunk = "IDAT".getBytes();
   private static byte[] inflateBuffer = new byte[4096];
   private static byte[] bufferA = new byte[8506];
   private static int animFrame2;
   private static byte[] bufferB = new byte[8506];
   private static int randomSeed;
   private static int animFrame3 = 0;
   private static int currentMusic;
   private static int currentMusicId;
   private static int chapter;
   private static int cachedFrameId = -1;
   private static Graphics cachedGraphics = null;
   private static int clipHeight;
   private static int screenHeight;
   private static int frameTime2;
   private static boolean loaded;
   private static int mapCellWidth;
   private static int averageDelta;
   private static int bonusCount;
   private static byte[] eventCounts;
   private static boolean distanceSquared;
   private static boolean running = true;
   private static boolean[] actorAlive = new boolean[80];
   private static Graphics graphics;
   private static int actorY;
   private static int actorX;
   private static int actorGroup;
   private static String statusText;
   private static short[] isLinked = new short[150];
   private static short[] pathCosts = new short[150];
   private static int levelIndex2;
   private static int pageCount;
   private static int cursorX;
   private static int cursorY;
   private static int selectedUnit;
   private static int animTimer;
   private static int gameMode;
   private static int gameSubState;
   private static int flagAn;
   private static int animTick;
   private static int cameraPos;
   private static int bestScore;
   private static short[] sineTable;
   private static int buildingCol;
   private static String statusText2;
   private static byte[] cachedBytesA;
   private static int mapWidth;
   private static int mapHeight;
   private static int tileWidth;
   private static int tileHeight;
   private static int[] tileIds;
   private static int[] cacheRects;
   private static int cacheRectCount;
   private static int gridY;
   private static int gridSize;
   private static int offsetX;
   private static int offsetY;
   private static int viewTargetX;
   private static int viewTargetY;
   private static int cameraMode;
   private static int gameMinutes;
   private static boolean buildPending;
   private static int cameraCenterX;
   private static int cameraCenterY;
   private static int camX;
   private static int camY;
   private static int nearestIdx;
   private static int secondIdx;
   private static int bestIndex;
   private static int curState;
   private static int prevState;
   private static int cameraMinX;
   private static int cameraMinY;
   private static int endState;
   private static int bestScore3;
   private static int frameRemain;
   private static int bestTime;
   private static boolean inMenu;
   private static int currentState;
   private static int cutsceneType;
   private static int modeStartTime;
   private static boolean endTurnFlag;
   private static Waypoint[] nodes;
   private static Edge[] edges;
   private static short[] adjacency;
   private static int activeUnitIndex;
   private static int goalWaypoint;
   private static int nodeCount;
   private static int edgeCount;
   private static int delayTotal;

   private static void steerMoveTarget() {
      int targetX = cameraCenterX;
      int targetY = cameraCenterY;
      curState = nearestIdx;
      prevState = secondIdx;
      camX = targetX;
      camY = targetY;
      chooseTarget(targetX, targetY);
      if(nearestIdx >= 0 && secondIdx >= 0) {
         int linkIdx = findLinkIndex(nearestIdx, secondIdx);
         endState = nearestIdx >= 0 && secondIdx >= 0 && linkIdx >= 0 ? 0 : 1;
         if(bestIndex >= 0 && edgeCost(bestIndex, targetX, targetY) < 400 && endState != 1) {
            nearestIdx = edges[bestIndex].from;
            secondIdx = edges[bestIndex].to;
            endState = 2;
         }

         boolean insideTriangle = false;
         if(endState == 0) {
            int first = nearestIdx;
            int second = secondIdx;
            int firstLink = findLinkIndex(first, second);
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
                     int px = camX - nodes[first].x >> 5;
                     int py = camY - nodes[first].y >> 5;
                     int side1 = edgeX1 * px + edgeY1 * py;
                     int side2 = edgeX2 * px + edgeY2 * py;
                     boolean inside;
                     // The third edge is only tested when the first two agree, so a target off
                     // either of them is ruled out without the extra multiply. Zero on any side
                     // counts as outside.
                     if(side1 > 0 && side2 > 0 || side1 < 0 && side2 < 0) {
                        int side3 = edgeX3 * (camX - nodes[second].x >> 5) + edgeY3 * (camY - nodes[second].y >> 5);
                        inside = side1 > 0 && side2 > 0 && side3 > 0 || side1 < 0 && side2 < 0 && side3 < 0;
                     } else {
                        inside = false;
                     }

                     if(inside) {
                        int secondLink = findLinkIndex(second, third);
                        int thirdLink = findLinkIndex(first, third);
                        insideTriangle = true;
                        endState = 3;
                        int dist;
                        // Of the triangle's edges that have no link yet, keep the shortest one.
                        // Distances are compared across every candidate triangle through bestDist,
                        // and any unlinked edge turns the result into state 1.
                        if(firstLink < 0 && (dist = squaredDistance(first, second)) < bestDist) {
                           nearestIdx = first;
                           secondIdx = second;
                           endState = 1;
                           bestDist = dist;
                        }

                        if(secondLink < 0 && (dist = squaredDistance(second, third)) < bestDist) {
                           nearestIdx = second;
                           secondIdx = third;
                           endState = 1;
                           bestDist = dist;
                        }

                        if(thirdLink < 0 && (dist = squaredDistance(first, third)) < bestDist) {
                           nearestIdx = first;
                           secondIdx = third;
                           endState = 1;
                           bestDist = dist;
                        }
                     }
                  }
               }
            }
         }

         if(nearestIdx >= 0 && secondIdx >= 0) {
            if(endState == 1) {
               int dx = nodes[nearestIdx].x - nodes[secondIdx].x >> 10;
               int dy = nodes[nearestIdx].y - nodes[secondIdx].y >> 10;
               int hit = traceTileLine(nodes[nearestIdx].x, nodes[nearestIdx].y, nodes[secondIdx].x, nodes[secondIdx].y, false);
               // dx and dy are in units of 1024, so 19200 limits a new link to about 138 units.
               // The same limit is used in the fallback pair search below.
               boolean tooFar = dx * dx + dy * dy > 19200;
               // A candidate link that is too long, or whose tile trace returns 1 or 10, is
               // dropped. The fallback is the nearest existing edge, then the closest unblocked
               // pair of nodes.
               if(tooFar || hit == 1 || hit == 10) {
                  if((bestIndex = findNearestEdge(targetX, targetY)) >= 0) {
                     nearestIdx = edges[bestIndex].from;
                     secondIdx = edges[bestIndex].to;
                     endState = 0;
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
                                    // cameraCenter. The view offsets are stored negated, so they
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
                        nearestIdx = pairA;
                        secondIdx = pairB;
                        endState = 0;
                     } else {
                        // If no pair qualifies, both indices are cleared and state 3 is set, which
                        // takes the final switch to view mode 3.
                        secondIdx = -1;
                        nearestIdx = -1;
                        endState = 3;
                     }
                  }
               }
            }

            if(insideTriangle && endState == 0) {
               endState = 2;
            }

            // Both ends having flag 1 means the segment is treated as an existing connection, so
            // state 1 falls back to state 0.
            if(endState == 1 && nearestIdx >= 0 && secondIdx >= 0 && (nodes[nearestIdx].flags & 1) != 0 && (nodes[secondIdx].flags & 1) != 0) {
               endState = 0;
            }

            if(endState == 0) {
               // Order matters here. The snap moves the camera outside the 96-unit angular wedge,
               // the clamp then keeps it within 80 units of the midpoint, and avoidBlockers may
               // move it again. That move can break the distance limit, so the clamp is run a
               // second time.
               snapToSegment();
               limitTargetDistance();
               avoidBlockers();
               limitTargetDistance();
               // Landing within cost 4 of an existing edge makes the placement redundant.
               if((bestIndex = findNearestEdge(camX, camY)) > -1 && edgeCost(bestIndex, camX, camY) <= 4) {
                  endState = 3;
               }

               if(nearestIdx >= 0 && secondIdx >= 0) {
                  int ccx = nodes[nearestIdx].x - camX >> 5;
                  int ccy = nodes[nearestIdx].y - camY >> 5;
                  int dcross = ccx * (nodes[secondIdx].y - camY >> 5) + ccy * (camX - nodes[secondIdx].x >> 5);
                  int absCross = dcross < 0 ? -dcross : dcross;

                  // target lies close to the line through both nodes
                  if(absCross < 4500) {
                     if((nodes[nearestIdx].flags & 1) != 0 && (nodes[secondIdx].flags & 1) != 0) {
                        endState = 3;
                     } else if(!findPath(nearestIdx, secondIdx)) {
                        endState = 1;
                     } else {
                        endState = 2;
                     }
                  }
               }
            }

            // findLinkIndex is assumed to be non-negative in state 2. Every path that sets state 2
            // has either an existing edge or a successful findPath.
            if(endState == 2 && (edges[findLinkIndex(nearestIdx, secondIdx)].flags & 2) != 0) {
               endState = 3;
            }

            if(endState == 1 && areLinked(nearestIdx, secondIdx)) {
               endState = 3;
            }
         }
      } else {
         secondIdx = -1;
         nearestIdx = -1;
      }

      // The 30720 offset, which is 30 units of 1024, places the trigger zone above the active
      // unit's node. A squared distance under 2500 means the target is within 50 units.
      int sc = -viewTargetX - nodes[activeUnitIndex].x >> 10;
      int sr = -viewTargetY - (nodes[activeUnitIndex].y + 30720) >> 10;
      if(sc * sc + sr * sr < 2500 && !buildPending) {
         setViewMode(4);
         setCutsceneType(2);
         bestIndex = -1;
         secondIdx = -1;
         nearestIdx = -1;
         camX = -viewTargetX;
         camY = -viewTargetY;
         endState = 3;
         return;
      }

      setCutsceneType(0);
      // The budget test comes before the per-state switch. State 1 needs bestScore3 below
      // delayTotal, and state 0 needs one step of headroom on top of that.
      if(bestScore3 >= delayTotal && endState == 1 || bestScore3 + 1 >= delayTotal && endState == 0) {
         setViewMode(2);
         return;
      }

      switch(endState) {
      case 0:
      case 1:
         setViewMode(0);
         return;
      case 2:
         setViewMode(1);
         return;
      default:
         setViewMode(3);
         return;
      }
   }

   private static void limitTargetDistance() {
      int maxDist = 80;
      // The midpoint of the two nodes is the centre of the clamp.
      int adjX = nodes[nearestIdx].x + nodes[secondIdx].x >> 1;
      int adjY = nodes[nearestIdx].y + nodes[secondIdx].y >> 1;
      int dx = camX - adjX >> 10;
      int dy = camY - adjY >> 10;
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
         camX = adjX + dx * scale;
         camY = adjY + dy * scale;
      }

   }

   private static void snapToSegment() {
      int dx2 = nodes[nearestIdx].x - nodes[secondIdx].x;
      int dy2 = nodes[nearestIdx].y - nodes[secondIdx].y;
      int px = camX - nodes[nearestIdx].x >> 10;
      int py = camY - nodes[nearestIdx].y >> 10;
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
      camX = nodes[nearestIdx].x + (sx * dist >> 4);
      camY = nodes[nearestIdx].y - (cy * dist >> 4);

      // If the first node's wedge did not move the point, the wedge around the second node is
      // tried, with the direction reversed.
      if(!outward) {
         px = camX - nodes[secondIdx].x >> 10;
         py = camY - nodes[secondIdx].y >> 10;
         dist2 = px * px + py * py;
         orig = computeAngle(px, py);
         mapped = adjustAngle(orig, 96, -dx2, -dy2);
         sx = sineTable[mapped];
         cy = sineTable[mapped + 128 & 511];
         dist = isqrtFixed(dist2);
         camX = nodes[secondIdx].x + (sx * dist >> 4);
         camY = nodes[secondIdx].y - (cy * dist >> 4);
      }

   }

   private static void avoidBlockers() {
      if(nearestIdx >= 0 && secondIdx >= 0) {
         Waypoint wp1 = nodes[nearestIdx];
         Waypoint wp2 = nodes[secondIdx];
         int sx = wp1.x + wp2.x >> 1;
         int sy = wp1.y + wp2.y >> 1;
         int hit = traceTileLine(sx, sy, camX, camY, true);
         // On a blocking hit from the midpoint, the camera moves to the hit cell that
         // traceTileLine left in gridY and gridSize. It then steps one unit back toward the
         // midpoint so it does not sit inside the blocker.
         if(hit == 1 || hit == 10 || hit == 5 || hit == 3 || hit == 2 || hit == 4) {
            camX = gridY;
            camY = gridSize;
            int dx = camX - sx;
            int dy = camY - sy;
            if(dx > 0) {
               --camX;
            }

            if(dy > 0) {
               --camY;
            }

            if(dx < 0) {
               ++camX;
            }

            if(dy < 0) {
               ++camY;
            }
         }

      }
   }

   private static void drawCursor() {
      if(cameraMode != 0)
         return;

      int since = frameTime2 - bestTime;
      int fa = 481;
      // A score change within the last 200 ms overrides the state icon. A rise shows sprite 484
      // and a drop shows 482.
      boolean fuzzAlert = frameRemain > bestScore3 && since < 200;
      boolean fuzzReassurance = frameRemain < bestScore3 && since < 200;
      if(fuzzAlert)
         fa = 484;
      else {
         if(fuzzReassurance)
            fa = 482;
         else {
            if(endState == 2)
               fa = 483;
         }
      }

      // The world is scaled to the 128-pixel screen as 8 pixels per tile, centred at pixel 64.
      // Screen Y is flipped relative to world Y.
      drawSprite(fa,
              (((offsetX - viewTargetX) << 3) / tileWidth) + 64,
              ((-(offsetY - viewTargetY)) << 3) / tileHeight + 64,
              3, eventCounts[12] == 2?4:0);
   }

   private static void drawScene() {
      if(inMenu) {
         switch(currentState) {
         case 11:
            drawDialogScreen();
            return;
         case 9:
         case 10:
            tick();
            return;
         default:
            break;
         }
      }

      // background gradient for the current level theme
      switch(buildingCol) {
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
            int elapsedMs = frameTime2 - edges[i].hitTime;
            if(elapsedMs <= 300) {
               Waypoint from = nodes[edges[i].from];
               Waypoint to = nodes[edges[i].to];
               int dx = to.x - from.x;
               int dy = to.y - from.y;
               // effectProgress runs from 0 to 1024 over the 300 ms. The sine is multiplied by a
               // linearly falling envelope, so the wobble fades out.
               int effectProgress = (elapsedMs << 10) / 300;
               int carCurve = sineTable[(effectProgress << 3 >> 4) & 511] * (1024 - effectProgress) >> 14;
               int force = carCurve * 200 / 1000;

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

      int screenX = ((nodes[goalWaypoint].x + offsetX) << 3) / tileWidth + 64;
      int screenY = ((-(nodes[goalWaypoint].y + offsetY)) << 3) / tileHeight + 64;
      drawSprite(buildingCol != 2 && buildingCol != 3?479:480,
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
                     drawItem(tileIds[tileIndex], tileX, tileY);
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

               drawSprite(rect + 1100, rx + 64, ry + 64, 36, 0);
               // cacheRects holds four ints per rectangle. Only the first two, column and row, are
               // read here.
               idx += 4;
            }
         }
      }

      sortAndMoveUnits(false);
      int elapsed = frameTime2 - modeStartTime;
      int unitY = nodes[activeUnitIndex].y - 2048;
      int unitScreenX = (nodes[activeUnitIndex].x + offsetX << 3) / tileWidth + 64;
      if(cutsceneType == 1) {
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

         drawSprite(frame + 475, unitScreenX, (-(unitY + offsetY) << 3) / tileHeight + 64, 33, 0);
      } else if(cutsceneType == 2) {
         int frame = 475;
         int phase = elapsed % 500;
         int bounceY = unitY + 1200 * abs(sineTable[(phase * 128) >> 8 & 511]) / 1000 * 10 / 3;
         if(phase < 175 || phase > 450) {
            frame = 478;
         }

         drawSprite(frame, unitScreenX, (-(bounceY + offsetY) << 3) / tileHeight + 64, 33, 0);
      } else {
         int frame = 475;
         // The seed changes every 500 ms, so about one in five half-second windows plays the idle
         // hop. The effect is spawned once per hop through endTurnFlag.
         if(nextRandom(elapsed / 500 + 329173) % 5 == 4 && elapsed % 500 < 250) {
            frame = 478;
            int phase = elapsed % 500;
            if(phase > 200) {
               phase = 200;
            }

            unitY += 7 * ((200 - phase) * abs(sineTable[phase * 512 >> 8 & 511])) / 1000;
            if(!endTurnFlag) {
               spawnEffectAt(8, nodes[activeUnitIndex].x, nodes[activeUnitIndex].y);
               endTurnFlag = true;
            }
         } else {
            endTurnFlag = false;
         }

         drawSprite(frame, unitScreenX, (-(unitY + offsetY) << 3) / tileHeight + 64, 33, 0);
      }

      drawLinks2();

      int sinceMinX = frameTime2 - cameraMinX;
      int sinceMinY = frameTime2 - cameraMinY;
      int sinceChange = sinceMinX < sinceMinY ? sinceMinX : sinceMinY;
      // The selection highlight is hidden for 400 ms after a camera boundary change while the
      // state is 0, 1 or 2.
      if((endState != 0 && endState != 1 || sinceChange >= 400) && (endState != 2 || sinceChange >= 400)) {
         drawSelection();
      }

      drawNodes();
      sortAndMoveUnits(true);
      drawTrack();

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
      drawHud();
      drawActors();
      drawSlideMenu();
      drawOverlay();
      // The dialog is shown in camera mode 4, or in modes 0 and 8 when gameMinutes is 4. It is
      // drawn after the HUD so it appears on top.
      if(cameraMode == 4 || (cameraMode == 0 || cameraMode == 8) && gameMinutes == 4) {
         drawDialog();
      }

      if(inMenu) {
         if(currentState == 15) {
            drawMenu();
         }
      }
   }
}
