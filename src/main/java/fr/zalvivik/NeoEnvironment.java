/*
 * Registers a bed-sleep listener that, only in the depths dimension, refuses sleep as not possible
 * now unless another handler has already set a result.
 */
package fr.zalvivik;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;

final class NeoEnvironment
{
    static void register()
    {
        PlayerSleepInBedEvent.BUS.addListener( e ->
        {
            if (!e.getEntity().level().dimension().equals( Moria.DEPTHS )) return;
            if (e.getResultStatus() == null) e.setResult( Player.BedSleepingProblem.NOT_POSSIBLE_NOW );
        } );
    }
}
