/*
 * Checks the commands for pictures, text, endings, scrolling and shaking. setUp starts the
 * emulator and turns the HUD on, so a test can see a command hide it. map() builds one event with
 * a talk page. run() enters map 9 and runs that page once on the calling thread, and the tests
 * then read the engine's picture and text fields. The shake test also calls ShakeEffect.apply
 * directly and steps renderFrame by hand.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

public class PicturesTest {
  private GameEngine engine;

  @Before
  public void setUp() throws Exception {
    this.engine = Emulator.start();
    this.engine.hudVisible = true;
  }

  // A map whose one event has a talk page; the test adds its commands.
  private static MapWriter map() throws Exception {
    return new MapWriter("Test", 8, 8, 2, 2, new int[0], new int[0], "town.mid").event(1, 4, 4, "npc01.png").page(2, -1, -1, "npc01.png", 0);
  }

  private EventPage run(MapWriter w) throws Exception {
    Emulator.enter(9, w.endEvent());
    EventPage page = (EventPage) ((MapEvent) this.engine.tileMap.entities.elementAt(0)).pages.elementAt(0);
    page.executeActions(page.actions);
    return page;
  }

  @Test
  public void picturesShowMoveAnimateAndAllDrop() throws Exception {
    // Commands 24, 25 and 26 set the picture, overlay and text. Command 27 then moves the picture,
    // and command 28 cuts npc01.png into frames and picks one.
    run(map().action(24, "npc01.png", false, 10, 20, 0, 0, 0).action(25, "grass.png", false, 0, 0, 0, 0, 0)
        .action(26, "a\nb", false, 30, 0, 0, 0, 0).action(18, "npc01.png", false, 0, 0, 0, 0, 0)
        .action(27, "", false, 40, 50, 3, 0, 0).action(28, "npc01.png", false, 3, 1, 2, 0, 0));
    assertEquals(10, this.engine.sprite.getX());
    assertEquals(20, this.engine.sprite.getY());
    assertNotNull(this.engine.overlay);
    assertArrayEquals(new String[] {"a", "b"}, this.engine.textLines);
    assertEquals(30, this.engine.textPos);
    assertTrue(this.engine.textShown);
    // Moved to 40, 50 as a 72 x 128 picture, then cut into three 24 px frames about its centre.
    assertEquals(64, this.engine.actorSprite.getX());
    assertEquals(50, this.engine.actorSprite.getY());
    assertEquals(24, this.engine.actorSprite.getWidth());
    assertEquals(2, this.engine.actorSprite.getFrame());

    // Command 34 alone clears every picture and text field set above.
    run(map().action(34, "", false, 0, 0, 0, 0, 0));
    assertNull(this.engine.sprite);
    assertNull(this.engine.overlay);
    assertNull(this.engine.actorSprite);
    assertNull(this.engine.textLines);
    assertFalse(this.engine.textShown);
  }

  @Test
  public void applyToGivesThePageCharacterItsImage() throws Exception {
    run(map().action(19, "character01.png", false, 9, 0, 0, 0, 0));
    MapCharacter character = ((MapEvent) this.engine.tileMap.entities.elementAt(0)).character;
    assertEquals("character01.png", character.imageName);
    // The page keeps the frame and facing that 19 set.
    assertEquals(9, character.getFrame());
  }

  @Test
  public void endingWaitsForAKeyAndThePageGoesOn() throws Exception {
    // Fire is tapped ahead of time, so the ending's key wait returns. The HUD turning off shows
    // that command 21 ran after it.
    Emulator.tapping(GameCanvas.FIRE_PRESSED);
    run(map().action(23, "", false, 1, 0, 0, 0, 0).action(21, "", false, 0, 0, 0, 0, 0));
    assertFalse(this.engine.hudVisible);
  }

  @Test
  public void scrollPansAndComesBackToTheHeroLeavingTheStreamAligned() throws Exception {
    MapWriter w = map();
    // Command 49 is written by hand as three bytes, then add() closes it.
    w.out.writeByte(49);
    w.out.writeByte(3);
    w.out.writeByte(1);
    w.out.writeByte(12);
    w.add().action(21, "", false, 0, 0, 0, 0, 0);
    Emulator.enter(9, w.endEvent());
    int x = this.engine.offsetX;
    int y = this.engine.offsetY;
    // Setting 999 proves the scroll puts the offset back to the hero's value rather than leaving
    // it where it was.
    this.engine.offsetX = 999;
    EventPage page = (EventPage) ((MapEvent) this.engine.tileMap.entities.elementAt(0)).pages.elementAt(0);
    page.executeActions(page.actions);
    assertEquals(x, this.engine.offsetX);
    assertEquals(y, this.engine.offsetY);
    // The HUD is off only if command 21 was read correctly after 49's bytes.
    assertFalse(this.engine.hudVisible);
  }

  @Test
  public void shakeModesMirrorEachFrameAndRestEveryFourthAfterTheirTime() throws Exception {
    // reach[mode] is the largest offset each mode may use. Modes 0 and 10 have reach 0 and are
    // always at rest.
    int[] reach = {0, 1, 3, 5, 1, 3, 5, 1, 3, 5, 0};
    Graphics g = Image.createImage(8, 8).getGraphics();
    for (int mode = 0; mode <= 10; mode++) {
      ShakeEffect shake = new ShakeEffect((byte) mode);
      shake.apply(g);
      int x = g.getTranslateX();
      int y = g.getTranslateY();
      // A second apply must land on the mirror of the first, so the offset alternates sign from
      // frame to frame.
      shake.apply(g);
      assertEquals(-x, g.getTranslateX());
      assertEquals(-y, g.getTranslateY());
      if (mode >= 1 && mode <= 6) {
        // Modes 1-3 move only on y and modes 4-6 only on x, each by its full reach, upward or
        // leftward on the first frame.
        assertEquals(mode <= 3 ? 0 : -reach[mode], x);
        assertEquals(mode <= 3 ? -reach[mode] : 0, y);
      } else {
        assertTrue(Math.abs(x) <= reach[mode] && Math.abs(y) <= reach[mode]);
      }
      assertEquals(reach[mode] == 0, shake.isAtRest());
    }

    // Command 15 starts shake mode 2 with a time of 60000, so it stays on until shakeEnd is
    // cleared.
    run(map().action(15, "", false, 2, 60000, 0, 0, 0));
    for (int i = 0; i < 6; i++) {
      this.engine.renderFrame();
    }
    assertNotNull(this.engine.shake);
    // Time up after six frames: it shakes on to the eighth, where it is at rest.
    this.engine.shakeEnd = 0;
    this.engine.renderFrame();
    assertNotNull(this.engine.shake);
    this.engine.renderFrame();
    assertNull(this.engine.shake);
  }
}
