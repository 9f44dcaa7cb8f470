// Stand-in for Minecraft's DamageSources: makes the damage sources used, and holds which damage-type tags each type is in.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    /**
     * Only these three types belong to any tag here, so no type is in IS_PROJECTILE, whereas
     * Minecraft's tag data places many more types in these tags.
     */
    private static final Map<ResourceKey<DamageType>, Set<TagKey<DamageType>>> TAGS = Map.of(
            DamageTypes.IN_WALL, Set.of(DamageTypeTags.BYPASSES_ARMOR),
            DamageTypes.INDIRECT_MAGIC, Set.of(DamageTypeTags.BYPASSES_ARMOR),
            DamageTypes.GENERIC_KILL, Set.of(DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_INVULNERABILITY));

    static boolean inTag(ResourceKey<DamageType> type, TagKey<DamageType> tag) {
        return TAGS.getOrDefault(type, Set.of()).contains(tag);
    }

    public DamageSource generic() {
        return new DamageSource(DamageTypes.GENERIC, null);
    }

    /** Kills outright: it goes through armour and invulnerability. */
    public DamageSource genericKill() {
        return new DamageSource(DamageTypes.GENERIC_KILL, null);
    }

    public DamageSource playerAttack(net.minecraft.world.entity.player.Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource indirectMagic(Entity source, Entity causing) {
        return new DamageSource(DamageTypes.INDIRECT_MAGIC, source, causing);
    }
}
