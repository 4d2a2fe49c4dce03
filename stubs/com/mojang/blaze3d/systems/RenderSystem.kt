// Stand-in for Minecraft's render system and GPU device, shaped only by this project's calls:
// each object only holds what it was given.
package com.mojang.blaze3d.systems

import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.textures.FilterMode
import com.mojang.blaze3d.textures.GpuTexture
import com.mojang.blaze3d.textures.TextureFormat
import java.util.function.Supplier

object RenderSystem {
    private val device = GpuDevice()
    private val samplerCache = SamplerCache()

    @JvmStatic
    fun getDevice() = device

    @JvmStatic
    fun getSamplerCache() = samplerCache
}

class GpuDevice {
    /**
     * Only stores its arguments in a GpuTexture, whereas Minecraft's device allocates a texture on
     * the GPU.
     */
    fun createTexture(
        label: Supplier<String>, usage: Int, format: TextureFormat, width: Int, height: Int, depth: Int, mips: Int
    ) = GpuTexture(label.get(), usage, format, width, height, depth, mips)

    fun createTextureView(texture: GpuTexture) = GpuTextureView(texture)

    fun createCommandEncoder() = CommandEncoder()
}

class GpuTextureView(val texture: GpuTexture) : AutoCloseable {
    /**
     * Does nothing, whereas Minecraft's texture view releases its resource on close.
     */
    override fun close() {}
}

class CommandEncoder {
    /**
     * Does nothing with the image, whereas Minecraft's command encoder uploads the image's pixels
     * into the texture.
     */
    fun writeToTexture(texture: GpuTexture, image: NativeImage) {}
}

class GpuSampler(val filter: FilterMode)

class SamplerCache {
    fun getRepeat(filter: FilterMode) = GpuSampler(filter)
}
