/*
 * Runs an options-and-information screen that blocks in runLoop. It has a menu with sound toggle,
 * volume, help, about, credits, return to title and quit, plus three text pages reached from that
 * menu. The constructor loads the background, number, cursor and arrow sprites and the text
 * tables, and builds a solid highlight bar. runLoop then repeats input, drawing, flushGraphics and
 * a sleepMs pause until exitRequested is set. pageState chooses the page (0 menu, 1 help, 2 about,
 * 3 credits) and what each key does. selectedItem, scrollOffset and maxScroll carry the cursor and
 * scroll position between passes, and volume and sound changes go straight to Settings.
 */
package unnamed;

import current.Bag;
import current.RPGMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class InfoMenuScreen extends MenuLayout
{
  /**
   * Set by back on the menu page, by return to title and by quit. runLoop tests it once per pass,
   * so the pass that sets it still draws, flushes and sleeps before the loop ends.
   */
  private boolean exitRequested;
  /**
   * Starts at 0, so keys are ignored for the first three passes after the screen opens.
   */
  private int keyRepeatCount = 0;
  private byte fadeStep;
  private byte pageState;
  private Bag saveData;
  private Sprite numberSprite;
  private Image backgroundImage;
  private Sprite cursorSprite;
  private Sprite arrowSprite;
  /**
   * One ARGB pixel for each point of a bufferWidth by bufferHeight bar (168 by 18), every one set
   * to highlightColor; drawn behind the selected menu row.
   */
  private int[] backBuffer;
  private int bufferWidth = 168;
  private int bufferHeight = 18;
  /**
   * Row under the cursor on the menu page, from 0 to menuItems.length - 1, wrapping at both ends.
   */
  private int selectedItem;
  /**
   * First text line shown on the help or about page, kept between 0 and maxScroll by the key
   * handling.
   */
  private int scrollOffset;
  private int maxScroll;
  private int visibleLines = 6;
  private boolean soundOn;
  private GameCanvas canvas;
  private Graphics graphics;
  /**
   * Count consecutive left or right presses on the volume row. Each press asks for a volume change
   * equal to the new count, and a press the other way resets the count. Three lefts from 50
   * therefore request 49, then 47, then 44, and Settings.setVolume decides what is kept.
   */
  private int decCount;
  private int incCount;

  public InfoMenuScreen(GameCanvas canvas, Graphics graphics)
  {
    this.canvas = canvas;
    this.graphics = graphics;
    try
    {
      // The shared bag is kept so its gold can be read again on every pass.
      this.saveData = RPGMIDlet.instance.bag;
      try
      {
        this.backgroundImage = Image.createImage("/images/system/info_bg.png");
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
      // highlightColor comes from MenuLayout, whose field initializers and constructor finish
      // before this body runs.
      int width = this.bufferWidth;
      int height = this.bufferHeight;
      int color = this.highlightColor;
      int[] pixels = new int[width * height];
      for (int n = 0; n < pixels.length; n++) {
        pixels[n] = color;
      }
      this.backBuffer = pixels;

      // The number and arrow sheets are cut into 7 by 7 and 15 by 12 frames. Passing 0 for the
      // cursor makes loadSprite use the whole image as one frame.
      this.numberSprite = loadSprite(this.numberSprite, "system/", "number_s_white.png", 7, 7);
      this.cursorSprite = loadSprite(this.cursorSprite, "system/", "title_cursor.png", 0, 0);
      this.arrowSprite = loadSprite(this.arrowSprite, "system/", "info_updown.png", 15, 12);

      this.aboutLines = TextTable.getAboutLines();
      this.helpLines = TextTable.getHelpLines();

      this.creditLines = TextTable.getCreditLines();
      this.menuItems = TextTable.getMenuItems();

      this.selectedItem = 0;
      System.gc();
      this.fadeStep = 5;
    }
    catch (Exception exception)
    {
      // A failure anywhere above is printed and construction continues, so fields after the
      // failing step may stay null.
      exception.printStackTrace();
    }
    this.exitRequested = false;

    // Local copy of the sound state, shown as ON or OFF. The select key flips it together with
    // Settings.toggleSound.
    this.soundOn = Settings.soundEnabled;

    graphics.getFont().stringWidth(TextTable.getMeasureText());
    graphics.getFont().getHeight();
  }

  public final void runLoop()
  {
    // Each pass acts on at most one key, redraws the whole screen, flushes and sleeps sleepMs (33
    // ms from MenuLayout), about 30 passes a second. Exceptions from input or drawing are printed
    // and the loop carries on.
    while (!this.exitRequested) {
      try
      {
        InfoMenuScreen screen = this;

        int keyStates = Display2.pressedKeys(this.canvas);
        // pressedKeys reports a press once, however long it is held, and it is acted on only after
        // more than three passes since the last handled key. Idle passes keep counting
        // up, so the first press reacts at once.
        if (++screen.keyRepeatCount > 3)
        {
          // Compared with ==, so only a single held key matches, and any combination of keys
          // matches none of them.
          if (keyStates == GameCanvas.UP_PRESSED) {
            switch (screen.pageState)
            {
              case 0:
                // The menu cursor wraps: up from row 0 goes to the last item and down from the
                // last goes to row 0. The text pages clamp at 0 and maxScroll instead.
                if (--screen.selectedItem < 0) {
                  screen.selectedItem = (screen.menuItems.length - 1);
                }
                break;
              case 1:
              case 2:
                if (--screen.scrollOffset < 0) {
                  screen.scrollOffset = 0;
                }
                break;
            }
          } else if (keyStates == GameCanvas.DOWN_PRESSED) {
            switch (screen.pageState)
            {
              case 0:
                if (++screen.selectedItem > screen.menuItems.length - 1) {
                  screen.selectedItem = 0;
                }
                break;
              case 1:
              case 2:
                if (++screen.scrollOffset > screen.maxScroll) {
                  screen.scrollOffset = screen.maxScroll;
                }
                break;
            }
          } else if (keyStates == GameCanvas.LEFT_PRESSED) {
            switch (screen.pageState)
            {
              case 0:
                switch (screen.selectedItem)
                {
                  // Row 1, the volume row, is the one row that reacts to left and right; other
                  // rows and the text pages ignore these keys.
                  case 1:
                    screen.incCount = 0;
                    screen.decCount += 1;
                    Settings.setVolume(TileMap.bgmPlayer, Settings.getVolume() - screen.decCount);
                }
                break;
            }
          } else if (keyStates == GameCanvas.RIGHT_PRESSED) {
            switch (screen.pageState)
            {
              case 0:
                switch (screen.selectedItem)
                {
                  case 1:
                    screen.incCount += 1;
                    screen.decCount = 0;
                    Settings.setVolume(TileMap.bgmPlayer, Settings.getVolume() + screen.incCount);
                }
                break;
            }
          } else if ((keyStates == GameCanvas.FIRE_PRESSED) || (keyStates == -6)) {
            switch (screen.pageState)
            {
              case 0:
                switch (screen.selectedItem)
                {
                  case 0:
                    screen.soundOn = (!screen.soundOn);
                    Settings.toggleSound();
                    break;
                  case 2:
                    screen.pageState = 1;
                    screen.scrollOffset = 0;
                    // maxScroll is set when the page opens, so the down key and the arrows use
                    // this page's length.
                    screen.maxScroll = screen.helpLines.length - screen.visibleLines;
                    break;
                  case 3:
                    screen.scrollOffset = 0;
                    screen.maxScroll = screen.aboutLines.length - screen.visibleLines;
                    screen.pageState = 2;
                    break;
                  case 4:
                    screen.pageState = 3;
                    break;
                  case 5:
                    screen.exitRequested = true;
                    // Setting exitRequested first makes this pass the last one of runLoop.
                    GameEngine.instance.backToTitle();
                    break;
                  case 6:
                    screen.exitRequested = true;

                    GameEngine.instance.quit();
                }
                break;
            }
          } else if ((keyStates == -7) || (keyStates == 42)) {
            switch (screen.pageState)
            {
              case 0:
                screen.exitRequested = true;
                break;
              case 1:
              case 2:
              case 3:
                screen.pageState = 0;
            }
          }
          // A pass with no key leaves the count running, so only a handled key restarts the delay.
          if (keyStates != 0) {
            screen.keyRepeatCount = 0;
          }
        }

        // Anchor 20 is TOP|LEFT in Graphics, so the background's top-left corner sits at the
        // display offset.
        this.graphics.drawImage(screen.backgroundImage, Display2.offsetX, Display2.offsetY, 20);
        int digit;
        if (this.pageState == 0)
        {
          // gold amount, drawn right-aligned one digit frame at a time
          int value = this.saveData.gold;
          int rightX = this.goldCoords[2];
          int topY = this.goldCoords[3];
          int spacing = screen.digitSpacings[0];

          int x = rightX;

          int digitY = topY;
          int digitCount = 0;
          // Counts digits by dividing by 10 until zero, so 0 still gives one digit. For 305 that
          // is 3 digits, and with the 7-pixel frame and spacing -1 each digit steps 6 pixels. x
          // therefore starts at rightX - 18, and 3, 0 and 5 land at x, x + 6 and x + 12. No minus
          // sign is drawn.
          int remaining = Math.abs(value);
          if (value < 0) {
            value = -value;
          }
          do
          {
            digitCount++;
          } while ((remaining /= 10) != 0);
          x -= digitCount * (screen.numberSprite.getWidth() + spacing);
          for (int pos = digitCount; pos > 0; pos--)
          {
            if (pos == 1)
            {
              digit = value % 10;
            }
            else
            {
              // The divisor becomes 10 to the power pos - 1; for pos 3 of 305 it is 100, giving
              // 305 / 100 % 10 = 3.
              int divisor = 1;
              for (int p = pos; p > 1; p--) {
                divisor *= 10;
              }
              digit = value / divisor % 10;
            }
            screen.numberSprite.setFrame(digit);
            screen.numberSprite.setPosition(x + (digitCount - pos) * (screen.numberSprite.getWidth() + spacing), digitY);
            screen.numberSprite.paint(screen.graphics);
          }
          // The bar sits selectedItem * rowHeight below menuLayout[6], [7] and, with processAlpha
          // true, blends by highlightColor's alpha. The cursor is then painted on top at the same
          // point.
          screen.graphics.drawRGB(screen.backBuffer, 0, screen.bufferWidth, screen.menuLayout[6], screen.menuLayout[7] + screen.selectedItem * screen.rowHeight, screen.bufferWidth, screen.bufferHeight, true);

          screen.cursorSprite.setPosition(screen.menuLayout[6], screen.menuLayout[7] + screen.selectedItem * screen.rowHeight);
          screen.cursorSprite.paint(screen.graphics);

          screen.graphics.setColor(Display2.textColor);
          for (int row = 0; row < screen.menuItems.length; row++) {
            // Menu labels start at menuLayout[0], [1], one rowHeight apart; the ON/OFF label goes
            // at [2], [3].
            screen.graphics.drawString(screen.menuItems[row], screen.menuLayout[0], screen.menuLayout[1] + row * screen.rowHeight, 20);
          }
          screen.graphics.drawString(screen.soundOn ? "ON" : "OFF", screen.menuLayout[2], screen.menuLayout[3], 20);

          // The volume box at menuLayout[20], [21] is 50 by 7. It gets an outline, then a
          // background fill, then a fill of volume * 50 / 100 pixels, so volume 60 gives 30 and
          // volume 100 fills the box.
          screen.graphics.setColor(4733454);
          screen.graphics.drawRect(screen.menuLayout[20], screen.menuLayout[21], 50, 7);

          screen.graphics.setColor(5639951);
          screen.graphics.fillRect(screen.menuLayout[20], screen.menuLayout[21], 50, 7);

          screen.graphics.setColor(15256174);
          screen.graphics.fillRect(screen.menuLayout[20], screen.menuLayout[21], Settings.getVolume() * 50 / 100, 7);
        }
        else if (this.pageState == 1)
        {
          // Draws lines scrollOffset to scrollOffset + visibleLines - 1. maxScroll keeps the last
          // index in range when the page has at least visibleLines lines.
          for (int line = 0; line < screen.visibleLines; line++)
          {
            screen.graphics.setColor(Display2.textColor);
            screen.graphics.drawString(screen.helpLines[(line + screen.scrollOffset)], screen.menuLayout[10], screen.menuLayout[11] + line * screen.rowHeight, 20);
          }
          // Frame 0, the up arrow at [16], [17], and frame 1, the down arrow at [18], [19], appear
          // only when there is more text in that direction.
          if (screen.scrollOffset > 0)
          {
            screen.arrowSprite.setFrame(0);
            screen.arrowSprite.setPosition(screen.menuLayout[16], screen.menuLayout[17]);
            screen.arrowSprite.paint(screen.graphics);
          }
          if (screen.scrollOffset < screen.maxScroll)
          {
            screen.arrowSprite.setFrame(1);
            screen.arrowSprite.setPosition(screen.menuLayout[18], screen.menuLayout[19]);
            screen.arrowSprite.paint(screen.graphics);
          }
        }
        else if (this.pageState == 2)
        {
          screen.graphics.setColor(Display2.textColor);
          for (int line = 0; line < screen.visibleLines; line++) {
            // Anchor 17 is TOP|HCENTER, so about lines are centred on menuLayout[12], while help
            // lines use 20 and start at their x.
            screen.graphics.drawString(screen.aboutLines[(line + screen.scrollOffset)], screen.menuLayout[12], screen.menuLayout[13] + line * screen.rowHeight, 17);
          }
          if (screen.scrollOffset > 0)
          {
            screen.arrowSprite.setFrame(0);
            screen.arrowSprite.setPosition(screen.menuLayout[16], screen.menuLayout[17]);
            screen.arrowSprite.paint(screen.graphics);
          }
          if (screen.scrollOffset < screen.maxScroll)
          {
            screen.arrowSprite.setFrame(1);
            screen.arrowSprite.setPosition(screen.menuLayout[18], screen.menuLayout[19]);
            screen.arrowSprite.paint(screen.graphics);
          }
        }
        else if (this.pageState == 3)
        {
          screen.graphics.setColor(Display2.textColor);
          // Credits draw every line with no scrolling, and pageState 3 has no up or down case, so
          // those keys do nothing on this page.
          for (int line = 0; line < screen.creditLines.length; line++) {
            screen.graphics.drawString(screen.creditLines[line], screen.menuLayout[14], screen.menuLayout[15] + line * screen.rowHeight, 17);
          }
        }
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
      // Runs even when the pass threw, showing whatever was drawn before the exception.
      canvas.flushGraphics();

      try
      {
        Thread.sleep(sleepMs);
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    }
  }

  private static Sprite loadSprite(Sprite sprite, String folder, String fileName, int frameWidth, int frameHeight)
  {
    // A sprite that already exists is returned without reloading. A load failure prints the folder
    // and file name and returns null.
    if (sprite != null) {
      return sprite;
    }
    Sprite loaded = null;
    try
    {
      // A frame size below 1 in either direction makes the whole image a single frame.
      if ((frameWidth < 1) || (frameHeight < 1)) {
        loaded = new Sprite(Image.createImage("/images/" + folder + fileName));
      } else {
        loaded = new Sprite(Image.createImage("/images/" + folder + fileName), frameWidth, frameHeight);
      }
    }
    catch (Exception exception)
    {
      System.out.println("path = " + folder + " err!!");
      System.err.println("image's name = " + fileName + " err!!");
      exception.printStackTrace();
    }
    return loaded;
  }
}
