// Stand-in for Minecraft's GameNarrator: only what this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** Text-to-speech: what would be spoken is queued here. */
public class GameNarrator {
    private final List<Component> queued = new ArrayList<>();

    public void saySystemChatQueued(Component message) {
        this.queued.add(message);
    }
}
