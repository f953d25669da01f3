/*
 * Tests map events end to end. Each test builds a stream with MapWriter, sometimes writing raw
 * opcodes to its out, and enters it through Emulator, which runs the page of trigger 0 on entry.
 * It then steps engine.frame with key bits or drives keys from threads. Results are read from the
 * switches (flagsUnlocked), variables (counters), positions and screen pixels. setUp resets the
 * shared engine and data before each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import current.RPGMIDlet;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

public class EventsTest {
  private static final int FIRE = GameCanvas.FIRE_PRESSED;
  private GameEngine engine;

  @Before
  public void setUp() throws Exception {
    this.engine = Emulator.start();
  }

  // An open 8 x 6 map, hero at (2, 2), without exits.
  private static MapWriter map() throws IOException {
    // With no exits given, MapWriter adds one off the map so the start is still read.
    return new MapWriter("M", 8, 6, 2, 2, new int[0], new int[0], "");
  }

  // A map whose event 0 has a page of trigger 0 (run on entering), for commands to follow.
  private static MapWriter auto() throws IOException {
    return map().event(0, 0, 0, "").page(0, -1, -1, null, 0);
  }

  // Event id with a page of trigger 0 that turns switch n on.
  private static MapWriter on(MapWriter w, int id, int n) throws IOException {
    return w.event(id, 0, 0, "").page(0, -1, -1, null, 0).action(6, "", true, n, 0, 0, 0, 0).endEvent();
  }

  // Opcode -6 of type 7 that joins no list yet: variable v set to value.
  private static void set(MapWriter w, int v, int value) throws IOException {
    // writeUTF("") is two zero bytes and false is one more, so these five bytes match the header
    // that action(7, "", false, ...) writes, without the -7.
    w.out.write(new byte[] {-6, 7, 0, 0, 0});
    ints(w, new int[] {v, 0, 0, value, 0});
  }

  private static void ints(MapWriter w, int[] values) throws IOException {
    for (int i = 0; i < values.length; i++) {
      w.out.writeInt(values[i]);
    }
  }

  // A route (opcode -4, then -8 per step of opcode, arg1, arg2).
  private static void route(MapWriter w, byte[] steps) throws IOException {
    // steps must hold whole triples. The caller writes what follows the route, such as a page
    // header or command 9.
    w.out.writeByte(-4);
    for (int i = 0; i < steps.length; i += 3) {
      w.out.writeByte(-8);
      w.out.write(steps, i, 3);
    }
  }

  private MapCharacter npc(int i) {
    return ((MapEvent) engine.tileMap.entities.elementAt(i)).character;
  }

  // Whether the lower half of event 0's character shows colour rgb on the screen.
  private boolean drawn(int rgb) throws Exception {
    return MessageTest.has(npc(0).getX() + engine.offsetX, npc(0).getY() + engine.offsetY + 16, 24, 16, rgb);
  }

  /**
   * Each frame gets the key bits directly, with no key thread involved.
   */
  private void frames(int n, int keys) {
    for (int i = 0; i < n; i++) {
      engine.frame(keys);
    }
  }

  /**
   * One character per switch, with both ends included: flags(10, 14) gives five.
   */
  private String flags(int from, int to) {
    String s = "";
    for (int i = from; i <= to; i++) {
      s += engine.gameState.flagsUnlocked[i] ? "1" : "0";
    }
    return s;
  }

  @Test
  public void npcWalksItsRouteThroughABlockedTile() throws Exception {
    MapWriter w = new MapWriter("M", 8, 6, 2, 2, new int[] {6, 4}, new int[0], "");
    w.event(0, 5, 4, "");
    // Two steps of opcode 3 take the NPC from x 5 to 7, across the blocked tile at (6, 4).
    route(w, new byte[] {3, 0, 0, 3, 0, 0});
    // The 1 after -3 sits where page() writes 0, and the route written above belongs to this page.
    w.out.write(new byte[] {-3, 1});
    w.pageFields(0, -1, -1, "npc01.png", 3);
    w.endEvent();
    Emulator.enter(7, w);
    // Set after entering, because pageFields writes pass through as false.
    npc(0).passThrough = true;
    frames(80, 0);
    assertEquals(7, npc(0).tileX);
  }

  @Test
  public void actingOnAnNpcFlipsItsSelfSwitchPageAndImage() throws Exception {
    MapWriter w = map();
    // The event sits at (2, 3), directly below the hero at (2, 2), for the fire to reach.
    w.event(1, 2, 3, "");
    w.page(2, -1, -1, "npc01.png", 0).action(8, "", true, 0, 0, 0, 0, 0).endPage();
    // Only pages written after this line carry the hide flag, so the first page stays visible.
    w.hidden = true;
    w.page(2, -1, 0, "character01.png", 0).endEvent();
    Emulator.enter(4, w);
    assertTrue(drawn(0x3060E0));
    // Fire acts on the NPC, and the frame without keys lets the page switch show.
    engine.frame(FIRE);
    engine.frame(0);
    assertEquals("character01.png", npc(0).imageName);
    // The second page hides its character.
    assertFalse(drawn(0xE03030));
    // The self-switch outlives the map: entered again, the event opens on its second page.
    Emulator.enter(4, w);
    assertEquals("character01.png", npc(0).imageName);
  }

  @Test
  public void anExitAndASceneChangeMoveTheHero() throws Exception {
    Emulator.tapping(FIRE);
    Emulator.install("/text/map11", on(map(), 0, 30).bytes());
    // Wider than map 11: the hero's tile there lies outside map 11, and this seed steps him.
    MapCharacter.random = new Random(10);
    MapWriter w = new MapWriter("N", 16, 6, 12, 3, new int[0], new int[0], "");
    w.event(0, 0, 0, "").page(0, -1, -1, null, 0);
    // Type 0 reads its own bytes after the flag: map 11, tile (4, 3), then four more bytes.
    w.out.write(new byte[] {-6, 0, 0, 0, 0, 11, 4, 3, 1, 1, 1, 1});
    w.add().endEvent();
    // Runs only if the old map's events were still tried after the scene change.
    Emulator.install("/text/map10", on(w, 1, 31).bytes());
    // Map 8's one exit at (3, 2) leads to map 10, one step right of the hero's start.
    Emulator.enter(8, new MapWriter("M", 8, 6, 2, 2, new int[0], new int[] {3, 2, 10}, ""));
    engine.frame(GameCanvas.RIGHT_PRESSED);
    // Enough frames for the step, the exit to map 10, its scene change, and map 11's entry event.
    frames(8, 0);
    assertEquals(11, engine.tileMap.mapIndex);
    assertEquals(4, engine.hero.tileX);
    assertEquals(3, engine.hero.tileY);
    // blockFlags is indexed [y][x], as MapWriter writes rows, so this is the hero's new tile (4,
    // 3).
    assertEquals(1, engine.tileMap.blockFlags[3][4]);
    assertEquals("10", flags(30, 31));
  }

  @Test
  public void commonEventsFireOnceAndInALoop() throws Exception {
    MapWriter ce = map();
    // Dropping the map header leaves only the common event's three bytes and its command, which
    // adds 1 to variable 5.
    ce.data.reset();
    ce.out.write(new byte[] {0, -1, -1});
    ce.action(7, "", false, 5, 1, 0, 1, 0);
    Emulator.install("/text/ce3", ce.bytes());
    MapWriter w = auto().action(46, "", false, 3, 0, 0, 0, 0);
    w.out.writeByte(48);
    ints(w, new int[] {3, 2});
    w.add().endEvent();
    Emulator.enter(12, w);
    // 3 = one run from command 46 plus two from command 48's count of 2, each adding 1.
    assertEquals(3, engine.gameState.counters[5]);
  }

  @Test
  public void scriptCallWalksTheHeroAndAnEvent() throws Exception {
    MapWriter w = map();
    w.event(0, 5, 4, "").page(0, -1, -1, "npc01.png", 0);
    route(w, new byte[] {1, 0, 0, 9, 1, 0});
    // Command 9 takes the route just built; a target of -1 moves the hero, and 0 moves event 0.
    w.out.write(new byte[] {9, -1, -1, -1, -1});
    w.add();
    route(w, new byte[] {2, 0, 0});
    w.out.write(new byte[] {9, 0, 0, 0, 0});
    w.add().endEvent();
    Emulator.enter(13, w);
    assertEquals(3, engine.hero.tileX);
    assertEquals(3, engine.hero.tileY);
    assertEquals(0, engine.hero.aiMode);
    assertEquals(4, npc(0).tileX);
  }

  @Test
  public void triggerTypesRunTheirPages() throws Exception {
    MapWriter w = map();
    // Groups of x, y, trigger and switch; a negative switch means variable 1 gets 1 added instead.
    int[] events = {2, 3, 2, 10, 2, 2, 4, 11, 6, 5, 3, -1, 3, 2, 2, 13, 5, 5, 4, 14};
    for (int i = 0; i < events.length; i += 4) {
      w.event(i, events[i], events[i + 1], "").page(events[i + 2], -1, -1, events[i + 2] == 2 ? "npc01.png" : null, 0);
      w.action(events[i + 3] < 0 ? 7 : 6, "", true, events[i + 3] < 0 ? 1 : events[i + 3], 1, 0, 1, 0).endEvent();
    }
    w.event(20, 2, 2, "").page(1, -1, -1, null, 0).action(6, "", true, 12, 0, 0, 0, 0).endEvent();
    Emulator.enter(14, w);
    // A frame with no key sets only 12 (the trigger-1 event on the hero's tile). Fire adds 10
    // (trigger 2, below him) and 11 (trigger 4, on his tile), while 13 at (3, 2) and 14 off his
    // tile stay off. The trigger-3 event adds 1 in each of the two frames.
    engine.frame(0);
    assertEquals("00100", flags(10, 14));
    engine.frame(FIRE);
    assertEquals("11100", flags(10, 14));
    assertEquals(2, engine.gameState.counters[1]);
  }

  // A page of trigger 3 without settings; it marks variable 9 with mark when it runs.
  private static void page(MapWriter w, int sw, int sw2, int var, int value, int self, int mark) throws IOException {
    // Same layout as pageFields: -3, no route, settings false, trigger 3, then switch, second
    // switch, variable, its value and self-switch.
    w.out.write(new byte[] {-3, 0, 0, 3});
    w.out.writeShort(sw);
    w.out.writeShort(sw2);
    w.out.writeShort(var);
    w.out.writeShort(value);
    w.out.writeByte(self);
    w.action(7, "", false, 9, 0, 0, mark, 0).endPage();
  }

  @Test
  public void theLastPageWhoseConditionsHoldIsTheEventsPage() throws Exception {
    MapWriter w = map();
    w.event(2, 0, 0, "");
    page(w, -1, -1, -1, 0, -1, 1);
    page(w, 20, -1, 2, 3, -1, 2);
    page(w, -1, 21, -1, 0, 1, 3);
    w.out.writeByte(-2);
    Emulator.enter(5, w);
    GameData data = engine.gameState;
    String marks = "";
    for (int i = 0; i < 5; i++) {
      // one more condition met each time
      data.flagsUnlocked[20] = i > 0;
      data.counters[2] = i > 1 ? 3 : 0;
      data.flagsUnlocked[21] = i > 2;
      // Map 5's record holds self-switches by event id; the value 2 meets page 3's self-switch 1.
      data.getRecord(5)[2] = (byte) (i > 3 ? 2 : 0);
      engine.frame(0);
      marks += data.counters[9];
    }
    // Trace: with no conditions only page 1 holds (1). Switch 20 alone is not enough (1). Variable
    // 2 at 3 adds page 2 (2). Switch 21 without the self-switch keeps page 2 (2). With both, page
    // 3 takes over (3).
    assertEquals("11223", marks);
  }

  @Test
  public void variableOpsAndSourcesClampAtZero() throws Exception {
    MapWriter w = auto();
    // Groups of variable, op, source, min, max. Read against the asserts: v1 = 7. v2 copies v1
    // (source 1), then 7 × 3 = 21, / 2 = 10, % 4 = 2. v3 is random in 5..6 (source 2). v1 - 20
    // clamps to 0. v4 = 0 + 5.
    int[] ops = {1, 0, 0, 7, 0, 2, 0, 1, 1, 0, 2, 3, 0, 3, 0, 2, 4, 0, 2, 0, 2, 5, 0, 4, 0,
        3, 0, 2, 5, 6, 1, 2, 0, 20, 0, 4, 1, 0, 5, 0};
    for (int i = 0; i < ops.length; i += 5) {
      w.action(7, "", false, ops[i], ops[i + 1], ops[i + 2], ops[i + 3], ops[i + 4]);
    }
    Emulator.enter(15, w.endEvent());
    int[] v = engine.gameState.counters;
    assertEquals("0,2,5", v[1] + "," + v[2] + "," + v[4]);
    assertTrue(v[3] == 5 || v[3] == 6);
  }

  @Test
  public void conditionTypesPickTheirBranch() throws Exception {
    RPGMIDlet.instance.bag.gold = 10;
    engine.gameState.flagsUnlocked[1] = true;
    engine.gameState.counters[0] = 5;
    MapWriter w = auto();
    // The second sets the entry the first added.
    w.out.writeByte(11);
    ints(w, new int[] {5, 9});
    w.add().out.writeByte(11);
    ints(w, new int[] {5, 3});
    w.add();
    // type, its fields: each pair passes, then fails
    int[][] conditions = {{0, 5, 3}, {0, 5, 4}, {5, 10}, {5, 11}, {7, 2, 1}, {7, 3, 1, 2}, {8, 0, 5, 6}, {8, 0, 1, 5}};
    for (int i = 0; i < conditions.length; i++) {
      // The bytes -10, -11, -13 and -14, each with an int 0, frame two hand-written lists: the
      // first sets variable 10 + i to 1 and the second to 2. Command 38 then reads the type byte,
      // its ints and a closing int 0.
      w.out.write(new byte[] {-10, 0, 0, 0, 0, -11, 0, 0, 0, 0});
      set(w, 10 + i, 1);
      w.out.write(new byte[] {-13, 0, 0, 0, 0});
      set(w, 10 + i, 2);
      w.out.write(new byte[] {-14, 0, 0, 0, 0, 38, 1, (byte) conditions[i][0]});
      for (int j = 1; j < conditions[i].length; j++) {
        w.out.writeInt(conditions[i][j]);
      }
      w.out.writeInt(0);
      w.add();
    }
    Emulator.enter(16, w.endEvent());
    String branches = "";
    for (int i = 10; i < 18; i++) {
      branches += engine.gameState.counters[i];
    }
    // Even indices pass and run the first list, and odd ones fail and run the second.
    assertEquals("12121212", branches);
  }

  @Test
  public void aChoiceWaitsForANewPressAndASwitchHidesAnEntry() throws Exception {
    Emulator.hold(FIRE);
    MapWriter w = auto();
    w.out.write(new byte[] {-18, 0, 0, 0, 0, -19, 0, 0, 0, 0});
    set(w, 1, 1);
    w.out.write(new byte[] {-24, 0, 0, 0, 0});
    set(w, 1, 2);
    w.out.write(new byte[] {-25, 0, 0, 0, 0, 20});
    ints(w, new int[] {0, 2, 2});
    w.out.writeUTF("A");
    w.out.writeInt(1);
    w.out.writeUTF("B");
    ints(w, new int[] {0, -1});
    w.add().endEvent();
    // The fire held from before the choice is let go, and only a new press answers it.
    final int[] seen = {-1};
    // The thread reads variable 1 at 400 ms while fire is still held from the start of the test,
    // then starts a tapping player that answers the choice.
    Thread later = new Thread() {
      public void run() {
        Display2.sleep(400);
        seen[0] = engine.gameState.counters[1];
        try {
          Emulator.tapping(FIRE);
        } catch (Exception e) {
        }
      }
    };
    later.start();
    Emulator.enter(17, w);
    later.join();
    assertEquals(0, seen[0]);
    // Aligned to the bottom: the band of one row (its height plus 5) ends at the screen's bottom.
    assertEquals(Display2.screenHeight - Display2.lineHeight - 5 + 7, engine.cursorLayer.getY());
    assertEquals(2, engine.gameState.counters[1]);
    engine.gameState.flagsUnlocked[0] = true;
    // With switch 0 on, the answer becomes 1 instead of 2. The player the thread started is still
    // tapping and answers again.
    Emulator.enter(17, w);
    assertEquals(1, engine.gameState.counters[1]);
  }

  @Test
  public void inputCommandStoresThePickedNumberUpToItsMax() throws Exception {
    // Up held over several reads adds one, then each tap of up and fire adds one and stores it.
    new Thread() {
      public void run() {
        try {
          Display2.sleep(500);
          Emulator.hold(GameCanvas.UP_PRESSED);
          Display2.sleep(350);
          Emulator.tapping(GameCanvas.UP_PRESSED | FIRE);
        } catch (Exception e) {
        }
      }
    }.start();
    engine.gameState.counters[3] = 2;
    engine.gameState.counters[4] = 5;
    MapWriter w = auto();
    for (int v = 3; v <= 4; v++) {
      // Type 14 reads its own ints after the type byte: the variable, then the max 5.
      w.out.write(new byte[] {-6, 14});
      ints(w, new int[] {v, 5});
      w.add();
    }
    Emulator.enter(18, w.endEvent());
    // Variable 3 goes 2 + 1 (held up) + 1 (tap) = 4. Variable 4 starts at the max 5 and stays
    // there.
    assertEquals(4, engine.gameState.counters[3]);
    assertEquals(5, engine.gameState.counters[4]);
  }

  @Test
  public void hudLockSkipWaitAndEndOfList() throws Exception {
    MapWriter w = auto();
    // Pairs of command type and flag, each given number 5. The list ends before the last one, type
    // 6, can turn switch 5 on.
    int[] commands = {21, 0, 40, 1, 42, 1, 45, 1, 50, 0, 37, 0, 6, 1};
    for (int i = 0; i < commands.length; i += 2) {
      w.action(commands[i], "", commands[i + 1] != 0, 5, 0, 0, 0, 0);
    }
    Emulator.enter(19, w.endEvent());
    assertTrue(!engine.hudVisible && engine.lockInput && engine.skip);
    assertEquals("0", flags(5, 5));
    // The list ended early still gives the event back the facing it had (direction 0).
    assertEquals(0, npc(0).direction);
    frames(10, GameCanvas.DOWN_PRESSED);
    assertEquals(2, engine.hero.tileY);
    // Emulator.start does not reset hudVisible, so it is set back here for later tests.
    engine.hudVisible = true;
  }

  @Test
  public void theEndNoticeReturnsToTitleAndANewGameRunsEventsAgain() throws Exception {
    // "THE END" waits on black: nothing of the map frame (the HUD at its top) stands around it.
    final boolean[] mapShown = {true};
    new Thread() {
      public void run() {
        Display2.sleep(500);
        try {
          mapShown[0] = MessageTest.has(0, 0, 176, 40, 0xFFFFFF);
          Emulator.tapping(FIRE);
        } catch (Exception e) {
        }
      }
    }.start();
    // Event 0 shows the notice; event 1 would turn switch 6 on, but after the notice nothing more
    // of the map's events runs.
    Emulator.enter(20, on(auto().action(41, "", false, 0, 0, 0, 0, 0).endEvent(), 1, 6));
    assertFalse(mapShown[0]);
    assertTrue(EventPage.stopped && engine.titleRequested);
    assertEquals("0", flags(6, 6));
    // A quit (command 10) runs nothing of the page after it either.
    Emulator.start();
    Emulator.enter(20, auto().action(10, "", false, 0, 0, 0, 0, 0).action(6, "", true, 6, 0, 0, 0, 0).endEvent());
    assertTrue(EventPage.stopped && engine.titleRequested);
    assertEquals("0", flags(6, 6));
    Emulator.install("/text/map21", on(map(), 0, 6).bytes());
    // newGame opens the map named by defaultLevel; the finally puts back 52 even if newGame
    // throws.
    GameData.defaultLevel = 21;
    try {
      // Ends the fire player started by the first thread before the new game runs.
      Emulator.tapping(0);
      engine.newGame();
    } finally {
      GameData.defaultLevel = 52;
    }
    assertEquals("1", flags(6, 6));
    assertTrue(!EventPage.stopped && !engine.titleRequested);
    // Game over waits for the keys to be let go and then for a press.
    new Thread() {
      public void run() {
        Display2.sleep(300);
        try {
          Emulator.hold(FIRE);
        } catch (Exception e) {
        }
      }
    }.start();
    // No key is held here, so the wait for a release passes at once, and the hold at 300 ms is the
    // press that ends game over.
    engine.gameOver();
    assertTrue(engine.titleRequested);
  }

  @Test
  public void animatedTilesAdvanceOnTheirLayer() throws Exception {
    byte[] map = map().bytes();
    // The decor layer's animTiles count follows the name, three tileset names and the ground's.
    int at = 3 + 4 + 11 + 10 + 13 + 2;
    MapWriter w = map();
    w.data.reset();
    w.out.write(map, 0, at);
    // These 12 bytes replace the 2-byte count: a count of 1, then five shorts for the one animated
    // tile. The rest is copied from after the old count.
    w.out.write(new byte[] {0, 1, 0, 1, 0, 2, 0, 0, 0, 0, 0, 2});
    w.out.write(map, at + 2, map.length - at - 2);
    Emulator.enter(22, w);
    frames(2, 0);
    // -1 is the first animated tile: it shows tile 2 after two frames and tile 1 after four.
    assertEquals(2, engine.tileMap.decorLayer.getAnimatedTile(-1));
    frames(2, 0);
    assertEquals(1, engine.tileMap.decorLayer.getAnimatedTile(-1));
  }
}
