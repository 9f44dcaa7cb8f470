// Stand-in for Forge's BusGroup: the token of one mod's event buses (see RegisterEvent.getBus).
package net.minecraftforge.eventbus.api.bus;

public final class BusGroup {
}
