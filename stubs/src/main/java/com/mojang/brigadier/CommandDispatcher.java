// Stand-in for brigadier's CommandDispatcher (com.mojang:brigadier, served by no registry): a tree of literal
// and argument nodes that parses a command line word by word, runs the reached node's command and suggests the
// next word. Written from this mod's call sites; a small working replacement, not Mojang's code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;


public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    /** Adds a literal tree under the root; a root literal registered twice gets both trees' children. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the words of the input (split at single spaces) down the tree. Each word goes to the first child
     * the source may use whose literal equals it, or whose argument type parses it.
     */
    public ParseResults<S> parse(String input, S source) {
        CommandContext<S> context = new CommandContext<>(source, input);
        CommandNode<S> node = root;
        int cursor = 0;
        // Splits at single spaces; brigadier's argument types read from a StringReader, so one
        // argument, such as a quoted string, may span spaces.
        for (String word : input.isEmpty() ? new String[0] : input.split(" ", -1)) {
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            // The first usable child in insertion order that takes the word wins; brigadier tries
            // a literal that matches the word alone.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                try {
                    if (child.accept(word, context)) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    failure = new CommandSyntaxException(e.getRawMessage(), input, cursor);
                }
            }
            if (next == null) {
                return new ParseResults<>(context, node, failure != null ? failure
                        : new CommandSyntaxException("Unknown or incomplete command", input, cursor));
            }
            node = next;
            cursor += word.length() + 1;
        }
        return new ParseResults<>(context, node, null);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command of the node the whole input reached. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) throw parse.getException();
        Command<S> command = parse.getNode().getCommand();
        String input = parse.getContext().getInput();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return command.run(parse.getContext());
    }

}
