// Stand-in for Mojang's GpuDevice: only what this mod calls.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

/** Makes textures, buffers and command encoders; nothing is uploaded to a real GPU. */
public class GpuDevice {
    private final DeviceInfo deviceInfo;
    private final CommandEncoder encoder = new CommandEncoder();

    public GpuDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        // This stub drops depthOrLayers and mipLevels, so the texture records only its label,
        // usage, format, width and height, unlike a real device, whose texture has that many
        // layers and mip levels.
        return new GpuTexture(label.get(), usage, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, ByteBuffer.allocateDirect(Math.toIntExact(size)));
    }

    /** A buffer holding a copy of the data's remaining bytes. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        ByteBuffer copy = ByteBuffer.allocateDirect(data.remaining());
        copy.put(data.duplicate()).flip();
        return new GpuBuffer(label.get(), usage, copy);
    }

    public CommandEncoder createCommandEncoder() {
        return this.encoder;
    }
}
