package fr.zalvivik;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;

final class NeoEnvironment
{
    static void register()
    {
        NeoForge.EVENT_BUS.addListener( (CanPlayerSleepEvent e) ->
        {
            if (!e.getLevel().dimension().equals( Moria.DEPTHS )) return;
            if (e.getProblem() == null) e.setProblem( Player.BedSleepingProblem.NOT_POSSIBLE_NOW );
        } );
    }
}
