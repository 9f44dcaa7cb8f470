// Stand-in for Forge's CustomPayloadEvent: only its Context, handed to message consumers.
package net.minecraftforge.event.network;

public final class CustomPayloadEvent {
    /**
     * Empty here; Forge's Context offers getSender, enqueueWork and setPacketHandled.
     */
    public static final class Context {
    }

    private CustomPayloadEvent() {
    }
}
