package dev.belvonia.gui;

import dev.belvonia.BelvoNia;
import dev.belvonia.config.PaginatedMenuSettings;
import dev.belvonia.message.Messages;
import dev.belvonia.sound.SoundType;
import dev.belvonia.util.Plural;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A {@link Menu} that shows a slice of a larger entry list over several pages.
 *
 * <p>The inventory is {@code rows} rows tall. The top {@code rows - 1} rows hold up to
 * {@code 9 * (rows - 1)} entries; the final row is a navigation bar with the previous-page, close,
 * and next-page buttons.
 *
 * <p>Entries are {@link MenuButton}s so a subclass can make any of them clickable. The page count
 * is computed from the original entry list, and out-of-range pages are clamped at construction
 * time. Paging re-opens a new {@code PaginatedMenu} over the same entries on the target page;
 * subclasses override {@link #openPage(Player, int)} so paging preserves their context.
 */
public class PaginatedMenu extends Menu {

    private static final int NAV_BAR_SIZE = 9;

    private final BelvoNia plugin;
    private final String titleKey;
    private final int rows;
    private final int perPage;
    private final int page;
    private final int pageCount;
    private List<MenuButton> entries;

    /** Open a paginated menu at {@code page} (clamped into range) over the given entries. */
    public PaginatedMenu(BelvoNia plugin, String titleKey, List<MenuButton> entries, int page) {
        this(plugin, titleKey, entries, page, plugin.pluginConfig().paginatedMenu().rows());
    }

    /** As {@link #PaginatedMenu(BelvoNia, String, List, int)} but with {@code rows} overriding
     *  the configured size for this instance. Subclasses use this to present similar views at a
     *  different height. */
    protected PaginatedMenu(BelvoNia plugin, String titleKey, List<MenuButton> entries, int page, int rows) {
        // The row count is clamped here and again below because the title must be built before any
        // field is set, so page and page count are worked out from the arguments alone. For
        // example, 20 entries and 3 rows give 18 per page, so 2 pages.
        super(Math.clamp(rows, 2, 6),
                plugin.messages().get(titleKey, pagePlaceholders(clampPage(page, pageCount(entries.size(),
                rows)), pageCount(entries.size(), rows))));

        this.plugin = plugin;
        this.titleKey = titleKey;
        // At least one entry row plus the navigation bar, and never taller than six rows.
        this.rows = Math.clamp(rows, 2, 6);
        // For example, 6 rows give 45 entry slots, and the bar takes slots 45-53.
        this.perPage = (this.rows - 1) * NAV_BAR_SIZE;
        // A copy, so later changes to the caller's list cannot shift entries between pages.
        this.entries = List.copyOf(entries);
        this.pageCount = pageCount(this.entries.size());
        // For example, page 5 with 2 pages becomes page 1, and -1 becomes 0.
        this.page = clampPage(page, pageCount);

        addEntries();
        addNavigationBar(plugin.pluginConfig().paginatedMenu());
    }

    private void addEntries() {
        // Zero-based, so with 45 per page, page 1 starts at entry 45.
        int firstIndex = page * perPage;
        for (int slot = 0; slot < perPage; slot++) {
            int index = firstIndex + slot;
            if (index < entries.size()) {
                setButton(slot, entries.get(index));
            } else {
                // Slots past the last entry are always reset, so laying out again after
                // replaceEntries clears items from a longer list.
                setItem(slot, null); // leave empty slots empty
            }
        }
    }

    private void addNavigationBar(PaginatedMenuSettings settings) {
        Messages messages = plugin.messages();

        // A null filler means the filler is disabled. Filler goes in first so the buttons below
        // overwrite their slots.
        if (settings.filler() != null) {
            ItemStack filler = settings.filler().build(messages, null);
            for (int slot = perPage; slot < perPage + NAV_BAR_SIZE; slot++) {
                setItem(slot, filler);
            }
        }

        // On a single page neither previous nor next is shown. Their bar slots keep the filler, if
        // any.
        if (page > 0) {
            setNavigationButton(settings.previous().slot(),
                    pageButton(settings.previous(), "paginated-menu.previous", page - 1));
        }

        if (page < pageCount - 1) {
            setNavigationButton(settings.next().slot(),
                    pageButton(settings.next(), "paginated-menu.next", page + 1));
        }

        PaginatedMenuSettings.NavigationButton close = settings.close();
        // The close item shows the current page; page buttons show their target page.
        ItemStack closeItem = close.item().build(messages, "paginated-menu.close",
                pagePlaceholders(page, pageCount));
        setNavigationButton(close.slot(), new MenuButton(closeItem, player -> {
            plugin.sounds().play(player, SoundType.CLICK);
            player.closeInventory();
        }));
    }

    private MenuButton pageButton(PaginatedMenuSettings.NavigationButton button, String textKey, int targetPage) {
        ItemStack item = button.item().build(plugin.messages(), textKey, pagePlaceholders(targetPage, pageCount));
        return new MenuButton(item, player -> {
            plugin.sounds().play(player, SoundType.PAGE);
            openPage(player, targetPage);
        });
    }

    /** Opens the given page of this menu. The default re-opens an equivalent {@code PaginatedMenu}
     *  over the same entries; a subclass with extra context overrides this so paging preserves it.
     *  The {@code page} is clamped into range, so an override may pass an out-of-range value. */
    protected void openPage(Player player, int targetPage) {
        // Passes this instance's rows, so paging keeps an overridden height.
        new PaginatedMenu(plugin, titleKey, entries, targetPage, rows).open(player);
    }

    /** Replaces the entry list shown on this page, for a subclass that mutates the backing set
     *  in place rather than rebuilding the menu. The entries are re-laid-out on the current page;
     *  if that page no longer fits (the set shrank) call {@link #openPage} instead. */
    protected void replaceEntries(List<MenuButton> newEntries) {
        // pageCount, page and the navigation bar stay as computed at construction.
        this.entries = List.copyOf(newEntries);
        addEntries();
    }

    /** Places {@code button} in the navigation bar; {@code barSlot} is 0-8, left to right. */
    protected void setNavigationButton(int barSlot, MenuButton button) {
        // Bar slots follow the entry slots, so slot 0 here is inventory slot perPage.
        setButton(perPage + barSlot, button);
    }

    /** Places an inert {@code item} in the navigation bar; {@code barSlot} is 0-8, left to right. */
    protected void setNavigationItem(int barSlot, ItemStack item) {
        setItem(perPage + barSlot, item);
    }

    /** The number of entry slots a {@code rows}-tall paginated menu shows per page. */
    protected static int pageSize(int rows) {
        // Must stay in step with perPage in the constructor, since pageCount uses this.
        return (Math.clamp(rows, 2, 6) - 1) * NAV_BAR_SIZE;
    }

    protected int page() {
        return page;
    }

    protected int pageCount() {
        return pageCount;
    }

    @Override
    public void open(Player player) {
        // Page is shown one-based to match the title placeholders.
        plugin.debug("Opening paginated menu '" + titleKey + "' page " + (page + 1) + "/" + pageCount
                + " (" + Plural.of(entries.size(), "entry", "entries") + ") for " + player.getName() + ".");
        super.open(player);
    }

    private int pageCount(int entryCount) {
        return pageCount(entryCount, rows);
    }

    /** At least one page is shown even for an empty entry list. */
    private static int pageCount(int entryCount, int rows) {
        // For example, 46 entries at 45 per page gives 2 pages. With 0 entries it still gives 1.
        return Math.max(1, Math.ceilDiv(entryCount, pageSize(rows)));
    }

    private static int clampPage(int page, int pageCount) {
        // pageCount is always at least 1, so the upper bound is never below the lower one.
        return Math.clamp(page, 0, pageCount - 1);
    }

    private static TagResolver pagePlaceholders(int page, int pageCount) {
        // Unparsed, so the numbers are inserted as plain text. The page is shown one-based.
        return TagResolver.resolver(
                Placeholder.unparsed("page", String.valueOf(page + 1)),
                Placeholder.unparsed("pages", String.valueOf(pageCount)));
    }
}
