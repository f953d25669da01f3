/*
 * Runs the picture, text, shake and ending commands by writing to GameEngine's shared fields
 * (sprite, overlay, actorSprite, the text fields, shake) and then repainting. renderFrame draws
 * what was written on every later frame, until reset clears it. The constructor reads all seven
 * fields whatever the type, so every record has the same length. The move, animation and ending
 * methods block the calling thread, repainting and sleeping between steps.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every command that opcode -6 builds with a type other than 0, 1 and 14; its commandType is that
 * type. One record serves all of them, in this order: text (UTF), flag (boolean), number, op,
 * source, minValue, maxValue (int each). EventPage reads the fields each type needs; the methods
 * here read these (x and y are from the game area's top-left, as command 18 places the actor):
 * 15 applyScreenEffect: number the ShakeEffect mode, op the ms it lasts (it then runs on to rest).
 * 19 applyTo: text the sheet under /images/ ("" for none), number the frame and facing (0, 3, 6,
 * 9), as a page's image and frame byte.
 * 23 playEnding (number 1): /images/system/endimage.png rises into the game area, stays until a
 * new key, then the map is redrawn.
 * 24 showSprite, 25 showOverlay: text the image under /images/, number, op its x, y. The overlay
 * is a second picture, drawn over the first and under the actor.
 * 26 showTextLines: text the lines, split at '\n'; number the y of the first.
 * 27 moveActorSprite: number, op where the actor goes (as 18 places it), source the 33 ms frames
 * the move takes.
 * 28 animateActorSprite: text a strip under /images/ (the actor's image, say) of number frames side
 * by side, op the ms each is shown, source the rounds played; the actor keeps its centre and stays
 * on the last frame.
 * The pictures draw over the map in screen places (they do not scroll with it) and stay until
 * dropped; the shows and moves wait until they are drawn.
 */
public final class ActionCommand extends BaseScreen {
  String text;
  boolean flag;
  int number;
  int op;
  int source;
  int minValue;
  int maxValue;

  public ActionCommand(DataInputStream stream, byte type) throws IOException {
    commandType = type;
    this.text = stream.readUTF();
    this.flag = stream.readBoolean();
    this.number = stream.readInt();
    this.op = stream.readInt();
    this.source = stream.readInt();
    this.minValue = stream.readInt();
    this.maxValue = stream.readInt();
  }

  /**
   * Example: op 1500 keeps the shake going until 1.5 s from now; after that, renderFrame keeps
   * drawing it until the effect reports rest.
   */
  final void applyScreenEffect() {
    GameEngine.instance.shake = new ShakeEffect((byte) this.number);
    GameEngine.instance.shakeEnd = System.currentTimeMillis() + this.op;
  }

  // As a page's settings do: the sheet, then the frame byte as both frame and facing.
  final void applyTo(MapCharacter character) {
    character.imageName = this.text;
    // The sheet is cut into 3 columns by 4 rows, the same grid as the blank image that GameEngine
    // makes.
    character.loadImage(this.text, 3, 4);
    character.setFrame(this.number);
    character.setDirection(this.number);
  }

  final void playEnding() {
    GameEngine game = GameEngine.instance;
    Image image = game.loadImage("/images/system/endimage.png");
    // y runs 200, 196, ..., 0, so the image rises in 51 steps 50 ms apart, about 2.5 s, and ends
    // flush with the game area's top.
    for (int y = Display2.screenHeight; y >= 0; y -= 4) {
      Display2.clearGraphics(game.graphics, 0);
      game.graphics.drawImage(image, Display2.offsetX, Display2.offsetY + y, Graphics.TOP | Graphics.LEFT);
      Display2.paintOverlay(game.graphics);
      game.canvas.flushGraphics();
      Display2.sleep(50);
    }
    // Waiting for release first stops a key held from before the ending from closing it at once;
    // after that, any key state ends the wait.
    Display2.waitForKeyRelease(game.canvas);
    while (game.canvas.getKeyStates() == 0) {
      Display2.sleep(50);
    }
    // Redraws the map scene over the ending image.
    Display2.repaintCanvas(game.canvas);
  }

  final void showSprite() {
    GameEngine.instance.sprite = picture();
    Display2.repaintCanvas(GameEngine.instance.canvas);
  }

  final void showOverlay() {
    GameEngine.instance.overlay = picture();
    Display2.repaintCanvas(GameEngine.instance.canvas);
  }

  /**
   * number and op are offsets from the game area's corner; the image comes through loadImage's
   * per-map cache.
   */
  private Sprite picture() {
    Sprite sprite = new Sprite(GameEngine.instance.loadImage("/images/" + this.text));
    sprite.setPosition(Display2.offsetX + this.number, Display2.offsetY + this.op);
    return sprite;
  }

  final void showTextLines() {
    GameEngine game = GameEngine.instance;
    Vector lines = new Vector();
    // Example: "a\nb" gives "a" then "b". Because the loop runs while from is at most the length,
    // a trailing '\n' adds an empty last line, and empty text gives one empty line.
    for (int from = 0, to; from <= this.text.length(); from = to + 1) {
      to = this.text.indexOf('\n', from);
      if (to < 0) {
        to = this.text.length();
      }
      lines.addElement(this.text.substring(from, to));
    }
    game.textLines = new String[lines.size()];
    lines.copyInto(game.textLines);
    game.textPos = Display2.offsetY + this.number;
    // A half-dark band behind the lines keeps them readable over any map.
    int[] band = new int[Display2.screenWidth * game.textLines.length * Display2.lineHeight];
    BaseScreen.fill(band, 0x80000000);
    // Example: two lines make a 176 x 32 band of 5632 pixels; the true flag keeps the alpha of
    // each pixel.
    game.textLayer = new Sprite(Image.createRGBImage(band, Display2.screenWidth, game.textLines.length * Display2.lineHeight, true));
    game.textLayer.setPosition(Display2.offsetX, game.textPos);
    // renderFrame draws the lines only while textShown is set and textLines is not null.
    game.textShown = true;
    Display2.repaintCanvas(game.canvas);
  }

  /**
   * Example: moving from x 0 to 100 with source 4, the actor stands at 25, 50, 75 and 100, one
   * step per 33 ms. With source 0 the loop never runs, so there is no division, and the actor
   * jumps straight to the end.
   */
  final void moveActorSprite() {
    GameEngine game = GameEngine.instance;
    Sprite actor = game.actorSprite;
    int x = actor.getX();
    int y = actor.getY();
    int toX = Display2.offsetX + this.number;
    int toY = Display2.offsetY + this.op;
    for (int i = 1; i <= this.source; i++) {
      actor.setPosition(x + (toX - x) * i / this.source, y + (toY - y) * i / this.source);
      Display2.repaintCanvas(game.canvas);
      Display2.sleep(33);
    }
    // This last placement lands exactly on the target, whatever rounding the integer steps did.
    actor.setPosition(toX, toY);
    Display2.repaintCanvas(game.canvas);
  }

  final void animateActorSprite() {
    GameEngine game = GameEngine.instance;
    Sprite actor = game.actorSprite;
    Image strip = game.loadImage("/images/" + this.text);
    // The old reference pixel is read before the image changes. After the new frame size and a
    // centred reference pixel are set, the actor is put back at the same centre.
    int x = actor.getRefPixelX();
    int y = actor.getRefPixelY();
    // Example: a 96 px wide strip with number 3 is cut into 32 px frames.
    actor.setImage(strip, strip.getWidth() / this.number, strip.getHeight());
    actor.defineReferencePixel(actor.getWidth() / 2, actor.getHeight() / 2);
    actor.setRefPixelPosition(x, y);
    // Blocks for number x op x source ms in all, and leaves the last frame showing.
    for (int round = 0; round < this.source; round++) {
      for (int frame = 0; frame < this.number; frame++) {
        actor.setFrame(frame);
        Display2.repaintCanvas(game.canvas);
        Display2.sleep(this.op);
      }
    }
  }

  /**
   * Drops every picture and the text; newGame calls this, and clears the shake itself.
   */
  static void reset() {
    GameEngine game = GameEngine.instance;
    game.sprite = null;
    game.overlay = null;
    game.actorSprite = null;
    game.textLines = null;
    game.textLayer = null;
    game.textPos = 0;
    game.textShown = false;
  }

  // Shows text in the message window, with image as its portrait, until a key.
  static void showText(Image image, String text) {
    RectPainter.showText(image, text);
  }
}
