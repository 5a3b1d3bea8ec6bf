/*
 * Round-trips saves through SaveManager on a bare Activity, answering each picker by calling
 * onActivityResult with the same zip file. The import must restore the exported contents. Before
 * restoring, it must move the current savedata into a backup folder named by time.
 */
package com.welvelix.android.data

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(FlavorTestRunner::class)
class SaveManagerTest {
    /**
     * Starts the operation, then answers its picker at once with a file URI for `zip`.
     * Launcher.await returns once the callback has stored a result.
     */
    private fun await(manager: SaveManager, code: Int, zip: File, launch: ((SaveResult) -> Unit) -> Unit): SaveResult {
        var result: SaveResult? = null
        launch { result = it }
        manager.onActivityResult(code, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        return Launcher.await { result }
    }

    @Test
    fun exportedSavesImportBackWithABackup() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = SaveManager(activity)
        // The slot file follows the savedata/1/title layout, and "before" is the text the export
        // captures.
        val slot = File(manager.savedataDir(), "1/CUSA07408/slot.bin").apply { parentFile!!.mkdirs(); writeText("before") }
        val zip = File(activity.cacheDir, "saves.zip")

        val exported = await(manager, SaveManager.REQUEST_EXPORT, zip, manager::launchExport)
        assertTrue(exported.toString(), exported is SaveResult.Success)
        // Changed after the export, so the import has to overwrite it and the backup has to hold
        // this newer text.
        slot.writeText("after")
        val imported = await(manager, SaveManager.REQUEST_IMPORT, zip, manager::launchImport)

        assertTrue(imported.toString(), imported is SaveResult.Success)
        assertEquals("before", slot.readText())
        val backup = manager.savedataBackupsDir().listFiles()!!.single()
        // The backup folder name is eight digits, a dash, then six digits.
        assertTrue(backup.name, backup.name.matches(Regex("\\d{8}-\\d{6}")))
        assertEquals("after", File(backup, "1/CUSA07408/slot.bin").readText())
    }
}
