/*
 * Client setup for the depths dimension. The class loads its fog settings from a bundled JSON file
 * once, when the class is loaded. It registers sky effects with no sky and no fog tinting. A fog
 * listener picks the settings entry for the biome at the camera and applies its fog distances, but
 * only while the camera is not inside a fluid. A biome with no entry of its own uses the halls
 * entry.
 */
package fr.zalvivik;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.ViewportEvent;

final class NeoEnvironmentClient
{
    private static final JsonObject SETTINGS;

    static
    {
        try (InputStream input = NeoEnvironmentClient.class.getResourceAsStream( "/assets/moria/environment.json" ))
        {
            SETTINGS = JsonParser.parseReader( new InputStreamReader( input, java.nio.charset.StandardCharsets.UTF_8 ) ).getAsJsonObject();
        }
        catch (IOException ex)
        {
            // If the resource cannot be read, class initialisation fails, so the class is never
            // usable without its settings.
            throw new ExceptionInInitializerError( ex );
        }
    }

    static void register()
    {
        RegisterDimensionSpecialEffectsEvent.BUS.addListener( e ->
            e.register( Moria.id( "depths" ), new DimensionSpecialEffects( Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, false )
        {
            @Override
            public Vec3 getBrightnessDependentFogColor( Vec3 color, float brightness )
            {
                return color;
            }

            @Override
            public boolean isFoggyAt( int x, int z )
            {
                return false;
            }
        } ) );

        ViewportEvent.RenderFog.BUS.addListener( e ->
        {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || !level.dimension().equals( Moria.DEPTHS ) || e.getCamera().getFluidInCamera() != FogType.NONE) return;
            // A biome with no registry key maps to deep_halls; either name then goes through the
            // has check on the next line.
            String biome = level.getBiome( e.getCamera().getBlockPosition() ).unwrapKey().map( key -> key.identifier().getPath() ).orElse( "deep_halls" );
            JsonObject setting = SETTINGS.getAsJsonObject( SETTINGS.has( biome ) ? biome : "halls" );
            e.setNearPlaneDistance( setting.get( "fog_start" ).getAsFloat() );
            // Math.min keeps the far plane from exceeding the distance the game already chose, so
            // the configured value can only shorten the fog, never lengthen it.
            e.setFarPlaneDistance( Math.min( e.getFarPlaneDistance(), setting.get( "fog_end" ).getAsFloat() ) );
            e.setCanceled( true );
        } );
    }
}
