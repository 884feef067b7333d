// Stand-in for Brigadier's ArgumentType: only what BelvoNia and the stand-in server call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parses one space-free token of a command line into a value.
 */
public interface ArgumentType<T> {

    T parse(String token) throws CommandSyntaxException;
}
