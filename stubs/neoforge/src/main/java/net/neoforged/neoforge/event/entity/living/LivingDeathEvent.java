// Stand-in for NeoForge's LivingDeathEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent {
}
