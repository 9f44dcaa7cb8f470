/*
 * Registers, when the renderer event fires, a GeckoLib renderer for each dwarf kind's entity type
 * and for the Fallen King, each built with the type it draws.
 */
package fr.zalvivik;

import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;

/** Client-only GeckoLib renderers for the three zombie dwarves and the Fallen King. */
public final class ZombieDwarfClient {
	/**
	 * Raw types let one loop hand each kind's type to the generic renderer.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void register() {
		EntityRenderersEvent.RegisterRenderers.BUS.addListener(event -> {
			for (ZombieDwarf.Kind kind : ZombieDwarf.Kind.values()) {
				EntityType type = Moria.dwarf(kind);
				event.registerEntityRenderer(type, context -> new GeoEntityRenderer(context, type));
			}
			EntityType king = Moria.FALLEN_KING.get();
			event.registerEntityRenderer(king, context -> new GeoEntityRenderer(context, king));
		});
	}

	private ZombieDwarfClient() {}
}
