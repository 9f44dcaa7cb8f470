// Stand-in for Minecraft's PoiTypes: the point-of-interest types of beds, villager workstations, the bell and nether portals.
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class PoiTypes {
    public static final ResourceKey<PoiType> ARMORER = key("armorer");
    public static final ResourceKey<PoiType> CARTOGRAPHER = key("cartographer");
    public static final ResourceKey<PoiType> CLERIC = key("cleric");
    public static final ResourceKey<PoiType> FARMER = key("farmer");
    public static final ResourceKey<PoiType> FISHERMAN = key("fisherman");
    public static final ResourceKey<PoiType> LEATHERWORKER = key("leatherworker");
    public static final ResourceKey<PoiType> LIBRARIAN = key("librarian");
    public static final ResourceKey<PoiType> MASON = key("mason");
    public static final ResourceKey<PoiType> TOOLSMITH = key("toolsmith");
    public static final ResourceKey<PoiType> WEAPONSMITH = key("weaponsmith");
    public static final ResourceKey<PoiType> HOME = key("home");
    public static final ResourceKey<PoiType> MEETING = key("meeting");
    public static final ResourceKey<PoiType> NETHER_PORTAL = key("nether_portal");
    private static final Map<Block, Holder<PoiType>> BY_BLOCK = new LinkedHashMap<>();
    private static final Holder<PoiType> HOME_TYPE = holder(HOME, new PoiType(1, 1));

    static {
        BY_BLOCK.put(Blocks.BLAST_FURNACE, holder(ARMORER, new PoiType(1, 1)));
        BY_BLOCK.put(Blocks.CARTOGRAPHY_TABLE, holder(CARTOGRAPHER, new PoiType(1, 1)));
        BY_BLOCK.put(Blocks.BREWING_STAND, holder(CLERIC, new PoiType(1, 1)));
        BY_BLOCK.put(Blocks.COMPOSTER, holder(FARMER, new PoiType(1, 1)));
        BY_BLOCK.put(Blocks.BARREL, holder(FISHERMAN, new PoiType(1, 1)));
        BY_BLOCK.put(Blocks.WATER_CAULDRON, holder(LEATHERWORKER, new PoiType(1, 1)));
        BY_BLOCK.put(Blocks.LECTERN, holder(LIBRARIAN, new PoiType(1, 1)));
        BY_BLOCK.put(Blocks.STONECUTTER, holder(MASON, new PoiType(1, 1)));
        BY_BLOCK.put(Blocks.SMITHING_TABLE, holder(TOOLSMITH, new PoiType(1, 1)));
        BY_BLOCK.put(Blocks.GRINDSTONE, holder(WEAPONSMITH, new PoiType(1, 1)));
        BY_BLOCK.put(Blocks.BELL, holder(MEETING, new PoiType(32, 6)));
        BY_BLOCK.put(Blocks.NETHER_PORTAL, holder(NETHER_PORTAL, new PoiType(0, 1)));
    }

    /** The point of interest a block state makes: the head of any bed, a workstation, the bell, a portal block. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        if (state.getBlock() instanceof BedBlock) return state.getValue(BedBlock.PART) == BedPart.HEAD ? Optional.of(HOME_TYPE) : Optional.empty();
        // Beehives, bee nests, lodestones and lightning rods give empty here, though Minecraft
        // registers them as points of interest too.
        return Optional.ofNullable(BY_BLOCK.get(state.getBlock()));
    }

    private static ResourceKey<PoiType> key(String name) {
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(name));
    }

    private static Holder<PoiType> holder(ResourceKey<PoiType> key, PoiType type) {
        return Registry.registerForHolder(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key.identifier(), type);
    }

    private PoiTypes() {}
}
