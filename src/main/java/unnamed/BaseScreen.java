/*
 * Plays full-screen transitions on the shared engine canvas. It has a rising text scroll, plus
 * fade-in and fade-out effects that stack a filled pixel buffer over the picture with alpha. fill
 * prepares that buffer for each effect, and drawBuffer blits it. The scroll ends with the
 * fade-out, which leaves the screen black.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
  byte commandType;
  static StringBuffer buffer = new StringBuffer();
  
  /**
   * Text starts 200 px down and rises one pixel per frame until the last line clears the top: 10
   * lines of 16 px stop at -160, after 360 frames. Any key pressed after it starts ends it early.
   */
  public static void scrollText(String[] lines) {
    Display2.repaintCanvas(GameEngine.instance.canvas);
    // Waiting for release first keeps the key that opened the scroll from stopping it on the first
    // frame.
    Display2.waitForKeyRelease(GameEngine.instance.canvas);
    int baseX = Display2.offsetX;
    int lineHeight = Display2.lineHeight;
    int lineCount = lines.length;
    int limit = -lineHeight * lineCount;
    
    int scrollY = 200;
    while (scrollY > limit) {
      Display2.clearGraphics(GameEngine.instance.graphics, 0);
      GameEngine.instance.graphics.setColor(0xFFFFFF);
      
      for (int j = 0; j < lineCount; j++) {
        GameEngine.instance.graphics.drawString(lines[j], Display2.marginX + baseX, Display2.marginY + lineHeight * j + scrollY, 0);
      }
      GameEngine.instance.graphics.setColor(0);
      // Black bands over the top strip and the bottom strip hide lines as they enter and leave, so
      // text shows only between them.
      GameEngine.instance.graphics.fillRect(Display2.marginX, 0, 176, Display2.marginY + 15);
      GameEngine.instance.graphics.fillRect(Display2.marginX, 200 + Display2.marginY - 15, 176, Display2.marginY + 15 + Display2.textBottom - Display2.screenHeight);
      Display2.paintOverlay(GameEngine.instance.graphics);
      scrollY--;
      GameEngine.instance.canvas.flushGraphics();
      if (GameEngine.instance.canvas.getKeyStates() != 0) {
        break;
      }
      Display2.sleep(20);
    }
    
    BaseScreen.playWipeOut(0);
    Display2.sleep(2000);
  }
  
  public static void playWipeIn(int i) {
    fill(GameEngine.instance.pixels, GameEngine.instance.fillValue);
    for (int step = 0; step < 5; step++) {
      GameEngine.instance.renderFrame();
      // Step 0 stacks five layers of the fill over the fresh frame and step 4 stacks one, so the
      // picture clears gradually before the last plain frame.
      for (int k = step; k < 5; k++)
        drawBuffer(GameEngine.instance.graphics, GameEngine.instance.pixels);
      GameEngine.instance.canvas.flushGraphics();
      Display2.sleep(33);
    }
    GameEngine.instance.renderFrame();
    GameEngine.instance.canvas.flushGraphics();
  }
  
  public static void playWipeOut(int i) {
    fill(GameEngine.instance.pixels, GameEngine.instance.fillValue);
    for (int step = 0; step < 5; step++) {
      // No frame is redrawn, so layers pile up on the last picture: 0+1+2+3+4 gives ten before the
      // clear to black.
      for (int k = 0; k < step; k++)
        drawBuffer(GameEngine.instance.graphics, GameEngine.instance.pixels);
      GameEngine.instance.canvas.flushGraphics();
      Display2.sleep(33);
    }
    Display2.clearGraphics(GameEngine.instance.graphics, 0);
    GameEngine.instance.canvas.flushGraphics();
  }

  public static void fill(int[] pixels, int value) {
    // Only index 0 is tested. If it already holds the value, the whole array is taken as filled
    // and left as is. An empty array fails here.
    if (pixels[0] != value) {
      for (int idx = pixels.length - 1; idx >= 0; idx--)
        pixels[idx] = value;
    }
  }

  public static void drawBuffer(Graphics graphics, int[] pixels) {
    // With a scan length of 0, every row repeats the first screenWidth entries.
    graphics.drawRGB(pixels, 0, 0, 0, 0, Display2.screenWidth, Display2.screenHeight, true);
  }
}
