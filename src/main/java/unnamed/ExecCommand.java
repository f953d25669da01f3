package unnamed;

/** Command 11, built by opcode 11. */
public final class ExecCommand extends BaseScreen {
  int id;
  int value;

  public ExecCommand(int id, int value) {
    spacing = 11;
    this.id = id;
    this.value = value;
  }

  final void execute() {
  }
}
