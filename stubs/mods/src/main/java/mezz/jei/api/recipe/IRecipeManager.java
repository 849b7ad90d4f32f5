// Stand-in for JEI's IRecipeManager: only what this mod calls.
package mezz.jei.api.recipe;

public class IRecipeManager {
}
