// Stand-in for Brigadier's LiteralCommandNode: only what BelvoNia and the stand-in server call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * A node matched by its own name.
 */
public class LiteralCommandNode<S> extends CommandNode<S> {

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement,
                              Collection<CommandNode<S>> children) {
        super(literal, command, requirement, children);
    }
}
