// Stand-in for GeckoLib's BakedGeoModel: only what this mod calls.
package com.geckolib.cache.model;

import java.util.List;
import java.util.Optional;

/** A baked model: its top-level bones (each with its children). The stand-in for a missing model is flagged. */
public final class BakedGeoModel {
    private final List<GeoBone> topLevelBones;
    private final boolean missingno;

    public BakedGeoModel(List<GeoBone> topLevelBones, boolean missingno) {
        this.topLevelBones = List.copyOf(topLevelBones);
        this.missingno = missingno;
    }

    public List<GeoBone> topLevelBones() {
        return topLevelBones;
    }

    public boolean isMissingno() {
        return missingno;
    }

    /** The first bone with this name, depth first. */
    public Optional<GeoBone> getBone(String name) {
        return find(topLevelBones, name);
    }

    private static Optional<GeoBone> find(List<GeoBone> bones, String name) {
        for (GeoBone bone : bones) {
            if (bone.name().equals(name)) return Optional.of(bone);
            Optional<GeoBone> child = find(bone.children(), name);
            if (child.isPresent()) return child;
        }
        return Optional.empty();
    }
}
