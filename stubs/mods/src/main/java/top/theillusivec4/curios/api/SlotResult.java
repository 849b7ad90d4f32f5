// Stand-in for Curios's SlotResult: only what this mod calls.
package top.theillusivec4.curios.api;

public class SlotResult {
}
