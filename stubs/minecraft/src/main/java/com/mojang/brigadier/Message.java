// Stand-in for Mojang's brigadier Message: the text an exception type or suggestion carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
