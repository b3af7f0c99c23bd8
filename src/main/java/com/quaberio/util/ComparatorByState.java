/*
 * Maps each state to a rank from 0 to 2 and subtracts the ranks, which cannot overflow. Any state
 * other than 1 or 2 sorts with done, last: state 1 against 0 gives 0 - 2 = -2.
 */
package com.quaberio.util;

import java.util.Comparator;

import com.quaberio.model.GameManagement;

/**
 * Orders the task hall by the display state TaskList sets: claimable (1) first, then in
 * progress (2), then done (0). The sort is stable, so equal states keep the server's order.
 */
public class ComparatorByState implements Comparator<GameManagement> {
	private static int rank(int state) {
		switch (state) {
		case 1:
			return 0;
		case 2:
			return 1;
		default:
			return 2;
		}
	}

	@Override
	public int compare(GameManagement a, GameManagement b) {
		return rank(a.getState()) - rank(b.getState());
	}
}
