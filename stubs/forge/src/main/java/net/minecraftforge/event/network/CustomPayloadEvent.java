// Stand-in for Forge's CustomPayloadEvent: only what this mod calls.
package net.minecraftforge.event.network;

public class CustomPayloadEvent {
    public static class Context {
    }
}
