// Stand-in for Paper's ReloadableRegistrarEvent.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A life-cycle event that hands out a registrar. */
public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {

    R registrar();
}
