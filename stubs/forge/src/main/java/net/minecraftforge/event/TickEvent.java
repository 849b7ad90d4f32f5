// Stand-in for Forge's TickEvent: only what this mod calls.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.LogicalSide;

/** Ticks of the server, the levels, the client and the client's frames. */
public final class TickEvent {
    private TickEvent() {}

    public static final class ServerTickEvent {
        private ServerTickEvent() {}

        /** After the server ticked. */
        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    public static final class LevelTickEvent {
        private LevelTickEvent() {}

        /** After a level ticked, on the given side. */
        public record Post(LogicalSide side, Level level) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() {}

        /** Before the client ticks. */
        public record Pre() {
            public static final EventBus<Pre> BUS = EventBus.create(Pre.class);
        }

        /** After the client ticked. */
        public record Post() {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    public static final class RenderTickEvent {
        private RenderTickEvent() {}

        /** Before a frame renders. */
        public record Pre() {
            public static final EventBus<Pre> BUS = EventBus.create(Pre.class);
        }
    }
}
