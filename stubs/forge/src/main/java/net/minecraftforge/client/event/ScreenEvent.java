// Stand-in for Forge's ScreenEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {
        }
    }
}
