/*
 * Runs one turn-based battle on the game canvas: the constructor resets the selected members to
 * full HP, wraps them as slots and reads the troop's enemies and draw conditions from a resource
 * stream, then play() loops over turns until a win, a loss or a met condition. Each turn runs in a
 * fixed order: pickTarget() polls keys and redraws until fire, the living slots hit the target,
 * and then each living enemy hits a random living slot. Every change is drawn by show(), which
 * paints straight into the canvas's Graphics and flushes. The static current field points at the
 * battle only while play() runs.
 */
package unnamed;

import current.RPGMIDlet;
import current.ShopItem;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The battle screen: the selected members (slots) against troop params[0]. Each turn the player
 * picks a living enemy with left and right and attacks with fire: every living slot hits it by its
 * attack, then every living enemy hits a random living slot. It ends won when every enemy is down,
 * lost when every slot is down, and as a draw (neither) when one of the troop's conditions is met,
 * tested at the start of each turn and after the slots' attacks. stageId is the turn, from 1.
 *
 * Choices: members start every battle at full HP; a battle without a selected member is lost at
 * once; each member that stands at a win gains one win.
 */
public final class GameState {
  /**
   * Set at the start of play() and cleared at its end, so it is non-null only while a battle is
   * running.
   */
  static GameState current;
  /**
   * Static and reassigned by every new battle; show() skips the background when it is null.
   */
  static Image cachedImage;
  int stageId;
  Combatant[] enemies = new Combatant[0];
  Combatant[] slots = new Combatant[0];
  Vector conditions = new Vector();
  boolean won;
  boolean lost;
  private GameCanvas canvas;
  private Graphics graphics;
  /**
   * The index into enemies of the foe the slots attack, kept between turns so the cursor starts
   * where it last was.
   */
  private int target;

  public GameState(GameCanvas canvas, Graphics graphics, int[] params) {
    this.canvas = canvas;
    this.graphics = graphics;
    Vector members = RPGMIDlet.instance.items.selected;
    this.slots = new Combatant[members.size()];
    for (int i = 0; i < this.slots.length; i++) {
      ShopItem member = (ShopItem) members.elementAt(i);
      // Members always begin a battle at full HP, whatever they had before.
      member.hp = member.maxHp;
      this.slots[i] = new Combatant(member);
    }
    try {
      cachedImage = Image.createImage("/images/battle/back.png");
      // /text/troop<id>: the enemy count (byte), each enemy's id, hp, attack (int each) and image
      // (UTF, in /images/battle/); the condition count (byte), each condition's stage, enemy,
      // enemyLimit, slot, slotLimit (int each, -1 leaves a part out).
      DataInputStream in = new DataInputStream(GameState.class.getResourceAsStream("/text/troop" + params[0]));
      this.enemies = new Combatant[in.readByte()];
      for (int i = 0; i < this.enemies.length; i++) {
        int id = in.readInt();
        int hp = in.readInt();
        int attack = in.readInt();
        this.enemies[i] = new Combatant(new ShopItem(id, "", 0, hp, attack));
        this.enemies[i].image = Image.createImage("/images/battle/" + in.readUTF());
      }
      // The condition count is read as a byte and counts down to zero, so a count of 0 adds no
      // conditions.
      for (int i = in.readByte(); i > 0; i--) {
        this.conditions.addElement(new ProgressCondition(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()));
      }
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /** Blocks until the battle ends; won, lost, or neither for a draw. */
  public final void play() {
    current = this;
    show(500);
    // With no slots the loop never runs: the battle is lost before a turn is played, and won stays
    // false.
    this.lost = this.slots.length == 0;
    while (!this.lost) {
      // The turn number goes up before the conditions are checked, so the first check sees stageId
      // 1.
      this.stageId++;
      if (conditionMet()) {
        break;
      }
      pickTarget();
      Combatant foe = this.enemies[this.target];
      for (int i = 0; i < this.slots.length; i++) {
        if (this.slots[i].status.hp > 0) {
          hit(foe, this.slots[i].status.attack);
        }
      }
      // down() checks every enemy, not just the target, so a win needs the whole troop at 0 HP.
      this.won = down(this.enemies);
      if (this.won || conditionMet()) {
        break;
      }
      show(300);
      for (int i = 0; i < this.enemies.length; i++) {
        // The down(slots) check stops the enemies once every slot has fallen; the random pick
        // below relies on it, because its search only ends at a living slot.
        if (this.enemies[i].status.hp > 0 && !down(this.slots)) {
          // Starts at a random slot and steps right, wrapping, to the first living one: with 3
          // slots and 1 and 2 down, a pick of 1 moves to 2 and then wraps to 0.
          int pick = Math.abs(MapCharacter.random.nextInt()) % this.slots.length;
          while (this.slots[pick].status.hp <= 0) {
            pick = (pick + 1) % this.slots.length;
          }
          hit(this.slots[pick], this.enemies[i].status.attack);
        }
      }
      this.lost = down(this.slots);
    }
    show(500);
    // The won test in the loop header means a loss or a draw gives out no wins.
    for (int i = 0; this.won && i < this.slots.length; i++) {
      if (this.slots[i].status.hp > 0) {
        this.slots[i].status.wins++;
      }
    }
    current = null;
  }

  /**
   * True only when ProgressCondition.anyMet accepts the whole list and at least one condition's
   * isMet also holds; an empty list goes through the same test.
   */
  private boolean conditionMet() {
    if (!ProgressCondition.anyMet(this.conditions)) {
      return false;
    }
    for (int i = 0; i < this.conditions.size(); i++) {
      if (((ProgressCondition) this.conditions.elementAt(i)).isMet()) {
        return true;
      }
    }
    return false;
  }

  // Shows the battle while left and right move the target over the living enemies, until a fresh
  // fire: the press of the last turn must be let go first.
  private void pickTarget() {
    int n = this.enemies.length;
    int keys = 0;
    // Without this wait, the fire press that ended the last turn would be read at once and attack
    // again.
    Display2.waitForKeyRelease(this.canvas);
    do {
      // Keys are compared for equality, so a press of two keys together counts as none of them and
      // only redraws.
      if (keys == GameCanvas.RIGHT_PRESSED) {
        this.target = (this.target + 1) % n;
      } else if (keys == GameCanvas.LEFT_PRESSED) {
        // Steps left past the dead ones; the loop below only steps right.
        do {
          this.target = (this.target + n - 1) % n;
        } while (this.enemies[this.target].status.hp <= 0);
      }
      // Moves right to a living enemy; with n 3, target 0 dead and 1 alive, the target becomes 1.
      // The loop ends only if some enemy lives, which the turn loop ensures by stopping once the
      // troop is down.
      while (this.enemies[this.target].status.hp <= 0) {
        this.target = (this.target + 1) % n;
      }
      // A frame with no key is held 50 ms; after an arrow it is held 200 ms, so a held arrow moves
      // the cursor about five times a second instead of every poll.
      show(keys == 0 ? 50 : 200);
      keys = this.canvas.getKeyStates();
    } while (keys != GameCanvas.FIRE_PRESSED);
  }

  private static void hit(Combatant unit, int attack) {
    // HP is floored at 0: 5 HP hit by 8 becomes 0, and 10 hit by 3 becomes 7.
    unit.status.hp = unit.status.hp > attack ? unit.status.hp - attack : 0;
  }

  /**
   * An empty array counts as down, because no unit has HP above 0.
   */
  private static boolean down(Combatant[] units) {
    for (int i = 0; i < units.length; i++) {
      if (units[i].status.hp > 0) {
        return false;
      }
    }
    return true;
  }

  // Draws the background, the living enemies with their HP and the target's cursor, and the
  // slots' panel, then shows the frame for ms.
  private void show(long ms) {
    Graphics g = this.graphics;
    int x = Display2.offsetX;
    int y = Display2.offsetY;
    Display2.clearGraphics(g, 0);
    if (cachedImage != null) {
      g.drawImage(cachedImage, x, y, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(Display2.textColor);
    // Splits the width into equal columns, one per enemy, with Math.max guarding an empty troop: a
    // width of 240 and 3 enemies give columns of 80, centred at x+40, x+120 and x+200.
    int column = Display2.screenWidth / Math.max(1, this.enemies.length);
    for (int i = 0; i < this.enemies.length; i++) {
      Combatant foe = this.enemies[i];
      int centre = x + column * i + column / 2;
      if (foe.status.hp > 0) {
        g.drawImage(foe.image, centre, y + 40, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(foe.status.hp), centre, y + 44 + foe.image.getHeight(), Graphics.TOP | Graphics.HCENTER);
      }
      // The cursor is hidden once won or lost is set, so the last frame of a win or a loss shows
      // none.
      if (i == this.target && !this.won && !this.lost) {
        g.drawImage(GameEngine.instance.cursorImage, centre, y + 28, Graphics.TOP | Graphics.HCENTER);
      }
    }
    // The slot panel is three text rows plus 8 px tall and sits at the bottom of the screen, with
    // rows starting 4 px below its top.
    int top = y + Display2.screenHeight - 3 * Display2.lineHeight - 8;
    RectPainter.drawPanel(x, top, Display2.screenWidth, 3 * Display2.lineHeight + 8, GameEngine.instance.screenLayer);
    g.setColor(Display2.textColor);
    for (int i = 0; i < this.slots.length; i++) {
      ShopItem member = this.slots[i].status;
      int row = top + 4 + i * Display2.lineHeight;
      g.drawString(member.name, x + 8, row, Graphics.TOP | Graphics.LEFT);
      g.drawString(member.hp + "/" + member.maxHp, x + Display2.screenWidth - 8, row, Graphics.TOP | Graphics.RIGHT);
    }
    Display2.paintOverlay(g);
    this.canvas.flushGraphics();
    Display2.sleep(ms);
  }
}
