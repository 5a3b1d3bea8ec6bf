/*
 * Parses a game's binary param.sfo metadata into a map of key to text value, then derives settings
 * from it. read loads at most 1 MiB through readLimited. parse then walks the header's entry
 * table, using readString for keys and readValue for values; readValue turns 32-bit integers into
 * decimal text. Any read or format failure yields null rather than an exception.
 * portugueseLanguage and sotcLanguage pick a system language id from that metadata and the device
 * locale, and saveDirName picks a save folder name.
 */
package com.welvelix.android.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Minimal reader for the PlayStation `param.sfo` metadata block.
 */
object GameSfo {
    private const val MAGIC = 0x46535000 // 0x00 P S F
    private const val HEADER_SIZE = 20
    private const val ENTRY_SIZE = 16
    private const val FORMAT_UINT32 = 0x0404
    /**
     * Upper bound of 1,048,576 bytes read from any file; longer files are cut at this size, not
     * rejected.
     */
    private const val LIMIT = 1 shl 20

    fun read(file: File): Map<String, String>? {
        val data = try {
            readLimited(file) ?: return null
        } catch (_: Exception) {
            return null
        }
        return parse(data)
    }

    /**
     * Select the system language id for Portuguese: 7 for Portugal or 17 for
     * Brazil, based on the title id and the languages the game supports. The
     * update's metadata is merged in only when it belongs to the same title.
     */
    @JvmStatic
    fun portugueseLanguage(gameDirectory: String?, updateDirectory: String?): String {
        val base = gameDirectory?.let { read(File(it, "sce_sys/param.sfo")) }
        val update = updateDirectory?.let { read(File(it, "sce_sys/param.sfo")) }
        // Update entries override base ones on duplicate keys, and only when both title ids match
        // and are non-blank; otherwise base alone is used, and it may be null.
        val metadata = if (
            base != null && update != null &&
            !base["TITLE_ID"]?.trim().isNullOrEmpty() &&
            update["TITLE_ID"]?.trim() == base["TITLE_ID"]?.trim()
        ) base + update else base
        // SUPPORTED_LANGUAGES is tested as a bit mask indexed by language id, so 0x80 below is the
        // bit for id 7.
        val languages = metadata?.get("SUPPORTED_LANGUAGES")?.toLongOrNull()
        val titleId = metadata?.get("TITLE_ID")?.trim()?.uppercase(Locale.ROOT)
        val defaultId = when (titleId) {
            "CUSA01715", "CUSA01725" -> 7 // PT-PT: Portuguese (Portugal)
            "CUSA01623" -> 17 // PT-BR: Portuguese (Brazil)
            else -> if (languages == null || languages and 0x80L == 0L) 17 else 7
        }
        return when {
            // Example: mask 0x20000 (bit 17 only) makes the default 17, so this returns "17". For
            // title CUSA01715 with the same mask, the default is 7 and bit 7 is clear, so the swap
            // below returns "17". A missing mask keeps the default.
            languages == null || languages and (1L shl defaultId) != 0L -> defaultId
            defaultId == 7 && languages and (1L shl 17) != 0L -> 17
            defaultId == 17 && languages and (1L shl 7) != 0L -> 7
            else -> defaultId
        }.toString()
    }

    /**
     * Select the system language id: a numeric selection in 0..22 is used as
     * is, otherwise the value follows the Android locale.
     */
    @JvmStatic
    fun sotcLanguage(gameDirectory: String?, updateDirectory: String?, selection: String): String {
        // A selection such as "5" returns at once; "23" or non-numeric text falls through to the
        // locale.
        selection.toIntOrNull()?.takeIf { it in 0..22 }?.let { return it.toString() }
        return when (Locale.getDefault().language) {
            "fr" -> "2" // French
            "de" -> "4" // German
            "es" -> "3" // Spanish
            "it" -> "5" // Italian
            "ru" -> "8" // Russian
            "pt" -> portugueseLanguage(gameDirectory, updateDirectory)
            else -> "1" // English
        }
    }

    private fun readLimited(file: File): ByteArray? {
        val out = ByteArrayOutputStream(4096)
        val buf = ByteArray(16 * 1024)
        file.inputStream().use { inp ->
            while (out.size() < LIMIT) {
                // Each read is capped to the room left below LIMIT, so the buffer never grows past
                // it.
                val n = inp.read(buf, 0, minOf(buf.size, LIMIT - out.size()))
                if (n < 0) break
                out.write(buf, 0, n)
            }
        }
        return out.toByteArray()
    }

    private fun parse(data: ByteArray): Map<String, String>? {
        if (data.size < HEADER_SIZE) return null
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        if (b.getInt(0) != MAGIC) return null
        val keyOff = b.getInt(8)
        val dataOff = b.getInt(12)
        val count = b.getInt(16)
        // The product is computed in Long so a huge count cannot overflow past the check that the
        // entry table fits in the data.
        if (count < 0 || HEADER_SIZE + count.toLong() * ENTRY_SIZE > data.size) return null
        val out = HashMap<String, String>()
        for (i in 0 until count) {
            val e = HEADER_SIZE + i * ENTRY_SIZE
            val keyRel = b.getShort(e).toInt() and 0xFFFF
            val fmt = b.getShort(e + 2).toInt() and 0xFFFF
            val dataLen = b.getInt(e + 4)
            val dataRel = b.getInt(e + 12)
            // A key that can't be read fails the whole parse, while an unreadable value only skips
            // its entry; a repeated key keeps its last value.
            val key = readString(data, keyOff + keyRel, data.size - keyOff - keyRel)
                ?: return null
            val value = readValue(b, data, fmt, dataOff + dataRel, dataLen)
                ?: continue
            out[key] = value
        }
        return out
    }

    private fun readValue(
        b: ByteBuffer,
        data: ByteArray,
        format: Int,
        start: Int,
        length: Int,
    ): String? {
        // Comparing start with size minus length avoids overflowing start plus length.
        if (start < 0 || length < 0 || start > data.size - length) return null
        if (format == FORMAT_UINT32) {
            if (length < 4) return null
            // Masking makes the value unsigned, so bytes FF FF FF FF give "4294967295".
            return (b.getInt(start).toLong() and 0xFFFF_FFFFL).toString()
        }
        return readString(data, start, length)
    }

    private fun readString(data: ByteArray, start: Int, limit: Int): String? {
        if (start < 0 || start >= data.size) return null
        val stop = minOf(data.size, start + limit)
        var end = start
        // Text ends at the first zero byte or at the limit, whichever comes first.
        while (end < stop && data[end].toInt() != 0) end++
        return String(data, start, end - start, StandardCharsets.UTF_8)
    }

    /**
     * Extract the save directory name from a game's sce_sys/param.sfo:
     * INSTALL_DIR_SAVEDATA when present, otherwise TITLE_ID.
     */
    fun saveDirName(paramSfo: File): String? {
        // A blank INSTALL_DIR_SAVEDATA falls back to TITLE_ID; if both are blank or missing, the
        // result is null.
        val metadata = read(paramSfo) ?: return null
        return metadata["INSTALL_DIR_SAVEDATA"]?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: metadata["TITLE_ID"]?.trim()?.takeIf { it.isNotEmpty() }
    }
}
