package net.minecraft.commands;

/** Stand-in for the game's command build context, only a parameter type. */
public interface CommandBuildContext {
}
