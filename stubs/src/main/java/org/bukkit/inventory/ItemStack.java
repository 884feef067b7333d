// Stand-in for Bukkit's ItemStack: only what BelvoNia and the stand-in server call.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.inventory.SimpleItemMeta;

/** A stack of one material with an amount, item meta and data components. */
public class ItemStack implements Cloneable {

    private static final Pattern WORD_START = Pattern.compile("\\b\\w");

    private final Material type;
    private int amount;
    private ItemMeta meta = new SimpleItemMeta();
    private Map<DataComponentType, Object> data = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public static ItemStack of(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        // Data components set through setData are ignored here, while Paper's value follows a
        // max-stack-size component.
        return type.getMaxStackSize();
    }

    /** A copy of the item meta. */
    public ItemMeta getItemMeta() {
        // Bukkit gives null for air; this stub gives a meta for every material.
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? new SimpleItemMeta() : meta.clone();
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> editor) {
        ItemMeta edited = getItemMeta();
        editor.accept(edited);
        return setItemMeta(edited);
    }

    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        data.put(type, value);
    }

    /** The display name, or else the material's name in words ("Diamond Sword"). */
    public Component effectiveName() {
        Component name = meta.displayName();
        // Without a display name, Paper gives the translatable item name; this stub builds plain
        // text instead, so DIAMOND_SWORD yields "Diamond Sword".
        return name != null ? name : Component.text(WORD_START.matcher(
                type.name().toLowerCase(Locale.ROOT).replace('_', ' ')).replaceAll(m -> m.group().toUpperCase(Locale.ROOT)));
    }

    /** Whether the stacks differ at most in amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta) && data.equals(other.data);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta.clone();
            copy.data = new LinkedHashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && amount == stack.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta, data);
    }

    @Override
    public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        StringBuilder text = new StringBuilder(type + " x" + amount);
        if (meta.hasDisplayName()) {
            text.append(" \"").append(plain.serialize(meta.displayName())).append('"');
        }
        if (meta.hasLore()) {
            meta.lore().forEach(line -> text.append(" | ").append(plain.serialize(line)));
        }
        return text.toString();
    }
}
