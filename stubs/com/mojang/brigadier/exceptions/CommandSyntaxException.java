// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a refused command line, with the
// position it was refused at ("Unknown command at position 0: <--[HERE]").
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }

    /** Up to ten characters of input before the cursor, then the marker. */
    public String getContext() {
        int at = Math.min(input.length(), cursor);
        return (at > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, at - CONTEXT_AMOUNT), at) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        return rawMessage + " at position " + cursor + ": " + getContext();
    }
}
