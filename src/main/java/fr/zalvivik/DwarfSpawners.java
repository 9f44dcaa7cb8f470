/*
 * Lays out and builds zombie-dwarf spawner nests inside ruin sites. nests turns a site's kind and
 * salt into a fixed list of Nest records in site-local terms. In those terms a runs along the
 * site, b runs across it, and y is an offset from the site's height. generate keeps the nests that
 * fall in the area being built, places a base block and a spawner for each, and loads the spawner
 * from the tag that settings returns.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

/** Ancient dwarf traps: hidden spawners placed inside the ruins. */
public final class DwarfSpawners {
    /**
     * A spawner spot in site-local terms. position maps a and b to world x and z through the
     * site's own worldX and worldZ, and adds y to the site's base height.
     */
    public record Nest(int a, int y, int b, ZombieDwarf.Kind kind) {
        public BlockPos position(WorldLayout.Site site) {
            return new BlockPos(site.worldX(a, b), site.y() + y, site.worldZ(a, b));
        }
    }

    /** Deterministic nest placement for a site. */
    public static List<Nest> nests(WorldLayout.Site site) {
        var miner = ZombieDwarf.Kind.MINER;
        var guard = ZombieDwarf.Kind.GUARD;
        var elder = ZombieDwarf.Kind.ELDER;
        // The lowest salt bit picks a mirror side: an even salt gives -1 and an odd one gives 1.
        // FORGE uses it to flip which side its nests sit on, and CITY uses it to shift its kind
        // pattern.
        int side = (site.salt() & 1L) == 0 ? -1 : 1;
        var nests = new ArrayList<Nest>();
        switch (site.kind()) {
            // One pair on each of three levels, ten blocks apart.
            case MINE -> {
                // Levels give y = 1, -9 and -19, each with nests at b = -17 and 17, for six
                // miners.
                for (int level = 0; level < 3; level++)
                    for (int across : new int[] {-17, 17})
                        nests.add(new Nest(10, 1 - level * 10, across, miner));
            }
            case FORGE -> {
                // With side -1 the nests are at b = -10, 10 and -9; with side 1 every b flips
                // sign.
                nests.add(new Nest(-24, 1, side * 10, miner));
                nests.add(new Nest(0, 1, -side * 10, miner));
                nests.add(new Nest(24, 1, side * 9, guard));
            }
            case GATE -> {
                nests.add(new Nest(12, 1, 0, guard));
                for (int across : new int[] {-29, 29})
                    nests.add(new Nest(28, 1, across, guard));
            }
            case WATCH -> {
                // Four guards, one at each end of the watch's half span on each side of the path.
                for (int along : new int[] {-WatchLayout.halfSpan(site), WatchLayout.halfSpan(site)})
                    for (int across : new int[] {-15, 15})
                        nests.add(new Nest(along, 1, across, guard));
            }
            case ARCHIVE -> {
                nests.add(new Nest(-8, 1, 0, guard));
                for (int across : new int[] {-14, 14})
                    nests.add(new Nest(3, 12, across, elder));
                nests.add(new Nest(53, 1, 0, elder));
            }
            case NECROPOLIS -> {
                // across takes -28, -14, 0, 14 and 28, and across / 14 gives -2 to 2. On the upper
                // level (y = 13) the even results, at -28, 0 and 28, get elders and the rest get
                // guards; the lower level is all guards, for ten nests in all.
                for (int level = 0; level < 2; level++)
                    for (int across = -28; across <= 28; across += 14)
                        nests.add(new Nest(14, 1 + level * 12, across,
                                level == 1 && Math.floorMod(across / 14, 2) == 0 ? elder : guard));
            }
            case CITY -> {
                for (int level = 0; level < 2; level++)
                    for (int across = -30; across <= 30; across += 20) {
                        // across takes -30, -10, 10 and 30, so (across + 30) / 20 is 0 to 3. With
                        // side -1, alternate holds at -30 and 10; with side 1 it holds at -10 and
                        // 30. Level 0 (y = 25) mixes miners and guards, and level 1 (y = 47) mixes
                        // guards and elders, for eight nests.
                        boolean alternate = Math.floorMod((across + 30) / 20
                                + (side < 0 ? 0 : 1), 2) == 0;
                        nests.add(new Nest(14, 25 + level * 22, across,
                                level == 0 ? (alternate ? miner : guard) : (alternate ? guard : elder)));
                    }
            }
            case THRONE -> {
                for (int across : new int[] {-7, 7})
                    nests.add(new Nest(70, 1, across, elder));
            }
        }
        // An unmodifiable copy, so callers cannot change the layout.
        return List.copyOf(nests);
    }

    /**
     * Places the site's spawners that fall inside the chunk being built, each on a chiseled
     * deepslate base, and loads their settings without a level.
     */
    static void generate(AncientSites.Builder build) {
        for (Nest nest : nests(build.s)) {
            // Nests outside the area this build covers are skipped here.
            if (!build.inside(nest.a(), nest.b())) continue;
            // The base goes one block under the spawner.
            build.set(nest.a(), nest.y() - 1, nest.b(), Blocks.CHISELED_DEEPSLATE);
            build.set(nest.a(), nest.y(), nest.b(), Blocks.SPAWNER);
            var position = nest.position(build.s);
            // Setting the spawner block is expected to create its block entity; a missing entity
            // throws rather than leaving a spawner that was never configured.
            var spawner = (SpawnerBlockEntity) build.chunk.getBlockEntity(position);
            if (spawner == null) throw new IllegalStateException("Missing dwarf spawner at " + position);
            // The tag is read with no level, an empty registry access and a reporter that drops
            // problems, so it is taken as plain data.
            spawner.getSpawner().load(null, position, TagValueInput.create(ProblemReporter.DISCARDING,
                    RegistryAccess.EMPTY, settings(nest.kind(),
                    Terrain.hash(build.s.salt(), nest.a() + nest.y() * 7_907L, nest.b()))));
        }
    }

    /** Immediate first activation, configured delays, and spawns only at block light 11 or lower. */
    static CompoundTag settings(ZombieDwarf.Kind kind, long salt) {
        var tag = new CompoundTag();
        // A zero Delay makes the first spawn attempt come at once.
        tag.putShort("Delay", (short) 0);
        tag.putBoolean("MoriaFastStart", true);
        // Base delays are scaled by the configured multiplier and cut to a short. For example, a
        // multiplier of 1.5 gives elders 540 to 900 ticks and other kinds 360 to 720.
        tag.putShort("MinSpawnDelay", (short) (((kind == ZombieDwarf.Kind.ELDER ? 360 : 240)
                * MoriaConfig.value("dwarf_spawner_delay_multiplier"))));
        tag.putShort("MaxSpawnDelay", (short) (((kind == ZombieDwarf.Kind.ELDER ? 600 : 480)
                * MoriaConfig.value("dwarf_spawner_delay_multiplier"))));
        tag.putShort("SpawnCount", (short) MoriaConfig.count("dwarf_spawner_count"));
        tag.putShort("MaxNearbyEntities", (short) MoriaConfig.count("dwarf_spawner_nearby_limit"));
        tag.putShort("RequiredPlayerRange", (short) MoriaConfig.count("dwarf_spawner_player_range"));
        tag.putShort("SpawnRange", (short) 3);
        var entity = new CompoundTag();
        // The spawned entity is the dwarf kind's own registered id.
        entity.putString("id", Moria.id(kind.id()).toString());
        var spawnData = new CompoundTag();
        spawnData.put("entity", entity);
        var rules = new CompoundTag();
        // Spawns are allowed only where block light is between 0 and 11 inclusive.
        var light = new CompoundTag();
        light.putInt("min_inclusive", 0);
        light.putInt("max_inclusive", 11);
        rules.put("block_light_limit", light);
        spawnData.put("custom_spawn_rules", rules);
        tag.put("SpawnData", spawnData);
        return tag;
    }

    private DwarfSpawners() {}
}
