/*
 * Drives a GameEngine frame by frame on small maps built by MapWriter and checks hero movement,
 * tile blocking and fire handling. Each test starts the emulator, enters a map, then feeds key
 * states through walk or frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class StartTest {
  // Walks the loop with a key held until the hero stands still again.
  private static void walk(GameEngine engine, int key) {
    // One frame with the key starts a step, then frames without keys run until it ends, capped at
    // 30 so a stuck move cannot hang the test.
    engine.frame(key);
    for (int i = 0; i < 30 && engine.hero.moveRemaining > 0; i++) {
      engine.frame(0);
    }
  }

  @Test
  public void theHeroWalksIntoFreeTilesAndStopsAtBlockedOnes() throws Exception {
    GameEngine engine = Emulator.start();
    Emulator.enter(90, new MapWriter("Start", 5, 4, 1, 1, new int[] {3, 1}, new int[0], ""));
    MapCharacter hero = engine.hero;
    assertEquals("Start", engine.tileMap.name);
    assertTrue(engine.tileMap.typeTwoObjects.contains(hero));

    walk(engine, GameCanvas.RIGHT_PRESSED);
    assertEquals(2, hero.tileX);
    // The expected x is 48 for column 2, less half of any sprite width beyond 24; a 32-wide sprite
    // gives 48 - 4 = 44.
    assertEquals(48 - (hero.getWidth() - 24) / 2, hero.getX());
    // Block flags are indexed row first: leaving (1, 1) clears it, arriving at (2, 1) sets it.
    assertEquals(0, engine.tileMap.blockFlags[1][1]);
    assertEquals(1, engine.tileMap.blockFlags[1][2]);

    // The wall at (3, 1) only turns him.
    walk(engine, GameCanvas.RIGHT_PRESSED);
    assertEquals(2, hero.tileX);
    assertEquals(9, hero.direction);

    walk(engine, GameCanvas.UP_PRESSED);
    assertEquals(0, hero.tileY);
    // the map's edge
    walk(engine, GameCanvas.UP_PRESSED);
    assertEquals(0, hero.tileY);
  }

  @Test
  public void anotherCharacterBlocksTheWayAndFireReadiesTheHeroOnce() throws Exception {
    GameEngine engine = Emulator.start();
    Emulator.enter(91, new MapWriter("Npc", 4, 3, 0, 1, new int[0], new int[0], "").event(0, 1, 1, "npc01.png").page(5, -1, -1, "npc01.png", 0).endEvent());
    walk(engine, GameCanvas.RIGHT_PRESSED);
    assertEquals(0, engine.hero.tileX);

    engine.frame(GameCanvas.FIRE_PRESSED);
    assertTrue(engine.hero.inputReady);
    // A second frame with fire still held leaves inputReady false.
    engine.frame(GameCanvas.FIRE_PRESSED);
    assertFalse(engine.hero.inputReady);
  }
}
