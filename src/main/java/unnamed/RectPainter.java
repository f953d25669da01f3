/*
 * Holds one message-window command as read from the stream, together with the layout values that
 * EventPage fills in before showing it. drawChars redraws the whole frame each call (map, panel,
 * portrait, name box, then the text range), so callers step from and to to reveal characters over
 * time. Because ranges may be changed while showing, restoreRanges rebuilds them from the copy
 * kept at load. showText and drawPanel are static helpers that build a window directly, and other
 * screens use them too.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Command 1, the message window, read by opcode -6 with type 1. EventPage case 1 lays it out and
 * pages through it; drawChars draws one frame of it over the map.
 *
 * Choices made here: the window spans the screen from baseY, height tall. Kinds 3 and 4 draw
 * alike. A second image is the portrait's other frame, shown in turn with the first every 250 ms
 * from frameStart. Name box mode 0 is a panel one skin frame tall at boxX, boxY; any other mode
 * writes the name straight on the portrait at imgX, imgYAdj. A '\n' that would begin a page is
 * left on the page before, so no page starts with a blank row.
 */
public final class RectPainter extends BaseScreen {
  byte kind;
  byte sourceType;
  String imageName;
  boolean scaled;
  boolean hasSecond;
  String secondImageName;
  String spriteName;
  boolean wrap;
  String rawText;
  int[][] ranges;
  // The ranges as read. EventPage's marker loop shifts ranges in place, so each showing starts it
  // from a fresh copy of these (restoreRanges).
  private int[][] readRanges;
  byte xAlign;
  byte yAlign;
  boolean bottomAligned;
  int height;
  boolean showBox;
  byte boxMode;
  String boxText;
  byte boxAlignX;
  byte boxAlignY;
  int lines;
  int charDelay;

  Image image;
  Image secondImage;
  SpriteSheet spriteSheet;
  String displayText;
  int baseY;
  int boxWidth;
  int boxX;
  int boxY;
  int rowY0;
  int rowY1;
  int rowY2;
  int charsPerLine;
  int visibleCols;
  int lastCol;
  int imgX;
  int imgY;
  int imgYAdj;
  long frameStart;
  long lastTick;

  private RectPainter() {
    commandType = 1;
  }

  // Field order: kind, sourceType (byte), imageName (UTF), scaled, hasSecond (boolean),
  // secondImageName, spriteName (UTF), wrap (boolean), rawText (UTF), the range count (int) and
  // per range its colour, start, end (int), xAlign, yAlign (byte), bottomAligned (boolean), height
  // (int), showBox (boolean), boxMode (byte), boxText (UTF), boxAlignX, boxAlignY (byte), lines,
  // charDelay (int).
  public RectPainter(DataInputStream stream) throws IOException {
    this();
    this.kind = stream.readByte();
    this.sourceType = stream.readByte();
    this.imageName = stream.readUTF();
    this.scaled = stream.readBoolean();
    this.hasSecond = stream.readBoolean();
    this.secondImageName = stream.readUTF();
    this.spriteName = stream.readUTF();
    this.wrap = stream.readBoolean();
    this.rawText = stream.readUTF();
    this.ranges = new int[stream.readInt()][3];
    for (int i = 0; i < this.ranges.length; i++) {
      for (int j = 0; j < 3; j++) {
        this.ranges[i][j] = stream.readInt();
      }
    }
    // This keeps the very arrays just read, not a copy; restoreRanges copies from it, so later
    // changes to ranges leave it as read.
    this.readRanges = this.ranges;
    this.xAlign = stream.readByte();
    this.yAlign = stream.readByte();
    this.bottomAligned = stream.readBoolean();
    this.height = stream.readInt();
    this.showBox = stream.readBoolean();
    this.boxMode = stream.readByte();
    this.boxText = stream.readUTF();
    this.boxAlignX = stream.readByte();
    this.boxAlignY = stream.readByte();
    this.lines = stream.readInt();
    this.charDelay = stream.readInt();
  }

  /**
   * Draws the map, the window, the portrait, the name box and the characters from (inclusive) to
   * to (exclusive), wrapped at cols and at '\n' and coloured by ranges. Returns true when the
   * character at to has no room left in the window's lines rows.
   */
  final boolean drawChars(String text, Graphics g, int xStart, int from, int to, int cols) {
    GameEngine engine = GameEngine.instance;
    Sprite skin = engine.screenLayer;
    engine.renderFrame();
    // The panel always starts at x 0 and spans the screen width, whatever xAlign says.
    drawPanel(0, this.baseY, Display2.screenWidth, this.height, skin);
    if (this.kind != 0) {
      if (this.spriteSheet != null) {
        this.spriteSheet.draw(g, this.imgX, this.imgY);
      } else if (this.image != null) {
        // Alternates every 250 ms: 600 ms after frameStart gives 600/250 = 2, even, so the first
        // image shows, while 300 ms gives 1, odd, so the second one shows.
        boolean second = this.secondImage != null && (System.currentTimeMillis() - this.frameStart) / 250 % 2 == 1;
        g.drawImage(second ? this.secondImage : this.image, this.imgX, this.imgY, 0);
      }
    }
    if (this.showBox) {
      int x = this.imgX;
      int y = this.imgYAdj;
      if (this.boxMode == 0) {
        // In mode 0 the name panel is exactly one skin frame tall, and the name is drawn one skin
        // frame width in from its left edge.
        drawPanel(this.boxX, this.boxY, this.boxWidth, skin.getHeight(), skin);
        x = this.boxX + skin.getWidth();
        y = this.boxY;
      }
      g.setColor(Display2.textColor);
      g.drawString(this.boxText, x, y, Graphics.TOP | Graphics.LEFT);
    }
    int row = 0;
    int col = 0;
    // The loop runs up to to inclusive, so the character at to is placed but not drawn; this is
    // how the overflow test for the next character works.
    for (int i = from; i <= to && i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n') {
        row++;
        col = 0;
        continue;
      }
      // Wrapping waits for the next visible character, so a '\n' right after a full row does not
      // leave a blank one.
      if (col == cols) {
        row++;
        col = 0;
      }
      if (row >= this.lines) {
        return true;
      }
      if (i < to) {
        g.setColor(colourAt(i));
        g.drawChar(c, xStart + col * Display2.charWidth, this.rowY0 + row * Display2.lineHeight, Graphics.TOP | Graphics.LEFT);
      }
      col++;
    }
    return false;
  }

  /**
   * The first range that holds the index gives the colour, with the start inclusive and the end
   * exclusive: a range of colour, 4, 7 colours characters 4, 5 and 6.
   */
  private int colourAt(int index) {
    for (int i = 0; i < this.ranges.length; i++) {
      if (index >= this.ranges[i][1] && index < this.ranges[i][2]) {
        return this.ranges[i][0];
      }
    }
    return Display2.textColor;
  }

  // Sleeps out the rest of a 33 ms frame begun at time.
  static void waitFrame(long time) {
    // A frame begun 20 ms ago sleeps 13 ms; one that already took 33 ms or more does not sleep at
    // all.
    long left = 33 - (System.currentTimeMillis() - time);
    if (left > 0) {
      Display2.sleep(left);
    }
  }

  /**
   * One page of text in a three-row window at the bottom, image (if any) at its left as in kind 1,
   * shown at once until a key; in skip mode it does not wait. Text past the page is not shown.
   */
  static void showText(Image image, String text) {
    GameEngine engine = GameEngine.instance;
    RectPainter window = new RectPainter();
    int imageWidth = image == null ? 0 : image.getWidth();
    // Columns that fit beside the image with 8 px to spare: a width of 240, an image 48 wide and 8
    // px characters give (240-48-8)/8 = 23.
    int cols = (Display2.screenWidth - imageWidth - 8) / Display2.charWidth;
    window.kind = (byte) (image == null ? 0 : 1);
    window.image = image;
    window.lines = 3;
    // With no ranges, colourAt always returns the default text colour.
    window.ranges = new int[0][];
    window.height = 3 * Display2.lineHeight + 10;
    window.baseY = Display2.screenHeight - window.height;
    window.rowY0 = window.baseY + 5;
    window.imgX = 4;
    window.imgY = window.baseY + 3;
    // The press that brought the text up (a talk, or the pick in case 36) must be let go before a
    // press can close it.
    if (!engine.skip) {
      Display2.waitForKeyRelease(engine.canvas);
    }
    // The text is centred in the space right of the image; in the example above the start is 48 +
    // (240-48-184)/2 = 52. Text past three rows stops drawing once drawChars returns true.
    window.drawChars(text, engine.graphics, imageWidth + (Display2.screenWidth - imageWidth - cols * Display2.charWidth) / 2, 0, text.length(), cols);
    engine.canvas.flushGraphics();
    while (!engine.skip && engine.canvas.getKeyStates() == 0) {
      Display2.sleep(33);
    }
    // Let go as a message does: the emulator reports the closing press at the next read too, and
    // the map would take it for a talk. An arrow still held walks the hero on.
    if (!engine.skip) {
      Display2.waitForKeyReleaseButArrows(engine.canvas);
    }
    Display2.repaintCanvas(engine.canvas);
  }

  final void restoreRanges() {
    // Copies each range row by row, so changing the new arrays never reaches readRanges.
    this.ranges = new int[this.readRanges.length][3];
    for (int i = 0; i < this.ranges.length; i++) {
      System.arraycopy(this.readRanges[i], 0, this.ranges[i], 0, 3);
    }
  }

  /** The one window drawing: the skin frame tiled over the rectangle, in a 1 px light border. */
  static void drawPanel(int x, int y, int width, int height, Sprite skin) {
    Graphics g = GameEngine.instance.graphics;
    // Saved because clipRect only narrows the clip; without restoring it, everything drawn later
    // would stay inside this rectangle.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.clipRect(x, y, width, height);
    // Tiles whole skin frames from the top-left corner; the clip cuts off the parts of the last
    // row and column that stick out.
    for (int ty = y; ty < y + height; ty += skin.getHeight()) {
      for (int tx = x; tx < x + width; tx += skin.getWidth()) {
        skin.setPosition(tx, ty);
        skin.paint(g);
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    g.setColor(0xD0D0D0);
    // drawRect covers width+1 by height+1 pixels, so the minus 1 keeps the border inside the
    // rectangle.
    g.drawRect(x, y, width - 1, height - 1);
  }
}
