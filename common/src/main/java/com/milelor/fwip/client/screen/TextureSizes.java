package com.milelor.fwip.client.screen;

import com.milelor.fwip.client.model.FwipModels;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/// Reads texture sizes from their `.png` headers and saves them for re-use, so the
/// custom screens draw at their textures size without hard-coding it.
public final class TextureSizes {
    private TextureSizes() {
    }

    public record Size(int width, int height) {
    }

    private static final Map<Identifier, Size> CACHE = new ConcurrentHashMap<>();

    static {
        // The cache is cleared on reload, so a resource pack that replaces a texture gets its size
        // read again.
        FwipModels.onReload(CACHE::clear);
    }

    /// The texture size, or the given fallback if missing or its PNG header cannot be read.
    public static Size of(Identifier texture, int fallbackW, int fallbackH) {
        // Fallback sizes are cached too. A failed read keeps its fallback until the next reload,
        // and the first caller's fallback is the one kept for that id.
        return CACHE.computeIfAbsent(texture, id -> read(id, fallbackW, fallbackH));
    }

    private static Size read(Identifier id, int fw, int fh) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(id);
            if (res.isEmpty()) {
                return new Size(fw, fh);
            }
            try (InputStream in = res.get().open(); DataInputStream data = new DataInputStream(in)) {
                byte[] sig = new byte[8];
                data.readFully(sig);      // PNG signature
                // In a PNG, the 8-byte signature is followed by the IHDR chunk's length and type,
                // then width and height as big-endian ints. DataInputStream reads big-endian.
                data.readInt();           // Chunk length
                data.readInt();           // Chunk type
                int w = data.readInt();
                int h = data.readInt();
                // Non-positive sizes and sizes over 8192 are rejected and fall back.
                if (w > 0 && h > 0 && w <= 8192 && h <= 8192) {
                    return new Size(w, h);
                }
            }
        } catch (Exception ignored) {
        }
        return new Size(fw, fh);
    }
}
