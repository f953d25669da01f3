/*
 * Builds the roster of members the player can take along by copying each of Bag's member
 * templates, so changes made during play never reach the templates.
 */
package current;

import java.util.Vector;

/**
 * The members the player can take along (the catalogue's, as fresh copies of Bag's templates so
 * that levels, hit points and wins start afresh with each registry), and the ones taken: command
 * 35 keeps selected at three or fewer.
 */
public final class ItemRegistry {
  public Vector items = new Vector();
  public Vector selected = new Vector();

  /**
   * Copies are made through the constructor, so each one starts with hp equal to maxHp, zero wins
   * and not selected.
   */
  public ItemRegistry() {
    for (int i = 0; i < Bag.members.size(); i++) {
      ShopItem member = (ShopItem) Bag.members.elementAt(i);
      this.items.addElement(new ShopItem(member.id, member.name, member.level, member.maxHp, member.attack));
    }
  }

  /**
   * A linear scan by id over any vector of ShopItem, such as items or selected.
   */
  public static boolean contains(Vector members, int id) {
    for (int i = 0; i < members.size(); i++) {
      if (((ShopItem) members.elementAt(i)).id == id) {
        return true;
      }
    }
    return false;
  }
}
