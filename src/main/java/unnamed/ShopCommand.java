/*
 * A plain holder for the arguments of a shop command, set once in the constructor in the order
 * EventPage passes them on; it has no behaviour of its own.
 */
package unnamed;

import java.util.Vector;

/**
 * Command 3, built by opcode 3 from the list of opcodes -9, -16 and -17. EventPage case 3 hands
 * the fields to TradeScreen in its parameter order, so the stream's first int ("money") is the
 * trade mode (1 buy, 2 sell) and the second ("mode") the price multiplier; of the six texts the
 * first is unused, then the title, the owned-count text (with a '/'), the sold-out text, the
 * text when not all fit, and the text when the gold is short ("" keeps TextTable's).
 */
public final class ShopCommand extends BaseScreen {
  Vector items;
  String title;
  String buyLabel;
  String sellLabel;
  String yesText;
  String noText;
  String emptyText;
  /**
   * Despite its name, this holds the trade mode (1 buy, 2 sell), and mode holds the price
   * multiplier.
   */
  int money;
  int mode;

  public ShopCommand(Vector items, String title, String buyLabel, String sellLabel, String yesText, String noText, String emptyText, int money, int mode) {
    commandType = 3;
    this.items = items;
    this.title = title;
    this.buyLabel = buyLabel;
    this.sellLabel = sellLabel;
    this.yesText = yesText;
    this.noText = noText;
    this.emptyText = emptyText;
    this.money = money;
    this.mode = mode;
  }
}
