// Stand-in for Minecraft's DataFixTypes: the kinds of saved data an upgrade applies to (no upgrades here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_RANDOM_SEQUENCES
}
