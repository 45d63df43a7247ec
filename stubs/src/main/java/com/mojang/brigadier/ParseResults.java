// Stand-in for brigadier's ParseResults (com.mojang:brigadier, served by no registry): how far a command line
// got through the node tree. Written from this mod's call sites; a small working replacement, not Mojang's code.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public final class ParseResults<S> {
    private final CommandContext<S> context;
    private final CommandNode<S> node;
    private final CommandSyntaxException exception;

    ParseResults(CommandContext<S> context, CommandNode<S> node, CommandSyntaxException exception) {
        this.context = context;
        this.node = node;
        this.exception = exception;
    }

    /** The source and the arguments parsed so far. */
    public CommandContext<S> getContext() {
        return context;
    }

    /** The last node the input reached. */
    public CommandNode<S> getNode() {
        return node;
    }

    /** Why the input stopped before its end, or null when every word matched a node. */
    public CommandSyntaxException getException() {
        // Brigadier keeps a map of exceptions by node, getExceptions, rather than one.
        return exception;
    }
}
