/*
 * Picks, for a ruin site, a nearby site of the next kind in a fixed chain, and writes its
 * coordinates in a book. During chunk building, generate places that book in a barrel past the
 * site's entrance. destination searches the site grid in growing square rings, and arrival turns
 * the found site into the point above its entrance path's end. book and writtenBook build the
 * item.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;

/** Deterministic destination books that lead to the next kind of site. */
public final class ExpeditionClues {
    public record Destination(String kind, int x, int y, int z) {}

    public static Destination destination(Terrain terrain, WorldLayout.Site origin) {
        // The chain runs MINE, FORGE, ARCHIVE, CITY, NECROPOLIS, THRONE; every other kind, THRONE
        // included, points to MINE.
        var wanted = switch (origin.kind()) {
            case MINE -> WorldLayout.Kind.FORGE;
            case FORGE -> WorldLayout.Kind.ARCHIVE;
            case ARCHIVE -> WorldLayout.Kind.CITY;
            case CITY -> WorldLayout.Kind.NECROPOLIS;
            case NECROPOLIS -> WorldLayout.Kind.THRONE;
            default -> WorldLayout.Kind.MINE;
        };
        int gx = Math.floorDiv(origin.x(), WorldLayout.SITE_GRID);
        int gz = Math.floorDiv(origin.z(), WorldLayout.SITE_GRID);
        // Ring radius r visits only cells whose larger offset from the origin cell is exactly r;
        // radius 2, for instance, has 16 cells. The first ring with a match returns its nearest
        // match, and after eight rings with none the result is null.
        for (int radius = 0; radius <= 8; radius++) {
            WorldLayout.Site best = null;
            double distance = Double.MAX_VALUE;
            for (int x = gx - radius; x <= gx + radius; x++)
                for (int z = gz - radius; z <= gz + radius; z++) {
                    if (Math.abs(x - gx) != radius && Math.abs(z - gz) != radius) continue;
                    var site = terrain.plannedSite(terrain.seed(), x, z);
                    // Empty cells, the origin site itself and sites of the origin's kind are
                    // skipped.
                    if (site == null || site.x() == origin.x() && site.z() == origin.z()
                            || site.kind() == origin.kind()) continue;
                    double d = Math.hypot(site.x() - origin.x(), site.z() - origin.z());
                    if (site.kind() == wanted && d < distance) {
                        distance = d;
                        best = site;
                    }
                }
            if (best != null) return arrival(best);
        }
        return null;
    }

    /** The block above the end of a site's entrance path. */
    public static Destination arrival(WorldLayout.Site site) {
        var entrance = site.entrance();
        return new Destination(site.kind().id, site.worldX(entrance.endA(), 0),
                site.y() + entrance.endY() + 1, site.worldZ(entrance.endA(), 0));
    }

    static ItemStack book(String source, Destination target) {
        var pages = new ArrayList<Component>();
        // The story page is picked by the source kind. The destination and advice pages follow
        // only when there is a target, so a null target gives a one-page book.
        pages.add(Component.translatable("expedition.moria.story." + source));
        if (target != null) {
            pages.add(Component.translatable("expedition.moria.destination",
                    Component.translatable("structure.moria." + target.kind()),
                    target.x(), target.y(), target.z()));
            pages.add(Component.translatable("expedition.moria.advice"));
        }
        return writtenBook(pages);
    }

    static ItemStack writtenBook(List<Component> pages) {
        var book = new ItemStack(Items.WRITTEN_BOOK);
        // Title and author are both Moria, the generation is 0, and the content is marked
        // resolved.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Moria"), "Moria", 0,
                pages.stream().map(Filterable::passThrough).toList(), true));
        book.set(DataComponents.CUSTOM_NAME, Component.translatable("expedition.moria.book"));
        return book;
    }

    static void generate(AncientSites.Builder build) {
        var site = build.s;
        // The barrel spot lies four blocks past the entrance path's end and four blocks across.
        int a = site.entrance().endA() + 4;
        if (!build.inside(a, 4)) return;
        // Watch and gate paths have their own height; other kinds use the entrance slope at that
        // spot.
        int floor = switch (site.kind()) {
            case WATCH -> WatchLayout.pathY(site, build.terrain, a);
            case GATE -> GateLayout.pathY(site, build.terrain, a);
            default -> WorldLayout.entranceY(WorldLayout.shape(site.kind()), site.entrance(), a);
        };
        var target = destination(build.terrain, site);
        // With no destination nothing is placed at all, not even the base block.
        if (target == null) return;
        var barrel = Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP);
        build.set(a, floor, 4, Blocks.POLISHED_DEEPSLATE);
        build.set(a, floor + 1, 4, barrel);
        var position = new BlockPos(site.worldX(a, 4), site.y() + floor + 1, site.worldZ(a, 4));
        var entity = new BarrelBlockEntity(position, barrel);
        // Slot 13 is the middle of a barrel's 27 slots.
        entity.setItem(13, book(site.kind().id, target));
        build.chunk.setBlockEntity(entity);
        // A lantern on top of the barrel marks the book.
        build.set(a, floor + 2, 4, Blocks.COPPER_LANTERN.waxed().weathered());
    }

    private ExpeditionClues() {}
}
