package com.milelor.fwip.config;

import net.minecraft.network.chat.Component;

/** Display text for config values. */
public final class ConfigText {
    private ConfigText() {}

    /** A value's range for the control hints (a translatable for the unlabeled types). */
    public static Component range(ConfigValue<?> v) {
        if (v instanceof ConfigValue.Bool) return Component.translatable("fwip.config.range.bool");
        if (v instanceof ConfigValue.Str) return Component.translatable("fwip.config.range.text");
        if (v instanceof ConfigValue.StrList) return Component.translatable("fwip.config.range.list");
        if (v instanceof ConfigValue.Color) return Component.translatable("fwip.config.range.color");
        // Numbers and choices fall through to rangeText(), the same text the config file shows
        // after "range:".
        return Component.literal(v.rangeText());
    }
}
