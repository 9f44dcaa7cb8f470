/*
 * A game test that drives the boss bars of a FallenKing and a Basalisk through a player's
 * lifecycle. It uses two mock players placed next to the bosses. Both players first see both bars.
 * The test then checks each event in turn: death, respawn far away, return with a stale reference,
 * clone respawn, a trip to the Nether, logout, leaving range and removal of the boss. Each event
 * must clear only the affected player, and several checks run without any update call. The steps
 * must stay in this order, because each one starts from the bar contents and player instance left
 * by the one before.
 */
package fr.zalvivik;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public final class BossBarIntegration {
    /**
     * Compares by reference, so a replaced ServerPlayer is told apart from its successor with the
     * same UUID.
     */
    private static boolean has(MoriaBossBar bar, ServerPlayer player) {
        return bar.getPlayers().stream().anyMatch(viewer -> viewer == player);
    }

    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        MinecraftServer server = level.getServer();
        PlayerList players = server.getPlayerList();
        FallenKing king = Moria.FALLEN_KING.get().create(level, EntitySpawnReason.COMMAND);
        Basalisk basalisk = Moria.BASALISK.get().create(level, EntitySpawnReason.COMMAND);
        List<LivingEntity> bosses = List.of(king, basalisk);
        List<MoriaBossBar> bars = List.of(king.bossBar(), basalisk.bossBar());

        // Held in an array so the cleanup lambda always sees the newest player instance.
        ServerPlayer[] current = {h.makeMockServerPlayerInLevel()};
        ServerPlayer other = h.makeMockServerPlayerInLevel();
        Vec3 point = current[0].position().add(0, 10, 0);
        h.addCleanup(ok -> {
            bars.forEach(ServerBossEvent::removeAllPlayers);
            bosses.forEach(Entity::discard);
            // Removes a player only if the list still maps its UUID to that exact instance.
            if (players.getPlayer(current[0].getUUID()) == current[0]) players.remove(current[0]);
            if (players.getPlayer(other.getUUID()) == other) players.remove(other);
        });

        current[0].setPos(point); other.setPos(point);
        for (int i = 0; i < bosses.size(); i++) {
            bosses.get(i).setPos(point);
            // The king's bar is updated with 96 and the basilisk's with 80 here; later updates
            // pass 96 to both.
            bars.get(i).update(bosses.get(i), i == 0 ? 96 : 80);
            h.assertTrue(bars.get(i).getPlayers().containsAll(List.of(current[0], other)), "Both nearby players see each boss bar");
        }

        // A dead player's bar must be cleared at once, without waiting for a boss tick.
        ServerPlayer old = current[0];
        old.setHealth(0.0F);
        old.die(level.damageSources().genericKill());
        for (int i = 0; i < bars.size(); i++) {
            // Checked before any update, so the clearing must come from the death itself.
            h.assertTrue(!has(bars.get(i), old) && has(bars.get(i), other), "Death immediately clears only the dead player's bar without boss ticks");
            // An update after death must not add the dead player again.
            bars.get(i).update(bosses.get(i), 96);
            h.assertTrue(!has(bars.get(i), old), "Dead player cannot be re-added");
        }

        // respawn returns a new ServerPlayer; the connection is pointed at it on the next line.
        current[0] = server.getPlayerList().respawn(old, false, Entity.RemovalReason.KILLED);
        current[0].connection.player = current[0];
        h.assertTrue(current[0] != old && current[0].getUUID().equals(old.getUUID()), "Respawn really replaces ServerPlayer with the same UUID");
        // 200 blocks east in the same level, where the following updates must not show the bars.
        current[0].setPos(point.add(200, 0, 0));
        for (int i = 0; i < bars.size(); i++) { bars.get(i).update(bosses.get(i), 96); h.assertTrue(!has(bars.get(i), current[0]) && !has(bars.get(i), old), "Far respawn in the same dimension keeps bars hidden"); }
        current[0].setPos(point);
        for (int i = 0; i < bars.size(); i++) {
            // Adds the replaced instance directly; the following update must drop it and show the
            // live instance instead.
            bars.get(i).addPlayer(old); // stale reference to the replaced player instance
            bars.get(i).update(bosses.get(i), 96);
            h.assertTrue(!has(bars.get(i), old) && has(bars.get(i), current[0]), "Returning shows the bar on the new player instance only");
        }

        ServerPlayer beforeClone = current[0];
        current[0] = server.getPlayerList().respawn(beforeClone, true, Entity.RemovalReason.CHANGED_DIMENSION);
        current[0].connection.player = current[0];
        // Checked before any update, so the clone respawn itself must clear the replaced instance
        // while the other player keeps both bars.
        for (MoriaBossBar bar : bars) h.assertTrue(!has(bar, beforeClone) && !has(bar, current[0]) && has(bar, other), "Respawn/clone event clears live replaced player without disturbing others");
        current[0].setPos(point);
        // Shows the bars to the new instance again so the dimension change below has something to
        // clear.
        for (int i = 0; i < bars.size(); i++) bars.get(i).update(bosses.get(i), 96);

        current[0].teleport(new TeleportTransition(server.getLevel(Level.NETHER), point, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        for (MoriaBossBar bar : bars) h.assertTrue(!has(bar, current[0]), "Dimension change clears bars immediately while boss is not ticking");
        current[0].teleport(new TeleportTransition(level, point, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        // Returns to this level and re-adds the player before the logout step.
        for (int i = 0; i < bars.size(); i++) bars.get(i).update(bosses.get(i), 96);

        players.remove(current[0]);
        for (MoriaBossBar bar : bars) h.assertTrue(!has(bar, current[0]) && has(bar, other), "Logout clears only this player without boss ticks");
        for (int i = 0; i < bars.size(); i++) {
            // With the current player logged out and the other player moved away, no viewer is
            // left in range.
            other.setPos(point.add(200, 0, 0)); bars.get(i).update(bosses.get(i), 96);
            h.assertTrue(bars.get(i).getPlayers().isEmpty(), "Leaving range hides bar");
            other.setPos(point); bars.get(i).update(bosses.get(i), 96);
            // Brings the other player back in range, then discards the boss; the bar must empty
            // with no further update.
            bosses.get(i).discard(); h.assertTrue(bars.get(i).getPlayers().isEmpty(), "Unloading/removing boss clears every viewer");
        }
        Moria.LOG.info("MORIA BOSS BAR PASS: both bosses, two players, actual death and respawn, same-dimension far respawn, stale reference replacement, return, live clone, dimension change, logout, range and entity removal");
        h.succeed();
    }
}
