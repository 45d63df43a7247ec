// Stand-in for Ars Nouveau's book-shaped screen: a 290 by 194 book in the middle of the window, whose top left
// corner is at bookLeft, bookTop once the screen is laid out. A stand-in written from this mod's call sites; not
// Ars Nouveau's code.
package com.hollingsworth.arsnouveau.client.gui.book;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BaseBook extends Screen {
    public static final int FULL_WIDTH = 290;
    public static final int FULL_HEIGHT = 194;

    public int bookLeft;
    public int bookTop;

    public BaseBook() {
        super(Component.empty());
    }

    @Override
    protected void init() {
        super.init();
        bookLeft = width / 2 - FULL_WIDTH / 2;
        bookTop = height / 2 - FULL_HEIGHT / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
