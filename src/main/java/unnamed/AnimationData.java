/*
 * Holds one effect's sheet name, its placement in tiles and its per-frame timings, all set once by
 * the constructor.
 */
package unnamed;

/**
 * An effect played on the hero by a mini-game: a sheet of frameCount frames in one row, placed
 * cellX and cellY tiles left of and above the hero's tile, each frame shown for its duration in ms.
 */
public final class AnimationData {
  String fileName;
  int cellX;
  int cellY;
  int frameCount;
  /**
   * Stored as passed in, with one entry per frame.
   */
  int[] frameDurations;

  public AnimationData(String fileName, int cellX, int cellY, int frameCount, int[] frameDurations) {
    this.fileName = fileName;
    this.cellX = cellX;
    this.cellY = cellY;
    this.frameCount = frameCount;
    this.frameDurations = frameDurations;
  }
}
