// Stand-in for Paper's LifecycleEventType.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A kind of life-cycle event. */
public record LifecycleEventType<E extends LifecycleEvent>(String name) {
}
