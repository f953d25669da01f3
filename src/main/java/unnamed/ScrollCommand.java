package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Command 49, built by opcode 49. */
public final class ScrollCommand extends BaseScreen {
  public ScrollCommand(DataInputStream stream) throws IOException {
    spacing = 49;
  }

  final void execute() {
  }
}
