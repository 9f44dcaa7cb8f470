// Stand-in for Minecraft's Component: chat text, literal or translatable with arguments, with appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text: literal text, or the translation of the key (the key itself when no language is set), then the siblings. */
    String getString();

    List<Component> getSiblings();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent empty() { return literal(""); }
}
