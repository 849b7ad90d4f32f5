// Stand-in for JEI's IJeiRuntime: only what this mod calls.
package mezz.jei.api.runtime;

public class IJeiRuntime {
}
