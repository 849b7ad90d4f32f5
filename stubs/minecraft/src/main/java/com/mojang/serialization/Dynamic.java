// Stand-in for Mojang's Dynamic: only what this mod calls.
package com.mojang.serialization;

public class Dynamic<T> {
}
