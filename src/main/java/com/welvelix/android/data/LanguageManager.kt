/*
 * Stores and resolves the app's UI language choice in private shared preferences named by
 * SotcPaths.prefsName. set silently ignores anything outside the four allowed values, read maps
 * unknown stored values back to FOLLOW_SYSTEM, and resolve turns the choice into a Locale.
 */
package com.welvelix.android.data

import android.content.Context
import java.util.Locale
import ro.cymerel.fexdroid.SotcPaths

object LanguageManager {

    const val FOLLOW_SYSTEM = "system"
    const val ZH = "zh"
    const val EN = "en"
    const val PT = "pt"
    const val KEY_LANGUAGE = "language"

    fun read(context: Context): String {
        val prefs = context.getSharedPreferences(SotcPaths.prefsName(context), Context.MODE_PRIVATE)
        val value = prefs.getString(KEY_LANGUAGE, FOLLOW_SYSTEM) ?: FOLLOW_SYSTEM
        return if (value in listOf(FOLLOW_SYSTEM, ZH, EN, PT)) value else FOLLOW_SYSTEM
    }

    fun set(context: Context, value: String) {
        if (value !in listOf(FOLLOW_SYSTEM, ZH, EN, PT)) return
        context.getSharedPreferences(SotcPaths.prefsName(context), Context.MODE_PRIVATE)
            .edit().putString(KEY_LANGUAGE, value).apply()
    }

    fun resolve(context: Context): Locale = when (read(context)) {
        ZH -> Locale.SIMPLIFIED_CHINESE
        EN -> Locale.ENGLISH
        // PT always means Brazilian Portuguese; FOLLOW_SYSTEM uses the current default Locale.
        PT -> Locale("pt", "BR")
        else -> Locale.getDefault()
    }
}
