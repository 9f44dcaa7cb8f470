// Stand-in for Minecraft's FloatGoal: keeps a mob afloat in water (there is no fluid physics here, so it never runs).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    /**
     * Unlike vanilla, this does not set the navigation's canFloat.
     */
    public FloatGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
