// Stand-in for JEI's IJeiHelpers: only what this mod calls.
package mezz.jei.api.helpers;

public final class IJeiHelpers {
    private final IGuiHelper guiHelper = new IGuiHelper();

    public IGuiHelper getGuiHelper() {
        return guiHelper;
    }
}
