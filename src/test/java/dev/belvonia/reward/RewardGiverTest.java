/*
 * Tests RewardGiver against a running server. fits checks inventory room without changing the
 * inventory. give skips a command that would put an unsafe player name into a console command, and
 * warns about a command that does not exist.
 */
package dev.belvonia.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belvonia.TestServer;
import dev.belvonia.item.ItemSettings;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class RewardGiverTest {

    @TempDir
    Path folder;

    /**
     * Builds an item reward from just a material and an amount, with every other ItemSettings
     * field null or false.
     */
    static Reward item(Material material, int amount) {
        return new Reward.ItemReward(new ItemSettings(material, amount, null, null, false, null, false, false), null);
    }

    /**
     * Turns the filled slots into strings, so inventories before and after a call can be compared.
     */
    static List<String> describe(ItemStack[] items) {
        return Arrays.stream(items).filter(Objects::nonNull).map(ItemStack::toString).toList();
    }

    @Test
    void itemsFitOnlyWhereThereIsRoom() {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            RewardGiver giver = new RewardGiver(test.server, test.plugin.messages(), test.plugin.getLogger());
            // The list holds the bread as two stacks and the pearls as a third, so subList(0, 2)
            // is only the bread.
            List<ItemStack> items = giver.buildItems(List.of(item(Material.BREAD, 100), item(Material.ENDER_PEARL, 16)));
            // 33 full slots, 50 bread and two free slots: room for the bread (topping up the 50), not for more.
            test.run("give Steve STONE 2112", "give Steve BREAD 50");
            List<String> before = describe(steve.getInventory().getContents());
            assertTrue(test.server.call(() -> giver.fits(steve, items.subList(0, 2))));
            assertFalse(test.server.call(() -> giver.fits(steve, items.subList(0, 3))));
            // An empty list always fits.
            assertTrue(test.server.call(() -> giver.fits(steve, List.of())));
            // fits only checks; the inventory is the same as before.
            assertEquals(before, describe(steve.getInventory().getContents()));
        }
    }

    @Test
    void aNameUnsafeInAConsoleCommandIsKeptOutOfIt() {
        try (TestServer test = TestServer.start(folder)) {
            // The space in the name is what makes it unsafe in a console command.
            StandInPlayer bob = test.join("Bob op");
            RewardGiver giver = new RewardGiver(test.server, test.plugin.messages(), test.plugin.getLogger());
            test.server.call(() -> {
                // Three commands: one uses the player placeholder, one does not, and one names no
                // command.
                giver.give(bob, List.of(new Reward.CommandReward("say hi <player>", null),
                        new Reward.CommandReward("say welcome", null), new Reward.CommandReward("nosuch", null)),
                        List.of(), TagResolver.empty());
                return null;
            });
            assertTrue(test.printed("[WARNING] [BelvoNia] Reward command 'say hi <player>' skipped for player "
                    + bob.getUniqueId() + ": the name 'Bob op' contains characters that are unsafe in a console command."));
            // The placeholder command was skipped rather than run with the name cut or changed.
            assertFalse(test.printed("[broadcast] [CONSOLE] hi"));
            assertTrue(test.printed("[broadcast] [CONSOLE] welcome"));
            assertTrue(test.printed("[WARNING] [BelvoNia] Reward command 'nosuch' was not found."));
        }
    }
}
