/*
 * Checks the command 51 mini-games and the rewards they give. stage() encodes a stage record.
 * page() builds a map whose one event first makes two command lists that set switch 1 or switch 2,
 * then appends command 51 with the stage. Tests either run that page whole, feeding fire through
 * Emulator, or use game() to build a MiniGame from the page's last action. Its update methods are
 * then stepped frame by frame, with state and success set directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import current.Bag;
import current.RPGMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class MiniGameTest {
  /** A stage in DataReader's order; "0" keeps the hero's own image. */
  private static byte[] stage(int type, String start, String mid, boolean midFromStage, int[] pairs) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(type);
    out.writeUTF(start);
    out.writeBoolean(false);
    out.writeUTF(mid);
    out.writeBoolean(midFromStage);
    out.writeUTF("0");
    out.writeBoolean(false);
    out.writeUTF("0");
    out.writeUTF("0");
    out.writeUTF("");
    out.writeUTF("");
    out.writeUTF("");
    // The count written is the number of ints, not of pairs. Each pair is an item id and a weight.
    out.writeInt(pairs.length);
    for (int i = 0; i < pairs.length; i++) {
      out.writeInt(pairs[i]);
    }
    return bytes.toByteArray();
  }

  /** Enters a map whose page (trigger 1: not run on entry) runs the stage; won sets switch 1, lost 2. */
  private static EventPage page(int mapId, byte[] stage) throws Exception {
    Emulator.start();
    MapWriter w = new MapWriter("mini", 7, 8, 3, 5, new int[0], new int[0], "");
    w.event(1, 1, 1, "").page(1, -1, -1, null, 0);
    // Switch 1 goes into the list made by opcodes -10/-13 and switch 2 into -11/-14. These are the
    // switches the tests read back as won and lost.
    list(w, -10, -13, 1);
    list(w, -11, -14, 2);
    w.out.writeByte(51);
    w.out.write(stage);
    // A trailing zero int follows the stage data, before add() closes the command.
    w.out.writeInt(0);
    w.add().endEvent();
    MapEvent event = (MapEvent) Emulator.enter(mapId, w).tileMap.entities.elementAt(0);
    return (EventPage) event.pages.elementAt(0);
  }

  // slots[0] made by opcode make, then command 17 setting switch n joins it by opcode put
  private static void list(MapWriter w, int make, int put, int n) throws IOException {
    w.out.writeByte(make);
    w.out.writeInt(0);
    w.out.writeByte(-6);
    w.out.writeByte(17);
    w.out.writeUTF("");
    // Command 17 with its flag true and n in the second int turns switch n on.
    w.out.writeBoolean(true);
    w.out.writeInt(0);
    w.out.writeInt(n);
    w.out.writeInt(0);
    w.out.writeInt(0);
    w.out.writeInt(0);
    w.out.writeByte(put);
    w.out.writeInt(0);
  }

  private static MiniGame game(EventPage page) {
    // Command 51 is the event's last command, so its StageData is the last action.
    return new MiniGame(((StageData) page.actions.lastElement()).data, GameEngine.instance.graphics);
  }

  @Test
  public void aWellTimedFireWinsAndAMissLosesThroughCommand51() throws Exception {
    // Steps: a player who fires while the fourth step (game2_step4.png) is on screen wins.
    EventPage steps = page(91, stage(1, "0", "0", false, new int[] {1, 100}));
    Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
    field.setAccessible(true);
    final Image screen = (Image) field.get(GameEngine.instance);
    // The player thread polls the whole screen until a pixel of the watched colour appears. It
    // then holds fire once and stops, so the win depends on when the press lands.
    Thread player = new Thread() {
      public void run() {
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        while (!isInterrupted()) {
          screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
          for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0xB09070) {
              try {
                Emulator.hold(GameCanvas.FIRE_PRESSED);
              } catch (Exception e) {
              }
              return;
            }
          }
        }
      }
    };
    player.start();
    steps.executeActions(steps.actions);
    // The interrupt stops the poll if the game ended before that colour was ever drawn.
    player.interrupt();
    GameData data = RPGMIDlet.instance.store;
    assertTrue(data.flagsUnlocked[1]);
    assertFalse(data.flagsUnlocked[2]);
    // The reward pair {1, 100} gives item 1 once, so the bag's first entry is id 1 with quantity
    // 1.
    assertArrayEquals(new int[] {1, 1}, (int[]) RPGMIDlet.instance.bag.itemEntries.elementAt(0));

    // House: fire held from the start stops the gift far left of the star. Empty image fields
    // keep the hero's own image, as "0" does.
    EventPage house = page(92, stage(2, "", "", false, new int[] {1, 100}));
    // Fire is held before the stage starts, so it is down from the first frame.
    Emulator.hold(GameCanvas.FIRE_PRESSED);
    house.executeActions(house.actions);
    data = RPGMIDlet.instance.store;
    assertTrue(data.flagsUnlocked[2]);
    assertFalse(data.flagsUnlocked[1]);
    assertEquals(0, RPGMIDlet.instance.bag.itemEntries.size());
  }

  @Test
  public void aWinDrawsUntilAnItemIsHitAndTypesItOut() throws Exception {
    // Item 1 weighs 0 and item 3 half the draws: a miss draws again, so item 3 it is.
    MiniGame buoy = game(page(93, stage(0, "0", "0", false, new int[] {1, 0, 3, 50})));
    buoy.success = true;
    // State 4 with success set is the win step. The loop stops once the state moves on, with 100
    // frames as a bound.
    buoy.state = 4;
    for (int i = 0; i < 100 && buoy.state == 4; i++) {
      buoy.updateBuoyGame();
    }
    Bag bag = RPGMIDlet.instance.bag;
    assertEquals(1, bag.itemEntries.size());
    assertArrayEquals(new int[] {3, 1}, (int[]) bag.itemEntries.elementAt(0));
    // One more character every second frame, done a character after the last.
    int frames = 0;
    for (; frames < 100 && !buoy.textDone; frames++) {
      buoy.updateBuoyGame();
    }
    // Worked: at two frames per character plus two, a 3-character name after the 2-character
    // prefix takes 2 × 5 + 2 = 12 frames.
    assertEquals(2 * ("獲得" + bag.getItem(3).name).length() + 2, frames);
    // Without rewards a win has nothing to type out.
    buoy = game(page(95, stage(0, "0", "0", false, new int[0])));
    buoy.success = true;
    buoy.state = 4;
    for (int i = 0; i < 100 && !buoy.textDone; i++) {
      buoy.updateBuoyGame();
    }
    assertTrue(buoy.textDone);
  }

  @Test
  public void effectsPlayOnTheHeroAndTheHeroComesBack() throws Exception {
    // Start: effect 5 (effect01001.png, 7 frames) stands in for the hero; middle: npc01.png
    // loaded onto it; the end's "0" gives the hero its own image back.
    MiniGame steps = game(page(94, stage(1, "5", "npc01.png", true, new int[0])));
    MapCharacter hero = GameEngine.instance.hero;
    // The first update, at state 0, plays the start effect, so the hero is hidden while it shows.
    steps.updateStepGame();
    assertFalse(hero.isVisible());
    steps.state = 1;
    steps.updateStepGame();
    assertEquals("npc01.png", hero.imageName);
    assertTrue(hero.isVisible());
    // Jumping to state 5 runs the end step, which restores the hero's own image and sets finished.
    steps.state = 5;
    steps.updateStepGame();
    assertEquals("character01.png", hero.imageName);
    assertTrue(steps.finished);
  }
}
