/*
 * Persists one record per throne vault in the overworld's saved data, keyed by its origin block,
 * and maps between world positions and the vault's rotated local frame. A vault is locked while
 * opened is negative. defeat stamps a tick only once, rewardPlaced clears the pending-chest flag,
 * and reset returns the vault to locked. Each mutator replaces the immutable record in the map and
 * marks the store dirty so it is written on the next save.
 */
package fr.zalvivik;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ThroneVaultData extends SavedData {
    public record Vault(BlockPos origin, int rotation, long opened, boolean rewardPending) {
        public Vault(BlockPos origin, int rotation, long opened) {
            this(origin, rotation, opened, false);
        }

        /**
         * The codec rejects a rotation outside 0 to 3 when loading.
         */
        static final Codec<Vault> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("origin").forGetter(Vault::origin),
                Codec.intRange(0, 3).fieldOf("rotation").forGetter(Vault::rotation),
                Codec.LONG.fieldOf("opened").forGetter(Vault::opened),
                Codec.BOOL.optionalFieldOf("reward_pending", false).forGetter(Vault::rewardPending)
        ).apply(i, Vault::new));

        /**
         * Maps local (along, y, across) to world coordinates. For example, rotation 1 with pos(60,
         * 0, 5) gives dx -5 and dz 60, and a and b on that result return 60 and 5 again.
         */
        public BlockPos pos(int along, int y, int across) {
            int dx = switch (rotation) { case 0 -> along; case 1 -> -across; case 2 -> -along; default -> across; };
            int dz = switch (rotation) { case 0 -> across; case 1 -> along; case 2 -> -across; default -> -along; };
            return origin.offset(dx, y, dz);
        }

        /**
         * Inverse of pos on the horizontal axes: a recovers along and b recovers across, while y
         * is never rotated.
         */
        public int a(BlockPos p) {
            int x = p.getX() - origin.getX(), z = p.getZ() - origin.getZ();
            return switch (rotation) { case 0 -> x; case 1 -> z; case 2 -> -x; default -> -z; };
        }

        public int b(BlockPos p) {
            int x = p.getX() - origin.getX(), z = p.getZ() - origin.getZ();
            return switch (rotation) { case 0 -> z; case 1 -> -x; case 2 -> -z; default -> x; };
        }

        public boolean contains(BlockPos p) {
            int along = a(p), across = b(p), y = p.getY() - origin.getY();
            // The box spans 27 along values (59 to 85), 25 across values (-12 to 12) and 18
            // heights (-2 to 15), all relative to origin.
            return along >= 59 && along <= 85 && Math.abs(across) <= 12 && y >= -2 && y <= 15;
        }
    }

    static final Codec<ThroneVaultData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Vault.CODEC.listOf().fieldOf("vaults").forGetter(d -> List.copyOf(d.vaults.values()))
    ).apply(i, ThroneVaultData::new));
    private static final SavedDataType<ThroneVaultData> TYPE =
            new SavedDataType<>(Moria.id("throne_vaults"), ThroneVaultData::new, CODEC, null);
    /**
     * Insertion-ordered, so the encoded list keeps registration order.
     */
    final Map<BlockPos, Vault> vaults = new LinkedHashMap<>();

    public ThroneVaultData() {}

    private ThroneVaultData(List<Vault> entries) {
        // Entries with duplicate origins in a loaded list collapse into one, and the later entry
        // wins.
        for (Vault v : entries) vaults.put(v.origin(), v);
    }

    public static ThroneVaultData get(MinecraftServer server) {
        // Operate on the overworld store regardless of which dimension generated the site.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Idempotent per origin: an existing vault comes back unchanged even if a different rotation
     * is passed, and nothing is marked dirty.
     */
    Vault register(BlockPos origin, int rotation) {
        Vault existing = vaults.get(origin);
        if (existing != null) return existing;
        Vault v = new Vault(origin, rotation, -1L);
        vaults.put(origin, v);
        setDirty();
        return v;
    }

    Vault defeat(Vault v, long time) {
        return defeat(v, time, false);
    }

    Vault defeat(Vault v, long time, boolean reward) {
        // Only the first call takes effect, so a repeated death keeps the original tick.
        if (v.opened() >= 0L) return v;
        Vault opened = new Vault(v.origin(), v.rotation(), time, reward);
        vaults.put(v.origin(), opened);
        setDirty();
        return opened;
    }

    void rewardPlaced(Vault v) {
        vaults.put(v.origin(), new Vault(v.origin(), v.rotation(), v.opened(), false));
        setDirty();
    }

    Vault reset(Vault v) {
        Vault reset = new Vault(v.origin(), v.rotation(), -1L, false);
        vaults.put(v.origin(), reset);
        setDirty();
        return reset;
    }
}
