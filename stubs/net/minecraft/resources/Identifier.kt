// Stand-in for Minecraft's resource identifier, shaped only by this project's calls.
package net.minecraft.resources

data class Identifier(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        /**
         * No character check, unlike Minecraft's.
         */
        @JvmStatic
        fun fromNamespaceAndPath(namespace: String, path: String) = Identifier(namespace, path)
    }
}
