/*
 * Shows a screen of on/off switches backed by a key-value ini file in the app's files directory.
 * The file is read once, off the main thread, when the screen enters composition. The resulting
 * map drives each switch's checked state. Toggling a switch writes only that key, re-reads the
 * whole file and replaces the map. A shared saving flag disables every switch until that round
 * trip ends, and a failure flag shows a message.
 */
package com.welvelix.android.feature.mods

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvelix.android.R
import com.welvelix.android.data.Gow3Ini
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.ScreenColumn

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * List order is the on-screen order of the switches; each entry pairs an ini key with its label
 * resource.
 */
private val options = listOf(
    PatchOption("skip_intro", R.string.patch_skip_intro, "1"), PatchOption("patch_skip_video", R.string.patch_skip_video, "1"),
    PatchOption("patch_disable_ssao", R.string.patch_ssao), PatchOption("patch_disable_motion_blur", R.string.patch_blur),
    PatchOption("patch_disable_dof", R.string.patch_dof), PatchOption("patch_disable_bloom", R.string.patch_bloom),
    PatchOption("patch_disable_soft_particles", R.string.patch_particles), PatchOption("disable_dynamic_shadows", R.string.param_shadows),
    PatchOption("expand_video_arena", R.string.patch_texture_fix, "1"), PatchOption("patch_startup_black_screen", R.string.patch_black_screen, "1"),
)

@Composable
fun ModsScreen() {
    val context = LocalContext.current
    // Remembered per context so recompositions reuse the same File and the LaunchedEffect keyed on
    // it does not restart.
    val file = remember(context) { File(context.filesDir, "gow3port/gow3.ini") }
    // Starts empty, so until the first read completes every switch shows its option's default.
    var ini by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var failed by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Runs once per file value and replaces the map with whatever the read returns.
    LaunchedEffect(file) { ini = withContext(Dispatchers.IO) { Gow3Ini.read(file) } }
    ScreenColumn {
        Text(stringResource(R.string.nav_mods), color = LauncherColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
        Text(stringResource(R.string.patch_next_launch), color = LauncherColors.textMuted, fontSize = 13.sp)
        Text(stringResource(R.string.patch_effect_note), color = LauncherColors.textMuted, fontSize = 12.sp)
        if (failed) Text(stringResource(R.string.patch_save_failed), color = LauncherColors.gold)
        options.forEach { option ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(option.label), Modifier.weight(1f), color = LauncherColors.textPrimary)
                // A key missing from the file falls back to option.default; only the exact string
                // "1" counts as on, so "0" or any other stored value shows as off.
                val checked = (ini[option.key] ?: option.default) == "1"
                // Disabled while saving so a second tap cannot start another write before the
                // first one finishes.
                Switch(checked = checked, enabled = !saving, onCheckedChange = {
                    saving = true
                    scope.launch {
                        // Write the single key, then re-read the whole file to reflect what was stored
                        val result = withContext(Dispatchers.IO) { runCatching { check(Gow3Ini.write(file, mapOf(option.key to if (it) "1" else "0"))) ; Gow3Ini.read(file) } }
                        // On failure the old map stays, so the switch returns to its previous
                        // position because checked comes from ini, not from the tap.
                        result.onSuccess { ini = it }
                        // A false return from write becomes a failure through check, as does any
                        // thrown exception; the next successful save clears the message.
                        failed = result.isFailure
                        // Reset in both outcomes so the switches become usable again.
                        saving = false
                    }
                })
            }
        }
        Text(stringResource(R.string.param_desc_expand_video_arena), color = LauncherColors.textMuted, fontSize = 12.sp)
    }
}
