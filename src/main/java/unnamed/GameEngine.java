/*
 * Runs the whole game on its own thread. run loops through the title, newGame and play until quit
 * is called, and play calls frame about every 33 ms. Each frame moves the hero, takes map exits,
 * tries event pages, animates tiles, scrolls the camera and draws. enterMap builds a map while
 * reader holds its stream, reattaches the hero, rebuilds the layer order and runs the map's start
 * pages. Other classes reach the canvas, graphics and picture fields through the static instance,
 * and set titleRequested or reloadRequested to cut the loop short.
 */
package unnamed;

import current.Bag;
import current.ItemRegistry;
import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The canvas and the game's loop: the title, then a map whose events run each frame until the game
 * returns to the title. Maps are the resources /text/map<id>, read by TileMap.
 *
 * Animated tiles: columns 0 to 3 of an animTiles row are the tiles shown in turn (a 0 after the
 * first ends the cycle early), column 4 the frames each stays; the loop keeps the tile shown now
 * in column 5 and the frames counted in column 6.
 */
public final class GameEngine extends GameCanvas implements Runnable {
  public static GameEngine instance;
  /**
   * The same object as this, set in the constructor.
   */
  GameCanvas canvas;
  Graphics graphics;
  // the open map stream while a TileMap and its events are read from it
  DataInputStream reader;
  TileMap tileMap;
  MapCharacter hero;
  GameData gameState;
  private LayerManager layers = new LayerManager();
  // map to screen: a map pixel x is drawn at x + offsetX
  int offsetX;
  int offsetY;
  /**
   * Cleared at the start of each frame; when set during the page loop, it stops the remaining
   * events and that frame's drawing.
   */
  boolean reloadRequested;
  boolean skip;
  /**
   * While set, keys neither move the hero nor ready him to act.
   */
  boolean lockInput;
  /**
   * Gates the map name and gold drawn at the top of each frame.
   */
  boolean hudVisible = true;
  Image cursorImage;
  Sprite cursorLayer;
  // the window skin: one frame whose size is a window's border and tile
  Sprite screenLayer;
  // the wipe buffer: one translucent layer that BaseScreen blends over the frame
  int[] pixels = new int[Display2.screenWidth * Display2.screenHeight];
  int fillValue = 0x40000000;
  // pictures drawn over the map
  Sprite sprite;
  Sprite overlay;
  Sprite actorSprite;
  String[] textLines;
  Sprite textLayer;
  int textPos;
  boolean textShown;
  Vector sprites = new Vector();
  /**
   * Counts frames; frame increments it, and nothing in this class resets it.
   */
  int frameCounter;
  // Map-scoped pages; the scene change drops them with the rest of the old map.
  EventPage pageA;
  EventPage pageB;
  EventPage pageC;
  EventPage pageD;
  EventPage pageE;
  EventPage pageF;
  EventPage pageG;
  // the screen shake in force, drawn until shakeEnd and then until it is at rest
  ShakeEffect shake;
  long shakeEnd;
  /**
   * Ends play's loop; newGame clears it.
   */
  boolean titleRequested;
  private boolean running = true;
  /**
   * FIRE's state at the previous frame, so only a frame where FIRE goes from up to down readies
   * the hero.
   */
  private boolean fireHeld;
  /**
   * A soft key code waiting to be reported by getKeyStates, or 0 when there is none.
   */
  private int softKey;

  public GameEngine() {
    // false keeps key events delivered to keyPressed, which the soft key handling depends on.
    super(false);
    setFullScreenMode(true);
    instance = this;
    this.canvas = this;
    this.graphics = getGraphics();
    try {
      // Sprite needs an image even for a character without one: a clear 3 x 4 sheet of 1 px frames.
      MapCharacter.blankImage = Image.createRGBImage(new int[12], 3, 4, true);
      // A missing system image throws, so the images after it in this block stay unloaded; the
      // error is only printed.
      this.cursorImage = Image.createImage("/images/system/cursor.png");
      this.cursorLayer = new Sprite(Image.createImage("/images/system/title_cursor.png"));
      this.screenLayer = new Sprite(Image.createImage("/images/system/window.png"));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void run() {
    while (this.running) {
      TitleMenu title = new TitleMenu(this, this.graphics);
      // A false result from the title quits and leaves the loop without starting a game.
      if (!title.show(false)) {
        quit();
        break;
      }
      title.hide(false, true);
      // play returns once titleRequested is set; running then decides whether the title shows
      // again.
      newGame();
      play();
    }
    // The MIDlet ends only once this thread has drawn its last frame: the canvas of an ended
    // MIDlet takes no more, and flushGraphics would wait for it forever.
    RPGMIDlet.instance.destroyApp(true);
  }

  // A new game starts from fresh data; the first one uses what RPGMIDlet.startApp made.
  void newGame() {
    RPGMIDlet midlet = RPGMIDlet.instance;
    // gameState is null only before the first game, which keeps the data that startApp made.
    if (this.gameState != null) {
      midlet.store = new GameData();
      midlet.bag = new Bag();
      midlet.items = new ItemRegistry();
    }
    this.gameState = midlet.store;
    // Clears the stop that quit sets, so the new game's pages run.
    EventPage.stopped = false;
    this.titleRequested = false;
    this.skip = false;
    this.lockInput = false;
    this.hudVisible = true;
    this.hero = null;
    this.shake = null;
    ActionCommand.reset();
    // The press that picked the title's entry must not reach the start map's events.
    Display2.waitForKeyRelease(this);
    enterMap(GameData.defaultLevel);
  }

  /**
   * Builds map mapId from its stream and places the hero at its startX, startY, the way a new game
   * and the map's exits arrive; command 0 does its own move in EventPage.
   */
  void enterMap(int mapId) {
    TileMap.fadeOutMusic(false, 0);
    this.tileMap = null;
    // Emptying keys and values empties loadImage's cache, so the old map's images are dropped.
    this.gameState.keys.removeAllElements();
    this.gameState.values.removeAllElements();
    // reader holds the stream only while the TileMap is constructed, and is null otherwise.
    this.reader = openStream(mapId);
    TileMap map = new TileMap(mapId);
    this.reader = null;
    // Made while tileMap is null, so that loading its image blocks no tile of the new map.
    if (this.hero == null) {
      this.hero = new MapCharacter(map, this.gameState.characterImage);
      this.hero.setDefaultSpeed(this.gameState.moveSpeed);
    } else {
      this.hero.map = map;
      // A kept hero is handed to the new map with addObject, and his spawnIndex follows the map's
      // mode.
      this.hero.spawnIndex = map.mode;
      map.addObject(this.hero);
    }
    map.buffer = this.gameState.getRecord(mapId);
    // The hero is placed on the start tile, and the tile is marked as taken, before the map
    // becomes current.
    this.hero.setTilePosition((byte) map.startX, (byte) map.startY);
    this.hero.markBlocked(map.startX, map.startY);
    // tileMap is set before initLayers, playBgm and startScene, which all read the new map.
    this.tileMap = map;
    initLayers();
    map.playBgm();
    startScene();
  }

  DataInputStream openStream(int mapId) {
    return new DataInputStream(GameEngine.class.getResourceAsStream("/text/map" + mapId));
  }

  /**
   * Loads an image once per map: the cache is the GameData's keys and values, which a map change
   * clears. Returns null when the resource is missing.
   */
  Image loadImage(String path) {
    GameData data = this.gameState;
    // The cache is two parallel vectors: a path's index in keys is its image's index in values.
    int index = data == null ? -1 : data.keys.indexOf(path);
    if (index >= 0) {
      return (Image) data.values.elementAt(index);
    }
    Image image = null;
    try {
      image = Image.createImage(path);
    } catch (IOException e) {
      System.out.println("image not found: " + path);
    }
    // A missing image is not cached, so every later call tries the resource again and prints
    // again.
    if (data != null && image != null) {
      data.keys.addElement(path);
      data.values.addElement(image);
    }
    return image;
  }

  // Fresh presses of the soft keys are reported once, as their key codes, in place of the key
  // states, the way InfoMenuScreen and TradeScreen compare them.
  public int getKeyStates() {
    // Example: after the left soft key (-6) is pressed, the next call returns -6 once, and the
    // call after that returns the real key states.
    int code = this.softKey;
    if (code != 0) {
      this.softKey = 0;
      return code;
    }
    return super.getKeyStates();
  }

  protected void keyPressed(int keyCode) {
    // Only the codes -6 and -7 are kept; every other key is read through the key states.
    if (keyCode == -6 || keyCode == -7) {
      this.softKey = keyCode;
    }
  }

  private void play() {
    while (!this.titleRequested) {
      long start = System.currentTimeMillis();
      int keys = getKeyStates();
      // A soft key press opens the info menu instead of running a frame; the loop resumes when
      // runLoop returns.
      if (keys == -6 || keys == -7) {
        new InfoMenuScreen(this, this.graphics).runLoop();
        continue;
      }
      frame(keys);
      Display2.paintOverlay(this.graphics);
      flushGraphics();
      long spent = System.currentTimeMillis() - start;
      // Example: a frame that took 20 ms sleeps 13 ms, while one that took 40 ms still sleeps 1
      // ms, so a slow frame runs late rather than being skipped.
      Display2.sleep(spent < 33 ? 33 - spent : 1);
    }
  }

  /**
   * One pass of the loop: keys walk the hero one tile and fire (a fresh press) readies him to act;
   * on arriving at an exit of the map he goes to the map it names; then each event's pages are
   * tried from the last to the first, tiles animate, and the scene is drawn.
   */
  void frame(int keys) {
    this.reloadRequested = false;
    this.frameCounter++;
    MapCharacter hero = this.hero;
    // idle is taken before the step or update, so the exit check below knows whether a move was
    // under way when this frame began.
    boolean idle = hero.moveRemaining == 0;
    // Example: FIRE held for three frames readies the hero only in the first, because fireHeld is
    // set from then on.
    hero.inputReady = idle && !this.lockInput && (keys & FIRE_PRESSED) != 0 && !this.fireHeld;
    this.fireHeld = (keys & FIRE_PRESSED) != 0;
    // Only one direction is taken per frame, in the order up, down, left, right, and a step
    // replaces the update for that frame.
    if (idle && !this.lockInput && (keys & UP_PRESSED) != 0) {
      hero.stepUp();
    } else if (idle && !this.lockInput && (keys & DOWN_PRESSED) != 0) {
      hero.stepDown();
    } else if (idle && !this.lockInput && (keys & LEFT_PRESSED) != 0) {
      hero.stepLeft();
    } else if (idle && !this.lockInput && (keys & RIGHT_PRESSED) != 0) {
      hero.stepRight();
    } else {
      hero.update();
      // An exit is checked only on the frame a move finishes. When it is taken, enterMap has
      // already run the new map's start pages and drawn it, so the rest of this frame is skipped.
      if (!idle && hero.moveRemaining <= 0 && takeExit()) {
        return;
      }
    }
    Vector events = this.tileMap.entities;
    for (int i = 0; i < events.size() && !this.reloadRequested; i++) {
      Vector pages = ((MapEvent) events.elementAt(i)).pages;
      // The inner loop stops at the first page, counting from the last, whose tryTrigger returns
      // true, so a later page of an event takes precedence over earlier ones.
      for (int p = pages.size() - 1; p >= 0 && !((EventPage) pages.elementAt(p)).tryTrigger(true); p--);
    }
    // After a reload or a return to the title from a page, the rest is skipped, since the map
    // being drawn may no longer be current.
    if (this.reloadRequested || this.titleRequested) {
      return;
    }
    animate(this.tileMap.animTiles1, this.tileMap.groundLayer);
    animate(this.tileMap.animTiles2, this.tileMap.decorLayer);
    animate(this.tileMap.animTiles3, this.tileMap.overlayLayer);
    scrollCamera();
    renderFrame();
  }

  private boolean takeExit() {
    TileMap map = this.tileMap;
    for (int i = 0; map.triggerX != null && i < map.triggerX.length; i++) {
      if (map.triggerX[i] == this.hero.tileX && map.triggerY[i] == this.hero.tileY) {
        enterMap(map.triggerIds[i]);
        return true;
      }
    }
    return false;
  }

  private static void animate(short[][] rows, TiledLayer layer) {
    for (int i = 0; i < rows.length; i++) {
      short[] row = rows[i];
      // Example: a row {5, 6, 0, 0, 8, 0, 0} shows tile 5, then tile 6 after 8 frames. After 8
      // more the index reaches 2, finds 0 and goes back to tile 5. Row i drives the layer's
      // animated tile -(i + 1).
      if (++row[6] >= row[4]) {
        row[6] = 0;
        // % 4 wraps after column 3, so a row with four non-zero tiles cycles through all four.
        row[5] = (short) ((row[5] + 1) % 4);
        if (row[row[5]] == 0) {
          row[5] = 0;
        }
        layer.setAnimatedTile(-(i + 1), row[row[5]]);
      }
    }
  }

  // Keeps the hero in the middle of the view, stopped at the map's edges; a map smaller than the
  // screen sits in its middle.
  void scrollCamera() {
    // The view's left edge is subtracted from Display2.offsetX, so offsetX is where map pixel 0
    // lands on the canvas.
    this.offsetX = Display2.offsetX - view(this.hero.getX() + this.hero.getWidth() / 2, this.tileMap.pixelWidth, Display2.screenWidth);
    this.offsetY = Display2.offsetY - view(this.hero.getY() + this.hero.getHeight() / 2, this.tileMap.pixelHeight, Display2.screenHeight);
  }

  /**
   * Example for a 320 px map on a 176 px screen: centre 50 gives start -38, clamped to 0, and
   * centre 300 gives 212, clamped to 144. A 128 px map gives (128 - 176) / 2 = -24, which
   * scrollCamera turns into an offset of 24, centring the map.
   */
  private static int view(int centre, int size, int screen) {
    if (size <= screen) {
      return (size - screen) / 2;
    }
    int start = centre - screen / 2;
    return start < 0 ? 0 : start > size - screen ? size - screen : start;
  }

  /**
   * Orders the map's layers for drawing, top first: characters of spawn list 3, the overlay
   * tiles, list 2, the decor tiles, list 1, the ground tiles. Within a list the lower character is
   * drawn over the higher.
   */
  void initLayers() {
    // All layers are removed first, so each call rebuilds the order from scratch.
    for (int i = this.layers.getSize() - 1; i >= 0; i--) {
      this.layers.remove(this.layers.getLayerAt(i));
    }
    appendCharacters(this.tileMap.typeThreeObjects);
    this.layers.append(this.tileMap.overlayLayer);
    appendCharacters(this.tileMap.typeTwoObjects);
    this.layers.append(this.tileMap.decorLayer);
    appendCharacters(this.tileMap.typeOneObjects);
    this.layers.append(this.tileMap.groundLayer);
  }

  private void appendCharacters(Vector characters) {
    TileMap.sortByY(characters);
    // Appending from the end of the sorted list puts its last character on top, since LayerManager
    // draws earlier layers over later ones.
    for (int i = characters.size() - 1; i >= 0; i--) {
      MapCharacter character = (MapCharacter) characters.elementAt(i);
      // A hidden character (the page's hide flag) stays on the map but is not drawn.
      if (!character.hidden) {
        this.layers.append(character);
      }
    }
  }

  // Draws the first frame of a map just entered and runs its pages of trigger type 0 once; a page
  // that changes the scene ends the old map's turn, since the new map has run its own.
  void startScene() {
    scrollCamera();
    TileMap map = this.tileMap;
    Vector events = map.entities;
    // tileMap == map stops the loop once a fired page has entered another map.
    for (int i = 0; i < events.size() && this.tileMap == map; i++) {
      Vector pages = ((MapEvent) events.elementAt(i)).pages;
      for (int p = pages.size() - 1; p >= 0; p--) {
        EventPage page = (EventPage) pages.elementAt(p);
        // Unlike frame, which relies on tryTrigger(true) alone, here a page that passes
        // tryTrigger(false) is run by fire, and break leaves that event's earlier pages untried.
        if (page.tryTrigger(false)) {
          page.fire();
          break;
        }
      }
    }
    renderFrame();
  }

  /** Draws the map scene, the pictures over it and the HUD, without showing the frame. */
  void renderFrame() {
    Graphics g = this.graphics;
    Display2.clearGraphics(g, 0);
    // Before any map is entered, only the cleared game area is drawn.
    if (this.tileMap == null) {
      return;
    }
    if (this.shake != null) {
      this.shake.apply(g);
      // The shake ends only when its time is up and it also reports rest.
      if (System.currentTimeMillis() > this.shakeEnd && this.shake.isAtRest()) {
        this.shake = null;
      }
    }
    // Rebuilt every frame, so moves and hidden flags changed by pages show at once.
    initLayers();
    // Display2.offsetX - offsetX equals the view's start; for example, an offsetX of -144 opens
    // the window at map x 144.
    this.layers.setViewWindow(Display2.offsetX - this.offsetX, Display2.offsetY - this.offsetY, Display2.screenWidth, Display2.screenHeight);
    this.layers.paint(g, Display2.offsetX, Display2.offsetY);
    // Undoes any translation the shake left on g, so the pictures below are drawn at plain canvas
    // places.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    // The pictures hold canvas places, so neither the shake nor the camera moves them; textPos is
    // the top of the first text line, and textLayer the band behind the lines.
    if (this.sprite != null) {
      this.sprite.paint(g);
    }
    if (this.overlay != null) {
      this.overlay.paint(g);
    }
    if (this.actorSprite != null) {
      this.actorSprite.paint(g);
    }
    if (this.textShown && this.textLines != null) {
      if (this.textLayer != null) {
        this.textLayer.paint(g);
      }
      g.setColor(Display2.textColor);
      for (int i = 0; i < this.textLines.length; i++) {
        // Each line sits lineHeight below the one before, 8 px in from the area's left edge.
        g.drawString(this.textLines[i], Display2.offsetX + 8, this.textPos + i * Display2.lineHeight, 0);
      }
    }
    if (this.hudVisible) {
      g.setColor(Display2.textColor);
      g.drawString(this.tileMap.name, Display2.offsetX + 2, Display2.offsetY + 2, Graphics.TOP | Graphics.LEFT);
      // Gold is right-aligned 2 px from the area's right edge, opposite the left-aligned map name.
      g.drawString(String.valueOf(RPGMIDlet.instance.bag.gold), Display2.offsetX + Display2.screenWidth - 2, Display2.offsetY + 2, Graphics.TOP | Graphics.RIGHT);
    }
  }

  void gameOver() {
    TileMap.fadeOutMusic(false, 0);
    // Waiting for release first stops a key held at the defeat from dismissing the message at
    // once.
    Display2.waitForKeyRelease(this);
    Display2.clearGraphics(this.graphics, 0);
    this.graphics.setColor(0xFFFFFF);
    this.graphics.drawString(TextTable.gameOverText(), Display2.offsetX + Display2.screenWidth / 2, Display2.offsetY + Display2.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
    flushGraphics();
    // Any key ends the wait, including a soft key code that getKeyStates returns.
    while (getKeyStates() == 0) {
      Display2.sleep(50);
    }
    resetGame(true);
  }

  // Ends the game in play; the loop then returns to the title, where a new game starts afresh.
  // wipe plays the wipe-out first.
  void resetGame(boolean wipe) {
    if (wipe) {
      BaseScreen.playWipeOut(5);
    }
    TileMap.fadeOutMusic(false, 0);
    TileMap.stopSound(0);
    // Only requests the end; play notices it at its next loop check.
    this.titleRequested = true;
  }

  void backToTitle() {
    resetGame(false);
  }

  // Ends the game loop, and with it the MIDlet; nothing of the page that quits runs after it.
  void quit() {
    // Each flag ends one level: stopped ends the running page, titleRequested ends play's loop and
    // running ends run's loop.
    EventPage.stopped = true;
    this.running = false;
    this.titleRequested = true;
    TileMap.fadeOutMusic(false, 0);
  }
}
