// Stand-in for the client's chat: the messages shown, oldest first. Nothing is drawn.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public synchronized void addMessage(Component message) {
        // Kept without limit; the game's chat keeps only the newest 100.
        messages.add(message);
    }

    /** Host side: the messages shown since the last call, which are then forgotten. */
    public synchronized List<Component> takeMessages() {
        List<Component> shown = List.copyOf(messages);
        messages.clear();
        return shown;
    }
}
