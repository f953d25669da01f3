package current;

import java.util.Vector;

/**
 * The player's gold, items, equipment and variables, and the catalogue they come from: the
 * resource /text/items, in this order: int item count, then per item int id, UTF name, UTF
 * description, int price, byte iconIndex, boolean locked, boolean tradable, UTF imagePath ("" for
 * none); int goods count, then per goods int id, UTF name, UTF description, int price, byte
 * iconIndex, boolean tradable; int member count, then per member int id, UTF name, int level, int
 * maxHp, int attack (ItemRegistry's members).
 */
public final class Bag {
  public int gold;
  public Vector variables = new Vector();
  public Vector itemEntries = new Vector();
  public Vector goodsEntries = new Vector();

  public Item getItem(int id) {
    return null;
  }

  public Goods getGoods(int id) {
    return null;
  }

  public int addItem(Item item, int count) {
    return 0;
  }

  public int addGoods(Goods goods, int count) {
    return 0;
  }

  public int removeItem(int id, int count) {
    return 0;
  }

  public int removeGoods(int id, int count) {
    return 0;
  }

  public int[] findItemEntry(int id) {
    return null;
  }

  public int[] findGoodsEntry(int id) {
    return null;
  }

  public void addMoney(int amount) {
  }

  public void spendMoney(int amount) {
  }
}
