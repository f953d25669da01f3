/*
 * Holds the fixed text that the title, shop, options, ending and game-over screens draw. Each
 * method returns its literal directly, and nothing is shared between calls.
 */
package unnamed;

/**
 * Every fixed text the screens ask for. Methods that hand out char arrays build a new one per
 * call, since TradeScreen writes the owned count into its copy.
 */
public final class TextTable {
  static String yesLabel() {
    return "Yes";
  }

  static String noLabel() {
    return "No";
  }

  static String cancelLabel() {
    return "Cancel";
  }

  static String emptyMessage() {
    return "Nothing to sell.";
  }

  // The two cells from the '/' on take the owned count, so one cell must follow it.
  static char[] amountChars() {
    // The '/' sits at index 7 of this 9-char array, so the owned count goes into indices 7 and 8,
    // and index 8 is the last cell.
    return "Owned: / ".toCharArray();
  }

  static char[] soldOutChars() {
    return "None owned.".toCharArray();
  }

  static char[] failSellChars() {
    return "Not all of them fit in the bag.".toCharArray();
  }

  static char[] failBuyChars() {
    return "Not enough gold.".toCharArray();
  }

  static String sellTitle() {
    return "Sell?";
  }

  static String buyTitle() {
    return "Buy?";
  }

  // Digits 0 to 9, then the blank that clears a cell.
  static char[] digitChars() {
    // Index i holds the digit i, so a digit value can be used as its own index; index 10 is the
    // blank.
    return "0123456789 ".toCharArray();
  }

  static String[] scrollLines() {
    // The empty strings are blank rows that split the ten scroll lines into groups.
    return new String[] {"Thank you", "for playing.", "", "Story", "Maps", "Music", "Pictures", "", "The end", ""};
  }

  static String promptText() {
    return "The journey is over.";
  }

  static String[] optionLines() {
    return new String[] {"Would you like", "to travel on?"};
  }

  static String titleLine1() {
    return "Yes";
  }

  static String titleLine2() {
    return "No";
  }

  static String confirmText() {
    return "THE END";
  }

  static String[] titleItems() {
    // Order matters: TitleMenu.show returns true only for index 0, so "New game" must stay first.
    return new String[] {"New game", "Quit"};
  }

  static String gameOverText() {
    return "GAME OVER";
  }

  static String[] getMenuItems() {
    return new String[] {"Sound", "Volume", "Help", "About", "Credits", "Title", "Quit"};
  }

  static String[] getHelpLines() {
    return new String[] {"Arrow keys: walk", "Fire: talk, check", "and confirm", "Soft key: options", "Left/right: volume", "Up/down: scroll", "Back: close page"};
  }

  static String[] getAboutLines() {
    return new String[] {"A role-playing", "game engine", "for MIDP 2.0", "phones.", "Maps and scripts", "load from the", "resources."};
  }

  static String[] getCreditLines() {
    return new String[] {"Engine", "Maps", "Music", "Pictures"};
  }

  // A sample line that the options screen measures with the current font.
  static String getMeasureText() {
    return "Volume";
  }
}
