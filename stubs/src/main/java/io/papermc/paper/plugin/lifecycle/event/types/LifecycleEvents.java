// Stand-in for Paper's LifecycleEvents: only the command registration event.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/** The life-cycle events a plugin can handle. */
public final class LifecycleEvents {

    /** Fired after onEnable; its registrar takes the plugin's commands. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS =
            new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}
