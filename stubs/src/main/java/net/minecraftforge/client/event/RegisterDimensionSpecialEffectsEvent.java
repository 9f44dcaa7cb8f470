// Stand-in for Forge's RegisterDimensionSpecialEffectsEvent: client registration of sky and fog effects by dimension type id.
package net.minecraftforge.client.event;

import java.util.Map;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.Identifier;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterDimensionSpecialEffectsEvent {
    public static final EventBus<RegisterDimensionSpecialEffectsEvent> BUS = EventBus.create(RegisterDimensionSpecialEffectsEvent.class);
    private final Map<Identifier, DimensionSpecialEffects> effects;

    public RegisterDimensionSpecialEffectsEvent(Map<Identifier, DimensionSpecialEffects> effects) { this.effects = effects; }

    public void register(Identifier dimensionType, DimensionSpecialEffects effects) { this.effects.put(dimensionType, effects); }
}
