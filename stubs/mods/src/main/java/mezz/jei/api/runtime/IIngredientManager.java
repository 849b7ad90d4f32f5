// Stand-in for JEI's IIngredientManager: only what this mod calls.
package mezz.jei.api.runtime;

public class IIngredientManager {
}
