package com.welvelix.android

import androidx.compose.ui.graphics.Color

/**
 * Channels go from 0..1 to 0..255 by truncation, so 0.5 becomes 127.
 */
private fun Color.toArgbCompat(): Int =
    android.graphics.Color.argb(
        (alpha * 255f).toInt(),
        (red * 255f).toInt(),
        (green * 255f).toInt(),
        (blue * 255f).toInt()
    )
