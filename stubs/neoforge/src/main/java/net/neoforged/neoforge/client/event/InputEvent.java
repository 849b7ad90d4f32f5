// Stand-in for NeoForge's InputEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class MouseScrollingEvent {
    }
}
