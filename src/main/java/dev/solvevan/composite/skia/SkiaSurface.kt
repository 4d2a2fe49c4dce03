package dev.solvevan.composite.skia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ImageComposeScene
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * The surface that composables draw through; provided by the [SkiaSurface] hosting them.
 */
val LocalSkiaSurface = staticCompositionLocalOf<SkiaSurface> { error("No SkiaSurface provided") }

/**
 * Hosts [content] in a Compose scene of [width] x [height] pixels rendered with Skia, and replays
 * the GUI draw commands its composables record onto Minecraft's GUI.
 */
class SkiaSurface(width: Int, height: Int, content: @Composable () -> Unit) {
    private val commands = mutableListOf<(GuiGraphicsExtractor) -> Unit>()
    private val scene = ImageComposeScene(width, height) {
        // Inside this plain composable lambda, this is the SkiaSurface, so every composable under
        // content can reach it and record.
        CompositionLocalProvider(LocalSkiaSurface provides this, content)
    }

    /**
     * Adds a draw command, recorded while a Compose frame renders, to those replayed every GUI frame.
     */
    fun record(command: (GuiGraphicsExtractor) -> Unit) {
        // Commands pile up across frames and leave only when their replay throws in render.
        commands += command
    }

    /**
     * Called every GUI frame: renders a new Compose frame only when the scene has changed, then
     * replays the kept commands onto [extractor] in order. Commands are kept between frames because
     * a composable records once per texture and reads its live coordinates when replayed; the
     * command of a composable that has left reads detached coordinates, which throws, and is dropped.
     */
    fun render(extractor: GuiGraphicsExtractor) {
        // Only the commands recorded while rendering are used, so the rendered image is closed at
        // once.
        if (scene.hasInvalidations()) scene.render(System.nanoTime()).close()
        // Only IllegalStateException marks a command as gone; any other exception propagates out
        // of render.
        commands.removeAll { command ->
            try {
                command(extractor)
                false
            } catch (_: IllegalStateException) {
                true
            }
        }
    }
}
