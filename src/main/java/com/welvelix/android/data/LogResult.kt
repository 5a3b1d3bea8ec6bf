/*
 * Represents how an operation ended: success or failure with a message, or cancellation.
 */
package com.welvelix.android.data

/** Outcome of one operation. */
sealed class LogResult {
    data class Success(val message: String) : LogResult()
    data class Failed(val message: String) : LogResult()
    object Cancelled : LogResult()
}
