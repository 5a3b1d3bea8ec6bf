package com.welvelix.android.data

/** A launch parameter choice paired with its presentation label. */
data class LaunchOption(val value: String, val labelRes: Int)
