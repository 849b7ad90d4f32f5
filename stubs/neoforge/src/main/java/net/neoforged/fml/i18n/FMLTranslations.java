// Stand-in for NeoForge's FMLTranslations: only what this mod calls.
package net.neoforged.fml.i18n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loader's own translations; an unknown key translates to itself. */
public final class FMLTranslations {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    private FMLTranslations() {}

    public static void putAll(Map<String, String> translations) {
        TRANSLATIONS.putAll(translations);
    }

    public static String parseMessage(String key, Object... args) {
        String pattern = TRANSLATIONS.getOrDefault(key, key);
        return args.length == 0 ? pattern : String.format(pattern, args);
    }
}
