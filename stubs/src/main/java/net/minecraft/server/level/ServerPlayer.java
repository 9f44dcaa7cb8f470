// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, client options, game mode and advancements.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player implements net.minecraft.commands.CommandSource {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final MinecraftServer server;
    private ClientInformation clientInformation;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    /** Sets the game mode and the abilities that come with it; false when it was already this mode. */
    public boolean setGameMode(GameType mode) {
        // Unlike Minecraft, no game-mode event is posted and the client is not told.
        if (mode == gameType) return false;
        gameType = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().flying = mode == GameType.SPECTATOR || getAbilities().flying && getAbilities().mayfly;
        return true;
    }

    /** The source of the commands this player types: at the player, with operator rights if an operator. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        // Every operator gets level 4 here, while Minecraft gives the level set for that operator.
        return new net.minecraft.commands.CommandSourceStack(this, position(), level(),
                server.getPlayerList().isOp(getUUID()) ? 4 : 0, getName().getString(), getDisplayName(), server, this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, false));
    }

    /** The action-bar message. */
    public void sendOverlayMessage(Component message) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, true));
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        if (connection != null) connection.teleport(x, y, z, getYRot(), getXRot());
        else super.teleportTo(x, y, z);
    }

    /** A player keeps its instance across levels: it leaves the old level's players, joins the new one's, and the dimension change is posted. */
    @Override
    public ServerPlayer teleport(TeleportTransition transition) {
        ServerLevel from = level(), to = transition.newLevel();
        if (to != from) {
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(to);
            to.addDuringTeleport(this);
        }
        snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.deltaMovement());
        if (to != from) PlayerEvent.PlayerChangedDimensionEvent.BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
        transition.postTeleportTransition().onTransition(this);
        return this;
    }
}
