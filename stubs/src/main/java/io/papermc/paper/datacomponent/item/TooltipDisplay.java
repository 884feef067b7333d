// Stand-in for Paper's TooltipDisplay component: only what BelvoNia calls.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The tooltip-display component: hides the whole tooltip or the lines of some components. */
public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType> hiddenComponents) {

    public TooltipDisplay {
        hiddenComponents = Collections.unmodifiableSet(new LinkedHashSet<>(hiddenComponents));
    }

    public static Builder tooltipDisplay() {
        return new Builder();
    }

    /** Collects the settings of a {@link TooltipDisplay}. */
    public static final class Builder {

        private boolean hideTooltip;
        private final Set<DataComponentType> hidden = new LinkedHashSet<>();

        public Builder hideTooltip(boolean hide) {
            hideTooltip = hide;
            return this;
        }

        public Builder addHiddenComponents(DataComponentType... types) {
            hidden.addAll(List.of(types));
            return this;
        }

        public TooltipDisplay build() {
            return new TooltipDisplay(hideTooltip, hidden);
        }
    }
}
