// Stand-in for Minecraft's Level: a dimension, on the server or as a client sees it.
package net.minecraft.world.level;

public abstract class Level {
    public abstract boolean isClientSide();
}
