/*
 * Lists the launcher's three tabs: HOME, MODS and ABOUT.
 */
package com.welvelix.android.ui

enum class LauncherTab { HOME, MODS, ABOUT }
