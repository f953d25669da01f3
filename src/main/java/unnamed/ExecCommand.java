/*
 * Writes one variable of the current bag. The first entry with a matching id is overwritten in
 * place; otherwise a new pair is appended, so this command never adds a second entry for an id
 * already present.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

/**
 * Command 11, built by opcode 11: sets the Bag.variables entry {id, value} that ConditionCheck
 * type 0 reads, adding it when the bag has none of that id.
 */
public final class ExecCommand extends BaseScreen {
  int id;
  int value;

  public ExecCommand(int id, int value) {
    commandType = 11;
    this.id = id;
    this.value = value;
  }

  final void execute() {
    Vector variables = RPGMIDlet.instance.bag.variables;
    for (int i = 0; i < variables.size(); i++) {
      int[] entry = (int[]) variables.elementAt(i);
      if (entry[0] == this.id) {
        entry[1] = this.value;
        return;
      }
    }
    variables.addElement(new int[] {this.id, this.value});
  }
}
