package dev.belvonia.config;

import java.time.Duration;

/**
 * The join reminder ({@code join-reminder:} in {@code config.yml}).
 *
 * @param enabled whether reminders are sent at all
 * @param delay   wait after the join
 */
public record JoinReminderSettings(boolean enabled, Duration delay) {
}
