package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** The battle screen. */
public final class GameState {
  static GameState current;
  static Image cachedImage;
  int stageId;
  Combatant[] enemies = new Combatant[0];
  Combatant[] slots = new Combatant[0];
  boolean won;
  boolean lost;

  public GameState(GameCanvas canvas, Graphics graphics, int[] params) {
  }

  public final void play() {
  }
}
