// Stand-in for Minecraft's Path: the block positions a mob walks along to a target.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public BlockPos getTarget() { return target; }
    public boolean canReach() { return reached; }
    public int getNodeCount() { return nodes.size(); }
    public BlockPos getNodePos(int index) { return nodes.get(index); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex); }
    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    /**
     * Gives a BlockPos here; Minecraft's returns the path's last Node, null when the path is
     * empty.
     */
    public BlockPos getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
}
