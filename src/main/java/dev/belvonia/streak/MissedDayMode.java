package dev.belvonia.streak;

/**
 * What happens to the cycle when a full day passes without a claim.
 *
 * <p>With {@link #RESET} the next claim pays out day 1 again; with {@link #CONTINUE} it
 * pays out the day after the last one claimed. The consecutive-day streak starts over in
 * both modes.
 */
public enum MissedDayMode {
	/**
	 * After claiming day 3 and missing a day, RESET pays day 1 next, while CONTINUE pays day 4.
	 */
	RESET,
	CONTINUE
}
