package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's block state, folded together with its block. */
public record BlockState(Identifier id) {
	private static final Map<String, BlockState> BLOCKS = new ConcurrentHashMap<>();

	/** One shared state a name, as in the game. */
	public static BlockState of(String name) {
		return BLOCKS.computeIfAbsent(name, path -> new BlockState(new Identifier("minecraft", path)));
	}

	public BlockState getBlock() {
		return this;
	}

	public boolean isAir() {
		// Only air counts, not the game's cave_air or void_air.
		return id.getPath().equals("air");
	}
}
