package com.welvelix.android

import android.app.AlertDialog
import android.content.pm.PackageManager
import com.welvelix.android.testing.AppPackage
import com.welvelix.android.testing.ComposeFinder
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The start: MainActivity as the host creates it, per application id; prints the Home tab's texts and leaves a PNG under target/screenshots. */
@RunWith(FlavorTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class StartTest(private val homeText: String) {
    @Test
    fun startsOnHome() {
        Launcher.host()
        val activity = Launcher.start().get()
        ShadowDialog.getLatestDialog()?.dismiss()
        val shot = Launcher.screenshot(activity, activity.packageName)
        val texts = ComposeFinder.allTextsEverywhere()
        println("${activity.packageName} Home: " + texts.joinToString(" | "))
        println("screenshot: ${shot.absolutePath}")
        assertNotNull(homeText, ComposeFinder.findText(homeText))
    }
}

class StartGow3Test : StartTest("GOD OF WAR III") {
    /** First run: storage asked for; refused shows the explanation with "choose again", granted shows the game source dialog. */
    @Test
    fun firstRunAsksStorageThenGameSource() {
        Launcher.host(storage = false)
        val activity = Launcher.start().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1015, request.requestCode)
        activity.onRequestPermissionsResult(1015, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        val refused = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.storage_permission_message), shadowOf(refused).message)
        Launcher.host()
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ComposeFinder.idle()
        val source = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(source.isShowing)
        assertEquals(activity.getString(R.string.setup_message), shadowOf(source).message)
    }
}

@AppPackage("com.welvelix.android.bionic")
class StartBionicTest : StartTest("GOD OF WAR III")

@AppPackage("com.sotc.android.daedalus")
class StartSotcTest : StartTest("SHADOW OF THE COLOSSUS") {
    /** The driver card prepares the runtime, then reports the bundled GameHub DD driver: the stand-in fails its digest check. */
    @Test
    fun driverCardPreparesRuntimeAndReportsBundledDriver() {
        Launcher.host()
        val activity = Launcher.start().get()
        val report = Launcher.await { ComposeFinder.allTextsEverywhere().firstOrNull { "SHA-256" in it } }
        assertTrue(report, File(activity.filesDir, "sotcport/arm64/drivers/gamehub-dd/libvulkan_freedreno.so").isFile)
    }
}
