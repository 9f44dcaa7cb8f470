package fr.zalvivik;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Starts the mod in the stand-in host as the start does: the mods once per run, a server per seed. */
final class TestHost {
    private static final Map<Long, MinecraftServer> SERVERS = new HashMap<>();

    /**
     * Synchronized because the map is a plain HashMap. Each seed builds one server, and later
     * calls with that seed return it with whatever world state earlier tests left.
     */
    static synchronized MinecraftServer server(long seed) {
        Main.loadMods(true);
        return SERVERS.computeIfAbsent(seed, Main::createServer);
    }

    /** The nearest planned site of this kind, searching the site grid ring by ring from the origin. */
    static WorldLayout.Site site(Terrain terrain, WorldLayout.Kind kind) {
        // Rings go by Chebyshev distance: radius 0 is the origin cell and radius 1 the eight cells
        // around it. The loop never ends if no site of this kind is ever planned.
        for (int radius = 0; ; radius++)
            for (int gx = -radius; gx <= radius; gx++) for (int gz = -radius; gz <= radius; gz++) {
                // Inner cells were already tried at smaller radii, so only the ring's border is
                // searched.
                if (Math.max(Math.abs(gx), Math.abs(gz)) != radius) continue;
                WorldLayout.Site site = WorldLayout.site(terrain.seed(), gx, gz, terrain);
                if (site != null && site.kind() == kind) return site;
            }
    }

    /** A player who joins the level at the given place, speaking the given language. */
    static ServerPlayer player(ServerLevel level, String language, Vec3 at) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "hero"),
                new ClientInformation(language, 8));
        level.getServer().getPlayerList().placeNewPlayer(player);
        player.setPos(at);
        return player;
    }

    /** A flat deepslate floor under open air, centred on origin. */
    static BlockPos arena(ServerLevel level, BlockPos origin, int radius, int height) {
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // The floor sits one block below origin, and air runs from origin up to height
            // inclusive, so a height of 4 clears five layers. Flag 3 updates neighbours and
            // clients.
            level.setBlock(origin.offset(dx, -1, dz), Blocks.DEEPSLATE.defaultBlockState(), 3);
            for (int y = 0; y <= height; y++) level.setBlock(origin.offset(dx, y, dz), Blocks.AIR.defaultBlockState(), 3);
        }
        return origin;
    }

    private TestHost() {}
}
