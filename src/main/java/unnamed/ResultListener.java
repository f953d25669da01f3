/*
 * Receives the command list of the menu entry that was chosen.
 */
package unnamed;

import java.util.Vector;

/**
 * Takes the command list of the entry a ChoiceMenu picked; EventPage runs it as part of its page.
 */
public interface ResultListener {
  void onResult(Vector actions);
}
