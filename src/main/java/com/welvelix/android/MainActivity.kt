/*
 * Hosts the launcher's Compose UI and routes its button callbacks to managers for game folders,
 * saves, logs, PKG installs and an AOT build step. The PKG and AOT managers report progress
 * through callbacks that write into mutable state fields, so LauncherScreen recomposes with new
 * busy flags and messages. Starting the game needs both storage permissions and a chosen game
 * folder. For one hard-coded package name the launch also waits for the AOT builder, and the game
 * can start by itself on a fresh start or when an intent asks for a restart. Permission and
 * activity results arrive through the legacy callbacks and are offered to the managers in a fixed
 * order.
 */
package com.welvelix.android

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import com.welvelix.android.data.GameFolderManager
import com.welvelix.android.data.LanguageManager
import com.welvelix.android.data.LogManager
import com.welvelix.android.data.PkgInstallManager
import com.welvelix.android.data.SaveManager
import com.welvelix.android.data.SotcAotBuildManager
import com.welvelix.android.ui.LauncherScreen
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.theme.Gow3LauncherTheme
import ro.cymerel.fexdroid.GameActivity
import ro.cymerel.fexdroid.SotcPaths

class MainActivity : ComponentActivity() {
    /**
     * The locale is applied here rather than in onCreate, so every resource lookup, including the
     * first, uses the chosen language. The onChangeLanguage callback saves the choice and calls
     * recreate() to pass through this method again.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(applyLanguage(newBase))
    }

    /**
     * The base configuration is copied so only the locale changes. createConfigurationContext
     * returns a new context, so base itself is left as it was.
     */
    private fun applyLanguage(base: Context): Context {
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(LanguageManager.resolve(base))
        return base.createConfigurationContext(configuration)
    }

    /**
     * These managers are built in onCreate with the activity itself, so reading one before
     * onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var gameFolderManager: GameFolderManager
    private lateinit var saveManager: SaveManager
    private lateinit var logManager: LogManager
    private lateinit var pkgInstallManager: PkgInstallManager
    private lateinit var sotcAotBuilder: SotcAotBuildManager
    /**
     * This is Compose state read inside setContent, so a write from a manager callback makes
     * LauncherScreen recompose with the new value.
     */
    private val aotBusy = mutableStateOf(false)
    private val aotMessage = mutableStateOf<String?>(null)
    /**
     * This flag stops GameActivity from being launched twice. handleSotcGameRestart sets it
     * synchronously in onCreate, before the posted auto-start check runs, so a restart request
     * wins over the auto-start preference.
     */
    private var autoStartAttempted = false

    private val pkgBusy = mutableStateOf(false)
    private val pkgMessage = mutableStateOf<String?>(null)
    private val pkgGeneration = mutableIntStateOf(0)

    companion object {
        // onRequestPermissionsResult handles this code itself and passes every other code on to
        // the folder and PKG managers.
        private const val REQUEST_INITIAL_STORAGE = 1015
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before the auto-start check below reads the preferences named by
        // SotcPaths.prefsName.
        SotcPaths.migratePreferences(this)

        // Content stays inside the system bars, which take the launcher's top and bottom
        // background colors. Setting systemUiVisibility to 0 clears every visibility flag.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = LauncherColors.backgroundTop.toArgbCompat()
        window.navigationBarColor = LauncherColors.backgroundBottom.toArgbCompat()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0

        gameFolderManager = GameFolderManager(this)
        saveManager = SaveManager(this)
        logManager = LogManager(this)

        pkgInstallManager = PkgInstallManager(this) { busy, message ->
            pkgBusy.value = busy
            pkgMessage.value = message
            // The counter rises when a PKG job ends and after a folder result (onActivityResult).
            // LauncherScreen therefore gets a new value after each finished install, even when
            // busy and message match the previous run.
            if (!busy) pkgGeneration.intValue += 1
        }
        sotcAotBuilder = SotcAotBuildManager(this) { busy, message ->
            aotBusy.value = busy
            aotMessage.value = message
        }

        setContent {
            Gow3LauncherTheme(dynamicColor = false) {
                LauncherScreen(
                    onStartGame = {
                        when {
                            !hasStoragePermission() -> ensureInitialStorage()
                            aotBusy.value -> Toast.makeText(
                                this,
                                "Recompilação AOT em andamento",
                                Toast.LENGTH_LONG,
                            ).show()
                            gameFolderManager.hasGameFolder() -> {
                                // For this package the launch happens only when ensureReadyThen
                                // calls its block. Every other package starts GameActivity at
                                // once.
                                if (packageName == "com.sotc.android.daedalus") {
                                    sotcAotBuilder.ensureReadyThen {
                                        startActivity(Intent(this, GameActivity::class.java))
                                    }
                                } else {
                                    startActivity(Intent(this, GameActivity::class.java))
                                }
                            }
                        }
                    },
                    onChooseGameFolder = { gameFolderManager.chooseGameFolder() },
                    onChooseUpdateFolder = { gameFolderManager.chooseUpdateFolder() },
                    onInstallBasePkg = { pkgInstallManager.pickBasePkg() },
                    onInstallUpdatePkg = { pkgInstallManager.pickUpdatePkg() },
                    pkgInstallBusy = pkgBusy.value,
                    pkgInstallMessage = pkgMessage.value,
                    pkgGeneration = pkgGeneration.intValue,
                    onBuildSotcAot = { sotcAotBuilder.start() },
                    aotBusy = aotBusy.value,
                    aotMessage = aotMessage.value,
                    saves = saveManager,
                    logs = logManager,
                    onChangeLanguage = { language ->
                        LanguageManager.set(this, language)
                        recreate()
                    },
                )
            }
        }

        handleSotcGameRestart(intent)

        // Auto-start runs only on a fresh creation, because recreate() and configuration changes
        // pass a non-null saved state. The check is posted to the main-thread queue so it runs
        // after onCreate returns. By then the activity may be finishing or destroyed, which is why
        // those states are checked first.
        if (packageName == "com.sotc.android.daedalus" && savedInstanceState == null) {
            window.decorView.post {
                if (!isFinishing && !isDestroyed && !autoStartAttempted && hasStoragePermission()) {
                    if (gameFolderManager.hasGameFolder() &&
                        getSharedPreferences(SotcPaths.prefsName(this), MODE_PRIVATE)
                            .getBoolean("sotc_auto_start", false)
                    ) {
                        // The flag is set before the build starts, so a later restart request or a
                        // second post cannot start another launch.
                        autoStartAttempted = true
                        sotcAotBuilder.ensureReadyThen {
                            startActivity(Intent(this, GameActivity::class.java))
                        }
                    }
                }
            }
        }

        // This branch also runs after a recreation when permission is missing, so a language
        // change with permissions revoked asks for them again.
        if (savedInstanceState == null || !hasStoragePermission()) {
            window.decorView.post {
                if (!isFinishing && !isDestroyed) ensureInitialStorage()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With setIntent, later getIntent() calls return this intent instead of the one that
        // created the activity.
        setIntent(intent)
        handleSotcGameRestart(intent)
    }

    private fun handleSotcGameRestart(request: Intent?) {
        if (packageName != "com.sotc.android.daedalus" ||
            request?.getBooleanExtra("sotc_apply_restart", false) != true
        ) {
            return
        }
        // The extra is removed from this Intent object, so a later call with the same object
        // returns early at the check above.
        request.removeExtra("sotc_apply_restart")
        autoStartAttempted = true
        window.decorView.post {
            if (isFinishing || isDestroyed) return@post
            if (hasStoragePermission() && gameFolderManager.hasGameFolder()) {
                sotcAotBuilder.ensureReadyThen {
                    startActivity(Intent(this, GameActivity::class.java))
                }
            } else {
                Toast.makeText(
                    this,
                    "Selecione uma pasta válida antes de iniciar o jogo.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Both permissions must be granted; if either one is denied, the result is false.
     */
    private fun hasStoragePermission(): Boolean =
        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * This is the first step of setup. It asks for permissions, and once
     * onRequestPermissionsResult sees them granted it calls back here to show the setup dialog if
     * no game folder is set yet.
     */
    private fun ensureInitialStorage() {
        if (!hasStoragePermission()) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_INITIAL_STORAGE,
            )
            return
        }
        if (!gameFolderManager.hasGameFolder()) showFirstRunGameSource()
    }

    /**
     * The dialog cannot be cancelled, so the user must pick either the PKG installer or the folder
     * chooser to close it.
     */
    private fun showFirstRunGameSource() {
        AlertDialog.Builder(this)
            .setTitle(
                if (packageName == "com.sotc.android.daedalus") "Configurar Shadow of the Colossus"
                else getString(R.string.setup_title)
            )
            .setMessage(
                if (packageName == "com.sotc.android.daedalus") {
                    "Selecione uma pasta do Shadow of the Colossus (CUSA08809 ou CUSA08034) ou instale seu PKG."
                } else {
                    getString(R.string.setup_message)
                }
            )
            .setPositiveButton(getString(R.string.pkg_install)) { _, _ -> pkgInstallManager.pickBasePkg() }
            .setNegativeButton(getString(R.string.setup_folder)) { _, _ -> gameFolderManager.chooseGameFolder() }
            .setCancelable(false)
            .show()
    }

    @Deprecated("Legacy Activity Result API is required by this target SDK flow")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For this request code, the state is re-checked through hasStoragePermission instead of
        // reading grantResults. On denial, the retry button loops back into ensureInitialStorage.
        if (requestCode == REQUEST_INITIAL_STORAGE) {
            if (hasStoragePermission()) ensureInitialStorage()
            else AlertDialog.Builder(this)
                .setTitle(getString(R.string.storage_permission_title))
                .setMessage(getString(R.string.storage_permission_message))
                .setPositiveButton(getString(R.string.choose_again)) { _, _ -> ensureInitialStorage() }
                .setNegativeButton(getString(R.string.dialog_ok), null)
                .show()
            return
        }
        // Every other request code is handed to both managers with the same grant results.
        gameFolderManager.onPermissionResult(requestCode, grantResults)
        pkgInstallManager.onPermissionResult(requestCode, grantResults)
    }

    @Deprecated("Legacy Activity Result API is required by this target SDK flow")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The && chain stops at the first manager that returns true, in the order saves, logs, PKG
        // picker. For example, when logManager claims a result, pkgInstallManager and
        // gameFolderManager are never called.
        if (!saveManager.onActivityResult(requestCode, resultCode, data) &&
            !logManager.onActivityResult(requestCode, resultCode, data) &&
            !pkgInstallManager.onPickerResult(requestCode, resultCode, data)
        ) {
            // This line is reached for any result that none of the three managers claimed, and the
            // counter below rises each time.
            gameFolderManager.onFolderResult(requestCode, resultCode, data)
            // The screens read game_dir and update_dir again when the counter rises.
            pkgGeneration.intValue += 1
        }
    }
}

/**
 * Converts a Compose color to an ARGB int for the window bar colors.
 * Channels go from 0..1 to 0..255 by truncation, so 0.5 becomes 127.
 */
private fun Color.toArgbCompat(): Int =
    android.graphics.Color.argb(
        (alpha * 255f).toInt(),
        (red * 255f).toInt(),
        (green * 255f).toInt(),
        (blue * 255f).toInt()
    )
