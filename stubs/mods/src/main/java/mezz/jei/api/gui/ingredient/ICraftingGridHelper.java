// Stand-in for JEI's ICraftingGridHelper: only what this mod calls.
package mezz.jei.api.gui.ingredient;

public class ICraftingGridHelper {
}
