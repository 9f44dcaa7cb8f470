// Stand-in for the colour families of Minecraft's Blocks (beds, wool, carpets, stained glass, terracotta): one block per colour.
package net.minecraft.world.level.block;

import java.util.function.Function;

public final class ColoredBlocks<B extends Block> {
    /**
     * Only four of Minecraft's sixteen colours.
     */
    private final B gray, brown, green, red;

    /** Makes (and registers) the block named {@code <colour>_<name>} for each colour. */
    ColoredBlocks(String name, Function<String, B> make) {
        gray = make.apply("gray_" + name);
        brown = make.apply("brown_" + name);
        green = make.apply("green_" + name);
        red = make.apply("red_" + name);
    }

    public B gray() { return gray; }
    public B brown() { return brown; }
    public B green() { return green; }
    public B red() { return red; }
}
