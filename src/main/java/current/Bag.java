/*
 * Keeps one player's gold, variables and counts of items and goods, and looks up entries of a
 * catalogue that is shared by all bags. A static initializer fills that catalogue from a resource
 * when the class loads. Counts are stored as int pairs {id, count} in itemEntries and
 * goodsEntries. The public add, remove and find methods pass the right vector to private helpers,
 * which share the cap and the drop at zero. Every lookup by id is a linear scan.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player's gold, items, equipment and variables, and the catalogue they come from: the
 * resource /text/items, in this order: int item count, then per item int id, UTF name, UTF
 * description, int price, byte iconIndex, boolean locked, boolean tradable, UTF imagePath ("" for
 * none); int goods count, then per goods int id, UTF name, UTF description, int price, byte
 * iconIndex, boolean tradable; int member count, then per member int id, UTF name, int level, int
 * maxHp, int attack (ItemRegistry's members).
 * The catalogue never changes, so it is read once for all bags. An entry holds at most 99 of one
 * id, and one that reaches 0 goes away, since TradeScreen takes a missing entry as sold out.
 */
public final class Bag {
  /**
   * The cap that add enforces per entry; a request past it is cut short, and the shortfall shows
   * in add's return value.
   */
  static final int MAX_COUNT = 99;
  private static Vector items = new Vector();
  private static Vector goods = new Vector();
  // templates: ItemRegistry copies them, so each new game starts its members afresh
  static Vector members = new Vector();
  public int gold;
  /**
   * Pairs {id, value}, written by ExecCommand.
   */
  public Vector variables = new Vector();
  /**
   * Each element is an int[] {id, count}; find hands out these live arrays, so a caller that
   * writes into one changes the bag.
   */
  public Vector itemEntries = new Vector();
  public Vector goodsEntries = new Vector();

  static {
    // The reads follow the resource's layout field for field. An IOException part way through
    // leaves the catalogue with whatever was read before it, and a static block runs only once per
    // class load, so nothing reads it again.
    try {
      DataInputStream in = new DataInputStream(Bag.class.getResourceAsStream("/text/items"));
      for (int n = in.readInt(); n > 0; n--) {
        Item item = new Item();
        item.id = in.readInt();
        item.name = in.readUTF();
        item.description = in.readUTF();
        item.price = in.readInt();
        item.iconIndex = in.readByte();
        item.locked = in.readBoolean();
        item.tradable = in.readBoolean();
        item.imagePath = in.readUTF();
        // An empty imagePath marks an item without a picture.
        item.hasImage = item.imagePath.length() > 0;
        items.addElement(item);
      }
      for (int n = in.readInt(); n > 0; n--) {
        Goods piece = new Goods();
        piece.id = in.readInt();
        piece.name = in.readUTF();
        piece.description = in.readUTF();
        piece.price = in.readInt();
        piece.iconIndex = in.readByte();
        piece.tradable = in.readBoolean();
        goods.addElement(piece);
      }
      for (int n = in.readInt(); n > 0; n--) {
        // Java evaluates arguments left to right, so the five reads match id, name, level, maxHp
        // and attack in stream order.
        members.addElement(new ShopItem(in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readInt()));
      }
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * An instance method over the static catalogue: returns the shared Item object, or null when no
   * id matches.
   */
  public Item getItem(int id) {
    for (int i = 0; i < items.size(); i++) {
      Item item = (Item) items.elementAt(i);
      if (item.id == id) {
        return item;
      }
    }
    return null;
  }

  public Goods getGoods(int id) {
    for (int i = 0; i < goods.size(); i++) {
      Goods piece = (Goods) goods.elementAt(i);
      if (piece.id == id) {
        return piece;
      }
    }
    return null;
  }

  /**
   * Returns how many were actually added, which can be fewer than count; see add.
   */
  public int addItem(Item item, int count) {
    return add(this.itemEntries, item.id, count);
  }

  public int addGoods(Goods goods, int count) {
    return add(this.goodsEntries, goods.id, count);
  }

  public int removeItem(int id, int count) {
    return remove(this.itemEntries, id, count);
  }

  public int removeGoods(int id, int count) {
    return remove(this.goodsEntries, id, count);
  }

  public int[] findItemEntry(int id) {
    return find(this.itemEntries, id);
  }

  public int[] findGoodsEntry(int id) {
    return find(this.goodsEntries, id);
  }

  public void addMoney(int amount) {
    this.gold += amount;
  }

  public void spendMoney(int amount) {
    this.gold -= amount;
  }

  /**
   * Example: an entry at 95 asked for 10 gets fit = min(10, 99 - 95) = 4. It ends at 99 and 4 is
   * returned, so the caller can tell that 6 did not fit. A missing id first gets a new {id, 0}
   * entry.
   */
  private static int add(Vector entries, int id, int count) {
    int[] entry = find(entries, id);
    if (entry == null) {
      entry = new int[] {id, 0};
      entries.addElement(entry);
    }
    int fit = Math.min(count, MAX_COUNT - entry[1]);
    entry[1] += fit;
    return fit;
  }

  /**
   * Example: an entry of 3 asked to lose 5 loses 3, reaches 0 and is dropped from the vector, and
   * 3 is returned. A missing id returns 0 and changes nothing.
   */
  private static int remove(Vector entries, int id, int count) {
    int[] entry = find(entries, id);
    if (entry == null) {
      return 0;
    }
    int gone = Math.min(count, entry[1]);
    entry[1] -= gone;
    if (entry[1] == 0) {
      entries.removeElement(entry);
    }
    return gone;
  }

  /**
   * Returns the first entry whose id matches, found by a linear scan, or null when there is none.
   */
  private static int[] find(Vector entries, int id) {
    for (int i = 0; i < entries.size(); i++) {
      int[] entry = (int[]) entries.elementAt(i);
      if (entry[0] == id) {
        return entry;
      }
    }
    return null;
  }
}
