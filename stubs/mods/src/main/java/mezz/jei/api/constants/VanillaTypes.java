// Stand-in for JEI's VanillaTypes: only what this mod calls.
package mezz.jei.api.constants;

public class VanillaTypes {
}
