// Stand-in for Minecraft's LootTable: only named by resource keys here (loot tables are data for the real game).
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
