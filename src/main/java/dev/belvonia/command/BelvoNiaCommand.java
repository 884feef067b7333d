/*
 * Builds the /belvonia Brigadier tree and its executors. The bare command opens the calendar for
 * players and shows help to the console, while claim, help and version require belvonia.use and
 * reload, info, reset and setday require belvonia.admin. Only the debug branch is hidden through
 * requires, and every executor checks permission again when it runs. On a failed check the sender
 * gets an error sound and message and the executor returns 0, otherwise Command.SINGLE_SUCCESS.
 * The executors do no work of their own and hand it to the plugin's services, and name and day
 * suggestions are given only to admins.
 */
package dev.belvonia.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.belvonia.BelvoNia;
import dev.belvonia.gui.CalendarMenu;
import dev.belvonia.sound.SoundType;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Brigadier command tree: player actions plus the {@code belvonia.admin} subcommands.
 *
 * <p>The debug subtree is hidden unless the sender has {@code belvonia.admin} and debug
 * is enabled, and every admin branch also checks permission at execution time so stale
 * client completions cannot bypass the guard.
 */
public final class BelvoNiaCommand {

    /**
     * Argument names shared by the tree builder and the getters in the executors, so both places
     * must use the same string.
     */
    private static final String PLAYER = "player";
    private static final String DAY = "day";
    private static final String SECONDS = "seconds";

    /**
     * Used when "debug midnight" is given without a number of seconds.
     */
    private static final int DEFAULT_SECONDS_BEFORE_MIDNIGHT = 10;

    /** Upper bound for offline-name completion. */
    private static final int OFFLINE_SUGGESTIONS = 20;

    private final BelvoNia plugin;

    public BelvoNiaCommand(BelvoNia plugin) {
        this.plugin = plugin;
    }

    public LiteralCommandNode<CommandSourceStack> createNode() {
        // info, reset and setday carry no requires clause, so every client sees them and the
        // executors enforce belvonia.admin; the setday day parser rejects values below 1 and sets
        // no upper bound.
        return Commands.literal("belvonia")
                .executes(this::openCalendar)
                .then(Commands.literal("claim").executes(this::claim))
                .then(Commands.literal("help").executes(this::help))
                .then(Commands.literal("version").executes(this::version))
                .then(Commands.literal("reload").executes(this::reload))
                .then(Commands.literal("info")
                        .then(playerArgument().executes(this::info)))
                .then(Commands.literal("reset")
                        .then(playerArgument().executes(this::reset)))
                .then(Commands.literal("setday")
                        .then(playerArgument().then(Commands.argument(DAY, IntegerArgumentType.integer(1))
                                .suggests(this::suggestDays).executes(this::setDay))))
                .then(Commands.literal("debug")
                        .requires(source -> source.getSender().hasPermission(Permissions.ADMIN) && plugin.pluginConfig().debug())
                        .then(Commands.literal("midnight")
                                .executes(ctx -> debugMidnight(ctx, DEFAULT_SECONDS_BEFORE_MIDNIGHT))
                                .then(Commands.argument(SECONDS, IntegerArgumentType.integer(1, 3600))
                                        .executes(ctx -> debugMidnight(ctx, IntegerArgumentType.getInteger(ctx, SECONDS))))))
                .build();
    }

    /**
     * The {@code <player>} argument; completes online names first, then known offline names.
     */
    private RequiredArgumentBuilder<CommandSourceStack, String> playerArgument() {
        // word() accepts a single token without spaces, which the executors pass on as the raw
        // player name.
        return Commands.argument(PLAYER, StringArgumentType.word()).suggests(this::suggestPlayers);
    }

    /** Completes online names with no I/O, plus stored names when the database can answer. */
    private CompletableFuture<Suggestions> suggestPlayers(CommandContext<CommandSourceStack> ctx,
                                                          SuggestionsBuilder builder) {
        // Non-admins get an empty suggestion list, so no stored names are revealed to them.
        if (!ctx.getSource().getSender().hasPermission(Permissions.ADMIN)) {
            return builder.buildFuture();
        }
        String remaining = builder.getRemainingLowerCase();
        // Holds lowercased names so that a stored name differing only in case from an online name
        // is not suggested twice.
        Set<String> seen = new HashSet<>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.getName().toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(online.getName());
                seen.add(online.getName().toLowerCase(Locale.ROOT));
            }
        }
        // An empty prefix yields only online names.
        if (remaining.isEmpty()) {
            // Don't query the database for an empty prefix.
            return builder.buildFuture();
        }
        // Asks for at most OFFLINE_SUGGESTIONS stored names that match the prefix, and completes
        // once the repository future does.
        return plugin.repository().suggestNames(remaining, OFFLINE_SUGGESTIONS)
                .thenApply(names -> {
                    for (String name : names) {
                        if (seen.add(name.toLowerCase(Locale.ROOT))) {
                            builder.suggest(name);
                        }
                    }
                    return builder.build();
                })
                // On failure fall back to the online-player suggestions.
                .exceptionally(error -> builder.build());
    }

    /** Day suggestions come from the loaded reward definitions after admin permission passes. */
    private CompletableFuture<Suggestions> suggestDays(CommandContext<CommandSourceStack> ctx,
                                                       SuggestionsBuilder builder) {
        if (ctx.getSource().getSender().hasPermission(Permissions.ADMIN)) {
            // Matches by string prefix; for example, with a 12-day cycle a typed "1" suggests 1,
            // 10, 11 and 12.
            for (int day = 1; day <= plugin.rewardsConfig().cycleLength(); day++) {
                if (String.valueOf(day).startsWith(builder.getRemaining())) {
                    builder.suggest(day);
                }
            }
        }
        return builder.buildFuture();
    }

    private int openCalendar(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        if (sender instanceof Player player) {
            // Permission is checked only for players, because the console branch goes through
            // help, which runs its own check.
            if (!hasPermission(sender, Permissions.USE)) {
                return 0;
            }
            plugin.sounds().play(player, SoundType.CLICK);
            CalendarMenu.open(plugin, player);
            return Command.SINGLE_SUCCESS;
        }
        // The console cannot see a calendar - show the help text instead.
        return help(ctx);
    }

    private int claim(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        // The permission check comes before the player check, so a sender lacking belvonia.use
        // gets no-permission rather than player-only.
        if (!hasPermission(sender, Permissions.USE)) {
            return 0;
        }
        if (sender instanceof Player player) {
            plugin.claims().claim(player);
            return Command.SINGLE_SUCCESS;
        }
        error(sender, "player-only");
        return 0;
    }

    private int help(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        if (!hasPermission(sender, Permissions.USE)) {
            return 0;
        }
        plugin.messages().send(sender, "help");
        // Admins get the extra admin help text after the normal one.
        if (sender.hasPermission(Permissions.ADMIN)) {
            plugin.messages().send(sender, "help-admin");
        }
        return Command.SINGLE_SUCCESS;
    }

    private int version(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        if (!hasPermission(sender, Permissions.USE)) {
            return 0;
        }
        plugin.messages().send(sender, "version",
                Placeholder.unparsed("version", plugin.version()));
        return Command.SINGLE_SUCCESS;
    }

    private int reload(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        if (!hasPermission(sender, Permissions.ADMIN)) {
            return 0;
        }
        // Reload re-reads both YAML files and applies them on the main thread.
        plugin.messages().send(sender, "reload.started");
        // Both callbacks run on the main thread once the async reload ends; success plays a sound
        // for the sender, who may be the console.
        plugin.reloadFilesAsync(sender, () -> {
            plugin.sounds().play(sender, SoundType.SUCCESS);
            plugin.messages().send(sender, "reload.success");
        }, () -> error(sender, "reload.failed"));
        // Returns success straight away, since the outcome is reported later by the callbacks.
        return Command.SINGLE_SUCCESS;
    }

    private int info(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        if (!hasPermission(sender, Permissions.ADMIN)) {
            return 0;
        }
        // AdminService receives the name exactly as typed and resolves it itself.
        plugin.admin().info(sender, StringArgumentType.getString(ctx, PLAYER));
        return Command.SINGLE_SUCCESS;
    }

    private int reset(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        if (!hasPermission(sender, Permissions.ADMIN)) {
            return 0;
        }
        plugin.admin().reset(sender, StringArgumentType.getString(ctx, PLAYER));
        return Command.SINGLE_SUCCESS;
    }

    private int setDay(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        if (!hasPermission(sender, Permissions.ADMIN)) {
            return 0;
        }
        plugin.admin().setDay(sender, StringArgumentType.getString(ctx, PLAYER),
                IntegerArgumentType.getInteger(ctx, DAY));
        return Command.SINGLE_SUCCESS;
    }

    /** Shifts the reward clock to {@code seconds} before the next calendar-day reset. */
    private int debugMidnight(CommandContext<CommandSourceStack> ctx, int seconds) {
        CommandSender sender = ctx.getSource().getSender();
        // Repeats the requires checks, because debug can have been turned off by a reload since
        // the client received the tree.
        if (!sender.hasPermission(Permissions.ADMIN) || !plugin.pluginConfig().debug()) {
            // The literal is hidden without admin+debug; this check covers stale client trees.
            error(sender, "no-permission");
            return 0;
        }
        plugin.shiftClockToMidnight(Duration.ofSeconds(seconds));
        plugin.messages().send(sender, "debug.midnight",
                Placeholder.unparsed("seconds", String.valueOf(seconds)),
                Placeholder.unparsed("date", plugin.rewardClock().today().toString()));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Sends the no-permission error and returns false so that callers can simply return 0.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        error(sender, "no-permission");
        return false;
    }

    /**
     * The error sound plays before the message for every failure path.
     */
    private void error(CommandSender sender, String messageKey) {
        plugin.sounds().play(sender, SoundType.ERROR);
        plugin.messages().send(sender, messageKey);
    }
}
