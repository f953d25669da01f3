/*
 * Loads one image for a message portrait and draws it at an integer scale. width() and height()
 * report the scaled size, and draw builds the scaled copy on first use, pixel by pixel, then
 * caches it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A portrait for the message window. The plainest format: one PNG, folder + name (name with its
 * extension, as message images are named), drawn whole at scale times its size.
 */
public final class SpriteSheet {
  int scale = 1;
  private Image image;
  // the image enlarged to scale, made at the first draw since scale is set after load
  private Image scaledImage;

  static SpriteSheet load(String name, String folder) {
    SpriteSheet sheet = new SpriteSheet();
    sheet.image = GameEngine.instance.loadImage(folder + name);
    return sheet;
  }

  /**
   * The size is scaled from the source image, so it is right even before the scaled copy exists.
   */
  int width() {
    return this.image.getWidth() * this.scale;
  }

  int height() {
    return this.image.getHeight() * this.scale;
  }

  void draw(Graphics g, int x, int y) {
    Image shown = this.image;
    if (this.scale != 1) {
      // The scaled copy is built only once; later draws reuse the cached image.
      if (this.scaledImage == null) {
        int w = this.image.getWidth();
        int h = this.image.getHeight();
        int[] source = new int[w * h];
        this.image.getRGB(source, 0, w, 0, 0, w, h);
        int[] pixels = new int[w * h * this.scale * this.scale];
        for (int i = 0; i < pixels.length; i++) {
          // Each target pixel maps back by integer division: with w 2 and scale 2 the row is 4 px
          // wide, so i 5 reads source 0 and i 6 reads source 1.
          pixels[i] = source[i / (w * this.scale) / this.scale * w + i % (w * this.scale) / this.scale];
        }
        // The true flag keeps the alpha channel, so transparent pixels stay transparent after
        // scaling.
        this.scaledImage = Image.createRGBImage(pixels, w * this.scale, h * this.scale, true);
      }
      shown = this.scaledImage;
    }
    g.drawImage(shown, x, y, 0);
  }
}
