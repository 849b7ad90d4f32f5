/*
 * Wraps mod subtitles whose translation key starts with PREFIX: when the extra-subtitles
 * accessibility option is on and the current language has a key + ".extra" entry, it returns a
 * combined component holding both texts. Results are cached per Language instance.
 */
package com.milelor.fwip.client;

import com.milelor.fwip.config.ClientValues;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jspecify.annotations.Nullable;

public final class ExtraSubtitles {
    private ExtraSubtitles() {}

    private static final String PREFIX = "subtitles.fwip.";
    // Per-language cache of subtitle key -> extended subtitle (null when no ".extra" translation exists).
    private static final Map<String, @Nullable Component> CACHE = new HashMap<>();
    private static @Nullable Language cachedFor;

    public static @Nullable Component describe(@Nullable Component subtitle) {
        if (subtitle == null || !ClientValues.Accessibility.EXTRA_SUBTITLES.on()) return subtitle;
        if (!(subtitle.getContents() instanceof TranslatableContents tc)) return subtitle;
        if (!tc.getKey().startsWith(PREFIX)) return subtitle;

        Language lang = Language.getInstance();
        // A new Language instance invalidates every cached entry, because the ".extra" lookups
        // depend on the language.
        if (lang != cachedFor) {
            CACHE.clear();
            cachedFor = lang;
        }

        String key = tc.getKey();
        // When the mapping function returns null, HashMap's computeIfAbsent stores nothing, so
        // keys without an ".extra" entry are checked again on each call.
        Component described = CACHE.computeIfAbsent(key, k -> lang.has(k + ".extra")
                ? Component.translatable("fwip.subtitle.extra", Component.translatable(k), Component.translatable(k + ".extra"))
                : null);
        return described != null ? described : subtitle;
    }
}
