package mapsync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

/**
 * Stand-in for the map-sync server: it signs one invite at start and prints the uploads whose
 * bearer token it signed and has not expired, refusing the others with 401.
 */
public final class MapSyncServer {
	private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();
	public final HttpServer http;
	public final String invite;
	public final List<Upload> uploads = new CopyOnWriteArrayList<>();
	private final Mac mac = Mac.getInstance("HmacSHA256");

	public record Upload(int status, JsonArray records) {
	}

	public MapSyncServer(int port, long inviteLifetimeSeconds) throws Exception {
		mac.init(KeyGenerator.getInstance("HmacSHA256").generateKey());
		long expires = System.currentTimeMillis() + inviteLifetimeSeconds * 1000;
		invite = sign(BASE64URL.encodeToString(("{\"expires\":" + expires + "}").getBytes(StandardCharsets.UTF_8)));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api/client-sync/blocks", this::receive);
		http.start();
	}

	/** Arguments: the port and the invite's lifetime in seconds. */
	public static void main(String[] args) throws Exception {
		System.out.println("invite: " + new MapSyncServer(Integer.parseInt(args[0]), Long.parseLong(args[1])).invite);
	}

	private synchronized String sign(String claims) {
		return claims + "." + BASE64URL.encodeToString(mac.doFinal(claims.getBytes(StandardCharsets.UTF_8)));
	}

	private boolean accepts(String token) {
		String claims = token.split("\\.")[0];
		if (!token.equals(sign(claims))) return false;
		return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(claims), StandardCharsets.UTF_8)).getAsJsonObject().get("expires").getAsLong() > System.currentTimeMillis();
	}

	private void receive(HttpExchange exchange) throws IOException {
		String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
		JsonArray records;
		try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
			records = JsonParser.parseReader(new InputStreamReader(body, StandardCharsets.UTF_8)).getAsJsonArray();
		}
		Upload upload = new Upload(accepts(token) ? 204 : 401, records);
		if (upload.status == 401) System.out.println("refused an upload of " + records.size() + " chunk records: the invite is not ours or has expired");
		else for (JsonElement record : records) System.out.println(describe(record.getAsJsonObject()));
		uploads.add(upload);
		exchange.sendResponseHeaders(upload.status, -1);
		exchange.close();
	}

	private static String describe(JsonObject record) throws IOException {
		int columns = 0;
		for (JsonElement column : record.getAsJsonArray("columns")) if (!column.isJsonNull()) columns++;
		String line = record.get("dimension").getAsString() + " chunk " + record.get("chunkX") + " " + record.get("chunkZ") + ": " + columns + " of 256 columns";
		return record.has("prismarine") ? line + ", palette " + volume(record).get("palette") : line;
	}

	/** A record's volume data: base64, then gzip, then JSON. */
	public static JsonObject volume(JsonObject record) throws IOException {
		byte[] data = Base64.getDecoder().decode(record.getAsJsonObject("prismarine").get("chunkData").getAsString());
		return JsonParser.parseReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(data)), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
