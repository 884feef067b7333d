// Stand-in for Paper's DataComponentTypes: only what BelvoNia calls.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

import org.bukkit.NamespacedKey;

/** The data component types BelvoNia sets on items. */
public final class DataComponentTypes {

    /**
     * Each type here is a plain record holding only its vanilla key, whereas Paper takes its types
     * from the server's registry.
     */
    public static final DataComponentType.Valued<Boolean> ENCHANTMENT_GLINT_OVERRIDE =
            type("enchantment_glint_override");
    public static final DataComponentType.Valued<CustomModelData> CUSTOM_MODEL_DATA =
            type("custom_model_data");
    public static final DataComponentType.Valued<TooltipDisplay> TOOLTIP_DISPLAY =
            type("tooltip_display");
    public static final DataComponentType ATTRIBUTE_MODIFIERS = type("attribute_modifiers");

    private DataComponentTypes() {
    }

    private static <T> DataComponentType.Valued<T> type(String name) {
        return new Type<>(NamespacedKey.minecraft(name));
    }

    private record Type<T>(NamespacedKey getKey) implements DataComponentType.Valued<T> {
        @Override
        public String toString() {
            return getKey.asString();
        }
    }
}
