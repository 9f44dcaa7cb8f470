/*
 * Wraps one NBT compound so callers can write primitives, read them back with a fallback, and
 * store or parse codec-encoded values under a key. Every write lands directly in the tag passed to
 * the constructor, so the caller's compound holds the changes.
 */
package fr.zalvivik;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

final class NeoData
{
    private final CompoundTag tag;

    NeoData( CompoundTag tag )
    {
        this.tag = tag;
    }

    void putInt( String k, int v )
    {
        tag.putInt( k, v );
    }

    void putLong( String k, long v )
    {
        tag.putLong( k, v );
    }

    void putFloat( String k, float v )
    {
        tag.putFloat( k, v );
    }

    void putBoolean( String k, boolean v )
    {
        tag.putBoolean( k, v );
    }

    int getIntOr( String k, int fallback )
    {
        // Example: a missing key, or a key holding a string, returns the fallback; an int, long,
        // float or byte is read and converted to int.
        return tag.contains( k, Tag.TAG_ANY_NUMERIC ) ? tag.getInt( k ) : fallback;
    }

    long getLongOr( String k, long fallback )
    {
        return tag.contains( k, Tag.TAG_ANY_NUMERIC ) ? tag.getLong( k ) : fallback;
    }

    float getFloatOr( String k, float fallback )
    {
        return tag.contains( k, Tag.TAG_ANY_NUMERIC ) ? tag.getFloat( k ) : fallback;
    }

    boolean getBooleanOr( String k, boolean fallback )
    {
        // Booleans are saved as numeric bytes, so the same numeric type check applies here.
        return tag.contains( k, Tag.TAG_ANY_NUMERIC ) ? tag.getBoolean( k ) : fallback;
    }

    <T> void store( String k, Codec<T> codec, T value )
    {
        tag.put( k, codec.encodeStart( NbtOps.INSTANCE, value ).getOrThrow() );
    }

    <T> Optional<T> read( String k, Codec<T> codec )
    {
        // A value that fails to decode yields an empty Optional, the same as an absent key,
        // whereas store throws on an encoding error.
        return tag.contains( k )
            ? codec.parse( NbtOps.INSTANCE, tag.get( k ) ).result()
            : Optional.empty();
    }
}
