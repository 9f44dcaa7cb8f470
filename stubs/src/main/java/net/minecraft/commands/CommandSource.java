// Stand-in for Minecraft's CommandSource: where command feedback is written (the console, a player).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
