/*
 * Drives the mod's find command through the real dispatcher in the depths dimension, using a
 * command source that stores its messages in a list. Each command goes through run, which asserts
 * success, reads the coordinates from the last localized message and returns them as a BlockPos so
 * results can be compared. The checks cover gate progression with next, reset by a plain find,
 * history kept across a position change and across other categories, and bridge endpoints for
 * watch sites on two placement grids.
 */
package fr.zalvivik;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the find command through a capturing command source and checks the reported
 * coordinates, the "next" progression and the per-category history.
 */
public final class FindCommandIntegration {
    public static void test(GameTestHelper helper) {
        ServerLevel level = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        var messages = new ArrayList<Component>();
        // Stores every system message in messages. Accepting both success and failure lets either
        // kind of feedback reach the list, and admins are not informed.
        CommandSource capture = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                messages.add(message);
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        // The caller is fixed at (0, 64, 0) in the depths; the moved and atWatch stacks derive
        // from it and change only the position.
        CommandSourceStack source = level.getServer().createCommandSourceStack()
                .withSource(capture)
                .withLevel(level)
                .withPosition(new Vec3(0.0, 64.0, 0.0));
        try {
            var dispatcher = level.getServer().getCommands().getDispatcher();
            HashSet<BlockPos> found = new HashSet<>();
            BlockPos first = run(helper, dispatcher, source, messages, "moria find gate");
            found.add(first);
            // Three more requests from the same position each return a new gate.
            for (int i = 0; i < 3; i++) {
                // found.add returns false for a repeat, so each next must yield a gate not already
                // returned by the first find or an earlier next.
                helper.assertTrue(found.add(run(helper, dispatcher, source, messages,
                        "moria find gate next")), "Next returns a different gate without moving");
            }
            helper.assertTrue(first.equals(run(helper, dispatcher, source, messages,
                    "moria find gate")), "Plain find resets to the nearest gate");

            // Moving the caller keeps the gate history.
            BlockPos second = run(helper, dispatcher, source, messages, "moria find gate next");
            CommandSourceStack moved = source.withPosition(Vec3.atCenterOf(second));
            BlockPos third = run(helper, dispatcher, moved, messages, "moria find gate next");
            helper.assertTrue(!third.equals(first) && !third.equals(second),
                    "Teleporting does not repeat a previously found gate");
            // Another category has its own history for the same caller.
            run(helper, dispatcher, source, messages, "moria find lake");
            helper.assertTrue(!run(helper, dispatcher, source, messages,
                    "moria find gate next").equals(first), "Finding a lake does not reset gate history");
            // Avenue and lode results are not compared; run still asserts that each command
            // parses, succeeds and reports coordinates.
            run(helper, dispatcher, source, messages, "moria find avenue");
            run(helper, dispatcher, source, messages, "moria find avenue next");
            run(helper, dispatcher, source, messages, "moria find lode");
            run(helper, dispatcher, source, messages, "moria find lode next");

            Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
            WorldLayout.Site legacy = null;
            WorldLayout.Site additional = null;
            // Scans rings of cells out to radius 20 until both grids give a site: the first
            // non-null site from the independent watches grid, and the first WorldLayout site of
            // kind WATCH.
            search:
            for (int radius = 0; radius <= 20; radius++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (Math.abs(x) != radius && Math.abs(z) != radius) {
                            continue;
                        }
                        if (additional == null) {
                            additional = terrain.watches().site(x, z);
                        }
                        if (legacy == null) {
                            var site = WorldLayout.site(level.getSeed(), x, z, terrain);
                            if (site != null && site.kind() == WorldLayout.Kind.WATCH) {
                                legacy = site;
                            }
                        }
                        if (legacy != null && additional != null) {
                            break search;
                        }
                    }
                }
            }
            helper.assertTrue(legacy != null && additional != null,
                    "Both legacy and independent bridges available");
            // Check the bridge endpoint on both placement grids.
            for (WorldLayout.Site watch : List.of(legacy, additional)) {
                WorldLayout.Entrance entrance = watch.entrance();
                BlockPos expected = new BlockPos(watch.worldX(entrance.endA(), 0),
                        watch.y() + entrance.endY() + 1, watch.worldZ(entrance.endA(), 0));
                CommandSourceStack atWatch = source.withPosition(Vec3.atCenterOf(expected));
                helper.assertTrue(expected.equals(run(helper, dispatcher, atWatch,
                        messages, "moria find watch")), "Find includes both placement grids");
                helper.assertTrue(!expected.equals(run(helper, dispatcher, atWatch,
                        messages, "moria find watch next")), "Watch next skips current bridge");
            }
            Moria.LOG.info("MORIA WATCH FIND PASS: nearest bridge from both grids and next without duplicates");
        } catch (CommandSyntaxException e) {
            throw new AssertionError(e);
        }
        Moria.LOG.info("MORIA FIND NEXT PASS: stationary gate progression, reset, movement, isolated categories and parsed avenue/lode next commands");
        helper.succeed();
    }

    private static BlockPos run(GameTestHelper helper,
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandSourceStack source, List<Component> messages, String command)
            throws CommandSyntaxException {
        // Cleared first so that getLast is this command's message. The cast fails unless that
        // message is translatable, and arguments 1 to 3 are read as x, y and z.
        messages.clear();
        helper.assertTrue(dispatcher.execute(command, source) == 1, "Command succeeds: " + command);
        helper.assertTrue(!messages.isEmpty(), "Command reports coordinates");
        TranslatableContents content =
                (TranslatableContents) messages.getLast().getContents();
        helper.assertTrue(content.getKey().equals("command.moria.site_found"),
                "Result message retains localization");
        Object[] args = content.getArgs();
        return new BlockPos(((Number) args[1]).intValue(), ((Number) args[2]).intValue(),
                ((Number) args[3]).intValue());
    }

    private FindCommandIntegration() {
    }
}
