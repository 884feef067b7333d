// Stand-in for Paper's RegistryKey: only what BelvoNia calls.
package io.papermc.paper.registry;

import org.bukkit.Sound;

/** Names one of the server's registries. */
public final class RegistryKey<T> {

    public static final RegistryKey<Sound> SOUND_EVENT = new RegistryKey<>("sound_event");

    private final String name;

    private RegistryKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
