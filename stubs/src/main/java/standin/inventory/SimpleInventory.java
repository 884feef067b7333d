// Stand-in implementation of Bukkit's Inventory (not Bukkit API).
package standin.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** An inventory with real slots, a holder and a title. */
public class SimpleInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public SimpleInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        // The slot keeps the caller's stack object, so later changes to that stack show in the
        // slot; Bukkit stores a copy.
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int rest = item.getAmount();
            int max = item.getMaxStackSize();
            // First pass tops up similar stacks, the second fills empty slots.
            for (int pass = 0; pass < 2 && rest > 0; pass++) {
                for (int slot = 0; slot < slots.length && rest > 0; slot++) {
                    ItemStack stack = slots[slot];
                    if (pass == 0 ? stack != null && stack.isSimilar(item) && stack.getAmount() < max
                            : stack == null) {
                        int have = pass == 0 ? stack.getAmount() : 0;
                        int put = Math.min(rest, max - have);
                        if (pass == 1) {
                            stack = slots[slot] = item.clone();
                        }
                        stack.setAmount(have + put);
                        rest -= put;
                    }
                }
            }
            if (rest > 0) {
                item.setAmount(rest);
                leftovers.put(i, item);
            }
        }
        return leftovers;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public ItemStack[] getStorageContents() {
        // All slots are returned, while Bukkit's player inventory leaves out its armor and
        // off-hand slots.
        return getContents();
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }
}
