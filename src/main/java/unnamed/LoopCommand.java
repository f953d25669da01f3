package unnamed;

/** Command 48, built by opcode 48. */
public final class LoopCommand extends BaseScreen {
  int eventIndex;
  int times;

  public LoopCommand(int eventIndex, int times) {
    spacing = 48;
    this.eventIndex = eventIndex;
    this.times = times;
  }

  final void execute() {
  }
}
