/*
 * Renders a home-screen card for choosing and importing a GPU driver through GpuDriverManager.
 * When the package name matches one fixed value, it instead prepares the runtime and checks the
 * bundled gamehub-dd driver. Driver state is read once into remembered Compose state and refreshed
 * only after an import or a successful selection. Slow calls run on Dispatchers.IO inside
 * coroutines, and every failure lands in the error state, which shows an AlertDialog until
 * dismissed. In the fixed-package case the dropdown, hint and import button are left out, and a
 * status line follows the runtime preparation effect.
 */
package com.welvelix.android.feature.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvelix.android.R
import com.welvelix.android.ui.components.LauncherColors
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ro.cymerel.fexdroid.GpuDriverManager
import ro.cymerel.fexdroid.RuntimeInstaller

// GPU driver error message text.
internal val GpuDriverErrorText: @Composable () -> Unit = {
    Text(stringResource(R.string.gpu_driver_error))
}

// Content of the confirming TextButton.
internal val OkButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(android.R.string.ok))
}

@Composable
fun GpuDriverCard() {
    val context = LocalContext.current
    // When unsupported the card emits nothing and none of the state below is created.
    if (!GpuDriverManager.supported(context)) return
    val scope = rememberCoroutineScope()
    // These initial reads happen only on first composition; later recompositions keep the
    // remembered values until an import or selection overwrites them.
    var installed by remember { mutableStateOf(GpuDriverManager.installed(context)) }
    var selected by remember { mutableStateOf(GpuDriverManager.selected(context)) }
    var hasGameHub by remember { mutableStateOf(GpuDriverManager.hasGameHubDD(context)) }
    // This build only offers the bundled GameHub DD driver, prepared with the runtime.
    val isSotc = context.packageName == "com.sotc.android.daedalus"
    // Starting true for the fixed package makes the very first frame show the preparing status
    // before the effect has run.
    var preparingRuntime by remember { mutableStateOf(isSotc) }
    var runtimeError by remember { mutableStateOf<String?>(null) }

    // isSotc cannot change while the app runs, so this effect runs once each time the card enters
    // composition.
    LaunchedEffect(isSotc) {
        if (!isSotc) return@LaunchedEffect
        preparingRuntime = true
        runtimeError = null
        try {
            withContext(Dispatchers.IO) {
                RuntimeInstaller.ensure(context, context.filesDir) {}
            }
            // The bundled check runs only after ensure returns, because ensure installs the
            // runtime that the check inspects.
            hasGameHub = withContext(Dispatchers.IO) {
                GpuDriverManager.hasBundledGameHubDD(context)
            }
            if (!hasGameHub) {
                runtimeError = "GameHub DD Turnip ausente ou SHA-256 inválido após instalar o runtime."
            }
        } catch (e: Exception) {
            hasGameHub = false
            // A message-less exception still yields readable text, for example "IOException" from
            // the class's simple name.
            runtimeError = e.message ?: e.javaClass.simpleName
        } finally {
            // Cleared on success and on failure alike, so the status line always leaves the
            // preparing state.
            preparingRuntime = false
        }
    }

    var menuExpanded by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Rebuilt on every recomposition as id-to-label pairs, so changes to installed or hasGameHub
    // show up at once; the fixed package gets only the gamehub-dd entry.
    val options = buildList {
        if (isSotc) {
            add("gamehub-dd" to "Turnip GameHub DD 26.3 — GMEM / PWR_MAX")
        } else {
            add("auto" to stringResource(R.string.gpu_driver_auto))
            add("system" to stringResource(R.string.gpu_driver_system))
            add("gen8" to stringResource(R.string.gpu_driver_bundled))
            add("adreno7xx" to stringResource(R.string.gpu_driver_adreno7xx))
            if (hasGameHub) add("gamehub-dd" to "Turnip GameHub 26.3 DD GMEM + PWR_MAX")
            // Imported drivers whose id GpuDriverManager flags as gamehub-dd are skipped. Each
            // remaining one gets a "custom:" id and a label ending in its id's first 8 characters,
            // e.g. id "a1b2c3d4e5" gives "Name (a1b2c3d4)"; shorter ids are shown whole.
            installed
                .filterNot { GpuDriverManager.isGameHubDDImportedId(it.id) }
                .forEach { add("custom:${it.id}" to "${it.name} (${it.id.take(8)})") }
        }
    }
    // If the selected id has no matching option, for example a custom driver that is no longer
    // installed, the missing-driver string is shown.
    val currentLabel = options.firstOrNull { it.first == selected }?.second
        ?: stringResource(R.string.gpu_driver_missing)
    // A null uri means the picker was closed without a choice, so nothing changes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts so the import button and the label click are disabled at
        // once.
        importing = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) { GpuDriverManager.importDriver(context, uri) }
                // Both installed and selected are re-read so the card shows whatever the manager
                // reports after the import.
                installed = GpuDriverManager.installed(context)
                selected = GpuDriverManager.selected(context)
                hasGameHub = withContext(Dispatchers.IO) { GpuDriverManager.hasGameHubDD(context) }
            } catch (e: Exception) {
                error = GpuDriverManager.error(context, e)
            } finally {
                importing = false
            }
        }
    }
    Column(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(1.dp, LauncherColors.gold.copy(alpha = .5f), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.gpu_driver_title),
            color = LauncherColors.gold,
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
        )
        Column {
            Text(
                text = currentLabel,
                color = LauncherColors.textPrimary,
                fontSize = 14.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !importing) { menuExpanded = true }
                    .padding(vertical = 8.dp),
            )
            if (!isSotc) {
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    options.forEach { (id, label) ->
                        DropdownMenuItem(
                            text = { Text(if (id == selected) "✓ $label" else label) },
                            onClick = {
                                menuExpanded = false
                                try {
                                    // The choice is saved before local state changes, so a failed
                                    // select leaves the previous selection shown and opens the
                                    // error dialog.
                                    GpuDriverManager.select(context, id)
                                    selected = id
                                } catch (e: Exception) {
                                    error = GpuDriverManager.error(context, e)
                                }
                            },
                        )
                    }
                }
            }
        }
        if (!isSotc) {
            Text(
                stringResource(R.string.gpu_driver_hint),
                color = LauncherColors.textMuted,
                fontSize = 12.sp,
            )
        } else {
            val portuguese = Locale.getDefault().language == "pt"
            Text(
                text = when {
                    preparingRuntime -> if (portuguese) {
                        "正在准备运行时并安装内置 GameHub DD Turnip…"
                    } else {
                        "正在准备运行时并安装内置 GameHub DD Turnip…"
                    }
                    runtimeError != null -> if (portuguese) {
                        "准备 GameHub DD Turnip 失败：$runtimeError"
                    } else {
                        "准备 GameHub DD Turnip 失败：$runtimeError"
                    }
                    hasGameHub -> if (portuguese) {
                        "GameHub DD 26.3 Turnip 已安装并通过校验。"
                    } else {
                        "GameHub DD 26.3 Turnip 已安装并通过校验。"
                    }
                    else -> if (portuguese) {
                        "GameHub DD Turnip 不可用，请查看运行时日志。"
                    } else {
                        "GameHub DD Turnip 不可用，请查看运行时日志。"
                    }
                },
                color = LauncherColors.textMuted,
                fontSize = 12.sp,
            )
        }
        if (!isSotc) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = {
                        try {
                            // Generic binary is accepted too, so archives that a provider does not
                            // label as zip can still be picked.
                            launcher.launch(
                                arrayOf(
                                    "application/zip",
                                    "application/x-zip-compressed",
                                    "application/octet-stream",
                                ),
                            )
                        } catch (e: Exception) {
                            // launch can throw, for example when no activity can handle the
                            // document picker, and the failure is routed to the dialog.
                            error = GpuDriverManager.error(context, e)
                        }
                    },
                    enabled = !importing,
                ) { Text(stringResource(if (importing) R.string.gpu_driver_importing else R.string.gpu_driver_import), color = LauncherColors.gold) }
            }
        }
    }
    // The dialog stays until dismissed or confirmed; both paths clear error. The Elvis fallback is
    // needed because a delegated var cannot be smart-cast.
    if (error != null) {
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }, content = OkButtonLabel) },
            title = GpuDriverErrorText,
            text = { Text(error ?: "") },
        )
    }
}
