/*
 * Builds and maintains the stone shell around each throne room's treasury: it generates the shell,
 * keeps it sealed while the vault is locked, and opens it in timed steps after the king is
 * defeated. Each vault's state lives in ThroneVaultData; opened() stays negative until a defeat
 * and then holds the tick at which the gate starts to open. The server tick drives the opening,
 * reward retries and the ejection of players from locked treasuries. Chunk loads reapply the shell
 * so that blocks in unloaded chunks catch up. bind links a FallenKing to its vault, and defeated
 * sets the opening DEATH_PAUSE ticks after the death.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;

/** Sealed treasury gallery of each throne room. */
public final class ThroneVault {
    /**
     * Ticks between the king's death and the opening tick stored in the vault.
     */
    static final int DEATH_PAUSE = 60;
    /**
     * Ticks from the opening tick until the vault unlocks; the tick loop stops animating after
     * this.
     */
    static final int DURATION = 110;

    /** Hall local x 59..85, gate y 1..8 at 59..60, room y -2..15. */
    static boolean shell(int a, int y, int b) {
        // Keeps only the faces of the box, each two blocks thick: a 59..60 and 84..85, b ±11..12,
        // y -2..-1 and 14..15. Example: (70, 5, 0) is interior and false, while (70, 5, 11) is
        // side wall and true.
        return a >= 59 && a <= 85 && Math.abs(b) <= 12 && y >= -2 && y <= 15
                && (a <= 60 || a >= 84 || Math.abs(b) >= 11 || y <= -1 || y >= 14);
    }

    static boolean door(int a, int y, int b) {
        // Gate cells are the whole two-thick front wall at a 59..60 for y 1..8 and b -3..3, which
        // makes 112 cells, all of them inside the shell.
        return a >= 59 && a <= 60 && y >= 1 && y <= 8 && Math.abs(b) <= 3;
    }

    static void register() {
        // Hooks the end of each server tick and every chunk load; chunk loads in client levels are
        // ignored.
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> tick(e.server()));
        ChunkEvent.Load.BUS.addListener(e -> {
            if (e.getLevel() instanceof ServerLevel level) {
                onChunk(level, e.getChunk().getPos());
            }
        });
    }

    static void generate(AncientSites.Builder builder) {
        // Clamps the box to the builder's a and b bounds, so only the part of the shell the
        // builder covers is written.
        for (int a = Math.max(59, builder.minA); a <= Math.min(85, builder.maxA); a++) {
            for (int b = Math.max(-12, builder.minB); b <= Math.min(12, builder.maxB); b++) {
                for (int y = -2; y <= 15; y++) {
                    if (shell(a, y, b)) {
                        builder.set(a, y, b, door(a, y, b)
                                ? Moria.ROYAL_GATE.get() : Moria.ROYAL_SEAL.get());
                    }
                }
            }
        }
    }

    /** Derives missing vault ownership from the exact generated throne layout. */
    static ThroneVaultData.Vault bind(FallenKing king) {
        // Kings outside the Depths, or in a level that is not a server level, get no vault.
        if (!(king.level() instanceof ServerLevel level) || !level.dimension().equals(Moria.DEPTHS)) return null;
        // A king with no saved ownership is matched by rebuilding the layout site at its home
        // column from the seed. It is adopted only when that site is a throne whose throne
        // position equals home exactly.
        if (king.vaultOrigin == null && king.hasHome()) {
            BlockPos home = king.getHomePosition();
            WorldLayout.Site site = WorldLayout.siteAt(level.getSeed(), home.getX(), home.getZ(),
                    new Terrain(level.getSeed(), MoriaConfig.cavernScale));
            if (site != null && site.kind() == WorldLayout.Kind.THRONE
                    && FallenKing.thronePosition(site).equals(home)) {
                king.vaultOrigin = new BlockPos(site.x(), site.y(), site.z());
                king.vaultRotation = site.rotation();
            }
        }
        if (king.vaultOrigin == null) return null;
        ThroneVaultData data = ThroneVaultData.get(level.getServer());
        // Checked before register, so the shell is applied to loaded chunks only the first time
        // this origin is recorded.
        boolean fresh = !data.vaults.containsKey(king.vaultOrigin);
        ThroneVaultData.Vault vault = data.register(king.vaultOrigin, king.vaultRotation);
        if (fresh) applyLoaded(level, vault);
        return vault;
    }

    static void defeated(FallenKing king) {
        ThroneVaultData.Vault v = bind(king);
        // An already opened vault is ignored, so a later death does not push its opening back.
        if (v == null || v.opened() >= 0L) return;
        ServerLevel level = (ServerLevel) king.level();
        // Example: a death at tick 1,000 stores opening tick 1,060, and KingRewards.place is
        // called straight away with the updated vault.
        long opensAt = level.getGameTime() + DEATH_PAUSE;
        v = ThroneVaultData.get(level.getServer()).defeat(v, opensAt, KingRewards.enabled(level));
        KingRewards.place(level, v);
    }

    private static void beginOpening(ServerLevel level, ThroneVaultData.Vault v) {
        // Sent at elapsed 0 to players in front of the gate: local a -52..58 (the gate starts at
        // 59), b within 27, and feet between origin y and 40 above it. The block event carries id
        // 1 and the vault rotation.
        BlockPos gate = v.pos(59, 1, 0);
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator()
                    && v.a(player.blockPosition()) >= -52 && v.a(player.blockPosition()) <= 58
                    && Math.abs(v.b(player.blockPosition())) <= 27
                    && Math.abs(player.getY() - v.origin().getY() - 20.0) <= 20.0) {
                player.connection.send(new ClientboundBlockEventPacket(
                        gate, Moria.ROYAL_GATE.get(), 1, v.rotation()));
            }
        }
        level.playSound(null, gate, SoundEvents.IRON_DOOR_OPEN,
                SoundSource.BLOCKS, 3F, 0.55F);
    }

    static int rows(ThroneVaultData.Vault v, long now) {
        // Counts open gate rows: none for the first 22 ticks after opening, then one every 9
        // ticks, up to all 8. Example: elapsed 30 gives 8/9 = 0, elapsed 31 gives 1, elapsed 94
        // gives 8. Negative elapsed during the death pause also clamps to 0.
        if (v.opened() < 0L) return 0;
        return Math.max(0, Math.min(8, (int) ((now - v.opened() - 22L) / 9L)));
    }

    static boolean locked(ThroneVaultData.Vault v, long now) {
        // Locked before defeat, through the death pause (negative elapsed) and for 110 ticks after
        // opening; elapsed 110 is the first unlocked tick.
        return v.opened() < 0L || now - v.opened() < DURATION;
    }

    public static boolean blocked(ServerPlayer player, BlockPos pos) {
        // Creative players, spectators and players outside the Depths are never blocked; any other
        // position is tested against every locked vault.
        if (player.isCreative() || player.isSpectator() || !player.level().dimension().equals(Moria.DEPTHS)) return false;
        ServerLevel level = player.level();
        for (ThroneVaultData.Vault v : ThroneVaultData.get(level.getServer())
                .vaults.values()) {
            if (locked(v, level.getGameTime()) && v.contains(pos)) return true;
        }
        return false;
    }

    static void onChunk(ServerLevel level, ChunkPos chunk) {
        if (!level.dimension().equals(Moria.DEPTHS)) return;
        // Deferred to the server thread, by which time the chunk may have unloaded, hence the
        // hasChunk check.
        level.getServer().execute(() -> {
            if (!level.hasChunk(chunk.x(), chunk.z())) return;
            for (ThroneVaultData.Vault v : ThroneVaultData.get(level.getServer()).vaults.values()) {
                apply(level, v, chunk);
                // Reward placement is retried when the chunk holding the reward position loads.
                if (ChunkPos.containing(KingRewards.position(v)).equals(chunk)) {
                    KingRewards.place(level, v);
                }
            }
        });
    }

    static void tick(MinecraftServer server) {
        // Reset processing runs first, so any vault state it changes is seen below in the same
        // tick.
        ThroneReset.tick(server);
        ServerLevel level = server.getLevel(Moria.DEPTHS);
        if (level == null) return;
        long now = level.getGameTime();
        for (ThroneVaultData.Vault v : ThroneVaultData.get(server).vaults.values()) {
            // Pending rewards are retried once every 20 ticks.
            if (v.rewardPending() && now % 20L == 0L) {
                KingRewards.place(level, v);
            }
            // Also runs during the death pause, where elapsed is negative and rows stay 0, so
            // nothing happens; it stops after elapsed 110.
            if (v.opened() >= 0L && now - v.opened() <= DURATION) {
                int rows = rows(v, now);
                long elapsed = now - v.opened();
                if (elapsed == 0L) beginOpening(level, v);
                // Rebuilds only when a new row opens or on the final tick. Elapsed 31 opens row 1
                // because rows at 30 was 0. At 110 locked turns false, so apply turns the seal
                // into bricks.
                if (rows != rows(v, now - 1L) || elapsed == DURATION) {
                    applyLoaded(level, v);
                    // Effects play at the highest open row, or at row 1 before any row opens.
                    BlockPos p = v.pos(59, Math.max(1, rows), 0);
                    level.playSound(null, p, elapsed == DURATION ? SoundEvents.IRON_DOOR_OPEN
                            : SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 2F, 0.6F);
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CHISELED_DEEPSLATE.defaultBlockState()),
                            p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 45, 2.0, 0.3, 2.0, .06);
                }
            }
            // From here only locked vaults: live players who are not creative or spectators and
            // are inside get dismounted, have their container closed and are moved to local a 55
            // in front of the gate, with motion and fall distance cleared.
            if (!locked(v, now)) continue;
            for (ServerPlayer player : level.players()) {
                if (!player.isCreative() && !player.isSpectator() && player.isAlive()
                        && v.contains(player.blockPosition())) {
                    BlockPos exit = v.pos(55, 1, 0);
                    player.stopRiding();
                    player.closeContainer();
                    player.teleportTo(exit.getX() + .5, exit.getY(), exit.getZ() + .5);
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0.0;
                }
            }
        }
    }

    static void applyLoaded(ServerLevel level, ThroneVaultData.Vault v) {
        // The corners are rotated to world coordinates, so min and max are taken before shifting
        // to chunk indices; the shift floors negative coordinates. Only loaded chunks are touched.
        BlockPos p = v.pos(59, -2, -12), q = v.pos(85, 15, 12);
        for (int x = Math.min(p.getX(), q.getX()) >> 4; x <= Math.max(p.getX(), q.getX()) >> 4; x++) {
            for (int z = Math.min(p.getZ(), q.getZ()) >> 4; z <= Math.max(p.getZ(), q.getZ()) >> 4; z++) {
                if (level.hasChunk(x, z)) apply(level, v, new ChunkPos(x, z));
            }
        }
    }

    static void apply(ServerLevel level, ThroneVaultData.Vault v, ChunkPos chunk) {
        BlockPos p = v.pos(59, -2, -12), q = v.pos(85, 15, 12);
        // Chunks outside the shell's world box return before the block loop.
        if (chunk.getMaxBlockX() < Math.min(p.getX(), q.getX())
                || chunk.getMinBlockX() > Math.max(p.getX(), q.getX())
                || chunk.getMaxBlockZ() < Math.min(p.getZ(), q.getZ())
                || chunk.getMinBlockZ() > Math.max(p.getZ(), q.getZ())) return;
        int rows = rows(v, level.getGameTime());
        boolean sealed = locked(v, level.getGameTime());
        for (int a = 59; a <= 85; a++) for (int b = -12; b <= 12; b++) for (int y = -2; y <= 15; y++) {
            if (!shell(a, y, b)) continue;
            BlockPos at = v.pos(a, y, b);
            // Cells outside the given chunk are skipped, so each chunk load edits only its own
            // blocks.
            if (!ChunkPos.containing(at).equals(chunk)) continue;
            BlockState current = level.getBlockState(at);
            boolean door = door(a, y, b);
            // Door cells at or below the open row count become air and the rest become gate; rows
            // stays 0 except between elapsed 31 and 109. Other cells are seal while locked and
            // deepslate bricks after.
            Block desired = door ? (y <= rows ? Blocks.AIR : Moria.ROYAL_GATE.get())
                    : (sealed ? Moria.ROYAL_SEAL.get() : Blocks.DEEPSLATE_BRICKS);
            // Once unlocked, only cells still holding seal or gate are changed, so other blocks in
            // the opened shell stay; while locked every shell cell is forced back.
            if (!sealed && !current.is(Moria.ROYAL_SEAL.get()) && !current.is(Moria.ROYAL_GATE.get())) {
                continue;
            }
            // Flag 3 updates neighbours and clients; cells that already match are not rewritten.
            if (!current.is(desired)) level.setBlock(at, desired.defaultBlockState(), 3);
        }
    }

}
