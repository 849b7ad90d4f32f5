// Stand-in for Minecraft's IntegratedServer: only what this mod calls.
package net.minecraft.client.server;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

/** The server a singleplayer world runs in, inside the client. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Commands commands) {
        super(commands);
    }
}
