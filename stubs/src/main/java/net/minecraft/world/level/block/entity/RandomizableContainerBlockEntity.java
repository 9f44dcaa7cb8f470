// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container filled from a loot table when first opened (the table and seed are kept).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Only the table key and seed are kept, and no method here fills the slots; Minecraft's class does
 * that in unpackLootTable when the container is first accessed.
 */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state, int size) { super(pos, state, size); }

    public ResourceKey<LootTable> getLootTable() { return lootTable; }
    public void setLootTable(ResourceKey<LootTable> lootTable) { this.lootTable = lootTable; }
    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) { this.lootTable = lootTable; this.lootTableSeed = seed; }
    public long getLootTableSeed() { return lootTableSeed; }
    public void setLootTableSeed(long seed) { lootTableSeed = seed; }
}
