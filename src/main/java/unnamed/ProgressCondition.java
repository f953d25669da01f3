/*
 * Tests battle progress against up to three optional parts: the current stage id, an enemy of a
 * given id at or below a health percentage, and the party slot at an index at or below one. isMet
 * needs every part that was given to hold, and it is false when none was given. Percentages use
 * integer division, so 59 hp out of 120 counts as 49.
 */
package unnamed;

import java.util.Vector;

public final class ProgressCondition
{
  private boolean hasStage = false;
  private boolean hasEnemy = false;
  private boolean hasSlot = false;
  private int stageId;
  private int enemyId;
  private int slotIndex;
  private int enemyPercent;
  private int slotPercent;
  boolean enabled = false;
  Vector rules;

  // -1 for stage, enemy or slot leaves that part of the condition out
  public ProgressCondition(int stage, int enemy, int enemyLimit, int slot, int slotLimit)
  {
    if (stage != -1)
    {
      this.hasStage = true;
      this.enabled = true;
      this.stageId = stage;
    }
    if (enemy != -1)
    {
      this.hasEnemy = true;
      this.enabled = true;
      this.enemyId = enemy;
      this.enemyPercent = enemyLimit;
    }
    if (slot != -1)
    {
      this.hasSlot = true;
      this.enabled = true;
      this.slotIndex = slot;
      this.slotPercent = slotLimit;
    }
  }

  public final boolean isMet()
  {
    if (!this.enabled) {
      return false;
    }
    boolean stageMet = false;
    boolean enemyMet = false;
    boolean slotMet = false;
    Combatant[] units;
    if ((this.hasStage) && (GameState.current.stageId == this.stageId)) {
      stageMet = true;
    }
    if (this.hasEnemy)
    {
      units = GameState.current.enemies;
      for (int j = 0; j < units.length; j++) {
        // Any one matching enemy is enough; e.g. 30 of 120 hp gives 25, which is met for a limit
        // of 25 or more.
        if ((units[j].status.id == this.enemyId) && (units[j].status.getHp() * 100 / units[j].getMaxHp() <= this.enemyPercent)) {
          enemyMet = true;
        }
      }
    }
    if (this.hasSlot)
    {
      units = GameState.current.slots;
      if (units[this.slotIndex].status.getHp() * 100 / units[this.slotIndex].getMaxHp() <= this.slotPercent) {
        slotMet = true;
      }
    }
    boolean met;
    met = !this.hasStage ? true : stageMet;
    met &= (!this.hasEnemy ? true : enemyMet);
    met &= (!this.hasSlot ? true : slotMet);
    return met;
  }

  public static boolean anyMet(Vector conditions)
  {
    if (conditions == null) {
      return false;
    }
    for (int i = 0; i < conditions.size(); i++)
    {
      // Returns true at the first element whose enabled is set, without calling isMet; a null or
      // empty vector gives false.
      if (((ProgressCondition)conditions.elementAt(i)).enabled) {
        return true;
      }
    }
    return false;
  }
}
