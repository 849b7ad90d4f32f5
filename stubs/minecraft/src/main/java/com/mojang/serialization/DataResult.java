// Stand-in for Mojang's DataResult: only what this mod calls.
package com.mojang.serialization;

public class DataResult {
}
