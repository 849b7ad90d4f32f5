// Stand-in for Forge's AttachCapabilitiesEvent: only what this mod calls.
package net.minecraftforge.event;

public class AttachCapabilitiesEvent {
    public static class Entities {
    }
}
