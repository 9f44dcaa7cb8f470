/*
 * Funnels five Fabric server events into one callback that receives the player being left behind:
 * the dead player, the old player object on copy and respawn, the player that changed world, or
 * the connection's player on disconnect.
 */
package fr.zalvivik;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

/** Calls back when a player dies, respawns, changes world or disconnects. */
final class FabricLifecycle {
    /**
     * Each call registers fresh listeners, so calling it twice runs the callback twice per event.
     */
    static void onPlayerExit(java.util.function.Consumer<class_3222> callback) {
        ServerLivingEntityEvents.AFTER_DEATH.register(
            (entity, source) -> { if (entity instanceof class_3222 player) callback.accept(player); });
        // A death is followed by COPY_FROM and AFTER_RESPAWN with the same old object, so the
        // callback must tolerate repeated calls for one player.
        ServerPlayerEvents.COPY_FROM.register((old, replacement, alive) -> callback.accept(old));
        ServerPlayerEvents.AFTER_RESPAWN.register((old, replacement, alive) -> callback.accept(old));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, from, to) -> callback.accept(player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> callback.accept(handler.field_14140));
    }
}
