/*
 * Holds a battle command's parameters and its three outcome lists; it does no work of its own, and
 * the constructor fixes commandType at 2.
 */
package unnamed;

import java.util.Vector;

/**
 * Command 2, built by opcode 2: params[0] is the troop that GameState fights; EventPage case 2
 * then runs the list of the outcome (a null list is left out).
 */
public final class BattleCommand extends BaseScreen {
  int[] params;
  Vector winActions;
  Vector drawActions;
  Vector loseActions;

  public BattleCommand(int[] params, Vector winActions, Vector drawActions, Vector loseActions) {
    commandType = 2;
    this.params = params;
    this.winActions = winActions;
    this.drawActions = drawActions;
    this.loseActions = loseActions;
  }
}
