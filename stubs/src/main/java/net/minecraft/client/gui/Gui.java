// Stand-in for Minecraft's Gui: holds the screen currently open, if any.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /**
     * Minecraft keeps the open screen on the client object, not on Gui.
     */
    private Screen screen;

    public Screen screen() { return screen; }

    public void setScreen(Screen screen) { this.screen = screen; }
}
