import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] scratchInts;
   private static int scratchValue;
   private static byte[] idatTag = "IDAT".getBytes();
   private static byte[] imageBuffer = new byte[8506];
   private static byte[] imageBufferAlt = new byte[8506];
   private static int cursorIndex = 0;
   private static int cursorStep = 1;
   private static Player musicPlayer;
   private static boolean musicOn = false;
   private static int currentTrack = -1;
   private static int frameTime2;
   private static int pointerY;
   private static boolean paintPending;
   private static boolean accumulating;
   private static long lastTickTime = 0L;
   private static boolean musicPlaying;
   private static boolean soundEnabled;
   private static int[] keyStates = new int[5];
   private static int[] statValues = new int[9];
   private static String statusText;
   private static short[] tileBuffer = new short[900];
   private static int contentBottom;
   private static int cursorWidth;
   private static int anchorX;
   private static int anchorY;
   private static String titleText;
   private static byte[] levelData;
   private static byte[] levelDataAlt;
   private static int projectileCount;
   private static Projectile[] projectiles;
   private static int mapWidth;
   private static int mapHeight;
   private static int tileWidth;
   private static int tileHeight;
   private static int[] tileIds;
   private static int[] tileTypes;
   private static int draw_ox;
   private static int draw_oy;
   private static boolean attackPending;
   private static int funds;
   private static Waypoint[] nodes;
   private static Edge[] edges;
   // 15 neighbour slots per node, -1 marks an empty slot
   private static short[] adjacency;
   private static short[] edgeLink;
   private static int goalWaypoint;
   private static int nodeCount;
   private static int edgeCount;
   private static boolean[] blockedSides;
   private static int bestNode;
   private static int bestDist;
   private static int bestCost;
   private static int closestWaypoint;
   private static boolean dirty;
   private static boolean[] visited;
   private static int[] bestCosts;
   private static int[] levelCoordsY;
   private static int edgeCost_lastX;
   private static int edgeCost_lastY;
   private static int slotX;
   private static int depth;
   private static int currentDepth;
   private static int minNextCost;
   private static int[] heuristic;
   private static int heurOffset;
   private static int bestFound;
   private static int bestScore2;
   private static int pathLen;
   private static int activeEntityIndex;
   private static Unit[] units;
   private static int frameTime;
   // animation lists: each entry is a length followed by that many frame values
   private static int[] frameTable;

   /**
    * Distance from (x, y) to the segment between the edge's two end nodes; edgeCost_lastX/Y keep
    * the anchorX/anchorY values as they stand after distanceToSegment returns.
    */
   private static int edgeCost(int edgeIndex, int x, int y) {
      Edge edge = edges[edgeIndex];
      Waypoint nodeA = nodes[edge.nodeA];
      Waypoint nodeB = nodes[edge.nodeB];
      int cost = distanceToSegment(x, y, nodeA.x, nodeA.y, nodeB.x, nodeB.y);
      edgeCost_lastX = anchorX;
      edgeCost_lastY = anchorY;
      return cost;
   }

   /**
    * Returns the index of the live edge closest to (x, y), or -1 when edgeCount is zero or every
    * edge is removed; on equal costs the lower index wins.
    */
   private static int findNearestEdge(int x, int y) {
      int bestIndex = -1;
      int bestValue = Integer.MAX_VALUE;

      for(int idx = 0; idx < edgeCount; ++idx) {
         int cost;
         if (!edges[idx].removed && (cost = edgeCost(idx, x, y)) < bestValue) {
            bestValue = cost;
            bestIndex = idx;
         }
      }

      return bestIndex;
   }

   /**
    * The edge stays marked removed unless both ends are real nodes, so passing -1 for either end
    * leaves the slot free for reuse.
    */
   private static void linkNodes(int nodeA, int nodeB, int edgeIndex) {
      edges[edgeIndex].removed = true;
      if (nodeA != -1 && nodeB != -1) {
         edges[edgeIndex].nodeA = nodeA;
         edges[edgeIndex].nodeB = nodeB;
         edges[edgeIndex].length = (nodeA == -1 || nodeB == -1) ? -1 : distanceSquared(nodeA, nodeB);
         edges[edgeIndex].load = 0;
         edges[edgeIndex].strain = 0;
         edges[edgeIndex].removed = false;
         edges[edgeIndex].createdTime = frameTime2;
         edges[edgeIndex].stage = 0;
         int start;
         // Each node owns 15 adjacency slots starting at node * 15; node 3 uses slots 45 to 59.
         int end = (start = nodeA * 15) + 15;

         int slotA;

         // Finds the first empty slot, or one that points at a removed node, and overwrites it; a
         // node with all 15 slots live would make slotA reach the next node's block.
         for(slotA = start; slotA < end && adjacency[slotA] != -1 && !nodes[adjacency[slotA]].removed; ++slotA) {
         }

         adjacency[slotA] = (short)nodeB;
         int startB;
         int endB = (startB = nodeB * 15) + 15;

         int slotB;

         for(slotB = startB; slotB < endB && adjacency[slotB] != -1 && !nodes[adjacency[slotB]].removed; ++slotB) {
         }

         adjacency[slotB] = (short)nodeA;
         nodes[nodeA].linkCount++;
         nodes[nodeB].linkCount++;
         dirty = true;
      }
   }

   /**
    * Returns the new edge index, or -1 when either node already has 15 links or carries flag 8.
    */
   private static int createEdge(int nodeA, int nodeB) {
      if (nodes[nodeA].linkCount < 15 && nodes[nodeB].linkCount < 15) {
         if ((nodes[nodeA].flags & 8) == 0 && (nodes[nodeB].flags & 8) == 0) {
            int newIndex = edgeCount;

            // A removed edge slot is reused before the array grows, which keeps edgeCount as low
            // as possible.
            for(int k = 0; k < edgeCount; ++k) {
               if (edges[k].removed) {
                  newIndex = k;
                  break;
               }
            }

            linkNodes(nodeA, nodeB, newIndex);
            // edgeCount stops at 49, so once 50 edges exist the last slot is written again by each
            // later append instead of running past the array.
            if (newIndex == edgeCount && ++edgeCount == 50) {
               --edgeCount;
            }

            return newIndex;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Each end's linkCount is decremented first; an end that drops to zero fires event 5 at its
    * position (when notify is set and flag 1 is clear, with flag 128 also blocking it while
    * attackPending) and is released.
    */
   private static void removeEdge(int edgeIndex, boolean notify) {
      if (--nodes[edges[edgeIndex].nodeA].linkCount <= 0) {
         if (notify && (nodes[edges[edgeIndex].nodeA].flags & 1) == 0 && (!attackPending || (nodes[edges[edgeIndex].nodeA].flags & 128) == 0)) {
            int eventX = nodes[edges[edgeIndex].nodeA].x;
            int eventY = nodes[edges[edgeIndex].nodeA].y;
            triggerEvent(5, eventX, eventY, false);
         }

         releaseNode(edges[edgeIndex].nodeA);
      }

      if (--nodes[edges[edgeIndex].nodeB].linkCount <= 0) {
         if (notify && (nodes[edges[edgeIndex].nodeB].flags & 1) == 0 && (!attackPending || (nodes[edges[edgeIndex].nodeB].flags & 128) == 0)) {
            int eventX = nodes[edges[edgeIndex].nodeB].x;
            int eventY = nodes[edges[edgeIndex].nodeB].y;
            triggerEvent(5, eventX, eventY, false);
         }

         releaseNode(edges[edgeIndex].nodeB);
      }

      // The end indices are read after releaseNode runs, so the adjacency cleanup below uses
      // whatever releaseNode left in the edge.
      int nodeA = edges[edgeIndex].nodeA;
      int nodeB = edges[edgeIndex].nodeB;
      edges[edgeIndex].fadeTimer = 150;
      edges[edgeIndex].removed = true;
      int baseA = nodeA * 15;
      int baseB = nodeB * 15;
      // linkCount has already been decremented, so endA is the slot of the last live neighbour;
      // with two links left after removal it is base + 2.
      int endA = baseA + nodes[nodeA].linkCount;
      int endB = baseB + nodes[nodeB].linkCount;

      for(int k = baseA; k < endA; ++k) {
         if (adjacency[k] == nodeB) {
            // Swap-removal: the last neighbour fills the hole, and the tail slot is then cleared
            // to -1 so the list stays packed up to the first -1.
            adjacency[k] = adjacency[endA];
            break;
         }
      }

      adjacency[endA] = -1;

      for(int k = baseB; k < endB; ++k) {
         if (adjacency[k] == nodeA) {
            adjacency[k] = adjacency[endB];
            break;
         }
      }

      adjacency[endB] = -1;
      dirty = true;
   }

   // Places nodes along the top surface of solid tiles: every third tile and at each surface end.
   private static void scatterNodes() {
      int tileIndex = 0;

      for(int row = 0; row < mapHeight; ++row) {
         int placed = 0;

         for(int col = 0; col < mapWidth; ++col) {
            // Tile ids are masked to 16 bits before they index tileTypes.
            int typeHere = tileTypes[tileIds[tileIndex] & 0xffff];
            boolean solidHere = typeHere == 1 || typeHere == 2 || typeHere == 3 || typeHere == 5 || typeHere == 4;
            // Only a solid tile with open space below qualifies, and the bottom row is skipped so
            // tileIndex + mapWidth stays inside the map.
            if (solidHere && row < mapHeight - 1 && typeHere != 10) {
               int typeBelow = tileTypes[tileIds[tileIndex + mapWidth] & 0xffff];
               boolean solidBelow = typeBelow == 1 || typeBelow == 2 || typeBelow == 3 || typeBelow == 5 || typeBelow == 4 || typeBelow == 10;
               if (!solidBelow) {
                  int typeRight = col >= mapWidth - 1 ? 1 : tileTypes[tileIds[tileIndex + 1] & 0xffff];
                  // The below-right lookup is skipped only in the last column of the last two
                  // rows; at other right-edge tiles tileIndex + 1 + mapWidth reaches the first
                  // tile of the row after next.
                  int typeBelowRight = row >= mapHeight - 2 && col >= mapWidth - 1 ? 1 : tileTypes[tileIds[tileIndex + 1 + mapWidth] & 0xffff];
                  boolean solidBelowRight = typeBelowRight == 1 || typeBelowRight == 2 || typeBelowRight == 3 || typeBelowRight == 5 || typeBelowRight == 4;
                  // A run of surface ends where the tile to the right is not type 1 or the space
                  // below-right is solid, and the three-tile count restarts there.
                  boolean surfaceEnd = solidBelowRight || typeRight != 1;
                  if (placed % 3 == 0 || surfaceEnd) {
                     int cx = col * tileWidth + (tileWidth >> 1);
                     // The node sits at the horizontal centre of the tile on the row below it,
                     // offset by 1024.
                     int cy = (row + 1) * tileHeight + 1024;
                     int nearest = findNodeNear(cx, cy);
                     // Offsets are shifted right by 5 before squaring so the sum fits in an int;
                     // 2250000 means 1500 units in shifted terms, or 48000 unshifted.
                     int dxNear = nearest != -1 ? cx - nodes[nearest].x >> 5 : -1;
                     int dyNear = nearest != -1 ? cy - nodes[nearest].y >> 5 : -1;
                     // An existing node is reused only when it lacks flag 16, has flag 1 and lies
                     // within that radius; otherwise a new node is added and given flags 29 (1, 4,
                     // 8 and 16).
                     if (nearest == -1 || (nodes[nearest].flags & 16) != 0 || (nodes[nearest].flags & 1) == 0 || dxNear * dxNear + dyNear * dyNear >= 2250000) {
                        insertNode(cx, cy);
                        nodes[nodeCount - 1].flags |= 29;
                     }
                  }

                  ++placed;
                  if (surfaceEnd) {
                     placed = 0;
                  }
               }
            }

            ++tileIndex;
         }
      }

   }

   /**
    * Returns the smallest squared distance (shifted by 5) to a live projectile target within
    * maxDistSq, storing its index in closestWaypoint, or -1 there when none is close enough;
    * ignoreBlocked is not read.
    */
   private static int findClosestWaypoint(int nodeIndex, int maxDistSq, boolean ignoreBlocked) {
      int nodeX = nodes[nodeIndex].x;
      int nodeY = nodes[nodeIndex].y;
      int best = maxDistSq;
      int bestDx = Integer.MAX_VALUE;
      int bestDy = Integer.MAX_VALUE;
      int bestIndex = -1;

      for(int i = 0; i < projectileCount; ++i) {
         if (!blockedSides[i] && !projectiles[i].removed) {
            int tx = projectiles[i].targetX;
            int ty = projectiles[i].targetY;
            // A target of (-1, -1) means no target.
            if (tx != -1 || ty != -1) {
               int distSq;
               int dxTiles = (projectiles[i].targetX - nodeX) >> 5;
               int dyTiles = (projectiles[i].targetY - nodeY) >> 5;
               int absDx = dxTiles < 0 ? -dxTiles : dxTiles;
               int absDy = dyTiles < 0 ? -dyTiles : dyTiles;
               // The per-axis test cheaply rejects a candidate that is farther on both axes than
               // the best so far; a negative range also requires a clear tile line to the target.
               if ((absDx <= bestDx || absDy <= bestDy) && (distSq = absDx * absDx + absDy * absDy) <= best && (projectiles[i].range >= 0 || traceTileLine(nodeX, nodeY, projectiles[i].targetX, projectiles[i].targetY, false) == 0)) {
                  best = distSq;
                  bestDx = absDx;
                  bestDy = absDy;
                  bestIndex = i;
               }
            }
         }
      }

      closestWaypoint = bestIndex;
      return best;
   }

   /**
    * Depth-first reachability test. With goalIdx -1, any node near a projectile target counts as
    * the goal.
    */
   private static boolean searchFrom(int nodeIdx, int goalIdx, boolean[] seen, int depthLevel) {
      if (nodeIdx == -1) {
         return false;
      } else if (seen[nodeIdx] || nodes[nodeIdx].removed) {
         return false;
      } else {
         int heur;
         // When a heuristic table is present, the node with the lowest heuristic value whose
         // squared goal distance times 15/16 fits under the square of that value is kept in
         // bestFound.
         if (heuristic != null && (heur = heuristic[heurOffset + nodeIdx]) < bestScore2) {
            int dxG = nodes[goalWaypoint].x - nodes[nodeIdx].x >> 10;
            int dyG = nodes[goalWaypoint].y - nodes[nodeIdx].y >> 10;
            if ((dxG * dxG + dyG * dyG) * 15 >> 4 <= heur * heur) {
               bestFound = nodeIdx;
               bestScore2 = heuristic[heurOffset + nodeIdx];
            }
         }

         Waypoint wa;
         int distW;
         Waypoint wb;
         if (goalIdx != -1) {
            wa = nodes[nodeIdx];
            wb = nodes[goalIdx];
            int dxW = wa.x - wb.x >> 10;
            int dyW = wa.y - wb.y >> 10;
            // bestDist tracks the node found so far that is nearest the goal, even when the search
            // fails.
            if ((distW = dxW * dxW + dyW * dyW) < bestCost) {
               bestCost = distW;
               bestDist = nodeIdx;
            }
         }

         int atGoal;
         int foundLimit;
         if (goalIdx != -1) {
            atGoal = nodeIdx == goalIdx ? 1 : 0;
         } else {
            foundLimit = 10240000;
            atGoal = findClosestWaypoint(nodeIdx, foundLimit, true) < foundLimit ? 1 : 0;
         }

         // With a heuristic table the search never stops early, so that every reachable node is
         // scored.
         if (atGoal != 0 && heuristic == null) {
            return true;
         } else {
            seen[nodeIdx] = true;
            ++depth;
            int baseS;
            // Adjacency lists end at the first -1, so the swap-removal above must keep them
            // packed.
            for(int k = baseS = nodeIdx * 15; k < baseS + 15 && adjacency[k] != -1; ++k) {
               ++slotX;
               if (searchFrom(adjacency[k], goalIdx, seen, depthLevel + 1)) {
                  return true;
               }
            }

            for(int k = baseS; k < baseS + 15 && edgeLink[k] != -1; ++k) {
               ++slotX;
               if (searchFrom(edgeLink[k], goalIdx, seen, depthLevel + 1)) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   // Depth-limited cost search; costs above costLimit are cut off and the smallest of them kept in minNextCost.
   private static boolean searchBranch(int node, int parent, int spare, int baseCost, int pathDepth, int costLimit, boolean found, int[] costs, int[] path, int[] outPath, int outOffset, int[] stepCosts, int stepOffset) {
      // depth counts every call across the search; passing funds ends it by returning true, which
      // stops the deepening loop in pathCost.
      depth++;
      currentDepth++;
      if (node == -1) {
         --currentDepth;
         return found;
      } else {
         if (depth > funds) {
            --currentDepth;
            return true;
         } else if (pathDepth < 100 && pathDepth < nodeCount) {
            if (nodes[node].removed) {
               --currentDepth;
               return found;
            } else {
               int parentDist;
               if (parent >= 0) {
                  int px = nodes[parent].x;
                  int py = nodes[parent].y;
                  parentDist = approxDistance(px - nodes[node].x >> 10, py - nodes[node].y >> 10);
               } else {
                  parentDist = 0;
               }

               int newCost = baseCost + parentDist;
               // A node already reached more cheaply is pruned; equal cost is searched again.
               if (costs[node] < newCost) {
                  --currentDepth;
                  return found;
               } else {
                  costs[node] = newCost;
                  path[pathDepth] = node;
                  if (stepCosts != null) {
                     stepCosts[node + stepOffset] = baseCost;
                  }

                  int reached;
                  if (parent >= 0) {
                     // Arrival means node == parent, so the argument named parent carries the goal
                     // node; pathCost passes goalNode there, and -1 means the nearest projectile
                     // target instead.
                     reached = node == parent ? 1 : 0;
                  } else {
                     int limit = 10240000;
                     reached = findClosestWaypoint(node, limit, true) < limit ? 1 : 0;
                  }

                  if (reached != 0) {
                     if (outPath != null) {
                        // path holds the nodes from the start to here, so pathDepth + 1 entries
                        // are copied.
                        System.arraycopy(path, 0, outPath, outOffset, pathDepth + 1);
                     }

                     if (parent == -1) {
                        bestNode = closestWaypoint;
                     }

                     pathLen = pathDepth + 1;
                     --currentDepth;
                     return true;
                  } else if (newCost > costLimit) {
                     if (newCost < minNextCost) {
                        minNextCost = newCost;
                     }

                     --currentDepth;
                     return found;
                  } else {
                     Waypoint wn = nodes[node];
                     int base;
                     for(int k = base = node * 15; k < base + 15 && adjacency[k] != -1; ++k) {
                        ++slotX;
                        Waypoint nb = nodes[adjacency[k]];
                        int baseStep = approxDistance(nb.x - wn.x >> 10, nb.y - wn.y >> 10);
                        // Adjacency steps cost eight times the distance, plus 10000 per
                        // edgeTypeCost unit; a non-positive score skips the neighbour.
                        int score = (baseStep << 3) + (edgeTypeCost(edgeLink[k]) * 10000);
                        if (score > 0) {
                           found = searchBranch(adjacency[k], parent, baseCost + score, baseCost + baseStep, pathDepth + 1, costLimit, found, costs, path, outPath, outOffset, stepCosts, stepOffset);
                        }
                     }

                     for(int k = base; k < base + 15 && edgeLink[k] != -1; ++k) {
                        ++slotX;
                        Waypoint nb = nodes[edgeLink[k]];
                        int dxE = nb.x - wn.x >> 10;
                        int dyE = nb.y - wn.y >> 10;
                        int dist = approxDistance(dxE, dyE);
                        int stepCost;
                        // Steps between two nodes that both carry flag 16 cost their plain
                        // distance; other steps cost four times the distance.
                        if ((wn.flags & 16) != 0 && (nb.flags & 16) != 0) {
                           stepCost = baseCost + dist;
                        } else {
                           stepCost = baseCost + (dist << 2);
                        }

                        int score = stepCost + (edgeTypeCost(edgeLink[k]) * 10000);
                        if (score > 0) {
                           found = searchBranch(edgeLink[k], parent, baseCost + score, baseCost + dist, pathDepth + 1, costLimit, found, costs, path, outPath, outOffset, stepCosts, stepOffset);
                        }
                     }

                     --currentDepth;
                     return found;
                  }
               }
            }
         } else {
            --currentDepth;
            return found;
         }
      }
   }

   /**
    * Reachability check run before the costed search, so an unreachable goal returns early instead
    * of deepening forever.
    */
   private static boolean findPath(int startNode, int goalNode) {
      resetSearch();

      for(int i = 0; i < nodeCount; ++i) {
         visited[i] = false;
      }

      bestDist = -2;
      bestCost = Integer.MAX_VALUE;
      boolean reached;
      if (!(reached = searchFrom(startNode, goalNode, visited, 0))) {
         return false;
      } else {
         return true;
      }
   }

   // Iterative deepening: the cost limit grows to twice the cheapest cut-off cost until a search succeeds.
   private static int pathCost(int startNode, int goalNode, int[] costs, int offset, int[] outPath, int outOffset) {
      slotX = 0;
      depth = 0;
      currentDepth = 0;
      pathLen = -1;
      if (goalNode == -1) {
         bestNode = -1;
      }

      // A goalNode of -1 means any projectile target; anything lower, or a negative start, returns
      // 0.
      if (startNode >= 0 && goalNode >= -1) {
         resetSearch();
         boolean pathFound;
         if (!(pathFound = findPath(startNode, goalNode))) {
            return 0;
         } else {
            slotX = 0;
            depth = 0;
            int budget = 80;

            for(int i = 0; i < nodeCount; ++i) {
               bestCosts[i] = Integer.MAX_VALUE;
            }

            boolean done;
            do {
               minNextCost = Integer.MAX_VALUE;
               done = searchBranch(startNode, goalNode, 0, 0, 0, budget, false, bestCosts, levelCoordsY, costs, offset, outPath, 0);
               // Budget 80 first, then twice the smallest cut-off cost: a cut-off at 120 makes the
               // next limit 240.
               budget = minNextCost << 1;
            } while(!done);

            // Path length in nodes, or -1 if the search stopped on the funds limit without
            // arriving.
            return pathLen;
         }
      } else {
         return 0;
      }
   }

   private static void offsetNode(int nodeIndex, int dx, int dy) {
      // Nodes with flag 1 are fixed and never offset.
      if (nodeIndex != -1 && (nodes[nodeIndex].flags & 1) == 0) {
         nodes[nodeIndex].offsetX -= dx;
         nodes[nodeIndex].offsetY -= dy;
      }
   }

   private static void resetActor(int actor) {
      units[actor].stateTime = frameTime2;
      units[actor].blendFrame = -1;
   }

   private static void setActorState(int actor, int state) {
      if (units[actor].state != state) {
         // A request for state 4 is ignored while the actor is in states 7 to 14.
         if (state == 4 && units[actor].state <= 14 && units[actor].state >= 7) {
            return;
         }

         // States 1, 3, 20, 21 and 25 form a group; switching between them keeps the current state
         // and its timer.
         if ((state == 1 || state == 3 || state == 21 || state == 20 || state == 25) && (units[actor].state == 1 || units[actor].state == 3 || units[actor].state == 21 || units[actor].state == 20 || units[actor].state == 25)) {
            return;
         }

         // State 24 may not change to 23.
         if (state != 23 || units[actor].state != 24) {
            units[actor].state = state;
            units[actor].stateTime = frameTime2;
            units[actor].stateFrame = frameTime;
            // The previous frame is kept so the next 100 time units can blend from it.
            units[actor].blendFrame = units[actor].lastFrame;
            if (state == 4) {
               // State 4 resolves to a random state from 7 to 14.
               units[actor].state = randomState();
            }
            return;
         }
      }
   }

   /**
    * Walks the length-prefixed lists to list number target and returns the index of its first
    * value, or -1 past the end; list 0 starts at index 1.
    */
   private static int waypointIndex(int target) {
      int index = 0;

      int count;
      for(count = 0; count < target && index < frameTable.length; ++count) {
         index += (frameTable[index]) + 1;
      }

      return index >= frameTable.length ? -1 : index + 1;
   }

   // mode 0 loops, mode 1 clamps, mode 2 plays forward and back
   private static void moveActor(int actor, int fromX, int fromY, int targetWaypoint, int fraction, int mode) {
      int startIdx = waypointIndex(targetWaypoint);
      int target = targetWaypoint;
      // endLimit is the index of the list's last frame; a list of 4 starting at 10 gives endLimit
      // 13.
      int endLimit = startIdx + ((target = waypointIndex(target)) == -1 ? -1 : (frameTable[target - 1])) - 1;
      int span = endLimit - startIdx;
      int spanAbs = span < 0 ? -span : span;
      int reversed = 0;
      // In ping-pong mode a 17-bit period is folded: fraction 98304 becomes 32768 running
      // backwards.
      if (mode == 2 && (fraction &= 131071) >= 65536) {
         fraction = 131072 - fraction;
         reversed = 1;
      }

      int offset;
      int clamped;
      // fraction is 16.16 fixed point; the upper 16 bits of offset choose the frame and the lower
      // bits blend towards the next one.
      offset = fraction * spanAbs;
      if (mode == 0) {
         clamped = offset % ((spanAbs + 1) << 16);
         offset = clamped;
      } else if (mode == 2) {
         clamped = offset % (spanAbs << 16);
         offset = clamped;
      } else if (mode == 1) {
         int nonNeg = offset < 0 ? 0 : offset;
         clamped = nonNeg > spanAbs << 16 ? spanAbs << 16 : nonNeg;
         offset = clamped;
      }

      int segment;
      int nextSeg = (segment = startIdx + (offset >> 16)) + 1;
      int frac = offset & 0xffff;
      if (nextSeg > endLimit) {
         // Wraps the next frame to the start of the list so looping plays the last frame into the
         // first.
         nextSeg -= span + 1;
      }

      int stepA = (frameTable[segment]);
      int stepB = (frameTable[nextSeg]);
      if (actor >= 0) {
         int elapsed;
         // For 100 time units after a state change, the blend runs from the saved frame instead of
         // the list frame.
         if ((elapsed = frameTime2 - units[actor].stateTime) < 100 && units[actor].blendFrame != -1) {
            if (reversed == 0) {
               stepA = units[actor].blendFrame;
            } else {
               stepB = units[actor].blendFrame;
            }

            frac = (elapsed << 16) / 100;
         }

         units[actor].lastFrame = stepB;
      }

      activeEntityIndex = actor;
      int elapsedFrac;
      // The blend fraction is clamped to 0 to 65535.
      int fractionOut = (elapsedFrac = frac > 65535 ? 65535 : frac) < 0 ? 0 : elapsedFrac;
      if (fromX != -1 && fromY != -1) {
         boolean wasActive = actor != -1 ? units[actor].mirrored : false;
         int state;
         // Positions are converted to screen units: eight per tile plus 64, with y flipped;
         // mirrored actors get flag 4 except in states 14, 22, 23 and 24.
         drawSpriteFrame(0, stepA, stepB, fractionOut, (fromX + draw_ox << 3) / tileWidth + 64, (-(fromY + draw_oy) << 3) / tileHeight + 64, 1024, (actor != -1 && wasActive && ((state = units[actor].state) != 22 && state != 23 && state != 24 && state != 14)) ? 4 : 0);
      } else {
         drawSpriteFrame(0, stepA, stepB, fractionOut, 0, 0, 1024, 0);
      }

      activeEntityIndex = -1;
   }

   private static int randomState() {
      return 7 + nextAbsRandom() % 8;
   }
}
