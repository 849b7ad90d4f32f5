// Stand-in for NeoForge's LivingKnockBackEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingKnockBackEvent {
}
