/*
 * Drives the game-folder and update-folder flows through MainActivity. A test clicks a folder row,
 * and `pick` then answers the document-tree picker the way the system would. The app refuses a
 * folder without eboot.bin, so each test first creates its folder on external storage with `game`.
 * Accepted folders are checked in the "gow3" shared preferences and on the Home screen. Refusals
 * are checked in the latest AlertDialog.
 */
package com.welvelix.android.data

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvelix.android.R
import com.welvelix.android.testing.ComposeFinder
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Jobs 3 and 4: the folder dialog, the document-tree picker, validation, the saved path and the error dialog. */
@RunWith(FlavorTestRunner::class)
class GameFolderTest {
    /**
     * This is a getter, so every access reads Launcher.app again instead of keeping the value from
     * construction time.
     */
    private val app get() = Launcher.app

    /**
     * Searches the view tree depth-first for the first TextView whose text equals `text` exactly.
     * It returns null when nothing matches, so the `!!` in `pick` fails the test if the dialog
     * lacks the button.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Clicks the folder dialog's choose button and answers the tree picker with [folder] on primary storage. */
    private fun pick(activity: Activity, choose: Int, folder: String) {
        // Assumes the folder dialog is the most recent dialog. If another dialog were on top, that
        // dialog would be searched instead.
        val dialog = ShadowDialog.getLatestDialog()
        find(dialog.window!!.decorView, app.getString(choose))!!.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        // The document id is primary:folder on the external-storage provider. For example, "gow3"
        // gives primary:gow3, which matches the directory that `game` created under the storage
        // root.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:$folder")
        // Hands the picker result straight to the activity. `idle` then runs the posted work, so
        // the saved path or the error dialog exists before the caller checks it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(tree))
        ComposeFinder.idle()
    }

    /**
     * Creates the folder under external storage. With eboot = false the folder is left empty,
     * which is the case the app refuses as not a game folder.
     */
    private fun game(name: String, eboot: Boolean = true) = File(Environment.getExternalStorageDirectory(), name).apply {
        mkdirs(); if (eboot) File(this, "eboot.bin").writeText("x")
    }

    @Test
    fun gameFolderIsCheckedThenSaved() {
        Launcher.host()
        val activity = Launcher.start().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ComposeFinder.idle()
        game("empty", eboot = false)
        pick(activity, R.string.folder_choose_game, "empty")
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.not_a_game_folder), shadowOf(error).title)
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ComposeFinder.idle()
        val dir = game("gow3")
        pick(activity, R.string.folder_choose_game, "gow3")
        // What gets saved is the plain File path of the folder, not the tree URI the picker
        // returned.
        assertEquals(dir.path, app.getSharedPreferences("gow3", 0).getString("game_dir", null))
        assertNotNull("Home shows the picked folder at once", ComposeFinder.findText(dir.path))
    }

    @Test
    fun updateFolderMustDifferFromTheGame() {
        Launcher.host()
        val dir = game("base")
        // `commit` writes synchronously, so the game folder is stored before the activity reads
        // preferences on start.
        app.getSharedPreferences("gow3", 0).edit().putString("game_dir", dir.path).commit()
        val activity = Launcher.start().get()
        ComposeFinder.click(ComposeFinder.findText(app.getString(R.string.update_folder_label))!!)
        pick(activity, R.string.folder_choose_update, "base")
        // Choosing the game's own folder as the update folder is refused with a message dialog,
        // and nothing is saved.
        assertEquals(app.getString(R.string.update_same_as_game), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        val update = game("update")
        ComposeFinder.click(ComposeFinder.findText(app.getString(R.string.update_folder_label))!!)
        pick(activity, R.string.folder_choose_update, "update")
        assertEquals(update.path, app.getSharedPreferences("gow3", 0).getString("update_dir", null))
        assertNotNull("Home shows the picked update folder at once", ComposeFinder.findText(update.path))
    }
}
