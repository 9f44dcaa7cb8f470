/*
 * Starts one test server for the whole class and checks what the host sets up. It covers registry
 * entries, the depths generator, the `moria` command root, mixin interfaces and the console output
 * of `moria status`. It also checks that a loaded configuration rescales the health and damage of
 * a reloaded mob, and that sleep is refused in the depths but allowed in the Overworld. The
 * configuration is reset after each test so that one test's file does not reach another.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import fr.zalvivik.mixin.ChunkFutureAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the host starts it: registrations, levels, commands, mixins, configuration and the depths' rules. */
class MoriaStartTest {
    static MinecraftServer server;

    @BeforeAll
    static void start() {
        server = TestHost.server(42L);
    }

    @AfterEach
    void reload() {
        MoriaConfig.load();
    }

    @Test
    void theHostStartsTheMod() {
        assertEquals(Moria.GATE.get(), BuiltInRegistries.BLOCK.getValue(Moria.id("gate")));
        assertEquals(Moria.dwarf(ZombieDwarf.Kind.GUARD), BuiltInRegistries.ENTITY_TYPE.getValue(Moria.id("dwarf_guard")));
        assertInstanceOf(MoriaGenerator.class, server.getLevel(Moria.DEPTHS).getChunkSource().getGenerator());
        assertNotNull(server.getCommands().getDispatcher().getRoot().getChild("moria"));
        // `ServerChunkCache` can only implement `ChunkFutureAccess` if the mixin was applied to
        // it.
        assertTrue(ChunkFutureAccess.class.isAssignableFrom(ServerChunkCache.class), "mixins are applied");

        List<String> printed = new ArrayList<>();
        // Swaps the console sink to capture the command's output; `moria status` must print
        // exactly one line.
        server.console = message -> printed.add(message.getString());
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "moria status");
        assertEquals(1, printed.size());
        assertTrue(printed.get(0).matches("Gate network: \\d+ pairs, \\d+ rejected cells, \\d+ queued, search: .+"), printed.get(0));
    }

    @Test
    void loadedConfigurationSetsTheHealthAndDamageOfReloadedMobs(@TempDir Path dir) throws IOException {
        ServerLevel level = server.getLevel(Moria.DEPTHS);
        ZombieDwarf wounded = Moria.DWARF_GUARD.get().create(level, EntitySpawnReason.COMMAND);
        assertEquals(36.0F, wounded.getMaxHealth());
        // Saves a guard at 9 of its 36 health points, before the configuration is changed.
        wounded.setHealth(9.0F);
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        wounded.saveWithoutId(saved);
        CompoundTag tag = saved.buildResult();

        Path file = dir.resolve("moria.properties");
        Files.writeString(file, "dwarf_guard_health=120\ndwarf_guard_damage_multiplier=2\n");
        MoriaConfig.load(file);
        ZombieDwarf reloaded = Moria.DWARF_GUARD.get().create(level, EntitySpawnReason.LOAD);
        reloaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        assertEquals(120.0F, reloaded.getMaxHealth());
        // The saved share is 9 / 36 = 0.25, and 0.25 × 120 gives the expected 30.
        assertEquals(30.0F, reloaded.getHealth(), 0.001F, "its wounds keep their share");
        // With the file's multiplier of 2, the reloaded guard's attack damage must read 20.
        assertEquals(20.0, reloaded.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
    }

    @Test
    void playersCannotSleepInTheDepths() {
        // The depths refuse sleep with `NOT_POSSIBLE_NOW`, while the same call in the Overworld
        // returns no problem and the player is then sleeping.
        assertEquals(Player.BedSleepingProblem.NOT_POSSIBLE_NOW,
                TestHost.player(server.getLevel(Moria.DEPTHS), "en_us", Vec3.ZERO).startSleepInBed(BlockPos.ZERO));
        ServerPlayer above = TestHost.player(server.getLevel(Level.OVERWORLD), "en_us", Vec3.ZERO);
        assertNull(above.startSleepInBed(BlockPos.ZERO));
        assertTrue(above.isSleeping());
    }
}
