package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Every command that opcode -6 builds with a type other than 0, 1 and 14; its spacing is that
 * type. One record serves all of them, in this order: text (UTF), flag (boolean), number, op,
 * source, minValue, maxValue (int each). EventPage reads the fields each type needs.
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
    spacing = type;
    this.text = stream.readUTF();
    this.flag = stream.readBoolean();
    this.number = stream.readInt();
    this.op = stream.readInt();
    this.source = stream.readInt();
    this.minValue = stream.readInt();
    this.maxValue = stream.readInt();
  }

  final void applyScreenEffect() {
  }

  final void applyTo(MapCharacter character) {
  }

  final void playEnding() {
  }

  final void showSprite() {
  }

  final void showOverlay() {
  }

  final void showTextLines() {
  }

  final void moveActorSprite() {
  }

  final void animateActorSprite() {
  }

  static void reset() {
  }

  // Shows text in the message window, with image as its portrait, until a key.
  static void showText(Image image, String text) {
    RectPainter.showText(image, text);
  }
}
