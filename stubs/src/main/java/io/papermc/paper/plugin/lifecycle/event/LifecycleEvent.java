// Stand-in for Paper's LifecycleEvent.
package io.papermc.paper.plugin.lifecycle.event;

/** An event of a plugin's life cycle. */
public interface LifecycleEvent {
}
