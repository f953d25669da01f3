/*
 * Static state and helpers that every screen uses: the game area's size and place, the text grid
 * and colours, blocking sleeps, key waits and a fresh-press reader. The key helpers share
 * heldKeys. The waits reset it to 0 and pressedKeys compares against it, so after a wait
 * pressedKeys reports the next key as new.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game area and the drawing helpers every screen shares. The game area is 176 x 200 at the
 * canvas's top-left corner, so offsetX and offsetY are 0; text is laid out on a grid of charWidth
 * by lineHeight.
 */
public final class Display2 {
  public static int screenWidth = 176;
  public static int screenHeight = 200;
  // where the game area sits on the canvas
  public static int offsetX = 0;
  public static int offsetY = 0;
  static int marginX = 0;
  static int marginY = 0;
  static int topOffset = 0;
  // the bottom edge of the text area, which scrollText's lower band covers
  static int textBottom = 200;
  static int lineHeight = 16;
  static int charWidth = 8;
  static int textColor = 0xFFFFFF;
  static int highlightColor = 0xFFFF80;

  /**
   * An interrupt ends the sleep early and is ignored.
   */
  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  // Draws the map scene and shows it.
  static void repaintCanvas(GameCanvas canvas) {
    GameEngine.instance.renderFrame();
    canvas.flushGraphics();
  }

  /**
   * Polls every 20 ms while any key is down, so it returns at once when none is held.
   */
  static void waitForKeyRelease(GameCanvas canvas) {
    while (canvas.getKeyStates() != 0) {
      sleep(20);
    }
    heldKeys = 0;
  }

  /**
   * Waits until no key but an arrow is held, at the close of a text: the fire press that closed it
   * neither talks to an event nor reaches the next command, while an arrow still held walks the
   * hero on, so a step-on page does not show its text again on the same tile.
   */
  static void waitForKeyReleaseButArrows(GameCanvas canvas) {
    while ((canvas.getKeyStates() & ~(GameCanvas.UP_PRESSED | GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED | GameCanvas.RIGHT_PRESSED)) != 0) {
      sleep(20);
    }
    heldKeys = 0;
  }

  // The key states at the last pressedKeys read; waitForKeyRelease leaves them at none, so the
  // first press on the screen that follows acts.
  static int heldKeys;

  /**
   * The key states when they differ from the last read, else 0: only a fresh press acts, since
   * MicroEmulator reports a tap at the read after its release too, and a loop that polls every
   * 100 ms would count one tap two or three times.
   */
  static int pressedKeys(GameCanvas canvas) {
    int keys = canvas.getKeyStates();
    // Example: with UP held, the first read returns UP and later reads return 0. Pressing FIRE
    // while UP stays down returns UP | FIRE, the whole state, not only the new bit.
    int pressed = keys == heldKeys ? 0 : keys;
    heldKeys = keys;
    return pressed;
  }

  /**
   * Fills only the game area and leaves the rest of the canvas as it was.
   */
  static void clearGraphics(Graphics g, int color) {
    g.setColor(color);
    g.fillRect(offsetX, offsetY, screenWidth, screenHeight);
  }

  // Drawn last in a frame: blanks the canvas below the game area, where a screen may have drawn
  // past its bottom edge.
  static void paintOverlay(Graphics g) {
    GameCanvas canvas = GameEngine.instance.canvas;
    g.setColor(0);
    // The band's height is the canvas height minus the area's bottom; on a 176 x 200 canvas it is
    // 0 and nothing is filled.
    g.fillRect(0, offsetY + screenHeight, canvas.getWidth(), canvas.getHeight() - offsetY - screenHeight);
  }
}
