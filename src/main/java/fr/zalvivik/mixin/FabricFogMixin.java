/*
 * Adjusts the fog of the depths per biome: settings are read once from a bundled JSON file, and
 * after each setupFog call the camera's biome picks its entry or the "halls" fallback, which sets
 * the fog start outright and can only shorten the fog end.
 */
package fr.zalvivik.mixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import fr.zalvivik.Moria;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In the depths, with no fluid in front of the camera, sets the fog
 * distances from the settings of the camera's biome.
 */
@Mixin(class_758.class)
abstract class FabricFogMixin {
    /**
     * Parsed once at class load; loading the class fails if the resource is absent or its root is
     * not a JSON object.
     */
    @Unique
    private static final JsonObject moria$settings = JsonParser.parseReader(
            new InputStreamReader(FabricFogMixin.class.getResourceAsStream("/assets/moria/environment.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();

    /**
     * Injecting at RETURN lets these values replace whatever setupFog has just set.
     */
    @Inject(method = "setupFog", at = @At("RETURN"))
    private static void moria$fog(class_4184 camera, class_758.class_4596 mode, float distance, boolean thick,
                                  float partial, CallbackInfo ci) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null || !level.method_27983().equals(Moria.DEPTHS)
            || camera.method_19334() != class_5636.field_27888) return;
        // A biome with no registry key falls back to the name "halls".
        String biome = level.method_23753(camera.method_19328()).method_40230()
                .map(key -> key.method_29177().method_12832()).orElse("halls");
        // Names missing from the file also use "halls", so that entry must exist; a biome path
        // such as "mines" with no entry of its own reads the halls settings.
        JsonObject setting = moria$settings.getAsJsonObject(moria$settings.has(biome) ? biome : "halls");
        RenderSystem.setShaderFogStart(setting.get("fog_start").getAsFloat());
        // Taking the minimum lets a setting pull the fog closer but never push it past the end
        // already set: with a current end of 96, a setting of 40 gives 40 and a setting of 200
        // keeps 96.
        RenderSystem.setShaderFogEnd(Math.min(RenderSystem.getShaderFogEnd(),
            setting.get("fog_end").getAsFloat()));
    }
}
