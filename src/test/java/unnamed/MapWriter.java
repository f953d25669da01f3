/*
 * Builds a binary map stream in memory through a DataOutputStream. The constructor writes the
 * header, the tile flags and three layers. The chained helpers then append event opcodes in the
 * order they must be read: event, then page or pageFields, then action and add for each command,
 * then endPage or endEvent. Tests may also write raw bytes to out between helpers, or reset data
 * to drop the header. bytes() returns everything written so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a map stream in the order TileMap reads it: the header (name, three tilesets, no
 * animated tiles, mode 2, size, exits and start, music), the tile flags (1 = blocked), three tile
 * layers, then whatever opcodes the test adds through the helpers or straight to out.
 */
final class MapWriter {
  /**
   * toByteArray returns a copy, so the same writer can be installed more than once, as EventsTest
   * does to re-enter a map.
   */
  final ByteArrayOutputStream data = new ByteArrayOutputStream();
  final DataOutputStream out = new DataOutputStream(this.data);
  // the hide flag of the pages written from now on
  boolean hidden;

  /** blocked lists x, y pairs of blocked tiles; exits lists x, y, map id triples. */
  MapWriter(String name, int width, int height, int startX, int startY, int[] blocked, int[] exits, String music) throws IOException {
    this.out.writeUTF(name);
    this.out.writeInt(3);
    this.out.writeUTF("grass.png");
    this.out.writeUTF("wall.png");
    this.out.writeUTF("overlay.png");
    // One count per layer; the animated-tile test in EventsTest replaces the second with a count
    // of 1.
    this.out.writeShort(0);
    this.out.writeShort(0);
    this.out.writeShort(0);
    this.out.writeByte(2);
    this.out.writeInt(width);
    this.out.writeInt(height);
    this.out.writeInt(0);
    // The start is read only after at least one exit, so a map without exits gets one off the map.
    if (exits.length == 0) {
      exits = new int[] {-1, -1, 0};
    }
    // exits must hold whole triples: {3, 2, 10} writes a count of 1, then 3, 2 and 10.
    this.out.writeInt(exits.length / 3);
    for (int i = 0; i < exits.length; i++) {
      this.out.writeInt(exits[i]);
    }
    this.out.writeInt(startX);
    this.out.writeInt(startY);
    this.out.writeUTF(music);
    // Indexed [y][x] while blocked lists x then y, so a pair off the map throws.
    byte[][] flags = new byte[height][width];
    for (int i = 0; i < blocked.length; i += 2) {
      flags[blocked[i + 1]][blocked[i]] = 1;
    }
    for (int y = 0; y < height; y++) {
      // One byte per tile, row by row.
      this.out.write(flags[y]);
    }
    for (int layer = 0; layer < 3; layer++) {
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // The ground layer is all tile 1. The second layer reuses the flag as its tile, so tile
          // 1 sits exactly where a tile is blocked. The third layer is empty.
          this.out.writeShort(layer == 0 ? 1 : layer == 1 ? flags[y][x] : 0);
        }
      }
    }
  }

  /** Opcode -1: an event with its header. */
  MapWriter event(int id, int x, int y, String image) throws IOException {
    this.out.writeByte(-1);
    this.out.writeInt(id);
    // writeByte keeps only the low 8 bits, so x and y must fit in a byte.
    this.out.writeByte(x);
    this.out.writeByte(y);
    this.out.writeUTF(image);
    return this;
  }

  /**
   * Opcode -3 without a route: a page of trigger type, switch, self-switch and, when image is not
   * null, the settings block with that image and move type. -1 leaves a condition out.
   */
  MapWriter page(int trigger, int switchId, int selfSwitch, String image, int moveType) throws IOException {
    this.out.writeByte(-3);
    // This 0 is where a page without a route goes; EventsTest writes 1 there after a route.
    this.out.writeByte(0);
    pageFields(trigger, switchId, selfSwitch, image, moveType);
    return this;
  }

  void pageFields(int trigger, int switchId, int selfSwitch, String image, int moveType) throws IOException {
    this.out.writeBoolean(image != null);
    this.out.writeByte(trigger);
    this.out.writeShort(switchId);
    // Second switch and variable left out as -1, with a value of 0.
    this.out.writeShort(-1);
    this.out.writeShort(-1);
    this.out.writeShort(0);
    this.out.writeByte(selfSwitch);
    if (image != null) {
      // speed, idle threshold, move type, loop, pass through, image, frame, the two animation
      // flags, no image, scripted, list change, hidden
      this.out.writeByte(1);
      this.out.writeByte(0);
      this.out.writeByte(moveType);
      this.out.writeBoolean(true);
      this.out.writeBoolean(false);
      this.out.writeUTF(image);
      this.out.writeByte(0);
      this.out.writeBoolean(true);
      this.out.writeBoolean(false);
      this.out.writeBoolean(false);
      this.out.writeBoolean(false);
      this.out.writeByte(0);
      this.out.writeBoolean(this.hidden);
    }
  }

  /** Opcode -6: an ActionCommand of the given type, then -7 adds it to the page. */
  MapWriter action(int type, String text, boolean flag, int number, int op, int source, int min, int max) throws IOException {
    this.out.writeByte(-6);
    this.out.writeByte(type);
    // writeUTF writes a 2-byte length first, so "" takes two zero bytes; hand-written headers copy
    // this.
    this.out.writeUTF(text);
    this.out.writeBoolean(flag);
    this.out.writeInt(number);
    this.out.writeInt(op);
    this.out.writeInt(source);
    this.out.writeInt(min);
    this.out.writeInt(max);
    // Every action is joined at once; the commands inside branch lists in the tests are written by
    // hand without this -7.
    return add();
  }

  /** Opcode -7: the last command built joins the page. */
  MapWriter add() throws IOException {
    this.out.writeByte(-7);
    return this;
  }

  /** Opcode -5: the page joins its event. */
  MapWriter endPage() throws IOException {
    this.out.writeByte(-5);
    return this;
  }

  /** Opcodes -5 and -2: the page joins its event, and the event the map. */
  MapWriter endEvent() throws IOException {
    // Closes the page too, so endPage is only for a page that another page of the same event
    // follows.
    this.out.writeByte(-5);
    this.out.writeByte(-2);
    return this;
  }

  byte[] bytes() {
    return this.data.toByteArray();
  }
}
