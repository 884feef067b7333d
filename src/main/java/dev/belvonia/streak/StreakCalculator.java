package dev.belvonia.streak;

import java.time.LocalDate;

/**
 * The streak rules. Pure functions over a {@link StreakState} and a date, free of side
 * effects. At most one claim per calendar day is allowed.
 */
public final class StreakCalculator {

	private final int cycleLength;
	private final MissedDayMode missedDayMode;

	public StreakCalculator(final int cycleLength, final MissedDayMode missedDayMode) {
		if (cycleLength < 1) {
			throw new IllegalArgumentException("cycleLength must be at least 1, got " + cycleLength);
		}
		this.cycleLength = cycleLength;
		this.missedDayMode = missedDayMode;
	}

	public int cycleLength() {
		return this.cycleLength;
	}

	/** Whether this player has already collected the reward for {@code today}. */
	public boolean claimedToday(final StreakState state, final LocalDate today) {
		final LocalDate last = state.lastClaimDate();
		// A last claim dated after today, for example after the clock or the zone changes, also
		// counts as claimed today, which blocks claims until that date.
		return last != null && !last.isBefore(today);
	}

	/** Whether this player can collect the reward on {@code today}: the daily check. */
	public boolean isAvailable(final StreakState state, final LocalDate today) {
		return !claimedToday(state, today);
	}

	/** The cycle day the next claim pays out ({@code 1..cycleLength}). */
	public int nextDay(final StreakState state, final LocalDate today) {
		// A cycleDay of 0 with a date set comes from setDay(..., 1) and also means day 1 is next.
		if (state.lastClaimDate() == null || state.cycleDay() <= 0) {
			return 1;
		}
		// Once today is claimed there is no gap yet, so this is the day tomorrow would pay.
		if (claimedToday(state, today)) {
			return following(state.cycleDay());
		}
		if (missedDay(state, today) && this.missedDayMode == MissedDayMode.RESET) {
			return 1;
		}
		return following(state.cycleDay());
	}

	/** The current streak for display: 0 when a day was missed since the last claim. */
	public int currentStreak(final StreakState state, final LocalDate today) {
		final LocalDate last = state.lastClaimDate();
		if (last == null) {
			return 0;
		}
		if (!missedDay(state, today)) {
			return state.streak();
		}
		return 0;
	}

	/** The state after a claim; throws if today's reward was already claimed. */
	public StreakState claim(final StreakState state, final LocalDate today) {
		if (claimedToday(state, today)) {
			throw new IllegalStateException("The reward for " + today + " has already been claimed.");
		}
		// The streak is built on currentStreak, so a claim after a gap restarts it at 1.
		return new StreakState(
		        nextDay(state, today),
		        currentStreak(state, today) + 1,
		        state.totalClaims() + 1,
		        today,
		        state.version() + 1
		);
	}

	/** How a cycle day looks right now. */
	public DayState dayState(final StreakState state, final LocalDate today, final int day) {
		if (claimedToday(state, today)) {
			// Today's reward is collected; the cycle moves on when the next day starts.
			final int claimedUpTo = Math.min(state.cycleDay(), this.cycleLength);
			return day <= claimedUpTo ? DayState.CLAIMED : DayState.LOCKED;
		}
		final int next = nextDay(state, today);
		// After a RESET the next day is 1, so no day is shown as claimed.
		if (day < next) {
			return DayState.CLAIMED;
		}
		return day == next ? DayState.AVAILABLE : DayState.LOCKED;
	}

	/**
	 * Sets the cycle position without claiming a reward, so that {@code day} is the next
	 * one paid out.
	 *
	 * <p>If today is already claimed, the change takes effect tomorrow. Otherwise the last
	 * claim date is moved to yesterday so the chosen day can be claimed today; a streak
	 * broken by a missed day drops to 0.
	 */
	public StreakState setDay(final StreakState state, final LocalDate today, final int day) {
		if (day < 1 || day > this.cycleLength) {
			throw new IllegalArgumentException("day must be between 1 and " + this.cycleLength + ", got " + day);
		}
		if (today.equals(state.lastClaimDate())) {
			return new StreakState(day - 1, state.streak(), state.totalClaims(),
			        state.lastClaimDate(), state.version() + 1);
		}
		// The streak is read before the date moves, because a last claim dated yesterday would
		// hide a missed day.
		return new StreakState(day - 1, currentStreak(state, today), state.totalClaims(),
		        today.minusDays(1), state.version() + 1);
	}

	/** Back to day 1 with a streak of 0, keeping the lifetime claim count. */
	public StreakState reset(final StreakState state, final LocalDate today) {
		final StreakState dayOne = setDay(state, today, 1);
		// The version is bumped once, by setDay.
		return new StreakState(dayOne.cycleDay(), 0, dayOne.totalClaims(), dayOne.lastClaimDate(), dayOne.version());
	}

	/** Whether at least one full day passed without a claim since the last one. */
	private boolean missedDay(final StreakState state, final LocalDate today) {
		final LocalDate last = state.lastClaimDate();
		// A last claim on the 3rd counts as a missed day on the 5th but not on the 4th.
		return last != null && last.isBefore(today.minusDays(1));
	}

	private int following(final int day) {
		// With a cycle length of 7, day 7 and any value above it wrap to 1.
		return day >= this.cycleLength ? 1 : day + 1;
	}
}
