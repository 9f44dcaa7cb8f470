/*
 * Registers the mod's four blocks, five creature types, a chunk generator codec and a biome source
 * codec through deferred registers, which the constructor attaches to the mod bus group. The
 * constructor first reloads the settings and then adds listeners: attributes and spawn placement
 * for the creatures, commands, chunk loads handed to the portal network and the villages, server
 * ticks and server stop for the portals, and block breaks and right-clicks checked by ThroneVault.
 * The RegistryObject fields are read with get() only inside listeners. The other parts add their
 * own listeners through their register methods, and the client parts do so only on the client
 * dist.
 */
package fr.zalvivik;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod: its blocks, creatures and depths generator, and the listeners that join its parts. */
@Mod(Moria.MOD_ID)
public final class Moria {
    public static final String MOD_ID = "moria";
    public static final Logger LOG = LoggerFactory.getLogger("Moria");
    /**
     * Key of the depths dimension, moria:depths, built through id() from MOD_ID.
     */
    public static final ResourceKey<Level> DEPTHS = ResourceKey.create(Registries.DIMENSION, id("depths"));

    /**
     * A deferred register only collects suppliers here; nothing is constructed until the
     * constructor attaches it to the bus and the registry event fires.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);
    /**
     * Generators and biome sources are registered as codecs, so a dimension can name them by the
     * id moria:depths and have them decoded.
     */
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, MOD_ID);
    private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, MOD_ID);

    /**
     * A hardness of -1 makes the gate unbreakable by hand, and the huge resistance keeps
     * explosions from removing it. No collision lets a player walk into it so that entityInside
     * fires. PushReaction.BLOCK keeps pistons from moving it.
     */
    public static final RegistryObject<Block> GATE = BLOCKS.register("gate", () -> new GateBlock(
            properties("gate").noCollission().strength(-1.0F, 3600000.0F).lightLevel(state -> 11)
                    .noLootTable().pushReaction(PushReaction.BLOCK)));
    /**
     * Breakable but hard: 50 hardness and 1200 blast resistance, with drops left to the normal
     * loot rules.
     */
    public static final RegistryObject<Block> FRAME = BLOCKS.register("frame", () -> new Block(
            properties("frame").strength(50.0F, 1200.0F)));
    /**
     * Unbreakable and unmovable like the gate, but it has collision, so it is not walked through.
     */
    public static final RegistryObject<RoyalGateBlock> ROYAL_GATE = BLOCKS.register("royal_gate", () -> new RoyalGateBlock(
            properties("royal_gate").strength(-1.0F, 3600000.0F).noLootTable().pushReaction(PushReaction.BLOCK)));
    public static final RegistryObject<Block> ROYAL_SEAL = BLOCKS.register("royal_seal", () -> new Block(
            properties("royal_seal").strength(-1.0F, 3600000.0F).noLootTable().pushReaction(PushReaction.BLOCK)));

    /**
     * The basalisk has a 3 by 3 block hitbox. The key given to build must carry the same name as
     * the registration.
     */
    public static final RegistryObject<EntityType<Basalisk>> BASALISK = ENTITIES.register("basalisk",
            () -> EntityType.Builder.of(Basalisk::new, MobCategory.MONSTER).sized(3.0F, 3.0F)
                    .build(entityKey("basalisk")));
    public static final RegistryObject<EntityType<FallenKing>> FALLEN_KING = ENTITIES.register("fallen_king",
            () -> EntityType.Builder.of(FallenKing::new, MobCategory.MONSTER).sized(1.8F, 4.2F)
                    .build(entityKey("fallen_king")));
    /**
     * All three dwarf types share the ZombieDwarf class and differ only by Kind. These lines must
     * stay below ENTITIES, because dwarfType uses that register during static initialization.
     */
    public static final RegistryObject<EntityType<ZombieDwarf>> DWARF_MINER = dwarfType(ZombieDwarf.Kind.MINER);
    public static final RegistryObject<EntityType<ZombieDwarf>> DWARF_GUARD = dwarfType(ZombieDwarf.Kind.GUARD);
    public static final RegistryObject<EntityType<ZombieDwarf>> DWARF_ELDER = dwarfType(ZombieDwarf.Kind.ELDER);

    static {
        // Registered in the static initializer, so the entries exist before the constructor
        // attaches these registers to the bus.
        GENERATORS.register("depths", () -> MoriaGenerator.CODEC);
        BIOME_SOURCES.register("depths", () -> MoriaBiomeSource.CODEC);
    }

    public Moria(FMLJavaModLoadingContext context) {
        // Reads the settings file again, on top of the load done by MoriaConfig's own static
        // initializer, before anything is registered.
        MoriaConfig.load();
        var bus = context.getModBusGroup();
        BLOCKS.register(bus);
        ENTITIES.register(bus);
        GENERATORS.register(bus);
        BIOME_SOURCES.register(bus);
        // Every registered creature needs its attributes here. The loop covers all Kind values, so
        // a new kind also needs a dwarfType field and a case in dwarf().
        EntityAttributeCreationEvent.BUS.addListener(e -> {
            e.put(BASALISK.get(), Basalisk.attributes().build());
            e.put(FALLEN_KING.get(), FallenKing.attributes().build());
            for (ZombieDwarf.Kind kind : ZombieDwarf.Kind.values()) e.put(dwarf(kind), ZombieDwarf.attributes(kind).build());
        });
        // REPLACE swaps out any earlier placement rule for the basalisk. A spawn then needs both
        // the normal monster rules and MoriaVillages' consent at that position.
        SpawnPlacementRegisterEvent.BUS.addListener(e -> e.register(BASALISK.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, reason, pos, random) ->
                        Monster.checkMonsterSpawnRules(type, level, reason, pos, random)
                                && MoriaVillages.allowsBasaliskSpawn(level, pos),
                SpawnPlacementRegisterEvent.Operation.REPLACE));

        RegisterCommandsEvent.BUS.addListener(MoriaCommands::register);
        ChunkEvent.Load.BUS.addListener(PortalNetwork::onChunk);
        ChunkEvent.Load.BUS.addListener(MoriaVillages::onChunk);
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> PortalNetwork.tick(e.server()));
        ServerStoppedEvent.BUS.addListener(e -> PortalNetwork.stop(e.getServer()));
        // For server players the listener answers ThroneVault.blocked at the target position; any
        // other breaker gets false.
        BlockEvent.BreakEvent.BUS.addListener(e -> e.getPlayer() instanceof ServerPlayer player
                && ThroneVault.blocked(player, e.getPos()));
        PlayerInteractEvent.RightClickBlock.BUS.addListener(e -> e.getEntity() instanceof ServerPlayer player
                && ThroneVault.blocked(player, e.getPos()));
        ThroneVault.register();
        KingIntro.register();
        KingMusic.register();
        NeoEnvironment.register();
        MoriaBossBar.register();

        // The client-side registrations run only on the client dist, so a dedicated server never
        // loads those classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            BasaliskClient.register();
            ZombieDwarfClient.register();
            KingMusicClient.register();
            NeoEnvironmentClient.register();
        }
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * The switch has no default, so adding a Kind fails to compile until it gets a case here.
     */
    public static EntityType<ZombieDwarf> dwarf(ZombieDwarf.Kind kind) {
        return switch (kind) {
            case MINER -> DWARF_MINER.get();
            case GUARD -> DWARF_GUARD.get();
            case ELDER -> DWARF_ELDER.get();
        };
    }

    /**
     * Registers one dwarf type under the kind's own id, with a 0.8 by 1.6 block hitbox.
     */
    private static RegistryObject<EntityType<ZombieDwarf>> dwarfType(ZombieDwarf.Kind kind) {
        return ENTITIES.register(kind.id(), () -> EntityType.Builder.of(ZombieDwarf::new, MobCategory.MONSTER)
                .sized(0.8F, 1.6F).build(entityKey(kind.id())));
    }

    /**
     * Each block's properties carry its registry key, which has to match the name passed to
     * BLOCKS.register.
     */
    private static BlockBehaviour.Properties properties(String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id(name)));
    }

    /**
     * Entity types get their key the same way; it must match the name used in ENTITIES.register.
     */
    private static ResourceKey<EntityType<?>> entityKey(String name) {
        return ResourceKey.create(Registries.ENTITY_TYPE, id(name));
    }
}
