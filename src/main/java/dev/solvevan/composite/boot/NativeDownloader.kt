/*
 * Makes sure the Skiko native library for the running OS and CPU is on disk and points the
 * "skiko.library.path" property at its folder. ensureNativesPresent reads a JSON manifest from the
 * classpath and picks the entry for the detected platform tag. It reuses a cached JAR when the
 * JAR's SHA-256 matches the manifest. Otherwise it downloads the JAR while a Swing progress window
 * is shown, checks the hash, and extracts the binary and an optional ICU data file. Hashing and
 * downloading both stream in 8 KB chunks, so the JAR is never held in memory whole.
 */
package dev.solvevan.composite.boot

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Downloads Skiko native libraries on first launch, verifies SHA-256,
 * extracts the native binary from the upstream JAR,
 * and sets System.setProperty("skiko.library.path").
 */
object NativeDownloader {

    /**
     * The platform tag, for example "linux-x64", is the key into the manifest's platforms map, and
     * it also names the cached JAR, so each platform keeps its own cache file.
     */
    fun ensureNativesPresent(gameDir: Path) {
        val manifest = loadManifest()
        val platform = detectPlatform()
        val platformEntry = manifest.platforms[platform.tag]
            ?: throw UnsupportedOperationException("Unsupported platform: ${platform.tag}")

        val nativeDir = gameDir.resolve("composite/natives")
        val nativeFile = nativeDir.resolve(platformEntry.nativePath)
        val jarCachePath = nativeDir.resolve("skiko-runtime-${platform.tag}.jar")

        Files.createDirectories(nativeDir)

        // On a cache hit nothing is downloaded. Extraction, including the ICU check, runs only
        // when the native binary is missing, so an existing binary is trusted as it is.
        if (Files.exists(jarCachePath) && sha256File(jarCachePath) == platformEntry.sha256) {
            if (!Files.exists(nativeFile)) {
                extractNative(jarCachePath, platformEntry.nativePath, nativeFile)
                maybeExtractICU(jarCachePath, nativeDir)
            }
            System.setProperty("skiko.library.path", nativeDir.toAbsolutePath().toString())
            return
        }

        // Reached when the JAR is absent or its hash differs. The download then overwrites the
        // file in place.
        SwingProgressWindow.show("Downloading Composite natives (${platform})...")

        try {
            download(platformEntry.url, jarCachePath) { pct ->
                SwingProgressWindow.update(pct, "Downloading ${platform.tag} natives...")
            }

            SwingProgressWindow.update(90, "Verifying...")
            val actualSha = sha256File(jarCachePath)
            // Deleting the bad JAR makes the next launch download again. error throws
            // IllegalStateException, which the catch below closes the window for and rethrows.
            if (actualSha != platformEntry.sha256) {
                Files.deleteIfExists(jarCachePath)
                SwingProgressWindow.close()
                error("SHA-256 mismatch, expected ${platformEntry.sha256} got $actualSha")
            }

            SwingProgressWindow.update(95, "Extracting...")
            extractNative(jarCachePath, platformEntry.nativePath, nativeFile)
            maybeExtractICU(jarCachePath, nativeDir)

            System.setProperty("skiko.library.path", nativeDir.toAbsolutePath().toString())
        } catch (e: Exception) {
            SwingProgressWindow.close()
            throw e
        }
        // Runs only on success, because every failure leaves through the rethrow above.
        SwingProgressWindow.close()
    }

    private data class Manifest(val version: String, val platforms: Map<String, PlatformEntry>)
    private data class PlatformEntry(val url: String, val sha256: String, val nativePath: String)

    private data class PlatformInfo(val tag: String, val ext: String)

    /**
     * If the entry is missing, the error lists every entry name in the JAR, so a wrong nativePath
     * in the manifest can be spotted from the message.
     */
    private fun extractNative(jarFile: Path, nativePath: String, target: Path) {
        ZipFile(jarFile.toFile()).use { zip ->
            val entry = zip.getEntry(nativePath)
                ?: error("Native entry not found in JAR: $nativePath (entries: ${zip.entries().asSequence().joinToString(", ") { it.name }})")
            zip.getInputStream(entry).use { input ->
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    /**
     * The ICU file is optional. Nothing happens if it already exists or if the JAR has no such
     * entry.
     */
    private fun maybeExtractICU(jarFile: Path, targetDir: Path) {
        val target = targetDir.resolve("icudtl.dat")
        if (Files.exists(target)) return
        ZipFile(jarFile.toFile()).use { zip ->
            val entry = zip.getEntry("icudtl.dat") ?: return
            zip.getInputStream(entry).use { input ->
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    /**
     * Example: os.name "Mac OS X" with os.arch "aarch64" gives tag "macos-arm64" and ext "dylib".
     * The ARM check uses substrings, while x64 needs an exact arch value.
     */
    private fun detectPlatform(): PlatformInfo {
        val os = System.getProperty("os.name").lowercase()
        val arch = System.getProperty("os.arch").lowercase()
        val osTag = when {
            os.contains("win") -> "windows"
            os.contains("mac") || os.contains("darwin") -> "macos"
            os.contains("linux") -> "linux"
            else -> error("Unsupported OS: $os")
        }
        val archTag = when {
            arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
            arch == "x86_64" || arch == "amd64" -> "x64"
            else -> error("Unsupported arch: $arch")
        }
        val ext = when (osTag) {
            "windows" -> "dll"
            "macos" -> "dylib"
            else -> "so"
        }
        return PlatformInfo("${osTag}-${archTag}", ext)
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadManifest(): Manifest {
        val stream = this::class.java.classLoader
            .getResourceAsStream("native-manifest.json")
            ?: error("native-manifest.json not found in classpath — rebuild the mod")
        val json = stream.use { it.readAllBytes() }.decodeToString()
        // Gson turns nested JSON objects into maps, so the unchecked casts below assume that
        // shape. A wrong type throws ClassCastException, and a missing url, sha256 or nativePath
        // throws NullPointerException through !!.
        val map: Map<String, Any> = Gson().fromJson(json,
            object : TypeToken<Map<String, Any>>() {}.type)
        val platformsRaw = map["platforms"] as Map<String, Map<String, String>>
        val platforms = platformsRaw.mapValues { (_, v) ->
            PlatformEntry(v["url"]!!, v["sha256"]!!, v["nativePath"]!!)
        }
        val version = map["version"] as String
        return Manifest(version, platforms)
    }

    private fun download(url: String, target: Path, onProgress: (Int) -> Unit) {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.connect()

        // contentLengthLong is -1 when the server sends no length, and then no progress is
        // reported.
        val total = conn.contentLengthLong
        val input = conn.inputStream
        val output = Files.newOutputStream(target,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)

        // The streams and the connection are closed also when the download fails part-way.
        try {
            val buf = ByteArray(8192)
            var read: Int
            var accumulated = 0L
            while (input.read(buf).also { read = it } != -1) {
                output.write(buf, 0, read)
                accumulated += read
                if (total > 0) {
                    // Progress is scaled to 0–85, leaving 90 and 95 for the verify and extract
                    // steps. Example: 3,000,000 of 10,000,000 bytes gives 255,000,000 / 10,000,000
                    // = 25.
                    val pct = (accumulated * 85 / total).toInt()
                    onProgress(pct.coerceIn(0, 85))
                }
            }
        } finally {
            input.close()
            output.close()
            conn.disconnect()
        }
    }

    private fun sha256File(path: Path): String {
        val md = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { stream ->
            val buf = ByteArray(8192)
            var read: Int
            while (stream.read(buf).also { read = it } != -1) {
                md.update(buf, 0, read)
            }
        }
        // Bytes are masked with 0xff so negative values print as two hex digits, for example -1
        // becomes "ff". The result is 64 lowercase characters, and it must equal the manifest
        // string exactly.
        return md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
