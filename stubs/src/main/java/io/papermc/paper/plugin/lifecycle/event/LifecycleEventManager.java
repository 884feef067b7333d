// Stand-in for Paper's LifecycleEventManager: only what BelvoNia calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.function.Consumer;

/** Takes a plugin's handlers for life-cycle events. */
public interface LifecycleEventManager {

    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<E> type, Consumer<? super E> handler);
}
