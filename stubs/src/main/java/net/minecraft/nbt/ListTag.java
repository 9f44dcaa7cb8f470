// Stand-in for Minecraft's ListTag: an ordered list of NBT tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this.list = new ArrayList<>();
    }

    private ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int index, Tag tag) { return list.set(index, Objects.requireNonNull(tag)); }
    @Override public void add(int index, Tag tag) { list.add(index, Objects.requireNonNull(tag)); }
    @Override public Tag remove(int index) { return list.remove(index); }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(list.size());
        for (Tag tag : list) copied.add(tag.copy());
        return new ListTag(copied);
    }

    @Override
    public String toString() {
        // This also changes ", " inside element text; Minecraft's printer keeps it.
        return list.toString().replace(", ", ",");
    }
}
