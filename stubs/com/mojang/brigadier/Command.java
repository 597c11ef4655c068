package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in for Brigadier's command: what runs when a typed line ends at its node. */
@FunctionalInterface
public interface Command<S> {
	int run(CommandContext<S> context);
}
