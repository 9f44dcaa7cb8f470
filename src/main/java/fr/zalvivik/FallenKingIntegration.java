/*
 * Runs two game tests against the fallen king boss. test loads chunks around a point offset 160,
 * 180, 160 from the test origin and waits until all nine chunks around it tick entities. combat
 * then builds a cleared deepslate arena and drives the king's actions call by call through
 * tickCombat against an AI-less pig, checking damage, timing, range, cover, rage, summons, save
 * round-trips, minion cleanup and death loot. throne scans the depths dimension for the nearest
 * throne site, waits for its chunks, and checks that world generation placed exactly one king
 * there that fits the seat and can walk down to a pig in the hall. Both tests register cleanups
 * that release their chunk tickets and discard the entities they add.
 */
package fr.zalvivik;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Game tests for the fallen king's combat, loot and generated throne. */
public final class FallenKingIntegration {
    /**
     * Advances only the combat logic, calling tickCombat count times without a full entity tick,
     * so the asserts below can count action timings in exact calls.
     */
    private static void ticks(FallenKing king, ServerLevel level, int count) {
        for (int i = 0; i < count; i++) {
            king.tickCombat(level);
        }
    }

    /**
     * Creates a king from the mod's registered entity type and disables its AI so its own goals do
     * not move it; only the explicit tickCombat or tick calls drive it.
     */
    private static FallenKing king(ServerLevel level, Vec3 position) {
        FallenKing king = Moria.FALLEN_KING.get().create(level, EntitySpawnReason.COMMAND);
        king.setNoAi(true);
        king.setPos(position);
        level.addFreshEntity(king);
        return king;
    }

    public static void test(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = helper.absolutePos(new BlockPos(160, 180, 160));
        ChunkPos chunk = ChunkPos.containing(origin);
        // Loads chunks within radius 3 of the origin's chunk under a PORTAL ticket; the cleanup
        // removes the same ticket with the same radius so the chunks can unload after the test.
        var load = level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 3);
        helper.addCleanup(ok -> level.getChunkSource()
                .removeTicketWithRadius(TicketType.PORTAL, chunk, 3));
        // A one-element array lets the tick lambda set the flag; once it is set, combat never runs
        // a second time.
        boolean[] done = { false };
        helper.onEachTick(() -> {
            // Parks the ticking thread for 5 ms at the start of every tick, including after done
            // is set.
            LockSupport.parkNanos(5_000_000L);
            if (done[0] || !load.isDone()) {
                return;
            }
            // isDone is already true here, so join does not block; it only rethrows if the load
            // failed.
            load.join();
            // The arena reaches 12 blocks from origin in x and z, which can cross into any
            // neighbouring chunk, so all nine chunks must tick entities before anything is
            // spawned; otherwise the lambda tries again on the next tick.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (!level.areEntitiesActuallyLoadedAndTicking(
                            new ChunkPos(chunk.x() + dx, chunk.z() + dz))) {
                        return;
                    }
                }
            }
            done[0] = true;
            combat(helper, origin);
        });
    }

    private static void combat(GameTestHelper helper, BlockPos origin) {
        ServerLevel level = helper.getLevel();
        // Builds a 25 by 25 arena from -12 to 12: a deepslate floor one block below origin and air
        // from y 0 to 12, 13 blocks high, so leftover terrain cannot block the attacks or the
        // king's hitbox.
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                level.setBlock(origin.offset(x, -1, z),
                        Blocks.DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 0; y <= 12; y++) {
                    level.setBlock(origin.offset(x, y, z),
                            Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }

        Vec3 p = Vec3.atBottomCenterOf(origin);
        FallenKing king = king(level, p);
        helper.addCleanup(ok -> king.discard());
        // The pig has no AI, so it stays where it is placed. Its 200 health leaves room for
        // several hits, and zero armor makes each expected health drop equal the raw damage.
        Pig target = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        target.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        target.setHealth(200.0F);
        // Starts five blocks along +z from the king; later steps move it to -5, to 7, and to 7
        // raised by 1.30 blocks.
        target.setPos(p.add(0.0D, 0.0D, 5.0D));
        level.addFreshEntity(target);
        helper.addCleanup(ok -> target.discard());
        king.setTarget(target);

        helper.assertTrue(king.getMaxHealth() == 1_000.0F && king.getArmorValue() == 20,
                "Boss health and heavy armor");
        helper.assertTrue(level.noCollision(king), "Grounded boss fits its hitbox");

        // The hammer must leave the pig untouched for 23 calls and land on the 24th, taking 200
        // down to 168, so 32 damage at five blocks with the king at full health.
        king.beginAction(FallenKing.Action.HAMMER);
        ticks(king, level, 23);
        helper.assertTrue(target.getHealth() == 200.0F, "Hammer has a visible wind-up");
        ticks(king, level, 1);
        helper.assertTrue(target.getHealth() == 168.0F, "Normal hammer hits at five blocks: "
                + target.getHealth());

        // Each hit that must land starts from 200 health with damageCooldownTime zeroed, so a
        // value such as 156 is exactly 200 minus one hit.
        target.setHealth(200.0F);
        target.damageCooldownTime = 0;
        king.beginAction(FallenKing.Action.HAMMER);
        // The pig moves to the opposite side only after beginAction, so the 24 calls check that
        // the swing keeps the direction it had when it began.
        target.setPos(p.add(0.0D, 0.0D, -5.0D));
        ticks(king, level, 24);
        helper.assertTrue(target.getHealth() == 200.0F, "Moving behind the committed swing dodges it");

        // At seven blocks the hammer must miss, so its reach lies between the five blocks that hit
        // and seven.
        target.setPos(p.add(0.0D, 0.0D, 7.0D));
        king.beginAction(FallenKing.Action.HAMMER);
        ticks(king, level, 24);
        helper.assertTrue(target.getHealth() == 200.0F, "Hammer range is bounded");

        // Raised 1.30 blocks at seven blocks out, the pig must take no stomp damage over 28 calls;
        // the same spot on the ground then takes 24, 200 down to 176.
        target.setPos(p.add(0.0D, 1.30D, 7.0D));
        king.beginAction(FallenKing.Action.STOMP);
        ticks(king, level, 28);
        helper.assertTrue(target.getHealth() == 200.0F, "Jumping clears the shockwave");

        target.setPos(p.add(0.0D, 0.0D, 7.0D));
        king.beginAction(FallenKing.Action.STOMP);
        ticks(king, level, 28);
        helper.assertTrue(target.getHealth() == 176.0F, "Normal grounded stomp damage");

        target.setHealth(200.0F);
        target.damageCooldownTime = 0;
        target.setPos(p.add(0.0D, 0.0D, 5.0D));
        // Half of the 1000 maximum. At this health the hammer must deal 44 (200 to 156) and the
        // stomp 32 (200 to 168).
        king.setHealth(500.0F);
        king.beginAction(FallenKing.Action.HAMMER);
        ticks(king, level, 24);
        helper.assertTrue(target.getHealth() == 156.0F, "Enraged hammer deals 44");
        target.setHealth(200.0F);
        target.damageCooldownTime = 0;
        king.beginAction(FallenKing.Action.STOMP);
        ticks(king, level, 28);
        helper.assertTrue(target.getHealth() == 168.0F, "Enraged stomp deals 32");
        target.setHealth(200.0F);
        target.damageCooldownTime = 0;

        // A deepslate wall 7 wide and 10 high at z = 3 stands between the king at z = 0 and the
        // pig at z = 5. The hammer, with the king still at 500, must not reach through it, and the
        // wall is cleared again before the summon checks.
        for (int x = -3; x <= 3; x++) {
            for (int y = 0; y < 10; y++) {
                level.setBlock(origin.offset(x, y, 3),
                        Blocks.DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        king.beginAction(FallenKing.Action.HAMMER);
        ticks(king, level, 24);
        helper.assertTrue(target.getHealth() == 200.0F, "Attacks cannot pass through cover");
        for (int x = -3; x <= 3; x++) {
            for (int y = 0; y < 10; y++) {
                level.setBlock(origin.offset(x, y, 3), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }

        // Each summon runs 32 calls. At full health one wave adds three reinforcements. At 490,
        // below half, a wave must bring the total to exactly six, and a further wave must leave it
        // at six.
        king.setHealth(1_000.0F);
        king.beginAction(FallenKing.Action.SUMMON);
        ticks(king, level, 32);
        helper.assertTrue(king.reinforcementCount() == 3, "Normal wave summons three dwarves: "
                + king.reinforcementCount());
        king.setHealth(490.0F);
        king.beginAction(FallenKing.Action.SUMMON);
        ticks(king, level, 32);
        helper.assertTrue(king.reinforcementCount() == 6, "Rage respects six-summon cap");
        king.beginAction(FallenKing.Action.SUMMON);
        ticks(king, level, 32);
        helper.assertTrue(king.reinforcementCount() == 6, "No extra wave beyond cap");

        // Round-trips the wounded king through TagValueOutput into a fresh LOAD-reason instance
        // that is never added to the level. Health, reinforcement count and home must survive, and
        // the copy is discarded once compared.
        king.setHomeTo(origin, 90);
        TagValueOutput saved = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, level.registryAccess());
        king.saveWithoutId(saved);
        FallenKing restored = Moria.FALLEN_KING.get().create(level, EntitySpawnReason.LOAD);
        restored.load(TagValueInput.create(ProblemReporter.DISCARDING,
                level.registryAccess(), saved.buildResult()));
        helper.assertTrue(restored.getHealth() == 490.0F && restored.reinforcementCount() == 6
                        && restored.getHomePosition().equals(origin),
                "Reload retains wounded boss, home and summon reservations");
        restored.discard();

        // Finds the six summoned dwarves within 15 blocks of the king's box; each must name the
        // king's UUID as its summoner and drop no experience.
        List<ZombieDwarf> minions = level.getEntitiesOfClass(ZombieDwarf.class,
                king.getBoundingBox().inflate(15.0D));
        helper.assertTrue(minions.size() == 6 && minions.stream().allMatch(d ->
                        d.summonedBy(king.getUUID()) && !d.shouldDropExperience()),
                "Owned reinforcements have no XP");
        ZombieDwarf first = minions.getFirst();
        TagValueOutput minionSave = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, level.registryAccess());
        first.saveWithoutId(minionSave);
        // Moria.dwarf(first.kind()) picks the entity type for the saved minion's kind, so the
        // saved data loads into the same type of dwarf.
        ZombieDwarf minionRestore = Moria.dwarf(first.kind()).create(level, EntitySpawnReason.LOAD);
        minionRestore.load(TagValueInput.create(ProblemReporter.DISCARDING,
                level.registryAccess(), minionSave.buildResult()));
        helper.assertTrue(minionRestore.summonedBy(king.getUUID()) && !minionRestore.shouldDropExperience(),
                "Reload preserves minion ownership and XP suppression");
        // The loaded copy carries first's UUID from the save; a random UUID keeps it apart from
        // the live minion before summonedBy is called with the king and the current game time, and
        // after one tick the copy must be removed.
        minionRestore.setUUID(UUID.randomUUID());
        minionRestore.summonedBy(king, level.getGameTime());
        minionRestore.tick();
        helper.assertTrue(minionRestore.isRemoved(), "Expired minion disappears");
        // Killing first must spawn no item entities near the king and must lower the reinforcement
        // count from 6 to 5.
        first.hurtServer(level, level.damageSources().genericKill(), 1_000.0F);
        first.discard();
        helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class,
                king.getBoundingBox().inflate(15.0D)).isEmpty(), "Summoned dwarves do not farm loot");
        helper.assertTrue(king.reinforcementCount() == 5, "Killing a minion releases its slot");

        // A lethal generic kill on the king must leave every dwarf in the earlier minion list
        // removed and must drop all twelve listed items within 15 blocks.
        king.hurtServer(level, level.damageSources().genericKill(), 100_000.0F);
        helper.assertTrue(minions.stream().allMatch(ZombieDwarf::isRemoved),
                "Boss death dismisses reinforcements");
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class,
                king.getBoundingBox().inflate(15.0D));
        for (Item item : new Item[] { Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE,
                Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS, Items.NETHERITE_SWORD, Items.MACE,
                Items.ELYTRA, Items.TOTEM_OF_UNDYING, Items.ENCHANTED_GOLDEN_APPLE,
                Items.NETHERITE_INGOT, Items.DIAMOND_BLOCK, Items.NETHER_STAR }) {
            helper.assertTrue(drops.stream().anyMatch(d -> d.getItem().is(item)),
                    "Guaranteed endgame drop: " + item);
        }
        // Counts dropped stacks that carry any enchantment. Each of their enchantments must be at
        // its maximum level, supported by that stack and compatible with every other enchantment
        // on it, and exactly seven such stacks must exist.
        int equipment = 0;
        for (ItemEntity drop : drops) {
            ItemStack stack = drop.getItem();
            var enchantments = stack.getEnchantments().entrySet();
            if (enchantments.isEmpty()) {
                continue;
            }
            equipment++;
            for (var enchantment : enchantments) {
                helper.assertTrue(enchantment.getIntValue()
                                == enchantment.getKey().value().getMaxLevel(),
                        "Maximum legal enchantment level");
                helper.assertTrue(enchantment.getKey().value().isSupportedItem(stack),
                        "Enchantment supports its item");
                // Checks every ordered pair of enchantments on the stack, skipping each one's
                // pairing with itself by key.
                for (var other : enchantments) {
                    if (!enchantment.getKey().equals(other.getKey())) {
                        helper.assertTrue(Enchantment.areCompatible(
                                enchantment.getKey(), other.getKey()), "All enchantments compatible");
                    }
                }
            }
        }
        helper.assertTrue(equipment == 7, "Seven maximally enchanted equipment pieces");
        // Removes the loot so it does not linger in the level after the test passes.
        drops.forEach(Entity::discard);
        Moria.LOG.info("MORIA KING PASS: health, armor, telegraphed hammer/stomp, range, dodge, "
                + "cover, rage, bounded summons, persistence, no minion loot/XP, death cleanup and "
                + "12 endgame rewards with valid max enchantments");
        helper.succeed();
    }

    public static void throne(GameTestHelper helper) {
        // Works in the depths dimension rather than the test's own level, with a Terrain built
        // from that level's seed and the configured cavern scale, which WorldLayout.site takes as
        // input.
        ServerLevel depths = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain terrain = new Terrain(depths.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site found = null;
        // Scans square rings of cells outward from (0, 0) up to radius 39. The continue skips
        // interior cells, so ring 2 checks only the 16 border cells of its 25, and the labeled
        // break stops at the first THRONE site, which lies in the nearest ring that has one.
        search:
        for (int radius = 0; radius < 40; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }
                    WorldLayout.Site site = WorldLayout.site(depths.getSeed(), x, z, terrain);
                    if (site != null && site.kind() == WorldLayout.Kind.THRONE) {
                        found = site;
                        break search;
                    }
                }
            }
        }
        helper.assertTrue(found != null, "Throne exists");
        // found is reassigned in the loop, so this effectively final copy is what the tick lambda
        // captures.
        WorldLayout.Site site = found;
        BlockPos pos = FallenKing.thronePosition(site);
        ChunkPos chunk = ChunkPos.containing(pos);
        CompletableFuture<?> loaded = depths.getChunkSource().addTicketAndLoadWithRadius(
                TicketType.PORTAL, chunk, 3);
        helper.addCleanup(ok -> depths.getChunkSource().removeTicketWithRadius(
                TicketType.PORTAL, chunk, 3));
        // One-element arrays let the lambda keep a tick counter and a flag between ticks; once
        // checked is set, later ticks skip the checks.
        int[] wait = { 0 };
        boolean[] checked = { false };
        helper.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000L);
            if (checked[0] || !loaded.isDone()) {
                return;
            }
            loaded.join();
            // Wait ten more ticks once the chunks have loaded.
            if (++wait[0] < 10) {
                return;
            }

            // The boss comes from world generation, not from this test, so exactly one king must
            // be within 30 blocks of the throne position.
            List<FallenKing> kings = depths.getEntitiesOfClass(FallenKing.class,
                    new AABB(pos).inflate(30.0D));
            helper.assertTrue(kings.size() == 1, "Exactly one king is serialized into the generated throne: "
                    + kings.size());
            FallenKing king = kings.getFirst();
            helper.assertTrue(king.getHomePosition().equals(pos) && king.getHealth() == 1_000.0F,
                    "King guards his actual throne at full strength");
            // A squared distance below 1.0 keeps the king within one block of the seat's bottom
            // centre.
            helper.assertTrue(king.distanceToSqr(Vec3.atBottomCenterOf(pos)) < 1.0D,
                    "King starts on the throne");
            helper.assertTrue(depths.noCollision(king),
                    "Giant fits seat, arms and backrest without collision");
            helper.assertTrue(!depths.getBlockState(pos.below()).isAir(),
                    "Throne supports boss feet");

            // The destination is the hall point at site-local (20, 0) converted to world x and z,
            // one block above the site floor; createPath with accuracy 0 must reach that exact
            // block.
            BlockPos destination = new BlockPos(site.worldX(20, 0), site.y() + 1, site.worldZ(20, 0));
            Path path = king.getNavigation().createPath(destination, 0);
            helper.assertTrue(path != null && path.canReach(),
                    "Giant can navigate down the throne into the hall");

            // The target has no AI and 1000 health, so it neither moves nor dies while the king
            // closes in.
            Pig intruder = EntityTypes.PIG.create(depths, EntitySpawnReason.COMMAND);
            intruder.setNoAi(true);
            intruder.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
            intruder.setHealth(1_000.0F);
            intruder.setPos(Vec3.atBottomCenterOf(destination));
            depths.addFreshEntity(intruder);
            // The cleanup discards the pig, every dwarf within 50 blocks of the throne that this
            // king summoned, and the king itself.
            helper.addCleanup(ok -> {
                intruder.discard();
                for (ZombieDwarf dwarf : depths.getEntitiesOfClass(ZombieDwarf.class,
                        new AABB(pos).inflate(50.0D))) {
                    if (dwarf.summonedBy(king.getUUID())) {
                        dwarf.discard();
                    }
                }
                king.discard();
            });
            // Set before the movement loop, so no later tick repeats the checks or spawns a second
            // pig.
            checked[0] = true;
            king.setTarget(intruder);
            // Runs up to 700 full entity ticks and stops once the king is within 6 blocks (36
            // squared). The king must then stand at most 1.5 blocks above the floor and within
            // that range.
            for (int i = 0; i < 700 && king.distanceToSqr(intruder) > 36.0D; i++) {
                king.tick();
            }
            helper.assertTrue(king.getY() <= site.y() + 1.5D
                            && king.distanceToSqr(intruder) <= 36.0D,
                    "Boss fully descends the throne and reaches the intruder: "
                            + king.position() + " floor=" + site.y()
                            + " target=" + intruder.position()
                            + " health=" + intruder.getHealth());
            checked[0] = true;
            Moria.LOG.info("MORIA KING THRONE PASS: one worldgen boss, correct home/health, clear supported hitbox, real path and movement down the throne");
            helper.succeed();
        });
    }
}
