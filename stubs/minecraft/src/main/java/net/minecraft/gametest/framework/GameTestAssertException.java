// Stand-in for Minecraft's GameTestAssertException: only what this mod calls.
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;

/** A failed check in a game test, at a given tick. */
public class GameTestAssertException extends RuntimeException {
    private final Component message;
    private final int tick;

    public GameTestAssertException(Component message, int tick) {
        super(message.getString());
        this.message = message;
        this.tick = tick;
    }

    public Component getDescription() {
        return message;
    }

    public int getTick() {
        return tick;
    }
}
