package net.minecraft.resources;

/** Stand-in for the game's identifier, namespace:path. */
public record Identifier(String namespace, String path) {
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
