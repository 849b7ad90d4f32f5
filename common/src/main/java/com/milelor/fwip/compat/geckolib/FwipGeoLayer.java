package com.milelor.fwip.compat.geckolib;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.stuck.BoneProviders;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * GeckoLib render layer that collects bone attachments for an entity and draws each one inside
 * the renderer's per-bone pass, so it follows the bone it is attached to.
 *
 * <p>Failures of individual attachment sources are logged at debug level and skipped; bones
 * missing from the model are logged once per bone name.
 */
public final class FwipGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {

	/**
	 * Per-render snapshot of the entity and its attachments, passed from addRenderData to the
	 * later passes through the FRAME ticket.
	 */
	record Frame(Entity entity, List<BoneProviders.Attachment> attachments) {
	}

	/**
	 * Accumulator handed to {@link BoneProviders.AttachmentSource#collect}. Lazy-allocates an
	 * {@link ArrayList} on first {@code accept}, so the empty case costs no allocation.
	 */
	private static final class Collector implements Consumer<BoneProviders.Attachment> {
		@Nullable List<BoneProviders.Attachment> list;
		@Override public void accept(BoneProviders.Attachment a) {
			if (list == null) list = new ArrayList<>(4);
			list.add(a);
		}
	}

	static final DataTicket<Frame> FRAME =
			DataTicket.create("fwip_bone_attachments", Frame.class);

	/**
	 * Keyed by bone name only and shared by every model, so each missing name is logged once for
	 * the process lifetime.
	 */
	private static final Set<String> MISSING_LOGGED = ConcurrentHashMap.newKeySet();

	public FwipGeoLayer(GeoRenderer<T, O, R> renderer) {
		super(renderer);
	}

	public static GeoRenderLayer create(GeoRenderer renderer) {
		return new FwipGeoLayer(renderer);
	}

	@Override
	public void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick) {
		// The entity is either the animatable itself or the related object.
		Entity entity = animatable instanceof Entity e ? e
				: (relatedObject instanceof Entity e2 ? e2 : null);
		if (entity == null) return;
		Collector out = new Collector();
		GeckoBones.EntityBonesImpl bones = GeckoBones.cached(entity);
		List<BoneProviders.AttachmentSource> sources = BoneProviders.attachmentSources();
		// Bones are cached by preRender, so on an entity's first rendered frame this is null and
		// no attachments are collected until the next frame.
		if (bones != null && !sources.isEmpty()) {
			for (int i = 0; i < sources.size(); i++) {
				try {
					// A throwing source loses only the rest of its own output; anything it already
					// passed to out stays.
					sources.get(i).collect(entity, bones, partialTick, out);
				} catch (RuntimeException ex) {
					Fwip.LOGGER.debug("Fwip: bone attachment source failed on {}: {}", entity, ex.toString());
				}
			}
		}
		// The frame is stored even when empty, because preRender needs it to refresh the bone
		// cache that later frames collect against.
		renderState.addGeckolibData(FRAME, new Frame(entity, out.list == null ? List.of() : out.list));
	}

	@Override
	public void preRender(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
		// Refresh the entity's bone cache from the model being rendered, skipping missing models.
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		if (frame == null) return;
		var model = renderPassInfo.model();
		if (model == null || model.isMissingno()) return;
		GeckoBones.update(frame.entity(), model, totalScale(renderPassInfo));
	}

	@Override
	public void addPerBoneRender(RenderPassInfo<R> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		// model is not null-checked here, so this relies on the frame being present only when a
		// model is rendered.
		if (frame == null || frame.attachments().isEmpty()) return;
		var model = renderPassInfo.model();
		for (BoneProviders.Attachment a : frame.attachments()) {
			GeoBone bone = model.getBone(a.bone()).orElse(null);
			if (bone == null) {
				if (MISSING_LOGGED.add(a.bone()))
					Fwip.LOGGER.debug("Fwip: GeckoLib model has no bone '{}' for an attachment", a.bone());
				continue;
			}
			// Runs inside the per-bone pass, so the pose stack is already transformed to this bone
			// when the attachment submits.
			consumer.accept(bone, (info, b, tasks) ->
					a.submit(info.poseStack(), tasks, info.packedLight(), info.packedOverlay()));
		}
	}

	private static float totalScale(RenderPassInfo<?> info) {
		// The determinant ratio of the current and pre-render matrices is the cube of the uniform scale.
		Matrix4fc now = info.poseStack().last().pose();
		Matrix4fc before = info.getPreRenderMatrixState();
		double a = Math.abs(now.determinant3x3()), b = Math.abs(before.determinant3x3());
		// A degenerate matrix gives a zero determinant, so the scale falls back to 1. Example: a
		// uniform scale of 2 gives a ratio of 8 and a cube root of 2.
		if (a > 0.0 && b > 0.0) return (float) Math.cbrt(a / b);
		return 1f;
	}
}
