/*
 * Pairs an uploaded texture with the identifier it is registered under.
 */
package dev.solvevan.composite.component

import net.minecraft.resources.Identifier

internal data class AssetTextureData(
    val texture: AssetTexture,
    val textureId: Identifier,
)
