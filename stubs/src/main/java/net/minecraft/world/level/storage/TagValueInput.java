// Stand-in for Minecraft's TagValueInput: a ValueInput reading from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, CompoundTag input) {
        this.reporter = reporter;
        this.input = input;
    }

    /**
     * This stub ignores registries, so read parses with plain NbtOps, unlike Minecraft, which
     * decodes through registry-aware ops built from it.
     */
    public static ValueInput create(ProblemReporter reporter, RegistryAccess registries, CompoundTag input) {
        return new TagValueInput(reporter, input);
    }

    public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }
    public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }
    public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) return Optional.empty();
        return codec.parse(NbtOps.INSTANCE, tag)
                .resultOrPartial(error -> reporter.report(() -> "Failed to decode " + key + ": " + error));
    }
}
