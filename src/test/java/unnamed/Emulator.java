/*
 * Shared static harness for the tests. start boots MicroEmulator once with no window and builds
 * the midlet and engine; every later call only resets game data and engine flags. install drops
 * resources into the test classpath root, and enter installs a map and loads it. hold writes key
 * bits by reflection into the engine's GameCanvas fields. tapping keeps one background player
 * thread at a time, replacing it on each call.
 */
package unnamed;

import current.Bag;
import current.ItemRegistry;
import current.RPGMIDlet;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test setup: MicroEmulator's default device without a window (so lcdui runs in the test runner),
 * the game's data and engine as RPGMIDlet.startApp makes them, but no loop thread, and keys set
 * straight into the canvas's key state.
 */
final class Emulator {
  /**
   * Set once the emulator, midlet and engine exist; later calls skip straight to the reset.
   */
  private static boolean ready;
  private static Thread player;

  static synchronized GameEngine start() throws Exception {
    if (!ready) {
      Headless headless = new Headless();
      // Headless keeps its Common emulator private, so reflection reaches it to call initParams
      // with the record store kept in memory.
      Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      List args = new ArrayList();
      args.add("--rms");
      args.add("memory");
      ((Common) field.get(headless)).initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      RPGMIDlet.instance = new RPGMIDlet();
      // The new engine is reached afterwards only through GameEngine.instance.
      new GameEngine();
      ready = true;
    }
    RPGMIDlet midlet = RPGMIDlet.instance;
    // A fresh store, bag and item registry per call means each test starts with switches,
    // variables, gold and party cleared. hudVisible is not reset here.
    midlet.store = new GameData();
    midlet.bag = new Bag();
    midlet.items = new ItemRegistry();
    GameEngine engine = GameEngine.instance;
    engine.gameState = midlet.store;
    engine.hero = null;
    engine.titleRequested = false;
    engine.skip = false;
    engine.lockInput = false;
    EventPage.stopped = false;
    // Stops any player left from an earlier test and lets all keys go.
    tapping(0);
    return engine;
  }

  /** Writes a resource such as "/text/map7" where the game's class loader finds it. */
  static void install(String name, byte[] data) throws Exception {
    // Resolves the classpath root directory and drops the leading slash, so "/text/map7" becomes
    // root/text/map7.
    File file = new File(new File(Emulator.class.getResource("/").toURI()), name.substring(1));
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    out.write(data);
    out.close();
  }

  /** Builds map id from the writer and enters it as a new game would: the hero at its start. */
  static GameEngine enter(int id, MapWriter map) throws Exception {
    // The file is overwritten each time, so a test can enter the same id again with a different
    // map.
    install("/text/map" + id, map.bytes());
    GameEngine engine = GameEngine.instance;
    engine.enterMap(id);
    return engine;
  }

  /** Keys held down until the next call (GameCanvas bits such as GameCanvas.FIRE_PRESSED). */
  static void hold(int keys) throws Exception {
    set("actualKeyState", keys);
    set("latchedKeyState", keys);
  }

  /**
   * A player in the background who taps keys (down 100 ms, up 100 ms) until the next call;
   * tapping(0) only lets go. Each screen waits for a press to be let go before it reads keys.
   */
  static synchronized void tapping(final int keys) throws Exception {
    // interrupt breaks the player's sleep, and the catch ends its run; join waits for that, so two
    // players never write keys at once.
    if (player != null) {
      player.interrupt();
      player.join();
    }
    // Letting go first makes the new player's first hold read as a fresh press.
    hold(0);
    player = new Thread() {
      public void run() {
        try {
          // keys is fixed per thread, so with 0 the loop never runs and the thread ends at once.
          while (keys != 0) {
            hold(keys);
            Thread.sleep(100);
            hold(0);
            Thread.sleep(100);
          }
        } catch (Exception e) {
        }
      }
    };
    // Daemon, so a player still tapping when the tests finish does not keep the JVM alive.
    player.setDaemon(true);
    player.start();
  }

  private static void set(String name, int keys) throws Exception {
    Field field = GameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    // The engine is the GameCanvas instance, so its private key-state fields take the new bits.
    field.set(GameEngine.instance, new Integer(keys));
  }
}
