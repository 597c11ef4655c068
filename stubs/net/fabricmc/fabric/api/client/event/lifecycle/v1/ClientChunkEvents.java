package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Fabric API's client chunk events. */
public final class ClientChunkEvents {
	public static final Event<Load> CHUNK_LOAD = new Event<>(listeners -> (world, chunk) -> listeners.forEach(listener -> listener.onChunkLoad(world, chunk)));

	public interface Load {
		void onChunkLoad(ClientLevel world, LevelChunk chunk);
	}
}
