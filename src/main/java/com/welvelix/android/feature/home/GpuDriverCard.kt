package com.welvelix.android.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.welvelix.android.R

// GPU driver error message text.
internal val GpuDriverErrorText: @Composable () -> Unit = {
    Text(stringResource(R.string.gpu_driver_error))
}

// Content of the confirming TextButton.
internal val OkButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(android.R.string.ok))
}
