// Stand-in for Forge's PacketDistributor: turns a target (a player) into the players a message goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(T target) {
        return new PacketTarget(players.apply(target));
    }

    public record PacketTarget(List<ServerPlayer> players) {
    }
}
