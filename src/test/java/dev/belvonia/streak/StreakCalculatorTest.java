/*
 * Drives StreakCalculator over a 7-day cycle in both missed-day modes, always against the same
 * fixed TODAY. The state() helper dates the last claim a number of days back and gives it version
 * 4, so every expected result of a change carries version 5.
 */
package dev.belvonia.streak;

import static dev.belvonia.streak.DayState.AVAILABLE;
import static dev.belvonia.streak.DayState.CLAIMED;
import static dev.belvonia.streak.DayState.LOCKED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class StreakCalculatorTest {

    static final LocalDate TODAY = LocalDate.of(2025, 3, 10);
    final StreakCalculator reset = new StreakCalculator(7, MissedDayMode.RESET);
    final StreakCalculator carryOn = new StreakCalculator(7, MissedDayMode.CONTINUE);

    /**
     * Fields in order: cycle day, streak, total claims, last claim date and version.
     */
    static StreakState state(int day, int streak, int total, int daysAgo) {
        return new StreakState(day, streak, total, TODAY.minusDays(daysAgo), 4);
    }

    @Test
    void claimsMoveToTheNextDayOnceADayAndWrapAtTheEndOfTheCycle() {
        StreakState first = reset.claim(StreakState.fresh(), TODAY);
        assertEquals(new StreakState(1, 1, 1, TODAY, 1), first);
        assertTrue(reset.claimedToday(first, TODAY));
        assertThrows(IllegalStateException.class, () -> reset.claim(first, TODAY));
        assertEquals(2, reset.nextDay(first, TODAY));
        // Claimed yesterday, so today continues the cycle: day 2 becomes day 3, streak 2 becomes 3
        // and total 7 becomes 8.
        assertEquals(new StreakState(3, 3, 8, TODAY, 5), reset.claim(state(2, 2, 7, 1), TODAY));
        // Day 7 wraps back to day 1 while the streak keeps counting, reaching 8.
        assertEquals(new StreakState(1, 8, 8, TODAY, 5), reset.claim(state(7, 7, 7, 1), TODAY));
    }

    @Test
    void aMissedDayEndsTheStreakAndResetsOrContinuesTheCycle() {
        // A last claim two days back misses yesterday, so the current streak is 0; one day back
        // keeps the streak at 5.
        StreakState missed = state(3, 5, 9, 2);
        assertEquals(0, reset.currentStreak(missed, TODAY));
        assertEquals(5, reset.currentStreak(state(3, 5, 9, 1), TODAY));
        // RESET restarts the cycle at day 1, whereas CONTINUE moves on to day 4; in both modes the
        // streak restarts at 1.
        assertEquals(new StreakState(1, 1, 10, TODAY, 5), reset.claim(missed, TODAY));
        assertEquals(new StreakState(4, 1, 10, TODAY, 5), carryOn.claim(missed, TODAY));
        assertEquals(AVAILABLE, reset.dayState(missed, TODAY, 1));
        assertEquals(LOCKED, reset.dayState(missed, TODAY, 3));
        assertEquals(CLAIMED, carryOn.dayState(missed, TODAY, 3));
    }

    @Test
    void dayStatesShowClaimedDaysTheOpenDayAndLockedDays() {
        StreakState yesterday = state(2, 2, 2, 1);
        assertEquals(CLAIMED, reset.dayState(yesterday, TODAY, 2));
        assertEquals(AVAILABLE, reset.dayState(yesterday, TODAY, 3));
        assertEquals(LOCKED, reset.dayState(yesterday, TODAY, 4));
        StreakState today = state(3, 3, 3, 0);
        assertEquals(CLAIMED, reset.dayState(today, TODAY, 3));
        assertEquals(LOCKED, reset.dayState(today, TODAY, 4));
        assertEquals(AVAILABLE, reset.dayState(StreakState.fresh(), TODAY, 1));
    }

    @Test
    void setDayAndResetChooseTheNextDayWithoutAClaim() {
        // setDay(…, 6) stores day 5, so nextDay gives 6. The date stays yesterday, which keeps the
        // claim open today.
        StreakState set = reset.setDay(state(2, 5, 9, 1), TODAY, 6);
        assertEquals(new StreakState(5, 5, 9, TODAY.minusDays(1), 5), set);
        assertEquals(6, reset.nextDay(set, TODAY));
        // A missed day drops the streak; the moved date hides the gap from the next claim.
        StreakState afterGap = reset.setDay(state(2, 5, 9, 4), TODAY, 6);
        assertEquals(new StreakState(5, 0, 9, TODAY.minusDays(1), 5), afterGap);
        assertEquals(new StreakState(6, 1, 10, TODAY, 6), reset.claim(afterGap, TODAY));
        // Today already claimed: the day applies tomorrow.
        StreakState claimed = reset.setDay(state(2, 5, 9, 0), TODAY, 6);
        assertEquals(new StreakState(5, 5, 9, TODAY, 5), claimed);
        assertTrue(reset.claimedToday(claimed, TODAY));
        assertEquals(6, reset.nextDay(claimed, TODAY.plusDays(1)));
        assertEquals(1, reset.nextDay(reset.setDay(state(4, 4, 4, 1), TODAY, 1), TODAY));
        // Day 8 is outside the 7-day cycle.
        assertThrows(IllegalArgumentException.class, () -> reset.setDay(set, TODAY, 8));

        // The day and streak go to 0 while the total of 9 is kept. The date moves to yesterday, so
        // the next claim is day 1 with total 10.
        StreakState cleared = reset.reset(state(5, 5, 9, 1), TODAY);
        assertEquals(new StreakState(0, 0, 9, TODAY.minusDays(1), 5), cleared);
        assertEquals(new StreakState(1, 1, 10, TODAY, 6), reset.claim(cleared, TODAY));
    }
}
