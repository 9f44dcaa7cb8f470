// Stand-in for Minecraft's Villager: a plain villager carrying a small inventory.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * No brain, trades or profession here, unlike Minecraft's Villager.
 */
public class Villager extends PathfinderMob {
    private final SimpleContainer inventory = new SimpleContainer(8);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }
}
