// Stand-in for Minecraft's Util: shared executors and small helpers.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    /**
     * Both IO pools share this one, whereas Minecraft's are separate.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in IO");
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService nonCriticalIoPool() { return IO; }
    public static ExecutorService ioPool() { return IO; }
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    private Util() {}
}
