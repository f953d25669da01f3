/*
 * Wraps a ShopItem for a battle; the maximum hit points are read through to it each time, so they
 * follow the member's stats.
 */
package unnamed;

import current.ShopItem;

import javax.microedition.lcdui.Image;

/**
 * One side's unit in a battle: status is a selected member, or for an enemy a ShopItem made from
 * its troop record (id, hp, attack).
 */
public final class Combatant {
  ShopItem status;
  // an enemy's picture; members have none
  Image image;

  Combatant(ShopItem status) {
    this.status = status;
  }

  int getMaxHp() {
    return status.maxHp;
  }
}
