// Stand-in for Minecraft's ChunkTrackingView: the square of chunks a player's client has loaded around it.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public record ChunkTrackingView(ChunkPos center, int viewDistance) {
    public boolean contains(ChunkPos pos) {
        return Math.abs(pos.x() - center.x()) <= viewDistance && Math.abs(pos.z() - center.z()) <= viewDistance;
    }
}
