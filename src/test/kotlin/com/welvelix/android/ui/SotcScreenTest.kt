/*
 * Tests the SotC flavor's screen. The first test picks a resolution from the dropdown, switches
 * tabs and turns on the control beside a patch label, then reads both values back from sotc.ini.
 * The second test stores a game folder under SotC's own preferences with auto start on, and waits
 * for GameActivity to start once the AOT build is done. It then sends a restart request through a
 * new intent and waits for a second start.
 */
package com.welvelix.android.ui

import android.content.Intent
import com.welvelix.android.data.Gow3Ini
import com.welvelix.android.testing.AppPackage
import com.welvelix.android.testing.ComposeFinder
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ro.cymerel.fexdroid.GameActivity
import ro.cymerel.fexdroid.SotcPaths
import java.io.File

/** Jobs 17 and 19: the SotC screen writes sotc.ini; auto start and the restart request go through the AOT build to the game. */
@RunWith(FlavorTestRunner::class)
@AppPackage("com.sotc.android.daedalus")
class SotcScreenTest {
    private val app get() = Launcher.app

    @Before
    fun setUp() = Launcher.host()

    @Test
    fun homeAndPatchesWriteSotcIni() {
        Launcher.start()
        ComposeFinder.click(ComposeFinder.findText("720p (1280 × 720)  ▾")!!)
        ComposeFinder.click(ComposeFinder.findText("540p (960 × 540)")!!)
        ComposeFinder.click(ComposeFinder.findText("补丁")!!)
        val fog = ComposeFinder.findText("关闭雾效")!!
        val row = fog.parent!!.children
        // The switch is the sibling right after the label node in the same parent row, found by
        // matching the label's id.
        ComposeFinder.click(row[row.indexOfFirst { it.id == fog.id } + 1])
        val ini = Gow3Ini.read(File(app.filesDir, "sotcport/sotc.ini"))
        assertEquals("540p", ini["sotc_resolution"])
        assertEquals("1", ini["sotc_bachata_fog"])
    }

    @Test
    fun autoStartAndRestartRequestLaunchTheGameAfterTheAotBuild() {
        Launcher.storeGameFolder(SotcPaths.prefsName(app), Launcher.paramSfo("CUSA08809"))
        app.getSharedPreferences(SotcPaths.prefsName(app), 0).edit().putBoolean("sotc_auto_start", true).commit()
        val controller = Launcher.start()
        // nextStartedActivity stays null until the build on its worker finishes, so await keeps
        // idling.
        val game = Launcher.await { shadowOf(controller.get()).nextStartedActivity }
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        // newIntent hands the extra to the running activity instead of starting a new one.
        controller.newIntent(Intent(app, controller.get().javaClass).putExtra("sotc_apply_restart", true))
        // The first start was consumed above, so this one comes from the restart request.
        val again = Launcher.await { shadowOf(controller.get()).nextStartedActivity }
        assertEquals(GameActivity::class.java.name, again.component!!.className)
    }
}
