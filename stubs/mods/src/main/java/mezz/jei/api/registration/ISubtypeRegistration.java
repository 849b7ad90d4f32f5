// Stand-in for JEI's ISubtypeRegistration: only what this mod calls.
package mezz.jei.api.registration;

public class ISubtypeRegistration {
}
