package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's local player; chat prints on standard output. */
public final class LocalPlayer {
	public BlockPos position;

	public BlockPos blockPosition() {
		return position;
	}

	public void sendSystemMessage(Component message) {
		System.out.println("[CHAT] " + message.text());
	}
}
