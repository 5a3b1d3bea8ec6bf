/*
 * Checks RuntimeInstaller.ensure against the app's files folder. ensure returns true when it
 * installed the runtime from the APK's assets and false when nothing needed doing. Both a missing
 * runtime file and a recorded digest that differs from the payload's trigger a reinstall. The
 * reinstall keeps user savedata and existing ini values, and restores ini keys that are missing.
 */
package com.welvelix.android.runtime

import com.welvelix.android.data.Gow3Ini
import com.welvelix.android.testing.FlavorTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ro.cymerel.fexdroid.RuntimeInstaller
import java.io.File

@RunWith(FlavorTestRunner::class)
class RuntimeInstallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val files = app.filesDir
    /**
     * The progress callback is empty. Only the return value and the files on disk are checked.
     */
    private fun ensure() = RuntimeInstaller.ensure(app, files) {}

    /** The APK's runtime is installed once; a broken tree or another payload reinstalls it, keeping user data and ini values. */
    @Test fun installsFromAssetsAndReinstallKeepsUserData() {
        assertTrue(ensure())
        assertTrue(File(files, "rootfs/usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1").canExecute())
        assertEquals("720p", Gow3Ini.read(File(files, "gow3port/gow3.ini"))["render_resolution"])
        // The tree is whole and its digest matches, so nothing is installed.
        assertFalse(ensure())
        // Removing a single runtime file is enough to trigger a reinstall.
        File(files, "rootfs/usr/bin/FEX").delete()
        assertTrue(ensure())
        assertTrue(File(files, "rootfs/usr/bin/FEX").canExecute())

        File(files, "gow3port/user/savedata/slot0").apply { parentFile!!.mkdirs() }.writeText("save")
        File(files, "gow3port/gow3.ini").writeText("render_resolution=540p\n")
        // Replaces the recorded digest with one that does not match the bundled payload.
        File(files, ".runtime.sha256").writeText("0".repeat(64) + "\n")
        assertTrue(ensure())
        assertEquals("save", File(files, "gow3port/user/savedata/slot0").readText())
        val ini = Gow3Ini.read(File(files, "gow3port/gow3.ini"))
        assertEquals("540p", ini["render_resolution"])
        // vsync was missing from the user's ini, so the reinstall restores it as 1 while keeping
        // render_resolution at 540p.
        assertEquals("1", ini["vsync"])
        // Nothing named .runtime-previous remains after the reinstall.
        assertFalse(File(files, ".runtime-previous").exists())
    }
}
