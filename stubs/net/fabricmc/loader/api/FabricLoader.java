package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Stand-in for Fabric Loader; the config folder is under the working directory. */
public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	/** Versions by mod id; the stand-in game adds its own as "minecraft". */
	public final Map<String, String> versions = new HashMap<>();

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getConfigDir() {
		return Path.of("config").toAbsolutePath();
	}

	public Optional<ModContainer> getModContainer(String id) {
		// Only ids in versions are found; Fabric Loader finds every loaded mod.
		return Optional.ofNullable(versions.get(id)).map(ModContainer::new);
	}

	/** A mod, folded together with its metadata and version. */
	public record ModContainer(String version) {
		public ModContainer getMetadata() {
			return this;
		}

		public ModContainer getVersion() {
			return this;
		}

		public String getFriendlyString() {
			return version;
		}
	}
}
