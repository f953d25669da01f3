package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
  byte spacing;
  static StringBuffer buffer = new StringBuffer();
  
  /**
   * Text starts 200 px down and rises one pixel per frame until the last line clears the top: 10
   * lines of 16 px stop at -160, after 360 frames. Any held key ends it early.
   */
  public static void scrollText(String[] lines) {
    Display2.show(Engine.instance.canvas);
    int baseX = Display2.offsetX;
    int lineHeight = Display2.lineHeight;
    int lineCount = lines.length;
    int limit = -lineHeight * lineCount;
    
    int scrollY = 200;
    while (scrollY > limit) {
      Display2.fillScreen(Engine.instance.graphics, 0);
      Engine.instance.graphics.setColor(16777215);
      
      for (int j = 0; j < lineCount; j++) {
        int rowIndex = j;
        int lastIndex = lineCount - 1;
        Engine.instance.graphics.drawString(lines[j], Display2.marginX + baseX, Display2.marginY + lineHeight * j + scrollY, 0);
      }
      // Black bands over both margins hide lines entering and leaving.
      Engine.instance.graphics.setColor(0);
      Engine.instance.graphics.fillRect(Display2.marginX, 0, 176, Display2.marginY + 15);
      Engine.instance.graphics.fillRect(Display2.marginX, 200 + Display2.marginY - 15, 176, Display2.marginY + 15 + Display2.textBottom - Display2.screenHeight);
      Display2.drawFrame(Engine.instance.graphics);
      scrollY--;
      Engine.instance.canvas.flushGraphics();
      if (Engine.instance.canvas.getKeyStates() != 0) {
        break;
      }
      Display2.delay(20);
    }
    
    Transition.fade(false, 0);
    Display2.delay(2000);
  }
  
  public static void playWipeIn(int i) {
    // Each drawBuffer blends another copy over the cleared frame, so the cover thins from five
    // layers to one.
    fill(Engine.instance.pixels, Engine.instance.fillValue);
    for (int step = 0; step < 5; step++) {
      Engine.instance.clearScreen();
      for (int k = step; k < 5; k++)
        drawBuffer(Engine.instance.graphics, Engine.instance.pixels);
      Engine.instance.canvas.flushGraphics();
      Display2.delay(33);
    }
    Engine.instance.clearScreen();
    Engine.instance.canvas.flushGraphics();
  }
  
  public static void playWipeOut(int i) {
    fill(Engine.instance.pixels, Engine.instance.fillValue);
    for (int step = 0; step < 5; step++) {
      // Nothing is cleared between steps, so layers pile up: 0, 1, 3, 6, then 10.
      for (int k = 0; k < step; k++)
        drawBuffer(Engine.instance.graphics, Engine.instance.pixels);
      Engine.instance.canvas.flushGraphics();
      Display2.delay(33);
    }
    Display2.fillScreen(Engine.instance.graphics, 0);
    Engine.instance.canvas.flushGraphics();
  }

  public static void fill(int[] pixels, int value) {
    // Only pixels[0] is checked, so the buffer must only be filled whole.
    if (pixels[0] != value) {
      for (int idx = pixels.length - 1; idx >= 0; idx--)
        pixels[idx] = value;
    }
  }

  public static void drawBuffer(Graphics graphics, int[] pixels) {
    // Scan length 0 repeats the first screenWidth entries on every row.
    graphics.drawRGB(pixels, 0, 0, 0, 0, Display2.screenWidth, Display2.screenHeight, true);
  }
}
