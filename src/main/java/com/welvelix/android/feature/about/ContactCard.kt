/*
 * Renders a bordered card with a title, four label/value rows and a closing description. Three of
 * the rows get an action label and a click callback that passes one of the URL constants to
 * openUrl, which fires a view intent and reports whether any app took it. Only the YOUTUBE_URL row
 * acts on a false result, by showing a short toast; the other two ignore it, so a failed open does
 * nothing visible there. ContactRow draws a button only when it receives an action label, so the
 * author row has none.
 */
package com.welvelix.android.feature.about

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvelix.android.R
import com.welvelix.android.ui.components.ActionButton
import com.welvelix.android.ui.components.LauncherColors

private const val AUTHOR = "example-author — Example Project"
/**
 * The values shown in the rows are separate literals, not derived from these URLs, so editing a
 * URL leaves the displayed text unchanged.
 */
private const val BASE_URL = "https://code.example/example-user/example-base"
private const val BIONIC_BASE_URL = "https://code.example/other-user/example-port"
private const val YOUTUBE_URL = "https://video.example/@example-channel"

@Composable
fun ContactCard() {
    // The same context serves both the row labels, through getString, and the click lambdas, which
    // start activities and show the toast.
    val context = LocalContext.current

    // The clip and the border use the same 14dp shape so the fill and the outline share corners;
    // padding comes last, so content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(1.dp, LauncherColors.gold.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(R.string.contact_title),
            color = LauncherColors.gold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            letterSpacing = 0.8.sp,
        )

        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // No action is passed, so this row falls back to the defaults and shows no button.
            ContactRow(label = context.getString(R.string.contact_author_label), value = AUTHOR)
            ContactRow(
                label = context.getString(R.string.contact_base_label),
                value = "example-user/example-base",
                action = context.getString(R.string.contact_open),
                onAction = { openUrl(context, BASE_URL) },
            )
            ContactRow(
                label = context.getString(R.string.contact_bionic_label),
                value = "other-user/example-port",
                action = context.getString(R.string.contact_open),
                onAction = { openUrl(context, BIONIC_BASE_URL) },
            )
            ContactRow(
                label = context.getString(R.string.contact_youtube_label),
                value = "@example-channel",
                action = context.getString(R.string.contact_open),
                onAction = {
                    if (!openUrl(context, YOUTUBE_URL)) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.contact_no_app_fmt, YOUTUBE_URL),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                },
            )
        }

        Text(
            text = stringResource(R.string.contact_description),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}

@Composable
private fun ContactRow(
    label: String,
    value: String,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weight 1 gives the text column all width left after the button, which pushes the button
        // to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = label,
                color = LauncherColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.4.sp,
            )
            Text(
                text = value,
                color = LauncherColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // When action is null the onAction callback is never wired to anything, whatever was
        // passed.
        if (action != null) {
            ActionButton(
                label = action,
                primary = false,
                onClick = onAction,
            )
        }
    }
}

// Returns false instead of crashing when no app can handle the URL.
private fun openUrl(context: Context, url: String): Boolean = try {
    // The intent carries only ACTION_VIEW and the parsed URI; the system picks the handler.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    true
} catch (_: ActivityNotFoundException) {
    false
}
