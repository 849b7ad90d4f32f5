// Stand-in for Minecraft's AtlasManager: only what this mod calls.
package net.minecraft.client.resources.model.sprite;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * The texture atlases by id, and (in a reload's shared state) the stitches that reload started: each resource reload
 * stitches every atlas from the packs' definitions and uploads the result once all listeners have prepared.
 */
public class AtlasManager implements PreparableReloadListener {
    public static final PreparableReloadListener.StateKey<PendingStitchResults> PENDING_STITCH =
            new PreparableReloadListener.StateKey<>();
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    /** The game's items atlas is there from the start; until a reload stitches it, each sprite in it is the missing one. */
    public AtlasManager() {
        TextureAtlas items = new TextureAtlas(TextureAtlas.LOCATION_ITEMS);
        items.upload(new SpriteLoader.Preparations(16, 16, new TextureAtlasSprite(TextureAtlas.LOCATION_ITEMS,
                new SpriteContents(MissingTextureAtlasSprite.getLocation(), 16, 16, new NativeImage(16, 16, false)),
                16, 16, 0, 0), Map.of()));
        this.atlases.put(AtlasIds.ITEMS, items);
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = this.atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("Invalid atlas id: " + id);
        return atlas;
    }

    public void add(Identifier id, TextureAtlas atlas) {
        this.atlases.put(id, atlas);
    }

    /** Starts each atlas's stitch from the packs of this reload, for the listeners to wait on. */
    @Override
    public void prepareSharedState(SharedState currentReload) {
        PendingStitchResults pending = new PendingStitchResults();
        this.atlases.forEach((id, atlas) -> pending.stitches.put(id, CompletableFuture.supplyAsync(
                () -> SpriteLoader.loadAndStitch(currentReload.resourceManager(), id, atlas.location()), Runnable::run)));
        currentReload.set(PENDING_STITCH, pending);
    }

    /** Each atlas takes its new sheet when the reload applies. */
    @Override
    public CompletableFuture<Void> reload(SharedState currentReload, Executor taskExecutor,
            PreparationBarrier preparationBarrier, Executor reloadExecutor) {
        PendingStitchResults pending = currentReload.get(PENDING_STITCH);
        List<CompletableFuture<Void>> uploads = this.atlases.entrySet().stream().map(e -> pending.get(e.getKey())
                .thenCompose(preparationBarrier::wait).thenAcceptAsync(e.getValue()::upload, reloadExecutor)).toList();
        return CompletableFuture.allOf(uploads.toArray(CompletableFuture[]::new));
    }

    /** The stitch of each atlas a reload started, by atlas id. */
    public static class PendingStitchResults {
        private final Map<Identifier, CompletableFuture<SpriteLoader.Preparations>> stitches = new HashMap<>();

        public CompletableFuture<SpriteLoader.Preparations> get(Identifier atlas) {
            CompletableFuture<SpriteLoader.Preparations> stitch = this.stitches.get(atlas);
            if (stitch == null) throw new IllegalStateException("No stitch of atlas " + atlas + " in this reload");
            return stitch;
        }
    }
}
