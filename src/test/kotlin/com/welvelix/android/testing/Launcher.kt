package com.welvelix.android.testing

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import com.welvelix.android.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Sets up the host as the phone would, then starts the launcher. */
object Launcher {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * What the phone's package manager provides: the native library dir (the build's stand-ins) and, unless not wanted,
     * storage. Paced frames come every 16 ms of looper time, so Compose recompositions and open menus run as on a phone.
     */
    fun host(storage: Boolean = true, pacedFrames: Boolean = true) {
        ShadowChoreographer.setPaused(pacedFrames)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
        if (storage) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** A game folder as the folder job stores it (eboot.bin in it), under the launcher's preferences. */
    fun storeGameFolder(prefs: String = "gow3", param: ByteArray? = null): File {
        val dir = File(app.getExternalFilesDir(null), "game").apply { mkdirs() }
        File(dir, "eboot.bin").writeBytes(byteArrayOf(1, 2, 3))
        param?.let { File(dir, "sce_sys").mkdirs(); File(dir, "sce_sys/param.sfo").writeBytes(it) }
        app.getSharedPreferences(prefs, 0).edit().putString("game_dir", dir.path).commit()
        return dir
    }

    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { ComposeFinder.idle(500) }

    fun screenshot(activity: MainActivity, name: String): File {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        repeat(2) { view.draw(Canvas(bmp)); ComposeFinder.idle(1000) }
        view.draw(Canvas(bmp))
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    /** A param.sfo holding only TITLE_ID, laid out as GameSfo reads it: header, one entry, key table, data table. */
    fun paramSfo(titleId: String): ByteArray = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0x46535000).putInt(0x101).putInt(36).putInt(48).putInt(1)
        .putShort(0).putShort(0x0204).putInt(10).putInt(12).putInt(0)
        .put(36, "TITLE_ID".toByteArray()).put(48, titleId.toByteArray()).array()

    /** Runs the main looper until [what] gives a value (worker threads post their results there). */
    fun <T : Any> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < end) {
            ComposeFinder.idle(20)
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
