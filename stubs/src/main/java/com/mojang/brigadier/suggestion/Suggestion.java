// Stand-in for Brigadier's Suggestion: only what BelvoNia and the stand-in server call.
package com.mojang.brigadier.suggestion;

/**
 * One completion text for the token being typed.
 */
public class Suggestion {

    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
