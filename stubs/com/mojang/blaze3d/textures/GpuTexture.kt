// Stand-in for Minecraft's GPU texture types, shaped only by this project's calls.
package com.mojang.blaze3d.textures

enum class FilterMode { NEAREST, LINEAR }

enum class TextureFormat { RGBA8 }

class GpuTexture(
    val label: String, val usage: Int, val format: TextureFormat,
    val width: Int, val height: Int, val depth: Int, val mips: Int
) : AutoCloseable {
    override fun close() {}

    companion object {
        const val USAGE_COPY_DST = 1
        const val USAGE_TEXTURE_BINDING = 4
    }
}
