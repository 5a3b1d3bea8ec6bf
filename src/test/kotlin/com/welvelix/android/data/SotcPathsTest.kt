package com.welvelix.android.data

import com.welvelix.android.testing.AppPackage
import com.welvelix.android.testing.ComposeFinder.findText
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ro.cymerel.fexdroid.SotcPaths

@RunWith(FlavorTestRunner::class)
@AppPackage("com.sotc.android.daedalus")
class SotcPathsTest {
    @Test
    fun sotcMovesTheSharedPreferencesIntoItsOwnFileOnce() {
        val app = RuntimeEnvironment.getApplication()
        val shared = app.getSharedPreferences("gow3", 0)
        shared.edit().putString("game_dir", "/sdcard/SOTC").commit()
        Launcher.start()
        val own = app.getSharedPreferences(SotcPaths.prefsName(app), 0)
        assertEquals("/sdcard/SOTC", own.getString("game_dir", null))
        assertNotNull(findText("/sdcard/SOTC"))
        shared.edit().putString("update_dir", "/sdcard/UPD").commit()
        SotcPaths.migratePreferences(app)
        assertEquals(null, own.getString("update_dir", null))
    }
}
