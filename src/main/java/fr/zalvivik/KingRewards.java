/*
 * Places the loot chests tied to a throne vault: a single reward chest while the vault has one
 * pending, and three treasury chests rebuilt on reset. Both paths use state to pick the chest
 * block and its facing. They then give the container a loot table and a seed, so the loot is
 * rolled from that table later rather than stored now.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.loot.LootTable;

final class KingRewards {
    static final ResourceKey<LootTable> TABLE = ResourceKey.create(
            Registries.LOOT_TABLE, Moria.id("chests/fallen_king"));
    static final ResourceKey<LootTable> TREASURY = ResourceKey.create(
            Registries.LOOT_TABLE, Moria.id("chests/throne"));

    static boolean enabled(ServerLevel level) {
        return level.getGameRules().get(GameRules.MOB_DROPS);
    }

    static BlockPos position(ThroneVaultData.Vault vault) {
        return vault.pos(72, 1, 0);
    }

    /** Uses a Lootr chest when available, otherwise a vanilla chest. */
    static BlockState state(BlockPos pos, int rotation) {
        // Resolves the block registered as lootr:lootr_chest. It falls back to a plain chest if
        // that block is absent or its block entity is not a randomizable container, so the later
        // loot-table calls always have a target.
        Block block = BuiltInRegistries.BLOCK
                .getOptional(Identifier.fromNamespaceAndPath("lootr", "lootr_chest"))
                .orElse(Blocks.CHEST);
        BlockState state = block.defaultBlockState();
        if (!(block instanceof EntityBlock entity)
                || !(entity.newBlockEntity(pos, state) instanceof RandomizableContainerBlockEntity)) {
            state = Blocks.CHEST.defaultBlockState();
        }
        // rotation must be 0..3, mapping 0 to west, 1 to north, 2 to east and 3 to south; any
        // other value throws an index error.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, (new Direction[] {Direction.WEST,
                    Direction.NORTH, Direction.EAST, Direction.SOUTH})[rotation]);
        }
        return state;
    }

    static void place(ServerLevel level, ThroneVaultData.Vault vault) {
        // Nothing happens unless a reward is pending and the opened count is not negative.
        if (!vault.rewardPending() || vault.opened() < 0) {
            return;
        }
        BlockPos pos = position(vault);
        ChunkPos chunk = ChunkPos.containing(pos);
        // An unloaded chunk is skipped without being loaded, and the reward stays pending for a
        // later call.
        if (!level.hasChunk(chunk.x(), chunk.z())) {
            return;
        }
        // A spot that cannot be replaced, or that has a non-air block above it, also leaves the
        // reward pending.
        if (!level.getBlockState(pos).canBeReplaced() || !level.getBlockState(pos.above()).isAir()) {
            return;
        }
        level.setBlock(pos, state(pos, vault.rotation()), 3);
        if (!(level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest)) {
            throw new IllegalStateException("Royal reward block has no loot container: " + pos);
        }
        chest.setLootTable(TABLE);
        // The seed mixes the world seed, the chest position and the opened count, so the same
        // vault opening always rolls the same loot.
        chest.setLootTableSeed(Terrain.hash(level.getSeed(), pos.asLong(), vault.opened()));
        chest.setChanged();
        // The vault is marked as placed only after the container is set up, so a throw above
        // leaves the reward pending.
        ThroneVaultData.get(level.getServer()).rewardPlaced(vault);
    }

    static void reset(ServerLevel level, ThroneVaultData.Vault vault) {
        erase(level, position(vault));
        // Three treasury chests sit at offsets -8, 0 and 8 across the vault. Each gets a fresh
        // random seed, so every reset rolls new loot.
        for (int b : new int[] {-8, 0, 8}) {
            BlockPos pos = vault.pos(80, 1, b);
            erase(level, pos);
            level.setBlock(pos, state(pos, vault.rotation()), 3);
            RandomizableContainerBlockEntity chest = (RandomizableContainerBlockEntity) level
                    .getBlockEntity(pos);
            chest.setLootTable(TREASURY);
            chest.setLootTableSeed(level.getRandom().nextLong());
            chest.setChanged();
        }
    }

    private static void erase(ServerLevel level, BlockPos pos) {
        level.removeBlockEntity(pos);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    private KingRewards() {
    }
}
