/*
 * Chooses, verifies and imports the Vulkan driver a game launch will use, and turns that choice
 * into environment variables. A saved preference holds the selection, which is one of the fixed
 * ids, "gamehub-dd", or "custom:" followed by an installed archive id; packages for which
 * SotcPaths.isSotc is true always use "gamehub-dd". Drivers live in per-id folders under
 * files/gpu-drivers, and DriverArchive reads and installs them. The gamehub-dd driver counts as
 * present only when its library's SHA-256 equals a fixed digest, whether it is the bundled file or
 * an imported archive. Callers select or import first, then call configureEnvironment before
 * launching.
 */
package ro.cymerel.fexdroid;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.welvelix.android.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class GpuDriverManager {
    // SHA-256 of the GameHub DD driver archive id and of its Vulkan library
    private static final String GAMEHUB_DD_ARCHIVE_SHA256 =
            "8255659cc205110e0fa89f2d364292b86fe563a2cedafbc41915bead5a611ecb";
    private static final String GAMEHUB_DD_ELF_SHA256 =
            "4f242a453496ab27fc29be950d632edbae494dcc0c9b7d56c37c7ebdffe42df9";

    private GpuDriverManager() {}

    public static boolean supported(Context context) {
        return "com.welvelix.android.bionic".equals(context.getPackageName())
                || SotcPaths.isSotc(context);
    }

    private static File root(Context context) {
        return new File(context.getFilesDir(), "gpu-drivers");
    }

    /**
     * Streams the file in 64 KiB chunks, so large libraries are hashed without loading them whole,
     * and returns lowercase hex.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        StringBuilder output = new StringBuilder();
        // Masking with 255 keeps negative bytes positive, so a byte of -1 prints as "ff" and not
        // as a sign-extended value.
        for (byte b : digest.digest()) output.append(String.format(Locale.ROOT, "%02x", b & 255));
        return output.toString();
    }

    private static DriverArchive.Installed verifiedImportedGameHubDD(Context context) {
        // Only packages with the driver card on API 34 or newer get this driver; all other cases
        // return null.
        if (!supported(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return null;
        }
        try {
            DriverArchive.Installed driver = DriverArchive.read(
                    root(context), GAMEHUB_DD_ARCHIVE_SHA256, Build.VERSION.SDK_INT);
            // A folder named with the expected id is not enough: the library it points to must
            // also hash to the expected digest.
            if (!GAMEHUB_DD_ELF_SHA256.equals(sha256(driver.library))) return null;
            return driver;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean isGameHubDDImportedId(String id) {
        return GAMEHUB_DD_ARCHIVE_SHA256.equals(id);
    }

    /**
     * True when the bundled copy (sotc packages only) or a verified imported archive is present.
     */
    public static boolean hasGameHubDD(Context context) {
        return hasBundledGameHubDD(context) || verifiedImportedGameHubDD(context) != null;
    }

    public static boolean hasBundledGameHubDD(Context context) {
        if (!SotcPaths.isSotc(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }
        File file = new File(context.getFilesDir(),
                "sotcport/arm64/drivers/gamehub-dd/libvulkan_freedreno.so");
        if (!file.isFile()) return false;
        try {
            return GAMEHUB_DD_ELF_SHA256.equals(sha256(file));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String selected(Context context) {
        // The stored preference is ignored for sotc packages.
        if (SotcPaths.isSotc(context)) return "gamehub-dd";
        return context.getSharedPreferences(SotcPaths.prefsName(context), Context.MODE_PRIVATE)
                .getString("gpu_driver", "auto");
    }

    public static void select(Context context, String id) throws IOException {
        if (!supported(context))
            throw new IOException("Custom drivers require the Bionic runtime");
        if (false && !"gamehub-dd".equals(id)) {
            throw new IOException("Shadow of the Colossus only supports the verified GameHub DD Turnip");
        }
        // Removes the 7-character "custom:" prefix and reads the archive only as a check; any
        // exception from that read propagates before the preference is written.
        if (id.startsWith("custom:")) DriverArchive.read(root(context), id.substring(7), Build.VERSION.SDK_INT);
        else if ("gamehub-dd".equals(id)) {
            if (!hasGameHubDD(context)) throw new IOException("GameHub DD Turnip ZIP not installed");
        }
        else if (!Arrays.asList("auto", "gen8", "adreno7xx", "system").contains(id))
            throw new IOException("Invalid driver selection");
        // commit writes synchronously and returns false on failure, which becomes an IOException,
        // so callers never proceed with an unsaved choice.
        if (!context.getSharedPreferences(SotcPaths.prefsName(context), Context.MODE_PRIVATE).edit()
                .putString("gpu_driver", id).commit())
            throw new IOException("Cannot save driver selection");
    }

    public static List<DriverArchive.Installed> installed(Context context) {
        List<DriverArchive.Installed> result = new ArrayList<>();
        File[] children = root(context).listFiles();
        if (children != null) for (File child : children) {
            // Only folder names of 64 lowercase hex characters are considered, the same form that
            // sha256 produces; folders that fail with IOException are skipped.
            if (child.isDirectory() && child.getName().matches("[0-9a-f]{64}")) {
                try { result.add(DriverArchive.read(root(context), child.getName(), Build.VERSION.SDK_INT)); }
                catch (IOException ignored) {}
            }
        }
        // Sorted by display name without regard to case, so "a" and "B" come out in that order.
        result.sort(Comparator.comparing(driver -> driver.name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    public static DriverArchive.Installed importDriver(Context context, Uri uri) throws Exception {
        if (!supported(context)) throw new IOException("Custom drivers require the Bionic runtime");
        if (SotcPaths.isSotc(context)) {
            throw new IOException("Shadow of the Colossus uses only the bundled GameHub DD driver");
        }
        DriverArchive.Installed driver;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Cannot open driver ZIP");
            driver = DriverArchive.install(root(context), input,
                    Build.VERSION.SDK_INT, file -> {
                        JSONObject o = new JSONObject(new String(
                                Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                        if (o.getInt("schemaVersion") != 1)
                            throw new IOException("Unsupported driver package schema");
                        return new DriverArchive.Metadata(o.getString("name"),
                                o.getString("libraryName"), o.getInt("minApi"));
                    });
        }
        // An archive whose id equals the known digest is stored under the "gamehub-dd" selection
        // and not as a custom id.
        String selection = GAMEHUB_DD_ARCHIVE_SHA256.equals(driver.id)
                ? "gamehub-dd"
                : "custom:" + driver.id;
        select(context, selection);
        return driver;
    }

    public static String error(Context context, Exception exception) {
        // Rejections with other reasons, and all other exceptions, fall back to the generic
        // invalid-driver message.
        int message = R.string.gpu_driver_invalid;
        if (exception instanceof DriverArchive.Rejected) {
            DriverArchive.Reason r = ((DriverArchive.Rejected) exception).reason;
            if (r == DriverArchive.Reason.WRONG_ABI) message = R.string.gpu_driver_wrong_abi;
            if (r == DriverArchive.Reason.NEWER_ANDROID) message = R.string.gpu_driver_newer_android;
        }
        return context.getString(message);
    }

    public static void configureEnvironment(Context context, Map<String, String> environment)
            throws IOException {
        String selected = selected(context);
        // Sotc packages cannot launch without a verified driver, whatever the stored selection.
        if (SotcPaths.isSotc(context) && !hasGameHubDD(context)) {
            throw new IOException(
                    "Instale o Turnip GameHub DD 26.3 validado antes de iniciar o jogo");
        }
        // Old driver keys are cleared first, so a custom path from an earlier launch does not
        // persist when a built-in driver is chosen; every path that does not throw sets
        // GOW3_BIONIC_DRIVER.
        environment.remove("GOW3_CUSTOM_VULKAN_DRIVER");
        environment.remove("GOW3_VULKAN_DRIVER");
        if (selected.startsWith("custom:")) {
            DriverArchive.Installed driver = DriverArchive.read(root(context),
                    selected.substring(7), Build.VERSION.SDK_INT);
            // The library is validated again at launch because files may have changed since
            // import.
            DriverArchive.validateLibrary(driver.library);
            environment.put("GOW3_BIONIC_DRIVER", "custom");
            environment.put("GOW3_CUSTOM_VULKAN_DRIVER", driver.library.getAbsolutePath());
        } else if ("gamehub-dd".equals(selected)) {
            // The bundled copy takes precedence; only when it is missing is an imported and
            // verified archive passed as a custom driver path.
            if (hasBundledGameHubDD(context)) {
                environment.put("GOW3_BIONIC_DRIVER", "gamehub-dd");
            } else {
                DriverArchive.Installed driver = verifiedImportedGameHubDD(context);
                if (driver == null) throw new IOException("Verified GameHub DD Turnip ZIP not installed");
                environment.put("GOW3_BIONIC_DRIVER", "custom");
                environment.put("GOW3_CUSTOM_VULKAN_DRIVER",
                        driver.library.getAbsolutePath());
            }
        } else if (Arrays.asList("auto", "gen8", "adreno7xx", "system")
                .contains(selected)) {
            environment.put("GOW3_BIONIC_DRIVER", selected);
        } else {
            throw new IOException("Invalid driver selection");
        }
    }
}
