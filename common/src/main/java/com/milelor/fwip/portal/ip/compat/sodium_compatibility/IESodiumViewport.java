/*
 * Declares nullable get/set pairs for three viewport overrides: a portal cull box predicate, an
 * occlusion-culling flag and a changed iteration origin section.
 */
package com.milelor.fwip.portal.ip.compat.sodium_compatibility;

import com.milelor.fwip.portal.misc.my_util.BoxPredicateF;

import net.minecraft.core.SectionPos;

import org.jetbrains.annotations.Nullable;

public interface IESodiumViewport {
    @Nullable
    BoxPredicateF ip_getPortalCullPredicate();

    void ip_setPortalCullPredicate(@Nullable BoxPredicateF predicate);

    /**
     * Boxed Boolean, so it has a null state besides true and false.
     */
    @Nullable
    Boolean ip_getUseOcclusionCullingOverride();

    void ip_setUseOcclusionCullingOverride(@Nullable Boolean override);

    @Nullable
    SectionPos ip_getModifiedIterationOrigin();

    void ip_setModifiedIterationOrigin(@Nullable SectionPos pos);
}
