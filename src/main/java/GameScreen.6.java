import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] pngCrcTable;
  private static int pngBitBuffer;
  private static int pngBitCount;
  private static byte[] IEND_CHUNK = "IEND".getBytes();
  private static byte[] IDAT_CHUNK = "IDAT".getBytes();
  private static int pngChunkStart;
  private static int pngDataLength;
  private static byte[] imageBuffer = new byte[8506];
  private static int bufferPos = 0;
  private static int bufferStep = 1;
  private static int bufferMark;
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int currentNetStatus;
  private static Graphics bufferGraphics = null;
  private static int startTime;
  private static int frameTime;
  private static int frameTime2;
  private static int frameDelta;
  private static int keyStates;
  private static int keyPressed;
  private static int keyReleased;
  private static int pointerX;
  private static int pointerY;
  private static int pointerState;
  private static int paintCount;
  private static int[] viewRect = new int[4];
  private static byte[] eventCounts;
  private static short[] entryTable;
  private static int[] layoutValues;
  private static boolean hasTitle;
  private static boolean running = true;
  private static String[] strings = new String[215];
  private static int loadStep = 0;
  private static Graphics g;
  private static boolean tiledBackground;
  private static boolean redrawNeeded;
  private static boolean dialogOpen2;
  private static int[] screenStack = new int[5];
  private static int[] gridSlots = new int[9];
  private static int screenIndex;
  private static int slotIndex;
  private static int menuRowCount;
  private static int menuMode;
  private static int pendingScreen;
  private static int rowBase;
  private static int animFrame3;
  private static int animTimer;
  private static int contentBottom;
  private static int animFrame;
  private static int anchorX2;
  private static int anchorY2;
  private static int dialogIconId;
  private static short[] sineTable;
  private static int slideStartTime;
  private static boolean slideInward;
  private static int dotCount;
  private static int buildingCol;
  private static int screenChangeTime;
  private static int highlightedItem;
  private static int highlightTime;
  private static int previousScreen;
  private static boolean highlightMoved;
  private static int highlightTopFrom;
  private static int highlightTopTo;
  private static int highlightBottomFrom;
  private static int highlightBottomTo;
  private static int highlightWidthFrom;
  private static int highlightWidthTo;
  private static boolean highlightReset;
  private static boolean exitRequested;
  private static int lastMoveTime;
  private static int tintLevel;
  private static boolean statsComputed;
  private static int dialogLineCount;
  private static int dialogTextIndex;
  private static int dialogTitleIndex;
  private static int dialogLeft;
  private static int dialogTop;
  private static int dialogWidth;
  private static int dialogHeight;
  private static int dialogLabelX;
  private static int dialogBodyY;
  private static int dialogInnerWidth;
  private static int dialogHeaderHeight;
  private static int panelState;
  private static boolean wasDialogOpen;
  private static int queuedScreen;
  private static boolean dialogShown;
  private static int menuOpenTime;
  private static boolean[] groupCompleted;
  private static int unlockedCount;
  private static boolean messagePending;
  private static boolean drawingHighlight;
  private static Cell[] cells;
  private static boolean panelOpened;
  private static boolean inMenu;

private static void drawFrame(int i, int j, int k, int l)
   {
       // Edges are clipped to stay 8 pixels inside each corner, so the 16 pixel tiles cannot
       // overdraw the corner pieces drawn afterwards.
       setClip(i + 8, j, k - i - 16, l - j);
       for(int i1 = i + 8; i1 < k - 8; i1 += 16)
       {
           drawTile(91, i1, j, 20, 0);
           drawTile(91, i1, l, 36, 0);
       }

       setClip(i, j + 8, k - i, l - j - 16);
       for(int j1 = j + 8; j1 < l - 8; j1 += 16)
       {
           drawTile(92, i, j1, 20, 0);
           drawTile(92, k, j1, 24, 0);
       }

       setClip(i, j, k - i, l - j);
       drawTile(89, i, j, 20, 0);
       drawTile(90, k, j, 24, 0);
       drawTile(87, i, l, 36, 0);
       drawTile(88, k, l, 40, 0);
       // Reset the clip to the full 128x128 screen for later drawing.
       setClip(0, 0, 128, 128);
   }

    private static void drawThickLine(int i, int j, int k, int l, int i1, 
            boolean flag1)
    {
        int j1 = 0xffffff;
        boolean flag3 = flag1;
        int i2 = l;
        int j2 = k;
        int k2 = j;
        int l2 = i;
        // i1 is the line thickness. Offsets 0..i1-2 draw the body, and offset i1-1 draws an
        // optional white outline on each side.
        i1--;
        // When the line is mostly vertical, the copies are offset horizontally; otherwise they are
        // offset vertically, so the stroke keeps its full width.
        if(abs(k2 - i2) > abs(l2 - j2))
        {
            for(int j3 = 0; j3 < i1; j3++)
            {
                g.drawLine(l2 + j3, k2, j2 + j3, i2);
                g.drawLine(l2 - j3, k2, j2 - j3, i2);
            }

            g.drawLine(l2, k2, j2, i2);
            if(flag3)
            {
                g.setColor(j1);
                g.drawLine(l2 + i1, k2, j2 + i1, i2);
                g.drawLine(l2 - i1, k2, j2 - i1, i2);
            }
        } else
        {
            for(int k3 = 0; k3 < i1; k3++)
            {
                g.drawLine(l2, k2 + k3, j2, i2 + k3);
                g.drawLine(l2, k2 - k3, j2, i2 - k3);
            }

            g.drawLine(l2, k2, j2, i2);
            if(flag3)
            {
                g.setColor(j1);
                g.drawLine(l2, k2 + i1, j2, i2 + i1);
                g.drawLine(l2, k2 - i1, j2, i2 - i1);
            }
        }
    }

       private static void setSlideInward(boolean flag1)
       {
           if(slideInward != flag1)
           {
               slideInward = flag1;
               // The timer restarts only when the direction actually changes, so calling this
               // every frame does not stall the slide.
               slideStartTime = frameTime2;
           }
       }

       private static void drawSlideMenu()
       {
           int i = frameTime2 - slideStartTime;
           if(!hasTitle)
               return;
           int j;
           if(slideInward)
           {
               j = lerpEased(-20, 0, i, 600, 0);
           } else
           {
               // Once slid outward for more than 600 ms, the frame is fully off screen and is
               // skipped.
               if(i > 600)
                   return;
               j = lerpEased(0, -20, i, 600, 0);
           }
           setClip(0, 0, 64, 128);
           for(int k = 43; k < 64; k += 14)
           {
               drawTile(97, k, j, 20, 0);
               drawTile(97, k, 128 - j, 36, 5);
           }

           setClip(64, 0, 64, 128);
           for(int l = 43; l < 64; l += 14)
           {
               drawTile(97, 128 - l, j, 24, 4);
               drawTile(97, 128 - l, 128 - j, 40, 2);
           }

           setClip(0, 0, 128, 128);
           drawTile(98, 0, j, 20, 0);
           drawTile(98, 128, j, 24, 4);
           drawTile(98, 0, 128 - j, 36, 5);
           drawTile(98, 128, 128 - j, 40, 2);
           drawTile(99, 0, j, 20, 0);
           drawTile(99, 128, j, 24, 4);
       }

       private static void drawHeader() {
         if(!tiledBackground)
         {
             fillGradient(1748734, 13106175, 0, 0, 128, 128);
             // tintLevel is restored immediately, so it ends the block unchanged.
             int savedTint = tintLevel;
             tintLevel = 1536;
             tintLevel = savedTint;
         } else
         {
             drawBackgroundTiles(0, 0, 128, 128);
         }
         String s1 = "";
         int i = 1024;
         int j;
         if(hasTitle)
         {
             s1 = strings[20];
             i = 3;
             // The text is centred on x=64 before the dots are appended, so the growing dots do
             // not shift the label sideways.
             j = 64 - measureText(3, s1) / 2;
         } else
         {
             j = 64 - measureText(1024, "...") / 2;
         }
         for(int k = 0; k < dotCount; k++)
             s1 = s1 + ".";

         g.setColor(0xffffff);
         currentNetStatus = 0;
         drawText(i, s1, j, 64, 20 + 16);
       }

       private static void drawItemLabel(int i, int j) {
         // Each entry takes 4 shorts starting at offset 1028: [0] is the type, [1] the event slot,
         // and [3] the string index.
         String s1 = strings[entryTable[1028 + (j * 4 + 3)]];
         if(entryTable[1028 + j * 4] == 5){
           short skills = entryTable[1028 + (j * 4 + 1)];
           if(skills == 0){
               // An entry value of 0 falls back to event slot 3.
               skills = 3;
           }
           s1 = s1 + " : ";
           int k = measureText(3, s1);
           drawText(3, s1, (64 - (k + 16) / 2), i, 20);
           getFontHeight(3);
           // The stored count is divided by 8 inside drawProgressBar, so values 0..63 fill 0..7 of
           // its 8 segments.
           drawProgressBar(64-(k+16)/2+k, i, eventCounts[skills]);
           int l1 = measureText(3, strings[entryTable[1028 + (j * 4 + 3)]] +" : ");
           char c = gridSlots[slotIndex] == j ? '\004' : '\0';
           // arrow offset: slides in when the item is selected, out otherwise, with a small wobble
           int j1;
           if(c != 0)
           {
               int k1 = frameTime2 - highlightTime;
               // Selected: the arrows slide in from 32 to 4 pixels over 350 ms. The sine term,
               // shifted right by 12, adds a small wobble driven by elapsed time, and the table
               // index is masked to 0..511. lastMoveTime keeps being refreshed so the slide-out
               // starts from the moment of deselection.
               j1 = lerpEased(32, 4, k1, 350, 0) + (sineTable[(k1 + 256 >> 1) & 0x1ff] >> 12);
               lastMoveTime = frameTime2;
           } else
           {
               int l2 = frameTime2 - lastMoveTime;
               j1 = lerpEased(4, 32, l2, 350, 0) + (sineTable[l2 >> 1 & 0x1ff] >> 12);
           }
           // Move the arrows out to half the label width plus the 16 pixels reserved for the
           // progress bar, so they bracket the whole row.
           j1 = (l1 + 16 >> 1) + j1;
           drawTile(1, 64 - j1, i, 24, 0);
           drawTile(2, 64 + j1, i, 20, 0);
           return;
         }
         if(screenStack[screenIndex] == 13)
         {
             currentNetStatus = 0;
             // Item 34 is always enabled. Any other item is enabled only when stage (j - 34) is
             // unlocked.
             if(j == 34 || isStageUnlocked(j - 34))
             {
                 drawingHighlight = true;
                 g.setColor(16298506);
                 drawText(1024, s1, 64, i, 17);
                 drawingHighlight = false;
             } else
             {
                 drawingHighlight = true;
                 g.setColor(11184810);
                 drawText(1024, s1, 64, i, 17);
                 drawingHighlight = false;
             }
             return;
         }
         if(screenStack[screenIndex] != 14)
         {
             short skills2 = entryTable[1028 + (j * 4)];
             if(skills2 == 4)
             {
                 s1 = s1 + " : ";
                 if(eventCounts[entryTable[1028 + (j * 4 + 1)]] == 1)
                      s1 = s1 + strings[11];
                      else
                      s1 = s1 + strings[12];
             }
             drawText(3, s1, 64, i, 17);
         } else
         {
             // Building items start at entry 25. Each building column holds 9 cells, so the cell
             // index is col*9 + (j-25).
             Cell cell = cells[buildingCol * 9 + (j - 25)];
             currentNetStatus = 0;
             // Colour priority: the bonus target met (only when event 11 is set) comes first, then
             // the normal target met, then unlocked, then locked.
             if(eventCounts[11] != 0  && cell.bonusScore >= cell.bonusTarget)
             {
                 drawingHighlight = true;
                 g.setColor(2155520);
                 drawText(1024, s1, 64, i, 17);
                 drawingHighlight = false;
             } else
             if(cell.unlocked && cell.score >= cell.targetScore)
             {
                 drawingHighlight = true;
                 g.setColor(16298506);
                 drawText(1024, s1, 64, i, 17);
                 drawingHighlight = false;
             } else
             if(cell.unlocked)
             {
                 drawingHighlight = true;
                 g.setColor(0xffffff);
                 drawText(1024, s1, 64, i, 17);
                 drawingHighlight = false;
             } else
             {
                 drawingHighlight = true;
                 g.setColor(6670847);
                 drawText(1024, s1, 64, i, 17);
                 drawingHighlight = false;
             }
         }
    }

    /**
     * The parameters are ignored, and j is reused as the loop variable. The 32 pixel grid starts
     * at -16 so that tiles cover the whole 128x128 screen.
     */
    private static void drawBackgroundTiles(int i, int j, int k, int l)
    {
        for(j = -16; j < 128; j += 32)
        {
            for(int j1 = -16; j1 < 128; j1 += 32)
                drawTile(44, j1, j, 20, 0);
        }
    }

    private static void drawProgressBar(int i, int j, int k)
    {
        // Each segment stands for 8 units of k, and the bar is always 8 segments wide at 2 pixel
        // spacing: for example k=40 gives 5 full tiles and 3 empty ones. A k of 64 or more draws
        // no empty tiles at all.
        k /= 8;
        for(int l = 0; l < k; l++)
            drawTile(6, i + (l << 1), j, 20, 0);

        for(int k1 = k; k1 < 8; k1++)
            drawTile(5, i + (k1 << 1), j, 20, 0);
    }

    private static int getSlotWidth()
    {
        if(screenStack[screenIndex] == 13 || screenStack[screenIndex] == 14)
            return getFontHeight(0) + 2;
        else
            return getFontHeight(3) + 2;
    }

       private static void drawSelectedItem()
       {
           int i = screenStack[screenIndex];
           slideToScreen(i);
           if(i == 11)
           {
               int j = dialogBodyY + (dialogHeaderHeight >> 4);
               if(!dialogOpen2)
               {
                   if(contentBottom + animFrame < dialogTop + 7)
                       addEffect(dialogIconId, anchorX2, anchorY2, animFrame3 >> 10);
                   drawText(3, strings[dialogTextIndex], dialogLabelX + (dialogInnerWidth >> 1), j, 17);
               }
           }
       }

       private static void drawBlankScreen()
       {
           fillGradient(1748734, 13106175, 0, 0, 128, 128);
           if(!exitRequested)
               return;
       }

       private static void drawScreen()
       {
           int i = screenStack[screenIndex];
           redrawNeeded = false;
           // In menu mode 2, only the message overlay is drawn, except on screen 8.
           if(menuMode == 2 && i != 8)
           {
               if(messagePending)
                   drawMessage();
               return;
           }
           if(i == 11)
               drawDialogScreen();
           else
           if(i == 15)
               drawMenu();
           else
           if(i == 0 || i == 8)
               fillGradient(1748734, 13106175, 0, 0, 128, 128);
           else
           if(i == 9 || i == 10)
               tick();
           else
           if(!tiledBackground)
               drawBlankScreen();
           else
               drawBackgroundTiles(0, 0, 128, 128);
           if(!dialogOpen2 && (menuMode == 0 || menuMode == 5))
           {
               if(highlightReset)
               {
                   highlightTopTo = rowBase - 1;
                   highlightBottomTo = rowBase + getSlotWidth() + 1;
                   // A fresh highlight starts collapsed at the vertical midpoint of the target
                   // row, with zero width, and grows outward in 150 ms.
                   highlightBottomFrom = highlightTopFrom = highlightTopTo + highlightBottomTo >> 1;
                   highlightTime = frameTime2;
                   highlightedItem = gridSlots[slotIndex];
                   highlightReset = false;
                   highlightWidthTo = getItemWidth() >> 1;
                   highlightWidthFrom = 0;
               }
               int j = lerpEased(highlightTopFrom, highlightTopTo, frameTime2 - highlightTime, 150, 1);
               int i1 = lerpEased(highlightBottomFrom, highlightBottomTo, frameTime2 - highlightTime, 150, 1);
               int l1 = lerpEased(highlightWidthFrom, highlightWidthTo, frameTime2 - highlightTime, 150, 3);
               int k2;
               // selection moved: restart the animation from the current box
               if((k2 = gridSlots[slotIndex]) != highlightedItem)
               {
                   highlightTime = frameTime2;
                   highlightedItem = k2;
                   highlightTopFrom = j;
                   highlightBottomFrom = i1;
                   highlightTopTo = rowBase - 1;
                   highlightBottomTo = rowBase + getSlotWidth() + 1;
                   highlightWidthFrom = l1;
                   highlightWidthTo = getItemWidth() >> 1;
                   highlightMoved = true;
               }
               g.setColor(4663322);
               g.fillRect(64 - l1, j, l1 << 1, i1 - j + 1);
               int i3 = 64 - l1;
               int k3 = i1;
               int i4 = 64 + l1;
               int k4 = j;
               int i2 = i3;

               // Normalise the corners so left <= right and top <= bottom, then grow the box by
               // one pixel on every side so the border tiles sit just outside the filled area.
               if(i3 > i4)
               {
                   k2 = i2;
                   i2 = i4;
                   i4 = k2;
               }
               if(k4 > k3)
               {
                   k2 = k4;
                   k4 = k3;
                   k3 = k2;
               }
               i2--;
               k4--;
               i4++;
               k3++;
               // Edge tiles are placed every 5 pixels and stop 6 pixels short of each corner,
               // leaving room for the corner tiles drawn last.
               for(k2 = i2 + 6; k2 < i4 - 6; k2 += 5)
               {
                   drawTile(46, k2, k4, 20, 2);
                   drawTile(46, k2, k3, 36, 0);
               }

               for(k2 = k4 + 6; k2 < k3 - 6; k2 += 5)
               {
                   drawTile(46, i2, k2, 20, 1);
                   drawTile(46, i4, k2, 24, 3);
               }

               // Half the box width or height minus the 6 pixel corner margin; the centre
               // decorations are drawn only when this is positive, working outward from the centre
               // in 10 pixel steps so both sides stay symmetric.
               int l2 = (i4 - i2 >> 1) - 6;
               int j3 = (k3 - k4 >> 1) - 6;
               if(l2 > 0)
               {
                   drawTile(47, i4 + i2 >> 1, k4, 17, 2);
                   drawTile(47, i4 + i2 >> 1, k3, 33, 0);
                   int centerX = i4 + i2 >> 1;
                   for(k2 = 10; k2 < l2; k2 += 10)
                   {
                       drawTile(47, centerX + k2, k4, 20, 2);
                       drawTile(47, centerX + k2, k3, 36, 0);
                       drawTile(47, centerX - k2, k4, 24, 2);
                       drawTile(47, centerX - k2, k3, 40, 0);
                   }

               }
               if(j3 > 0)
               {
                   drawTile(47, i2, k4 + k3 >> 1, 6, 1);
                   drawTile(47, i4, k4 + k3 >> 1, 10, 3);
                   int centerY = k3 + k4 >> 1;
                   for(k2 = 10; k2 < j3; k2 += 10)
                   {
                       drawTile(47, i2, centerY + k2, 20, 1);
                       drawTile(47, i2, centerY - k2, 36, 1);
                       drawTile(47, i4, centerY + k2, 24, 3);
                       drawTile(47, i4, centerY - k2, 40, 3);
                   }

               }
               // Corners go last so they cover the ends of the edge runs.
               drawTile(45, i4, k3, 40, 0);
               drawTile(45, i4, k4, 24, 3);
               drawTile(45, i2, k4, 20, 2);
               drawTile(45, i2, k3, 36, 1);
           }
           if(messagePending && screenStack[screenIndex] != 2)
               drawMessage();
           if(i != 9 && i != 10)
               drawSlideMenu();
       }

    private static int getContentTop()
    {
        int i = screenStack[screenIndex];
        if(dialogOpen2)
            return 4;
        switch(i)
        {
        case 0: // '\0'
        case 8: // '\b'
            return 40;

        case 2:
        {
            // Centre five rows vertically around y=64, but never start higher than y=17, which
            // leaves room for the title.
            int j = 64 - (getSlotWidth() * 5 >> 1);
            if(j > 17)
                return j;
            else
                return 17;
        }

        case 9: // '\t'
        case 10: // '\n'
            return 75;

        case 11:
            if(contentBottom + animFrame < dialogTop + 7)
                return dialogTop;
            else
                return contentBottom;

        case 15: // '\017'
            // Centre four rows around y=64, then shift down by a quarter of a row.
            return 64 - (getSlotWidth() << 2 >> 1) + (getSlotWidth() >> 2);

        default:
            return 12 + getFontHeight(3);
        }
    }

    private static int getItemWidth()
    {
        int j = gridSlots[slotIndex];
        int k = j << 2;
        short skills = entryTable[1028 + (k + 1)];
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(strings[entryTable[1028 + (k + 3)]]);
        if(entryTable[1028 + (k + 0)] == 4)
        {   stringbuffer.append(" : ");
            if(eventCounts[skills] != 0)
                stringbuffer.append(strings[11]);
            else
                stringbuffer.append(strings[12]);
            j = measureText(3, stringbuffer.toString());
        }
        else if(entryTable[1028 + (k + 0)] == 5)
        {   stringbuffer.append(" : ");
            // label, arrow space and a progress bar sized from an odd half font height
            j = measureText(3, stringbuffer.toString()) + 16 + 2 + 2;
            // Progress-bar allowance: half the font height, rounded up to an odd number and
            // doubled. For example, a font height of 12 gives 6, then 7, then 14 pixels.
            int i = getFontHeight(3) >> 1;
            if((i & 1) == 0)
                i++;
            j += i * 2;
        }
        else
            j = measureText(3, stringbuffer.toString());
        j += 16;
        return j;
    }

       private static void computeStats()
       {
           if(statsComputed)
               return;
           statsComputed = true;
           groupCompleted = new boolean[5];
           unlockedCount = 0;
           // This covers 5 groups of 9 cells, 45 in all. The results are cached until
           // statsComputed is cleared.
           for(int i = 0; i < 45; i++)
               if(cells[i].unlocked)
                   unlockedCount++;

           groupCompleted[0] = true;
           for(int j = 1; j < 5; j++)
           {
               int k = 0;
               for(int l = 0; l < 9; l++)
                   if(cells[j * 9 + l].score >= cells[j * 9 + l].targetScore)
                       k++;

               // A group counts as complete when at least 3 of its 9 cells reach their target.
               // Group 0 is always complete.
               groupCompleted[j] = k >= 3;
           }

           // The last group also needs at least 36 of the 45 cells unlocked, regardless of its
           // scores.
           if(unlockedCount < 36)
           {
               groupCompleted[4] = false;
               return;
           }
           groupCompleted[4] = true;
       }

       private static void drawPanelSlide(int i, int j, boolean flag1)
       {
           if(i == 0 && exitRequested)
           {
               // When sliding out, the progress is reversed so the same ease runs backwards.
               j = flag1 ? 1024 - j : j;
               drawTile(0, 64, lerpEased(-40, 1, j, 1024, 1), 17, 0);
               return;
           }
           if(i == 13)
           {
               j = j * 3 >> 1;
               if(!flag1)
                   drawTextAnimated(3, 64, -5, 64, 16, strings[71], j, 17 + 16);
               else
                   drawText(3, strings[71], 64, lerpEased(-5, 16, 1024 - j, 1024, 1), 17 + 16);
               return;
           }

           String s;
           int i1 = 16;
           if(i == 14)
               s = strings[75 + buildingCol];
           else
           if(i == 2)
           {
               s = strings[18];
               i1 = 17;
           } else
           if(i == 9 || i == 10)
           {
               s = strings[92];
               i1 += 6;
           } else
           if(i == 1)
           {
               s = strings[13];
               i1 = 17;
           } else
           if(i == 3)
           {
               s = strings[212];
               i1 = 17;
           } else
           if(i == 4)
           {
               s = strings[115];
               i1 = 17;
           } else
           if(i == 15)
           {
               s = strings[18];
               i1 = 17;
           } else
           if(i == 12)
           {
               s = strings[74];
               i1 = 17;
           } else
           {
               s = "";
           }
           j = j * 3 >> 1;
           g.setColor(0xffffff);
           currentNetStatus = 0;
           // The title never settles above y=22.
           if(i1 - 22 < 0)
               i1 = 22;
           if(flag1)
               drawText(3, s, 64, lerpEased(-5, i1, 1024 - j, 1024, 1), 17 + 16);
           else
               drawTextAnimated(3, 64, -5, 64, i1, s, j, 17 + 16);
       }

       private static void slideToScreen(int i)
       {
           if(dialogOpen2)
               return;
           int j = frameTime2 - screenChangeTime;
           // The outgoing panel slides out ahead of the incoming one; the incoming progress is
           // delayed by 750 units. Background-tiled transitions from screen 0 or 14 skip the
           // outgoing slide, except when the target is 13.
           if(previousScreen != i && (!tiledBackground || i == 13 || previousScreen != 0 && previousScreen != 14))
               drawPanelSlide(previousScreen, j * 3, true);
           drawPanelSlide(i, j * 3 - 750, false);
       }

       private static void setScreen(int i)
       {
           // Only a change of state has an effect, so repeat calls each frame do not restart the
           // screen or replay the sound.
           if(i == panelState)
               return;
           panelState = i;
           if(i == 3)
           {
               pendingScreen = queuedScreen;
               restartScreen(false);
               panelOpened = true;
               if(queuedScreen == 11){
                   playSound(27, 1000, false, 130);
               }
           }
       }

    private static void layoutDialog()
    {
        dialogWidth = 96;
        dialogHeight = 18 * dialogLineCount + 2;
        dialogLeft = 64 - (dialogWidth >> 1);
        dialogTop = 64 - (dialogHeight >> 1);
        dialogHeaderHeight = 0;
        dialogHeaderHeight += 23;
        dialogHeaderHeight += 27;
        dialogInnerWidth = dialogWidth;
        dialogLabelX = dialogLeft;
        // The header is 50 pixels tall, and the box is pushed down by half of it. If three rows
        // would overrun the bottom text line, the box is raised by 6 pixels.
        dialogTop += dialogHeaderHeight >> 1;
        int j = 3;
        if(dialogTop + j * getSlotWidth() > 127 - getFontHeight(3))
            dialogTop -= 6;
        dialogBodyY = dialogTop - dialogHeaderHeight - 15;
        // The body is clamped to the top of the screen.
        if(dialogBodyY < 0)
            dialogBodyY = 0;
        int k = dialogBodyY + 15;
        setupTextLayout(0x8001, strings[dialogTitleIndex], dialogLabelX, k, dialogInnerWidth, (dialogBodyY + dialogHeaderHeight) - k, 1, 1, 12, true);
    }

    private static void drawDialogScreen()
    {
        // Re-layout happens once, on the frame where the dialog closes.
        if(!dialogOpen2 && wasDialogOpen)
            layoutDialog();
        drawBackgroundTiles(0, 0, 128, 128);
        setScreen(3);
        drawTile(95, 64, contentBottom + animFrame + dialogTop >> 1, 3, 0);
        wasDialogOpen = dialogOpen2;
    }

    private static void clearPending()
    {
        if(dialogShown)
        {
            dialogShown = false;
            inMenu = false;
            running = true;
            pendingScreen = 15;
            restartScreen(false);
        }
    }
    private static void drawMenu() {

      if(!inMenu)
        drawScene();
      int i = frameTime2 - menuOpenTime;
      // The pending menu switch waits until 150 ms after the menu opened.
      if(i > 150)
          clearPending();
      int j;
      int j2;
      if(dialogOpen2)
      {
          j = animFrame;
          j2 = getContentTop() + (127 - getFontHeight(3)) >> 1;
      } else
      {
          if(menuMode == 0 || menuMode == 5)
          {
              int k = getFontHeight(3);
              if(menuMode == 5)
                  k = getSlotWidth();
              j = menuRowCount * k;
              // Cap the panel so it stays above the bottom text line.
              if(j > 127 - getFontHeight(3) - getContentTop())
                  j = (127 - getFontHeight(3)) - getContentTop();
          } else
          {
              j = 0;
          }
          j2 = getContentTop() + (j >> 1);
      }

      int l;
      int i1;
      int k1 = 106;
      int l1 = measureText(0x8001, strings[55]);
      // The panel width is the smaller of 106 and the width of string 55. An open dialog forces a
      // width of 108.
      if(k1 > l1)
          k1 = l1;

      if(dialogOpen2)
          k1 = 108;

      l = j + getFontHeight(3);
      // the panel grows open from its centre
      int i2 = lerpEased(0, k1, i, 250, 1);
      // The width opens over 250 ms and the height over 300 ms, so the panel widens slightly
      // before it finishes growing tall.
      int j1 = lerpEased(0, l, i, 300, 1);
      l = 64 - (i2 >> 1);
      l1 = 64 + (i2 >> 1);
      int j3 = j2 - (j1 >> 1);
      i1 = j2 + (j1 >> 1);

          // Clip the fill to the growing panel, plus 3 pixels for the frame's bottom edge, so the
          // 28 pixel fill tiles do not spill outside it.
          setClip(l, j3, i2, j1 + 3);
          for(int k2 = j3; k2 < i1+3; k2 += 28)
          for(int l2 = l; l2 < l1; l2 += 28){
              drawTile(96, l2, k2, 20, 0);
          }
          setClip(0, 0, 128, 128);

       drawFrame(l, j3, l + i2, j3+j1+3);
  }




}
