/*
 * Runs once a second on the server to track players in the depths dimension. It grants expedition
 * advancement criteria for entering, biomes, ruins, villages, small remains and bridge crossings,
 * and sends each player occasional positional ambient sounds. Each server has its own map of
 * per-player Journey state. tick prunes players who have left, works out which site a player
 * stands in, and passes that site to crossing and ambience. Both inside and crossing turn a world
 * position into site-local a and b by the site's rotation.
 */
package fr.zalvivik;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;

/** Journey awards and ambient sounds for players in the depths. */
public final class Expedition {
    /**
     * Keyed weakly by server, so a server's journeys can go once the server is unreferenced; stop
     * drops them at once.
     */
    private static final Map<MinecraftServer, Map<UUID, Journey>> SERVERS = new WeakHashMap<>();

    /**
     * Per-player state. nextSound is the game tick of the next ambience, with 0 meaning not yet
     * scheduled. bridge and bank hold the watch bridge a crossing started on and its starting end.
     * lastA, walked and lastTick track movement along that bridge between passes.
     */
    static final class Journey {
        long nextSound;
        WorldLayout.Site bridge;
        int bank;
        int lastA;
        int walked;
        long lastTick;
    }

    static void stop(MinecraftServer server) {
        SERVERS.remove(server);
    }

    public static void tick(MinecraftServer server) {
        var depths = server.getLevel(Moria.DEPTHS);
        // Work happens only on every twentieth game tick, and nothing is touched on the others.
        if (depths == null || depths.getGameTime() % 20 != 0) return;
        var journeys = SERVERS.computeIfAbsent(server, ignored -> new HashMap<>());
        // Players no longer online lose their journey, even when the generator check below returns
        // early.
        journeys.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        if (!(depths.getChunkSource().getGenerator() instanceof MoriaGenerator)) return;
        var terrain = ((MoriaGenerator) depths.getChunkSource().getGenerator()).terrain(depths.getSeed());
        for (var player : server.getPlayerList().getPlayers()) {
            // Leaving the depths, dying or spectating clears the journey, so a return starts with
            // a new sound schedule and no bridge progress.
            if (!player.level().dimension().equals(Moria.DEPTHS) || !player.isAlive() || player.isSpectator()) {
                journeys.remove(player.getUUID());
                continue;
            }
            var journey = journeys.computeIfAbsent(player.getUUID(), ignored -> new Journey());
            var position = player.blockPosition();
            int x = position.getX();
            int z = position.getZ();
            // Called on every pass; a criterion already granted is not granted again.
            award(player, "root", "entered");
            var biome = depths.getBiome(position).unwrapKey().orElse(null);
            // Only biomes in the moria namespace count.
            if (biome != null && biome.identifier().getNamespace().equals("moria"))
                award(player, "biomes", biome.identifier().getPath());
            WorldLayout.Site site = null;
            if (MoriaConfig.ruins) {
                site = WorldLayout.siteAt(depths.getSeed(), x, z, terrain);
                // From a gate, the player may be standing in the gate it links to, so that gate is
                // tried first.
                if (site != null && site.kind() == WorldLayout.Kind.GATE) {
                    var linked = terrain.gateLink(site).destination();
                    if (inside(linked, position)) site = linked;
                }
                // Failing that, the nearest watch is tried; a site the player is not inside ends
                // up null.
                if (!inside(site, position)) site = terrain.watches().at(x, z);
                if (!inside(site, position)) site = null;
                if (site != null) award(player, "ruins", site.kind().id);
                var village = terrain.villages().at(x, z);
                if (inside(village, position, VillageLayout.SHAPE)) award(player, "ruins", "village");
                // Remains are planned per 16-block chunk column.
                var remains = SmallRemains.plan(terrain,
                        Math.floorDiv(x, 16),
                        Math.floorDiv(z, 16));
                // A player counts as at the remains when within 8 blocks vertically and 7
                // horizontally.
                if (remains != null && Math.abs(position.getY() - remains.y()) < 8
                        && Math.hypot(x - remains.x(), z - remains.z()) < 7) {
                    // The award also needs the kind's marker block still in place at its offset,
                    // for example a smithing table two blocks back for kind 2.
                    var marker = remains.pos(remains.kind() == 2 ? -2 : 0, 1, remains.kind() == 1 ? 1 : 0);
                    var expected = switch (remains.kind()) {
                        case 0 -> Blocks.CAMPFIRE;
                        case 1 -> Blocks.DARK_OAK_LOG;
                        case 2 -> Blocks.SMITHING_TABLE;
                        default -> Blocks.POLISHED_DEEPSLATE;
                    };
                    if (depths.getBlockState(marker).is(expected))
                        award(player, "remains", new String[] {"camp", "cart", "workshop", "memorial"}[remains.kind()]);
                }
            }
            crossing(player, terrain, site, journey, depths.getGameTime());
            // The first sound comes 400 to 1199 ticks in, at a fixed offset per player.
            if (journey.nextSound == 0) journey.nextSound = depths.getGameTime() + 400
                    + Math.floorMod(Terrain.hash(depths.getSeed(), player.getUUID().hashCode(), 0L), 800);
            if (depths.getGameTime() >= journey.nextSound) {
                long random = Terrain.hash(depths.getSeed(), player.getUUID().hashCode(), depths.getGameTime());
                // Later sounds follow 700 to 1600 ticks apart, drawn from seed, player and current
                // tick.
                journey.nextSound = depths.getGameTime() + 700 + Math.floorMod(random, 901);
                // No ambience plays while a living FallenKing is within 96 blocks of the player's
                // box.
                if (MoriaConfig.explorationAmbience && MoriaConfig.ambienceVolume > 0
                        && depths.getEntitiesOfClass(FallenKing.class,
                        player.getBoundingBox().inflate(96), king -> king.isAlive()).isEmpty()) {
                    String ambience = ambience(site, terrain.chasmDepth(x, z),
                            BiomeRegions.biome(depths.getSeed(), x, z));
                    double angle = Terrain.unit(random) * Math.PI * 2;
                    double distance = 5 + Terrain.unit(Terrain.hash(random, 1, 0)) * 7;
                    // Sent to this player only, from a point 5 to 12 blocks away.
                    var sound = SoundEvent.createVariableRangeEvent(Moria.id("ambient." + ambience));
                    // The chasm sound comes from 5 blocks below the player and the others from 2
                    // above. The hash value also serves as the packet's sound seed.
                    player.connection.send(new ClientboundSoundPacket(Holder.direct(sound), SoundSource.AMBIENT,
                            player.getX() + Math.cos(angle) * distance,
                            player.getY() + (ambience.equals("chasm") ? -5 : 2),
                            player.getZ() + Math.sin(angle) * distance,
                            (float) MoriaConfig.ambienceVolume, 0.85F + (float) Terrain.unit(Terrain.hash(random, 2, 0)) * 0.25F,
                            random));
                }
            }
        }
    }

    /**
     * After the site check, a chasm depth of 120 or more gives chasm whatever the biome. For
     * example, no site, depth 130 and sunken_forges gives chasm, not forge; GATE and CITY fall to
     * cavern.
     */
    static String ambience(WorldLayout.Site site, double chasm, String biome) {
        // A ruin the player is in decides the sound before chasm depth and biome do.
        if (site != null) return switch (site.kind()) {
            case MINE -> "mine";
            case FORGE -> "forge";
            case NECROPOLIS, ARCHIVE, THRONE -> "ruins";
            case WATCH -> "chasm";
            default -> "cavern";
        };
        if (chasm >= 120) return "chasm";
        return switch (biome) {
            case "sunken_forges" -> "forge";
            case "underground_lake", "forgotten_gardens" -> "water";
            case "royal_geodes" -> "crystal";
            case "silent_depths" -> "ruins";
            default -> "cavern";
        };
    }

    static boolean inside(WorldLayout.Site site, BlockPos position) {
        // A null site never contains anything; otherwise the site kind's own shape is used.
        return site != null && inside(site, position, WorldLayout.shape(site.kind()));
    }

    static boolean inside(WorldLayout.Site site, BlockPos position, WorldLayout.Shape shape) {
        if (site == null) return false;
        int dx = position.getX() - site.x();
        int dz = position.getZ() - site.z();
        // Rotation maps the world offset into site-local axes. For example, rotation 1 with dx 3
        // and dz 5 gives a = 5 and b = -3.
        int a = switch (site.rotation()) {
            case 0 -> dx;
            case 1 -> dz;
            case 2 -> -dx;
            default -> -dz;
        };
        int b = switch (site.rotation()) {
            case 0 -> dz;
            case 1 -> -dx;
            case 2 -> -dz;
            default -> dx;
        };
        int local = position.getY() - site.y();
        // The width is tested against |b|, so shapes are symmetric across the site; the top allows
        // two extra blocks so a player standing on the highest floor still counts.
        return a >= shape.minA() && a <= shape.maxA() && Math.abs(b) <= shape.width()
                && local >= shape.bottom() && local <= shape.top() + 2;
    }

    static void crossing(ServerPlayer player, Terrain terrain, WorldLayout.Site site,
            Journey journey, long tick) {
        // Any of these ends a crossing attempt, which must then start again from a bank.
        if (site == null || site.kind() != WorldLayout.Kind.WATCH || player.isCreative()
                || player.getAbilities().flying || player.isFallFlying() || player.isPassenger()) {
            journey.bridge = null;
            return;
        }
        int dx = player.blockPosition().getX() - site.x();
        int dz = player.blockPosition().getZ() - site.z();
        int a = switch (site.rotation()) {
            case 0 -> dx;
            case 1 -> dz;
            case 2 -> -dx;
            default -> -dz;
        };
        int b = switch (site.rotation()) {
            case 0 -> dz;
            case 1 -> -dx;
            case 2 -> -dz;
            default -> dx;
        };
        // Only counts on the bridge path: within 5 blocks across and about one block above the path.
        if (Math.abs(b) > 5 || Math.abs(player.getY() - site.y() - WatchLayout.pathY(site, terrain, a) - 1) > 2) {
            journey.bridge = null;
            return;
        }
        int end = WatchLayout.end(site);
        // bank is -1 or 1 within 6 blocks of either end and 0 in between. For example, with end
        // 40, a ≤ -34 gives -1 and a ≥ 34 gives 1.
        int bank = a <= -end + 6 ? -1 : a >= end - 6 ? 1 : 0;
        // Progress carries on only on the same bridge, seen within 40 ticks (the last pass),
        // having moved at most 32 blocks along it.
        if (site.equals(journey.bridge) && tick - journey.lastTick <= 40 && Math.abs(a - journey.lastA) <= 32) {
            journey.walked += Math.abs(a - journey.lastA);
            // walked sums absolute moves, so pacing back and forth also adds to it. The award
            // needs the opposite bank and at least 2 × end − 12 blocks walked, which is 68 when
            // end is 40.
            if (bank == -journey.bank && journey.walked >= end * 2 - 12) award(player, "crossing", "crossed");
        } else {
            // Otherwise the attempt resets, and a new one opens only when the player is at a bank.
            journey.bridge = null;
            if (bank != 0) {
                journey.bridge = site;
                journey.bank = bank;
                journey.walked = 0;
            }
        }
        // Stored on every pass that reaches here, so the next pass measures from this one.
        journey.lastA = a;
        journey.lastTick = tick;
    }

    static void award(ServerPlayer player, String group, String member) {
        // The advancement is expedition/<group> in the mod's namespace, and member names its
        // criterion; a missing advancement is ignored.
        var advancement = player.level().getServer().getAdvancements()
                .get(Moria.id("expedition/" + group));
        if (advancement != null) player.getAdvancements().award(advancement, member);
    }

    private Expedition() {}
}
