/*
 * Runs the title screen as a blocking loop. Each pass reads the newly pressed keys, then either
 * flips or returns the choice, then redraws the picture, the entries and GameEngine's shared
 * cursor layer, flushes, and sleeps. hide is a separate exit step in which the caller chooses
 * whether the music fades and whether the screen wipes out.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The title screen: the title picture and two entries, a new game and quit, picked with up, down
 * and fire. It opens the game and, after the ending (command 36), asks whether to go on.
 */
public final class TitleMenu {
  private GameCanvas canvas;
  private Graphics graphics;
  private Image picture;

  public TitleMenu(GameCanvas canvas, Graphics graphics) {
    this.canvas = canvas;
    this.graphics = graphics;
    try {
      // On a failed load the picture stays null, and show then draws the entries on the cleared
      // screen without it.
      this.picture = Image.createImage("/images/system/title.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Blocks until fire; true when the first entry (go on, a new game) was picked. fromEnding
   * plays the wipe-in first, since the ending leaves the screen wiped out.
   */
  public final boolean show(boolean fromEnding) {
    String[] entries = TextTable.titleItems();
    int selected = 0;
    // Waiting for held keys to be let go first keeps a fire still held from the screen before from
    // picking an entry at once.
    Display2.waitForKeyRelease(this.canvas);
    if (fromEnding) {
      BaseScreen.playWipeIn(0);
    }
    while (true) {
      int pressed = Display2.pressedKeys(this.canvas);
      if (pressed == GameCanvas.UP_PRESSED || pressed == GameCanvas.DOWN_PRESSED) {
        // With two entries, 1 - selected flips 0 to 1 and back, so up and down do the same thing.
        // The tests use ==, so a combined state such as UP and FIRE together matches neither
        // branch.
        selected = 1 - selected;
      } else if (pressed == GameCanvas.FIRE_PRESSED) {
        // Returns before drawing, so the last frame on screen is the one from before the press.
        return selected == 0;
      }
      Display2.clearGraphics(this.graphics, 0);
      if (this.picture != null) {
        this.graphics.drawImage(this.picture, Display2.offsetX, Display2.offsetY, Graphics.TOP | Graphics.LEFT);
      }
      this.graphics.setColor(Display2.textColor);
      int x = Display2.offsetX + 60;
      int y = Display2.offsetY + 130;
      for (int i = 0; i < entries.length; i++) {
        // Rows are 1.5 line heights apart: with a line height of 16, the entries sit at y and y +
        // 24.
        this.graphics.drawString(entries[i], x, y + i * Display2.lineHeight * 3 / 2, Graphics.TOP | Graphics.LEFT);
      }
      // The cursor sits 16 px left of the text and 3 px below the row top, on the same 1.5-line
      // step as the rows, so it lines up with the picked entry.
      GameEngine.instance.cursorLayer.setPosition(x - 16, y + selected * Display2.lineHeight * 3 / 2 + 3);
      GameEngine.instance.cursorLayer.paint(this.graphics);
      Display2.paintOverlay(this.graphics);
      this.canvas.flushGraphics();
      // The loop waits 50 ms when Display2.heldKeys is 0 and 200 ms otherwise, so a key kept down
      // is read at a slower pace.
      Display2.sleep(Display2.heldKeys == 0 ? 50 : 200);
    }
  }

  // Leaves the title: fadeMusic stops what plays, wipe wipes the screen out.
  public final void hide(boolean fadeMusic, boolean wipe) {
    if (fadeMusic) {
      TileMap.fadeOutMusic(false, 0);
    }
    if (wipe) {
      BaseScreen.playWipeOut(0);
    }
  }
}
