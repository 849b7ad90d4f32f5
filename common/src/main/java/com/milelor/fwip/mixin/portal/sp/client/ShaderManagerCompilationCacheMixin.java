/*
 * Adds the portal clip plane to vanilla vertex shaders by rewriting the GLSL argument at the head
 * of compileShader, before the original body compiles it. Fragment and other stages are left
 * alone, as are shaders whose label is not an identifier in the minecraft namespace.
 */
package com.milelor.fwip.mixin.portal.sp.client;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.milelor.fwip.portal.sp.SeamlessPortalsConstants;
import com.milelor.fwip.portal.sp.render.ShaderCodeTransformation;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Patches the source of vanilla ({@code minecraft} namespace) vertex shaders right before
 * {@code GlPipelineRecompiler.compileShader} compiles them, so the portal clip plane is added
 * once per compiled shader.
 */
@Mixin(targets = "com/mojang/renderpearl/backend/opengl/GlPipelineRecompiler")
public abstract class ShaderManagerCompilationCacheMixin {

    @Inject(
        method = "compileShader(Ljava/lang/String;Lcom/mojang/renderpearl/api/pipeline/ShaderType;Ljava/lang/String;)Lcom/mojang/renderpearl/backend/opengl/GlShaderModule;",
        at = @At("HEAD"),
        require = 1
    )
    private void fwip$transformShaderSource(String label, ShaderType type, String glsl, CallbackInfoReturnable<?> cir, @Local(ordinal = 1, argsOnly = true) LocalRef<String> glslRef) {
        // glslRef refers to the glsl argument, the second String parameter and so ordinal 1;
        // setting it changes the source the original method goes on to compile.
        String source = glslRef.get();
        if (source == null) {
            return;
        }
        if (type != ShaderType.VERTEX) {
            return;
        }
        // A label that does not parse as an identifier gives null and is skipped, the same as any
        // namespace other than minecraft.
        Identifier id = Identifier.tryParse(label);
        if (id == null || !"minecraft".equals(id.getNamespace())) {
            return;
        }
        String patched = ShaderCodeTransformation.transformVertex(source);
        // Reference comparison: the argument is replaced and the debug line logged only when
        // transformVertex returns a different String object from the one passed in.
        if (patched != source) {
            SeamlessPortalsConstants.LOGGER.debug("Fwip portals: clip plane added to shader {}", id);
            glslRef.set(patched);
        }
    }
}
