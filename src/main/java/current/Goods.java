/*
 * Plain data for one equipment entry; Bag fills every field once.
 */
package current;

/** A piece of equipment of the catalogue that Bag reads. */
public final class Goods {
  public int id;
  public String name;
  public String description;
  public int price;
  public int iconIndex;
  public boolean tradable;
}
