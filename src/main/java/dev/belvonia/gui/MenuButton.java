package dev.belvonia.gui;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * What a clickable menu item does. Only the menu decides if a player is
 * allowed to click at all - this just carries the item and its action.
 *
 * Pass {@link #allowedClicks} to restrict which mouse buttons trigger the
 * action; clicks outside the set neither reach {@code onClick} nor count
 * towards the click delay.
 */
public record MenuButton(ItemStack item, Consumer<Player> onClick, Set<ClickType> allowedClicks) {

    /** Left and right clicks. */
    public static final Set<ClickType> DEFAULT_CLICKS = Set.of(ClickType.LEFT, ClickType.RIGHT);

    public MenuButton {
        // This makes an unmodifiable copy. A null set or a null element throws, and later changes
        // to the caller's set don't reach the button.
        allowedClicks = Set.copyOf(allowedClicks);
    }

    public MenuButton(ItemStack item, Consumer<Player> onClick) {
        // Only plain left and right clicks trigger the action. Shift, middle and number-key clicks
        // are ignored.
        this(item, onClick, DEFAULT_CLICKS);
    }

    /** A copy reacting only to the given clicks, e.g. {@code withClicks(ClickType.LEFT)}. */
    public MenuButton withClicks(ClickType first, ClickType... more) {
        // Item and action are kept. Repeated click types collapse into one.
        return new MenuButton(item, onClick, EnumSet.of(first, more));
    }

    /** Whether this button reacts to a click of the given type. */
    public boolean accepts(ClickType click) {
        return allowedClicks.contains(click);
    }
}
