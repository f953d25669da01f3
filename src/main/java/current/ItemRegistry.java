package current;

import java.util.Vector;

/** The members the player can take along, and the ones taken (at most three). */
public final class ItemRegistry {
  public Vector items = new Vector();
  public Vector selected = new Vector();

  public static boolean contains(Vector members, int id) {
    return false;
  }
}
