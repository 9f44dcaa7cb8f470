// Stand-in for Minecraft's ValueInput: what entities, block entities and spawners load their fields from.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

public interface ValueInput {
    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);

    /** The value under key decoded with codec; empty when absent or when it does not decode (reported). */
    <T> Optional<T> read(String key, Codec<T> codec);
}
