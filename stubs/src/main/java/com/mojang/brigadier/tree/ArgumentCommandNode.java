// Stand-in for Brigadier's ArgumentCommandNode: only what BelvoNia and the stand-in server call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * A node that parses a value with its argument type, stored under its name.
 */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {

    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, SuggestionProvider<S> customSuggestions,
                               Command<S> command, Predicate<S> requirement, Collection<CommandNode<S>> children) {
        super(name, command, requirement, children);
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    /** The suggestion provider, or null when the argument has none. */
    public SuggestionProvider<S> getCustomSuggestions() {
        return customSuggestions;
    }
}
