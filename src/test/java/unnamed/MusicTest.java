/*
 * Checks the music and sound commands and the options screen. enterMusicMap() enters a map whose
 * music is town.mid and whose one event holds commands 5, 4, 12 and 13. slice() lets each command
 * run alone, so TileMap's static players can be checked after every step. options() drives
 * InfoMenuScreen.runLoop from the scripted Keys canvas on its own thread, then returns the screen
 * so private fields can be read. Settings and TileMap are static, so each test sees what earlier
 * steps left there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
  private static final int UP = GameCanvas.UP_PRESSED, DOWN = GameCanvas.DOWN_PRESSED;
  private static final int LEFT = GameCanvas.LEFT_PRESSED, RIGHT = GameCanvas.RIGHT_PRESSED;
  private static final int FIRE = GameCanvas.FIRE_PRESSED;

  // A map playing town.mid whose one event holds commands 5, 4, 12 and 13 on a page that only
  // runs when called.
  private static GameEngine enterMusicMap() throws Exception {
    Emulator.start();
    // Both flags are turned on before entering, so the map's music starts at once.
    Settings.soundEnabled = Settings.musicEnabled = true;
    MapWriter w = new MapWriter("Music", 3, 3, 0, 0, new int[0], new int[0], "town.mid");
    w.event(0, 2, 2, "").page(1, -1, -1, null, 0);
    w.action(5, "", false, 0, 0, 0, 0, 0).action(4, "field.mid", false, 0, 0, 0, 0, 0);
    // Command 12 plays town.mid as a sound. Command 13 with 1 waits one second before stopping it.
    w.action(12, "town.mid", false, 1, 0, 0, 0, 0).action(13, "", false, 1, 0, 0, 0, 0);
    return Emulator.enter(81, w.endEvent());
  }

  private static Object field(Class type, Object owner, String name) throws Exception {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  @Test
  public void musicCommandsStartAndStopThePlayers() throws Exception {
    GameEngine engine = enterMusicMap();
    Player map = TileMap.bgmPlayer;
    assertEquals(Player.STARTED, map.getState());
    assertEquals("town.mid", TileMap.currentBgm);
    EventPage page = (EventPage) ((MapEvent) engine.tileMap.entities.elementAt(0)).pages.elementAt(0);
    Vector actions = page.actions;
    page.executeActions(slice(actions, 0));
    assertNull(TileMap.bgmPlayer);
    // The old player is kept in a local, so its state can still be checked after TileMap drops it.
    assertEquals(Player.CLOSED, map.getState());
    assertEquals("", TileMap.currentBgm);
    page.executeActions(slice(actions, 1));
    assertEquals(Player.STARTED, TileMap.bgmPlayer.getState());
    assertEquals("field.mid", TileMap.currentBgm);
    page.executeActions(slice(actions, 2));
    // sfxPlayer is a private static field, so it is read with a null owner.
    Player sound = (Player) field(TileMap.class, null, "sfxPlayer");
    assertEquals(Player.STARTED, sound.getState());
    // command 13's number is seconds waited before the sound stops
    long start = System.currentTimeMillis();
    page.executeActions(slice(actions, 3));
    assertTrue(System.currentTimeMillis() - start >= 1000);
    assertEquals(Player.CLOSED, sound.getState());
    assertNull(field(TileMap.class, null, "sfxPlayer"));
  }

  private static Vector slice(Vector actions, int i) {
    Vector one = new Vector();
    // A one-element Vector makes executeActions run only the chosen command.
    one.addElement(actions.elementAt(i));
    return one;
  }

  /**
   * Taps each scripted key as a player does: released for four passes, then held for six, longer
   * than the screen's four-pass wait between keys. Then back, tapped until the screen closes.
   */
  static final class Keys extends GameCanvas {
    private final int[] script;
    private int calls;

    Keys(int[] script) {
      super(false);
      this.script = script;
    }

    public int getKeyStates() {
      // Worked: calls 0-3 return 0 and calls 4-9 return script[0]. Calls 10-13 return 0 again and
      // 14-19 return script[1]. Past the script, each held phase returns -7.
      int i = this.calls / 10;
      if (this.calls++ % 10 < 4) {
        return 0;
      }
      return i < this.script.length ? this.script[i] : -7;
    }
  }

  // runLoop runs on its own thread, so that a screen that never exits fails the test.
  private static InfoMenuScreen options(int[] keys) throws Exception {
    Keys canvas = new Keys(keys);
    final InfoMenuScreen screen = new InfoMenuScreen(canvas, GameEngine.instance.graphics);
    // A 1 ms sleep keeps the scripted passes fast.
    screen.sleepMs = 1;
    Thread loop = new Thread() {
      public void run() {
        screen.runLoop();
      }
    };
    loop.start();
    loop.join(10000);
    // If the screen never exits, the thread is still alive after 10 s and this fails.
    assertFalse(loop.isAlive());
    return screen;
  }

  private static int value(InfoMenuScreen screen, String name) throws Exception {
    return ((Integer) field(InfoMenuScreen.class, screen, name)).intValue();
  }

  @Test
  public void optionsScreenKeys() throws Exception {
    enterMusicMap();
    // One tap moves one row.
    assertEquals(1, value(options(new int[] {DOWN}), "selectedItem"));
    // Each step is one more than the last in its direction; the volume holds to 0..100.
    Settings.setVolume(null, 60);
    options(new int[] {DOWN, LEFT, LEFT, LEFT, RIGHT, RIGHT});
    // Worked: 60 falls by 1, 2 and 3 to 54, then rises by 1 and 2 to 57.
    assertEquals(57, Settings.getVolume());
    Settings.setVolume(null, 99);
    options(new int[] {DOWN, RIGHT, RIGHT});
    // From 99 the first step reaches 100, and the second step of 2 is held at 100.
    assertEquals(100, Settings.getVolume());
    Settings.setVolume(null, 2);
    options(new int[] {DOWN, LEFT, LEFT});
    assertEquals(0, Settings.getVolume());

    // The menu wraps; help (7 lines, 6 shown) scrolls from 0 to 1 and no further either way.
    InfoMenuScreen screen = options(new int[] {UP, DOWN, DOWN, DOWN, FIRE, UP, DOWN, DOWN, DOWN});
    assertEquals(2, value(screen, "selectedItem"));
    assertEquals(1, value(screen, "scrollOffset"));
    screen = options(new int[] {UP, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, UP, UP});
    assertEquals(3, value(screen, "selectedItem"));
    assertEquals(0, value(screen, "scrollOffset"));

    // Sound off pauses the map's music and drops new sounds; on starts the same player again.
    Player map = TileMap.bgmPlayer;
    options(new int[] {FIRE});
    assertFalse(Settings.soundEnabled || Settings.musicEnabled);
    // A paused player stays PREFETCHED, not CLOSED, which is why the same player can start again.
    assertEquals(Player.PREFETCHED, map.getState());
    TileMap.playSound("town.mid", 1);
    // With sound off, playSound creates no sfxPlayer.
    assertNull(field(TileMap.class, null, "sfxPlayer"));
    options(new int[] {FIRE});
    assertTrue(Settings.soundEnabled && Settings.musicEnabled);
    assertEquals(Player.STARTED, map.getState());
    assertEquals(map, TileMap.bgmPlayer);

    // Back to the title stops the music and ends the game in play.
    options(new int[] {UP, UP, FIRE});
    assertNull(TileMap.bgmPlayer);
    assertTrue(GameEngine.instance.titleRequested);
  }
}
