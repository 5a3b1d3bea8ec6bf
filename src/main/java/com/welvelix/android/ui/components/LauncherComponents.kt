/*
 * Shared Compose building blocks for the launcher screens: a scrolling padded column, a bordered
 * empty-state card, a text-styled button and a byte-size formatter. The composables take their
 * colours from LauncherColors and keep no state of their own, apart from the scroll position that
 * ScreenColumn remembers.
 */
package com.welvelix.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The scroll modifier comes before the padding, so the 20dp/36dp insets scroll with the content,
 * and the scroll position survives recomposition.
 */
@Composable
fun ScreenColumn(
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
){ Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp, vertical = 36.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = horizontalAlignment,
    content = content,
) }
@Composable
fun EmptyState(title: String, description: String) {
    // Height is fixed at 320dp. The clip comes before the background so the fill follows the 14dp
    // rounded corners, and the border is drawn with the same shape.
    Column(
        modifier = Modifier.fillMaxWidth()
            .height(320.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(BorderStroke(1.dp, LauncherColors.gold.copy(alpha = 0.35f)), RoundedCornerShape(14.dp)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A decorative glyph in gold, placed above the title.
        Text("◇", color = LauncherColors.gold, fontSize = 30.sp)
        Spacer(Modifier.height(16.dp))
        Text(title, color = LauncherColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, letterSpacing = 0.6.sp)
        Spacer(Modifier.height(8.dp))
        Text(description, color = LauncherColors.textMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/**
 * When disabled, the button is still drawn at 40% opacity but ignores taps. The caller's modifier
 * is applied first. The clickable comes before the padding, so the whole padded pill takes taps
 * and its ripple is clipped to the rounded shape.
 */
@Composable
fun ActionButton(label: String, primary: Boolean, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = modifier.alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(8.dp))
            .background(if (primary) LauncherColors.crimson else LauncherColors.navSurface)
            .border(
                BorderStroke(1.dp, LauncherColors.gold.copy(alpha = 0.45f)),
                RoundedCornerShape(8.dp),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 11.dp),
        color = if (primary) LauncherColors.textPrimary else LauncherColors.textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.4.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Uses 1024-based units. MB shows one decimal and KB truncates by integer division, so 1_572_864
 * gives "1.5 MB", 1_536 gives "1 KB" and 512 gives "512 B". Negative inputs fall through to the
 * byte branch.
 */
fun formatBytes(bytes: Long): String = when {
    bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
    bytes >= 1_024 -> "%d KB".format(bytes / 1_024)
    else -> "$bytes B"
}
