// Stand-in for Minecraft's SpawnerBlockEntity: holds the BaseSpawner of a spawner block.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner() {
        // Ignored here; Minecraft's spawner entity sends the event to its level as a block event.
        public void broadcastEvent(Level level, BlockPos pos, int event) {}
    };

    public SpawnerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public BaseSpawner getSpawner() { return spawner; }
}
