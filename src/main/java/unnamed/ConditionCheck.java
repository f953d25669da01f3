/*
 * Decides between two action lists on an EventPage by testing a list of conditions against global
 * game state: bag variables, selected items, gold, unlocked flags and counters. The conditions are
 * combined with AND, and the first failing one stops the loop. evaluate then hands thenActions or
 * elseActions to page.executeActions. Condition kinds with no case here count as passed.
 */
package unnamed;

import current.RPGMIDlet;
import current.ShopItem;

import java.util.Vector;

public final class ConditionCheck extends BaseScreen {
	private Vector conditions;
	private Vector thenActions;
	private Vector elseActions;
	
	public ConditionCheck(final Vector conditions, final Vector thenActions, final Vector elseActions) {
		commandType = 38;
		this.conditions = conditions;
		this.thenActions = thenActions;
		this.elseActions = elseActions;
	}
	
	/**
	 * An empty condition list leaves passed true, so the then-actions run.
	 */
	public final void evaluate(final EventPage page) {
		boolean passed = true;
		final int count = this.conditions.size();
		conditionLoop:
		for (int index = 0; index < count; index++) {
			// condition[0] picks the kind of check, and the remaining entries are its operands.
			final int[] condition = (int[])this.conditions.elementAt(index);
			checkCondition:
			switch(condition[0]) {
			// The labeled break moves on to the next condition once any variable matches. Reaching
			// the end of the loop means none matched, e.g. {0, 4, 10} passes only if some variable
			// {4, v} has v >= 10.
			case 0: {
				final int variableCount = RPGMIDlet.instance.bag.variables.size();
				for (int j = 0; j < variableCount; j++) {
					final int[] variable = (int[])RPGMIDlet.instance.bag.variables.elementAt(j);
					if (variable[0] == condition[1] && variable[1] >= condition[2]) {
						break checkCondition;
					}
				}
				passed = false;
				break conditionLoop;
			}
			// Kinds 1 and 2 both search the selected items for id condition[1]. Kind 1 asks the
			// item through hasAtLeast, while kind 2 compares getCount directly.
			case 1:
				for (int j = 0; j < RPGMIDlet.instance.items.selected.size(); j++) {
					final ShopItem item = (ShopItem)RPGMIDlet.instance.items.selected.elementAt(j);
					if (item.id == condition[1] && item.hasAtLeast(condition[2])) {
						break checkCondition;
					}
				}
				passed = false;
				break conditionLoop;
			case 2:
				for (int j = 0; j < RPGMIDlet.instance.items.selected.size(); j++) {
					final ShopItem item = (ShopItem)RPGMIDlet.instance.items.selected.elementAt(j);
					if (item.id == condition[1] && item.getCount() >= condition[2]) {
						break checkCondition;
					}
				}
				passed = false;
				break conditionLoop;
			case 5: {
				if (RPGMIDlet.instance.bag.gold < condition[1]) {
					passed = false;
					break conditionLoop;
				}
				break;
			}
			// Every entry from index 1 on is a flag index that must be unlocked, so a bare {7}
			// passes.
			case 7:
				for (int j = 1; j < condition.length; j++) {
					if (!GameEngine.instance.gameState.flagsUnlocked[condition[j]]) {
						passed = false;
						break conditionLoop;
					}
				}
				break;
			case 8:
				// Half-open range: {8, 2, 5, 10} passes for counters[2] from 5 to 9 and fails at
				// 10.
				if (GameEngine.instance.gameState.counters[condition[1]] >= condition[2] && GameEngine.instance.gameState.counters[condition[1]] < condition[3]) {
					break;
				}
				passed = false;
				break conditionLoop;
			default:
				break;
			}
		}

		if (passed) {
			page.executeActions(this.thenActions);
		} else {
			page.executeActions(this.elseActions);
		}

	}
}
