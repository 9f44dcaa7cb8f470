/*
 * Game test that drops an AI-less Basalisk six blocks above a three-level stepped floor and checks
 * it after 70 ticks. It must have settled, with most segments on the surface that
 * BasaliskGrounding.support reports, render poses matching hitboxes, a raised head and a low tail.
 * It then checks that a mock player's real attack packet and an arrow damage the segments they
 * hit.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class BasaliskGroundingIntegration {
    /**
     * Reads a segment's health by saving the whole entity and reading the key BasaliskSegment
     * followed by i-1, so part 8 maps to BasaliskSegment7; a missing key reads as 16, the value
     * the melee check compares against.
     */
    private static float health(Basalisk b, int i) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, b.registryAccess());
        b.saveWithoutId(out);
        return TagValueInput.create(ProblemReporter.DISCARDING, b.registryAccess(), out.buildResult())
                .getFloatOr("BasaliskSegment" + (i - 1), 16.0F);
    }

    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos origin = h.absolutePos(new BlockPos(80, 200, 80));
        ChunkPos chunk = ChunkPos.containing(origin);
        level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, chunk, 4);
        h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 4));
        for (int x = -10; x <= 10; x++) for (int z = -38; z <= 10; z++) {
            // The floor top sits at origin Y for z from -12 to 10, two blocks lower for z from -23
            // to -13, and four blocks lower for z below -23, since deepslate fills only y < -drop
            // and air fills the rest up to 18.
            int drop = z < -23 ? 4 : z < -12 ? 2 : 0;
            for (int y = -5; y <= 18; y++)
                level.setBlock(origin.offset(x, y, z), (y < -drop ? Blocks.DEEPSLATE : Blocks.AIR).defaultBlockState(), 3);
        }
        Basalisk b = Moria.BASALISK.get().create(level, EntitySpawnReason.COMMAND);
        b.setNoAi(true); b.setPersistenceRequired();
        b.setPos(Vec3.atBottomCenterOf(origin).add(0, 6, 0));
        level.addFreshEntity(b);
        h.addCleanup(ok -> b.discard());
        // Calls tick by hand on any test tick in which tickCount has not changed since the
        // previous check, so the entity keeps advancing even when the level does not tick it.
        int[] previousTick = { b.tickCount }; h.onEachTick(() -> { if (b.tickCount == previousTick[0]) b.tick(); previousTick[0] = b.tickCount; });
        h.runAfterDelay(70, () -> {
            h.assertTrue(Math.abs(b.getY() - origin.getY()) < .04,
                    "Idle creature settles onto the floor without a target: y=" + b.getY() + " floor=" + origin.getY());
            h.assertTrue(b.getTarget() == null, "Ground placement does not require an attack target");
            int touching = 0;
            // Checks segments 3 to 18. A segment counts as touching when its box bottom plus 0.08
            // is within 0.18 of the support found below its centre, and a NaN support never
            // counts. At least 13 of these 16 must touch.
            for (int i = 3; i < 19; i++) {
                var box = b.getParts()[i].getBoundingBox();
                Vec3 center = box.getCenter();
                double floor = BasaliskGrounding.support(level, center.x, center.z, b.getY() + 2, 18);
                if (Math.abs(box.minY + 0.08 - floor) < .18) touching++;
                // Each segment's rendered bounds from BasaliskRig, posed at the current game time,
                // must share the hitbox's bottom.
                var rendered = BasaliskRig.bounds(i, b.partPose(i, level.getGameTime(), 1), b.getYRot(), b.position());
                h.assertTrue(Math.abs(rendered.minY - box.minY) < .0001, "Grounded mesh and hitbox use the same pose");
            }
            h.assertTrue(touching >= 13, "Most body segments rest on the stepped floor, with short transitions at ledges: " + touching);
            h.assertTrue(b.getParts()[0].getBoundingBox().minY > origin.getY() + 2, "Raised head silhouette preserved");
            var tail = b.getParts()[15].getBoundingBox();
            h.assertTrue(tail.minY < origin.getY() - 3, "Tail follows terrain below the head's floor");

            BasaliskPart segment = b.getParts()[8];
            h.assertTrue(level.getEntityOrPart(segment.getId()) == segment, "Melee packet resolves the targeted body segment ID");

            ServerPlayer player = h.makeMockServerPlayerInLevel();
            player.setGameMode(GameType.SURVIVAL);
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            var targetBox = segment.getBoundingBox(); Vec3 c = targetBox.getCenter();
            // Places the player 1.5 blocks past the segment's +X face with its eye at the
            // segment's centre height; yaw 90 faces -X, toward the segment.
            player.setPos(targetBox.maxX + 1.5, c.y - player.getEyeHeight(), c.z);
            player.setYRot(90); player.setYHeadRot(90); player.setXRot(0);
            h.assertTrue(level.getEntityOrPart(player.getId()) == player && level.getEntityOrPart(Integer.MAX_VALUE) == null,
                    "Vanilla entity and missing-ID lookups preserved");
            player.connection.handleAcceptPlayerLoad(new ServerboundPlayerLoadedPacket());
            h.assertTrue(player.connection.hasClientLoaded(), "Mock player's attack packets enabled");
            Vec3 eye = player.getEyePosition(), end = eye.add(-4, 0, 0);
            // Casts a 4-block ray from the eye toward -X, searching a box around it grown by 1;
            // the last argument is a squared-distance limit, and 16 equals 4 squared.
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, new AABB(eye, end).inflate(1), Entity::isPickable, 16);
            h.assertTrue(hit != null && hit.getEntity() == segment, "Player ray selects the visible segment");
            player.connection.handleAttack(new ServerboundAttackPacket(segment.getId()));
            h.assertTrue(health(b, 8) < 16.0F, "Real melee attack packet damages body segment");

            var arrowTarget = b.getParts()[12].getBoundingBox(); Vec3 aim = arrowTarget.getCenter();
            // Spawns a gravity-free arrow 1.5 blocks past segment 12's +X face, moving -4 per
            // tick; the single tick below carries it through the segment.
            Arrow arrow = new Arrow(level, arrowTarget.maxX + 1.5, aim.y, aim.z, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
            arrow.setNoGravity(true); arrow.setBaseDamage(10.0); arrow.setDeltaMovement(-4, 0, 0);
            level.addFreshEntity(arrow); arrow.tick();
            h.assertTrue(b.destroyed(12), "Real arrow collision destroys its targeted segment");
            arrow.discard();
            Moria.LOG.info("MORIA GROUNDING PASS: airborne idle settles, stepped floor contact, raised head, shared render/hitbox offsets, real melee packet and arrow damage");
            h.succeed();
        });
    }
}
