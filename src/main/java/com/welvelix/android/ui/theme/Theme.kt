/*
 * Supplies the launcher's Material theme: a fixed dark scheme mapped from LauncherColors, or the
 * wallpaper-based dark scheme when asked for and available.
 */
package com.welvelix.android.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.welvelix.android.ui.components.LauncherColors

/**
 * Crimson drives primary actions and gold the secondary ones; backgroundBottom serves both as the
 * page background and as the text color on gold.
 */
private val LauncherDarkScheme = darkColorScheme(
    primary = LauncherColors.crimson,
    onPrimary = LauncherColors.textPrimary,
    secondary = LauncherColors.gold,
    onSecondary = LauncherColors.backgroundBottom,
    background = LauncherColors.backgroundBottom,
    onBackground = LauncherColors.textPrimary,
    surface = LauncherColors.surface,
    onSurface = LauncherColors.textPrimary,
    surfaceVariant = LauncherColors.navSurface,
    onSurfaceVariant = LauncherColors.textMuted,
)

/**
 * The launcher is always dark. The platform's dynamic scheme (Android 12+) replaces the
 * LauncherColors one only when dynamicColor is true.
 */
@Composable
fun Gow3LauncherTheme(dynamicColor: Boolean, content: @Composable () -> Unit) {
    // dynamicDarkColorScheme needs API 31, so with dynamicColor true on an older device the
    // launcher scheme is still used.
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        dynamicDarkColorScheme(LocalContext.current)
    } else LauncherDarkScheme
    MaterialTheme(colorScheme = colorScheme, content = content)
}
