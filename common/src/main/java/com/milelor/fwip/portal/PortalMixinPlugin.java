/*
 * Decides, for each mixin the Mixin framework offers, whether it should be applied, based on the
 * running loader and on optional mods. shouldApplyMixin first filters by the loader sets, then by
 * sodium/iris tokens in the mixin's simple name, then by a porting_lib exclusion. Loader detection
 * probes for each loader's FMLLoader class and caches the answer in volatile fields. Mod presence
 * is cached per id in a concurrent map, asking FabricLoader by reflection first and then each
 * loader's LoadingModList. The remaining interface hooks do nothing.
 */
package com.milelor.fwip.portal;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Gates this mod's mixins by loader (NeoForge / Forge / other) and by optional
 * mods: a mixin whose class name carries a sodium/iris token is applied only
 * when that mod is loaded.
 */
public class PortalMixinPlugin implements IMixinConfigPlugin {
    /**
     * Package prefix shared by every entry in the sets below; each entry must equal the full mixin
     * class name, since the sets are checked with contains.
     */
    private static final String P = "com.milelor.fwip.mixin.portal.";

    /** Mixins applied only on NeoForge (or on Forge when also listed in FORGE_TAKES_NEOFORGE_SHAPE). */
    private static final Set<String> NEOFORGE_ONLY_MIXINS = Set.of(
            P + "ip.client.render.MixinLevelRenderer_ClipBracketMainPassNeoForge",
            P + "ip.common.interaction.MixinServerPlayerGameMode_RemoveBlockNeoForge"
    );

    /**
     * Only consulted together with NEOFORGE_ONLY_MIXINS, so a name listed here alone has no
     * effect.
     */
    private static final Set<String> FORGE_TAKES_NEOFORGE_SHAPE = Set.of(
            P + "ip.client.render.MixinLevelRenderer_ClipBracketMainPassNeoForge"
    );

    /** Mixins applied only on Forge. */
    private static final Set<String> FORGE_ONLY_MIXINS = Set.of(
            P + "sp.client.stencil.GlConstMixinForge",
            P + "ip.common.interaction.MixinServerPlayerGameMode_RemoveBlockForge",
            P + "sp.client.LevelExtractorBEInvokerForge",
            P + "sp.client.LevelRendererForgeAfterTranslucentSlotMixin"
    );
    /**
     * Mixins skipped on Forge but applied on NeoForge and on any other loader.
     */
    private static final Set<String> NON_FORGE_MIXINS = Set.of(
            P + "sp.client.stencil.GlConstMixin",
            P + "sp.client.LevelExtractorBEInvokerVanilla"
    );

    /**
     * Keyed by mod id; computeIfAbsent runs detect once per id, and a false answer is kept as
     * well.
     */
    private static final Map<String, Boolean> MOD_PRESENCE = new ConcurrentHashMap<>();
    /**
     * Null until first probed; volatile so other threads see the stored result, and two racing
     * threads simply compute the same value.
     */
    private static volatile Boolean neoForgeRuntime;
    private static volatile Boolean forgeRuntime;

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (mixinClassName == null) return false;
        boolean neo = isNeoForgeRuntime();
        boolean forge = isForgeRuntime();

        // A NeoForge-only mixin is dropped off NeoForge unless Forge is running and it is listed
        // in FORGE_TAKES_NEOFORGE_SHAPE: on Forge, ClipBracketMainPassNeoForge applies but
        // RemoveBlockNeoForge does not.
        if (NEOFORGE_ONLY_MIXINS.contains(mixinClassName) && !neo
                && !(forge && FORGE_TAKES_NEOFORGE_SHAPE.contains(mixinClassName))) {
            return false;
        }
        if (FORGE_ONLY_MIXINS.contains(mixinClassName) && !forge) return false;
        if (NON_FORGE_MIXINS.contains(mixinClassName) && forge) return false;

        // With no dot, lastIndexOf gives -1 and the whole name is used. IrisSodium is tested first
        // because such a name also contains Iris and Sodium, so FooIrisSodiumMixin needs both
        // mods.
        String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        if (simple.contains("IrisSodium")) {
            if (!isModPresent("sodium") || !isModPresent("iris")) return false;
        } else if (simple.contains("Iris")) {
            if (!isModPresent("iris")) return false;
        } else if (simple.contains("Sodium")) {
            if (!isModPresent("sodium")) return false;
        }

        // Any mixin whose simple name contains MixinRenderTarget is skipped while porting_lib is
        // loaded.
        if (simple.contains("MixinRenderTarget") && isModPresent("porting_lib")) return false;

        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    private static boolean isNeoForgeRuntime() {
        Boolean v = neoForgeRuntime;
        if (v == null) {
            // The first probe's result is stored even when false, so the class lookup happens at
            // most once per racing thread.
            v = classPresent("net.neoforged.fml.loading.FMLLoader");
            neoForgeRuntime = v;
        }
        return v;
    }

    private static boolean isForgeRuntime() {
        Boolean v = forgeRuntime;
        if (v == null) {
            v = classPresent("net.minecraftforge.fml.loading.FMLLoader");
            forgeRuntime = v;
        }
        return v;
    }

    private static boolean classPresent(String name) {
        try {
            // initialize=false loads the class without running its static initializers; any
            // Throwable, including linkage errors, counts as absent.
            Class.forName(name, false, PortalMixinPlugin.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Whether the given mod is loaded (cached). Asks FabricLoader first, then
     * falls back to the NeoForge/Forge LoadingModList.
     */
    public static boolean isModPresent(String modId) {
        return MOD_PRESENCE.computeIfAbsent(modId, PortalMixinPlugin::detect);
    }

    private static boolean detect(String modId) {
        try {
            // Reflection keeps FabricLoader off the compile-time classpath; if it answers false,
            // the Forge lists are still checked.
            Class<?> fl = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = fl.getMethod("getInstance").invoke(null);
            Object loaded = fl.getMethod("isModLoaded", String.class).invoke(instance, modId);
            if (loaded instanceof Boolean b && b) return true;
        } catch (Throwable ignored) {
            // FabricLoader unavailable — fall through to the LoadingModList fallback.
        }
        // The NeoForge list is tried before the Forge one; a non-null mod file for the id counts
        // as loaded.
        for (String name : new String[]{
                "net.neoforged.fml.loading.LoadingModList",
                "net.minecraftforge.fml.loading.LoadingModList"
        }) {
            try {
                Class<?> lml = Class.forName(name);
                Object instance = lml.getMethod("get").invoke(null);
                Object mf = lml.getMethod("getModFileById", String.class).invoke(instance, modId);
                if (mf != null) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
