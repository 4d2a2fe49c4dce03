// Stand-in for Minecraft's decoded image, shaped only by this project's calls.
package com.mojang.blaze3d.platform

import java.io.IOException
import java.io.InputStream
import javax.imageio.ImageIO

class NativeImage private constructor(val width: Int, val height: Int) : AutoCloseable {
    /**
     * Frees nothing here; Minecraft's frees native pixel memory.
     */
    override fun close() {}

    companion object {
        @JvmStatic
        fun read(stream: InputStream): NativeImage {
            val image = ImageIO.read(stream) ?: throw IOException("Not a readable image")
            return NativeImage(image.width, image.height)
        }
    }
}
