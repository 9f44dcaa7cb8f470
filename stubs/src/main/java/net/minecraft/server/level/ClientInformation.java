// Stand-in for Minecraft's ClientInformation: the options a player's client reports (language, view distance).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2); }
}
