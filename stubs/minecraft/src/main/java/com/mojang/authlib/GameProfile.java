// Stand-in for Mojang's GameProfile: only what this mod calls.
package com.mojang.authlib;

public class GameProfile {
}
