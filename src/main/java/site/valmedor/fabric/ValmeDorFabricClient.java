/*
 * Samples blocks in chunks around the player and uploads them, gzip-compressed, to a remote sync
 * endpoint authorised by an invite code that the player enters with a client command. Setup loads
 * the saved invite and base address, registers the commands and hooks two events: chunk loads
 * forget a chunk's last uploaded hash, and each end-of-tick checks expiry and, every 400 ticks
 * while connected, scans nearby chunks. A scan records surface columns, skips chunks whose hash
 * matches the last successful upload or that are already queued, optionally adds a full volume,
 * and hands the batch to a single background uploader. The tick thread and the uploader share the
 * hash map, the in-flight set and the invite, which is why those fields are volatile or
 * concurrent.
 */
package site.valmedor.fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ValmeDorFabricClient implements ClientModInitializer {
	/**
	 * Null serialisation keeps empty columns as explicit nulls, so the columns array always has
	 * 256 positions in both the hash input and the upload.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
	/**
	 * One daemon thread runs uploads one at a time off the game thread and does not keep the JVM
	 * alive on exit.
	 */
	private static final ExecutorService UPLOADS = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "ValmeDor client uploader");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Cap on new records per scan in surface mode; volume mode allows only 2 because each record
	 * carries a whole chunk.
	 */
	private static final int MAX_CHUNKS_PER_UPDATE = 16;
	private static final long RESCAN_TICKS = 400;
	private static final Path CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("valmedor-client.json");

	/** Replaced rather than cleared, so an upload still pending stores its hashes in the old map. */
	private volatile Map<String, String> uploadedHashes = new ConcurrentHashMap<>();
	/**
	 * Keys of chunks queued or uploading; added during a scan and released in upload's finally
	 * block, so a slow upload cannot cause the same chunk to be queued twice.
	 */
	private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
	/**
	 * An empty invite means sync is off; every scan and command checks it with isBlank.
	 */
	private volatile String invite = "";
	private volatile long inviteExpiresAt;
	private volatile String baseUrl = "https://map-sync.example";
	private int ticks;
	private boolean shareVolume;

	@Override
	public void onInitializeClient() {
		loadConfig();
		registerCommands();
		// Forgetting the hash makes a chunk that loads again upload on the next scan even if it is
		// unchanged; the key must match the format built in collectNearbyChunks.
		ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
			String dimension = world.dimension().identifier().toString().replace(':', '_');
			ChunkPos pos = chunk.getPos();
			uploadedHashes.remove(dimension + ":" + pos.x() + ":" + pos.z());
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			expireInvite(client);
			// The counter only advances while connected and in a world, so scans happen every 400
			// ticks of connected play.
			if (client.level == null || client.player == null || invite.isBlank()) return;
			if (++ticks % RESCAN_TICKS == 0) collectNearbyChunks(client);
		});
	}

	private void registerCommands() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
			ClientCommands.literal("valmedor")
				.then(ClientCommands.literal("connect")
					.then(ClientCommands.argument("invite", StringArgumentType.greedyString())
						.executes(context -> {
							String code = StringArgumentType.getString(context, "invite").trim();
							// The length check rejects very long input before the regex runs; the
							// pattern requires 1 to 1400 URL-safe characters, a dot, then exactly
							// 43 more.
							if (code.length() > 1500 || !code.matches("[A-Za-z0-9_-]{1,1400}\\.[A-Za-z0-9_-]{43}")) {
								context.getSource().sendFeedback(Component.literal("That ValmeDor invite does not look valid."));
								return 0;
							}
							// An unparsable payload yields 0, which is always in the past, so it
							// is reported as expired.
							long expiresAt = readInviteExpiry(code);
							if (expiresAt <= System.currentTimeMillis()) {
								context.getSource().sendFeedback(Component.literal("That ValmeDor invite has expired. Ask the server admin for a new one."));
								return 0;
							}
							// A new invite always starts in surface mode, and the hashes are
							// replaced so every nearby chunk is sent under the new invite.
							shareVolume = false;
							invite = code;
							inviteExpiresAt = expiresAt;
							uploadedHashes = new ConcurrentHashMap<>();
							saveConfig();
							context.getSource().sendFeedback(Component.literal("ValmeDor connected. Nearby changed surface chunks will upload until the invite expires or you disconnect."));
							return 1;
						})))
				.then(ClientCommands.literal("volume")
					.executes(context -> {
						if (invite.isBlank()) {
							context.getSource().sendFeedback(Component.literal("Connect your ValmeDor invite first."));
							return 0;
						}
						// Volume mode is not written to the config, so it resets to surface mode
						// after a restart or a new connect.
						shareVolume = true;
						uploadedHashes = new ConcurrentHashMap<>();
						context.getSource().sendFeedback(Component.literal("Full chunks, including underground blocks, will upload until you disconnect."));
						return 1;
					}))
				.then(ClientCommands.literal("disconnect")
					.executes(context -> {
						shareVolume = false;
						invite = "";
						inviteExpiresAt = 0;
						uploadedHashes = new ConcurrentHashMap<>();
						saveConfig();
						context.getSource().sendFeedback(Component.literal("ValmeDor block sync is off."));
						return 1;
					}))));
	}

	/**
	 * Runs on the client tick thread; everything read from the world is captured here, and only
	 * the finished JSON and key lists cross to the uploader.
	 */
	private void collectNearbyChunks(Minecraft client) {
		ClientLevel world = client.level;
		BlockPos player = client.player.blockPosition();
		// Arithmetic shift is floor division by 16, so negative coordinates map correctly: block x
		// -1 gives chunk -1, block x 17 gives chunk 1.
		int centerX = player.getX() >> 4;
		int centerZ = player.getZ() >> 4;
		List<ChunkPos> candidates = new ArrayList<>();
		// Builds a 5 by 5 square of 25 chunks, then sorts by squared distance so the centre (0)
		// comes first, then the four at distance 1, the four at 2, and so on; the nearest chunks
		// fill the cap first.
		for (int dz = -2; dz <= 2; dz++) {
			for (int dx = -2; dx <= 2; dx++) candidates.add(new ChunkPos(centerX + dx, centerZ + dz));
		}
		candidates.sort(Comparator.comparingLong(candidate -> {
			long offsetX = (long) candidate.x() - centerX;
			long offsetZ = (long) candidate.z() - centerZ;
			return offsetX * offsetX + offsetZ * offsetZ;
		}));

		String dimension = world.dimension().identifier().toString().replace(':', '_');
		JsonArray records = new JsonArray();
		List<String> keys = new ArrayList<>();
		List<String> hashes = new ArrayList<>();
		for (ChunkPos pos : candidates) {
			if (records.size() >= (shareVolume ? 2 : MAX_CHUNKS_PER_UPDATE)) break;
			// Passing false avoids loading anything; chunks the client does not hold return null
			// and are skipped.
			LevelChunk chunk = world.getChunkSource().getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false);
			if (chunk == null) continue;
			JsonObject record = capture(world, chunk, dimension);
			String key = dimension + ":" + pos.x() + ":" + pos.z();
			// Only the columns are hashed, so the scannedAt timestamp, which differs on every
			// capture, does not make an unchanged chunk look new.
			String hash = sha256(GSON.toJson(record.get("columns")));
			// The in-flight add is evaluated last, so a chunk skipped for an unchanged hash is
			// never marked in flight.
			if (hash.equals(uploadedHashes.get(key)) || !inFlight.add(key)) continue;
			// The costly volume capture happens only for chunks that passed both checks.
			if (shareVolume) record.add("prismarine", captureVolume(chunk, record));
			records.add(record);
			keys.add(key);
			hashes.add(hash);
		}
		if (records.isEmpty()) return;
		// The invite and map are captured now, so the upload uses scan-time values; if the player
		// disconnects or reconnects meanwhile, its hashes land in the discarded map.
		String token = invite;
		String target = baseUrl + "/api/client-sync/blocks";
		Map<String, String> sent = uploadedHashes;
		UPLOADS.execute(() -> upload(target, token, records, keys, hashes, sent));
	}

	/**
	 * Index maps to local coordinates as x = index & 15 and z = index >> 4, so index 37 is x 5, z
	 * 2. A column is null when its surface height is below the world's minimum or the block there
	 * is air.
	 */
	private JsonObject capture(ClientLevel world, LevelChunk chunk, String dimension) {
		JsonObject record = new JsonObject();
		ChunkPos pos = chunk.getPos();
		record.addProperty("dimension", dimension);
		record.addProperty("chunkX", pos.x());
		record.addProperty("chunkZ", pos.z());
		record.addProperty("minY", world.getMinY());
		record.addProperty("maxY", world.getMaxY());
		record.addProperty("scannedAt", Instant.now().toString());
		JsonArray columns = new JsonArray(256);
		for (int index = 0; index < 256; index++) {
			int localX = index & 15;
			int localZ = index >> 4;
			int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
			if (y < world.getMinY()) {
				columns.add(JsonNull.INSTANCE);
				continue;
			}
			BlockPos blockPos = new BlockPos((pos.x() << 4) + localX, y, (pos.z() << 4) + localZ);
			BlockState state = chunk.getBlockState(blockPos);
			if (state.isAir()) {
				columns.add(JsonNull.INSTANCE);
				continue;
			}
			// Only the path of the registry key is sent; the namespace is dropped.
			Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
			JsonObject column = new JsonObject();
			column.addProperty("name", block.getPath());
			column.addProperty("y", y);
			columns.add(column);
		}
		record.add("columns", columns);
		return record;
	}

	/**
	 * Encodes every block from minY to maxY as a 16-bit palette index, low byte first, in y, then
	 * z, then x order, with index 0 reserved for air. Each layer takes 16 × 16 × 2 = 512 bytes, so
	 * a height of 384 gives 196,608 bytes.
	 */
	private JsonObject captureVolume(LevelChunk chunk, JsonObject record) {
		int minY = record.get("minY").getAsInt();
		int height = record.get("maxY").getAsInt() - minY + 1;
		int startX = record.get("chunkX").getAsInt() * 16;
		int startZ = record.get("chunkZ").getAsInt() * 16;
		HashMap<String, Integer> names = new HashMap<>();
		JsonArray palette = new JsonArray();
		palette.add("air");
		byte[] bytes = new byte[height * 512];
		int offset = 0;
		for (int y = minY; y < minY + height; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
			BlockState state = chunk.getBlockState(new BlockPos(startX + x, y, startZ + z));
			int id = state.isAir() ? 0 : names.computeIfAbsent(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath(), name -> {
				palette.add(name);
				return palette.size() - 1;
			});
			bytes[offset++] = (byte) id;
			bytes[offset++] = (byte) (id >>> 8);
		}
		JsonObject data = new JsonObject();
		data.add("palette", palette);
		// The raw index bytes are Base64 inside this JSON, which is then gzipped and
		// Base64-encoded again into chunkData.
		data.addProperty("blocks", Base64.getEncoder().encodeToString(bytes));
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
			gzip.write(GSON.toJson(data).getBytes(StandardCharsets.UTF_8));
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
		JsonObject volume = new JsonObject();
		volume.addProperty("schemaVersion", 1);
		volume.addProperty("encoding", "named-blocks+gzip+base64-v1");
		volume.addProperty("minecraftVersion", FabricLoader.getInstance().getModContainer("minecraft").orElseThrow().getMetadata().getVersion().getFriendlyString());
		volume.add("viewerVersion", JsonNull.INSTANCE);
		volume.addProperty("minY", minY);
		volume.addProperty("worldHeight", height);
		volume.addProperty("chunkData", Base64.getEncoder().encodeToString(compressed.toByteArray()));
		return volume;
	}

	/**
	 * Sends the batch as a gzipped JSON array with a bearer token. Only a 2xx status records each
	 * key's hash, so failed or rejected chunks stay eligible on the next scan; the finally block
	 * releases the in-flight keys in every case.
	 */
	private void upload(String url, String token, JsonArray records, List<String> keys, List<String> hashes, Map<String, String> sent) {
		try {
			ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
				gzip.write(GSON.toJson(records).getBytes(StandardCharsets.UTF_8));
			}
			HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(25))
				.header("Authorization", "Bearer " + token)
				.header("Content-Type", "application/gzip")
				.POST(HttpRequest.BodyPublishers.ofByteArray(compressed.toByteArray()))
				.build();
			int status = HTTP.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
			if (status >= 200 && status < 300) {
				// Keys and hashes are parallel lists filled together in collectNearbyChunks, so
				// the same index pairs them.
				for (int i = 0; i < keys.size(); i++) sent.put(keys.get(i), hashes.get(i));
			}
		} catch (Exception ignored) {
			// The next eligible scan retries; a failed transport must not affect gameplay.
		} finally {
			inFlight.removeAll(keys);
		}
	}

	private void loadConfig() {
		try {
			if (!Files.exists(CONFIG_FILE)) return;
			try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
				JsonObject config = GSON.fromJson(reader, JsonObject.class);
				if (config == null) return;
				this.invite = config.has("invite") ? config.get("invite").getAsString() : "";
				// A saved invite is checked against its expiry on startup, and an expired one is
				// dropped before any scan can use it.
				this.inviteExpiresAt = invite.isBlank() ? 0 : readInviteExpiry(invite);
				if (inviteExpiresAt <= System.currentTimeMillis()) {
					shareVolume = false;
					invite = "";
					inviteExpiresAt = 0;
				}
				this.baseUrl = config.has("baseUrl") ? config.get("baseUrl").getAsString().replaceAll("/+$", "") : baseUrl;
			}
		} catch (Exception ignored) {
			// A failed load keeps the default base address and leaves sync off.
			invite = "";
			inviteExpiresAt = 0;
			// A corrupt optional local file should never prevent Minecraft from starting.
		}
	}

	/**
	 * Runs on every tick, even outside a world, so an invite expires on time; it clears the state,
	 * persists the empty invite and tells the player if one is present.
	 */
	private void expireInvite(Minecraft client) {
		if (invite.isBlank() || inviteExpiresAt > System.currentTimeMillis()) return;
		invite = "";
		inviteExpiresAt = 0;
		uploadedHashes = new ConcurrentHashMap<>();
		saveConfig();
		if (client.player != null) {
			client.player.sendSystemMessage(Component.literal("ValmeDor invite expired. Ask the server admin for a new one."));
		}
	}

	/**
	 * Decodes the part before the first dot as URL-safe Base64 JSON and returns its expires field
	 * in epoch milliseconds. A missing or leading dot, bad encoding or a missing field all return
	 * 0, which callers treat as expired.
	 */
	private static long readInviteExpiry(String code) {
		try {
			int separator = code.indexOf('.');
			if (separator <= 0) return 0;
			byte[] payload = Base64.getUrlDecoder().decode(code.substring(0, separator));
			JsonObject claims = GSON.fromJson(new String(payload, StandardCharsets.UTF_8), JsonObject.class);
			return claims != null && claims.has("expires") ? claims.get("expires").getAsLong() : 0;
		} catch (Exception ignored) {
			return 0;
		}
	}

	/**
	 * Rewrites the whole file with the current invite and base address; called after connect,
	 * disconnect and expiry.
	 */
	private void saveConfig() {
		try {
			Files.createDirectories(CONFIG_FILE.getParent());
			JsonObject config = new JsonObject();
			config.addProperty("invite", invite);
			config.addProperty("baseUrl", baseUrl);
			try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
				GSON.toJson(config, writer);
			}
		} catch (Exception ignored) {
			// The session continues in memory if the local config directory is unavailable.
		}
	}

	/**
	 * Returns the digest as 64 lowercase hex characters; if hashing fails, the input itself is
	 * returned, which still compares equal for unchanged columns.
	 */
	private static String sha256(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest);
		} catch (Exception ignored) {
			return value;
		}
	}
}
