package com.welvelix.android.runtime

import com.welvelix.android.testing.Launcher
import java.io.File
import java.nio.ByteBuffer

/** A PS4 PKG as the extractor reads it: header, one entry (param.sfo, id 0x1000) and the game image bytes. */
fun fakePkg(file: File, titleId: String, image: String, magic: String = "\u007fCNT"): File {
    val sfo = Launcher.paramSfo(titleId)
    val header = ByteBuffer.allocate(0x1000).put(0, magic.toByteArray())
        .putInt(0x10, 1).putInt(0x18, 0x800).put(0x40, "UP9000-${titleId}_00-GODOFWAR3REMASTR".toByteArray())
        .putLong(0x410, 0x1000L + sfo.size).putLong(0x418, image.length.toLong())
        .putInt(0x800, 0x1000).putInt(0x810, 0x1000).putInt(0x814, sfo.size)
    file.parentFile!!.mkdirs()
    file.writeBytes(header.array() + sfo + image.toByteArray())
    return file
}
