package current;

/** A member the player can take along. */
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

  public boolean hasAtLeast(int n) {
    return false;
  }

  public int getCount() {
    return 0;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public int getHp() {
    return hp;
  }
}
