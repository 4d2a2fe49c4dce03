package dev.solvevan.composite

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.solvevan.composite.component.AssetImage
import dev.solvevan.composite.skia.SkiaSurface
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.resources.Identifier

/**
 * Does the host's part for AssetImage: starts the stand-in client over `<game folder>/assets`,
 * starts Composite, shows one AssetImage per `namespace:path` in a 200x200 px cell of a row, and
 * prints the last frame's draw calls.
 */
fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: <game folder> <namespace:path>..." }
    val gameDir = Path.of(args[0])
    // At guiScale 2, each 200 px cell is 100x100 GUI units in the recorded calls.
    Minecraft.start(gameDir).window.guiScale = 2
    Composite.init(gameDir)
    val surface = SkiaSurface(854, 480) {
        Row {
            for (arg in args.drop(1)) {
                // limit = 2 keeps any later colon in the path; an argument with no colon splits
                // into one part, so the destructuring throws.
                val (namespace, path) = arg.split(":", limit = 2)
                Box(Modifier.size(200.dp)) { AssetImage(Identifier.fromNamespaceAndPath(namespace, path)) }
            }
        }
    }
    for (call in renderUntilSettled(surface)) {
        println("${call[0]}(${call.drop(1).joinToString()})")
    }
}

/**
 * Renders a frame every 10 ms onto a fresh extractor until the calls have not changed for 1 s,
 * for at most 10 s, and gives the last frame's calls.
 */
fun renderUntilSettled(surface: SkiaSurface): List<List<Any>> {
    // 10 s in nanoseconds.
    val deadline = System.nanoTime() + 10_000_000_000
    var last = emptyList<List<Any>>()
    var since = System.nanoTime()
    // Ends once the calls have held for 1 s, or at the 10 s deadline; a scene that never settles
    // gives whatever the last frame drew.
    while (System.nanoTime() - since < 1_000_000_000 && System.nanoTime() < deadline) {
        // A fresh extractor each frame, so calls holds only this frame's replay.
        val calls = GuiGraphicsExtractor().also(surface::render).calls
        // Lists compare element by element, so any changed argument restarts the 1 s wait.
        if (calls != last) since = System.nanoTime()
        last = calls
        Thread.sleep(10)
    }
    return last
}
