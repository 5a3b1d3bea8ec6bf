/*
 * Launches GameActivity under Robolectric with two shadows. SurfaceView gets a holder that returns
 * a Surface, and Os.mkfifo runs the host's mkfifo so a real FIFO file appears. GameTest sets up
 * the host before each test, stores the game folder under the prefs name SotcPaths gives, and
 * provides `failure`, which waits for a showing AlertDialog. The bionic subclass checks the launch
 * log and the no-folder dialog. The other package checks that the driver check stops the launch
 * and that restarting returns to MainActivity.
 */
package com.welvelix.android.game

import android.app.Activity
import android.app.AlertDialog

import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.welvelix.android.MainActivity
import com.welvelix.android.R
import com.welvelix.android.testing.AppPackage
import com.welvelix.android.testing.ComposeFinder
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import com.welvelix.android.testing.SharedSandbox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowSurfaceView
import ro.cymerel.fexdroid.GameActivity
import ro.cymerel.fexdroid.SotcPaths
import java.io.File

/** Robolectric's holder has no Surface; a phone's holder always has one (invalid until created). */
@Implements(SurfaceView::class)
class SurfaceShadow : ShadowSurfaceView() {
    /**
     * Every getHolder call returns this one holder, and each getSurface call builds a new Surface.
     */
    private val holder = object : FakeSurfaceHolder() { override fun getSurface() = Surface() }
    @Implementation override fun getHolder(): SurfaceHolder = holder
}

/** Robolectric's Os.mkfifo does nothing; the phone's makes the FIFO the audio bridge reads. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class FifoShadow : ShadowLinux() {
    /**
     * Creates the FIFO at `path` with the host's mkfifo command and blocks until the command
     * exits.
     */
    @Implementation fun mkfifo(path: String, mode: Int) {
        ProcessBuilder("mkfifo", path).start().waitFor()
    }
}

/**
 * The shared sandbox and both shadows apply to every subclass.
 */
@RunWith(FlavorTestRunner::class)
@SharedSandbox
@Config(shadows = [SurfaceShadow::class, FifoShadow::class])
abstract class GameTest {
    val app = Launcher.app

    /**
     * Runs before each test, with pacedFrames set to false.
     */
    @Before fun host() = Launcher.host(pacedFrames = false)

    /**
     * Stores a game folder under this app's SotcPaths prefs name and returns it. The launch log is
     * expected to mention its path.
     */
    fun storeGame(): File = Launcher.storeGameFolder(SotcPaths.prefsName(app))

    /**
     * Builds GameActivity directly through create, start and resume, without MainActivity in front
     * of it.
     */
    fun start(): Activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()

    /**
     * The cast gives null when there is no dialog yet, which keeps Launcher.await polling until an
     * AlertDialog is showing.
     */
    fun failure(): AlertDialog = Launcher.await { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } }
}

@AppPackage("com.welvelix.android.bionic")
class GameActivityTest : GameTest() {
    @Test fun launchLogsEnvironmentAndReturns() {
        val game = storeGame()
        val activity = start()
        // `takeIf` turns false into null, so await keeps polling until the activity is finishing.
        Launcher.await { activity.isFinishing.takeIf { it } }
        // The launch writes its environment and game path into this log, inside the app's files
        // folder.
        val log = File(app.filesDir, "gow3port/logs/game.log").readText()
        for (part in listOf("GOW3_BIONIC_DRIVER", "GOW3_SYSTEM_LANGUAGE", game.path)) assertTrue(log, part in log)
    }

    /**
     * No game folder is stored, so the launch stops with the not-selected dialog.
     */
    @Test fun noGameFolderSaysSoAndReturns() {
        val activity = start()
        val dialog = failure()
        assertEquals(app.getString(R.string.game_folder_not_selected), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ComposeFinder.idle()
        assertTrue(activity.isFinishing)
    }
}

@AppPackage("com.sotc.android.daedalus")
class SotcGameActivityTest : GameTest() {
    /** Without the verified GameHub DD driver the launch stops with the driver check's message. */
    @Test fun driverCheckStopsLaunchAndRestartGoesToLauncher() {
        storeGame()
        val activity = start()
        // The driver check's message must name the driver it looked for.
        assertTrue(shadowOf(failure()).message.toString().contains("GameHub DD"))
        // Pressing back on the failure opens a list dialog. Item 1 is then chosen and confirmed
        // with the positive button.
        activity.onBackPressed()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ComposeFinder.idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The restart goes to MainActivity with `sotc_apply_restart` set, and GameActivity
        // finishes.
        assertTrue(next.getBooleanExtra("sotc_apply_restart", false))
        assertTrue(activity.isFinishing)
    }
}
