// Stand-in for Minecraft's FluidState: the fluid in a block cell (sources only; no flow).
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;
    private final boolean source;

    public FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return source; }
    public boolean is(Fluid fluid) { return type == fluid; }

    @Override public String toString() { return "FluidState{" + type + "}"; }
}
