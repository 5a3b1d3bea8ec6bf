/*
 * Imports driver zips built on the fly through GpuDriverManager in the bionic package. An accepted
 * zip is stored under files/gpu-drivers/<id>, where the id is the SHA-256 of the whole zip. It
 * also becomes the selected driver and fills the game's environment. Each refused zip must throw
 * DriverArchive.Rejected and map through `error` to its card message. A refusal must leave
 * gpu-drivers empty and keep the selection at auto.
 */
package com.welvelix.android.driver

import android.net.Uri
import android.os.Build
import com.welvelix.android.R
import com.welvelix.android.testing.AppPackage
import com.welvelix.android.testing.FlavorTestRunner
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ro.cymerel.fexdroid.DriverArchive
import ro.cymerel.fexdroid.GpuDriverManager

@RunWith(FlavorTestRunner::class)
@AppPackage("com.welvelix.android.bionic")
class DriverArchiveTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same path serves as meta.json's libraryName and as the zip entry holding the ELF, so the
     * two always agree.
     */
    private val library = "lib/libvulkan_custom.so"

    /** A 64-byte ELF64 little-endian shared-object header for the given e_machine. */
    private fun elf(machine: Int) = ByteArray(64).also {
        byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1).copyInto(it)
        // Offset 16 holds e_type, and 3 means a shared object.
        it[16] = 3
        // Bytes 18 and 19 hold e_machine low byte first. For example, 183 writes 183 and then 0.
        it[18] = machine.toByte()
        it[19] = (machine shr 8).toByte()
    }

    /**
     * minApi defaults to 30. A value above the running SDK triggers the newer-Android refusal.
     */
    private fun meta(minApi: Int = 30) = "meta.json" to
        """{"schemaVersion":1,"name":"Turnip","libraryName":"$library","minApi":$minApi}""".toByteArray()

    /**
     * Entries go into a temp zip in the cache exactly as named, so a case can include a path with
     * "..".
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): File =
        File.createTempFile("driver", ".zip", context.cacheDir).also { file ->
            ZipOutputStream(file.outputStream()).use { out ->
                for ((name, data) in entries) {
                    out.putNextEntry(ZipEntry(name))
                    out.write(data)
                }
            }
        }

    @Test
    fun importedDriverIsSelectedAndGivenToTheGame() {
        val zip = zip(meta(), library to elf(183))
        val driver = GpuDriverManager.importDriver(context, Uri.fromFile(zip))
        // Lowercase hex SHA-256 of the zip file's bytes, two digits per byte. The driver id must
        // equal it.
        val digest = MessageDigest.getInstance("SHA-256").digest(zip.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(digest, driver.id)
        // A custom driver's selection is "custom:" followed by its id.
        assertEquals("custom:$digest", GpuDriverManager.selected(context))
        assertEquals(listOf("Turnip"), GpuDriverManager.installed(context).map { it.name })
        val environment = HashMap<String, String>()
        GpuDriverManager.configureEnvironment(context, environment)
        assertEquals("custom", environment["GOW3_BIONIC_DRIVER"])
        // The driver path given to the game is filesDir/gpu-drivers/<id>/ followed by the library
        // path from meta.json.
        assertEquals(File(context.filesDir, "gpu-drivers/$digest/$library").absolutePath,
            environment["GOW3_CUSTOM_VULKAN_DRIVER"])
    }

    @Test
    fun refusedPackagesShowTheCardMessageAndLeaveNothing() {
        // Four refusals: minApi one above the SDK, an ELF with a different e_machine, an extra
        // entry escaping with "..", and a zip without meta.json.
        val cases = listOf(
            zip(meta(Build.VERSION.SDK_INT + 1), library to elf(183)) to R.string.gpu_driver_newer_android,
            zip(meta(), library to elf(62)) to R.string.gpu_driver_wrong_abi,
            zip(meta(), library to elf(183), "../escaped.so" to elf(183)) to R.string.gpu_driver_invalid,
            zip(library to elf(183)) to R.string.gpu_driver_invalid,
        )
        for ((zip, message) in cases) {
            try {
                GpuDriverManager.importDriver(context, Uri.fromFile(zip))
                fail("accepted ${zip.name}")
            } catch (e: Exception) {
                assertTrue(e.toString(), e is DriverArchive.Rejected)
                assertEquals(context.getString(message), GpuDriverManager.error(context, e))
            }
            // `list` returns null when the folder does not exist, and `orEmpty` turns that into an
            // empty list, so this holds in both cases.
            assertEquals(emptyList<String>(), File(context.filesDir, "gpu-drivers").list().orEmpty().toList())
        }
        // None of the refused imports changed the selection.
        assertEquals("auto", GpuDriverManager.selected(context))
    }
}
