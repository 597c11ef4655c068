package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in for Brigadier's string argument: only the greedy kind. */
public final class StringArgumentType {
	public static StringArgumentType greedyString() {
		return new StringArgumentType();
	}

	public static String getString(CommandContext<?> context, String name) {
		// Absent names give null; Brigadier throws.
		return context.arguments().get(name);
	}
}
