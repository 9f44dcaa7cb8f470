/*
 * Builds the operator-only /moria command tree and implements its handlers. Each finder takes the
 * caller's position as grid cells and scans those cells with layout queries on a Terrain rebuilt
 * from the Depths seed. It offers each hit to a FindSelection tied to a per-server, per-caller
 * FindHistory session, then reports the pick. The "next" variants go through the same session so
 * repeated calls can step past earlier results. Retrofit and survey map the caller's position to
 * portal-spacing cells and hand them to PortalNetwork. Locate scans the stored gate pairs for the
 * nearest end in the caller's dimension.
 */
package fr.zalvivik;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Moria's command tree: the ruin and deposit finders under {@code /moria find}, the Throne reset
 * controls, and the portal-network maintenance commands. Everything here needs game-master
 * permission.
 */
public final class MoriaCommands {

    /** Registers the {@code /moria} command tree on the server's dispatcher. */
    public static void register(RegisterCommandsEvent event) {
        // Each WorldLayout.Kind gets its own finder named by its id, and lode, avenue, village and
        // lake are added beside them; every finder built here also has a "next" child.
        LiteralArgumentBuilder<CommandSourceStack> find = Commands.literal("find");
        for (WorldLayout.Kind kind : WorldLayout.Kind.values()) {
            find.then(finder(kind.id, (s, next) -> find(s, kind, next)));
        }
        // Lode and avenue share findResource, where the boolean picks avenue mode with its own
        // grid, radius and ruins check.
        find.then(finder("lode", (s, next) -> findResource(s, false, next)));
        find.then(finder("avenue", (s, next) -> findResource(s, true, next)));
        find.then(finder("village", MoriaCommands::findVillage));
        // A null kind makes find search underground lakes on a 1024-block grid instead of layout
        // sites, and skips the ruins check.
        find.then(finder("lake", (s, next) -> find(s, null, next)));
        LiteralArgumentBuilder<CommandSourceStack> biomes = Commands.literal("biome");
        // Each biome is reachable both as /moria find <id> and /moria find biome <id>; these are
        // one-shot searches with no "next" and no history.
        for (BiomeRegions.Kind kind : BiomeRegions.Kind.values()) {
            biomes.then(Commands.literal(kind.id).executes(c -> findBiome(c.getSource(), kind.id)));
            find.then(Commands.literal(kind.id).executes(c -> findBiome(c.getSource(), kind.id)));
        }
        // Under "biome", underground_lake is the same lake finder as /moria find lake, including
        // its "next" child.
        biomes.then(finder("underground_lake", (s, next) -> find(s, null, next)));
        biomes.then(Commands.literal("deep_halls").executes(c -> findBiome(c.getSource(), "deep_halls")));
        find.then(Commands.literal("deep_halls").executes(c -> findBiome(c.getSource(), "deep_halls")));
        find.then(biomes);

        // The tree is registered in two calls under the same "moria" literal; Brigadier merges
        // children of equal literal nodes, and both calls carry the same permission requirement.
        event.getDispatcher().register(
                Commands.literal("moria")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(find));
        event.getDispatcher().register(Commands.literal("moria")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("reset").then(Commands.literal("throne")
                        .executes(c -> ThroneReset.request(c.getSource()))))
                .then(Commands.literal("status").executes(c -> {
                    // The status text is built by PortalNetwork; false keeps the reply from being
                    // broadcast to other operators.
                    c.getSource().sendSuccess(() -> PortalNetwork.status(c.getSource().getServer()), false);
                    return 1;
                }))
                .then(Commands.literal("retrofit")
                        .executes(c -> retrofit(c.getSource(), 0))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, 3))
                                .executes(c -> retrofit(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "radius")))))
                .then(Commands.literal("survey")
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, 3))
                                .executes(c -> {
                                    // The radius argument is limited to 0..3, so at most (2·3+1)²
                                    // = 49 cells are queued around the caller's cell.
                                    CommandSourceStack source = c.getSource();
                                    int radius = IntegerArgumentType.getInteger(c, "radius");
                                    int spacing = MoriaConfig.portalSpacingChunks;
                                    // A cell is spacing·16 blocks wide because the spacing is in
                                    // chunks; floorDiv keeps negative positions in the right cell,
                                    // e.g. x = -1 with spacing 8 gives floorDiv(-1, 128) = -1, not
                                    // 0.
                                    int cx = Math.floorDiv((int) Math.floor(source.getPosition().x), spacing * 16);
                                    int cz = Math.floorDiv((int) Math.floor(source.getPosition().z), spacing * 16);
                                    for (int dx = -radius; dx <= radius; dx++) {
                                        for (int dz = -radius; dz <= radius; dz++) {
                                            // The portal-cell indices are packed with
                                            // ChunkPos.pack into the long key PortalNetwork takes;
                                            // they are not chunk coordinates.
                                            PortalNetwork.enqueue(source.getServer(),
                                                    ChunkPos.pack(cx + dx, cz + dz));
                                        }
                                    }
                                    // The reply only says the survey started, and the command
                                    // returns 1 whatever the queue does.
                                    source.sendSuccess(() -> Component.translatable("command.moria.survey_started"),
                                            false);
                                    return 1;
                                }))
                )
                .then(Commands.literal("locate").executes(c -> {
                    CommandSourceStack source = c.getSource();
                    var pairs = PortalData.get(source.getServer()).pairs.values();
                    // In the Depths, gates are measured by their depths end; in any other
                    // dimension, by their overworld end.
                    boolean depths = source.getLevel().dimension().equals(Moria.DEPTHS);
                    // Squared distance from the block centre keeps the same order as true distance
                    // without a square root.
                    var closest = pairs.stream()
                            .min(java.util.Comparator.comparingDouble(pair ->
                                    net.minecraft.world.phys.Vec3.atCenterOf(
                                            depths ? pair.depths() : pair.overworld())
                                            .distanceToSqr(source.getPosition())));
                    // The Optional is empty only when no gate pairs are stored.
                    if (closest.isEmpty()) {
                        source.sendFailure(Component.translatable("command.moria.no_gate"));
                        return 0;
                    }
                    // The same end the comparator measured is reported, so the coordinates match
                    // the ranking.
                    BlockPos p = depths ? closest.get().depths() : closest.get().overworld();
                    source.sendSuccess(() -> Component.translatable("command.moria.gate_found",
                            p.getX(), p.getY(), p.getZ()), false);
                    return 1;
                })));
    }

    /**
     * Works only from the overworld or the Depths, and only while the Depths level is loaded;
     * returns how many cells PortalNetwork accepted, so radius 0 returns at most 1.
     */
    private static int retrofit(CommandSourceStack source, int radius) {
        if (!source.getLevel().dimension().equals(Level.OVERWORLD)
                && !source.getLevel().dimension().equals(Moria.DEPTHS)) {
            source.sendFailure(Component.translatable("command.moria.retrofit_dimension"));
            return 0;
        }
        if (source.getServer().getLevel(Moria.DEPTHS) == null) {
            source.sendFailure(Component.translatable("command.moria.retrofit_unavailable"));
            return 0;
        }
        int spacing = MoriaConfig.portalSpacingChunks;
        int cx = Math.floorDiv((int) Math.floor(source.getPosition().x), spacing * 16);
        int cz = Math.floorDiv((int) Math.floor(source.getPosition().z), spacing * 16);
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only cells for which PortalNetwork.retrofit returns true are counted.
                if (PortalNetwork.retrofit(source.getServer(), ChunkPos.pack(cx + dx, cz + dz))) {
                    count++;
                }
            }
        }
        // The count is copied into a variable the reply lambda can capture.
        int queued = count;
        source.sendSuccess(() -> Component.translatable("command.moria.retrofit_started", queued), false);
        return count;
    }

    /**
     * One FindHistory per server; weak keys let an entry go once its server is no longer
     * referenced, and the synchronized wrapper serialises computeIfAbsent between threads.
     */
    private static final java.util.Map<net.minecraft.server.MinecraftServer, FindHistory> HISTORY =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** A finder verb: bare lists the nearest site, {@code next} continues past it. */
    private static LiteralArgumentBuilder<CommandSourceStack> finder(
            String name, java.util.function.BiFunction<CommandSourceStack, Boolean, Integer> action) {
        // The bare literal calls the action with next = false and its "next" child with true, so
        // each finder handles both modes in one method.
        return Commands.literal(name)
                .executes(c -> action.apply(c.getSource(), false))
                .then(Commands.literal("next").executes(c -> action.apply(c.getSource(), true)));
    }

    /** Opens a finder session and the selector that represents it. */
    private static FindSelection selection(CommandSourceStack source, String category, boolean next) {
        // Entities are keyed by UUID; other sources use "source:" plus their text name, so
        // non-entity sources with the same name share one history.
        FindHistory history = HISTORY.computeIfAbsent(source.getServer(), server -> new FindHistory());
        String caller = source.getEntity() == null ? "source:" + source.getTextName()
                : source.getEntity().getUUID().toString();
        // The session is scoped by caller, category and the next flag, so a village search does
        // not consume lode results.
        FindHistory.Session session = history.begin(caller, category, next);
        // The selection ranks candidates by horizontal distance from the caller's x and z.
        return new FindSelection(source.getPosition().x, source.getPosition().z, session, next);
    }

    private static FindHistory.Point point(BlockPos position) {
        return new FindHistory.Point(position.getX(), position.getY(), position.getZ());
    }

    /** Reports the selector's final match, or a failure when there is none. */
    private static int report(CommandSourceStack source, MutableComponent label, FindSelection selection) {
        // A null match gives no_site on a fresh search and no_more_sites when "next" was asked.
        FindSelection.Candidate match = selection.finish();
        if (match == null) {
            source.sendFailure(Component.translatable(
                    selection.next() ? "command.moria.no_more_sites" : "command.moria.no_site"));
            return 0;
        }
        // Only lode offers carry an ore index; every other finder passes -1. The index picks a
        // name, e.g. 6 gives block.minecraft.deepslate_diamond_ore.
        if (match.ore() >= 0) {
            String[] ores = {"iron", "copper", "coal", "gold", "redstone", "lapis", "diamond"};
            label.append(" (").append(Component.translatable("block.minecraft.deepslate_"
                    + ores[match.ore()] + "_ore")).append(")");
        }
        FindHistory.Point position = match.position();
        MutableComponent message = Component.translatable("command.moria.site_found",
                label, position.x(), position.y(), position.z());
        source.sendSuccess(() -> message, false);
        return 1;
    }

    /** Distance from the player to the nearest edge of a region the search has fully covered. */
    private static double edge(CommandSourceStack source, int gx, int gz, int grid, int radius) {
        return Math.min(Math.min(
                source.getPosition().x - (gx - radius) * grid,
                (gx + radius + 1) * grid - source.getPosition().x),
                Math.min(source.getPosition().z - (gz - radius) * grid,
                        (gz + radius + 1) * grid - source.getPosition().z));
    }

    /** Finds the nearest village, searching outward ring by ring. */
    private static int findVillage(CommandSourceStack source, boolean next) {
        // Villages are ruins, so the search is refused while ruins are disabled in the config.
        if (!MoriaConfig.ruins) {
            source.sendFailure(Component.translatable("command.moria.structures_disabled"));
            return 0;
        }
        net.minecraft.server.level.ServerLevel level = source.getServer().getLevel(Moria.DEPTHS);
        // Without a loaded Depths level there is no seed to search with, and the command returns 0
        // without a message.
        if (level == null) {
            return 0;
        }
        // The Terrain is rebuilt per call from the Depths seed and cavern scale, so the same seed
        // always yields the same sites.
        Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        int gx = Math.floorDiv((int) Math.floor(source.getPosition().x), VillageLayout.GRID);
        int gz = Math.floorDiv((int) Math.floor(source.getPosition().z), VillageLayout.GRID);
        FindSelection selection = selection(source, "village", next);
        // At most nine rings are scanned, covering up to 17×17 village cells.
        for (int radius = 0; radius <= 8; radius++) {
            for (int x = gx - radius; x <= gx + radius; x++) {
                for (int z = gz - radius; z <= gz + radius; z++) {
                    // Only cells on the ring's border are visited, since earlier rings covered the
                    // inside; ring 1 has 8 cells, ring 2 has 16.
                    if (Math.abs(x - gx) != radius && Math.abs(z - gz) != radius) {
                        continue;
                    }
                    WorldLayout.Site site = terrain.villages().site(x, z);
                    if (site == null) {
                        continue;
                    }
                    WorldLayout.Entrance e = site.entrance();
                    // The target is four units back from the entrance end and one block above its
                    // floor.
                    BlockPos p = MoriaVillages.position(site, e.endA() - 4, e.endY() + 1, 0);
                    // The same point serves for ranking and for the report, and -1 marks it as
                    // carrying no ore.
                    selection.offer(point(p), point(p), -1);
                }
            }
            // The distance to the nearest unscanned area is passed on, and inside decides whether
            // the current pick is close enough to stop before the next ring.
            if (selection.inside(edge(source, gx, gz, VillageLayout.GRID, radius))) {
                break;
            }
        }
        return report(source, Component.translatable("structure.moria.village"), selection);
    }

    /** Finds the nearest place of the given biome, or of the deep halls. */
    private static int findBiome(CommandSourceStack source, String id) {
        // Biome searches use BiomeDiscovery directly and keep no history, so repeating the command
        // returns the same place.
        net.minecraft.server.level.ServerLevel level = source.getServer().getLevel(Moria.DEPTHS);
        if (level == null) {
            return 0;
        }
        Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        int x = (int) Math.floor(source.getPosition().x);
        int z = (int) Math.floor(source.getPosition().z);
        // deep_halls has its own search; other ids are matched back to their enum kind, which
        // always exists for ids registered from that enum.
        BiomeDiscovery.Point point = id.equals("deep_halls")
                ? BiomeDiscovery.findHalls(level.getSeed(), terrain, x, z)
                : BiomeDiscovery.find(level.getSeed(), terrain,
                java.util.Arrays.stream(BiomeRegions.Kind.values())
                        .filter(k -> k.id.equals(id)).findFirst().orElseThrow(), x, z);
        if (point == null) {
            source.sendFailure(Component.translatable("command.moria.no_site"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("command.moria.site_found",
                Component.translatable("biome.moria." + id), point.x(), point.y(), point.z()), false);
        return 1;
    }

    /** Finds the nearest lode, or the nearest avenue including those linked to gates. */
    private static int findResource(CommandSourceStack source, boolean avenue, boolean next) {
        if (avenue && !MoriaConfig.ruins) {
            source.sendFailure(Component.translatable("command.moria.structures_disabled"));
            return 0;
        }
        net.minecraft.server.level.ServerLevel level = source.getServer().getLevel(Moria.DEPTHS);
        if (level == null) {
            return 0;
        }
        Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        // Lodes use 192-block cells with radius 16, a 33×33 square; avenues use ROAD_GRID with
        // radius 3, a 7×7 square. The whole square is scanned, with no rings and no early stop.
        int grid = avenue ? Terrain.ROAD_GRID : 192;
        int radius = avenue ? 3 : 16;
        int px = (int) Math.floor(source.getPosition().x);
        int pz = (int) Math.floor(source.getPosition().z);
        int gx = Math.floorDiv(px, grid);
        int gz = Math.floorDiv(pz, grid);
        FindSelection selection = selection(source, avenue ? "avenue" : "lode", next);
        for (int x = gx - radius; x <= gx + radius; x++) {
            for (int z = gz - radius; z <= gz + radius; z++) {
                if (avenue) {
                    Terrain.Ruin r = terrain.route(x, z);
                    if (r != null) {
                        offerAvenue(selection, r, px, pz);
                    }
                } else {
                    Terrain.Lode l = terrain.primaryLode(x, z, MoriaConfig.lodeFrequency);
                    if (l != null) {
                        // BlockPos.containing floors the lode's coordinates to the block that
                        // holds them.
                        BlockPos p = BlockPos.containing(l.x(), l.y(), l.z());
                        selection.offer(point(p), point(p), l.kind());
                    }
                }
            }
        }
        // A second pass adds avenues linked to gate sites in the 9×9 site cells around the caller.
        if (avenue) {
            int sx = Math.floorDiv(px, WorldLayout.SITE_GRID);
            int sz = Math.floorDiv(pz, WorldLayout.SITE_GRID);
            for (int x = sx - 4; x <= sx + 4; x++) {
                for (int z = sz - 4; z <= sz + 4; z++) {
                    WorldLayout.Site site = WorldLayout.site(level.getSeed(), x, z, terrain);
                    if (site == null || site.kind() != WorldLayout.Kind.GATE) {
                        continue;
                    }
                    Terrain.Ruin r = terrain.gateLink(site).avenue();
                    if (r != null) {
                        offerAvenue(selection, r, px, pz);
                    }
                }
            }
        }
        return report(source, Component.translatable(avenue ? "structure.moria.avenue" : "structure.moria.lode"),
                selection);
    }

    /** Offers the avenue's deck point nearest to (x, z), ranked by the avenue's own position. */
    private static void offerAvenue(FindSelection selection, Terrain.Ruin r, int x, int z) {
        // The caller's projection along the avenue is clamped to its extent, e.g. minA 0, maxA 40
        // and along 55 give 40.
        int a = Math.max(r.minA(), Math.min(r.maxA(), r.along(x, z)));
        FindHistory.Point p = new FindHistory.Point(r.worldX(a, 0), r.deckY(a) + 1, r.worldZ(a, 0));
        // Ranking by the avenue's own origin gives one avenue the same ranking point wherever the
        // caller stands, while the reported point is the deck spot nearest them.
        selection.offer(new FindHistory.Point(r.x(), r.y(), r.z()), p, -1);
    }

    private static int find(CommandSourceStack source, WorldLayout.Kind kind, boolean next) {
        if (kind != null && !MoriaConfig.ruins) {
            source.sendFailure(Component.translatable("command.moria.structures_disabled"));
            return 0;
        }
        net.minecraft.server.level.ServerLevel level = source.getServer().getLevel(Moria.DEPTHS);
        if (level == null) {
            return 0;
        }
        long seed = level.getSeed();
        Terrain terrain = new Terrain(seed, MoriaConfig.cavernScale);
        // Watches need a wider two-source scan and are handled apart.
        if (kind == WorldLayout.Kind.WATCH) {
            return findWatch(source, level, terrain, next);
        }
        // Lakes use 1024-block cells and layout sites use SITE_GRID; both search up to 33 rings.
        int grid = kind == null ? 1024 : WorldLayout.SITE_GRID;
        int gx = Math.floorDiv((int) Math.floor(source.getPosition().x), grid);
        int gz = Math.floorDiv((int) Math.floor(source.getPosition().z), grid);
        FindSelection selection = selection(source, kind == null ? "lake" : kind.id, next);
        for (int radius = 0; radius <= 32; radius++) {
            for (int x = gx - radius; x <= gx + radius; x++) {
                for (int z = gz - radius; z <= gz + radius; z++) {
                    if (Math.abs(x - gx) != radius && Math.abs(z - gz) != radius) {
                        continue;
                    }
                    BlockPos candidate;
                    if (kind == null) {
                        // The lake target is two blocks above its water level.
                        WorldLayout.Lake lake = WorldLayout.lake(seed, x, z);
                        if (lake == null) {
                            continue;
                        }
                        candidate = new BlockPos(lake.x(), lake.level() + 2, lake.z());
                    } else {
                        WorldLayout.Site site = WorldLayout.site(seed, x, z, terrain);
                        if (site == null) {
                            continue;
                        }
                        // A gate site stands in for the kind it links to, so a cell holding a gate
                        // yields the gate's destination when that destination has the searched
                        // kind.
                        if (site.kind() != kind && site.kind() == WorldLayout.Kind.GATE) {
                            site = terrain.gateLink(site).destination();
                        }
                        // A gate with no destination, or one leading to another kind, is skipped.
                        if (site == null || site.kind() != kind) {
                            continue;
                        }
        // The arrival point is taken along the entrance in the site's frame and turned into world
        // coordinates, one block above the entrance floor.
        WorldLayout.Entrance e = site.entrance();
        int arrival = site.kind() == WorldLayout.Kind.WATCH ? e.endA() : e.endA() - 4;
        candidate = new BlockPos(site.worldX(arrival, 0), site.y() + e.endY() + 1,
                site.worldZ(arrival, 0));
            }
            selection.offer(point(candidate), point(candidate), -1);
        }
    }
    // Stops once inside accepts the pick against the distance to the edge of the scanned rings.
    if (selection.inside(edge(source, gx, gz, grid, radius))) {
        break;
    }
}
        // Lakes are labelled as a biome and sites as a structure named by the kind id.
        return report(source, Component.translatable(kind == null
                ? "biome.moria.underground_lake" : "structure.moria." + kind.id), selection);
    }

    /** Finds watches from the watch grid and from the layout sites around each grid cell. */
    private static int findWatch(CommandSourceStack source, net.minecraft.server.level.ServerLevel level,
                                 Terrain terrain, boolean next) {
        // Watches come from two sources: the WatchPlacements grid, and layout sites whose kind is
        // WATCH.
        int grid = WatchPlacements.GRID;
        int gx = Math.floorDiv((int) Math.floor(source.getPosition().x), grid);
        int gz = Math.floorDiv((int) Math.floor(source.getPosition().z), grid);
        FindSelection selection = selection(source, "watch", next);
        java.util.HashSet<Long> visited = new java.util.HashSet<>();
        for (int radius = 0; radius <= 32; radius++) {
            for (int x = gx - radius; x <= gx + radius; x++) {
                for (int z = gz - radius; z <= gz + radius; z++) {
                    if (Math.abs(x - gx) != radius && Math.abs(z - gz) != radius) {
                        continue;
                    }
                    offerWatch(selection, terrain.watches().site(x, z));
                    // For each watch cell, every site cell overlapping that cell widened by 320
                    // blocks on each side is checked, so nearby layout watches are offered in the
                    // same ring.
                    int minX = Math.floorDiv(x * grid - 320, WorldLayout.SITE_GRID);
                    int maxX = Math.floorDiv((x + 1) * grid + 320, WorldLayout.SITE_GRID);
                    int minZ = Math.floorDiv(z * grid - 320, WorldLayout.SITE_GRID);
                    int maxZ = Math.floorDiv((z + 1) * grid + 320, WorldLayout.SITE_GRID);
                    for (int sx = minX; sx <= maxX; sx++) {
                        for (int sz = minZ; sz <= maxZ; sz++) {
                            // The key keeps sx in the high 32 bits and sz in the low 32, e.g. (1,
                            // -1) gives 0x00000001FFFFFFFF; visited stops site cells shared by
                            // neighbouring watch cells' margins from being offered twice.
                            long key = ((long) sx << 32) ^ (sz & 0xffffffffL);
                            if (!visited.add(key)) {
                                continue;
                            }
                            offerWatch(selection, WorldLayout.site(level.getSeed(), sx, sz, terrain));
                        }
                    }
                }
            }
            if (selection.inside(edge(source, gx, gz, grid, radius))) {
                break;
            }
        }
        return report(source, Component.translatable("structure.moria.watch"), selection);
    }

    /**
     * Null sites and sites of any other kind are ignored.
     */
    private static void offerWatch(FindSelection selection, WorldLayout.Site site) {
        if (site == null || site.kind() != WorldLayout.Kind.WATCH) return;
        WorldLayout.Entrance e = site.entrance();
        // Watches are reached at the entrance end itself, one block above its floor, used for both
        // ranking and report.
        FindHistory.Point p = new FindHistory.Point(site.worldX(e.endA(), 0), site.y() + e.endY() + 1, site.worldZ(e.endA(), 0));
        selection.offer(p, p, -1);
    }
}
