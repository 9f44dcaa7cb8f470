// Stand-in for Minecraft's Items: the items used.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only five items exist here, far fewer than Minecraft's.
 */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item BREAD = register("bread");
    public static final Item IRON_PICKAXE = register("iron_pickaxe");
    public static final Item TORCH = register("torch");
    public static final Item WRITTEN_BOOK = register("written_book");

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item("minecraft:" + name));
    }

    private Items() {}
}
