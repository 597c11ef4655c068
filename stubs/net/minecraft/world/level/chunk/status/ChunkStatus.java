package net.minecraft.world.level.chunk.status;

/** Stand-in for the game's chunk status. */
public enum ChunkStatus {
	FULL
}
