package dev.belvonia.streak;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Day boundaries, computed from an injected clock and a configured time zone rather than
 * the system default. Everything goes through this.
 */
public final class RewardClock {

	private final Clock clock;
	private final ZoneId zone;

	public RewardClock(final Clock clock, final ZoneId zone) {
		this.clock = clock;
		this.zone = zone;
	}

	public ZoneId zone() {
		return this.zone;
	}

	public Instant now() {
		return this.clock.instant();
	}

	/** Today's date in the configured time zone. */
	public LocalDate today() {
		// Reading the injected clock rather than the system time lets tests fix the date, and the
		// zone decides where midnight falls.
		return LocalDate.ofInstant(this.clock.instant(), this.zone);
	}

	/** When the current day ends, in the configured time zone. */
	public ZonedDateTime nextResetAt() {
		// atStartOfDay picks the first valid time when a daylight-saving change skips midnight, so
		// a day can be 23 or 25 hours long.
		return today().plusDays(1).atStartOfDay(this.zone);
	}

	public Duration timeUntilNextReset() {
		return Duration.between(this.clock.instant(), nextResetAt().toInstant());
	}

	/**
	 * Resolves a configured zone id, falling back to {@code fallback} when blank.
	 *
	 * @throws IllegalArgumentException for an unknown zone id, so a typo fails startup
	 *     instead of silently picking the wrong day
	 */
	public static ZoneId parseZone(final String configured, final ZoneId fallback) {
		if (configured == null || configured.isBlank()) {
			return fallback;
		}
		try {
			// Surrounding whitespace is allowed, and ZoneId.of throws DateTimeException for ids
			// that are unknown or malformed.
			return ZoneId.of(configured.trim());
		} catch (final DateTimeException exception) {
			throw new IllegalArgumentException("unknown time zone '" + configured + "'", exception);
		}
	}
}
