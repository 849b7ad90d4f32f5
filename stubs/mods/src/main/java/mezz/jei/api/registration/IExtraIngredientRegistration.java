// Stand-in for JEI's IExtraIngredientRegistration: only what this mod calls.
package mezz.jei.api.registration;

public class IExtraIngredientRegistration {
}
