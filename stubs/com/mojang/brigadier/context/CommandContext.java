package com.mojang.brigadier.context;

import java.util.Map;

/** Stand-in for Brigadier's command context. */
public record CommandContext<S>(S source, Map<String, String> arguments) {
	public S getSource() {
		return source;
	}
}
