package com.welvelix.android.data

import java.io.File

/**
 * Simple key=value reader/writer that preserves the ordering & comments of
 * the file it is rewriting.
 */
object Gow3Ini {

    /**
     * A missing or unreadable file yields an empty map. Only a '#' in the first column marks a
     * comment, and a later duplicate key overrides an earlier one.
     */
    fun read(path: File): Map<String, String> {
        if (!path.isFile) return emptyMap()
        val out = LinkedHashMap<String, String>()
        try {
            path.forEachLine { line ->
                val eq = line.indexOf('=')
                if (eq > 0 && !line.startsWith("#")) {
                    out[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
                }
            }
        } catch (_: Exception) {
            return emptyMap()
        }
        return out
    }

    /**
     * Merge [updates] into the file at [path], preserving any key it
     * doesn't touch and keeping comments/order where possible.
     */
    fun write(path: File, updates: Map<String, String>): Boolean {
        // An absent file is treated as empty, so every key gets appended.
        val lines = try { path.readLines() } catch (_: Exception) { emptyList() }
        val existing = read(path)
        // Defaults from gow3.default.ini for keys the file doesn't have yet.
        val defaults = read(File(path.parentFile, "gow3.default.ini"))
        // Defaults only fill keys the file lacks. Explicit updates override them.
        val remainder = LinkedHashMap<String, String>(
            defaults.filterKeys { it !in existing }
        ).apply { putAll(updates) }
        val out = lines.mapNotNull { line ->
            val eq = line.indexOf('=')
            if (eq > 0 && !line.startsWith("#")) {
                val key = line.substring(0, eq).trim()
                if (key in remainder) {
                    // Every occurrence of the key is rewritten, so read's last one holds the update.
                    val newVal = remainder.getValue(key)
                    "$key=$newVal"
                } else line
            } else line
        }.toMutableList()
        // If the file didn't already mention these keys (e.g. fresh
        // install with an empty/absent gow3.ini), append them.
        for ((k, v) in remainder) if (k !in existing) out.add("$k=$v")
        return try {
            // Write to a temporary file first, then rename it over the original.
            val tmp = File(path.path + ".tmp")
            var ok = false
            try {
                tmp.parentFile?.mkdirs()
                tmp.writeText(out.joinToString("\n") + "\n")
                // If the rename fails, the temp file is deleted and false is returned, leaving the
                // original untouched.
                ok = tmp.renameTo(path)
            } finally {
                if (!ok) tmp.delete()
            }
            ok
        } catch (_: Exception) {
            false
        }
    }
}
