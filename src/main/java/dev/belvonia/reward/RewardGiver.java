package dev.belvonia.reward;

import dev.belvonia.message.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Server;
import org.bukkit.command.CommandException;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Hands out rewards.
 *
 * <p>The order of operations during a claim is fixed and is the core safety rule of the plugin:
 *
 * <ol>
 *   <li>{@link #buildItems} - building the items is itself an operation that can fail;</li>
 *   <li>{@link #fits} - checking that the items exist AND fit into the inventory, without
 *       changing anything;</li>
 *   <li>only then {@link #give} - the point of no return.</li>
 * </ol>
 */
public final class RewardGiver {

    /**
     * The storage slots of a player inventory (hotbar plus main), without armor and offhand. The
     * copy in fits mirrors exactly these.
     */
    private static final int STORAGE_SIZE = 36;

    /**
     * Everything that {@code [a-zA-Z0-9_.]} minecraft names consist of. NO whitespace and NO
     * characters that would break a command and could run different commands.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_.]{1,16}");

    private final Server server;
    private final Messages messages;
    private final Logger logger;

    public RewardGiver(Server server, Messages messages, Logger logger) {
        this.server = server;
        this.messages = messages;
        this.logger = logger;
    }

    /** Builds all item rewards, split into stacks of at most the maximum stack size. */
    public List<ItemStack> buildItems(List<Reward> rewards) {
        List<ItemStack> items = new ArrayList<>();
        for (Reward reward : rewards) {
            if (reward instanceof Reward.ItemReward itemReward) {
                // Built without a player context.
                ItemStack base = itemReward.item().build(messages, null);
                // Example: amount 100 with a maximum stack size of 64 gives two stacks, 64 and 36.
                // An amount of 0 or less gives no stack.
                int remaining = itemReward.item().amount();
                while (remaining > 0) {
                    // Each stack is its own clone, so the stacks share no state with base or with
                    // each other.
                    ItemStack stack = base.clone();
                    stack.setAmount(Math.min(remaining, base.getMaxStackSize()));
                    remaining -= stack.getAmount();
                    items.add(stack);
                }
            }
        }
        return items;
    }

    /** Like Bukkit's {@code addItem}, but checks only - the real inventory stays untouched. */
    public boolean fits(Player player, List<ItemStack> items) {
        // There is nothing to place, so a day of only instant rewards always fits.
        if (items.isEmpty()) {
            return true;
        }
        // A scratch inventory with no holder. Filling it leaves the player's real inventory
        // untouched.
        Inventory copy = server.createInventory(null, STORAGE_SIZE);
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int slot = 0; slot < contents.length && slot < STORAGE_SIZE; slot++) {
            if (contents[slot] != null) {
                copy.setItem(slot, contents[slot].clone());
            }
        }
        // addItem returns what did not fit, so empty means everything fits. Clones are passed so
        // the caller's stacks stay unchanged for give.
        return copy.addItem(cloneAll(items)).isEmpty();
    }

    /**
     * Hands out all rewards. The items should have been examined with {@link #fits} before;
     * anything that still does not fit is dropped at the player.
     */
    public void give(Player player, List<Reward> rewards, List<ItemStack> items,
                     TagResolver placeholders) {
        if (!items.isEmpty()) {
            // Clones again, so the list passed in is not changed by the claim.
            Collection<ItemStack> leftovers = player.getInventory().addItem(cloneAll(items)).values();
            for (ItemStack leftover : leftovers) {
                // Items must not be lost - drop them right at the player.
                player.getWorld().dropItem(player.getLocation(), leftover);
            }
            // One notice for all dropped stacks, not one per stack.
            if (!leftovers.isEmpty()) {
                messages.send(player, "claim.items-dropped");
            }
        }

        // Instant rewards run only after all items are placed, so a failing command can no longer
        // hold the items back.
        for (Reward reward : rewards) {
            switch (reward) {
                case Reward.ItemReward item -> {
                    // Already handed out above.
                }
                case Reward.CommandReward command -> runCommand(player, command.command());
                case Reward.MessageReward message ->
                        message.lines().forEach(line -> player.sendMessage(messages.parse(line, placeholders)));
                case Reward.SoundReward sound -> player.playSound(sound.sound());
            }
        }
    }

    private void runCommand(Player player, String command) {
        if (command.contains("<player>") && !isSafeName(player.getName())) {
            // <player> would be put into a console command unfiltered - with a name that
            // could smuggle in spaces or more commands. Without <player> the name is not used
            // at all, so this check must not apply there.
            logger.warning("Reward command '" + command + "' skipped for player "
                    + player.getUniqueId() + ": the name '" + player.getName()
                    + "' contains characters that are unsafe in a console command.");
            return;
        }
        // If inserted, the name can only contain [A-Za-z0-9_.] - spaces, chains of several
        // commands or color codes cannot be smuggled in.
        String line = command.replace("<player>", player.getName());
        try {
            // A false result is only logged. The remaining rewards still run.
            if (!server.dispatchCommand(server.getConsoleSender(), line)) {
                logger.warning("Reward command '" + line + "' was not found.");
            }
        } catch (CommandException e) {
            // A broken reward command must not abort the claim - the items are already out.
            logger.log(Level.WARNING, "Reward command '" + line + "' failed.", e);
        }
    }

    /** Whether a name may appear in a console command without escaping. */
    static boolean isSafeName(String name) {
        // The whole name must match, 1 to 16 characters, so an empty name is never treated as
        // safe.
        return SAFE_NAME.matcher(name).matches();
    }

    private static ItemStack[] cloneAll(List<ItemStack> items) {
        return items.stream().map(ItemStack::clone).toArray(ItemStack[]::new);
    }
}
