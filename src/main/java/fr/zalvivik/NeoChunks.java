/*
 * Helpers that report whether a chunk is entity-ticking, and that load a chunk to full status
 * after pinning it with a region ticket. Both loaders add the ticket before asking the chunk cache
 * for a future, so the chunk and its neighbours stay held while the future resolves. load sends
 * its request through the mixin accessor and turns a failed result into an exception on the
 * future.
 */
package fr.zalvivik;

import fr.zalvivik.mixin.ChunkFutureAccess;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class NeoChunks
{
    static boolean ticking( ServerLevel level, ChunkPos chunk )
    {
        // Tests the block at the chunk's minimum x/z corner, which stands for the whole chunk.
        return level.isPositionEntityTicking( chunk.getWorldPosition() );
    }

    static CompletableFuture<ChunkResult<ChunkAccess>> loadTest( ServerLevel level, ChunkPos chunk, int radius )
    {
        level.getChunkSource().addRegionTicket( TicketType.FORCED, chunk, radius, chunk );
        return level.getChunkSource().getChunkFuture( chunk.x, chunk.z, ChunkStatus.FULL, true );
    }

    static CompletableFuture<ChunkResult<ChunkAccess>> load( ServerLevel level, ChunkPos chunk )
    {
        ServerChunkCache source = level.getChunkSource();
        // A portal ticket of radius 2, keyed by the chunk's corner block, keeps the surrounding
        // chunks loaded as well.
        source.addRegionTicket( TicketType.PORTAL, chunk, 2, chunk.getWorldPosition() );
        return ((ChunkFutureAccess) source)
                .moria$requestChunk( chunk.x, chunk.z, ChunkStatus.FULL, true )
                .thenApply( result ->
                {
                    // A failed result completes the returned future exceptionally instead of
                    // handing an unusable chunk to callers.
                    if (!result.isSuccess())
                    {
                        throw new IllegalStateException( "Portal destination chunk unavailable: " + chunk );
                    }
                    return result;
                } );
    }
}
