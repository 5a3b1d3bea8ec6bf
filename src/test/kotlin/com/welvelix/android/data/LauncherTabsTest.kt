/*
 * Exercises two launcher tabs through Compose semantics nodes. On the mods tab, a switch must
 * follow the ini file in both directions. On the about tab, log export is refused when there are
 * no logs. The activity is created lazily, the first time a test body touches `activity`.
 */
package com.welvelix.android.data

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import com.welvelix.android.R
import com.welvelix.android.testing.ComposeFinder.allNodes
import com.welvelix.android.testing.ComposeFinder.click
import com.welvelix.android.testing.ComposeFinder.composeRoots
import com.welvelix.android.testing.ComposeFinder.findText
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(FlavorTestRunner::class)
class LauncherTabsTest {
    /**
     * `lazy` runs host and start on first access. In the first test that access happens at
     * `activity.filesDir`, so the ini file is written after launch but before the mods tab opens.
     */
    private val activity by lazy { Launcher.host(); Launcher.start().get() }

    /**
     * Collects every semantics node that has a ToggleableState across all Compose roots in the
     * window. The tests take the first node in allNodes order to be the skip_intro switch.
     */
    private fun switches() = composeRoots(activity.window.decorView).flatMap { allNodes(it) }
        .filter { SemanticsProperties.ToggleableState in it.config }

    @Test
    fun patchSwitchIsWrittenToTheIniAndReadBack() {
        val ini = File(activity.filesDir, "gow3port/gow3.ini").apply { parentFile!!.mkdirs() }
        ini.writeText("skip_intro=0\n")
        click(findText(activity.getString(R.string.nav_mods))!!)
        // The first switch is skip_intro, on by default; it shows the file's value once the tab has read it.
        Launcher.await { switches().first().takeIf { it.config[SemanticsProperties.ToggleableState] == ToggleableState.Off } }
        click(switches().first())
        // The switch follows the file: it turns on once the write is read back.
        Launcher.await { switches().first().takeIf { it.config[SemanticsProperties.ToggleableState] == ToggleableState.On } }
        // Reading the file back after the click must show "1", so the switch wrote its new value
        // to the ini.
        assertEquals("1", Gow3Ini.read(ini)["skip_intro"])
    }

    @Test
    fun logExportIsRefusedWithoutLogs() {
        click(findText(activity.getString(R.string.nav_about))!!)
        // Walks up the parents from the label's node to the first ancestor that has a click
        // action, which is the button itself.
        val button = generateSequence(findText(activity.getString(R.string.log_export))) { it.parent }
            .first { SemanticsActions.OnClick in it.config }
        assertTrue(SemanticsProperties.Disabled in button.config)
        var result: LogResult? = null
        // Calls the export directly as well, so that its callback result can be checked next to
        // the disabled button.
        LogManager(activity).launchExport { result = it }
        assertEquals(LogResult.Failed(activity.getString(R.string.log_no_logs)), result)
    }
}
