package com.welvelix.android.data

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.readBytes
import kotlin.text.Charsets

/**
 * Reads the PS4 game title id (e.g. CUSA00900) from a param.sfo file.
 *
 * param.sfo layout (little-endian):
 *   0x00 magic        : 00 50 53 46  ("\0PSF")
 *   0x08 key_table_offset : u32   (first key string, absolute file offset)
 *   0x0C data_table_offset: u32   (first value, absolute file offset)
 *   0x10 num_entries     : u32
 *   then num_entries * 16-byte index entries at 0x14:
 *     +0  key_offset   : u16   (relative to key_table_offset)
 *     +2  data_fmt     : u16
 *     +4  data_len     : u32
 *     +8  data_max_len : u32
 *     +12 data_offset  : u32   (relative to data_table_offset)
 * Keys are NUL-terminated UTF-8; we read any index entry whose key is "TITLE_ID"
 * and validate the value looks like a PS4 id (CUSAxxxxx) before trusting it.
 */
object ParamSfoTitle {

    /** Upper bound on param.sfo size we'll read into memory. */
    private const val MAX_BYTES = 8 * 1024 * 1024

    fun readTitleId(file: File): String? {
        return runCatching {
            if (!file.isFile || file.length() < 20 || file.length() > MAX_BYTES) return null
            val data = file.readBytes()
            val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

            val magic = buf.int
            if (magic != 0x46535000) return null // "\0PSF"

            buf.int // version
            val keyTableOffset = buf.int
            val dataTableOffset = buf.int
            val numEntries = buf.int
            if (keyTableOffset < 20 || dataTableOffset < keyTableOffset ||
                dataTableOffset > data.size || numEntries < 1 || numEntries > 1024
            ) return null

            for (i in 0 until numEntries) {
                val entry = 20 + i * 16
                if (entry + 16 > data.size) return null
                val keyOffset = buf.getShort(entry).toInt() and 0xFFFF
                val dataLen = buf.getInt(entry + 4)
                val valueOffset = buf.getInt(entry + 12)
                val keyStart = keyTableOffset + keyOffset
                val valueStart = dataTableOffset + valueOffset
                if (keyStart < keyTableOffset || keyStart >= dataTableOffset ||
                    dataLen < 0 || valueStart < dataTableOffset ||
                    valueStart.toLong() + dataLen.toLong() > data.size
                ) continue

                // key reaches until its NUL terminator (must be inside the key table)
                val keyEnd = (keyStart until dataTableOffset).firstOrNull { data[it] == 0.toByte() }
                    ?: continue
                val key = String(data, keyStart, keyEnd - keyStart, Charsets.UTF_8)
                if (key != "TITLE_ID") continue

                // value is a string with trailing NULs; its length is data_len
                val value = String(data, valueStart, dataLen, Charsets.UTF_8).trimEnd('\u0000')
                if (Regex("CUSA[0-9]{5}").matches(value)) return value.uppercase()
            }
            null
        }.getOrNull()
    }
}
