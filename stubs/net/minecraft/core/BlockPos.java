package net.minecraft.core;

/** Stand-in for the game's block position in world coordinates. */
public record BlockPos(int x, int y, int z) {
	public int getX() {
		return x;
	}

	public int getZ() {
		return z;
	}
}
