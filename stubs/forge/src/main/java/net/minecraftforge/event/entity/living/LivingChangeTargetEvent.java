// Stand-in for Forge's LivingChangeTargetEvent: only what this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingChangeTargetEvent {
    public static class LivingTargetType {
    }
}
