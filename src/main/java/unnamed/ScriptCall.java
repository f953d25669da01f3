/*
 * Makes one character walk a given route and blocks until it is done. It finds the walker by id
 * among the map's events (the hero when nothing matches), saves that character's own route state,
 * and swaps in the new route in mode 3 without looping. It then steps, scrolls, draws and flushes
 * one frame every 33 ms, and restores the saved route state afterwards.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Command 9, built by opcode 9: walks a move route (a Vector of Command) on one character and
 * returns once it is walked. Field order in the stream after the opcode: target (int: -1, or an id
 * no event of the map has, for the hero; else the id of the map event whose character walks).
 *
 * The route runs through the character's own route logic (MapCharacter.update with aiMode 3, not
 * looped), a frame at a time; its own route and mode come back after, so an NPC resumes its page's
 * movement.
 */
public final class ScriptCall extends BaseScreen {
  Vector route;
  int target;

  public ScriptCall(Vector route, DataInputStream stream) throws IOException {
    commandType = 9;
    this.route = route;
    this.target = stream.readInt();
  }

  final void execute() {
    GameEngine engine = GameEngine.instance;
    // The hero is the default, so -1 or any id that no event has makes the hero walk.
    MapCharacter walker = engine.hero;
    Vector events = engine.tileMap.entities;
    // The search does not stop at a match, so if two events share an id, the last one in the list
    // walks.
    for (int i = 0; i < events.size(); i++) {
      MapEvent event = (MapEvent) events.elementAt(i);
      if (event.id == this.target) {
        walker = event.character;
      }
    }
    // All four values are saved before the route is swapped in, so the character's own movement
    // carries on from the same step once the route ends.
    Vector script = walker.script;
    byte aiMode = walker.aiMode;
    boolean loopScript = walker.loopScript;
    int scriptIndex = walker.scriptIndex;
    walker.script = this.route;
    walker.aiMode = 3;
    walker.loopScript = false;
    walker.scriptIndex = 0;
    // Walked when every step is taken, the last move has arrived and the last wait is out.
    while (walker.scriptIndex < this.route.size() || walker.moveRemaining > 0 || walker.waitTicks > 0) {
      walker.update();
      engine.scrollCamera();
      engine.renderFrame();
      engine.canvas.flushGraphics();
      Display2.sleep(33);
    }
    walker.script = script;
    walker.aiMode = aiMode;
    walker.loopScript = loopScript;
    walker.scriptIndex = scriptIndex;
  }
}
