// Stand-in for brigadier's ArgumentType (com.mojang:brigadier, served by no registry): turns one word of a
// command line into a value. Written from this mod's call sites; a small working replacement, not Mojang's code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface ArgumentType<T> {
    /**
     * Takes one whole word; brigadier's parse reads from a StringReader instead.
     */
    T parse(String word) throws CommandSyntaxException;
}
