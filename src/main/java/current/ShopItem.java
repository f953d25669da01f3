/*
 * Holds one party member's stats. The constructor fills hp up to maxHp, and everything else
 * changes through the public fields and setSelected.
 */
package current;

/**
 * A party member the player can take along (the name is the first commit's). Condition 1
 * (hasAtLeast) asks for a level of at least n, condition 2 (getCount) for at least n battles won:
 * wins, which the battle adds to on a win.
 */
public final class ShopItem {
  public int id;
  public String name;
  public int level;
  public int maxHp;
  public int hp;
  public int attack;
  boolean selected;
  public int wins;

  public ShopItem(int id, String name, int level, int maxHp, int attack) {
    this.id = id;
    this.name = name;
    this.level = level;
    this.maxHp = maxHp;
    this.hp = maxHp;
    this.attack = attack;
  }

  /**
   * Example: a member at level 5 passes hasAtLeast(5) and fails hasAtLeast(6).
   */
  public boolean hasAtLeast(int n) {
    return this.level >= n;
  }

  public int getCount() {
    return this.wins;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public int getHp() {
    return hp;
  }
}
