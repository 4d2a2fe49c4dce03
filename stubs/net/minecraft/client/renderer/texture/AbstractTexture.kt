// Stand-in for Minecraft's texture base class, shaped only by this project's calls.
package net.minecraft.client.renderer.texture

import com.mojang.blaze3d.systems.GpuSampler
import com.mojang.blaze3d.systems.GpuTextureView
import com.mojang.blaze3d.textures.GpuTexture

abstract class AbstractTexture : AutoCloseable {
    var texture: GpuTexture? = null
    var textureView: GpuTextureView? = null
    var sampler: GpuSampler? = null

    /**
     * Frees nothing here; Minecraft's closes its texture.
     */
    override fun close() {}
}
