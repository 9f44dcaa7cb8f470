// Stand-in for Minecraft's Screen: an open menu or dialog (nothing is drawn).
package net.minecraft.client.gui.screens;

public class Screen {
}
