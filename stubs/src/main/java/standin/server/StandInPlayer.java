// Stand-in for a connected player: chat and sounds are printed as plain text and kept for tests.
package standin.server;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

import standin.inventory.SimpleInventory;
import standin.inventory.SimplePlayerInventory;

/** An online player of the stand-in server. */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new SimplePlayerInventory(this);
    private final Inventory crafting = new SimpleInventory(this, 5, Component.text("Crafting"));
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private InventoryView view;

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.view = new InventoryView(this, crafting, inventory);
    }

    /** The chat lines this player received, as plain text. */
    public List<String> messages() {
        return messages;
    }

    /** The keys of the sounds this player heard. */
    public List<String> sounds() {
        return sounds;
    }

    /** Whether a menu (anything but the own crafting grid) is open. */
    public boolean hasMenuOpen() {
        return view.getTopInventory() != crafting;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Component name() {
        return Component.text(name);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        server.print("[to " + name + "] " + text);
    }

    @Override
    public void playSound(Sound sound) {
        sounds.add(sound.name().asString());
        server.print("[sound to " + name + "] " + sound.name().asString()
                + " (volume " + sound.volume() + ", pitch " + sound.pitch() + ")");
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(this, top, inventory);
        return view;
    }

    @Override
    public void closeInventory() {
        if (hasMenuOpen()) {
            InventoryView closing = view;
            // The view is swapped back before the close event fires, so handlers calling
            // getOpenInventory see the crafting view; in Paper the closing view is still open
            // while the event runs.
            view = new InventoryView(this, crafting, inventory);
            server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    @Override
    public Location getLocation() {
        // Every call returns the fixed point 0, 64, 0, unlike Paper, which returns the player's
        // actual position.
        return new Location(server.world(), 0, 64, 0);
    }

    @Override
    public void updateCommands() {
        // The stand-in has no client to send the command tree to.
    }
}
