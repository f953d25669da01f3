/*
 * Runs a modal shop screen on a MIDP GameCanvas where the player buys (mode 1) or sells (mode 2)
 * items and goods. run() blocks in a 100 ms poll loop: arrow keys move the cursor and change the
 * quantity, fire opens a yes/no prompt in buy() or sell(), and the loop ends on the exit keys or
 * when the sell list is empty. Each pass repaints the whole screen through drawBuyList or
 * drawSellList. Those draws also store the entry under the cursor in selectedItem or selectedGoods
 * and its bag entry in quantityRange. buy() and sell() act on those fields, so a list must have
 * been drawn before they run, and all money and stock changes go through the bag on
 * RPGMIDlet.instance.
 */
package unnamed;

import current.Bag;
import current.Goods;
import current.Item;
import current.RPGMIDlet;
import current.ShopItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * All drawing is clipped to a 176x200 area shifted by Display2.offsetX/offsetY. Every position
 * field below adds that offset once, at construction, so a later change to the offset does not
 * move them.
 */
public final class TradeScreen {
   /**
    * Rows shown at once; scrolling and the down-arrow test both use it.
    */
   int visibleRows = 4;
   Graphics graphics;
   boolean running = true;
   /**
    * 1 selects the buy list and 2 the sell list in run(), the key loop and drawWrappedText; any
    * other value draws nothing and handles no keys.
    */
   int mode;
   private String title;
   private Sprite background;
   private Sprite itemIcon;
   private Sprite cursor;
   private Sprite moneyBg;
   private Sprite digits;
   private Sprite pageArrows;
   private Sprite selectArrow;
   private int rowHeight = 18;
   /**
    * Absolute index into entries, not a screen row; the screen row is cursorIndex - scrollOffset.
    */
   int cursorIndex;
   /**
    * Index in entries of the top visible row.
    */
   int scrollOffset;
   /**
    * Refilled by loadQuantityRange each time the cursor row is drawn; the sell loop caps quantity
    * at element 1 and the amount line prints it.
    */
   int[] quantityRange = new int[2];
   private Item selectedItem;
   private Goods selectedGoods;
   Vector entries;
   private int titleX = 14 + Display2.offsetX;
   private int titleY = 6 + Display2.offsetY;
   private int goldX = 150 + Display2.offsetX;
   private int goldY = 14 + Display2.offsetY;
   private int upArrowX = 158 + Display2.offsetX;
   private int upArrowY = 38 + Display2.offsetY;
   private int downArrowX = 158 + Display2.offsetX;
   private int downArrowY = 112 + Display2.offsetY;
   private int listX = 7 + Display2.offsetX;
   private int listY = 45 + Display2.offsetY;
   private int countX = 140 + Display2.offsetX;
   private int countY = 48 + Display2.offsetY;
   int scrollStartX = 88 + Display2.offsetX;
   private int infoY = 176 + Display2.offsetY;
   /**
    * Position just past the last '/' found in amountChars. As a field it keeps its value when a
    * later scan finds no '/'.
    */
   private int slashIndex;
   private String yesLabel = TextTable.yesLabel();
   private String noLabel = TextTable.noLabel();
   private String emptyMessage = TextTable.emptyMessage();
   private char[] amountChars = TextTable.amountChars();
   private char[] soldOutChars = TextTable.soldOutChars();
   private char[] failSellChars = TextTable.failSellChars();
   private char[] failBuyChars = TextTable.failBuyChars();
   private String sellTitle = TextTable.sellTitle();
   private String buyTitle = TextTable.buyTitle();
   private int yesX = 92 + Display2.offsetX;
   private int noX = 132 + Display2.offsetX;
   private int optionY = 141 + Display2.offsetY;
   private int yesCursorX = 70 + Display2.offsetX;
   private int noCursorX = 112 + Display2.offsetX;
   private Vector tradeItems;
   /**
    * Amount to trade, kept in 0..9 and reset to 0 whenever the cursor moves.
    */
   int quantity;
   private char[] digitChars = TextTable.digitChars();
   private int charsPerLine;
   private int modeTitleX = 57 + Display2.offsetX;
   private int modeTitleY = 122 + Display2.offsetY;
   private ShopItem[] shopItems;
   private LayerManager layers = new LayerManager();
   GameCanvas canvas;
   /**
    * Buy prices are price * multiplier and sell prices price / multiplier with integer division,
    * so price 25 with multiplier 2 buys for 50 and sells for 12.
    */
   private int multiplier;
   private int textX;
   private int normalColor = 4663050;
   private int highlightColor = 16777215;
   /**
    * One row-sized block of a single color, painted with alpha under the cursor row by
    * drawSelector.
    */
   private int[] backBuffer;
   private int bufferWidth = 168;
   private int bufferHeight = 18;
   /**
    * Characters a description may have before it scrolls; with charWidth 12 this is 168 / 12 = 14.
    */
   private int maxCharsVisible = 168 / Display2.charWidth;
   /**
    * Starting x of the scrolling description; declared after scrollStartX so its initializer reads
    * a value that is already set.
    */
   int scrollX = this.scrollStartX;

   /**
    * An empty string for any of the four message texts keeps the TextTable default for it. The
    * clip set here limits all drawing until run() ends and widens it back to the full screen.
    */
   public TradeScreen(GameCanvas canvas, Graphics graphics, Vector entries, int mode, int multiplier, String caption, String title, String amountText, String soldOutText, String failSellText, String failBuyText) {
      this.canvas = canvas;
      this.graphics = graphics;
      this.entries = entries;
      this.mode = mode;
      this.multiplier = multiplier;
      this.title = title;
      if (!amountText.equals(""))
    	  this.amountChars = amountText.toCharArray();

      if (!soldOutText.equals(""))
    	  this.soldOutChars = soldOutText.toCharArray();

      if (!failSellText.equals(""))
    	  this.failSellChars = failSellText.toCharArray();

      if (!failBuyText.equals(""))
    	  this.failBuyChars = failBuyText.toCharArray();

      this.graphics.setClip(Display2.offsetX, Display2.offsetY, 176, 200);
      this.loadSprites();
      this.charsPerLine = this.bufferWidth / Display2.charWidth;
      // Centers the text block: with charWidth 12, charsPerLine is 14, the block is 168 px and
      // textX is offsetX + 4; with charWidth 10 it is 16 chars, 160 px and offsetX + 8.
      this.textX = Display2.offsetX + (176 - this.charsPerLine * Display2.charWidth) / 2;
      // Filled once here; drawSelector paints the same array on every frame.
      this.backBuffer = createPixelBuffer(this.bufferWidth, this.bufferHeight, -2007556337);
   }

   /**
    * Cuts each sheet into equal frames: 10 digits, 6 item icons and 2 arrows. pageArrows and
    * selectArrow share the arrow image, and the select arrow is turned a quarter turn. Only the
    * background is added to the layer manager; every other sprite is painted directly.
    */
   private void loadSprites() {
      Image image = GameEngine.instance.loadImage("/images/system/trade_number_money.png");
      // drawNumber sets frame n to show digit n.
      this.digits = new Sprite(image, image.getWidth() / 10, image.getHeight());
      image = GameEngine.instance.loadImage("/images/system/info_cursor.png");
      this.cursor = new Sprite(image, image.getWidth(), image.getHeight());
      image = GameEngine.instance.loadImage("/images/system/item_icon.png");
      this.itemIcon = new Sprite(image, image.getWidth() / 6, image.getHeight());
      image = GameEngine.instance.loadImage("/images/system/info_money_bg.png");
      this.moneyBg = new Sprite(image, image.getWidth(), image.getHeight());
      this.moneyBg.setPosition(106 + Display2.offsetX, 8 + Display2.offsetY);
      image = GameEngine.instance.loadImage("/images/system/arrow.png");
      this.pageArrows = new Sprite(image, image.getWidth() / 2, image.getHeight());
      this.selectArrow = new Sprite(image, image.getWidth() / 2, image.getHeight());
      this.selectArrow.setTransform(Sprite.TRANS_ROT90);
      // tradeItems is the shared selection list, and its entries are copied in order into
      // shopItems.
      this.tradeItems = RPGMIDlet.instance.items.selected;
      this.shopItems = new ShopItem[3];

      for(int index = 0; index < this.tradeItems.size(); ++index) {
         this.shopItems[index] = (ShopItem)this.tradeItems.elementAt(index);
      }

      image = GameEngine.instance.loadImage("/images/system/info_bg2.png");
      this.background = new Sprite(image, image.getWidth(), image.getHeight());
      // The view window matches the clip size, and the draw methods paint the layers at the
      // offset, so the background lands at the same shifted origin.
      this.layers.setViewWindow(0, 0, 176, 200);
      this.layers.append(this.background);
   }

   /**
    * Blocks until running is false. Mode 2 rebuilds entries from the bag before the first draw,
    * items before goods, leaving out locked or non-tradable items and non-tradable goods, so the
    * entries Vector passed in is dropped when selling.
    */
   public final void run() {
      switch(this.mode) {
      case 1:
         this.drawBuyList(true);
         this.canvas.flushGraphics();
         break;
      case 2:
         this.entries = new Vector();
         int itemCount = RPGMIDlet.instance.bag.itemEntries.size();

         int index;
         int goodsCount;
         int[] entry;
         for(index = 0; index < itemCount; ++index) {
            // Each bag entry is an int[] whose element 0 is the id looked up with getItem or
            // getGoods.
            entry = (int[])RPGMIDlet.instance.bag.itemEntries.elementAt(index);
            Item item;
            if(!(item = RPGMIDlet.instance.bag.getItem(entry[0])).locked && item.tradable) {
               this.entries.addElement(item);
            }
         }

         goodsCount = RPGMIDlet.instance.bag.goodsEntries.size();

         Goods goods;
         for(index = 0; index < goodsCount; ++index) {
            entry = (int[])RPGMIDlet.instance.bag.goodsEntries.elementAt(index);
            if((goods = RPGMIDlet.instance.bag.getGoods(entry[0])).tradable) {
               this.entries.addElement(goods);
            }
         }

         this.drawSellList(true);
         this.canvas.flushGraphics();
      }

      System.gc();

      // One pass every 100 ms: read keys, update state, repaint and flush.
      while(this.running) {
         switch(this.mode) {
         case 1:
            TradeScreen screen = this;
            int keys;
            // Only exact single-key states match, so two keys held together do nothing. Fire with
            // quantity 0 does nothing. A press acts once.
            if((keys = Display2.pressedKeys(this.canvas)) == GameCanvas.UP_PRESSED) {
               // UP clamps at 0 and pulls scrollOffset up to the cursor, so the cursor row stays
               // visible.
               --screen.cursorIndex;
               if(screen.cursorIndex < 0) {
                  screen.cursorIndex = 0;
               }

               if(screen.cursorIndex < screen.scrollOffset) {
                  screen.scrollOffset = screen.cursorIndex;
               }

               // Moving resets the amount and restarts the description scroll for the new row.
               screen.quantity = 0;
               screen.scrollX = screen.scrollStartX;
            } else if(keys == GameCanvas.DOWN_PRESSED) {
               // DOWN clamps at the last entry and scrolls one row once the cursor passes the
               // bottom row. With 4 rows, offset 0 and cursor 3, DOWN gives cursor 4 > 0 + 4 - 1,
               // so offset becomes 1 and rows 1..4 show.
               ++screen.cursorIndex;
               if(screen.cursorIndex > screen.entries.size() - 1) {
                  screen.cursorIndex = screen.entries.size() - 1;
               }

               if(screen.cursorIndex > screen.scrollOffset + screen.visibleRows - 1) {
                  ++screen.scrollOffset;
               }

               screen.quantity = 0;
               screen.scrollX = screen.scrollStartX;
            } else if(keys == GameCanvas.LEFT_PRESSED) {
               --screen.quantity;
               if(screen.quantity < 0) {
                  screen.quantity = 0;
               }
            } else if(keys == GameCanvas.RIGHT_PRESSED) {
               ++screen.quantity;
               if(screen.quantity > 9) {
                  screen.quantity = 9;
               }
            } else if(keys != GameCanvas.FIRE_PRESSED && keys != -6) {
               if(keys == -7 || keys == 42) {
                  screen.running = false;
               }
            } else if(screen.quantity > 0) {
               // buy() blocks in its own loop until the choice is made.
               screen.buy();
            }

            // Redrawn on every pass so the scrolling description advances.
            this.drawBuyList(true);
            break;
         case 2:
            screen = this;
            if((keys = Display2.pressedKeys(this.canvas)) == GameCanvas.UP_PRESSED) {
               --screen.cursorIndex;
               if(screen.cursorIndex < 0) {
                  screen.cursorIndex = 0;
               }

               if(screen.cursorIndex < screen.scrollOffset) {
                  screen.scrollOffset = screen.cursorIndex;
               }

               screen.quantity = 0;
               screen.scrollX = screen.scrollStartX;
            } else if(keys == GameCanvas.DOWN_PRESSED) {
               ++screen.cursorIndex;
               if(screen.cursorIndex > screen.entries.size() - 1) {
                  screen.cursorIndex = screen.entries.size() - 1;
               }

               if(screen.cursorIndex > screen.scrollOffset + screen.visibleRows - 1) {
                  ++screen.scrollOffset;
               }

               screen.quantity = 0;
               screen.scrollX = screen.scrollStartX;
            } else if(keys == GameCanvas.LEFT_PRESSED) {
               --screen.quantity;
               if(screen.quantity < 0) {
                  screen.quantity = 0;
               }
            } else if(keys == GameCanvas.RIGHT_PRESSED) {
               ++screen.quantity;
               if(screen.quantity > 9) {
                  screen.quantity = 9;
               }

               // Selling is also capped at the owned count: owning 3 makes RIGHT stop at 3. When
               // the row is not owned, element 0 is 0 and only the cap of 9 applies.
               if(screen.quantityRange[0] != 0 && screen.quantity > screen.quantityRange[1]) {
                  screen.quantity = screen.quantityRange[1];
               }
            } else if(keys != GameCanvas.FIRE_PRESSED && keys != -6) {
               if(keys == -7 || keys == 42) {
                  screen.running = false;
               }
            } else if(screen.quantity > 0) {
               screen.sell();
            }

            this.drawSellList(true);
         }

         this.canvas.flushGraphics();
         Display2.sleep(100);
      }

      // Restores the full-screen clip for whatever draws next.
      this.graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
   }

   /**
    * Draws the title and the bag's gold, right-aligned at goldX by drawNumber.
    */
   private void drawHeader() {
      this.graphics.setColor(16777215);
      this.graphics.drawString(this.title, this.titleX, this.titleY, 0);
      this.moneyBg.paint(this.graphics);
      this.drawNumber(RPGMIDlet.instance.bag.gold, this.goldX, this.goldY);
   }

   /**
    * Draws the cursor row's shaded bar and then, from right to left, arrow frame 0, the quantity
    * and arrow frame 1. The quantity's x leaves room for one digit because drawNumber paints the
    * last digit from x and grows leftward. Quantity never exceeds 9, so one digit is enough.
    */
   private void drawSelector(int row) {
      // processAlpha is true, so the buffer's alpha byte blends the bar over the list.
      this.graphics.drawRGB(this.backBuffer, 0, this.bufferWidth, Display2.offsetX + 2, this.listY + row * this.rowHeight, this.bufferWidth, this.bufferHeight, true);
      this.selectArrow.setFrame(0);
      this.selectArrow.setPosition(176 - this.selectArrow.getWidth() - 5 + Display2.offsetX, this.listY + row * this.rowHeight + 1);
      this.selectArrow.paint(this.graphics);
      this.drawNumber(this.quantity, 176 - this.selectArrow.getWidth() - this.digits.getWidth() - 5 + Display2.offsetX, this.listY + row * this.rowHeight + 3);
      this.selectArrow.setFrame(1);
      this.selectArrow.setPosition(176 - (this.selectArrow.getWidth() << 1) - this.digits.getWidth() - 5 + Display2.offsetX, this.listY + row * this.rowHeight + 1);
      this.selectArrow.paint(this.graphics);
   }

   /**
    * Draws the selected entry's description at infoY. Text longer than maxCharsVisible moves 2 px
    * left on each call and restarts at the right edge once its right end has passed offsetX.
    * Shorter text is centered (anchor TOP|HCENTER) on scrollStartX + 2. With no selection, nothing
    * is drawn.
    */
   private void drawDescription() {
      if(this.selectedItem != null) {
         this.graphics.setColor(0);
         if(this.selectedItem.description.length() > this.maxCharsVisible) {
             this.scrollX -= 2;
            // Example with charWidth 12, offsetX 0 and a 20-char text: it wraps once scrollX <
            // -240 and restarts at 12 * 14 = 168.
            if(this.scrollX < -this.selectedItem.description.length() * Display2.charWidth + Display2.offsetX) {
            	this.scrollX = Display2.charWidth * this.maxCharsVisible + Display2.offsetX;
            }

            this.graphics.drawString(this.selectedItem.description, this.scrollX + 2, this.infoY, 20);
            return;
         }
         
         // Short text resets scrollX, so a long description selected later starts scrolling from
         // scrollStartX.
         this.scrollX = this.scrollStartX;
         this.graphics.drawString(this.selectedItem.description, this.scrollX + 2, this.infoY, 17);
         return;
      } else if(this.selectedGoods != null) {
         this.graphics.setColor(0);
         if(this.selectedGoods.description.length() > this.maxCharsVisible) {
               this.scrollX -= 2;
            if(this.scrollX < -this.selectedGoods.description.length() * Display2.charWidth + Display2.offsetX) {
            	this.scrollX = Display2.charWidth * this.maxCharsVisible + Display2.offsetX;
            }

            this.graphics.drawString(this.selectedGoods.description, this.scrollX + 2, this.infoY, 20);
            return;
         }

         this.scrollX = this.scrollStartX;
         this.graphics.drawString(this.selectedGoods.description, this.scrollX + 2, this.infoY, 17);
      }

   }

   /**
    * Frame 0 shows above the list when rows are hidden above it. Frame 1 shows below when entries
    * remain past the last visible row; 6 entries with offset 1 and 4 rows show both.
    */
   private void drawScrollArrows() {
      if(this.scrollOffset > 0) {
         this.pageArrows.setPosition(this.upArrowX, this.upArrowY);
         this.pageArrows.setFrame(0);
         this.pageArrows.paint(this.graphics);
      }

      if(this.scrollOffset + this.visibleRows < this.entries.size()) {
         this.pageArrows.setPosition(this.downArrowX, this.downArrowY);
         this.pageArrows.setFrame(1);
         this.pageArrows.paint(this.graphics);
      }

   }

   /**
    * Repaints the whole buy screen: background, header, up to visibleRows rows from scrollOffset,
    * description, arrows and, when withAmount is set, either the owned-count line or soldOutChars.
    * Drawing the cursor row stores the selection and reloads quantityRange, so buy() relies on an
    * earlier call. withAmount is false when buy() or drawWrappedText draws its own text in that
    * area.
    */
   public final void drawBuyList(boolean withAmount) {
      this.layers.paint(this.graphics, Display2.offsetX, Display2.offsetY);
      this.drawHeader();
      int rows = Math.min(this.entries.size(), this.visibleRows);

      for(int row = 0; row < rows; ++row) {
         Object entry;
         if((entry = this.entries.elementAt(this.scrollOffset + row)) instanceof Item) {
            Item item = (Item)entry;
            // The color is set before drawSelector, so the name drawn after the icon uses the
            // highlight color.
            if(this.cursorIndex == this.scrollOffset + row) {
               this.graphics.setColor(this.highlightColor);
               this.drawSelector(row);
               this.selectedItem = item;
               this.selectedGoods = null;
               this.loadQuantityRange(item.id);
            } else {
               this.graphics.setColor(this.normalColor);
            }
            
            this.itemIcon.setFrame(item.iconIndex);
            this.itemIcon.setPosition(this.listX, this.listY + this.rowHeight * row);
            this.itemIcon.paint(this.graphics);
            // The buy price shown is price * multiplier.
            this.drawNumber(item.price * this.multiplier, this.countX, this.countY + this.rowHeight * row);
            this.graphics.drawString(item.name, this.listX + this.itemIcon.getWidth(), this.listY + this.rowHeight * row, 0);
         } else if(entry instanceof Goods) {
            Goods goods = (Goods)entry;
            if(this.cursorIndex == this.scrollOffset + row) {
               this.graphics.setColor(this.highlightColor);
               this.drawSelector(row);
               this.selectedGoods = goods;
               this.selectedItem = null;
               this.loadQuantityRange(goods.id);
            } else {
               this.graphics.setColor(this.normalColor);
            }

            this.itemIcon.setFrame(goods.iconIndex);
            this.itemIcon.setPosition(this.listX, this.listY + this.rowHeight * row);
            this.itemIcon.paint(this.graphics);
            this.drawNumber(goods.price * this.multiplier, this.countX, this.countY + this.rowHeight * row);
            this.graphics.drawString(goods.name, this.listX + this.itemIcon.getWidth(), this.listY + this.rowHeight * row, 0);
         }
      }

      this.drawDescription();
      this.drawScrollArrows();
      if(withAmount) {
         this.graphics.setColor(this.normalColor);

         // Finds the last '/' in the template.
         for(int index = 0; index < this.amountChars.length; ++index) {
            if(this.amountChars[index] == '/') {
               this.slashIndex = index + 1;
            }
         }

         // Both cells at the slash position are reset to digitChars[10] before the count is
         // written, so a one-digit count after a two-digit one leaves no stale digit there.
         this.amountChars[this.slashIndex - 1] = this.digitChars[10];
         this.amountChars[this.slashIndex] = this.digitChars[10];
         if(this.quantityRange[0] != 0) {
            int value = this.quantityRange[1];

            // fill in the owned count, last digit first
            for(int pos = 0; value > 0; ++pos) {
               // An owned count of 12 writes '2' at slashIndex and '1' at slashIndex - 1; a count
               // of 0 writes nothing.
               int digit = value % 10;
               this.amountChars[this.slashIndex - pos] = this.digitChars[digit];
               value -= digit;
               value /= 10;
            }

            this.drawWrappedText(this.amountChars, this.charsPerLine);
         } else {
            // The row has no bag entry, so soldOutChars is shown instead of a count.
            this.drawWrappedText(this.soldOutChars, this.charsPerLine);
         }
      }

      // Drawn last, over everything else on the screen.
      Display2.paintOverlay(this.graphics);
   }

   /**
    * Blocks in a yes/no prompt until fire is pressed, starting at no; LEFT marks yes and RIGHT no.
    * On yes, the full cost price * quantity * multiplier must fit in the bag's gold. The bag then
    * reports how many it actually added, and only those are paid for. Ends with a one-second pause
    * and waits until all keys are released, so the fire press does not reach the main loop.
    */
   public final void buy() {
      // Busy-waits until the fire press that opened the prompt is released; otherwise the prompt
      // would confirm at once.
      while(this.canvas.getKeyStates() != 0) {
      }

      int keys = this.canvas.getKeyStates();
      int confirmed = 0;

      // keys is read before drawing, so the pass that reads FIRE still draws once before the loop
      // ends.
      while(keys != GameCanvas.FIRE_PRESSED) {
         keys = this.canvas.getKeyStates();
         this.drawBuyList(false);
         this.graphics.setColor(this.normalColor);
         this.graphics.drawString(this.buyTitle, this.modeTitleX, this.modeTitleY, 0);
         this.graphics.drawString(this.yesLabel, this.yesX, this.optionY, 0);
         this.graphics.drawString(this.noLabel, this.noX, this.optionY, 0);
         switch(keys) {
         case GameCanvas.LEFT_PRESSED:
            confirmed = 1;
            break;
         case GameCanvas.RIGHT_PRESSED:
            confirmed = 0;
         }

         if(confirmed != 0) {
            this.graphics.setColor(228, 72, 72);
            this.graphics.drawString(this.yesLabel, this.yesX, this.optionY, 0);
            this.cursor.setPosition(this.yesCursorX, this.optionY);
         } else {
            this.graphics.setColor(228, 72, 72);
            this.graphics.drawString(this.noLabel, this.noX, this.optionY, 0);
            this.cursor.setPosition(this.noCursorX, this.optionY);
         }

         this.cursor.paint(this.graphics);
         this.canvas.flushGraphics();
         Display2.sleep(100);
      }

      if(confirmed != 0) {
         if(this.selectedItem != null) {
            // Example: price 10, multiplier 2 and quantity 5 cost 100, which passes with exactly
            // 100 gold. If addItem adds only 3, 60 is spent and failSellChars is shown.
            if(this.selectedItem.price * this.quantity * this.multiplier <= RPGMIDlet.instance.bag.gold) {
               int added = RPGMIDlet.instance.bag.addItem(this.selectedItem, this.quantity);
               int cost = this.selectedItem.price * this.multiplier * added;
               if(added < this.quantity) {
                  if(added > 0) {
                     RPGMIDlet.instance.bag.spendMoney(cost);
                  }

                  this.drawWrappedText(this.failSellChars, this.charsPerLine);
               } else {
                  RPGMIDlet.instance.bag.spendMoney(cost);
                  // Reloads the range so the amount line shows the new owned count.
                  this.loadQuantityRange(this.selectedItem.id);
                  this.drawBuyList(true);
               }
            } else {
               this.drawWrappedText(this.failBuyChars, this.charsPerLine);
            }
         } else if(this.selectedGoods != null) {
            if(this.selectedGoods.price * this.quantity * this.multiplier <= RPGMIDlet.instance.bag.gold) {
               int added = RPGMIDlet.instance.bag.addGoods(this.selectedGoods, this.quantity);
               int cost = this.selectedGoods.price * this.multiplier * added;
               if(added < this.quantity) {
                  if(added > 0) {
                     RPGMIDlet.instance.bag.spendMoney(cost);
                  }

                  this.drawWrappedText(this.failSellChars, this.charsPerLine);
               } else {
                  RPGMIDlet.instance.bag.spendMoney(cost);
                  this.loadQuantityRange(this.selectedGoods.id);
                  this.drawBuyList(true);
               }
            } else {
               this.drawWrappedText(this.failBuyChars, this.charsPerLine);
            }
         }
      } else {
         this.drawBuyList(true);
      }

      this.canvas.flushGraphics();
      Display2.sleep(1000);

      while(this.canvas.getKeyStates() != 0) {
      }

   }

   /**
    * Item entries are searched before goods, so the catalogue gives goods ids that no item uses.
    * entry[0] is the id and entry[1] the owned count. Both are 0 when the id is not in the bag, so
    * quantityRange[0] == 0 means not owned.
    */
   private void loadQuantityRange(int id) {
      Bag bag = RPGMIDlet.instance.bag;
      int[] entry;
      if((entry = bag.findItemEntry(id)) == null) {
         entry = bag.findGoodsEntry(id);
      }

      if(entry != null) {
         this.quantityRange[0] = entry[0];
         this.quantityRange[1] = entry[1];
      } else {
         this.quantityRange[0] = 0;
         this.quantityRange[1] = 0;
      }
   }

   /**
    * Paints value right-aligned: the last digit's frame starts at x and each earlier digit one
    * frame width further left. So 305 at x puts 5 at x, 0 at x - w and 3 at x - 2w. Zero paints a
    * single 0 frame, and negative values paint nothing.
    */
   private void drawNumber(int value, int x, int y) {
      // The sprite stays where the last digit left it, so each call must set its position first.
      this.digits.setPosition(x, y);
      if(value == 0) {
         this.digits.setFrame(0);
         this.digits.paint(this.graphics);
      }

      // digits are painted right to left
      while(value > 0) {
         int digit = value % 10;
         this.digits.setFrame(digit);
         this.digits.paint(this.graphics);
         this.digits.move(-this.digits.getWidth(), 0);
         // Subtracting the digit first makes the division by 10 exact.
         value -= digit;
         value /= 10;
      }

   }

   /**
    * Same layout as drawBuyList, but with sell prices of price / multiplier and no sold-out text,
    * so an unowned row leaves the amount line blank. With withAmount set and no entries, it shows
    * emptyMessage and polls every 500 ms until any key is down. It then clears running, which ends
    * run().
    */
   public final void drawSellList(boolean withAmount) {
      this.layers.paint(this.graphics, Display2.offsetX, Display2.offsetY);
      this.drawHeader();
      int rows = Math.min(this.entries.size(), this.visibleRows);

      for(int row = 0; row < rows; ++row) {
         Object entry;
         if((entry = this.entries.elementAt(this.scrollOffset + row)) instanceof Item) {
            Item item = (Item)entry;
            if(this.cursorIndex == this.scrollOffset + row) {
               this.graphics.setColor(this.highlightColor);
               this.drawSelector(row);
               this.selectedItem = item;
               this.selectedGoods = null;
               this.loadQuantityRange(item.id);
            } else {
               this.graphics.setColor(this.normalColor);
            }

            this.itemIcon.setFrame(item.iconIndex);
            this.itemIcon.setPosition(this.listX, this.listY + this.rowHeight * row);
            this.itemIcon.paint(this.graphics);
            // Integer division: price 25 with multiplier 2 shows 12, the amount sell() pays per
            // unit.
            this.drawNumber(item.price / this.multiplier, this.countX, this.countY + this.rowHeight * row);
            this.graphics.drawString(item.name, this.listX + this.itemIcon.getWidth(), this.listY + this.rowHeight * row, 0);
         } else if(entry instanceof Goods) {
            Goods goods = (Goods)entry;
            if(this.cursorIndex == this.scrollOffset + row) {
               this.graphics.setColor(this.highlightColor);
               this.drawSelector(row);
               this.selectedGoods = goods;
               this.selectedItem = null;
               this.loadQuantityRange(goods.id);
            } else {
               this.graphics.setColor(this.normalColor);
            }

            this.itemIcon.setFrame(goods.iconIndex);
            this.itemIcon.setPosition(this.listX, this.listY + this.rowHeight * row);
            this.itemIcon.paint(this.graphics);
            this.drawNumber(goods.price / this.multiplier, this.countX, this.countY + this.rowHeight * row);
            this.graphics.drawString(goods.name, this.listX + this.itemIcon.getWidth(), this.listY + this.rowHeight * row, 0);
         }
      }

      this.drawDescription();
      this.drawScrollArrows();
      if(withAmount) {
         this.graphics.setColor(this.normalColor);

         for(int index = 0; index < this.amountChars.length; ++index) {
            if(this.amountChars[index] == '/') {
               this.slashIndex = index + 1;
            }
         }

         this.amountChars[this.slashIndex - 1] = this.digitChars[10];
         this.amountChars[this.slashIndex] = this.digitChars[10];
         if(this.entries.size() != 0) {
            if(this.quantityRange[0] != 0) {
               int value = this.quantityRange[1];

               // fill in the owned count, last digit first
               for(int pos = 0; value > 0; ++pos) {
                  int digit = value % 10;
                  this.amountChars[this.slashIndex - pos] = this.digitChars[digit];
                  value -= digit;
                  value /= 10;
               }

               this.drawWrappedText(this.amountChars, this.charsPerLine);
            }
         } else {
            this.drawWrappedText(this.emptyMessage.toCharArray(), this.charsPerLine);
            this.canvas.flushGraphics();

            while(GameEngine.instance.canvas.getKeyStates() == 0) {
               Display2.sleep(500);
            }

            this.running = false;
         }
      }

      Display2.paintOverlay(this.graphics);
   }

   /**
    * Same prompt as buy(), drawn in the highlight color. On yes the bag removes up to quantity and
    * returns the number removed, and gold grows by (price / multiplier) * removed. quantity is
    * reset only after a yes.
    */
   public final void sell() {
      while(this.canvas.getKeyStates() != 0) {
      }

      int keys = this.canvas.getKeyStates();
      int confirmed = 0;

      while(keys != GameCanvas.FIRE_PRESSED) {
         keys = this.canvas.getKeyStates();
         this.drawSellList(false);
         this.graphics.setColor(this.normalColor);
         this.graphics.drawString(this.sellTitle, this.modeTitleX, this.modeTitleY, 0);
         this.graphics.drawString(this.yesLabel, this.yesX, this.optionY, 0);
         this.graphics.drawString(this.noLabel, this.noX, this.optionY, 0);
         switch(keys) {
         case GameCanvas.LEFT_PRESSED:
            confirmed = 1;
            break;
         case GameCanvas.RIGHT_PRESSED:
            confirmed = 0;
         }

         if(confirmed != 0) {
            this.graphics.setColor(this.highlightColor);
            this.graphics.drawString(this.yesLabel, this.yesX, this.optionY, 0);
            this.cursor.setPosition(this.yesCursorX, this.optionY);
         } else {
            this.graphics.setColor(this.highlightColor);
            this.graphics.drawString(this.noLabel, this.noX, this.optionY, 0);
            this.cursor.setPosition(this.noCursorX, this.optionY);
         }

         this.cursor.paint(this.graphics);
         this.canvas.flushGraphics();
         Display2.sleep(100);
      }

      if(confirmed != 0) {
         if(this.selectedItem != null) {
        	 int removed;
            removed = RPGMIDlet.instance.bag.removeItem(this.selectedItem.id, this.quantity);
            // Example: price 25, multiplier 2 and 3 removed pay 12 * 3 = 36.
            RPGMIDlet.instance.bag.addMoney(this.selectedItem.price / this.multiplier * removed);
            // With no bag entry left, the row is dropped and the cursor and scroll each step up
            // one, clamped at 0. The cursor then lands on the previous entry, or on the new first
            // one.
            if(RPGMIDlet.instance.bag.findItemEntry(this.selectedItem.id) == null) {
               this.entries.removeElementAt(this.cursorIndex);
               --this.cursorIndex;
               if(this.cursorIndex < 0) {
                  this.cursorIndex = 0;
               }

               --this.scrollOffset;
               if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }

               // Cleared so nothing stale is sold; the next draw selects the row now under the
               // cursor.
               this.selectedItem = null;
            } else {
               this.loadQuantityRange(this.selectedItem.id);
            }
         } else if(this.selectedGoods != null) {
        	 int removed;
            removed = RPGMIDlet.instance.bag.removeGoods(this.selectedGoods.id, this.quantity);
            RPGMIDlet.instance.bag.addMoney(this.selectedGoods.price / this.multiplier * removed);
            if(RPGMIDlet.instance.bag.findGoodsEntry(this.selectedGoods.id) == null) {
               this.entries.removeElementAt(this.cursorIndex);
               --this.cursorIndex;
               if(this.cursorIndex < 0) {
                  this.cursorIndex = 0;
               }

               --this.scrollOffset;
               if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }

               this.selectedGoods = null;
            } else {
               this.loadQuantityRange(this.selectedGoods.id);
            }
         }

         this.quantity = 0;
      }

      // With no entries left, this draw shows the empty message and stops run().
      this.drawSellList(true);
      this.canvas.flushGraphics();
      Display2.sleep(1000);
      Display2.waitForKeyRelease(this.canvas);
   }

   /**
    * Redraws the current list without the amount line, then prints text in lines of lineLength
    * chars from modeTitleY, one rowHeight apart. A 30-char text with lineLength 14 gives ceil(30 /
    * 14) = 3 lines of 14, 14 and 2 chars. Nothing is flushed here.
    */
   private void drawWrappedText(char[] text, int lineLength) {
      int lines = (int)Math.ceil((double)text.length / (double)lineLength);
      switch(this.mode) {
      case 1:
         this.drawBuyList(false);
         break;
      case 2:
         this.drawSellList(false);
      }

      for(int line = 0; line < lines; ++line) {
         this.graphics.setColor(this.normalColor);
         this.graphics.drawChars(text, line * lineLength, Math.min(text.length - line * lineLength, lineLength), this.textX, this.modeTitleY + line * this.rowHeight, 0);
      }

   }

   /**
    * Returns width * height pixels of one ARGB color for drawRGB; 168 x 18 gives 3024 ints.
    */
   private static int[] createPixelBuffer(int width, int height, int color) {
      int[] pixels = new int[width * height];

      for(int index = 0; index < pixels.length; ++index) {
         pixels[index] = color;
      }

      return pixels;
   }
}
