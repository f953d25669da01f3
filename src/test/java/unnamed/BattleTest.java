/*
 * Checks battle command 2 end to end. battle() writes a map whose one event holds the outcome
 * lists and the battle, enters it, and hands back the page. The test then starts a fire-tapping
 * player and runs the page's actions itself. Results are read from the switches, party HP and win
 * counts. member() adds to the party list that Emulator.start replaces on every test. The last
 * test checks ProgressCondition parts directly against a GameState set as current.
 */
package unnamed;

import static org.junit.Assert.*;

import current.RPGMIDlet;
import current.ShopItem;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class BattleTest {
  /**
   * The page of a map whose one event fights troop by command 2 with a win list and, when asked,
   * draw and lose lists; each list sets its switch (win 1, draw 2, lose 3) by command 6, and the
   * page then sets switch 4.
   */
  private static EventPage battle(int troop, boolean draw, boolean lose) throws Exception {
    // Arena is 6 x 6 with the hero at (1, 1). The event sits at (3, 3) with a page of trigger 2
    // and no image.
    MapWriter w = new MapWriter("Arena", 6, 6, 1, 1, new int[0], new int[0], "");
    w.event(0, 3, 3, "").page(2, -1, -1, null, 0);
    for (int list = 0; list < 3; list++) {
      // List markers run -10, -11, -12, and their closers -13, -14, -15, each followed by an int
      // 0. Between them is a hand-written type-6 command that sets switch list + 1.
      w.out.writeByte(-10 - list);
      w.out.writeInt(0);
      w.out.writeByte(-6);
      w.out.writeByte(6);
      w.out.writeUTF("");
      w.out.writeBoolean(true);
      w.out.writeInt(list + 1);
      // These 16 zero bytes are the four ints op, source, min and max that MapWriter.action would
      // write.
      w.out.write(new byte[16]);
      w.out.writeByte(-13 - list);
      w.out.writeInt(0);
    }
    // Command 2 with the troop id and its fields; the last two booleans say whether the draw and
    // lose lists apply.
    w.out.writeByte(2);
    w.out.writeInt(troop);
    w.out.writeBoolean(true);
    w.out.writeInt(0);
    w.out.writeBoolean(true);
    w.out.writeBoolean(draw);
    w.out.writeBoolean(lose);
    // The switch-4 command comes after the battle, so switch 4 shows whether the page went on past
    // it.
    w.add().action(6, "", true, 4, 0, 0, 0, 0).endEvent();
    // The page returned is event 0's first page, built on map 71.
    return (EventPage) ((MapEvent) Emulator.enter(71, w).tileMap.entities.elementAt(0)).pages.elementAt(0);
  }

  private static ShopItem member(int maxHp, int attack) {
    ShopItem member = new ShopItem(1, "Ann", 1, maxHp, attack);
    // The party lives in RPGMIDlet.instance.items, which Emulator.start makes new, so members
    // never carry over between tests.
    RPGMIDlet.instance.items.selected.addElement(member);
    return member;
  }

  private static boolean[] switches() {
    return GameEngine.instance.gameState.flagsUnlocked;
  }

  @Test
  public void wonRunsTheWinListAndCountsTheWin() throws Exception {
    Emulator.start();
    ShopItem ann = member(10, 20);
    // The HP of 1 set here does not reach the battle's result: the assertions expect 10 - 3 = 7
    // after one blow.
    ann.hp = 1;
    EventPage page = battle(1, true, true);
    Emulator.tapping(GameCanvas.FIRE_PRESSED);
    page.executeActions(page.actions);
    // troop 1: two enemies of 20 HP and attack 3; Ann starts at full HP and takes one blow
    assertTrue(switches()[1] && switches()[4]);
    assertFalse(switches()[2] || switches()[3]);
    assertEquals(7, ann.hp);
    assertEquals(1, ann.wins);
  }

  @Test
  public void lostRunsTheLoseListThenGameOver() throws Exception {
    Emulator.start();
    // This battle is played before any member joins, so it must come out lost.
    GameState none = new GameState(GameEngine.instance, GameEngine.instance.graphics, new int[] {1});
    none.play();
    assertTrue(none.lost);
    ShopItem ann = member(5, 1);
    EventPage page = battle(1, false, true);
    // each turn and game over wait for a release, then a key
    Emulator.tapping(GameCanvas.FIRE_PRESSED);
    page.executeActions(page.actions);
    // The lose list ran (switch 3), then game over asked for the title, and the page stopped
    // before it could set switch 4.
    assertTrue(GameEngine.instance.titleRequested);
    assertTrue(switches()[3]);
    assertFalse(switches()[4]);
    assertFalse(switches()[1]);
    assertEquals(0, ann.wins);
  }

  @Test
  public void aMetConditionEndsInTheDrawList() throws Exception {
    Emulator.start();
    ShopItem ann = member(10, 20);
    EventPage page = battle(2, true, true);
    Emulator.tapping(GameCanvas.FIRE_PRESSED);
    page.executeActions(page.actions);
    // troop 2 draws once its enemy is at half HP: one blow of 20 of its 40
    assertTrue(switches()[2]);
    assertFalse(switches()[1] || switches()[3]);
    // Ann still has all 10 HP, so the draw came before any blow landed on her.
    assertEquals(10, ann.hp);
  }

  @Test
  public void conditionPartsStageEnemyAndSlotPercent() throws Exception {
    Emulator.start();
    member(10, 1);
    ShopItem bob = member(200, 1);
    GameState state = new GameState(GameEngine.instance, GameEngine.instance.graphics, new int[] {2});
    // isMet takes no argument, so the conditions below read whatever GameState.current points to.
    GameState.current = state;
    ShopItem foe = state.enemies[0].status;
    // The arguments read as stage, enemy, enemy percent, slot, slot percent, with -1 leaving a
    // part out. Enemy 1 is tested against enemies[0], and slot 1 against bob, the second member.
    ProgressCondition stage = new ProgressCondition(3, -1, 0, -1, 0);
    ProgressCondition enemy = new ProgressCondition(-1, 1, 50, -1, 0);
    ProgressCondition other = new ProgressCondition(-1, 2, 50, -1, 0);
    ProgressCondition slot = new ProgressCondition(-1, -1, 0, 1, 25);
    ProgressCondition both = new ProgressCondition(3, 1, 50, -1, 0);
    state.stageId = 2;
    // 21 of 40 is above 50%, and 52 of 200 is above 25%. Later, 20 of 40 and 50 of 200 sit exactly
    // on the limit and do count as met.
    foe.hp = 21;
    bob.hp = 52;
    assertFalse(stage.isMet() || enemy.isMet() || slot.isMet());
    state.stageId = 3;
    assertTrue(stage.isMet());
    // both needs every part it names: stage 3 holds, but the foe is still at 21.
    assertFalse(both.isMet());
    foe.hp = 20;
    assertTrue(enemy.isMet() && both.isMet());
    assertFalse(other.isMet());
    bob.hp = 50;
    assertTrue(slot.isMet());
    ProgressCondition none = new ProgressCondition(-1, -1, 0, -1, 0);
    // A condition with every part left out never counts as met.
    assertFalse(none.isMet());
    java.util.Vector list = new java.util.Vector();
    list.addElement(none);
    assertFalse(ProgressCondition.anyMet(list));
    list.addElement(other);
    // anyMet turns true as soon as one element is met, here other at 20 of 40, even though none
    // stays false.
    assertTrue(ProgressCondition.anyMet(list));
  }
}
