// Stand-in for Minecraft's Blocks: the vanilla blocks the mod uses, registered as minecraft:<name> in BuiltInRegistries.BLOCK, with the vanilla block tags it asks about.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().replaceable().noLootTable()));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().air().noCollission().replaceable().noLootTable()));
    public static final Block STONE = register("stone", new Block(p(1.5F, 6)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(p(2, 6)));
    public static final Block DIRT = register("dirt", new Block(p(0.5F)));
    /**
     * This is a plain Block, so it has no grass spreading and no SNOWY property as vanilla's
     * GrassBlock does.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(p(0.6F)));
    public static final Block GRAVEL = register("gravel", new Block(p(0.6F)));
    public static final Block CLAY = register("clay", new Block(p(0.6F)));
    public static final Block BEDROCK = register("bedrock", new Block(p(-1, 3600000).noLootTable()));
    public static final Block OBSIDIAN = register("obsidian", new Block(p(50, 1200)));
    public static final Block NETHERRACK = register("netherrack", new Block(p(0.4F)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(p(0.5F)));
    /**
     * Nothing may spawn on it here; vanilla lets fire-immune mobs spawn on magma, and its
     * MagmaBlock hurts entities standing on it, which this plain Block does not.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(p(0.5F).lightLevel(s -> 3).isValidSpawn(Blocks::never)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, liquid().lightLevel(s -> 15)));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().noCollission().replaceable().instabreak().lightLevel(s -> 15)));
    public static final Block NETHER_PORTAL = register("nether_portal",
            new NetherPortalBlock(Properties.of().noCollission().strength(-1).noLootTable().lightLevel(s -> 11)));

    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(p(3, 6)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(p(3.5F, 6)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(p(3.5F, 6)));
    public static final Block POLISHED_DEEPSLATE_SLAB = register("polished_deepslate_slab", new SlabBlock(p(3.5F, 6)));
    public static final Block POLISHED_DEEPSLATE_STAIRS = register("polished_deepslate_stairs", new StairBlock(POLISHED_DEEPSLATE.defaultBlockState(), p(3.5F, 6)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(p(3.5F, 6)));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", new Block(p(3.5F, 6)));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", new Block(p(3.5F, 6)));
    public static final Block DEEPSLATE_BRICK_SLAB = register("deepslate_brick_slab", new SlabBlock(p(3.5F, 6)));
    public static final Block DEEPSLATE_BRICK_STAIRS = register("deepslate_brick_stairs", new StairBlock(DEEPSLATE_BRICKS.defaultBlockState(), p(3.5F, 6)));
    public static final Block DEEPSLATE_BRICK_WALL = register("deepslate_brick_wall", new WallBlock(p(3.5F, 6)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(p(3.5F, 6)));
    public static final Block DEEPSLATE_TILE_SLAB = register("deepslate_tile_slab", new SlabBlock(p(3.5F, 6)));
    public static final Block DEEPSLATE_TILE_STAIRS = register("deepslate_tile_stairs", new StairBlock(DEEPSLATE_TILES.defaultBlockState(), p(3.5F, 6)));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(p(4.5F, 3)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(p(4.5F, 3)));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Block(p(4.5F, 3)));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(p(4.5F, 3)));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(p(4.5F, 3)));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block(p(4.5F, 3)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(p(4.5F, 3)));

    public static final Block TUFF = register("tuff", new Block(p(1.5F, 6)));
    public static final Block POLISHED_TUFF = register("polished_tuff", new Block(p(1.5F, 6)));
    public static final Block CHISELED_TUFF = register("chiseled_tuff", new Block(p(1.5F, 6)));
    public static final Block TUFF_BRICKS = register("tuff_bricks", new Block(p(1.5F, 6)));
    public static final Block CHISELED_TUFF_BRICKS = register("chiseled_tuff_bricks", new Block(p(1.5F, 6)));
    public static final Block TUFF_BRICK_SLAB = register("tuff_brick_slab", new SlabBlock(p(1.5F, 6)));
    public static final Block TUFF_BRICK_STAIRS = register("tuff_brick_stairs", new StairBlock(TUFF_BRICKS.defaultBlockState(), p(1.5F, 6)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(p(1.5F, 6)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(p(2, 6)));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(STONE_BRICKS.defaultBlockState(), p(1.5F, 6)));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(p(2, 6)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(p(1.5F, 6)));
    public static final Block POLISHED_ANDESITE_SLAB = register("polished_andesite_slab", new SlabBlock(p(1.5F, 6)));
    public static final Block POLISHED_BASALT = register("polished_basalt", new RotatedPillarBlock(p(1.25F, 4.2F)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(p(1.25F, 4.2F)));
    public static final Block BLACKSTONE = register("blackstone", new Block(p(1.5F, 6)));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(p(2, 6)));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", new Block(p(1.5F, 6)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(p(1.5F, 6)));
    public static final Block POLISHED_BLACKSTONE_SLAB = register("polished_blackstone_slab", new SlabBlock(p(2, 6)));
    public static final Block CALCITE = register("calcite", new Block(p(0.75F)));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(p(1.5F, 1)));
    /**
     * This is a plain Block, without vanilla's tip direction, thickness and waterlogged
     * properties.
     */
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(p(1.5F, 3).noOcclusion()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(p(1.5F)));
    public static final Block BONE_BLOCK = register("bone_block", new RotatedPillarBlock(p(2)));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(p(5, 6)));
    public static final Block RAW_COPPER_BLOCK = register("raw_copper_block", new Block(p(5, 6)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(p(3, 6)));
    public static final Block COAL_BLOCK = register("coal_block", new Block(p(5, 6)));
    public static final Block GLASS = register("glass", new Block(p(0.3F).noOcclusion().isValidSpawn(Blocks::never)));
    public static final ColoredBlocks<Block> STAINED_GLASS = new ColoredBlocks<>("stained_glass", n -> register(n, new Block(p(0.3F).noOcclusion().isValidSpawn(Blocks::never))));
    public static final ColoredBlocks<Block> WOOL = new ColoredBlocks<>("wool", n -> register(n, new Block(p(0.8F))));
    public static final ColoredBlocks<CarpetBlock> CARPET = new ColoredBlocks<>("carpet", n -> register(n, new CarpetBlock(p(0.1F))));
    public static final ColoredBlocks<Block> DYED_TERRACOTTA = new ColoredBlocks<>("terracotta", n -> register(n, new Block(p(1.25F, 4.2F))));
    public static final ColoredBlocks<BedBlock> BED = new ColoredBlocks<>("bed", n -> register(n, new BedBlock(p(0.2F).noOcclusion())));

    public static final Block MOSS_BLOCK = register("moss_block", new Block(p(0.1F)));
    public static final Block MOSS_CARPET = register("moss_carpet", new CarpetBlock(p(0.1F)));
    public static final Block AZALEA = register("azalea", new Block(Properties.of().instabreak().noOcclusion()));
    /**
     * This is a plain Block with no leaf properties, and nothing may spawn on it; vanilla leaves
     * let ocelots and parrots spawn.
     */
    public static final Block AZALEA_LEAVES = register("azalea_leaves", new Block(p(0.2F).noOcclusion().isValidSpawn(Blocks::never)));
    /**
     * This is a plain Block, without the spreading of vanilla's mushroom block class.
     */
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new Block(plant().lightLevel(s -> 1)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new Block(plant()));
    /**
     * This is a plain Block, so it does not slow entities as vanilla cobweb does.
     */
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollission().strength(4)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(p(0.3F).lightLevel(s -> 15)));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(p(1).lightLevel(s -> 15)));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", new RotatedPillarBlock(p(0.3F).lightLevel(s -> 15)));
    public static final Block HAY_BLOCK = register("hay_block", new RotatedPillarBlock(p(0.5F)));
    public static final Block MELON = register("melon", new Block(p(1)));
    public static final Block WHEAT = register("wheat", new CropBlock(plant()));
    public static final Block CARROTS = register("carrots", new CropBlock(plant()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(p(0.6F)));

    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(p(2, 3)));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(p(2)));
    public static final Block STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", new RotatedPillarBlock(p(2)));
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab", new SlabBlock(p(2, 3)));
    public static final Block DARK_OAK_STAIRS = register("dark_oak_stairs", new StairBlock(DARK_OAK_PLANKS.defaultBlockState(), p(2, 3)));
    public static final Block DARK_OAK_FENCE = register("dark_oak_fence", new FenceBlock(p(2, 3)));
    public static final Block DARK_OAK_DOOR = register("dark_oak_door", new DoorBlock(p(3).noOcclusion()));
    public static final Block DARK_OAK_TRAPDOOR = register("dark_oak_trapdoor", new TrapDoorBlock(p(3).noOcclusion()));
    public static final Block DARK_OAK_SHELF = register("dark_oak_shelf", new ShelfBlock(p(2, 3).noOcclusion()));

    public static final Block BOOKSHELF = register("bookshelf", new Block(p(1.5F)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(p(2.5F)));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(p(2.5F)));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(p(2.5F)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(p(3.5F).lightLevel(Blocks::litLight)));
    public static final Block BLAST_FURNACE = register("blast_furnace", new BlastFurnaceBlock(p(3.5F).lightLevel(Blocks::litLight)));
    /**
     * There is no FACING property here, unlike vanilla's stonecutter.
     */
    public static final Block STONECUTTER = register("stonecutter", new Block(p(3.5F).noOcclusion()));
    public static final Block GRINDSTONE = register("grindstone", new GrindstoneBlock(p(2, 6).noOcclusion()));
    /**
     * There is no LEVEL property here, unlike vanilla's composter.
     */
    public static final Block COMPOSTER = register("composter", new Block(p(0.6F).noOcclusion()));
    public static final Block LECTERN = register("lectern", new LecternBlock(p(2.5F).noOcclusion()));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(p(5, 1200).noOcclusion()));
    /**
     * This is a plain Block, with no block entity or bottle properties as vanilla has.
     */
    public static final Block BREWING_STAND = register("brewing_stand", new Block(p(0.5F).noOcclusion().lightLevel(s -> 1)));
    public static final Block ANVIL = register("anvil", new AnvilBlock(p(5, 1200).noOcclusion()));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new AnvilBlock(p(5, 1200).noOcclusion()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new LayeredCauldronBlock(p(2).noOcclusion()));
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock(Properties.of().instabreak().noOcclusion()));
    public static final Block POTTED_FERN = register("potted_fern", new FlowerPotBlock(Properties.of().instabreak().noOcclusion()));
    public static final Block POTTED_BROWN_MUSHROOM = register("potted_brown_mushroom", new FlowerPotBlock(Properties.of().instabreak().noOcclusion()));
    public static final Block POTTED_RED_MUSHROOM = register("potted_red_mushroom", new FlowerPotBlock(Properties.of().instabreak().noOcclusion()));

    public static final Block CHEST = register("chest", new ChestBlock(p(2.5F).noOcclusion()));
    public static final Block BARREL = register("barrel", new BarrelBlock(p(2.5F)));
    public static final Block SPAWNER = register("spawner", new SpawnerBlock(p(5).noOcclusion()));
    public static final Block BELL = register("bell", new BellBlock(p(5).noOcclusion()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(p(2).noOcclusion().lightLevel(s -> litLight(s) > 0 ? 15 : 0)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(p(2).noOcclusion().lightLevel(s -> litLight(s) > 0 ? 10 : 0)));
    public static final Block CANDLE = register("candle", new CandleBlock(p(0.1F).noOcclusion()
            .lightLevel(s -> s.getValue(CandleBlock.LIT) ? 3 * s.getValue(CandleBlock.CANDLES) : 0)));
    public static final Block LANTERN = register("lantern", new LanternBlock(p(3.5F).noOcclusion().lightLevel(s -> 15)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(p(3.5F).noOcclusion().lightLevel(s -> 10)));
    public static final WeatheringCopperBlocks<LanternBlock> COPPER_LANTERN = new WeatheringCopperBlocks<>("copper_lantern",
            n -> register(n, new LanternBlock(p(3.5F).noOcclusion().lightLevel(s -> 15))));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(p(5, 6).noOcclusion()));
    public static final WeatheringCopperBlocks<IronBarsBlock> COPPER_BARS = new WeatheringCopperBlocks<>("copper_bars",
            n -> register(n, new IronBarsBlock(p(5, 6).noOcclusion())));
    public static final Block IRON_CHAIN = register("iron_chain", new ChainBlock(p(5, 6).noOcclusion()));
    public static final WeatheringCopperBlocks<ChainBlock> COPPER_CHAIN = new WeatheringCopperBlocks<>("copper_chain",
            n -> register(n, new ChainBlock(p(5, 6).noOcclusion())));
    public static final Block RAIL = register("rail", new RailBlock(Properties.of().noCollission().strength(0.7F)));

    static {
        // Each tag holds only the blocks listed here, added in code when the class loads; vanilla
        // fills these tags from data and includes more, such as granite and mud.
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, DEEPSLATE, TUFF);
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, MOSS_BLOCK);
        tag(BlockTags.MOSS_REPLACEABLE, STONE, DEEPSLATE, TUFF, DIRT, GRASS_BLOCK, MOSS_BLOCK);
    }

    private static <B extends Block> B register(String name, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name), block);
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block b : blocks) BuiltInRegistries.BLOCK.addToTag(tag, b);
    }

    /**
     * These helpers set strength only; vanilla stone-like blocks also need the right tool to drop,
     * and every vanilla block carries a map colour and sound, none of which are set here.
     */
    private static Properties p(float strength) { return Properties.of().strength(strength); }
    private static Properties p(float strength, float resistance) { return Properties.of().strength(strength, resistance); }
    private static Properties plant() { return Properties.of().noCollission().instabreak(); }
    private static Properties liquid() { return Properties.of().noCollission().replaceable().liquid().strength(100).noLootTable(); }
    private static boolean never(BlockState state, BlockGetter level, BlockPos pos, EntityType<?> type) { return false; }
    private static int litLight(BlockState s) { return s.getValue(BlockStateProperties.LIT) ? 13 : 0; }

    private Blocks() {}
}
