// Stand-in for Mojang's ProjectionType: only what this mod calls.
package com.mojang.blaze3d;

public class ProjectionType {
}
