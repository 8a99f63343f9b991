package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid menu of the unlocked items. cursor indexes enabled, itemIds, labels, itemMode, itemFlags
 * and itemAnim, which all share one length, and scrollRow is the first grid row shown. Counts and
 * indices are bytes, so item counts above 127 do not fit.
 */
public class MenuView {
   byte[] itemFlags;
   byte[] itemAnim;
   byte animStep;
   byte[] itemMode;
   byte[] frame;
   BitmapFont font;
   Config game;
   short itemHeight;
   boolean[] enabled;
   byte[] itemIds;
   short bounce;
   short gapX;
   short gapY;
   short bottomMargin;
   short leftMargin;
   short rightMargin;
   short topMargin;
   short pad = 3;
   byte pageRows;
   byte scrollRow;
   byte pageCount;
   short scrollPos = 0;
   byte columns;
   final boolean ready = true;
   DataStream renderer;
   short iconSize = 0;
   short[] icons;
   byte cursor = 0;
   byte lastCursor = 0;
   String[] labels;
   short itemWidth = 0;
   short scrollPx = 0;

   /**
    * Builds the grid menu. It loads the unlocked items and their labels, lays out columns and
    * rows, then centres the grid vertically.
    */
   public MenuView(Config game) {
      this.animStep = 1;
      this.bounce = 0;
      this.game = game;
      this.game.setMenuActive(true);
      this.game.setLoading(false);
      this.renderer = this.game.renderer;
      boolean showLoading = this.game.beginTransition(1);
      this.game.setScreenMode(2);
      // The loading screen is shown only when beginTransition says so, and is closed under the
      // same condition below.
      if (showLoading) {
         this.game.showLoadingScreen();
         this.game.freeMemory();
      }

      // loadStartTime and loadEndTime bracket the loading work done in this constructor.
      this.game.loadStartTime = System.currentTimeMillis();
      this.game.pendingScreen = null;
      // Restores the row that activate() saved, so the menu reopens on the same page.
      this.scrollRow = (byte)this.game.savedScrollRow;
      this.font = this.game.font;
      this.game.prepareMenuResources();
      this.loadEnabledItems();
      this.game.freeMemory();
      this.loadLabels();
      this.game.freeMemory();
      this.pad = (short)this.game.basePadding();
      this.topMargin = this.game.headerHeight;
      // footerHeights is indexed by screenSize - 1, so screenSize must be at least 1.
      this.bottomMargin = (short)this.game.footerHeights[this.game.screenSize - 1];
      this.game.freeMemory();
      // Leaves room for the scrollbar but never goes below pad. For example, scrollbar width 8
      // with pad 3 gives 6.
      this.leftMargin = (short)Math.max(this.game.scrollbarWidth() + 1 - this.pad, this.pad);
      this.rightMargin = (short)Math.max(this.game.scrollbarWidth() + 1 - this.pad, this.pad);
      this.gapX = (short)(this.pad * 3);
      this.gapY = (short)(this.pad * 3);
      // computeLayout reads the margins and gaps set above and rewrites gapX, so it must run after
      // them.
      this.computeLayout();
      this.itemMode = new byte[this.enabled.length];
      this.itemFlags = new byte[this.enabled.length];
      this.itemAnim = new byte[this.enabled.length];

      for(byte item = 0; item < this.enabled.length; ++item) {
         this.itemMode[item] = 3;
         this.itemFlags[item] = 0;
         this.itemAnim[item] = 2;
      }

      // Every item starts idle (mode 3, frame 2); only the cursor item is marked selected (mode
      // 1).
      this.itemMode[this.cursor] = 1;
      this.game.loadEndTime = System.currentTimeMillis();
      if (showLoading) {
         this.game.endTransition(true);
         this.game.hideLoadingScreen();
      }

      // scrollPx is half the height left over after all rows, which centres the grid. For example,
      // 320 - 30 - 30 = 260, minus 3 rows of 69 leaves 53, giving 26. It is 0 when the rows
      // overflow.
      this.scrollPx = (short)(this.game.screenHeight - this.topMargin - this.bottomMargin);
      this.scrollPx = (short)(this.scrollPx - this.pageCount * (this.gapY + this.itemHeight));
      if (this.scrollPx < 0) {
         this.scrollPx = 0;
      } else {
         this.scrollPx = (short)(this.scrollPx / 2);
      }

      // With spare room, gapY grows toward spare / rows, capped at gapX and never shrinking.
      if (this.scrollPx > 0) {
         this.gapY = (short)Math.max(this.gapY, Math.min(this.gapX, this.scrollPx / this.pageCount));
      }

      // Recomputed because gapY may have changed above.
      this.scrollPx = (short)(this.game.screenHeight - this.topMargin - this.bottomMargin);
      this.scrollPx = (short)(this.scrollPx - this.pageCount * (this.gapY + this.itemHeight));
      if (this.scrollPx < 0) {
         this.scrollPx = 0;
      } else {
         this.scrollPx = (short)(this.scrollPx / 2);
      }

      // For example, item height 69 gives icons of 13 pixels on screen sizes 1 and 2, and 11 from
      // size 3 up.
      this.iconSize = (short)(this.itemHeight / (this.game.screenSize >= 3 ? 6 : 5));
      this.icons = this.renderer.createWobble(0, this.iconSize);
      // The logo starts a quarter item-height low; paint raises it one pixel per frame until
      // bounce reaches 0.
      this.bounce = (short)(-(this.itemHeight >> 2));
      // paint ticks this counter every frame and reads frame[0] to pace the selected cell's
      // animation.
      this.frame = this.renderer.createCounter(-1, 7, 1, 1, false, 1);
   }

   /**
    * Shifts scrollRow one row at a time until scrollRow * columns <= cursor < (scrollRow +
    * pageRows) * columns.
    */
   public final void updatePage() {
      // The wobble array is recreated on every cursor move that goes through here.
      this.icons = this.renderer.createWobble(0, this.iconSize);

      // For example, with 3 columns and 2 visible rows, cursor 7 moves scrollRow from 0 to 1,
      // which shows items 3 to 8.
      while(this.cursor < this.scrollRow * this.columns) {
         --this.scrollRow;
      }

      while(this.cursor >= (this.scrollRow + this.pageRows) * this.columns) {
         ++this.scrollRow;
      }

   }

   /**
    * Writes the new item's state last, so if newIndex equals oldIndex the item still ends up
    * selected. Syncing lastCursor stops paint from repeating this.
    */
   public final void moveCursor(short newIndex, short oldIndex) {
      // Both indices must be valid item indices; paint passes lastCursor as oldIndex.
      this.itemMode[oldIndex] = 3;
      this.itemFlags[oldIndex] = 0;
      this.itemAnim[oldIndex] = 2;
      this.cursor = (byte)newIndex;
      this.itemMode[newIndex] = 1;
      this.itemFlags[newIndex] = 0;
      this.itemAnim[newIndex] = 2;
      this.lastCursor = this.cursor;
   }

   /**
    * Indices past the last label go to onExtraSelected instead of moving the cursor.
    */
   public final void selectItem(short index) {
      // labels has one entry per enabled item, so this catches every index past the grid.
      if (index >= this.labels.length) {
         this.game.onExtraSelected();
      } else {
         this.moveCursor(index, this.cursor);
      }
   }

   /**
    * Derives columns, visible rows and the grid row count from the cell size and the margins. Each
    * reciprocal lookup needs its divisor to be inside Config.reciprocals.
    */
   private final void computeLayout() {
      this.itemWidth = this.game.cellWidth;
      this.itemHeight = this.game.cellHeight;
      // the reciprocal table turns the multiply and shift into a division
      int freeWidth = this.game.screenWidth - this.rightMargin - this.leftMargin - this.pad;
      // For example, free width 230 with item pitch 50 + 9 gives 3 columns.
      this.columns = (byte)(freeWidth * Config.reciprocals[this.itemWidth + this.gapX] >> 16);
      int freeHeight = this.game.screenHeight - this.bottomMargin - this.topMargin - this.pad;
      // Rows follow the same rule as columns, using the vertical pitch.
      this.pageRows = (byte)(freeHeight * Config.reciprocals[this.itemHeight + this.gapY] >> 16);
      // spareWidth leaves pad in, so the gaps are spread over the full width between the margins.
      int spareWidth = this.game.screenWidth - this.rightMargin - this.leftMargin - this.columns * this.itemWidth;
      // Splits the leftover width evenly into columns + 1 gaps, at both edges and between cells.
      // For example, 240 - 3 * 50 = 90 gives gaps of 22.
      this.gapX = (short)(spareWidth * Config.reciprocals[this.columns + 1] >> 16);
      this.pageCount = 0;

      // pageCount ends up as the number of grid rows, rounded up. For example, 7 items in 3
      // columns gives 3.
      for(byte remaining = (byte)this.enabled.length; remaining > 0; ++this.pageCount) {
         remaining = (byte)(remaining - this.columns);
      }

   }

   /**
    * Two passes: the first flags each offered id, the second packs the offered ids into arrays
    * sized to fit.
    */
   private final void loadEnabledItems() {
      // the item count is stored as a decimal string
      int count = 0;
      int factor = 1;

      // Reads digits right to left, so "12" gives 2 * 1 + 1 * 10.
      for(int pos = this.game.menuData[0][0].length() - 1; pos >= 0; --pos) {
         count += (this.game.menuData[0][0].charAt(pos) - 48) * factor;
         factor *= 10;
      }

      boolean[] available = new boolean[count];
      byte enabledCount = 0;

      for(byte id = 0; id < available.length; ++id) {
         try {
            if (1 != 0) {
               // Item id + 1 is offered when unlocked, and item 1 only in specialMode. An
               // exception leaves that item out.
               if (this.game.isItemUnlocked(id + 1, true) && (this.game.specialMode || id + 1 != 1)) {
                  available[id] = true;
                  ++enabledCount;
               }
            }
         } catch (Exception ignored) {
            ;
         }
      }

      // The first pass counted, so these arrays fit exactly. itemIds maps each slot to its menu id
      // in ascending order.
      this.enabled = new boolean[enabledCount];
      this.itemIds = new byte[enabledCount];
      byte slot = 0;

      for(byte id = 0; id < available.length; ++id) {
         if (available[id]) {
            // Every entry of enabled is true; this class uses only its length, as the item count.
            this.enabled[slot] = available[id];
            this.itemIds[slot] = id;
            ++slot;
         }
      }

      available = null;
   }

   /**
    * labels[i] belongs to itemIds[i], so this must run after loadEnabledItems.
    */
   private final void loadLabels() {
      this.labels = new String[this.enabled.length];
      String[][] data = this.game.menuData;

      for(byte item = 0; item < this.enabled.length; ++item) {
         // Uses row itemId + 1 because row 0 holds the item count; column 1 is the label.
         this.labels[item] = data[this.itemIds[item] + 1][1];
      }

      data = null;
   }

   /**
    * Called once per frame. Besides drawing, it advances bounce, scrollPos, the frame counter and
    * the cell animations, and takes pointer input, so the paint rate sets the animation speed.
    */
   public final void paint(Graphics graphics) {
      this.renderer.updateWobble(this.icons);
      short width = this.game.screenWidth;
      short height = this.game.screenHeight;
      // cursor can be changed directly by the move methods or the pointer; this resets the
      // animation state of both the old and new items.
      if (this.lastCursor != this.cursor) {
         this.moveCursor(this.cursor, this.lastCursor);
      }

      this.game.drawBackground(0, graphics, true);
      // The logo is drawn only on screens at least 176 pixels wide.
      if (this.game.logo != null && width >= 176) {
         int footerHeight = this.game.footerImage.getHeight();
         graphics.setClip(0, 0, width, height);
         graphics.drawImage(this.game.logo, (width >> 1) - (this.game.logo.getWidth() >> 1), height - footerHeight - this.game.logo.getHeight() - this.bounce, Graphics.TOP | Graphics.LEFT);
      }

      // Raised after drawing, so the first frame shows the full drop.
      if (this.bounce < 0) {
         ++this.bounce;
      }

      graphics.setClip(0, 0, width, height);
      // range is the hidden rows times the row pitch, and the thumb moves from 0 to track. For
      // example, 6 rows with 4 visible at pitch 69 gives range 138; scrollPos 69 on a 200 track
      // puts the thumb at 100.
      if (this.pageCount > this.pageRows) {
         // While the rows overflow the page, the centring offset is dropped so the first row meets
         // the top margin.
         this.scrollPx = 0;
         short position = this.scrollPos;
         int range = (this.pageCount - this.pageRows) * (this.itemHeight + this.gapY);
         // Without images the arrow height falls back to 12 times pad, for example 36 at pad 3.
         int arrowHeight = 4 * this.pad * 3;
         if (!this.game.simpleGraphics) {
            arrowHeight = this.game.images[23].getHeight();
         }

         short scaled = (short)range;
         if (scaled < 0) {
            scaled = 1;
         }

         while(scaled > Config.reciprocals.length) {
            scaled = (short)(scaled >> 1);
         }

         int track = height - this.bottomMargin - this.topMargin - arrowHeight;
         int arrows;
         if (!this.game.simpleGraphics) {
            // Both arrow images, plus 3 pixels for each, come off the track.
            arrows = this.game.images[21].getHeight() + this.game.images[22].getHeight() + 3 * 2;
         } else {
            arrows = 0;
         }

         track -= arrows;
         short thumbPos = (short)(position * track / range);
         int topOffset;
         if (!this.game.simpleGraphics) {
            topOffset = this.game.images[21].getHeight() + 3;
         } else {
            topOffset = 0;
         }

         // On screen size 1 the bar starts one pixel higher.
         this.game.drawScrollbar(this.pageCount > this.pageRows, (short)(width - this.game.scrollbarWidth()), (short)(this.topMargin + topOffset + (this.game.screenSize == 1 ? -1 : 0)), (short)(track + arrowHeight), thumbPos, graphics, arrowHeight);
      }

      this.game.drawTitle(graphics);
      graphics.setClip(0, 0, width, height);
      byte[] leftText = this.game.resolveText(this.game.texts[1][6]);
      byte[] rightText = this.game.resolveText(this.game.texts[1][1]);
      // At top level the right softkey uses texts[1][4]. While statusText is set, both softkeys
      // use the status pair instead.
      if (this.game.menuDepth <= 0) {
         rightText = this.game.resolveText(this.game.texts[1][4]);
      }

      if (this.game.statusText.length() >= 1) {
         rightText = this.game.resolveText(this.game.texts[1][7]);
         leftText = this.game.resolveText(this.game.texts[1][8]);
      }

      this.game.drawSoftkeys(graphics, leftText, rightText);
      // Eases scrollPos toward scrollRow * pitch, halving the gap when it exceeds 2 pixels and
      // stepping by 1 otherwise. For example, 0 toward 138 goes 69, 103, 120 and so on.
      short delta = (short)(this.scrollPos - this.scrollRow * (this.itemHeight + this.gapY));
      this.scrollPos -= (Math.abs(delta) > 2 ? Math.abs(delta) >> 1 : (Math.abs(delta) > 0 ? 1 : 0)) * (delta < 0 ? -1 : 1);
      short clipY = this.topMargin;
      int clipHeight = height - this.topMargin - this.bottomMargin;
      short clipX = this.leftMargin;
      int clipWidth = width - this.leftMargin - this.rightMargin;
      // Cells are clipped to the band between the margins, so rows scrolled partly out are cut at
      // the header and the footer.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      byte index = 0;
      this.renderer.tickCounter(this.frame);
      // Pointer hit tests use the image size, not itemWidth and itemHeight.
      int cellWidth = this.game.images[0].getWidth();
      int cellHeight = this.game.images[0].getHeight();

      for(byte row = 0; row < this.pageCount; ++row) {
         for(byte column = 0; column < this.columns; ++column) {
            // The selected cell steps its frame each paint and wraps past 4 back to 1. It waits on
            // 1 until the frame counter reads 0. Unselected cells are held at 1.
            if (this.cursor == index && (this.frame[0] == 0 || this.itemAnim[index] != 1)) {
               this.itemAnim[index] = (byte)(this.itemAnim[index] + this.animStep);
            }

            if (this.cursor != index) {
               this.itemAnim[index] = 1;
            } else {
               if (this.itemAnim[index] < 0 || this.itemAnim[index] > 4) {
                  this.itemAnim[index] = 1;
               }

               if (this.itemAnim[index] > 4) {
                  this.animStep = -1;
               }

               // The step goes back to +1 once the selected frame is at 1 or below.
               if (this.itemAnim[index] <= 1) {
                  this.animStep = 1;
               }
            }

            int imageWidth = this.game.images[0].getWidth();
            // Shift binds looser than minus, so this is half of (itemWidth - imageWidth); item 50
            // with image 40 gives 5.
            int offsetX = this.itemWidth - imageWidth >> 1;
            int offsetY = this.itemHeight - this.game.images[0].getHeight() >> 1;
            // The selected cell is pushed left by the wobble offset.
            int x = this.leftMargin + this.gapX + column * (this.itemWidth + this.gapX) - (this.cursor == index ? this.icons[0] : 0);
            // Subtracting scrollPos scrolls the grid, and adding scrollPx centres it.
            int y = this.topMargin + this.gapY + row * (this.itemHeight + this.gapY) - this.scrollPos + this.scrollPx;
            // Clipping to one image width lets images[1], drawn shifted by frame - 1 widths, show
            // a single frame. For example, frame 3 at width 40 shifts by 80.
            graphics.setClip(x, clipY, imageWidth, clipHeight);
            // Pointer input is ignored while popup text or a popup is showing. Hovering moves the
            // cursor; clicking the selected cell sets pendingAction.
            if (this.game.popupText.length() <= 0 && this.game.popupState <= 0) {
               if (Config.isPointerInside(x, y, cellWidth, cellHeight, clipX, clipY, clipWidth, clipHeight)) {
                  // A cursor changed by the pointer is picked up by moveCursor on the next paint,
                  // through lastCursor.
                  this.cursor = index;
               }

               if (this.cursor == index) {
                  if (Config.isPointerClicked(x, y, cellWidth, cellHeight, clipX, clipY, clipWidth, clipHeight)) {
                     this.game.pendingAction = 1;
                  }
               }
            }

            // Only the selected cell is centred in its slot; the others draw at the slot's
            // top-left.
            if (this.cursor == index) {
               x += offsetX;
               y += offsetY;
               // itemAnim holds 1 to 4 here and picks that frame of the strip.
               graphics.drawImage(this.game.images[1], x - imageWidth * (this.itemAnim[index] - 1), y, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawImage(this.game.images[0], x, y, Graphics.TOP | Graphics.LEFT);
            }

            // Ids 0, 9, 10 and 11 have image pairs: selected at the even index, unselected at the
            // next. All other ids stay negative and are drawn as captions.
            int iconIndex = -2;
            // texts needs a row at 20 + id for every offered id, even for ids drawn as icons.
            byte[][] caption = this.game.texts[20 + this.itemIds[index]];
            switch(this.itemIds[index]) {
            case 0:
               iconIndex = 2;
               break;
            case 9:
               iconIndex = 4;
               break;
            case 10:
               iconIndex = 6;
               break;
            case 11:
               iconIndex = 8;
               break;
            default:
               break;
            }

            if (this.cursor != index) {
               ++iconIndex;
            }

            Image icon = iconIndex < 0 ? null : this.game.images[iconIndex];
            if (icon != null) {
               this.renderer.drawImage(graphics, icon, x + (imageWidth >> 1), y + (this.game.images[0].getWidth() >> 1), 5, false);
            } else {
               int middleY = y + (cellWidth >> 1);
               int inset = cellWidth >> 4;
               // Unselected captions draw in white, the selected one in black.
               graphics.setColor(this.cursor != index ? 16777215 : 0);
               BitmapFont textFont = this.cursor != index ? this.game.font : this.game.highlightFont;
               // A two-line caption is split by a line at the cell middle, with the first line
               // above it and the second below.
               if (caption.length >= 2) {
                  graphics.drawLine(x + inset, y + (cellHeight >> 1), x + cellWidth - inset - 1, y + (cellHeight >> 1));
                  this.renderer.drawText(graphics, textFont, caption[0], x + (cellWidth >> 1) - (this.renderer.textWidth(caption[0]) >> 1), middleY - this.font.cachedLineHeight, 20);
                  this.renderer.drawText(graphics, textFont, caption[1], x + (cellWidth >> 1) - (this.renderer.textWidth(caption[1]) >> 1), middleY + 1, 20);
               } else {
                  this.renderer.drawText(graphics, textFont, caption[0], x + (cellWidth >> 1) - (this.renderer.textWidth(caption[0]) >> 1), middleY - (this.font.cachedLineHeight >> 1), 20);
               }
            }

            ++index;
            // Stops after the last item, so the final row can be partial.
            if (index >= this.enabled.length) {
               break;
            }
         }

         if (index >= this.enabled.length || row > this.pageCount) {
            break;
         }
      }

      // Dims the area between the header and the footer, in a different colour while a popup is
      // up.
      if (this.game.statusText.length() >= 1 || this.game.popupState >= 1) {
         this.renderer.prepareOverlay();
         int overlayTop = this.game.images[13].getHeight() + this.pad * 2;
         // The band stops at the footer height for the current screen size, from the same table
         // the constructor used for bottomMargin.
         this.renderer.fillAlphaRect(0, overlayTop - (this.game.screenSize == 2 ? 1 : 0), width, height - overlayTop - this.game.footerHeights[this.game.screenSize - 1], this.game.popupState >= 1 ? 13736706 : 3670016, 180, 3);
      }

      this.renderer.restoreFont(this.game.font, this.game.defaultStyle);
   }

   /**
    * Draws the part of text that fits in viewWidth after skipping scrollX pixels. skip is 0 or
    * negative, so a partly scrolled-off first character is drawn cut at the clip edge. padded
    * appends spaces until the padding is at least padWidth wide.
    */
   public final void drawWrappedText(Graphics graphics, BitmapFont textFont, String text, int scrollX, int viewWidth, int padWidth, int x, int y, boolean padded) {
      int firstVisible = -1;
      int lastVisible = -1;
      int pos = 0;
      int advance = 0;
      int skip = 0;
      String visible = "";
      if (padded) {
         String padding;
         // No padding is added when padWidth is 0 or less.
         for(padding = ""; textFont.stringWidth(padding) < padWidth; padding = padding + " ") {
            ;
         }

         text = text + padding;
      }

      while(true) {
         if (pos >= text.length()) {
            break;
         }

         char ch = text.charAt(pos);
         int charWidth = textFont.charAdvance(ch);
         advance += charWidth;
         // For example, with 6-pixel characters and scrollX 10, the second character is the first
         // one visible and skip is 6 - 10 = -4.
         if (firstVisible == -1 && advance > scrollX) {
            skip = advance - charWidth - scrollX;
            firstVisible = pos;
         }

         if (firstVisible != -1 && lastVisible == -1) {
            visible = visible + ch;
         }

         // The character that crosses the right edge is already appended, so the clip cuts it.
         if (lastVisible != -1 || advance <= scrollX + viewWidth) {
            ++pos;
            continue;
         }

         if (padded) {
            padded = false;
         }
         break;
      }

      // The clip never starts left of pad and is two lines tall.
      graphics.setClip(Math.max(x, this.pad), y, viewWidth, textFont.cachedLineHeight * 2);
      textFont.drawString(graphics, visible, x + skip, y, 20);
   }

   /**
    * Moves down one row. Past the end of a partial last row it lands on the last item; past all
    * rows it wraps to the same column in the first row.
    */
   public final void pageDown() {
      this.cursor = (byte)(this.cursor + this.columns);
      if (this.cursor >= this.enabled.length) {
         // For example, with 7 items in 3 columns, 5 goes to 6 and 6 wraps to 0.
         if (this.cursor < this.pageCount * this.columns) {
            while(this.cursor >= this.enabled.length) {
               this.cursor = (byte)(this.cursor - 1);
            }
         } else {
            while(this.cursor - this.columns >= 0) {
               this.cursor = (byte)(this.cursor - this.columns);
            }
         }
      }

      this.updatePage();
   }

   public final void reset() {
   }

   /**
    * Item 0 at top level in specialMode runs the special action. Anything else pushes a menu level
    * and runs that item's command from menuData.
    */
   public final String activate() {
      if (!this.game.specialMode || this.game.menuDepth > 0 || this.itemIds[this.cursor] != 0) {
         // The constructor reads savedScrollRow back, so returning to this menu shows the same
         // page.
         this.game.savedScrollRow = this.scrollRow;
         this.game.menuChanged = true;
         // titles and menuIds are indexed by the new depth, so their length bounds how deep menus
         // can nest.
         ++this.game.menuDepth;
         this.game.titles[this.game.menuDepth] = this.labels[this.cursor];
         Config.selectedItem = this.cursor;
         this.game.menuIds[this.game.menuDepth] = (short)(this.itemIds[this.cursor] + 1);
         // Same row convention as loadLabels: the menu id is itemId + 1, and column 0 holds the
         // command.
         String command = this.game.menuData[this.game.menuIds[this.game.menuDepth]][0];
         // menuDepth and the new title stay pushed whether or not runCommand succeeds.
         if (this.game.runCommand(command)) {
            this.game.currentTitle = this.labels[this.cursor];
            return "";
         } else {
            return "open_my_interface_select";
         }
      } else {
         this.game.runSpecialAction();
         return "";
      }
   }

   /**
    * Wraps from the first item to the last.
    */
   public final void moveUp() {
      this.cursor = (byte)(this.cursor - 1);
      if (this.cursor < 0) {
         this.cursor = (byte)(this.enabled.length - 1);
      }

      this.updatePage();
   }

   /**
    * Wraps from the last item to the first.
    */
   public final void moveDown() {
      this.cursor = (byte)(this.cursor + 1);
      if (this.cursor >= this.enabled.length) {
         this.cursor = 0;
      }

      this.updatePage();
   }

   /**
    * From the first row it wraps to the same column on the last row, or to the last item when that
    * cell is empty. For example, with 7 items in 3 columns, index 2 goes to 6.
    */
   public final void pageUp() {
      this.cursor = (byte)(this.cursor - this.columns);
      if (this.cursor < 0) {
         while(this.cursor + this.columns < this.enabled.length) {
            this.cursor = (byte)(this.cursor + this.columns);
         }

         if (this.cursor + this.columns >= this.enabled.length && this.cursor + this.columns < this.pageCount * this.columns) {
            this.cursor = (byte)(this.cursor + this.columns);

            while(this.cursor >= this.enabled.length) {
               this.cursor = (byte)(this.cursor - 1);
            }
         }
      }

      this.updatePage();
   }
}
