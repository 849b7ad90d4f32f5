// Stand-in for Mojang's InputConstants: only what this mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Keys by type and code, named "key.keyboard.N" or "key.mouse.N", and which of them are held. */
public class InputConstants {
    private static final Set<Key> DOWN = new HashSet<>();

    public static Key getKey(String name) {
        Key key = Key.NAME_MAP.get(name);
        if (key != null) return key;
        for (Type type : Type.values()) {
            if (name.startsWith(type.prefix + ".")) {
                return type.getOrCreate(Integer.parseInt(name.substring(type.prefix.length() + 1)));
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /**
     * Ignores the window argument: the answer comes only from the held set that setDown fills,
     * unlike the game, which asks the window's native input state for the key.
     */
    public static boolean isKeyDown(Window window, int key) {
        return DOWN.contains(Type.KEYBOARD.getOrCreate(key));
    }

    public static void setDown(Key key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }

    public enum Type {
        KEYBOARD("key.keyboard"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return this.map.computeIfAbsent(value, v -> new Key(this.prefix + "." + v, this, v));
        }
    }

    public static final class Key {
        private static final Map<String, Key> NAME_MAP = new HashMap<>();
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
            NAME_MAP.put(name, this);
        }

        public String getName() {
            return this.name;
        }
    }
}
