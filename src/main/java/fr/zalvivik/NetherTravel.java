/*
 * Resolves travel through player-built portals between Moria and the Nether from the pairs stored
 * in NetherLinks. frame reads the lit rectangle around a portal block, and handles decides whether
 * a block belongs to a link. destination matches the entered frame to a pair, creating a Nether
 * counterpart on the first outbound use. It then checks that both frames still match before
 * building a transition. linkedNearby, freeCreationOrigin and ordinaryExit search nearby portal
 * points of interest for linked portals, free spots or unlinked portals.
 */
package fr.zalvivik;

import fr.zalvivik.mixin.NetherPortalAccess;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.PortalShape;
import net.minecraft.world.level.portal.TeleportTransition;

public final class NetherTravel {

    /**
     * Every Moria portal is handled, and no dimension other than Moria or the Nether ever is. A
     * Nether block counts when a stored Nether frame contains it, or when its current lit frame
     * overlaps a stored one, which also catches a counterpart resized after linking.
     */
    public static boolean handles(ServerLevel level, BlockPos portalBlock) {
        if (level.dimension().equals(Moria.DEPTHS)) return true;
        if (!level.dimension().equals(Level.NETHER)) return false;
        NetherLinks links = NetherLinks.get(level.getServer());
        if (links.size() == 0) return false;
        if (links.find(portalBlock, false) != null) return true;
        NetherLinks.Frame actual = frame(level, portalBlock);
        return actual != null && links.find(actual, false) != null;
    }

    /** Returns the lit portal rectangle around the given block, or null if it is not part of a complete portal. */
    public static NetherLinks.Frame frame(ServerLevel level, BlockPos any) {
        BlockState state = level.getBlockState(any);
        if (!state.is(Blocks.NETHER_PORTAL)) return null;
        Direction.Axis axis = state.getValue(NetherPortalBlock.AXIS);
        // Incomplete shapes are rejected first; the rectangle of identical portal states is then
        // capped at 21 by 21, which matches the codec limits.
        if (!PortalShape.findAnyShape(level, any, axis).isComplete()) return null;
        BlockUtil.FoundRectangle rectangle = BlockUtil.getLargestRectangleAround(
                any, axis, 21, Direction.Axis.Y, 21,
                p -> level.getBlockState(p).equals(state));
        return new NetherLinks.Frame(rectangle.minCorner, rectangle.axis1Size, rectangle.axis2Size, axis == Direction.Axis.X);
    }

    public static TeleportTransition destination(ServerLevel source, Entity entity, BlockPos sourcePortal) {
        // Moria is the outbound side; every other source is treated as the return side.
        boolean outbound = source.dimension().equals(Moria.DEPTHS);
        NetherLinks links = NetherLinks.get(source.getServer());
        NetherLinks.Frame entryFrame = frame(source, sourcePortal);
        if (entryFrame == null) return null;
        // The pair is found by overlap, so a widened or shifted frame still finds its pair and is
        // refused just below.
        NetherLinks.Pair pair = links.find(entryFrame, outbound);
        if (pair != null && !entryFrame.equals(outbound ? pair.moria() : pair.nether())) {
            // The frame overlaps a linked one but no longer matches it; refuse rather than redirect.
            message(entity, "message.moria.nether.frame_changed");
            return null;
        }
        ServerLevel target = source.getServer().getLevel(outbound ? Level.NETHER : Moria.DEPTHS);
        if (target == null) return null;
        if (pair == null) {
            // New counterpart links are deliberately created only from a Moria frame.
            // Unlinked Nether frames are left to vanilla.
            if (!outbound || entity.isSpectator()) return null;
            // The search centres on the source position scaled by the two dimensions' coordinate
            // scales, with Y left unscaled, then clamped into the target's world border.
            double scale = DimensionType.getTeleportationScale(source.dimensionType(), target.dimensionType());
            BlockPos center = target.getWorldBorder().clampToBounds(
                    sourcePortal.getX() * scale, sourcePortal.getY(), sourcePortal.getZ() * scale);
            NetherLinks.Frame counterpart = null;
            // Candidates lie 64 blocks apart in square rings: ring 0 is the centre alone, ring 1
            // its 8 neighbours and ring 2 the 16 around those, 25 in all, tried in ring order
            // until one yields a portal.
            for (int ring = 0; ring <= 2 && counterpart == null; ring++)
                for (int dx = -ring; dx <= ring && counterpart == null; dx++)
                    for (int dz = -ring; dz <= ring && counterpart == null; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        BlockPos search = center.offset(dx * 64, 0, dz * 64);
                        WorldBorder border = target.getWorldBorder();
                        // A candidate is skipped unless 20 blocks either way in X and Z stay
                        // inside the border, and also when any portal point of interest lies
                        // within 32 blocks, which keeps counterparts away from existing portals,
                        // other counterparts included.
                        if (!border.isWithinBounds(search.offset(-20, 0, -20)) || !border.isWithinBounds(search.offset(20, 0, 20)))
                            continue;
                        PoiManager poiManager = target.getPoiManager();
                        poiManager.ensureLoadedAndValid(target, search, 32);
                        if (poiManager.getInSquare(t -> t.is(PoiTypes.NETHER_PORTAL), search, 32, PoiManager.Occupancy.ANY).findAny().isPresent())
                            continue;
                        var result = target.getPortalForcer().createPortal(search, entryFrame.axis());
                        if (result.isPresent()) {
                            BlockUtil.FoundRectangle rect = result.get();
                            // The new frame takes vanilla's rectangle sizes but keeps the entry
                            // frame's axis flag, which is the same axis that was requested.
                            counterpart = new NetherLinks.Frame(rect.minCorner, rect.axis1Size, rect.axis2Size, entryFrame.alongX());
                        }
                    }
            if (counterpart == null) {
                message(entity, "message.moria.nether.no_space");
                return null;
            }
            // The pair is stored only once a portal exists, and add marks the data dirty.
            pair = new NetherLinks.Pair(entryFrame, counterpart);
            links.add(pair);
        }
        NetherLinks.Frame destinationFrame = outbound ? pair.nether() : pair.moria();
        // The stored destination must equal what is lit at its corner now; a missing frame, or one
        // lit in a different shape, stops travel instead of being rebuilt.
        NetherLinks.Frame actualDestination = frame(target, destinationFrame.corner());
        if (!destinationFrame.equals(actualDestination)) {
            message(entity, "message.moria.nether.broken_link");
            return null;
        }
        if (!target.getWorldBorder().isWithinBounds(destinationFrame.corner())) return null;
        // Arrival uses the stored rectangle; after the teleport a portal sound plays and a portal
        // ticket is placed at the destination corner.
        return NetherPortalAccess.moria$transition(entity, sourcePortal, destinationFrame.rectangle(), target,
                TeleportTransition.PLAY_PORTAL_SOUND.then(e -> e.placePortalTicket(destinationFrame.corner())));
    }

    public static boolean linkedNearby(ServerLevel nether, BlockPos origin) {
        // Returns false outside the Nether or when no pairs are stored; otherwise true when any
        // portal point of interest within 32 blocks is handled by a link.
        if (!nether.dimension().equals(Level.NETHER) || NetherLinks.get(nether.getServer()).size() == 0) return false;
        PoiManager poiManager = nether.getPoiManager();
        poiManager.ensureLoadedAndValid(nether, origin, 32);
        return poiManager.getInSquare(t -> t.is(PoiTypes.NETHER_PORTAL), origin, 32, PoiManager.Occupancy.ANY)
                .anyMatch(poi -> handles(nether, poi.getPos()));
    }

    public static Optional<BlockPos> freeCreationOrigin(ServerLevel level, BlockPos sourcePortal) {
        // Unlike the counterpart search, ring 0 is skipped, so the source position itself is never
        // returned. The first of the 24 ring candidates that has the border margin and no portal
        // within 32 blocks is chosen.
        for (int ring = 1; ring <= 2; ring++)
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    BlockPos search = sourcePortal.offset(dx * 64, 0, dz * 64);
                    WorldBorder border = level.getWorldBorder();
                    if (!border.isWithinBounds(search.offset(-20, 0, -20)) || !border.isWithinBounds(search.offset(20, 0, 20)))
                        continue;
                    PoiManager poiManager = level.getPoiManager();
                    poiManager.ensureLoadedAndValid(level, search, 32);
                    if (poiManager.getInSquare(t -> t.is(PoiTypes.NETHER_PORTAL), search, 32, PoiManager.Occupancy.ANY).findAny().isEmpty())
                        return Optional.of(search);
                }
        return Optional.empty();
    }

    private static void message(Entity entity, String key) {
        // Only players see the overlay text; other entities are refused without a message.
        if (entity instanceof ServerPlayer player) player.sendOverlayMessage(Component.translatable(key));
    }

    /** Closest portal near the source that is not claimed by a Moria link. */
    public static Optional<BlockPos> ordinaryExit(ServerLevel nether, BlockPos source, WorldBorder border) {
        // Scans portal points of interest within 16 blocks and drops those outside the border,
        // those handled by a link and those whose block lacks a horizontal axis. It then picks the
        // nearest by squared distance, breaking ties toward the lower Y.
        return nether.getPoiManager()
                .getInSquare(t -> t.is(PoiTypes.NETHER_PORTAL), source, 16, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .filter(border::isWithinBounds)
                .filter(p -> !handles(nether, p))
                .filter(p -> nether.getBlockState(p).hasProperty(BlockStateProperties.HORIZONTAL_AXIS))
                .min(Comparator.comparingDouble((BlockPos p) -> p.distSqr(source)).thenComparingInt(BlockPos::getY));
    }
}
