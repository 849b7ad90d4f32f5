// Stand-in for Forge's TickEvent: only what this mod calls.
package net.minecraftforge.event;

public class TickEvent {
    public static class ClientTickEvent {
        public static class Post {
        }
        public static class Pre {
        }
    }
    public static class LevelTickEvent {
        public static class Post {
        }
    }
    public static class RenderTickEvent {
        public static class Pre {
        }
    }
    public static class ServerTickEvent {
        public static class Post {
        }
    }
}
