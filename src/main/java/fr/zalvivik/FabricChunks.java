package fr.zalvivik;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_2818;

/** Remembers freshly generated chunks; entries vanish once a chunk is garbage collected. */
public final class FabricChunks {
    /**
     * Weak keys let a chunk drop out once nothing else holds it. WeakHashMap is not thread-safe,
     * so both methods lock the class.
     */
    private static final Set<class_2818> GENERATED = Collections.newSetFromMap(new WeakHashMap<>());

    public static synchronized void generated(class_2818 chunk) {
        GENERATED.add(chunk);
    }

    static synchronized boolean isNew(class_2818 chunk) {
        return GENERATED.contains(chunk);
    }
}
