package dev.belvonia.item;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Fluent builder for the menu's display items.
 *
 * <p>Names and lore are rendered as <em>non-italic</em> Adventure components: vanilla renders
 * item names in italics whenever a name is set, which is never what you want in UI chrome, but a
 * deliberate {@code <italic>} tag in a message must still win - hence {@code decorationIfAbsent}.
 *
 * <p>{@link #glow(boolean)} with {@code true} sets the {@code enchantment-glint-override}
 * component to force a glint; {@code false} leaves the item's own behaviour.
 * {@link #customModelData(Float)} stamps the {@code custom-model-data} float component for
 * resource-pack models, and {@link #hideAttributes(boolean)} / {@link #hideTooltip(boolean)} set
 * the {@code tooltip-display} component to strip the stat block or the whole hover card.
 */
public final class ItemBuilder {

    private final Material material;
    private int amount = 1;
    private Component name;
    /**
     * Empty by default, so build leaves the item's lore untouched unless lore is given.
     */
    private List<Component> lore = List.of();
    private boolean glow;
    /**
     * Boxed so that null can mean "not set", separate from a real 0.
     */
    private Float customModelData;
    private boolean hideAttributes;
    private boolean hideTooltip;

    private ItemBuilder(Material material) {
        this.material = material;
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material);
    }

    public ItemBuilder amount(int amount) {
        // Clamped to what one stack of this material can hold. For example, 100 on a 64-stack item
        // gives 64, and 0 gives 1. An item that stacks to 1 always gets 1.
        this.amount = Math.clamp(amount, 1, material.getMaxStackSize());
        return this;
    }

    public ItemBuilder name(Component name) {
        this.name = name;
        return this;
    }

    public ItemBuilder lore(List<Component> lore) {
        // A copy, so changes to the caller's list after this call do not reach the item.
        this.lore = List.copyOf(lore);
        return this;
    }

    /** Forces the enchantment glint ({@code true}) via the {@code enchantment-glint-override}
     *  component; {@code false} leaves the item's default. */
    public ItemBuilder glow(boolean glow) {
        this.glow = glow;
        return this;
    }

    /** Stamps the {@code custom-model-data} float for a resource-pack model; {@code null} leaves
     *  the item unmodified. */
    public ItemBuilder customModelData(Float customModelData) {
        this.customModelData = customModelData;
        return this;
    }

    /** Hides the attribute modifiers from the hover card, for a decorative
     *  button made of a real weapon or armour piece. */
    public ItemBuilder hideAttributes(boolean hideAttributes) {
        this.hideAttributes = hideAttributes;
        return this;
    }

    /** Hides the whole hover card. */
    public ItemBuilder hideTooltip(boolean hideTooltip) {
        this.hideTooltip = hideTooltip;
        return this;
    }

    public ItemStack build() {
        ItemStack item = ItemStack.of(material, amount);
        // Name and lore go through item meta, and the data components are set afterwards on the
        // finished stack.
        item.editMeta(meta -> {
            if (name != null) {
                meta.displayName(noItalic(name));
            }
            if (!lore.isEmpty()) {
                // Each line is de-italicised on its own, since vanilla italicises every lore line.
                meta.lore(lore.stream().map(ItemBuilder::noItalic).toList());
            }
        });
        // Only ever force glint ON here; `false` keeps the item's natural default.
        if (glow) {
            item.setData(DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        if (customModelData != null) {
            // Stored as a single float entry.
            item.setData(DataComponentTypes.CUSTOM_MODEL_DATA, CustomModelData.customModelData()
                    .addFloat(customModelData).build());
        }
        if (hideAttributes || hideTooltip) {
            // hideTooltip hides the whole card even when attributes are shown - the two are not
            // mutually exclusive.
            TooltipDisplay.Builder tooltip = TooltipDisplay.tooltipDisplay().hideTooltip(hideTooltip);
            if (hideAttributes) {
                // Only the attribute block is hidden here. Other tooltip lines stay unless
                // hideTooltip is set.
                tooltip.addHiddenComponents(DataComponentTypes.ATTRIBUTE_MODIFIERS);
            }
            item.setData(DataComponentTypes.TOOLTIP_DISPLAY, tooltip.build());
        }
        return item;
    }

    private static Component noItalic(Component component) {
        // Only fills in italic when the component leaves it unset, so an explicit italic in the
        // source is kept.
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
