// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission, and where feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    /**
     * The text name comes from the display name here; Minecraft takes it from the entity's plain
     * name.
     */
    public CommandSourceStack withEntity(Entity e) { return new CommandSourceStack(source, position, level, permissionLevel, e.getDisplayName().getString(), e.getDisplayName(), server, e); }
    public CommandSourceStack withPosition(Vec3 p) { return new CommandSourceStack(source, p, level, permissionLevel, textName, displayName, server, entity); }
    public CommandSourceStack withLevel(ServerLevel l) { return new CommandSourceStack(source, position, l, permissionLevel, textName, displayName, server, entity); }
    public CommandSourceStack withPermission(int p) { return new CommandSourceStack(source, position, level, p, textName, displayName, server, entity); }

    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * broadcastToAdmins is ignored and the message always goes to the source; Minecraft checks
     * whether the source accepts success output and, when asked, also tells operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { source.sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }
}
