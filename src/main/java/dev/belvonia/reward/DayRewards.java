package dev.belvonia.reward;

import dev.belvonia.item.ItemSettings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.permissions.Permissible;

/**
 * The rewards for one day of the calendar.
 *
 * <p>Claiming on day {@code day} gives {@link #rewards} plus the rewards of every
 * {@link PermissionBonus} whose permission the player holds.
 */
public record DayRewards(int day, ItemSettings icon, List<Reward> rewards, List<PermissionBonus> bonuses) {

    /**
     * Extra rewards that a player gets for their permission, on top of {@link #rewards}.
     */
    public record PermissionBonus(String id, String permission, List<Reward> rewards) {
    }

    /**
     * Everything this player gets today: the base rewards plus the bonuses for their
     * permissions, in the order of {@link #bonuses}.
     */
    public List<Reward> rewardsFor(Permissible player) {
        // A fresh list on each call, so adding bonuses never changes the shared base list. With no
        // bonuses held, the result equals the base rewards.
        List<Reward> result = new ArrayList<>(rewards);
        for (PermissionBonus bonus : bonuses) {
            // Checked on every call, so a permission gained or lost takes effect on the next
            // claim.
            if (player.hasPermission(bonus.permission())) {
                result.addAll(bonus.rewards());
            }
        }
        return result;
    }
}
