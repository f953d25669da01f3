/*
 * Base for menu screens, holding fixed screen coordinates, colours, sizes and timing, with every
 * position shifted by the display offset. Instance field initializers run in declaration order
 * before the constructor body. originX and originY are therefore set before the arrays that add
 * them, and the five layouts built in the constructor see them too. Display2.offsetX and offsetY
 * are read once per object, so a later change to them does not move an existing layout.
 */
package unnamed;

import java.util.Random;

public class MenuLayout
{
  /**
   * Pause in milliseconds between passes of a screen loop, giving about 30 passes a second.
   */
  long sleepMs = 33L;

  /**
   * Seeded from the clock, so each object gives a different sequence.
   */
  Random random = new Random(System.currentTimeMillis());

  int tile_size = 64;
  int originX = Display2.offsetX;
  int originY = Display2.offsetY;
  int[] titleCoords = { 37 + originX, 78 + originY, 69 + originX, 87 + originY };

  int[] subtitleCoords = { 73 + originX, 75 + originY, 96 + originX, 77 + originY };

  int lineOffset = -6;
  int columnWidth = 52;
  /**
   * Twelve x and y pairs, each already shifted by the origin.
   */
  int[] statusCoords = { 6 + originX, 23 + originY, 56 + originX, 23 + originY, 56 + originX, 27 + originY, 85 + originX, 42 + originY, 121 + originX, 42 + originY, 57 + originX, 50 + originY, 85 + originX, 55 + originY, 121 + originX, 55 + originY, 57 + originX, 63 + originY, 155 + originX, 36 + originY, 170 + originX, 50 + originY, 170 + originX, 62 + originY };

  // the first entry is the gap between digits of a drawn number
  int[] digitSpacings = { -1, 0, 1 };

  // the last pair is the right edge and top of the gold amount
  int[] goldCoords = { 115 + originX, 178 + originY, 166 + originX, 181 + originY };

  int[] tabCoords = { 42 + originX, 72 + originY, 106 + originX, 72 + originY };

  int[][] tabMarkCoords = { { 44 + originX, 72 + originY, 52 + originX, 72 + originY }, { 108 + originX, 72 + originY, 116 + originX, 72 + originY } };

  int[] listCoords = { 9 + originX, 83 + originY, 25 + originX, 81 + originY, 80 + originX, 73 + originY, 80 + originX, 71 + originY, 80 + originX, 184 + originY, 80 + originX, 186 + originY };

  int listWidth = 82;

  int listRowHeight = 18;
  int[] detailCoords = { 7 + originX, 75 + originY, 55 + originX, 78 + originY, 55 + originX, 91 + originY, 55 + originX, 104 + originY, 55 + originX, 117 + originY, 55 + originX, 130 + originY, 55 + originX, 143 + originY, 55 + originX, 156 + originY, 55 + originX, 169 + originY, 69 + originX, 75 + originY, 121 + originX, 75 + originY, 116 + originX, 78 + originY, 168 + originX, 78 + originY };

  int[] iconCoords = { 10 + originX, 70 + originY, 11 + originX, 73 + originY, 26 + originX, 72 + originY, 1 + originX, 74 + originY, 6 + originX, 182 + originY, 157 + originX, 167 + originY, 159 + originX, 87 + originY, 159 + originX, 167 + originY };

  int panelWidth = 75;
  int panelRowHeight = 18;
  int panelRows = 5;
  /**
   * Two groups, each made of an x, a y and the fixed value 18.
   */
  int[] pageArrowCoords = { 70 + originX, 91 + originY, 18, 86 + originX, 90 + originY, 18 };

  int messageX = 4 + originX;
  int messageY = 22 + originY;

  int promptX = 42 + originX;
  int promptY = 27 + originY;
  int scrollStart = 0;
  int scrollStep = 4;
  int scrollRowHeight = 16;
  int barWidth = 53;
  int barHeight = 30;
  int barX = 10 + originX;
  int barY = 4 + originY;
  int dialogX = 60 + originX;
  int dialogY = 94 + originY;
  int hintX = 4 + originX;
  int hintY = 85 + originY;

  int[] hintCoords = { 4 + originX, 82 + originY, 21 + originX, 85 + originY, 35 + originX, 84 + originY };

  /**
   * Vertical step between menu rows, used for the cursor, the highlight bar and each text line.
   */
  int rowHeight = 18;
  int footerX = 6 + originX;
  int footerY = 175 + originY;
  int pageMode = 2;

  int maxPages = 5;
  int highlightColor = -2007556337; // ARGB fill behind the selected menu row
  String[] menuItems;
  String[] helpLines;
  String[] aboutLines;
  String[] creditLines;
  int[] menuLayout;
  int[] altMenuLayout;
  int[] statusLayout;
  int[] altStatusLayout;
  int[] scrollLayout;

  public MenuLayout()
  {
    // Eleven x and y pairs. In InfoMenuScreen, 0-1 place the menu text, 2-3 the ON/OFF label, 6-7
    // the top of the cursor and highlight bar, 10-11 help, 12-13 about, 14-15 credits, 16-17 and
    // 18-19 the scroll arrows, and 20-21 the volume box.
    this.menuLayout = new int[] { 41 + this.originX, 51 + this.originY, 115 + this.originX, 51 + this.originY, 100 + this.originX, 54 + this.originY, 4 + this.originX, 52 + this.originY, 4 + this.originX, 40 + this.originY, 24 + this.originX, 60 + this.originY, 88 + this.originX, 60 + this.originY, 88 + this.originX, 20 + this.originY, 83 + this.originX, 46 + this.originY, 83 + this.originX, 176 + this.originY, 121 + this.originX, 76 + this.originY };

    // Same eleven-pair shape as menuLayout, with different values.
    this.altMenuLayout = new int[] { 30 + this.originX, 40 + this.originY, 104 + this.originX, 40 + this.originY, 4 + this.originX, 42 + this.originY, 4 + this.originX, 41 + this.originY, 4 + this.originX, 40 + this.originY, 24 + this.originX, 48 + this.originY, 88 + this.originX, 48 + this.originY, 88 + this.originX, 50 + this.originY, 83 + this.originX, 35 + this.originY, 83 + this.originX, 155 + this.originY, 104 + this.originX, 65 + this.originY };

    // Five x and y pairs each; the two layouts differ only in the second and third x.
    this.statusLayout = new int[] { 4 + this.originX, 35 + this.originY, 26 + this.originX, 38 + this.originY, 41 + this.originX, 37 + this.originY, 160 + this.originX, 38 + this.originY, 6 + this.originX, 36 + this.originY };
    this.altStatusLayout = new int[] { 4 + this.originX, 35 + this.originY, 28 + this.originX, 38 + this.originY, 43 + this.originX, 37 + this.originY, 160 + this.originX, 38 + this.originY, 6 + this.originX, 36 + this.originY };
    // Two points with the same x, 63 pixels apart vertically.
    this.scrollLayout = new int[] { 115 + this.originX, 85 + this.originY, 115 + this.originX, 148 + this.originY };
  }
}
