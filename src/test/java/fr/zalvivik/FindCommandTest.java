/*
 * Runs `/moria find` through the server's command dispatcher as a player standing at (100, 60,
 * -50) in the depths. The player's first chat packet is read back, and the trailing "found at x y
 * z" is parsed out of it. Each answer is checked against the layout code, recomputed independently
 * from the same seed through `Terrain`, `WorldLayout`, `MoriaVillages` and `BiomeRegions`. Other
 * tests cover paging with `next` and reset by a plain find, the operator requirement, and the
 * message given when ruins are disabled.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /moria find, typed by a player in the depths, answers with the places the layout code computes. */
class FindCommandTest {
    private static final long SEED = 42L;
    /**
     * Anchored at the end with `$` and accepting a leading minus sign, so "city found at -12 40
     * 300" gives groups -12, 40 and 300.
     */
    private static final Pattern FOUND = Pattern.compile("found at (-?\\d+) (-?\\d+) (-?\\d+)$");
    private final MinecraftServer server = TestHost.server(SEED);
    /**
     * Built from the same seed as the server, so the expected positions come from the same layout
     * the command consults.
     */
    private final Terrain terrain = new Terrain(SEED, MoriaConfig.cavernScale);

    private ServerPlayer player(boolean operator) {
        ServerPlayer player = TestHost.player(server.getLevel(Moria.DEPTHS), "en_us", new Vec3(100, 60, -50));
        if (operator) server.getPlayerList().op(player.getUUID());
        return player;
    }

    /**
     * Clears the recorded packets first, so that `get(0)` is this command's reply and not an
     * earlier one. `execute` throws `CommandSyntaxException` when the dispatcher refuses the
     * command, and the non-operator test relies on this.
     */
    private static String run(ServerPlayer player, String command) throws CommandSyntaxException {
        player.connection.sent.clear();
        player.level().getServer().getCommands().getDispatcher().execute(command, player.createCommandSourceStack());
        return ((ClientboundSystemChatPacket) player.connection.sent.get(0)).content().getString();
    }

    private static BlockPos found(String answer) {
        Matcher m = FOUND.matcher(answer);
        // Passing the answer as the message shows the full reply text when it does not match.
        assertTrue(m.find(), answer);
        return new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    /**
     * Checks the 3×3 block of 896-block cells around `p`. `floorDiv` rounds toward negative
     * infinity, so x = -50 gives cell -1 and the scan covers cells -2 to 0. A gate site is swapped
     * for its link's destination before the city test. A city's arrival point is 4 before the
     * entrance's end along `a`, one block above the entrance end height.
     */
    private boolean cityArrival(BlockPos p) {
        for (int gx = Math.floorDiv(p.getX(), 896) - 1; gx <= Math.floorDiv(p.getX(), 896) + 1; gx++)
            for (int gz = Math.floorDiv(p.getZ(), 896) - 1; gz <= Math.floorDiv(p.getZ(), 896) + 1; gz++) {
                WorldLayout.Site site = WorldLayout.site(SEED, gx, gz, terrain);
                if (site != null && site.kind() == WorldLayout.Kind.GATE) site = terrain.gateLink(site).destination();
                if (site == null || site.kind() != WorldLayout.Kind.CITY) continue;
                WorldLayout.Entrance e = site.entrance();
                if (p.equals(new BlockPos(site.worldX(e.endA() - 4, 0), site.y() + e.endY() + 1, site.worldZ(e.endA() - 4, 0))))
                    return true;
            }
        return false;
    }

    @Test
    void sitesArePagedWithNextAndAPlainFindStartsOver() throws CommandSyntaxException {
        ServerPlayer player = player(true);
        BlockPos nearest = found(run(player, "moria find city"));
        assertTrue(cityArrival(nearest), "the entrance of a planned city: " + nearest);
        BlockPos further = found(run(player, "moria find city next"));
        assertNotEquals(nearest, further);
        assertTrue(cityArrival(further));
        // Paging must never return a site closer than the one already given.
        assertTrue(further.distSqr(player.blockPosition()) >= nearest.distSqr(player.blockPosition()));
        // A plain find without `next` starts over from the nearest city.
        assertEquals(nearest, found(run(player, "moria find city")));
    }

    @Test
    void eachFamilyAnswersFromTheLayout() throws CommandSyntaxException {
        ServerPlayer player = player(true);
        BlockPos lode = found(run(player, "moria find lode"));
        // Lode cells are 192 blocks wide; the cell is derived from the answer itself and the
        // planned lode of that cell must be exactly where it points.
        Terrain.Lode planned = terrain.primaryLode(Math.floorDiv(lode.getX(), 192), Math.floorDiv(lode.getZ(), 192),
                MoriaConfig.lodeFrequency);
        assertEquals(BlockPos.containing(planned.x(), planned.y(), planned.z()), lode);

        BlockPos lake = found(run(player, "moria find lake"));
        // Lakes use 1024-block cells, and the answer is 2 blocks above the planned water level.
        WorldLayout.Lake planLake = WorldLayout.lake(SEED, Math.floorDiv(lake.getX(), 1024), Math.floorDiv(lake.getZ(), 1024));
        assertEquals(new BlockPos(planLake.x(), planLake.level() + 2, planLake.z()), lake);

        BlockPos village = found(run(player, "moria find village"));
        WorldLayout.Site site = terrain.villages().at(village.getX(), village.getZ());
        WorldLayout.Entrance e = site.entrance();
        assertEquals(MoriaVillages.position(site, e.endA() - 4, e.endY() + 1, 0), village);

        BlockPos geodes = found(run(player, "moria find biome royal_geodes"));
        assertEquals("royal_geodes", BiomeRegions.biome(SEED, geodes.getX(), geodes.getZ()));
        // The bare biome name must give the same answer as the explicit `biome` form.
        assertEquals(geodes, found(run(player, "moria find royal_geodes")));
    }

    @Test
    void onlyOperatorsFindAndRuinsOffDisablesSites(@TempDir Path dir) throws IOException, CommandSyntaxException {
        // Without operator rights the dispatcher rejects the command, so `run` throws before it
        // reads any packet.
        assertThrows(CommandSyntaxException.class, () -> run(player(false), "moria find city"));
        Path file = dir.resolve("moria.properties");
        Files.writeString(file, "ruins=false\n");
        MoriaConfig.load(file);
        try {
            assertEquals("Ruins are disabled in the configuration.", run(player(true), "moria find city"));
        } finally {
            MoriaConfig.load();
        }
    }
}
