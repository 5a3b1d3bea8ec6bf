/*
 * Drives the SotC AOT build manager through three launches: a first build, a reuse, and a rebuild
 * after a patch value changes in sotc.ini. Each play() asks the builder to get ready and waits for
 * the status that call produces. The shared on-device log is then checked for its stage markers
 * and for the number of compile runs.
 */
package com.welvelix.android.runtime

import com.welvelix.android.data.Gow3Ini
import com.welvelix.android.data.SotcAotBuildManager
import com.welvelix.android.testing.AppPackage
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(FlavorTestRunner::class)
@AppPackage("com.sotc.android.daedalus")
class SotcAotTest {
    /** Before play: verify fails, compile runs with progress; the next verify passes until a patch changes. */
    @Test fun compilesOnceThenReusesUntilPatchChanges() {
        Launcher.host()
        Launcher.storeGameFolder("sotc")
        val activity = Launcher.start().get()
        val states = mutableListOf<String>()
        var launches = 0
        // Only finished states are kept (running is false), so each ensureReadyThen call adds one
        // entry.
        val builder = SotcAotBuildManager(activity) { running, status -> if (!running) states += status }
        // The size is taken before the call, so await returns this call's own status; getOrNull
        // gives null until it arrives, which keeps await looping.
        fun play(): String = states.size.let { count -> builder.ensureReadyThen { launches++ }; Launcher.await { states.getOrNull(count) } }
        val files = activity.filesDir
        val log = File(files, "sotcport/logs/aot-on-device-build.log")

        assertEquals("AOT ARM64 compilado e validado.", play())
        val first = log.readText()
        for (part in listOf("SotC AOT verify", "SotC AOT compile", "BBR-PROGRESS link 4 4", "SOTC_AOT_READY")) assertTrue(part, part in first)
        assertEquals("AOT validado; iniciando jogo.", play())
        assertTrue(Gow3Ini.write(File(files, "sotcport/sotc.ini"), mapOf("sotc_bachata_fog" to "1")))
        assertEquals("AOT ARM64 compilado e validado.", play())
        // Two compiles (first play and after the patch) show the middle play reused the build and
        // the log keeps earlier runs.
        assertEquals(2, Regex("AOT compile").findAll(log.readText()).count())
        // Each ready build runs the launch callback once, so three plays end at 3.
        Launcher.await { launches.takeIf { it == 3 } }
    }
}
