/*
 * Sets up the client side: it calls the register hooks of BasaliskClient, ZombieDwarfClient and
 * KingMusicClient, then registers dimension effects under the id Moria.id("depths").
 */
package fr.zalvivik;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.minecraft.class_243;
import net.minecraft.class_5294;

public final class FabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        BasaliskClient.register();
        ZombieDwarfClient.register();
        KingMusicClient.register();
        DimensionRenderingRegistry.registerDimensionEffects(
            Moria.id("depths"),
            new class_5294(Float.NaN, true, class_5294.class_5401.field_25639, false, false) {
                @Override
                public class_243 method_28112(class_243 color, float brightness) {
                    // Hands back the incoming color untouched, whatever the brightness.
                    return color;
                }

                @Override
                public boolean method_28110(int x, int z) {
                    // Answers false for every x and z.
                    return false;
                }
            });
    }
}
