/*
 * Defines the fixed catalog of launch parameters the launcher shows and works out the value each
 * one currently has. Each parameter has a storage key, label and group resources, selectable
 * string values, and a default. The order of all is the display order, grouped as FPS overlay,
 * display, performance and startup. Option order within a parameter is also display order, not
 * value order: the corner choices run 0, 4, 1. valueOf reads a key from an ini-style string map
 * and falls back to the parameter's default, and selectedOption uses valueOf to find the matching
 * option entry. Every default listed here is one of its own parameter's option values, so a
 * missing override always resolves to a listed option.
 */
package com.welvelix.android.data

import com.welvelix.android.R

/**
 * The launch parameters offered in the launcher, with their options and defaults.
 */
object LaunchParams {

    // Ordered groups: FPS Overlay → Display → Performance → Startup.
    val all: List<LaunchParam> = listOf(
        // ---- FPS Overlay ----------------------------------------------------
        LaunchParam(
            key = "show_fps",
            labelRes = R.string.param_show_fps,
            groupRes = R.string.param_group_fps,
            options = listOf(
                LaunchOption("0", R.string.param_option_off),
                LaunchOption("1", R.string.param_option_on),
            ),
            defaultValue = "0",
        ),
        LaunchParam(
            key = "overlay_corner",
            labelRes = R.string.param_fps_position,
            groupRes = R.string.param_group_fps,
            options = listOf(
                LaunchOption("0", R.string.fps_top_left),
                LaunchOption("4", R.string.fps_top_center),
                LaunchOption("1", R.string.fps_top_right),
            ),
            defaultValue = "1",
        ),
        LaunchParam(
            key = "overlay_scale",
            labelRes = R.string.param_fps_size,
            groupRes = R.string.param_group_fps,
            options = listOf(
                LaunchOption("50", R.string.fps_size_50),
                LaunchOption("75", R.string.fps_size_75),
                LaunchOption("100", R.string.fps_size_100),
                LaunchOption("125", R.string.fps_size_125),
                LaunchOption("150", R.string.fps_size_150),
                LaunchOption("200", R.string.fps_size_200),
                LaunchOption("250", R.string.fps_size_250),
                LaunchOption("300", R.string.fps_size_300),
            ),
            defaultValue = "100",
        ),

        // ---- Display --------------------------------------------------------
        LaunchParam(
            key = "android_fullscreen",
            labelRes = R.string.param_android_fullscreen,
            groupRes = R.string.param_group_display,
            options = listOf(
                LaunchOption("0", R.string.param_option_off),
                LaunchOption("1", R.string.param_option_on),
            ),
            defaultValue = "0",
            descriptionRes = R.string.param_desc_android_fullscreen,
        ),
        LaunchParam(
            key = "render_resolution",
            labelRes = R.string.param_render_resolution,
            groupRes = R.string.param_group_display,
            options = listOf(
                LaunchOption("240p", R.string.param_resolution_240),
                LaunchOption("360p", R.string.param_resolution_360),
                LaunchOption("424p", R.string.param_resolution_424),
                LaunchOption("480p", R.string.param_resolution_480),
                LaunchOption("540p", R.string.param_resolution_540),
                LaunchOption("720p", R.string.param_resolution_720),
                LaunchOption("900p", R.string.param_resolution_900),
                LaunchOption("native", R.string.param_resolution_original),
                LaunchOption("1440p", R.string.param_resolution_1440),
                LaunchOption("1800p", R.string.param_resolution_1800),
                LaunchOption("4K", R.string.param_resolution_4k),
            ),
            defaultValue = "720p",
            descriptionRes = R.string.param_render_resolution_desc,
        ),
        LaunchParam(
            key = "anisotropy",
            labelRes = R.string.param_anisotropy,
            groupRes = R.string.param_group_display,
            options = listOf(
                LaunchOption("0", R.string.param_option_game_default),
                LaunchOption("2", R.string.param_option_2x),
                LaunchOption("4", R.string.param_option_4x),
                LaunchOption("8", R.string.param_option_8x),
                LaunchOption("16", R.string.param_option_16x),
            ),
            defaultValue = "0",
            descriptionRes = R.string.param_desc_anisotropy,
        ),

        // ---- Performance ----------------------------------------------------
        LaunchParam(
            key = "fps_limit",
            labelRes = R.string.param_fps_limit,
            groupRes = R.string.param_group_performance,
            options = listOf(
                LaunchOption("30", R.string.param_option_30),
                LaunchOption("60", R.string.param_option_60),
                LaunchOption("120", R.string.param_option_120),
                LaunchOption("240", R.string.param_option_240),
                LaunchOption("0", R.string.param_option_unlimited),
            ),
            defaultValue = "60",
        ),
        LaunchParam(
            key = "engine_fps",
            labelRes = R.string.param_engine_fps,
            groupRes = R.string.param_group_performance,
            options = listOf(
                LaunchOption("60", R.string.param_option_engine_60),
                LaunchOption("120", R.string.param_option_120),
                LaunchOption("240", R.string.param_option_240),
            ),
            defaultValue = "60",
            descriptionRes = R.string.param_desc_engine_fps,
        ),
        LaunchParam(
            key = "vsync",
            labelRes = R.string.param_vsync,
            groupRes = R.string.param_group_performance,
            options = listOf(
                LaunchOption("0", R.string.param_option_off),
                LaunchOption("1", R.string.param_option_on),
            ),
            defaultValue = "1",
            descriptionRes = R.string.param_desc_vsync,
        ),
        LaunchParam(
            key = "frames_queued",
            labelRes = R.string.param_frames_queued,
            groupRes = R.string.param_group_performance,
            options = listOf(
                LaunchOption("1", R.string.param_option_frames_1),
                LaunchOption("2", R.string.param_option_frames_2),
                LaunchOption("0", R.string.param_option_unlimited),
            ),
            defaultValue = "2",
            descriptionRes = R.string.param_desc_frames_queued,
        ),

        // ---- Startup --------------------------------------------------------
        LaunchParam(
            key = "skip_network_choice",
            labelRes = R.string.param_offline_start,
            groupRes = R.string.param_group_startup,
            options = listOf(
                LaunchOption("0", R.string.param_option_off),
                LaunchOption("1", R.string.param_option_on),
            ),
            defaultValue = "1",
        ),
        LaunchParam(
            key = "debug_camera",
            labelRes = R.string.param_free_camera,
            groupRes = R.string.param_group_startup,
            options = listOf(
                LaunchOption("0", R.string.param_option_off),
                LaunchOption("1", R.string.param_option_on),
            ),
            defaultValue = "0",
            descriptionRes = R.string.param_desc_free_camera,
        ),
    )

    /** Current value for [param]: the ini override if present, else the default. */
    fun valueOf(ini: Map<String, String>, param: LaunchParam): String {
        // Trims the stored text and treats an empty result as absent, so a key set to blanks
        // behaves like a missing key: " 720p " becomes "720p", while "   " yields null and then
        // the default.
        val stored = ini[param.key]?.trim()?.takeIf { it.isNotEmpty() }
        // Only render_resolution gets legacy translation; every other key returns its stored
        // string verbatim, even when that string names no listed option.
        return if (param.key == "render_resolution") {
            // Older stored values (raw sizes or former labels) map onto the current options.
            stored?.let {
                // Translation runs only on a non-null stored value, and the null case falls
                // through the elvis to the default. Matching is exact and case-sensitive:
                // "1280x720" becomes "720p", both "800p" and "1600x900" become "900p", and "1080p"
                // becomes "native". An unlisted string such as "2160p" passes through unchanged
                // and later matches no option.
                when (it) {
                    "426x240" -> "240p"
                    "640x360" -> "360p"
                    "752x424" -> "424p"
                    "854x480" -> "480p"
                    "960x540" -> "540p"
                    "1280x720" -> "720p"
                    "800p", "1600x900" -> "900p"
                    "1080p" -> "native"
                    else -> it
                }
            } ?: param.defaultValue
        } else {
            // No check against the options happens here, so a hand-edited fps_limit of "45" comes
            // back as "45"; callers that need a listed choice use selectedOption.
            stored ?: param.defaultValue
        }
    }

    /** The matching option for the current value, or null if it holds a custom value. */
    fun selectedOption(ini: Map<String, String>, param: LaunchParam): LaunchOption? {
        // Going through valueOf means legacy resolution strings are mapped first, so a stored
        // "854x480" still selects the "480p" option.
        val value = valueOf(ini, param)
        // Compares option values as exact strings and takes the first match. A null result means
        // the ini holds a value outside the list, such as "45" for fps_limit or a lowercase "4k"
        // for render_resolution. Option values are only unique within one parameter: "0" means off
        // for vsync but unlimited for fps_limit, so the lookup is scoped to the given param.
        return param.options.firstOrNull { it.value == value }
    }
}
