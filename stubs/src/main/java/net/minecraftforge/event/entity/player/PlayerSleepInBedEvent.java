// Stand-in for Forge's PlayerSleepInBedEvent: posted when a player tries to sleep; a listener may set a refusal.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Forge's also gives the bed position; this stub does not.
 */
public class PlayerSleepInBedEvent extends PlayerEvent {
    public static final EventBus<PlayerSleepInBedEvent> BUS = EventBus.create(PlayerSleepInBedEvent.class);
    private Player.BedSleepingProblem result;

    public PlayerSleepInBedEvent(Player player) {
        super(player);
    }

    /** The refusal set by a listener; null lets the player sleep. */
    public Player.BedSleepingProblem getResultStatus() {
        return result;
    }

    public void setResult(Player.BedSleepingProblem result) {
        this.result = result;
    }
}
