// Stand-in for Forge's ForgeI18n: only what this mod calls.
package net.minecraftforge.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loader's own translations; an unknown key translates to itself. */
public final class ForgeI18n {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    private ForgeI18n() {}

    public static void putAll(Map<String, String> translations) {
        TRANSLATIONS.putAll(translations);
    }

    public static String parseMessage(String key, Object... args) {
        String pattern = TRANSLATIONS.getOrDefault(key, key);
        return args.length == 0 ? pattern : String.format(pattern, args);
    }
}
