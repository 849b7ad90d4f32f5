// Stand-in for Curios's SlotContext: only what this mod calls.
package top.theillusivec4.curios.api;

public class SlotContext {
}
