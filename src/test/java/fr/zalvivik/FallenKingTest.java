/*
 * Drives a Fallen King inside a test server's depths level. Each test builds an arena at its own
 * x, spawns the king at its centre and places players with a chosen client language next to it.
 * The intro test lands a first hit, then ticks the server to just before and just after
 * `KingIntro.DURATION`, reading subtitles back from the packets each player's connection recorded.
 * The summon test caps reinforcements through a properties file and restores the default
 * configuration in `finally`. The loot test walks the loot-table JSON, and the death test reads
 * the chat broadcast.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.SimpleChannel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Fallen King: the intro a first hit starts, its subtitles and music cue, its summons and its death. */
class FallenKingTest {
    /**
     * Under JUnit's default per-method lifecycle these initializers run for every test, so each
     * test calls `TestHost.server(42L)` and looks up the depths level again.
     */
    private final MinecraftServer server = TestHost.server(42L);
    private final ServerLevel depths = server.getLevel(Moria.DEPTHS);

    /**
     * The tests pass x values 100 blocks apart (-2000, -2100, -2200), always at y 200 and z 800,
     * so each king gets its own arena; the king stands on the floor centre of the origin block
     * that `TestHost.arena` returns.
     */
    private FallenKing king(int x) {
        BlockPos origin = TestHost.arena(depths, new BlockPos(x, 200, 800), 20, 10);
        FallenKing king = Moria.FALLEN_KING.get().create(depths, EntitySpawnReason.COMMAND);
        king.setPos(Vec3.atBottomCenterOf(origin));
        depths.addFreshEntity(king);
        return king;
    }

    private ServerPlayer player(String language, Vec3 at) {
        return TestHost.player(depths, language, at);
    }

    /**
     * Keeps only subtitle packets, in the order they were sent, as plain strings, so the last
     * element is the most recent subtitle shown to that player.
     */
    private static List<String> subtitles(ServerPlayer player) {
        return player.connection.sent.stream().filter(packet -> packet instanceof ClientboundSetSubtitleTextPacket)
                .map(packet -> ((ClientboundSetSubtitleTextPacket) packet).text().getString()).toList();
    }

    @Test
    void aFirstHitStartsTheIntroThatLocksNearbyPlayersInTheirLanguageUntilItEnds() {
        FallenKing king = king(-2000);
        // The hero stands 6 blocks along +z and the witness 6 blocks along -z, in different
        // languages, so one intro is checked in both translations.
        ServerPlayer hero = player("en_us", king.position().add(0, 0, 6));
        ServerPlayer witness = player("fr_fr", king.position().add(0, 0, -6));
        // The first hit must report no damage (false) and must start the intro instead.
        assertFalse(king.hurtServer(depths, king.damageSources().playerAttack(hero), 5.0F));
        assertTrue(king.introducing());
        assertTrue(KingIntro.locked(hero) && KingIntro.locked(witness));
        assertEquals(0.0, hero.getAttributeValue(Attributes.MOVEMENT_SPEED), "held in place");
        assertTrue(SimpleChannel.kept(hero.getUUID()).stream().anyMatch(cue -> cue instanceof KingMusic.Cue c && c.play()),
                "the royal music cue reaches the player");

        // Stops 2 ticks short of `DURATION`, so the intro is still running while its subtitles are
        // checked.
        for (int tick = 0; tick < KingIntro.DURATION - 2; tick++) server.tickServer();
        assertTrue(subtitles(hero).containsAll(List.of("My kingdom is dead.", "Kneel. Your king still reigns.")));
        // The witness plays in French, so its latest subtitle must be the French form of the
        // closing line.
        assertEquals("À genoux. Votre roi règne encore.", subtitles(witness).get(subtitles(witness).size() - 1));

        // Carries on from tick `DURATION - 2` for 4 more ticks, reaching `DURATION + 2`, so the
        // intro has had 2 ticks of margin to end and release everyone.
        for (int tick = KingIntro.DURATION - 2; tick < KingIntro.DURATION + 2; tick++) server.tickServer();
        assertFalse(king.introducing() || KingIntro.locked(hero) || KingIntro.locked(witness));
        assertTrue(hero.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0.0, "released");
        // Removes both players and the king so that nothing from this test stays in the level.
        server.getPlayerList().remove(hero);
        server.getPlayerList().remove(witness);
        king.discard();
    }

    @Test
    void summonsStayWithinTheConfiguredCap(@TempDir Path dir) throws IOException {
        // A cap of 2 means two summon waves must not add up to more than 2 dwarves.
        Files.writeString(dir.resolve("moria.properties"), "king_max_reinforcements=2\n");
        MoriaConfig.load(dir.resolve("moria.properties"));
        try {
            FallenKing king = king(-2100);
            // Calls `tickCombat` directly for 80 ticks per wave, without ticking the server, so
            // only the summon action runs; the search box is inflated by 12 around the king, and
            // dwarves count only if they were summoned by this king's UUID.
            for (int wave = 0; wave < 2; wave++) {
                king.beginAction(FallenKing.Action.SUMMON);
                for (int tick = 0; tick < 80; tick++) king.tickCombat(depths);
            }
            List<ZombieDwarf> summoned = depths.getEntitiesOfClass(ZombieDwarf.class, new AABB(king.blockPosition()).inflate(12),
                    dwarf -> dwarf.summonedBy(king.getUUID()));
            assertEquals(2, summoned.size());
            king.discard();
        } finally {
            // `MoriaConfig` is static, so the default is reloaded even when an assertion fails,
            // keeping the cap of 2 out of other tests.
            MoriaConfig.load();
        }
    }

    /**
     * Collects every object that has a `name`, descending through arrays and through the `pools`,
     * `entries` and `children` keys only. An object that has both a name and children yields
     * itself and then its nested items; primitives and other keys yield nothing.
     */
    private static List<JsonObject> items(JsonElement node) {
        List<JsonObject> found = new ArrayList<>();
        if (node.isJsonArray()) node.getAsJsonArray().forEach(child -> found.addAll(items(child)));
        else if (node.isJsonObject()) {
            JsonObject object = node.getAsJsonObject();
            if (object.has("name")) found.add(object);
            for (String key : List.of("pools", "entries", "children")) if (object.has(key)) found.addAll(items(object.get(key)));
        }
        return found;
    }

    private static List<JsonObject> loot(String table) throws IOException {
        // Reads the table from the classpath at `/data/moria/loot_table/<table>.json`. When the
        // resource is absent the stream is null, so `readAllBytes` throws and the test fails.
        try (var in = FallenKingTest.class.getResourceAsStream("/data/moria/loot_table/" + table + ".json")) {
            return items(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    void theKingDropsTwelveEndgameRewardsAndHisChestHoldsTheRoyalSet() throws IOException {
        List<String> armour = List.of("minecraft:netherite_helmet", "minecraft:netherite_chestplate",
                "minecraft:netherite_leggings", "minecraft:netherite_boots", "minecraft:netherite_sword");
        List<JsonObject> drops = loot("entities/fallen_king");
        // Names go into a set, so duplicate entries count once. The 5 armour pieces plus 7 other
        // names make the exact total of 12 distinct names.
        Set<String> dropped = drops.stream().map(entry -> entry.get("name").getAsString()).collect(Collectors.toSet());
        assertTrue(dropped.containsAll(armour) && dropped.containsAll(List.of("minecraft:mace", "minecraft:elytra",
                "minecraft:totem_of_undying", "minecraft:enchanted_golden_apple", "minecraft:netherite_ingot",
                "minecraft:diamond_block", "minecraft:nether_star")) && dropped.size() == 12);
        // This counts entries rather than distinct names: exactly 7 entries must carry
        // `functions`.
        assertEquals(7, drops.stream().filter(entry -> entry.has("functions")).count(), "the equipment is enchanted");
        Set<String> royal = loot("chests/fallen_king").stream().map(entry -> entry.get("name").getAsString())
                .collect(Collectors.toSet());
        // Armour, elytra and nether star make 7 required names, so `size() >= 8` demands at least
        // one more item in the chest.
        assertTrue(royal.containsAll(armour) && royal.contains("minecraft:elytra") && royal.contains("minecraft:nether_star")
                && royal.size() >= 8);
    }

    @Test
    void theKingsDeathBroadcastsTheVictory() {
        FallenKing king = king(-2200);
        // The hero stands 30 blocks away and still has to receive the chat message that `die`
        // broadcasts.
        ServerPlayer hero = player("en_us", king.position().add(0, 0, 30));
        king.die(king.damageSources().playerAttack(hero));
        assertTrue(hero.connection.sent.stream().anyMatch(packet -> packet instanceof ClientboundSystemChatPacket chat
                && chat.content().getString().equals("hero has defeated the Fallen King!")));
        server.getPlayerList().remove(hero);
    }
}
