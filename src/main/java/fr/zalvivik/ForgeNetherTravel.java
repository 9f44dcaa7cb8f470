/*
 * Registers a Forge listener that takes over dimension travel from Moria.DEPTHS to Level.f_46429_
 * and from Level.f_46429_ to Level.f_46428_ wherever NetherTravel.handles accepts the entity's
 * position. It cancels the event and moves the entity itself, with the PortalInfo from
 * NetherTravel.destination. The REDIRECTING set marks the entity during that nested
 * changeDimension so the event it fires again passes through untouched.
 */
package fr.zalvivik;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;

/** Redirects nether portal travel between the depths and the nether through Forge's travel event. */
final class ForgeNetherTravel {
    /** Entities being moved by this listener, so their own travel event is let through. */
    private static final Set<UUID> REDIRECTING = new HashSet<>();

    static void register() {
        MinecraftForge.EVENT_BUS.addListener((EntityTravelToDimensionEvent event) -> {
            Entity entity = event.getEntity();
            // An entity found in REDIRECTING is already being moved by this listener, so its event
            // is let through; handling it again would recurse.
            if (!(entity.m_9236_() instanceof ServerLevel source) || REDIRECTING.contains(entity.m_20148_())) {
                return;
            }
            boolean outward = source.m_46472_().equals(Moria.DEPTHS) && event.getDimension().equals(Level.f_46429_);
            // Travel matched here is sent to Moria.DEPTHS below, never to Level.f_46428_.
            boolean returning = source.m_46472_().equals(Level.f_46429_) && event.getDimension().equals(Level.f_46428_);
            if (!outward && !returning) {
                return;
            }
            if (!NetherTravel.handles(source, entity.m_20183_())) {
                return;
            }
            // Cancelling comes before the exit lookup, so a null exit or a missing target level
            // leaves the entity where it is instead of falling back to ordinary travel.
            event.setCanceled(true);
            PortalInfo exit = NetherTravel.destination(source, entity, entity.m_20183_());
            if (exit == null) {
                return;
            }
            ServerLevel target = source.m_7654_().m_129880_(outward ? Level.f_46429_ : Moria.DEPTHS);
            if (target == null) {
                return;
            }
            // The mark is removed in finally, so a failing move cannot leave the entity unable to
            // be redirected later.
            REDIRECTING.add(entity.m_20148_());
            try {
                entity.changeDimension(target, new ITeleporter() {
                    @Override
                    public PortalInfo getPortalInfo(Entity traveler, ServerLevel level,
                                                    Function<ServerLevel, PortalInfo> vanilla) {
                        // The exit computed before the move is used whatever level or default
                        // lookup is offered.
                        return exit;
                    }

                    @Override
                    public Entity placeEntity(Entity traveler, ServerLevel from, ServerLevel to, float yaw,
                                              Function<Boolean, Entity> reposition) {
                        return reposition.apply(false);
                    }
                });
            } finally {
                REDIRECTING.remove(entity.m_20148_());
            }
        });
    }
}
