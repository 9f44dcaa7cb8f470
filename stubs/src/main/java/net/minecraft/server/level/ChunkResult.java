// Stand-in for Minecraft's ChunkResult: a loaded chunk or the reason it could not be had.
package net.minecraft.server.level;

public interface ChunkResult<T> {
    boolean isSuccess();
    T orElse(T fallback);
    String getError();

    static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>() {
            public boolean isSuccess() { return true; }
            public T orElse(T fallback) { return value; }
            public String getError() { return null; }
        };
    }

    static <T> ChunkResult<T> error(String error) {
        return new ChunkResult<>() {
            public boolean isSuccess() { return false; }
            public T orElse(T fallback) { return fallback; }
            public String getError() { return error; }
        };
    }
}
