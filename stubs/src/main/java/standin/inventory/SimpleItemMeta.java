// Stand-in implementation of Bukkit's ItemMeta (not Bukkit API).
package standin.inventory;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.ItemMeta;

/** Item meta holding a display name and lore; equal by value. */
public final class SimpleItemMeta implements ItemMeta {

    /**
     * Only a display name and lore are stored; Paper's item meta also carries enchantments, item
     * flags and more.
     */
    private Component name;
    private List<Component> lore;

    @Override
    public Component displayName() {
        return name;
    }

    @Override
    public void displayName(Component name) {
        this.name = name;
    }

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public SimpleItemMeta clone() {
        try {
            return (SimpleItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SimpleItemMeta meta && Objects.equals(name, meta.name)
                && Objects.equals(lore, meta.lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore);
    }
}
