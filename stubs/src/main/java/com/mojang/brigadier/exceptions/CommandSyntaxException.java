// Stand-in for Brigadier's CommandSyntaxException: a command line that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, without the position in the input. */
    public String getRawMessage() {
        return rawMessage;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        // Cursor 0 gets no context here and 20 characters are quoted; Brigadier adds context from
        // cursor 0 on and quotes 10.
        if (input == null || cursor <= 0) {
            return rawMessage;
        }
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - 20), at);
        return rawMessage + " at position " + at + ": " + (at > 20 ? "..." : "") + before + "<--[HERE]";
    }
}
