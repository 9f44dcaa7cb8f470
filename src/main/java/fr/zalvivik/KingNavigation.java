package fr.zalvivik;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;

/** The Fallen King's navigation: ground paths for a large walker that steps over whole blocks. */
final class KingNavigation extends GroundPathNavigation {
    KingNavigation(Mob king, Level level) {
        super(king, level);
        // The king never opens doors, and it may float, so its paths can cross water.
        setCanOpenDoors(false);
        setCanFloat(true);
    }
}
