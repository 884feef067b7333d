// Stand-in for Paper's PluginMeta: the plugin.yml fields BelvoNia and the server read.
package io.papermc.paper.plugin.configuration;

import java.util.Map;

/**
 * A plugin's description from plugin.yml.
 *
 * @param permissions each declared permission node with its default ({@code true}, {@code op},
 *                    {@code not op} or {@code false})
 */
public record PluginMeta(String name, String version, String mainClass, Map<String, String> permissions) {

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
