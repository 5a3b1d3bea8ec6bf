/*
 * Exports the logs directory as a zip through the system create-document picker, in two steps.
 * First, launchExport checks that logs exist, opens the picker with a suggested filename, and
 * parks the caller's callback. Then the host activity must forward onActivityResult here to finish
 * the export. The zip is built into a temporary file and copied to the chosen Uri on a background
 * thread, and the result is delivered on the UI thread.
 */
package com.welvelix.android.data

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.welvelix.android.R
import ro.cymerel.fexdroid.SotcPaths
import java.io.File

/**
 * Exports the runtime logs as a zip to a location the user picks through the
 * Storage Access Framework.
 */
class LogManager(private val activity: Activity) {

    /**
     * Single slot for the callback of the export in progress; calling launchExport again before a
     * result arrives replaces the earlier callback.
     */
    private var pending: ((LogResult) -> Unit)? = null

    fun logsDir(): File = File(activity.filesDir, SotcPaths.baseName(activity) + "/logs")

    fun launchExport(onResult: (LogResult) -> Unit) {
        // Fails before showing the picker when there is nothing to export; exportTo checks again
        // because the directory can change while the picker is open.
        if (!LogArchive.hasLogs(logsDir())) {
            onResult(LogResult.Failed(activity.getString(R.string.log_no_logs)))
            return
        }

        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/zip"
            val game = if (SotcPaths.isSotc(activity)) "ShadowOfTheColossus" else "GodOfWar3"
            // The suggested name has the form <game>-Logs-yyyyMMdd-HHmmss.zip.
            putExtra(Intent.EXTRA_TITLE, "$game-Logs-${LogArchive.stamp()}.zip")
        }
        // Stored before launching so the result can find it. It is cleared again if launching
        // throws, for example when no app handles the intent, so no stale callback fires later.
        pending = onResult
        try {
            activity.startActivityForResult(intent, REQUEST_EXPORT)
        } catch (error: Exception) {
            pending = null
            onResult(LogResult.Failed(
                activity.getString(
                    R.string.no_file_picker_fmt,
                    error.message ?: activity.getString(R.string.unknown_error)
                )
            ))
        }
    }

    /** Returns true when this manager consumed the activity result. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_EXPORT) return false
        // Taking and clearing the callback first delivers each result at most once; a matching
        // request code with no pending callback is still reported as consumed.
        val callback = pending
        pending = null
        if (callback == null) return true

        val target = data?.data
        if (resultCode != Activity.RESULT_OK || target == null) {
            callback(LogResult.Cancelled)
            return true
        }
        Thread {
            val result = exportTo(target)
            activity.runOnUiThread { callback(result) }
        }.start()
        return true
    }

    private fun exportTo(destination: Uri): LogResult {
        val source = logsDir()
        if (!LogArchive.hasLogs(source)) return LogResult.Failed(activity.getString(R.string.log_no_logs))
        // Fixed temp file, cleared before and after each export.
        val temp = File(activity.filesDir, "${SotcPaths.baseName(activity)}/.export-logs.tmp")
        // Removes any leftover from an earlier export; the finally block deletes it again after
        // success, failure or the early return below.
        temp.delete()
        return try {
            LogArchive.pack(source, temp)
            // A null output stream ends in a write failure, and that return still runs the finally
            // block.
            activity.contentResolver.openOutputStream(destination)?.use { writer ->
                temp.inputStream().use { reader -> reader.copyTo(writer) }
            } ?: return LogResult.Failed(activity.getString(R.string.log_write_failed))
            LogResult.Success(
                activity.getString(R.string.log_exported_fmt, displayName(destination) ?: activity.getString(R.string.selected_location))
            )
        } catch (error: Exception) {
            LogResult.Failed(
                activity.getString(R.string.log_export_failed_fmt, error.message ?: activity.getString(R.string.unknown_error))
            )
        } finally {
            temp.delete()
        }
    }

    private fun displayName(uri: Uri): String? {
        try {
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) {
                    // Returning from inside use closes the cursor first. A missing column, empty
                    // cursor, blank name or query exception all fall through to the Uri-based
                    // fallback.
                    cursor.getString(column)?.takeIf { it.isNotEmpty() }?.let { return it }
                }
            }
        } catch (_: Exception) {
        }
        // Keeps the text after the last slash of the last path segment, so "Download/app-logs.zip"
        // gives "app-logs.zip"; returns null when that text is empty.
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
    }

    companion object {
        private const val DEFAULT_EXPORT_NAME = "GodOfWar3-Logs"

        /** Request code for the export document picker. */
        const val REQUEST_EXPORT = 1006
    }
}
