package unnamed;

import javax.microedition.media.Player;

/** Sound and music switches and the volume, 0 to 100. */
public final class Settings {
  static boolean soundEnabled = true;
  static boolean musicEnabled = true;
  private static int volume = 60;

  static int getVolume() {
    return volume;
  }

  static void setVolume(Player player, int value) {
  }

  static void toggleSound() {
  }
}
