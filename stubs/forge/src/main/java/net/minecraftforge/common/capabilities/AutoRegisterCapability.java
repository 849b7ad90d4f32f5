// Stand-in for Forge's AutoRegisterCapability: only what this mod calls.
package net.minecraftforge.common.capabilities;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface AutoRegisterCapability {
}
