// Stand-in for Minecraft's dedicated server launcher: loads the mods, builds the levels from a seed, ticks and runs console commands.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.SimpleChannel;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Main {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    /** The spawn placements the mods registered, for natural spawning. */
    public static final Map<net.minecraft.world.entity.EntityType<?>, SpawnPlacementRegisterEvent.Placement<?>> PLACEMENTS = new HashMap<>();
    private static boolean loaded;

    /** Starts a dedicated server: {@code --seed N} (default 0), {@code --client} to run the client side too. */
    public static void main(String[] args) throws IOException {
        // The seed comes only from --seed, with 0 as the default; Minecraft's dedicated server
        // takes it from the level-seed property and picks a random one when that is blank.
        long seed = 0;
        boolean client = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--seed") && i + 1 < args.length) seed = Long.parseLong(args[++i]);
            else if (args[i].equals("--client")) client = true;
        }
        loadMods(client);
        MinecraftServer server = createServer(seed);
        System.out.println("Server started with seed " + seed + "; levels " + server.levelKeys());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Each console line runs one command and then exactly 20 ticks, so the world advances only
        // after input; Minecraft's server ticks continuously on its own thread at about 20 per
        // second.
        for (String line; (line = console.readLine()) != null; ) {
            if (line.isBlank()) continue;
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.strip());
            tick(server, 20);
        }
        server.stopServer();
        System.out.println("Server stopped");
    }

    /** Constructs every mod once, as the host does, and fires its registration; with client, the client side too. */
    public static synchronized void loadMods(boolean client) {
        if (loaded) return;
        loaded = true;
        if (client) FMLEnvironment.dist = Dist.CLIENT;
        Blocks.AIR.defaultBlockState();
        BusGroup group = new BusGroup();
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(group);
        try {
            for (String name : modClasses()) Class.forName(name).getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Cannot construct a mod", e);
        }
        for (Registry<?> registry : BuiltInRegistries.ALL) RegisterEvent.getBus(group).post(new RegisterEvent(registry));
        Map<net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity>,
                net.minecraft.world.entity.ai.attributes.AttributeSupplier> attributes = new HashMap<>();
        EntityAttributeCreationEvent.BUS.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        SpawnPlacementRegisterEvent.BUS.post(new SpawnPlacementRegisterEvent(PLACEMENTS));
        Map<String, String> english = new HashMap<>();
        for (Path file : resources("assets", "lang/en_us.json")) english.putAll(strings(file));
        MutableComponent.language = english::get;
        if (client) {
            new Minecraft();
            EntityRenderersEvent.RegisterRenderers.BUS.post(new EntityRenderersEvent.RegisterRenderers(new HashMap<>()));
            RegisterDimensionSpecialEffectsEvent.BUS.post(new RegisterDimensionSpecialEffectsEvent(new HashMap<>()));
        }
    }

    /** A server with the overworld, the nether and the mods' dimensions, its spawn chunks generated and its commands registered. */
    public static MinecraftServer createServer(long seed) {
        loadMods(false);
        MinecraftServer server = new MinecraftServer(seed);
        Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
        for (Map.Entry<Identifier, Path> biome : data("worldgen/biome").entrySet())
            Registry.register(biomes, biome.getKey(), new Biome());
        // The only biome source used is fixed: plains for the overworld and nether_wastes for the
        // nether; Minecraft's overworld and nether use multi-noise sources with many biomes.
        Holder<Biome> plains = Registry.registerForHolder(biomes, Identifier.withDefaultNamespace("plains"), new Biome());
        Holder<Biome> wastes = Registry.registerForHolder(biomes, Identifier.withDefaultNamespace("nether_wastes"), new Biome());
        server.createLevel(Level.OVERWORLD, new DimensionType(1, true, false, -64, 384, 384),
                new NoiseBasedChunkGenerator(new FixedBiomeSource(plains), NoiseBasedChunkGenerator.Kind.OVERWORLD));
        server.createLevel(Level.NETHER, new DimensionType(8, false, true, 0, 256, 128),
                new NoiseBasedChunkGenerator(new FixedBiomeSource(wastes), NoiseBasedChunkGenerator.Kind.NETHER));
        Map<Identifier, Path> types = data("dimension_type");
        for (Map.Entry<Identifier, Path> dimension : data("dimension").entrySet()) {
            JsonObject json = json(dimension.getValue()).getAsJsonObject();
            JsonObject type = json(types.get(Identifier.parse(json.get("type").getAsString()))).getAsJsonObject();
            server.createLevel(ResourceKey.create(Registries.DIMENSION, dimension.getKey()), new DimensionType(
                    type.get("coordinate_scale").getAsDouble(), type.get("has_skylight").getAsBoolean(),
                    type.get("has_ceiling").getAsBoolean(), type.get("min_y").getAsInt(), type.get("height").getAsInt(),
                    type.get("logical_height").getAsInt()), generator(json.getAsJsonObject("generator")));
        }
        // Only each advancement's id and criterion names are kept; Minecraft parses the whole
        // advancement, including its parent, display and rewards.
        for (Map.Entry<Identifier, Path> advancement : data("advancement").entrySet()) {
            JsonObject criteria = json(advancement.getValue()).getAsJsonObject().getAsJsonObject("criteria");
            server.getAdvancements().add(advancement.getKey(), criteria == null ? Set.of() : criteria.keySet());
        }
        ServerLevel overworld = server.overworld();
        // A fixed 3x3 square of chunks around the origin is generated; Minecraft prepares chunks
        // around the world spawn point instead.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) overworld.getChunk(x, z);
        server.getCommands();
        return server;
    }

    /** Joins the in-process client as this player: its level, its local player, the packets and channel messages sent to it. */
    public static LocalPlayer joinClient(ServerPlayer player) {
        Minecraft client = Minecraft.getInstance();
        // The client level is built from the server's level object in the same process;
        // Minecraft's client runs over a network connection and builds its level from packets.
        ClientLevel level = new ClientLevel(player.level());
        client.level = level;
        client.player = new LocalPlayer(level, player.getGameProfile());
        client.player.setPos(player.position());
        level.follow(client.player);
        SimpleChannel.attachClient(player.getUUID(), Runnable::run);
        // Only block event packets reach the client level; every other packet is dropped here,
        // while Minecraft's client handles every clientbound packet.
        player.connection.receiver = packet -> {
            if (packet instanceof ClientboundBlockEventPacket event) level.blockEvent(event.pos(), event.block(), event.b0(), event.b1());
        };
        return client.player;
    }

    /** Runs ticks of the server and, when the client side runs, of the client. */
    public static void tick(MinecraftServer server, int ticks) {
        // Each server tick is followed by one client tick on the same thread; in Minecraft the
        // client and the server tick independently.
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                client.tick();
                TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ChunkGenerator generator(JsonObject json) {
        Identifier type = Identifier.parse(json.get("type").getAsString());
        MapCodec<? extends ChunkGenerator> codec = (MapCodec<? extends ChunkGenerator>) BuiltInRegistries.CHUNK_GENERATOR.getValue(type);
        if (codec == null) throw new IllegalStateException("Unknown chunk generator " + type);
        Map<String, JsonElement> fields = new LinkedHashMap<>();
        json.entrySet().forEach(e -> fields.put(e.getKey(), e.getValue()));
        return codec.decode(JsonOps.INSTANCE, fields).getOrThrow();
    }

    /** The classes annotated with @Mod in the classpath roots that hold a META-INF/mods.toml. */
    private static List<String> modClasses() throws IOException {
        List<String> found = new ArrayList<>();
        for (Path root : roots("META-INF/mods.toml")) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    boolean[] mod = {false};
                    new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            mod[0] |= descriptor.equals(MOD);
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                    if (mod[0]) found.add(root.relativize(file).toString().replace('/', '.').replace(".class", ""));
                }
            }
        }
        return found;
    }

    /** The JSON files under data/<namespace>/<folder>/, by their id namespace:path. */
    private static Map<Identifier, Path> data(String folder) {
        Map<Identifier, Path> found = new LinkedHashMap<>();
        for (Path root : roots("data")) {
            try (Stream<Path> namespaces = Files.list(root.resolve("data"))) {
                for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                    Path base = namespace.resolve(folder);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        files.filter(p -> p.toString().endsWith(".json")).sorted().forEach(p -> {
                            String path = base.relativize(p).toString().replace('\\', '/');
                            found.put(Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                    path.substring(0, path.length() - 5)), p);
                        });
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    /** The files assets/<namespace>/<file> of every classpath root. */
    private static List<Path> resources(String folder, String file) {
        List<Path> found = new ArrayList<>();
        for (Path root : roots(folder)) {
            try (Stream<Path> namespaces = Files.list(root.resolve(folder))) {
                namespaces.map(namespace -> namespace.resolve(file)).filter(Files::isRegularFile).forEach(found::add);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    /** The classpath roots (folders or jars) that hold the given resource. */
    private static List<Path> roots(String resource) {
        Set<Path> roots = new HashSet<>();
        try {
            for (URL url : Collections.list(Main.class.getClassLoader().getResources(resource))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    FileSystem jar;
                    try {
                        jar = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        jar = FileSystems.getFileSystem(uri);
                    }
                    roots.add(jar.getPath("/"));
                } else {
                    Path path = Path.of(uri);
                    for (String ignored : resource.split("/")) path = path.getParent();
                    roots.add(path);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return List.copyOf(roots);
    }

    private static JsonElement json(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> strings(Path file) {
        Map<String, String> strings = new HashMap<>();
        json(file).getAsJsonObject().entrySet().forEach(e -> strings.put(e.getKey(), e.getValue().getAsString()));
        return strings;
    }

    private Main() {}
}
