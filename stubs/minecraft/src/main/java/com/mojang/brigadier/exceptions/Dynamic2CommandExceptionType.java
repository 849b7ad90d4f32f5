// Stand-in for Mojang's Dynamic2CommandExceptionType: only what this mod calls.
package com.mojang.brigadier.exceptions;

public class Dynamic2CommandExceptionType {
}
