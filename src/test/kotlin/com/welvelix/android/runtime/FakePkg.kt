package com.welvelix.android.runtime

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A PS4 PKG as the extractor reads it: header, one entry (param.sfo, id 0x1000) and the game image bytes. */
fun fakePkg(file: File, titleId: String, image: String, magic: String = "\u007fCNT"): File {
    val sfo = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0x46535000).putInt(0x101).putInt(36).putInt(48).putInt(1)
        .putShort(0).putShort(0x0204).putInt(10).putInt(12).putInt(0)
        .put(36, "TITLE_ID".toByteArray()).put(48, titleId.toByteArray()).array()
    val header = ByteBuffer.allocate(0x1000).put(0, magic.toByteArray())
        .putInt(0x10, 1).putInt(0x18, 0x800).put(0x40, "UP9000-${titleId}_00-GODOFWAR3REMASTR".toByteArray())
        .putLong(0x410, 0x1000L + sfo.size).putLong(0x418, image.length.toLong())
        .putInt(0x800, 0x1000).putInt(0x810, 0x1000).putInt(0x814, sfo.size)
    file.parentFile!!.mkdirs()
    file.writeBytes(header.array() + sfo + image.toByteArray())
    return file
}

/** Runs the main looper until [what] gives a value (worker threads post their results there). */
fun <T : Any> await(what: () -> T?): T {
    val end = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
