// Stand-in for Minecraft's StringTag: an NBT string.
package net.minecraft.nbt;

import java.util.Objects;

public record StringTag(String value) implements Tag {
    public StringTag {
        Objects.requireNonNull(value);
    }

    public StringTag copy() { return this; }

    static String quote(String text) {
        // Always uses double quotes here; Minecraft may quote with single quotes when the text
        // holds a double quote.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override public String toString() { return quote(value); }
}
