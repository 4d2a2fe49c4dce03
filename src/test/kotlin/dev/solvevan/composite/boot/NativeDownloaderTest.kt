/*
 * Checks what Composite.init does with the Skiko natives in the shared test folder. On a first run
 * it downloads the runtime jar for this machine, checks its SHA-256 against the bundled
 * native-manifest.json, extracts the native library and points skiko.library.path at the natives
 * folder. A later run keeps a matching cached jar and only re-extracts a missing native. A jar
 * with the wrong hash is fetched again, and an unsupported os.arch fails. Each test calls init
 * itself first, so no test relies on another having run.
 */
package dev.solvevan.composite.boot

import com.google.gson.JsonParser
import dev.solvevan.composite.Composite
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.listDirectoryEntries
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The game folder that tests needing the natives share, so that they are downloaded once. */
val testGame: Path = Path.of("target", "test-game")

class NativeDownloaderTest {
    private val natives = testGame.resolve("composite/natives")

    /** The cached jar for this machine, and its manifest entry found by the tag in its name. */
    private fun cached(): Pair<Path, Map<String, String>> {
        // single() fails unless exactly one runtime jar is cached. The tag is the file name
        // between the prefix and ".jar", so skiko-runtime-<tag>.jar gives <tag>.
        val jar = natives.listDirectoryEntries("skiko-runtime-*.jar").single()
        val tag = jar.fileName.toString().removePrefix("skiko-runtime-").removeSuffix(".jar")
        val manifest = javaClass.classLoader.getResourceAsStream("native-manifest.json")!!.reader().use(JsonParser::parseReader)
        // The entry is read from platforms.<tag>, and each of its values is read as a string; the
        // tests use only its "sha256" and "nativePath" keys.
        val entry = manifest.asJsonObject["platforms"].asJsonObject[tag].asJsonObject
        return jar to entry.keySet().associateWith { entry[it].asString }
    }

    // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters, in the
    // form the manifest's "sha256" value is compared against.
    private fun sha256(file: Path) =
        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }

    @Test
    fun `first launch downloads, checks and extracts the natives`() {
        // Removing the natives folder makes init take the first-launch path, with no cached jar or
        // native.
        natives.toFile().deleteRecursively()
        Composite.init(testGame)

        val (jar, entry) = cached()
        assertTrue(Files.isRegularFile(natives.resolve(entry["nativePath"]!!)))
        assertEquals(natives.toAbsolutePath().toString(), System.getProperty("skiko.library.path"))
        assertEquals(entry["sha256"], sha256(jar))
    }

    @Test
    fun `a later launch uses the cached jar and extracts a removed native again`() {
        Composite.init(testGame)
        val (jar, entry) = cached()
        // If the jar's modification time is unchanged after the second init, the cached jar was
        // not written again.
        val modified = Files.getLastModifiedTime(jar)
        val native = natives.resolve(entry["nativePath"]!!)
        Files.delete(native)

        Composite.init(testGame)

        assertEquals(modified, Files.getLastModifiedTime(jar))
        assertTrue(Files.isRegularFile(native))
    }

    @Test
    fun `a cached jar with a wrong hash is downloaded again`() {
        Composite.init(testGame)
        val (jar, entry) = cached()
        Files.writeString(jar, "not the runtime jar")
        // Deleting the native as well means the later check passes only if init also extracts it
        // from the newly downloaded jar.
        Files.delete(natives.resolve(entry["nativePath"]!!))

        Composite.init(testGame)

        assertEquals(entry["sha256"], sha256(jar))
        assertTrue(Files.isRegularFile(natives.resolve(entry["nativePath"]!!)))
    }

    @Test
    fun `an unsupported architecture fails`() {
        val arch = System.getProperty("os.arch")
        // os.arch is JVM-wide, so it is put back in finally for the tests that run after this one,
        // even if the assertion fails.
        System.setProperty("os.arch", "x86")
        try {
            val error = assertFailsWith<IllegalStateException> { Composite.init(testGame) }
            assertEquals("Unsupported arch: x86", error.message)
        } finally {
            System.setProperty("os.arch", arch)
        }
    }
}
