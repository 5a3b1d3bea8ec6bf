/*
 * Holds the outcome handed to save export and import callbacks.
 */
package com.welvelix.android.data

/** Outcome of an export/import. */
sealed class SaveResult {
    data class Success(val message: String) : SaveResult()

    data class Failed(val message: String) : SaveResult()

    /**
     * Sent when the picker returns no document or a non-OK result.
     */
    object Cancelled : SaveResult()
}
