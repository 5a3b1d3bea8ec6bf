/*
 * Fixed ARGB colors for an alternate theme; every entry is opaque except panel, which is
 * translucent.
 */
package com.welvelix.android.ui

import androidx.compose.ui.graphics.Color

internal object SotcPalette {
    val text = Color(0xFFEEE9DE)
    val secondary = Color(0xFFAEB9B6)
    val accent = Color(0xFFC6B79A)
    val teal = Color(0xFF4F716C)
    val panel = Color(0xE30C181A)     // ~89% alpha
    val edge = Color(0xFF627B77)
}
