// Stand-in for NeoForge's EntityAttributeCreationEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent {
}
