// Stand-in for Paper's CustomModelData component: only what BelvoNia calls.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;

/** The custom-model-data component: values a resource pack selects models by. */
public record CustomModelData(List<Float> floats) {

    public CustomModelData {
        floats = List.copyOf(floats);
    }

    public static Builder customModelData() {
        return new Builder();
    }

    /** Collects the values of a {@link CustomModelData}. */
    public static final class Builder {

        private final List<Float> floats = new ArrayList<>();

        public Builder addFloat(float value) {
            floats.add(value);
            return this;
        }

        public CustomModelData build() {
            return new CustomModelData(floats);
        }
    }
}
