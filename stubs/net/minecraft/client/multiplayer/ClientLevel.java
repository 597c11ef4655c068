package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Stand-in for the game's client world, which also serves as its chunk source. */
public final class ClientLevel {
	public final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();

	public record Dimension(Identifier identifier) {
	}

	public Dimension dimension() {
		return new Dimension(new Identifier("minecraft", "overworld"));
	}

	/** Both bounds are inclusive. */
	public int getMinY() {
		return -64;
	}

	public int getMaxY() {
		return 319;
	}

	public ClientLevel getChunkSource() {
		return this;
	}

	public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
		// Ignores load: missing chunks give null; the game may give an empty chunk.
		return chunks.get(new ChunkPos(x, z));
	}
}
