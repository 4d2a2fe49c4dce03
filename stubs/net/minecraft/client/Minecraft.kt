// Stand-in for Minecraft's client class and the managers this project reaches through it,
// shaped only by this project's calls. Minecraft is the host and is not rebuilt here.
package net.minecraft.client

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Optional
import net.minecraft.client.renderer.texture.AbstractTexture
import net.minecraft.resources.Identifier

class Minecraft private constructor(root: Path) {
    val resourceManager = ResourceManager(root)
    val textureManager = TextureManager()
    val window = Window()

    /** Runs the task at once: the stand-in has no separate main thread. */
    fun execute(task: Runnable) = task.run()

    companion object {
        private lateinit var instance: Minecraft

        // Throws before start here, where Minecraft's gives null.
        @JvmStatic
        fun getInstance(): Minecraft = instance

        /** The host's start: a client whose assets sit at `<root>/assets/<namespace>/<path>`. */
        @JvmStatic
        fun start(root: Path): Minecraft = Minecraft(root).also { instance = it }
    }
}

class ResourceManager(private val root: Path) {
    fun getResource(id: Identifier): Optional<Resource> {
        val file = root.resolve("assets/${id.namespace}/${id.path}")
        return if (Files.isRegularFile(file)) Optional.of(Resource(file)) else Optional.empty()
    }
}

class Resource(private val file: Path) {
    fun open(): InputStream = Files.newInputStream(file)
}

class TextureManager {
    val textures = LinkedHashMap<Identifier, AbstractTexture>()

    fun register(id: Identifier, texture: AbstractTexture) {
        textures[id] = texture
    }
}

class Window {
    var guiScale: Int = 2
}
