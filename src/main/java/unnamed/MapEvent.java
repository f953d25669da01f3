/*
 * Builds one map event from the shared engine reader: its id, its start tile and a character
 * sprite placed there; its pages are added to pages later.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An event of a map, built by opcode -1. Its header comes from GameEngine.instance.reader in this
 * order: id (int, also its index into the map's self-switch bytes), tile x (byte), tile y (byte)
 * and the image name of its character (UTF, "" for none). Its pages follow as opcodes -3 and -5.
 */
public final class MapEvent {
  int id;
  Vector pages = new Vector();
  // The index of the page that last held; -1 until one does, so the first one copies its settings.
  byte lastPage = -1;
  MapCharacter character;

  public MapEvent(TileMap map) throws IOException {
    DataInputStream stream = GameEngine.instance.reader;
    this.id = stream.readInt();
    byte x = stream.readByte();
    byte y = stream.readByte();
    // The character is built from the image name even when that name is "", so every event has a
    // character.
    this.character = new MapCharacter(map, stream.readUTF());
    this.character.setTilePosition(x, y);
    // Marks the start tile as taken, so other characters treat the event's tile as blocked from
    // the start.
    this.character.markBlocked(x, y);
  }
}
