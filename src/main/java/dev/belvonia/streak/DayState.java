package dev.belvonia.streak;

/** How a given day of the cycle currently looks to a player. */
public enum DayState {
	/** Already collected. */
	CLAIMED,
	/** Can be collected right now (there is only ever one). */
	AVAILABLE,
	/** Further in the future. */
	LOCKED
}
