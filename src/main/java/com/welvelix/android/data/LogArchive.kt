package com.welvelix.android.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Helpers for exporting runtime logs: checking for logs, building the filename
 * timestamp and packing the logs directory into a zip.
 */
object LogArchive {

    /** Name of the logs directory. */
    private const val ROOT = "logs"

    /** True when [logs] exists and holds at least one file. */
    fun hasLogs(logs: File): Boolean =
        logs.isDirectory && logs.walkTopDown().any { it.isFile }

    /** Timestamp embedded in the suggested filename, e.g. 20260530-193100. */
    fun stamp(now: Date = Date()): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)

    /**
     * Zip [logs] into [target]. Entry paths are relative to the parent of [logs],
     * so they start with the logs directory's own name, and always use forward
     * slashes; directories get their own entries ending in "/".
     */
    fun pack(logs: File, target: File) {
        // relativeTo needs a parent to cut paths against. A bare relative File such as
        // File("logs") fails here, before target is opened.
        val parent = logs.parentFile ?: error("logs has no parent directory")
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            logs.walkTopDown().forEach { file ->
                val name = file.relativeTo(parent).invariantSeparatorsPath
                // walkTopDown visits logs itself first, so the first entry is "logs/". Empty
                // subdirectories survive as their own entries.
                if (file.isDirectory) {
                    zip.putNextEntry(ZipEntry("$name/"))
                    zip.closeEntry()
                } else {
                    zip.putNextEntry(ZipEntry(name))
                    // Only the file stream is closed here. The zip stays open for the next entry
                    // and is finished when the outer use closes it, even after an exception.
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
    }
}
