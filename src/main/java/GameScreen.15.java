import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] intTable;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[8506];
    private static int readCount;
    private static int loadCounter = 0;
    private static int loadStage = 0;
    private static int nextState = -1;
    private static int prevState = -1;
    private static int frameTime2;
    private static int tickCount;
    private static boolean loadingDone;
    private static DataInputStream dataStream;
    private static boolean needsRepaint;
    private static boolean inputLocked;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int[] slotValues = new int[9];
    private static short[] tileMap = new short[900];
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int[] counters = new int[8];
    private static String statusText;
    private static int projectileCount;
    private static Projectile[] projectiles;
    private static int[] levelData;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] nodeLinks;
    private static int beatAccumulator;
    private static int[] linkCounts;
    private static PathNode[] nodes;
    private static int activeUnitIndex;
    private static int goalWaypoint;
    private static int nodeCount;
    private static boolean[] blockedSides;
    private static int bestNode;
    private static int bestDist;
    private static int bestCost;
    private static boolean[] visited;
    private static int[] candidateBuffer;
    private static int[] heuristic;
    private static int heurOffset;
    private static int bestFound;
    private static int bestScore2;
    private static int[] patternA;
    private static boolean aiActive;
    private static int retreatLimit;
    private static int[] patternB;
    private static int[] bodyByCell;
    private static Unit[] units;
    private static int aiIndex;
    private static int frameTime;
    private static int[] layerIdsB;
    private static boolean[] blockedFlags;


    private static void setUnitFrame(int i, int x, int y)
    {
        Unit unit = units[i];
        int y_offset = 0;
        int image_id;
        int ani_time;
        int min_time;

        // Progress values below are 16.16 fixed point: 65536 is one full pass of the animation.
        // For example, shift 8 reaches 65536 after 256 ms and shift 7 after 512 ms.
        min_time = frameTime2 - unit.actionStartTime;

        if (aiActive)
        {
            // While aiActive, frameTime2 cancels out and the elapsed time becomes retreatLimit -
            // actionStartTime, so the animation holds at the time retreatLimit was set.
            min_time -= (frameTime2 - retreatLimit);
        }

        int dist;

        // pick the frame and progress for the unit's current action; expired actions roll a new one
        switch (unit.action)
        {
        case 0:
            image_id = 11;
            // Action 0 progress: min_time*3*8192/400 is 1.0 (65536) after 400*65536/24576 ≈ 1067
            // ms, and the & 0xffff wraps it so the animation loops instead of ending.
            dist = ((min_time * 3 << 13) / 400) & 0xffff;
            ani_time = 0;
            break;

        case 1:
            image_id = 9;
            dist = (min_time << 16) / 400;
            ani_time = 1;
            break;

        case 2:
            image_id = 8;
            dist = (min_time << 7);
            ani_time = 0;
            break;

        case 3:
            image_id = 10;
            dist = (min_time << 16) / 400;
            ani_time = 1;
            break;

        case 5:
            image_id = 12;
            dist = (min_time << 6);
            ani_time = 0;
            break;

        case 6:
            image_id = 7;
            dist = (min_time << 7);
            ani_time = 1;
            break;

        case 8:
            image_id = 1;
            dist = (min_time << 8);
            ani_time = 1;

            // Action 8 plays image 1 for the first 256 ms, then image 13 until 1536 ms (393216),
            // and only then rolls a new action.
            if (dist > 65536)
            {
                image_id = 13;
                ani_time = 2;
            }

            if (dist > 393216)
            {
                // Every expiring branch sets a new action and calls itself again, so the frame
                // drawn this tick already belongs to the new action. It returns so moveActor is
                // not called twice.
                setActorState(i, randomState());
                setUnitFrame(i, x, y);
                return;
            }

            break;

        case 9:
            image_id = 2;
            dist = (min_time << 8);
            ani_time = 1;

            if (dist > 65536)
            {
                setActorState(i, randomState());
                setUnitFrame(i, x, y);
                return;
            }

            break;

        case 10:
            image_id = 3;
            dist = (min_time << 8);
            ani_time = 2;

            if (dist > 131072)
            {
                setActorState(i, randomState());
                setUnitFrame(i, x, y);
                return;
            }

            break;

        case 11:
            image_id = 4;
            dist = (min_time << 7);
            ani_time = 1;

            if (dist > 65536)
            {
                setActorState(i, randomState());
                setUnitFrame(i, x, y);
                return;
            }

            break;

        case 12:
            image_id = 5;
            dist = (min_time << 8);
            ani_time = 2;

            if (dist > 131072)
            {
                setActorState(i, randomState());
                setUnitFrame(i, x, y);
                return;
            }

            break;

        case 13:
            image_id = 6;
            dist = (min_time << 7);
            ani_time = 1;
            // jump arc
            y_offset = 240 * ((dist >> 6) - ((dist >> 6) * (dist >> 6) >> 10));

            if (dist > 65536)
            {
                setActorState(i, randomState());
                setUnitFrame(i, x, y);
                return;
            }

            break;

        case 14:
            image_id = 20;
            dist = (min_time << 6);
            ani_time = 1;

            if (dist > 65536)
            {
                setActorState(i, randomState());
                setUnitFrame(i, x, y);
                return;
            }

            break;

        case 20:
            image_id = 14;
            dist = (min_time << 16) / 400;
            ani_time = 1;
            break;

        case 21:
            image_id = 15;
            dist = (min_time << 16) / 400;
            ani_time = 1;
            break;

        case 22:
            image_id = 16;
            dist = (min_time * 3 << 5);
            ani_time = 1;
            // higher jump arc
            y_offset = 5 * (240 * ((dist >> 6) - ((dist >> 6) * (dist >> 6) >> 10))) / 4;

            if (dist > 65536)
            {
                setActorState(i, randomState());
                setUnitFrame(i, x, y);
                return;
            }

            break;

        case 23:
            image_id = 18;
            dist = (min_time * 3 << 5);
            ani_time = 1;

            // Action 23 does not roll a random state when it ends. It passes to 24 once progress
            // passes 1.5 (98304), about 1024 ms in.
            if (dist > 98304)
            {
                setActorState(i, 24);
            }

            break;

        case 24:
            image_id = 19;
            ani_time = 0;
            dist = (min_time << 5);
            break;

        case 25:
            image_id = 21;
            dist = (min_time << 16) / 400;
            ani_time = 1;
            break;

        case 27:
            image_id = 23;
            dist = (min_time << 8);
            ani_time = 1;

            if (dist > 65536)
            {
                // Action 27 plays image 23 for 256 ms, then restarts dist at double speed on image
                // 24. It ends when that second phase passes 524288, i.e. 1024 ms later.
                dist = (dist - 65536) << 1;
                image_id = 24;
                ani_time = 0;
                if (dist > 524288)
                {
                    setActorState(i, randomState());
                    setUnitFrame(i, x, y);
                    return;
                }
            }

            break;

        case 28:
            image_id = 25;
            dist = (min_time << 8);
            ani_time = 1;

            if (dist > 65536)
            {
                dist -= 65536;
                // Action 28 never ends on its own. After 256 ms its second phase runs at 0.35 of
                // the first rate: (dist/2)*7/10.
                dist = (dist >> 1) * 7 / 10;
                image_id = 26;
                ani_time = 0;
            }

            break;

        // Any action not listed, including 4, 7 and values above 28, falls here and idles on image
        // 0 for 4096 ms (262144).
        default:
            image_id = 0;
            dist = (min_time << 6);
            ani_time = 0;
            if (dist > 262144)
            {
                setActorState(i, randomState());
                setUnitFrame(i, x, y);
                return;
            }
            break;
        }

        moveActor(i, x, y + y_offset, image_id, dist, ani_time);
    }

    /**
     * Draws the units in two passes. `still` selects the back-layer units (frontLayer false) and
     * !still selects the front-layer ones, so each unit is positioned once per full frame.
     */
    private static void sortAndMoveUnits(boolean still)
    {
        int i;
        int u;
        int j;

        // insertion sort of the draw order by screen depth
        for (i = 1; i < aiIndex; ++i)
        {
            u = patternA[i];
            for (j = i - 1; j >= 0; --j)
            {
                int j_obj = patternA[j];

                boolean should_swap = false;

                int j_y = unitY(j_obj);
                int u_y = unitY(u);

                // The tileHeight/20 margin is a dead band. Units within it on y are ordered by x,
                // so two nearly level units do not swap back and forth each frame.
                if (j_y - tileHeight / 20 < u_y)
                {
                    should_swap = true;
                }
                else
                    if (j_y <= u_y + tileHeight / 20)
                    {
                        if (unitX(j_obj) > unitX(u) + tileHeight / 20)
                        {
                            should_swap = true;
                        }
                    }

                if (should_swap)
                {
                    patternA[j + 1] = patternA[j];
                }
                else
                {
                    break;
                }
            }
            patternA[j + 1] = u;
        }

        for (i = 0; i < aiIndex; ++i)
        {
            Unit unit = units[patternA[i]];
            if ((unit.frontLayer) && still)
            {
                continue;
            }

            if (!(unit.frontLayer) && !still)
            {
                continue;
            }

            u = patternA[i];
            unit = units[u];

            int k = unit.slot * 100 + unit.pathPos;
            int k_x = 0, k_y = 0;

            if (unit.mode == 6)
            {
                continue;
            }

            int tx, ty;

            int deltaTime = frameTime - unit.modeTime;

            // coef is beatAccumulator as a 10-bit fraction of 50 (50 → 1024). The blend below then
            // gives deltaTime minus (1 - fraction)*50, i.e. the time shifted back by up to 50
            // between logic ticks.
            int coef = (beatAccumulator << 10) / 50;

            deltaTime = coef * deltaTime + (1024 - coef) * (deltaTime - 50);

            deltaTime >>= 10;

            // bodyByCell holds each slot's route as 100 cells starting at slot*100, and pathPos
            // indexes into it. A -1 entry means no node, so such units fall through to their
            // stored x/y.
            if (((unit.mode == 0) || (unit.mode == 4) || (unit.mode == 3)) && ((unit.pathPos != -1) && (bodyByCell[k] != -1)))
            {
                k = bodyByCell[k];

                tx = targetX(u, k);
                ty = targetY(u, k);
            }
            else
                if ((unit.mode == 1) && (unit.pathPos < patternB[u] - 1))
                {
                    // A unit in mode 1 moves toward the next route node. It stops interpolating on
                    // the last route cell (patternB[u] - 1), because k + 1 would read past the
                    // route.
                    k = bodyByCell[k + 1];

                    coef = (beatAccumulator << 10) / 50;

                    deltaTime = coef * unit.stepProgress + (1024 - coef) * unit.prevStepProgress;

                    deltaTime >>= 10;

                    // The delta is shifted right before it is multiplied by the 0..1024 progress,
                    // so the product stays inside int range. The cost is up to 1023 units of
                    // precision.
                    tx = unit.prevX + ((targetX(u, k) - unit.prevX) >> 10) * deltaTime;
                    if (shouldYield(u))
                    {
                        ty = unit.prevY + ((targetY(u, k) - unit.prevY) >> 10) * deltaTime;
                    }
                    else
                    {
                        // hop on top of the straight step
                        ty = unit.prevY + ((targetY(u, k) - unit.prevY) >> 10) * deltaTime + (240 * (deltaTime - (deltaTime * deltaTime >> 10)));
                    }
                }
                else
                    if (unit.mode == 5)
                    {
                        coef = (beatAccumulator << 10) / 50;
                        tx = ((coef * unit.x) + (unit.prevX * (1024 - coef))) >> 10;
                        ty = ((coef * unit.y) + (unit.prevY * (1024 - coef))) >> 10;
                    }
                    else
                        if (unit.mode == 7)
                        {
                            tx = nodes[activeUnitIndex].x;
                            coef = deltaTime;
                            coef = (coef << 10) / 500;
                            // Mode 7 is the entry hop at the active node. coef grows by 1024 every
                            // 500 ms, so the arc p - p*p/1024 peaks at about 250 ms and goes
                            // negative after 500 ms.
                            ty = nodes[activeUnitIndex].y + ((60 * (coef - (coef * coef >> 10))) << 3);
                        }
                        else
                        {
                            tx = unit.x;
                            ty = unit.y;
                        }

            k_x = tx;
            k_y = ty;
            setUnitFrame(u, k_x, k_y);
        }
    }

    private static int targetX(int u, int k)
    {
        int a = nodes[k].x;
        // The seed depends only on the unit index, so each unit gets a fixed offset from the node
        // centre. The offset is in [-tileWidth/2, tileWidth/2), and units sharing a node do not
        // stack.
        a += nextRandom((u + 100) * 67) % tileWidth - (tileWidth >> 1);
        return a;
    }

    private static int targetY(int u, int k)
    {
        int b = nodes[k].y;
        // Keeps within [0, tileWidth/4) as long as nextRandom returns values of at least zero.
        b -= (nextRandom((u + 200) * 67) % (tileWidth >> 2));
        return b;
    }

    /**
     * Puts all five units at the active node in entry mode 7, with a one-cell route holding that
     * node. aiIndex returns to 0, so none are drawn until it is raised again.
     */
    private static void resetUnits()
    {
        for (int i = 0; i < 140; ++i)
        {
            layerIdsB[i] = -1;
        }

        for (int i = 0; i < 5; ++i)
        {
            blockedFlags[i] = false;
        }

        for (int i = 0; i < 5; ++i)
        {
            int u = i;
            // slot equals the unit index here, so patternB and bodyByCell are indexed per unit.
            units[u].pathPos = 0;
            units[u].slot = u;
            units[u].stepProgress = 0;
            units[u].prevStepProgress = 0;

            units[u].mode = 7;
            units[u].stepTime = 200;
            units[u].waitTime = 3 * 1000;
            units[u].modeTime = frameTime;
            units[u].goalNode = goalWaypoint;
            units[u].claimedTarget = -1;

            units[u].routeValid = false;

            units[u].linkedUnit = -1;
            units[u].linkedNode = -1;
            units[u].actionStartTime = frameTime2;
            units[u].spawnTime = frameTime;

            units[u].visible = true;
            units[u].selected = false;
            units[u].frontLayer = true;

            units[u].lastWaypoint = -1;
            units[u].waitCount = 0;

            bodyByCell[units[u].slot * 100] = activeUnitIndex;
            patternB[units[u].slot] = 1;

            units[u].prevX = nodes[activeUnitIndex].entryX;
            units[u].prevY = nodes[activeUnitIndex].entryY;

            patternA[i] = i;
        }

        aiIndex = 0;
    }

    private static void updateUnitRoute(int u)
    {
        Unit unit = units[u];
        // routeValid is set true on every exit path. This makes the assignment at 591 have no
        // lasting effect.
        if ((unit.routeValid) || (unit.pathPos == -1) || (unit.goalNode == bodyByCell[unit.slot * 100 + unit.pathPos]))
        {
        }
        else
        {
            int k = bodyByCell[unit.slot * 100 + unit.pathPos];

            int bid;

            if (unit.goalNode != -1)
            {
                // A positive pathCost result is the new route length, written into the slot's 100
                // cells. A value of 0 or less means the goal cannot be reached, so the goal is
                // chosen again.
                bid = pathCost(k, unit.goalNode, bodyByCell, unit.slot * 100, null, 0);

                if (bid > 0)
                {
                    patternB[unit.slot] = bid;
                    unit.pathPos = 0;
                }
                else
                {
                    planUnitMove(u);
                }
            }
            else
                if (unit.claimedTarget != -1)
                {
                    // only the claimed target stays open as a destination
                    for (int i = 0; i < projectileCount; ++i)
                    {
                        blockedSides[i] = (i != unit.claimedTarget);
                    }

                    bid = pathCost(k, -1, bodyByCell, unit.slot * 100, null, 0);

                    if (bid > 0)
                    {
                        patternB[unit.slot] = bid;
                        unit.pathPos = 0;
                    }
                    else
                    {
                        planUnitMove(u);
                    }
                }
                else
                    if (unit.pathPos != -1)
                    {
                        // When there is no goal, the route shrinks to the single node the unit is
                        // on.
                        bodyByCell[unit.slot * 100] = bodyByCell[unit.slot * 100 + unit.pathPos];
                        patternB[unit.slot] = 1;
                    }
                    else
                    {
                        patternB[unit.slot] = 0;
                    }

            if (patternB[unit.slot] == 0)
            {
                unit.routeValid = false;
            }
        }

        unit.routeValid = true;
    }

    /**
     * Chooses the unit's next goalNode or claimedTarget and returns the slot's route length.
     * Claims are tracked in blockedFlags, so a target dropped here must be released (see 826).
     */
    private static int planUnitMove(int u)
    {
        boolean needs_replan = true;
        boolean going_to_portal = false;
        int k = 0;

        int g = units[u].goalNode;
        int nz = units[u].claimedTarget;

        int orig_k;
        // A unit that is off the graph snaps to a nearby node, then to an open cell within 150. If
        // neither is found it goes into car state 5 with no goal. The two-cell route starts with
        // -1, so the first step reads as an arrival at k.
        if ((units[u].pathPos == -1) || (bodyByCell[units[u].slot * 100 + units[u].pathPos] == -1))
        {
            k = findNodeNear(units[u].x, units[u].y);
            if (k != -1)
            {
                units[u].goalNode = k;
                units[u].claimedTarget = -1;
                bodyByCell[units[u].slot * 100] = -1;
                bodyByCell[units[u].slot * 100 + 1] = k;
                patternB[units[u].slot] = 2;
                units[u].pathPos = 0;
                units[u].stepProgress = 0;
                units[u].routeValid = true;
                return 1;
            }

            k = findOpenCell(units[u].x, units[u].y, 150);
            if (k != -1)
            {
                units[u].goalNode = k;
                units[u].claimedTarget = -1;
                bodyByCell[units[u].slot * 100] = -1;
                bodyByCell[units[u].slot * 100 + 1] = k;
                patternB[units[u].slot] = 2;
                units[u].pathPos = 0;
                units[u].stepProgress = 0;
                units[u].routeValid = true;
                setCarState(u, 0);
                return 1;
            }

            setCarState(u, 5);
            units[u].goalNode = -1;
            units[u].claimedTarget = -1;
            return 0;
        }

        k = bodyByCell[units[u].slot * 100 + units[u].pathPos];
        orig_k = k;

        // This is computed before the blockedSides loops, so it reflects the blocking state the
        // caller left behind.
        boolean found_path = findPath(k, goalWaypoint);

        if (nz != -1)
        {
            // only the claimed target stays open as a destination
            for (int i = 0; i < projectileCount; ++i)
            {
                blockedSides[i] = (i != nz);
            }

            if (findPath(k, -1))
            {
                units[u].goalNode = -1;
                going_to_portal = true;

                needs_replan = false;
            }
            else
            {
                units[u].claimedTarget = -1;
                going_to_portal = false;
            }
        }

        if (!going_to_portal)
        {
            boolean has_free = false;
            for (int i = 0; i < projectileCount; ++i)
            {
                // Targets that another unit has claimed or that are marked taken are blocked, so
                // two units do not pick the same target.
                blockedSides[i] = blockedFlags[i] || (projectiles[i].taken);

                if (!blockedFlags[i] && !(projectiles[i].taken))
                {
                    has_free = true;
                }
            }

            if (has_free && findPath(k, -1))
            {
                pathCost(k, -1, null, 0, null, 0);
                if (bestNode >= 0)
                {
                    units[u].goalNode = -1;
                    units[u].claimedTarget = bestNode;

                    // Claim the target now. A later call frees it if the unit switches away (826).
                    blockedFlags[units[u].claimedTarget] = true;
                    needs_replan = false;
                }
            }

            // Clear blockedSides so the next findPath calls search with no target blocked.
            for (int i = 0; i < projectileCount; ++i)
            {
                blockedSides[i] = false;
            }
        }

        if (needs_replan)
        {
            if (found_path)
            {
                units[u].goalNode = goalWaypoint;
                units[u].claimedTarget = -1;
            }
            else
            {
                boolean reaches_goal = findPath(bodyByCell[units[u].slot * 100 + units[u].pathPos], units[u].goalNode);

                int waypoint;
                if (units[u].pathPos == -1)
                {
                    waypoint = -1;
                }
                else
                {
                    k = bodyByCell[units[u].slot * 100 + units[u].pathPos];

                    // Use layerIdsB as the search heuristic table for this search only. It is
                    // reset to null afterwards.
                    heuristic = layerIdsB;
                    heurOffset = 0;

                    bestFound = -1;
                    bestScore2 = 0x7FFFFFFF;
                    resetSearchState();
                    for (int i = 0; i < nodeCount; ++i)
                    {
                        visited[i] = false;
                    }

                    bestDist = -2;
                    bestCost = 0x7FFFFFFF;

                    searchFrom(k, goalWaypoint, visited, 0);

                    heuristic = null;
                    waypoint = bestFound;

                    if (waypoint < 0)
                    {
                        int p5 = bodyByCell[units[u].slot * 100 + units[u].pathPos];
                        if ((p5 != -1) && (!nodes[p5].blocked))
                        {
                            findPath(p5, goalWaypoint);
                            waypoint = (bestDist >= 0) ? bestDist : bodyByCell[units[u].slot * 100 + units[u].pathPos];
                        }
                        else
                        {
                            waypoint = p5;
                        }
                    }
                }

                k = waypoint;

                if ((!reaches_goal) || (k != units[u].lastWaypoint) || (countOccupants(orig_k) > 1))
                {
                    units[u].lastWaypoint = k;
                    int i = 15;
                    int nl = k;
                    boolean picked;

                    // pick a random reachable node near the waypoint that no other unit is heading to
                    int h;
                    do
                    {
                        int o_a = nodes[k].x;
                        int o_b = nodes[k].y;

                        int candidate_count = 0;
                        for (int cz = 0; cz < nodeCount; ++cz)
                        {
                            if (nodes[cz].blocked)
                            {
                                continue;
                            }

                            int s_a = nodes[cz].x;
                            int s_b = nodes[cz].y;

                            // Coordinates are shifted down by 10 bits before squaring, so the
                            // square does not overflow. The radius test is 100 in those reduced
                            // units.
                            int br = (o_a - s_a) >> 10;
                            int ty = (o_b - s_b) >> 10;
                            int dist_sq = br * br + ty * ty;

                            if (dist_sq >= 100 * 100)
                            {
                                continue;
                            }

                            candidateBuffer[candidate_count++] = cz;
                        }

                        // The seed mixes the retry number, node and unit, so each of the up to 15
                        // tries draws a different candidate.
                        int pick = (candidate_count == 0) ? -1 : candidateBuffer[nextRandom(i + k * 15 + u * 140 * 15) % candidate_count];
                        picked = false;
                        if ((pick != -1) && (picked = findPath(k, pick)))
                        {
                            nl = pick;
                        }

                        // After 15 tries the loop gives up and keeps the last reachable pick, or
                        // the waypoint itself, even if another unit shares it.
                        if (--i <= 0)
                        {
                            break;
                        }

                        h = 0;
                        for (int y = 0; y < aiIndex; ++y)
                        {
                            if (units[y].goalNode == nl)
                            {
                                ++h;
                            }
                        }
                    } while (h > 0 || (!picked));

                    units[u].goalNode = nl;
                    units[u].claimedTarget = -1;
                }
            }
        }

        int cv_new_n = units[u].claimedTarget;
        // The old claim is released only when it changed. A kept claim stays blocked for other
        // units.
        if ((cv_new_n != nz) && (nz != -1))
        {
            blockedFlags[nz] = false;
        }

        int cv_new_m = units[u].goalNode;
        // Any change of goal or target forces updateUnitRoute to rebuild the route.
        if ((cv_new_m != g) || (cv_new_n != nz))
        {
            units[u].routeValid = false;
        }

        return patternB[units[u].slot];
    }

    private static int countSpecialUnits()
    {
        int count = 0;
        for (int y = 0; y < 5; ++y)
        {
            if (units[y].mode == 6)
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * Releases every target claim and hides all units from drawing and AI by setting aiIndex to 0.
     */
    private static void clearClaims()
    {
        for (int i = 0; i < 5; ++i)
        {
            blockedFlags[i] = false;
        }

        aiIndex = 0;
    }

}
