// Stand-in for Curios's ICuriosItemHandler: only what this mod calls.
package top.theillusivec4.curios.api.type.capability;

public class ICuriosItemHandler {
}
