/*
 * Renders a rounded, gold-bordered card that reports whether runtime logs exist and offers one
 * export action. The caller owns all state: hasLogs picks the status line and is passed as the
 * export button's enabled flag, while onExport goes straight to that button's click.
 */
package com.welvelix.android.feature.about

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvelix.android.R
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.ActionButton

@Composable
fun LogCard(hasLogs: Boolean, onExport: () -> Unit) {
    // Modifier order matters here. Clipping to the 14 dp shape before the background keeps the
    // fill inside the rounded corners. The border reuses the same shape so its outline matches.
    // Padding comes last so the 16 dp inset sits inside the border rather than outside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(BorderStroke(1.dp, LauncherColors.gold.copy(alpha = 0.5f)), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.log_runtime_logs),
            color = LauncherColors.gold,
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
            letterSpacing = 0.8.sp,
        )

        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            // Only this line depends on hasLogs; the description below it reads the same either
            // way.
            Text(
                if (hasLogs) stringResource(R.string.logs_found) else stringResource(R.string.no_logs_yet),
                color = LauncherColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
            )
            Text(
                stringResource(R.string.log_description),
                color = LauncherColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }

        // The single child has a weight of 1f, so the button spans the full row width. The 10 dp
        // spacing applies only between children.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // hasLogs is passed as enabled, so the button's enabled state follows the same flag as
            // the status line above.
            ActionButton(stringResource(R.string.log_export), primary = true, enabled = hasLogs, modifier = Modifier.weight(1f), onClick = onExport)
        }

        Text(
            stringResource(R.string.log_export_footer),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}
