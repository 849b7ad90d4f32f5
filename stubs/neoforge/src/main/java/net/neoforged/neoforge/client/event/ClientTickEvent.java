// Stand-in for NeoForge's ClientTickEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
