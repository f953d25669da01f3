package unnamed;

import current.ShopItem;

/** One side's unit in a battle. */
public final class Combatant {
  ShopItem status;

  Combatant(ShopItem status) {
    this.status = status;
  }

  int getMaxHp() {
    return status.maxHp;
  }
}
