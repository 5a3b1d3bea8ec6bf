package com.welvelix.android.data

/** One launch parameter with its label resources and options. */
data class LaunchParam(
    val key: String,
    val labelRes: Int,
    val groupRes: Int,
    val options: List<LaunchOption>,
    val defaultValue: String,
    val descriptionRes: Int? = null,
)
