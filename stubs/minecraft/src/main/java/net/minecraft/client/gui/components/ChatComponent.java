// Stand-in for Minecraft's ChatComponent: only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** The chat log shown in the HUD. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private final List<String> sentHistory = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        this.messages.add(message);
    }

    public void clearMessages(boolean clearSentHistory) {
        this.messages.clear();
        if (clearSentHistory) this.sentHistory.clear();
    }
}
