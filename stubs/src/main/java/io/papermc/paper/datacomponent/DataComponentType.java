// Stand-in for Paper's DataComponentType: only what BelvoNia calls.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

/** A kind of item data component, named by its key. */
public interface DataComponentType extends Keyed {

    /** A component that carries a value of type {@code T}. */
    interface Valued<T> extends DataComponentType {
    }

    /** A component that is either present or absent. */
    interface NonValued extends DataComponentType {
    }
}
