/*
 * Checks AssetImage by drawing it through SkiaSurface against the Minecraft stubs and comparing
 * the GuiGraphicsExtractor calls that remain once renderUntilSettled sees them stop changing.
 * Before all tests, two blank 64x32 PNGs and a file that is not an image are written under
 * testGame/assets/test. Each expected blit targets the texture id
 * composite:asset/<filter>/test/<path>. The tests also check AssetTextureCache's counting. Each
 * putOrMerge, and each acquire that finds the key, is one hold. A second texture put for a held
 * key is closed. The last release closes the held texture and removes the key, after which acquire
 * gives null.
 */
package dev.solvevan.composite.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import dev.solvevan.composite.Composite
import dev.solvevan.composite.boot.testGame
import dev.solvevan.composite.renderUntilSettled
import dev.solvevan.composite.skia.SkiaSurface
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.BeforeAll

class AssetImageTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            // Minecraft.getInstance, which the asset code reaches through the stub, works only
            // after start has set the instance; the stub's guiScale defaults to 2.
            Minecraft.start(testGame)
            Composite.init(testGame)
            val assets = Files.createDirectories(testGame.resolve("assets/test"))
            for (name in listOf("wide.png", "shared.png")) {
                ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", assets.resolve(name).toFile())
            }
            Files.writeString(assets.resolve("broken.png"), "not an image")
        }

        /**
         * Every test asset sits in the "test" namespace, which the expected texture ids repeat.
         */
        fun id(path: String) = Identifier.fromNamespaceAndPath("test", path)

        /** The blit that drawAsset makes of the 64x32 test image. */
        fun blit(filter: String, path: String, x: Int, y: Int, width: Int, height: Int, color: Int = -1) = listOf(
            "blit", RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("composite", "asset/$filter/test/$path"),
            x, y, 0f, 0f, width, height, 64, 32, 64, 32, color
        )

        /** Draws the images in a row of 200x200 px cells, that is 100x100 GUI units at guiScale 2. */
        fun draw(vararg images: @Composable () -> Unit) = renderUntilSettled(SkiaSurface(1400, 200) {
            Row { images.forEach { Box(Modifier.size(200.dp)) { it() } } }
        })
    }

    @Test
    fun `an asset is drawn at the fit size, centred in its box`() {
        // A 64x32 image fitted into a 100x100 cell scales by 100/64 to 100x50, and centring it
        // gives y = (100−50)/2 = 25. The scissor covers the whole cell.
        assertEquals(
            listOf(listOf("enableScissor", 0, 0, 100, 100), blit("nearest", "wide.png", 0, 25, 100, 50), listOf("disableScissor")),
            draw({ AssetImage(id("wide.png")) })
        )
    }

    @Test
    fun `scale, alignment, tint and filter shape the blit`() {
        val calls = draw(
            { AssetImage(id("wide.png"), contentScale = ContentScale.Crop) },
            { AssetImage(id("wide.png"), contentScale = ContentScale.FillBounds) },
            { AssetImage(id("wide.png"), contentScale = ContentScale.None) },
            { AssetImage(id("wide.png"), alignment = Alignment.BottomEnd) },
            { AssetImage(id("wide.png"), alpha = 0.5f, colorFilter = BlendModeColorFilter(Color(0xFF336699), BlendMode.Modulate)) },
            { AssetImage(id("wide.png"), filterQuality = FilterQuality.Low) },
        )
        // Cells start at x = 0, 100, 200 and so on. Crop fills 100 high, giving 200x100 at x =
        // (100−200)/2 = −50. FillBounds stretches to 100x100. None keeps 64x32 and centres it:
        // 200+(100−64)/2 = 218 and (100−32)/2 = 34. BottomEnd puts the 100x50 fit at y = 100−50 =
        // 50. Alpha 0.5 becomes the 0x80 byte in front of the tint colour. FilterQuality.Low
        // selects the "linear" texture, and the others select "nearest". A set is compared, so the
        // order and the scissor calls are ignored.
        assertEquals(
            setOf(
                blit("nearest", "wide.png", -50, 0, 200, 100),
                blit("nearest", "wide.png", 100, 0, 100, 100),
                blit("nearest", "wide.png", 218, 34, 64, 32),
                blit("nearest", "wide.png", 300, 50, 100, 50),
                blit("nearest", "wide.png", 400, 25, 100, 50, 0x80336699.toInt()),
                blit("linear", "wide.png", 500, 25, 100, 50),
            ),
            calls.filter { it[0] == "blit" }.toSet()
        )
    }

    @Test
    fun `one asset shares one texture, released when its last user leaves`() {
        var shown by mutableStateOf(true)
        val surface = SkiaSurface(1400, 200) {
            if (shown) Row {
                Box(Modifier.size(200.dp)) { AssetImage(id("shared.png")) }
                Box(Modifier.size(200.dp)) { AssetImage(id("shared.png")) }
            }
        }
        val calls = renderUntilSettled(surface)
        assertEquals(
            setOf(blit("nearest", "shared.png", 0, 25, 100, 50), blit("nearest", "shared.png", 100, 25, 100, 50)),
            calls.filter { it[0] == "blit" }.toSet()
        )
        // Both images draw the same texture id, yet only one texture for shared.png is registered
        // with the texture manager.
        assertEquals(1, Minecraft.getInstance().textureManager.textures.keys.count { it.path.endsWith("shared.png") })

        shown = false
        // Once the row leaves, its recorded commands read detached coordinates and are dropped, so
        // the frame has no calls at all.
        assertEquals(emptyList(), renderUntilSettled(surface))
        // A null here shows that the last image leaving released the entry and removed the key.
        assertNull(AssetTextureCache.acquire(id("shared.png"), FilterQuality.None))
    }

    @Test
    fun `an image that holds no texture leaves without closing the one another draws`() {
        val late = testGame.resolve("assets/test/late.png")
        // Deleting the file first makes the first image's load fail.
        Files.deleteIfExists(late)
        var loader by mutableStateOf(true)
        var holder by mutableStateOf(false)
        val surface = SkiaSurface(1400, 200) {
            Row {
                if (loader) Box(Modifier.size(200.dp)) { AssetImage(id("late.png")) }
                if (holder) Box(Modifier.size(200.dp)) { AssetImage(id("late.png")) }
            }
        }
        renderUntilSettled(surface)
        // The asset appears only after the first image failed to load it.
        ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", late.toFile())
        // The holder is added only after the file exists, so it is the image that loads and holds
        // the texture.
        holder = true
        renderUntilSettled(surface)
        loader = false
        // After the loader's box leaves, the holder moves into the first cell at x = 0. It still
        // draws, so the loader's leaving closed nothing.
        assertEquals(listOf(blit("nearest", "late.png", 0, 25, 100, 50)), renderUntilSettled(surface).filter { it[0] == "blit" })
        assertNotNull(AssetTextureCache.acquire(id("late.png"), FilterQuality.None)?.texture?.texture)
    }

    @Test
    fun `a missing or unreadable asset draws nothing beside one that draws`() {
        // Only the third cell draws: its scissor is 200..300, and the missing and broken assets
        // make no calls, not even a scissor.
        val calls = draw({ AssetImage(id("missing.png")) }, { AssetImage(id("broken.png")) }, { AssetImage(id("wide.png")) })
        assertEquals(
            listOf(listOf("enableScissor", 200, 0, 300, 100), blit("nearest", "wide.png", 200, 25, 100, 50), listOf("disableScissor")),
            calls
        )
    }

    @Test
    fun `a texture put for a key already held is closed and the held one shared until the last release`() {
        // Builds a new texture from wide.png on each call, so held and second are separate objects
        // under the same key.
        fun texture() = AssetTextureData(
            AssetTexture("test", Files.newInputStream(testGame.resolve("assets/test/wide.png")).use(NativeImage::read), FilterQuality.None),
            id("cache")
        )
        val held = texture()
        val second = texture()
        assertEquals(held, AssetTextureCache.putOrMerge(id("cache"), FilterQuality.None, held))
        // The second put finds the key held and gets back the held texture. A null GPU texture on
        // second shows that it was closed.
        assertEquals(held, AssetTextureCache.putOrMerge(id("cache"), FilterQuality.None, second))
        assertNull(second.texture.texture)

        AssetTextureCache.release(id("cache"), FilterQuality.None)
        // Two releases match the two puts. Only the second one closes the held texture and removes
        // the key.
        AssetTextureCache.release(id("cache"), FilterQuality.None)
        assertNull(held.texture.texture)
        assertNull(AssetTextureCache.acquire(id("cache"), FilterQuality.None))
    }

    @Test
    fun `a texture handed out while other threads release the same key is never closed`() {
        val image = Files.newInputStream(testGame.resolve("assets/test/wide.png")).use(NativeImage::read)
        val closed = AtomicInteger()
        (1..4).map {
            // Four threads each run 200,000 acquire-or-put and release cycles on one key, so
            // entries are removed and re-created while other threads are taking them.
            thread {
                repeat(200_000) {
                    val data = AssetTextureCache.acquire(id("race"), FilterQuality.None)
                        ?: AssetTextureCache.putOrMerge(id("race"), FilterQuality.None, AssetTextureData(AssetTexture("test", image, FilterQuality.None), id("race")))
                    // A handed-out texture with no GPU texture was closed by another thread's
                    // release; the count must stay 0.
                    if (data.texture.texture == null) closed.incrementAndGet()
                    AssetTextureCache.release(id("race"), FilterQuality.None)
                }
            }
        }.forEach { it.join() }
        assertEquals(0, closed.get())
    }
}
