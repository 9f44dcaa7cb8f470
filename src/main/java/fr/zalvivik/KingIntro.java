/*
 * Runs a timed cutscene while a FallenKing introduces itself, freezing nearby players and showing
 * them a title and text. start opens a Scene for the king, removes ambient monsters from its room
 * and locks every eligible player as a Viewer. On each server tick, tick advances every scene by
 * one tick until DURATION. During a scene it adds newly eligible players, clears monsters every 20
 * ticks, holds the king and viewers in place, and refreshes the text every second tick. A viewer
 * is released on death, logout, dimension change, clone or respawn, or when the player stops being
 * eligible. Every scene belonging to a stopping server is ended.
 */
package fr.zalvivik;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

final class KingIntro {
    /**
     * Scene length in server ticks, which is 20 seconds at the normal tick rate.
     */
    static final int DURATION = 400;
    /**
     * Id of the transient attribute modifier. The same id is used to add the lock in join and to
     * remove it in release.
     */
    static final Identifier LOCK = Moria.id("king_intro_lock");
    private static final class Scene {
        final FallenKing king; final ServerLevel level; final AABB room; int elapsed;
        Scene(FallenKing king) { this.king = king; this.level = (ServerLevel) king.level(); this.room = room(king); }
    }
    /**
     * Stores the exact player object as well as its UUID, so a replacement player with the same
     * UUID does not count as locked. anchor is the position captured at join, and the player is
     * held there.
     */
    private record Viewer(ServerPlayer player, UUID king, Vec3 anchor) {}
    /**
     * Keyed by king UUID and kept in insertion order. Callers iterate over a copy because stop
     * removes entries.
     */
    private static final Map<UUID, Scene> SCENES = new LinkedHashMap<>();
    /**
     * Keyed by player UUID, so a player can view only one scene at a time.
     */
    private static final Map<UUID, Viewer> VIEWERS = new HashMap<>();

    static void register() {
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> tick(e.server()));
        // Locked viewers are shielded from any damage that does not bypass invulnerability.
        LivingAttackEvent.BUS.addListener(e -> e.getEntity() instanceof ServerPlayer p
                && locked(p) && !e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY));
        LivingDeathEvent.BUS.addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) release(p); });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) release(p); });
        PlayerEvent.PlayerChangedDimensionEvent.BUS.addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) release(p); });
        // For a clone, the original player is the one holding the viewer entry and the modifiers.
        PlayerEvent.Clone.BUS.addListener(e -> { if (e.getOriginal() instanceof ServerPlayer p) release(p); });
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) release(p); });
        ServerStoppedEvent.BUS.addListener(e -> {
            // Only scenes on the stopping server are ended. The copy is needed because stop
            // removes entries from SCENES.
            for (Scene s : List.copyOf(SCENES.values())) if (s.level.getServer() == e.getServer()) stop(s.king);
        });
    }

    static boolean locked(ServerPlayer player) {
        // An identity check rather than an equals check: a new ServerPlayer object under the same
        // UUID is not treated as locked.
        Viewer v = VIEWERS.get(player.getUUID()); return v != null && v.player() == player;
    }

    static void start(FallenKing king) {
        Scene scene = new Scene(king);
        // The scene is registered before cleaning and joining, so the first viewers get the text
        // for elapsed 0.
        SCENES.put(king.getUUID(), scene); clean(scene); join(scene);
    }

    /**
     * Uses the throne hall's box only when the king's home in the Depths is the exact throne
     * position of a throne site. Any other king gets its bounding box grown by 32 blocks
     * horizontally and 12 vertically.
     */
    static AABB room(FallenKing king) {
        if (king.hasHome() && king.level().dimension().equals(Moria.DEPTHS)) {
            ServerLevel level = (ServerLevel) king.level();
            BlockPos home = king.getHomePosition();
            WorldLayout.Site site = WorldLayout.siteAt(level.getSeed(), home.getX(), home.getZ(),
                    new Terrain(level.getSeed(), MoriaConfig.cavernScale));
            if (site != null && site.kind() == WorldLayout.Kind.THRONE
                    && FallenKing.thronePosition(site).equals(home)) return room(site);
        }
        return king.getBoundingBox().inflate(32.0, 12.0, 32.0);
    }
    static AABB room(WorldLayout.Site site) {
        // Site-local corners (-52, -27) and (55, 27) are converted to world coordinates. min/max
        // handles any orientation, and the +1 includes the far block. The box spans heights y+1 to
        // y+39.
        int x1 = site.worldX(-52, -27), z1 = site.worldZ(-52, -27);
        int x2 = site.worldX(55, 27), z2 = site.worldZ(55, 27);
        return new AABB(Math.min(x1, x2), site.y() + 1, Math.min(z1, z2),
                Math.max(x1, x2) + 1D, site.y() + 39, Math.max(z1, z2) + 1D);
    }

    private static boolean inScene(Scene scene, Entity entity) {
        // The entity must be on the same level and inside the room. A king anchored at a home in
        // the Depths covers the whole room; otherwise the entity must be in the king's line of
        // sight.
        return entity.level() == scene.level && scene.room.contains(entity.position())
                && (scene.king.hasHome() && scene.level.dimension().equals(Moria.DEPTHS)
                || scene.king.hasLineOfSight(entity));
    }

    private static boolean eligible(Scene scene, ServerPlayer player) {
        // The player-list lookup must return this same object, so stale or replaced player
        // instances are excluded.
        return player.isAlive() && !player.isRemoved() && !player.isCreative()
                && !player.isSpectator() && scene.level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && inScene(scene, player);
    }

    private static void join(Scene scene) {
        for (ServerPlayer player : scene.level.players()) {
            if (!eligible(scene, player) || VIEWERS.containsKey(player.getUUID())) continue;
            // Dismounts the player so the anchor position can be held.
            player.stopRiding();
            VIEWERS.put(player.getUUID(), new Viewer(player, scene.king.getUUID(), player.position()));
            for (Holder<Attribute> attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
                AttributeInstance instance = player.getAttribute(attribute);
                // ADD_MULTIPLIED_TOTAL with -1 multiplies the final value by zero, which removes
                // walking and jumping. Using update avoids stacking a second modifier with the
                // same id.
                if (instance != null) instance.addOrUpdateTransientModifier(new AttributeModifier(
                        LOCK, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0;
            // No fade in or out, and 20 ticks of display time. show refreshes the title every
            // second tick, so it stays on screen.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 20, 0));
            // Music starts at the scene's current elapsed tick, so late joiners are in step.
            KingMusic.start(player, scene.king, scene.elapsed);
            show(player, scene.elapsed);
        }
    }

    static String textAt(String language, int elapsed) {
        return MoriaLanguage.introText(language, elapsed);
    }
    private static void show(ServerPlayer player, int elapsed) {
        // The text is chosen by the client's language setting and the current tick.
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(textAt(
                player.clientInformation().language(), elapsed)).withStyle(ChatFormatting.WHITE)));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.translatable("entity.moria.fallen_king")
                .withStyle(ChatFormatting.GOLD)));
    }

    static void tick(MinecraftServer server) {
        for (Scene scene : List.copyOf(SCENES.values())) {
            if (scene.level.getServer() != server) continue;
            if (!scene.king.isAlive() || scene.king.isRemoved()
                    || !scene.king.introducing() || scene.elapsed >= DURATION) { stop(scene.king); continue; }
            join(scene);
            // Repeats monster clearing once a second, starting at elapsed 0.
            if (scene.elapsed % 20 == 0) clean(scene);
            scene.king.getNavigation().stop(); scene.king.setDeltaMovement(Vec3.ZERO);
            for (Viewer viewer : List.copyOf(VIEWERS.values())) {
                if (!viewer.king().equals(scene.king.getUUID())) continue;
                ServerPlayer player = viewer.player();
                if (!eligible(scene, player)) { release(player); continue; }
                // The threshold 0.0001 is squared distance, which is 0.01 blocks. The teleport
                // keeps the player's current rotation, so only position is held.
                if (player.position().distanceToSqr(viewer.anchor()) > 0.0001)
                    player.connection.teleport(viewer.anchor().x, viewer.anchor().y, viewer.anchor().z,
                            player.getYRot(), player.getXRot());
                player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0;
                if (scene.elapsed % 2 == 0) show(player, scene.elapsed);
            }
            // Elapsed runs from 0 to 399, and the scene stops on the same tick it reaches 400.
            if (++scene.elapsed >= DURATION) stop(scene.king);
        }
    }

    /**
     * Matches monsters spawned naturally or during chunk generation that have no persistence and
     * no custom name. ZombieDwarf, Basalisk and FallenKing are excluded, so those are never
     * discarded by clean.
     */
    static boolean ambientMonster(Mob mob) {
        EntitySpawnReason reason = mob.getSpawnReason();
        return mob.getType().getCategory() == MobCategory.MONSTER
                && (reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION)
                && !mob.isPersistenceRequired() && !mob.requiresCustomPersistence() && !mob.hasCustomName()
                && !(mob instanceof ZombieDwarf) && !(mob instanceof Basalisk)
                && !(mob instanceof FallenKing);
    }

    private static void clean(Scene scene) {
        for (Mob mob : scene.level.getEntitiesOfClass(Mob.class, scene.room,
                m -> ambientMonster(m) && inScene(scene, m))) mob.discard();
    }

    static void stop(FallenKing king) {
        // A king on a client-side level is ignored.
        if (!(king.level() instanceof ServerLevel)) return;
        SCENES.remove(king.getUUID());
        for (Viewer viewer : List.copyOf(VIEWERS.values())) if (viewer.king().equals(king.getUUID()))
            release(viewer.player());
        // Called only after every viewer of this king has been released.
        king.finishIntroduction();
    }

    private static void release(ServerPlayer player) {
        // The entry is removed first, so a repeated release for the same player returns early.
        Viewer viewer = VIEWERS.get(player.getUUID()); if (viewer == null) return;
        VIEWERS.remove(player.getUUID());
        // Modifiers are removed from the stored player object, which is the one join changed.
        ServerPlayer original = viewer.player();
        for (Holder<Attribute> attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance instance = original.getAttribute(attribute);
            if (instance != null) instance.removeModifier(LOCK);
        }
        original.setDeltaMovement(Vec3.ZERO); original.fallDistance = 0;
        // The true flag also resets the title timing set in join.
        original.connection.send(new ClientboundClearTitlesPacket(true));
    }

    private KingIntro() {}
}
