/*
 * Blocks sleeping in one dimension through a Fabric sleep event.
 */
package fr.zalvivik;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.minecraft.class_1657;

/** Refuses sleeping in the depths. */
final class FabricEnvironment {
    static void register() {
        // Null raises no objection outside the depths, leaving other listeners and the usual
        // checks to decide.
        EntitySleepEvents.ALLOW_SLEEPING.register((player, position) ->
                player.method_37908().method_27983().equals(Moria.DEPTHS)
                    ? class_1657.class_1658.field_7529 : null);
    }

}
