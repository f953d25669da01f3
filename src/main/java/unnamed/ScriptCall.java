package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/** Command 9, built by opcode 9: runs a move route (a Vector of Command). */
public final class ScriptCall extends BaseScreen {
  Vector route;

  public ScriptCall(Vector route, DataInputStream stream) throws IOException {
    spacing = 9;
    this.route = route;
  }

  final void execute() {
  }
}
