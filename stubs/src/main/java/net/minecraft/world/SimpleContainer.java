// Stand-in for Minecraft's SimpleContainer: a fixed number of item slots (a villager's inventory).
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    /** Adds to stacks of the same item (up to 64), then to empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        for (ItemStack slot : items) {
            if (rest.isEmpty()) break;
            // Stacks here cap at 64 for every item; Minecraft uses the item's own maximum.
            if (!slot.isEmpty() && slot.is(rest.getItem()) && slot.getCount() < 64) {
                int moved = Math.min(64 - slot.getCount(), rest.getCount());
                slot.setCount(slot.getCount() + moved);
                rest.setCount(rest.getCount() - moved);
            }
        }
        for (int i = 0; i < items.length && !rest.isEmpty(); i++)
            if (items[i].isEmpty()) {
                items[i] = rest;
                rest = ItemStack.EMPTY;
            }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }
}
