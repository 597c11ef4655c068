package net.minecraft.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Stand-in for the game: it loads the mod as Fabric does, makes a world, ticks and takes typed lines. */
public final class Minecraft {
	private static final int LOAD_RANGE = 3;
	public final ClientLevel level = new ClientLevel();
	public final LocalPlayer player = new LocalPlayer();
	private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
	// Kept once generated, so that a set block outlives its chunk's unload.
	private final Map<ChunkPos, LevelChunk> generated = new HashMap<>();

	public Minecraft() throws Exception {
		ClientCommandRegistrationCallback.EVENT.clear();
		ClientChunkEvents.CHUNK_LOAD.clear();
		ClientTickEvents.END_CLIENT_TICK.clear();
		FabricLoader.getInstance().versions.put("minecraft", "1.21.11");
		try (Reader mod = new InputStreamReader(Minecraft.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			for (JsonElement entrypoint : JsonParser.parseReader(mod).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
				((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
			}
		}
		// The build context is null here, where Fabric API passes a real one.
		ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
		teleport(0, 0);
	}

	public static void main(String[] args) throws Exception {
		Minecraft game = new Minecraft();
		// Typed lines are handled on the tick thread, between ticks, as in the game.
		ScheduledExecutorService tickThread = Executors.newSingleThreadScheduledExecutor();
		tickThread.scheduleAtFixedRate(game::tick, 50, 50, TimeUnit.MILLISECONDS);
		BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = typed.readLine(); line != null; line = typed.readLine()) {
			String command = line;
			tickThread.execute(() -> game.handle(command));
		}
		tickThread.shutdown();
	}

	public void tick() {
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}

	/** /tp X Z and /setblock X Y Z NAME are the game's; other commands go to the mods'. */
	public void handle(String line) {
		String[] words = line.trim().split(" +");
		try {
			if (words[0].equals("/tp")) {
				teleport(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
			} else if (words[0].equals("/setblock")) {
				BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
				generated.computeIfAbsent(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), this::generate).setBlockState(pos, BlockState.of(words[4]));
			} else if (words[0].startsWith("/")) {
				dispatcher.execute(line.trim().substring(1), player::sendSystemMessage);
			}
		} catch (RuntimeException rejected) {
			player.sendSystemMessage(Component.literal(rejected.getMessage()));
		}
	}

	/** Moves the player onto the surface there, unloading and loading chunks to stay within range. */
	private void teleport(int x, int z) {
		ChunkPos center = new ChunkPos(x >> 4, z >> 4);
		// Unloading fires no event here, where Fabric API fires CHUNK_UNLOAD.
		level.chunks.keySet().removeIf(pos -> Math.abs(pos.x() - center.x()) > LOAD_RANGE || Math.abs(pos.z() - center.z()) > LOAD_RANGE);
		for (int dx = -LOAD_RANGE; dx <= LOAD_RANGE; dx++) for (int dz = -LOAD_RANGE; dz <= LOAD_RANGE; dz++) {
			ChunkPos pos = new ChunkPos(center.x() + dx, center.z() + dz);
			LevelChunk chunk = generated.computeIfAbsent(pos, this::generate);
			if (level.chunks.putIfAbsent(pos, chunk) == null) ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
		}
		player.position = new BlockPos(x, level.chunks.get(center).getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15) + 1, z);
	}

	/** Hills around y 64 of bedrock, stone, dirt and grass, with water up to sea level 62. */
	private LevelChunk generate(ChunkPos pos) {
		LevelChunk chunk = new LevelChunk(pos, level.getMinY(), level.getMaxY() - level.getMinY() + 1);
		for (int x = pos.x() * 16; x < pos.x() * 16 + 16; x++) for (int z = pos.z() * 16; z < pos.z() * 16 + 16; z++) {
			int top = 64 + (int) Math.round(5 * Math.sin(x / 19.0) + 5 * Math.cos(z / 23.0));
			for (int y = level.getMinY(); y <= Math.max(top, 62); y++) {
				String name = y == level.getMinY() ? "bedrock" : y < top - 3 ? "stone" : y < top ? "dirt" : y == top ? "grass_block" : "water";
				chunk.setBlockState(new BlockPos(x, y, z), BlockState.of(name));
			}
		}
		return chunk;
	}
}
