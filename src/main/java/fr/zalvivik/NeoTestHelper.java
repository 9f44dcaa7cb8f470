/*
 * Wraps a game test helper and adds a list of cleanup callbacks that run at most once, either when
 * the test succeeds or when a guarded action throws. Tick and delayed actions pass through guarded
 * and are skipped once the test has finished. As a result, callbacks registered with addCleanup
 * receive the pass flag, and no scenario code runs after cleanup.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

final class NeoTestHelper
{
    private final GameTestHelper delegate;
    private final List<Consumer<Boolean>> cleanup = new ArrayList<>();
    /**
     * Set by the first call to finish; after that, further finish calls, tick actions and delayed
     * actions do nothing.
     */
    private boolean finished;

    NeoTestHelper( GameTestHelper delegate )
    {
        this.delegate = delegate;
    }

    ServerLevel getLevel()
    {
        return delegate.getLevel();
    }

    BlockPos absolutePos( BlockPos p )
    {
        return delegate.absolutePos( p );
    }

    net.minecraft.server.level.ServerPlayer makeMockServerPlayerInLevel()
    {
        return delegate.makeMockServerPlayerInLevel();
    }

    Player makeMockPlayer( GameType mode )
    {
        return delegate.makeMockPlayer( mode );
    }

    long getTick()
    {
        return delegate.getTick();
    }

    void addCleanup( Consumer<Boolean> callback )
    {
        cleanup.add( callback );
    }

    void assertTrue( boolean condition, String message )
    {
        delegate.assertTrue( condition, message );
    }

    void succeed()
    {
        // Cleanup runs with passed set to true before the delegate is told the test succeeded.
        finish( true );
        delegate.succeed();
    }

    void finish( boolean passed )
    {
        if (finished) return;
        finished = true;
        for (Consumer<Boolean> action : cleanup)
        {
            try
            {
                // Callbacks run in registration order; one that throws is logged, and the rest
                // still run.
                action.accept( passed );
            }
            catch (Exception e)
            {
                Moria.LOG.error( "Test cleanup", e );
            }
        }
    }

    void guarded( Runnable action )
    {
        try
        {
            action.run();
        }
        catch (Throwable ex)
        {
            // Cleanup runs with false before the throwable is rethrown, so the failure still
            // reaches the test framework.
            finish( false );
            throw ex;
        }
    }

    void onEachTick( Runnable action )
    {
        delegate.onEachTick( () ->
        {
            if (finished) return;
            // Stalls the server thread for 5 ms on every test tick.
            java.util.concurrent.locks.LockSupport.parkNanos( 5_000_000L );
            guarded( action );
        } );
    }

    void runAfterDelay( long ticks, Runnable action )
    {
        delegate.runAfterDelay( ticks, () ->
        {
            if (!finished) guarded( action );
        } );
    }
}
