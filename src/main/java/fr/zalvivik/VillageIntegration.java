/*
 * Integration game test for a generated underground village in the Moria.DEPTHS level. It searches
 * village cells in growing square rings for the first site, force-loads chunks around the village
 * center and along its entrance corridor, then drives a per-tick check from one lambda. When
 * loading finishes it runs one-time checks on structure, streets, light, loot and the waystone,
 * and writes CSV dumps. It then waits for villagers to take homes and jobs and for the level to
 * count a village, checks that jobs are reachable, switches to night and passes once enough
 * villagers sleep. Tick count and phase flags live in one-element arrays so the lambda can change
 * them, and fixed tick limits turn endless waiting into a failed assert.
 */
package fr.zalvivik;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VillageIntegration {

    public static void test(GameTestHelper helper) {
        ServerLevel depths = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain terrain = new Terrain(depths.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site found = null;
        // Searches rings of cells outward from (0,0) up to distance 7, so at most a 15x15 block of
        // cells, stopping at the first non-null site; the inner break only leaves the z loop, and
        // the outer loop conditions test found to stop the rest.
        for (int distance = 0; distance < 8 && found == null; distance++) {
            for (int x = -distance; x <= distance && found == null; x++) {
                for (int z = -distance; z <= distance; z++) {
                    // Keeps only cells on the ring's border, because smaller rings already covered
                    // the inside; at distance 2, cell (1,1) is skipped while (2,1) and (-1,-2) are
                    // tested.
                    if (Math.abs(x) != distance && Math.abs(z) != distance) continue;
                    found = terrain.villages().site(x, z);
                    if (found != null) break;
                }
            }
        }
        helper.assertTrue(found != null, "Inhabited village exists");
        WorldLayout.Site site = found;
        // Village-local coordinates pass through MoriaVillages.position; local (0,1,0) is the
        // center, used for entity boxes, chunk tickets, spawn checks and the waystone.
        BlockPos center = MoriaVillages.position(site, 0, 1, 0);
        // Counting box reaching 90 blocks out horizontally and 40 vertically from the center, used
        // for both villagers and iron golems.
        AABB area = new AABB(center).inflate(90, 40, 90);
        var chunk = ChunkPos.containing(center);
        // The cleanup removes a ticket with the same type, chunk and radius that was added here,
        // so the forced load ends with the test.
        var ready = depths.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED, chunk, 6);
        helper.addCleanup(ignored -> depths.getChunkSource().removeTicketWithRadius(TicketType.FORCED, chunk, 6));

        // Also load the chunks along the entrance corridor leading to the village.
        var approachChunks = new HashSet<ChunkPos>();
        var approachLoads = new ArrayList<CompletableFuture<?>>();
        // Steps from local a = -64 toward the corridor's far end in 32-block strides; with endA =
        // -120 the offsets are -64, -96 and -128. If endA - 8 is above -64, nothing is loaded.
        for (int offset = -64; offset >= site.entrance().endA() - 8; offset -= 32) {
            var entrance = ChunkPos.containing(MoriaVillages.position(site, offset, 0, 0));
            // The set drops repeated chunks, so each corridor chunk gets a single ticket and the
            // cleanup removes each one once.
            if (approachChunks.add(entrance)) {
                approachLoads.add(depths.getChunkSource()
                        .addTicketAndLoadWithRadius(TicketType.FORCED, entrance, 2));
            }
        }
        helper.addCleanup(ignored -> approachChunks.forEach(entrance ->
                depths.getChunkSource().removeTicketWithRadius(TicketType.FORCED, entrance, 2)));

        var claimed = new HashSet<UUID>();
        // One-element arrays let the tick lambda change these values across ticks.
        final int[] ticks = {0};
        boolean[] night = {false};
        boolean[] verified = {false};
        helper.onEachTick(() -> {
            // Throttle each test tick by 5 ms.
            LockSupport.parkNanos(5_000_000);
            // Keeps the level's empty-time counter at zero so its entities keep ticking with no
            // players present.
            depths.resetEmptyTime();
            // After success, or while any chunk future is pending, the tick does nothing else.
            if (verified[0] || !ready.isDone() || approachLoads.stream().anyMatch(f -> !f.isDone())) return;
            // The futures are already done, so join does not wait; it only throws if loading
            // failed.
            ready.join();
            approachLoads.forEach(CompletableFuture::join);
            // Wait until entities in the surrounding 9x9 chunks are loaded and ticking.
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    // Requires entity ticking on the 9x9 chunks (radius 4) inside the radius-6
                    // ticket before any tick is counted.
                    if (!depths.areEntitiesActuallyLoadedAndTicking(new ChunkPos(chunk.x() + x, chunk.z() + z))) return;
                }
            }
            // ticks counts only ticks after everything has loaded, so the one-time checks run on
            // the 20th ready tick and the later limits of 2000 and 3000 count from that same
            // point.
            if (++ticks[0] < 20) return;
            List<Villager> residents = depths.getEntitiesOfClass(Villager.class, area);
            // One-time structural checks after the first 20 ticks.
            if (ticks[0] == 20) {
                // Exactly eight, so duplicate spawning from regenerated chunks would also fail
                // here.
                helper.assertTrue(residents.size() == 8, "Eight residents generated exactly once: "
                        + residents.size());
                helper.assertTrue(depths.getEntitiesOfClass(IronGolem.class, area).size() == 2,
                        "Two generated village defenders");
                // The bell is looked for at local z -6 when waystones are available, and at the
                // center otherwise.
                helper.assertTrue(depths.getBlockState(
                                MoriaVillages.position(site, 0, 1, StructureWaystones.available() ? -6 : 0))
                        .is(Blocks.BELL), "Functional gathering bell");
                for (int i = 0; i < MoriaVillages.RESIDENTS; i++) {
                    BlockPos bed = MoriaVillages.home(site, i);
                    BlockPos job = MoriaVillages.job(site, i);
                    helper.assertTrue(depths.getBlockState(bed).getBlock() instanceof BedBlock, "Generated complete beds");
                    helper.assertTrue(depths.getPoiManager().getType(bed)
                            .filter(poi -> poi.is(PoiTypes.HOME)).isPresent(), "Bed registered as vanilla home POI");
                    helper.assertTrue(depths.getPoiManager().getType(job).isPresent(), "Workstation registered as vanilla POI");
                    var house = VillageLayout.house(site, i);
                    // The door is checked at the house's planned door column, on its front line,
                    // one block up.
                    BlockPos doorPos = MoriaVillages.position(site, house.doorA(), 1, house.frontB());
                    helper.assertTrue(depths.getBlockState(doorPos).getBlock() instanceof DoorBlock,
                            "Seed-planned entrance has a door");
                    helper.assertTrue(depths.getBlockState(doorPos.above())
                            .getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER,
                            "Complete door across chunk boundaries");
                    // The ridge block sits above the house center at its roofTop height.
                    helper.assertTrue(depths.getBlockState(MoriaVillages.position(site, house.a(),
                                    house.roofTop(), house.b())).is(Blocks.POLISHED_DEEPSLATE_SLAB),
                            "Pitched roof has a raised ridge");
                }
                checkStreets(helper, depths, site);
                // Basalisk spawning must be refused at the center and allowed 60 blocks out along
                // b.
                helper.assertTrue(!MoriaVillages.allowsBasaliskSpawn(depths, center),
                        "Light-independent Basalisks cannot spawn inside the village");
                helper.assertTrue(MoriaVillages.allowsBasaliskSpawn(depths,
                                MoriaVillages.position(site, 0, 1, 60)),
                        "Basalisk exclusion ends outside the village footprint");
                surveyLight(helper, depths, site);
                checkOutsideLoot(helper, depths, site);
                // Dumps every non-air block in local x -50..56, z -44..44, y 0..29 to
                // village-preview.csv in the working directory. It also requires a non-air block
                // above each iron chain.
                try {
                    var rows = new ArrayList<String>();
                    for (int x = -50; x <= 56; x++) {
                        for (int z = -44; z <= 44; z++) {
                            for (int y = 0; y <= 29; y++) {
                                BlockPos pos = MoriaVillages.position(site, x, y, z);
                                BlockState state = depths.getBlockState(pos);
                                if (state.is(Blocks.IRON_CHAIN)) {
                                    helper.assertTrue(!depths.getBlockState(pos.above()).isAir(),
                                            "Suspended lighting is attached to architecture");
                                }
                                // Turns the state back to the village's own orientation:
                                // Rotation.values() is NONE, CLOCKWISE_90, CLOCKWISE_180,
                                // COUNTERCLOCKWISE_90, so rotation 1 gives index 3
                                // (counter-clockwise 90) and rotation 0 gives (4 % 4) = 0, NONE.
                                var local = state.rotate(Rotation.values()[(4 - site.rotation()) % 4]);
                                // Commas in the state text become semicolons so that each CSV row
                                // keeps its five columns.
                                if (!state.isAir()) rows.add(x + "," + y + "," + z + ","
                                        + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + ","
                                        + local.toString().replace(',', ';'));
                            }
                        }
                    }
                    Files.write(Path.of("village-preview.csv"), rows);
                } catch (IOException exception) {
                    throw new RuntimeException(exception);
                }
                try {
                    // Sets daytime so the villagers go to their workstations during the home and
                    // job phase.
                    depths.getServer().getCommands().getDispatcher().execute("time set 3000",
                            depths.getServer().createCommandSourceStack());
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }
            // Checks the waystone at the center position, local (0,1,0).
            if (ticks[0] == 20) checkWaystone(helper, depths, center, "VILLAGE");
            // Progress log every 100 ready ticks.
            if (ticks[0] % 100 == 0) {
                Moria.LOG.info("Village AI: tick {} homes={} jobs={} recognised={}",
                        ticks[0],
                        residents.stream().filter(villager -> villager.getBrain()
                                .hasMemoryValue(MemoryModuleType.HOME)).count(),
                        residents.stream().filter(villager -> villager.getBrain()
                                .hasMemoryValue(MemoryModuleType.JOB_SITE)).count(),
                        depths.isVillage(center));
            }
            // Residents trading at a claimed workstation, and residents with a home.
            long traders = residents.stream().filter(r -> r.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE)
                    && !r.getOffers().isEmpty()).count();
            long housed = residents.stream().filter(r -> r.getBrain().hasMemoryValue(MemoryModuleType.HOME)).count();
            // Waits until all eight trade at a job site, all eight have a home and the level
            // counts the center as a village; the assert fails once 2000 ready ticks pass without
            // that.
            if (traders < 8 || housed < 8 || !depths.isVillage(center)) {
                helper.assertTrue(ticks[0] < 2000, "Vanilla villagers must claim homes/jobs, "
                        + "trade and establish a logical village; workers=" + traders + " homes=" + housed);
                return;
            }
            // This phase runs until it succeeds once; night[0] then skips it on later ticks.
            if (!night[0]) {
                // Check that every claimed workstation is reachable before switching to night.
                for (Villager villager : residents) {
                    var job = villager.getBrain().getMemory(MemoryModuleType.JOB_SITE);
                    if (job.isEmpty()) continue;
                    // Asks for a path that ends within 1 block of the job site. claimed keeps
                    // UUIDs across ticks, so a villager that could reach its job once stays
                    // counted even if its path changes later.
                    var path = villager.getNavigation().createPath(job.get().pos(), 1);
                    if (path != null && path.canReach()) claimed.add(villager.getUUID());
                    else if (ticks[0] % 100 == 0) {
                        Moria.LOG.info("Waiting for navigation: pos={} job={} grounded={}",
                                villager.position(), job.get().pos(), villager.onGround());
                    }
                }
                // Needs eight distinct villagers with reachable jobs, and fails at 2000 ready
                // ticks.
                if (claimed.size() < 8) {
                    helper.assertTrue(ticks[0] < 2000, "All claimed workstations reachable: " + claimed.size());
                    return;
                }
                try {
                    // Runs the locate command from the village center in the depths level; the
                    // dispatcher's result must be exactly 1.
                    helper.assertTrue(depths.getServer().getCommands().getDispatcher()
                            .execute("moria find village", depths.getServer().createCommandSourceStack()
                                    .withLevel(depths)
                                    .withPosition(Vec3.atCenterOf(center))) == 1,
                            "Village locate command");
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
                try {
                    // Night time, so villagers go to their beds.
                    depths.getServer().getCommands().getDispatcher().execute("time set 16000",
                            depths.getServer().createCommandSourceStack());
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
                night[0] = true;
            }
            long sleeping = residents.stream().filter(LivingEntity::isSleeping).count();
            // Six of the eight asleep is enough; the assert fails once 3000 ready ticks pass.
            if (sleeping < 6) {
                helper.assertTrue(ticks[0] < 3000, "Villagers return to their beds at night: " + sleeping);
                return;
            }
            Moria.LOG.info("MORIA VILLAGE PASS: 8 villagers, 2 golems, functional beds/jobs/bell, "
                    + "{} working traders, {} homes, vanilla isVillage=true, {} sleeping at night", traders, housed, sleeping);
            // Setting the flag makes later ticks return at once after helper.succeed.
            verified[0] = true;
            helper.succeed();
        });
    }

    /**
     * Checks the chests that stand outside houses on the layer one block above floor level in
     * local x -48..54, z -42..42. Each must name the village_supplies loot table and have room for
     * its lid to open. It must hold 1 to 25 items, all from the allowed list, and must stay empty
     * after clearing. At least 16 such chests must exist.
     */
    private static void checkOutsideLoot(GameTestHelper helper, ServerLevel level, WorldLayout.Site site) {
        var table = ResourceKey.create(Registries.LOOT_TABLE, Moria.id("chests/village_supplies"));
        var allowed = Set.of(Items.BREAD, Items.WHEAT, Items.CARROT, Items.POTATO, Items.APPLE,
                Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.STICK, Items.TORCH, Items.COAL,
                Items.PAPER, Items.DARK_OAK_PLANKS, Items.IRON_INGOT, Items.EMERALD);
        int outside = 0;
        for (int x = -48; x <= 54; x++) {
            for (int z = -42; z <= 42; z++) {
                BlockPos pos = MoriaVillages.position(site, x, 1, z);
                if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) continue;
                boolean indoors = false;
                for (int i = 0; i < MoriaVillages.RESIDENTS; i++) {
                    var house = VillageLayout.house(site, i);
                    // A chest counts as indoors when it lies within any house's half-width of a
                    // and half-depth of b, edges included.
                    if (Math.abs(x - house.a()) <= house.halfWidth()
                            && Math.abs(z - house.b()) <= house.halfDepth()) indoors = true;
                }
                if (indoors) continue;
                outside++;
                // Reads the loot table before any slot is touched, while the table is still
                // unresolved.
                helper.assertTrue(table.equals(chest.getLootTable()), "Outdoor chest has ordinary village supplies");
                // A redstone-conducting block above the chest keeps the lid from opening.
                helper.assertTrue(!level.getBlockState(pos.above()).isRedstoneConductor(level, pos.above()),
                        "Outdoor chest lid can open");
                int actualItems = 0;
                for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                    // Reading a slot of a vanilla randomizable container fills it from its loot
                    // table and clears the table, which is what the null check below depends on.
                    ItemStack stack = chest.getItem(slot);
                    if (stack.isEmpty()) continue;
                    helper.assertTrue(allowed.contains(stack.getItem()), "Outdoor loot contains only modest supplies");
                    actualItems += stack.getCount();
                }
                // Counts items, not stacks: one stack of 16 bread plus 4 apples makes 20, which
                // passes.
                helper.assertTrue(actualItems > 0 && actualItems <= 25,
                        "Outdoor chest has a small amount of actual loot");
                helper.assertTrue(chest.getLootTable() == null, "Outdoor loot is resolved once");
                // Empty the chest and check that it stays empty.
                chest.clearContent();
                // With the loot table cleared, emptying the chest must not refill it.
                for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                    helper.assertTrue(chest.getItem(slot).isEmpty(),
                            "Empty outdoor chest never replenishes itself");
                }
            }
        }
        helper.assertTrue(outside >= 16,
                "Porch, workshop and market chests contain supplies");
        Moria.LOG.info("MORIA VILLAGE SUPPLIES PASS: {} outdoor chests, modest actual loot, no automatic refill", outside);
    }

    /**
     * Records block light on each position where a zombie could stand: a floor that is a valid
     * spawn block with two air blocks above it. It covers the hall box and then the entrance
     * corridor, writes every sample to village-light.csv, logs both totals and fails if any sample
     * has block light of 7 or less.
     */
    private static void surveyLight(GameTestHelper helper, ServerLevel level, WorldLayout.Site site) {
        var rows = new ArrayList<String>();
        int count = 0, below = 0, minimum = 15;
        for (int x = -48; x <= 54; x++) {
            for (int z = -42; z <= 42; z++) {
                for (int y = 1; y <= 17; y++) {
                    BlockPos pos = MoriaVillages.position(site, x, y, z);
                    var floor = level.getBlockState(pos.below());
                    if (!floor.isValidSpawn(level, pos.below(), EntityTypes.ZOMBIE)
                            || !level.getBlockState(pos).isAir()
                            || !level.getBlockState(pos.above()).isAir()) continue;
                    int light = level.getBrightness(LightLayer.BLOCK, pos);
                    rows.add(x + "," + y + "," + z + "," + light);
                    count++;
                    minimum = Math.min(minimum, light);
                    if (light <= 7) below++;
                }
            }
        }
        // Saves the hall-only totals before the corridor loop adds to the same counters.
        int hallCount = count, hallMinimum = minimum, hallBelow = below;
        // Entrance corridor: flat beyond its end, sloping up to the hall front.
        for (int x = site.entrance().endA() - 8; x < VillageLayout.SHAPE.front(); x++) {
            int y = 1 + (x < site.entrance().endA() ? site.entrance().endY()
                    : site.entrance().endY() * (VillageLayout.SHAPE.front() - x)
                            / (VillageLayout.SHAPE.front() - site.entrance().endA()));
            // The corridor is sampled 17 blocks wide (z -8..8) on the flat part and 9 wide (z
            // -4..4) on the slope.
            for (int z = x < site.entrance().endA() ? -8 : -4;
                 z <= (x < site.entrance().endA() ? 8 : 4); z++) {
                BlockPos pos = MoriaVillages.position(site, x, y, z);
                var floor = level.getBlockState(pos.below());
                if (!floor.isValidSpawn(level, pos.below(), EntityTypes.ZOMBIE)
                        || !level.getBlockState(pos).isAir()
                        || !level.getBlockState(pos.above()).isAir()) continue;
                int light = level.getBrightness(LightLayer.BLOCK, pos);
                rows.add(x + "," + y + "," + z + "," + light);
                count++;
                minimum = Math.min(minimum, light);
                if (light <= 7) below++;
            }
        }
        try {
            Files.write(Path.of("village-light.csv"), rows);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        Moria.LOG.info("Village light survey: hall positions={} minimum={} dark={}; with entrance positions={} minimum={} dark={}",
                hallCount, hallMinimum, hallBelow, count, minimum, below);
        helper.assertTrue(below == 0, "All natural monster spawn surfaces in the village and entrance have block light >=8: "
                + below + " unsafe positions");
    }

    /**
     * Flood-fills the ground from local (-47,1,0) across the four horizontal directions at one
     * height, with no steps up or down, within 54 blocks of the site origin on x and z. A cell is
     * walkable with a sturdy top face below it, air, carpet or a door in it, and air above it
     * unless it is a door. Every door block counts, whether open or shut. Each house's door cell
     * and center, and the central street at local a = 50, must be reached.
     */
    private static void checkStreets(GameTestHelper helper, ServerLevel level, WorldLayout.Site site) {
        var visited = new HashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        // The start cell is marked visited without the walkable test, so a street that begins
        // blocked still spreads from here.
        BlockPos start = MoriaVillages.position(site, -47, 1, 0);
        visited.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            for (Direction direction : new Direction[]{Direction.NORTH, Direction.SOUTH,
                    Direction.EAST, Direction.WEST}) {
                BlockPos next = current.relative(direction);
                if (Math.abs(next.getX() - site.x()) > 54 || Math.abs(next.getZ() - site.z()) > 54
                        || visited.contains(next)) continue;
                BlockState state = level.getBlockState(next);
                boolean openedDoor = state.getBlock() instanceof DoorBlock;
                boolean walkable = level.getBlockState(next.below()).isFaceSturdy(level, next.below(), Direction.UP)
                        && (state.isAir() || openedDoor || state.getBlock() instanceof CarpetBlock)
                        && (level.getBlockState(next.above()).isAir() || openedDoor);
                if (walkable) {
                    visited.add(next);
                    queue.add(next);
                }
            }
        }
        for (int i = 0; i < MoriaVillages.RESIDENTS; i++) {
            var house = VillageLayout.house(site, i);
            helper.assertTrue(visited.contains(MoriaVillages.position(site, house.doorA(), 1,
                            house.frontB())), "Ground-level street reaches house " + i);
            helper.assertTrue(visited.contains(MoriaVillages.position(site, house.a(), 1, house.b())),
                    "Street connects to the resident of house " + i);
        }
        helper.assertTrue(visited.contains(MoriaVillages.position(site, 50, 1,
                VillageLayout.streetB(site, 50))), "Central street connects the entrance to the far end");
    }

    /**
     * If StructureWaystones has no state for the lowercased type, it checks that the structure is
     * unchanged: a bell at the position for VILLAGE, air for any other type. Otherwise it checks
     * the two halves of the waystone block and uses reflection on the Waystones API by class name.
     * It confirms a valid waystone registered under its UID, an origin matching type and one UID
     * shared by both halves. It also confirms a teleport destination and a UID that survives
     * calling onLoad again. Any reflection failure is rethrown unchecked and fails the test.
     */
    static void checkWaystone(GameTestHelper helper, ServerLevel level, BlockPos bell, String type) {
        if (StructureWaystones.state(type.toLowerCase(Locale.ROOT)) == null) {
            helper.assertTrue(type.equals("VILLAGE") ? level.getBlockState(bell).is(Blocks.BELL)
                            : level.getBlockState(bell).isAir(),
                    "Standalone structure unchanged");
            Moria.LOG.info("MORIA WAYSTONES PASS: absent, structure unchanged");
            return;
        }
        helper.assertTrue(level.getBlockState(bell).getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                == DoubleBlockHalf.LOWER, "Waystone lower half");
        helper.assertTrue(level.getBlockState(bell.above()).getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                == DoubleBlockHalf.UPPER, "Waystone upper half");
        try {
            var api = Class.forName("net.blay09.mods.waystones.api.WaystonesAPI");
            var waystoneClass = Class.forName("net.blay09.mods.waystones.api.Waystone");
            var source = level.getBlockEntity(bell);
            var first = source.getClass().getMethod("getWaystone").invoke(source);
            helper.assertTrue((Boolean) waystoneClass.getMethod("isValid").invoke(first), "Native Waystone initialized");
            var uuid = waystoneClass.getMethod("getWaystoneUid").invoke(first);
            var registered = api.getMethod("getWaystone", MinecraftServer.class, UUID.class)
                    .invoke(null, level.getServer(), uuid);
            helper.assertTrue(((Optional<?>) registered).isPresent(), "Waystone registered in native persistent network");
            var origin = waystoneClass.getMethod("getOrigin").invoke(first);
            helper.assertTrue(origin.toString().equals(type), "Native structure origin");
            var upper = level.getBlockEntity(bell.above());
            var secondReference = upper.getClass().getMethod("getWaystone").invoke(upper);
            helper.assertTrue(uuid.equals(waystoneClass.getMethod("getWaystoneUid").invoke(secondReference)),
                    "Both halves share one network identity");
            var destination = (Optional<?>) waystoneClass.getMethod("resolveDestination", ServerLevel.class).invoke(first, level);
            helper.assertTrue(destination.isPresent(), "Waystones resolves a teleport destination");
            var location = (Vec3) destination.get().getClass().getMethod("location").invoke(destination.get());
            // Box 0.6 wide and 1.8 tall around the arrival point, matching a standing player's
            // size, must be free of collisions.
            helper.assertTrue(level.noCollision(new AABB(location.x - .3, location.y, location.z - .3,
                    location.x + .3, location.y + 1.8, location.z + .3)), "Clear arrival space for a player");
            // Calls onLoad a second time; the waystone it returns afterwards must keep the same
            // UID rather than register a new one.
            source.getClass().getMethod("onLoad").invoke(source);
            helper.assertTrue(uuid.equals(waystoneClass.getMethod("getWaystoneUid")
                    .invoke(source.getClass().getMethod("getWaystone").invoke(source))),
                    "No duplicate on reload");
            Moria.LOG.info("MORIA WAYSTONES PASS: structure origin, both halves, native network identity, clear teleport destination, stable identity on load");
        } catch (ReflectiveOperationException exception) {
            throw new RuntimeException(exception);
        }
    }
}
