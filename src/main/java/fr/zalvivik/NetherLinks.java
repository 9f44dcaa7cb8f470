/*
 * Keeps the list of Moria and Nether portal pairs as saved data on the Overworld, reached from any
 * dimension through get. Each Pair holds one Frame per side. Lookups scan the list in insertion
 * order and return the first match, found either by a block inside a frame or by a frame that
 * overlaps a stored one. add marks the data dirty so the next save writes it, and CODEC stores the
 * whole list.
 */
package fr.zalvivik;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistence for player-built Moria/Nether portal links, stored in the Overworld's data storage.
 */
public final class NetherLinks extends SavedData {
    /**
     * A portal opening: corner is its lowest minimum cell, width counts cells along X when alongX
     * is set and along Z otherwise, and height counts cells along Y. Decoding rejects widths
     * outside 2 to 21 and heights outside 3 to 21.
     */
    public record Frame(BlockPos corner, int width, int height, boolean alongX) {
        static final Codec<Frame> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("corner").forGetter(Frame::corner),
                Codec.intRange(2, 21).fieldOf("width").forGetter(Frame::width),
                Codec.intRange(3, 21).fieldOf("height").forGetter(Frame::height),
                Codec.BOOL.fieldOf("along_x").forGetter(Frame::alongX)
        ).apply(i, Frame::new));

        public Direction.Axis axis() { return alongX ? Direction.Axis.X : Direction.Axis.Z; }
        public BlockUtil.FoundRectangle rectangle() { return new BlockUtil.FoundRectangle(corner, width, height); }

        /**
         * True only for frames in the same vertical plane (same axis, plus the same Z for X frames
         * or the same X for Z frames) whose half-open spans intersect on both axes. For example,
         * corners at x 0 and 1 with widths 2 and 4 overlap, since 0 < 5 and 1 < 2.
         */
        public boolean overlaps(Frame other) {
            if (alongX != other.alongX) return false;
            if ((alongX ? corner.getZ() : corner.getX()) != (alongX ? other.corner.getZ() : other.corner.getX())) return false;
            int a0 = alongX ? corner.getX() : corner.getZ(), b0 = alongX ? other.corner.getX() : other.corner.getZ();
            return a0 < b0 + other.width && b0 < a0 + width && corner.getY() < other.corner.getY() + other.height && other.corner.getY() < corner.getY() + height;
        }

        /**
         * A block is inside when it lies in the frame's plane, within [corner, corner+width) along
         * the axis and within [y, y+height) vertically.
         */
        public boolean contains(BlockPos pos) {
            int a = alongX ? pos.getX() - corner.getX() : pos.getZ() - corner.getZ();
            int b = alongX ? pos.getZ() - corner.getZ() : pos.getX() - corner.getX();
            return b == 0 && a >= 0 && a < width && pos.getY() >= corner.getY() && pos.getY() < corner.getY() + height;
        }
    }

    public record Pair(Frame moria, Frame nether) {
        static final Codec<Pair> CODEC = RecordCodecBuilder.create(i -> i.group(
                Frame.CODEC.fieldOf("moria").forGetter(Pair::moria),
                Frame.CODEC.fieldOf("nether").forGetter(Pair::nether)
        ).apply(i, Pair::new));
    }

    static final Codec<NetherLinks> CODEC = Pair.CODEC.listOf().xmap(NetherLinks::new, d -> List.copyOf(d.pairs));
    private static final SavedDataType<NetherLinks> TYPE = new SavedDataType<>(Moria.id("nether_links"), NetherLinks::new, CODEC, null);
    private final List<Pair> pairs = new ArrayList<>();

    public NetherLinks() {}
    private NetherLinks(List<Pair> restored) { this.pairs.addAll(restored); }

    public static NetherLinks get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Pair find(BlockPos pos, boolean onMoria) {
        return pairs.stream().filter(p -> (onMoria ? p.moria : p.nether).contains(pos)).findFirst().orElse(null);
    }

    public Pair find(Frame frame, boolean onMoria) {
        return pairs.stream().filter(p -> (onMoria ? p.moria : p.nether).overlaps(frame)).findFirst().orElse(null);
    }

    public void add(Pair pair) { pairs.add(pair); setDirty(); }
    public int size() { return pairs.size(); }
}
