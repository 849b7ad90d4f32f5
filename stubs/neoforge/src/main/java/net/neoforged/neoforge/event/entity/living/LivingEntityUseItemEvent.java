// Stand-in for NeoForge's LivingEntityUseItemEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent {
    public static class Finish {
    }
    public static class Start {
    }
}
