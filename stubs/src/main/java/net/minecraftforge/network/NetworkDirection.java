// Stand-in for Forge's NetworkDirection: which side a message travels to.
package net.minecraftforge.network;

/**
 * Only PLAY_TO_CLIENT exists here; Forge also has PLAY_TO_SERVER.
 */
public enum NetworkDirection { PLAY_TO_CLIENT }
