package fr.zalvivik;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Sets a mob's configured maximum health while keeping its current health ratio. */
final class MobBalance {
    static void health(LivingEntity mob, String id) {
        float previousMaximum = mob.getMaxHealth();
        float previousCurrent = mob.getHealth();
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(MoriaConfig.health(id));
        // Keeps the health ratio: 10 of 20 with a new maximum of 40 becomes 20. A zero old maximum
        // gives 0 instead of dividing by zero.
        mob.setHealth(previousMaximum > 0 ? previousCurrent * mob.getMaxHealth() / previousMaximum : 0);
    }

    private MobBalance() {}
}
