// Stand-in for Minecraft's MoveControl: walks a mob straight toward a wanted position (no physics: it sets the position).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    private boolean moving;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        this.speedModifier = speedModifier;
        moving = true;
    }

    /** One tick of walking: at most the mob's movement speed times the modifier, facing the way it goes. */
    public void tick() {
        if (!moving) return;
        moving = false;
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Speed times modifier is blocks per tick here; vanilla feeds it through friction-scaled
        // travel.
        double step = Math.min(distance, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        mob.setSpeed((float) step);
        if (step <= 1.0E-4) return;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
        double f = step / distance;
        mob.setPos(mob.getX() + dx * f, mob.getY() + (wantedY - mob.getY()) * f, mob.getZ() + dz * f);
    }
}
