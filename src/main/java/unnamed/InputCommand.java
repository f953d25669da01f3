package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Command 14, read by opcode -6 with type 14. */
public final class InputCommand extends BaseScreen {
  public InputCommand(DataInputStream stream) throws IOException {
    spacing = 14;
  }

  final void execute() {
  }
}
