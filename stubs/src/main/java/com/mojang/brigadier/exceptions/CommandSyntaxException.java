// Stand-in for brigadier's CommandSyntaxException (com.mojang:brigadier, served by no registry): a command line
// that cannot be parsed or run, with where it stopped. Written from this mod's call sites; a small working
// replacement, not Mojang's code.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** A failure not tied to a place in the input, such as an argument value out of range. */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    /** The message, followed by the input up to where it stopped when that is known. */
    @Override
    public String getMessage() {
        // Shows the whole input before the cursor; brigadier shows at most the last ten
        // characters, after "...".
        return input == null ? rawMessage
                : rawMessage + " at position " + cursor + ": " + input.substring(0, cursor) + "<--[HERE]";
    }
}
