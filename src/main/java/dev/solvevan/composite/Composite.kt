package dev.solvevan.composite

import dev.solvevan.composite.boot.NativeDownloader
import java.nio.file.Path
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object Composite {
    val logger: Logger = LoggerFactory.getLogger("Composite")

    /**
     * Called by the host at client start with the game folder, before any Compose UI is shown.
     */
    fun init(gameDir: Path) {
        // Runs before any scene is built, so the natives and skiko.library.path are in place when
        // Skia first loads.
        NativeDownloader.ensureNativesPresent(gameDir)
    }
}
