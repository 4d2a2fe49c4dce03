/*
 * Turns a decoded image into a GPU texture with a view and a sampler. The constructor uploads the
 * pixels and then closes the NativeImage, so the caller must not use that image afterwards.
 * `close` releases the view and texture and clears both fields.
 */
package dev.solvevan.composite.component

import androidx.compose.ui.graphics.FilterQuality
import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.textures.FilterMode
import com.mojang.blaze3d.textures.GpuTexture
import com.mojang.blaze3d.textures.TextureFormat
import net.minecraft.client.renderer.texture.AbstractTexture

internal class AssetTexture(
    label: String,
    nativeImage: NativeImage,
    filterQuality: FilterQuality,
) : AbstractTexture() {
    /**
     * Width and height are read here, before init closes the image.
     */
    val width: Int = nativeImage.width
    val height: Int = nativeImage.height

    init {
        val device = RenderSystem.getDevice()
        // Binding usage allows sampling when drawing; copy-destination usage allows the
        // writeToTexture upload below.
        val usage = GpuTexture.USAGE_TEXTURE_BINDING or GpuTexture.USAGE_COPY_DST
        // The two trailing 1s request a single layer and a single mip level.
        this.texture = device.createTexture(
            { label },
            usage,
            TextureFormat.RGBA8,
            width,
            height,
            1,
            1
        )
        this.textureView = device.createTextureView(this.texture!!)
        // FilterQuality.None selects nearest sampling, and any other quality selects linear
        // sampling, both with repeat wrapping.
        this.sampler = if (filterQuality == FilterQuality.None) {
            RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)
        } else {
            RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR)
        }

        val encoder = device.createCommandEncoder()
        encoder.writeToTexture(this.texture!!, nativeImage)
        nativeImage.close()
    }

    override fun close() {
        // The view is closed before the texture it was created from; nulling both fields makes a
        // second close do nothing.
        this.textureView?.close()
        this.texture?.close()
        this.textureView = null
        this.texture = null
    }
}
