/*
 * Checks how message commands lay out and draw text, portraits and name boxes. message() encodes
 * one RectPainter record into a MapWriter. map(), page() and run() put those records into a
 * one-event map, enter it and run its page with skip set, so nothing waits for a key. The tests
 * then read the painter's computed fields, call drawChars directly, and use has() to look for
 * colours in the engine's offscreen buffer. Commands must be written before page() calls endEvent,
 * and Emulator.start must run before a map is entered.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class MessageTest {
  /** Opcode -6 type 1: a RectPainter record in its field order (wrap on, no second image, charDelay 0), then -7. */
  private static void message(MapWriter w, int kind, int source, String image, boolean scaled, String text, int[] ranges, int xAlign, int yAlign, boolean bottom, int height, int boxMode, String box, int boxAlignX, int boxAlignY, int lines) throws Exception {
    DataOutputStream o = w.out;
    o.writeByte(-6);
    o.writeByte(1);
    o.writeByte(kind);
    o.writeByte(source);
    // The image name goes into this slot only when source is 0; for any other source it goes into
    // the later slot instead. The unused slot gets an empty string, so the record always has the
    // same shape.
    o.writeUTF(source == 0 ? image : "");
    o.writeBoolean(scaled);
    o.writeBoolean(false);
    o.writeUTF("");
    o.writeUTF(source == 0 ? "" : image);
    o.writeBoolean(true);
    o.writeUTF(text);
    // Ranges are flat triples of colour, start and end, so the count written is the number of
    // triples. Every int is then written, so callers must pass a multiple of three.
    o.writeInt(ranges.length / 3);
    for (int i = 0; i < ranges.length; i++) {
      o.writeInt(ranges[i]);
    }
    o.writeByte(xAlign);
    o.writeByte(yAlign);
    o.writeBoolean(bottom);
    o.writeInt(height);
    // A boxMode of -1 writes false for the flag, but the mode byte is still written, so the reader
    // meets the same fields either way.
    o.writeBoolean(boxMode >= 0);
    o.writeByte(boxMode);
    o.writeUTF(box);
    o.writeByte(boxAlignX);
    o.writeByte(boxAlignY);
    o.writeInt(lines);
    o.writeInt(0);
    // add() closes the command that opcode -6 started, so the next message or action starts
    // cleanly after it.
    w.add();
  }

  /** Enters a map whose one event has the commands written by the caller; its page. */
  private static EventPage page(MapWriter w) throws Exception {
    GameEngine engine = Emulator.enter(71, w.endEvent());
    // The map has exactly one event with one page, so element 0 of each is the page holding the
    // written commands.
    return (EventPage) ((MapEvent) engine.tileMap.entities.elementAt(0)).pages.elementAt(0);
  }

  /** Runs the page in skip mode (command 42), where no message waits. */
  private static EventPage run(MapWriter w) throws Exception {
    EventPage page = page(w);
    // skip is set on the shared engine instance, so it also holds for any later executeActions
    // call in the same test.
    GameEngine.instance.skip = true;
    page.executeActions(page.actions);
    return page;
  }

  private static MapWriter map() throws Exception {
    MapWriter w = new MapWriter("M", 8, 8, 1, 1, new int[0], new int[0], "");
    // The event sits at tile 3,3 with one page. Callers append commands to this writer before
    // page() ends the event.
    w.event(0, 3, 3, "").page(5, -1, -1, null, 0);
    return w;
  }

  /** True when some pixel of the w x h cell at x, y of the canvas has colour rgb. */
  static boolean has(int x, int y, int w, int h, int rgb) throws Exception {
    // GameCanvas keeps offscreenBuffer private, so reflection reads the image the engine draws
    // into.
    Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
    field.setAccessible(true);
    int[] pixels = new int[w * h];
    ((Image) field.get(GameEngine.instance)).getRGB(pixels, 0, w, x, y, w, h);
    for (int i = 0; i < pixels.length; i++) {
      // The alpha byte is masked off, so only the RGB value is compared.
      if ((pixels[i] & 0xFFFFFF) == rgb) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void messageWithPortraitNameAndVariablePagesThroughEventPage() throws Exception {
    // Counter 3 supplies the value that the "#3#" marker in the text is replaced with.
    Emulator.start().gameState.counters[3] = 1234;
    MapWriter w = map();
    // green over "$#3#" (holds the marker), red over "gold" (behind it)
    message(w, 1, 0, "system/title_cursor.png", false, "$#3# gold is yours, friend.\nNext", new int[] {0x00FF00, 0, 4, 0xFF0000, 5, 9}, 0, 2, false, 42, 0, "Bob", 1, 0, 2);
    EventPage page = run(w);
    RectPainter m = (RectPainter) page.actions.elementAt(0);
    // A second showing shifts the ranges as read, for the value it shows.
    GameEngine.instance.gameState.counters[3] = 5;
    page.executeActions(page.actions);
    // Worked: "$#3#" is 4 characters and "$5" is 2, so every range end shifts by -2. Green 0..4
    // becomes 0..2 and red 5..9 becomes 3..7.
    assertArrayEquals(new int[] {0x00FF00, 0, 2}, m.ranges[0]);
    assertArrayEquals(new int[] {0xFF0000, 3, 7}, m.ranges[1]);
    GameEngine.instance.gameState.counters[3] = 1234;
    page.executeActions(page.actions);
    assertEquals("$1234 gold is yours, friend.\nNext", m.displayText);
    // With 1234, "$1234" is 5 characters, one more than the marker, so green ends at 5 and red
    // covers 6..10.
    assertArrayEquals(new int[] {0x00FF00, 0, 5}, m.ranges[0]);
    assertArrayEquals(new int[] {0xFF0000, 6, 10}, m.ranges[1]);
    // a 10 px portrait leaves 19 columns, centred from x 17; the box is 3 chars and two skin frames
    assertEquals(19, m.charsPerLine);
    assertEquals(158, m.baseY);
    assertEquals(60, m.boxX);
    assertEquals(142, m.boxY);
    assertEquals(163, m.imgYAdj);
    assertNull(m.image);

    // The painter's image is null after the run, so the portrait is loaded by hand before
    // drawChars is called.
    m.image = GameEngine.instance.loadImage("/images/system/title_cursor.png");
    String d = m.displayText;
    // Row 0 is full at "yours", row 1 ends at the '\n', so "Next" opens the second page.
    assertFalse(m.drawChars(d, GameEngine.instance.graphics, 17, 0, 28, 19));
    assertTrue(m.drawChars(d, GameEngine.instance.graphics, 17, 0, 29, 19));
    // Cells are 8 px wide from x 17, so x 65 is character 6. That is the 'g' of "gold", inside the
    // red range 6..10.
    assertTrue(has(17, 163, 8, 16, 0x00FF00));
    assertTrue(has(65, 163, 8, 16, 0xFF0000));
    assertFalse(has(65, 163, 8, 16, 0xFFFFFF));
    // Rows are 16 px apart from y 163, so y 179 is the second row, drawn in the default white.
    assertTrue(has(33, 179, 8, 16, 0xFFFFFF));
    assertTrue(has(4, 161, 10, 10, 0xFFD040));
    assertTrue(has(0, 158, 1, 1, 0xD0D0D0));
    assertTrue(has(160, 190, 8, 8, 0x203070));
    assertTrue(has(76, 142, 24, 16, 0xFFFFFF));
    // Drawing from 29 to the end returns false. Afterwards "Next" is in the first cell, showing
    // that the second page starts at the top row.
    assertFalse(m.drawChars(d, GameEngine.instance.graphics, 17, 29, d.length(), 19));
    assertTrue(has(17, 163, 8, 16, 0xFFFFFF));
  }

  @Test
  public void kindsAndAlignmentsPlaceWindowPortraitAndName() throws Exception {
    Emulator.start();
    InputStream in = MessageTest.class.getResourceAsStream("/images/system/info_cursor.png");
    // The whole PNG is read in one call and installed under both sprite directories, so a sheet
    // from either source finds face.png.
    byte[] png = new byte[in.available()];
    in.read(png);
    Emulator.install("/file/newsprite/face.png", png);
    Emulator.install("/file2/newsprite/face.png", png);
    MapWriter w = map();
    // kind 2: a doubled 8 px sheet above a centred window, on the right, the name on its middle
    message(w, 2, 1, "face.png", true, "a", new int[0], 2, 1, false, 42, 1, "Al", 0, 1, 2);
    // kind 3: the sheet inside a top window, at its left, the text beside it
    message(w, 3, 2, "face.png", false, "b", new int[0], 0, 0, false, 58, -1, "", 0, 2, 3);
    // kind 4 at the bottom, text full width: the portrait centred, the name box above the window
    message(w, 4, 0, "system/window.png", false, "c", new int[0], 1, 2, true, 58, 0, "Name", 0, 2, 3);
    EventPage page = run(w);
    RectPainter a = (RectPainter) page.actions.elementAt(0);
    RectPainter b = (RectPainter) page.actions.elementAt(1);
    RectPainter c = (RectPainter) page.actions.elementAt(2);
    // Fields are compared as one array, so a failure shows every layout value at once.
    assertArrayEquals(new int[] {79, 160, 63, 63, 21}, new int[] {a.baseY, a.imgX, a.imgY, a.imgYAdj, a.charsPerLine});
    assertArrayEquals(new int[] {0, 0, 50, 42, 20}, new int[] {b.baseY, b.imgX, b.imgY, b.imgYAdj, b.charsPerLine});
    assertArrayEquals(new int[] {142, 80, 184, 123, 21, 0, 126, 64}, new int[] {c.baseY, c.imgX, c.imgY, c.imgYAdj, c.charsPerLine, c.boxX, c.boxY, c.boxWidth});

    // The sheet is loaded by hand and doubled, to match the scaled flag written for record a.
    a.spriteSheet = SpriteSheet.load("face.png", "/file/newsprite/");
    a.spriteSheet.scale = 2;
    a.drawChars("a", GameEngine.instance.graphics, 4, 0, 1, 21);
    // Worked: a doubled 8 px sheet is 16 px, so from imgX 160 and imgY 63 its last pixel is at
    // 175, 78.
    assertTrue(has(175, 78, 1, 1, 0xE04848));
    // This point is one pixel left of imgX 160, which shows that nothing of the sheet is drawn
    // outside its placed box.
    assertFalse(has(159, 63, 1, 1, 0xE04848));
    assertTrue(has(160, 63, 16, 16, 0xFFFFFF));
  }

  @Test
  public void aStepOnTextClosedWithAHeldArrowLetsTheHeroWalkOff() throws Exception {
    final GameEngine engine = Emulator.start();
    MapWriter w = new MapWriter("M", 8, 8, 2, 3, new int[0], new int[0], "");
    w.event(0, 3, 3, "").page(1, -1, -1, null, 0);
    message(w, 0, 0, "", false, "Hi", new int[0], 0, 2, false, 42, -1, "", 0, 0, 2);
    Emulator.enter(72, w.endEvent());
    Thread loop = new Thread() {
      public void run() {
        // The loop ends only once the hero passes column 4, and join() bounds the wait if that
        // never happens.
        while (engine.hero.tileX < 4) {
          engine.frame(engine.getKeyStates());
          Display2.sleep(33);
        }
      }
    };
    // A daemon thread does not keep the JVM alive if the hero never leaves.
    loop.setDaemon(true);
    // Right walks the hero onto the event; the text waits for it to be let go, then for a key.
    Emulator.hold(GameCanvas.RIGHT_PRESSED);
    loop.start();
    Thread.sleep(500);
    // After 500 ms the hero is still on the event's column, because the open message stops
    // movement.
    assertEquals(3, engine.hero.tileX);
    Emulator.hold(0);
    Thread.sleep(500);
    Emulator.hold(GameCanvas.RIGHT_PRESSED);
    loop.join(2000);
    Emulator.hold(0);
    assertEquals(4, engine.hero.tileX);
  }

  @Test
  public void command47ShowsItsTextUntilAFreshKey() throws Exception {
    Emulator.start();
    final EventPage page = page(map().action(47, "Hello", false, 0, 0, 0, 0, 0));
    // Fire is already down before the command starts, so it cannot close the window.
    Emulator.hold(GameCanvas.FIRE_PRESSED);
    Thread thread = new Thread() {
      public void run() {
        page.executeActions(page.actions);
      }
    };
    thread.setDaemon(true);
    thread.start();
    // the fire held from before must be let go first, then a new key closes the window
    Thread.sleep(300);
    Emulator.hold(0);
    Thread.sleep(300);
    // The thread is still blocked, since a release alone does not close the text.
    assertTrue(thread.isAlive());
    assertTrue(has(4, 147, 40, 16, 0xFFFFFF));
    assertTrue(has(100, 190, 8, 8, 0x203070));
    Emulator.hold(GameCanvas.FIRE_PRESSED);
    // the closing press is let go before the page goes on, or the map would take it for a talk
    Thread.sleep(300);
    assertTrue(thread.isAlive());
    Emulator.hold(0);
    thread.join(2000);
    assertFalse(thread.isAlive());
  }
}
