package site.valmedor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import mapsync.MapSyncServer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

final class ValmeDorFabricClientTest {
	private static final Path CONFIG = Path.of("config", "valmedor-client.json");
	private final ByteArrayOutputStream chat = new ByteArrayOutputStream();
	private MapSyncServer server;
	private Minecraft game;

	@BeforeEach
	void start() throws Exception {
		server = new MapSyncServer(0, 3600);
		System.setOut(new PrintStream(chat, true));
		start("");
	}

	@AfterEach
	void stop() {
		server.http.stop(0);
	}

	/** A new game whose config holds the invite and the server's address with trailing slashes. */
	private void start(String invite) throws Exception {
		Files.createDirectories(CONFIG.getParent());
		Files.writeString(CONFIG, "{\"invite\":\"" + invite + "\",\"baseUrl\":\"http://localhost:" + server.http.getAddress().getPort() + "//\"}");
		// A new game clears the static events and loads the mod again, so it reads this config.
		game = new Minecraft();
	}

	/** Runs 400 ticks to the next scan, waits for the mod's uploader and gives what arrived, or null. */
	private MapSyncServer.Upload scan() throws Exception {
		// The first upload past the old size is this scan's.
		int before = server.uploads.size();
		for (int tick = 0; tick < 400; tick++) game.tick();
		// Awaiting an empty task lets queued uploads finish first, provided UPLOADS runs its tasks
		// in order.
		uploader().submit(() -> {}).get(30, TimeUnit.SECONDS);
		return server.uploads.size() > before ? server.uploads.get(before) : null;
	}

	private static ExecutorService uploader() throws Exception {
		Field uploader = ValmeDorFabricClient.class.getDeclaredField("UPLOADS");
		uploader.setAccessible(true);
		return (ExecutorService) uploader.get(null);
	}

	/** A well-formed invite that the server did not sign. */
	private static String forged(long expires) {
		// 43 characters is the unpadded base64url length of a 32-byte HMAC-SHA256, so only the
		// signature is wrong.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"expires\":" + expires + "}").getBytes()) + "." + "A".repeat(43);
	}

	private static Set<String> chunks(MapSyncServer.Upload upload) {
		Set<String> chunks = new HashSet<>();
		for (JsonElement record : upload.records()) chunks.add(record.getAsJsonObject().get("chunkX") + " " + record.getAsJsonObject().get("chunkZ"));
		return chunks;
	}

	private void said(String text) {
		assertTrue(chat.toString().contains(text), chat.toString());
	}

	private String block(int x, int y, int z) {
		// The shift floors, so x -1 lies in chunk -1.
		return game.level.chunks.get(new ChunkPos(x >> 4, z >> 4)).getBlockState(new BlockPos(x, y, z)).id().getPath();
	}

	private static String storedInvite() throws Exception {
		return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject().get("invite").getAsString();
	}

	@Test
	void connectRefusesMalformedAndExpiredInvitesAndStoresAGoodOne() throws Exception {
		game.handle("/valmedor connect not-an-invite");
		said("That ValmeDor invite does not look valid.");
		game.handle("/valmedor connect " + forged(1));
		said("That ValmeDor invite has expired.");
		game.handle("/valmedor connect " + server.invite);
		said("ValmeDor connected.");
		assertEquals(server.invite, storedInvite());
	}

	@Test
	void surfaceSyncSendsTheNearestChangedChunksAndKeepsRefusedOnesDue() throws Exception {
		game.handle("/valmedor connect " + server.invite);
		MapSyncServer.Upload first = scan();
		// The 21 chunks with chunkX² + chunkZ² ≤ 5 are the center, 4 at 1, 4 at 2, 4 at 4 and 8 at
		// 5.
		assertEquals(16, first.records().size());
		for (JsonElement element : first.records()) {
			JsonObject record = element.getAsJsonObject();
			int chunkX = record.get("chunkX").getAsInt();
			int chunkZ = record.get("chunkZ").getAsInt();
			assertTrue(chunkX * chunkX + chunkZ * chunkZ <= 5);
			JsonArray columns = record.getAsJsonArray("columns");
			assertEquals(256, columns.size());
			for (int index = 0; index < 256; index++) {
				JsonObject column = columns.get(index).getAsJsonObject();
				// Columns run x fastest: index 17 is x offset 1, z offset 1.
				int x = chunkX * 16 + (index & 15), y = column.get("y").getAsInt(), z = chunkZ * 16 + (index >> 4);
				assertEquals(block(x, y, z), column.get("name").getAsString());
				assertEquals("air", block(x, y + 1, z));
			}
		}
		Set<String> all = chunks(first);
		MapSyncServer.Upload second = scan();
		assertEquals(9, second.records().size());
		all.addAll(chunks(second));
		// The 25 chunks nearest 0 0 are the 5 by 5 square around it, with its corners at distance²
		// 8.
		assertEquals(25, all.size());
		assertNull(scan());

		// The player stands just above the surface at 0 0, so only chunk 0 0 changes.
		game.handle("/setblock 0 " + game.player.blockPosition().y() + " 0 gold_block");
		assertEquals(Set.of("0 0"), chunks(scan()));

		// A forged invite that never expires gets 401 from the server, and the same chunks must go
		// again on the next scan.
		game.handle("/valmedor connect " + forged(Long.MAX_VALUE));
		MapSyncServer.Upload refused = scan();
		assertEquals(401, refused.status());
		assertEquals(16, refused.records().size());
		assertEquals(chunks(refused), chunks(scan()));
	}

	@Test
	void volumeSendsTwoWholeChunksAScanOnceConnected() throws Exception {
		game.handle("/valmedor volume");
		said("Connect your ValmeDor invite first.");
		game.handle("/valmedor connect " + server.invite);
		// A surface upload still queued when volume starts must not mark its chunks as sent.
		CompletableFuture<Void> queued = new CompletableFuture<>();
		// Holding the executor until queued completes, or until 30 seconds pass, keeps the surface
		// upload from these ticks waiting while volume starts.
		uploader().execute(() -> queued.completeOnTimeout(null, 30, TimeUnit.SECONDS).join());
		for (int tick = 0; tick < 400; tick++) game.tick();
		game.handle("/valmedor volume");
		queued.complete(null);
		uploader().submit(() -> {}).get(30, TimeUnit.SECONDS);
		MapSyncServer.Upload upload = scan();
		assertTrue(chunks(upload).contains("0 0"));
		JsonArray records = upload.records();
		assertEquals(2, records.size());
		JsonObject volume = MapSyncServer.volume(records.get(0).getAsJsonObject());
		byte[] blocks = Base64.getDecoder().decode(volume.get("blocks").getAsString());
		// The surface at x 5, z 7 is grass at y 70; at x 7, z 5 it is higher, so y 70 is dirt there.
		int offset = ((70 + 64) * 256 + 7 * 16 + 5) * 2;
		int id = blocks[offset] | blocks[offset + 1] << 8;
		assertEquals(block(5, 70, 7), volume.getAsJsonArray("palette").get(id).getAsString());
	}

	@Test
	void disconnectStopsUploadsAndEmptiesTheStoredInvite() throws Exception {
		game.handle("/valmedor connect " + server.invite);
		game.handle("/valmedor disconnect");
		assertNull(scan());
		assertEquals("", storedInvite());
	}

	@Test
	void reloadedChunksAreSentAgain() throws Exception {
		game.handle("/valmedor connect " + server.invite);
		scan();
		scan();
		// 10000 >> 4 is chunk 625, so every chunk near 0 0 unloads and then loads again on return.
		game.handle("/tp 10000 0");
		game.handle("/tp 0 0");
		assertEquals(16, scan().records().size());
	}

	@Test
	void anInviteThatExpiresInTheWorldIsDroppedOnTheNextTick() throws Exception {
		// The invite expires in 300 ms; the 400 ms sleep lets it lapse before one tick.
		game.handle("/valmedor connect " + forged(System.currentTimeMillis() + 300));
		Thread.sleep(400);
		game.tick();
		said("ValmeDor invite expired.");
		assertEquals("", storedInvite());
	}

	@Test
	void startUpReadsTheStoredConfigAndSurvivesABadOne() throws Exception {
		start(server.invite);
		assertEquals(16, scan().records().size());
		start(forged(1));
		game.handle("/valmedor volume");
		said("Connect your ValmeDor invite first.");
		// A config that is not JSON must not stop a new game.
		Files.writeString(CONFIG, "{not json");
		new Minecraft().handle("/valmedor connect " + server.invite);
		said("ValmeDor connected.");
	}
}
