// Stand-in for a mod's ReportedException: only what this mod calls.
package net.minecraft;

public class ReportedException {
}
