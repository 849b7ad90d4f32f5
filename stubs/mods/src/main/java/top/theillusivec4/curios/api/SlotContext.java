// Stand-in for Curios's SlotContext: only what this mod calls.
package top.theillusivec4.curios.api;

/** Which curio slot: the slot type's identifier and the index within it. */
public record SlotContext(String identifier, int index) {
}
