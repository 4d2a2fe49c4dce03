package dev.solvevan.composite.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import com.mojang.blaze3d.platform.NativeImage
import dev.solvevan.composite.Composite
import dev.solvevan.composite.skia.LocalSkiaSurface
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterNotNull
import kotlin.jvm.optionals.getOrNull
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.resources.Identifier

/**
 * Draws an image asset loaded through the resource manager as a GUI texture.
 *
 * @param resource The Identifier of the asset image.
 * @param modifier The modifier to be applied to the layout.
 * @param contentDescription Optional accessibility description of the image.
 * @param alignment Optional alignment parameter used to place the image in the given
 * bounds defined by the width and height.
 * @param contentScale Optional scale parameter used to determine the aspect ratio scaling to be
 * used if the bounds are a different size from the intrinsic size of the image.
 * @param alpha Optional opacity to be applied to the image when it is rendered onscreen,
 * the default renders the image completely opaque
 * @param colorFilter Optional ColorFilter to apply for the image when it is rendered onscreen
 * @param filterQuality Sampling algorithm applied to a bitmap when it is scaled and drawn into the
 * destination.
 */
@Composable
public fun AssetImage(
    resource: Identifier,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
    filterQuality: FilterQuality = FilterQuality.None
) {
    val localSkiaSurface = LocalSkiaSurface.current
    val minecraft = Minecraft.getInstance()

    // current texture, null until loaded
    var textureData: AssetTextureData? by remember { mutableStateOf(null) }

    // remember the coordinates once available to draw
    var coordinates: LayoutCoordinates? by remember { mutableStateOf(null) }

    // Each acquire or putOrMerge that hands this composable its texture is matched by one release
    // when the key changes or the composable leaves, keeping the cache count balanced; one that
    // holds no texture, because its load failed or has not finished, releases nothing.
    DisposableEffect(resource, filterQuality) {
        onDispose {
            if (textureData != null) AssetTextureCache.release(resource, filterQuality)
            textureData = null
        }
    }

    LaunchedEffect(resource, filterQuality) {
        // Clears the previous texture so the draw effect stops using it while the new key loads.
        textureData = null

        // see if this resource is in the cache. If so return the texture data
        val cached = AssetTextureCache.acquire(resource, filterQuality)
        if (cached != null) {
            textureData = cached
            return@LaunchedEffect
        }

        // load the asset file as an image on a background thread
        val image = withContext(Dispatchers.IO) {
            try {
                val res = minecraft.resourceManager.getResource(resource).getOrNull() ?: return@withContext null
                res.open().use { NativeImage.read(it) }
            } catch (e: Exception) {
                Composite.logger.info("Error loading asset image $resource", e)
                null
            }
        } ?: return@LaunchedEffect // exit the effect early if the image could not be loaded

        // use coroutines to ensure everything happens before moving past it
        val data = suspendCancellableCoroutine<AssetTextureData?> { cont ->
            // register the texture on the minecraft main thread
            minecraft.execute {
                // Only this task closes the image, so it is never closed while a texture is built
                // from it; a composable that left before the task ran no longer needs it.
                if (!cont.isActive) {
                    image.close()
                    return@execute
                }
                try {
                    // The filter is part of the id so nearest and linear copies of the same asset
                    // get separate textures.
                    val filterStr = if (filterQuality == FilterQuality.None) "nearest" else "linear"
                    val id = Identifier.fromNamespaceAndPath(
                        "composite",
                        "asset/$filterStr/${resource.namespace}/${resource.path}"
                    )
                    val tex = AssetTexture(resource.toString(), image, filterQuality)
                    val finalData = AssetTextureCache.putOrMerge(
                        resource,
                        filterQuality,
                        AssetTextureData(tex, id)
                    )

                    // if the texture data is this texture then register it to the texture manager
                    if (finalData.texture === tex) {
                        minecraft.textureManager.register(id, tex)
                    }
                    // A composable that leaves before it receives the texture releases its count here.
                    @OptIn(ExperimentalCoroutinesApi::class)
                    cont.resume(finalData) { AssetTextureCache.release(resource, filterQuality) }
                } catch (e: Exception) {
                    Composite.logger.info("Error creating GPU texture for $resource", e)
                    // The image was not handed to a registered texture, so it is closed here.
                    image.close()
                    cont.resume(null)
                }
            }
        }

        // if texture is null just never draw it (never set textureData because it is already null)
        if (data == null) return@LaunchedEffect

        textureData = data
    }

    // Restarts whenever the texture changes, so the draw loop always uses the current data.
    LaunchedEffect(textureData) {
        val data = textureData ?: return@LaunchedEffect
        // Every new layout position triggers a fresh draw on the next frame.
        snapshotFlow { coordinates }
            .filterNotNull()
            .collect { coords ->
                // draw the texture on the next frame once the coordinate bounds are known
                withFrameNanos {
                    // The layout node may have been detached between the position callback and the
                    // frame, and its coordinates must not be read once detached.
                    if (coords.isAttached) {
                        localSkiaSurface.record { extractor ->
                            drawAsset(
                                minecraft,
                                coords,
                                data,
                                contentScale,
                                alignment,
                                alpha,
                                colorFilter,
                                extractor
                            )
                        }
                    }
                }
            }
    }

    // The Spacer only reserves layout space and reports its position; the image itself is drawn
    // through the Skia surface.
    Spacer(
        (if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier)
            // ensure the size of the spacer is large enough to draw the value into its canvas
            .fillMaxSize()
            .onGloballyPositioned { coordinates = it }
    )
}

private fun drawAsset(
    minecraft: Minecraft,
    coords: LayoutCoordinates,
    data: AssetTextureData,
    contentScale: ContentScale,
    alignment: Alignment,
    alpha: Float,
    colorFilter: ColorFilter?,
    extractor: GuiGraphicsExtractor
) {
    // Window coordinates are in pixels, so dividing by the GUI scale gives GUI units; with scale
    // 2, a 200 px wide box is 100 GUI units.
    val guiScale = minecraft.window.guiScale
    val invGuiScale = 1f / guiScale

    // get the bounds of the space in canvas coordinates (pixels * guiScale)
    // use positionInWindow (absolute) to align with extractor in enableScissor
    val position = coords.positionInWindow()
    val bounds = coords.boundsInWindow()

    // gui coordinates (like bounds)
    val guiStartX = position.x * invGuiScale
    val guiStartY = position.y * invGuiScale
    val guiWidth = (bounds.right - bounds.left) * invGuiScale
    val guiHeight = (bounds.bottom - bounds.top) * invGuiScale
    // An empty box would make the fit factors zero, so nothing is drawn.
    if (guiWidth <= 0f || guiHeight <= 0f) return

    // determine the src and dst sizes based on the content scale
    val srcW = data.texture.width.toFloat()
    val srcH = data.texture.height.toFloat()
    val fitX = guiWidth / srcW
    val fitY = guiHeight / srcH

    // For a 64x32 texture in a 100x100 box, Fit uses the smaller factor and draws 100x50, while
    // Crop uses the larger and draws 200x100, which the scissor trims.
    val (dstW, dstH) = when (contentScale) {
        ContentScale.FillBounds -> guiWidth to guiHeight
        ContentScale.Crop -> {
            val s = max(fitX, fitY)
            srcW * s to srcH * s
        }

        ContentScale.FillWidth -> guiWidth to srcH * fitX
        ContentScale.FillHeight -> srcW * fitY to guiHeight
        ContentScale.None -> srcW to srcH
        else -> { // fit
            val s = min(fitX, fitY)
            srcW * s to srcH * s
        }
    }
    val intW = dstW.roundToInt()
    val intH = dstH.roundToInt()
    // Alignment works on whole units, so sizes are rounded first; a 100x50 image centred in
    // 100x100 is offset by 25 on y.
    val alignOffset = alignment.align(
        size = IntSize(intW, intH),
        space = IntSize(guiWidth.roundToInt(), guiHeight.roundToInt()),
        layoutDirection = LayoutDirection.Ltr
    )
    val dstX = guiStartX + alignOffset.x
    val dstY = guiStartY + alignOffset.y

    val x = dstX.roundToInt()
    val y = dstY.roundToInt()

    // Alpha is clamped before scaling, so out-of-range values map to 0 or 255.
    val alphaInt = (alpha.coerceIn(0f, 1f) * 255).roundToInt()

    // create the ARGB value for minecraft blit
    val color: Int = when (colorFilter) {
        is BlendModeColorFilter -> {
            val r = (colorFilter.color.red * 255).roundToInt()
            val g = (colorFilter.color.green * 255).roundToInt()
            val b = (colorFilter.color.blue * 255).roundToInt()
            (alphaInt shl 24) or (r shl 16) or (g shl 8) or b
        }

        else -> (alphaInt shl 24) or 0xFFFFFF // white color so image colors are kept
    }

    // scissor the rendering and draw the texture
    extractor.enableScissor(guiStartX.toInt(), guiStartY.toInt(), (guiStartX + guiWidth).toInt(), (guiStartY + guiHeight).toInt())
    extractor.blit(
        RenderPipelines.GUI_TEXTURED,
        data.textureId,
        x,
        y,
        0f,
        0f,
        intW,
        intH,
        data.texture.width,
        data.texture.height,
        data.texture.width,
        data.texture.height,
        color
    )
    extractor.disableScissor()
}
