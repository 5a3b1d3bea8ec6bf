package com.welvelix.android.ui

import com.welvelix.android.MainActivity
import com.welvelix.android.data.GameFolderManager
import com.welvelix.android.testing.AppPackage
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ro.cymerel.fexdroid.SotcPaths

@RunWith(FlavorTestRunner::class)
@AppPackage("com.sotc.android.daedalus")
class SotcPreferencesTest {
    /** A param.sfo holding only TITLE_ID: header, one entry, key table, data table. */
    private fun paramSfo(titleId: String): ByteArray {
        val key = "TITLE_ID\u0000".toByteArray()
        val value = "$titleId\u0000".toByteArray()
        val keyOff = 20 + 16
        return ByteBuffer.allocate(keyOff + key.size + value.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x46535000).putInt(0x101).putInt(keyOff).putInt(keyOff + key.size).putInt(1)
            .putShort(0).putShort(0x0204).putInt(value.size).putInt(value.size).putInt(0)
            .put(key).put(value).array()
    }

    @Test
    fun sharedPreferencesMoveIntoSotcsOwnFileAndFindTheGame() {
        Launcher.host()
        val game = Launcher.storeGameFolder("gow3", paramSfo("CUSA08809"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val own = SotcPaths.prefsName(activity)
        assertNotEquals("gow3", own)
        assertEquals(game.path, activity.getSharedPreferences(own, 0).getString("game_dir", null))
        assertTrue(GameFolderManager(activity).hasGameFolder())
    }
}
