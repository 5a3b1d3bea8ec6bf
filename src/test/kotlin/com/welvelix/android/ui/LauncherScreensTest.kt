/*
 * Drives the GoW3 launcher's Home and About tabs through MainActivity and checks the effects
 * outside the UI. These are started intents and their request codes, values written to gow3.ini,
 * toasts, the save export result and the language choice. Every test begins with storage granted,
 * paced frames and a game folder stored under the "gow3" preferences. Nodes are found by their
 * localized label text, so a missing label fails with that text as the message.
 */
package com.welvelix.android.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import com.welvelix.android.R
import com.welvelix.android.data.Gow3Ini
import com.welvelix.android.data.LanguageManager
import com.welvelix.android.data.PkgInstallManager
import com.welvelix.android.testing.ComposeFinder.allNodes
import com.welvelix.android.testing.ComposeFinder.click
import com.welvelix.android.testing.ComposeFinder.composeRoots
import com.welvelix.android.testing.ComposeFinder.findText
import com.welvelix.android.testing.ComposeFinder.texts
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import ro.cymerel.fexdroid.GameActivity

/** The GoW3 Home and About tabs, driven through MainActivity with storage granted and a game folder stored. */
@RunWith(FlavorTestRunner::class)
class LauncherScreensTest {
    /**
     * A getter, so each use reads the current application's files dir.
     */
    private val files get() = Launcher.app.filesDir

    /**
     * Runs before every test, ahead of Launcher.start, so MainActivity finds storage and a game
     * folder on its first composition.
     */
    @Before
    fun host() {
        Launcher.host()
        Launcher.storeGameFolder()
    }

    private fun tap(node: SemanticsNode?) = click(requireNotNull(node))
    private fun Activity.tap(id: Int) = tap(requireNotNull(findText(getString(id))) { getString(id) })

    /**
     * Takes the first toggleable node in pre-order across the activity's Compose roots, so moving
     * switches around on Home changes which one this is.
     */
    private fun Activity.firstSwitch() = composeRoots(window.decorView).flatMap { allNodes(it) }
        .first { SemanticsProperties.ToggleableState in it.config }

    @Test
    fun homeButtonsReachTheirManagers() {
        val activity = Launcher.start().get()
        activity.tap(R.string.start_game_button)
        // Start game opens GameActivity directly, with no result expected.
        assertEquals(GameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // nextStartedActivityForResult consumes the entry, so each pass checks the picker opened
        // by that tap and its own request code.
        for ((label, code) in listOf(R.string.pkg_install to PkgInstallManager.REQUEST_BASE_PKG, R.string.pkg_update to PkgInstallManager.REQUEST_UPDATE_PKG)) {
            activity.tap(label)
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            assertEquals(code, pick.requestCode)
        }
    }

    @Test
    fun launchParameterSwitchLandsInTheIni() {
        val activity = Launcher.start().get()
        // The first switch on Home is show_fps, off by default.
        tap(activity.firstSwitch())
        assertEquals("1", Gow3Ini.read(File(files, "gow3port/gow3.ini"))["show_fps"])
        // The switch shows On only after the write has succeeded.
        assertEquals(ToggleableState.On, activity.firstSwitch().config[SemanticsProperties.ToggleableState])
    }

    @Test
    fun failedIniWriteSaysSoAndKeepsTheValue() {
        // Making a directory at the ini path makes the write fail.
        File(files, "gow3port/gow3.ini").mkdirs()
        val activity = Launcher.start().get()
        tap(activity.firstSwitch())
        assertEquals(activity.getString(R.string.settings_save_failed), ShadowToast.getTextOfLatestToast())
        // After a failed write the switch stays Off and does not show a value that was not saved.
        assertEquals(ToggleableState.Off, activity.firstSwitch().config[SemanticsProperties.ToggleableState])
    }

    @Test
    fun aboutExportsSavesAndLogs() {
        // A save file under the savedata tree makes About report that saves were found.
        File(files, "gow3port/user/savedata/1/CUSA01715/slot.bin").apply { parentFile!!.mkdirs() }.writeText("save")
        File(files, "gow3port/logs/game.log").apply { parentFile!!.mkdirs() }.writeText("log")
        val activity = Launcher.start().get()
        activity.tap(R.string.nav_about)
        assertNotNull(findText(activity.getString(R.string.saves_found)))
        activity.tap(R.string.save_export)
        val export = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.action)
        val zip = File(activity.cacheDir, "saves.zip")
        // Hands back a file Uri in the cache dir as the picked target; the export finishes on a
        // worker, so the confirmation is awaited on the looper.
        shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        val shown = activity.getString(R.string.save_exported_fmt, zip.name)
        Launcher.await { findText(shown) }
        activity.tap(R.string.log_export)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun languagePickedOnAboutTurnsTheLauncherPortuguese() {
        val controller = Launcher.start()
        val activity = controller.get()
        activity.tap(R.string.nav_about)
        // The closed language dropdown shows its current choice followed by two spaces and a down
        // arrow.
        tap(findText(activity.getString(R.string.language_follow_system) + "  ▾"))
        // The pick recreates the activity; the new window's first traversal must not wait for a paused frame.
        ShadowChoreographer.setPaused(false)
        activity.tap(R.string.language_pt)
        assertEquals(LanguageManager.PT, LanguageManager.read(activity))
        fun home(locale: Locale) = Launcher.app.createConfigurationContext(Configuration().apply { setLocale(locale) }).getString(R.string.nav_home)
        // Makes sure the final check can tell the languages apart: the two locales must resolve
        // nav_home differently.
        assertNotEquals(home(Locale.ENGLISH), home(Locale("pt", "BR")))
        // The controller now holds the recreated activity, whose window is the one searched below.
        assertNotSame(activity, controller.get())
        val texts = composeRoots(controller.get().window.decorView).flatMap { allNodes(it) }.flatMap { texts(it) }
        assertTrue(texts.toString(), home(Locale("pt", "BR")) in texts)
    }
}
