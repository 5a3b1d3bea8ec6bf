/*
 * Builds the Home tab: title, the Start button, base and update PKG install buttons with their
 * status message, the launch parameter editor, the GPU driver card and the shared language picker.
 * Folder paths come from the app's preferences and settings come from the gow3.ini in the app's
 * base folder; both are read again whenever the caller raises pkgGeneration. Edits go through the
 * save lambda, which writes one key to the file and only then updates the in-memory map.
 */
package com.welvelix.android.feature.home

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvelix.android.R
import com.welvelix.android.data.Gow3Ini
import com.welvelix.android.feature.about.LanguageCard
import com.welvelix.android.ui.components.ActionButton
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.ScreenColumn

import java.io.File

import ro.cymerel.fexdroid.SotcPaths

/**
 * Holds no install state of its own: the busy flag, the message and pkgGeneration come from the
 * caller, and each action is a callback.
 */
@Composable
fun HomeScreen(
    onStartGame: () -> Unit,
    onChooseGameFolder: () -> Unit,
    onChooseUpdateFolder: () -> Unit,
    onInstallBasePkg: () -> Unit,
    onInstallUpdatePkg: () -> Unit,
    pkgInstallBusy: Boolean,
    pkgInstallMessage: String?,
    pkgGeneration: Int,
    onChangeLanguage: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // Resolved once; baseName picks the component folder by application id.
    val file = remember { File(ctx.filesDir, SotcPaths.baseName(ctx) + "/gow3.ini") }
    val prefs = remember { ctx.getSharedPreferences(SotcPaths.prefsName(ctx), Context.MODE_PRIVATE) }
    // A finished PKG job or a folder pick may have stored new folders, and a PKG job may have
    // laid out a new ini, so both are read again from disk whenever pkgGeneration changes.
    val gameDir = remember(pkgGeneration) { prefs.getString("game_dir", null) }
    // Null until a folder has been chosen; LaunchParameters receives it as is.
    val updateDir = remember(pkgGeneration) { prefs.getString("update_dir", null) }
    // Keyed on pkgGeneration, so a new generation throws away the local map and reads the file
    // again; between generations only successful saves change it.
    var ini by remember(pkgGeneration) { mutableStateOf(Gow3Ini.read(file)) }

    ScreenColumn {
        Text(stringResource(R.string.title_god_of_war_iii), color = LauncherColors.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
        Text(stringResource(R.string.title_remastered), color = LauncherColors.gold, fontSize = 12.sp, fontFamily = FontFamily.Serif, letterSpacing = 2.sp)
        ActionButton(stringResource(R.string.start_game_button), primary = true, modifier = Modifier.fillMaxWidth(), onClick = onStartGame)
        // Both PKG buttons wait while an install runs.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ActionButton(stringResource(R.string.pkg_install), primary = false, modifier = Modifier.weight(1f), enabled = !pkgInstallBusy, onClick = onInstallBasePkg)
            ActionButton(stringResource(R.string.pkg_update), primary = false, modifier = Modifier.weight(1f), enabled = !pkgInstallBusy, onClick = onInstallUpdatePkg)
        }
        // Shown only while the caller passes a message.
        pkgInstallMessage?.let { Text(it, color = LauncherColors.textMuted, fontSize = 12.sp) }
        // The map changes only once the file write succeeds, so a failed write leaves every
        // control on its previous value.
        LaunchParameters(
            gameDir = gameDir,
            updateDir = updateDir,
            ini = ini,
            save = { key, value ->
                if (Gow3Ini.write(file, mapOf(key to value))) ini = ini + (key to value)
                else Toast.makeText(ctx, ctx.getString(R.string.settings_save_failed), Toast.LENGTH_SHORT).show()
            },
            onChooseGameFolder = onChooseGameFolder,
            onChooseUpdateFolder = onChooseUpdateFolder,
        )
        GpuDriverCard()
        // The same composable as the About tab; here it receives Home's onChangeLanguage.
        LanguageCard(onChangeLanguage)
    }
}
