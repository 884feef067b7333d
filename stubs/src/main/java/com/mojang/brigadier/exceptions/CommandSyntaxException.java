// Stand-in for Brigadier's CommandSyntaxException: only what BelvoNia and the stand-in server call.
package com.mojang.brigadier.exceptions;

/**
 * A command line that cannot be parsed or run; the message is readable.
 */
public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
