// Stand-in for Minecraft's NbtOps: DynamicOps over the NBT Tag tree.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    public Tag empty() { return EndTag.INSTANCE; }

    /**
     * Chooses the tag by the boxed type, so an Integer becomes an IntTag; Minecraft's NbtOps turns
     * every Number passed to createNumeric into a DoubleTag.
     */
    public Tag createNumeric(Number value) {
        if (value instanceof Byte b) return new ByteTag(b);
        if (value instanceof Short s) return new ShortTag(s);
        if (value instanceof Integer i) return new IntTag(i);
        if (value instanceof Long l) return new LongTag(l);
        if (value instanceof Float f) return new FloatTag(f);
        return new DoubleTag(value.doubleValue());
    }

    public Tag createBoolean(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }
    public Tag createString(String value) { return new StringTag(value); }

    public Tag createList(List<Tag> elements) {
        ListTag list = new ListTag();
        list.addAll(elements);
        return list;
    }

    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }

    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag n) return DataResult.success(n.box());
        return DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<Boolean> getBooleanValue(Tag input) {
        if (input instanceof NumericTag n) return DataResult.success(n.box().byteValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) return DataResult.success(s.value());
        return DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(new ArrayList<>(list));
        return DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : compound.keySet()) map.put(key, compound.get(key));
        return DataResult.success(map);
    }

    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) return (U) input.copy();
        if (input instanceof CompoundTag compound) {
            Map<String, U> entries = new LinkedHashMap<>();
            for (String key : compound.keySet()) entries.put(key, convertTo(outOps, compound.get(key)));
            return outOps.createMap(entries);
        }
        if (input instanceof ListTag list) return outOps.createList(list.stream().map(t -> convertTo(outOps, t)).toList());
        if (input instanceof StringTag s) return outOps.createString(s.value());
        if (input instanceof NumericTag n) return outOps.createNumeric(n.box());
        return outOps.empty();
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
