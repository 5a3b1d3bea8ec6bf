/*
 * Renders a settings card that shows launch options read from an ini-style string map and reports
 * each edit through a save callback with a key and a value. The top-level composable draws a fixed
 * folder section first. It then groups the LaunchParams.all entries by section resource and draws
 * one ParamRow per parameter. ParamRow chooses between a switch and a dropdown from the
 * parameter's options, and it can open ParamInfoDialog for a longer description. None of these
 * composables keeps a copy of the values, so a change shows only after the caller supplies an
 * updated map and recomposes.
 */
package com.welvelix.android.feature.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welvelix.android.R
import com.welvelix.android.data.LaunchOption
import com.welvelix.android.data.LaunchParam
import com.welvelix.android.data.LaunchParams
import com.welvelix.android.ui.components.LauncherColors

/**
 * Launch Parameters card. Options are grouped into sections; each key has
 * a label and a switch or dropdown. Parameters with a description also
 * expose a tappable ⓘ popup with a longer explanation. Also hosts the
 * game-folder and update-folder rows (change + current path).
 */
@Composable
fun LaunchParameters(
    gameDir: String?,
    updateDir: String?,
    ini: Map<String, String>,
    save: (String, String) -> Unit,
    onChooseGameFolder: () -> Unit,
    onChooseUpdateFolder: () -> Unit,
) {
    val ctx = LocalContext.current
    // groupBy keeps the order in which each section first appears in LaunchParams.all, as well as
    // the order of the parameters within it, so the list's order decides the layout. For example,
    // entries A(g1), B(g2), C(g1) produce section g1 holding A and C, followed by section g2
    // holding B.
    val grouped = LaunchParams.all.groupBy { it.groupRes }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(1.dp, LauncherColors.gold.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(R.string.launch_parameters_title),
            color = LauncherColors.gold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            letterSpacing = 0.8.sp,
        )

        // The folder section is written out by hand and always comes before the data-driven
        // sections, so its heading is not part of the grouping.
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text(
                stringResource(R.string.launch_parameters_group_game),
                color = LauncherColors.gold,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                letterSpacing = 1.sp,
            )
            // The click target is the whole row, not only the change label, and the clip keeps the
            // ripple inside the rounded corners.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onChooseGameFolder)
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.game_folder_label), color = LauncherColors.textMuted, fontSize = 13.sp)
                Text(
                    stringResource(R.string.change_button),
                    color = LauncherColors.gold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.3.sp,
                )
            }
            // A null folder shows the "not selected" text in the muted colour. A long path is cut
            // to one line with an ellipsis, not wrapped.
            Text(
                gameDir ?: stringResource(R.string.game_folder_not_selected),
                color = if (gameDir != null) LauncherColors.textPrimary else LauncherColors.textMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // This row mirrors the game-folder row but calls onChooseUpdateFolder.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onChooseUpdateFolder)
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.update_folder_label), color = LauncherColors.textMuted, fontSize = 13.sp)
                Text(
                    stringResource(R.string.change_button),
                    color = LauncherColors.gold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.3.sp,
                )
            }
            // A null update folder uses its own "not set" wording in place of the game folder's
            // "not selected".
            Text(
                updateDir ?: stringResource(R.string.update_folder_not_set),
                color = if (updateDir != null) LauncherColors.textPrimary else LauncherColors.textMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            Text(
                stringResource(R.string.update_folder_description),
                color = LauncherColors.textMuted,
                fontSize = 10.sp,
            )
        }

        // Each section heading is read with getString because its resource id comes from the
        // parameter data rather than from a fixed R.string reference.
        grouped.forEach { (groupRes, params) ->
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text(
                    ctx.getString(groupRes),
                    color = LauncherColors.gold,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    letterSpacing = 1.sp,
                )
                // ini and save are passed through unchanged, so every row reads from the same map
                // and writes through the same callback.
                params.forEach { param -> ParamRow(param, ini, save) }
            }
        }

        Text(
            stringResource(R.string.launch_parameters_footer),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Draws one parameter as a label, an optional ⓘ button and an editor. The editor is a switch when
 * the options are exactly "0" then "1", and a dropdown for anything else. It reads the current
 * value through LaunchParams and sends the chosen value to save under param.key. Each row
 * remembers whether its info dialog is open, so dialogs of different rows are independent.
 */
@Composable
private fun ParamRow(param: LaunchParam, ini: Map<String, String>, save: (String, String) -> Unit) {
    val ctx = LocalContext.current
    var showInfo by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(ctx.getString(param.labelRes), color = LauncherColors.textMuted, fontSize = 13.sp)
            // The ⓘ button is shown only when a description exists, which is the only way showInfo
            // can become true.
            if (param.descriptionRes != null) {
                Text(
                    "ⓘ",
                    color = LauncherColors.gold,
                    fontSize = 13.sp,
                    lineHeight = 13.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { showInfo = true }
                        .padding(2.dp),
                )
            }
        }
        // Parameters with exactly the options "0" and "1" are shown as a switch.
        val isBool = param.options.size == 2 && param.options[0].value == "0" && param.options[1].value == "1"

        if (isBool) {
            // Only the exact string "1" counts as on. Any other stored value, including "true" or
            // an unknown one, shows the switch as off.
            val on = LaunchParams.valueOf(ini, param) == "1"
            // Toggling writes "1" or "0" straight away. The switch itself moves only when the new
            // value comes back in ini.
            Switch(checked = on, onCheckedChange = { save(param.key, if (it) "1" else "0") })
        } else {
            // This state is remembered inside the non-switch branch, so it belongs to the dropdown
            // alone and starts closed.
            var expanded by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                // The anchor text shows the matching option's label, or the raw stored value if no
                // option matches, followed by a down arrow.
                Text(
                    selectedLabel(ctx, ini, param) + "  ▾",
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
                // The Box holds the anchor and the menu together, so the menu opens from the
                // anchor's top-start corner. Tapping outside the menu only closes it and saves
                // nothing.
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    param.options.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(ctx.getString(option.labelRes)) },
                            onClick = {
                                expanded = false
                                save(param.key, option.value)
                            },
                        )
                    }
                }
            }
        }
    }
    // Repeating the null check is what lets descriptionRes be passed to getString as a non-null
    // id.
    if (showInfo && param.descriptionRes != null) {
        ParamInfoDialog(
            title = ctx.getString(param.labelRes),
            message = ctx.getString(param.descriptionRes),
            onDismiss = { showInfo = false },
        )
    }
}

/**
 * Falls back to the raw value from valueOf when selectedOption returns null. For example, a stored
 * value matching none of the options is shown as it is, not as a blank.
 */
private fun selectedLabel(context: Context, values: Map<String, String>, param: LaunchParam): String =
    LaunchParams.selectedOption(values, param)?.let { context.getString(it.labelRes) } ?: LaunchParams.valueOf(values, param)

/**
 * Shows a title and message in a rounded card no wider than 340dp. Both a dismiss request from the
 * dialog window and the OK button call the same onDismiss, which in ParamRow clears showInfo.
 */
@Composable
private fun ParamInfoDialog(title: String, message: String, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .widthIn(max = 340.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(LauncherColors.surface)
                .border(1.dp, LauncherColors.gold.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                title,
                color = LauncherColors.gold,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                letterSpacing = 0.6.sp,
            )
            // The message has no line limit, so a long description makes the card taller rather
            // than being cut off.
            Text(message, color = LauncherColors.textMuted, fontSize = 13.sp, lineHeight = 19.sp)
            // This is a styled Text with a click handler rather than a Button. It is pushed to the
            // end edge of the column.
            Text(
                stringResource(R.string.dialog_ok),
                color = LauncherColors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.4.sp,
                modifier = Modifier
                    .align(Alignment.End)
                    .clip(RoundedCornerShape(8.dp))
                    .background(LauncherColors.navSurface)
                    .border(1.dp, LauncherColors.gold.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            )
        }
    }
}
