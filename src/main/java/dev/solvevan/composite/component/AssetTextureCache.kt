package dev.solvevan.composite.component

import androidx.compose.ui.graphics.FilterQuality
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.Identifier

internal object AssetTextureCache {
    private data class CacheKey(
        val resource: Identifier,
        val filterQuality: FilterQuality,
    )

    private val entries = ConcurrentHashMap<CacheKey, Entry>()

    fun acquire(resource: Identifier, filterQuality: FilterQuality): AssetTextureData? {
        // The count is raised under the map's lock for the key, so a release cannot close and
        // remove the texture between the lookup and the increment.
        val entry = entries.computeIfPresent(CacheKey(resource, filterQuality)) { _, entry ->
            entry.apply { refCount++ }
        } ?: return null
        return entry.data
    }

    fun putOrMerge(resource: Identifier, filterQuality: FilterQuality, data: AssetTextureData): AssetTextureData {
        val key = CacheKey(resource, filterQuality)
        // The new entry starts with refCount 1 for this caller. On a race the loser's texture is
        // closed and the caller gets the shared one, counted under the map's lock for the key.
        val shared = entries.merge(key, Entry(data)) { existing, _ -> existing.apply { refCount++ } }!!
        if (shared.data !== data) {
            // Already cached: drop the new texture and share the existing one
            data.texture.close()
            return shared.data
        }
        return data
    }

    fun release(resource: Identifier, filterQuality: FilterQuality) {
        val key = CacheKey(resource, filterQuality)
        // Dropping to zero closes the texture and returning null removes the key, so a later
        // acquire() misses and the texture must be loaded again.
        entries.computeIfPresent(key) { _, entry ->
            entry.refCount--
            if (entry.refCount <= 0) {
                entry.data.texture.close()
                null
            } else {
                entry
            }
        }
    }

    private class Entry(
        val data: AssetTextureData,
        var refCount: Int = 1,
    )
}
