/*
 * Tracks the fallen king whose introduction the local player is watching and decides, whenever
 * asked, whether first-person hands are hidden. The stored king and player are dropped as soon as
 * any condition of the introduction stops holding.
 */
package fr.zalvivik;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The introduction hides the hands of the actual player first person view.
 */
public final class CinematicHands {
    private static FallenKing introKing;
    private static LocalPlayer introPlayer;
    private static int introEnd;

    /**
     * The end is measured on the king's own tickCount, minus ticks already elapsed, so an
     * introduction joined late ends sooner.
     */
    static void beginIntroduction(FallenKing king, int elapsed) {
        introKing = king;
        introPlayer = Minecraft.getInstance().player;
        introEnd = king.tickCount + KingIntro.DURATION - elapsed;
    }

    /**
     * End events for any other king are ignored.
     */
    static void endIntroduction(UUID king) {
        if (introKing != null && introKing.getUUID().equals(king)) {
            introKing = null;
            introPlayer = null;
        }
    }

    /**
     * Every condition is rechecked on each call. Since && binds tighter than ||, an active vault
     * cinematic hides the hands by itself, while the introduction hides them only when no screen
     * is open.
     */
    public static boolean hidden() {
        Minecraft mc = Minecraft.getInstance();
        if (introKing != null && (mc.level != introKing.level() || mc.player != introPlayer || introPlayer == null
                || !introPlayer.isAlive() || introPlayer.isRemoved() || introPlayer.isCreative()
                || introPlayer.isSpectator() || introKing.isRemoved() || !introKing.isAlive()
                || !introKing.introducing() || introKing.tickCount >= introEnd
                || introPlayer.distanceToSqr(introKing) > KingMusic.DISTANCE_SQR)) {
            introKing = null;
            introPlayer = null;
        }
        return VaultCinematic.active() || introKing != null && mc.gui.screen() == null;
    }

    private CinematicHands() {}
}
