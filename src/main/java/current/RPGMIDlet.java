/*
 * Boots the game on the platform's first startApp call and then hands control to the engine's own
 * thread. The MIDlet holds the shared data that other classes reach through its static instance.
 */
package current;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameData;
import unnamed.GameEngine;

/**
 * The start: makes the game's data and the engine, shows the engine's canvas and starts its loop,
 * which opens on the title.
 */
public class RPGMIDlet extends MIDlet {
  public static RPGMIDlet instance;
  public Bag bag;
  public ItemRegistry items;
  public GameData store;
  private GameEngine engine;

  protected void startApp() {
    // startApp runs again after a pause; the game is made only once.
    if (this.engine == null) {
      // Other classes reach bag, items and store through instance, so it is set before the engine
      // thread that reads them starts.
      instance = this;
      this.store = new GameData();
      this.bag = new Bag();
      this.items = new ItemRegistry();
      this.engine = new GameEngine();
      Display.getDisplay(this).setCurrent(this.engine);
      new Thread(this.engine).start();
    }
  }

  protected void pauseApp() {
  }

  /**
   * GameEngine.run calls this once its loop has ended; the platform may also call it.
   */
  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
