// Stand-in for Brigadier's CommandNode: only what BelvoNia and the stand-in server call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * A node of the command tree: its name, optional command, requirement and children.
 */
public abstract class CommandNode<S> {

    private final String name;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final List<CommandNode<S>> children;

    protected CommandNode(String name, Command<S> command, Predicate<S> requirement,
                          Collection<CommandNode<S>> children) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
        this.children = List.copyOf(children);
    }

    public String getName() {
        return name;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }
}
