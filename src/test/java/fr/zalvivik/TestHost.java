package fr.zalvivik;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/** Starts the mod in the stand-in host as the start does: the mods once per run, a server per seed. */
final class TestHost {
    private static final Map<Long, MinecraftServer> SERVERS = new HashMap<>();

    static synchronized MinecraftServer server(long seed) {
        Main.loadMods(false);
        return SERVERS.computeIfAbsent(seed, Main::createServer);
    }

    private TestHost() {}
}
