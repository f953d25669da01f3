/*
 * Runs one common event several times in a row, loading its page only once before the loop.
 */
package unnamed;

/** Command 48, built by opcode 48: fires common event eventIndex (/text/ce<index>) times times. */
public final class LoopCommand extends BaseScreen {
  int eventIndex;
  int times;

  public LoopCommand(int eventIndex, int times) {
    commandType = 48;
    this.eventIndex = eventIndex;
    this.times = times;
  }

  final void execute() {
    EventPage page = TileMap.loadEvent(this.eventIndex);
    // A count of 0 or less fires nothing, though the event is still loaded.
    for (int i = 0; i < this.times; i++) {
      page.fire();
    }
  }
}
