// Stand-in for Minecraft's render pipelines, shaped only by this project's calls.
package net.minecraft.client.renderer

class RenderPipeline(private val name: String) {
    override fun toString() = name
}

object RenderPipelines {
    @JvmField
    val GUI_TEXTURED = RenderPipeline("GUI_TEXTURED")
}
