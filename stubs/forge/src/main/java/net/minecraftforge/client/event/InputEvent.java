// Stand-in for Forge's InputEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class InputEvent {
    public static class MouseScrollingEvent {
    }
}
