// Stand-in for Minecraft's TagValueOutput: a ValueOutput writing into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag output;

    private TagValueOutput(ProblemReporter reporter, CompoundTag output) {
        this.reporter = reporter;
        this.output = output;
    }

    /**
     * This stub ignores registries, so store encodes with plain NbtOps, unlike Minecraft, which
     * encodes through registry-aware ops.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, RegistryAccess registries) {
        return new TagValueOutput(reporter, new CompoundTag());
    }

    public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }
    public void putInt(String key, int value) { output.putInt(key, value); }
    public void putLong(String key, long value) { output.putLong(key, value); }
    public void putFloat(String key, float value) { output.putFloat(key, value); }
    public void putDouble(String key, double value) { output.putDouble(key, value); }
    public void putString(String key, String value) { output.putString(key, value); }

    public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(NbtOps.INSTANCE, value)
                .resultOrPartial(error -> reporter.report(() -> "Failed to encode " + key + ": " + error))
                .ifPresent(tag -> output.put(key, tag));
    }

    public CompoundTag buildResult() {
        return output;
    }
}
