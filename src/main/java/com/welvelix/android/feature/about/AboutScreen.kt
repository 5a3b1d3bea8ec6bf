/*
 * Builds the About tab: title and version, a save-data card with export and import, a log export
 * card, a contact card and the language picker. The saves and logs managers run the pickers and
 * report back through callbacks. Each callback raises the results counter, which keys the
 * remembered folder checks, so the found or not-found text is recomputed only after a result
 * arrives. Save results stay on screen as inline text, while log results appear as toasts.
 * AboutCard gives every section the same bordered frame, and LanguageCard is public so the Home
 * tab reuses it.
 */
package com.welvelix.android.feature.about

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvelix.android.R
import com.welvelix.android.data.LanguageManager
import com.welvelix.android.data.LogArchive
import com.welvelix.android.data.LogManager
import com.welvelix.android.data.LogResult
import com.welvelix.android.data.SaveArchive
import com.welvelix.android.data.SaveManager
import com.welvelix.android.data.SaveResult
import com.welvelix.android.ui.components.ActionButton
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.ScreenColumn

/**
 * saves and logs supply both the folders that are checked and the export or import launchers;
 * onChangeLanguage is only passed through to LanguageCard.
 */
@Composable
fun AboutScreen(saves: SaveManager, logs: LogManager, onChangeLanguage: (String) -> Unit) {
    val context = LocalContext.current
    // Looked up once per composition; a missing versionName becomes an empty string, so the
    // version line then shows the format with nothing filled in.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" }
    // Raised after every export or import result, so both folders are checked again.
    var results by remember { mutableIntStateOf(0) }
    // Keyed on results, so ordinary recompositions reuse the cached answer; a save folder changed
    // by any other path shows its new state only after the next export or import result.
    val hasSaves = remember(results) { SaveArchive.hasSaves(saves.savedataDir()) }
    val hasLogs = remember(results) { LogArchive.hasLogs(logs.logsDir()) }
    // Null until the first success or failure, so no message line is drawn before then; remember
    // keeps it across recompositions but not once the screen leaves the composition.
    var saveMessage by remember { mutableStateOf<String?>(null) }
    // A cancelled picker leaves the last message in place.
    val onSaveResult: (SaveResult) -> Unit = { result ->
        when (result) {
            is SaveResult.Success -> saveMessage = result.message
            is SaveResult.Failed -> saveMessage = result.message
            // The counter below is still raised for a cancel, so the folders are rechecked even
            // when nothing ran.
            SaveResult.Cancelled -> Unit
        }
        results++
    }

    ScreenColumn {
        Text(stringResource(R.string.about_title), color = LauncherColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
        Text(stringResource(R.string.about_version_fmt, version), color = LauncherColors.gold, fontSize = 12.sp, letterSpacing = 0.6.sp)
        Text(stringResource(R.string.about_description), color = LauncherColors.textMuted, fontSize = 13.sp, lineHeight = 19.sp)

        AboutCard(stringResource(R.string.save_data_title)) {
            Text(
                stringResource(if (hasSaves) R.string.saves_found else R.string.no_saves_yet),
                color = LauncherColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
            )
            Text(stringResource(R.string.save_data_description), color = LauncherColors.textMuted, fontSize = 11.sp, lineHeight = 16.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Export and import share onSaveResult, so whichever finished last owns the single
                // message line.
                ActionButton(stringResource(R.string.save_export), primary = true, modifier = Modifier.weight(1f)) { saves.launchExport(onSaveResult) }
                ActionButton(stringResource(R.string.save_import), primary = false, modifier = Modifier.weight(1f)) { saves.launchImport(onSaveResult) }
            }
            saveMessage?.let { Text(it, color = LauncherColors.textPrimary, fontSize = 12.sp) }
            Text(stringResource(R.string.save_import_footer), color = LauncherColors.textMuted, fontSize = 11.sp, lineHeight = 16.sp)
        }

        // Log results show as long toasts instead of inline text, and LogCard gets only the cached
        // hasLogs flag and the export action.
        LogCard(hasLogs = hasLogs, onExport = {
            logs.launchExport { result ->
                when (result) {
                    is LogResult.Success -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                    is LogResult.Failed -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                    LogResult.Cancelled -> Unit
                }
                // Raised for every outcome, including a cancel; this also rechecks the save
                // folder, since both checks share the same key.
                results++
            }
        })
        ContactCard()
        LanguageCard(onChangeLanguage)
    }
}

/**
 * The launcher language, shared by the Home and About tabs. The current choice is read from the
 * preferences on each composition; a pick only calls onChangeLanguage, which saves it and
 * recreates the activity.
 */
@Composable
fun LanguageCard(onChangeLanguage: (String) -> Unit) {
    val context = LocalContext.current
    val options = listOf(
        LanguageManager.FOLLOW_SYSTEM to R.string.language_follow_system,
        LanguageManager.EN to R.string.language_en,
        LanguageManager.PT to R.string.language_pt,
        LanguageManager.ZH to R.string.language_zh,
    )
    // Not remembered, so every recomposition reads the stored value again; first throws unless
    // that value is one of the four option keys, so read must return one of them.
    val current = LanguageManager.read(context)
    var expanded by remember { mutableStateOf(false) }
    AboutCard(stringResource(R.string.language_setting)) {
        Box {
            Text(
                stringResource(options.first { it.first == current }.second) + "  ▾",
                color = LauncherColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(LauncherColors.navSurface)
                    .border(1.dp, LauncherColors.gold.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                    .clickable { expanded = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Each item closes the menu before handing its key on; picking the language
                // already shown still calls back.
                options.forEach { (value, label) ->
                    DropdownMenuItem(
                        text = { Text(stringResource(label)) },
                        onClick = {
                            expanded = false
                            onChangeLanguage(value)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Gives every card a rounded 14 dp frame with a half-transparent gold border, 16 dp padding and 12
 * dp between the title and each content child.
 */
@Composable
private fun AboutCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(1.dp, LauncherColors.gold.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = LauncherColors.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, letterSpacing = 0.8.sp)
        content()
    }
}
