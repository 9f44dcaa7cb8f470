package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
    private final MinecraftServer server = TestHost.server(42L);
    private final ServerLevel depths = server.getLevel(Moria.DEPTHS);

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

    private static String subtitle(ServerPlayer player) {
        String last = null;
        for (Object packet : player.connection.sent)
            if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) last = subtitle.text().getString();
        return last;
    }

    @Test
    void aFirstHitStartsTheIntroThatLocksNearbyPlayersInTheirLanguageUntilItEnds() {
        FallenKing king = king(-2000);
        ServerPlayer hero = player("en_us", king.position().add(0, 0, 6));
        ServerPlayer witness = player("fr_fr", king.position().add(0, 0, -6));
        assertFalse(king.hurtServer(depths, king.damageSources().playerAttack(hero), 5.0F));
        assertTrue(king.introducing());
        assertTrue(KingIntro.locked(hero) && KingIntro.locked(witness));
        assertEquals(0.0, hero.getAttributeValue(Attributes.MOVEMENT_SPEED), "held in place");
        assertTrue(SimpleChannel.kept(hero.getUUID()).stream().anyMatch(cue -> cue instanceof KingMusic.Cue c && c.play()),
                "the royal music cue reaches the player");

        for (int tick = 0; tick < 120; tick++) server.tickServer();
        assertEquals("Who dares wake the king beneath the mountain?", subtitle(hero));
        assertEquals("Qui ose réveiller le roi sous la montagne ?", subtitle(witness));

        for (int tick = 120; tick < KingIntro.DURATION + 2; tick++) server.tickServer();
        assertFalse(king.introducing() || KingIntro.locked(hero) || KingIntro.locked(witness));
        assertTrue(hero.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0.0, "released");
        server.getPlayerList().remove(hero);
        server.getPlayerList().remove(witness);
        king.discard();
    }

    @Test
    void summonsStayWithinTheConfiguredCap(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("moria.properties"), "king_max_reinforcements=2\n");
        MoriaConfig.load(dir.resolve("moria.properties"));
        try {
            FallenKing king = king(-2100);
            for (int wave = 0; wave < 2; wave++) {
                king.beginAction(FallenKing.Action.SUMMON);
                for (int tick = 0; tick < 80; tick++) king.tickCombat(depths);
            }
            List<ZombieDwarf> summoned = depths.getEntitiesOfClass(ZombieDwarf.class, new AABB(king.blockPosition()).inflate(12),
                    dwarf -> dwarf.summonedBy(king.getUUID()));
            assertEquals(2, summoned.size());
            king.discard();
        } finally {
            MoriaConfig.load();
        }
    }

    @Test
    void theKingsDeathBroadcastsTheVictory() {
        FallenKing king = king(-2200);
        ServerPlayer hero = player("en_us", king.position().add(0, 0, 30));
        king.die(king.damageSources().playerAttack(hero));
        assertTrue(hero.connection.sent.stream().anyMatch(packet -> packet instanceof ClientboundSystemChatPacket chat
                && chat.content().getString().equals("hero has defeated the Fallen King!")));
        server.getPlayerList().remove(hero);
    }
}
