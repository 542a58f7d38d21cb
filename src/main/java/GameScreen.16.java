import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    static private int[] intTable;
    static private byte[] idatChunk = "IDAT".getBytes();
    static private byte[] bufferA = new byte[8506];
    static private int frameDelta;
    static private int frameTime;
    static private int phase = 0;
    static private int mode;
    static private Player musicPlayer;
    static private int currentMusic = -1;
    static private int pendingMusic = -1;
    static private int tick;
    static private int blinkTimer;
    static private int pointerX;
    static private int pointerY;
    static private int keyState;
    static private DataInputStream dataInput;
    static private Graphics graphics;
    static private boolean dirty;
    static private boolean dirty2;
    static private boolean dirty3;
    static private boolean stopRequested;
    static private boolean gameSaved;
    static private int[] slotValues = new int[5];
    static private int projectileCount;
    static private Projectile[] projectiles;
    static private int[] cellValues;
    static private int mapWidth;
    static private int tileWidth;
    static private int tileHeight;
    static private int[] markers;
    static private int gridSize;
    static private int[] queueA;
    static private int cameraBase;
    static private boolean attackReady;
    static private boolean dialogConfirmed;
    static private boolean gameSaved2;
    static private int capturedCount;
    static private int leftBound;
    static private int maxColumn;
    static private Waypoint[] nodes;
    static private short[] adjacency;
    static private short[] edgeLink;
    static private int startWaypoint;
    static private int goalWaypoint;
    static private boolean[] blockedSides;
    static private boolean haltAll;
    static private boolean[] blockedRows;
    static private int[] pathLengths;
    static private int[] pathNodes;
    static private Unit[] units;
    static private int unitCount;
    static private int globalTime;
    static private int[] sinCos;
    static private boolean[] blockedFlags;

    /**
     * Switches unit ci to a new state and runs that state's entry work. Nothing happens when the
     * state is unchanged. The unit's state and stateStart are written only at the end, so the
     * entry blocks still see the old state through prev.
     */
    private static void setCarState(int ci, int state) {
        int prev = units[ci].state;
        if (state == prev) return;
        Unit c = units[ci];
        // Entering the moving state plans a route first. If there is neither a target body nor a
        // car slot, the unit drops back to idle, unless the planning already put it into state 5.
        if (state==1 && prev != 1) {
            planUnitMove(ci);
            if (units[ci].targetBody==-1 && units[ci].carSlot==-1) {
                if (units[ci].state!=5) {
                    state=0;
                    // This recursive call sets state 0 first. The outer call then goes on with the
                    // local state also set to 0, so it runs the idle entry block as well and ends
                    // by writing state 0 again.
                    setCarState(ci, state);
                }
            }
            else if (c.pathIndex < pathLengths[c.patternIndex]-1 && !nodes[pathNodes[c.patternIndex*100+c.pathIndex+1]].occupied) {
                c.progress = 0;
                c.prevProgress = 0;
                int j;
                j = c.patternIndex*100+c.pathIndex;
                if (c.pathIndex!=-1 && pathNodes[j]!=-1) {
                    c.prevX = waypointX(ci, pathNodes[j]);
                    c.prevY = waypointY(ci, pathNodes[j]);
                    c.x = waypointX(ci, pathNodes[j+1]);
                    c.y = waypointY(ci, pathNodes[j+1]);
                    // The shift of 10-3 divides by 128. (3*x - prevX)/128 nudges the departure
                    // node along the leg's direction, about 1/64 of the coordinate scale for a leg
                    // with no length.
                    offsetNode(pathNodes[j], (3*c.x - c.prevX)>>(10-3), (3*c.y - c.prevY)>>(10-3));
                } else {
                    c.prevX = c.x;
                    c.prevY = c.y;
                    c.x = waypointX(ci, pathNodes[j+1]);
                    c.y = waypointY(ci, pathNodes[j+1]);
                }
            }
            else {
                state=0;
                c.moving = false;
                setCarState(ci, state);
            }
        }
        // Entering state 6 sets dialogConfirmed only when at least five units exist and every
        // other unit is also in state 6.
        if (state==6 && prev != 6) {
            if (c.y >= 0) spawnParticle(3, c.x, c.y, 400);
            dialogConfirmed=true;
            if (unitCount<5) {
                dialogConfirmed = false;
            } else {
                int k_test;
                for (k_test=0; dialogConfirmed && k_test<unitCount; k_test++)
                    if (k_test!=ci && units[k_test].state!=6)
                        dialogConfirmed = false;
            }
            vibrate(400);
        }
        if (state==3 && prev != 3) {
            int k, counter = 0;
            for (k=0; k < projectileCount; k++)
                if (projectiles[k].held)
                    counter++;
            // With four or more held projectiles, entering state 3 also adds effect 54.
            if (counter >= 4)
                addEffect(54, 5, false, 128);
        }
        // This block runs on every call that sets state 4, not only on entry, because it has no
        // prev check. It parks the unit on the goal waypoint with no path index.
        if (state==4) {
            attackReady=true;
            if (unitCount<5) {
                attackReady=false;
            }
            else {
                int k_test;
                for (k_test=0; attackReady && k_test<unitCount; k_test++)
                    if (k_test!=ci && units[k_test].state!=4) attackReady=false;
            }
            units[ci].pathIndex=-1;
            units[ci].x = units[ci].prevX = nodes[goalWaypoint].x;
            units[ci].y = units[ci].prevY = nodes[goalWaypoint].y;
        }
        // gameSaved2 becomes true only when there are at least five units and every unit has
        // finished, in state 4 or state 6.
        if (state==4 || state==6) {
            gameSaved2 = true;
            if (unitCount<5) {
                gameSaved2 = false;
            }
            else {
                int k_test;
                for (k_test=0; gameSaved2 && k_test<unitCount; k_test++)
                    if (k_test!=ci && units[k_test].state!=6 && units[k_test].state!=4) gameSaved2=false;
            }
        }
        int slot;
        // The slot expression is -1 only when patternIndex is 0 and pathIndex is -1, so that is
        // the only case this test excludes. With any other pattern, a pathIndex of -1 still
        // indexes the slot just before the pattern's base.
        if (state==0 && prev != 0 && c.pathIndex != 1 && (slot = c.patternIndex*100+c.pathIndex) != -1) {
            if (pathNodes[slot]!=-1 && prev==1)
                offsetNode(pathNodes[slot], (3*c.prevX - c.x)>>(10-3), (3*c.prevY - c.y)>>(10-3));
            {
                int fromX, toX;
                fromX=c.prevX;
                toX=c.x;
                if (pathNodes[slot]!=-1) {
                    fromX = waypointX(ci, pathNodes[slot]);
                }
                if (c.pathIndex<pathLengths[c.patternIndex]-1 && pathNodes[slot+1]!=-1) {
                    toX = waypointX(ci, pathNodes[slot+1]);
                }
                // facingLeft is true when the leg heads toward larger x. The name is used as it
                // stands.
                c.facingLeft=(toX-fromX) > 0;
            }
        }
        if (state==6 && prev != 6) {
            int i = c.x;
            int j = c.y;
            triggerEvent(6, i, j, false);
        }
        // Entering the fall state turns the current point on the leg into free-fall coordinates.
        // pathIndex is set to -1 before the tests below, so on the else branch `c.pathIndex!=-1`
        // is never true.
        if (state==5 && prev != 5) {
            int k = c.progress;
            int dx = c.prevProgress;
            int j;
            j = c.patternIndex*100+c.pathIndex;
            c.pathIndex=-1;
            if (prev==1 && (c.pathIndex<pathLengths[c.patternIndex]-1)) {
                int dx3 = nodes[pathNodes[j+1]].x;
                int dy3 = nodes[pathNodes[j+1]].y;
                // Progress runs from 0 to 1024 along a leg. The y term 240*(k - k²/1024) adds a
                // hop that peaks halfway. For example, k=512 gives 240*256 = 61440.
                c.x = c.prevX+((dx3-c.prevX)>>(10))*k;
                c.y = c.prevY+((dy3-c.prevY)>>(10))*k+240*(k-(k*k>>(10)));
                c.prevX += ((dx3-c.prevX)>>(10))*dx;
                c.prevY += ((dy3-c.prevY)>>(10))*dx+240*(dx-(dx*dx>>(10)));
            } else if (c.pathIndex!=-1 && pathNodes[j]!=-1) {
                Waypoint node = nodes[pathNodes[j]];
                c.x=node.x;
                c.y=node.y;
                c.prevX=node.prevX;
                c.prevY=node.prevY;
            }
            c.progress=0;
        }
        if (state==8 && prev != 8 && c.loaded) {
            int k_match;
            k_match=-1;
            for (int k=0; k<projectileCount; k++)
                if (projectiles[k].held && projectiles[k].ownerIndex==ci) {
                    k_match=k;
                    break;
                }
            // This assumes a held projectile owned by ci exists. If none does, k_match stays -1
            // and the indexing throws.
            projectiles[k_match].hitX=targetX(ci);
            projectiles[k_match].hitY=targetY(ci);
            projectiles[k_match].kind=blinkTimer;
        }
        c.state = state;
        c.stateStart = globalTime;
    }

	// Position of the unit along its path, interpolated while it moves.
	private static int targetX(int ci) {
            int k;
            if ((k=currentWaypoint(ci))!=-1) {
                int tx=waypointX(ci, k);
                if (units[ci].state!=1) return (tx);
                // The leg delta is shifted right by 10 before it is multiplied by progress. This
                // keeps the product in int range, but it drops the low 10 bits of the delta.
                return tx + (((waypointX(ci, nextWaypoint(ci))-tx)>>10)*units[ci].progress);
            }
            return (units[ci].x);
	}
        
	private static int targetY(int ci) {
            int k;
            if ((k=currentWaypoint(ci))!=-1) {
                int ty=waypointY(ci, k);
                if (units[ci].state!=1) return ty;
                int Y1=waypointY(ci, nextWaypoint(ci));
                // The hop arc is the same one used when leaving for the fall state. Units that
                // yield move in a straight line instead.
                if (!shouldYield(ci)) return (ty + (((Y1-ty)>>10)*units[ci].progress) + 240*(units[ci].progress-(units[ci].progress*units[ci].progress>>10)));
                else return (ty + (((Y1-ty)>>10)*units[ci].progress));
            }
            return (units[ci].y);
	}

	private static boolean isThreatened(int ci) {
            Unit c=units[ci];
            int i;
            int x1, y1, x2, y2;
            x1=c.x;
            y1=c.y;
            if (c.pathIndex!=-1) {
                x1=nodes[pathNodes[c.patternIndex*100+c.pathIndex]].x;
                y1=nodes[pathNodes[c.patternIndex*100+c.pathIndex]].y;
            }
            if ((i=c.carSlot)==-1 || projectiles[i].expired) return false;
            x2=projectiles[i].hitX;
            y2=projectiles[i].hitY;
            int dx=(x1-x2)>>5;
            int dy=(y1-y2)>>5;
            // The distance is compared after shifting right by 5 to avoid overflow. 12996<<10
            // equals (114*32)²/1024, which means a radius of about 3648 coordinate units, or 114
            // after the shift.
            if (dx*dx+dy*dy <= 12996<<10) {
                // A negative heading needs a clear line of tiles. Any blocking tile on the trace
                // cancels the threat.
                if (projectiles[i].heading < 0 && traceTileLine(x1, y1, x2, y2, true)!=0) return false;
                return true;
            }
            return false;
        }

	private static int currentWaypoint(int ci) {
            if ((units[ci].pathIndex==-1) || pathLengths[units[ci].patternIndex]==0) return (-1);
            return (pathNodes[units[ci].patternIndex*100+units[ci].pathIndex]);
	}

	private static int nextWaypoint(int ci) {
            // This returns -1 on the last waypoint of the path. Callers that pass it to waypointX
            // must already know that a next node exists.
            if ((units[ci].pathIndex>=pathLengths[units[ci].patternIndex]-1)) return (-1);
            return (pathNodes[units[ci].patternIndex*100+units[ci].pathIndex+1]);
	}

	private static boolean isSlowType(int type) { return (type>=7 && type<=14); }

	private static void updateCar(int ci, int dt) {
            int k, j;
            Unit c=units[ci];
            if (haltAll) c.moving=false;
            // stuckTicks counts updates while the unit has no path, or while it sits on its target
            // body. Any other position resets the count.
            if (!(c.pathIndex!=-1 && c.targetBody!=pathNodes[c.patternIndex*100+c.pathIndex])) c.stuckTicks++;
            else c.stuckTicks=0;
            c.prevProgress=c.progress;
            if (c.state==7) {
                k=globalTime-c.stateStart;
                setActorState(ci, 3);
                if (k>250) c.pending=false;
                if (k>500) setCarState(ci, 0);
            }
            if (c.state==1) {
                if (c.pathIndex!=-1 && pathNodes[c.patternIndex*100+c.pathIndex]==c.targetBody) {
                    setCarState(ci, 0);
                }
                else if (nodes[pathNodes[c.patternIndex*100+c.pathIndex+1]].occupied) {
                    setCarState(ci, 5);
                    c.progress=0;
                }
                else {
                    c.progress += (c.speed*dt)/1000;
                    j=0;
                    // A progress of exactly 1024 does not advance the node. The unit only steps
                    // once it passes the end of the leg. Each full 1024 moves it one node along.
                    while (c.progress>1024) {
                        j=1;
                        c.progress-=1024;
                        c.pathIndex++;
                    }
                    if (j!=0) {
                        setCarState(ci, 0);
                        c.progress=0;
                    }
                    else {
                        boolean curLeft = c.facingLeft;
                        c.facingLeft = (c.x-c.prevX) > 0;
                        if (!shouldYield(ci)) {
                            int n = c.patternIndex*100+c.pathIndex;
                            // A node is low when it is not flagged 0x10, is not already a slow
                            // animation, and has three clear tiles above it. The negation of that
                            // is stored here. The three-tile probe is shared with nextLowNode.
                            boolean lowNode = !(pathNodes[n]!=-1
                                                    && (nodes[pathNodes[n]].flags&0x10)==0
                                                    && (c.animId<7 || c.animId>13)
                                                    && 0 == traceTileLine(nodes[pathNodes[n]].prevX,nodes[pathNodes[n]].prevY,
                                                            nodes[pathNodes[n]].prevX,nodes[pathNodes[n]].prevY-tileHeight*3,false));

                            boolean nextLowNode = !((nodes[pathNodes[n+1]].flags&0x10)==0
                                                        && 0 == traceTileLine(nodes[pathNodes[n+1]].prevX,nodes[pathNodes[n+1]].prevY,
                                                            nodes[pathNodes[n+1]].prevX,nodes[pathNodes[n+1]].prevY-tileHeight*3,false));
                                                    
                            boolean turning = curLeft!=c.facingLeft;
                            if (lowNode && nextLowNode) setActorState(ci, 3);
                            else if (!lowNode && !nextLowNode) {
                                if (!turning)
                                    setActorState(ci, 1);
                                else
                                {
                                    setActorState(ci, 25);
                                    resetActor(ci);
                                }
                            }
                            else if (lowNode && !nextLowNode) setActorState(ci, 20);
                            else if (!turning) setActorState(ci, 21);
                            else {
                                setActorState(ci, 26);
                                resetActor(ci);
                            }
                        }
                        else setActorState(ci, 2);
                    } // not falling
                }// not arrived at the next node
            }// if state==1
            else if (c.state==0) {
                if (c.pathIndex!=-1) {
                    c.prevX=nodes[pathNodes[c.patternIndex*100+c.pathIndex]].prevX;
                    c.prevY=nodes[pathNodes[c.patternIndex*100+c.pathIndex]].prevY;
                    c.x=nodes[pathNodes[c.patternIndex*100+c.pathIndex]].x;
                    c.y=nodes[pathNodes[c.patternIndex*100+c.pathIndex]].y;
                }
                if (c.pathIndex!=-1 && nodes[pathNodes[c.patternIndex*100+c.pathIndex]].occupied) {
                    setCarState(ci, 5);
                }
                else if (isThreatened(ci)) setCarState(ci, 3);
                else {
                    int dx3, dy3;
                    k = globalTime-c.stateStart;
                    boolean shouldYield = shouldYield(ci);
                    boolean travelledAll=(c.pathIndex>=pathLengths[c.patternIndex]-1);
                    // 2100/50 means more than 42 stuck ticks on the road before animation 23
                    // plays.
                    if (isOnRoad(ci) && units[ci].stuckTicks*50>2100) {
                        setActorState(ci, 23);
                    } else if (!isOnRoad(ci) && 0 == traceTileLine(c.prevX, c.prevY, c.prevX,c.prevY-3*tileHeight,false))
                    {
                        setActorState(ci, 0);
                        // swing angle from the time since launch, looked up in the sine/cosine table
                        int an=(3*(globalTime-c.launchTick)<<13)/400;
                        // For a negative angle, this clears every bit above bit 15 except through
                        // the subtraction, which wraps the value into 0..0xffff.
                        if (an<0) {an -= an & ~0xffff;}
                        int an2=(an&0xffff)/256;
                        dx3=sinCos[an2<<1];
                        dy3=-sinCos[(an2<<1)+1];
                        if (c.facingLeft) {
                            dx3=-dx3;
                        }
                        offsetNode(pathNodes[c.patternIndex*100+c.pathIndex], dx3*15, dy3*15);
                    }
                    else if (shouldYield) {
                        if (!travelledAll && c.pathIndex!=-1 && pathNodes[c.patternIndex*100+c.pathIndex]!=-1) 
                             setActorState(ci, 2);
                        else setActorState(ci, 4);
                    } else setActorState(ci, 4); //wait
                    int wait=400;
                    // A waypoint flagged 0x10 cuts the idle wait from 400 to 100.
                    if ((j=currentWaypoint(ci))!=-1 && (nodes[j].flags&0x10)!=0) wait=100;
                    if (k>wait || shouldYield) {
                        if (c.pathIndex!=-1 && pathNodes[c.patternIndex*100+c.pathIndex]==goalWaypoint) {
                            setCarState(ci, 4);
                        } else if (travelledAll) {
                            if (k>400) {
                                // The return value is discarded. The call only advances the random
                                // sequence.
                                nextAbsRandom();

                                planUnitMove(ci);
                                units[ci].moving=false;
                                updateUnitRoute(ci);
                                setCarState(ci, 1);
                            }
                        } else {
                            updateUnitRoute(ci);
                            setCarState(ci, 1);
                            if (shouldYield) {
                                if (isAtRest(ci)) setCarState(ci, 6);
                                else if (units[ci].state==1) updateCar(ci, dt);
                            }
                        }
                    }
                }
            }
            else if (c.state==4) {
                int gridCenter = nodes[goalWaypoint].x/tileWidth;
                // The target column is clamped to within 3 tiles of the goal column. The second
                // clamp compares col - gridCenter, which is at most 0 after the first line, so
                // that clamp does not change the value.
                int col = gridCenter-leftBound>3 ? gridCenter-3 : leftBound;
                col = col-gridCenter>3 ? gridCenter+3 : col;
                // Finished units spread across the columns by index. For example, with col=10,
                // maxColumn=20 and ci=2, k = 10*tw + 10*tw*2/5 = 14*tw.
                k = col*tileWidth+(maxColumn-col)*tileWidth*ci/5;
                // Units within 10000 of their spot stop and play animation 27. Otherwise they walk
                // 10000 per update toward it.
                if (absValue(k-c.x)<10000) {
                    c.prevX = c.x;
                    if (!isSlowType(units[ci].animId) && units[ci].animId!=27) setActorState(ci, 27);
                }
                else {
                    if (k<c.x) {
                        c.prevX = c.x;
                        c.x = c.x - 10000;
                        c.facingLeft = false;
                    }
                    else {
                        c.prevX = c.x;
                        c.x = c.x + 10000;
                        c.facingLeft = true;
                    }
                    setActorState(ci, 2);
                }
            }
            else if (c.state==8) {
                k = globalTime-c.stateStart;
                j = pointerX-cameraBase;
                // The scroll threshold is 1915 plus a per-unit spread of 0 to 99 derived from ci.
                // The unit turns in the 333 units before the threshold and runs off past it.
                int pos = 1600+315;
                pos += nextRandom((ci*123+511))%100;
                boolean left = (nodes[goalWaypoint].x < (mapWidth*tileWidth>>1));
                if (j>pos-333 && j<pos)
                {
                    setActorState(ci, 7);
                    c.facingLeft = !left;
                }
                if (j>pos) {
                    if (left) {
                        c.prevX = c.x;
                        c.x -= 10000;
                        c.facingLeft = false;
                    }
                    else {
                        c.prevX = c.x;
                        c.x += 10000;
                        c.facingLeft = true;
                    }
                    setActorState(ci, 28);
                }
                else if (k<=50) {
                    setActorState(ci, 22);
                }
            }
            else if (c.state==3) {
                if (units[ci].carSlot!=-1) {
                    setObjectTarget(units[ci].carSlot, ci);
                    units[ci].loaded=true;
                    // This releases the captured slot's block flag and clears the unit's link
                    // before the capture is counted.
                    blockedFlags[units[ci].carSlot]=false;
                    units[ci].carSlot=-1;
                    capturedCount++;
                    units[ci].progress=0;
                    units[ci].prevProgress=0;
                    setActorState(ci, 22);
                }
                k = globalTime-c.stateStart;
                if (k>800) setCarState(ci, 0);
            }
            else if (c.state==5) {
                c.facingLeft=(c.x-c.prevX>0);
                setActorState(ci, 6);
                applyGravity(ci);
                k = globalTime-c.stateStart;
                {
                    int kc;
                    // After 200 time units in the air, the unit snaps onto any node within 40 that
                    // has a clear line to it. The unit's pattern is replaced by that single node.
                    if (k>200 && (kc=findNearNode(c.x, c.y, 40))!=-1 && 0==traceTileLine(c.x, c.y, nodes[kc].x, nodes[kc].y,false)) {
                         pathNodes[c.patternIndex*100]=kc;
                         pathLengths[c.patternIndex]=1;
                         c.pathIndex=0;
                         c.progress=0;
                         c.prevProgress=0;
                         c.moving=false;
                         setCarState(ci, 0);
                    }
                }
            }

            // A unit that is idle or falling with a negative y is treated as having left the map.
            if ((c.state==0 || c.state==5) && c.y<0) setCarState(ci, 6);
	}

	private static boolean isOnRoad(int ci) {
            int k,cl;

            if (units[ci].pathIndex==-1 || units[ci].state==5) {
                // Off the path, the unit is on the road when the tile in the row above its tile
                // row is not of type 0.
                if ((cl=getTileType(units[ci].x/tileWidth, units[ci].y/tileHeight-1))!=0) return true;
                else return false;
            } else if ((k=pathNodes[units[ci].patternIndex*100+units[ci].pathIndex])==-1) return true;
            else if ((k==startWaypoint || k==goalWaypoint || (nodes[pathNodes[units[ci].patternIndex*100+units[ci].pathIndex]].flags & 0x10)!=0)) return true;
            else return false;
	}

	private static boolean isAtRest(int ci) {
            if (units[ci].pathIndex!=-1 && units[ci].state!=5) return false;
            int row = units[ci].y/tileHeight;
            // The unit rests only when it has not moved vertically and, unless it is in row 0, the
            // tile in the row above is type 10.
            if ((getTileType(units[ci].x/tileWidth, row-1)!=10 && row>0) || (units[ci].y-units[ci].prevY)!=0) {
                return (false);
            }
            return true;
	}

	private static void applyGravity(int ci) {
            int px = units[ci].x;
            int py = units[ci].y;
            // Verlet-style step: new y = y + velocity - 8192 - velocity/128. That is a constant
            // pull toward lower y plus a drag of 1/128 of the velocity.
            units[ci].y += units[ci].y-units[ci].prevY-8192-(units[ci].y-units[ci].prevY>>7);
            units[ci].prevX=px;
            units[ci].prevY=py;
            units[ci].prevProgress=0;
            units[ci].progress=0;
            units[ci].pathIndex=-1;

            int ii;
            if (0!=(ii=traceTileLine(px, py, units[ci].x, units[ci].y, true))) {
                // Hitting tile type 10 ends the unit in state 6 instead of landing.
                if (ii==10) {
                    setCarState(ci, 6);
                    return;
                }
                units[ci].x=units[ci].prevX;
                if (isOnRoad(ci)) {	// landing
                    // A landing snaps y to gridSize. Setting prevY equal to it clears the vertical
                    // velocity.
                    units[ci].y=units[ci].prevY=gridSize;
                    setCarState(ci, 0);
                }
            }
	}

	// True at the end of the path, or when the next flagged waypoint is level with
	// the current one and the ground between them has no gap.
	private static boolean shouldYield(int ci) {
            if (isOnRoad(ci)) {
                if (units[ci].pathIndex==-1 || units[ci].pathIndex>=pathLengths[units[ci].patternIndex]-1) return (true);
                Waypoint ni=nodes[pathNodes[units[ci].patternIndex*100+units[ci].pathIndex+1]];
                int n1=pathNodes[units[ci].patternIndex*100+units[ci].pathIndex];
                int dx1,dy1,dxdir;
                if ((ni.flags & 0x10)!=0 && (n1==-1 || nodes[n1].y-ni.y==0)) {
                    dx1=(n1==-1)?units[ci].x:nodes[n1].x;
                    dy1=(n1==-1)?units[ci].y:nodes[n1].y;
                    dxdir=ni.x-dx1;
                    dx1/=tileWidth; dy1/=tileHeight;
                    boolean uscore=false;
                    int i,ii=Math.abs(dxdir)/tileWidth;
                    // Only interior tiles are checked. Both end tiles of the span are skipped, so
                    // spans of two tiles or fewer always count as solid.
                    for (i=1; i<ii-1; i++) {
                        if (getTileType(dxdir<0?dx1-i:dx1+i,dy1-1)==0) {uscore=true; break;}
                    }
                    if (!uscore) return true;
                    else return false;
                }
            }
            return false;
	}

	/**
	 * True when every unit has finished, or is standing on its own target body.
	 */
	private static boolean allCarsPlaced() {
            for (int k=0; k<unitCount; k++) {
                if ((units[k].state==4 || units[k].state==6)) continue;
                if (units[k].pathIndex==-1 || units[k].targetBody!=pathNodes[units[k].patternIndex*100+units[k].pathIndex]) {
                    return false;
                }
            }
            return true;
	}
}
