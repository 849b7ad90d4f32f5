package com.milelor.fwip.dart;

import com.milelor.fwip.Fwip;

import net.minecraft.resources.Identifier;

/**
 * One dart type: registry path, group, kind, pull rule, tip and index.
 */
public record DartType(String path, DartGroup group, DartKind kind, PullRule pullRule, String tip, int index) {

    public Identifier id() {
        return Fwip.id(path);
    }

    /** {@code bleed} for {@code bleed_dart}. */
    public String shortName() {
        // Only a trailing "_dart" (5 characters) is cut; any other path comes back whole.
        return path.endsWith("_dart") ? path.substring(0, path.length() - 5) : path;
    }

    public boolean isAbsurd() {
        return group == DartGroup.ABSURD;
    }

    public boolean isControl() {
        return kind == DartKind.CONTROL;
    }

    /** Absurd darts craft 4 at a time, every other kind 8. */
    public int recipeOutput() {
        // The output count depends only on the group, not the kind.
        return isAbsurd() ? 4 : 8;
    }

    public String translationKey() {
        return "item.fwip." + path;
    }
}
