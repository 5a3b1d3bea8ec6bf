/*
 * Tells the Shadow of the Colossus app apart from the God of War III apps, which share one code
 * base and differ only by application id, and names what each keeps apart: the component folder
 * under files that RuntimeInstaller lays out (logs, user/savedata and the ini live there) and the
 * preferences file. The GoW3 apps keep the "gow3" preferences; SotC has its own file, into which
 * migratePreferences copies, once, the values it kept earlier under the shared "gow3" name.
 */
package ro.cymerel.fexdroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public final class SotcPaths {
    private static final String SOTC_PACKAGE = "com.sotc.android.daedalus";
    private static final String MIGRATED = "prefs_migrated";

    private SotcPaths() {}

    public static boolean isSotc(Context context) {
        return SOTC_PACKAGE.equals(context.getPackageName());
    }

    public static String baseName(Context context) {
        return isSotc(context) ? "sotcport" : "gow3port";
    }

    public static String prefsName(Context context) {
        return isSotc(context) ? "sotc" : "gow3";
    }

    /**
     * Runs first in onCreate. For SotC, copies each value of the shared "gow3" file that its own
     * file lacks, then marks its own file so this happens once. The GoW3 apps already read "gow3".
     */
    @SuppressWarnings("unchecked")
    public static void migratePreferences(Context context) {
        if (!isSotc(context)) return;
        SharedPreferences own = context.getSharedPreferences(prefsName(context), Context.MODE_PRIVATE);
        if (own.getBoolean(MIGRATED, false)) return;
        SharedPreferences.Editor editor = own.edit();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("gow3", Context.MODE_PRIVATE)
                .getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (own.contains(key)) continue;
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
        }
        editor.putBoolean(MIGRATED, true).commit();
    }
}
