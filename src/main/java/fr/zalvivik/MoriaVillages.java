/*
 * Builds an underground village into one chunk at a time through an AncientSites.Builder that
 * works in site-local coordinates, with a along the site, b (often named z here) across it, and y
 * above the site floor. generate lays the parts down in a fixed order: vault, paving, eight houses
 * with porches and workshops, square, market, gardens, then floor lights and chest loot, entrance,
 * and two lighting passes. The later passes read back block states already in the chunk, so they
 * must run last. populate spawns the eight villagers and two golems, onChunk registers
 * workstations and beds as points of interest once a new chunk loads, and allowsBasaliskSpawn
 * refuses that mob anywhere inside a village footprint.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * An underground village in a vaulted gallery: eight houses with residents and workstations,
 * a square with a fountain and a bell, market stalls, gardens, and slab cover that keeps
 * mobs from spawning in the open.
 */
public final class MoriaVillages {

    /**
     * Number of houses and residents; every per-house loop runs 0..RESIDENTS-1. The stations array
     * in house() has exactly eight entries and workshop() throws for any index above 7, so this
     * value cannot grow without extending both.
     */
    public static final int RESIDENTS = 8;

    /** World position of site-local coordinates (a along the site, b across it). */
    static BlockPos position(WorldLayout.Site s, int a, int y, int b) {
        // Only the vertical offset is added here; the site's worldX/worldZ apply its rotation and
        // origin to (a, b).
        return new BlockPos(s.worldX(a, b), s.y() + y, s.worldZ(a, b));
    }

    /**
     * Lands on the head of the second bed that house() places at (a-2, 1, b+2), one block above
     * the floor.
     */
    static BlockPos home(WorldLayout.Site site, int index) {
        VillageLayout.House house = VillageLayout.house(site, index);
        return position(site, house.a() - 2, 1, house.b() + 2);
    }

    /** The profession block a resident works at. */
    static BlockPos job(WorldLayout.Site site, int index) {
        VillageLayout.House house = VillageLayout.house(site, index);
        // Must stay equal to the spot where house() puts stations[index] at (a+4, 1, b+3), or this
        // position will not hold the workstation.
        return position(site, house.a() + 4, 1, house.b() + 3);
    }

    /**
     * Maps the site rotation 0..3 to the world direction of +a; a rotation outside that range
     * throws ArrayIndexOutOfBoundsException.
     */
    private static net.minecraft.core.Direction alongA(WorldLayout.Site site) {
        return (new net.minecraft.core.Direction[] {Direction.EAST, Direction.SOUTH, Direction.WEST,
                Direction.NORTH})[site.rotation()];
    }

    /**
     * Always a quarter turn clockwise from alongA, so rotation 0 gives +a = EAST and +b = SOUTH.
     */
    private static net.minecraft.core.Direction alongB(WorldLayout.Site site) {
        return (new net.minecraft.core.Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH,
                Direction.EAST})[site.rotation()];
    }

    /** Inward direction along the depth axis for a front at {@code side}. */
    private static net.minecraft.core.Direction inward(WorldLayout.Site site, int side) {
        // For side 1 at rotation 0 this returns NORTH, the -b direction; for any other side value
        // it returns +b.
        return side > 0 ? alongB(site).getOpposite() : alongB(site);
    }

    private static BlockState stair(Block block, net.minecraft.core.Direction facing) {
        // Only FACING is set; half and shape keep the block's default state.
        return block.defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    private static void slab(AncientSites.Builder b, int a, int y, int z, Block block, boolean top) {
        // The ternary picks TOP for the upper half of the block and BOTTOM otherwise.
        b.set(a, y, z, block.defaultBlockState().setValue(SlabBlock.TYPE,
                top ? net.minecraft.world.level.block.state.properties.SlabType.TOP
                        : net.minecraft.world.level.block.state.properties.SlabType.BOTTOM));
    }

    /** A dark oak log beam filling (a1, z1)..(a2, z2) at {@code y}, along or across the street. */
    private static void timber(AncientSites.Builder b, int a1, int y, int z1, int a2, int z2,
            boolean alongStreet) {
        // The log axis comes from the chosen direction's axis, so a beam along the street lies on
        // the world axis of +a at any rotation. The loops fill the rectangle inclusively and place
        // nothing if a1 > a2 or z1 > z2.
        BlockState beam = Blocks.DARK_OAK_LOG.defaultBlockState()
                .setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS,
                        (alongStreet ? alongA(b.s) : alongB(b.s)).getAxis());
        for (int a = a1; a <= a2; a++) {
            for (int z = z1; z <= z2; z++) {
                b.set(a, y, z, beam);
            }
        }
    }

    /** A hanging lantern on a chain. */
    private static void hangingLamp(AncientSites.Builder b, int a, int bottom, int top, int z) {
        // The chain fills bottom+1 up to top and the lantern sits at bottom with HANGING set, so
        // top should be at or above bottom.
        b.box(a, bottom + 1, z, a, top, z, Blocks.IRON_CHAIN);
        b.set(a, bottom, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }

    public static void generate(ChunkAccess chunk, WorldLayout.Site site, Terrain terrain) {
        // One builder is shared by every step below, and it also carries the chunk that later
        // passes read back.
        AncientSites.Builder b = new AncientSites.Builder(chunk, site, terrain);
        gallery(b);
        paving(b);
        for (int i = 0; i < RESIDENTS; i++) {
            house(b, i);
        }
        square(b);
        market(b);
        gardens(b);
        floorLightsAndSupplies(b);
        // Entrance pillars with lanterns on either side.
        b.siteEntrance(VillageLayout.SHAPE);
        for (int side : new int[] {-1, 1}) {
            // Two pillars three blocks thick, centred seven blocks to each side of the axis at z =
            // -7 and z = 7, rising to y 9; each lantern sits one block outside at a = -47.
            b.box(-46, 1, side * 7 - 1, -44, 9, side * 7 + 1, Blocks.DEEPSLATE_BRICKS);
            b.set(-47, 6, side * 7, Blocks.LANTERN);
        }
        // Stepped lintel over the entrance.
        for (int z = -8; z <= 8; z++) {
            // The lintel steps down one block for every three of distance from the axis: |z| 0..2
            // gives height 12, 3..5 gives 11, and 6..8 gives 10. Each step is two blocks tall.
            int height = 12 - Math.abs(z) / 3;
            b.box(-46, height, z, -44, height + 1, z, Blocks.CHISELED_DEEPSLATE);
        }
        // Lighting runs after everything else is placed.
        finishLighting(b);
        entranceLighting(b);
    }

    private static void gallery(AncientSites.Builder b) {
        // The whole volume starts as solid brick, two blocks below the floor to y 29, and the hall
        // is then carved out of it.
        b.box(-50, -2, -44, 56, 29, 44, Blocks.DEEPSLATE_BRICKS);
        // Clear the vault above the floor, one row at a time.
        for (int z = -42; z <= 42; z++) {
            b.box(-48, 1, z, 54, VillageLayout.vaultHeight(z), z, Blocks.AIR);
        }
        // A nine-wide, twelve-high opening through the end wall at the low-a side, where the
        // entrance meets the hall.
        b.box(-50, 1, -4, -47, 12, 4, Blocks.AIR);
        // Arch ribs and pillars every 24 blocks.
        for (int a = -46; a <= 50; a += 24) {
            for (int z = -42; z <= 42; z++) {
                int h = VillageLayout.vaultHeight(z);
                b.box(a, h - 2, z, a + 1, h, z, Blocks.CHISELED_DEEPSLATE);
            }
            for (int side : new int[] {-1, 1}) {
                int z = side * 40;
                // Near each side wall, at z = ±40, a pillar stands on a 4x3 plinth two blocks
                // high. A basalt shaft rises to y 18, and four corbels follow, each two blocks
                // higher and one block further toward the middle. Step 3, for example, fills y
                // 20..23 at z - 3·side.
                b.box(a - 1, 1, z - 1, a + 2, 2, z + 1, Blocks.CHISELED_DEEPSLATE);
                b.box(a, 3, z, a + 1, 18, z, Blocks.POLISHED_BASALT);
                for (int step = 0; step < 4; step++) {
                    b.box(a, 14 + 2 * step, z - side * step, a + 1, 17 + 2 * step, z - side * step,
                            Blocks.POLISHED_DEEPSLATE);
                }
                // The lamp hangs two blocks inward of the pillar, from a chain that ends three
                // below the vault at that row, with the lantern at y 7.
                hangingLamp(b, a, 7, VillageLayout.vaultHeight(z - side * 2) - 3, z - side * 2);
            }
            // Timber beams with hanging lamps.
            for (int z : new int[] {-11, 11}) {
                // Beams run at z = ±11, three blocks under the vault, and carry two lamps hanging
                // down to y 11.
                int h = VillageLayout.vaultHeight(z) - 3;
                timber(b, a, h, z, a + 1, z, true);
                hangingLamp(b, a, 11, h - 1, z);
                hangingLamp(b, a + 1, 11, h - 1, z);
            }
        }
        // Ledges along the side walls.
        for (int z : new int[] {42, -42}) {
            // The ledges lie on the outermost carved rows, z = ±42, two blocks high.
            b.box(-47, 8, z, 53, 9, z, Blocks.POLISHED_DEEPSLATE);
        }
        // Stelae on the far wall, each with a lantern.
        for (int z : new int[] {-30, -15, 15, 30}) {
            // Each stela is a basalt slab on the far carved wall, a = 54, with a chiseled inset;
            // its lantern sits in front of it at a = 53.
            b.box(54, 2, z - 3, 54, 11, z + 3, Blocks.POLISHED_BASALT);
            b.box(54, 3, z - 2, 54, 9, z + 2, Blocks.CHISELED_DEEPSLATE);
            b.set(53, 7, z, Blocks.LANTERN);
        }
    }

    // ---------------------------------------------------------------- ground

    private static void paving(AncientSites.Builder b) {
        // The eight house layouts are cached once instead of being recomputed for each floor
        // column.
        VillageLayout.House[] houses = new VillageLayout.House[RESIDENTS];
        for (int i = 0; i < RESIDENTS; i++) {
            houses[i] = VillageLayout.house(b.s, i);
        }
        // The loop stays inside the carved floor and inside the builder's minA..maxA and
        // minB..maxB range.
        for (int a = Math.max(-48, b.minA); a <= Math.min(54, b.maxA); a++) {
            for (int z = Math.max(-42, b.minB); z <= Math.min(42, b.maxB); z++) {
                // The noise is keyed by cells 4 blocks along and 3 across, so worn cobbled patches
                // come in 4x3 blocks. The salt offset gives this pattern its own hash stream.
                double worn = Terrain.unit(Terrain.hash(b.s.salt() + 7183L, Math.floorDiv(a, 4),
                        Math.floorDiv(z, 3)));
                int streetDistance = Math.abs(z - VillageLayout.streetB(b.s, a));
                // Later assignments override earlier ones, in this order: worn cobble off the
                // street, cobbled margins at |z| ≥ 38, tiles before house fronts, the street
                // causeway and its tile border, then the square.
                Block ground = streetDistance > 5 && worn < 0.16
                        ? Blocks.COBBLED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS;
                if (Math.abs(z) >= 38) {
                    ground = Blocks.COBBLED_DEEPSLATE;
                }
                for (VillageLayout.House h : houses) {
                    // depth counts how far z lies past the front wall on the side opposite the
                    // house's side sign. With side 1 and frontB 10, z from 9 down to 5 gets tiles
                    // across the house width.
                    int depth = (h.frontB() - z) * h.side();
                    if (Math.abs(a - h.a()) <= h.halfWidth() && depth >= 1 && depth <= 5) {
                        ground = Blocks.DEEPSLATE_TILES;
                    }
                }
                // polished causeway along the street
                if (streetDistance <= 3) {
                    // Blocks 0..3 from the street centre line become polished and the fourth
                    // becomes tiles, making a nine-wide causeway with a tiled edge.
                    ground = Blocks.POLISHED_DEEPSLATE;
                }
                if (streetDistance == 4) {
                    ground = Blocks.DEEPSLATE_TILES;
                }
                // polished diamond at the square
                if (Math.abs(a) <= 7 && Math.abs(z) <= 7 && Math.abs(a) + Math.abs(z) <= 11) {
                    ground = Blocks.POLISHED_DEEPSLATE;
                }
                b.set(a, 0, z, ground);
            }
        }
        // paths from each front door to the middle of the street
        for (int i = 0; i < RESIDENTS; i++) {
            VillageLayout.House h = VillageLayout.house(b.s, i);
            // Each path runs from the front wall to z = 0, whichever sign frontB has, and is three
            // blocks wide around the door column.
            for (int z = Math.min(0, h.frontB()); z <= Math.max(0, h.frontB()); z++) {
                for (int da = -1; da <= 1; da++) {
                    b.set(h.doorA() + da, 0, z, Blocks.POLISHED_DEEPSLATE);
                }
            }
        }
        // streetlamps: masonry posts with lanterns along both sides of the street
        for (int a = -40; a <= 48; a += 16) {
            for (int side : new int[] {-1, 1}) {
                int z = VillageLayout.streetB(b.s, a) + side * 6;
                b.set(a, 1, z, Blocks.CHISELED_DEEPSLATE);
                b.set(a, 2, z, Blocks.DEEPSLATE_BRICK_WALL);
                b.set(a, 3, z, Blocks.LANTERN);
            }
        }
    }

    // ---------------------------------------------------------------- houses

    private static void house(AncientSites.Builder b, int index) {
        VillageLayout.House h = VillageLayout.house(b.s, index);
        int a = h.a();
        int z = h.b();
        int w = h.halfWidth();
        int d = h.halfDepth();
        int eaves = h.eaves();
        int side = h.side();
        int front = h.frontB();

        // Three style families: wall stone and roof material vary with the style.
        Block wall = h.style() == 1 ? Blocks.TUFF_BRICKS : Blocks.DEEPSLATE_BRICKS;
        Block tiles = h.style() == 2 ? Blocks.DEEPSLATE_BRICK_SLAB : Blocks.DEEPSLATE_TILE_SLAB;
        Block stairs = h.style() == 2 ? Blocks.DEEPSLATE_BRICK_STAIRS : Blocks.DEEPSLATE_TILE_STAIRS;

        // shell, halls, floor
        b.box(a - w, 0, z - d, a + w, eaves, z + d, wall);
        b.box(a - w + 1, 1, z - d + 1, a + w - 1, eaves - 1, z + d - 1, Blocks.AIR);
        b.box(a - w + 1, eaves, z - d + 1, a + w - 1, eaves, z + d - 1, Blocks.DARK_OAK_SLAB);
        // This paves the floor under the walls as well as the room.
        b.box(a - w, 0, z - d, a + w, 0, z + d, Blocks.POLISHED_DEEPSLATE);

        // basalt corner posts
        for (int da : new int[] {-w, w}) {
            for (int dz : new int[] {-d, d}) {
                b.box(a + da, 1, z + dz, a + da, eaves, z + dz, Blocks.POLISHED_BASALT);
            }
        }

        // dark timbers along the eaves, then the gables and the pitched roof
        for (int dz : new int[] {-d, d}) {
            timber(b, a - w, eaves, z + dz, a + w, z + dz, true);
        }
        // The roof overhangs one block on every side. rise falls by one per block from the ridge,
        // and the height climbs one block for every two of rise. With w = 5, da = 0 gives rise 6
        // and y = eaves + 4, while da = ±6 gives rise 0 and y = eaves + 1.
        for (int da = -w - 1; da <= w + 1; da++) {
            int rise = (w + 1) - Math.abs(da);
            int y = eaves + 1 + rise / 2;
            // Only within the wall width, the two end walls at z ± d are filled up to just below
            // the roof surface, forming the gables.
            if (Math.abs(da) <= w) {
                for (int dz : new int[] {-d, d}) {
                    b.box(a + da, eaves + 1, z + dz, a + da, y - 1, z + dz, wall);
                }
            }
            for (int dz = -d - 1; dz <= d + 1; dz++) {
                // The ridge line is always a polished bottom slab. Even rises get bottom slabs and
                // odd rises get stairs, so each one-block climb is made of a slab and a stair.
                if (da == 0) {
                    slab(b, a + da, y, z + dz, Blocks.POLISHED_DEEPSLATE_SLAB, false);
                } else if (rise % 2 == 0) {
                    slab(b, a + da, y, z + dz, tiles, false);
                } else {
                    // The stairs on the two slopes face opposite ways along a, mirroring each
                    // other about the ridge.
                    b.set(a + da, y, z + dz, stair(stairs,
                            da < 0 ? alongA(b.s) : alongA(b.s).getOpposite()));
                }
            }
        }

        // the front wall: gable window, doorway with door, flanking windows
        b.box(a, eaves + 1, front, a, h.roofTop() - 1, front, Blocks.DARK_OAK_LOG);
        b.set(a, eaves + 1, front, Blocks.GLASS);
        b.set(a, eaves + 2, front, Blocks.GLASS);
        // Placed one block in from the front at side's opposite, this sits under the gable window
        // as a sill or hood.
        b.set(a, eaves + 3, front - side, stair(Blocks.DEEPSLATE_BRICK_STAIRS, inward(b.s, side).getOpposite()));
        BlockState door = Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, inward(b.s, side));
        // Both door halves share one facing, and each must get its matching HALF value to form a
        // working door.
        b.set(h.doorA(), 1, front, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        b.set(h.doorA(), 2, front, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        b.box(h.doorA() - 1, 3, front - side, h.doorA() + 1, 3, front - side,
                Blocks.POLISHED_DEEPSLATE);
        // The windows at a ± 4 are two blocks tall. Each has a top-half slab under it and an
        // upside-down-free stair above it, both one block inside the front.
        for (int da : new int[] {-4, 4}) {
            b.box(a + da, 2, front, a + da, 3, front, Blocks.GLASS);
            slab(b, a + da, 1, front - side, Blocks.POLISHED_DEEPSLATE_SLAB, true);
            b.set(a + da, 4, front - side,
                    stair(Blocks.DEEPSLATE_BRICK_STAIRS, inward(b.s, side).getOpposite()));
        }

        porch(b, h);

        // furnishings: loot chest, storage chest, crafting table, two beds
        b.loot(a + w - 2, 1, z - d + 2, "village", index);
        b.set(a - w + 2, 1, z - d + 2, Blocks.CHEST);
        b.set(a, 1, z - d + 2, Blocks.CRAFTING_TABLE);
        // Two beds lie side by side at b + 0 and b + 2. The foot is at a - 3 and the head at a -
        // 2, matching the +a FACING of the bed.
        for (int dz : new int[] {0, 2}) {
            BlockState bed =
                    (h.style() == 1 ? Blocks.BED.green()
                            : h.style() == 2 ? Blocks.BED.brown() : Blocks.BED.red()).defaultBlockState()
                            .setValue(net.minecraft.world.level.block.BedBlock.FACING, alongA(b.s));
            b.set(a - 3, 1, z + dz, bed.setValue(net.minecraft.world.level.block.BedBlock.PART,
                    net.minecraft.world.level.block.state.properties.BedPart.FOOT));
            b.set(a - 2, 1, z + dz, bed.setValue(net.minecraft.world.level.block.BedBlock.PART,
                    net.minecraft.world.level.block.state.properties.BedPart.HEAD));
        }
        // the profession station each resident works at
        Block[] stations = {Blocks.BLAST_FURNACE, Blocks.SMITHING_TABLE, Blocks.GRINDSTONE,
                Blocks.STONECUTTER, Blocks.LECTERN, Blocks.BREWING_STAND, Blocks.CARTOGRAPHY_TABLE,
                Blocks.COMPOSTER};
        // stations[index] requires index 0..7, the same range as RESIDENTS.
        b.set(a + 4, 1, z + 3, stations[index]);
        // a small table with a flower pot
        b.set(a + 1, 1, z + 3, Blocks.DARK_OAK_FENCE);
        slab(b, a + 1, 2, z + 3, Blocks.DARK_OAK_SLAB, true);
        b.set(a + 1, 3, z + 3, Blocks.FLOWER_POT);
        // The lantern hangs right under the ceiling slabs at the house centre.
        hangingLamp(b, a, eaves - 1, eaves - 1, z);
        for (int da : new int[] {-4, 4}) {
            // These floor lights sit three blocks toward -b and are hidden under gray carpet.
            b.set(a + da, 0, z - 3, Blocks.SHROOMLIGHT);
            b.set(a + da, 1, z - 3, Blocks.CARPET.gray());
        }

        // The workshop is built after the furnishings so that its props can take their place where
        // they overlap.
        workshop(b, h, index);
    }

    /** Trade-specific props for each house. */
    private static void workshop(AncientSites.Builder b, VillageLayout.House h, int index) {
        int a = h.a();
        int z = h.b();
        int side = h.side();
        int front = h.frontB();
        switch (index) {
            case 0, 1 -> { // smiths: a chimney with a furnace, an anvil and a block of raw ore
                // For indexes 0 and 1, a 3x3 brick chimney rises from the floor near one corner to
                // two blocks above roofTop. A furnace sits on its face toward the house middle.
                int flue = a + h.halfWidth() - 2;
                int fz = z + side * (h.halfDepth() - 1);
                b.box(flue - 1, 1, fz - 1, flue + 1, h.roofTop() + 2, fz + 1, Blocks.DEEPSLATE_BRICKS);
                b.set(flue, 1, fz - side, Blocks.FURNACE);
                // The top of the chimney is hollowed and a slab cap is set one block above it,
                // leaving a smoke gap under the cap.
                b.set(flue, h.roofTop() + 2, fz, Blocks.AIR);
                for (int da = -1; da <= 1; da++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        slab(b, flue + da, h.roofTop() + 3, fz + dz, Blocks.DEEPSLATE_TILE_SLAB, false);
                    }
                }
                b.set(a + 5, 1, front - side * 2, Blocks.ANVIL);
                // Index 0 gets raw iron and index 1 raw copper, each with iron bars on top.
                b.set(a + 6, 1, front - side * 3, index == 0 ? Blocks.RAW_IRON_BLOCK : Blocks.RAW_COPPER_BLOCK);
                b.set(a + 6, 2, front - side * 3, Blocks.IRON_BARS);
            }
            case 2, 3 -> { // stone workers: polished stone, a slab, cobblestone and a chest
                b.set(a - 5, 1, front - side * 2, Blocks.POLISHED_ANDESITE);
                slab(b, a - 6, 1, front - side * 3, Blocks.STONE_SLAB, false);
                b.set(a - 6, 1, front - side * 2, Blocks.COBBLESTONE);
                b.set(a + 5, 1, front - side * 2, Blocks.CHEST);
            }
            case 4 -> { // shelves and a small table with a potted fern
                b.box(a + 2, 1, z + h.halfDepth() - 1, a + 3, 3, z + h.halfDepth() - 1, Blocks.BOOKSHELF);
                b.set(a + 5, 1, front - side * 2, Blocks.DARK_OAK_FENCE);
                slab(b, a + 5, 2, front - side * 2, Blocks.DARK_OAK_SLAB, true);
                b.set(a + 5, 3, front - side * 2, Blocks.POTTED_FERN);
            }
            case 5 -> { // a moss planter with an azalea, a chest with a potted mushroom
                b.set(a + 5, 1, front - side * 2, Blocks.MOSS_BLOCK);
                b.set(a + 5, 2, front - side * 2, Blocks.AZALEA);
                b.set(a + 6, 1, front - side * 3, Blocks.CHEST);
                b.set(a + 6, 2, front - side * 3, Blocks.POTTED_RED_MUSHROOM);
            }
            case 6 -> { // low shelves and a chest with a lantern
                b.box(a + 2, 1, z + h.halfDepth() - 1, a + 3, 2, z + h.halfDepth() - 1, Blocks.BOOKSHELF);
                b.set(a + 5, 1, front - side * 2, Blocks.CHEST);
                b.set(a + 5, 2, front - side * 2, Blocks.LANTERN);
            }
            case 7 -> { // farmer: hay bales and a chest
                b.box(a + 5, 1, front - side * 3, a + 6, 1, front - side * 3, Blocks.HAY_BLOCK);
                b.set(a + 6, 2, front - side * 3, Blocks.HAY_BLOCK);
                b.set(a - 5, 1, front - side * 2, Blocks.CHEST);
            }
            // Only indexes 0..7 have a workshop; anything else stops generation with an exception.
            default -> throw new IllegalArgumentException("Resident: " + index);
        }
    }

    // ----------------------------------------------------------------- porch

    private static void porch(AncientSites.Builder b, VillageLayout.House h) {
        int a = h.doorA();
        int front = h.frontB();
        int side = h.side();
        // The porch spans from the front wall to porchB, the tip. It is 7 blocks wide for style 0
        // and 9 wide for the other styles.
        int tip = h.porchB();
        int z1 = Math.min(front, tip);
        int z2 = Math.max(front, tip);
        int width = h.style() == 0 ? 3 : 4;
        // tiled porch floor
        b.box(a - width, 0, z1, a + width, 0, z2, Blocks.DEEPSLATE_TILES);
        // corner posts with inset lights in front of them
        for (int da : new int[] {-width, width}) {
            // The posts stand at the tip, and their inset floor lights sit one block further out,
            // at tip + side.
            b.box(a + da, 1, tip, a + da, 3, tip, h.style() == 2 ? Blocks.POLISHED_BASALT : Blocks.DARK_OAK_LOG);
            b.set(a + da, 0, tip + side, Blocks.SHROOMLIGHT);
            b.set(a + da, 1, tip + side, Blocks.CARPET.gray());
        }
        // a beam carries the sloped slab roof; one lantern hangs at the front
        timber(b, a - width, 4, tip, a + width, tip, true);
        for (int z = z1; z <= z2; z++) {
            for (int da = -width - 1; da <= width + 1; da++) {
                // The roof rises one block for every two blocks back from the tip toward the
                // house: slabs sit at y 5 over the tip and y 6 two blocks back. It overhangs one
                // block on each side.
                int y = 4 + Math.abs(z - tip) / 2;
                slab(b, a + da, y + 1, z, h.style() == 2 ? Blocks.DEEPSLATE_TILE_SLAB : Blocks.DARK_OAK_SLAB, false);
            }
        }
        // The lamp hangs just beyond the tip, hanging down to y 3.
        hangingLamp(b, a - 2, 3, 4, tip + side);
        // a bench, and a chest with a flower pot
        b.set(a + 2, 1, front - side, stair(Blocks.DARK_OAK_STAIRS, inward(b.s, side).getOpposite()));
        b.set(a - 2, 1, front - side * 2, Blocks.CHEST);
        b.set(a - 2, 2, front - side * 2, Blocks.FLOWER_POT);
    }

    // ----------------------------------------------------------------- square

    private static void square(AncientSites.Builder b) {
        // The plaza is built first, so the fountain, belfry and benches below overwrite whatever
        // it places where they overlap.
        StructureWaystones.plaza(b);
        int a0 = 13;
        int z0 = 7;
        // fountain: pool with a slab rim and a lantern post in the middle
        for (int da = -4; da <= 4; da++) {
            for (int dz = -4; dz <= 4; dz++) {
                // r is the Chebyshev distance from the fountain centre at (13, 7). The |da| + |dz|
                // ≤ 6 test clips the 9x9 square to an octagon: (3, 3) is rim and (4, 3) is left
                // untouched.
                int r = Math.max(Math.abs(da), Math.abs(dz));
                if (Math.abs(da) + Math.abs(dz) <= 6) {
                    b.set(a0 + da, 0, z0 + dz, Blocks.POLISHED_DEEPSLATE);
                    // The 5x5 core, r < 3, becomes water with air above it; every other cell of
                    // the octagon gets a bottom-slab rim at y 1.
                    if (r < 3 && Math.abs(da) + Math.abs(dz) != 6) {
                        b.set(a0 + da, 0, z0 + dz, Blocks.WATER);
                        b.set(a0 + da, 1, z0 + dz, Blocks.AIR);
                    } else {
                        slab(b, a0 + da, 1, z0 + dz, Blocks.POLISHED_DEEPSLATE_SLAB, false);
                    }
                }
            }
        }
        // The centre post replaces the middle water block, from the floor up to a lantern at y 3.
        b.set(a0, 0, z0, Blocks.CHISELED_DEEPSLATE);
        b.set(a0, 1, z0, Blocks.CHISELED_DEEPSLATE);
        b.set(a0, 2, z0, Blocks.DEEPSLATE_BRICK_WALL);
        b.set(a0, 3, z0, Blocks.LANTERN);

        // the bell under a small roof, moved aside when waystones are available
        int belfry = StructureWaystones.available() ? -6 : 0;
        b.box(-2, 1, belfry, -2, 4, belfry, Blocks.DARK_OAK_LOG);
        b.box(2, 1, belfry, 2, 4, belfry, Blocks.DARK_OAK_LOG);
        timber(b, -2, 4, belfry, 2, belfry, true);
        b.set(0, 1, belfry,
                Blocks.BELL.defaultBlockState().setValue(net.minecraft.world.level.block.BellBlock.ATTACHMENT,
                        net.minecraft.world.level.block.state.properties.BellAttachType.FLOOR));
        // The roof is 7x3 bottom slabs at y 5, resting on the beam at y 4.
        for (int da = -3; da <= 3; da++) {
            for (int dz = -1; dz <= 1; dz++) {
                slab(b, da, 5, belfry + dz, Blocks.DEEPSLATE_TILE_SLAB, false);
            }
        }
        // benches beside moss planters with azaleas
        for (int x : new int[] {-5, 5}) {
            // Each bench is two stairs facing +b, with a moss planter one block further along +b.
            b.set(x, 1, 8, stair(Blocks.DARK_OAK_STAIRS, alongB(b.s)));
            b.set(x + 1, 1, 8, stair(Blocks.DARK_OAK_STAIRS, alongB(b.s)));
            b.set(x, 1, 9, Blocks.MOSS_BLOCK);
            b.set(x, 2, 9, Blocks.AZALEA);
        }
    }

    private static void market(AncientSites.Builder b) {
        // three covered stalls
        for (int i = 0; i < 3; i++) {
            // The stalls stand at a = -26, -17 and -8. The middle stall opens toward +b at z 8,
            // and the other two open toward -b at z -9.
            int a = -26 + i * 9;
            int z = i == 1 ? 8 : -9;
            int side = Integer.signum(z);
            int length = i == 1 ? 5 : 6;
            // Posts stand at both ends of the stall, at the front row and three rows back.
            for (int da : new int[] {0, length}) {
                b.box(a + da, 1, z, a + da, 4, z, Blocks.DARK_OAK_LOG);
                b.box(a + da, 1, z + side * 3, a + da, 4, z + side * 3, Blocks.DARK_OAK_LOG);
            }
            // counters
            b.box(a + 1, 1, z + side * 2, a + length - 1, 1, z + side * 2, Blocks.CHEST);
            if (i == 0) {
                b.set(a + 2, 1, z + side * 3, Blocks.DARK_OAK_PLANKS);
                b.set(a + 2, 2, z + side * 3, Blocks.MELON);
            } else {
                b.set(a + 2, 2, z + side * 2, i == 1 ? Blocks.FLOWER_POT : Blocks.POTTED_BROWN_MUSHROOM);
            }
            // the canvas
            for (int da = -1; da <= length + 1; da++) {
                for (int d = -1; d <= 4; d++) {
                    // The canvas is one block higher from the third row back, and it overhangs one
                    // block on every side. Columns where da is a multiple of three get brown
                    // stripes; da = -1 gives -1 under %, so it takes the stall colour.
                    int y = 5 + (d >= 2 ? 1 : 0);
                    b.set(a + da, y, z + side * d, da % 3 == 0 ? Blocks.WOOL.brown()
                            : i == 1 ? Blocks.WOOL.green() : Blocks.WOOL.gray());
                    b.set(a + da, y + 1, z + side * d, da % 3 == 0 ? Blocks.CARPET.brown()
                            : i == 1 ? Blocks.CARPET.green() : Blocks.CARPET.gray());
                }
            }
            hangingLamp(b, a + length - 1, 3, 4, z + side);
            // This chest, like the counters, stands outside every house, so floorLightsAndSupplies
            // later gives it the supplies loot table.
            b.set(a + length + 2, 1, z + side * 3, Blocks.CHEST);
        }
    }

    private static void gardens(AncientSites.Builder b) {
        // Crop beds on either side of the street: a brick slab border, a water channel, and ripe
        // wheat or carrots; paths stay clear in front of the house doors.
        for (int side : new int[] {-1, 1}) {
            // The beds on the -b side run from a 26 to 47 and those on the +b side from 32 to 49,
            // each covering rows 7..12 out from the axis.
            int a0 = side < 0 ? 26 : 32;
            int a1 = side < 0 ? 47 : 49;
            for (int a = a0; a <= a1; a++) {
                for (int d = 7; d <= 12; d++) {
                    int z = side * d;
                    boolean door = false;
                    // Only houses of one parity are checked: even indexes for the -b beds and odd
                    // ones for the +b beds. Any column within one block of such a door becomes a
                    // three-wide paved lane.
                    for (int i = side < 0 ? 0 : 1; i < RESIDENTS; i += 2) {
                        if (Math.abs(a - VillageLayout.house(b.s, i).doorA()) <= 1) {
                            door = true;
                        }
                    }
                    if (door) {
                        b.set(a, 0, z, Blocks.POLISHED_DEEPSLATE);
                        b.set(a, 1, z, Blocks.AIR);
                    } else if (d == 7 || d == 12 || a == a0 || a == a1) {
                        slab(b, a, 1, z, Blocks.DEEPSLATE_BRICK_SLAB, false);
                    } else if (d == 10) {
                        b.set(a, 0, z, Blocks.WATER); // the water channel
                    } else {
                        // The farmland is placed fully moist and the crops at their final age.
                        b.set(a, 0, z, Blocks.FARMLAND.defaultBlockState()
                                .setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.MOISTURE,
                                        7));
                        b.set(a, 1, z, side < 0
                                ? Blocks.WHEAT.defaultBlockState().setValue(
                                        net.minecraft.world.level.block.CropBlock.AGE, 7)
                                : Blocks.CARROTS.defaultBlockState().setValue(
                                        net.minecraft.world.level.block.CropBlock.AGE, 7));
                    }
                }
            }
            // trellises across the beds, each with a hanging lamp
            for (int a = a0 + 2; a <= a1 - 2; a += 7) {
                for (int d : new int[] {7, 12}) {
                    b.box(a, 1, side * d, a, 4, side * d, Blocks.DARK_OAK_LOG);
                }
                // Passing false makes the beam's logs lie across the street, and min/max keep the
                // box ordered for either side sign.
                timber(b, a, 5, Math.min(side * 7, side * 12), a, Math.max(side * 7, side * 12), false);
                b.box(a, 6, Math.min(side * 7, side * 12), a, 6, Math.max(side * 7, side * 12), Blocks.DARK_OAK_SLAB);
                hangingLamp(b, a, 3, 4, side * 9);
                // an inset light under a carpet at each trellis
                b.set(a, 0, side * 8, Blocks.SHROOMLIGHT);
                b.set(a, 1, side * 8, Blocks.CARPET.green());
            }
        }
        // a moss bed with mushrooms inside a tuff slab border
        for (int a = 8; a <= 22; a++) {
            for (int z = -12; z <= -8; z++) {
                boolean edge = a == 8 || a == 22 || z == -12 || z == -8;
                if (edge) {
                    slab(b, a, 1, z, Blocks.TUFF_BRICK_SLAB, false);
                } else {
                    b.set(a, 0, z, Blocks.MOSS_BLOCK);
                    // A mushroom grows where a + z is a multiple of three, red on even a: (10,
                    // -10) gets red and (9, -9) gets brown.
                    if (Math.floorMod(a + z, 3) == 0) {
                        b.set(a, 1, z, a % 2 == 0 ? Blocks.RED_MUSHROOM : Blocks.BROWN_MUSHROOM);
                    }
                }
            }
        }
        // lantern posts at both ends of the bed
        for (int a : new int[] {9, 21}) {
            b.set(a, 1, -10, Blocks.DARK_OAK_LOG);
            b.set(a, 2, -10, Blocks.LANTERN);
        }
    }

    // --------------------------------------------------------------- lighting

    /**
     * Sets a shroomlight under gray stained glass in the floor, if the floor here is a solid top
     * face that is not moss, farmland or a light already, and nothing full stands on it.
     */
    private static void insetLight(AncientSites.Builder b, int a, int z) {
        // Positions outside the builder's area are skipped before any block state is read.
        if (!b.inside(a, z)) {
            return;
        }
        net.minecraft.core.BlockPos p = position(b.s, a, 0, z);
        BlockState ground = b.chunk.getBlockState(p);
        // The checks use the blocks already in the chunk, so this must run after the floor and
        // furniture exist.
        if (!ground.isFaceSturdy(b.chunk, p, net.minecraft.core.Direction.UP)
                || ground.is(Blocks.MOSS_BLOCK) || ground.is(Blocks.FARMLAND)
                || ground.is(Blocks.SHROOMLIGHT)
                || b.chunk.getBlockState(p.above()).isCollisionShapeFullBlock(b.chunk, p.above())) {
            return;
        }
        // The light goes one block under the floor, and gray glass replaces the floor block so the
        // light shows through.
        b.set(a, -1, z, Blocks.SHROOMLIGHT);
        b.set(a, 0, z, Blocks.STAINED_GLASS.gray());
    }

    /**
     * Inset floor lights in and around the houses and along the gallery, then a slab on every
     * open spot outside the houses where a mob could spawn.
     */
    private static void finishLighting(AncientSites.Builder b) {
        for (int i = 0; i < RESIDENTS; i++) {
            VillageLayout.House h = VillageLayout.house(b.s, i);
            int a = h.a();
            int z = h.b();
            int w = h.halfWidth();
            int d = h.halfDepth();
            // Inside each house, lights go near the four corners, two in from the walls, at a ± 3
            // on the centre row, and at four spots along the centre column. The probe then skips
            // any spot where furniture fills the block above.
            for (int da : new int[] {-w + 2, w - 2}) {
                for (int dz : new int[] {-d + 2, d - 2}) {
                    insetLight(b, a + da, z + dz);
                }
            }
            for (int da : new int[] {-3, 3}) {
                insetLight(b, a + da, z);
            }
            for (int dz : new int[] {-d + 2, -d + 3, d - 3, d - 2}) {
                insetLight(b, a, z + dz);
            }
            for (int da : new int[] {-w - 1, w + 1}) {
                // These lights go one block outside the side walls, in the row just behind the
                // front wall.
                insetLight(b, a + da, h.frontB() - h.side()); // beside the front corners
            }
            for (int da : new int[] {-w + 2, 0, w - 2}) {
                // Three lights go one block past the wall at b + side·(d + 1), which is at the
                // back when the front is at the -side end.
                insetLight(b, a + da, z + h.side() * (d + 1));
            }
            for (int da : new int[] {-w - 1, w + 1}) {
                for (int dz : new int[] {-d + 2, 0, d - 2}) {
                    insetLight(b, a + da, z + dz);
                }
            }
        }
        // Four lights at a = -45 sit between the entrance pillars.
        for (int z : new int[] {-11, -5, 5, 11}) {
            insetLight(b, -45, z);
        }
        // Every six blocks along the hall, lights go three blocks off the street centre on both
        // sides, with a third on the centre line, staggered three blocks further along.
        for (int a = -45; a <= 51; a += 6) {
            int streetZ = VillageLayout.streetB(b.s, a);
            insetLight(b, a, streetZ - 3);
            insetLight(b, a, streetZ + 3);
            insetLight(b, a + 3, VillageLayout.streetB(b.s, a + 3));
        }
        // The lights on the cobbled margins at z = ±38 run every seven blocks, from -45 to 53.
        for (int a = -45; a <= 53; a += 7) {
            for (int side : new int[] {-1, 1}) {
                insetLight(b, a, side * 38);
            }
        }
        // Seventeen lights, every five blocks, run along the foot of the far wall.
        for (int z = -40; z <= 40; z += 5) {
            insetLight(b, 54, z);
        }
        // The lights at z = ±14 lie just past the outer garden border rows.
        for (int side : new int[] {-1, 1}) {
            for (int a : new int[] {26, 32, 49, 54}) {
                insetLight(b, a, side * 14);
            }
        }
        // outside the houses, cover every spot a zombie could spawn on with a bottom slab
        for (int a = Math.max(-48, b.minA); a <= Math.min(54, b.maxA); a++) {
            for (int z = Math.max(-42, b.minB); z <= Math.min(42, b.maxB); z++) {
                for (int y = 2; y <= 17; y++) {
                    boolean room = false;
                    for (int i = 0; i < RESIDENTS; i++) {
                        VillageLayout.House h = VillageLayout.house(b.s, i);
                        // Inside a house footprint, everything up to one block above the eaves
                        // counts as room and is skipped, including the ceiling slab layer.
                        if (Math.abs(a - h.a()) <= h.halfWidth() && Math.abs(z - h.b()) <= h.halfDepth()
                                && y <= h.eaves() + 1) {
                            room = true;
                        }
                    }
                    if (room) {
                        continue;
                    }
                    net.minecraft.core.BlockPos floor = position(b.s, a, y - 1, z);
                    BlockState support = b.chunk.getBlockState(floor);
                    // A slab is placed only where a zombie could spawn on the support and both
                    // blocks above it are air. The bottom slab itself is then the support checked
                    // for the next y.
                    if (!support.isValidSpawn(b.chunk, floor, net.minecraft.world.entity.EntityTypes.ZOMBIE)
                            || !b.chunk.getBlockState(floor.above()).isAir()
                            || !b.chunk.getBlockState(floor.above(2)).isAir()) {
                        continue;
                    }
                    // Hay and log supports get oak slabs; every other support gets deepslate tile
                    // slabs.
                    slab(b, a, y, z, support.is(Blocks.HAY_BLOCK) || support.is(Blocks.DARK_OAK_LOG)
                            ? Blocks.DARK_OAK_SLAB : Blocks.DEEPSLATE_TILE_SLAB, false);
                }
            }
        }
    }

    /** Lanterns along the entrance stair and inset lights at its foot. */
    private static void entranceLighting(AncientSites.Builder b) {
        WorldLayout.Entrance entrance = b.s.entrance();
        int front = VillageLayout.SHAPE.front();
        // depth is the stair's run along a. The height is interpolated linearly as
        // endY·step/depth, with integer division: for endY -20 and depth 40, step 4 gives y -2.
        int depth = front - entrance.endA();
        for (int step = 4; step <= depth; step += 4) {
            int a = front - step;
            int y = entrance.endY() * step / depth;
            for (int z : new int[] {-3, 3}) {
                b.set(a, y + 1, z, Blocks.LANTERN);
            }
        }
        // A 3x5 grid of floor lights sits before the foot of the stair: a at endA-7, -4, -1 and z
        // at -7, -4, -1, 2, 5. They are placed without the checks that insetLight makes.
        for (int a = entrance.endA() - 7; a <= entrance.endA() - 1; a += 3) {
            for (int z = -7; z <= 7; z += 3) {
                b.set(a, entrance.endY() - 1, z, Blocks.SHROOMLIGHT);
                b.set(a, entrance.endY(), z, Blocks.STAINED_GLASS.gray());
            }
        }
    }

    private static void floorLightsAndSupplies(AncientSites.Builder b) {
        // Every outdoor chest found in this pass draws from this one table.
        ResourceKey<LootTable> supplies = ResourceKey.create(Registries.LOOT_TABLE,
                Moria.id("chests/village_supplies"));
        VillageLayout.House[] houses = new VillageLayout.House[RESIDENTS];
        for (int i = 0; i < RESIDENTS; i++) {
            houses[i] = VillageLayout.house(b.s, i);
        }
        for (int a = Math.max(-48, b.minA); a <= Math.min(54, b.maxA); a++) {
            for (int z = Math.max(-42, b.minB); z <= Math.min(42, b.maxB); z++) {
                net.minecraft.core.BlockPos p = position(b.s, a, 0, z);
                BlockState floor = b.chunk.getBlockState(p);
                // A staggered grid of floor lights: rows every seven blocks from z = -42, with odd
                // rows shifted three along a. Row 0, z = -42, lights a = -48, -41, and so on; row
                // 1, z = -35, lights a = -45, -38, and so on.
                int row = Math.floorDiv(z + 42, 7);
                int offset = (row % 2 == 0) ? 0 : 3;
                if (Math.floorMod(z + 42, 7) == 0 && Math.floorMod(a + 48 - offset, 7) == 0
                        && floor.isFaceSturdy(b.chunk, p, net.minecraft.core.Direction.UP)
                        && !floor.is(Blocks.FARMLAND) && !floor.is(Blocks.MOSS_BLOCK)
                        && !floor.is(Blocks.SHROOMLIGHT)
                        && !b.chunk.getBlockState(p.above()).isCollisionShapeFullBlock(b.chunk, p.above())) {
                    b.set(a, -1, z, Blocks.SHROOMLIGHT);
                    b.set(a, 0, z, Blocks.STAINED_GLASS.gray());
                }
                // Chests are looked up one block above the floor, where every chest in this class
                // stands.
                if (b.chunk.getBlockEntity(p.above()) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest) {
                    boolean indoors = false;
                    for (VillageLayout.House h : houses) {
                        if (Math.abs(a - h.a()) <= h.halfWidth() && Math.abs(z - h.b()) <= h.halfDepth()) {
                            indoors = true;
                        }
                    }
                    // Chests inside a house footprint keep what they were given. Each outside
                    // chest gets a seed hashed from the site salt and its position, so its
                    // contents are fixed for that site and spot.
                    if (!indoors) {
                        chest.setLootTable(supplies);
                        chest.setLootTableSeed(Terrain.hash(b.s.salt() + 91625884765273L, a, z));
                    }
                }
            }
        }
    }

    /** Basilisks do not spawn inside village sites. */
    static boolean allowsBasaliskSpawn(ServerLevelAccessor region, net.minecraft.core.BlockPos pos) {
        // The check applies only when ruins are enabled and the level uses MoriaGenerator; in
        // every other case the spawn is allowed.
        if (!MoriaConfig.ruins || !(region.getLevel().getChunkSource().getGenerator() instanceof MoriaGenerator generator)) {
            return true;
        }
        // The village site is found from the spawn's x and z and passed straight to contains
        // together with the same coordinates.
        WorldLayout.Site site = generator.terrain(region.getLevel().getSeed())
                .villages().at(pos.getX(), pos.getZ());
        return !VillageLayout.contains(site, pos.getX(), pos.getZ());
    }

    /**
     * Registers points of interest for the workstations and beds of a newly generated village
     * chunk.
     */
    public static void onChunk(ChunkEvent.Load event) {
        // Only chunks that were newly generated in a server level of the DEPTHS dimension are
        // handled, and only while ruins are enabled.
        if (!event.isNewChunk() || !MoriaConfig.ruins || !(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(Moria.DEPTHS)) {
            return;
        }
        if (!(level.getChunkSource().getGenerator() instanceof MoriaGenerator generator)) {
            return;
        }
        ChunkAccess chunk = event.getChunk();
        // The chunk's centre block picks the village site; a chunk whose centre has no site is
        // skipped.
        WorldLayout.Site site = generator.terrain(level.getSeed()).villages()
                .at(chunk.getPos().getMinBlockX() + 8, chunk.getPos().getMinBlockZ() + 8);
        if (site == null) {
            return;
        }
        // Registration is deferred to the server's task queue.
        level.getServer().execute(() -> {
        for (int x = chunk.getPos().getMinBlockX(); x < chunk.getPos().getMinBlockX() + 16; x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z < chunk.getPos().getMinBlockZ() + 16; z++) {
                // Only the layer one above the site floor is scanned, which is where house()
                // places every bed and workstation.
                net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, site.y() + 1, z);
                // Any block state that PoiTypes maps to a type is registered, including beds and
                // stations.
                PoiTypes.forState(chunk.getBlockState(p)).ifPresent(type ->
                        level.getPoiManager().add(p, type));
            }
        }
        });
    }

    /** Spawns each resident and the two iron golems in the chunk that holds their position. */
    public static void populate(ChunkAccess chunk, WorldLayout.Site site, ServerLevelAccessor region) {
        ServerLevel level = region.getLevel();
        for (int i = 0; i < RESIDENTS; i++) {
            VillageLayout.House h = VillageLayout.house(site, i);
            // Each villager stands at its house centre, one above the floor.
            net.minecraft.core.BlockPos p = position(site, h.a(), 1, h.b());
            // Each resident is spawned only while populating the chunk that contains its position,
            // so it is created once across all the chunks of the site.
            if (ChunkPos.containing(p).equals(chunk.getPos())) {
                Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.STRUCTURE);
                v.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
                v.finalizeSpawn(region, region.getCurrentDifficultyAt(p),
                        EntitySpawnReason.STRUCTURE, null);
                v.setPersistenceRequired();
                // Every villager is kept persistent and carries twelve bread.
                v.getInventory().addItem(new ItemStack(Items.BREAD, 12));
                chunk.addEntity(v);
            }
        }
        // Two golems stand on the site axis at a = -38 and a = 22, using the same one-chunk rule
        // as the villagers.
        for (int a : new int[] {-38, 22}) {
            net.minecraft.core.BlockPos p = position(site, a, 1, 0);
            if (ChunkPos.containing(p).equals(chunk.getPos())) {
                net.minecraft.world.entity.animal.golem.IronGolem g = EntityTypes.IRON_GOLEM.create(
                        level, EntitySpawnReason.STRUCTURE);
                g.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
                g.setPersistenceRequired();
                chunk.addEntity(g);
            }
        }
    }
}
