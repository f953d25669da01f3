package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Command 1, the message window, read by opcode -6 with type 1. */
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

  public RectPainter(DataInputStream stream) throws IOException {
    spacing = 1;
  }

  final boolean drawChars(String text, Graphics g, int xStart, int from, int to, int cols) {
    return false;
  }

  static void waitFrame(long time) {
  }

  static void showText(Image image, String text) {
  }

  static void drawPanel(int x, int y, int width, int height, Sprite skin) {
  }
}
