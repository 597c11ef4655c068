package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Brigadier's command nodes and their builders, folded into one. */
public final class CommandNode<S> {
	final String name;
	final boolean argument;
	final List<CommandNode<S>> children = new ArrayList<>();
	Command<S> command;

	public CommandNode(String name, boolean argument) {
		this.name = name;
		this.argument = argument;
	}

	public CommandNode<S> then(CommandNode<S> child) {
		// Duplicate names stay separate here; Brigadier merges them.
		children.add(child);
		return this;
	}

	public CommandNode<S> executes(Command<S> command) {
		this.command = command;
		return this;
	}
}
