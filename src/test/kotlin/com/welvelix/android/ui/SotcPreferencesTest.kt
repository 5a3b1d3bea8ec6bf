/*
 * Checks that a SotC build moves a game folder kept under the shared "gow3" preferences into its
 * own preferences file when MainActivity is created, and that GameFolderManager then finds it. It
 * also checks the move happens once: a key added to "gow3" later is not copied by a second
 * migratePreferences call.
 */
package com.welvelix.android.ui

import com.welvelix.android.MainActivity
import com.welvelix.android.data.GameFolderManager
import com.welvelix.android.testing.AppPackage
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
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
    /** SotC's values kept under the shared "gow3" name reach its own file, once, when MainActivity starts. */
    @Test
    fun sharedPreferencesMoveIntoSotcsOwnFileAndFindTheGame() {
        Launcher.host()
        val game = Launcher.storeGameFolder("gow3", Launcher.paramSfo("CUSA08809"))
        // create() alone is enough to run the move, with no resume or Compose frames needed.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val own = SotcPaths.prefsName(activity)
        assertNotEquals("gow3", own)
        assertEquals(game.path, activity.getSharedPreferences(own, 0).getString("game_dir", null))
        assertTrue(GameFolderManager(activity).hasGameFolder())
        activity.getSharedPreferences("gow3", 0).edit().putString("update_dir", "/later").commit()
        SotcPaths.migratePreferences(activity)
        // Null shows the second call copied nothing.
        assertEquals(null, activity.getSharedPreferences(own, 0).getString("update_dir", null))
    }
}
