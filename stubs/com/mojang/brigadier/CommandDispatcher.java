package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Brigadier's dispatcher. */
public final class CommandDispatcher<S> {
	private final CommandNode<S> root = new CommandNode<>("", false);

	public void register(CommandNode<S> command) {
		root.then(command);
	}

	/** Words match literals and a greedy argument takes the rest of the line; the node where the line ends runs. */
	public int execute(String line, S source) {
		CommandNode<S> node = root;
		Map<String, String> arguments = new HashMap<>();
		String rest = line;
		while (!rest.isEmpty()) {
			String word = rest.split(" ", 2)[0];
			CommandNode<S> match = null;
			for (CommandNode<S> child : node.children) if (match == null && (child.argument || child.name.equals(word))) match = child;
			// An unknown or incomplete command throws IllegalArgumentException in this stub,
			// unlike Brigadier, which throws CommandSyntaxException.
			if (match == null) throw new IllegalArgumentException("Unknown command: /" + line);
			if (match.argument) arguments.put(match.name, rest);
			rest = match.argument ? "" : rest.substring(word.length()).stripLeading();
			node = match;
		}
		if (node.command == null) throw new IllegalArgumentException("Incomplete command: /" + line);
		return node.command.run(new CommandContext<>(source, arguments));
	}
}
