/*
 * Makes each Basalisk segment a part entity that holds no state of its own: whether it can be
 * targeted and what damage does to it are answered by the parent, using the segment's index.
 */
package fr.zalvivik;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraftforge.entity.PartEntity;

/** Server-authoritative, independently targetable body segment. */
public final class BasaliskPart extends PartEntity<Basalisk> {
    public final int index;

    public BasaliskPart(Basalisk parent, int index) { super(parent); this.index = index; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder data) {}
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
    /**
     * Never saved on its own; broken and damaged segments persist through the parent's saved data.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return getParent().partActive(index); }
    /**
     * Treats the parent as the same entity, so identity checks against the parent also match its
     * parts.
     */
    @Override public boolean is(Entity other) { return this == other || getParent() == other; }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return getParent().hurtPart(index, level, source, amount);
    }
}
