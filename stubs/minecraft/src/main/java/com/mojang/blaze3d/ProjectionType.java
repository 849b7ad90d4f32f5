// Stand-in for Mojang's ProjectionType: only what this mod calls.
package com.mojang.blaze3d;

/** Whether a projection matrix is a perspective or an orthographic one. */
public enum ProjectionType {
    PERSPECTIVE
}
