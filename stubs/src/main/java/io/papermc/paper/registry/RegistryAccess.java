// Stand-in for Paper's RegistryAccess: only what BelvoNia calls; it knows the sound registry alone.
package io.papermc.paper.registry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;

/** Access to the server's registries. */
public final class RegistryAccess {

    /**
     * In this stub the only registry is sounds, a fixed list of vanilla keys; any other registry
     * key throws IllegalArgumentException, whereas Paper serves every registry.
     */
    private static final RegistryAccess ACCESS = new RegistryAccess();
    private static final Registry<Sound> SOUNDS = registry(Stream.of("ui.button.click",
            "ui.toast.in", "ui.toast.out", "ui.toast.challenge_complete", "entity.player.levelup",
            "entity.player.burp", "entity.experience_orb.pickup", "entity.item.pickup",
            "entity.villager.no", "entity.villager.yes", "entity.villager.trade",
            "entity.enderman.teleport", "entity.firework_rocket.launch",
            "entity.firework_rocket.twinkle", "entity.firework_rocket.blast", "block.note_block.bass",
            "block.note_block.pling", "block.note_block.bell", "block.note_block.chime",
            "block.note_block.harp", "block.chest.open", "block.chest.close", "block.anvil.land",
            "block.anvil.use", "block.amethyst_block.chime", "block.enchantment_table.use",
            "item.book.page_turn", "item.armor.equip_gold", "item.totem.use")
            .map(NamespacedKey::minecraft).<Sound>map(key -> () -> key));

    private RegistryAccess() {
    }

    public static RegistryAccess registryAccess() {
        return ACCESS;
    }

    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
        if (key != RegistryKey.SOUND_EVENT) {
            throw new IllegalArgumentException("No stand-in registry " + key);
        }
        return (Registry<T>) SOUNDS;
    }

    private static <T extends Keyed> Registry<T> registry(Stream<T> entries) {
        Map<NamespacedKey, T> byKey = new LinkedHashMap<>();
        entries.forEach(entry -> byKey.put(entry.getKey(), entry));
        return new Registry<>() {
            @Override
            public T get(NamespacedKey key) {
                return byKey.get(key);
            }

            @Override
            public Iterator<T> iterator() {
                return byKey.values().iterator();
            }
        };
    }
}
