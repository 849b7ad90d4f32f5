// Stand-in for Minecraft's Prediction: only what this mod calls.
package net.minecraft.util;

/** Whether a change is also predicted on the client, or done on the server only. */
public enum Prediction {
    SERVER_ONLY,
    CLIENT_PREDICTED;
}
