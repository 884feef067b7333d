// Stand-in for Bukkit's NamespacedKey: only what BelvoNia calls.
package org.bukkit;

import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;

/** A {@code namespace:value} key, usable wherever Adventure takes a {@link Key}. */
public final class NamespacedKey implements Key {

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALUE = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return fromString("minecraft:" + key);
    }

    /**
     * Parses {@code ns:value} or {@code value} (namespace minecraft); null when invalid.
     *
     * @throws IllegalArgumentException on a null or empty string, as Paper does
     */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        int colon = string.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : string.substring(0, colon);
        String key = string.substring(colon + 1);
        return NAMESPACE.matcher(namespace).matches() && VALUE.matcher(key).matches()
                ? new NamespacedKey(namespace, key) : null;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key k && namespace.equals(k.namespace()) && key.equals(k.value());
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
