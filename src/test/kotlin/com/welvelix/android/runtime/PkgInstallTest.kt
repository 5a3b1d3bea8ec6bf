/*
 * Installs PKG files made by fakePkg through PkgInstallManager on a started MainActivity. The
 * document and tree pickers are answered with provider URIs through onPickerResult. The manager
 * reports through a callback, and only final, non-busy messages are kept, so `install` can wait
 * for the next one by its index. Tests cover a base install then an update, three refusals, and
 * the toasts for an update without a game and for a refused permission.
 */
package com.welvelix.android.runtime

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.DocumentsContract
import com.welvelix.android.data.ParamSfoTitle
import com.welvelix.android.data.PkgInstallManager
import com.welvelix.android.testing.FlavorTestRunner
import com.welvelix.android.testing.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** PKG installs through the rootfs runtime's extractor, with the pickers' results delivered as the system would. */
@RunWith(FlavorTestRunner::class)
class PkgInstallTest {
    private val storage = Environment.getExternalStorageDirectory()
    /**
     * Final messages in arrival order. `install` waits for the entry at the index equal to the
     * list size before it started.
     */
    private val messages = mutableListOf<String>()
    private lateinit var activity: Activity
    private lateinit var manager: PkgInstallManager

    private fun start() {
        Launcher.host()
        activity = Launcher.start().get()
        // The callback receives a busy flag and a message. Messages sent while busy are dropped.
        manager = PkgInstallManager(activity) { busy, message -> if (!busy) messages += message }
    }

    /**
     * Every PKG carries title CUSA01715. Its `image` text is what ends up in eboot.bin.
     */
    private fun pkg(name: String, image: String = "image", magic: String = "\u007fCNT") =
        fakePkg(File(storage, "Download/$name"), "CUSA01715", image, magic)

    /**
     * Asserts that the latest activity started for a result is the picker with this action, and
     * takes that entry off the queue.
     */
    private fun picker(action: String) = assertEquals(action, shadowOf(activity).nextStartedActivityForResult.intent.action)

    /** Picks [pkg] and, for a base install, the folder [folder] under storage; returns the final message. */
    private fun install(pkg: File, folder: String?): String {
        val count = messages.size
        // The document id is "primary:" plus the path relative to storage. For example,
        // Download/base.pkg gives primary:Download/base.pkg.
        val document = Intent().setData(DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + pkg.relativeTo(storage).path))
        // A null folder means an update install: no folder pick follows.
        if (folder == null) manager.pickUpdatePkg() else manager.pickBasePkg()
        picker(Intent.ACTION_OPEN_DOCUMENT)
        if (folder == null) {
            manager.onPickerResult(PkgInstallManager.REQUEST_UPDATE_PKG, Activity.RESULT_OK, document)
        } else {
            // The target folder must exist before the tree result names it.
            File(storage, folder).mkdirs()
            manager.onPickerResult(PkgInstallManager.REQUEST_BASE_PKG, Activity.RESULT_OK, document)
            // After the base PKG is picked, the manager must open the tree picker next.
            picker(Intent.ACTION_OPEN_DOCUMENT_TREE)
            val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:$folder")
            manager.onPickerResult(PkgInstallManager.REQUEST_BASE_DIRECTORY, Activity.RESULT_OK, Intent().setData(tree))
        }
        return Launcher.await { messages.getOrNull(count) }
    }

    @Test fun installsBaseThenUpdate() {
        start()
        // The message and the saved game_dir both use the canonical path of the chosen folder.
        assertEquals("Game CUSA01715 installed directly into ${File(storage, "Games/GoW3").canonicalPath}.",
            install(pkg("base.pkg", "base"), "Games/GoW3"))
        val game = File(activity.getSharedPreferences("gow3", 0).getString("game_dir", null)!!)
        assertEquals(File(storage, "Games/GoW3").canonicalFile, game)
        assertEquals("CUSA01715", ParamSfoTitle.readTitleId(File(game, "sce_sys/param.sfo")))
        assertEquals("base", File(game, "eboot.bin").readText())

        // The update overwrites eboot.bin inside the saved game folder.
        assertTrue(install(pkg("update.pkg", "patched"), null).startsWith("Update CUSA01715 installed"))
        assertEquals("patched", File(game, "eboot.bin").readText())
    }

    @Test fun refusesUnsignedFileNonEmptyFolderAndSecondBaseInstall() {
        start()
        // ZIP magic bytes replace the PKG magic, so the signature check refuses the file.
        assertEquals("PKG not installed: The file does not have a PS4 PKG signature",
            install(pkg("zip.pkg", magic = "PK\u0003\u0004"), "Games/A"))
        // Folder B already holds a file, so a base install into it is refused.
        File(storage, "Games/B/notes.txt").apply { parentFile!!.mkdirs() }.writeText("mine")
        assertEquals("PKG not installed: Choose an empty folder for the base game", install(pkg("base.pkg"), "Games/B"))
        assertTrue(install(pkg("base.pkg"), "Games/C").startsWith("Game CUSA01715 installed"))
        // C now holds CUSA01715, so a second base install of that title is refused and D stays
        // empty.
        assertTrue(install(pkg("base.pkg"), "Games/D").startsWith("PKG not installed: Game CUSA01715 is already installed in"))
        assertEquals(0, File(storage, "Games/D").list()!!.size)
    }

    /** An update before any base game and a refused storage permission are told in a toast, and a later pick goes on. */
    @Test fun updateWithoutGameAndRefusedPermissionAreTold() {
        start()
        manager.pickUpdatePkg()
        // No game folder is stored yet, so the update pick stops with a toast.
        assertEquals("Select or install the base game before the update", ShadowToast.getTextOfLatestToast())
        val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With both storage permissions denied, the base pick waits for a permission answer, which
        // is given here by hand.
        shadowOf(activity.application).denyPermissions(*storagePermissions)
        manager.pickBasePkg()
        manager.onPermissionResult(PkgInstallManager.REQUEST_STORAGE, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Storage permission was not granted. Installation has not started.", ShadowToast.getTextOfLatestToast())
        // Once the permissions are granted, the next pick goes straight to the document picker.
        shadowOf(activity.application).grantPermissions(*storagePermissions)
        manager.pickBasePkg()
        picker(Intent.ACTION_OPEN_DOCUMENT)
    }

    companion object {
        /**
         * The external-storage documents provider, used for both document and tree URIs.
         */
        private const val AUTHORITY = "com.android.externalstorage.documents"
    }
}
