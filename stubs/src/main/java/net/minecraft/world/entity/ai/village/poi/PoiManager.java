// Stand-in for Minecraft's PoiManager: the points of interest registered in one level (the level adds and removes them as blocks change).
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelReader;

public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    public synchronized void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos, new PoiRecord(pos, type));
    }

    public synchronized void remove(BlockPos pos) {
        records.remove(pos);
    }

    /** Records whose x and z are within radius of the centre, any height. */
    public synchronized Stream<PoiRecord> getInSquare(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return List.copyOf(records.values()).stream()
                .filter(r -> Math.abs(r.getPos().getX() - center.getX()) <= radius && Math.abs(r.getPos().getZ() - center.getZ()) <= radius)
                .filter(r -> type.test(r.getPoiType()) && occupancy.test.test(r));
    }

    /** Drops the records in the square whose block no longer makes that point of interest. */
    public synchronized void ensureLoadedAndValid(LevelReader level, BlockPos center, int radius) {
        // Loads no chunks, so records in unloaded chunks stay; vanilla loads the chunks in range
        // first.
        records.values().removeIf(r -> Math.abs(r.getPos().getX() - center.getX()) <= radius
                && Math.abs(r.getPos().getZ() - center.getZ()) <= radius && level.hasChunkAt(r.getPos())
                && !PoiTypes.forState(level.getBlockState(r.getPos())).filter(r.getPoiType()::equals).isPresent());
    }

    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace), IS_OCCUPIED(PoiRecord::isOccupied), ANY(record -> true);

        private final Predicate<PoiRecord> test;

        Occupancy(Predicate<PoiRecord> test) {
            this.test = test;
        }
    }
}
