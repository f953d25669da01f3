/*
 * Keeps the static sound and music flags and the volume, and applies them to TileMap's players.
 * setVolume clamps the value and pushes it to a player's VolumeControl when that control exists;
 * toggleSound keeps both flags equal and starts or stops playback to match.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound and music switches and the volume, 0 to 100. The options screen has one switch, so
 * toggleSound flips both together: off stops the sound effect and pauses the map music, on starts
 * the map music again (the paused player, or a new one for the map's music when the map was
 * entered while off). Music stopped by command 5 stays stopped, since fadeOutMusic clears
 * currentBgm.
 */
public final class Settings {
  static boolean soundEnabled = true;
  static boolean musicEnabled = true;
  private static int volume = 60;

  static int getVolume() {
    return volume;
  }

  // The options screen steps past both ends, so the value is held to 0..100 here.
  static void setVolume(Player player, int value) {
    // The value is clamped to 0..100: -20 is stored as 0 and 130 as 100. It is stored even when no
    // player is given.
    volume = value < 0 ? 0 : value > 100 ? 100 : value;
    if (player != null) {
      VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
      if (control != null) {
        control.setLevel(volume);
      }
    }
  }

  static void toggleSound() {
    soundEnabled = !soundEnabled;
    // Music always follows sound here, so after a toggle the two flags are always equal.
    musicEnabled = soundEnabled;
    if (soundEnabled) {
      // Resumes whatever TileMap.currentBgm names, so music that was stopped on purpose, with
      // currentBgm cleared, does not come back.
      TileMap.playMusic("/sound/", TileMap.currentBgm, -1);
    } else {
      TileMap.stopSound(0);
      TileMap.pauseMusic();
    }
  }
}
