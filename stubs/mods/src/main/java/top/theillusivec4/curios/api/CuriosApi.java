// Stand-in for Curios's CuriosApi: only what this mod calls.
package top.theillusivec4.curios.api;

public class CuriosApi {
}
