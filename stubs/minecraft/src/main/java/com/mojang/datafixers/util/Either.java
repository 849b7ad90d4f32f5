// Stand-in for Mojang's Either: only what this mod calls.
package com.mojang.datafixers.util;

public class Either {
}
