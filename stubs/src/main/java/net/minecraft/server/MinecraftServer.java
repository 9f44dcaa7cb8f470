// Stand-in for Minecraft's MinecraftServer: the levels, players, commands and task queue of a running server, and its tick.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

public class MinecraftServer implements CommandSource {
    private final long worldSeed;
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private Commands commands;
    private int tickCount;
    private boolean stopped;
    /** Where the server's own messages go (the console); translate with Component.getString(). */
    public java.util.function.Consumer<Component> console = message -> System.out.println(message.getString());

    /** A server with the built-in registries and empty biome and dimension-type registries for the launcher to fill. */
    public MinecraftServer(long worldSeed) {
        this.worldSeed = worldSeed;
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.ALL);
        registries.add(new MappedRegistry<>(Registries.BIOME));
        registries.add(new MappedRegistry<>(Registries.DIMENSION_TYPE));
        this.registryAccess = RegistryAccess.of(registries);
    }

    public long getWorldSeed() { return worldSeed; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public int getTickCount() { return tickCount; }

    /** Creates a level with the given type and generator and adds it to the server. */
    public ServerLevel createLevel(ResourceKey<Level> key, net.minecraft.world.level.dimension.DimensionType type,
                                   net.minecraft.world.level.chunk.ChunkGenerator generator) {
        ServerLevel level = new ServerLevel(this, key, type, generator);
        levels.put(key, level);
        return level;
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Collection<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    /** The command tree; made on first use, when RegisterCommandsEvent is posted for it. */
    public Commands getCommands() {
        if (commands == null) {
            commands = new Commands();
            RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        }
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // The source sits at the origin here, while Minecraft places the server's command source
        // at the overworld spawn.
        return new CommandSourceStack(this, Vec3.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }

    /** Queues a task for the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** One tick: queued tasks, each level's tick, then ServerTickEvent.Post. */
    public void tickServer() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        tickCount++;
        for (ServerLevel level : List.copyOf(levels.values())) level.tick(() -> true);
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(this));
    }

    public void stopServer() {
        // Stopping saves no levels or players here, unlike Minecraft; it only posts
        // ServerStoppedEvent, and only once.
        if (stopped) return;
        stopped = true;
        ServerStoppedEvent.BUS.post(new ServerStoppedEvent(this));
    }

    public boolean isStopped() { return stopped; }

    @Override public void sendSystemMessage(Component message) { console.accept(message); }
}
