// Stand-in for Mojang's LogUtils: only what this mod calls.
package com.mojang.logging;

public class LogUtils {
}
