// Stand-in for Minecraft's RegistrationInfo: only what this mod calls.
package net.minecraft.core;

public class RegistrationInfo {
}
