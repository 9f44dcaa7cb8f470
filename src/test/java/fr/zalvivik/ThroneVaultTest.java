/*
 * Exercises the throne vault from sealed, through opened, to sealed again on server seed 42. The
 * test finds the nearest planned THRONE site with TestHost.site and loads the chunks around it. It
 * then checks that the royal gate stands and that a player inside can neither mine nor use the
 * treasure. Next it kills the king and ticks through the opening, which should leave an open gate
 * and a chest bound to the fallen_king loot table. It round-trips the saved data through its codec
 * and runs the reset command, expecting a new king and a closed gate.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The throne's treasury stays sealed until its king dies, then opens with the royal chest; a reset reseals it. */
class ThroneVaultTest {
    /**
     * TestHost keeps one server per seed, so both tests here share this server, its levels and its
     * saved data with ZombieDwarfTest, which also uses seed 42; whatever one test leaves behind is
     * still there for the next.
     */
    private final MinecraftServer server = TestHost.server(42L);
    private final ServerLevel depths = server.getLevel(Moria.DEPTHS);

    /**
     * Scans every entity of the depths and keeps the kings bound to this vault; calling equals on
     * origin means a king with a null vaultOrigin simply does not match.
     */
    private List<FallenKing> kings(BlockPos origin) {
        List<FallenKing> kings = new ArrayList<>();
        for (Entity entity : depths.getAllEntities())
            if (entity instanceof FallenKing king && origin.equals(king.vaultOrigin)) kings.add(king);
        return kings;
    }

    /**
     * Reads only the newest packet the connection recorded. It throws if nothing was sent, and it
     * fails its cast if that packet is not system chat.
     */
    private static String said(ServerPlayer player) {
        return ((ClientboundSystemChatPacket) player.connection.sent.get(player.connection.sent.size() - 1)).content().getString();
    }

    @Test
    void theVaultIsSealedUntilItsKingDiesThenOpensAndAResetSealsItAgain() throws CommandSyntaxException {
        // The terrain uses the same seed 42 as the server, so the site search runs over the layout
        // this level is planned with.
        WorldLayout.Site site = TestHost.site(new Terrain(42L, MoriaConfig.cavernScale), WorldLayout.Kind.THRONE);
        BlockPos origin = new BlockPos(site.x(), site.y(), site.z());
        // Steps of 16 touch one block per chunk: a takes 10 values from -48 to 96 and b takes 5
        // from -32 to 32, so 50 chunks around the site, in its own a/b axes, are loaded before the
        // vault is read.
        for (int a = -48; a <= 96; a += 16) for (int b = -32; b <= 32; b += 16) depths.getChunk(BlockPos.containing(site.worldX(a, b), 0, site.worldZ(a, b)));
        server.tickServer();
        ThroneVaultData.Vault vault = ThroneVaultData.get(server).vaults.get(origin);
        // get(0) throws if no king is bound to this origin, which fails the test at once.
        FallenKing king = kings(origin).get(0);
        // vault.pos(59, 1, 0) is the gate in the vault's local coordinates; the same spot is
        // checked after the opening and after the reset.
        assertTrue(depths.getBlockState(vault.pos(59, 1, 0)).is(Moria.ROYAL_GATE.get()));

        ServerPlayer player = TestHost.player(depths, "en_us", Vec3.atBottomCenterOf(vault.pos(40, 1, 0)));
        server.getPlayerList().op(player.getUUID());
        BlockPos treasure = vault.pos(70, 0, 3);
        // Both the false result and the block still standing are checked, so a refused break that
        // removed the block anyway would still fail.
        assertFalse(player.gameMode.destroyBlock(treasure), "no mining in a sealed vault");
        assertFalse(depths.getBlockState(treasure).isAir());
        assertEquals(InteractionResult.FAIL, player.gameMode.useItemOn(player, depths, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(treasure), Direction.UP, treasure, false)), "no use in a sealed vault");

        king.die(king.damageSources().playerAttack(player));
        // The extra 5 ticks leave a margin past the pause and the opening before the gate and
        // chest are checked.
        for (int tick = 0; tick < ThroneVault.DEATH_PAUSE + ThroneVault.DURATION + 5; tick++) server.tickServer();
        assertTrue(depths.getBlockState(vault.pos(59, 1, 0)).isAir(), "the royal gate has opened");
        ChestBlockEntity chest = assertInstanceOf(ChestBlockEntity.class, depths.getBlockEntity(KingRewards.position(vault)));
        assertEquals(ResourceKey.create(Registries.LOOT_TABLE, Moria.id("chests/fallen_king")), chest.getLootTable());

        ThroneVaultData data = ThroneVaultData.get(server);
        // Encodes the live data to NBT and parses it back; equal vault maps show that the codec
        // keeps every vault, including its opened tick.
        ThroneVaultData reloaded = ThroneVaultData.CODEC.parse(NbtOps.INSTANCE,
                ThroneVaultData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow()).getOrThrow();
        assertEquals(data.vaults, reloaded.vaults);
        // A non-negative opened() marks an open vault, and after the reset a negative value marks
        // it sealed again.
        assertTrue(reloaded.vaults.get(origin).opened() >= 0);

        player.connection.sent.clear();
        depths.getServer().getCommands().getDispatcher().execute("moria reset throne", player.createCommandSourceStack());
        // Polls for up to 40 ticks, reading the latest chat line each time, because the reset's
        // reply need not come within the command call.
        for (int tick = 0; tick < 40 && !said(player).startsWith("The throne hall is sealed"); tick++) server.tickServer();
        assertEquals("The throne hall is sealed again and its king has returned.", said(player));
        List<FallenKing> kings = kings(origin);
        assertEquals(1, kings.size());
        // A different UUID shows that a fresh king was spawned rather than the old one being
        // revived.
        assertNotEquals(king.getUUID(), kings.get(0).getUUID());
        assertTrue(ThroneVaultData.get(server).vaults.get(origin).opened() < 0);
        assertTrue(depths.getBlockState(vault.pos(59, 1, 0)).is(Moria.ROYAL_GATE.get()), "sealed again");
    }

    @Test
    void aResetFromOutsideAThroneHallIsRefused() throws CommandSyntaxException {
        // (3000, 80, 3000) is a spot the test treats as outside every throne hall, so the reset
        // must be refused.
        ServerPlayer player = TestHost.player(depths, "en_us", new Vec3(3000, 80, 3000));
        server.getPlayerList().op(player.getUUID());
        depths.getServer().getCommands().getDispatcher().execute("moria reset throne", player.createCommandSourceStack());
        assertEquals("Stand inside a throne hall of the depths to reset it.", said(player));
    }
}
