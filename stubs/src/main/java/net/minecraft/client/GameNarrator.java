// Stand-in for the client's screen reader: there is no speech here, so what it is asked to say goes nowhere.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    public void sayNow(Component message) {
    }

    public void sayNow(String message) {
    }

    /** Whether speech is available: never, here. */
    public boolean isActive() {
        return false;
    }
}
