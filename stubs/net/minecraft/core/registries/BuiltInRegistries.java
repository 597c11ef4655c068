package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's registries: only blocks, folded into this class. */
public final class BuiltInRegistries {
	public static final BuiltInRegistries BLOCK = new BuiltInRegistries();

	public Identifier getKey(BlockState block) {
		return block.id();
	}
}
