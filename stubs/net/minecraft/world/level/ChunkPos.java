package net.minecraft.world.level;

/** Stand-in for the game's chunk position, in chunks. */
public record ChunkPos(int x, int z) {
}
