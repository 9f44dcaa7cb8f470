/*
 * Runs a server game test of the throne reset. It sets up a second defeated vault as a control,
 * empties the treasury side chests and parks a player inside the treasury, then sends the moria
 * reset throne command through refusal and success cases. After 1,210 ticks a delayed check
 * confirms that the reset vault is sealed and locked again, that rewards are withheld and
 * rerolled, and that exactly one fresh king owns the room. It then resets a live fight and a death
 * pause, and a second delay confirms the canceled victory never reopens. Any failed assertion on
 * the shared helper ends the test.
 */
package fr.zalvivik;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Method;
import java.util.ArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.Vec3;

public final class ThroneResetIntegration {
    /**
     * oldReward is the royal reward chest from before the reset, used only to compare with the
     * chest placed when the new king dies. Every later check runs inside scheduled delays, so this
     * method returns right after queueing the reset.
     */
    static void test(GameTestHelper h, ServerLevel level, ThroneVaultData.Vault v,
            ServerPlayer player, RandomizableContainerBlockEntity oldReward) {
        // Creative mode makes ThroneVault.tick skip these players, so the player stays inside the
        // locked treasury until the reset itself moves them out.
        level.players().forEach(p -> p.setGameMode(GameType.CREATIVE));
        ThroneVaultData data = ThroneVaultData.get(level.getServer());
        // A control vault 2,000 blocks away with rotation 0, marked defeated with opening tick 12
        // and rewards off; the delayed check compares it by equals to prove the reset changed only
        // v.
        ThroneVaultData.Vault other = data.register(v.origin().offset(2000, 0, 2000), 0);
        other = data.defeat(other, 12L, false);
        ThroneVaultData.Vault otherVault = other;
        // Removes the control vault from the shared saved data once the test ends, so it does not
        // outlive this test.
        h.addCleanup(ok -> data.vaults.remove(otherVault.origin()));

        // A gold block in the hall and the entrance chest's block entity are captured so the later
        // check can prove that only the treasury is rebuilt; the chest is compared by identity.
        BlockPos decoration = v.pos(0, 1, 15);
        level.setBlock(decoration, Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        BlockEntity entranceChest = level.getBlockEntity(v.pos(-42, 1, 25));
        ArrayList<RandomizableContainerBlockEntity> oldSide = new ArrayList<>();
        // The side chests sit at local a 80, b -8, 0 and 8. Emptying them through inventory leaves
        // the player's view empty, so freshLootr can later tell whether a Lootr chest kept that
        // state.
        for (int b : new int[] { -8, 0, 8 }) {
            RandomizableContainerBlockEntity chest =
                    (RandomizableContainerBlockEntity) level.getBlockEntity(v.pos(80, 1, b));
            oldSide.add(chest);
            inventory(chest, player).clearContent();
        }
        // Local a 72 lies between the gate wall at 59..60 and the back wall at 84..85, inside the
        // treasury that the reset must clear.
        BlockPos pos = v.pos(72, 1, 0);
        player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);

        // The server's own command source, placed at the room origin; each refusal below changes
        // only the dimension or the height.
        CommandSourceStack source = level.getServer().createCommandSourceStack()
                .withLevel(level).withPosition(Vec3.atCenterOf(v.pos(0, 1, 0)));
        CommandDispatcher<CommandSourceStack> dispatcher = level.getServer().getCommands().getDispatcher();
        // Checks the permission requirement on the root literal with a player source, without
        // running anything.
        h.assertTrue(!dispatcher.getRoot().getChild("moria").canUse(player.createCommandSourceStack()),
                "Non-operator cannot use reset command");
        try {
            // execute returns the command result: 0 for a refused request and 1 when a reset is
            // queued. The overworld and y 60 cases must be refused, and the fourth call proves a
            // second reset cannot be queued while one is pending.
            h.assertTrue(dispatcher.execute("moria reset throne",
                    source.withLevel(level.getServer().overworld())) == 0,
                    "Reset refuses other dimensions");
            h.assertTrue(dispatcher.execute("moria reset throne",
                    source.withPosition(Vec3.atCenterOf(v.pos(0, 60, 0)))) == 0,
                    "Reset refuses positions above the throne room");
            h.assertTrue(dispatcher.execute("moria reset throne", source) == 1,
                    "Operator command queues reset in current room");
            h.assertTrue(dispatcher.execute("moria reset throne", source) == 0,
                    "Repeated command cannot queue a duplicate boss");
        } catch (CommandSyntaxException exception) {
            // A syntax error means the command tree does not match, so it fails the test.
            throw new AssertionError(exception);
        }

        // 1,210 ticks gives the queued reset time to finish before any assertion runs.
        h.runAfterDelay(1_210L, () -> {
            // A negative opened() means no opening is scheduled, which ThroneVault.locked treats
            // as sealed.
            h.assertTrue(data.vaults.get(v.origin()).opened() < 0L,
                    "Reset completes after loading all nearby entities");
            h.assertTrue(data.vaults.get(otherVault.origin()).equals(otherVault),
                    "Reset leaves other victories unchanged");
            h.assertTrue(level.getBlockState(decoration).is(Blocks.GOLD_BLOCK)
                            && level.getBlockEntity(v.pos(-42, 1, 25)) == entranceChest,
                    "Reset preserves hall decorations and entrance chest");
            h.assertTrue(!v.contains(player.blockPosition()),
                    "Even creative players are moved out before the treasury closes");
            assertSealed(h, level, v);
            h.assertTrue(level.getBlockState(KingRewards.position(v)).isAir(),
                    "Royal reward is withheld until the new king dies");
            int index = 0;
            for (int b : new int[] { -8, 0, 8 }) {
                RandomizableContainerBlockEntity chest =
                        (RandomizableContainerBlockEntity) level.getBlockEntity(v.pos(80, 1, b));
                // The reset replaces the block entity itself, so identity differs, and the new
                // chest carries the TREASURY table still unrolled; inventory rolls it later.
                h.assertTrue(chest != oldSide.get(index) && KingRewards.TREASURY.equals(chest.getLootTable()),
                        "Treasury chest is replaced with an unrolled reward table");
                freshLootr(h, oldSide.get(index++), chest, player);
            }
            FallenKing king = onlyKing(h, level, v);
            // Disabling AI stops the new king from acting during the remaining checks.
            king.setNoAi(true);
            h.assertTrue(!king.awakened() && !king.introducing()
                            && king.getHealth() == king.getMaxHealth(),
                    "New king starts healthy and ready for introduction");
            h.assertTrue(v.origin().equals(king.vaultOrigin)
                            && king.getHomePosition().equals(v.pos(46, 8, 0)),
                    "Respawned king retains generated throne ownership");

            // Round-trips the whole data set through its NBT codec, so a lost negative opening
            // tick would show here.
            Tag saved = ThroneVaultData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
            h.assertTrue(ThroneVaultData.CODEC.parse(NbtOps.INSTANCE, saved)
                            .getOrThrow().vaults.get(v.origin()).opened() < 0L,
                    "Reset lock persists through saving");
            player.setGameMode(GameType.SURVIVAL);
            king.startIntroduction(player);
            h.assertTrue(KingIntro.locked(player) && KingMusic.listening(player),
                    "Reset test has an active royal introduction");
            // A guard summoned by the king, with an expiry 900 ticks ahead; the reset below must
            // remove it together with the king.
            ZombieDwarf summon = Moria.dwarf(ZombieDwarf.Kind.GUARD)
                    .create(level, EntitySpawnReason.MOB_SUMMONED);
            summon.setPos(king.position().add(0.0, 0.0, 10.0));
            summon.summonedBy(king, level.getGameTime() + 900L);
            level.addFreshEntity(summon);
            // Direct reset during a live fight; it must report true and release the introduction
            // lock and music for the player.
            h.assertTrue(ThroneReset.reset(level, v),
                    "An ongoing fight can be reset");
            h.assertTrue(king.isRemoved() && summon.isRemoved()
                            && !KingIntro.locked(player) && !KingMusic.listening(player),
                    "Reset removes old boss and summons, releases movement and stops music");

            player.setGameMode(GameType.CREATIVE);
            // The reset has already spawned a replacement, so onlyKing finds it now; killing it
            // must place the royal reward chest again.
            FallenKing replacement = onlyKing(h, level, v);
            replacement.setHealth(0.0F);
            replacement.die(level.damageSources().genericKill());
            RandomizableContainerBlockEntity reward =
                    (RandomizableContainerBlockEntity) level.getBlockEntity(KingRewards.position(v));
            h.assertTrue(reward != null && KingRewards.TABLE.equals(reward.getLootTable()),
                    "Defeating reset king creates royal loot again");
            // Compares with the pre-reset reward chest, then requires the rolled inventory to hold
            // items.
            freshLootr(h, oldReward, reward, player);
            Container loot = inventory(reward, player);
            h.assertTrue(!loot.isEmpty(), "Returning player receives rewards after reset");
            // A reset before the stored opening tick is reached must cancel the pending opening.
            h.assertTrue(ThroneReset.reset(level, v),
                    "Reset cancels an opening still in its death pause");
            onlyKing(h, level, v).setNoAi(true);
            // 175 ticks is more than DEATH_PAUSE plus DURATION (60 + 110 = 170), so any opening
            // that survived the cancel would have finished and turned the seal into bricks by now.
            h.runAfterDelay(175L, () -> {
                assertSealed(h, level, v);
                h.assertTrue(level.getBlockState(KingRewards.position(v)).isAir()
                                && !data.vaults.get(v.origin()).rewardPending(),
                        "Canceled victory cannot reopen the gate or recreate loot later");
                // Called only for its assertion that one king still exists after the second reset.
                onlyKing(h, level, v);
                Moria.LOG.info("THRONE RESET PASS: operator command, bounded selection, "
                        + "single healthy boss, intro cleanup, sealed treasury, fresh "
                        + "rewards, persistence and canceled opening");
                h.succeed();
            });
        });
    }

    /**
     * Collects live, unremoved kings whose vaultOrigin equals v's origin across the whole level.
     * Zero and two both fail, so this also catches duplicate respawns.
     */
    private static FallenKing onlyKing(
            GameTestHelper h, ServerLevel level, ThroneVaultData.Vault v) {
        ArrayList<FallenKing> kings = new ArrayList<>();
        for (var e : level.getAllEntities()) {
            if (e instanceof FallenKing king && !king.isRemoved() && king.isAlive()
                    && v.origin().equals(king.vaultOrigin)) kings.add(king);
        }
        h.assertTrue(kings.size() == 1, "Exactly one living king owns the reset vault");
        return kings.getFirst();
    }

    /**
     * Checks that the saved vault is locked at the current tick. It then walks the same shell box
     * as ThroneVault.generate and requires the gate on door cells and the seal on every other
     * shell cell, so any brick or air left from an opening fails.
     */
    private static void assertSealed(
            GameTestHelper h, ServerLevel level, ThroneVaultData.Vault v) {
        h.assertTrue(ThroneVault.locked(ThroneVaultData.get(level.getServer()).vaults.get(v.origin()),
                        level.getGameTime()),
                "Reset treasury is locked");
        for (int a = 59; a <= 85; a++) {
            for (int b = -12; b <= 12; b++) {
                for (int y = -2; y <= 15; y++) {
                    if (ThroneVault.shell(a, y, b)) {
                        h.assertTrue(level.getBlockState(v.pos(a, y, b)).is(ThroneVault.door(a, y, b)
                                        ? Moria.ROYAL_GATE.get() : Moria.ROYAL_SEAL.get()),
                                "Every face of the reset seal is restored");
                    }
                }
            }
        }
    }

    /**
     * Returns the container the player would see. A plain chest rolls its loot table into itself
     * for this player and is returned as is. A block from the lootr namespace is resolved by
     * reflection through LootrAPI.getInventory with the chest as info provider plus the player.
     * Reflection failures become assertion errors.
     */
    private static Container inventory(
            RandomizableContainerBlockEntity chest, ServerPlayer player) {
        if (!BuiltInRegistries.BLOCK.getKey(chest.getBlockState().getBlock())
                .getNamespace().equals("lootr")) {
            chest.unpackLootTable(player);
            return chest;
        }
        try {
            return (Container) Class.forName("noobanidus.mods.lootr.common.api.LootrAPI")
                    .getMethod("getInventory", Class.forName(
                                    "noobanidus.mods.lootr.common.api.data.ILootrInfoProvider"),
                            ServerPlayer.class)
                    .invoke(null, chest, player);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Does nothing unless the old chest is a Lootr block. It reads getInfoUUID by reflection from
     * both chests and requires the two to differ. It also requires the fresh chest to hold items
     * for the player, even where the old one was emptied before the reset.
     */
    private static void freshLootr(GameTestHelper h,
            RandomizableContainerBlockEntity old, RandomizableContainerBlockEntity fresh,
            ServerPlayer player) {
        if (!BuiltInRegistries.BLOCK.getKey(old.getBlockState().getBlock())
                .getNamespace().equals("lootr")) return;
        try {
            Method id = Class.forName("noobanidus.mods.lootr.common.api.data.ILootrInfo")
                    .getMethod("getInfoUUID");
            h.assertTrue(!id.invoke(old).equals(id.invoke(fresh)),
                    "Reset assigns a fresh Lootr chest UUID");
            h.assertTrue(!inventory(fresh, player).isEmpty(),
                    "Lootr does not retain the player's previously empty inventory after reset");
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

}
