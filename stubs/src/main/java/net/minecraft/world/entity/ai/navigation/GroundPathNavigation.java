// Stand-in for Minecraft's GroundPathNavigation: the navigation of walking mobs.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;
    private boolean canFloat;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /**
     * The flag is stored but nothing reads it, while in Minecraft it changes which paths can be
     * found.
     */
    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }
}
