// Stand-in for Minecraft's ChunkPos: a 16x16 column, from block coordinates.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
}
