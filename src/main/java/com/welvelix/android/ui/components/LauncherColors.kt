/*
 * Shared ARGB colors for the launcher UI, all fully opaque; GpuDriverCard uses surface, gold,
 * textPrimary and textMuted.
 */
package com.welvelix.android.ui.components

import androidx.compose.ui.graphics.Color

object LauncherColors {
    val backgroundTop = Color(0xFF29120F)
    val backgroundBottom = Color(0xFF0D0A07)
    val surface = Color(0xFF12100D)
    val navSurface = Color(0xFF171411)
    val textPrimary = Color(0xFFE8DFC9)
    val textMuted = Color(0xFF8E9097)
    val gold = Color(0xFFC6AD76)
    val crimson = Color(0xFFB8172B)
}
