// Stand-in for brigadier's ArgumentBuilder (com.mojang:brigadier, served by no registry): collects a node's
// children, requirement and command. Written from this mod's call sites; a small working replacement, not Mojang's code.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract T getThis();

    /** Makes this builder's node, without its children. */
    protected abstract CommandNode<S> createNode(Predicate<S> requirement, Command<S> command);

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument.build());
        return getThis();
    }

    /** Only sources that pass the predicate see this node and what is under it. */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public CommandNode<S> build() {
        CommandNode<S> node = createNode(requirement, command);
        arguments.forEach(node::addChild);
        return node;
    }
}
