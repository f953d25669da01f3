/*
 * Checks the shop command, the bag and the party commands. shop() encodes a one-event map that
 * lists item 1 and goods 11, then opens command 3 with a mode and a price multiplier. run()
 * executes the page on a daemon thread while press(), tap() and confirm() drive the keys from the
 * test thread, and the gold and bag are checked between steps. The sleeps give the shop loop time
 * to read each key state, so shortening them can make reads go missing.
 */
package unnamed;

import static org.junit.Assert.*;

import current.Bag;
import current.ItemRegistry;
import current.RPGMIDlet;
import current.ShopItem;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ShopTest {
  /** The page of a map whose one event lists item 1 and goods 11 and opens command 3. */
  private static EventPage shop(int mode, int multiplier) throws Exception {
    Emulator.start();
    MapWriter w = new MapWriter("Shop", 6, 6, 1, 1, new int[0], new int[0], "");
    w.event(0, 3, 3, "").page(1, -1, -1, null, 0);
    w.out.writeByte(-9);
    w.out.writeByte(-16);
    w.out.writeInt(1);
    w.out.writeByte(-17);
    w.out.writeInt(11);
    w.out.writeByte(3);
    // Only the second text is set. The others are empty strings but still written, since the
    // reader expects six.
    String[] texts = {"", "Shop", "", "", "", ""};
    for (int i = 0; i < texts.length; i++) {
      w.out.writeUTF(texts[i]);
    }
    // Mode 1 opens buying and mode 2 selling. The multiplier follows it.
    w.out.writeInt(mode);
    w.out.writeInt(multiplier);
    w.add().endEvent();
    return page(Emulator.enter(70, w));
  }

  private static EventPage page(GameEngine engine) {
    return (EventPage) ((MapEvent) engine.tileMap.entities.elementAt(0)).pages.elementAt(0);
  }

  /** Runs the page's commands on a thread of their own, as the engine loop would. */
  private static Thread run(final EventPage page) {
    // lcdui finds images through the MIDlet of the calling thread; this one has none of its own.
    MIDletBridge.setCurrentMIDlet(RPGMIDlet.instance);
    Thread thread = new Thread() {
      public void run() {
        page.executeActions(page.actions);
      }
    };
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private static void press(int keys, int ms) throws Exception {
    Emulator.hold(keys);
    Thread.sleep(ms);
  }

  private static void tap(int keys, int ms) throws Exception {
    Emulator.tapping(keys);
    Thread.sleep(ms);
    // A tap is cleared afterwards, so no key stays down for the next step.
    Emulator.tapping(0);
  }

  /** Fire on the row, release, yes (left), fire, and release once the result has shown. */
  private static void confirm() throws Exception {
    press(GameCanvas.FIRE_PRESSED, 300);
    press(0, 200);
    press(GameCanvas.LEFT_PRESSED, 300);
    press(GameCanvas.FIRE_PRESSED, 300);
    // The long release lets the result message show and close before the next input.
    press(0, 1300);
  }

  @Test
  public void buyTakesPriceTimesMultiplierThenFailsPastTheGold() throws Exception {
    Thread thread = run(shop(1, 2));
    Bag bag = RPGMIDlet.instance.bag;
    bag.gold = 220;
    // a press read several times raises the quantity by one
    press(GameCanvas.RIGHT_PRESSED, 350);
    press(0, 200);
    confirm();
    // Worked: one item at price 10 times multiplier 2 costs 20, so 220 becomes 200.
    assertEquals(200, bag.gold);
    // taps raise it up to 9
    tap(GameCanvas.RIGHT_PRESSED, 3000);
    confirm();
    // Nine more cost 9 × 20 = 180, leaving 20 gold and 10 of item 1.
    assertEquals(20, bag.gold);
    assertEquals(10, bag.findItemEntry(1)[1]);
    // Another purchase at the same quantity costs more than the 20 left, so gold and count stay
    // the same.
    confirm();
    assertEquals(20, bag.gold);
    assertEquals(10, bag.findItemEntry(1)[1]);
    press(GameCanvas.DOWN_PRESSED, 300);
    press(0, 200);
    // The highlight sits on the goods row the cursor went down to. A read that falls while the
    // screen repaints its background misses it, so a second read follows.
    assertTrue(MessageTest.has(3, 64, 1, 1, 0x571F0F) || MessageTest.has(3, 64, 1, 1, 0x571F0F));
    // Key code -7 ends the shop, so the page thread can finish.
    GameEngine.instance.keyPressed(-7);
    thread.join(3000);
    assertFalse(thread.isAlive());
  }

  @Test
  public void sellGivesPriceOverMultiplierAndLeavesWhenNothingIsLeft() throws Exception {
    EventPage page = shop(2, 2);
    Bag bag = RPGMIDlet.instance.bag;
    bag.addItem(bag.getItem(1), 3);
    // locked, so not offered
    bag.addItem(bag.getItem(3), 1);
    Thread thread = run(page);
    press(GameCanvas.RIGHT_PRESSED, 350);
    press(0, 200);
    confirm();
    // Worked: selling one item 1 gives 10 / 2 = 5 gold.
    assertEquals(5, bag.gold);
    // the quantity stops at the 2 owned
    tap(GameCanvas.RIGHT_PRESSED, 1500);
    // The two remaining items add 2 × 5 = 10 more, so the gold ends at 15.
    confirm();
    // the emptied list shows the empty text until a key is down
    press(GameCanvas.FIRE_PRESSED, 700);
    // Releasing with no wait: join() below is what waits for the shop to close.
    press(0, 0);
    thread.join(3000);
    assertFalse(thread.isAlive());
    assertEquals(15, bag.gold);
    assertNull(bag.findItemEntry(1));
    assertEquals(1, bag.findItemEntry(3)[1]);
  }

  @Test
  public void bagCapsAt99AndDropsEmptiedEntries() {
    Bag bag = new Bag();
    assertEquals(95, bag.addItem(bag.getItem(1), 95));
    // Only 4 of the 9 fit above 95, since the cap is 99. The next add fits 0.
    assertEquals(4, bag.addItem(bag.getItem(1), 9));
    assertEquals(0, bag.addItem(bag.getItem(1), 1));
    assertEquals(99, bag.findItemEntry(1)[1]);
    // Asking for 100 removes only the 99 held, and the emptied entry is dropped.
    assertEquals(99, bag.removeItem(1, 100));
    assertNull(bag.findItemEntry(1));
    assertEquals(0, bag.removeItem(1, 1));
    assertEquals(5, bag.addGoods(bag.getGoods(12), 5));
    assertEquals(2, bag.removeGoods(12, 2));
    assertEquals(3, bag.findGoodsEntry(12)[1]);
    // Goods and items are kept in separate lists, so goods 12 is not found among the items.
    assertNull(bag.findItemEntry(12));
  }

  @Test
  public void membersSelectAtMostThreeAndConditionsTestThem() throws Exception {
    Emulator.start();
    ItemRegistry registry = RPGMIDlet.instance.items;
    registry.items.addElement(new ShopItem(4, "Extra", 1, 10, 1));
    MapWriter w = new MapWriter("Party", 6, 6, 1, 1, new int[0], new int[0], "");
    w.event(0, 3, 3, "").page(1, -1, -1, null, 0);
    int[] picks = {1, 1, 2, 3, 4, -2};
    for (int i = 0; i < picks.length; i++) {
      // A positive pick adds that member with the flag true, and -2 removes member 2. Worked: 1 is
      // added, the repeated 1 is ignored, 2 and 3 are added, 4 is refused at three, and 2 is then
      // removed, leaving 1 and 3.
      w.action(35, "", picks[i] > 0, Math.abs(picks[i]), 0, 0, 0, 0);
    }
    // command 17: flag 9 on, the then-branch of the conditions below
    w.action(17, "", true, 0, 9, 0, 0, 0).endEvent();
    EventPage page = page(Emulator.enter(71, w));
    Vector then = new Vector();
    // The last command is moved out of the page and kept as the then-branch, so running the page
    // only selects members.
    then.addElement(page.actions.lastElement());
    page.actions.removeElement(then.elementAt(0));
    page.executeActions(page.actions);
    assertEquals(2, registry.selected.size());
    assertTrue(ItemRegistry.contains(registry.selected, 1));
    assertTrue(ItemRegistry.contains(registry.selected, 3));

    ShopItem member = (ShopItem) registry.selected.elementAt(1);
    member.wins = 4;
    RPGMIDlet.instance.bag.gold = 50;
    // Condition type 1 on member 3 holds at 2 but not at 3.
    assertTrue(holds(page, then, new int[] {1, 3, 2}));
    assertFalse(holds(page, then, new int[] {1, 3, 3}));
    // With member 3's wins set to 4, condition type 2 holds at 4 and fails at 5.
    assertTrue(holds(page, then, new int[] {2, 3, 4}));
    assertFalse(holds(page, then, new int[] {2, 3, 5}));
    // member 2 was dropped
    assertFalse(holds(page, then, new int[] {1, 2, 1}));
    // Condition type 5 compares against the bag's 50 gold: 50 holds and 51 does not.
    assertTrue(holds(page, then, new int[] {5, 50}));
    assertFalse(holds(page, then, new int[] {5, 51}));
  }

  private static boolean holds(EventPage page, Vector then, int[] condition) {
    Vector conditions = new Vector();
    conditions.addElement(condition);
    GameData data = RPGMIDlet.instance.store;
    // Flag 9 is cleared first, so a true result can only come from the then-branch running.
    data.flagsUnlocked[9] = false;
    new ConditionCheck(conditions, then, null).evaluate(page);
    return data.flagsUnlocked[9];
  }
}
