package com.welvelix.android.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.welvelix.android.R
import ro.cymerel.fexdroid.SotcPaths
import java.io.File

/**
 * Exports and imports the player's save data through the Android Storage
 * Access Framework, so the user picks the destination in the system file
 * picker. Nothing here asks for a storage permission.
 *
 * Saves are read and written as a zip of the `savedata` folder. Import lands on
 * the live slot only through the staging folder handled by [SaveArchive].
 *
 * The hosting activity forwards the document `onActivityResult`; the archive
 * work then runs off the main thread.
 */
class SaveManager(private val activity: Activity) {

    /**
     * Only these two codes are claimed in onActivityResult, so they must not match any other
     * request code the hosting activity uses.
     */
    companion object {
        const val REQUEST_EXPORT = 1004
        const val REQUEST_IMPORT = 1005

        /** Default prefix of the suggested export filename. */
        private const val DEFAULT_EXPORT_NAME = "GodOfWar3-Saves"
    }

    /**
     * Only one request is tracked at a time. Launching again before a result arrives replaces the
     * earlier callback, which is then never called.
     */
    private var pending: ((SaveResult) -> Unit)? = null

    /** The live save-data folder of the current game. */
    fun savedataDir(): File =
            File(activity.filesDir, "${SotcPaths.baseName(activity)}/user/savedata")

    /**
     * Where existing saves are copied before an import replaces them, under
     * internal app storage.
     */
    fun savedataBackupsDir(): File =
            File(activity.filesDir, "${SotcPaths.baseName(activity)}/user/savedata_backups")

    /**
     * The save-directory name the installed game uses, read from the param.sfo
     * of the update folder first, then the game folder. Null when neither is
     * set or readable.
     */
    fun expectedTitle(): String? {
        val prefs = activity.getSharedPreferences(SotcPaths.prefsName(activity), Context.MODE_PRIVATE)
        // The update folder is checked before the game folder, and the first readable param.sfo
        // wins.
        for (dir in listOfNotNull(prefs.getString("update_dir", null), prefs.getString("game_dir", null))) {
            GameSfo.saveDirName(File(dir, "sce_sys/param.sfo"))?.let { return it }
        }
        return null
    }

    /**
     * Offer to export the save data. The user chooses where the archive goes; we
     * then zip the `savedata` folder into it.
     */
    fun launchExport(onResult: (SaveResult) -> Unit) {
        val dir = savedataDir()
        // Checked before the picker opens, so the user is not asked for a destination when there
        // is nothing to export.
        if (!SaveArchive.hasSaves(dir)) {
            onResult(SaveResult.Failed(activity.getString(R.string.save_no_saves)))
            return
        }
        val intent =
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/zip"
                    // Carry the game's name into the default filename we suggest.
                    val prefix =
                            if (SotcPaths.isSotc(activity)) "ShadowOfTheColossus-Saves"
                            else DEFAULT_EXPORT_NAME
                    // This is only a suggestion; the user may rename the file in the picker.
                    putExtra(Intent.EXTRA_TITLE, "$prefix-${SaveArchive.stamp()}.zip")
                }
        // Set before launching so the result can find it. The catch clears it again, so a failed
        // launch leaves no stale callback.
        pending = onResult
        try {
            activity.startActivityForResult(intent, REQUEST_EXPORT)
        } catch (e: Exception) {
            pending = null
            onResult(
                    SaveResult.Failed(
                            activity.getString(
                                    R.string.no_file_picker_fmt,
                                    e.message ?: activity.getString(R.string.unknown_error),
                            )
                    )
            )
        }
    }

    /** Offer to import a previously exported save-data zip over the current one. */
    fun launchImport(onResult: (SaveResult) -> Unit) {
        val intent =
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/zip"
                }
        pending = onResult
        try {
            activity.startActivityForResult(intent, REQUEST_IMPORT)
        } catch (e: Exception) {
            pending = null
            onResult(
                    SaveResult.Failed(
                            activity.getString(
                                    R.string.no_file_picker_fmt,
                                    e.message ?: activity.getString(R.string.unknown_error),
                            )
                    )
            )
        }
    }

    /**
     * Forward the activity-result from the hosting activity here. Returns true
     * if the request was one of ours (so the caller should stop handling it).
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val isExport = requestCode == REQUEST_EXPORT
        val isImport = requestCode == REQUEST_IMPORT
        if (!isExport && !isImport) return false
        // The callback is taken and cleared before any return, so a repeated result for the same
        // code is consumed but never delivered twice.
        val callback = pending
        val uri = data?.data
        pending = null
        // The code is still ours, so the result counts as handled even with no callback waiting.
        if (callback == null) return true
        // A dismissed picker and a result without a URI are both reported as Cancelled, not
        // Failed.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            callback(SaveResult.Cancelled)
            return true
        }
        // Archive and stream work runs on a plain thread, and the callback is posted back to the
        // UI thread.
        Thread {
                    val result = if (isExport) exportTo(uri) else importFrom(uri)
                    activity.runOnUiThread { callback(result) }
                }
                .start()
        return true
    }

    // --- Worker threads ---

    private fun exportTo(uri: Uri): SaveResult {
        val dir = savedataDir()
        // Checked again because the saves may have changed while the picker was open.
        if (!SaveArchive.hasSaves(dir)) {
            return SaveResult.Failed(activity.getString(R.string.save_no_saves))
        }
        // Build the archive in a scratch file, then stream it to the chosen
        // location. Deleted once it has landed (or failed).
        val tmp = File(activity.filesDir, "${SotcPaths.baseName(activity)}/.export-saves.tmp")
        // Removes a scratch file left by an earlier run that did not finish.
        tmp.delete()
        try {
            SaveArchive.pack(dir, tmp)
            val out =
                    activity.contentResolver.openOutputStream(uri)
                            ?: return SaveResult.Failed(activity.getString(R.string.save_write_failed))
            out.use { stream -> tmp.inputStream().use { input -> input.copyTo(stream) } }
            val name = displayName(uri) ?: activity.getString(R.string.selected_location)
            return SaveResult.Success(activity.getString(R.string.save_exported_fmt, name))
        } catch (e: Exception) {
            return SaveResult.Failed(
                    activity.getString(
                            R.string.save_export_failed_fmt,
                            e.message ?: activity.getString(R.string.unknown_error),
                    )
            )
        } finally {
            tmp.delete()
        }
    }

    private fun importFrom(uri: Uri): SaveResult {
        val root = File(activity.filesDir, "${SotcPaths.baseName(activity)}/user")
        // The archive is validated first, then extracted into staging; the live
        // `savedata` folder is not touched until the extraction is complete.
        val staging = File(root, "savedata.restoring")
        val title = expectedTitle()
        try {
            // The URI is opened twice because validation consumes the stream, and a content stream
            // cannot be rewound for extraction.
            val check =
                    activity.contentResolver.openInputStream(uri)
                            ?: return SaveResult.Failed(activity.getString(R.string.save_read_failed))
            check.use { SaveArchive.validate(it, title) }?.let { problem ->
                return SaveResult.Failed(problemMessage(problem))
            }
            // Clears leftovers of an earlier staging attempt so they cannot mix into this
            // extraction.
            staging.deleteRecursively()
            val input =
                    activity.contentResolver.openInputStream(uri)
                            ?: return SaveResult.Failed(activity.getString(R.string.save_read_failed))
            input.use { SaveArchive.extract(it, staging) }

            val dir = savedataDir()
            // Keep whatever save the player already has before it is overwritten.
            // The backup is taken before the swap, so if it fails the live slot
            // is still untouched.
            val backup = backupExisting(dir)
            SaveArchive.replaceStaging(staging, dir)
            val msg =
                    if (backup != null) {
                        activity.getString(R.string.save_imported_with_backup_fmt, backup.name)
                    } else {
                        activity.getString(R.string.save_imported)
                    }
            return SaveResult.Success(msg)
        } catch (e: Exception) {
            // Staging is cleared on every failure so the next import starts empty.
            staging.deleteRecursively()
            return SaveResult.Failed(
                    activity.getString(
                            R.string.save_import_failed_fmt,
                            e.message ?: activity.getString(R.string.unknown_error),
                    )
            )
        }
    }

    /**
     * Copy the player's existing save to internal storage before an import
     * overwrites it. Null when there is nothing to back up or the copy fails.
     */
    private fun backupExisting(dir: File): File? {
        if (!SaveArchive.hasSaves(dir)) return null
        val backupsDir = savedataBackupsDir()
        if (!backupsDir.isDirectory && !backupsDir.mkdirs()) return null
        // The name is built from the backups folder's contents and the timestamp.
        val backup = File(backupsDir, SaveArchive.backupName(backupsDir, SaveArchive.stamp()))
        return backup.takeIf { dir.copyRecursively(it) }
    }

    /** The result's failure message for an archive problem, resolved against the resources. */
    private fun problemMessage(problem: SaveArchiveProblem): String {
        return when (problem) {
            is SaveArchiveProblem.NotAZip -> activity.getString(R.string.save_archive_not_zip)
            is SaveArchiveProblem.UnsafePath -> activity.getString(R.string.save_archive_unsafe_path_fmt, problem.name)
            is SaveArchiveProblem.DuplicateEntry -> activity.getString(R.string.save_archive_duplicate_fmt, problem.name)
            is SaveArchiveProblem.NoContent -> activity.getString(R.string.save_archive_no_content)
            is SaveArchiveProblem.WrongLayout ->
                activity.getString(R.string.save_archive_wrong_layout_fmt, problem.name)
            is SaveArchiveProblem.UnsupportedTitle ->
                problem.expected?.let {
                    activity.getString(R.string.save_archive_title_fmt, problem.name, it)
                }
                    ?: activity.getString(R.string.save_archive_wrong_layout_fmt, problem.name)
        }
    }

    // --- SAF helpers ---

    /** The user-visible name of a picked document, for the confirmation message. */
    private fun displayName(uri: Uri): String? {
        try {
            activity.contentResolver
                    .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        // moveToFirst is false for an empty cursor, which leads to the fallback
                        // below.
                        if (idx >= 0 && cursor.moveToFirst()) {
                            cursor.getString(idx)?.takeIf { it.isNotEmpty() }?.let { return it }
                        }
                    }
        } catch (_: Exception) {
            // fall through to the path segment
        }
        // The decoded segment may hold a path. For example, "primary:Download/x.zip" yields
        // "x.zip".
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
    }
}
