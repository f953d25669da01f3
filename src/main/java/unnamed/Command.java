/*
 * Each route step is three signed bytes read in stream order, so opcode and both arguments range
 * from -128 to 127.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One step of a move route, read by opcode -8: opcode, arg1 and arg2, one byte each.
 * MapCharacter.update gives the opcodes their meaning (0-3 steps, 9 a hop by arg1, arg2 tiles, 10
 * a wait of arg1, and so on).
 */
public final class Command {
  byte opcode;
  byte arg1;
  byte arg2;

  public Command(DataInputStream stream) throws IOException {
    this.opcode = stream.readByte();
    this.arg1 = stream.readByte();
    this.arg2 = stream.readByte();
  }
}
