/*
 * Handles a command that resets the Throne vault containing the caller. request queues one job per
 * vault origin for each server and holds a portal ticket of radius 7 on the king's home chunk.
 * tick renews that ticket and waits until entities in the surrounding 13×13 chunks are loaded, or
 * until 1,200 game ticks pass; it then runs reset and releases the ticket. reset spawns a new
 * Fallen King, discards older kings and their summoned dwarves, moves players out of the vault,
 * and then restores the vault record, rewards and blocks. stop releases every pending ticket for a
 * server.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Waits for a Throne's area to load, then replaces its Fallen King and restores the vault. */
final class ThroneReset {
    /**
     * deadline is an absolute game time, not a duration.
     */
    private record Job(CommandSourceStack source, ThroneVaultData.Vault vault, ChunkPos chunk, long deadline) {}
    /**
     * Keyed by server identity; the inner map is keyed by vault origin, which allows at most one
     * job per vault.
     */
    private static final Map<MinecraftServer, Map<BlockPos, Job>> JOBS = new IdentityHashMap<>();

    /**
     * The room box relative to the vault: a -54..85, |b| ≤ 29, y from origin-2 to origin+40.
     */
    static boolean inside(ThroneVaultData.Vault vault, BlockPos pos) {
        return vault.a(pos) >= -54 && vault.a(pos) <= 85
                && Math.abs(vault.b(pos)) <= 29
                && pos.getY() >= vault.origin().getY() - 2
                && pos.getY() <= vault.origin().getY() + 40;
    }

    /**
     * Recorded vaults are checked first. Otherwise an unrecorded vault is derived from the world
     * layout with -1L as its third field. The result is null outside Depths or outside any box.
     */
    static ThroneVaultData.Vault at(ServerLevel level, BlockPos pos) {
        if (!level.dimension().equals(Moria.DEPTHS)) return null;
        for (ThroneVaultData.Vault vault : ThroneVaultData.get(level.getServer()).vaults.values()) {
            if (inside(vault, pos)) return vault;
        }
        var site = WorldLayout.siteAt(level.getSeed(), pos.getX(), pos.getZ(),
                new Terrain(level.getSeed(), MoriaConfig.cavernScale));
        if (site == null || site.kind() != WorldLayout.Kind.THRONE) return null;
        var implicit = new ThroneVaultData.Vault(new BlockPos(site.x(), site.y(), site.z()),
                site.rotation(), -1L);
        return inside(implicit, pos) ? implicit : null;
    }

    static int request(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        ThroneVaultData.Vault vault = at(level, BlockPos.containing(source.getPosition()));
        if (vault == null) {
            source.sendFailure(Component.translatable("command.moria.reset_throne_location"));
            return 0;
        }
        Map<BlockPos, Job> jobs = JOBS.computeIfAbsent(level.getServer(), s -> new LinkedHashMap<>());
        if (jobs.containsKey(vault.origin())) {
            source.sendFailure(Component.translatable("command.moria.reset_throne_busy"));
            return 0;
        }
        // The chunk is the one holding the king's home at (46,8,0), which is also the point reset
        // uses.
        ChunkPos chunk = ChunkPos.containing(vault.pos(46, 8, 0));
        level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, chunk, 7);
        // The deadline is 1,200 game ticks from now, one minute at 20 ticks per second.
        jobs.put(vault.origin(), new Job(source, vault, chunk, level.getGameTime() + 1_200L));
        source.sendSuccess(() -> Component.translatable("command.moria.reset_throne_started"), false);
        return 1;
    }

    static void tick(MinecraftServer server) {
        Map<BlockPos, Job> jobs = JOBS.get(server);
        if (jobs == null) return;
        ServerLevel level = server.getLevel(Moria.DEPTHS);
        // Without the Depths level there is nothing to release tickets from, so the jobs are
        // simply dropped.
        if (level == null) {
            JOBS.remove(server);
            return;
        }
        // Iterating over a copy lets finished jobs be removed from the map inside the loop.
        for (Job job : List.copyOf(jobs.values())) {
            // The ticket is re-added every tick while the job waits.
            level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, job.chunk, 7);
            boolean ready = true;
            // Radius 6 (13×13 chunks) stays one ring inside the radius-7 ticket.
            for (int x = -6; x <= 6 && ready; x++) {
                for (int z = -6; z <= 6; z++) {
                    if (!level.areEntitiesLoaded(ChunkPos.pack(
                            job.chunk.x() + x, job.chunk.z() + z))) {
                        ready = false;
                        break;
                    }
                }
            }
            // Reaching the deadline without loading reports failure and skips reset.
            if (ready || level.getGameTime() >= job.deadline) {
                try {
                    if (ready && reset(level, job.vault)) {
                        job.source.sendSuccess(() -> Component.translatable("command.moria.reset_throne_done"), true);
                    } else {
                        job.source.sendFailure(Component.translatable("command.moria.reset_throne_failed"));
                    }
                } finally {
                    release(level, job);
                    jobs.remove(job.vault.origin());
                }
            }
        }
        if (jobs.isEmpty()) JOBS.remove(server);
    }

    /**
     * Previous kings are collected before the new one is added, so the new king is never among
     * them. If adding fails, the old kings stay and false is returned.
     */
    static boolean reset(ServerLevel level, ThroneVaultData.Vault vault) {
        FallenKing king = Moria.FALLEN_KING.get().create(level, EntitySpawnReason.COMMAND);
        if (king == null) return false;
        BlockPos home = vault.pos(46, 8, 0);
        // rotation 0 gives yaw 90, and rotation 1 gives yaw 180.
        float yaw = 90 + vault.rotation() * 90;
        king.snapTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, yaw, 0);
        king.setYHeadRot(yaw);
        king.yBodyRot = yaw;
        king.setHomeTo(home, 90);
        king.vaultOrigin = vault.origin();
        king.vaultRotation = vault.rotation();

        // An old king matches by recorded vault origin, by the same home position, or by standing
        // inside the box.
        List<FallenKing> previous = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof FallenKing old
                    && (vault.origin().equals(old.vaultOrigin)
                        || (old.hasHome() && old.getHomePosition().equals(home))
                        || inside(vault, old.blockPosition()))) {
                previous.add(old);
            }
        }
        if (!level.addFreshEntity(king)) {
            king.discard();
            return false;
        }
        // Discard the dwarves summoned by the old kings before the old kings themselves.
        Set<UUID> ids = previous.stream().map(Entity::getUUID).collect(Collectors.toSet());
        List<ZombieDwarf> summons = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ZombieDwarf dwarf && ids.stream().anyMatch(dwarf::summonedBy)) {
                summons.add(dwarf);
            }
        }
        summons.forEach(Entity::discard);
        previous.forEach(Entity::discard);

        // Players inside the vault are moved out before its contents are restored.
        // The old record is still present here, so its bounds are the ones used.
        for (ServerPlayer player : level.players()) {
            // Every player in the box has their container closed, spectators included. Only
            // non-spectators for whom vault.contains holds are moved to (35,1,0).
            if (inside(vault, player.blockPosition())) {
                player.closeContainer();
                if (!player.isSpectator() && vault.contains(player.blockPosition())) {
                    BlockPos exit = vault.pos(35, 1, 0);
                    player.stopRiding();
                    player.teleportTo(exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5);
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0;
                }
            }
        }

        // The locked record returned here drives the reward and block restore.
        ThroneVaultData.Vault locked = ThroneVaultData.get(level.getServer()).reset(vault);
        KingRewards.reset(level, locked);
        ThroneVault.applyLoaded(level, locked);
        // A block event for the gate at (59,1,0), carrying the vault rotation, is sent only to
        // players inside the box.
        for (ServerPlayer player : level.players()) {
            if (inside(vault, player.blockPosition())) {
                player.connection.send(new ClientboundBlockEventPacket(vault.pos(59, 1, 0),
                        Moria.ROYAL_GATE.get(), 2, vault.rotation()));
            }
        }
        return true;
    }

    /**
     * Type, chunk and radius match request, so exactly that ticket is removed.
     */
    private static void release(ServerLevel level, Job job) {
        level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, job.chunk, 7);
    }

    static void stop(MinecraftServer server) {
        Map<BlockPos, Job> jobs = JOBS.remove(server);
        ServerLevel level = server.getLevel(Moria.DEPTHS);
        if (jobs != null && level != null) jobs.values().forEach(job -> release(level, job));
    }

    private ThroneReset() {}
}
