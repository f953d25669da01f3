/*
 * Lets an event command set a game counter to a number chosen by the player. It reads the target
 * counter and the limit from the command stream, then execute() loops until fire: it polls the
 * keys, steps the value, redraws the map with a centred one-line window showing the number, and
 * writes the result back to GameEngine.instance.gameState.counters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Command 14, read by opcode -6 with type 14: the player picks a number from 0 to max in a small
 * window, starting from the variable's value; a press of up or down changes it by one, fire
 * stores it in the variable (GameData.counters). Field order in the stream after the type:
 * variable (int), max (int).
 */
public final class InputCommand extends BaseScreen {
  int variable;
  int max;

  public InputCommand(DataInputStream stream) throws IOException {
    commandType = 14;
    this.variable = stream.readInt();
    this.max = stream.readInt();
  }

  final void execute() {
    GameEngine engine = GameEngine.instance;
    int[] counters = engine.gameState.counters;
    // The start is capped at max (a counter holding 12 with max 9 shows 9) but is not raised when
    // negative; up and down only keep the value between 0 and max once it is inside that range.
    int value = Math.min(counters[this.variable], this.max);
    int height = Display2.lineHeight + 10;
    int y = Display2.offsetY + (Display2.screenHeight - height) / 2;
    // The press that began the command must be let go first, or it would be read as fire and
    // confirm at once.
    Display2.waitForKeyRelease(engine.canvas);
    while (true) {
      int keys = Display2.pressedKeys(engine.canvas);
      // Arrows count before fire, so one poll can change the number and then confirm it.
      if ((keys & GameCanvas.UP_PRESSED) != 0 && value < this.max) {
        value++;
      }
      if ((keys & GameCanvas.DOWN_PRESSED) != 0 && value > 0) {
        value--;
      }
      // The map is drawn again under the window on every poll, so the window never leaves old
      // numbers behind.
      engine.renderFrame();
      RectPainter.drawPanel(Display2.offsetX, y, Display2.screenWidth, height, engine.screenLayer);
      engine.graphics.setColor(Display2.textColor);
      engine.graphics.drawString(String.valueOf(value), Display2.offsetX + Display2.screenWidth / 2, y + 5, Graphics.TOP | Graphics.HCENTER);
      engine.canvas.flushGraphics();
      if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
        break;
      }
      // Polls are spaced 100 ms apart, and there is no pause after the confirming frame.
      Display2.sleep(100);
    }
    // The counter changes only here, after fire, so moving the number up and down has no effect
    // until it is confirmed.
    counters[this.variable] = value;
    Display2.repaintCanvas(engine.canvas);
  }
}
