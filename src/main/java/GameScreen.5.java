import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas  implements Runnable
{
	
	private static int[] pixelBuffer;
	private static int bufferLength;
	private static int bufferLength2;
	
	private static byte[] idatChunk = "IDAT".getBytes();
	private static byte[] inflateBuffer = new byte[4096];
	private static byte[] bufferA = new byte[8506];
	private static int bufferAIndex;
	private static int bufferAEnd;
	private static byte[] bufferB = new byte[8506];
	private static int bufferBIndex;
	private static int bufferBEnd;
	
	private static Player player;
	private static VolumeControl volumeControl;
	private static Sound[] sounds;
	
	private static boolean paused = false;
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private static Graphics cachedGraphics = null;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int gameTime;
	private static boolean loaded;
	private static byte[] byteTable;
	private static byte[] glyphMetrics;
	private static short[] fontTable;
	private static DataInputStream dataStream;
	private static boolean[] stateFlags = new boolean[80];
	private static Graphics graphics;
	private static boolean loading = false;
	private static int scrollPosition;
	private static String layoutString;
	private static short[] labelData = new short[900];
	private static short[] lineOffsets = new short[150];
	private static short[] iconData = new short[80];
	private static int labelDataLength;
	private static int iconDataLength;
	private static int lineCount;
	private static int lineOffsetCount;
	private static int visibleHeight;
	private static int textHeight;
	private static int linesPerPage;
	private static int pageCount;
	private static int lastLine;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int textOriginX;
	private static int textOriginY;
	private static int textWidth;
	private static int boxFont;
	private static int currentLine;
	private static boolean textBoxVisible;
	private static short[][] spriteData;
	private static int[] blendState = new int[8];
	private static Random random;
	private static int anchorX;
	private static int anchorY;
	private static int activeEntityIndex;
	private static Unit[] units;
	private static int[] markerPositions;
	private static int markerIndex;
	

	/**
	* Draws the laid-out text labels and inline icons of the text box,
	* clipped to the box and shifted up by the given scroll offset.
	*/
	
	private static void drawLabels(int style, int baseX, int baseY, int scroll)
	{
		if(!textBoxVisible) return;
		
		int color = graphics.getColor();
		
		int originalStyle = style;
		int idx = 0;
		
		int clipLeft = clipX;
		int clipTop = clipY;
		int clipW = clipWidth;
		int clipH = clipHeight;
		
		int clipRight = clipLeft + clipW;
		int clipBottom = clipTop + clipH;
		int lastRow = baseY - 1;
		
		// The bottom limit keeps the top padding also at the bottom, so text never draws into the
		// lower padding of the box.
		int limitY = lastRow + boxHeight - ((textOriginY - boxY) << 1) + 2;
		
		int cx0 = ((0 > clipLeft) ? 0 : clipLeft);
		int cy0 = ((lastRow > clipTop) ? lastRow : clipTop);
		
		// The clip is narrowed to the box and the 128-pixel screen width; it is restored at the
		// end, so any early return after this point would leak the narrowed clip.
		setClip(cx0, cy0,
		(((128 < clipRight) ? 128 : clipRight) - cx0),
		(((limitY < clipBottom) ? limitY : clipBottom) - cy0) );
		
		while(idx < labelDataLength)
		{
			if(labelData[idx] >= 0)
			{
				int rowOffset = labelData[idx + 3] - scroll;
				
				if(rowOffset > -labelData[idx + 5] && rowOffset <= visibleHeight)
				{
					int rowY = rowOffset + baseY;
					int textX = baseX + labelData[idx + 2];
					short labelOffset = labelData[idx];
					
					drawText(style, layoutString.substring(labelOffset,
					labelOffset + labelData[idx + 1]), textX, rowY, 20);
				}
				else
				{
					// Entries are ordered by row, so once an entry lies below the visible area
					// every later one does too and the loop can stop.
					if(rowOffset >= 0) break;
				}
				
				idx += 6;
			} else {
				// negative entries switch the style or the text color
				int flagsValue;
				// Negative entries encode -(value+1). Values below 16383 select a style, where 0
				// restores the caller's style; at 16383 and above they set a color, where 0
				// restores the saved color and anything else gives white.
				if((flagsValue = -labelData[idx]-1) < 16383) {
				style = (flagsValue==0 ? originalStyle : fontForStyle(flagsValue));
				} else {
				flagsValue -= 16383;
				graphics.setColor(flagsValue == 0 ? color : 0xFFFFFF);
				}
				idx++;
			}
    }
		
		for(int row = 0; row < iconDataLength; row += 4)
		{
			int rowPos = iconData[row + 2] - scroll;
			
			if(rowPos >= -iconData[row + 3] && rowPos < visibleHeight) {
				int textX = baseX + iconData[row + 1];
				short kind = iconData[row];
				int rowY = rowPos + baseY;
				int drawX = textX;
				short drawKind = kind;
				
				graphics.setColor(0);
				
				if (drawKind == 1) {
					drawSprite(95, drawX, rowY, 20, 0);
				} else {
					if (drawKind == 2) {
						drawSprite(68, drawX, rowY, 20, 0);
					} else {
						drawSprite(0, drawX, rowY, 20, 0);
					}
				}
			} else {
				// Icons are ordered by row as well, so the first one past the visible area ends
				// the loop.
				if(rowPos >= 0) break;
			}
		}
		setClip(clipLeft, clipTop, clipW, clipH);
		
	graphics.setColor(color);
	}
	
	/**
	* Lays out the text for a text box and computes the box's position,
	* size and page count. Bits of align: 4 and 8 place a single page
	* vertically, 1 and 2 place the box horizontally.
	*/
	
	private static void setupTextLayout(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean wrap)
	{
		boolean wrapFlag = wrap;
		
		int innerHeight = height - (padY << 1);
		int innerWidth = width - (padX << 1);
		
		String textValue = text;
		int fontIndex = font;
		
		layoutText(-1, fontIndex, textValue, innerWidth - 2, innerHeight, wrapFlag, true);
		
		if((linesPerPage = innerHeight / getFontHeight(fontIndex)) < 1) linesPerPage = 1;
		
		pageCount = 1;
		
		// Starts a new page whenever a line would begin at least one visible height below the
		// first line of the current page; currentLine serves as a scratch page start here and is
		// reset to 0 at the end.
		for(int i = 1; i < lineOffsetCount; i++)
		{
			if(lineOffsets[i] - lineOffsets[currentLine] >= visibleHeight)
			{
				currentLine = i - 1;
				pageCount++;
			}
		}
		
		lastLine = lineCount - 1;
		boxX = x + padX;
		boxY = y + padY;
		boxWidth = width - (padX << 1);
		boxHeight = height - (padY << 1);
		textOriginX = boxX;
		textOriginY = boxY;
		
		int contentHeight;
		// Text shorter than the box is centred vertically; for example, content 20 in a box of 40
		// moves the origin down by 10.
		if((contentHeight = textHeight) < boxHeight)
		{
			textOriginY += (boxHeight - contentHeight) >> 1;
		}
		
		if(align != 0)
		{
			// The vertical alignment bits only take effect when everything fits on one page.
			if(pageCount == 1)
			{
				int spareH = height - (padY << 1) - contentHeight;
				
				if((align & 4) != 0 && (align & 8) != 0)
				{
					boxY += (spareH >> 1);
					boxHeight -= spareH;
				}
				else if((align & 4) != 0)
				{
					boxY = textOriginY = boxY + boxHeight - contentHeight;
					boxHeight = contentHeight;
				}
				else if((align & 8) != 0)
				{
					textOriginY = boxY;
					boxHeight = contentHeight;
				}
			}
			
			int spareW = width - (padX << 1) - textWidth;
			
			if((align & 1) != 0 && (align & 2) != 0)
			{
				boxX += (spareW >> 1);
				boxWidth -= spareW;
			}
			else if((align & 1) != 0)
			{
				boxX += (spareW >> 1);
				boxWidth -= (spareW >> 1);
			}
			else if((align & 2) != 0)
			{
				boxWidth -= spareW >> 1;
			}
		}
		
		// The box was worked out without padding; adding the padding back here keeps boxX and boxY
		// on the outer corner.
		boxX -= padX;
		boxY -= padY;
		boxWidth += padX << 1;
		boxHeight += padY << 1;
		boxFont = font;
		currentLine = 0;
  }
	
	/**
	* Scrolls the text box: key 2 moves to the next line, key 4 back to the
	* start of the current line or to the previous line.
	*/
	
	private static boolean handleMenuKey(int key)
	{
		// Scroll positions carry 10 fraction bits, so a nonzero low part means the box is between
		// lines; key 4 then first snaps back to the current line.
		if(key == 4 && ((scrollPosition & 1023) != 0 && !isScrolling()))
			scrollBy(250, -(scrollPosition - (lineOffsets[currentLine] << 10)));
		else {
			if(key == 2) {
				if(++currentLine > lastLine)
				{
					currentLine = lastLine;
					return false;
				}
			}
			else {
				if(key == 4 && --currentLine < 0)
				{
				currentLine = 0;
				return false;
				}
			}
			// The scroll distance is given in the same 10-bit fixed point as scrollPosition.
			scrollBy(250, (lineOffsets[currentLine] << 10) - scrollPosition);
		}
		return true;
	}
	
	/**
	* Moves the text box so that its text origin lands on the given point.
	*/
	
	private static void moveCursor(int newX, int newY)
	{
		int dx = newX - textOriginX;
		int dy = newY - textOriginY;
		
		textOriginX = newX;
		textOriginY = newY;
		
		boxX += dx;
		boxY += dy;
	}
	
	/**
	* Loads the sprite data from resource "k0" once; the parameters are not used.
	*/
	
	private static void loadSpriteSheet(int sheet, int flags)
	{
		try
		{
			if(spriteData == null)
				spriteData = new short[1][];
			
			// The data is loaded only once; if the read fails, the catch leaves a partly filled
			// array, so later calls do not retry.
			if(spriteData[0] != null) return;
			
			spriteData[0] = new short[4268];
			
			openResource("k" + 0, 0L);
			
			// Reads 4267 values; the last element of the 4268-entry array stays 0.
			for(int i = 0; i < 4267; i++)
			{
				spriteData[0][i] = dataStream.readShort();
			}
			
			closeResource();
		}
		catch(Exception ex) {}
	}
	
	/**
	* Draws a sprite frame from the data loaded with loadSpriteSheet(),
	* blending between two key frames by blend / 65536.
	*/
	
	private static void drawSpriteFrame(int frameIndex, int offsetA, int offsetB, int blend, int originX, int originY, int reserved, int mode)
	{
		int tmp;
		
		// The frame is always blended from the nearer key frame, so blend stays in 0..32767 and
		// the products below stay inside int range.
		if(blend > 32767)
		{
			final int levelIndex = offsetA;
			tmp = levelIndex;
			offsetA = offsetB;
			offsetB = tmp;
			blend = 65536 - blend;
		}
		
		final short[] frames = spriteData[0];
		int pos = frames[1];
		int count = frames[pos++];
		int baseX;
		int baseY;
		int x0;
		
		baseX = originX - (mode != 4 ? (int)frames[pos] : (frames[pos + 2] - frames[pos]));
		baseY = originY - frames[pos + 1];
		
		// Skips the whole frame when its bounding box lies fully outside the 128 by 128 screen.
		if(!(baseX >= 128 || baseY >= 128 || baseX + frames[pos + 2] <= 0 || baseY + frames[pos + 3] <= 0))
		{
			pos += 4;
			
			for(int count2; (count2 = frames[pos++]) != 0;)
			{
				// Each set bit marks a value that changes between key frames and is read at
				// offsetA and offsetB; a clear bit marks one shared constant.
				int bits = ((count > 1) ? frames[pos++] : 0);
				
				for(int k = 0; k < (count2 & 255); k++)
				{
					if((bits & 1) == 0)
					{
						blendState[k] =
						blendState[k + 4] = frames[pos++];
					} else {
						blendState[k] = frames[pos + offsetA];
						blendState[k + 4] = frames[pos + offsetB];
						pos += count;
					}
					bits >>= 1;
				}
				
				// blend two RGB565 colors and widen them to RGB888
				final int c2 = blendState[2];
				final int c6 = blendState[6];
				// Each channel is mixed in 16.16 fixed point and the 5-bit or 6-bit value is
				// widened by multiplying by 33 or 65, so full intensity 31 or 63 maps near 255
				// rather than 248 or 252.
				final int red = ((c2 & 0xF800) * (65536 - blend) + (c6 & 0xF800) * blend >>> 13) * 33 & 0xFF0000;
				final int green = ((c2 & 0x7E0) * (65536 - blend) + (c6 & 0x7E0) * blend >>> 17) * 65 & 0xFF00;
				final int blue = ((c2 & 0x1F) * (65536 - blend) + (c6 & 0x1F) * blend) * 33 >>> 18 & 0xFF;
			  // Keeping only the top nibble of each channel and adding it back shifted down gives
			  // each channel the form 0xNN; for example 0xA0 becomes 0xAA.
			  final int packed = (red | green | blue) & 0xF0F0F0;
				graphics.setColor(packed + (packed >> 4));
				
				if((count2 & 0x4000) != 16384)
				{
					final boolean flipped = (count2 & 0x8000) == 0x8000;
					final int command = count2 & 0x3FFF;
					
					for(int c = 0; c < 4; ++c)
					{
						int delta = blendState[c + 4] - blendState[c];
						
						blendState[c + 4] = blendState[c];
						
						// Rounds by adding half of 65536 before the shift; the old value is kept
						// in the upper half of blendState so the unblended copy stays available.
						blendState[c] += delta * blend + 32768 >> 16;
					}
					
					if(flipped)
					{
						if(command >> 8 == 0)
						{
							int tile = blendState[6];
							int tp = tile >> 3;
							int transform = tile & 7;
							
							if(activeEntityIndex >= 0 && units[activeEntityIndex].chunkTypePlte)
							{
								if(tp >= 432 && tp <= 435) tp += 8;
								if(tp >= 436 && tp <= 439) tp += 4;
							}
							
							blendState[6] = tp << 3 | transform;
						}
					}
					
					x0 = blendState[0];
					final int y0 = blendState[1];
					
					if(mode == 4)
					{
						switch(command >> 8)
						{
							case 0:
							if(blendState[6] == -1) continue;
							int size = getSpriteWidth(blendState[6] >> 3);
							
							// Mask 0xCA selects transforms 1, 3, 6 and 7, where the sprite is
							// drawn turned by a quarter, so its height is the horizontal size to
							// mirror around.
							if((1 << (blendState[6] & 7) & 0xCA) != 0) size =
							getSpriteHeight(blendState[6] >> 3);
							
							x0 = -x0 - (size & 1);
							// Flips the mirror bit of the transform so that the sprite stays
							// mirrored correctly after x0 is negated.
							blendState[6] ^= ((blendState[6] - 1 & 2) == 0) ? 7 : 4;
							break;
							
							case 1:
							x0 = -x0;
							break;
						}
						
						int frameRef = 0;
						int sheet = frameRef >>> 15;
					  x0 += spriteData[sheet][3 + spriteData[sheet][(frameRef & 0x7FFF) + 1]];
					}
					
					int drawX = x0 + baseX;
					int drawY = y0 + baseY;
					
					switch(command >> 8)
					{
						case 0:
						if(blendState[6] != -1) drawSprite((blendState[6] >> 3), drawX, drawY, 3, blendState[6] & 7);
						break;
						
						case 1:
						if(markerIndex != -1)
						{
							markerPositions[markerIndex << 1] = drawX;
							markerPositions[((markerIndex << 1)+1)] = drawY;
						}
						break;
						
						default:
						break;
					}
				}
			}
		}
	}
	
	/**
	* Returns the index of a character in the given font's character list,
	* or 0 if the font does not contain it.
	*/
	
	private static int findGlyphIndex(int font, char ch)
	{
		// fontTable[55 + font - 3] and the next entry give the start and end of this font's
		// character list, so font is expected to be 3 or higher.
		for(int idx = 0; idx < fontTable[55 + (font + 1 - 3)] - fontTable[55 + (font - 3)]; idx++)
		{
			if(fontTable[57 + (fontTable[55 + (font - 3)] + idx)] == ch) return idx;
		}
		return 0;
	}
	
	/**
	* Takes the glyphs for each character in a given string and draws those
	* glyphs on the screen.
	*/
	
	private static void drawGlyphs(int font, String text, int x, int y)
	{
		for(int k = 0; k < text.length(); k++)
		{
			int glyph = findGlyphIndex(font, text.charAt(k));
			
			short entry;
			// An entry of 0 means no sprite for this glyph, but the pen still moves forward by the
			// glyph's advance.
			if((entry = fontTable[1186 + (fontTable[1184 + (font - 3)] + glyph)]) > 0)
			drawSprite(entry - 1, x + glyphMetrics[258 + (fontTable[51 + (font - 3)] + glyph)],
			y + glyphMetrics[516 + (fontTable[53 + (font - 3)] + glyph)], 20, 0);
			
			x += glyphMetrics[0 + (fontTable[49 + (font - 3)] + glyph)];
		}
	}
	
	private static int abs(int value)
	{
		if(value < 0) return -value;
		
		return value;
	}
	
	private static int nextAbsRandom()
	{
		if(random == null) random = new Random();
		
		return abs(random.nextInt());
	}
	
	/**
	* Builds a 512-entry sine table scaled to 16384, starting at index 128.
	*/
	
	private static short[] buildSineTable(int unused, boolean flag)
	{
		final short[] table = new short[512];
		
		// Produces values with the recurrence s(n+1) = 2cos(d)·s(n) - s(n-1) in 2.30 fixed point,
		// so the cosine of the first quarter ends up at indices 128..255 and the other quarters
		// follow by symmetry.
		long p0 = 1 << 30;
		long p1 = 1073660973;
		
		table[128] = (short)(p0 >> 16);
		table[128 + 1] = (short)(1073676289 >> 16);
		
		for(int n = 2; n < 128; n++)
		{
			long next = ((p1 * 2147321946) >> 30) - p0;
			table[n + 128 & 511] = (short)(next >> 16);
			p0 = p1;
			p1 = next;
		}
		
		for(int n = 127; n >= 0; n--)
		{
			table[(384 - n) & 511] = (short)(-table[(128 + n) & 511]);
		}
		
		for(int n = 255; n > 0; n--)
		{
			table[(128 + n + 256 & 511)] = (short)(-table[(128 + n) & 511]);
		}
		
		return table;
	}
	
	private static int nextRandom(int seed)
	{
		// Multiplies by 16807 and folds in shifted products of the seed's remainders by 31, 19 and
		// 7; the same seed always gives the same value.
		return (int)((seed * 16807L & Integer.MAX_VALUE) ^
		(((seed % 31) * 16807L & Integer.MAX_VALUE) >> 8) ^
		(((seed % 19) * 16807L & Integer.MAX_VALUE) >> 16) ^
		(((seed % 7) * 16807L & Integer.MAX_VALUE) >> 24));
	}
	
	private static int cubicInterpolate(int t, int p0, int p1, int p2, int p3)
	{
		// t runs from 0 to 1024 for one segment; t2 and t3 are kept in the same 1024 scale.
		final int t2 = (t * t) >> 10;
		final int t3 = (t2 * t) >> 10;
		return p1 + ((((p2 - p0) * t + (((p0 << 1) - p1 * 5 + (p2 << 2) - p3) * t2)
		+ ((p1 * 3 - p0 - p2 * 3 + p3) * t3)) >> 11));
	}
	
	private static int approxDistance(int dx, int dy)
	{
		if(dx < 0) dx = -dx;
		if(dy < 0) dy = -dy;
		
		int small, big;
		if(dx < dy)
		{
			small = dx;
			big = dy;
		}
		else
		{
			small = dy;
			big = dx;
		}
		
		// Approximates the distance without a square root, using weights near 0.43 and 0.98 in
		// 1/1024 units; when the two sides are close, a further 40/1024 of big is taken off.
		int dist = small * 441 + big * 1007;
		
		// The correction applies only when big is less than 16 times small.
		if(big < (small << 4))
			dist -= (big << 5) + (big << 3);
		
		return dist >> 10;
	}
	
	private static int lerp(int from, int to, int t, int duration)
	{	
		if(t < 0) return from;
		if(t > duration) return to;
		
		return (from * (duration - t) + to * t) / duration;
	}
	
	private static int lerpEased(int from, int to, int t, int duration, int ease)
	{
		if(t < 0) return from;
		if(t > duration) return to;
		
		int curve = -ease << 16;
		int slope = ((curve - 65536) / duration);
		int offset = 131072 - curve;
		
		return (from * (duration - ((t * (slope * t + offset)) >> 16))
		+ to * ((t * (slope * t + offset)) >> 16)) / duration;
	}
	
	private static int sqrt(int value)
	{
		int r = (value + 1) >> 1;
		
		for(int prev = 1; r - prev > 1 || prev - r > 1; r = (r + value / prev) >> 1)
			prev = r;
		
		// Newton's step can stop one too high, so this steps down until r*r is no more than value.
		for(; r*r > value; r--);
		
		return r;
	}
	
	private static int isqrtFixed(int value)
	{
		int root = 0;
		int shift = 0;
		
		// Each halving of the root takes a quarter of the value, so the result loses its low bits
		// for large inputs.
		while(value >= 32768) {
			value = value >> 2;
			shift++;
		}
		
		for(int bit = 15; bit >= 0; bit--) {
			int cand;
			if((cand = (root | (1 << bit))) * cand <= value) {
				root |= cand;
			}
		}
		
		return (root << shift);
	}
	
	/**
	* Returns the squared distance from a point to a segment and stores the
	* nearest point of the segment in anchorX and anchorY.
	*/
	
	private static int distanceToSegment(int px, int py, int ax, int ay, int bx, int by)
	{
		// Coordinates are reduced by 32 before squaring to keep the products inside int range; the
		// result shifted by 10 undoes the squared scale.
		final int x1 = ax >> 5;
		final int y1 = ay >> 5;
		final int x2 = bx >> 5;
		final int y2 = by >> 5;
		
		final int dx = x2 - x1;
		final int dy = y2 - y1;
		final int px0 = px >> 5;
		final int py0 = py >> 5;
		
		final int rx = px0 - x1;
		final int ry = py0 - y1;
		
		int dot;
		
		if((dot = rx * dx + ry * dy) < 0)
		{
			anchorX = x1 << 5;
			anchorY = y1 << 5;
			return (rx * rx + ry * ry) >> 10;
		}
		
		final int len2 = dx * dx + dy * dy;
		
		// A zero-length segment, or a point past the far end, is measured to the end point.
		if(dot <= len2 && len2 != 0)
		{
			final int t = (dot << 5) / len2;
			final int ox = rx - ((t * dx) >> 5);
			final int oy = ry - ((t * dy) >> 5);
			anchorX = (px0 - ox) << 5;
			anchorY = (py0 - oy) << 5;
			return (ox*ox + oy*oy) >> 10;
		}
		else
		{
			final int ex = px0 - x2;
			final int ey = py0 - y2;
			anchorX = x2 << 5;
			anchorY = y2 << 5;
			return (ex*ex + ey*ey) >> 10;
		}
	}
	
	private static int computeAngle(int dx, int dy)
	{
		if(dx == 0)
		{
			if(dy > 0)
				return 256;
			else
				return 0;
		}
		
		int ang;
		
		if(dx < 0)
		{
			// Builds an octant-based angle from the ratio of dx and dy on a 512-step circle; the
			// switch below bends it towards an even angle spacing.
			ang = (dy < 0)
				? 511 - (dx << 7) / (dx + dy)
				: 511 - (dx - dy - dy << 7) / (dx - dy);
		}
		else
		{
			ang = (dy < 0)
				? (dx << 7) / (dx - dy)
				: (dx + dy + dy << 7) / (dx + dy);
		}
		
		int ang_d = (ang & 127) >> 2;
		int result;
		
		switch(ang_d >> 3)
		{
			case 0:
				result = ang - ang_d;
				break;
			case 1:
				result = ang + (ang_d - 16);
				break;
			case 2:
				result = ang + (ang_d - 16);
				break;
			default:
				result = ang - (ang_d - 32);
				break;
		}
		
		return result & 511;
	}
	
	private static int adjustAngle(int angle, int unused, int dx, int dy)
	{
		int baseAngle = computeAngle(dx, dy);
		
		int diff = angle - baseAngle;
		int absDiff1 = diff < 0 ? -diff : diff;
		// The difference is also checked one full turn away, so wrapping past 0 takes the shorter
		// way.
		int diff2 = diff - 512;
		int absDiff2 = diff2 < 0 ? -diff2 : diff2;
		
		int signed = (absDiff1 < absDiff2) ? diff : diff2;
		int minDiff = (absDiff1 < absDiff2) ? absDiff1 : absDiff2;
		
		// Angles closer than 96 steps to the direction of (dx, dy) are pushed out to exactly 96 on
		// the same side; 512 steps make a full circle.
		if(minDiff < 96)
		{
			if(signed > 0)
				angle = (baseAngle + 96) & 511;
			else
				angle = (baseAngle - 96 + 512) & 511;
		}
		
		return angle;
	}
	
	/**
	* Draws a sprite and 20 short animated overlays at pseudo-random
	* positions over it, timed by gameTime.
	*/
	
	private static void drawClouds(int kind, int x, int y, int seed)
	{
		drawSprite(kind, x, y, 3, 0);
		
		final int cw = getSpriteWidth(kind);
		final int ch = getSpriteHeight(kind);
		
		for(int n = 0; n < 20; n++)
		{
			// Each overlay gets a fixed period of 12000 to 19999 and its own phase from the seed,
			// and is shown only during the first 500 time units of each period.
			final int period = 12000 + (int)(nextRandom(101 + n * 715517 + seed * 2008) % 8000);
			final int phase = (int)(nextRandom(715517 + n * 101 + seed * 2008) % 20000);
			
			final int dx = (int)(nextRandom(123 + n * 123 + seed * 2008) % cw) - (cw >> 1);
			final int dy = (int)(nextRandom(231 + n * 231 + seed * 2008) % ch) - (ch >> 1);
			int pos;
			
			if((pos = (gameTime + phase) %
			period) < 500)
			{
				int frame;
				
				// Frame goes 0, 1, 2 and back down to 1 and 0 across the 500-unit window.
				if((frame = pos * 5 / 500) > 1) frame = 2 - (frame - 2);
				
				drawSprite((kind == 50 ? 78 : 75) + frame, x + dx, y + dy, 3, 0);
			}
		}
	}
	
	private static void fillGradient(int topColor, int bottomColor, int spare3, int spare4, int spare5, int spare6)
	{
		int rA = topColor & 0xFF0000;
		int gA = (topColor & 0xFF00) << 8;
		int bA = (topColor & 0xFF) << 16;
		
		int rB = bottomColor & 0xFF0000;
		int gB = (bottomColor & 0xFF00) << 8;
		int bB = (bottomColor & 0xFF) << 16;
		
		// Channels are kept shifted into the upper 16 bits so that a 128-step gradient keeps its
		// fractional steps.
		int dr = (rB - rA) / 128;
		int dg = (gB - gA) / 128;
		int db = (bB - bA) / 128;
		
		for(int row = 0; row < 128; row++)
		{
			if(row >= 0 && row < 128)
			{
				graphics.setColor((gA >> 8) & 0x00FF00 | (rA) & 0xFF0000 | (bA >> 16));
				
				int xEnd = 128;
				int yRow = row;
				int xStart = 0;
				
				if(xEnd < xStart)
				{
					int swap = xStart;
					xStart = xEnd;
					xEnd = swap;
				}
				
				graphics.fillRect(xStart, yRow, xEnd - xStart, 1);
			}
			
			rA += dr;
			gA += dg;
			bA += db;
		}
	}
	
	/**
	* Draws text whose characters move one after another from the start
	* position to the end position as time runs.
	*/
	
	private static void drawTextAligned(int style, int fromX, int fromY, int toX, int toY, String text, int time, int align)
	{
		final int length = text.length();
		
		if((align & 4) == 0)
		{
			final int width = measureText(3, text);
			
			if((align & 1) != 0)
			{
				fromX -= width >> 1;
				toX -= width >> 1;
			}
			else if((align & 8) != 0)
			{
				fromX -= width;
				toX -= width;
			}
		}
		
		if((align & 2) != 0)
		{
			final int fontHeight = getFontHeight(3);
			fromY += fontHeight >> 1;
			toY += fontHeight >> 1;
			
			final int flagsCopy = align & ~2;
			// Vertical centring is handled by moving down half a font height and then switching to
			// the 0x20 anchor flag.
			align = flagsCopy | 0x20;
		}
		
		final int flagsBase = 4 | (align & 0x30);
		
		final int startX = fromX;
		final int endX = toX;
		
		// Each character starts 128 time units after the one before it and moves for 1024, so once
		// the last one has arrived the whole string is drawn at once.
		if(time >= 1024 + ((length) << 7)) {
			drawText(3, text, toX, toY, flagsBase);
			return;
		}
		
		for(int index = 0; index < length; index++)
		{
			final int width = measureText(3, text.substring(0, index));
			drawText(3, text.substring(index, index + 1),
			lerpEased(startX + width, endX + width, time - (index << 7),
			1024, 1),
			lerpEased(fromY, toY, time - (index << 7), 1024, 1), flagsBase);
		}
	}
}
