package fr.zalvivik;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** A boss bar shown to the living players near its boss, and taken from a player as soon as they leave. */
public final class MoriaBossBar extends ServerBossEvent {
    /**
     * Weak keys drop a bar once nothing else holds it. The set is synchronized because events and
     * updates can reach it from different threads.
     */
    private static final Set<MoriaBossBar> LIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public MoriaBossBar(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
        LIVE.add(this);
    }

    /** Shows the bar to the players of the boss's level within range, and hides it from every other viewer. */
    public void update(LivingEntity boss, int range) {
        // Iterates over a copy, since removePlayer changes the viewer set.
        for (ServerPlayer viewer : List.copyOf(getPlayers()))
            if (!watching(boss, viewer, range)) removePlayer(viewer);
        // Removal runs first, so a boss outside a server level still loses its viewers; only
        // server levels add viewers.
        if (!(boss.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players())
            if (watching(boss, player, range)) addPlayer(player);
    }

    private static boolean watching(LivingEntity boss, ServerPlayer player, int range) {
        // A replaced player instance (after a respawn) no longer counts, even with the same UUID.
        return boss.isAlive() && player.isAlive() && player.level() == boss.level()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && player.distanceToSqr(boss) <= (double) range * range;
    }

    /**
     * Each event takes the player off every live bar. The next update adds them back if they are
     * still watching.
     */
    static void register() {
        LivingDeathEvent.BUS.addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) exit(p); });
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) exit(p); });
        PlayerEvent.PlayerChangedDimensionEvent.BUS.addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) exit(p); });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) exit(p); });
        PlayerEvent.Clone.BUS.addListener(e -> {
            // The old and the new player instance are both taken off.
            if (e.getOriginal() instanceof ServerPlayer p) exit(p);
            if (e.getEntity() instanceof ServerPlayer p) exit(p);
        });
    }

    private static void exit(ServerPlayer player) {
        List<MoriaBossBar> bars;
        // Iterating a synchronized set needs its lock. The copy lets removePlayer run outside the
        // lock.
        synchronized (LIVE) {
            bars = List.copyOf(LIVE);
        }
        for (MoriaBossBar bar : bars) bar.removePlayer(player);
    }
}
