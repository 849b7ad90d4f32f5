// Stand-in for Minecraft's ArmedModel: only what this mod calls.
package net.minecraft.client.model;

public class ArmedModel {
}
