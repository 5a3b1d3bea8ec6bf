/*
 * Holds a patch setting's key, string-resource label and default value, "0" unless given.
 */
package com.welvelix.android.feature.mods

import androidx.annotation.StringRes

data class PatchOption(
    val key: String,
    @param:StringRes val label: Int,
    val default: String = "0",
)
