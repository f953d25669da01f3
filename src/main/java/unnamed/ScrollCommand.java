/*
 * Pans the map view away from the hero and back again, then puts the camera back on the hero. Each
 * pan shifts the engine's drawing offsets by at most speed pixels per 33 ms frame over distance
 * tiles of 24 px each, repainting every frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Command 49, built by opcode 49: the view pans distance tiles one way at speed pixels a frame
 * (at least 1), then pans back the same way and settles on the hero again. Directions are those
 * of a move route's steps: 0 up, 1 down, 2 left, 3 right. The pan may pass the map's edges.
 */
public final class ScrollCommand extends BaseScreen {
  byte direction;
  byte distance;
  byte speed;

  // direction, distance, speed (one byte each)
  public ScrollCommand(DataInputStream stream) throws IOException {
    commandType = 49;
    this.direction = stream.readByte();
    this.distance = stream.readByte();
    this.speed = stream.readByte();
  }

  final void execute() {
    // The map moves against the view: looking right draws it further left.
    int dx = this.direction == 2 ? 1 : this.direction == 3 ? -1 : 0;
    int dy = this.direction == 0 ? 1 : this.direction == 1 ? -1 : 0;
    pan(dx, dy);
    // The return pan covers the same pixels in the same steps with the signs flipped, so the
    // offsets end where they started.
    pan(-dx, -dy);
    // The camera is set again from the hero afterwards, so any offset left behind is replaced.
    GameEngine.instance.scrollCamera();
    Display2.repaintCanvas(GameEngine.instance.canvas);
  }

  private void pan(int dx, int dy) {
    GameEngine game = GameEngine.instance;
    // Distance 2 and speed 5 give 48 px: nine steps of 5 and then a last step of 3, with no
    // overshoot.
    for (int left = this.distance * 24; left > 0; left -= this.speed) {
      int step = left < this.speed ? left : this.speed;
      game.offsetX += dx * step;
      game.offsetY += dy * step;
      Display2.repaintCanvas(game.canvas);
      Display2.sleep(33);
    }
  }
}
