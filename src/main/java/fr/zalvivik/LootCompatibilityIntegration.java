/*
 * Rolls loot tables into a throwaway chest and checks the results as a game test. draw turns one
 * table and seed into item totals. test rolls eight chest families over 256 seeds each, then the
 * fallen king tables. The system property moria.lootFixture decides whether optional bonus loot
 * must appear or must be absent.
 */
package fr.zalvivik;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/** Deterministic seeded rolls of the compatibility loot tables, with or without a fixture datapack. */
public final class LootCompatibilityIntegration {
    /**
     * Reading the slots is what fills the chest: the vanilla randomizable container unpacks its
     * loot table on first access, using the level and seed set just before. Stacks of one item are
     * summed, e.g. stacks of 3 and 2 bricks give BRICK=5. An empty table gives an empty map.
     */
    private static Map<Item, Integer> draw(ServerLevel level, String table, long seed) {
        ChestBlockEntity chest = new ChestBlockEntity(BlockPos.ZERO, Blocks.CHEST.defaultBlockState());
        chest.setLevel(level);
        chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, Moria.id(table)));
        chest.setLootTableSeed(seed);
        Map<Item, Integer> result = new HashMap<>();
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (!stack.isEmpty()) {
                result.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        return result;
    }

    public static void test(GameTestHelper h) {
        boolean fixture = Boolean.getBoolean("moria.lootFixture");
        ServerLevel level = h.getLevel();
        Map<String, Set<Item>> allowed = Map.of(
                "mine", Set.of(Items.BRICK, Items.RABBIT_FOOT), "forge", Set.of(Items.BRICK, Items.CLOCK),
                "gate", Set.of(Items.BRICK, Items.FLINT), "watch", Set.of(Items.RABBIT_FOOT, Items.FLINT),
                "archive", Set.of(Items.GLOW_INK_SAC, Items.RABBIT_FOOT),
                "necropolis", Set.of(Items.GLOW_INK_SAC, Items.FLINT),
                "city", Set.of(Items.CLOCK, Items.RABBIT_FOOT),
                "throne", Set.of(Items.PRISMARINE_SHARD, Items.GLOW_INK_SAC));
        for (var entry : allowed.entrySet()) {
            String name = entry.getKey();
            int hits = 0, misses = 0;
            Set<Item> seen = new HashSet<>();
            for (int n = 1; n <= 256; n++) {
                // Seeds are 7919, 15838 and so on, computed in long arithmetic.
                long seed = n * 7919L;
                var bonus = draw(level, "compat/chests/" + name, seed);
                if (bonus.isEmpty()) misses++;
                else hits++;
                seen.addAll(bonus.keySet());
                h.assertTrue(entry.getValue().containsAll(bonus.keySet()), "Only the intended bonus categories in " + name);
                int total = bonus.values().stream().mapToInt(Integer::intValue).sum();
                // mine and forge may give up to four bonus items in total per roll; the others may
                // give at most two.
                h.assertTrue(total <= (name.equals("mine") || name.equals("forge") ? 4 : 2), "Bounded bonus count in " + name);
                // Only the first 32 seeds also roll the base table, drawing it twice with one seed
                // to check that it repeats.
                if (n <= 32) {
                    var full = draw(level, "chests/" + name, seed);
                    h.assertTrue(!full.isEmpty(), "Original chest loot survives in " + name);
                    h.assertTrue(full.equals(draw(level, "chests/" + name, seed)), "Loot remains reproducible for a saved chest seed");
                }
            }
            // With the fixture, more than 15 of the 256 rolls must give bonus loot, more than 15
            // must give none, and every allowed item must turn up at least once. Without it, no
            // roll may give anything.
            h.assertTrue(fixture ? (hits > 15 && misses > 15 && seen.equals(entry.getValue()))
                    : hits == 0, "Optional content is " + (fixture ? "discoverable, thematic and not guaranteed"
                    : "absent without provider mods") + " in " + name);
        }
        for (int n = 1; n <= 32; n++) {
            var bonus = draw(level, "compat/entities/fallen_king", n * 7919L);
            h.assertTrue(fixture ? bonus.equals(Map.of(Items.PRISMARINE_SHARD, 2)) : bonus.isEmpty(),
                    "King has two optional royal rewards, zero without providers");
            var full = draw(level, "chests/fallen_king", n * 7919L);
            // This counts distinct items, since draw merges stacks by item.
            h.assertTrue(full.size() >= 8, "King retains his vanilla endgame rewards");
        }
        Moria.LOG.info("MORIA LOOT PASS: eight chest families, optional/missing item and tag references, seeded rolls, bounded bonuses, royal rewards; external datapack={}", fixture);
        h.succeed();
    }
}
