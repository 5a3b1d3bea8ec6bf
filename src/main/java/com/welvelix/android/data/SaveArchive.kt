package com.welvelix.android.data

import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Builds, packs, validates and applies the saves-folder zip.
 *
 * An archive holds `savedata/<userId>/<title>...` and nothing outside it.
 * `userId` is always `1`.
 */
object SaveArchive {

    private const val ROOT = "savedata"
    const val USER_ID = "1"

    /** True when [savedata] contains at least one file. */
    fun hasSaves(savedata: File): Boolean {
        if (!savedata.isDirectory) return false
        return savedata.walkTopDown().any { it.isFile }
    }

    /** Name for the backup made before an overwriting import, e.g. 20260530-193100. */
    fun stamp(now: Date = Date()): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)

    /**
     * The backup directory name for [stamp], suffixed `-2`, `-3`, … when that
     * name is already taken.
     */
    fun backupName(backupsRoot: File, stamp: String): String {
        var name = stamp
        var n = 2
        while (File(backupsRoot, name).exists()) {
            name = "$stamp-$n"
            n++
        }
        return name
    }

    /** Packs [savedata] into [target] as `savedata/...`. */
    fun pack(savedata: File, target: File) {
        val root = savedata.parentFile
            ?: error("savedata has no parent directory")
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            for (file in savedata.walkTopDown()) {
                val entryName = file.relativeTo(root).invariantSeparatorsPath
                if (file.isDirectory) {
                    zip.putNextEntry(ZipEntry("$entryName/"))
                } else {
                    zip.putNextEntry(ZipEntry(entryName))
                    file.inputStream().use { it.copyTo(zip) }
                }
                zip.closeEntry()
            }
        }
    }

    /**
     * Reads the archive and refuses anything it cannot vouch for an entry of:
     * paths that escape, names it would write twice, a root other than
     * `savedata`, or a title id other than [expectedTitle]. Nothing is written
     * to disk here, so a null result means every entry was acceptable, and any
     * single bad entry rejects the whole archive.
     *
     * With no [expectedTitle], any title id is accepted.
     *
     * @return the first problem found, or null when the archive is safe to apply
     */
    fun validate(input: InputStream, expectedTitle: String?): SaveArchiveProblem? {
        val seen = HashSet<String>()
        return try {
            ZipInputStream(input).use { zip ->
                var entries = 0
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    val problem = validateEntry(name, seen, expectedTitle)
                    if (problem != null) return problem
                    if (!entry.isDirectory) entries++
                }
                if (entries == 0) SaveArchiveProblem.NoContent else null
            }
        } catch (e: Exception) {
            SaveArchiveProblem.NotAZip
        }
    }

    private fun validateEntry(
        name: String,
        seen: MutableSet<String>,
        expectedTitle: String?,
    ): SaveArchiveProblem? {
        if (!isSafePath(name)) return SaveArchiveProblem.UnsafePath(name)
        if (!seen.add(name)) return SaveArchiveProblem.DuplicateEntry(name)
        if (!name.startsWith(ROOT)) return SaveArchiveProblem.WrongLayout(name)
        if (!isSupportedName(name, expectedTitle)) {
            return SaveArchiveProblem.UnsupportedTitle(name, expectedTitle)
        }
        return null
    }

    private fun isSafePath(name: String): Boolean {
        if (name.isEmpty()) return false
        // A leading slash would name a filesystem root.
        if (name.startsWith("/")) return false
        // Backslashes are refused so that no reader can see a different structure.
        if (name.contains('\\')) return false
        return name.trimEnd('/')
            .split('/')
            .all { it.isNotEmpty() && it != "." && it != ".." }
    }

    /** Accepts only the root, the user folder, and the expected title's entries. */
    private fun isSupportedName(name: String, expectedTitle: String?): Boolean {
        val parts = name.trimEnd('/').split('/')
        return when {
            parts.size == 1 -> parts[0] == ROOT
            parts[0] != ROOT || parts[1] != USER_ID -> false
            parts.size == 2 -> true // the user folder itself
            expectedTitle == null -> parts[2].isNotEmpty()
            else -> parts[2] == expectedTitle || parts[2] == "$expectedTitle.memory"
        }
    }

    /**
     * Writes a zip that already passed [validate] into [staging]. Every
     * destination directory is created here rather than assumed present,
     * since zips usually omit entries for empty directories.
     */
    fun extract(input: InputStream, staging: File) {
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.name == "$ROOT/" || entry.name == ROOT) continue
                val dest = File(staging, entry.name.removePrefix("$ROOT/"))
                if (entry.isDirectory) {
                    dest.mkdirs()
                } else {
                    dest.parentFile?.mkdirs()
                    dest.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    /**
     * Swaps [staging] in as [savedata]. If that fails, the old tree is put back
     * and an error is raised.
     */
    fun replaceStaging(staging: File, savedata: File) {
        val displaced = File(savedata.parentFile, "$ROOT.old")
        displaced.deleteRecursively()
        if (savedata.exists() && !savedata.renameTo(displaced)) {
            error("could not move aside the existing savedata")
        }
        if (!staging.renameTo(savedata)) {
            // Put the old tree back rather than leave the game with nothing.
            if (displaced.exists()) displaced.renameTo(savedata)
            error("could not apply the imported saves")
        }
        displaced.deleteRecursively()
    }
}
