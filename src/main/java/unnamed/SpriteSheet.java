package unnamed;

/** A portrait for the message window. */
public final class SpriteSheet {
  int scale = 1;

  static SpriteSheet load(String name, String folder) {
    return new SpriteSheet();
  }

  int width() {
    return 0;
  }

  int height() {
    return 0;
  }
}
