// Stand-in for Minecraft's Player: a living entity with a profile, game mode abilities and an inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);
    protected GameType gameType = GameType.SURVIVAL;

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Lacks attack speed, luck and interaction ranges, which Minecraft's player attributes
        // include.
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Unlike Minecraft, no damage game rules are checked.
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !abilities.invulnerable && !isSpectator() && super.canBeSeenAsEnemy();
    }

    @Override
    public boolean isPickable() {
        return !isSpectator() && super.isPickable();
    }

    /** No menus are open in the stand-in. */
    public void closeContainer() {
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public Component getDisplayName() {
        // Minecraft adds team formatting and hover and click events; this is the bare name.
        return getName();
    }

    /** Tries to sleep in the bed at pos; the refusal, or null when the player now sleeps. */
    public BedSleepingProblem startSleepInBed(net.minecraft.core.BlockPos pos) {
        // No distance, time or monster checks run here, unlike Minecraft's server player.
        BedSleepingProblem problem = net.minecraftforge.event.entity.player.PlayerSleepInBedEvent.BUS
                .post(new net.minecraftforge.event.entity.player.PlayerSleepInBedEvent(this)).getResultStatus();
        if (problem == null) sleepingPos = pos;
        return problem;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    private net.minecraft.core.BlockPos sleepingPos;

    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE
    }
}
