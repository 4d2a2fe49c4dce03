// Stand-in for Minecraft's GUI draw call collector, shaped only by this project's calls: it keeps
// each call in order, its name first and then all its arguments.
package net.minecraft.client.gui

import net.minecraft.client.renderer.RenderPipeline
import net.minecraft.resources.Identifier

class GuiGraphicsExtractor {
    val calls = mutableListOf<List<Any>>()

    fun enableScissor(x1: Int, y1: Int, x2: Int, y2: Int) {
        calls += listOf("enableScissor", x1, y1, x2, y2)
    }

    fun blit(
        pipeline: RenderPipeline, id: Identifier, x: Int, y: Int, u: Float, v: Float, width: Int, height: Int,
        regionWidth: Int, regionHeight: Int, textureWidth: Int, textureHeight: Int, color: Int
    ) {
        calls += listOf(
            "blit", pipeline, id, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, color
        )
    }

    fun disableScissor() {
        calls += listOf("disableScissor")
    }
}
