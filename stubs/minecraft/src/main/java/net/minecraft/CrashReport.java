// Stand-in for Minecraft's CrashReport: only what this mod calls.
package net.minecraft;

/** A failure with a title, kept for reporting. */
public class CrashReport {
    private final String title;
    private final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }
}
