/*
 * Checks SaveArchive.validate against zips built in memory. Each refusal case maps to one
 * SaveArchiveProblem, and the problem carries the offending entry name where there is one. An
 * accepted archive returns null. With a null title, any title folder passes.
 */
package com.welvelix.android.data

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

class SaveArchiveTest {
    /**
     * Names ending in "/" become directory entries with no data. Every other name gets a single
     * byte of content.
     */
    private fun zip(vararg names: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            names.forEach { z.putNextEntry(ZipEntry(it)); if (!it.endsWith("/")) z.write(1); z.closeEntry() }
        }
    }.toByteArray()

    /**
     * The expected title defaults to CUSA07408. Passing null checks only the layout.
     */
    private fun check(bytes: ByteArray, title: String? = "CUSA07408") = SaveArchive.validate(bytes.inputStream(), title)

    @Test
    fun validateRefusesWhatItCannotVouchFor() {
        assertEquals(SaveArchiveProblem.UnsafePath("/savedata/1/x"), check(zip("/savedata/1/x")))
        assertEquals(SaveArchiveProblem.UnsafePath("savedata/1/../../x"), check(zip("savedata/1/../../x")))
        // ZipOutputStream refuses a repeated name, so the second name is renamed in the bytes.
        val twice = String(zip("savedata/1/CUSA07408/a", "savedata/1/CUSA07408/b"), Charsets.ISO_8859_1)
            .replace("CUSA07408/b", "CUSA07408/a").toByteArray(Charsets.ISO_8859_1)
        assertEquals(SaveArchiveProblem.DuplicateEntry("savedata/1/CUSA07408/a"), check(twice))
        assertEquals(SaveArchiveProblem.WrongLayout("saves/1/CUSA07408/a"), check(zip("saves/1/CUSA07408/a")))
        assertEquals(SaveArchiveProblem.UnsupportedTitle("savedata/1/CUSA00001/a", "CUSA07408"),
            check(zip("savedata/1/CUSA00001/a")))
        // The archive holds only directory entries, so it has nothing to restore.
        assertEquals(SaveArchiveProblem.NoContent, check(zip("savedata/", "savedata/1/")))
        // Truncating a valid zip to its first 35 bytes leaves data that cannot be read as an
        // archive.
        assertEquals(SaveArchiveProblem.NotAZip, check(zip("savedata/1/CUSA07408/a").copyOf(35)))
        // Directory entries and a title.memory folder next to the title folder are both accepted.
        assertEquals(null, check(zip("savedata/", "savedata/1/", "savedata/1/CUSA07408/a", "savedata/1/CUSA07408.memory/b")))
        assertEquals(null, check(zip("savedata/1/ANY/a"), null))
    }
}
