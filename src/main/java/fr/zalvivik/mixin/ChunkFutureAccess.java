/*
 * Gives callers, through a generated invoker, the chunk cache's main-thread method that returns a
 * future for the chunk at the given chunk coordinates and status, with the create flag passed
 * straight through.
 */
package fr.zalvivik.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = ServerChunkCache.class, remap = false)
public interface ChunkFutureAccess {
	// Exposes the main-thread chunk future request of the chunk cache.
	@Invoker("getChunkFutureMainThread")
	CompletableFuture<ChunkResult<ChunkAccess>> moria$requestChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create);
}
