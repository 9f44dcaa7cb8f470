/*
 * Lays the road from a gate out to its link's join point. It first generates the destination site
 * into the same chunk and builds the avenue ruin when there is one not marked existing. Each road
 * column takes its height from link.floor. It becomes a roofed tunnel where rock stands 8 above
 * the centre past a 80, and thins to a deck where the ground lies more than 12 below.
 */
package fr.zalvivik;

import net.minecraft.world.level.block.Blocks;

/** Chaussée reliant la porte à sa destination, avec l'avenue éventuelle. */
final class GateConnectionArchitecture {
    static void generate(AncientSites.Builder b) {
        GateConnections.Link link = b.terrain.gateLink(b.s);
        if (link == null) {
            throw new IllegalStateException("Gate without destination: " + b.s);
        }

        if (link.destination() != null) {
            AncientSites.generate(b.chunk, link.destination(), b.terrain);
        }
        if (link.avenue() != null && !link.existing()) {
            avenue(b, link.avenue());
        }

        for (int a = Math.max(40, b.minA); a <= Math.min(link.joinA(), b.maxA); a++) {
            int y = link.floor(b.s, a) - b.s.y();
            Terrain.Column center = b.terrain.column(b.s.worldX(a, 0), b.s.worldZ(a, 0));
            boolean junction = link.avenue() != null && a >= link.joinA() - 16;
            // No tunnel forms in the 16 blocks before joinA when an avenue exists, nor at a 80 or
            // less.
            boolean covered = !junction && a > 80 && b.terrain.solid(center, b.s.y() + y + 8);
            for (int z = Math.max(-6, b.minB); z <= Math.min(6, b.maxB); z++) {
                Terrain.Column c = b.terrain.column(b.s.worldX(a, z), b.s.worldZ(a, z));
                int ground = c.floor() - b.s.y();
                // Where ground is at least y-12, bricks reach down into it; deeper gaps get only
                // y-2 and y-1 (y 0 over ground -20 leaves a two-block deck).
                b.box(a, ground >= y - 12 ? Math.min(ground - 1, y - 2) : y - 2, z, a, y - 1, z, Blocks.DEEPSLATE_BRICKS);
                b.set(a, y, z, Math.abs(z) == 6 ? Blocks.DEEPSLATE_TILES : Blocks.POLISHED_DEEPSLATE);

                // 12 at z 0, down to 9 at |z| 6.
                int roof = 12 - Math.abs(z) / 2;
                b.box(a, y + 1, z, a, y + (covered ? roof : Math.max(16, c.ceiling() - b.s.y() - y - 1)), z, Blocks.AIR);
                if (covered) {
                    if (Math.abs(z) == 6) {
                        b.box(a, y + 1, z, a, y + 11, z, Blocks.DEEPSLATE_BRICKS);
                    } else {
                        b.box(a, y + roof + 1, z, a, y + roof + 2, z, a % 12 == 0 ? Blocks.CHISELED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS);
                    }
                }

                if (!junction && Math.abs(z) == 6 && a % 12 == 0) {
                    b.box(a, y + 1, z, a, y + 2, z, Blocks.CHISELED_DEEPSLATE);
                    b.set(a, y + 3, z, Blocks.SHROOMLIGHT);
                    // Under a thin deck, the lamp also gets a pillar from the ground to y-3,
                    // meeting the deck at y-2.
                    if (ground < y - 12) {
                        b.box(a, ground, z, a, y - 3, z, Blocks.POLISHED_DEEPSLATE);
                    }
                }
            }
        }
        b.accessSteps(40, link.joinA(), 3, a -> link.floor(b.s, a) - b.s.y());
    }

    private static void avenue(AncientSites.Builder b, Terrain.Ruin avenue) {
        for (int a = b.minA; a <= b.maxA; a++) {
            for (int z = b.minB; z <= b.maxB; z++) {
                int x = b.s.worldX(a, z);
                int worldZ = b.s.worldZ(a, z);
                if (!avenue.contains(x, worldZ)) {
                    continue;
                }

                Terrain.Column c = b.terrain.column(x, worldZ);
                Terrain.HallSlice slice = b.terrain.hallSlice(avenue, x, worldZ);
                int deck = avenue.deckY(avenue.along(x, worldZ));
                // Scans absolute heights, clamped to -250 to 506, covering the column and the deck
                // with a margin; the set below subtracts s.y() for the local height.
                for (int y = Math.max(-250, Math.min(c.floor() - 2, deck - 10)); y <= Math.min(506, Math.max(c.ceiling() + 2, deck + 20)); y++) {
                    int material = b.terrain.ruinBlock(avenue, slice, x, y, worldZ);
                    // Material 0 places nothing, leaving the existing block.
                    if (material == 0) {
                        continue;
                    }

                    b.set(a, y - b.s.y(), z, MoriaGenerator.masonry(material));
                }
            }
        }
    }

    private GateConnectionArchitecture() {}
}
