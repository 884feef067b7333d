/*
 * Checks the calendar menu that /belvonia opens. It covers the item shown for each day state
 * (ready chest, locked red pane, claimed lime pane), reward and bonus lore, the progress clock and
 * paging over more days than fit on a page. It also checks that every click and drag in the menu
 * is cancelled and that the click delay drops clicks that come too fast. A last test shows how UI
 * sounds come from config.yml and how an invalid sound name stays silent. Configs are changed
 * before start with TestServer.bundled.
 */
package dev.belvonia;

import static dev.belvonia.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.inventory.SimpleInventory;
import standin.server.StandInPlayer;

class CalendarTest {

    @TempDir
    Path folder;

    /** The open menu's title and the given slots as {@code MATERIAL xAMOUNT "name" | lore}. */
    static String show(TestServer test, StandInPlayer player, int... slots) {
        return test.server.call(() -> {
            var top = (SimpleInventory) player.getOpenInventory().getTopInventory();
            StringBuilder text = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(top.title()));
            for (int slot : slots) {
                ItemStack item = top.getItem(slot);
                text.append('\n').append(slot).append(": ").append(item == null ? "-" : item);
            }
            return text.toString();
        });
    }

    @Test
    void calendarShowsDayStatesRewardsBonusesInfoAndPages() throws Exception {
        // Adds days 8 to 12, each paying 5 apples, which turns the cycle into 12 days, as the
        // later "Next day: 1/12" shows.
        StringBuilder days = new StringBuilder("days:\n");
        for (int day = 8; day <= 12; day++) {
            days.append("  ").append(day).append(": {rewards: {a: {type: item, material: APPLE, amount: 5}}}\n");
        }
        TestServer.bundled(folder, "rewards.yml", "days:\n", days.toString());
        // Two rows and no click delay: the first row holds nine days, the second the controls, so
        // 12 days need two pages.
        TestServer.bundled(folder, "config.yml", "rows: 6", "rows: 2", "click-delay-ms: 250", "click-delay-ms: 0");
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.run("cmd Steve belvonia");
            assertEquals(List.of("minecraft:ui.button.click"), steve.sounds());
            // Filler panes are replaced by "-" so that slot 9 reads as empty; day 7 shows the
            // bonus line for ranks because Steve has no bonus permission yet.
            assertEquals("""
                    Daily rewards (1/2)
                    0: CHEST x1 "Day 1 - ready!" | - 16x Bread |  | Click to claim!
                    1: RED_STAINED_GLASS_PANE x2 "Day 2" | - 8x Smith's Iron |  | Not yet available.
                    2: RED_STAINED_GLASS_PANE x3 "Day 3" | - A shout-out in chat |  | Not yet available.
                    6: NETHER_STAR x7 "Day 7" | - 3x Diamond | - 2x Golden Apple | + 2x Diamond (bonus for ranks) |  | Not yet available.
                    9: -
                    11: CLOCK x1 "Your progress" | Streak: 0 | Total claims: 0 | Next day: 1/12 | Next reward: now
                    13: BARRIER x1 "Close" | Page 1/2
                    17: ARROW x1 "Next page" | Page 2/2""",
                    show(test, steve, 0, 1, 2, 6, 9, 11, 13, 17).replace("GRAY_STAINED_GLASS_PANE x1", "-"));

            // The permission is granted before day 1's slot is clicked, so the redrawn lore of day
            // 7 can be checked for the personal bonus line.
            test.run("perm Steve belvonia.bonus.vip", "click Steve 0");
            await(() -> show(test, steve, 0).endsWith("LIME_STAINED_GLASS_PANE x1 \"Day 1 (claimed)\" | - 16x Bread"));
            String info = show(test, steve, 11);
            // The countdown drops leading zero units as DurationFormatter does, so the hour and
            // minute parts are optional in the pattern.
            assertTrue(info.matches("(?s).*Streak: 1 \\| Total claims: 1 \\| Next day: 2/12 \\| Next reward: in (\\d+h )?(\\d+m )?\\d+s"), info);
            assertTrue(show(test, steve, 6).endsWith("| + 2x Diamond (bonus) |  | Not yet available."));
            // Waiting until the info item differs shows that the open menu keeps updating its
            // countdown without any click.
            await(() -> !show(test, steve, 11).equals(info));

            test.run("click Steve 17");
            await(() -> show(test, steve).equals("Daily rewards (2/2)"));
            // Page 2 holds days 10 to 12 in slots 0 to 2, and the next-page arrow in slot 17 gives
            // way to filler.
            assertEquals("""
                    Daily rewards (2/2)
                    0: RED_STAINED_GLASS_PANE x10 "Day 10" | - 5x Apple |  | Not yet available.
                    2: RED_STAINED_GLASS_PANE x12 "Day 12" | - 5x Apple |  | Not yet available.
                    3: -
                    9: ARROW x1 "Previous page" | Page 1/2
                    17: -""",
                    show(test, steve, 0, 2, 3, 9, 17).replaceAll("GRAY_STAINED_GLASS_PANE x1.*", "-"));
            assertTrue(steve.sounds().contains("minecraft:item.book.page_turn"));
            test.run("click Steve 13");
            await(() -> !steve.hasMenuOpen());
        }
    }

    @Test
    void menuClicksAndDragsAreCancelledLockedDaysInertAndFastClicksIgnored() throws Exception {
        TestServer.bundled(folder, "config.yml", "click-delay-ms: 250", "click-delay-ms: 1000");
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            // Shift-click, a slot with no button, a drag and a filler slot: only the opening click
            // sound follows, so none of these acted.
            test.run("cmd Steve belvonia", "click Steve 0 SHIFT_LEFT", "click Steve 20", "drag Steve 0", "click Steve 9");
            assertEquals(List.of("minecraft:ui.button.click"), test.server.call(steve::sounds));
            test.run("click Steve 1", "click Steve 0", "click Steve 13");
            await(() -> !steve.messages().isEmpty());
            assertEquals(List.of("You claimed the reward of day 1/7! Streak: 1."), steve.messages());
            assertEquals(List.of("minecraft:ui.button.click", "minecraft:ui.button.click",
                    "minecraft:entity.player.levelup"), steve.sounds());
            // Seven menu interactions were sent (four above and three here), and each must be
            // logged as cancelled, including those the click delay ignored.
            assertEquals(7, test.server.output().stream().filter(line -> line.endsWith(": cancelled")).count());
            assertFalse(test.printed("not cancelled"));
            assertTrue(steve.hasMenuOpen());
            // With a 1000 ms click delay, the close click right after the claim was ignored; after
            // one second the same click closes the menu.
            test.run("wait 1", "click Steve 13");
            await(() -> !steve.hasMenuOpen());
        }
    }

    @Test
    void uiSoundsComeFromTheConfigAndAnInvalidOneStaysSilent() throws Exception {
        // Replaces the click sound and gives the error and success sounds an invalid and an empty
        // name; both must be warned about at startup.
        TestServer.bundled(folder, "config.yml", "name: ui.button.click", "name: block.note_block.bell",
                "name: entity.villager.no", "name: Not a sound!", "name: entity.player.levelup", "name: \"\"");
        try (TestServer test = TestServer.start(folder)) {
            assertTrue(test.printed(
                    "[WARNING] [BelvoNia] sounds.error.name: invalid sound name 'Not a sound!' - this sound is disabled."));
            assertTrue(test.printed(
                    "[WARNING] [BelvoNia] sounds.success.name: invalid sound name '' - this sound is disabled."));
            StandInPlayer steve = test.join("Steve");
            // The menu plays the replaced bell, and the refused reset sends the permission text
            // without a sound, since the error sound is disabled.
            test.run("cmd Steve belvonia", "cmd Steve belvonia reset Alex");
            assertTrue(test.printed("[sound to Steve] minecraft:block.note_block.bell (volume 0.5, pitch 1.0)"));
            assertEquals(List.of("minecraft:block.note_block.bell"), steve.sounds());
            assertEquals(List.of("You don't have permission to do that."), steve.messages());
        }
    }
}
