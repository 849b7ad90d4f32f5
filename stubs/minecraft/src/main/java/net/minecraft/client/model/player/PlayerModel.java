// Stand-in for Minecraft's PlayerModel: only what this mod calls.
package net.minecraft.client.model.player;

public class PlayerModel {
}
