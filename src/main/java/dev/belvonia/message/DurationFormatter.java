package dev.belvonia.message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/** Formats a time span as hours, minutes and seconds with the units of the language file. */
public final class DurationFormatter {

    private DurationFormatter() {
    }

    /** Leading zero units are left out: 1h 0m 5s, 4m 2s, 7s; zero or negative gives 0s. */
    public static Component format(Duration duration, Messages messages) {
        long total = Math.max(0, duration.getSeconds());
        long hours = total / 3600;
        long minutes = total % 3600 / 60;
        List<Component> parts = new ArrayList<>();
        if (hours > 0) {
            parts.add(unit(messages, "time.hours", hours));
        }
        if (hours > 0 || minutes > 0) {
            parts.add(unit(messages, "time.minutes", minutes));
        }
        parts.add(unit(messages, "time.seconds", total % 60));
        return Component.join(JoinConfiguration.separator(messages.get("time.separator")), parts);
    }

    private static Component unit(Messages messages, String key, long amount) {
        return messages.get(key, Placeholder.unparsed("amount", String.valueOf(amount)));
    }
}
