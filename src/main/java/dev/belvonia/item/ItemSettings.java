package dev.belvonia.item;

import dev.belvonia.message.Messages;

import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * Config-shaped item definition - the read/validate/build core for items defined in config.
 * Names and lore are kept as raw MiniMessage strings so placeholders resolve at render time;
 * unknown materials fall back rather than throw, so a fat-fingered material name cannot break
 * the whole menu.
 */
public record ItemSettings(Material material, int amount, String name, List<String> lore,
                           boolean glow, Float customModelData, boolean hideAttributes,
                           boolean hideTooltip) {

    public static final Material FALLBACK_MATERIAL = Material.BARRIER;

    /** Reads the item at {@code key} under {@code parent}. Accepts either the bare-string form
     *  ({@code preview-item: DIAMOND_SWORD}) or the full map form. Unknown materials fall back to
     *  {@link #FALLBACK_MATERIAL}, with a warning naming the path so the operator can fix it. */
    public static ItemSettings fromConfig(ConfigurationSection parent, String key, Logger logger) {
        return read(parent, key, logger, false);
    }

    /** As {@link #fromConfig}, but defaulting {@code hide-tooltip} to {@code true}. Returns
     *  {@code null} when the map form sets {@code enabled: false}. */
    public static ItemSettings fillerFromConfig(ConfigurationSection parent, String key, Logger logger) {
        // Only the map form can switch the filler off. A bare string always yields an item.
        if (parent.isConfigurationSection(key) && !parent.getBoolean(key + ".enabled", true)) {
            return null;
        }
        return read(parent, key, logger, true);
    }

    private static ItemSettings read(ConfigurationSection parent, String key, Logger logger,
                                     boolean hideTooltipByDefault) {
        String path = fullPath(parent, key);

        // In the bare-string form every setting except material takes its default.
        if (parent.isString(key)) {
            Material material = parseMaterial(parent.getString(key, ""), path, logger);
            return new ItemSettings(material, 1, null, null, false, null, false, hideTooltipByDefault);
        }

        ConfigurationSection section = parent.getConfigurationSection(key);
        if (section == null) {
            // A key that is absent, or neither a string nor a section, gives a visible fallback
            // item rather than an empty slot.
            logger.warning(path + ": item section is missing - using " + FALLBACK_MATERIAL + ".");
            return new ItemSettings(FALLBACK_MATERIAL, 1, null, null, false, null, false,
                    hideTooltipByDefault);
        }

        Material material = parseMaterial(section.getString("material", ""), path + ".material", logger);
        // Not range-checked here. ItemBuilder clamps it to the material's stack size.
        int amount = section.getInt("amount", 1);
        // Null leaves the name to the message key in build.
        String name = section.getString("name");
        // Null means "not set", which falls back to the lang lore. An empty list in config pins an
        // item with no lore at all.
        List<String> lore = section.isList("lore") ? List.copyOf(section.getStringList("lore")) : null;
        boolean glow = section.getBoolean("glow", false);
        // An unset node reads back 0, which would wrongly stamp the component, so presence is
        // read with isSet.
        Float customModelData = section.isSet("custom-model-data")
                ? (float) section.getDouble("custom-model-data") : null;
        boolean hideAttributes = section.getBoolean("hide-attributes", false);
        // Fillers default to hidden tooltips. Other items default to showing them.
        boolean hideTooltip = section.getBoolean("hide-tooltip", hideTooltipByDefault);

        return new ItemSettings(material, amount, name, lore, glow, customModelData, hideAttributes, hideTooltip);
    }

    /** Builder pre-seeded with this config's static styling (amount, glow, custom-model-data,
     *  attribute/tooltip visibility); name and lore are rendered per-render via {@link #build}
     *  because they can carry placeholders. */
    public ItemBuilder builder() {
        // A fresh builder each call, so per-render names and lore never leak between renders.
        return ItemBuilder.of(material).amount(amount).glow(glow).customModelData(customModelData)
                .hideAttributes(hideAttributes).hideTooltip(hideTooltip);
    }

    /** Renders name and lore through {@link Messages} with the supplied placeholders. An explicit
     *  {@code name:} string in config overrides the message fallback, so an operator can pin a name
     *  without touching the lang file. The {@code textKey} seeds {@code <textKey>.name} /
     *  {@code <textKey>.lore} messages - pass {@code null} to render config-only. */
    public ItemStack build(Messages messages, String textKey, TagResolver... placeholders) {
        ItemBuilder builder = builder();
        if (name != null) {
            // Config strings are parsed as MiniMessage with the same placeholders as lang
            // messages.
            builder.name(messages.parse(name, placeholders));
        } else if (textKey != null) {
            builder.name(messages.get(textKey + ".name", placeholders));
        }
        if (lore != null) {
            builder.lore(lore.stream().map(line -> messages.parse(line, placeholders)).toList());
        } else if (textKey != null) {
            builder.lore(messages.getLines(textKey + ".lore", placeholders));
        }
        return builder.build();
    }

    private static Material parseMaterial(String name, String path, Logger logger) {
        Material material = Material.matchMaterial(name);
        // Air and materials with no item form are rejected, because neither can be shown as a
        // button.
        if (material == null || material.isAir() || !material.isItem()) {
            logger.warning(path + ": unknown item '" + name + "' - using " + FALLBACK_MATERIAL + ".");
            return FALLBACK_MATERIAL;
        }
        return material;
    }

    private static String fullPath(ConfigurationSection parent, String key) {
        String parentPath = parent.getCurrentPath();
        // Top-level sections have no path prefix, so only the key is used.
        return parentPath == null || parentPath.isEmpty() ? key : parentPath + "." + key;
    }
}
