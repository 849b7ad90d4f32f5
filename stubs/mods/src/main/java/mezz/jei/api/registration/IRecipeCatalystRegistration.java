// Stand-in for JEI's IRecipeCatalystRegistration: only what this mod calls.
package mezz.jei.api.registration;

public class IRecipeCatalystRegistration {
}
