// Stand-in for Forge's TickEvent: the per-tick events the host posts on the server and client sides.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TickEvent {
    public static final class ServerTickEvent {
        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }

        private ServerTickEvent() {
        }
    }

    public static final class ClientTickEvent {
        public record Post() {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }

        private ClientTickEvent() {
        }
    }

    private TickEvent() {
    }
}
