/*
 * Shows a vertical list of labels in a panel over the game frame. The player moves a cursor with
 * up and down and confirms with fire. The Vector tied to the chosen entry is then passed to a
 * listener. Entries can be hidden behind flags in the shared game state, so runMenu first maps
 * visible rows to entry indices and uses that map for drawing and for the result.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

public final class ChoiceMenu extends BaseScreen {
  private int count;
  private int initialIndex;
  private int align;
  private String[] labels;
  private int[] enabled;
  private Vector[] results;
  
  ChoiceMenu(int align, Vector resultList, String[] labels, int[] enabled, int count, int initialIndex) {
    this.align = align;
    // Copies the first count vectors, so resultList must hold at least that many.
    this.results = new Vector[count];
    for (int i = 0; i < count; i++) {
      this.results[i] = (Vector) resultList.elementAt(i);
    }
    this.labels = labels;
    this.enabled = enabled;
    this.count = count;
    this.initialIndex = initialIndex;
    
    commandType = 20;
  }
  
  final void runMenu(ResultListener listener) {
    int shown = 0;
    int selected;
    int initial = initialIndex;
    int[] indexMap = new int[count];
    int total;
    // Trailing empty labels are trimmed. At least one label must be non-empty, or the index goes
    // below zero.
    for (total = count; labels[total - 1].equals(""); total--);
    // Build the list of visible entries; entries gated by an unset flag are skipped
    for (int i = 0; i < total; i++) {
      // A non-zero enabled value is a 1-based flag number. Hiding an entry shifts the initial
      // index: with entry 1 locked and initialIndex 2, initial becomes 1, the row of entry 2. If
      // the hidden entry was the initial one, initial becomes -1.
      if (enabled[i] != 0 && GameEngine.instance.gameState.flagsUnlocked[enabled[i] - 1] == false) {
        if (initial == shown) {
          initial = -1;
        } else if (initial > shown) {
          initial--;
        }
        // This is written without advancing shown, so the next visible entry overwrites it.
        indexMap[shown] = i;
      } else {
        indexMap[shown] = i;
        shown++;
      }
    }
    int y = 0;
    selected = 0;
    // 0 pins the band to the top, 1 centres it by its height, 2 sets it at the bottom; other
    // values keep the top.
    int bandHeight = shown * Display2.lineHeight + 5;
    switch (align) {
      case 0:
        y = 0;
        break;
      case 1:
        y = (Display2.screenHeight - bandHeight) / 2;
        break;
      case 2:
        y = Display2.screenHeight - bandHeight;
        break;
    }
    int baseY = y + 7;
    int textX = 4 + GameEngine.instance.cursorLayer.getWidth();
    int pressed;
    // The press that closed what came before must not answer this choice.
    Display2.waitForKeyRelease(GameEngine.instance.canvas);
    while (true) {
      GameEngine.instance.renderFrame();
      RectPainter.drawPanel(0, y, Display2.screenWidth, bandHeight, GameEngine.instance.screenLayer);
      GameEngine.instance.graphics.setColor(Display2.highlightColor);
      pressed = Display2.pressedKeys(GameEngine.instance.canvas);
      for (int i = 0; i < shown; i++) {
        // An empty label inside the list still takes a row and can be selected, but no text or
        // cursor is drawn for it.
        if (labels[indexMap[i]].equals("") == false) {
          if (selected == i) {
            GameEngine.instance.cursorLayer.setPosition(0, baseY + i * Display2.lineHeight);
            GameEngine.instance.cursorLayer.paint(GameEngine.instance.graphics);
          }
          GameEngine.instance.graphics.drawString(labels[indexMap[i]], textX, baseY + i * Display2.lineHeight, 0);
        }
      }
      // The whole state is compared, so two keys held together move nothing.
      switch (pressed) {
        case GameCanvas.UP_PRESSED:
          selected--;
          if (selected < 0) {
            selected = shown - 1;
          }
          break;
        case GameCanvas.DOWN_PRESSED:
          selected = (selected + 1) % shown;
          break;
      }
      if (pressed == GameCanvas.FIRE_PRESSED) {
        break;
      }
      Display2.sleep(100);
      GameEngine.instance.canvas.flushGraphics();
    }
    Display2.repaintCanvas(GameEngine.instance.canvas);
    // Confirming the initial row, or an entry whose result is null, calls nothing. Selection
    // starts at row 0, not at initial.
    if (selected != initial && results[indexMap[selected]] != null) {
      listener.onResult(results[indexMap[selected]]);
    }
  }
}
