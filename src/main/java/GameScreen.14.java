import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{

	private static int[] pixelBuffer;
	private static int bufferLength;
	private static int bufferLength2;
	private static byte[] idatChunk = "IDAT".getBytes();
	private static byte[] bufferA = new byte[8506];
	private static int animTick;
	private static byte[] bufferB = new byte[8506];
	private static int animFrame2;
	private static int level = 1;
	private static int currentMusic;
	private static Player musicPlayer;
	private static int currentMusicId;
	private static boolean paused = false;
	private static Font smallFont = Font.getFont(64, 1, 8);
	private static int textColor;
	private static int elapsedFrames;
	private static int frameTime2;
	private static int cameraX;
	private static int frameDelta;
	private static boolean loaded;
	private static int currentTime;
	private static byte[] eventCounts;
	private static boolean running = true;
	private static String[] strings = new String[215];
	private static Graphics graphics;
	private static boolean busy;
	private static boolean accumulating;
	private static int runtimeConfig;
	private static int actorDirection;
	private static int labelPhase;
	private static int gameMode;
	private static int gameSubState;
	private static int localTimer;
	private static int anchorX;
	private static int anchorY;
	private static int cameraX2;
	private static int cameraY2;
	private static int dialogCounter;
	private static int anchorX2;
	private static int anchorY2;
	private static int dialogIconId;
	private static int[] blendState = new int[8];
	private static short[] sineTable;
	private static int bulletX;
	private static int bulletY;
	private static int bulletSpeed;
	private static boolean bulletActive;
	private static int enemyX;
	private static int buildingCol;
	private static int buildingRow;
	private static int buildingLevel;
	private static int lastTouchX;
	private static int currentMenuAction;
	private static int bonusFrame;
	private static int dialogStyle;
	private static int dialogTextIndex;
	private static int dialogTitleIndex;
	private static int cursorY2;
	private static boolean cursorVisible;
	private static int difficulty;
	private static boolean[] rewardClaimed;
	private static boolean dialogShown;
	private static int savedY;
	private static int keyCode;
	private static int keyDelay;
	private static boolean fireReleased;
	private static boolean bombReleased;
	private static boolean hudHidden;
	private static Cell[] cells;
	private static int projectileCount;
	private static Projectile[] projectiles;
	private static int tileWidth;
	private static int tileHeight;
	private static int beatAccumulator;
	private static int offsetX;
	private static int offsetY;
	private static int viewTargetX;
	private static int viewTargetY;
	private static int menuAnchorX;
	private static int dialogCursor;
	private static int cameraMode;
	private static int gameDays;
	private static int cameraBase2;
	private static int actorPhase;
	private static int camX;
	private static int camY;
	private static int bestA;
	private static int activeState;
	private static int cameraMinX;
	private static int cameraMinY;
	private static int endState;
	private static int bestScore3;
	private static int frameRemain;
	private static int bestTime;
	private static boolean inMenu;
	private static int currentState;
	private static boolean bonusShown;
	private static Waypoint[] nodes;
	private static Edge[] edges;
	private static int nodeCount;
	private static int edgeCount;
	private static int delayTotal;
	private static Unit[] units;

	private static void drawTrack() {
		int barX 	= cameraX - cameraBase2;
		if (cameraMode != 0 && cameraMode != 2 || cameraMode == 2 && barX > 500)
			return;
		int rem = delayTotal - bestScore3;
		int rem2 = delayTotal - frameRemain;
		int time = frameTime2 - bestTime;
		int countY = 13;
		int shakeX = 0;
		int shakeY = 0;
		if (frameRemain < 0) {
			// the shake fades out over the first 300 ms
			if (time < 300) {
				// Shake amplitude falls linearly from 17 pixels at time 0 to 1 at 300 ms; e.g. at
				// time 150 it is 16*150/300+1 = 9, so shakeX spans -9..8.
				int shake = 16 * (300 - time) / 300 + 1;
				// Seeding with frameTime2/30 keeps the same offset for about 30 ms, so the shake
				// changes in steps rather than every frame.
				shakeX = nextRandom (frameTime2 / 30 + 91275) % (shake * 2) - shake;
				shakeY = nextRandom (frameTime2 / 30 + 19358) % shake;
			}
			if (time < 800) {
				drawText (32769, strings [68], 64, 27, 17);
				drawText (32769, strings [69], 64, 36, 17);
			}
		}
		else if (time < 900) {
			// When the remaining count dropped, the second number slides up out of view over the
			// first 150 ms; otherwise the two counts are swapped and it slides in after 750 ms.
			if (frameRemain < bestScore3)
				countY = interpolate (-15, 13, 150 - time, 150, 2);
			else {
				 int temp = rem;
				 rem = rem2;
				 rem2 = temp;
				 time -= 750;
				 countY = interpolate (-15, 13, time, 150, 2);
			}
		}

		// Track length is two pixels per unit of delayTotal, matching the 2 pixel step of the
		// marks drawn below, minus 2.
		int rem3 	= 2 * delayTotal - 2;
		int src 	= 0;
		int trackY 	= 13;
		int elapsed = barX;
		boolean edgeActive = false;
		if (gameDays != 4 && gameDays != 3) {
			if (gameDays == 2) {
				if (barX < 500) {
					edgeActive = true;
					rem3 = interpolate (-6, rem3, barX - 100, 400, 1);
					trackY = interpolate (-11, 13, barX, 500, 1);
				}
			}
			else if (cameraMode == 2 && barX < 500) {
				edgeActive = true;
				rem3 = interpolate (rem3, -6, barX, 400, 1);
				trackY = interpolate (13, -11, barX, 500, 1);
			}
		}
		else {
			if (barX < 500)
				return;
			// In modes 3 and 4 the track waits 500 ms, then drops in over 600 ms, then widens over
			// the next 750 ms.
			barX -= 500;
			if (barX < 600) {
				rem3 = -6;
				trackY = interpolate (-22, 13, barX, 500, 1);
				rem = 0;
				edgeActive = true;
			}
			else if (barX - 600 < 750) {
				barX -= 600;
				rem3 = interpolate (-6, rem3, barX, 500, 1);
				rem = interpolate (0, rem, barX, 450, 0);
				edgeActive = true;
			}
		}

		int posX = shakeX + 15;
		int posY = trackY + shakeY;
		// The first clip limits the tiled body to the track length, so the 16 pixel tiles never
		// overrun; the second widens it by 6 for the end cap.
		setClip (posX + 11-2, 0, rem3+2, 128);
		for (int i = 0; i < rem3+2; i += 16)
			drawSprite (56, posX+11 - 2 + i, posY, 6, 0);
		setClip (posX + 11-2, 0, rem3+2+6, 128);
		drawSprite (57, posX+11 + rem3, posY, 6, 0);
		setClip (0,0,128,128);
		if (eventCounts [11] == 0)
			drawSprite (55, posX, posY, 3, 0);
		else {
			// Cells are laid out as a 3x3x3 block indexed column, then row, then level; each index
			// must stay in 0..2 or the lookup leaves the array.
			Cell s 		= cells [buildingCol*3*3 + buildingRow*3 + buildingLevel];
			int threshold = s.threshold;
			if (delayTotal-bestScore3 >= threshold)
				drawSprite (59, posX, posY, 3, 0);
			else
				drawSprite (60, posX, posY, 3, 0);
		}
		if (edgeActive) {
			setClip (posX + 11-2,0,rem3+2+3, 128);
		}
		int xx = posX+11;
		for (int i = 0; i < rem; i++) {
			int f = 52;
			// The mark at index rem2 is hidden until 750 ms and then blinks every 100 ms for 500
			// ms, so the most recent change stands out.
			if (i == rem2 && rem2 < rem) {
				if (time < 750)
					f = -1;
				else if (time - 750 < 500)
					f = 52+(time/100&1);
			}
			if (f >= 0)
				drawSprite (f, xx, posY-1, 6, 0);
			xx += 2;
		}

		// Marks beyond rem use the other sprite, so filled and empty marks together always total
		// delayTotal.
		for (int i = 0; i < delayTotal - rem; i++) {
			drawSprite (54, xx, posY-1, 6, 0);
			xx += 2;
		}
		setClip (0, 0, 128, 128);
		graphics.setColor (0xFFFFFF);
		drawText (3, String.valueOf (new StringBuffer ("").append (rem).toString()), posX, posY+shakeY-7,17);
		if (frameRemain >= 0 && time < 900)
			drawText (3, String.valueOf (new StringBuffer ("").append (rem2).toString()), posX, countY+shakeY-7,17);
		if (eventCounts [11] != 0) {
			// Bonus timing is measured from 1350 ms after the camera base.
			elapsed -= 1350;
			Cell s = cells [buildingCol*3*3 + buildingRow*3 + buildingLevel];
			int threshold = s.threshold;
			if (cameraMode == 0 && (gameDays == 3 || gameDays == 4) && elapsed > 0 && elapsed < 2000) {
				if (bonusShown == false) {
					if (threshold > 1)
						drawMessageBox (32769, substitute (strings [27], String.valueOf (new StringBuffer ("").append (threshold).toString()), 1), 0, 27, 128, 128, 0, 0, 8, true);
					else
						drawMessageBox (32769, strings [28], 0, 27, 128, 128, 0, 0, 8, true);
					// The message box is opened once per pass; bonusShown stays true until
					// something else clears it.
					bonusShown = true;
				}
				drawLabels (dialogIconId, anchorX2, anchorY2, labelPhase >> 10);
			}
			// In mode 2 the marker is always shown; otherwise it blinks every 300 ms from 0 to
			// 2000 ms and stays on after that.
			if ((elapsed > 0 || gameDays == 2) && (gameDays == 2 || elapsed > 0 && elapsed < 3000 && (elapsed/300&1) == 0 || elapsed >= 2000)) {
				drawSprite (58, labelX (threshold)-1, posY, 3, 0);
			}
		}
	}

	private static void drawOverlay()
	{
		int barX 		= cameraX - cameraBase2;
		int barH 	= lerp (1000, 0, barX, 500);
		if (cameraMode != 6 && cameraMode != 5) {
			if (cameraMode != 2)
				barH = lerp (0, 1500, barX, 500);
		}
		else
			barH = lerp (0, 0, barX, 2000);

		if (inMenu == false && (accumulating || busy == false)) {
			int time = frameTime2 - enemyX;
			if (bulletSpeed > 0) {
				if (bulletActive == false) {
					// Positions are kept in 22.10 fixed point, hence the shift by 10.
					bulletY = interpolate (128, 0, time, 350, 0) << 10;
					bulletX = interpolate (128, 0, time, 350, 0) << 10;
					// Wraps the offset into one tile period so the scroll repeats instead of
					// growing: 6144 is 6 pixels and 196608 is 192 pixels in fixed point.
					if (bulletY < -6144) { bulletY -= bulletY/6144*6144; }
					if (bulletX < -196608) { bulletX -= bulletX/196608*196608; }
				}
				else{
					bulletY = interpolate (0, -128, time, 350, 0) << 10;
					bulletSpeed = interpolate (128, -6, time, 350, 0) << 10;
					bulletX = interpolate (0, -128, time, 350, 0) << 10;
					setClip (0, 0, bulletSpeed>>10, 128);
					drawSprite (1099, 0, 0, 20, 0);
					setClip (0, 0, 128, 128);
				}
				int x = bulletY >> 10;
				int to = bulletSpeed >> 10;
				graphics.setColor (0x0000);
				// Tiles are drawn every 6 pixels from x to `to`, matching the 6 pixel wrap above;
				// the black rectangles cover 8 pixels on each side.
				for (int i = x; i < to; i += 6) {
					drawSprite (333, i, 0, 20, 0);
					drawSprite (333, i, 128, 36, 0);
				}
				graphics.fillRect (x - 8, 0, 8, 128);
				graphics.fillRect (to, 0, 8, 128);
			}
		}
		if (cameraMode != 4 && hudHidden == false && inMenu == false && (accumulating || busy == false)) {
			if (cameraMode == 0 || cameraMode == 2) {
				int barX2 	= cameraX - cameraBase2;
				// The bar appears at once in mode 0 outside day 2, otherwise after 608 ms.
				int offX 	= cameraMode == 0 && gameDays != 2 ? 0 : 608;
				if (barX2 >= offX) {
					int barY 	= 116;
					if (barX2 - offX < 380)
						barY = interpolate (148, 116, barX2 - offX, 190, 1);
					// Once the bar has settled and the count is nearly done, it bobs by up to 20
					// pixels; the 512 entry sine table is scaled by 20 and shifted down by 16.
					if (barX2 >= offX + 912 && cameraMode == 0 && bestScore3 >= delayTotal-1)
						barY += sineTable [cameraX >> 2 & 0x1FF] * 20 >> 16;
					drawSprite (71, 13, barY, 3, 0);
					drawSprite (cameraMode == 0 ? 69 : 73, 13, barY, 3, 0);
				}
				if ((cameraMode == 2 || gameDays == 2) && barX2 < 304) {
					int barY2 	= interpolate (96, 116, 304 - barX2, 304, 1);
					drawSprite (72, 13, 116, 3, 0);
					if (cameraMode == 2)
						drawSprite (70, 13, barY2, 3, 0);
					else
						drawSprite (73, 13, barY2, 3, 0);
				}
			}
			drawSprite (74, 122, 123, 3, 0);
		}

		if (cameraMode == 0 && gameDays != 2 || cameraMode == 2) {
			int barX2 	= dialogCursor - actorPhase;
			if (cameraMode == 0) barX2 -= 1000;
			// The banner lasts 3000 ms: the first 1500 slide it in from the right, the second 1500
			// slide it out to the left.
			if (barX2 >= 0 && barX2 < 3000) {
				int fromX = 192;
				int toX = 64;
				int textY = 43;
				boolean f = false;
				if (barX2 > 1500) {
					toX = -64;
					fromX = 64;
					barX2 -= 1500;
					f = true;
				}
				if (cameraMode == 2) {
					textY += 24;
					int ypos = 0;
					int id = 430;
					if (barX2 > 600) {
						id = 431;
						// A bounce that decays over 500 ms after the first 600 ms; the absolute
						// sine keeps it above the baseline.
						ypos = -(barX2 - 600 < 500 ? (500 - (barX2 - 600)) * abs (sineTable [350 * (barX2 - 600) >> 8 & 0x1ff]) : 0) >> 17;
					}
					if (f)
						id = 431;
					drawSprite (id, interpolate (fromX, toX, barX2, 500, 0), ypos + 67, 33, 0);
				}
				graphics.setColor (0xFFFFFF);
				if (cameraMode == 0) {
					if (eventCounts [11] == 0)
						drawTextAligned (3, fromX, textY, toX, textY, strings [109], barX2 << 1, 17);
				}
				else if (barX2 > 600 || f) {
					int y3 = f == false
							? (barX2 - 600 < 500 ? (500 - (barX2 - 600)) * sineTable [750 * (barX2 - 600) >> 8 & 0x1ff] : 0) >> 20 : 0;
					drawText (3, strings [110], interpolate (fromX, toX, barX2, 250, 0), textY + y3, 17);
				}
			}
		}
		if (cameraMode == 5 || cameraMode == 6) {
			boolean f = cameraMode == 5;
			graphics.setColor (0x00FF00);
			textColor = 0xFFFFFF;
			graphics.setColor (0xFFFFFF);
			int t = frameTime2 - menuAnchorX;
			int id;
			if (f) {
				int n = 0;
				for (int i = 0; i < projectileCount; i++) {
					if (projectiles [i].active)
						n++;
				}
				// Text index is offset by the number of active projectiles, so consecutive strings
				// from 93 must exist for every count.
				id = n + 93;
			}
			else if (countSpecialUnits() >= 5)
				id = 112;
			else
				id = 111;
			drawTextAligned (3, 192, 64, 64, 49, strings [id], t << 1, 33);
			if (cameraX - cameraBase2 > 1950) {
				// These two results are unused; only the third measurement positions the text.
				measureText (32769, strings [108]);
				measureText (32769, "5");
				drawText (32769, strings [108], 64 - (measureText (32769, "5") >> 1), 96, 17);
			}
		}

		drawSlots();
	}


	private static void drawMapCursor() {
		if (cameraMode != 0)
			return;
		// World to screen: scale by 8 over the tile size and center on 64, the middle of the 128
		// pixel view. Y is negated because world y grows upward.
		int px = ((camX + offsetX) << 3) / tileWidth + 64;
		int py = ((-(camY + offsetY)) << 3) / tileHeight + 64;
		if (endState != 3) {
			if (endState == 0) {
				drawSprite (485, px, py, 3, 0);
			}
			drawScene (camX, camY);
			return;
		}
		drawScene (-viewTargetX, -viewTargetY);
	}

	private static void countLinks() {
		bestScore3 = 0;
		for (int i = 0; i < edgeCount; i++) {
			// A link counts only while active and while at least one end node lacks flag 0x80.
			if (!edges [i].inactive) {
				if ((nodes [edges[i].fromIndex].flags&0x80) ==0
					|| (nodes [edges[i].toIndex].flags&0x80) ==0)
					bestScore3++;
			}
		}
	}

	private static void playLinkSounds() {
		for (int i = 0; i < edgeCount; i++) {
			if (!edges [i].inactive) {
				Waypoint n1,n2;
				n1 = nodes [edges[i].fromIndex];
				n2 = nodes [edges[i].toIndex];
				// Roughly one active link in ten is tested per call, which thins out the sounds.
				if (nextAbsRandom ()%10 == 0) {
					int w = 128, h = 128;
					int x1 = (((n1.x+offsetX)<<3)/ tileWidth)+64;
					// Y here uses offsetX and tileWidth, unlike the other projections, so the
					// on-screen test differs from where links are drawn.
					int y1 = (((n1.y+offsetX)<<3)/ tileWidth)+64;
					if (x1 < 0 || x1 >= w || y1 < 0 || y1 >= h)
						continue;
					int x2 = (((n2.x+offsetX)<<3)/ tileWidth)+64;
					int y2 = (((n2.y+offsetX)<<3)/ tileWidth)+64;
					if (x2 < 0 || x2 >= w || y2 < 0 || y2 >= h)
						continue;
					int vol;
					int t = edges[i].tension;
					// Tension from 4000 to 7500 in either direction maps onto volume 0..255; at
					// 7500 or beyond it is 255. Example: 5750 gives (1750<<8)/3500 = 128.
					if (t < 7500 && t > -7500){
						if (t > 4000)
							vol = ((t-4000)<<8)/3500;
						else if (t < -4000)
							vol = ((-t-4000)<<8)/3500;
						else
							vol = 0;
					}
					else
						vol = 255;
					if (vol > 0) {
						int n;
						if ((n = nextAbsRandom () %3) == 0)
							playCue (31, 128, 1);
						else if (n == 1)
							playCue (32, 128, 1);
						else
							playCue (33, 128, 1);
					}
				}
			}
		}
	}

	private static void drawLinks() {
		// Blend weight in 1/1024 units: beatAccumulator 0..50 moves each point from dir toward
		// position, e.g. 25 gives a1 = 512, the midpoint.
		int a1 = (beatAccumulator << 10) / 50;
		int a2 = 1024 - a1;
		Waypoint from;
		Waypoint to;
		for (int i = 0; i < edgeCount; i++) {
			// Inactive links are still drawn while their flash time runs down, then skipped.
			if (edges [i].inactive && edges[i].flashTime <= 0) continue;
			from = nodes [edges [i].fromIndex];
			to = nodes [edges [i].toIndex];
			if (edges [i].flashTime > 0)
				edges [i].flashTime -= frameDelta;
			int ax1 = (from.x*a1 + from.dirX*a2)>>10;
			int ay1 = (from.y*a1 + from.dirY*a2)>>10;
			int ax2 = (to.x*a1 + to.dirX*a2)>>10;
			int ay2 = (to.y*a1 + to.dirY*a2)>>10;
			ax1 += from.offX;
			ay1 += from.offY;
			ax2 += to.offX;
			ay2 += to.offY;
			int vx1,vx2,vx3,vx4;
			vx1 = (((ax1+offsetX)<<3)/ tileWidth)+64;
			vx2 = ((-(ay1+offsetY)<<3)/ tileHeight)+64;
			vx3 = (((ax2+offsetX)<<3)/ tileWidth)+64;
			vx4 = ((-(ay2+offsetY)<<3)/ tileHeight)+64;
			// A link is skipped only when both ends lie off the same side of the view.
			if ((vx1 < 0 && vx3 < 0) || (vx2 < 0 && vx4 < 0)
				|| (vx1 > 128 && vx3 > 128) || (vx2 > 128 && vx4 > 128)) continue;
			if (edges[i].inactive) {
				// The flash fades to gray and wraps through the 0xFF mask: at flashTime 150 the
				// level is 510&255 = 254.
				int v6 = 510 * edges[i].flashTime / 150 & 0xFF;
				graphics.setColor (v6 | v6 << 8 | v6 << 16);
				drawThickLine (vx1, vx2, vx3, vx4, 3, false);
				continue;
			}
			int t2 = edges[i].tension;
			boolean f = (edges [i].flags&1) != 0;
			int vol;
			if (t2 < 7500 && t2 > -7500){
				if (t2 > 2000)
					vol = ((t2-2000)<<8)/5500;
				else if (t2 < -2000)
					vol = ((-t2-2000)<<8)/5500;
				else
					vol = 0;
			}
			else
				vol = 255;
			int dx = vx3 - vx1;
			int dy = vx4 - vx2;
			int aAng = computeAngle (dx, dy) & 0x1ff;
			int aLen = approxDistance (dx, dy);
			// Keeps the division below from dividing by zero when both ends meet.
			if (aLen < 1) aLen = 1;
			int vx = dx*5/aLen;
			int vy = dy*5/aLen;
			aLen -= 10;
			// keep a 5 pixel gap at both ends of the link
			int sx = vx1 + vx;
			int sy = vx2 + vy;
			int spanX = dx - (vx << 1);
			int spanY = dy - (vy << 1);

			int seg, stepX, stepY, sprite, flip=0;
			// One sprite every 6 pixels along the link; the span is in 24.8 fixed point so small
			// steps add up.
			seg = aLen / 6 + 1;
			stepX = seg != 0 ? (spanX<<8)/seg : 0;
			stepY = seg != 0 ? (spanY<<8)/seg : 0;
			// Angle 0..511 is rounded to one of 32 directions; the upper 16 reuse the lower
			// sprites mirrored.
			sprite = ((aAng+4)>>3)&0x1f;

			if (sprite >= 16) {
				flip = 1;
				sprite -= 16;
			}

			sprite += 350;

			sx <<= 8;
			sy <<= 8;

			if (f) sprite += 64;
			if (f == false && vol > 0) {
				int lf;
				// Stressed links move to a later sprite group in steps of 16, doubling the volume
				// and capping it at 255 first.
				sprite += ((lf=vol<<1)>255?255:lf) >> 2 & ~0xf;
			}
			for (int i1 = 0; i1 <= seg; i1++) {
				drawSprite (sprite, sx>>8, sy>>8, 3, flip);
				sx += stepX;
				sy += stepY;
			}
		}
	}

	private static void drawNodes() {
		int dx = frameTime2 - cameraMinX;
		int dy = frameTime2 - cameraMinY;
		int elapsed = dx < dy ? dx : dy;
		// Highlighting of the selected nodes waits until 400 ms after the later of the two camera
		// anchors.
		int onlyLocation = (endState != 0 && endState != 1 || elapsed >= 400) && (endState != 2 || elapsed >= 400) ? 1 : 0;

		int a1 = (beatAccumulator << 10) / 50;
		int a2 = 1024 - a1;
		Waypoint n;
		int nodex,nodey;
		graphics.setColor (8973926);
		for (int i = 0; i < nodeCount; i++) {
			n = nodes [i];
			if (n.hidden) continue;
			int x, y;
			x = (n.x*a1 + n.dirX*a2)>>10;
			y = (n.y*a1 + n.dirY*a2)>>10;
			x += n.offX;
			y += n.offY;
			nodex = (((x+offsetX)<<3)/ tileWidth)+64;
			nodey = ((-(y+offsetY)<<3)/ tileHeight)+64;
			if ((nodex < -3) || (nodex > 130) || (nodey < -3) || (nodey > 131)) continue;
			if ((n.flags&4) != 0) continue;
			int id = (n.flags&1) != 0 ? 326 : 320;
			if (id == 320) {
				int dt = frameTime2 - n.depth;
				if (dt > 500)
					dt = 500;
				// A newly touched node steps through three sprites over 500 ms, e.g. dt 0 gives +3
				// and dt 250 gives +1.
				id += (500 - dt)*3/500;
			}

			if ((n.flags&0x80) != 0 && (n.flags&1) == 0)
				id += 3;

			if (onlyLocation != 0) {
				if (endState == 2 && (i == bestA || i == activeState) && (n.flags&1) == 0)
					id = 327;
				else if ((endState == 1 || endState == 0) && (i == bestA || i == activeState) && (n.flags&1) == 0)
					id = 328;
			}

			drawSprite (id, nodex, nodey, 3, 0);
		}
	}

	private static void drawSelection() {
		int vx1, vx2;
		vx1 = ((camX + offsetX)<<3)/ tileWidth+64;
		vx2 = ((-(camY + offsetY)<<3)/ tileHeight)+64;
		if (endState != 3){
			if (endState == 0) {
				int nodex = 0, nodey = 0;
				// A negative index means no node is selected, so no line is drawn.
				if (bestA >= 0) {
					graphics.setColor (0xB4FF);
					drawThickLine (vx1, vx2, ((nodes [bestA].x+offsetX)<<3)/ tileWidth+64, ((-(nodes [bestA].y+offsetY))<<3)/ tileHeight+64, 2, true);
				}
				if (activeState >= 0) {
					graphics.setColor (0xB4FF);
					drawThickLine (vx1, vx2, ((nodes [activeState].x+offsetX)<<3)/ tileWidth+64, ((-(nodes [activeState].y+offsetY))<<3)/ tileHeight+64, 2, true);
				}
				return;
			}
			if (endState == 1) {
				graphics.setColor (0xB4FF);
			}
			else {
				graphics.setColor (0xFF00FF);
			}
			if (bestA >= 0 && activeState >= 0) {
				drawThickLine (((nodes [bestA].x+offsetX)<<3)/ tileWidth+64, ((-(nodes [bestA].y+offsetY))<<3)/ tileHeight+64,
						((nodes [activeState].x+offsetX)<<3)/ tileWidth+64, ((-(nodes [activeState].y+offsetY))<<3)/ tileHeight+64, 2, true);
			}
		}
	}



	private static void setState (int state) {
		// Every state change stops the run loop and enters menu mode before the state-specific
		// setup.
		running 	= false;
		inMenu 		= true;
		currentState 	= state;
		switch (state)
		{
			case 11:
				int cstate = state;
				dialogStyle = 3;
				dialogTextIndex = -1;
				dialogTitleIndex = -1;
				int m = countSpecialUnits();
				int fu = 0;
				for (int i = 0; i < 5; i++) {
					if (units [i].state == 4)
						fu++;
				}
				int u = fu;
				// Outcome text: all five special units first, then several special units with
				// fewer than four in state 4, then exactly four in state 4, then one or none
				// special.
				if (m == 5) {
					dialogTextIndex = 105;
					dialogTitleIndex = 106;
				}
				else {
					if (m > 1 && u < 4) {
						dialogTextIndex = 99;
						dialogTitleIndex = 100;
					}
					else if (u == 4) {
						dialogTextIndex = 101;
						dialogTitleIndex = 102;
					}
					else if (m <= 1) {
						dialogTextIndex = 103;
						dialogTitleIndex = 104;
					}
				}
				layoutDialog();
				clearEffects();
				resetDialog();
				difficulty = cstate;
				cursorVisible = false;
				cursorY2 = -1;
				setScreen (4);
			break;
			case 15:
				savedY = frameTime2;
				dialogShown = true;
			break;
			case 9:
			case 10:
				int ii;
				keyDelay = -1;
				enterState (0);
				beatAccumulator = 0;
				// A fresh array on every entry, so rewards claimed earlier are always reset for
				// the new round.
				rewardClaimed = new boolean [5];
				for (ii = 0; ii < 5; ii++)
					rewardClaimed [ii] = false;
				Cell s = cells [buildingCol*3*3 + buildingRow*3 + buildingLevel];
				fireReleased = s.fireGate != 0;
				bombReleased = s.bombGate != 0;
				keyCode = -1;
				bonusFrame = -1;
				currentMenuAction = -1;
				lastTouchX = frameTime2;
			break;
		}
	}
}
