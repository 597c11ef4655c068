package net.minecraft.world.level.levelgen;

/** Stand-in for the game's heightmap types. */
public final class Heightmap {
	public enum Types {
		WORLD_SURFACE
	}
}
