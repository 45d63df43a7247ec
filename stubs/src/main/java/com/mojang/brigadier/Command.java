// Stand-in for brigadier's Command (com.mojang:brigadier, served by no registry): the action a command node runs.
// Written from this mod's call sites; a small working replacement, not Mojang's code.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /** Runs the command; the result is the command's numeric outcome. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
