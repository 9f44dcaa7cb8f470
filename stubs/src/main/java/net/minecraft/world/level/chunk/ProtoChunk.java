// Stand-in for Minecraft's ProtoChunk: a chunk being generated, keeping the entities placed in it until it is loaded.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public class ProtoChunk extends ChunkAccess {
    private final List<Entity> entities = new ArrayList<>();

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heightAccessor) { super(pos, heightAccessor); }

    @Override public void addEntity(Entity entity) { entities.add(entity); }
    public List<Entity> getEntities() { return entities; }
}
