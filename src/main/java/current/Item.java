/*
 * Plain data for one catalogue item; Bag sets hasImage from imagePath.
 */
package current;

/** An item of the catalogue that Bag reads. */
public final class Item {
  public int id;
  public String name;
  public String description;
  public int price;
  public int iconIndex;
  public boolean locked;
  public boolean tradable;
  public boolean hasImage;
  public String imagePath;
}
