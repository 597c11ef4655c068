package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Stand-in for the game's chunk; air where nothing is set. */
public final class LevelChunk {
	private static final BlockState AIR = BlockState.of("air");
	private final ChunkPos pos;
	private final int minY;
	private final BlockState[] blocks;

	public LevelChunk(ChunkPos pos, int minY, int height) {
		this.pos = pos;
		this.minY = minY;
		blocks = new BlockState[height * 256];
	}

	public ChunkPos getPos() {
		return pos;
	}

	/** Positions are in world coordinates: only the low 4 bits of x and z count. */
	private int index(BlockPos pos) {
		return ((pos.y() - minY) * 16 + (pos.getZ() & 15)) * 16 + (pos.getX() & 15);
	}

	public BlockState getBlockState(BlockPos pos) {
		// A y outside the chunk's height throws here; the game's chunk gives air.
		BlockState state = blocks[index(pos)];
		return state == null ? AIR : state;
	}

	public void setBlockState(BlockPos pos, BlockState state) {
		blocks[index(pos)] = state;
	}

	/** The y of the highest block that is not air, or minY - 1 for an empty column, as the game's heightmap gives. */
	public int getHeight(Heightmap.Types type, int localX, int localZ) {
		int y = minY + blocks.length / 256 - 1;
		while (y >= minY && getBlockState(new BlockPos(localX, y, localZ)).isAir()) y--;
		return y;
	}
}
