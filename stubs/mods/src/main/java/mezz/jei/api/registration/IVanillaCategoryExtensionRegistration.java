// Stand-in for JEI's IVanillaCategoryExtensionRegistration: only what this mod calls.
package mezz.jei.api.registration;

public class IVanillaCategoryExtensionRegistration {
}
