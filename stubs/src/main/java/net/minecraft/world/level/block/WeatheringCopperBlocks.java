// Stand-in for the copper families of Minecraft's Blocks (lanterns, bars, chains): one block per weathering stage, unwaxed and waxed.
package net.minecraft.world.level.block;

import java.util.function.Function;

public final class WeatheringCopperBlocks<B extends Block> {
    /**
     * Three stages only; Minecraft's copper families also have an oxidized one.
     */
    private final B unaffected, exposed, weathered;
    private final WeatheringCopperBlocks<B> waxed;

    /** Makes (and registers) {@code <name>}, {@code exposed_<name>}, {@code weathered_<name>} and their {@code waxed_} forms. */
    WeatheringCopperBlocks(String name, Function<String, B> make) { this(name, make, false); }

    private WeatheringCopperBlocks(String name, Function<String, B> make, boolean isWaxed) {
        String prefix = isWaxed ? "waxed_" : "";
        unaffected = make.apply(prefix + name);
        exposed = make.apply(prefix + "exposed_" + name);
        weathered = make.apply(prefix + "weathered_" + name);
        waxed = isWaxed ? this : new WeatheringCopperBlocks<>(name, make, true);
    }

    public WeatheringCopperBlocks<B> waxed() { return waxed; }
    public B unaffected() { return unaffected; }
    public B exposed() { return exposed; }
    public B weathered() { return weathered; }
}
