// Stand-in for Mojang's DynamicCommandExceptionType: only what this mod calls.
package com.mojang.brigadier.exceptions;

public class DynamicCommandExceptionType {
}
