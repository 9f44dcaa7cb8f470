// Stand-in for Minecraft's ChunkSource: where a level gets its chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkSource {
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);

    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false) instanceof LevelChunk chunk ? chunk : null;
    }

    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }
}
