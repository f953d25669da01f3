/*
 * Holds the fields of a map-change command, read in stream order; the move itself is done
 * elsewhere.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Command 0, read by opcode -6 with type 0: moves the hero to another map. EventPage case 0 does
 * the move. Field order in the stream: mapId (int), startX, startY (byte tiles), startDir (byte:
 * 0-3, or -1 to keep a random facing), changeMusic, wipeOut, typeText (boolean each).
 */
public final class SceneChange extends BaseScreen {
  int mapId;
  byte startX;
  byte startY;
  byte startDir;
  boolean changeMusic;
  boolean wipeOut;
  boolean typeText;

  public SceneChange(DataInputStream stream) throws IOException {
    commandType = 0;
    this.mapId = stream.readInt();
    this.startX = stream.readByte();
    this.startY = stream.readByte();
    // Read as a signed byte, so -1 is kept as a value and not as 255.
    this.startDir = stream.readByte();
    this.changeMusic = stream.readBoolean();
    this.wipeOut = stream.readBoolean();
    this.typeText = stream.readBoolean();
  }
}
