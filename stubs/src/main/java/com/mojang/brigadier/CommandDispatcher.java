// Stand-in for Brigadier's CommandDispatcher: only what BelvoNia and the stand-in server call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the root commands; runs command lines split on single spaces and completes partial ones.
 */
public class CommandDispatcher<S> {

    private final Map<String, CommandNode<S>> roots = new LinkedHashMap<>();

    /** Adds a root command, replacing one of the same name. */
    public void register(LiteralCommandNode<S> node) {
        roots.put(node.getName().toLowerCase(Locale.ROOT), node);
    }

    /** Adds a root command {@code alias} with the command, requirement and children of {@code target}. */
    public void registerAlias(String alias, LiteralCommandNode<S> target) {
        LiteralArgumentBuilder<S> builder = LiteralArgumentBuilder.<S>literal(alias)
                .executes(target.getCommand()).requires(target.getRequirement());
        target.getChildren().forEach(builder::then);
        register(builder.build());
    }

    /** Parses {@code input} (no leading slash) and runs the command of its last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = parse(null, input.split(" ", -1), 0, Map.of(), source);
        return match.node().getCommand().run(new CommandContext<>(source, match.arguments()));
    }

    /** The completions for the last token of {@code input} (after its last space). */
    public CompletableFuture<List<String>> suggest(String input, S source) {
        List<CompletableFuture<Suggestions>> parts = new ArrayList<>();
        collect(null, input.split(" ", -1), 0, Map.of(), input, source, parts);
        return CompletableFuture.allOf(parts.toArray(CompletableFuture[]::new))
                .thenApply(done -> parts.stream().flatMap(part -> part.join().getList().stream())
                        .map(Suggestion::getText).distinct().toList());
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** Matches tokens[i..] below {@code node} (null for the root), literals before arguments. */
    private Match<S> parse(CommandNode<S> node, String[] tokens, int i, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        if (i == tokens.length) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command");
            }
            return new Match<>(node, arguments);
        }
        List<CommandNode<S>> children = usable(node, source);
        CommandSyntaxException error = null;
        for (CommandNode<S> child : children) {
            try {
                Map<String, Object> next = accept(child, tokens[i], arguments);
                if (next != null) {
                    return parse(child, tokens, i + 1, next, source);
                }
            } catch (CommandSyntaxException e) {
                error = error == null ? e : error;
            }
        }
        if (error != null) {
            throw error;
        }
        throw new CommandSyntaxException(node == null ? "Unknown command"
                : children.isEmpty() ? "Unknown or incomplete command" : "Incorrect argument for command");
    }

    /** Gathers the completions of the usable children of {@code node} for the last token. */
    private void collect(CommandNode<S> node, String[] tokens, int i, Map<String, Object> arguments, String input,
                         S source, List<CompletableFuture<Suggestions>> parts) {
        String token = tokens[i];
        for (CommandNode<S> child : usable(node, source)) {
            if (i < tokens.length - 1) {
                try {
                    Map<String, Object> next = accept(child, token, arguments);
                    if (next != null) {
                        collect(child, tokens, i + 1, next, input, source, parts);
                    }
                } catch (CommandSyntaxException ignored) {
                    // This branch does not parse, so it offers nothing.
                }
                continue;
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, input.length() - token.length());
            if (!(child instanceof ArgumentCommandNode<S, ?> argument)) {
                if (child.getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    parts.add(builder.suggest(child.getName()).buildFuture());
                }
            } else if (argument.getCustomSuggestions() != null) {
                SuggestionProvider<S> provider = argument.getCustomSuggestions();
                try {
                    parts.add(provider.getSuggestions(new CommandContext<>(source, arguments), builder)
                            .exceptionally(error -> new Suggestions(List.of())));
                } catch (CommandSyntaxException ignored) {
                    // A provider that cannot parse the context offers nothing.
                }
            }
        }
    }

    /** The arguments after {@code child} takes {@code token}, or null when a literal does not match. */
    private Map<String, Object> accept(CommandNode<S> child, String token, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (child instanceof ArgumentCommandNode<S, ?> argument) {
            Map<String, Object> next = new HashMap<>(arguments);
            next.put(argument.getName(), argument.getType().parse(token));
            return next;
        }
        return child.getName().equalsIgnoreCase(token) ? arguments : null;
    }

    private List<CommandNode<S>> usable(CommandNode<S> node, S source) {
        return (node == null ? roots.values() : node.getChildren()).stream().filter(child -> child.canUse(source))
                .sorted(Comparator.comparing(child -> child instanceof ArgumentCommandNode)).toList();
    }
}
